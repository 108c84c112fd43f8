package com.ap4.mm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.ap4.mm.model.ToDo;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Kept as a field but rebuilt on each broadcast.
     */
    Intent notificationIntent;

    public AlarmReceiver() {

    }

    /**
     * A to-do's reminder: the notification carries the "title" sent with the alarm and the to-do's
     * name, and opens the to-do in its project, as the sync adapter's notifications do.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        ToDo todo = (ToDo) intent.getSerializableExtra("todo");
        // The time cast to int is both the notification id and the PendingIntent request code, so
        // alarms fired at different times get separate notifications whose intents don't replace
        // each other's extras.
        int notificationId = (int) System.currentTimeMillis();

        notificationIntent = new Intent(context, TodoDetailsActivity.class);
        notificationIntent.putExtra("todo", todo);
        notificationIntent.putExtra("fromNotification", true);
        notificationIntent.putExtra("projectIdFromNotification", todo.getProjectId());
        // NEW_TASK is needed because the activity is started from a receiver's context rather than
        // an activity.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ap4_system_icon)
                .setContentTitle(intent.getStringExtra("title")).setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL).setContentText(todo.getName())
                .setContentIntent(PendingIntent.getActivity(context, notificationId, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT));

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, mBuilder.build());
    }

}
