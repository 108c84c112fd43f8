/*
 * Checks DAL's helpers end to end: each test restarts StandInServer, signs up a user, stores that
 * user as a device account and orders a plan, then reads, posts, ends the session or goes offline
 * and checks what DAL returns or toasts.
 */
package com.ap4.dal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.ap4.mm.AP4Mobile;
import com.ap4.mm.R;
import com.ap4.mm.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;

/** DAL's synchronous requests through AP4Mobile, against the REST server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DALTest {

	private AP4Mobile app;
	private String token;

	@Before
	public void signUp() throws Exception {
		StandInServer.restart();
		app = AP4Mobile.getInstance();
		// setUserInfo gives the app the token, and addAccount keeps the credentials on the device
		// for later sign-ins.
		app.setUserInfo(StandInServer.signUp("ana@example.com", "secret1"));
		app.addAccount(app, "com.ap4.mm.authentication", "ana@example.com", "secret1");
		// Every path below ends with this token.
		token = app.getUserInfo().getToken();
		// maintenance forms come with a paid plan
		StandInServer.call("PUT", "companies/plans/google/basic/order-1/" + token, null);
	}

	@After
	public void stopServer() throws Exception {
		StandInServer.stop();
	}

	@Test
	public void getAndPostReachTheServer() throws Exception {
		ArrayList<ArrayList<String>> templates = DAL.makeDoGetArrayOfArray(app, "maintenance/template/list/" + token);
		assertFalse(templates.isEmpty());
		// A new user starts with templates but no equipment records.
		assertEquals(0, DAL.makeDoGetArrayOfArray(app, "maintenance/equiprecord/list/" + token).size());

		java.io.BufferedReader reply = (java.io.BufferedReader) DAL.getObject(app, "users/projects/" + token);
		// Here getObject gives a reader whose first line is the JSON reply; its projects array
		// yields the first project's id.
		String project = new org.json.JSONObject(reply.readLine()).getJSONArray("projects").getJSONObject(0).getString("id");
		HashMap<String, Object> payLoad = new HashMap<String, Object>();
		// The form field is itself a JSON string naming the first template by the first column of
		// its row.
		payLoad.put("form", "{\"templateFormId\":\"" + templates.get(0).get(0) + "\"}");
		assertTrue(DAL.setDoPost(app, "maintenance/equiprecord/insertNew/" + project + "/Pump/" + token, payLoad));

		ArrayList<ArrayList<String>> records = DAL.makeDoGetArrayOfArray(app, "maintenance/equiprecord/list/" + token);
		// The new record's name, taken from the path, sits in the third column.
		assertEquals("Pump", records.get(0).get(2));
	}

	@Test
	public void lostSessionSignsInAgainAndRetries() throws Exception {
		// Signing out ends the server's session for this token, yet the next request still returns
		// a list.
		app.doDelete(app, "users/signout/" + token);
		assertNotNull(DAL.makeDoGetArrayOfArray(app, "maintenance/template/list/" + token));
	}

	@Test
	public void otherStatusShowsItsMessage() {
		HashMap<String, Object> payLoad = new HashMap<String, Object>();
		payLoad.put("oldPass", "wrong");
		payLoad.put("newPass", "secret2");
		// A wrong old password is refused: setDoPost returns false and the no_permission text is
		// toasted.
		assertFalse(DAL.setDoPost(app, "users/" + token, payLoad));
		assertEquals(app.getString(R.string.no_permission), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offlineGivesNull() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network DAL returns null.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertNull(DAL.makeDoGetArrayOfArray(app, "maintenance/template/list/" + token));
	}
}
