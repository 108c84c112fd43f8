// Stand-in for Google Play's in-app billing service interface (IInAppBillingService AIDL), for building and running
// without it. It plays the store's part: the subscriptions that the app asks for are listed with prices and
// descriptions of its own, and no purchase is ever paid (the buyer cancels), unless a test sets it to paid.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public interface IInAppBillingService {

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    abstract class Stub implements IInAppBillingService {

        /** Set by tests alone: the buyer then pays, and the buy intent holds the store's purchase result. */
        public static boolean paid;

        /** RESPONSE_CODE values of the billing API. */
        private static final int OK = 0, USER_CANCELED = 1, ITEM_UNAVAILABLE = 4;

        public static IInAppBillingService asInterface(IBinder service) {
            return new IInAppBillingService() {
                @Override
                public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                    // every item sold here is a monthly subscription, its price rising with its place in the list
                    ArrayList<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
                    ArrayList<String> details = new ArrayList<>();
                    for (int i = 0; type.equals("subs") && i < ids.size(); i++) {
                        String id = ids.get(i);
                        Map<String, Object> item = new HashMap<>();
                        item.put("productId", id);
                        item.put("type", type);
                        item.put("price", String.format(Locale.US, "$%d.99", 10 * i + 9));
                        item.put("title", id.substring(0, 1).toUpperCase(Locale.US) + id.substring(1) + " plan");
                        item.put("description", "Monthly subscription to the " + id + " plan, renewed each month");
                        details.add(new JSONObject(item).toString());
                    }
                    Bundle bundle = answer(OK);
                    bundle.putStringArrayList("DETAILS_LIST", details);
                    return bundle;
                }

                @Override
                public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                    if (!type.equals("subs"))
                        return answer(ITEM_UNAVAILABLE);
                    if (!paid)
                        return answer(USER_CANCELED);
                    Map<String, Object> purchase = new HashMap<>();
                    purchase.put("orderId", UUID.randomUUID().toString());
                    purchase.put("packageName", packageName);
                    purchase.put("productId", sku);
                    purchase.put("purchaseTime", System.currentTimeMillis());
                    purchase.put("purchaseState", 0);
                    purchase.put("developerPayload", developerPayload);
                    purchase.put("purchaseToken", UUID.randomUUID().toString());
                    Intent result = new Intent()
                            .putExtra("RESPONSE_CODE", OK)
                            .putExtra("INAPP_PURCHASE_DATA", new JSONObject(purchase).toString())
                            .putExtra("INAPP_DATA_SIGNATURE", UUID.randomUUID().toString());
                    Bundle bundle = answer(OK);
                    try {
                        Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
                        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, result, PendingIntent.FLAG_IMMUTABLE));
                    } catch (ReflectiveOperationException e) {
                        return answer(ITEM_UNAVAILABLE);
                    }
                    return bundle;
                }
            };
        }

        private static Bundle answer(int responseCode) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", responseCode);
            return bundle;
        }
    }
}
