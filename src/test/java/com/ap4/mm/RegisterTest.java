/*
 * Checks the sign-up screen against a local server that StandInServer restarts empty before each
 * test. Each test fills the four fields, presses Register, and reads either the toast the screen
 * shows or the activity it starts. Rejected forms must store nothing. A good sign-up stores the
 * login, password and company and goes on through the congratulations screen. A stopped server, or
 * an email that is already taken, ends in the generic error toast.
 */
package com.ap4.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Sign-up: the form's checks, and a sign-up that stores the account and leads to the first project. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	/**
	 * Application object whose stored login and user info the assertions read after each
	 * submission.
	 */
	private final AP4Mobile app = AP4Mobile.getInstance();
	private RegisterActivity register;

	@Before
	public void open() throws Exception {
		// Every test starts with a server that holds no accounts, so the email is free unless a
		// test signs it up first.
		StandInServer.restart();
		register = Screens.open(RegisterActivity.class, new Intent(app, RegisterActivity.class));
	}

	@After
	public void stopServer() throws Exception {
		// Screens are closed before the server stops, and close also forgets requests still
		// unanswered, so a late reply never reaches the next test.
		Screens.close();
		StandInServer.stop();
	}

	private String submit(String name, String email, String password, String company) throws Exception {
		fill(name, email, password, company);
		// Runs the looper for up to 10 s until some toast appears; if none comes the result is
		// null and the caller's assertion fails.
		Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private void fill(String name, String email, String password, String company) {
		((EditText) register.findViewById(R.id.entryReg_full_name)).setText(name);
		((EditText) register.findViewById(R.id.entryReg_email)).setText(email);
		((EditText) register.findViewById(R.id.entryReg_password)).setText(password);
		((EditText) register.findViewById(R.id.entryReg_company_name)).setText(company);
		// Cleared before the click, so the toast read afterwards belongs to this submission and
		// not to an earlier one.
		ShadowToast.reset();
		register.findViewById(R.id.btnRegister).performClick();
	}

	@Test
	public void formChecksComeBeforeTheServer() throws Exception {
		// Each call breaks one rule in turn: empty name, an email with nothing after the @, a
		// three-character password, empty company.
		assertEquals(app.getString(R.string.task_msg_fill_all_fields), submit("", "ana@example.com", "secret1", "Lima Works"));
		assertEquals(app.getString(R.string.task_msg_invalid_email), submit("Ana Lima", "ana@", "secret1", "Lima Works"));
		assertEquals(app.getString(R.string.task_msg_password_length), submit("Ana Lima", "ana@example.com", "abc", "Lima Works"));
		assertEquals(app.getString(R.string.task_msg_fill_all_fields), submit("Ana Lima", "ana@example.com", "secret1", ""));
		// None of the four rejected submissions stored any user info.
		assertNull(app.getUserInfo());
	}

	@Test
	public void signUpStoresTheAccountAndLeadsToTheFirstProject() throws Exception {
		// fill rather than submit, because success starts an activity instead of showing a toast.
		fill("Ana Lima", "ana@example.com", "secret1", "Lima Works");
		CongratsActivity congrats = Screens.next(CongratsActivity.class);
		// The email is stored as the login name, next to the password.
		assertEquals("ana@example.com", app.getUsernameForLogin(app));
		assertEquals("secret1", app.getPasswordForLogin(app));
		assertEquals("Lima Works", app.getUserInfo().getCompanyName());
		assertTrue(Screens.texts(congrats).contains("Ana Lima"));

		// Screens.next throws an AssertionError if the start button does not launch
		// StartProjectActivity.
		congrats.findViewById(R.id.btnStart).performClick();
		Screens.next(StartProjectActivity.class);
	}

	@Test
	public void signUpWithTheServerDownShowsAnError() throws Exception {
		// With the server stopped before the click, the request fails and the screen shows the
		// generic error text.
		StandInServer.stop();
		assertEquals(app.getString(R.string.error), submit("Ana Lima", "ana@example.com", "secret1", "Lima Works"));
	}

	@Test
	public void secondSignUpWithOneEmailIsRefused() throws Exception {
		// Registers the same email through the DAL first, so the app's own sign-up for it is
		// refused.
		StandInServer.signUp("ana@example.com", "secret1");
		assertEquals(app.getString(R.string.error), submit("Ana Lima", "ana@example.com", "secret1", "Lima Works"));
		// After the refusal, the stored login name is still the empty one.
		assertEquals("", app.getUsernameForLogin(app));
	}
}
