package com.ap4.mm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;
import com.ap4.mm.model.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A project's photos (drawer row "photos"): the grid, the photos' details, selection and uploads. */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

	private final AP4Mobile app = AP4Mobile.getInstance();
	private User ana;
	private String projectId;

	@Before
	public void signUp() throws Exception {
		StandInServer.restart();
		ana = StandInServer.signUp("ana@example.com", "secret1");
		projectId = StandInServer.firstProject(ana);
	}

	@After
	public void stopServer() throws Exception {
		Screens.close();
		StandInServer.stop();
	}

	String api(String method, String path, String json) throws Exception {
		// The token goes last, so path must end with a slash. For example, api("GET", "photos/",
		// null) calls projects/{projectId}/photos/{token}.
		return StandInServer.call(method, "projects/" + projectId + "/" + path + ana.getToken(), json);
	}

	/** The names of the photos that the stand-in holds for the project. */
	String held() throws Exception {
		// Each name is followed by a newline, so a whole-string match such as "crane.png\n" proves
		// there is exactly one photo.
		StringBuilder sb = new StringBuilder();
		JSONArray photos = new JSONArray(api("GET", "photos/", null));
		for (int i = 0; i < photos.length(); i++)
			sb.append(photos.getJSONObject(i).getString("name")).append('\n');
		return sb.toString();
	}

	static ProjectMainActivity openPhotos() throws Exception {
		ProjectMainActivity project = ProjectTest.open("First project");
		// Row 6 of the project drawer is the photos row.
		ProjectTest.drawer(project, 6);
		Screens.settle();
		return project;
	}

	static ViewGroup grid(ProjectMainActivity project) {
		// The list is looked up inside content_frame, the area that the drawer's choice fills.
		return project.findViewById(R.id.content_frame).findViewById(android.R.id.list);
	}

	/** The address that a photo cell or view loads its image from. */
	static String address(View image) throws Exception {
		// NetworkImageView keeps its address in the private field mUrl, which is read here by
		// reflection.
		java.lang.reflect.Field url = NetworkImageView.class.getDeclaredField("mUrl");
		url.setAccessible(true);
		return (String) url.get(image);
	}

	static void swipe(android.app.Activity screen, float from, float to) {
		// A down event at x = from and an up event at x = to, 100 ms later, both at y = 300. Going
		// from 400 to 100 is a 300 px swipe to the left.
		screen.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 300, 0));
		screen.onTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, to, 300, 0));
	}

	@Test
	public void gridShowsThePhotosAndEachOpensWithItsImageDownloadAndSwipe() throws Exception {
		byte[] blue = DiscussionsTest.png(0xff3366cc), red = DiscussionsTest.png(0xffcc3333);
		StandInServer.uploadPhoto(ana, projectId, "crane.png", blue);
		StandInServer.uploadPhoto(ana, projectId, "footing.png", red);
		ProjectMainActivity project = openPhotos();
		ViewGroup grid = grid(project);
		// One cell for each of the two uploads.
		assertEquals(2, grid.getChildCount());
		java.util.Set<String> shown = new java.util.HashSet<>();
		for (int i = 0; i < grid.getChildCount(); i++)
			shown.add(java.util.Arrays.toString(FilesTest.fetch(address(Screens.first(grid.getChildAt(i), NetworkImageView.class)))));
		assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(java.util.Arrays.toString(blue), java.util.Arrays.toString(red))), shown);

		// Which photo sits in cell 0 is not fixed, so the name shown decides which colour is
		// expected.
		grid.getChildAt(0).performClick();
		ObjectDetailsActivity details = Screens.next(ObjectDetailsActivity.class);
		String first = ((android.widget.TextView) details.findViewById(R.id.file_name)).getText().toString();
		byte[] image = FilesTest.fetch(address(details.findViewById(R.id.imageView1)));
		assertArrayEquals(first.equals("crane.png") ? blue : red, image);
		// Selecting the download item directly must enqueue a DownloadManager request whose URI
		// serves the same bytes as the image shown.
		details.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.option_download));
		android.app.DownloadManager downloads = (android.app.DownloadManager) app.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
		assertArrayEquals(image, FilesTest.fetch(shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString()));

		// A 300 px swipe to the left closes this screen and opens the other photo's details.
		swipe(details, 400, 100);
		assertTrue(details.isFinishing());
		ObjectDetailsActivity next = Screens.next(ObjectDetailsActivity.class);
		String second = ((android.widget.TextView) next.findViewById(R.id.file_name)).getText().toString();
		assertEquals(first.equals("crane.png") ? "footing.png" : "crane.png", second);
	}

	@Test
	public void noPhotosShowsTheEmptyText() throws Exception {
		ProjectMainActivity project = openPhotos();
		assertTrue(Screens.texts(project).contains(app.getString(R.string.photos_empty)));
	}

	@Test
	public void selectedPhotosAreSentDeletedOrMadeIntoATodo() throws Exception {
		StandInServer.uploadPhoto(ana, projectId, "crane.png", DiscussionsTest.png(0xff3366cc));
		StandInServer.uploadPhoto(ana, projectId, "footing.png", DiscussionsTest.png(0xffcc3333));
		StandInServer.uploadPhoto(ana, projectId, "rebar.png", DiscussionsTest.png(0xff33cc33));
		ProjectMainActivity project = openPhotos();
		// A long click starts the selection mode with cell 0; a plain click then adds cell 1.
		grid(project).getChildAt(0).performLongClick();
		grid(project).getChildAt(1).performClick();
		Screens.settle();
		Screens.actionMode(project).performIdentifierAction(R.id.option_send, 0);
		Intent chooser = shadowOf(app).getNextStartedActivity();
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		// Each link is the shortener base followed by non-space characters. Every link must answer
		// 200, and there must be two, one per selected photo.
		java.util.regex.Matcher link = java.util.regex.Pattern.compile(java.util.regex.Pattern.quote(app.getString(R.string.urlShorten)) + "\\S+").matcher(text);
		int links = 0;
		while (link.find()) {
			assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL(link.group()).openConnection()).getResponseCode());
			links++;
		}
		assertEquals(2, links);

		Screens.settle();
		// The previous selection mode has ended, so a new long click selects just one photo for
		// the to-do.
		grid(project).getChildAt(0).performLongClick();
		Screens.settle();
		Screens.actionMode(project).performIdentifierAction(R.id.option_task, 0);
		NewTodoActivity todo = Screens.next(NewTodoActivity.class);
		// The new to-do form names the photo, so its text includes ".png".
		assertTrue(Screens.texts(todo).contains(".png"));

		Screens.settle();
		grid(project).getChildAt(0).performLongClick();
		grid(project).getChildAt(2).performClick();
		Screens.settle();
		Screens.actionMode(project).performIdentifierAction(R.id.option_delete, 0);
		// Confirms the delete dialog.
		FilesTest.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Screens.texts(project).contains(app.getString(R.string.photo_removed)));
		// Three photos minus the two selected leaves one, both in the grid and on the server.
		assertEquals(1, grid(project).getChildCount());
		assertEquals(1, new JSONArray(api("GET", "photos/", null)).length());
	}

	/** The device's media store, for the gallery: the images written by the test. */
	public static class Gallery extends android.content.ContentProvider {
		/**
		 * Static, so a test can fill it before Robolectric creates the provider. It persists
		 * between tests, so each test clears it first.
		 */
		static final java.util.List<String> images = new java.util.ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
			// content://media/external/images/media/{n} is the n-th image; the folder lists them all
			android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[] {android.provider.MediaStore.Images.Media.DATA});
			// For example, with three images, .../media/1 gives one row holding images.get(1). The
			// folder URI ends in "media", not a number, so it lists all three.
			String last = uri.getLastPathSegment();
			for (int i = 0; i < images.size(); i++)
				if (!last.matches("\\d+") || Integer.parseInt(last) == i)
					cursor.addRow(new Object[] {images.get(i)});
			return cursor;
		}

		@Override
		public String getType(android.net.Uri uri) {
			// Only reads are needed; the other operations answer null or zero.
			return null;
		}

		@Override
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			return null;
		}

		@Override
		public int delete(android.net.Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void chosenGalleryImagesAreUploadedIntoTheGrid() throws Exception {
		byte[] blue = DiscussionsTest.png(0xff3366cc), red = DiscussionsTest.png(0xffcc3333);
		// The static list may still hold paths from another test.
		Gallery.images.clear();
		Gallery.images.add(FilesTest.device("Crane.png", blue).getPath());
		Gallery.images.add(FilesTest.device("Footing.png", red).getPath());
		Gallery.images.add(FilesTest.device("Other.png", DiscussionsTest.png(0xff000000)).getPath());
		org.robolectric.Robolectric.setupContentProvider(Gallery.class, android.provider.MediaStore.AUTHORITY);
		ProjectMainActivity project = openPhotos();
		TodosTest.fab(project, R.string.upload);
		com.ap4.mm.CustomGallery.MultiPhotoSelectActivity gallery = Screens.next(com.ap4.mm.CustomGallery.MultiPhotoSelectActivity.class);
		android.widget.GridView images = gallery.findViewById(R.id.gridGallery);
		assertEquals(3, images.getCount());
		// The first two images are picked and the third is left out, so Other.png must never reach
		// the server.
		images.performItemClick(null, 0, 0);
		images.performItemClick(null, 1, 1);
		gallery.findViewById(R.id.btnSelect).performClick();
		// Hands the gallery's result back to the project screen.
		Screens.result(project, gallery);
		// Runs the upload service that the project screen started.
		FilesTest.runService(com.ap4.mm.externalShare.UploadService.class);

		View cells = grid(project);
		boolean uploading = false;
		// Runs up to 50 main-looper tasks, measuring and laying out the grid after each, until
		// some cell shows a ProgressBar while its upload runs.
		for (int i = 0; i < 50 && !uploading; i++) {
			shadowOf(android.os.Looper.getMainLooper()).runOneTask();
			cells.measure(View.MeasureSpec.makeMeasureSpec(cells.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(cells.getHeight(), View.MeasureSpec.EXACTLY));
			cells.layout(cells.getLeft(), cells.getTop(), cells.getRight(), cells.getBottom());
			uploading = Screens.first(cells, android.widget.ProgressBar.class) != null;
		}
		assertTrue(uploading);
		Screens.settle();
		assertTrue(held().contains("Crane.png") && held().contains("Footing.png"));
		assertFalse(held().contains("Other.png"));
		assertEquals(2, grid(project).getChildCount());
		java.util.Set<String> shown = new java.util.HashSet<>();
		for (int i = 0; i < grid(project).getChildCount(); i++)
			shown.add(java.util.Arrays.toString(FilesTest.fetch(address(Screens.first(grid(project).getChildAt(i), NetworkImageView.class)))));
		assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(java.util.Arrays.toString(blue), java.util.Arrays.toString(red))), shown);

		grid(project).getChildAt(0).performLongClick();
		grid(project).getChildAt(1).performClick();
		// The two images' bytes as strings, sorted, to match the sorted contents of the two shared
		// links.
		java.util.List<String> sent = java.util.Arrays.asList(new String(blue, "UTF-8"), new String(red, "UTF-8"));
		java.util.Collections.sort(sent);
		assertEquals(sent, FilesTest.links(FilesTest.act(project, R.id.option_send)));
	}

	@Test
	public void cameraPhotoIsUploadedIntoTheGrid() throws Exception {
		// A camera must exist for the take-photo action to be offered.
		org.robolectric.shadows.ShadowCamera.addCameraInfo(0, new android.hardware.Camera.CameraInfo());
		android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
		camera.activityInfo = new android.content.pm.ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "Capture";
		// Registers an app that answers the image capture intent, so the app's request has
		// somewhere to go.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camera);
		ProjectMainActivity project = openPhotos();
		TodosTest.fab(project, R.string.take_photo);
		Intent capture = shadowOf(app).getNextStartedActivity();
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// the camera writes its picture where the app asked, and answers OK
		byte[] picture = DiscussionsTest.png(0xff996633);
		android.net.Uri output = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		// The fake camera writes its picture at the path the app passed in EXTRA_OUTPUT.
		java.nio.file.Files.write(java.nio.file.Paths.get(output.getPath()), picture);
		// Answers the capture with RESULT_OK, as the camera would.
		shadowOf(project).receiveResult(capture, android.app.Activity.RESULT_OK, new Intent());
		FilesTest.runService(com.ap4.mm.externalShare.UploadService.class);
		Screens.settle();
		JSONArray held = new JSONArray(api("GET", "photos/", null));
		assertEquals(1, held.length());
		// The app names a captured picture with the prefix JPEG_.
		assertTrue(held.getJSONObject(0).getString("name").startsWith("JPEG_"));
		assertEquals(1, grid(project).getChildCount());
		assertArrayEquals(picture, FilesTest.fetch(address(Screens.first(grid(project).getChildAt(0), NetworkImageView.class))));
	}

	/** Opens the screen that the system starts for images shared from another app. */
	static com.ap4.mm.externalShare.ExternalPhotoShare share(String action, String type, android.os.Parcelable... images) {
		// ACTION_SEND carries one URI, images[0]; any other action carries the whole list. At
		// least one image must be passed.
		Intent shared = new Intent(action).setClass(AP4Mobile.getInstance(), com.ap4.mm.externalShare.ExternalPhotoShare.class).setType(type);
		if (action.equals(Intent.ACTION_SEND))
			shared.putExtra(Intent.EXTRA_STREAM, images[0]);
		else
			shared.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new java.util.ArrayList<>(java.util.Arrays.asList(images)));
		return Screens.open(com.ap4.mm.externalShare.ExternalPhotoShare.class, shared);
	}

	/** Chooses a project in ChooseProject. */
	static com.ap4.mm.externalShare.ChooseProject choose(String project) throws Exception {
		com.ap4.mm.externalShare.ChooseProject choose = Screens.next(com.ap4.mm.externalShare.ChooseProject.class);
		Screens.settle();
		ViewGroup rows = choose.findViewById(android.R.id.list);
		// Clicks every row whose text contains the given name.
		for (int i = 0; i < rows.getChildCount(); i++)
			if (Screens.texts(rows.getChildAt(i)).contains(project))
				rows.getChildAt(i).performClick();
		Screens.settle();
		return choose;
	}

	@Test
	public void imagesSharedFromAnotherAppAreUploadedIntoTheChosenProject() throws Exception {
		StandInServer.call("POST", "projects/en-GB/" + ana.getToken(), "{\"projectName\":\"Harbour wall\"}");
		StandInServer.call("POST", "projects/en-GB/" + ana.getToken(), "{\"projectName\":\"Old depot\"}");
		JSONArray projects = new JSONObject(StandInServer.call("GET", "users/projects/" + ana.getToken(), null)).getJSONArray("projects");
		// Projects are listed in creation order, so index 2 is Old depot. It is archived here and
		// must not be offered in the chooser.
		StandInServer.call("PUT", "projects/" + projects.getJSONObject(2).getString("id") + "/" + ana.getToken(), "{\"status\":\"archived\"}");
		Screens.dashboard("ana@example.com", "secret1");
		Screens.close();
		byte[] blue = DiscussionsTest.png(0xff3366cc), red = DiscussionsTest.png(0xffcc3333), green = DiscussionsTest.png(0xff33cc33);

		share(Intent.ACTION_SEND, "image/png", android.net.Uri.fromFile(FilesTest.device("crane.png", blue)));
		com.ap4.mm.externalShare.ChooseProject choose = choose("First project");
		assertFalse(Screens.texts(choose).contains("Old depot"));
		FilesTest.runService(com.ap4.mm.externalShare.UploadService.class);
		assertEquals("crane.png\n", held());
		// The base address plus the photo's shortenUrl must serve the shared bytes.
		assertArrayEquals(blue, FilesTest.fetch(app.getString(R.string.urlShorten) + new JSONArray(api("GET", "photos/", null)).getJSONObject(0).getString("shortenUrl")));

		Gallery.images.clear();
		Gallery.images.add(FilesTest.device("footing.png", red).getPath());
		Gallery.images.add(FilesTest.device("rebar.png", green).getPath());
		org.robolectric.Robolectric.setupContentProvider(Gallery.class, android.provider.MediaStore.AUTHORITY);
		android.net.Uri media = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		// Ids 0 and 1 are the Gallery's rows for footing.png and rebar.png.
		share(Intent.ACTION_SEND_MULTIPLE, "image/*", android.content.ContentUris.withAppendedId(media, 0), android.content.ContentUris.withAppendedId(media, 1));
		choose("Harbour wall");
		FilesTest.runService(com.ap4.mm.externalShare.UploadService.class);
		// held() reads Harbour wall's photos once projectId points at it; index 1 is Harbour wall
		// in creation order.
		projectId = projects.getJSONObject(1).getString("id");
		assertTrue(held().contains("footing.png") && held().contains("rebar.png"));
	}

	@Test
	public void sharingNeedsAStoredAccountImagesAndAnOpenProject() throws Exception {
		android.net.Uri crane = android.net.Uri.fromFile(FilesTest.device("crane.png", DiscussionsTest.png(0xff3366cc)));
		// No account is stored yet, so the share screen says so.
		com.ap4.mm.externalShare.ExternalPhotoShare screen = share(Intent.ACTION_SEND, "image/png", crane);
		assertTrue(Screens.texts(screen).contains(app.getString(R.string.share_no_account_title)));

		// Prepares the blocked project that the last case below chooses.
		ProjectTest.shareBlockedProject();
		Screens.dashboard("ana@example.com", "secret1");
		Screens.close();

		// A text/plain type is refused with a toast, and the screen closes.
		screen = share(Intent.ACTION_SEND, "text/plain", crane);
		assertEquals(app.getString(R.string.not_images), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());

		share(Intent.ACTION_SEND, "image/png", crane);
		com.ap4.mm.externalShare.ChooseProject choose = choose("Costa depot");
		assertTrue(Screens.texts(choose).contains(app.getString(R.string.project_blocked_title)));
		// A blocked project shows its notice, and no upload service is started.
		assertEquals(null, shadowOf(app).getNextStartedService());
	}
}
