/*
 * Implements InterfaceIAP for the com.sec.android.iap service and adds static helpers that check
 * that package before billing starts. The constructor binds to the service; when the binder
 * arrives, SamsungIAPInit calls init on a worker thread. It then reports through handlerIAP on the
 * UI thread: message 0 on success, 4 after an upgrade prompt, 3 otherwise. Item lists come from
 * the binder, while purchases and the account check launch the package's activities directly, with
 * results returning to the caller's onActivityResult under codes 1000 and 1001. Many failure paths
 * show a modal dialog whose OK button finishes the hosting activity.
 */
package com.ap4.mm.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;

import com.ap4.mm.LoadingDialog;
import com.ap4.mm.R;
import com.sec.android.iap.IAPConnector;

import java.util.ArrayList;

import org.json.JSONObject;

public class SamsungIAP implements InterfaceIAP{

    /**
     * Held as an Activity because dialogs are built on it and runOnUiThread and finish are called
     * on it.
     */
    private Activity context;
    private String packageName;
    private Handler handlerIAP;
    /**
     * Passed unchanged as the mode argument to both init and getItemList.
     */
    private int mMode = 0;
    private IAPConnector mService;
    private ServiceConnection mServiceConn;
    private boolean isServiceRunning;
    /**
     * Public so the hosting activity can recognise the result of the account activity started by
     * isValidIAPPackage.
     */
    public static final int checkAccountActivityCode = 1001;
    /**
     * Compared with the hashCode of the first signature of com.sec.android.iap in
     * isValidIAPPackage.
     */
    private static final int IAP_SIGNATURE_HASHCODE = 2055122763;
    /**
     * Request code for the purchase activity, distinct from GoogleIAP's 2001 so a host can tell
     * the two results apart.
     */
    private int buyActivityCode = 1000;

    public SamsungIAP(Activity context,Handler handlerIAP){
        this.context=context;
        this.packageName=context.getPackageName();
        this.handlerIAP=handlerIAP;
        this.isServiceRunning = false;
        initService();
    }

