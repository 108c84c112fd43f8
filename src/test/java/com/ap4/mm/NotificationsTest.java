package com.ap4.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ap4.mm.model.User;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** Background notifications: the account's sync turns what others did into notifications. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

	/**
	 * The application singleton: preferences, the account manager and string resources in these
	 * tests all come from it.
	 */
	private final AP4Mobile app = AP4Mobile.getInstance();
	/**
	 * ana owns the company and its first project; bruno is the colleague whose actions should
	 * reach Ana as notifications.
	 */
	private User ana, bruno;
	private String first;

	@Before
	public void signUp() throws Exception {
		// Each test starts from an empty server, so notification counts cannot include activity
		// left over from another test.
		StandInServer.restart();
		ana = StandInServer.signUp("ana@example.com", "secret1");
		first = StandInServer.firstProject(ana);
		// Bruno is added to Ana's company under his mail before he signs up with that same mail.
		ProgressTest.api(ana, first, "POST", "users/en-GB/", "{\"name\":\"Bruno Costa\",\"mail\":\"bruno@example.com\",\"companyID\":\"" + ana.getCompanyId() + "\"}");
		bruno = StandInServer.signUp("bruno@example.com", "secret2", "Bruno Costa", "");
		// The sign-in stores Ana's account on the device, which sync() later names directly;
		// closing the screens leaves only the stored account behind.
		Screens.dashboard("ana@example.com", "secret1");
		Screens.close();
	}

	@After
	public void stopServer() throws Exception {
		Screens.close();
		StandInServer.stop();
	}

	/**
	 * The system runs the account's sync: on its own thread, with the adapter that the sync
	 * service makes (its binder answers only the system), then the app's answers come in.
	 */
	static android.content.SyncResult sync() throws Exception {
		// The adapter records its failures here, and callers read them through hasError.
		final android.content.SyncResult result = new android.content.SyncResult();
		// The pass runs on its own thread, as the system runs a sync, for Ana's account under the
		// app's authority.
		Thread thread = new Thread(() -> new com.ap4.mm.authentication.NotificationsSyncAdapter(AP4Mobile.getInstance(), true)
				.onPerformSync(new Account("ana@example.com", AP4Mobile.ACCOUNT_TYPE), new Bundle(), AP4Mobile.AUTHORITY,
						AP4Mobile.getInstance().getContentResolver().acquireContentProviderClient(AP4Mobile.AUTHORITY), result));
		thread.start();
		// join blocks until the pass is over; settle then lets whatever it handed to the main
		// thread run before the caller looks.
		thread.join();
		Screens.settle();
		return result;
	}

	/** The notifications on screen, by their text. */
	static Map<String, Notification> shown() {
		Map<String, Notification> all = new HashMap<>();
		// Keyed by EXTRA_TEXT: two notifications with the same text would leave only one entry in
		// the map.
		for (Notification n : shadowOf((NotificationManager) AP4Mobile.getInstance().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			all.put(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString(), n);
		return all;
	}

	static Intent opens(Notification n) {
		// The saved intent is the one a tap on the notification would start.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void othersChangesBecomeNotificationsThatOpenTheirObject() throws Exception {
		// A sync before anything has happened must post nothing; Ana's own sign-up and project
		// give no notification.
		sync();
		assertTrue(shown().isEmpty());
		// To-dos are posted under an activity, so the id of the project's general activity is
		// fetched first.
		String general = new JSONObject(ProgressTest.api(bruno, first, "GET", "activities/general/", null)).getString("activityId");
		// some progress, as TodosTest.todo explains
		ProgressTest.api(bruno, first, "POST", "activities/" + general + "/to-dos/", "{\"name\":\"Order rebar\",\"progress\":30}");
		StandInServer.upload(bruno, first, "site plan.txt", "North is up".getBytes("UTF-8"));
		StandInServer.uploadPhoto(bruno, first, "crane.png", DiscussionsTest.png(0xff3366cc));
		String crane = new JSONObject(ProgressTest.api(bruno, first, "POST", "discussions/", "{\"name\":\"Crane schedule\"}")).getString("discussionId");
		// Old note is created as Bruno and deleted at once; only the deletion is expected among
		// the notifications.
		ProgressTest.api(bruno, first, "DELETE", "activities/to-dos/" + ProgressTest.todo(bruno, first, "Old note") + "/", null);
		// Ana's own to-do must not notify her.
		ProgressTest.todo(ana, first, "Pour the footing");
		sync();

		Map<String, Notification> shown = shown();
		// Five comes from Bruno's to-do, file, photo, discussion and deletion. The creation of Old
		// note and Ana's to-do add nothing.
		assertEquals(5, shown.size());
		Notification task = shown.get("Bruno Costa added the task Order rebar");
		assertEquals("First project", task.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(TodoDetailsActivity.class.getName(), opens(task).getComponent().getClassName());
		// The project id travels with the intent, so the details screen can open in the project
		// that the notification came from.
		assertEquals(first, opens(task).getStringExtra("projectIdFromNotification"));
		Intent file = opens(shown.get("Bruno Costa uploaded the file site plan.txt"));
		assertEquals(ObjectDetailsActivity.class.getName(), file.getComponent().getClassName());
		assertTrue(file.getBooleanExtra("isFile", false));
		Intent photo = opens(shown.get("Bruno Costa uploaded the photo crane.png"));
		// The default passed here is true, so the check only holds when the extra is present and
		// false.
		assertFalse(photo.getBooleanExtra("isFile", true));
		Intent discussion = opens(shown.get("Bruno Costa started the discussion Crane schedule"));
		assertEquals(ListDiscussionCommentsActivity.class.getName(), discussion.getComponent().getClassName());
		assertEquals(crane, discussion.getStringExtra("discussionId"));
		Intent deleted = opens(shown.get("Bruno Costa deleted the task Old note"));
		assertEquals(ProgressActivity.class.getName(), deleted.getComponent().getClassName());
		// A deleted to-do opens the Progress screen instead of a details screen.
		assertTrue(deleted.hasExtra("fromNotificationStatus"));

		// A second sync with nothing new keeps the count at five, so activity already notified is
		// not posted again.
		sync();
		assertEquals(5, shown().size());
		// Opening the saved intent shows the to-do's name, so the extras alone are enough to load
		// it.
		TodoDetailsActivity details = Screens.open(TodoDetailsActivity.class, opens(task));
		assertEquals("Order rebar", ((android.widget.EditText) details.findViewById(R.id.name)).getText().toString());
	}

	@Test
	public void filtersAreHonouredAndALostSessionSignsInAgain() throws Exception {
		sync();
		// With the photos preference off, Bruno's photo upload must be dropped, while his to-do
		// still notifies.
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notifications_photos", false).commit();
		StandInServer.uploadPhoto(bruno, first, "crane.png", DiscussionsTest.png(0xff3366cc));
		ProgressTest.todo(bruno, first, "Order rebar");
		// Signing Ana's token out on the server makes the next notifications request fail with
		// 410, as the log check below shows.
		StandInServer.call("DELETE", "users/signout/" + ana.getToken(), null);
		// The sync still reports no error and posts the to-do, so it got a new session and carried
		// on.
		assertFalse(sync().hasError());
		assertEquals(java.util.Collections.singleton("Bruno Costa added the task Order rebar"), shown().keySet());
		String log = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("target/server.log")));
		assertTrue(log.contains("/api/progress/notifications/" + ana.getToken() + " -> 410"));
	}

	/** A Centrify account signs in again through its SSO, which this device lacks: the sync says it failed. */
	@Test
	public void aLostSessionOfACentrifyAccountThatCannotSignInFailsTheSync() throws Exception {
		// Setting the account password to the app's Centrify default string marks the account as
		// one that signs in through SSO.
		android.accounts.AccountManager.get(app).setPassword(new Account("ana@example.com", AP4Mobile.ACCOUNT_TYPE), app.getString(R.string.sso_centrify_default_password));
		StandInServer.call("DELETE", "users/signout/" + ana.getToken(), null);
		android.content.SyncResult result = sync();
		// waitFor keeps checking hasError instead of reading it once.
		assertTrue(Screens.waitFor(result::hasError));
	}

	@Test
	public void addingAnAccountOfTheAppsTypeSignsIn() throws Exception {
		Screens.close();
		// Ana is logged out first, so the single account counted at the end comes from this
		// sign-in.
		app.logout(app);
		// Binding with the authenticator intent must return a binder, as the system needs when it
		// looks up the account type's authenticator.
		android.os.IBinder binder = org.robolectric.Robolectric.buildService(com.ap4.mm.authentication.AuthenticationService.class)
				.create().get().onBind(new Intent(android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT));
		assertTrue(binder != null);
		// With no response or options, addAccount answers with an intent for the sign-in screen
		// rather than an account.
		Bundle added = new com.ap4.mm.authentication.AccountAuthenticator(app).addAccount(null, AP4Mobile.ACCOUNT_TYPE, null, null, null);
		Intent signIn = added.getParcelable(android.accounts.AccountManager.KEY_INTENT);
		LoginActivity login = Screens.open(LoginActivity.class, signIn);
		((android.widget.EditText) login.findViewById(R.id.entryLogin)).setText("ana@example.com");
		((android.widget.EditText) login.findViewById(R.id.entryPassword)).setText("secret1");
		login.findViewById(R.id.enter).performClick();
		Screens.next(MainDashBoardActivity.class);
		Account[] accounts = android.accounts.AccountManager.get(app).getAccountsByType(AP4Mobile.ACCOUNT_TYPE);
		// Exactly one account of the app's type must exist after the sign-in.
		assertEquals(1, accounts.length);
		assertEquals("ana@example.com", accounts[0].name);
	}
}
