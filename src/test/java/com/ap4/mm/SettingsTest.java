/*
 * Drives the notification settings of a signed-in account and checks that each tap reaches the
 * system's sync registration for that account and authority, and the default shared preferences.
 * tap clicks the list row whose item is the preference with a given key. frequency uses it to open
 * the sync-frequency list dialog and pick an entry, and period reads back the first periodic sync.
 * Both tests restart the server with the user signed up and sign in through the dashboard before
 * changing any setting.
 */
package com.ap4.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ap4.mm.authentication.NotificationsPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The notification settings: Settings from the dashboard menu, and NotificationsPreferences. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final AP4Mobile app = AP4Mobile.getInstance();
	/**
	 * Account whose sync state is read: its name is the login email and its type is the app's.
	 */
	private final Account account = new Account("ana@example.com", AP4Mobile.ACCOUNT_TYPE);

	@Before
	public void signUp() throws Exception {
		StandInServer.restart();
		StandInServer.signUp("ana@example.com", "secret1");
	}

	@After
	public void stopServer() throws Exception {
		Screens.close();
		StandInServer.stop();
	}

	/** Taps the preference with that key in the screen's list. */
	private static void tap(PreferenceActivity screen, String key) {
		ListView list = screen.getListView();
		ListAdapter rows = list.getAdapter();
		// Rows are matched by identity with the Preference found under the key; a key without a
		// row clicks nothing, so the later assertions fail instead.
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) == screen.getPreferenceScreen().findPreference(key))
				list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
		// Runs the posted work so the preference's listeners have acted before the caller asserts.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Taps the sync frequency and chooses an entry of its list. */
	private static void frequency(PreferenceActivity screen, int entry) {
		tap(screen, "syncFrequence");
		// The frequency preference offers its entries as the list of an AlertDialog, which
		// Screens.dialog returns only while it is showing.
		ListView options = ((AlertDialog) Screens.dialog()).getListView();
		options.performItemClick(options.getAdapter().getView(entry, null, options), entry, entry);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private long period() {
		// Reads only the first periodic sync; with none registered, get(0) throws.
		return ContentResolver.getPeriodicSyncs(account, AP4Mobile.AUTHORITY).get(0).period;
	}

	@Test
	public void notificationsOnOffAndFrequencyDriveTheAccountsSync() throws Exception {
		MainDashBoardActivity dash = Screens.dashboard("ana@example.com", "secret1");
		Screens.menu(dash).performIdentifierAction(R.id.option_settings, 0);
		Settings settings = Screens.next(Settings.class);
		// After sign-in, automatic sync is already on, so the first tap below turns notifications
		// off.
		assertTrue(ContentResolver.getSyncAutomatically(account, AP4Mobile.AUTHORITY));

		// Turning notifications off must clear automatic sync and every periodic sync, and disable
		// the dependent preferences.
		tap(settings, "notifications");
		assertFalse(ContentResolver.getSyncAutomatically(account, AP4Mobile.AUTHORITY));
		assertTrue(ContentResolver.getPeriodicSyncs(account, AP4Mobile.AUTHORITY).isEmpty());
		assertFalse(settings.getPreferenceScreen().findPreference("notifications_tasks").isEnabled());
		assertFalse(settings.getPreferenceScreen().findPreference("syncFrequence").isEnabled());

		// The second tap turns notifications back on and restores automatic sync.
		tap(settings, "notifications");
		assertTrue(ContentResolver.getSyncAutomatically(account, AP4Mobile.AUTHORITY));
		// Entry 0 registers a 900 s period, and its label becomes the preference's summary.
		frequency(settings, 0);
		assertEquals(900, period());
		assertEquals(app.getResources().getStringArray(R.array.syncOptions)[0],
				settings.getPreferenceScreen().findPreference("syncFrequence").getSummary());

		// Each filter starts on, so one tap each stores false; the default of true in the reads
		// below cannot hide a missing write.
		for (String filter : new String[] {"notifications_tasks", "notifications_photos", "notifications_files", "notifications_comments"})
			tap(settings, filter);
		SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(app);
		assertFalse(stored.getBoolean("notifications_tasks", true));
		assertFalse(stored.getBoolean("notifications_photos", true));
		assertFalse(stored.getBoolean("notifications_files", true));
		assertFalse(stored.getBoolean("notifications_comments", true));
	}

	@Test
	public void accountsNotificationScreenSetsTheFrequencyAndFilters() throws Exception {
		Screens.dashboard("ana@example.com", "secret1");
		NotificationsPreferences prefs = Screens.open(NotificationsPreferences.class, new Intent(app, NotificationsPreferences.class));
		// Entry 6 gives 86400 s, in the system's periodic sync and in the period the app keeps.
		frequency(prefs, 6);
		assertEquals(86400, period());
		assertEquals(86400, app.getPeriodFrequenceInSeconds());
		tap(prefs, "notifications_files");
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("notifications_files", true));
		// Read with a default of false, the tasks filter comes back true: it stays stored on, and
		// only the tapped files filter changed.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("notifications_tasks", false));
	}
}
