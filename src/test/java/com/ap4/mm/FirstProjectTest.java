/*
 * Drives the project setup screen that follows sign-up, through Robolectric, against
 * StandInServer, which is restarted before each test and stopped after it. signUp walks the
 * register and congratulations screens and returns the setup screen once shown() sees the default
 * project name in it. heldProject reads back what the server holds for that project, using the
 * signed-in user's token. Tests compare the screen with the server before and after Save or
 * Cancel, and one test first signs in through the Google path to reach the company field.
 */
package com.ap4.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.ap4.mm.model.User;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The first-project setup that follows a sign-up (StartProjectActivity). */
@RunWith(RobolectricTestRunner.class)
public class FirstProjectTest {

	/**
	 * The application singleton; its user info, set by the sign-in paths, supplies the token that
	 * heldProject sends.
	 */
	private final AP4Mobile app = AP4Mobile.getInstance();

	@Before
	public void startServer() throws Exception {
		StandInServer.restart();
	}

	@After
	public void stopServer() throws Exception {
		Screens.close();
		StandInServer.stop();
	}

	/** Signs up on the sign-up screen and starts from the congratulations screen. */
	private StartProjectActivity signUp() throws Exception {
		RegisterActivity register = Screens.open(RegisterActivity.class, new Intent(app, RegisterActivity.class));
		((EditText) register.findViewById(R.id.entryReg_full_name)).setText("Ana Lima");
		((EditText) register.findViewById(R.id.entryReg_email)).setText("ana@example.com");
		((EditText) register.findViewById(R.id.entryReg_password)).setText("secret1");
		((EditText) register.findViewById(R.id.entryReg_company_name)).setText("Lima Works");
		// Register leads to CongratsActivity, whose start button leads on to the setup screen;
		// Screens.next takes the screen each tap opens, so these steps must run in this order.
		register.findViewById(R.id.btnRegister).performClick();
		Screens.next(CongratsActivity.class).findViewById(R.id.btnStart).performClick();
		return shown(Screens.next(StartProjectActivity.class));
	}

	private static StartProjectActivity shown(StartProjectActivity start) throws Exception {
		// The name field reading the default name shows the screen has loaded the new user's first
		// project; the assert fails otherwise.
		assertTrue(Screens.waitFor(() -> ((TextView) start.findViewById(R.id.proj_name2)).getText().toString().equals("First project")));
		return start;
	}

	private JSONObject heldProject() throws Exception {
		// The token is part of the path, so this needs a signed-in user; it returns the first
		// entry of the projects array.
		return new JSONObject(StandInServer.call("GET", "users/projects/" + app.getUserInfo().getToken(), null))
				.getJSONArray("projects").getJSONObject(0);
	}

	@Test
	public void saveSendsTheNameAndDatesAndOpensTheProject() throws Exception {
		StartProjectActivity start = signUp();
		JSONObject held = heldProject();
		// Before any change the screen shows the dates the server already holds, in the same text
		// form.
		assertEquals(held.getString("startDate"), ((TextView) start.findViewById(R.id.startDt)).getText().toString());
		assertEquals(held.getString("endDate"), ((TextView) start.findViewById(R.id.finishDt)).getText().toString());
		// For a user who signed up by e-mail the company field stays hidden; the Google test below
		// expects it shown.
		assertFalse(start.findViewById(R.id.name_of_company).isShown());

		((EditText) start.findViewById(R.id.proj_name2)).setText("Harbour wall");
		start.findViewById(R.id.btnfinishDt).performClick();
		// The month argument shows up unchanged in the saved text (11 gives /11/, 3 gives /03/),
		// so pickDate counts months from one.
		Screens.pickDate(2030, 11, 24);
		start.findViewById(R.id.btnstartDt).performClick();
		Screens.pickDate(2030, 3, 9);
		start.findViewById(R.id.btnSave).performClick();
		ProjectMainActivity project = Screens.next(ProjectMainActivity.class);
		// Save opens the project screen with the fromStartProject extra set to true.
		assertTrue(project.getIntent().getBooleanExtra("fromStartProject", false));
		// Waiting for the finish date in the screen's texts lets the project screen load before
		// its title and the server are checked.
		assertTrue(Screens.waitFor(() -> Screens.texts(project).contains("24/11/2030")));
		assertEquals("Harbour wall", project.getSupportActionBar().getTitle());
		held = heldProject();
		assertEquals("Harbour wall", held.getString("name"));
		assertEquals("09/03/2030", held.getString("startDate"));
		assertEquals("24/11/2030", held.getString("endDate"));
	}

	@Test
	public void blankNameIsRefusedAndCancelAsksFirst() throws Exception {
		StartProjectActivity start = signUp();
		((EditText) start.findViewById(R.id.proj_name2)).setText(" ");
		start.findViewById(R.id.btnSave).performClick();
		// A name of only a space counts as blank: a toast asks for a name and the server keeps the
		// default name.
		assertEquals(app.getString(R.string.project_new_name), ShadowToast.getTextOfLatestToast());
		assertEquals("First project", heldProject().getString("name"));

		start.findViewById(R.id.btnCancel).performClick();
		// Cancel first asks in a dialog with the no_change text; its positive button then leaves
		// for the project screen.
		assertTrue(Screens.texts(start).contains(app.getString(R.string.no_change)));
		((AlertDialog) Screens.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.next(ProjectMainActivity.class);
		// Leaving through Cancel sends no change, so the name is still the default.
		assertEquals("First project", heldProject().getString("name"));
	}

	@Test
	public void googleCompanyOwnerAlsoRenamesTheCompany() throws Exception {
		// Request body for User.loginGoogleAccount; its company name is what the setup screen is
		// expected to show.
		JSONObject body = new JSONObject().put("username", "Ana Lima").put("email", "ana@example.com")
				.put("culture", "en-GB").put("companyname", "Lima Works");
		// The success callback stores the returned user and an account with the Google default
		// password; the error callback does nothing, so a failed sign-in leaves user info null and
		// the wait below fails.
		User.loginGoogleAccount(app, body, response -> {
			app.setUserInfo(new com.google.gson.Gson().fromJson(response.toString(), User.class));
			app.addAccount(app, AP4Mobile.ACCOUNT_TYPE, "ana@example.com", app.getString(R.string.sso_google_default_password));
		}, error -> {
		});
		assertTrue(Screens.waitFor(() -> app.getUserInfo() != null));
		// Opened directly rather than through sign-up, since this user came in through the Google
		// path.
		StartProjectActivity start = shown(Screens.open(StartProjectActivity.class, new Intent(app, StartProjectActivity.class)));
		EditText company = start.findViewById(R.id.editCompanyText);
		assertTrue(company.isShown());
		assertEquals("Lima Works", company.getText().toString());
		company.setText("Lima Builders");
		start.findViewById(R.id.btnSave).performClick();
		Screens.next(ProjectMainActivity.class);
		// Save also renames the company: both the in-memory user and the server's company list
		// must take the new name.
		assertTrue(Screens.waitFor(() -> "Lima Builders".equals(app.getUserInfo().getCompanyName())));
		assertTrue(StandInServer.call("GET", "users/companies/" + app.getUserInfo().getToken(), null).contains("Lima Builders"));
	}
}
