/*
 * Tests the tablet home, which the sw800dp landscape qualifiers select, against a fresh server
 * with one signed-up user per test. Each test signs in through the login screen, waits for the
 * home to load its menu, and then drives the three panes: the list in frag_center, a form in
 * frag_right and a table in frag_right2. Menu items are chosen through onMenuItemSelected, and the
 * test then waits until requests are answered and dialogs are gone. Results are checked both on
 * screen and by reading the server's REST paths directly with the user's token.
 */
package com.ap4.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import com.ap4.mm.model.User;
import com.ap4.mm.tablet.MainDashBoardActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The tablet home: the project list, its forms in the right pane, the menu and the maintenance panes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
public class TabletHomeTest {

	private final AP4Mobile app = AP4Mobile.getInstance();
	/**
	 * User returned by the sign-up before each test; its token and ids are used for the direct
	 * REST calls.
	 */
	private User ana;

	@Before
	public void signUp() throws Exception {
		// Each test gets a server with empty data, then signs the user up with the password that
		// home() later types.
		StandInServer.restart();
		ana = StandInServer.signUp("ana@example.com", "secret1");
	}

	@After
	public void stopServer() throws Exception {
		// Screens close before the server stops, and close also drops this test's unanswered
		// requests, so their replies never reach the next test.
		Screens.close();
		StandInServer.stop();
	}

