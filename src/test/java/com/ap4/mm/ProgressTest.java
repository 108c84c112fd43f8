package com.ap4.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ap4.mm.model.User;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The progress feed: from the dashboard's Progress cell and in a project, its filters and links. */
@RunWith(RobolectricTestRunner.class)
public class ProgressTest {

	private final AP4Mobile app = AP4Mobile.getInstance();
	private User ana, bruno;
	private String first, harbour;

	@Before
	public void signUp() throws Exception {
		StandInServer.restart();
		ana = StandInServer.signUp("ana@example.com", "secret1");
		// Creation order puts First project at index 0 and Harbour wall at index 1 of the list
		// read next.
		StandInServer.call("POST", "projects/en-GB/" + ana.getToken(), "{\"projectName\":\"Harbour wall\"}");
		org.json.JSONArray projects = new JSONObject(StandInServer.call("GET", "users/projects/" + ana.getToken(), null)).getJSONArray("projects");
		first = projects.getJSONObject(0).getString("id");
		harbour = projects.getJSONObject(1).getString("id");
		api(ana, first, "POST", "users/en-GB/", "{\"name\":\"Bruno Costa\",\"mail\":\"bruno@example.com\",\"companyID\":\"" + ana.getCompanyId() + "\"}");
		bruno = StandInServer.signUp("bruno@example.com", "secret2", "Bruno Costa", "");
	}

	@After
	public void stopServer() throws Exception {
		Screens.close();
		StandInServer.stop();
	}

	/**
	 * The token is appended last, so path must end with a slash.
	 */
	static String api(User user, String project, String method, String path, String json) throws Exception {
		return StandInServer.call(method, "projects/" + project + "/" + path + user.getToken(), json);
	}

	/** Adds a to-do to a project's general activity as a user; its id. */
	static String todo(User user, String project, String name) throws Exception {
		// To-dos are posted under an activity, so the project's general activity id is fetched
		// first; the returned id is the new to-do's.
		String general = new JSONObject(api(user, project, "GET", "activities/general/", null)).getString("activityId");
		return new JSONObject(api(user, project, "POST", "activities/" + general + "/to-dos/", "{\"name\":\"" + name + "\"}")).getString("id");
	}

	static ProgressActivity openFeed() throws Exception {
		// Cell index 2 of the dashboard is Progress.
		ProgressActivity feed = Screens.cell(Screens.dashboard("ana@example.com", "secret1"), 2, ProgressActivity.class);
		Screens.settle();
		return feed;
	}

	static RecyclerView rows(android.app.Activity screen) {
		return (RecyclerView) Screens.first(screen.getWindow().getDecorView(), RecyclerView.class);
	}

	/** Scrolls the feed to its last row and lets it come to rest there, as a user's fling does. */
	static void scrollToEnd(RecyclerView list) throws Exception {
		// Positions run from 0, so the last row is count minus one.
		list.scrollToPosition(list.getAdapter().getItemCount() - 1);
		Screens.settle();
		// setScrollState is private. Passing through DRAGGING to IDLE makes the list's scroll
		// listeners see a scroll come to rest at the end, which scrollToPosition alone does not
		// do.
		java.lang.reflect.Method state = RecyclerView.class.getDeclaredMethod("setScrollState", int.class);
		state.setAccessible(true);
		state.invoke(list, RecyclerView.SCROLL_STATE_DRAGGING);
		state.invoke(list, RecyclerView.SCROLL_STATE_IDLE);
		Screens.settle();
	}

