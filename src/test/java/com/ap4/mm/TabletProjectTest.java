/*
 * Exercises the project screen on a landscape tablet configuration under Robolectric, against a
 * server that StandInServer restarts before each test and stops after it. Tests seed data through
 * api(), the to-do and activity helpers or StandInServer uploads, then open the project from the
 * tablet home (open) or from a feed link (feed). They act on the center and right fragment panes
 * through the static helpers row, tap, section, menu, longPress and drag, and check both the views
 * and the server's JSON. The helpers that act call Screens.settle afterwards, so later reads see
 * loaded content. The fields ana and projectId are filled in signUp and read by api, so signUp has
 * to run before any helper that calls the server.
 */
package com.ap4.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.ap4.mm.model.User;
import com.ap4.mm.tablet.ProjectDashBoard;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A project on a tablet: tablet.ProjectDashBoard with its section panes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
public class TabletProjectTest {

	/**
	 * Application singleton, used here for string resources in assertions and as the target of
	 * Robolectric's started-activity shadow in the share test.
	 */
	private final AP4Mobile app = AP4Mobile.getInstance();
	/**
	 * Account made fresh in signUp; its token ends every api path and its user id is the assignee
	 * of most seeded to-dos.
	 */
	private User ana;
	private String projectId;

	@Before
	public void signUp() throws Exception {
		// Order matters: the server is restarted first, then ana signs up on it, then the id of
		// her first project is read; that project is the one the tests pick on screen as "First
		// project".
		StandInServer.restart();
		ana = StandInServer.signUp("ana@example.com", "secret1");
		projectId = StandInServer.firstProject(ana);
	}

	@After
	public void stopServer() throws Exception {
		// Screens are closed before the server stops.
		Screens.close();
		StandInServer.stop();
	}

	/**
	 * The token is appended right after path with no separator, so path must end in "/", as every
	 * caller's does; api("GET", "users/", null) calls "projects/<projectId>/users/<token>". A null
	 * json is passed for GET calls.
	 */
	String api(String method, String path, String json) throws Exception {
		return StandInServer.call(method, "projects/" + projectId + "/" + path + ana.getToken(), json);
	}

	/** Signs in on the tablet and chooses a project in the tablet home's list. */
	static ProjectDashBoard open(String email, String name) throws Exception {
		// Signs in with "secret1", the password signUp registers, and waits for the home list to
		// show the project name before searching its rows.
		Screens.signIn(email, "secret1");
		com.ap4.mm.tablet.MainDashBoardActivity home = Screens.next(com.ap4.mm.tablet.MainDashBoardActivity.class);
		assertTrue(Screens.waitFor(() -> Screens.texts(home).contains(name)));
		ViewGroup rows = home.findViewById(android.R.id.list);
		// The loop does not stop at the first match, so every visible row whose text contains name
		// is clicked.
		for (int i = 0; i < rows.getChildCount(); i++)
			if (Screens.texts(rows.getChildAt(i)).contains(name))
				rows.getChildAt(i).performClick();
		ProjectDashBoard project = Screens.next(ProjectDashBoard.class);
		Screens.settle();
		return project;
	}

	/**
	 * Returns null when the container holds no fragment; the tests rely on that to see the right
	 * pane close.
	 */
	static Fragment pane(ProjectDashBoard project, int id) {
		return project.getSupportFragmentManager().findFragmentById(id);
	}

	/** Presses a section button and waits for what its pane loads. */
	static Fragment section(ProjectDashBoard project, int button) throws Exception {
		// The waitFor result is not checked, so if a dialog stays up the method still returns the
		// center pane after the wait.
		project.findViewById(button).performClick();
		Screens.settle();
		Screens.waitFor(() -> Screens.dialog() == null);
		return pane(project, R.id.frag_center);
	}

