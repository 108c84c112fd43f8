/*
 * Starts IntroActivity against StandInServer in different states and checks where the app goes:
 * sign-in and register buttons, an update or no-connection dialog, the dashboard for a stored
 * account, or the ended-plan dialog. There is no @Before, so each test restarts or stops the
 * server itself, passing server options where a case needs them; the @After closes screens and
 * stops the server.
 */
package com.ap4.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: the version check, then the intro screen or the automatic sign-in. */
@RunWith(RobolectricTestRunner.class)
public class IntroTest {

	private final AP4Mobile app = AP4Mobile.getInstance();

	@After
	public void stopServer() throws Exception {
		Screens.close();
		StandInServer.stop();
	}

	private IntroActivity start() {
		return Screens.open(IntroActivity.class, new Intent(app, IntroActivity.class));
	}

	@Test
	public void showsLoginAndRegisterAfterTheVersionCheck() throws Exception {
		StandInServer.restart();
		IntroActivity intro = start();
		// No dialog once the version check is done means the check passed.
		assertTrue(Screens.waitFor(() -> Screens.dialog() == null));
		assertTrue(intro.findViewById(R.id.btnLogin).isShown());
		assertTrue(intro.findViewById(R.id.btnRegister).isShown());
	}

	@Test
	public void olderAppGetsTheUpdateDialog() throws Exception {
		// A minimum version of 100 on the server makes this app count as too old, so the intro
		// shows the old_version text.
		StandInServer.restart("-DminVersion=100");
		IntroActivity intro = start();
		assertTrue(Screens.waitFor(() -> Screens.texts(intro).contains(app.getString(R.string.old_version))));
	}

	@Test
	public void silentServerGetsTheNoConnectionDialog() throws Exception {
		// With no server running the version check gets no answer.
		StandInServer.stop();
		IntroActivity intro = start();
		assertTrue(Screens.waitFor(() -> Screens.texts(intro).contains(app.getString(R.string.exception_disconnected))));
	}

	@Test
	public void storedAccountGoesStraightToTheDashboard() throws Exception {
		StandInServer.restart();
		StandInServer.signUp("ana@example.com", "secret1");
		// The stored account carries the same e-mail and password the server was given, so the
		// intro signs in by itself.
		app.addAccount(app, "com.ap4.mm.authentication", "ana@example.com", "secret1");
		start();
		MainDashBoardActivity dash = Screens.next(MainDashBoardActivity.class);
		assertEquals("ana@example.com", app.getUserInfo().getEmail());
		assertTrue(Screens.waitFor(() -> Screens.texts(dash).contains(app.getString(R.string.my_stuff))));
	}

	@Test
	public void blockedAccountGetsTheBlockedDialog() throws Exception {
		// With zero trial days the new user's free plan has already ended when the intro signs in.
		StandInServer.restart("-DtrialDays=0");
		StandInServer.signUp("ana@example.com", "secret1");
		app.addAccount(app, "com.ap4.mm.authentication", "ana@example.com", "secret1");
		IntroActivity intro = start();
		assertTrue(Screens.waitFor(() -> Screens.texts(intro).contains(app.getString(R.string.plan_free_ended_title))));
	}
}
