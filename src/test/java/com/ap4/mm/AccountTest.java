/*
 * Drives AccountSettingsActivity from the dashboard's fourth cell. Each test restarts
 * StandInServer with one signed-up owner, edits fields through the screen's dialogs, and checks
 * the screen, the password kept for login and what the server holds, including what an invited
 * collaborator may not change.
 */
package com.ap4.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.ap4.mm.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Account settings from the phone dashboard's fourth cell: name, company and password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private final AP4Mobile app = AP4Mobile.getInstance();
	private User ana;

	@Before
	public void signUp() throws Exception {
		StandInServer.restart();
		ana = StandInServer.signUp("ana@example.com", "secret1");
	}

	@After
	public void stopServer() throws Exception {
		Screens.close();
		StandInServer.stop();
	}

	private static AccountSettingsActivity open(String email, String password) throws Exception {
		// Signs in through the dashboard and opens cell index 3, the fourth.
		return Screens.cell(Screens.dashboard(email, password), 3, AccountSettingsActivity.class);
	}

	/** Clicks an edit button, fills the dialog's fields in order and presses OK; the toast shown, if any. */
	private static String dialog(AccountSettingsActivity account, int button, String... texts) throws Exception {
		account.findViewById(button).performClick();
		Dialog d = Screens.dialog();
		// The password dialog has three fields, old, new and confirm, filled in that order; other
		// edit buttons have the single editText1, so passing more texts than fields throws.
		int[] fields = button == R.id.btnEditPassword
				? new int[] {R.id.oldPassword, R.id.newPassword, R.id.confirmPassword} : new int[] {R.id.editText1};
		for (int i = 0; i < texts.length; i++)
			((EditText) d.findViewById(fields[i])).setText(texts[i]);
		// Clearing toasts just before OK makes the return value this press's toast, or null when
		// none was shown.
		ShadowToast.reset();
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// settle lets the request started by OK finish before the toast is read.
		Screens.settle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void nameCompanyAndPasswordAreChangedAndKept() throws Exception {
		AccountSettingsActivity account = open("ana@example.com", "secret1");
		String texts = Screens.texts(account);
		assertTrue(texts.contains("Ana Lima") && texts.contains("Lima Works") && texts.contains("ana@example.com"));
		assertTrue(texts.contains("1/3"));
		assertTrue(account.findViewById(R.id.btnUpgrade).isShown());

		dialog(account, R.id.btnEditUserName, "Ana Souza");
		dialog(account, R.id.btnEditCompanyName, "Lima Builders");
		// Only the password edit's toast is checked; the name changes are checked on screen.
		assertEquals(app.getString(R.string.options_edited_success), dialog(account, R.id.btnEditPassword, "secret1", "secret9", "secret9"));
		assertTrue(Screens.texts(account).contains("Ana Souza"));
		assertTrue(Screens.texts(account).contains("Lima Builders"));
		// The new password also replaces the one kept for login.
		assertEquals("secret9", app.getPasswordForLogin(app));

		// Signing in again with the new password shows the server took it and kept both names.
		AccountSettingsActivity again = open("ana@example.com", "secret9");
		assertTrue(Screens.texts(again).contains("Ana Souza"));
		assertTrue(Screens.texts(again).contains("Lima Builders"));
	}

	@Test
	public void editsAreCheckedBeforeTheyAreSent() throws Exception {
		AccountSettingsActivity account = open("ana@example.com", "secret1");
		// An all lower-case name and an empty company name are both refused with valid_name.
		assertEquals(app.getString(R.string.valid_name), dialog(account, R.id.btnEditUserName, "ana lima"));
		assertEquals(app.getString(R.string.valid_name), dialog(account, R.id.btnEditCompanyName, ""));
		assertEquals(app.getString(R.string.password_dont_match), dialog(account, R.id.btnEditPassword, "secret1", "secret9", "secret8"));
		// Leaving the new password empty is refused with task_msg_fill_all_fields.
		assertEquals(app.getString(R.string.task_msg_fill_all_fields), dialog(account, R.id.btnEditPassword, "secret1", "", ""));
		// After four refused edits the login password is unchanged, and signing in directly at the
		// server still returns the original names, so nothing was sent.
		assertEquals("secret1", app.getPasswordForLogin(app));
		String held = StandInServer.call("POST", "users/signin", "{\"username\":\"ana@example.com\",\"password\":\"secret1\"}");
		assertTrue(held.contains("\"Ana Lima\"") && held.contains("\"Lima Works\""));
	}

	@Test
	public void invitedCollaboratorGetsNoUpgradeNorCompanyRename() throws Exception {
		// The owner invites a second user into its first project under the owner's company; that
		// user then signs up with an empty company name.
		String project = StandInServer.firstProject(ana);
		StandInServer.call("POST", "projects/" + project + "/users/en-GB/" + ana.getToken(),
				"{\"name\":\"Bruno Costa\",\"mail\":\"bruno@example.com\",\"companyID\":\"" + ana.getCompanyId() + "\"}");
		StandInServer.signUp("bruno@example.com", "secret2", "Bruno Costa", "");
		AccountSettingsActivity account = open("bruno@example.com", "secret2");
		// The invited user sees the owner's company and the invited label, with neither the
		// upgrade nor the company rename button shown.
		assertTrue(Screens.texts(account).contains("Lima Works"));
		assertTrue(Screens.texts(account).contains(app.getString(R.string.invited)));
		assertFalse(account.findViewById(R.id.btnUpgrade).isShown());
		assertFalse(account.findViewById(R.id.btnEditCompanyName).isShown());
	}
}
