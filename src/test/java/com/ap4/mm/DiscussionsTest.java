/*
 * Exercises a project's discussions and their comments through ProjectMainActivity and
 * ListDiscussionCommentsActivity. Each test restarts StandInServer with an owner and a second user
 * of the same company, seeds discussions, comments and uploads through the server's REST paths as
 * either user, then drives the screens and checks both what they show and what the server holds
 * afterwards. The static helpers open the list, answer dialogs and find rows, and other tests
 * reuse them.
 */
package com.ap4.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.ap4.mm.model.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A project's discussions (drawer row "discussions") and their comments. */
@RunWith(RobolectricTestRunner.class)
public class DiscussionsTest {

	private final AP4Mobile app = AP4Mobile.getInstance();
	private User ana;
	private User bruno;
	/**
	 * Id of the owner's first project; api puts every request under it.
	 */
	private String projectId;

	@Before
	public void signUp() throws Exception {
		StandInServer.restart();
		ana = StandInServer.signUp("ana@example.com", "secret1");
		projectId = StandInServer.firstProject(ana);
		// Adds the second user to the owner's company through the project's users path before that
		// user signs up; that user's own token later posts discussions and comments.
		api(ana, "POST", "users/en-GB/", "{\"name\":\"Bruno Costa\",\"mail\":\"bruno@example.com\",\"companyID\":\"" + ana.getCompanyId() + "\"}");
		bruno = StandInServer.signUp("bruno@example.com", "secret2", "Bruno Costa", "");
	}

	@After
	public void stopServer() throws Exception {
		Screens.close();
		StandInServer.stop();
	}

	String api(User user, String method, String path, String json) throws Exception {
		// path must end with a slash, as the token follows it directly: api(ana, "GET",
		// "discussions/", null) asks for projects/<projectId>/discussions/<token>.
		return StandInServer.call(method, "projects/" + projectId + "/" + path + user.getToken(), json);
	}

	/** Starts a discussion at the stand-in as a user; its id. */
	String discussion(User user, String title) throws Exception {
		// The server's reply to a new discussion carries its id in discussionId.
		return new JSONObject(api(user, "POST", "discussions/", "{\"name\":\"" + title + "\"}")).getString("discussionId");
	}

	/** Signs in as Ana, opens the first project and its drawer row "discussions". */
	static ProjectMainActivity openDiscussions() throws Exception {
		ProjectMainActivity project = ProjectTest.open("First project");
		// Drawer row 7 is the discussions list; settle lets it load before the test reads it.
		ProjectTest.drawer(project, 7);
		Screens.settle();
		return project;
	}

