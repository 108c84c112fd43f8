package com.ap4.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ap4.mm.model.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

/** A project opened from the phone's project list: its dashboard, drawer and Back. */
@RunWith(RobolectricTestRunner.class)
public class ProjectTest {

	private final AP4Mobile app = AP4Mobile.getInstance();
	private User ana;
	private String projectId;

	@Before
	public void signUp() throws Exception {
		StandInServer.restart();
		ana = StandInServer.signUp("ana@example.com", "secret1");
		projectId = new JSONObject(StandInServer.call("GET", "users/projects/" + ana.getToken(), null))
				.getJSONArray("projects").getJSONObject(0).getString("id");
	}

	@After
	public void stopServer() throws Exception {
		StandInServer.stop();
	}

	private String api(String method, String path, String json) throws Exception {
		return StandInServer.call(method, "projects/" + projectId + "/" + path + ana.getToken(), json);
	}

	/** Signs in, opens the project list and clicks the row of the project named. */
	static ProjectMainActivity open(String name) throws Exception {
		ListProjectsActivity list = Screens.cell(Screens.dashboard("ana@example.com", "secret1"), 0, ListProjectsActivity.class);
		Screens.waitFor(() -> Screens.texts(list).contains(name));
		ViewGroup rows = list.findViewById(android.R.id.list);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (Screens.texts(rows.getChildAt(i)).contains(name))
				rows.getChildAt(i).performClick();
		return Screens.next(ProjectMainActivity.class);
	}

	/** Clicks a row of the project's drawer and returns the section that it shows. */
	static Fragment drawer(ProjectMainActivity project, int position) {
		ListView rows = project.findViewById(R.id.left_drawer);
		rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return project.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	static void back(ProjectMainActivity project) {
		project.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void dashboardShowsTheProjectAndTheDrawerOpensEachSection() throws Exception {
		String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
		String general = new JSONObject(api("GET", "activities/general/", null)).getString("activityId");
		api("POST", "activities/" + general + "/to-dos/", "{\"name\":\"Pour the footing\",\"endDate\":\"" + today
				+ "\",\"assignees\":[{\"id\":\"" + ana.getUserId() + "\"}]}");
		api("POST", "activities/" + general + "/to-dos/", "{\"name\":\"Order rebar\",\"endDate\":\"" + today + "\"}");
		api("POST", "discussions/", "{\"name\":\"Crane schedule\"}");
		api("POST", "discussions/", "{\"name\":\"Site access\"}");
		api("POST", "users/en-GB/", "{\"name\":\"Bruno Costa\",\"mail\":\"bruno@example.com\",\"companyID\":\"" + ana.getCompanyId() + "\"}");

		ProjectMainActivity project = open("First project");
		assertTrue(Screens.waitFor(() -> Screens.texts(project).contains("Site access")));
		String texts = Screens.texts(project);
		JSONObject held = new JSONObject(api("GET", "", null));
		assertTrue(texts.contains(held.getString("startDate")));
		assertTrue(texts.contains(held.getString("endDate")));
		assertTrue(texts.contains("0%"));
		assertTrue(texts.contains("Crane schedule"));
		assertTrue(texts.contains("Pour the footing"));
		assertFalse(texts.contains("Order rebar"));
		assertTrue(Screens.waitFor(() -> Screens.texts(project).contains("Bruno")));
		assertTrue(Screens.texts(project).contains("Ana"));

		Class<?>[] sections = {ListProgressFragment.class, ActivityFragment.class, ListFoldersFragment.class,
				GridPhotosFragment.class, ListDiscussionsFragment.class, InviteCollaboratorFragment.class, ProjectSettingsFragment.class};
		for (int row = 3; row <= 9; row++) {
			assertEquals(sections[row - 3], drawer(project, row).getClass());
			back(project);
			assertEquals(ProjectDashboardFragment.class, project.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
		}
		back(project);
		assertTrue(project.isFinishing());
	}

	@Test
	public void blockedProjectShowsTheDialogAndDoesNotOpen() throws Exception {
		StandInServer.restart("-DblockedCompanies=Costa Builds");
		User bruno = StandInServer.signUp("bruno@example.com", "secret2", "Bruno Costa", "Costa Builds");
		String depot = new JSONObject(StandInServer.call("GET", "users/projects/" + bruno.getToken(), null))
				.getJSONArray("projects").getJSONObject(0).getString("id");
		StandInServer.call("PUT", "projects/" + depot + "/" + bruno.getToken(), "{\"projectName\":\"Costa depot\"}");
		StandInServer.signUp("ana@example.com", "secret1");
		StandInServer.call("POST", "projects/" + depot + "/users/en-GB/" + bruno.getToken(),
				"{\"name\":\"Ana Lima\",\"mail\":\"ana@example.com\",\"companyID\":\"\",\"companyName\":\"Lima Works\"}");

		ListProjectsActivity list = Screens.cell(Screens.dashboard("ana@example.com", "secret1"), 0, ListProjectsActivity.class);
		assertTrue(Screens.waitFor(() -> Screens.texts(list).contains("Costa depot")));
		assertTrue(Screens.texts(list).contains(app.getString(R.string.blocked)));
		ViewGroup rows = list.findViewById(android.R.id.list);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (Screens.texts(rows.getChildAt(i)).contains("Costa depot"))
				rows.getChildAt(i).performClick();
		String dialog = Screens.texts(list);
		assertTrue(dialog.contains(app.getString(R.string.project_blocked_title)));
		assertTrue(dialog.contains(app.getString(R.string.project_blocked_subtitle, "Ana Lima", "ana@example.com")));
		assertNull(shadowOf(list).getNextStartedActivity());
	}
}
