package com.ap4.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import com.ap4.mm.model.User;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

/** A project's to-dos on the phone: the activities (drawer row "to-dos") and their views. */
@RunWith(RobolectricTestRunner.class)
public class TodosTest {

	/**
	 * Application singleton, used to resolve string resources for the assertions and to reach the
	 * alarm and notification services.
	 */
	private final AP4Mobile app = AP4Mobile.getInstance();
	/**
	 * User signed up in signUp. Its token ends every api path, and its user and company ids are
	 * reused as an assignee and as the company of added users.
	 */
	private User ana;
	private String projectId;
	/**
	 * Id of the second company user, read by position from the users list.
	 */
	private String bruno;

	/**
	 * Order matters here: restart first so that no state survives from an earlier test, then sign
	 * up, then look up the first project, which needs the user.
	 */
	@Before
	public void signUp() throws Exception {
		StandInServer.restart();
		ana = StandInServer.signUp("ana@example.com", "secret1");
		projectId = StandInServer.firstProject(ana);
		// Because api prefixes the project path, this POST goes to
		// projects/<projectId>/users/en-GB/ plus the token. The companyID ties the new user to the
		// signed-up user's company, so they appear as collaborators.
		api("POST", "users/en-GB/", "{\"name\":\"Bruno Costa\",\"mail\":\"bruno@example.com\",\"companyID\":\"" + ana.getCompanyId() + "\"}");
		// Index 1 assumes the users list holds the signed-up user first and the new one second. If
		// that order differs, bruno holds the wrong id and every assignee check that uses it goes
		// astray.
		bruno = new org.json.JSONArray(api("GET", "users/", null)).getJSONObject(1).getString("id");
	}

	@After
	public void stopServer() throws Exception {
		Screens.close();
		StandInServer.stop();
	}

	/**
	 * The token is appended straight after path with no separator, so path must end in "/". For
	 * example, api("GET", "activities/", null) requests projects/<projectId>/activities/<token>.
	 * Pass null as json for requests without a body; the response body comes back as a string.
	 */
	String api(String method, String path, String json) throws Exception {
		return StandInServer.call(method, "projects/" + projectId + "/" + path + ana.getToken(), json);
	}