	/** Presses OK on the dialog on screen after typing a text in its field, if one is given. */
	static String ok(String text) throws Exception {
		// A null text leaves the field as it is, for dialogs that need only OK.
		if (text != null)
			((EditText) Screens.dialog().findViewById(R.id.editText1)).setText(text);
		// Clearing toasts first makes the return value the toast of this OK, or null.
		ShadowToast.reset();
		Screens.button(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.settle();
		return ShadowToast.getTextOfLatestToast();
	}

	/** Chooses an entry of the list dialog on screen by its text. */
	static void pick(String entry) throws Exception {
		ListView items = ((AlertDialog) Screens.dialog()).getListView();
		// Every entry whose text equals the given one is clicked, with a row view built by the
		// adapter; when none matches, nothing is clicked.
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (items.getAdapter().getItem(i).toString().equals(entry))
				items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
		Screens.settle();
	}

	@Test
	public void listShowsEachDiscussionWithAuthorDateTitleAndCommentCount() throws Exception {
		String crane = discussion(ana, "Crane schedule");
		api(bruno, "POST", "discussions/" + crane + "/comments/", "{\"name\":\"Monday 8am\"}");
		api(ana, "POST", "discussions/" + crane + "/comments/", "{\"name\":\"Fine\"}");
		discussion(bruno, "Site access");
		ProjectMainActivity project = openDiscussions();
		View row = TodosTest.row(project, "Crane schedule");
		// The first discussion the server lists; its lastEdited text must appear as it is in the
		// Crane schedule row.
		JSONObject held = new JSONArray(api(ana, "GET", "discussions/", null)).getJSONObject(0);
		String texts = Screens.texts(row);
		// The row shows the author's name and the comment count followed by the
		// comments_discussion text.
		assertTrue(texts.contains("Ana") && texts.contains("2 " + app.getString(R.string.comments_discussion)));
		assertTrue(texts.contains(held.getString("lastEdited")));
		assertTrue(Screens.texts(TodosTest.row(project, "Site access")).contains("Bruno"));

		discussion(bruno, "Safety walk");
		// A discussion added after the list loaded shows only after pull-to-refresh on
		// discussion_Swipe.
		Screens.pull(project.findViewById(R.id.discussion_Swipe));
		Screens.settle();
		assertTrue(TodosTest.shown(project).contains("Safety walk"));
	}

	@Test
	public void noDiscussionsShowsTheEmptyText() throws Exception {
		ProjectMainActivity project = openDiscussions();
		assertTrue(Screens.texts(project).contains(app.getString(R.string.no_discussions)));
	}

	@Test
	public void searchFiltersByTitle() throws Exception {
		discussion(ana, "Crane schedule");
		discussion(bruno, "Crane permit");
		discussion(bruno, "Site access");
		ProjectMainActivity project = openDiscussions();
		TodosTest.choose(project, R.id.option_search_discussions);
		EditText search = Screens.first(project.findViewById(R.id.search_view), EditText.class);
		// The lower-case query still finds both titles starting with Crane and drops the other
		// one.
		search.setText("crane");
		Screens.settle();
		String texts = TodosTest.shown(project);
		assertTrue(texts.contains("Crane schedule") && texts.contains("Crane permit"));
		assertFalse(texts.contains("Site access"));
		search.setText("tunnel");
		Screens.settle();
		// A query with no match shows no_results_discussions filled in with that query.
		assertTrue(Screens.texts(project).contains(app.getString(R.string.no_results_discussions, "tunnel")));
	}

	@Test
	public void addedDiscussionsComeFirstAndOpenFromTheSnackbar() throws Exception {
		discussion(bruno, "Site access");
		ProjectMainActivity project = openDiscussions();
		project.findViewById(R.id.fab_main).performClick();
		// An empty title is refused with valid_title_discussion, and nothing is added for it.
		assertEquals(app.getString(R.string.valid_title_discussion), ok(""));
		project.findViewById(R.id.fab_main).performClick();
		ok("Crane schedule");
		project.findViewById(R.id.fab_main).performClick();
		ok("Safety walk");
		ViewGroup rows = project.findViewById(R.id.content_frame).findViewById(android.R.id.list);
		// The newest addition is the list's first child.
		assertTrue(Screens.texts(rows.getChildAt(0)).contains("Safety walk"));
		assertTrue(Screens.texts(project).contains(app.getString(R.string.discussions_added)));
		String held = api(ana, "GET", "discussions/", null);
		assertTrue(held.contains("Crane schedule") && held.contains("Safety walk"));
		// Three discussions: the seeded one and the two added.
		assertEquals(3, new JSONArray(held).length());

		// The snackbar's action opens the comments of the discussion added last, passing its name
		// as discussionName.
		project.findViewById(R.id.snackbar_action).performClick();
		ListDiscussionCommentsActivity opened = Screens.next(ListDiscussionCommentsActivity.class);
		assertEquals("Safety walk", opened.getIntent().getStringExtra("discussionName"));
	}

	@Test
	public void dashboardAddsADiscussion() throws Exception {
		ProjectMainActivity project = ProjectTest.open("First project");
		Screens.settle();
		// The dashboard's fab menu entry add_discussion opens a title dialog without going to the
		// list first.
		TodosTest.fab(project, R.string.add_discussion);
		Screens.settle();
		ok("Crane schedule");
		assertTrue(TodosTest.shown(project).contains("Crane schedule"));
		assertTrue(api(ana, "GET", "discussions/", null).contains("Crane schedule"));
	}

	@Test
	public void authorRenamesAndDeletesOwnDiscussionsOnly() throws Exception {
		discussion(ana, "Crane schedule");
		discussion(ana, "Safety walk");
		discussion(bruno, "Site access");
		ProjectMainActivity project = openDiscussions();
		// A long click on an own discussion offers rename and delete; delete takes effect on the
		// pick, with no further dialog.
		TodosTest.row(project, "Crane schedule").performLongClick();
		pick(app.getString(R.string.rename));
		ok("Crane plan");
		assertTrue(TodosTest.shown(project).contains("Crane plan"));
		TodosTest.row(project, "Safety walk").performLongClick();
		pick(app.getString(R.string.delete));
		assertFalse(TodosTest.shown(project).contains("Safety walk"));
		String held = api(ana, "GET", "discussions/", null);
		assertTrue(held.contains("Crane plan") && !held.contains("Safety walk"));

		TodosTest.row(project, "Site access").performLongClick();
		// Running the main looper gives any dialog the chance to show; a long click on another
		// user's discussion opens none.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(Screens.dialog());
	}

	/** Opens a discussion from its row in the discussions list. */
	static ListDiscussionCommentsActivity openDiscussion(ProjectMainActivity project, String title) throws Exception {
		// Screens.next returns the activity the click started, and settle lets its comments load.
		TodosTest.row(project, title).performClick();
		ListDiscussionCommentsActivity comments = Screens.next(ListDiscussionCommentsActivity.class);
		Screens.settle();
		return comments;
	}

	/** The comment rows of the discussion on screen. */
	static android.support.v7.widget.RecyclerView rows(ListDiscussionCommentsActivity comments) {
		// The comments sit in a RecyclerView under android.R.id.list.
		return comments.findViewById(android.R.id.list);
	}

	static View comment(ListDiscussionCommentsActivity comments, String text) {
		// Only rows laid out now are searched, and the first whose texts contain the text wins, so
		// "Fine" would also match a "Fine by me" row placed above it.
		ViewGroup rows = rows(comments);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (Screens.texts(rows.getChildAt(i)).contains(text))
				return rows.getChildAt(i);
		throw new AssertionError("no comment shows " + text);
	}

	@Test
	public void discussionShowsItsCommentsOwnOnesOnTheRight() throws Exception {
		String crane = discussion(ana, "Crane schedule");
		api(bruno, "POST", "discussions/" + crane + "/comments/", "{\"name\":\"Monday 8am?\"}");
		// The markup is rendered, not printed, so the row reads Fine by me.
		api(ana, "POST", "discussions/" + crane + "/comments/", "{\"name\":\"<b>Fine</b> by me\"}");
		discussion(bruno, "Site access");
		ProjectMainActivity project = openDiscussions();
		ListDiscussionCommentsActivity comments = openDiscussion(project, "Crane schedule");
		assertEquals("Crane schedule", comments.getSupportActionBar().getTitle());
		View theirs = comment(comments, "Monday 8am?");
		View mine = comment(comments, "Fine by me");
		assertTrue(Screens.texts(theirs).contains("Bruno"));
		// View type 0 holds another user's comment and 1 holds one's own.
		assertEquals(0, rows(comments).getChildViewHolder(theirs).getItemViewType());
		assertEquals(1, rows(comments).getChildViewHolder(mine).getItemViewType());

		ProjectTest.back(project);
		Screens.settle();
		// Back on the project dashboard, the discussion card lists discussions too; clicking the
		// one with no comments shows no_comments.
		View card = project.findViewById(R.id.discussion_card);
		ViewGroup cardRows = card.findViewById(R.id.listcard);
		for (int i = 0; i < cardRows.getChildCount(); i++)
			if (Screens.texts(cardRows.getChildAt(i)).contains("Site access"))
				cardRows.getChildAt(i).performClick();
		ListDiscussionCommentsActivity empty = Screens.next(ListDiscussionCommentsActivity.class);
		Screens.settle();
		assertTrue(Screens.texts(empty).contains(app.getString(R.string.no_comments)));
	}

	@Test
	public void commentOfAnotherUserShowsWithinThePollingPeriodAtTheEnd() throws Exception {
		String crane = discussion(ana, "Crane schedule");
		// Fifteen comments exist before the screen opens, so the sixteenth, posted afterwards, can
		// only arrive by polling.
		for (int i = 1; i <= 15; i++)
			api(bruno, "POST", "discussions/" + crane + "/comments/", "{\"name\":\"Note " + i + "\"}");
		ProjectMainActivity project = openDiscussions();
		ListDiscussionCommentsActivity comments = openDiscussion(project, "Crane schedule");
		api(bruno, "POST", "discussions/" + crane + "/comments/", "{\"name\":\"Crane arrives at noon\"}");
		android.support.v7.widget.LinearLayoutManager layout =
				(android.support.v7.widget.LinearLayoutManager) rows(comments).getLayoutManager();
		// waitFor retries until the adapter holds 16 items; the second wait, for the list to
		// scroll until index 15, the last, is visible, is checked on the next line.
		assertTrue(Screens.waitFor(() -> rows(comments).getAdapter().getItemCount() == 16));
		Screens.waitFor(() -> layout.findLastVisibleItemPosition() == 15);
		assertEquals(15, layout.findLastVisibleItemPosition());
		assertTrue(Screens.texts(rows(comments)).contains("Crane arrives at noon"));
	}

	@Test
	public void addedCommentIsPostedAndShownAtTheEnd() throws Exception {
		String crane = discussion(ana, "Crane schedule");
		api(bruno, "POST", "discussions/" + crane + "/comments/", "{\"name\":\"Monday 8am?\"}");
		ProjectMainActivity project = openDiscussions();
		ListDiscussionCommentsActivity comments = openDiscussion(project, "Crane schedule");
		EditText box = comments.findViewById(R.id.cmt_txtComment);
		// Sending with an empty box only toasts insert_comment.
		comments.findViewById(R.id.cmt_btn_send).performClick();
		assertEquals(app.getString(R.string.insert_comment), ShadowToast.getTextOfLatestToast());
		for (String text : new String[] {"Fine by me", "Bring the permit"}) {
			box.setText(text);
			comments.findViewById(R.id.cmt_btn_send).performClick();
			Screens.settle();
			// Each successful send empties the box.
			assertEquals("", box.getText().toString());
		}
		ViewGroup rows = rows(comments);
		assertTrue(Screens.texts(rows.getChildAt(rows.getChildCount() - 1)).contains("Bring the permit"));
		JSONArray held = new JSONArray(api(ana, "GET", "discussions/" + crane + "/comments/", null));
		assertEquals(3, held.length());
		// The server returns each comment's text in its comment field, and index 2 holds the last
		// one sent.
		assertEquals("Bring the permit", held.getJSONObject(2).getString("comment"));
	}

	@Test
	public void ownCommentsAreEditedAndDeletedThroughTheirMenu() throws Exception {
		String crane = discussion(ana, "Crane schedule");
		api(bruno, "POST", "discussions/" + crane + "/comments/", "{\"name\":\"Monday 8am?\"}");
		api(ana, "POST", "discussions/" + crane + "/comments/", "{\"name\":\"Fine\"}");
		api(ana, "POST", "discussions/" + crane + "/comments/", "{\"name\":\"Bring the permit\"}");
		ProjectMainActivity project = openDiscussions();
		ListDiscussionCommentsActivity comments = openDiscussion(project, "Crane schedule");
		// Clicking the llComment area of an own comment opens the edit and delete list; delete
		// acts at once.
		comment(comments, "Fine").findViewById(R.id.llComment).performClick();
		pick(app.getString(R.string.edit));
		ok("Fine by me");
		assertTrue(Screens.texts(rows(comments)).contains("Fine by me"));
		comment(comments, "Bring the permit").findViewById(R.id.llComment).performClick();
		pick(app.getString(R.string.delete));
		assertFalse(Screens.texts(rows(comments)).contains("Bring the permit"));
		String held = api(ana, "GET", "discussions/" + crane + "/comments/", null);
		assertTrue(held.contains("Fine by me") && !held.contains("Bring the permit"));

		// Another user's comment opens no list.
		comment(comments, "Monday 8am?").findViewById(R.id.llComment).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(Screens.dialog());
	}

	/** A small PNG image, as a camera would leave one. */
	static byte[] png(int rgb) throws Exception {
		// An 8 by 8 bitmap of one colour, compressed as PNG; the thumbnail check compares the
		// served bytes with a second call using the same colour, so it relies on the same bitmap
		// always encoding the same way.
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(rgb);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Test
	public void attachedFilesShowAsThumbnailsAndDownload() throws Exception {
		String crane = discussion(ana, "Crane schedule");
		// Both uploads are attached to one comment through its files array.
		String photo = StandInServer.upload(bruno, projectId, "crane.png", png(0xff3366cc));
		String plan = StandInServer.upload(bruno, projectId, "lift plan.txt", "Lift at noon".getBytes("UTF-8"));
		api(bruno, "POST", "discussions/" + crane + "/comments/", "{\"name\":\"See attached\",\"files\":[\"" + photo + "\",\"" + plan + "\"]}");
		ProjectMainActivity project = openDiscussions();
		ListDiscussionCommentsActivity comments = openDiscussion(project, "Crane schedule");
		View row = comment(comments, "See attached");
		ViewGroup images = row.findViewById(R.id.llImagesContainer);
		// Only the image gets a thumbnail; the text file does not.
		assertEquals(1, images.getChildCount());
		// NetworkImageView keeps its URL in the private field mUrl, which is read here by
		// reflection.
		java.lang.reflect.Field url = com.android.volley.toolbox.NetworkImageView.class.getDeclaredField("mUrl");
		url.setAccessible(true);
		String thumbnail = (String) url.get(images.getChildAt(0));
		assertTrue(thumbnail.startsWith(app.getString(R.string.urlUpload)));
		java.net.HttpURLConnection image = (java.net.HttpURLConnection) new java.net.URL(thumbnail).openConnection();
		assertEquals(200, image.getResponseCode());
		// The thumbnail URL serves the uploaded PNG byte for byte.
		assertTrue(java.util.Arrays.equals(png(0xff3366cc), image.getInputStream().readAllBytes()));
		// Once measured, the image starts loading and shows its placeholder until the thumbnail is in
		Screens.settle();
		assertTrue(images.getChildAt(0).getWidth() > 0 && ((android.widget.ImageView) images.getChildAt(0)).getDrawable() != null);

		// Clicking the thumbnail and picking download queues the first DownloadManager request.
		images.getChildAt(0).performClick();
		pick(app.getString(R.string.download));
		android.app.DownloadManager downloads = (android.app.DownloadManager) app.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
		android.net.Uri first = shadowOf(shadowOf(downloads).getRequest(0)).getUri();

		// cmt_btnfiles opens the list of the comment's files; a long click on the text file and
		// picking download queues the second request.
		row.findViewById(R.id.cmt_btnfiles).performClick();
		ListDiscussionCommentFilesActivity files = Screens.next(ListDiscussionCommentFilesActivity.class);
		ViewGroup list = files.findViewById(android.R.id.list);
		assertTrue(Screens.texts(list).contains("crane.png") && Screens.texts(list).contains("lift plan.txt"));
		for (int i = 0; i < list.getChildCount(); i++)
			if (Screens.texts(list.getChildAt(i)).contains("lift plan.txt"))
				list.getChildAt(i).performLongClick();
		pick(app.getString(R.string.download));
		android.net.Uri second = shadowOf(shadowOf(downloads).getRequest(1)).getUri();
		// Both downloads go through the urlShorten address, and the second serves the text file's
		// contents.
		for (android.net.Uri address : new android.net.Uri[] {first, second})
			assertTrue(address.toString().startsWith(app.getString(R.string.urlShorten)));
		java.net.HttpURLConnection text = (java.net.HttpURLConnection) new java.net.URL(second.toString()).openConnection();
		assertEquals("Lift at noon", new String(text.getInputStream().readAllBytes(), "UTF-8"));
	}
}
