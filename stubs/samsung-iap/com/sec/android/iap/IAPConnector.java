// Stand-in for Samsung IAP's service interface (IAPConnector AIDL), for building and running without it.
// The service starts but sells nothing: the item list is always empty.
package com.sec.android.iap;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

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
                    bundle.putInt("STATUS_CODE", 0);
                    bundle.putStringArrayList("RESULT_LIST", new ArrayList<String>());
                    return bundle;
                }
            };
        }
    }
}