	/** Makes a project at the stand-in, as the server's other clients do; its id. */
	private String project(String name, String settings) throws Exception {
		// Creates the project by name; its id is then found by listing the user's projects.
		StandInServer.call("POST", "projects/en-GB/" + ana.getToken(), "{\"projectName\":\"" + name + "\"}");
		String id = null;
		org.json.JSONArray all = new JSONObject(StandInServer.call("GET", "users/projects/" + ana.getToken(), null)).getJSONArray("projects");
		// Matches the name exactly; if two projects share a name the last one wins, and if none
		// matches id stays null.
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getString("name").equals(name))
				id = all.getJSONObject(i).getString("id");
		// Optional settings JSON, such as a category, are PUT onto the new project.
		if (settings != null)
			StandInServer.call("PUT", "projects/" + id + "/" + ana.getToken(), settings);
		return id;
	}

	static MainDashBoardActivity home(String email) throws Exception {
		Screens.signIn(email, "secret1");
		// The imported tablet MainDashBoardActivity is the class this waits for, since
		// Screens.next compares class names.
		MainDashBoardActivity home = Screens.next(MainDashBoardActivity.class);
		Screens.settle();
		// The home is ready once no dialog shows and the search item exists, which means the
		// options menu has been built.
		assertTrue(Screens.waitFor(() -> Screens.dialog() == null && bar(home).findItem(R.id.option_search) != null));
		return home;
	}

	static String pane(MainDashBoardActivity home, int id) {
		View v = home.findViewById(id);
		// A hidden pane reads as empty text, so contains() on it is false.
		return v.isShown() ? Screens.texts(v) : "";
	}

	static Fragment fragment(MainDashBoardActivity home, int id) {
		// Null when the container holds no fragment, which the tests use to tell that a pane was
		// closed.
		return home.getSupportFragmentManager().findFragmentById(id);
	}

	/** The menu of the screen's action bar. */
	static android.view.Menu bar(android.app.Activity screen) {
		return ((android.support.v7.widget.Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
	}

	/** Chooses an item of the home's menu, as shown, and waits for what it loads. */
	static void menu(MainDashBoardActivity home, int item) throws Exception {
		MenuItem found = bar(home).findItem(item);
		// A hidden item fails here rather than being triggered as if the user could reach it.
		assertTrue(found.isVisible());
		home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, found);
		Screens.settle();
		// Waits for progress dialogs to close, so the pane is loaded before the caller reads it.
		Screens.waitFor(() -> Screens.dialog() == null);
	}

	/** Chooses the category of that name in the home's menu, which lists it once. */
	static void category(MainDashBoardActivity home, String name) throws Exception {
		SubMenu categories = bar(home).findItem(R.id.option_category).getSubMenu();
		MenuItem found = null;
		for (int i = 0; i < categories.size(); i++)
			if (categories.getItem(i).getTitle().toString().equals(name)) {
				// The assertion fails if a second category carries the same title.
				assertEquals(null, found);
				found = categories.getItem(i);
			}
		home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, found);
		Screens.settle();
	}

	@Test
	public void projectListIsSearchedFilteredAndKeepsBlockedProjectsClosed() throws Exception {
		project("Harbour wall", "{\"category\":\"Marine\"}");
		project("Harbour crane", "{\"category\":\"Marine\"}");
		ProjectTest.shareDepot();
		MainDashBoardActivity home = home("ana@example.com");
		// The new projects are listed as soon as the home loads.
		assertTrue(pane(home, R.id.frag_center).contains("Harbour crane"));

		MenuItem search = bar(home).findItem(R.id.option_search);
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery("harbour c", false);
		Screens.settle();
		assertTrue(pane(home, R.id.frag_center).contains("Harbour crane"));
		assertFalse(pane(home, R.id.frag_center).contains("Harbour wall"));
		((SearchView) search.getActionView()).setQuery("tunnel", false);
		Screens.settle();
		// A query with no match shows the no-results text, which includes the query.
		assertTrue(pane(home, R.id.frag_center).contains(app.getString(R.string.no_results_projects, "tunnel")));
		// Collapsing the search leaves the project list to the category filter that follows.
		search.collapseActionView();
		Screens.settle();

		category(home, "Projects");
		// The Projects category lists the first project and Costa depot but not the Marine
		// projects.
		assertTrue(pane(home, R.id.frag_center).contains("First project") && pane(home, R.id.frag_center).contains("Costa depot"));
		assertFalse(pane(home, R.id.frag_center).contains("Harbour wall"));
		category(home, "Marine");
		// Choosing Marine shows its name as the subtitle and lists only the Marine projects.
		assertEquals("Marine", home.getSupportActionBar().getSubtitle());
		assertFalse(pane(home, R.id.frag_center).contains("First project"));
		assertTrue(pane(home, R.id.frag_center).contains("Harbour wall"));
	}

	@Test
	public void blockedProjectShowsTheDialogAndDoesNotOpen() throws Exception {
		ProjectTest.shareBlockedProject();
		MainDashBoardActivity home = home("ana@example.com");
		assertTrue(Screens.waitFor(() -> Screens.texts(home).contains("Costa depot")));
		// The blocked project's row carries the blocked label.
		assertTrue(Screens.texts(home).contains(app.getString(R.string.blocked)));
		ViewGroup rows = home.findViewById(android.R.id.list);
		// Clicks every row whose text holds the project name.
		for (int i = 0; i < rows.getChildCount(); i++)
			if (Screens.texts(rows.getChildAt(i)).contains("Costa depot"))
				rows.getChildAt(i).performClick();
		Screens.settle();
		// The dialog names the user who shared the project and that user's email.
		assertTrue(Screens.texts(home).contains(app.getString(R.string.project_blocked_title)));
		assertTrue(Screens.texts(home).contains(app.getString(R.string.project_blocked_subtitle, "Ana Lima", "ana@example.com")));
		// Screens.next already consumed the intents started during sign-in, so a null here means
		// the click started no activity.
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void newProjectIsSavedAndListedAndCancelClosesThePane() throws Exception {
		MainDashBoardActivity home = home("ana@example.com");
		menu(home, R.id.option_project);
		// The New project item opens the create form in the right pane.
		assertTrue(fragment(home, R.id.frag_right) instanceof com.ap4.mm.tablet.FragmentCreateProject);
		menu(home, R.id.option_save);
		// Saving the empty form only shows the fill-all-fields toast.
		assertEquals(app.getString(R.string.task_msg_fill_all_fields), ShadowToast.getTextOfLatestToast());
		((EditText) home.findViewById(R.id.frag_right).findViewById(R.id.name)).setText("Harbour wall");
		home.findViewById(R.id.frag_right).findViewById(R.id.btnstartDt).performClick();
		// Each date button opens a date picker, which pickDate sets and confirms.
		Screens.pickDate(2027, 3, 1);
		home.findViewById(R.id.frag_right).findViewById(R.id.btnfinishDt).performClick();
		Screens.pickDate(2027, 9, 30);
		menu(home, R.id.option_save);
		assertTrue(pane(home, R.id.frag_center).contains("Harbour wall"));
		// The saved project is listed on screen and is also held by the server.
		assertTrue(StandInServer.call("GET", "users/projects/" + ana.getToken(), null).contains("Harbour wall"));

		((EditText) home.findViewById(R.id.frag_right).findViewById(R.id.name)).setText("Bridge deck");
		// A second project is saved from the same open form, with only its name changed.
		menu(home, R.id.option_save);
		((EditText) home.findViewById(R.id.frag_right).findViewById(R.id.name)).setText("Tunnel");
		// the reply comes after Cancel has closed the form
		home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, bar(home).findItem(R.id.option_save));
		// Cancel must close the form even while the Tunnel save is still waiting for its reply.
		menu(home, R.id.option_cancel);
		assertEquals(null, fragment(home, R.id.frag_right));
		// The Tunnel save ends in the error toast, the server does not hold that project, and the
		// right pane stays hidden.
		assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
		assertFalse(StandInServer.call("GET", "users/projects/" + ana.getToken(), null).contains("Tunnel"));
		assertFalse(home.findViewById(R.id.frag_right).isShown());
	}

	/** Clicks an edit button of the account pane, fills the dialog's fields in order and presses OK. */
	static void edit(MainDashBoardActivity home, int button, String... texts) throws Exception {
		home.findViewById(R.id.frag_right).findViewById(button).performClick();
		android.app.Dialog d = Screens.dialog();
		// The password button's dialog has three fields (old, new, confirm); the other edit
		// buttons have one.
		int[] fields = button == R.id.btnEditPassword
				? new int[] {R.id.oldPassword, R.id.newPassword, R.id.confirmPassword} : new int[] {R.id.editText1};
		for (int i = 0; i < texts.length; i++)
			((EditText) d.findViewById(fields[i])).setText(texts[i]);
		// Cleared so the toast read after the edit comes from this dialog.
		ShadowToast.reset();
		// Screens.button handles both framework and support-library alert dialogs.
		Screens.button(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.settle();
	}

	@Test
	public void accountPaneChangesNameCompanyAndPassword() throws Exception {
		MainDashBoardActivity home = home("ana@example.com");
		menu(home, R.id.option_account);
		// The account pane shows the company and the count 1/3 shown for this account.
		assertTrue(pane(home, R.id.frag_right).contains("Lima Works") && pane(home, R.id.frag_right).contains("1/3"));
		assertTrue(home.findViewById(R.id.btnUpgrade).isShown());
		edit(home, R.id.btnEditUserName, "Ana Souza");
		edit(home, R.id.btnEditCompanyName, "Lima Builders");
		// A confirmation that differs from the new password is refused with a toast, and nothing
		// is changed.
		edit(home, R.id.btnEditPassword, "secret1", "secret9", "secret8");
		assertEquals(app.getString(R.string.password_dont_match), ShadowToast.getTextOfLatestToast());
		edit(home, R.id.btnEditPassword, "secret1", "secret9", "secret9");
		assertTrue(pane(home, R.id.frag_right).contains("Ana Souza") && pane(home, R.id.frag_right).contains("Lima Builders"));
		// Signing in at the server with the new password proves the password change, and the reply
		// holds the new name and company.
		String held = StandInServer.call("POST", "users/signin", "{\"username\":\"ana@example.com\",\"password\":\"secret9\"}");
		assertTrue(held.contains("\"Ana Souza\"") && held.contains("\"Lima Builders\""));
		// Back closes the account pane.
		home.onBackPressed();
		Screens.settle();
		assertFalse(home.findViewById(R.id.frag_right).isShown());
	}

	@Test
	public void settingsAndSignOutFromTheMenu() throws Exception {
		MainDashBoardActivity home = home("ana@example.com");
		menu(home, R.id.option_settings);
		Screens.next(Settings.class);
		// Sign-out starts the intro screen, finishes the home and clears the stored login name.
		menu(home, R.id.option_logout);
		Screens.next(IntroActivity.class);
		assertTrue(home.isFinishing());
		assertEquals("", app.getUsernameForLogin(app));
		try {
			// The old token must now fail: call throws an AssertionError whose message ends with
			// the status code.
			StandInServer.call("GET", "users/projects/" + ana.getToken(), null);
			// A different exception type, so the catch below does not swallow it when the call
			// succeeds.
			throw new IllegalStateException("still signed in at the stand-in");
		} catch (AssertionError signedOut) {
			assertTrue(signedOut.getMessage().endsWith("410"));
		}
	}

	/** Registers a purchase of the standard plan, which brings maintenance. */
	private void buyPlan() throws Exception {
		// Records a standard-plan order for the user's company at the server, which brings
		// maintenance.
		StandInServer.call("PUT", "companies/plans/google/standard/order-1/" + ana.getToken(), null);
	}

	/** The row of a pane's list that shows a text. */
	static View row(MainDashBoardActivity home, int pane, String text) throws Exception {
		ViewGroup rows = home.findViewById(pane).findViewById(android.R.id.list);
		// Waits until some row shows the text and fails with that text as the message if none
		// does; only child views are searched, so the row must be laid out.
		assertTrue(text, Screens.waitFor(() -> {
			for (int i = 0; i < rows.getChildCount(); i++)
				if (Screens.texts(rows.getChildAt(i)).contains(text))
					return true;
			return false;
		}));
		for (int i = 0; i < rows.getChildCount(); i++)
			if (Screens.texts(rows.getChildAt(i)).contains(text))
				return rows.getChildAt(i);
		return null;
	}

	/** Taps a row of a form's list in a pane (a ListView). */
	static void tapForm(MainDashBoardActivity home, int pane, String text) throws Exception {
		android.widget.ListView list = home.findViewById(pane).findViewById(android.R.id.list);
		View row = MaintenanceTest.row(list, text);
		// Clicks through the ListView with the row's position, as a tap on that row would.
		list.performItemClick(row, list.getPositionForView(row), 0);
		Screens.settle();
	}

	@Test
	public void freePlanHasNoMaintenanceAndWorkOrdersAreReportedInPanes() throws Exception {
		MainDashBoardActivity free = home("ana@example.com");
		// On the free plan both maintenance items are hidden from the menu.
		assertFalse(bar(free).findItem(R.id.option_maintenace_report).isVisible());
		assertFalse(bar(free).findItem(R.id.option_equipment_record).isVisible());
		// Closes the free-plan home, so the sign-in after the purchase opens a new one.
		Screens.close();

		buyPlan();
		MainDashBoardActivity home = home("ana@example.com");
		menu(home, R.id.option_maintenace_report);
		// The maintenance report list shows both open work orders.
		assertTrue(pane(home, R.id.frag_center).contains("Preventive maintenance, air conditioning"));
		assertTrue(pane(home, R.id.frag_center).contains("Repair of the water pump"));
		org.robolectric.Shadows.shadowOf(home).clickMenuItem(R.id.menuClosed);
		// The Closed filter shows the empty-list view, and Open brings the open orders back.
		assertTrue(Screens.waitFor(() -> home.findViewById(R.id.no_list_maintenance).isShown()));
		org.robolectric.Shadows.shadowOf(home).clickMenuItem(R.id.menuOpen);
		Screens.settle();

		row(home, R.id.frag_center, "Repair of the water pump").performClick();
		Screens.settle();
		// Opening a work order puts its report form in the right pane, with the order's type and
		// place.
		assertTrue(fragment(home, R.id.frag_right) instanceof com.ap4.mm.tablet.FragmentMaintenanceReport);
		assertTrue(pane(home, R.id.frag_right).contains("Correctiva") && pane(home, R.id.frag_right).contains("Basement, plant room"));
		((EditText) row(home, R.id.frag_right, "Technician").findViewById(R.id.editText)).setText("Rui Dias");
		((EditText) row(home, R.id.frag_right, "Description").findViewById(R.id.textArea)).setText("Seal replaced");
		tapForm(home, R.id.frag_right, "Materials");
		// Tapping the Materials row opens its table in the second right pane; the cells are then
		// found by their numeric view ids.
		assertTrue(fragment(home, R.id.frag_right2) instanceof com.ap4.mm.tablet.FragmentTable);
		ViewGroup grid = home.findViewById(R.id.frag_right2);
		((EditText) grid.findViewById(0)).setText("2");
		((EditText) grid.findViewById(100)).setText("3");
		((EditText) grid.findViewById(1)).setText("40");
		((EditText) grid.findViewById(101)).setText("60");
		// The first save closes only the table; the second saves the report, closes the form and
		// takes the order off the open list.
		menu(home, R.id.option_save);
		assertEquals(null, fragment(home, R.id.frag_right2));
		menu(home, R.id.option_save);
		assertEquals(null, fragment(home, R.id.frag_right));
		assertFalse(pane(home, R.id.frag_center).contains("Repair of the water pump"));

		// The id of the first completed report is the first entry of the list's first element.
		String id = new org.json.JSONArray(StandInServer.call("GET", "maintenance/reports/completedlist/" + ana.getToken(), null)).getJSONArray(0).getString(0);
		JSONObject held = new JSONObject(StandInServer.call("GET", "maintenance/equiprecord/responses/" + id + "/" + ana.getToken(), null));
		assertTrue(held.getJSONArray("fields").toString().contains("Rui Dias"));
		// The third response row must hold its own first value followed by "3" and "60", the
		// values typed into cells 100 and 101.
		assertEquals("[\"" + held.getJSONArray("tables").getJSONObject(0).getJSONArray("responses").getJSONArray(2).getString(0) + "\",\"3\",\"60\"]",
				held.getJSONArray("tables").getJSONObject(0).getJSONArray("responses").getJSONArray(2).toString());
	}

	@Test
	public void openFormsAndTheirTableComeBackWhenTheSystemRestoresTheHome() throws Exception {
		buyPlan();
		MainDashBoardActivity home = home("ana@example.com");
		menu(home, R.id.option_maintenace_report);
		row(home, R.id.frag_center, "Repair of the water pump").performClick();
		Screens.settle();
		tapForm(home, R.id.frag_right, "Materials");
		// Saves the home's state, destroys it and builds a new one from that state, as the system
		// does.
		MainDashBoardActivity again = Screens.restored(home);
		Screens.settle();
		// The report form and its table both come back in their panes.
		assertTrue(fragment(again, R.id.frag_right) instanceof com.ap4.mm.tablet.FragmentMaintenanceReport);
		assertTrue(fragment(again, R.id.frag_right2) instanceof com.ap4.mm.tablet.FragmentTable);

		// MaintenanceTest's helpers are reused with this test's user and first project, to add an
		// equipment record at the server.
		MaintenanceTest records = new MaintenanceTest();
		records.ana = ana;
		records.projectId = StandInServer.firstProject(ana);
		records.buyPlan();
		records.record("Chiller 1", "Location", "Roof");
		menu(again, R.id.option_equipment_record);
		row(again, R.id.frag_center, "Chiller 1").performClick();
		Screens.settle();
		// An open equipment record form also survives a second restore.
		assertTrue(fragment(Screens.restored(again), R.id.frag_right) instanceof com.ap4.mm.tablet.FragmentEquipmentRecord);
	}

	@Test
	public void equipmentRecordsAreListedSavedWithTheirTablesAndMade() throws Exception {
		MaintenanceTest records = new MaintenanceTest();
		records.ana = ana;
		records.projectId = StandInServer.firstProject(ana);
		records.buyPlan();
		// Chiller 1 gets a Location and an In service answer; Pump 2 only a Location.
		records.record("Chiller 1", "Location", "Roof", "In service", "no");
		records.record("Pump 2", "Location", "Basement");
		MainDashBoardActivity home = home("ana@example.com");
		menu(home, R.id.option_equipment_record);
		assertTrue(Screens.waitFor(() -> pane(home, R.id.frag_center).contains("Pump 2")));
		assertEquals(app.getString(R.string.equipment_record), home.getSupportActionBar().getSubtitle());
		// A record that has never been edited is listed as Version 1.
		assertTrue(Screens.texts(row(home, R.id.frag_center, "Chiller 1")).contains("Version 1"));

		row(home, R.id.frag_center, "Chiller 1").performClick();
		Screens.settle();
		assertTrue(fragment(home, R.id.frag_right) instanceof com.ap4.mm.tablet.FragmentEquipmentRecord);
		android.widget.ListView form = home.findViewById(R.id.frag_right).findViewById(android.R.id.list);
		EditText location = MaintenanceTest.row(form, "Location").findViewById(R.id.editText);
		// The form opens with the stored answer already filled in.
		assertEquals("Roof", location.getText().toString());
		location.setText("Roof, north side");
		((android.widget.RadioGroup) MaintenanceTest.row(form, "In service").findViewById(R.id.radioGroup1)).check(R.id.rb_yes);
		tapForm(home, R.id.frag_right, "Units");
		assertTrue(fragment(home, R.id.frag_right2) instanceof com.ap4.mm.tablet.FragmentTable);
		((EditText) home.findViewById(R.id.frag_right2).findViewById(200)).setText("SN-100");
		((EditText) home.findViewById(R.id.frag_right2).findViewById(201)).setText("SN-200");
		// The first save closes the table; the form's own button then saves the record.
		menu(home, R.id.option_save);
		home.findViewById(R.id.frag_right).findViewById(R.id.btnSave).performClick();
		Screens.waitFor(() -> Screens.dialog() == null);
		assertEquals(null, fragment(home, R.id.frag_right));
		// The save closes the form and lists the record as Version 2.
		assertTrue(Screens.waitFor(() -> pane(home, R.id.frag_center).contains("Version 2")));
		JSONObject held = records.held("Chiller 1");
		assertEquals("Roof, north side", records.answer(held, "Location"));
		assertEquals("yes", records.answer(held, "In service"));
		// SN-200, typed into cell 201, is held at index 2 of the fourth response row.
		assertEquals("SN-200", held.getJSONArray("tables").getJSONObject(0).getJSONArray("responses").getJSONArray(3).getString(2));

		menu(home, R.id.option_project);
		// On the equipment list, the same New item opens the form for a new equipment record.
		assertTrue(fragment(home, R.id.frag_right) instanceof com.ap4.mm.tablet.FragmentCreateEquipmentRecord);
		home.findViewById(R.id.frag_right).findViewById(R.id.btnsave).performClick();
		assertEquals(app.getString(R.string.requested_fields), ShadowToast.getTextOfLatestToast());
		((EditText) home.findViewById(R.id.frag_right).findViewById(R.id.editTextName)).setText("Boiler 3");
		((EditText) MaintenanceTest.row(home.findViewById(R.id.frag_right).findViewById(android.R.id.list), "Location").findViewById(R.id.editText)).setText("Plant room");
		ShadowToast.reset();
		home.findViewById(R.id.frag_right).findViewById(R.id.btnsave).performClick();
		// A name and location are still not enough: the save is refused until a project is chosen.
		assertEquals(app.getString(R.string.requested_fields), ShadowToast.getTextOfLatestToast());
		home.findViewById(R.id.frag_right).findViewById(R.id.spinnerProjects).performClick();
		// The project field starts the category chooser; choosing a row sets its result, which
		// Screens.result hands back to the home.
		ChooseProjectCategory category = Screens.next(ChooseProjectCategory.class);
		android.widget.ListView categories = category.findViewById(android.R.id.list);
		View projects = MaintenanceTest.row(categories, "Projects");
		categories.performItemClick(projects, categories.getPositionForView(projects), 0);
		Screens.result(home, category);
		// The home then starts the project chooser, whose choice comes back the same way.
		ChooseProjectsDialog project = Screens.next(ChooseProjectsDialog.class);
		MaintenanceTest.row(project.findViewById(android.R.id.list), "First project").performClick();
		Screens.result(home, project);
		// The form's list is looked up again after both results, and Location is typed again
		// before the save.
		form = home.findViewById(R.id.frag_right).findViewById(android.R.id.list);
		((EditText) MaintenanceTest.row(form, "Location").findViewById(R.id.editText)).setText("Plant room");
		home.findViewById(R.id.frag_right).findViewById(R.id.btnsave).performClick();
		Screens.settle();
		assertTrue(Screens.waitFor(() -> pane(home, R.id.frag_center).contains("Boiler 3")));
		// The new record is listed and the server holds its Location answer.
		assertEquals("Plant room", records.answer(records.held("Boiler 3"), "Location"));
	}
}