	@Test
	public void projectOpensWithItsSectionsInTheCenterPane() throws Exception {
		// Seeded before opening so the dashboard's first load can list it.
		api("POST", "discussions/", "{\"name\":\"Crane schedule\"}");
		ProjectDashBoard project = open("ana@example.com", "First project");
		assertTrue(Screens.texts(project).contains("First project"));
		assertTrue(pane(project, R.id.frag_center) instanceof ProjectDashboardFragment);
		assertTrue(Screens.waitFor(() -> Screens.texts(project).contains("Crane schedule")));
		assertTrue(project.findViewById(R.id.btnInvite).isShown());

		// Each section button swaps the fragment in frag_center; the pane is read again after
		// every click, so each assertion sees the newest fragment.
		assertTrue(section(project, R.id.btnFiles) instanceof ListFoldersFragment);
		assertTrue(section(project, R.id.btnTodos) instanceof ListTodosFragment);
		assertTrue(section(project, R.id.btnPhotos) instanceof GridPhotosFragment);
		assertTrue(section(project, R.id.btnDiscussions) instanceof ListDiscussionsFragment);
		assertTrue(Screens.waitFor(() -> Screens.texts(project.findViewById(R.id.frag_center)).contains("Crane schedule")));
		assertTrue(section(project, R.id.btnInvite) instanceof InviteCollaboratorFragment);
		assertTrue(section(project, R.id.btnSet) instanceof ProjectSettingsFragment);
		assertTrue(section(project, R.id.btnDashboard) instanceof ProjectDashboardFragment);

		// With only the center pane in use, one back press finishes the activity.
		project.onBackPressed();
		assertTrue(project.isFinishing());
	}

	String activity(String name) throws Exception {
		// Posts a new activity (a category on screen) and returns the server's activityId for it.
		return new JSONObject(api("POST", "activities/", "{\"name\":\"" + name + "\"}")).getString("activityId");
	}

	String general() throws Exception {
		// Reads the project's general activity; its to-dos show under "No category" on screen.
		return new JSONObject(api("GET", "activities/general/", null)).getString("activityId");
	}

	String todo(String activityId, String name, int due, String assignee) throws Exception {
		// Defaults progress to 30.
		return todo(activityId, name, due, assignee, 30);
	}

	/** The same, with another progress. */
	String todo(String activityId, String name, int due, String assignee, int progress) throws Exception {
		// startDate is day(min(due, 0)), so the start is never after the end: due 3 gives start
		// day 0 and end day 3, while due -2 gives day -2 for both. assignee becomes the only entry
		// of the assignees array. The server's id of the new to-do is returned.
		return new JSONObject(api("POST", "activities/" + activityId + "/to-dos/", "{\"name\":\"" + name + "\",\"startDate\":\""
				+ TodosTest.day(Math.min(due, 0)) + "\",\"endDate\":\"" + TodosTest.day(due) + "\",\"assignees\":[{\"id\":\"" + assignee
				+ "\"}],\"progress\":" + progress + "}")).getString("id");
	}

	@Test
	public void todosAreGroupedByCategoryDateUserAndCompletion() throws Exception {
		// Framing gets two to-dos, due today and in three days, and general gets one two days
		// overdue, which gives "No category 1 Framing 2" below.
		String framing = activity("Framing");
		todo(framing, "Raise the walls", 0, ana.getUserId());
		// "nobody" matches no user, so this to-do drops out of the my-to-dos view later.
		todo(framing, "Order timber", 3, "nobody");
		todo(general(), "Clear the site", -2, ana.getUserId());
		ProjectDashBoard project = open("ana@example.com", "First project");
		section(project, R.id.btnTodos);
		assertEquals("No category 1 Framing 2", center(project));
		tap(project, "Framing");
		assertTrue(center(project).contains("Raise the walls") && center(project).contains("Order timber"));
		// Ticking the check box completes "Raise the walls"; the last assertion reads its progress
		// back as 100 from the server.
		row(project, "Raise the walls").findViewById(R.id.checkBox).performClick();
		Screens.settle();

		menu(project, R.id.date_todos);
		// By date: "Clear the site" is due at -2 (Overdue 1), the completed to-do due today is not
		// counted (Today 0), and "Order timber" at +3 falls in This week.
		assertEquals("Overdue 1 Today 0 This week 1 Later 0", center(project));
		menu(project, R.id.myTodos);
		// Only to-dos assigned to ana remain, so "Order timber" leaves This week.
		assertEquals("Overdue 1 Today 0 This week 0 Later 0", center(project));
		menu(project, R.id.completed);
		assertTrue(center(project).startsWith("Framing 1 Raise the walls") && center(project).endsWith("100%"));
		// The regex strips the outer brackets of the returned array so its single element parses
		// as a JSONObject; this holds only while exactly one to-do is completed.
		assertEquals(100, new JSONObject(api("GET", "activities/to-dos/completed/", null).replaceAll("^\\[|\\]$", "")).getInt("progress"));
	}

