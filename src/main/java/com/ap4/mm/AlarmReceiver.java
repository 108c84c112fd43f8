package com.ap4.mm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    private static int NOTIFICATION_ID = 1;
    Intent notificationIntent;

    /**
     * The system creates receivers itself through a public no-argument constructor.
     */
    public AlarmReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
