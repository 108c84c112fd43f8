/*
 * Robolectric tests for the project list reached from cell 0 of the dashboard: signUp restarts
 * StandInServer and signs Ana up, which gives her "First project". project adds more projects
 * straight on the server, optionally sends a settings PUT, and finds each one's id through
 * heldProject. The list fills after loading, so checks go through shows, which waits for a text to
 * appear.
 */
package com.ap4.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.EditText;

import com.ap4.mm.model.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The project list behind the phone dashboard's Projects cell: list, search, categories, create. */
@RunWith(RobolectricTestRunner.class)
public class ProjectsTest {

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

	/** Makes a project at the stand-in, as the server's other clients do; its id. */
	private String project(String name, String settings) throws Exception {
		// The id is found by looking the name up in Ana's project list; if no project of that name
		// is held, heldProject returns null and getString throws.
		StandInServer.call("POST", "projects/en-GB/" + ana.getToken(), "{\"projectName\":\"" + name + "\"}");
		String id = heldProject(name).getString("id");
		// Settings are sent as a separate PUT, e.g. {"status":"archived"} to archive the project.
		if (settings != null)
			StandInServer.call("PUT", "projects/" + id + "/" + ana.getToken(), settings);
		return id;
	}

	private ListProjectsActivity openList() throws Exception {
		return Screens.cell(Screens.dashboard("ana@example.com", "secret1"), 0, ListProjectsActivity.class);
	}

	/**
	 * This returns waitFor's result so callers can assert on it.
	 */
	private static boolean shows(ListProjectsActivity list, String text) throws Exception {
		return Screens.waitFor(() -> Screens.texts(list).contains(text));
	}

	@Test
	public void listShowsTheUsersProjectsWithoutArchivedOnes() throws Exception {
		project("Harbour wall", "{\"finishDate\":\"20/05/2031\"}");
		project("Old depot", "{\"status\":\"archived\"}");
		ListProjectsActivity list = openList();
		assertTrue(shows(list, "Harbour wall"));
		String texts = Screens.texts(list);
		assertTrue(texts.contains("First project"));
		// The finish date set through the settings PUT appears on the row, along with the active
		// status label.
		assertTrue(texts.contains("20/05/2031"));
		assertTrue(texts.contains(app.getString(R.string.proj_active)));
		// The archived project is left out of the list.
		assertFalse(texts.contains("Old depot"));

		// This project is added after the list has loaded, so it appears only after a pull to
		// refresh, and the refresh indicator must then stop.
		project("Bridge deck", null);
		SwipeRefreshLayout swipe = list.findViewById(R.id.Projects_Swipe);
		Screens.pull(swipe);
		assertTrue(shows(list, "Bridge deck"));
		assertTrue(Screens.waitFor(() -> !swipe.isRefreshing()));
	}

	@Test
	public void noProjectsShowsTheEmptyText() throws Exception {
		String first = StandInServer.firstProject(ana);
		// Archiving her only project leaves Ana nothing to list, so the empty text shows.
		StandInServer.call("PUT", "projects/" + first + "/" + ana.getToken(), "{\"status\":\"archived\"}");
		ListProjectsActivity list = openList();
		assertTrue(shows(list, app.getString(R.string.project_empty)));
	}

	@Test
	public void searchFiltersByNameOnEachKeystroke() throws Exception {
		project("Harbour wall", null);
		project("Harbour crane", null);
		ListProjectsActivity list = openList();
		assertTrue(shows(list, "Harbour crane"));
		Screens.menu(list).performIdentifierAction(R.id.action_search, 0);
		EditText search = Screens.first(list.findViewById(R.id.search_view), EditText.class);
		// Lowercase "har" matches both Harbour projects but not "First project".
		search.setText("har");
		assertTrue(shows(list, "Harbour wall"));
		assertTrue(Screens.texts(list).contains("Harbour crane"));
		assertFalse(Screens.texts(list).contains("First project"));
		// "harbour c" narrows the list to the crane project alone.
		search.setText("harbour c");
		assertTrue(Screens.waitFor(() -> !Screens.texts(list).contains("Harbour wall")));
		assertTrue(Screens.texts(list).contains("Harbour crane"));
		search.setText("tunnel");
		// A query with no match shows the no-results text with the query filled in.
		assertTrue(shows(list, app.getString(R.string.no_results_projects, "tunnel")));
	}

