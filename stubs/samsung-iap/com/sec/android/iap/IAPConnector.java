// Stand-in for Samsung IAP's service interface (IAPConnector AIDL), for building and running without it.
// It plays the store's part: an item group holds the items that the asking app lists in its iapItems array,
// each a monthly subscription with a price and description of its own. Purchases go through Samsung's payment
// screen, which is not here, so nothing is ever paid.
package com.sec.android.iap;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public interface IAPConnector {

    Bundle init(int mode) throws RemoteException;

    Bundle getItemList(int mode, String packageName, String itemGroupId, int startNum, int endNum, String itemType) throws RemoteException;

    abstract class Stub implements IAPConnector {

        public static IAPConnector asInterface(IBinder service) {
            return new IAPConnector() {
                @Override
                public Bundle init(int mode) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("STATUS_CODE", 0);
                    return bundle;
                }

                @Override
                public Bundle getItemList(int mode, String packageName, String itemGroupId, int startNum, int endNum, String itemType) {
                    Bundle bundle = new Bundle();
                    ArrayList<String> items = new ArrayList<>();
                    try {
                        Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
                        Resources res = app.getPackageManager().getResourcesForApplication(packageName);
                        String[] ids = res.getStringArray(res.getIdentifier("iapItems", "array", packageName));
                        for (int i = startNum - 1; i < Math.min(endNum, ids.length); i++) {
                            Map<String, Object> item = new HashMap<>();
                            item.put("mItemId", ids[i]);
                            item.put("mItemName", ids[i].substring(0, 1).toUpperCase(Locale.US) + ids[i].substring(1) + " plan");
                            item.put("mItemPriceString", String.format(Locale.US, "$%d.99", 10 * i + 9));
                            item.put("mCurrencyUnit", "$");
                            item.put("mItemDesc", "Monthly subscription to the " + ids[i] + " plan, renewed each month");
                            item.put("mItemImageUrl", "");
                            item.put("mType", itemType);
                            items.add(new JSONObject(item).toString());
                        }
                        bundle.putInt("STATUS_CODE", 0);
                    } catch (Exception e) {
                        // no item group registered for this app
                        bundle.putInt("STATUS_CODE", -1005);
                    }
                    bundle.putStringArrayList("RESULT_LIST", items);
                    return bundle;
                }
            };
        }
    }
}