    public void initService() {
        try{
            if (!isServiceRunning) {
                mServiceConn = new ServiceConnection() {

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        mService = null;
                    }

                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        mService = IAPConnector.Stub.asInterface(service);
                        // Init runs in an AsyncTask because this callback is on the main thread
                        // and init is a blocking binder call. Only that task sends message 0, so
                        // getItems should wait for it.
                        SamsungIAPInit samsungIAPInit = new SamsungIAPInit(context);
                        samsungIAPInit.execute();
                    }
                };

                // No package is set on this intent; bindService returns at once and the binder
                // arrives on the callback above.
                Intent serviceIntent = new Intent("com.sec.android.iap.service.iapService");
                context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
                isServiceRunning = true;
            }
        }catch (Exception e){

        }
    }

    @Override
    public ArrayList<SubscriptionItem> getItems(ArrayList<String> productIds) {
        ArrayList<SubscriptionItem> subscriptionItemList = new ArrayList<>();
        try {
            // Requests items 1 through 9 of the group named by samsung_item_group_id; the loop
            // below decides which of them are returned.
            Bundle result = mService.getItemList(mMode, packageName, context.getString(R.string.samsung_item_group_id), 1, 9, "02");
            int statusCode = result.getInt("STATUS_CODE");
            // Status 0 fills the list, -1005 is handled below, and any other status returns the
            // empty list.
            if (statusCode == 0) {
                ArrayList<String> resultList = result.getStringArrayList("RESULT_LIST");
                // Each entry must contain all seven keys read below. A missing key throws, ends
                // the loop, and returns the items added so far.
                for (String thisResponse : resultList) {
                    JSONObject object = new JSONObject(thisResponse);
                    String itemId = object.getString("mItemId");
                    String itemName = object.getString("mItemName");
                    String itemPrice = object.getString("mItemPriceString");
                    object.getString("mCurrencyUnit");
                    String itemDesc = object.getString("mItemDesc");
                    object.getString("mItemImageUrl");
                    object.getString("mType");
                    // Only the ids in ap4_basic and ap4_standard are kept. For example, a group of
                    // five items that includes both ids yields a list of two.
                    if(itemId.equals(context.getResources().getString(R.string.ap4_basic))) {
                        itemId = context.getResources().getString(R.string.ap4_basic);
                        SubscriptionItem subscriptionItem = new SubscriptionItem(itemId,itemName,itemDesc,itemPrice);
                        subscriptionItemList.add(subscriptionItem);
                    }else if(itemId.equals(context.getResources().getString(R.string.ap4_standard))){
                        itemId = context.getResources().getString(R.string.ap4_standard);
                        SubscriptionItem subscriptionItem = new SubscriptionItem(itemId,itemName,itemDesc,itemPrice);
                        subscriptionItemList.add(subscriptionItem);
                    }
                }
            }else if(statusCode == -1005){
                // no product list registered for the item group
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(
                                new ContextThemeWrapper(context, R.style.Theme_IAPTheme))
                                .setTitle(context.getResources().getString(R.string.iap_not_installed_title))
                                .setMessage(context.getString(R.string.iap_samsung_no_product_list))
                                .setCancelable(false)
                                .setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface)
                                    {
                                        dialogInterface.dismiss();
                                        context.finish();
                                    }
                                })
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i)
                                    {
                                        dialogInterface.dismiss();
                                        context.finish();
                                    }
                                })
                                .show();
                    }
                });
                // Callers get null here but an empty list for other failures, so both results have
                // to be handled.
                subscriptionItemList = null;
            }
        }catch (Exception e){
        }
        return subscriptionItemList;
    }

    @Override
    public void buySubscriptionItem(String productId, AppCompatActivity activity) {
        // The bound service is not used here; the purchase screen is launched directly with the
        // app's package, item group and item id as extras.
        Bundle bundle = new Bundle();
        bundle.putString("THIRD_PARTY_NAME", packageName);
        bundle.putString("ITEM_GROUP_ID",context.getString(R.string.samsung_item_group_id));
        bundle.putString("ITEM_ID", productId);

        ComponentName cn = new ComponentName("com.sec.android.iap",
                "com.sec.android.iap.activity.PaymentMethodListActivity");
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.setComponent(cn);
        i.putExtras(bundle);

        // The result returns to this activity's onActivityResult under code 1000. If the activity
        // cannot be resolved, startActivityForResult throws and nothing here catches it.
        activity.startActivityForResult(i, getBuyActivityCode());
    }

    @Override
    public void unbindService() {
        // Unbinds only once a binder has arrived; before that, isServiceRunning stays true and
        // initService will not bind again.
        if (mService != null) {
            context.unbindService(mServiceConn);
            isServiceRunning = false;
        }
    }

    @Override
    public int getBuyActivityCode() {
        return buyActivityCode;
    }

    /**
     * Calls the service's init off the main thread and turns its status into a handler message on
     * the main thread. It is an inner class because it reads mService, mMode and handlerIAP of the
     * enclosing instance.
     */
    public class SamsungIAPInit extends AsyncTask<Void,Void,String> {

        private Activity context;
        /**
         * Starts at 0; if init throws or returns null, it stays 0 and onPostExecute sends the
         * success message.
         */
        private int statusCode;
        private String errorString;
        private String extraString;

        public SamsungIAPInit(Activity context){
            this.context=context;
        }

        @Override
        protected void onPreExecute(){

        }

        @Override
        protected String doInBackground(Void[] objects){
            try {
                // The three fields are written here on the worker thread and read in
                // onPostExecute, which AsyncTask runs only after this method returns.
                Bundle result = mService.init(mMode);
                if(result!=null){
                    statusCode = result.getInt("STATUS_CODE");
                    errorString = result.getString("ERROR_STRING");
                    extraString = result.getString("IAP_UPGRADE_URL");
                }
            }catch (Exception e){
            }
            return "";
        }

        @Override
        protected void onPostExecute(String string){
            if(statusCode == 0){
                handlerIAP.sendEmptyMessage(0);
            }else if(statusCode == -1001){
                new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Theme_IAPTheme))
                        .setTitle("IAP Upgrade")
                        .setMessage(errorString)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int arg1) {
                                Intent intent = new Intent();
                                intent.setData(Uri.parse(extraString));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                try {
                                    context.startActivity(intent);
                                    handlerIAP.sendEmptyMessage(4);
                                } catch (ActivityNotFoundException e) {
                                    handlerIAP.sendEmptyMessage(4);
                                }
                            }
                        }).show();
                }else{
                // Any status other than 0 or -1001 sends message 3.
                handlerIAP.sendEmptyMessage(3);
            }
        }
    }

    //Samsung payment validation
    @Override
    public JSONObject validatePurchase(Intent data,int requestCode, int resultCode) {
        // Returns null unless data and its extras exist, resultCode is RESULT_OK, RESULT_OBJECT
        // parses with every key read below, mPurchaseDate is a decimal long, and STATUS_CODE is 0.
        // On success the result is {verifyUrl: mPurchaseId, itemId: mItemId}; requestCode is never
        // read.
        JSONObject jsonObject;
        if (data == null) {
            jsonObject = null;
        }else {
            Bundle extras = data.getExtras();
            if(extras != null){
                extras.getString("THIRD_PARTY_NAME");
                int statusCode = extras.getInt("STATUS_CODE");
                extras.getString("ERROR_STRING");
                extras.getString("ITEM_ID");
                String resultObject = extras.getString("RESULT_OBJECT");
                switch(resultCode){
                    case Activity.RESULT_OK:
                        try{
                            // A null RESULT_OBJECT makes this constructor throw, and the catch
                            // below turns that into a null result.
                            JSONObject resultJSON = new JSONObject(resultObject);
                            resultJSON.getString("mPaymentId");
                            resultJSON.getString("mItemDesc");
                            resultJSON.getString("mItemPrice");
                            resultJSON.getString("mCurrencyUnit");
                            resultJSON.getString("mItemImageUrl");
                            resultJSON.getString("mItemName");
                            resultJSON.getString("mPurchaseDate");
                            // A date that is not a decimal long throws NumberFormatException here,
                            // which also gives null.
                            Long.parseLong(resultJSON.getString("mPurchaseDate"));
                            String mPurchaseId = resultJSON.getString("mPurchaseId");
                            resultJSON.getString("mReserved1");
                            resultJSON.getString("mReserved2");
                            resultJSON.getString("mItemDownloadUrl");
                            String mItemId = resultJSON.getString("mItemId");
                            resultJSON.getString("mItemPriceString");
                            resultJSON.getString("mVerifyUrl");
                            // The status is checked only after parsing, so a parse failure and a
                            // non-zero status give the same null result.
                            if(statusCode == 0) {
                                jsonObject = new JSONObject();
                                // The purchase id is stored under verifyUrl to match the keys
                                // GoogleIAP returns.
                                jsonObject.put("verifyUrl",mPurchaseId);
                                jsonObject.put("itemId",mItemId);
                            }else{
                                jsonObject = null;
                            }
                        }catch(Exception e){
                            jsonObject = null;
                        }
                        break;
                    case Activity.RESULT_CANCELED:
                        jsonObject = null;
                        break;
                    default:
                        jsonObject = null;
                }
            }else{
                jsonObject = null;
            }
        }
        return jsonObject;
    }

    @Override
    public String getServiceId() {
        return context.getResources().getString(R.string.samsung_provider);
    }

    //Samsung
    public static int isInstalledIAPPackage(final Activity context)
    {
        // Returns 1 when com.sec.android.iap is installed. Returns 0 when it is missing but the
        // store app is installed and enabled, and -1 in every other case. Dialogs are shown
        // without waiting, so the value returns before the user answers.
        int installStatus = 0;
        try
        {
            PackageManager pm = context.getPackageManager();
            // Throws NameNotFoundException when the package is absent; that exception is the only
            // route to the dialogs below.
            pm.getApplicationInfo("com.sec.android.iap", PackageManager.GET_META_DATA);
            installStatus = 1;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            try
            {
                // The store package is checked with isIntentAvailable, which tests installed and
                // enabled state rather than resolving an intent.
                if(isIntentAvailable(context,"com.sec.android.app.samsungapps"))
                {
                    new AlertDialog.Builder(
                            new ContextThemeWrapper(context, R.style.Theme_IAPTheme))
                            .setTitle(context.getResources().getString(R.string.iap_not_installed_title))
                            .setMessage(context.getResources().getString(R.string.iap_not_installed_subtitle))
                            .setCancelable(false)
                            .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialogInterface)
                                {
                                    dialogInterface.dismiss();
                                    context.finish();
                                }
                            })
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i)
                                {
                                    dialogInterface.dismiss();
                                    Intent intent = new Intent();
                                    intent.setData(Uri.parse("samsungapps://ProductDetail/com.sec.android.iap"));
                                    // FLAG_INCLUDE_STOPPED_PACKAGES exists only from API 12
                                    // (HONEYCOMB_MR1), so older devices get the other two flags
                                    // without it.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
                                    {
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                                    }
                                    else
                                    {
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    }
                                    // Opens the store's detail page for the IAP package, then
                                    // closes the current activity.
                                    context.startActivity(intent);
                                    context.finish();
                                }
                            })
                            .show();
                    installStatus = 0;
                }
                else
                {
                    new AlertDialog.Builder(
                            new ContextThemeWrapper(context, R.style.Theme_IAPTheme))
                            .setTitle(context.getResources().getString(R.string.iap_not_installed_title))
                            .setMessage(context.getResources().getString(R.string.iap_not_installed_app))
                            .setCancelable(false)
                            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i)
                                {
                                    dialogInterface.dismiss();
                                    context.finish();
                                }
                            })
                            .show();
                    installStatus = -1;
                }
            }
            catch (Exception forMarketTest)
            {
                new AlertDialog.Builder(
                        new ContextThemeWrapper(context, R.style.Theme_IAPTheme))
                        .setTitle(context.getResources().getString(R.string.iap_not_installed_title))
                        .setMessage(context.getResources().getString(R.string.iap_not_installed_app))
                        .setCancelable(false)
                        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                dialogInterface.dismiss();
                                context.finish();
                            }
                        })
                        .show();
                installStatus = -1;
            }
        }
        return installStatus;
    }


    public static boolean isValidIAPPackage(Activity context,LoadingDialog loadingDialog)
    {
        // True only when the signature hash matches and the account activity was launched. The
        // account check itself arrives later in onActivityResult under checkAccountActivityCode.
        boolean result = true;
        try
        {
            PackageInfo pi;
            pi = context.getPackageManager().getPackageInfo("com.sec.android.iap", PackageManager.GET_SIGNATURES);
            // A missing package, an empty signature array, or any other failure lands in the catch
            // and gives false.
            if( pi.signatures[0].hashCode()== IAP_SIGNATURE_HASHCODE)
            {
                result = true;
            }
            else
            {
                result = false;
            }
        }
        catch (Exception e)
        {
            result = false;
        }
        if(result)
        {
            try
            {
                // A null loadingDialog throws here and leads to false. On success the dialog stays
                // open after this method returns, since nothing here dismisses it.
                loadingDialog.show();
                ComponentName cn = new ComponentName("com.sec.android.iap", "com.sec.android.iap.activity.AccountActivity");
                Intent intent = new Intent();
                intent.setComponent(cn);
                context.startActivityForResult(intent, checkAccountActivityCode);
            }
            catch(Exception e)
            {
                if(loadingDialog != null)
                {
                    loadingDialog.dismiss();
                }
                result = false;
            }
        }
        // A false result from either the signature check or the launch shows a dialog whose OK
        // finishes the activity.
        if(result == false)
        {
            new AlertDialog.Builder(
                    new ContextThemeWrapper(context, R.style.Theme_IAPTheme))
                    .setTitle(context.getResources().getString(R.string.in_app_purchase))
                    .setMessage(context.getResources().getString(R.string.invalid_samsung_iap_package))
                    .setCancelable(false)
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            dialogInterface.dismiss();
                            context.finish();
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            dialogInterface.dismiss();
                            context.finish();
                        }
                    })
                    .show();
        }
        return result;
    }
    //Samsung End

    public static boolean isIntentAvailable(Context context, String packageName)
    {
        // Only application info is looked up: true when the named package is installed and
        // enabled, false when it is missing, disabled or the lookup fails.
        final PackageManager packageManager = context.getPackageManager();
        boolean isEnabled = false;
        try
        {
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            isEnabled = info.enabled;
        }
        catch(Exception e)
        {
            isEnabled = false;
        }
        return isEnabled;
    }

    public static void showErrorVerificationSubscription(final Activity context)
    {
        // Must run on the UI thread, like any dialog show; OK or cancel finishes the given
        // activity.
        new AlertDialog.Builder(
                new ContextThemeWrapper(context, R.style.Theme_IAPTheme))
                .setTitle(context.getResources().getString(R.string.subscripton_verification))
                .setMessage(context.getResources().getString(R.string.subscription_verification_samsung))
                .setCancelable(false)
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        dialogInterface.dismiss();
                        context.finish();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        dialogInterface.dismiss();
                        context.finish();
                    }
                })
                .show();
    }
}