	@Test
	public void categoryFilterKeepsItsProjectsAndSetsTheSubtitle() throws Exception {
		project("Harbour wall", "{\"category\":\"Marine\"}");
		project("Harbour crane", "{\"category\":\"Marine\"}");
		ListProjectsActivity list = openList();
		assertTrue(shows(list, "Harbour crane"));
		MenuItem categories = Screens.menu(list).findItem(R.id.option_category);
		assertTrue(categories.isVisible());
		SubMenu sub = categories.getSubMenu();
		// With every project's category set to Marine, the submenu holds two items, and the loop
		// picks the one titled Marine.
		assertEquals(2, sub.size());
		MenuItem marine = null;
		for (int i = 0; i < sub.size(); i++)
			if (sub.getItem(i).getTitle().toString().equals("Marine"))
				marine = sub.getItem(i);
		list.onOptionsItemSelected(marine);
		assertEquals("Marine", list.getSupportActionBar().getSubtitle());
		// Choosing Marine sets it as the subtitle and drops "First project", which has no
		// category.
		assertTrue(Screens.waitFor(() -> !Screens.texts(list).contains("First project")));
		assertTrue(Screens.texts(list).contains("Harbour wall"));
		assertTrue(Screens.texts(list).contains("Harbour crane"));
	}

	@Test
	public void createdProjectIsSavedAndListed() throws Exception {
		// used by touch, as phones are: no view has focus
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		ListProjectsActivity list = openList();
		assertTrue(shows(list, "First project"));
		list.findViewById(R.id.fab).performClick();
		CreateProjectActivity create = Screens.next(CreateProjectActivity.class);
		((EditText) create.findViewById(R.id.name)).setText("Harbour wall");
		create.findViewById(R.id.btnstartDt).performClick();
		// The start date is picked first, then the finish; pickDate(2030, 3, 9) is stored as
		// "09/03/2030".
		Screens.pickDate(2030, 3, 9);
		create.findViewById(R.id.btnfinishDt).performClick();
		Screens.pickDate(2030, 11, 24);
		create.onOptionsItemSelected(new RoboMenuItem(R.id.option_save));
		assertTrue(Screens.waitFor(create::isFinishing));
		// The create screen's result is handed back to the list, which then shows the new project,
		// the created message and its finish date.
		Screens.result(list, create);
		assertTrue(shows(list, "Harbour wall"));
		assertTrue(Screens.texts(list).contains(app.getString(R.string.project_created)));
		assertTrue(Screens.texts(list).contains("24/11/2030"));
		JSONObject held = heldProject("Harbour wall");
		assertEquals("09/03/2030", held.getString("startDate"));
		assertEquals("24/11/2030", held.getString("endDate"));
		// The plan count of projects in use rises to 2: "First project" and the new one.
		assertEquals(2, app.getUserInfo().getProjectsInUse());
	}

	@Test
	public void createWithoutANameIsRefused() throws Exception {
		ListProjectsActivity list = openList();
		list.findViewById(R.id.fab).performClick();
		CreateProjectActivity create = Screens.next(CreateProjectActivity.class);
		// Saving with an empty name is refused with a toast, and the screen stays open.
		create.onOptionsItemSelected(new RoboMenuItem(R.id.option_save));
		assertEquals(app.getString(R.string.task_msg_fill_all_fields), ShadowToast.getTextOfLatestToast());
		assertFalse(create.isFinishing());
		// The server still holds only "First project".
		assertEquals(1, new JSONObject(StandInServer.call("GET", "users/projects/" + ana.getToken(), null)).getJSONArray("projects").length());
	}

	@Test
	public void atThePlanLimitTheFabOpensNothing() throws Exception {
		project("Harbour wall", null);
		project("Harbour crane", null);
		ListProjectsActivity list = openList();
		assertTrue(shows(list, "Harbour crane"));
		// With "First project" that makes three projects, and this checks they fill the plan's
		// available count.
		assertEquals(app.getUserInfo().getProjectsAvailable(), app.getUserInfo().getProjectsInUse());
		list.findViewById(R.id.fab).performClick();
		assertEquals(app.getString(R.string.project_limit), ShadowToast.getTextOfLatestToast());
		// At the limit the button shows the limit toast and starts no activity.
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	/** The project of that name as the stand-in holds it. */
	private JSONObject heldProject(String name) throws Exception {
		// The first project with an exactly equal name is returned, or null if there is none.
		JSONArray list = new JSONObject(StandInServer.call("GET", "users/projects/" + ana.getToken(), null)).getJSONArray("projects");
		for (int i = 0; i < list.length(); i++)
			if (list.getJSONObject(i).getString("name").equals(name))
				return list.getJSONObject(i);
		return null;
	}
}
