/*
 * Collects name, email, password and company on a registration screen, checks them in a fixed
 * order, and sends them as JSON through User.register; on success the reply is turned into a User
 * with Gson, stored together with a device account, and startApp opens the congratulations screen
 * in a fresh task. Two sign-on paths depend on resource flags: a Google account chosen with
 * AccountPicker is passed to GoogleSSO, and when sso_centrify is set, SamsungKnoxSSO is asked at
 * startup whether sign-on is possible, its Handler reply offering a dialog and an extra button.
 * The one LoadingDialog is shown before each asynchronous call and dismissed at the start of each
 * listener or handler. finish and onDestroy both cancel it.
 */
package com.ap4.mm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ap4.mm.model.User;
import com.ap4.mm.sso.GoogleSSO;
import com.ap4.mm.sso.SamsungKnoxSSO;
import com.google.android.gms.common.AccountPicker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

    /**
     * The Google account resolved in onActivityResult; kept in a field so the PERMISSION_ACCOUNT
     * result can call loginGoogleAccount again with the same account.
     */
    private Account account;
    /**
     * Request code matched in onActivityResult; on RESULT_OK the stored account is handed back to
     * loginGoogleAccount.
     */
    private static int PERMISSION_ACCOUNT = 10;
    /**
     * Request code for the AccountPicker started by the Google button, so its result can be told
     * apart in onActivityResult.
     */
    private static int PROMPT_ACCOUNT = 5;
    /**
     * Shared by every network and sign-on call on this screen, so at most this one loading dialog
     * is in play.
     */
    private LoadingDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        getSupportActionBar().hide();
        dialog = new LoadingDialog(this);

        TextView policy = (TextView) findViewById(R.id.reg_policy);
        policy.setMovementMethod(LinkMovementMethod.getInstance());
        // Wraps the layout's own policy text in a link; the LinkMovementMethod set just above is
        // what makes the link respond to taps.
        policy.setText(Html.fromHtml("<a href='https://www.policy-site.example/?page_id=129'>" + policy.getText().toString() + "</a>"));

        final TextView loginScreen = (TextView) findViewById(R.id.link_to_login);

        final EditText txtName = (EditText) findViewById(R.id.entryReg_full_name);
        final EditText txtEmail = (EditText) findViewById(R.id.entryReg_email);
        final EditText txtCompany = (EditText) findViewById(R.id.entryReg_company_name);

        Button btnEnterGoogle = (Button) findViewById(R.id.enterGoogle);

        // With the sso_google flag false the button is GONE; its click listener is still attached
        // below, but a GONE view cannot be tapped.
        if(!getResources().getBoolean(R.bool.sso_google)) {
            btnEnterGoogle.setVisibility(View.GONE);
        }

        final EditText txtPass = (EditText) findViewById(R.id.entryReg_password);
        txtPass.setTypeface(Typeface.DEFAULT);
        txtPass.setTransformationMethod(new PasswordTransformationMethod());

        loginScreen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent myIntent = new Intent(view.getContext(), LoginActivity.class);
                startActivity(myIntent);
                // Finishing here keeps this screen off the back stack once the login screen opens.
                finish();
            }
        });

        Button btnRegister = (Button) findViewById(R.id.btnRegister);

        btnRegister.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String username = txtName.getText().toString();
                String password = txtPass.getText().toString();
                String email = txtEmail.getText().toString();
                String companyname = txtCompany.getText().toString();

                // Checks run in order and only the first failure is shown: empty name, empty
                // password, invalid email, password shorter than 6 characters, empty company. For
                // example an empty name plus a bad email shows only the fill-all-fields message,
                // and "abc12" (5 characters) gets the length message.
                if (username.equals("")) {
                    Toast.makeText(RegisterActivity.this.getApplicationContext(), RegisterActivity.this.getString(R.string.task_msg_fill_all_fields),
                            Toast.LENGTH_SHORT).show();
                }
                else if (password.equals("")) {
                    Toast.makeText(RegisterActivity.this.getApplicationContext(), RegisterActivity.this.getString(R.string.task_msg_fill_all_fields),
                            Toast.LENGTH_SHORT).show();
                }
                else if (!isValidEmail(email)) {
                    Toast.makeText(RegisterActivity.this.getApplicationContext(), RegisterActivity.this.getString(R.string.task_msg_invalid_email),
                            Toast.LENGTH_SHORT).show();
                }
                else if (password.equals("")) {
                    Toast.makeText(RegisterActivity.this.getApplicationContext(), RegisterActivity.this.getString(R.string.task_msg_fill_all_fields),
                            Toast.LENGTH_SHORT).show();
                }
                else if(password.length() < 6) {
                    Toast.makeText(RegisterActivity.this.getApplicationContext(), RegisterActivity.this.getString(R.string.task_msg_password_length),
                            Toast.LENGTH_SHORT).show();
                }
                else if (companyname.equals("")) {
                    Toast.makeText(RegisterActivity.this.getApplicationContext(),RegisterActivity.this.getString(R.string.task_msg_fill_all_fields),
                            Toast.LENGTH_SHORT).show();
                }
                else {
                    // Reached only when every check above has passed.
                    registerNormalAccount(username, password, email, companyname);
                }
            }
        });

        btnEnterGoogle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    // Restricts the picker to accounts of type "com.google"; the true argument
                    // makes it always prompt, even when only one such account exists.
                    Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, true,null, null, null, null);
                    startActivityForResult(intent, PROMPT_ACCOUNT);
                } catch (ActivityNotFoundException e) {
                    // Raised when no activity on the device can handle the picker intent, so the
                    // user is told Google Play services are unavailable.
                    Toast.makeText(RegisterActivity.this.getApplicationContext(), RegisterActivity.this.getString(R.string.undefinedGooglePlayServices),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        if(getResources().getBoolean(R.bool.sso_centrify)) { // Samsung KNOX SSO Initialization
            // The dialog stays up until the handler below receives the answer from SamsungKnoxSSO.
            LoadingDialog.showDialog(dialog);

            // Created on the main thread, so handleMessage runs on the UI thread; any msg.what
            // other than 1 only dismisses the loading dialog.
            @SuppressLint("HandlerLeak") Handler handler = new Handler() {
                public void handleMessage(Message msg) {
                    LoadingDialog.dismissDialog(dialog);
                    // A screen that has been left can no longer show the dialog.
                    if(msg.what == 1 && !isFinishing()) { // User should login with Centrify KNOX
                        String title = getResources().getString(R.string.login_sso_title);
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(RegisterActivity.this, R.style.Theme_IAPTheme));
                        builder.setTitle(title)
                                .setView(getLayoutInflater().inflate(R.layout.dialog_knox_layout, null))
                                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.cancel();
                                        loginCentrifyAccount(); // Continue login with KNOX
                                    }
                                }).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel(); // User cancelled the dialog
                            }
                        });
                        builder.show();

                        // Reveals the section holding the enter_sso button, so a user who answers
                        // no in the dialog can still start sign-on later.
                        findViewById(R.id.linearLayout2).setVisibility(View.VISIBLE);

                        Button enter_sso = (Button) findViewById(R.id.enter_sso);

                        enter_sso.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                loginCentrifyAccount();
                            }
                        });

                    }
                }
            };

            // Asynchronous: the answer reaches the handler above, not a return value.
            SamsungKnoxSSO.isSingleSignOnValid(this, handler);
        }

        // Keeps the soft keyboard hidden when the screen opens, even though it starts with text
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Builds the request body with the keys username, email, password, companyname and culture;
     * culture comes from a string resource, so it follows whichever resource set the device locale
     * selects.
     */
    public void registerNormalAccount(String name, String password, final String email, String company) {
        LoadingDialog.showDialog(dialog);
        String culture = getString(R.string.culture);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("username", name);
            jsonObject.put("email", email);
            jsonObject.put("password", password);
            jsonObject.put("companyname", company);
            jsonObject.put("culture", culture);

            // On success the response is parsed into a User, stored on AP4Mobile, then a device
            // account of type "com.ap4.mm.authentication" is added with the email and password
            // before startApp leaves this screen.
            User.register(this, jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    LoadingDialog.dismissDialog(dialog);
                    Gson gson = new Gson();
                    Type collectionType = new TypeToken<User>() {
                    }.getType();

                    User user = gson.fromJson(response.toString(), collectionType);

                    AP4Mobile.getInstance().setUserInfo(user);
                    AP4Mobile.getInstance().addAccount(RegisterActivity.this, "com.ap4.mm.authentication", email, password);

                    startApp();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(final VolleyError error) {
                    // Dismissal and the message run on the UI thread; when the error carries no
                    // network response (for example a timeout) status code 0 is passed, so
                    // showMessageError always receives a number.
                    RegisterActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            LoadingDialog.dismissDialog(dialog);

                            AP4Mobile.getInstance().showMessageError(RegisterActivity.this, error.networkResponse != null ? error.networkResponse.statusCode : 0);
                        }
                    });
                }
            });
        }  catch (Exception ex) { }
    }

    public final static boolean isValidEmail(CharSequence target) {
        try {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        } catch(NullPointerException ex) {
            return false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelled both here and in finish, so the dialog is gone whichever of the two runs
        // first.
        LoadingDialog.cancelDialog(dialog);
    }

    @Override
    public void finish() {
        LoadingDialog.cancelDialog(dialog);
        super.finish();
    }

    public void startApp() {
        Intent myIntent = new Intent(getApplicationContext(), CongratsActivity.class);
        // CLEAR_TASK with NEW_TASK removes every activity in the task, so Back on the
        // congratulations screen cannot return to registration.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(myIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes this screen; IntroActivity is then started with
        // CLEAR_TOP so an existing intro instance is reused and anything above it is cleared.
        super.onBackPressed();
        Intent myIntent = new Intent(getApplicationContext(), IntroActivity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(myIntent);
        finish();
    }

    /**
     * Handler codes: 0 only dismisses the dialog, 1 means the account was registered and opens the
     * app, 2 shows a sign-on error toast, and any other value is passed to showMessageError as an
     * error code.
     */
    private void loginGoogleAccount(Account account) {
        LoadingDialog.showDialog(dialog);
        Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                LoadingDialog.dismissDialog(dialog);
                if(msg.what == 0) { // Success

                } else if(msg.what == 1) { // Registering Account
                    startApp();
                } else if(msg.what == 2) { // Error
                    Toast.makeText(RegisterActivity.this, RegisterActivity.this.getString(R.string.error_sso_google),
                            Toast.LENGTH_LONG).show();
                } else {
                    AP4Mobile.getInstance().showMessageError(RegisterActivity.this, msg.what);
                }
            }
        };

        GoogleSSO.getSingletonObject(RegisterActivity.this, account).login(handler);
    }

    private void loginCentrifyAccount() {
        LoadingDialog.showDialog(dialog);
        // Unlike the Google path, 0 has no branch here, so it falls through to showMessageError
        // together with every code other than 1 and 2.
        Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                LoadingDialog.dismissDialog(dialog);
                if (msg.what == 1) { // ACCOUNT REGISTERED
                    startApp();
                } else if (msg.what == 2) { // ERROR
                    Toast.makeText(RegisterActivity.this.getApplicationContext(), RegisterActivity.this.getString(R.string.error_sso),
                            Toast.LENGTH_SHORT).show();
                } else {
                    AP4Mobile.getInstance().showMessageError(RegisterActivity.this, msg.what);
                }
            }
        };

        SamsungKnoxSSO sso = SamsungKnoxSSO.getSingletonObject(RegisterActivity.this);
        sso.login(handler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_ACCOUNT) {
            if (resultCode == RESULT_OK) {
                loginGoogleAccount(account);
            }
        } else if (requestCode == PROMPT_ACCOUNT) {
            if (resultCode == RESULT_OK) {
                // The picker returns only an account name, so the device's Google accounts are
                // scanned for the Account object with that name; the first account is the starting
                // value, and if several names matched, the last match would win.
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

                AccountManager accountManager = AccountManager.get(getApplicationContext());
                Account[] accounts = accountManager.getAccountsByType("com.google");

                account = accounts[0];

                for (int i = 0; i < accounts.length; i++) {
                    if (accounts[i].name.equals(accountName)) {
                        account = accounts[i];
                    }
                }
                // The resolved account is also left in the field for a later PERMISSION_ACCOUNT
                // result.
                loginGoogleAccount(account);
            }
        }
    }
}
