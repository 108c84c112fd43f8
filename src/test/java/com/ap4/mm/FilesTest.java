/*
 * Drives the project's files screen end to end under Robolectric, with a freshly restarted
 * StandInServer for each test. signUp registers a user and records its first project, and
 * stopServer closes the screens and stops the server. The helpers api, folder, upload and held
 * write and read the server's state directly, while openFiles, open, select, act and chooseFolder
 * press the app's own views. Each test seeds data through the API, acts through the screens, then
 * checks both what is shown and what the server holds. Uploads are run by hand through runService,
 * and fromBox drives the receiver path into NewTodoActivity.
 */
package com.ap4.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.ap4.mm.model.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A project's files (drawer row "files"): folders, their files, search, uploads and the files' details. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

	/**
	 * Passed as the parent id of folders that the files screen lists at its top level; held(ROOT)
	 * reads those back, and folders the app adds at the top level show up there too.
	 */
	static final String ROOT = "00000000-0000-0000-0000-000000000000";
	/**
	 * The application singleton, used to read string resources and to reach the shadows of system
	 * services.
	 */
	private final AP4Mobile app = AP4Mobile.getInstance();
	/**
	 * Set anew by signUp before each test; its token ends every path built by api, and its ids
	 * fill share and user bodies.
	 */
	private User ana;
	private String projectId;

	@Before
	public void signUp() throws Exception {
		// The restart comes first so that signUp and firstProject run against a server holding
		// nothing from an earlier test.
		StandInServer.restart();
		ana = StandInServer.signUp("ana@example.com", "secret1");
		projectId = StandInServer.firstProject(ana);
	}

	@After
	public void stopServer() throws Exception {
		// Screens are closed before the server stops, undoing signUp's steps in reverse.
		Screens.close();
		StandInServer.stop();
	}

	String api(String method, String path, String json) throws Exception {
		// The token is appended straight after path, so every path passed in must end with "/":
		// api("GET", "folders/abc/", null) calls "projects/<projectId>/folders/abc/<token>".
		return StandInServer.call(method, "projects/" + projectId + "/" + path + ana.getToken(), json);
	}

	/** Makes a folder at the stand-in; its id. */
	String folder(String parent, String name) throws Exception {
		// The body carries an empty desc and the given parent id; only the "id" field of the reply
		// is kept and returned.
		return new JSONObject(api("POST", "folders/", "{\"name\":\"" + name + "\",\"desc\":\"\",\"parentFolderId\":\"" + parent + "\"}")).getString("id");
	}

	String upload(String folder, String name, String text) throws Exception {
		// The text is encoded as UTF-8; the returned value is used by the tests as the file's id,
		// as in "files/" + plan + "/".
		return StandInServer.upload(ana, projectId, folder, name, text.getBytes("UTF-8"));
	}

	/** The names of what the stand-in holds in a folder: its sub-folders, then its files. */
	String held(String folder) throws Exception {
		// Tests compare the whole string, so the order matters: sub-folders first, then files,
		// each followed by a newline. A folder with only levels.txt gives "levels.txt\n", and an
		// empty folder gives "".
		StringBuilder sb = new StringBuilder();
		JSONArray subs = new JSONArray(api("GET", "folders/" + folder + "/", null));
		for (int i = 0; i < subs.length(); i++)
			sb.append(subs.getJSONObject(i).getString("name")).append('\n');
		JSONArray files = new JSONArray(api("GET", "folders/" + folder + "/files/", null));
		for (int i = 0; i < files.length(); i++)
			sb.append(files.getJSONObject(i).getString("name")).append('\n');
		return sb.toString();
	}

	static ProjectMainActivity openFiles() throws Exception {
		ProjectMainActivity project = ProjectTest.open("First project");
		// Drawer row 5 opens the files list; settling afterwards lets its load finish before
		// callers look for rows.
		ProjectTest.drawer(project, 5);
		Screens.settle();
		return project;
	}

	static void open(ProjectMainActivity project, String row) throws Exception {
		// The row is found by its shown text. A click on a folder row goes down into it, and a
		// click on a file row opens ObjectDetailsActivity.
		TodosTest.row(project, row).performClick();
		Screens.settle();
	}

	@Test
	public void rootFoldersAreListedAndNewOnesAdded() throws Exception {
		String docs = folder(ROOT, "Drawings");
		folder(ROOT, "Contracts");
		// Sharing Drawings before openFiles means its row loads with the shared icon, while
		// Contracts, never shared, keeps the plain one.
		StandInServer.call("POST", "projects/" + projectId + "/folders/" + docs + "/share/" + ana.getToken(), "{\"usersShare\":[\"" + ana.getUserId() + "\"],\"usersUnshare\":[]}");
		ProjectMainActivity project = openFiles();
		ImageView shared = TodosTest.row(project, "Drawings").findViewById(R.id.icon_listfiles);
		ImageView plain = TodosTest.row(project, "Contracts").findViewById(R.id.icon_listfiles);
		assertEquals(R.drawable.shared_folder, shadowOf(shared.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.folder, shadowOf(plain.getDrawable()).getCreatedFromResId());

		project.findViewById(R.id.fab_main).performClick();
		// An empty name is refused: ok("") returns the dialog's message, which must be the
		// add_folder_name prompt.
		assertEquals(app.getString(R.string.add_folder_name), DiscussionsTest.ok(""));
		project.findViewById(R.id.fab_main).performClick();
		DiscussionsTest.ok("Permits");
		assertTrue(Screens.texts(project).contains(app.getString(R.string.folder_added)));
		project.findViewById(R.id.fab_main).performClick();
		// Adding a second folder named Permits is refused with folder_exists, and the first one
		// stays listed.
		assertEquals(app.getString(R.string.folder_exists), DiscussionsTest.ok("Permits"));
		assertTrue(TodosTest.shown(project).contains("Permits"));

		open(project, "Drawings");
		// Inside a folder the main button opens a menu rather than the name dialog, so new_folder
		// is picked from it.
		TodosTest.fab(project, R.string.new_folder);
		DiscussionsTest.ok("Sections");
		assertTrue(TodosTest.shown(project).contains("Sections"));
		// The new folder lands under Drawings on the server, while Permits, added from the top
		// level, sits under ROOT.
		assertTrue(held(docs).contains("Sections"));
		assertTrue(held(ROOT).contains("Permits"));
	}

	/** The project is left while a pulled reload is on its way: its reply finds the folders gone. */
	@Test
	public void leavingDuringAReloadGoesBackToTheDashboard() throws Exception {
		folder(ROOT, "Drawings");
		ProjectMainActivity project = openFiles();
		// The pull starts a reload but nothing settles it, so its reply is still pending when the
		// project is left.
		Screens.pull(project.findViewById(R.id.Folders_Swipe));
		// Screens.leave must return true even though the late reply finds the folder list gone.
		assertTrue(Screens.leave(project));
	}

	@Test
	public void folderShowsItsContentPathAndGoesBackUp() throws Exception {
		String drawings = folder(ROOT, "Drawings");
		String sections = folder(drawings, "Sections");
		upload(drawings, "site plan.txt", "North is up");
		upload(drawings, "levels.txt", "0.00 at the door");
		ProjectMainActivity project = openFiles();
		open(project, "Drawings");
		String texts = TodosTest.shown(project);
		assertTrue(texts.contains("Sections") && texts.contains("site plan.txt") && texts.contains("levels.txt"));
		// The path line starts with the root_files label and adds " > " and a name for each level,
		// for example "<root_files> > Drawings" here and "<root_files> > Drawings > Sections" one
		// level down.
		assertTrue(texts.contains(app.getString(R.string.root_files) + " > Drawings"));
		open(project, "Sections");
		assertTrue(TodosTest.shown(project).contains(app.getString(R.string.root_files) + " > Drawings > Sections"));
		// Sections holds nothing, so the file_empty text is shown in place of rows.
		assertTrue(Screens.texts(project).contains(app.getString(R.string.file_empty)));

		// Each btnBack goes up one level: from Sections to Drawings, whose files show again.
		project.findViewById(R.id.btnBack).performClick();
		Screens.settle();
		assertTrue(TodosTest.shown(project).contains("levels.txt"));
		project.findViewById(R.id.btnBack).performClick();
		Screens.settle();
		// Back from a top-level folder swaps content_frame back to ListFoldersFragment instead of
		// leaving the screen.
		assertEquals(ListFoldersFragment.class, project.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
		assertTrue(TodosTest.shown(project).contains("Drawings"));
	}

	@Test
	public void searchFindsFilesAcrossTheProject() throws Exception {
		String drawings = folder(ROOT, "Drawings");
		upload(drawings, "site plan.txt", "North is up");
		upload(ROOT, "site report.txt", "Dry");
		upload(drawings, "levels.txt", "0.00");
		ProjectMainActivity project = openFiles();
		TodosTest.choose(project, R.id.menu_search);
		EditText search = Screens.first(project.findViewById(R.id.search_view), EditText.class);
		// "SITE" in capitals matches "site plan.txt" in Drawings and "site report.txt" at the top
		// level, so the search ignores case and spans folders; "levels.txt" has no match and is
		// left out.
		search.setText("SITE");
		Screens.settle();
		String texts = TodosTest.shown(project);
		assertTrue(texts.contains("site plan.txt") && texts.contains("site report.txt"));
		assertFalse(texts.contains("levels.txt"));
		search.setText("tunnel");
		Screens.settle();
		// A query with no match shows no_results_files formatted with that query.
		assertTrue(Screens.texts(project).contains(app.getString(R.string.no_results_files, "tunnel")));
	}

	/** Writes a file to the device's storage, where the file chooser browses; the file. */
	static java.io.File device(String name, byte[] data) throws Exception {
		// The file goes straight under the external storage directory, which is where
		// FileChooserActivity lists entries; an existing file of that name is overwritten.
		java.io.File file = new java.io.File(android.os.Environment.getExternalStorageDirectory(), name);
		java.nio.file.Files.write(file.toPath(), data);
		return file;
	}

	/**
	 * Runs the service that the app started last, as the system does on the service's worker
	 * thread: what it sends to the screens waits in the main looper until the test runs it.
	 */
	static void runService(Class<? extends android.app.IntentService> service) throws Exception {
		android.content.Intent started = shadowOf(AP4Mobile.getInstance()).getNextStartedService();
		// getNextStartedService removes the start it returns, so the check that it names the
		// expected class also keeps it from being seen again.
		assertEquals(service.getName(), started.getComponent().getClassName());
		android.app.IntentService created = org.robolectric.Robolectric.buildIntentService(service, started).create().get();
		// the platform parcels each broadcast, so its receivers get the extras as they were sent
		java.lang.reflect.Field base = android.content.ContextWrapper.class.getDeclaredField("mBase");
		base.setAccessible(true);
		base.set(created, new android.content.ContextWrapper((android.content.Context) base.get(created)) {
			@Override
			public void sendBroadcast(android.content.Intent intent) {
				android.os.Parcel parcel = android.os.Parcel.obtain();
				intent.writeToParcel(parcel, 0);
				// The parcel is rewound before reading, or createFromParcel would start past the
				// written data; an extra that cannot be parcelled fails here.
				parcel.setDataPosition(0);
				super.sendBroadcast(android.content.Intent.CREATOR.createFromParcel(parcel));
				parcel.recycle();
			}
		});
		// onHandleIntent is protected, so it is reached by reflection and called on the test's own
		// thread with the intent that was started.
		java.lang.reflect.Method handle = service.getDeclaredMethod("onHandleIntent", android.content.Intent.class);
		handle.setAccessible(true);
		handle.invoke(created, started);
	}

	@Test
	public void chosenFilesAreUploadedAndListed() throws Exception {
		folder(ROOT, "Drawings");
		device("site plan.txt", "North is up".getBytes("UTF-8"));
		device("levels.txt", "0.00 at the door".getBytes("UTF-8"));
		ProjectMainActivity project = openFiles();
		open(project, "Drawings");
		TodosTest.fab(project, R.string.upload);
		group.pals.android.lib.ui.filechooser.FileChooserActivity chooser = Screens.next(group.pals.android.lib.ui.filechooser.FileChooserActivity.class);
		android.widget.ListView entries = Screens.first(chooser.getWindow().getDecorView(), android.widget.ListView.class);
		// Items are matched by equals on their value, and each match is clicked to select it; rows
		// not named are left unselected.
		for (int i = 0; i < entries.getCount(); i++)
			if (entries.getItemAtPosition(i).equals("site plan.txt") || entries.getItemAtPosition(i).equals("levels.txt"))
				entries.performItemClick(null, i, i);
		// The first Button in the chooser's view tree confirms the selection, and Screens.result
		// hands the chooser's result back to the project.
		Screens.first(chooser.getWindow().getDecorView(), android.widget.Button.class).performClick();
		Screens.result(project, chooser);
		// The upload that the result started is run here; its broadcasts wait in the main looper.
		runService(com.ap4.mm.externalShare.UploadService.class);

		// the broadcasts of the service come one by one: first the rows of the files on their way
		// (each is drawn at once here, as the screen would draw it between two of them)
		View list = project.findViewById(R.id.content_frame).findViewById(android.R.id.list);
		boolean shown = false;
		// At most 50 tasks run, one at a time, and the list is measured and laid out after each so
		// its rows reflect that single broadcast. A pending row reads "site_plan.txt", with
		// underscores, unlike the final "site plan.txt", so the loop stops at the first in-flight
		// row, or fails after 50 tasks.
		for (int i = 0; i < 50 && !shown; i++) {
			shadowOf(android.os.Looper.getMainLooper()).runOneTask();
			list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
			list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
			shown = Screens.texts(list).contains("site_plan.txt");
		}
		assertTrue(shown);
		// The in-flight row shows its progress view.
		assertTrue(TodosTest.row(project, "site_plan.txt").findViewById(R.id.progress).isShown());
		// Settling runs the remaining broadcasts, and the rows then show the files' real names and
		// the uploaded text.
		Screens.settle();
		String texts = TodosTest.shown(project);
		assertTrue(texts.contains("site plan.txt") && texts.contains("levels.txt"));
		assertTrue(Screens.texts(project).contains(app.getString(R.string.uploaded)));
		select(project, "site plan.txt", "levels.txt");
		// links sorts what it fetches, so the order is fixed whatever order the links come in:
		// "0.00 at the door" before "North is up".
		assertEquals(java.util.Arrays.asList("0.00 at the door", "North is up"), links(act(project, R.id.option_send)));
		// Notification id 0 carries the finished state; its text counts the files, "2 " followed
		// by upload_files_done for the two chosen here.
		android.app.Notification done = shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals(app.getString(R.string.upload_done), done.extras.getString(android.app.Notification.EXTRA_TITLE));
		assertEquals("2 " + app.getString(R.string.upload_files_done), done.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
		// The notification's contentIntent opens ProgressActivity, which lists the uploaded file.
		ProgressActivity feed = Screens.open(ProgressActivity.class, shadowOf(done.contentIntent).getSavedIntent());
		Screens.settle();
		assertTrue(Screens.texts(feed).contains("site plan.txt"));
	}

	@Test
	public void secondUploadWaitsForTheFirst() throws Exception {
		folder(ROOT, "Drawings");
		ProjectMainActivity project = openFiles();
		open(project, "Drawings");
		// Reporting UploadService as running through ShadowActivityManager makes the upload button
		// refuse with the upload_running toast and start no activity, so no chooser opens.
		android.app.ActivityManager.RunningServiceInfo running = new android.app.ActivityManager.RunningServiceInfo();
		running.service = new android.content.ComponentName(app, com.ap4.mm.externalShare.UploadService.class);
		shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setServices(java.util.Collections.singletonList(running));
		TodosTest.fab(project, R.string.upload);
		assertEquals(app.getString(R.string.upload_running), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	/** Presses a button of the dialog on screen. */
	static void press(int button) throws Exception {
		// Screens.button finds the given button of the dialog now shown, and settling lets its
		// action finish.
		Screens.button(button).performClick();
		Screens.settle();
	}

	/** Fetches an address that the app built; the bytes that the stand-in answers with. */
	static byte[] fetch(String address) throws Exception {
		// The whole body is read and returned. For an HTTP address with an error status,
		// getInputStream throws, which fails the calling test.
		return new java.net.URL(address).openConnection().getInputStream().readAllBytes();
	}

	@Test
	public void fileDetailsRenameCommentShareDownloadMakeATodoAndDelete() throws Exception {
		String drawings = folder(ROOT, "Drawings");
		String plan = upload(drawings, "site plan.txt", "North is up");
		upload(drawings, "levels.txt", "0.00 at the door");
		// A second user in the same company gives the share dialog someone to pick.
		api("POST", "users/en-GB/", "{\"name\":\"Bruno Costa\",\"mail\":\"bruno@example.com\",\"companyID\":\"" + ana.getCompanyId() + "\"}");
		ProjectMainActivity project = openFiles();
		open(project, "Drawings");
		open(project, "site plan.txt");
		ObjectDetailsActivity details = Screens.next(ObjectDetailsActivity.class);
		JSONObject held = new JSONObject(api("GET", "files/" + plan + "/", null));
		String texts = Screens.texts(details);
		assertTrue(texts.contains("site plan.txt"));
		// The expected line is the uploaded label, then the date part of uploadDate before its
		// first space with "-" turned into "/", then " • ", then the size followed by "KB"; "Y-M-D
		// hh:mm" becomes "Y/M/D".
		assertTrue(texts.contains(app.getString(R.string.uploaded) + " " + held.getString("uploadDate").split(" ")[0].replace("-", "/") + " \u2022 " + held.getString("size") + "KB"));
		assertEquals("0", ((android.widget.TextView) details.findViewById(R.id.num_comments)).getText().toString());

		details.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.option_edit));
		// An empty new name is refused with the new_file_name prompt. The rename below keeps the
		// ".txt" extension both on screen and on the server.
		assertEquals(app.getString(R.string.new_file_name), DiscussionsTest.ok(""));
		details.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.option_edit));
		DiscussionsTest.ok("site plan v2");
		assertTrue(Screens.texts(details).contains("site plan v2.txt"));
		assertEquals("site plan v2.txt", new JSONObject(api("GET", "files/" + plan + "/", null)).getString("name"));

		details.findViewById(R.id.btnComment).performClick();
		CommentActivity comments = Screens.next(CommentActivity.class);
		((EditText) comments.findViewById(R.id.cmt_txtComment)).setText("Checked on site");
		comments.findViewById(R.id.cmt_btn_send).performClick();
		Screens.settle();
		// Delivering the CommentActivity result to details is what raises its counter from 0 to 1.
		Screens.result(details, comments);
		assertEquals("1", ((android.widget.TextView) details.findViewById(R.id.num_comments)).getText().toString());

		details.findViewById(R.id.btnShare).performClick();
		// The positive button shares a link: the chooser wraps an intent whose EXTRA_TEXT contains
		// the urlShorten prefix followed by non-space characters, and fetching that address
		// returns the file's bytes.
		press(android.content.DialogInterface.BUTTON_POSITIVE);
		android.content.Intent chooser = shadowOf(app).getNextStartedActivity();
		String link = ((android.content.Intent) chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT)).getStringExtra(android.content.Intent.EXTRA_TEXT);
		java.util.regex.Matcher address = java.util.regex.Pattern.compile(java.util.regex.Pattern.quote(app.getString(R.string.urlShorten)) + "\\S+").matcher(link);
		assertTrue(address.find());
		assertEquals("North is up", new String(fetch(address.group()), "UTF-8"));

		details.findViewById(R.id.btnShare).performClick();
		// The neutral button leads instead to picking collaborators; the toast names the person
		// picked, and the server's share list holds them.
		press(android.content.DialogInterface.BUTTON_NEUTRAL);
		TodosTest.shareWith(details, "Bruno Costa");
		Screens.settle();
		assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().contains("Bruno Costa"));
		assertTrue(api("GET", "files/" + plan + "/share/users/", null).contains("Bruno Costa"));

		details.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.option_download));
		android.app.DownloadManager downloads = (android.app.DownloadManager) app.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
		// The download only enqueues a DownloadManager request; request 0's URI, fetched from the
		// server, returns the file's content.
		assertEquals("North is up", new String(fetch(shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString()), "UTF-8"));

		details.findViewById(R.id.btnTurn).performClick();
		NewTodoActivity todo = Screens.next(NewTodoActivity.class);
		// The new to-do opens with the file already attached, so its name shows on the form before
		// anything is typed.
		assertTrue(Screens.texts(todo).contains("site plan"));
		((EditText) todo.findViewById(R.id.name)).setText("Check the plan");
		todo.findViewById(R.id.btnSave).performClick();
		Screens.settle();
		assertTrue(todo.isFinishing());
		// The first open to-do on the server must list this file's id as its first attachment.
		JSONObject made = new org.json.JSONArray(api("GET", "activities/to-dos/open/", null)).getJSONObject(0);
		assertEquals(plan, made.getJSONArray("files").getJSONObject(0).getString("id"));

		details.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.option_delete));
		// Deleting asks first; once confirmed, details finishes, and its result to the project
		// reloads the list without the file.
		press(android.content.DialogInterface.BUTTON_POSITIVE);
		assertTrue(details.isFinishing());
		Screens.result(project, details);
		Screens.settle();
		assertFalse(TodosTest.shown(project).contains("site plan v2.txt"));
		assertTrue(TodosTest.shown(project).contains("levels.txt"));
		// The server now holds only levels.txt in Drawings, with no sub-folders.
		assertEquals("levels.txt\n", held(drawings));
	}

	/** Selects rows as a user does: a long press on the first, a tap on each other. */
	static void select(ProjectMainActivity project, String... rows) throws Exception {
		Screens.settle();
		// The long press starts selection with the first row, and later taps add rows to it; rows
		// must not be empty, or rows[0] throws.
		TodosTest.row(project, rows[0]).performLongClick();
		for (int i = 1; i < rows.length; i++)
			TodosTest.row(project, rows[i]).performClick();
		Screens.settle();
	}

	/** Chooses an action of the selection; the text that the chooser hands on, if it opens one. */
	static String act(ProjectMainActivity project, int action) throws Exception {
		Screens.actionMode(project).performIdentifierAction(action, 0);
		Screens.settle();
		// The start is peeked rather than taken, so an activity that is not a chooser stays queued
		// for the caller; a chooser is taken off the queue and its inner intent's EXTRA_TEXT
		// returned. No start, or a start of another kind, gives null.
		android.content.Intent chooser = shadowOf(AP4Mobile.getInstance()).peekNextStartedActivity();
		if (chooser == null || !android.content.Intent.ACTION_CHOOSER.equals(chooser.getAction()))
			return null;
		shadowOf(AP4Mobile.getInstance()).getNextStartedActivity();
		return ((android.content.Intent) chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT)).getStringExtra(android.content.Intent.EXTRA_TEXT);
	}

	/** The contents of the links in a shared text, each as the stand-in answers it. */
	static java.util.List<String> links(String text) throws Exception {
		java.util.List<String> found = new java.util.ArrayList<>();
		// The quoted urlShorten prefix followed by \S+ takes each link up to the next whitespace;
		// each link is fetched in turn, and the sort makes the result independent of the links'
		// order in the text.
		java.util.regex.Matcher link = java.util.regex.Pattern.compile(java.util.regex.Pattern.quote(
				AP4Mobile.getInstance().getString(R.string.urlShorten)) + "\\S+").matcher(text);
		while (link.find())
			found.add(new String(fetch(link.group()), "UTF-8"));
		java.util.Collections.sort(found);
		return found;
	}

	/** Picks a root folder in ChooseFolderDialog and confirms. */
	static void chooseFolder(ProjectMainActivity project, String folder) throws Exception {
		// ChooseFolderDialog is opened as the next activity; settling lets its folder list load
		// before items are matched by equals.
		ChooseFolderDialog choose = Screens.next(ChooseFolderDialog.class);
		Screens.settle();
		android.widget.ListView folders = choose.findViewById(android.R.id.list);
		for (int i = 0; i < folders.getCount(); i++)
			if (folders.getItemAtPosition(i).equals(folder))
				folders.performItemClick(null, i, i);
		Screens.settle();
		choose.findViewById(R.id.btnYes).performClick();
		// The dialog's result goes back to the project and is settled, so the copy or move reaches
		// the server before callers read it.
		Screens.result(project, choose);
		Screens.settle();
	}

	@Test
	public void selectedFilesAreSentCopiedMovedMadeIntoATodoAndDeleted() throws Exception {
		String drawings = folder(ROOT, "Drawings");
		String archive = folder(ROOT, "Archive");
		folder(drawings, "Sections");
		upload(drawings, "site plan.txt", "North is up");
		upload(drawings, "levels.txt", "0.00 at the door");
		ProjectMainActivity project = openFiles();
		open(project, "Drawings");

		select(project, "site plan.txt", "levels.txt");
		assertEquals(java.util.Arrays.asList("0.00 at the door", "North is up"), links(act(project, R.id.option_send)));
		select(project, "Sections");
		// Inside a folder, a selection holding only a folder sends nothing: no chooser opens, so
		// act returns null, and the no_files_selected toast shows.
		assertEquals(null, act(project, R.id.option_send));
		assertEquals(app.getString(R.string.no_files_selected), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

		select(project, "site plan.txt");
		act(project, R.id.option_task);
		// A to-do made from a selection names the file in full, extension included.
		assertTrue(Screens.texts(Screens.next(NewTodoActivity.class)).contains("site plan.txt"));

		select(project, "levels.txt");
		act(project, R.id.option_copy);
		chooseFolder(project, "Archive");
		select(project, "site plan.txt");
		act(project, R.id.option_move);
		chooseFolder(project, "Archive");
		// The copy leaves levels.txt in Drawings as well as adding it to Archive, while the move
		// takes site plan.txt out of Drawings.
		assertEquals("levels.txt\nsite plan.txt\n", held(archive));
		assertEquals("Sections\nlevels.txt\n", held(drawings));

		select(project, "Sections");
		act(project, R.id.option_delete);
		// Inside a folder, deleting a selected folder asks nothing: the server loses Sections at
		// once, and waitFor polls until its row is gone.
		assertEquals("levels.txt\n", held(drawings));
		assertTrue(Screens.waitFor(() -> !TodosTest.shown(project).contains("Sections")));
	}

	@Test
	public void selectedRootFoldersSendTheirFilesAndAreDeletedAfterConfirming() throws Exception {
		String drawings = folder(ROOT, "Drawings");
		String archive = folder(ROOT, "Archive");
		upload(drawings, "site plan.txt", "North is up");
		upload(archive, "old plan.txt", "South is up");
		ProjectMainActivity project = openFiles();
		select(project, "Drawings");
		String text = act(project, R.id.option_send);
		// At the top level, sending a selected folder sends its files under a
		// shared_files_from_folder line naming the folder in quotes.
		assertTrue(text.contains(app.getString(R.string.shared_files_from_folder, "\"Drawings\"")));
		assertEquals(java.util.Arrays.asList("North is up"), links(text));

		select(project, "Archive");
		act(project, R.id.option_delete);
		// Deleting a top-level folder asks with task_delete_dialog first, and the server keeps it
		// until the positive button is pressed.
		assertTrue(Screens.texts(project).contains(app.getString(R.string.task_delete_dialog)));
		assertTrue(held(ROOT).contains("Archive"));
		press(android.content.DialogInterface.BUTTON_POSITIVE);
		assertEquals("Drawings\n", held(ROOT));
		assertFalse(TodosTest.shown(project).contains("Archive"));
	}

	@Test
	public void folderIsSharedWithTheChosenCollaboratorsAndShowsAsShared() throws Exception {
		String drawings = folder(ROOT, "Drawings");
		// Two users in the same company become the candidates that shareWith picks from.
		api("POST", "users/en-GB/", "{\"name\":\"Bruno Costa\",\"mail\":\"bruno@example.com\",\"companyID\":\"" + ana.getCompanyId() + "\"}");
		api("POST", "users/en-GB/", "{\"name\":\"Carla Dias\",\"mail\":\"carla@example.com\",\"companyID\":\"" + ana.getCompanyId() + "\"}");
		ProjectMainActivity project = openFiles();
		open(project, "Drawings");
		TodosTest.choose(project, R.id.option_share_files);
		TodosTest.shareWith(project, "Bruno Costa", "Carla Dias");
		Screens.settle();
		String toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
		// The toast starts with shared_with and names both people picked, and the server's share
		// list for the folder holds both.
		assertTrue(toast.startsWith(app.getString(R.string.shared_with)) && toast.contains("Bruno Costa") && toast.contains("Carla Dias"));
		String held = api("GET", "folders/" + drawings + "/share/users/", null);
		assertTrue(held.contains("Bruno Costa") && held.contains("Carla Dias"));

		// Going back reloads the top level, where Drawings now shows the shared_folder icon.
		project.findViewById(R.id.btnBack).performClick();
		Screens.settle();
		ImageView icon = TodosTest.row(project, "Drawings").findViewById(R.id.icon_listfiles);
		assertEquals(R.drawable.shared_folder, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	/**
	 * The broadcast that Box sends to open one of its files in the app, addressed to the app's
	 * receiver, as the system resolves it (Robolectric's receivers keep no data type to match).
	 */
	static void fromBox(java.io.File file) {
		// Setting the class makes the intent explicit, so only MyReceiver gets it; idling the main
		// looper runs the receiver and records any activity it starts.
		AP4Mobile.getInstance().sendBroadcast(new android.content.Intent("com.box.android.VIEW_FILE")
				.setClass(AP4Mobile.getInstance(), com.ap4.mm.box.MyReceiver.class)
				.setDataAndType(android.net.Uri.fromFile(file), "text/plain"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void boxFileIsCopiedAndAttachedToANewTodo() throws Exception {
		java.io.File inBox = device("inspection.txt", "All bolts tight".getBytes("UTF-8"));
		// Signing in through the dashboard and then closing it leaves an account stored, which the
		// receiver needs to go on to a to-do.
		Screens.dashboard("ana@example.com", "secret1");
		Screens.close();
		fromBox(inBox);
		NewTodoActivity todo = Screens.next(NewTodoActivity.class);
		// The receiver copies the file into the folder that getFileInAP4BoxFolder resolves, byte
		// for byte, and the new to-do lists it.
		assertEquals("All bolts tight", new String(java.nio.file.Files.readAllBytes(app.getFileInAP4BoxFolder("inspection.txt").toPath()), "UTF-8"));
		assertTrue(Screens.texts(todo).contains("inspection.txt"));
		Screens.settle();
		// The project name shows only after settling, once the form has loaded the user's
		// projects.
		assertTrue(Screens.texts(todo).contains("First project"));
		((EditText) todo.findViewById(R.id.name)).setText("Check the bolts");
		todo.findViewById(R.id.btnSave).performClick();
		// Saving finishes the activity asynchronously here, so waitFor polls until it is finishing
		// before the server is read.
		assertTrue(Screens.waitFor(todo::isFinishing));
		JSONObject made = new JSONArray(api("GET", "activities/to-dos/open/", null)).getJSONObject(0);
		assertEquals("Check the bolts", made.getString("name"));
		JSONObject attached = made.getJSONArray("files").getJSONObject(0);
		assertEquals("inspection.txt", attached.getString("name"));
		// The attached file's shortenURL, appended to the urlShorten prefix, serves the copied
		// content.
		assertEquals("All bolts tight", new String(fetch(app.getString(R.string.urlShorten) + attached.getString("shortenURL")), "UTF-8"));
	}

	@Test
	public void boxWithoutAStoredAccountOpensTheIntro() throws Exception {
		// With no sign-in before the broadcast, the receiver opens IntroActivity instead of a new
		// to-do; Screens.next finding it is the whole check.
		fromBox(device("inspection.txt", "All bolts tight".getBytes("UTF-8")));
		Screens.next(IntroActivity.class);
	}
}