	/** Scrolls the feed until a row shows a link that reads as given, and taps the link. */
	static void tapLink(RecyclerView list, String label) throws Exception {
		// Only rows that have been laid out exist as views, so each position is scrolled into view
		// before searching.
		for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
			list.scrollToPosition(position);
			Screens.settle();
			if (tapLink((View) list, label))
				return;
		}
		throw new AssertionError("no link reads " + label);
	}

	static boolean tapLink(View root, String label) throws Exception {
		// A breadth-first walk over the whole view tree, starting at root.
		java.util.Deque<View> left = new java.util.ArrayDeque<>(java.util.Collections.singleton(root));
		while (!left.isEmpty()) {
			View v = left.poll();
			if (v instanceof TextView && ((TextView) v).getText() instanceof Spanned) {
				Spanned text = (Spanned) ((TextView) v).getText();
				for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class))
					if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().trim().equals(label)) {
						span.onClick(v);
						Screens.settle();
						return true;
					}
			}
			if (v instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
					left.add(((ViewGroup) v).getChildAt(i));
		}
		return false;
	}

	@Test
	public void feedShowsDatedRowsPerProjectPagesToTheEndAndRefreshes() throws Exception {
		// 24 to-dos in Harbour wall plus Bruno's one make 25 rows. The first page ends before the
		// oldest, Pour bay 1.
		for (int i = 1; i <= 24; i++)
			todo(ana, harbour, "Pour bay " + i);
		todo(bruno, first, "Order rebar");
		ProgressActivity feed = openFeed();
		String texts = Screens.texts(rows(feed));
		// Today's day of the month appears as the rows' date.
		assertTrue(texts.contains(new java.text.SimpleDateFormat("dd").format(new java.util.Date())));
		assertTrue(texts.contains("First project") && texts.contains("Order rebar") && texts.contains("Bruno Costa"));
		assertTrue(texts.contains("Harbour wall") && texts.contains("Pour bay 24"));
		// The trailing newline keeps "Pour bay 1" from matching Pour bay 10 to 19.
		assertFalse(texts.contains("Pour bay 1\n"));
		for (int i = 0; i < rows(feed).getChildCount(); i++)
			if (Screens.texts(rows(feed).getChildAt(i)).contains("Order rebar"))
				assertEquals(rows(feed).getWidth(), rows(feed).getChildAt(i).findViewById(R.id.textRL).getWidth());

		// The first scroll to the end loads the next page with Pour bay 1. The second reaches the
		// closing "No more progress" row.
		scrollToEnd(rows(feed));
		assertTrue(Screens.texts(rows(feed)).contains("Pour bay 1\n"));
		scrollToEnd(rows(feed));
		RecyclerView list = rows(feed);
		View end = list.getChildAt(list.getChildCount() - 1);
		assertTrue(Screens.texts(end).contains("No more progress"));

		todo(bruno, first, "Strip the formwork");
		// A pull to refresh must show the new to-do and then stop the spinner.
		Screens.pull(feed.findViewById(R.id.Progress_Swipe));
		Screens.settle();
		assertTrue(Screens.texts(rows(feed)).contains("Strip the formwork"));
		assertFalse(((android.support.v4.widget.SwipeRefreshLayout) feed.findViewById(R.id.Progress_Swipe)).isRefreshing());
	}

	/** The rows of the feed that show a text, as the user reads them. */
	static String shown(android.app.Activity screen) {
		// The text of every laid-out row of the screen's list.
		return Screens.texts(rows(screen));
	}

	static void menu(android.app.Activity screen, int item) throws Exception {
		Screens.menu(screen).performIdentifierAction(item, 0);
		Screens.settle();
	}

	static void pull(android.app.Activity screen) throws Exception {
		Screens.pull(screen.findViewById(R.id.Progress_Swipe));
		Screens.settle();
	}

	@Test
	public void filtersByUserModuleProjectAndUserLinkSetTheirSubtitles() throws Exception {
		todo(ana, first, "Pour the footing");
		todo(bruno, first, "Order rebar");
		api(bruno, first, "POST", "discussions/", "{\"name\":\"Crane schedule\"}");
		StandInServer.upload(ana, first, "site plan.txt", "North is up".getBytes("UTF-8"));
		todo(ana, harbour, "Survey the quay");
		ProgressActivity feed = openFeed();

		menu(feed, R.id.option_users);
		ProgressUsers users = Screens.next(ProgressUsers.class);
		// Picks Bruno's row; its result is then handed back to the feed.
		for (int i = 0; i < rows(users).getChildCount(); i++)
			if (Screens.texts(rows(users).getChildAt(i)).contains("Bruno Costa"))
				rows(users).getChildAt(i).performClick();
		Screens.result(feed, users);
		Screens.settle();
		assertTrue(shown(feed).contains("Order rebar") && shown(feed).contains("Crane schedule"));
		assertFalse(shown(feed).contains("Pour the footing") || shown(feed).contains("Survey the quay"));
		// The subtitle names Bruno across all projects.
		assertEquals(app.getString(R.string.progress_filter_user_all_projects, "Bruno Costa"), feed.getSupportActionBar().getSubtitle());

		pull(feed);
		// Ana's to-dos show again under the tasks filter, so it replaces the user filter.
		menu(feed, R.id.menuFilterTasks);
		assertEquals(app.getString(R.string.progress_filtered_tasks), feed.getSupportActionBar().getTitle());
		assertTrue(shown(feed).contains("Pour the footing") && shown(feed).contains("Survey the quay"));
		assertFalse(shown(feed).contains("site plan.txt") || shown(feed).contains("Crane schedule"));
		menu(feed, R.id.menuFilterPhotos);
		// Nothing has a photo, so the photos filter shows the empty text.
		assertTrue(Screens.texts(feed).contains(app.getString(R.string.no_progress_show)));

		pull(feed);
		for (int i = 0; i < rows(feed).getChildCount(); i++)
			if (Screens.texts(rows(feed).getChildAt(i)).equals("Harbour wall\n"))
				rows(feed).getChildAt(i).findViewById(R.id.projectRL).performClick();
		Screens.settle();
		assertTrue(shown(feed).contains("Survey the quay"));
		assertFalse(shown(feed).contains("Order rebar"));
		assertEquals(app.getString(R.string.progress_filter_project, "Harbour wall"), feed.getSupportActionBar().getSubtitle());

		pull(feed);
		// Tapping an author's name in a row filters the feed by that user.
		tapLink(rows(feed), "Bruno Costa");
		assertFalse(shown(feed).contains("Pour the footing"));
		assertEquals(app.getString(R.string.progress_filter_user_all_projects, "Bruno Costa"), feed.getSupportActionBar().getSubtitle());
	}

	@Test
	public void projectFeedShowsOnlyThatProject() throws Exception {
		todo(bruno, first, "Order rebar");
		todo(ana, harbour, "Survey the quay");
		ProgressActivity feed = openFeed();
		menu(feed, R.id.menuFilterPhotos);
		// The photos filter was set on the dashboard feed; the project's feed must still list
		// Bruno's to-do.
		feed.finish();
		ProjectMainActivity project = ProjectTest.open("First project");
		// Row 3 of the project drawer is progress.
		ProjectTest.drawer(project, 3);
		Screens.settle();
		assertTrue(shown(project).contains("Order rebar"));
		assertFalse(shown(project).contains("Survey the quay"));
		assertEquals(app.getString(R.string.progress_filter_project, "First project"), project.getSupportActionBar().getSubtitle());
	}

	@Test
	public void linksOpenTheirObjectsInTheirProject() throws Exception {
		String general = new JSONObject(api(bruno, first, "GET", "activities/general/", null)).getString("activityId");
		// some progress, as TodosTest.todo explains
		api(bruno, first, "POST", "activities/" + general + "/to-dos/", "{\"name\":\"Order rebar\",\"progress\":30}");
		StandInServer.upload(ana, first, "site plan.txt", "North is up".getBytes("UTF-8"));
		StandInServer.uploadPhoto(ana, first, "crane.png", DiscussionsTest.png(0xff3366cc));
		String crane = new JSONObject(api(bruno, first, "POST", "discussions/", "{\"name\":\"Crane schedule\"}")).getString("discussionId");
		api(bruno, first, "POST", "discussions/" + crane + "/comments/", "{\"name\":\"Monday 8am?\"}");
		// Opening Harbour wall makes it the app's current project, so the to-do link must switch
		// back to First project.
		ProjectTest.open("Harbour wall");
		Screens.settle(); // its cards answer before the screen goes
		Screens.close();
		ProgressActivity feed = openFeed();

		tapLink(rows(feed), "Crane schedule");
		ListDiscussionCommentsActivity discussion = Screens.next(ListDiscussionCommentsActivity.class);
		Screens.settle();
		assertTrue(Screens.texts(discussion).contains("Monday 8am?"));
		discussion.finish();

		tapLink(rows(feed), "Order rebar");
		TodoDetailsActivity todo = Screens.next(TodoDetailsActivity.class);
		assertEquals("Order rebar", ((android.widget.EditText) todo.findViewById(R.id.name)).getText().toString());
		Screens.settle();
		// Following the link has made First project the current project again.
		assertEquals(first, app.getProjectInfo().getId());
		todo.finish();

		tapLink(rows(feed), "site plan.txt");
		ObjectDetailsActivity file = Screens.next(ObjectDetailsActivity.class);
		Screens.settle();
		// A file opens its details with isFile true; the photo below opens with it false.
		assertTrue(file.getIntent().getBooleanExtra("isFile", false));
		assertTrue(Screens.texts(file).contains("site plan.txt"));
		file.finish();

		tapLink(rows(feed), "crane.png");
		ObjectDetailsActivity photo = Screens.next(ObjectDetailsActivity.class);
		Screens.settle();
		assertFalse(photo.getIntent().getBooleanExtra("isFile", true));
		assertTrue(Screens.texts(photo).contains("crane.png"));
		photo.finish();

	}

	@Test
	public void feedErrorShowsTheMessageAndLeavesTheScreenUsable() throws Exception {
		todo(bruno, first, "Order rebar");
		ProgressActivity feed = openFeed();
		// With the server stopped, the next pull fails.
		StandInServer.stop();
		pull(feed);
		assertEquals(app.getString(R.string.exception_disconnected), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// The failure is shown only as a toast, with no dialog.
		assertNull(Screens.dialog());
		assertFalse(((android.support.v4.widget.SwipeRefreshLayout) feed.findViewById(R.id.Progress_Swipe)).isRefreshing());
		// The list still scrolls, and the spinner has stopped.
		assertTrue(rows(feed).getLayoutManager().canScrollVertically());
	}
}
