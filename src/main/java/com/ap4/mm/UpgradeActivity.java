/*
 * Shows the two subscription plans from the in-app billing provider, lets the user buy one, and
 * then reports the verified purchase to the backend. onCreate picks the provider: GoogleIAP
 * directly, or SamsungIAP once its package checks pass and request code 1001 comes back. Both
 * providers report through handlerIAP, whose message 0 starts an ExecuteActionsIAP task that fills
 * the page. A plan button starts a buy task, the provider's result returns through
 * onActivityResult, a purchase task validates it, and setPlafond sends a PUT request and stores
 * the returned User. The loading dialog and isUserBlocked are shared by all these steps, and a
 * blocked user leaves by ending the process.
 */
package com.ap4.mm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ap4.mm.billing.GoogleIAP;
import com.ap4.mm.billing.InterfaceIAP;
import com.ap4.mm.billing.SamsungIAP;
import com.ap4.mm.billing.SubscriptionItem;
import com.ap4.mm.model.User;
import com.ap4.mm.utils.MyVolley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class UpgradeActivity extends AppCompatActivity {
    //Constants
    public static final int ACTION_FILL_PAGE = 0;
    /**
     * Action codes for ExecuteActionsIAP, along with ACTION_FILL_PAGE (0) above: fill loads plan
     * info, buy starts a purchase for itemId, and purchase validates an activity result.
     * doInBackground and onPostExecute both switch on these values.
     */
    public static final int ACTION_BUY_ITEM = 1;
    public static final int ACTION_PURCHASE = 2;

    //Layout
    private LoadingDialog dialog;

    /**
     * Each plan has a text view for price and description and a button that shows the plan title
     * and starts its purchase; all four are bound at the end of onCreate.
     */
    private Button btnBasicPlan;
    private Button btnStandardPlan;
    private TextView txtBasic;
    private TextView txtStandard;

    /**
     * Billing provider in use; on the Samsung path it is assigned only when onActivityResult
     * receives request code 1001.
     */
    private InterfaceIAP interfaceIAP;
    /**
     * Built with no explicit looper inside onCreate, so its messages run on the main thread; it
     * must exist before a provider is constructed, which is why setHandler runs before the
     * provider check.
     */
    private Handler handlerIAP;

    /**
     * True when the launching intent carries a userBlocked extra, whatever its value; it makes
     * back, up and finish leave the app instead of returning to an earlier screen.
     */
    private boolean isUserBlocked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_upgrade_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // One dialog instance is reused by every task and by setPlafond, so show and dismiss calls
        // from different steps act on the same window.
        dialog = new LoadingDialog(this);

        setHandler();

        if (getIntent().hasExtra("userBlocked")) {
            isUserBlocked = true;
        } else {
            isUserBlocked = false;
        }

        if (getResources().getBoolean(R.bool.iap_samsung)) {
            //Samsung IAP
            int retSamsungIAP = SamsungIAP.isInstalledIAPPackage(UpgradeActivity.this);
            // Samsung path: a return value of 1 with a valid package continues. A value of 1 with
            // an invalid package, 0 or -1 returns at once and skips the view binding below, while
            // any other value falls through.
            if (retSamsungIAP == 1 && SamsungIAP.isValidIAPPackage(UpgradeActivity.this, dialog)) {
                //IAP package installed and valid, continue
            } else if (retSamsungIAP == 1 || retSamsungIAP == 0 || retSamsungIAP == -1) {
                return;
            }
        } else {
            //Google IAP
            interfaceIAP = new GoogleIAP(this, handlerIAP);
        }

        // Reached on the Google path or a passing Samsung check; the views must be bound before a
        // fill task writes plan info into them.
        txtBasic = (TextView) findViewById(R.id.txtBasic);
        txtStandard = (TextView) findViewById(R.id.txtStandard);
        btnBasicPlan = (Button) findViewById(R.id.btnBasicPlan);
        btnStandardPlan = (Button) findViewById(R.id.btnStandardPlan);
    }

    /**
     * Message codes: 0 means the provider is ready, so the page is filled in a background task; 3
     * only hides the loading dialog; 4 hides it and closes the screen, which for a blocked user
     * ends the process. Other codes are ignored.
     */
    public void setHandler() {
        handlerIAP = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                if (msg.what == 0) {
                    //Fill subscription info on activity
                    UpgradeActivity.ExecuteActionsIAP executeActionsIAP = new UpgradeActivity.ExecuteActionsIAP(UpgradeActivity.ACTION_FILL_PAGE);
                    executeActionsIAP.execute();
                } else if (msg.what == 3) {
                    dialog.dismiss();
                } else if (msg.what == 4) {
                    dialog.dismiss();
                    finish();
                }
            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        switch (item.getItemId()) {
            case android.R.id.home:
                // For a blocked user the launcher is started first and finish() then ends the
                // process, so the user lands on the home screen rather than on the activity below
                // this one.
                if (isUserBlocked) {
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_HOME);
                    startActivity(i);
                }
                finish();
                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    @Override
    public void finish() {
        // Every path that closes this activity goes through here, including the alert buttons and
        // handler message 4, so for a blocked user each of them ends the whole process.
        if (isUserBlocked) {
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            super.finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The dialog is cancelled so its window does not outlive the activity, and the provider's
        // service binding is released with it.
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }

        if (interfaceIAP != null) {
            interfaceIAP.unbindService();
        }
    }

    /**
     * Request code 1001 installs the Samsung provider, which then reports readiness through
     * handlerIAP. A code equal to the provider's buy code hands the result to a
     * purchase-validation task. Any exception thrown in either branch is caught and ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        try {
            if (requestCode == 1001) {
                interfaceIAP = new SamsungIAP(UpgradeActivity.this, handlerIAP);
            } else if (requestCode == interfaceIAP.getBuyActivityCode()) {
                // Dismissed here because the task's onPreExecute shows the same dialog again.
                dialog.dismiss();

                UpgradeActivity.ExecuteActionsIAP executeActionsIAP = new UpgradeActivity.ExecuteActionsIAP(UpgradeActivity.ACTION_PURCHASE, requestCode, resultCode, data);
                executeActionsIAP.execute();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        // Same rule as the up button: a blocked user is sent to the launcher and the process ends.
        if (isUserBlocked) {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            startActivity(i);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * ASYNC TASKS AREA
     */
    public class ExecuteActionsIAP extends AsyncTask<Void, Void, Object> {
        //Variables
        private int action;
        /**
         * Only the fields matching the constructor used are set: itemId for a buy, and
         * requestCode, resultCode and data for a purchase check; the fill action needs none of
         * them.
         */
        private String itemId;
        private int requestCode;
        private int resultCode;
        private Intent data;

        public ExecuteActionsIAP(int action) {
            this.action = action;
        }

        public ExecuteActionsIAP(int action, String itemId) {
            this.action = action;
            this.itemId = itemId;
        }

        public ExecuteActionsIAP(int action, int requestCode, int resultCode, Intent data) {
            this.action = action;
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }

        /**
         * Runs on the main thread before the background work; onPostExecute hides the dialog
         * again.
         */
        @Override
        protected void onPreExecute() {
            dialog.show();
        }

        /**
         * Runs the provider call off the main thread. Fill returns the provider's items for the
         * product ids in R.array.iapItems, buy starts the provider's purchase flow and returns
         * null, and purchase returns the validation result. Any exception leaves the result null.
         */
        @Override
        protected Object doInBackground(Void... params) {
            Object o = null;
            try {
                switch (action) {
                    case ACTION_FILL_PAGE:
                        //Get items about subscription at that moment
                        ArrayList<String> items = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.iapItems)));
                        o = interfaceIAP.getItems(items);
                        break;
                    case ACTION_BUY_ITEM:
                        interfaceIAP.buySubscriptionItem(itemId, UpgradeActivity.this);
                        break;
                    case ACTION_PURCHASE:
                        //Validate the purchase result
                        o = interfaceIAP.validatePurchase(data, requestCode, resultCode);
                        break;
                }
            } catch (Exception e) {
            }
            return o;
        }

        @Override
        protected void onPostExecute(Object result) {
            try {
                switch (action) {
                    case ACTION_FILL_PAGE:
                        if (result != null) {
                            // The fill result is a list of SubscriptionItem, and an empty list is
                            // taken to mean the provider's billing app is missing.
                            ArrayList<SubscriptionItem> subscriptionItems = ((ArrayList<SubscriptionItem>) result);
                            //If dont have IAP installed
                            if (subscriptionItems.size() == 0) {

                                String message;
                                // The provider's service id is compared with google_provider to
                                // pick the Google message; any other id gets the Samsung message.
                                if (interfaceIAP.getServiceId().equals(getString(R.string.google_provider))) {
                                    message = getString(R.string.iap_google_not_installed_subtitle);
                                } else {
                                    message = getString(R.string.iap_samsung_not_installed_subtitle);
                                }

                                // setCancelable(false) stops back or an outside tap from
                                // dismissing this alert, so OK is the usual way out, and both
                                // listeners close the screen.
                                new AlertDialog.Builder(new ContextThemeWrapper(UpgradeActivity.this, R.style.Theme_IAPTheme))
                                        .setTitle(getResources().getString(R.string.iap_not_installed_title))
                                        .setMessage(message)
                                        .setCancelable(false)
                                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            public void onCancel(DialogInterface dialog) {
                                                dialog.dismiss();
                                                finish();
                                            }
                                        })
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                                finish();
                                            }
                                        }).show();
                            }
                            //If IAP is installed, we showed items on Activity
                            else {
                                // Items are matched by id to ap4_basic and ap4_standard, and items
                                // with other ids leave the page unchanged. For a match, plan_info
                                // is formatted with the price and description and the button shows
                                // the title. The click listeners are assigned again on each pass,
                                // each time with the same code.
                                for (int i = 0; i < subscriptionItems.size(); i++) {
                                    SubscriptionItem subscriptionItem = subscriptionItems.get(i);
                                    if (subscriptionItem.getItemId().equals(getString(R.string.ap4_basic))) {
                                        String text = getString(R.string.plan_info, subscriptionItem.getPrice(), subscriptionItem.getDescription());
                                        txtBasic.setText(text);
                                        btnBasicPlan.setText(subscriptionItem.getTitle());
                                    }
                                    if (subscriptionItem.getItemId().equals(getString(R.string.ap4_standard))) {
                                        String text = getString(R.string.plan_info, subscriptionItem.getPrice(), subscriptionItem.getDescription());
                                        txtStandard.setText(text);
                                        btnStandardPlan.setText(subscriptionItem.getTitle());
                                    }

                                    btnBasicPlan.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // The plan the user already holds gets
                                            // already_have_item, any other non-empty subscription
                                            // gets subscription_active, and only a null or empty
                                            // id starts a purchase. For example, a user on
                                            // ap4_basic who taps the standard button sees
                                            // subscription_active.
                                            if (AP4Mobile.getInstance().getUserInfo().getSubscriptionId() != null && AP4Mobile.getInstance().getUserInfo().getSubscriptionId().equals(getString(R.string.ap4_basic))) {
                                                //Show message telling that this item is already buyed
                                                Toast.makeText(getApplicationContext(), getString(R.string.already_have_item), Toast.LENGTH_SHORT).show();
                                            } else if (AP4Mobile.getInstance().getUserInfo().getSubscriptionId() != null && !AP4Mobile.getInstance().getUserInfo().getSubscriptionId().equals("")) {
                                                Toast.makeText(getApplicationContext(), getString(R.string.subscription_active), Toast.LENGTH_LONG).show();
                                            } else {
                                                UpgradeActivity.ExecuteActionsIAP executeActionsIAP = new UpgradeActivity.ExecuteActionsIAP(UpgradeActivity.ACTION_BUY_ITEM, getString(R.string.ap4_basic));
                                                executeActionsIAP.execute();
                                            }

                                        }
                                    });

                                    btnStandardPlan.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Same three-way check as the basic button, keyed on
                                            // ap4_standard.
                                            if (AP4Mobile.getInstance().getUserInfo().getSubscriptionId() != null && AP4Mobile.getInstance().getUserInfo().getSubscriptionId().equals(getString(R.string.ap4_standard))) {
                                                //Show message telling that this item is already buyed
                                                Toast.makeText(getApplicationContext(), getString(R.string.already_have_item), Toast.LENGTH_SHORT).show();
                                            } else if (AP4Mobile.getInstance().getUserInfo().getSubscriptionId() != null && !AP4Mobile.getInstance().getUserInfo().getSubscriptionId().equals("")) {
                                                Toast.makeText(getApplicationContext(), getString(R.string.subscription_active), Toast.LENGTH_LONG).show();
                                            } else {
                                                UpgradeActivity.ExecuteActionsIAP executeActionsIAP = new UpgradeActivity.ExecuteActionsIAP(UpgradeActivity.ACTION_BUY_ITEM, getString(R.string.ap4_standard));
                                                executeActionsIAP.execute();
                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            // A null fill result leaves the page as it was and returns before the
                            // dismiss at the end.
                            return;
                        }
                        break;
                    case ACTION_PURCHASE:
                        // A successful check yields a JSONObject holding itemId and verifyUrl. A
                        // null result shows error_purchase, and a missing key throws
                        // JSONException, which the outer catch absorbs.
                        JSONObject item = (JSONObject) result;
                        if (item != null) {
                            String serviceId = interfaceIAP.getServiceId();
                            //Update username info and show dialog telling him that is upgraded successfully
                            setPlafond(serviceId, item.getString("itemId"), item.getString("verifyUrl"));
                        } else {
                            Toast.makeText(UpgradeActivity.this, getString(R.string.error_purchase), Toast.LENGTH_LONG).show();
                        }

                        break;
                }
            } catch (Exception e) {
            }
            // Reached after every action except a null fill result.
            dialog.dismiss();
        }
    }

    /**
     * Reports the purchase to the backend and replaces the stored user with the one it returns.
     */
    public void setPlafond(String serviceId, String subscriptionId, String verifyUrl) {
        LoadingDialog.showDialog(dialog);
        // The path is built by joining the pieces with slashes, so service s, item b, verifyUrl v
        // and token t give companies/plans/s/b/v/t, which is appended to the urixml base string.
        String url = "companies/plans/" + serviceId + "/" + subscriptionId + "/" + verifyUrl + "/" + AP4Mobile.getInstance().getUserInfo().getToken();

        // PUT with a null body; all the data travels in the path.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.PUT, getString(R.string.urixml) + url,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LoadingDialog.dismissDialog(dialog);

                Gson gson = new Gson();
                Type collectionType = new TypeToken<User>() {
                }.getType();
                // The whole response is parsed as a User, and storing it app-wide means later
                // plan-button checks see the new subscription id.
                final User user = gson.fromJson(response.toString(), collectionType);

                AP4Mobile.getInstance().setUserInfo(user);

                // The success message is formatted with the user's projectsAvailable count
                // converted to a string.
                new AlertDialog.Builder(new ContextThemeWrapper(UpgradeActivity.this, R.style.Theme_IAPTheme))
                        .setTitle(getString(R.string.upgrade_successful_title))
                        .setMessage(getString(R.string.upgrade_successful_subtitle, "" + user.getProjectsAvailable()))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // A blocked user is sent to IntroActivity with NEW_TASK and
                                // CLEAR_TOP instead of finishing, since finish would end the
                                // process; other users just close this screen.
                                if (isUserBlocked) {
                                    Intent myIntent = new Intent(UpgradeActivity.this, IntroActivity.class);
                                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    UpgradeActivity.this.startActivity(myIntent);
                                } else {
                                    finish();
                                }
                            }
                        })
                        .show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LoadingDialog.dismissDialog(dialog);
                // The HTTP status code from the error response selects the message shown.
                AP4Mobile.getInstance().showMessageError(UpgradeActivity.this, error.networkResponse.statusCode);
            }
        });

        // Sent on the shared Volley queue, which delivers both listeners on the main thread, so
        // they can touch dialogs and views directly.
        MyVolley.getInstance().getRequestQueue().add(jsObjRequest);
    }
}
