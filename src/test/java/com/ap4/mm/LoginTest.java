/*
 * Checks sign-in to the phone and tablet dashboards, a wrong password, sign-out, the Google paths
 * and a build with two sign-on flags forced on, against a StandInServer that holds one e-mail user
 * set up before each test. Screens.signIn and Screens.dashboard drive the sign-in, and app's
 * stored username shows whether an account was kept. The nested KnoxBuild subclass is the sign-in
 * screen with two bool resources forced on.
 */
package com.ap4.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Sign-in to the phone or tablet dashboard, and sign-out from the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private final AP4Mobile app = AP4Mobile.getInstance();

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

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		Screens.signIn("ana@example.com", "wrong1");
		// A wrong password shows the error_login toast, leaves no user info and stores no username
		// for the next start.
		assertTrue(Screens.waitFor(() -> app.getString(R.string.error_login).equals(ShadowToast.getTextOfLatestToast())));
		assertNull(app.getUserInfo());
		assertEquals("", app.getUsernameForLogin(app));
	}

	@Test
	public void phoneDashboardShowsTheUsersFigures() throws Exception {
		MainDashBoardActivity dash = Screens.dashboard("ana@example.com", "secret1");
		assertEquals("ana@example.com", app.getUsernameForLogin(app));
		assertEquals("Ana Lima", app.getUserInfo().getName());
		// Built from the string resource so the expected line matches whatever locale the
		// resources resolve to.
		String projects = app.getString(R.string.number_projects) + " 1/3";
		assertTrue(Screens.waitFor(() -> Screens.texts(dash).contains(projects)));
	}

	/**
	 * The sw600dp-land qualifier runs this test as a landscape tablet, where sign-in leads to the
	 * tablet package's dashboard instead of the phone one.
	 */
	@Test
	@Config(qualifiers = "sw600dp-land")
	public void tabletGetsTheTabletProjectList() throws Exception {
		Screens.signIn("ana@example.com", "secret1");
		com.ap4.mm.tablet.MainDashBoardActivity dash = Screens.next(com.ap4.mm.tablet.MainDashBoardActivity.class);
		assertTrue(Screens.waitFor(() -> Screens.texts(dash).contains("First project")));
	}

	@Test
	public void signOutGoesBackToTheIntroWithoutTheAccount() throws Exception {
		MainDashBoardActivity dash = Screens.dashboard("ana@example.com", "secret1");
		// The logout item is fed straight to onOptionsItemSelected, with no menu tapped.
		dash.onOptionsItemSelected(new RoboMenuItem(R.id.option_logout));
		Screens.next(IntroActivity.class);
		// Sign-out removes the stored account, so the next start has no username to sign in with,
		// and the dashboard finishes.
		assertEquals("", app.getUsernameForLogin(app));
		assertTrue(dash.isFinishing());
	}

	@Test
	public void googleButtonWithoutGooglePlayServicesSaysSo() throws Exception {
		// Robolectric's activity checking is turned on before the sign-in screen opens; under it
		// the Google button shows the undefinedGooglePlayServices toast and signs no one in.
		org.robolectric.Shadows.shadowOf(app).checkActivities(true);
		LoginActivity login = Screens.open(LoginActivity.class, new android.content.Intent(app, LoginActivity.class));
		login.findViewById(R.id.enterGoogle).performClick();
		assertEquals(app.getString(R.string.undefinedGooglePlayServices), ShadowToast.getTextOfLatestToast());
		assertNull(app.getUserInfo());
	}

	@Test
	public void storedGoogleAccountSignsInByItself() throws Exception {
		// Signs up a Google user straight at the server, with no password in the body.
		StandInServer.call("POST", "users/signup/google", "{\"username\":\"Bea Costa\",\"email\":\"bea@example.com\","
				+ "\"culture\":\"en-US\",\"companyname\":\"Bea Costa company\",\"photo\":\"\"}");
		// The stored account carries the sso_google_default_password string rather than a real
		// password.
		app.addAccount(app, AP4Mobile.ACCOUNT_TYPE, "bea@example.com", app.getString(R.string.sso_google_default_password));
		Screens.open(IntroActivity.class, new android.content.Intent(app, IntroActivity.class));
		MainDashBoardActivity dash = Screens.next(MainDashBoardActivity.class);
		assertEquals("Bea Costa", app.getUserInfo().getName());
		assertTrue(Screens.waitFor(() -> Screens.texts(dash).contains(app.getString(R.string.my_stuff))));
	}

	@Test
	public void knoxBuildWithoutAnSsoSessionSignsInAsUsual() throws Exception {
		KnoxBuild login = Screens.open(KnoxBuild.class, new android.content.Intent(app, KnoxBuild.class));
		assertTrue(Screens.waitFor(() -> Screens.dialog() == null));
		// With the flags on and no SSO session the SSO button stays hidden, and the usual e-mail
		// and password fields sign in.
		assertFalse(login.findViewById(R.id.enter_login_sso).isShown());
		((android.widget.EditText) login.findViewById(R.id.entryLogin)).setText("ana@example.com");
		((android.widget.EditText) login.findViewById(R.id.entryPassword)).setText("secret1");
		login.findViewById(R.id.enter).performClick();
		Screens.next(MainDashBoardActivity.class);
		assertEquals("Ana Lima", app.getUserInfo().getName());
	}

	/** The sign-in screen of a build with Knox and Centrify sign-in on. */
	public static class KnoxBuild extends LoginActivity {
		/**
		 * Cached so every getResources call returns the one wrapped object made on first use.
		 */
		private android.content.res.Resources resources;

		@Override
		public android.content.res.Resources getResources() {
			// Wraps the real resources once, passing the two bool ids to Screens.withFlags.
			if (resources == null)
				resources = Screens.withFlags(super.getResources(), R.bool.sso_centrify, R.bool.sso_generic_knox);
			return resources;
		}
	}
}
