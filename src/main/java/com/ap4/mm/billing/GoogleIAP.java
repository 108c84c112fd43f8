/*
 * Wraps the com.android.vending in-app billing service (API version 3, subscription type) behind
 * InterfaceIAP. The constructor binds to the service, and when the binder arrives the connection
 * callback posts message 0 to the supplied Handler. That message is the cue that getItems and
 * buySubscriptionItem can use mService. A purchase screen is started under request code 2001, and
 * the returned Intent is passed to validatePurchase, which reduces it to a JSON object with
 * verifyUrl and itemId keys.
 */
package com.ap4.mm.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;

import com.android.vending.billing.IInAppBillingService;
import com.ap4.mm.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleIAP implements InterfaceIAP{

    private Context context;
    private String packageName;
    private Handler handlerIAP;
    private boolean isServiceRunning;
    private int buyActivityCode=2001;

    /**
     * Null until onServiceConnected runs, and null again after a disconnect; every billing call
     * dereferences it.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;

    public GoogleIAP(Activity context,Handler handlerIAP){
        this.context=context;
        this.packageName=context.getPackageName();
        this.handlerIAP=handlerIAP;
        this.isServiceRunning = false;
        initService();
    }

    @Override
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
                        mService = IInAppBillingService.Stub.asInterface(service);
                        handlerIAP.sendEmptyMessage(0);
                    }
                };
                // The explicit package is needed because newer Android versions reject implicit
                // service intents; bindService returns at once and the binder arrives later on the
                // callback above.
                context.bindService(
                        new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                        mServiceConn, Context.BIND_AUTO_CREATE);
                isServiceRunning = true;
            }
        }catch (Exception e){

        }
    }



    @Override
    public ArrayList<SubscriptionItem> getItems(ArrayList<String> productIds) {
        ArrayList<SubscriptionItem> subscriptionItemList = new ArrayList<>();
        try {
            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", productIds);
            // If mService is still null, this call throws, the catch below absorbs it, and an
            // empty list is returned.
            Bundle skuDetails = mService.getSkuDetails(3,
                    packageName, "subs", query);
            int response = skuDetails.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> responseList
                        = skuDetails.getStringArrayList("DETAILS_LIST");

                // A missing key makes getString throw, which ends the loop and returns only the
                // items added so far.
                for (String thisResponse : responseList) {
                    JSONObject object = new JSONObject(thisResponse);
                    String sku = object.getString("productId");
                    String price = object.getString("price");
                    String title = object.getString("title");
                    String description = object.getString("description");
                    SubscriptionItem subscriptionItem = new SubscriptionItem(sku,title,description,price);
                    subscriptionItemList.add(subscriptionItem);
                }
            }
        }catch (Exception e){
        }
        return subscriptionItemList;
    }

    @Override
    public void buySubscriptionItem(String productId, AppCompatActivity context) {
        try{
            // A response code other than 0 means no purchase screen is shown and nothing is
            // reported to the caller.
            Bundle buyIntentBundle = mService.getBuyIntent(3, packageName,
                    productId, "subs", "bGoa+V7g/yqDXvKRtt+JTFn4uQZbPiQJo4pf9RzJ");
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response == 0) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // The result comes back to the given activity's onActivityResult with request code
                // 2001; the three zeros leave the intent's flags unchanged.
                context.startIntentSenderForResult(pendingIntent.getIntentSender(),
                        getBuyActivityCode(), new Intent(), Integer.valueOf(0),Integer.valueOf(0),
                        Integer.valueOf(0));
            }
        }catch (Exception e){

        }
    }

    @Override
    public JSONObject validatePurchase(Intent data,int requestCode,int resultCode) {
        data.getIntExtra("RESPONSE_CODE", 0);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        JSONObject jsonObject = null;
        if (resultCode == Activity.RESULT_OK && purchaseData != null && dataSignature != null) {
            try {
                JSONObject jo = new JSONObject(purchaseData);
                String sku = jo.getString("productId");
                //get the purchased items transaction id here
                String transactionId = jo.getString("purchaseToken");
                jsonObject = new JSONObject();
                // The purchase token is stored under verifyUrl so the result has the same keys as
                // SamsungIAP's, where verifyUrl holds the purchase id.
                jsonObject.put("verifyUrl",transactionId);
                jsonObject.put("itemId",sku);

            } catch (JSONException e) {
                jsonObject = null;
            }
        }
        return jsonObject;

    }

    @Override
    public String getServiceId() {
        return context.getResources().getString(R.string.google_provider);
    }


    @Override
    public void unbindService() {
        // Unbinds only once a binder has arrived; before that, isServiceRunning stays true and a
        // later initService will not bind again.
        if (mService != null) {
            context.unbindService(mServiceConn);
            isServiceRunning = false;
        }
    }

    @Override
    public int getBuyActivityCode() {
        return buyActivityCode;
    }
}