	/** Long-presses a row of the center pane and chooses an item of the context menu that it opens. */
	static void longPress(ProjectDashBoard project, String text, int item) throws Exception {
		// The long press opens a context menu as an AlertDialog; idling the main looper lets it
		// show before its list is read.
		row(project, text).performLongClick();
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		android.widget.ListView items = ((android.app.AlertDialog) Screens.dialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == item)
				items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
		Screens.settle();
	}

	/** Drags a row of the center pane's list by a long press onto another row, and drops it there. */
	static void drag(ProjectDashBoard project, String text, String onto) throws Exception {
		ViewGroup list = project.findViewById(R.id.frag_center).findViewById(android.R.id.list);
		View from = row(project, text), to = row(project, onto);
		// x is the middle of the row's width; y and y2 are the vertical middles of the two rows,
		// measured from the list's top because getTop is relative to the parent list.
		float x = from.getWidth() / 2f, y = from.getTop() + from.getHeight() / 2f, y2 = to.getTop() + to.getHeight() / 2f;
		long down = android.os.SystemClock.uptimeMillis();
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		// Advancing the main looper by one second before any move lets the press pass the
		// long-press delay, which is what starts the drag.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		// All three events share the down time, so the list sees them as one gesture ending over
		// the target row.
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_MOVE, x, y2, 0));
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, y2, 0));
		Screens.settle();
	}

	@Test
	public void todosMoveBetweenCategoriesWhichPowerUsersRenameAndDelete() throws Exception {
		String framing = activity("Framing");
		// Roofing stays empty; it is deleted at the end of this test.
		activity("Roofing");
		todo(framing, "Raise the walls", 0, ana.getUserId());
		todo(framing, "Order timber", 3, ana.getUserId());
		todo(general(), "Clear the site", -2, ana.getUserId());
		ProjectDashBoard project = open("ana@example.com", "First project");
		section(project, R.id.btnTodos);
		// Both groups are expanded so rows from each can be dragged and dropped.
		tap(project, "Framing");
		tap(project, "No category");
		// Dropping onto a general to-do moves "Order timber" there: No category goes from 1 to 2
		// and Framing from 2 to 1, and the server now files it under general.
		drag(project, "Order timber", "Clear the site");
		assertTrue(center(project).startsWith("No category 2"));
		assertTrue(center(project).contains("Framing 1"));
		assertEquals(general(), activityOf("Order timber"));

		// The general category refuses the context menu and only shows the no-permission toast.
		row(project, "No category").performLongClick();
		assertEquals(app.getString(R.string.task_msg_not_permission), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// Rename opens a dialog whose editText1 takes the new name; the positive button saves it.
		longPress(project, "Framing", R.id.option_rename);
		((android.widget.EditText) Screens.dialog().findViewById(R.id.editText1)).setText("Carpentry");
		Screens.button(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.settle();
		assertTrue(center(project).contains("Carpentry 1"));
		assertTrue(api("GET", "activities/", null).contains("Carpentry"));
		// Deleting removes the category both from the screen and from the server's list of
		// activities.
		longPress(project, "Roofing", R.id.option_delete);
		assertFalse(center(project).contains("Roofing"));
		assertFalse(api("GET", "activities/", null).contains("Roofing"));
	}

	@Test
	public void selectedTodoOpensItsCommentsAndDetailsAndTheListIsFilteredAndShared() throws Exception {
		// Bruno is made in ana's company, so he can be chosen as an assignee and in the user
		// filter.
		api("POST", "users/en-GB/", "{\"name\":\"Bruno Costa\",\"mail\":\"bruno@example.com\",\"companyID\":\"" + ana.getCompanyId() + "\"}");
		// Pulls Bruno's id from the serialized array; the greedy ".*" before "id" lands on the id
		// key right before his name, which needs id to come before name in that object.
		String bruno = new org.json.JSONArray(api("GET", "users/", null)).toString().replaceAll(".*\"id\":\"([^\"]+)\",\"name\":\"Bruno Costa\".*", "$1");
		String framing = activity("Framing");
		String walls = todo(framing, "Raise the walls", 0, ana.getUserId());
		todo(framing, "Order timber", 3, bruno);
		// One discussion on "Raise the walls" gives the comment count of 1 checked after it is
		// selected.
		api("POST", "activities/to-dos/" + walls + "/discussions/", "{\"name\":\"Which crane?\"}");
		ProjectDashBoard project = open("ana@example.com", "First project");
		section(project, R.id.btnTodos);
		tap(project, "Framing");

		// Selecting a to-do shows layout_menu with its comment count and the comment and more
		// buttons.
		tap(project, "Raise the walls");
		assertTrue(project.findViewById(R.id.layout_menu).isShown());
		assertEquals("1", ((android.widget.TextView) project.findViewById(R.id.txt_num_comments)).getText().toString());
		project.findViewById(R.id.btn_comments).performClick();
		CommentActivity comments = Screens.next(CommentActivity.class);
		Screens.settle();
		assertTrue(Screens.texts(comments).contains("Which crane?"));
		((android.widget.EditText) comments.findViewById(R.id.cmt_txtComment)).setText("The big one");
		comments.findViewById(R.id.cmt_btn_send).performClick();
		Screens.settle();
		// Hands the comments activity's result back to the project screen; only after that does
		// the count read 2.
		Screens.result(project, comments);
		assertEquals("2", ((android.widget.TextView) project.findViewById(R.id.txt_num_comments)).getText().toString());
		project.findViewById(R.id.btn_more).performClick();
		TodoDetailsActivity details = Screens.next(TodoDetailsActivity.class);
		assertEquals("Raise the walls", ((android.widget.EditText) details.findViewById(R.id.name)).getText().toString());

		// Filtering by Bruno keeps only the to-do assigned to him.
		menu(project, R.id.option_filter_users_todos);
		TodosTest.filterBy(project, "Bruno Costa");
		assertTrue(center(project).contains("Order timber"));
		assertFalse(center(project).contains("Raise the walls"));

		// Back to the category view before sharing, so the shared text is grouped by Framing.
		menu(project, R.id.category);
		menu(project, R.id.option_share_todos);
		android.content.Intent chooser = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
		// The started intent is a chooser; the shared text sits in the intent wrapped in its
		// EXTRA_INTENT.
		String text = ((android.content.Intent) chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT))
				.getCharSequenceExtra(android.content.Intent.EXTRA_TEXT).toString();
		assertTrue(text.contains("Framing") && text.contains("Raise the walls") && text.contains("Order timber"));
	}

	@Test
	public void fileDetailsOpenInTheRightPaneWithTheirComments() throws Exception {
		// The folder is made under FilesTest.ROOT and the returned id is used as the upload
		// target.
		String drawings = new JSONObject(api("POST", "folders/", "{\"name\":\"Drawings\",\"desc\":\"\",\"parentFolderId\":\"" + FilesTest.ROOT + "\"}")).getString("id");
		String plan = StandInServer.upload(ana, projectId, drawings, "site plan.txt", "North is up".getBytes("UTF-8"));
		StandInServer.upload(ana, projectId, drawings, "levels.txt", "0.00 at the door".getBytes("UTF-8"));
		api("POST", "files/" + plan + "/discussions/", "{\"name\":\"Which scale?\"}");
		ProjectDashBoard project = open("ana@example.com", "First project");
		section(project, R.id.btnFiles);
		tap(project, "Drawings");
		assertTrue(center(project).contains("levels.txt"));
		tap(project, "site plan.txt");
		// Tapping a file puts FragmentDetails in the right pane while the folder list stays in the
		// center pane.
		Fragment details = pane(project, R.id.frag_right);
		assertTrue(details instanceof com.ap4.mm.tablet.FragmentDetails);
		String shown = Screens.texts(project.findViewById(R.id.frag_right));
		// "\n1\n" checks a comment count of 1 on its own line, as Screens.texts puts separate
		// texts on separate lines.
		assertTrue(shown.contains("site plan.txt") && shown.contains("1KB") && shown.contains("\n1\n"));

		project.findViewById(R.id.frag_right).findViewById(R.id.btnComment).performClick();
		Screens.settle();
		// The dialog has to show the existing comment before one is typed, so the new comment is
		// added after the loaded list.
		assertTrue(Screens.waitFor(() -> Screens.dialog() != null && Screens.texts(Screens.dialog().getWindow().getDecorView()).contains("Which scale?")));
		((android.widget.EditText) Screens.dialog().findViewById(R.id.new_comment)).setText("1:100");
		Screens.button(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.settle();
		assertEquals("2", ((android.widget.TextView) project.findViewById(R.id.frag_right).findViewById(R.id.num_comments)).getText().toString());
		assertTrue(api("GET", "files/" + plan + "/discussions/", null).contains("1:100"));
		// closed before its comments come
		project.findViewById(R.id.frag_right).findViewById(R.id.btnComment).performClick();
		// Runs the pending transaction so the "comments" dialog fragment can be found by tag, then
		// dismisses it before settling, that is before its comments load; the late load must then
		// show no dialog.
		project.getSupportFragmentManager().executePendingTransactions();
		((android.support.v4.app.DialogFragment) project.getSupportFragmentManager().findFragmentByTag("comments")).dismiss();
		project.getSupportFragmentManager().executePendingTransactions();
		Screens.settle();
		assertEquals(null, Screens.dialog());
		// a comment that does not reach the server
		project.findViewById(R.id.frag_right).findViewById(R.id.btnComment).performClick();
		Screens.settle();
		// The server is stopped with the dialog open, so posting "1:50" fails and the error_geral
		// toast is expected.
		StandInServer.stop();
		((android.widget.EditText) Screens.dialog().findViewById(R.id.new_comment)).setText("1:50");
		Screens.button(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Screens.waitFor(() -> app.getString(R.string.error_geral).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));

		// The first back press only removes the right pane; the second finishes the screen.
		project.onBackPressed();
		Screens.settle();
		assertEquals(null, pane(project, R.id.frag_right));
		assertFalse(project.isFinishing());
		project.onBackPressed();
		assertTrue(project.isFinishing());
	}

	@Test
	public void filesPhotosAndDiscussionsWorkInTheCenterPane() throws Exception {
		StandInServer.uploadPhoto(ana, projectId, "crane.png", DiscussionsTest.png(0xff3366cc));
		StandInServer.uploadPhoto(ana, projectId, "footing.png", DiscussionsTest.png(0xffcc3333));
		ProjectDashBoard project = open("ana@example.com", "First project");
		section(project, R.id.btnFiles);
		// The floating button in the files section opens a name dialog that DiscussionsTest.ok
		// fills and confirms.
		project.findViewById(R.id.fab_main).performClick();
		DiscussionsTest.ok("Permits");
		project.findViewById(R.id.fab_main).performClick();
		// A second folder with the same name yields the folder_exists message instead of a new
		// folder.
		assertEquals(app.getString(R.string.folder_exists), DiscussionsTest.ok("Permits"));
		assertTrue(center(project).contains("Permits"));
		assertTrue(api("GET", "folders/" + FilesTest.ROOT + "/", null).contains("Permits"));

		section(project, R.id.btnPhotos);
		// Two uploaded photos give two child views in the photo grid.
		assertEquals(2, ((ViewGroup) project.findViewById(R.id.frag_center).findViewById(android.R.id.list)).getChildCount());

		section(project, R.id.btnDiscussions);
		project.findViewById(R.id.fab_main).performClick();
		DiscussionsTest.ok("Crane schedule");
		project.findViewById(R.id.fab_main).performClick();
		DiscussionsTest.ok("Safety walk");
		assertTrue(center(project).contains("Crane schedule") && center(project).contains("Safety walk"));
		assertTrue(api("GET", "discussions/", null).contains("Safety walk"));
		row(project, "Safety walk").performClick();
		// Tapping a discussion row starts ListDiscussionCommentsActivity with the row's name in
		// the "discussionName" extra.
		assertEquals("Safety walk", Screens.next(ListDiscussionCommentsActivity.class).getIntent().getStringExtra("discussionName"));
	}

	/** The feed, opened on the tablet as a notification opens it: the tablet home with "openProgress". */
	static ProgressActivity feed(String email) throws Exception {
		// The home is reached by signing in first; it is then opened again with "openProgress"
		// set, which starts ProgressActivity.
		Screens.signIn(email, "secret1");
		Screens.next(com.ap4.mm.tablet.MainDashBoardActivity.class);
		Screens.open(com.ap4.mm.tablet.MainDashBoardActivity.class, new android.content.Intent(AP4Mobile.getInstance(),
				com.ap4.mm.tablet.MainDashBoardActivity.class).putExtra("openProgress", true));
		ProgressActivity feed = Screens.next(ProgressActivity.class);
		Screens.settle();
		return feed;
	}

	@Test
	public void feedLinksOpenTheirObjectsInTheProjectScreen() throws Exception {
		todo(general(), "Order rebar", 2, ana.getUserId());
		StandInServer.upload(ana, projectId, "site plan.txt", "North is up".getBytes("UTF-8"));
		StandInServer.uploadPhoto(ana, projectId, "crane.png", DiscussionsTest.png(0xff3366cc));
		String crane = new JSONObject(api("POST", "discussions/", "{\"name\":\"Crane schedule\"}")).getString("discussionId");
		api("POST", "discussions/" + crane + "/comments/", "{\"name\":\"Monday 8am?\"}");
		ProgressActivity feed = feed("ana@example.com");

		// Links for files and photos open ProjectDashBoard with the object's details in the center
		// pane.
		ProgressTest.tapLink(ProgressTest.rows(feed), "site plan.txt");
		ProjectDashBoard file = Screens.next(ProjectDashBoard.class);
		Screens.settle();
		assertTrue(pane(file, R.id.frag_center) instanceof com.ap4.mm.tablet.FragmentDetails);
		assertTrue(center(file).contains("site plan.txt"));
		// Each opened screen is finished before the next link is tapped.
		file.finish();

		ProgressTest.tapLink(ProgressTest.rows(feed), "crane.png");
		ProjectDashBoard photo = Screens.next(ProjectDashBoard.class);
		Screens.settle();
		assertTrue(center(photo).contains("crane.png"));
		photo.finish();

		ProgressTest.tapLink(ProgressTest.rows(feed), "Order rebar");
		ProjectDashBoard todo = Screens.next(ProjectDashBoard.class);
		Screens.settle();
		assertTrue(pane(todo, R.id.frag_center) instanceof com.ap4.mm.tablet.TodoDetailsFragment);
		assertEquals("Order rebar", ((android.widget.EditText) todo.findViewById(R.id.frag_center).findViewById(R.id.name)).getText().toString());
		todo.finish();

		ProgressTest.tapLink(ProgressTest.rows(feed), "Crane schedule");
		// A discussion link opens its own comments activity instead of the project screen.
		ListDiscussionCommentsActivity discussion = Screens.next(ListDiscussionCommentsActivity.class);
		Screens.settle();
		assertTrue(Screens.texts(discussion).contains("Monday 8am?"));
	}

	@Test
	public void aTodoBetweenTwoStepsOpensUnchangedForAScreenReader() throws Exception {
		// Progress 35 instead of the default 30; with accessibility on, opening the details must
		// not mark the to-do as changed.
		todo(general(), "Order rebar", 2, ana.getUserId(), 35);
		ProgressActivity feed = feed("ana@example.com");
		Screens.accessibilityOn(feed);
		ProgressTest.tapLink(ProgressTest.rows(feed), "Order rebar");
		ProjectDashBoard project = Screens.next(ProjectDashBoard.class);
		Screens.settle();
		assertFalse(((com.ap4.mm.tablet.TodoDetailsFragment) pane(project, R.id.frag_center)).isChanged());
	}

	@Test
	public void todosAreEditedAndMadeFromFilesInAPane() throws Exception {
		todo(general(), "Order rebar", 2, ana.getUserId());
		String drawings = new JSONObject(api("POST", "folders/", "{\"name\":\"Drawings\",\"desc\":\"\",\"parentFolderId\":\"" + FilesTest.ROOT + "\"}")).getString("id");
		StandInServer.upload(ana, projectId, drawings, "site plan.txt", "North is up".getBytes("UTF-8"));
		StandInServer.upload(ana, projectId, drawings, "levels.txt", "0.00 at the door".getBytes("UTF-8"));
		ProgressActivity feed = feed("ana@example.com");
		ProgressTest.tapLink(ProgressTest.rows(feed), "Order rebar");
		ProjectDashBoard project = Screens.next(ProjectDashBoard.class);
		Screens.settle();
		View details = project.findViewById(R.id.frag_center);
		// The date field shows the end date, day(2); the start picker shows day(0) because the
		// start is min(2, 0).
		assertEquals(TodosTest.day(2), ((android.widget.EditText) details.findViewById(R.id.date)).getText().toString());
		details.findViewById(R.id.rlStartDate).performClick();
		Screens.settle();
		android.widget.DatePicker start = ((android.app.DatePickerDialog) Screens.dialog()).getDatePicker();
		// DatePicker months run from 0, hence the +1 when rebuilding the dd/MM/yyyy text.
		assertEquals(TodosTest.day(0), String.format("%02d/%02d/%d", start.getDayOfMonth(), start.getMonth() + 1, start.getYear()));
		Screens.dialog().dismiss();
		((android.widget.EditText) details.findViewById(R.id.name)).setText("Order rebar, 12 mm");
		// Saving swaps the center pane back to the to-do list and keeps the to-do in the general
		// activity.
		menu(project, R.id.option_action_save);
		assertTrue(pane(project, R.id.frag_center) instanceof ListTodosFragment);
		assertTrue(center(project).contains("No category 1"));
		tap(project, "No category");
		assertTrue(center(project).contains("Order rebar, 12 mm"));
		assertEquals(general(), activityOf("Order rebar, 12 mm"));

		section(project, R.id.btnFiles);
		tap(project, "Drawings");
		// The long press starts selection on "site plan.txt" and the tap then adds "levels.txt";
		// the action mode's task item opens NewTodoFragment in the right pane with both files
		// attached.
		row(project, "site plan.txt").performLongClick();
		tap(project, "levels.txt");
		Screens.actionMode(project).performIdentifierAction(R.id.option_task, 0);
		Screens.settle();
		assertTrue(pane(project, R.id.frag_right) instanceof com.ap4.mm.tablet.NewTodoFragment);
		String form = Screens.texts(project.findViewById(R.id.frag_right));
		assertTrue(form.contains("site plan.txt") && form.contains("levels.txt"));
		((android.widget.EditText) project.findViewById(R.id.frag_right).findViewById(R.id.name)).setText("Check the drawings");
		menu(project, R.id.option_action_save);
		// Saving closes the right pane; the server's open to-dos then hold the new to-do with both
		// file names.
		assertEquals(null, pane(project, R.id.frag_right));
		org.json.JSONArray open = new org.json.JSONArray(api("GET", "activities/to-dos/open/", null));
		String made = open.toString();
		assertTrue(made.contains("Check the drawings") && made.contains("site plan.txt") && made.contains("levels.txt"));
		section(project, R.id.btnTodos);
		tap(project, "No category");
		assertTrue(center(project).contains("Check the drawings"));
	}

	/** The id of the activity that the stand-in holds an open to-do in. */
	String activityOf(String todo) throws Exception {
		// Returns the activity id of the first open to-do whose name matches exactly, and fails
		// with the name when none does.
		org.json.JSONArray open = new org.json.JSONArray(api("GET", "activities/to-dos/open/", null));
		for (int i = 0; i < open.length(); i++)
			if (open.getJSONObject(i).getString("name").equals(todo))
				return open.getJSONObject(i).getJSONObject("activity").getString("activityId");
		throw new AssertionError(todo);
	}

	/** Chooses an item of the screen's options menu and waits for what it loads. */
	static void menu(ProjectDashBoard project, int item) throws Exception {
		// Clicks the item through Robolectric's activity shadow, as the options menu would.
		org.robolectric.Shadows.shadowOf(project).clickMenuItem(item);
		Screens.settle();
	}

	/** What the center pane shows, on one line. */
	static String center(ProjectDashBoard project) {
		// Joins the pane's lines with spaces, so "No category\n1\nFraming\n2" becomes "No category
		// 1 Framing 2".
		return Screens.texts(project.findViewById(R.id.frag_center)).trim().replace('\n', ' ');
	}

	/** Taps the row of the center pane's list that shows a text, and waits for what it loads. */
	static void tap(ProjectDashBoard project, String text) throws Exception {
		row(project, text).performClick();
		Screens.settle();
	}

	/** The row of the center pane's list that shows a text. */
	static View row(ProjectDashBoard project, String text) {
		// Only the list's current child views are searched, and a substring match is enough, so
		// the first row that contains text is returned.
		ViewGroup rows = project.findViewById(R.id.frag_center).findViewById(android.R.id.list);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (Screens.texts(rows.getChildAt(i)).contains(text))
				return rows.getChildAt(i);
		throw new AssertionError("no row shows " + text);
	}
}
