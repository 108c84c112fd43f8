/*
 * Bound service that hands the sync framework the binder of a new NotificationsSyncAdapter on each
 * bind.
 */
package com.ap4.mm.authentication;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class NotificationsSyncService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return new NotificationsSyncAdapter(getApplicationContext(), true).getSyncAdapterBinder();
	}
}
