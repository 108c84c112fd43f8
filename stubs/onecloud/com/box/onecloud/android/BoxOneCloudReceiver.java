// Stand-in for Box OneCloud's BoxOneCloudReceiver, for building and running without it.
// A broadcast whose data is a file Uri is handed to the callback that matches its action.
package com.box.onecloud.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public abstract class BoxOneCloudReceiver extends BroadcastReceiver {

    public static final String ACTION_EDIT_FILE = "com.box.android.EDIT_FILE";
    public static final String ACTION_CREATE_FILE = "com.box.android.CREATE_FILE";
    public static final String ACTION_VIEW_FILE = "com.box.android.VIEW_FILE";
    public static final String ACTION_LAUNCH = "com.box.android.LAUNCH";

    public abstract void onEditFileRequested(Context context, OneCloudData oneCloudData);

    public abstract void onCreateFileRequested(Context context, OneCloudData oneCloudData);

    public abstract void onViewFileRequested(Context context, OneCloudData oneCloudData);

    public abstract void onLaunchRequested(Context context, OneCloudData oneCloudData);

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Uri uri = intent.getData();
        OneCloudData data = uri == null ? null : new OneCloudData(uri.getLastPathSegment(), uri.getPath());
        if (ACTION_EDIT_FILE.equals(action)) {
            onEditFileRequested(context, data);
        } else if (ACTION_CREATE_FILE.equals(action)) {
            onCreateFileRequested(context, data);
        } else if (ACTION_VIEW_FILE.equals(action)) {
            onViewFileRequested(context, data);
        } else if (ACTION_LAUNCH.equals(action)) {
            onLaunchRequested(context, data);
        }
    }
}