	/** A day from today, dd/MM/yyyy. */
	static String day(int fromToday) {
		// The L suffix makes the multiplication long, so a large day count cannot overflow int.
		// For example, day(-2) formats the instant 172800000 ms before now, and day(0) gives
		// today, both in the default time zone.
		return new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() + fromToday * 86400000L));
	}

	/** Makes an activity at the stand-in; its id. */
	String activity(String name) throws Exception {
		// The JSON is built by concatenation, so a name holding a quote or a backslash would
		// produce invalid JSON. The id comes from the response's activityId field.
		return new JSONObject(api("POST", "activities/", "{\"name\":\"" + name + "\"}")).getString("activityId");
	}

	/**
	 * Looks up the project's general activity rather than creating one. The category view shows it
	 * under category_not_specified instead of its own name.
	 */
	String general() throws Exception {
		return new JSONObject(api("GET", "activities/general/", null)).getString("activityId");
	}

	/** Makes a to-do at the stand-in, due some days from today and assigned to a user; its id. */
	String todo(String activityId, String name, int due, String assignee) throws Exception {
		// Delegates with progress 0, so the to-do starts open.
		return todo(activityId, name, due, assignee, 0);
	}

	/** The same, with some progress. */
	String todo(String activityId, String name, int due, String assignee, int progress) throws Exception {
		// startDate is day(min(due, 0)). A future to-do starts today; an overdue one starts and
		// ends on the same past day. For example, due 12 gives a start of today and an end 12 days
		// ahead, while due -2 gives both dates two days ago. Exactly one assignee is sent, and the
		// new to-do's id field is returned.
		return new JSONObject(api("POST", "activities/" + activityId + "/to-dos/", "{\"name\":\"" + name + "\",\"startDate\":\""
				+ day(Math.min(due, 0)) + "\",\"endDate\":\"" + day(due) + "\",\"assignees\":[{\"id\":\"" + assignee
				+ "\"}],\"progress\":" + progress + "}")).getString("id");
	}

	/** Signs in, opens the first project and its drawer row "to-dos", once the activities are in. */
	static ProjectMainActivity openTodos() throws Exception {
		// Uses the same credentials that signUp registered.
		return openTodos("ana@example.com", "secret1");
	}

	static ProjectMainActivity openTodos(String email, String password) throws Exception {
		// Dashboard cell 0 opens the project list; the row titled First project opens
		// ProjectMainActivity. Drawer position 4 is the to-dos row, and settle lets the activities
		// load before callers read the list.
		ProjectMainActivity project = ProjectTest.click(Screens.cell(Screens.dashboard(email, password), 0, ListProjectsActivity.class), "First project");
		ProjectTest.drawer(project, 4);
		Screens.settle();
		return project;
	}

	/** The row of the list on screen that shows the text. */
	static View row(ProjectMainActivity project, String text) {
		// Only children currently laid out are searched, so a row scrolled off screen is not
		// found. The match is a substring test, and the first matching row wins.
		ViewGroup rows = project.findViewById(R.id.content_frame).findViewById(android.R.id.list);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (Screens.texts(rows.getChildAt(i)).contains(text))
				return rows.getChildAt(i);
		// Fails the test outright instead of returning null, so callers can chain calls on the
		// result.
		throw new AssertionError("no row shows " + text);
	}

	/**
	 * All text under the content frame, which assertions probe with contains.
	 */
	static String shown(ProjectMainActivity project) {
		return Screens.texts(project.findViewById(R.id.content_frame));
	}

	static void choose(ProjectMainActivity project, int option) throws Exception {
		// Runs the option through the activity's menu by its id, then settles so any reload it
		// starts has finished.
		Screens.menu(project).performIdentifierAction(option, 0);
		Screens.settle();
	}

	@Test
	public void activitiesShowTheirOpenTodosByCategoryDateMineAndCompleted() throws Exception {
		// Seeds two open to-dos in Foundations (today for the user, in 12 days for the second
		// user), one overdue to-do in the general activity and one in Foundations that the next
		// step completes.
		String foundations = activity("Foundations");
		todo(foundations, "Pour the footing", 0, ana.getUserId());
		todo(foundations, "Order rebar", 12, bruno);
		String survey = todo(general(), "Site survey", -2, ana.getUserId());
		String cleared = todo(foundations, "Clear the site", -5, bruno);
		// Progress 100 is what moves this to-do out of the open counts and into the completed
		// view.
		api("PUT", "activities/to-dos/" + cleared + "/", "{\"name\":\"Clear the site\",\"progress\":100}");

		ProjectMainActivity project = openTodos();
		String texts = shown(project);
		// The general activity is grouped under category_not_specified and never under its own
		// name.
		assertTrue(texts.contains(app.getString(R.string.category_not_specified)));
		assertFalse(texts.contains("General"));
		// Foundations counts 2 because the completed to-do is excluded. These count checks are
		// substring checks on the row text.
		assertTrue(Screens.texts(row(project, "Foundations")).contains("2"));

		// By date, the three open to-dos split one each: the general one due two days ago is
		// overdue, the footing is due today and the rebar is due in 12 days.
		choose(project, R.id.date_todos);
		assertTrue(Screens.texts(row(project, app.getString(R.string.overdue))).contains("1"));
		assertTrue(Screens.texts(row(project, app.getString(R.string.today))).contains("1"));
		assertTrue(Screens.texts(row(project, app.getString(R.string.later))).contains("1"));

		// Restricting to the user's own to-dos leaves only the footing: today stays at 1 and later
		// drops to 0, because the rebar belongs to the second user.
		choose(project, R.id.myTodos);
		assertTrue(Screens.texts(row(project, app.getString(R.string.today))).contains("1"));
		assertTrue(Screens.texts(row(project, app.getString(R.string.later))).contains("0"));

		// Only the cleared to-do is completed, so Foundations shows 1.
		choose(project, R.id.completed);
		assertTrue(Screens.texts(row(project, "Foundations")).contains("1"));

		choose(project, R.id.category);
		// Filtering by the second user leaves only the rebar to-do. The general activity's group
		// disappears because its one to-do belongs to the user.
		choose(project, R.id.option_filter_users_todos);
		filterBy(project, "Bruno Costa");
		assertFalse(shown(project).contains(app.getString(R.string.category_not_specified)));
		assertTrue(Screens.texts(row(project, "Foundations")).contains("1"));
		// Choosing category again shows Foundations at 2, so the test expects this choice to drop
		// the user filter.
		choose(project, R.id.category);
		assertTrue(Screens.texts(row(project, "Foundations")).contains("2"));
		// Clicking an activity row opens its own to-do list.
		row(project, "Foundations").performClick();
		Screens.settle();
		assertTrue(shown(project).contains("Pour the footing"));
	}

	/** In the share list that a screen has opened, ticks collaborators and confirms. */
	static void shareWith(android.app.Activity caller, String... names) throws Exception {
		// Expects the screen that called this to have started ShareListActivity. Settling lets the
		// list of people load before the rows are read.
		ShareListActivity share = Screens.next(ShareListActivity.class);
		Screens.settle();
		android.widget.ListView people = share.findViewById(android.R.id.list);
		// Each visible row's checkbox is clicked once for every name it contains. A row that
		// matches two names is clicked twice, and each click toggles it.
		for (int i = 0; i < people.getChildCount(); i++)
			for (String name : names)
				if (Screens.texts(people.getChildAt(i)).contains(name))
					people.getChildAt(i).findViewById(R.id.checkBox).performClick();
		share.findViewById(R.id.btnYes).performClick();
		// Hands the share screen's outcome back to caller through Screens.result, after btnYes was
		// pressed.
		Screens.result(caller, share);
	}

	/** In the user filter that a screen has opened, checks collaborators and confirms. */
	static void filterBy(android.app.Activity host, String... names) throws Exception {
		// Unlike shareWith, this does not settle before reading the rows. setChecked(true) makes
		// repeated matches on one row harmless.
		UserFilterTodosActivity users = Screens.next(UserFilterTodosActivity.class);
		ViewGroup people = users.findViewById(android.R.id.list);
		for (int i = 0; i < people.getChildCount(); i++)
			for (String name : names)
				if (Screens.texts(people.getChildAt(i)).contains(name))
					((android.widget.CheckBox) people.getChildAt(i).findViewById(R.id.dashtask)).setChecked(true);
		// Settling after the result lets the host redraw its list with the filter applied.
		users.findViewById(R.id.btnYes).performClick();
		Screens.result(host, users);
		Screens.settle();
	}

	@Test
	public void aTodoOfTwoFilteredCollaboratorsIsListedOnce() throws Exception {
		api("POST", "activities/" + activity("Foundations") + "/to-dos/", "{\"name\":\"Pour the footing\",\"startDate\":\"" + day(0)
				+ "\",\"endDate\":\"" + day(3) + "\",\"assignees\":[{\"id\":\"" + ana.getUserId() + "\"},{\"id\":\"" + bruno + "\"}]}");
		ProjectMainActivity project = openTodos();
		choose(project, R.id.option_filter_users_todos);
		// Both users are checked in the filter, so the to-do matches twice.
		filterBy(project, "Ana Lima", "Bruno Costa");
		// The count must read 1 and not 2, so a to-do that matches several filtered users is
		// counted once.
		assertTrue(Screens.texts(row(project, "Foundations")).contains("1"));
		assertFalse(Screens.texts(row(project, "Foundations")).contains("2"));
	}

	/** Clicks the button of the host's floating menu that has this label. */
	static void fab(ProjectMainActivity project, int label) {
		// Clicks every FloatingActionButton child whose label equals the resolved string and skips
		// children of other types. Idling the main looper lets the dialog that the click opens
		// appear.
		ViewGroup menu = project.findViewById(R.id.fab_menu);
		for (int i = 0; i < menu.getChildCount(); i++)
			if (menu.getChildAt(i) instanceof com.github.clans.fab.FloatingActionButton
					&& project.getString(label).equals(((com.github.clans.fab.FloatingActionButton) menu.getChildAt(i)).getLabelText()))
				menu.getChildAt(i).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Types a text in the dialog on screen and presses OK; the toast shown, if any. */
	static String type(String text) throws Exception {
		// Works on whatever dialog Screens.dialog returns, expecting it to hold an editText1 field
		// and an AlertDialog positive button.
		android.app.Dialog d = Screens.dialog();
		((android.widget.EditText) d.findViewById(R.id.editText1)).setText(text);
		// Clearing the toast log first means the returned text can only come from this press, not
		// from an earlier one.
		org.robolectric.shadows.ShadowToast.reset();
		((android.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// Settles after OK so that any request the dialog starts has finished before the toast is
		// read.
		Screens.settle();
		return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void newActivitiesArePostedAndListed() throws Exception {
		ProjectMainActivity project = openTodos();
		fab(project, R.string.add_new_activity);
		type("Foundations");
		fab(project, R.string.add_new_activity);
		type("Roofing");
		assertTrue(shown(project).contains("Foundations"));
		assertTrue(shown(project).contains("Roofing"));
		String held = api("GET", "activities/", null);
		assertTrue(held.contains("Foundations") && held.contains("Roofing"));

		fab(project, R.string.add_new_activity);
		// Reusing an existing name is refused with name_activity_invalid, and so is a blank name
		// of one space.
		assertEquals(app.getString(R.string.name_activity_invalid), type("Roofing"));
		fab(project, R.string.add_new_activity);
		assertEquals(app.getString(R.string.name_activity_invalid), type(" "));
		// Three activities: the project's general one plus the two added. The two refused names
		// never reached the server.
		assertEquals(3, new org.json.JSONArray(api("GET", "activities/", null)).length());
	}

	/** Long-presses a row and chooses an item of the context menu that it opens. */
	static void longPress(ProjectMainActivity project, String row, int item) throws Exception {
		// The long press opens an AlertDialog whose list adapter holds MenuItem objects. Idling
		// lets it show before it is read.
		row(project, row).performLongClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		android.widget.ListView items = ((android.app.AlertDialog) Screens.dialog()).getListView();
		// Clicks the entry whose item id matches, passing its position as both position and id.
		// When no entry matches, nothing is clicked.
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == item)
				items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void powerUserRenamesAndDeletesAnActivity() throws Exception {
		String foundations = activity("Foundations");
		activity("Roofing");
		ProjectMainActivity project = openTodos();
		// Renaming goes through the same text dialog as adding, via the context menu option.
		longPress(project, "Foundations", R.id.option_rename);
		type("Groundworks");
		assertTrue(shown(project).contains("Groundworks"));
		assertTrue(api("GET", "activities/", null).contains("Groundworks"));

		longPress(project, "Roofing", R.id.option_delete);
		assertFalse(shown(project).contains("Roofing"));
		// The removal notice is searched in the whole activity, not just the content frame.
		assertTrue(Screens.texts(project).contains(app.getString(R.string.activity_removed)));
		// Right after the delete, the server still holds Roofing: the row leaves the screen first
		// and the request is held back.
		assertTrue(api("GET", "activities/", null).contains("Roofing"));
		// Advancing the main looper clock five seconds lets the held-back delete run. Without it,
		// the next check would still find Roofing.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
		Screens.settle();
		assertFalse(api("GET", "activities/", null).contains("Roofing"));
		// Deleting Roofing leaves the renamed Foundations on the server.
		assertTrue(api("GET", "activities/", null).contains(foundations));
	}

	@Test
	public void othersMayNotRenameOrDeleteActivities() throws Exception {
		activity("Foundations");
		// Registers the second user with a password so that they can sign in; the activity was
		// created by the first user.
		StandInServer.signUp("bruno@example.com", "secret2", "Bruno Costa", "");
		ProjectMainActivity project = openTodos("bruno@example.com", "secret2");
		// Another user's long press on an activity shows task_msg_not_permission instead of the
		// rename and delete menu.
		row(project, "Foundations").performLongClick();
		assertEquals(app.getString(R.string.task_msg_not_permission), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// The toast log is reset so the next assertion cannot pass on this toast.
		org.robolectric.shadows.ShadowToast.reset();
		// Closes the second user's screens before signing in again as the first user.
		Screens.close();
		project = openTodos();
		// Even the first user is refused on the general activity's row.
		row(project, app.getString(R.string.category_not_specified)).performLongClick();
		assertEquals(app.getString(R.string.task_msg_not_permission), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	/** Chooses "share to-dos" and returns the text that the chooser hands on. */
	static String share(ProjectMainActivity project) throws Exception {
		choose(project, R.id.option_share_todos);
		// getNextStartedActivity removes the intent it returns, so each share call reads only the
		// intent that its own menu choice started.
		android.content.Intent chooser = shadowOf(AP4Mobile.getInstance()).getNextStartedActivity();
		assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT; the shared body is that
		// intent's EXTRA_TEXT.
		android.content.Intent send = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
		assertEquals(android.content.Intent.ACTION_SEND, send.getAction());
		return send.getCharSequenceExtra(android.content.Intent.EXTRA_TEXT).toString();
	}

	@Test
	public void shareSendsEachGroupsTodosByCategoryAndByDate() throws Exception {
		String foundations = activity("Foundations");
		todo(foundations, "Pour the footing", 0, ana.getUserId());
		todo(foundations, "Order rebar", 12, bruno);
		ProjectMainActivity project = openTodos();
		String body = share(project);
		// In the category view, the text carries a task_category label followed by the activity
		// name, every to-do and the project name.
		assertTrue(body.contains(app.getString(R.string.task_category) + ": Foundations"));
		assertTrue(body.contains("Pour the footing") && body.contains("Order rebar"));
		assertTrue(body.contains("First project"));

		choose(project, R.id.date_todos);
		body = share(project);
		// In the date view, the text lists the today heading on its own line. The footing follows
		// it, then the later heading, then the rebar. indexOf looks at first occurrences only.
		assertTrue(body.contains(app.getString(R.string.today) + "\n"));
		assertTrue(body.indexOf("Pour the footing") > body.indexOf(app.getString(R.string.today)));
		assertTrue(body.indexOf("Order rebar") > body.indexOf(app.getString(R.string.later)));
		assertTrue(body.indexOf(app.getString(R.string.later)) > body.indexOf("Pour the footing"));
	}

	@Test
	public void shareWithoutTodosSaysSo() throws Exception {
		activity("Foundations");
		ProjectMainActivity project = openTodos();
		choose(project, R.id.option_share_todos);
		assertEquals(app.getString(R.string.task_empty_share), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// A null next started activity proves that no chooser was opened.
		assertEquals(null, shadowOf(AP4Mobile.getInstance()).getNextStartedActivity());
	}

	/** Opens the to-dos of an activity from the activities list. */
	static void openActivity(ProjectMainActivity project, String name) throws Exception {
		// Clicking a row in the activities list switches the content frame to that activity's
		// to-dos; settle waits for them to load.
		row(project, name).performClick();
		Screens.settle();
	}

	@Test
	public void anActivitysTodosAreSelectedCompletedExpandedAndSearched() throws Exception {
		String foundations = activity("Foundations");
		String footing = todo(foundations, "Pour the footing", 3, ana.getUserId());
		// Posting to a to-do's own path creates a sub-to-do under it. It stays hidden until its
		// parent is expanded.
		api("POST", "activities/" + foundations + "/to-dos/" + footing + "/", "{\"name\":\"Set the formwork\"}");
		String rebar = todo(foundations, "Order rebar", 12, bruno);
		ProjectMainActivity project = openTodos();
		openActivity(project, "Foundations");
		// The action bar title shows the open activity's name.
		assertEquals("Foundations", project.getSupportActionBar().getTitle());
		assertTrue(shown(project).contains("Pour the footing") && shown(project).contains("Order rebar"));
		assertFalse(shown(project).contains("Set the formwork"));

		// Clicking a row selects it: the layout_menu bar shows, the title becomes the to-do's name
		// and the remove option becomes visible. A second click on the same row deselects it.
		row(project, "Order rebar").performClick();
		Screens.settle();
		assertTrue(project.findViewById(R.id.layout_menu).isShown());
		assertEquals("Order rebar", project.getSupportActionBar().getTitle());
		assertTrue(Screens.menu(project).findItem(R.id.option_remove).isVisible());
		row(project, "Order rebar").performClick();
		Screens.settle();
		assertFalse(project.findViewById(R.id.layout_menu).isShown());

		// Ticking the checkbox sets progress to 100 on the server, and unticking it sets progress
		// back to 0.
		row(project, "Order rebar").findViewById(R.id.checkBox).performClick();
		Screens.settle();
		assertEquals(100, new JSONObject(api("GET", "activities/to-dos/" + rebar + "/", null)).getInt("progress"));
		row(project, "Order rebar").findViewById(R.id.checkBox).performClick();
		Screens.settle();
		assertEquals(0, new JSONObject(api("GET", "activities/to-dos/" + rebar + "/", null)).getInt("progress"));

		// btn_subtodos expands the row so that its sub-to-do is listed.
		row(project, "Pour the footing").findViewById(R.id.btn_subtodos).performClick();
		Screens.settle();
		assertTrue(shown(project).contains("Set the formwork"));

		choose(project, R.id.action_search_todo);
		android.widget.EditText search = Screens.first(project.findViewById(R.id.search_view), android.widget.EditText.class);
		// Searching for REBAR finds the rebar to-do, so matching ignores case, and it hides the
		// to-dos that do not match.
		search.setText("REBAR");
		Screens.settle();
		assertTrue(shown(project).contains("Order rebar"));
		assertFalse(shown(project).contains("Pour the footing"));
		search.setText("tunnel");
		Screens.settle();
		// A query with no match shows no_results_tasks formatted with the query text.
		assertTrue(shown(project).contains(app.getString(R.string.no_results_tasks, "tunnel")));
	}

	/** The to-do of that name as the stand-in holds it among the project's open ones, sub-to-dos included. */
	JSONObject held(String name) throws Exception {
		// Walks the open to-dos breadth first, queueing each node's subToDos after it. It returns
		// the first to-do whose name equals the argument, or null. Completed to-dos are not in the
		// open list, and every node must carry a subToDos array or getJSONArray throws.
		java.util.ArrayDeque<JSONObject> left = new java.util.ArrayDeque<>();
		org.json.JSONArray open = new org.json.JSONArray(api("GET", "activities/to-dos/open/", null));
		for (int i = 0; i < open.length(); i++)
			left.add(open.getJSONObject(i));
		while (!left.isEmpty()) {
			JSONObject t = left.poll();
			if (t.getString("name").equals(name))
				return t;
			for (int i = 0; i < t.getJSONArray("subToDos").length(); i++)
				left.add(t.getJSONArray("subToDos").getJSONObject(i));
		}
		return null;
	}

	/** Fills the new to-do form with a name, a description, dates and assignees, and saves. */
	static void fillNewTodo(ProjectMainActivity project, String name, String description, String... assignees) throws Exception {
		// Expects NewTodoActivity to be the next screen started. Save starts disabled while the
		// form is empty.
		NewTodoActivity form = Screens.next(NewTodoActivity.class);
		assertFalse(form.findViewById(R.id.btnSave).isEnabled());
		((android.widget.EditText) form.findViewById(R.id.name)).setText(name);
		((android.widget.EditText) form.findViewById(R.id.description)).setText(description);
		form.findViewById(R.id.startDateValue).performClick();
		// pickDate takes the month numbered from 1; the test that uses this form expects the same
		// month number in the saved date.
		Screens.pickDate(2030, 3, 9);
		form.findViewById(R.id.date).performClick();
		Screens.pickDate(2030, 11, 24);
		// Assignees are chosen in a separate AssignListActivity, reached from the form.
		form.findViewById(R.id.buttonAddUsersDestiny).performClick();
		AssignListActivity assign = Screens.next(AssignListActivity.class);
		Screens.settle();
		android.widget.ListView people = assign.findViewById(android.R.id.list);
		// Every item is set, not just the matches, so an item checked by default ends up unchecked
		// unless its name is listed. The match compares the adapter item itself with the names.
		for (int i = 0; i < people.getCount(); i++)
			people.setItemChecked(i, java.util.Arrays.asList(assignees).contains(people.getItemAtPosition(i)));
		assign.findViewById(R.id.btnYes).performClick();
		// The assign screen's outcome is handed to the form before saving, so the save includes
		// the chosen people.
		Screens.result(form, assign);
		form.findViewById(R.id.btnSave).performClick();
		Screens.settle();
		// A successful save finishes the form, and its result then goes to the project screen.
		assertTrue(form.isFinishing());
		Screens.result(project, form);
		Screens.settle();
	}

	@Test
	public void newTodosAndSubTodosArePostedAndShown() throws Exception {
		activity("Foundations");
		ProjectMainActivity project = openTodos();
		openActivity(project, "Foundations");
		project.findViewById(R.id.fab_main).performClick();
		// The first to-do has a description and only the second user assigned; the second has no
		// description and both users.
		fillNewTodo(project, "Pour the footing", "C30 concrete", "Bruno Costa");
		assertTrue(shown(project).contains("Pour the footing"));
		assertTrue(Screens.texts(project).contains(app.getString(R.string.todo_added)));
		project.findViewById(R.id.fab_main).performClick();
		fillNewTodo(project, "Order rebar", "", "Ana Lima", "Bruno Costa");
		assertTrue(shown(project).contains("Order rebar"));

		// Server values are read back through held, which also searches sub-to-dos.
		JSONObject footing = held("Pour the footing");
		assertEquals("C30 concrete", footing.getString("description"));
		assertEquals("09/03/2030", footing.getString("startDate"));
		assertEquals("24/11/2030", footing.getString("endDate"));
		assertEquals(bruno, footing.getJSONArray("assignees").getJSONObject(0).getString("id"));
		assertEquals(2, held("Order rebar").getJSONArray("assignees").length());

		// Selecting a row shows btn_newSubtodos, which opens the same new to-do form for a
		// sub-to-do of the selected one.
		row(project, "Pour the footing").performClick();
		project.findViewById(R.id.btn_newSubtodos).performClick();
		fillNewTodo(project, "Set the formwork", "", "Ana Lima");
		// The sub-to-do's parentId is the footing's id.
		assertEquals(footing.getString("id"), held("Set the formwork").getString("parentId"));
		row(project, "Pour the footing").findViewById(R.id.btn_subtodos).performClick();
		Screens.settle();
		String texts = shown(project);
		// Once expanded, the sub-to-do is listed after its parent.
		assertTrue(texts.indexOf("Set the formwork") > texts.indexOf("Pour the footing"));
	}

	@Test
	public void aTodoBetweenTwoStepsOpensUnchangedForAScreenReader() throws Exception {
		// Progress 35 lies between two steps of the details screen's progress spinner.
		todo(activity("Foundations"), "Pour the footing", 3, ana.getUserId(), 35);
		ProjectMainActivity project = openTodos();
		openActivity(project, "Foundations");
		// With accessibility on, opening the details must not count as an edit: isChanged stays
		// false for a value the spinner cannot show exactly.
		Screens.accessibilityOn(project);
		row(project, "Pour the footing").performClick();
		project.findViewById(R.id.btn_more).performClick();
		TodoDetailsActivity details = Screens.next(TodoDetailsActivity.class);
		Screens.settle();
		assertFalse(details.isChanged());
	}

	@Test
	public void editedTodoIsSavedAndShownInTheList() throws Exception {
		String foundations = activity("Foundations");
		todo(foundations, "Pour the footing", 3, ana.getUserId(), 30);
		todo(foundations, "Order rebar", 12, bruno);
		ProjectMainActivity project = openTodos();
		openActivity(project, "Foundations");
		row(project, "Pour the footing").performClick();
		project.findViewById(R.id.btn_more).performClick();
		// Edits the name and description, sets the progress spinner to index 5, picks a finish
		// date and adds an assignee.
		TodoDetailsActivity details = Screens.next(TodoDetailsActivity.class);
		((android.widget.EditText) details.findViewById(R.id.name)).setText("Pour the strip footing");
		((android.widget.EditText) details.findViewById(R.id.description)).setText("C30 concrete");
		((android.widget.Spinner) details.findViewById(R.id.progressbar)).setSelection(5);
		details.findViewById(R.id.rlFinishDate).performClick();
		Screens.pickDate(2030, 11, 24);
		details.findViewById(R.id.buttonAddUsersDestiny).performClick();
		AssignListActivity assign = Screens.next(AssignListActivity.class);
		Screens.settle();
		android.widget.ListView people = assign.findViewById(android.R.id.list);
		// Checks list position 1 in addition to the current assignee, which is why two assignees
		// are expected afterwards.
		people.setItemChecked(1, true);
		assign.findViewById(R.id.btnYes).performClick();
		Screens.result(details, assign);
		// The save handler is called directly with a RoboMenuItem instead of going through the
		// options menu.
		details.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.option_action_save));
		Screens.settle();
		assertTrue(details.isFinishing());
		Screens.result(project, details);
		Screens.settle();

		String texts = Screens.texts(row(project, "Pour the strip footing"));
		// Spinner index 5 is saved and shown as 50%, so each step is worth ten from 0. The row
		// also shows the new date and the added assignee.
		assertTrue(texts.contains("50%") && texts.contains("24/11/2030") && texts.contains("Bruno Costa"));
		JSONObject held = held("Pour the strip footing");
		assertEquals("C30 concrete", held.getString("description"));
		assertEquals(50, held.getInt("progress"));
		assertEquals("24/11/2030", held.getString("endDate"));
		assertEquals(2, held.getJSONArray("assignees").length());
	}

	@Test
	public void movedTodoLeavesItsActivityForTheChosenOne() throws Exception {
		String foundations = activity("Foundations");
		String roofing = activity("Roofing");
		todo(foundations, "Pour the footing", 3, ana.getUserId());
		String rebar = todo(foundations, "Order rebar", 12, bruno);
		ProjectMainActivity project = openTodos();
		openActivity(project, "Foundations");
		row(project, "Order rebar").performClick();
		choose(project, R.id.option_move);
		MoveTodoActivity move = Screens.next(MoveTodoActivity.class);
		// Confirming with no target chosen toasts select_activity and keeps the screen open.
		move.findViewById(R.id.btnYes).performClick();
		assertEquals(app.getString(R.string.select_activity), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertFalse(move.isFinishing());
		android.widget.ListView targets = move.findViewById(android.R.id.list);
		// The current activity is not offered as a target.
		assertFalse(Screens.texts(targets).contains("Foundations"));
		for (int i = 0; i < targets.getChildCount(); i++)
			if (Screens.texts(targets.getChildAt(i)).contains("Roofing"))
				targets.getChildAt(i).findViewById(R.id.checkBox).performClick();
		move.findViewById(R.id.btnYes).performClick();
		Screens.result(project, move);
		Screens.settle();
		assertFalse(shown(project).contains("Order rebar"));
		assertTrue(shown(project).contains("Pour the footing"));
		// The server's record of the to-do now names Roofing's activity id.
		assertEquals(roofing, new JSONObject(api("GET", "activities/to-dos/" + rebar + "/", null)).getJSONObject("activity").getString("activityId"));
		// ActivitiesList holds three entries: the general activity plus the two created.
		assertEquals(3, ActivitiesList.getList().size());

		// Back returns to the activities list, where Roofing now counts the moved to-do.
		ProjectTest.back(project);
		Screens.settle();
		assertTrue(Screens.texts(row(project, "Roofing")).contains("1"));
	}

	@Test
	public void deletedTodoLeavesTheListAndTheServer() throws Exception {
		String foundations = activity("Foundations");
		todo(foundations, "Pour the footing", 3, ana.getUserId());
		todo(foundations, "Order rebar", 12, bruno);
		ProjectMainActivity project = openTodos();
		openActivity(project, "Foundations");
		row(project, "Order rebar").performClick();
		choose(project, R.id.option_remove);
		assertFalse(shown(project).contains("Order rebar"));
		assertTrue(Screens.texts(project).contains(app.getString(R.string.todo_removed)));
		assertEquals(null, held("Order rebar"));
		assertTrue(held("Pour the footing") != null);
	}

	@Test
	public void todoIsSharedWithTheChosenCollaborators() throws Exception {
		String foundations = activity("Foundations");
		String rebar = todo(foundations, "Order rebar", 12, ana.getUserId());
		api("POST", "users/en-GB/", "{\"name\":\"Carla Dias\",\"mail\":\"carla@example.com\",\"companyID\":\"" + ana.getCompanyId() + "\"}");
		ProjectMainActivity project = openTodos();
		openActivity(project, "Foundations");
		row(project, "Order rebar").performClick();
		choose(project, R.id.option_share);
		ShareListActivity share = Screens.next(ShareListActivity.class);
		Screens.settle();
		android.widget.ListView people = share.findViewById(android.R.id.list);
		// The to-do's assignee is listed already checked and disabled, while every other person is
		// ticked.
		for (int i = 0; i < people.getChildCount(); i++) {
			View person = people.getChildAt(i);
			android.widget.CheckBox box = person.findViewById(R.id.checkBox);
			if (Screens.texts(person).contains("Ana Lima"))
				assertTrue(box.isChecked() && !box.isEnabled());
			else
				box.performClick();
		}
		share.findViewById(R.id.btnYes).performClick();
		Screens.result(project, share);
		Screens.settle();
		String toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
		// The confirmation toast starts with shared_with and names both people. The server's share
		// list of the to-do holds both as well.
		assertTrue(toast.startsWith(app.getString(R.string.shared_with)));
		assertTrue(toast.contains("Bruno Costa") && toast.contains("Carla Dias"));
		String held = api("GET", "activities/to-dos/" + rebar + "/share/users/", null);
		assertTrue(held.contains("Bruno Costa") && held.contains("Carla Dias"));
	}

	@Test
	public void aShareAnsweredAfterLeavingTheTodosIsNoFault() throws Exception {
		todo(activity("Foundations"), "Order rebar", 12, ana.getUserId());
		ProjectMainActivity project = openTodos();
		openActivity(project, "Foundations");
		row(project, "Order rebar").performClick();
		choose(project, R.id.option_share);
		shareWith(project, "Bruno Costa");
		assertTrue(Screens.leave(project));
	}

	@Test
	public void commentsAreListedAddedAndCounted() throws Exception {
		String foundations = activity("Foundations");
		String rebar = todo(foundations, "Order rebar", 12, ana.getUserId());
		// One discussion entry exists before the screen opens, so the count label starts at 1.
		api("POST", "activities/to-dos/" + rebar + "/discussions/", "{\"name\":\"Which supplier?\"}");
		ProjectMainActivity project = openTodos();
		openActivity(project, "Foundations");
		row(project, "Order rebar").performClick();
		assertEquals("1", ((android.widget.TextView) project.findViewById(R.id.txt_num_comments)).getText().toString());
		project.findViewById(R.id.btn_comments).performClick();
		CommentActivity comments = Screens.next(CommentActivity.class);
		Screens.settle();
		assertTrue(Screens.texts(comments).contains("Which supplier?"));
		// Each text is typed and sent in turn, settling so that each post finishes before the
		// next.
		for (String text : new String[] {"The usual one", "Ordered today"}) {
			((android.widget.EditText) comments.findViewById(R.id.cmt_txtComment)).setText(text);
			comments.findViewById(R.id.cmt_btn_send).performClick();
			Screens.settle();
		}
		assertTrue(Screens.texts(comments).contains("Ordered today"));
		// The server holds three entries: the seeded one plus the two sent.
		assertEquals(3, new org.json.JSONArray(api("GET", "activities/to-dos/" + rebar + "/discussions/", null)).length());
		Screens.result(project, comments);
		// Handing back the comment screen's result refreshes the count label to 3.
		assertEquals("3", ((android.widget.TextView) project.findViewById(R.id.txt_num_comments)).getText().toString());
	}

	/** Sets the time picker on screen and presses its OK button. */
	static void pickTime(int hour, int minute) {
		// Idles first so that the picker opened by the preceding click is on screen before
		// Screens.dialog reads it.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		android.app.TimePickerDialog picker = (android.app.TimePickerDialog) Screens.dialog();
		picker.updateTime(hour, minute);
		picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * Opens the reminder of a to-do of the activity Foundations, picks the time given first (none
	 * with a negative hour) and then tomorrow as its date.
	 */
	static android.app.AlertDialog remindTomorrow(String name, int hour, int minute) throws Exception {
		// Signs in and opens the to-dos anew on each call, so a caller making several reminders
		// closes screens between calls.
		ProjectMainActivity project = openTodos();
		openActivity(project, "Foundations");
		row(project, name).performClick();
		project.findViewById(R.id.reminder).performClick();
		android.app.AlertDialog reminder = (android.app.AlertDialog) Screens.dialog();
		// A negative hour skips the time picker, leaving the reminder without a time.
		if (hour >= 0) {
			reminder.findViewById(R.id.btn_setTime).performClick();
			pickTime(hour, minute);
		}
		reminder.findViewById(R.id.btn_setDate).performClick();
		java.util.Calendar tomorrow = java.util.Calendar.getInstance();
		tomorrow.add(java.util.Calendar.DAY_OF_MONTH, 1);
		// Calendar.MONTH is numbered from 0, hence the +1 for pickDate. Adding a day to the
		// calendar rolls over month and year ends.
		Screens.pickDate(tomorrow.get(java.util.Calendar.YEAR), tomorrow.get(java.util.Calendar.MONTH) + 1, tomorrow.get(java.util.Calendar.DAY_OF_MONTH));
		// The dialog is returned unconfirmed, so each test decides whether to press OK.
		return reminder;
	}

	@Test
	public void reminderSetsAnAlarmWhoseNotificationOpensTheTodo() throws Exception {
		todo(activity("Foundations"), "Order rebar", 12, ana.getUserId(), 30);
		// The reminder is set for tomorrow at 18:20.
		android.app.AlertDialog reminder = remindTomorrow("Order rebar", 18, 20);
		reminder.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.reminder_set), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

		org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm =
				shadowOf((android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE)).getNextScheduledAlarm();
		java.util.Calendar at = java.util.Calendar.getInstance();
		// The alarm's trigger time must fall on tomorrow's date at 18:20 local time.
		at.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(day(1), new SimpleDateFormat("dd/MM/yyyy").format(at.getTime()));
		assertEquals(18, at.get(java.util.Calendar.HOUR_OF_DAY));
		assertEquals(20, at.get(java.util.Calendar.MINUTE));

		// The intent saved in the alarm's PendingIntent is delivered straight to a new
		// AlarmReceiver, as the alarm would deliver it.
		android.content.Intent fired = shadowOf(alarm.operation).getSavedIntent();
		new AlarmReceiver().onReceive(app, fired);
		android.app.Notification shown = shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		assertEquals(app.getString(R.string.ap4_notification), shown.extras.getString(android.app.Notification.EXTRA_TITLE));
		assertEquals("Order rebar", shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
		TodoDetailsActivity details = Screens.open(TodoDetailsActivity.class, shadowOf(shown.contentIntent).getSavedIntent());
		assertEquals("Order rebar", ((android.widget.EditText) details.findViewById(R.id.name)).getText().toString());
	}

	@Test
	public void remindersOfTwoTodosAreBothSet() throws Exception {
		String foundations = activity("Foundations");
		todo(foundations, "Order rebar", 12, ana.getUserId());
		todo(foundations, "Pour the footing", 12, ana.getUserId());
		for (String name : new String[] {"Order rebar", "Pour the footing"}) {
			// Each reminder is confirmed, then the screens are closed before the next call signs
			// in again.
			remindTomorrow(name, 18, 20).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
			Screens.settle();
			Screens.close();
		}
		// Two scheduled alarms show that the second reminder does not replace the first.
		assertEquals(2, shadowOf((android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE)).getScheduledAlarms().size());
	}

	@Test
	public void reminderWithoutATimeIsNotSet() throws Exception {
		todo(activity("Foundations"), "Order rebar", 12, ana.getUserId());
		// Hour -1 skips the time, so confirming shows reminder_not_set and no alarm is scheduled.
		android.app.AlertDialog reminder = remindTomorrow("Order rebar", -1, 0);
		reminder.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.reminder_not_set), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf((android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE)).getNextScheduledAlarm());
	}

	@Test
	public void todaysCardOpensTheTodoAndShowsItsSavedChange() throws Exception {
		String foundations = activity("Foundations");
		// Three to-dos are due today: two assigned to the user and one to the second user.
		todo(foundations, "Pour the footing", 0, ana.getUserId(), 30);
		todo(foundations, "Strip the formwork", 0, ana.getUserId());
		todo(foundations, "Order rebar", 0, bruno);
		ProjectMainActivity project = ProjectTest.open("First project");
		Screens.settle();
		// The project's today card lists only the user's own to-dos for today.
		View card = project.findViewById(R.id.todos_card);
		assertTrue(Screens.texts(card).contains("Pour the footing") && Screens.texts(card).contains("Strip the formwork"));
		assertFalse(Screens.texts(card).contains("Order rebar"));
		ViewGroup rows = card.findViewById(R.id.listcard);
		// Clicking the footing row in the card opens its details.
		for (int i = 0; i < rows.getChildCount(); i++)
			if (Screens.texts(rows.getChildAt(i)).contains("Pour the footing"))
				rows.getChildAt(i).performClick();
		TodoDetailsActivity details = Screens.next(TodoDetailsActivity.class);
		((android.widget.EditText) details.findViewById(R.id.name)).setText("Pour the strip footing");
		details.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.option_action_save));
		Screens.settle();
		Screens.result(project, details);
		Screens.settle();
		// After the save and its result, the card shows the new name, and the server holds it.
		assertTrue(Screens.texts(card).contains("Pour the strip footing"));
		assertTrue(held("Pour the strip footing") != null);
	}

	@Test
	public void myStuffGroupsTheUsersTodosAcrossProjectsByDate() throws Exception {
		// In the first project: one to-do due today and one overdue for the user, and one due in
		// three days for the second user.
		todo(general(), "Pour the footing", 0, ana.getUserId());
		todo(general(), "Site survey", -2, ana.getUserId());
		todo(general(), "Order rebar", 3, bruno);
		StandInServer.call("POST", "projects/en-GB/" + ana.getToken(), "{\"projectName\":\"Harbour wall\"}");
		// Position 1 assumes the new project is listed after the first one.
		JSONObject harbour = new JSONObject(StandInServer.call("GET", "users/projects/" + ana.getToken(), null)).getJSONArray("projects").getJSONObject(1);
		projectId = harbour.getString("id");
		todo(general(), "Survey the quay", 20, ana.getUserId());

		// Dashboard cell 1 opens MyStuffActivity, which groups the user's to-dos from all projects
		// by date.
		MyStuffActivity stuff = Screens.cell(Screens.dashboard("ana@example.com", "secret1"), 1, MyStuffActivity.class);
		Screens.settle();
		ViewGroup groups = stuff.findViewById(R.id.content_frame).findViewById(android.R.id.list);
		// Maps each group label to its count text; a repeated label would overwrite the earlier
		// entry.
		java.util.Map<String, String> counts = new java.util.HashMap<>();
		for (int i = 0; i < groups.getChildCount(); i++)
			counts.put(((android.widget.TextView) groups.getChildAt(i).findViewById(R.id.txt_group)).getText().toString(),
					((android.widget.TextView) groups.getChildAt(i).findViewById(R.id.txt_num_todos)).getText().toString());
		assertEquals("1", counts.get(app.getString(R.string.overdue)));
		assertEquals("1", counts.get(app.getString(R.string.today)));
		// this_week is 0 because the to-do due in three days belongs to the second user.
		assertEquals("0", counts.get(app.getString(R.string.this_week)));
		// later counts the to-do from the second project.
		assertEquals("1", counts.get(app.getString(R.string.later)));

		for (int i = 0; i < groups.getChildCount(); i++)
			if (Screens.texts(groups.getChildAt(i)).contains(app.getString(R.string.later)))
				groups.getChildAt(i).performClick();
		Screens.settle();
		String later = Screens.texts(stuff.findViewById(R.id.content_frame));
		// Opening the later group lists that to-do together with its project's name.
		assertTrue(later.contains("Survey the quay") && later.contains("Harbour wall"));
		assertFalse(later.contains("Pour the footing"));

		// Only an ACTION_DOWN key event is sent. Back returns from the opened group to the group
		// list without finishing the activity.
		stuff.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		Screens.settle();
		assertTrue(Screens.texts(stuff.findViewById(R.id.content_frame)).contains(app.getString(R.string.overdue)));
		assertFalse(stuff.isFinishing());
	}
}
