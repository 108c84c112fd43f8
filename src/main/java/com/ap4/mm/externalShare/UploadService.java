/*
 * Uploads files and photos to a server as multipart POSTs, one batch per intent, and reports
 * progress through a single notification and broadcasts to the app's activities. A batch comes
 * from the device file chooser, from Uris shared by another app, or from a camera photo that may
 * be rotated first. onStartCommand stores the start id in the intent, and onHandleIntent picks a
 * branch by the type extra. The branch then calls loadPhoto or loadFiles, which announce the
 * pending list and call uploadPhoto or uploadFile once per file, setting last so the final call
 * posts the summary and calls stopSelf. errorNotification counts failures and, on the last file,
 * posts the same kind of summary. Two receivers registered in onCreate answer "list" requests by
 * resending the pending items, and onDestroy unregisters them.
 */
package com.ap4.mm.externalShare;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.ap4.mm.AP4Mobile;
import com.ap4.mm.ListProgressFragment;
import com.ap4.mm.ProgressActivity;
import com.ap4.mm.R;
import com.ap4.mm.tablet.MainDashBoardActivity;
import com.ap4.mm.utils.Base64;
import com.ap4.mm.utils.ProgressMultiPartEntity;
import com.google.android.gms.analytics.HitBuilders;

import group.pals.android.lib.ui.filechooser.io.localfile.LocalFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Intents are handled one at a time on a worker thread. The counters are reset for each intent.
 * Items and last are fields that no intent resets, so they carry over between intents handled
 * by the same instance.
 */
public class UploadService extends IntentService {

	/**
	 * Actions broadcast to the activities
	 */
	private static final String ACTION_STRING_ACTIVITY = "uploadFileAP4Activity";
	/**
	 * Photo uploads send progress, per-photo results, the pending list and error refreshes under
	 * this action; file uploads use ACTION_STRING_ACTIVITY instead.
	 */
	private static final String ACTION_STRING_ACTIVITY_PHOTO = "uploadPhotoAP4Activity";

	/**
	 * Actions the service listens for
	 */
	private static final String ACTION_STRING_SERVICE = "uploadFileAP4Service";
	/**
	 * A broadcast with this action and a "list" extra makes serviceReceiverPhoto resend the
	 * current items under ACTION_STRING_ACTIVITY_PHOTO.
	 */
	private static final String ACTION_STRING_SERVICE_PHOTO = "uploadPhotoAP4Service";

	private static final String TAG = "UPLOAD SERVICE";

	/**
	 * Created anew by each load method and by cameraPhotoError; the progress text and the final
	 * summary both reuse it, so uploadFile, uploadPhoto and errorNotification need it set before
	 * they post.
	 */
	Notification.Builder builder;

	Notification notification;

	/**
	 * Every notify call here uses id 0, so each progress or summary update replaces the one shown
	 * before.
	 */
	NotificationManager manager;

	/**
	 * Opens the screen chosen by getProgressActivity when the notification is tapped.
	 */
	PendingIntent pendingIntent;

	/**
	 * Number of files sent so far
	 */
	private int numFile = 0;

	/**
	 * Raised by errorNotification for each failed file and shown in the failure summary.
	 */
	private int numFilesError = 0;

	/**
	 * Set to the list size by each load method and shown as the denominator of the "n/total"
	 * progress text.
	 */
	private int totalFiles = 0;

	/**
	 * Raised after each upload whose request returns without an exception, whether or not a
	 * response came back.
	 */
	private int numFilesDone = 0;

	/**
	 * Length of the file being sent, read by the progress listeners: 512 bytes sent of 2048 gives
	 * (512 / 2048f) * 100 = 25.
	 */
	private long totalSize;

	/**
	 * Chooses the branch in onHandleIntent and later decides whether photo progress and results
	 * are broadcast and which action errorNotification broadcasts on.
	 */
	private String type;

	/**
	 * Read from the intent only in the fileChooserFiles branch; uploadFile counts the file as
	 * failed when it is null.
	 */
	private String folderID;

	/**
	 * Read from every intent; a null value makes either upload method count the file as failed.
	 */
	private String constID;

	/**
	 * True while the final file of a batch is handled; it makes the upload methods and
	 * errorNotification post the summary and call stopSelf.
	 */
	private boolean last;

	/**
	 * Passed to stopSelf(int), which stops the service only if no newer start request has arrived
	 * since this one.
	 */
	private int currentStartId = -1;

	/**
	 * Each row holds a file's hashCode, its sanitized name and a progress of 0. addFilesToReceiver
	 * builds the rows, updateFilesList removes or clears them, and the receivers resend them on
	 * request.
	 */
	private ArrayList<ArrayList> items;

	public UploadService() {
		// IntentService uses this string as the name of its worker thread.
		super("UploadServiceAP4");
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service only runs through start requests.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onHandleIntent receives only the intent, so the start id travels inside it to reach
		// stopSelf later.
		if (intent != null) {
			intent.putExtra("startId", startId);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Both receivers stay registered until onDestroy, so activities can ask for the pending
		// list while uploads are running.
		if (serviceReceiver != null) {
			IntentFilter intentFilter = new IntentFilter(ACTION_STRING_SERVICE);
			registerReceiver(serviceReceiver, intentFilter);
		}
		if (serviceReceiverPhoto != null) {
			IntentFilter intentFilter = new IntentFilter(ACTION_STRING_SERVICE_PHOTO);
			registerReceiver(serviceReceiverPhoto, intentFilter);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onHandleIntent(Intent intent) {

		// Falls back to -1 when the extra is absent.
		currentStartId = intent.getIntExtra("startId", -1);

		numFile = 0;
		numFilesError = 0;
		numFilesDone = 0;

		constID = intent.getStringExtra("constID");

		type = intent.getStringExtra("type");

		// A missing type extra throws here; a type matching no branch uploads nothing.
		if (type.equals("fileChooserPhotos")) {

			// The extra must hold a serializable list of LocalFile objects.
			List<LocalFile> files = (List<LocalFile>) intent.getSerializableExtra("files");

			loadPhoto(files);

			AP4Mobile.tracker.send(new HitBuilders.EventBuilder()
					.setCategory("Photo")
					.setAction("Upload from Device")
					.build());

		} else if (type.equals("externalPhotoShare")) {
			// The Uri overload neither announces the list to activities nor updates items.
			// uploadPhoto also skips progress and result broadcasts for this type, so only the
			// notification shows progress.
			ArrayList<Uri> uris = (ArrayList<Uri>) intent.getSerializableExtra("uris");

			loadPhoto(uris);

			AP4Mobile.tracker.send(new HitBuilders.EventBuilder()
					.setCategory("Photo")
					.setAction("Upload from Device")
					.build());

		} else if (type.equals("fileChooserFiles")) {

			List<LocalFile> files = (List<LocalFile>) intent.getSerializableExtra("files");

			// folderID is filled only here, and uploadFile sends it as the folderId part.
			folderID = intent.getStringExtra("folderID");

			loadFiles(files);

			AP4Mobile.tracker.send(new HitBuilders.EventBuilder()
					.setCategory("File")
					.setAction("Upload from Device")
					.build());

		} else if (type.equals("photoCamera")) {

			AP4Mobile.tracker.send(new HitBuilders.EventBuilder()
					.setCategory("Photo")
					.setAction("Upload from Camera")
					.build());

			intent.getStringExtra("constName");

			intent.getStringExtra("photoTitle");

			// If the EXIF data can't be read, the branch returns without uploading and without any
			// notification.
			File f = (File) intent.getSerializableExtra("file");
			ExifInterface ei;
			try {
				ei = new ExifInterface(f.getAbsolutePath());
			} catch (IOException e) {
				return;
			}
			// Only ORIENTATION_ROTATE_90 is rewritten; photos with any other orientation are
			// uploaded as they are.
			int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				// rotate
				String photopath = f.getPath().toString();
				// decodeFile can return null; the first getWidth call then throws inside the try
				// below and ends in cameraPhotoError.
				Bitmap bmp = BitmapFactory.decodeFile(photopath);

				Matrix matrix = new Matrix();
				matrix.postRotate(90);

				// The photo is halved before rotating, then overwritten as JPEG quality 85. For
				// example, 4000x3000 becomes 2000x1500, then 1500x2000. Any failure returns
				// without uploading and shows an error notification.
				try {
					// Resize the Bitmap
					bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth() / 2, bmp.getHeight() / 2, false);

					// Apply the rotation
					bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

					// Compress and save the file

					// save file
					FileOutputStream fOut = new FileOutputStream(f);
					// The rotated JPEG overwrites the camera file in place, so the upload below
					// sends the rewritten image.
					bmp.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
					fOut.flush();
					fOut.close();

				} catch (FileNotFoundException e) {
					cameraPhotoError();
					return;
				} catch (OutOfMemoryError e) {
					cameraPhotoError();
					return;
				} catch (Exception e) {
					cameraPhotoError();
					return;
				}
			}

			// Wrapping the single photo in a list sends it through the same path as chooser
			// photos, including the list broadcast.
			LocalFile lf = new LocalFile(f);
			List<LocalFile> list = new ArrayList<LocalFile>();
			list.add(lf);

			loadPhoto(list);
		}
	}

	/**
	 * service to set builder, pending intent and upload the service to server
	 * 
	 * @param uris
	 */
	public void loadPhoto(ArrayList<Uri> uris) {

		// totalFiles counts null entries as well, even though the loop skips them.
		totalFiles = uris.size();

		builder = new Notification.Builder(this);

		builder.setSmallIcon(android.R.drawable.stat_sys_upload);

		builder.setTicker(getString(R.string.start_upload));

		builder.setWhen(System.currentTimeMillis());

		pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, getProgressActivity(), 0);

		for (int i = 0; i < totalFiles; i++) {

			final Uri temp = uris.get(i);

			// Null Uris are skipped without counting as failures.
			if (temp != null) {

				builder.setOnlyAlertOnce(true).setAutoCancel(true);

				builder.setContentTitle(getString(R.string.uploading));

				// numFile counts files already sent, so the first of three shows "0/3" and the
				// third shows "2/3".
				builder.setContentText(numFile + "/" + totalFiles + " " + getString(R.string.remaining));

				builder.setContentIntent(pendingIntent);

				manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

				manager.notify(0, builder.build());

				// last must be set before uploadPhoto runs, because uploadPhoto and
				// errorNotification read it to decide whether to post the summary.
				last = (i + 1) == totalFiles;

				try {
					// create a file to represent the filepath selected
					File file = new File(FileUtils.getPath(this, temp));

					if ((i + 1) == totalFiles) {
						last = true;

						uploadPhoto(file, temp);

						System.gc();
					} else {
						last = false;

						uploadPhoto(file, temp);

						System.gc();
					}
				} catch (URISyntaxException e) {
					errorNotification();
				}
			}
		}
	}

	/**
	 * service to set builder, pending intent and upload the service to server
	 * 
	 * @param files
	 */
	public void loadPhoto(final List<LocalFile> files) {

		totalFiles = files.size();

		// The pending list is broadcast before any upload, so activities have rows that later
		// progress broadcasts can match by hashCode.
		addFilesToReceiver(files, totalFiles, ACTION_STRING_ACTIVITY_PHOTO);

		builder = new Notification.Builder(this);

		builder.setSmallIcon(android.R.drawable.stat_sys_upload).setTicker(getString(R.string.start_upload))
				.setWhen(System.currentTimeMillis());

		pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, getProgressActivity(), 0);

		for (int i = 0; i < totalFiles; i++) {

			File file = files.get(i);

			// A null entry counts as a failure, and its row is not removed from items.
			if (file != null) {

				builder.setOnlyAlertOnce(true).setAutoCancel(true);

				builder.setContentTitle(getString(R.string.uploading));

				builder.setContentText(numFile + "/" + totalFiles + " " + getString(R.string.remaining));

				builder.setContentIntent(pendingIntent);

				manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

				manager.notify(0, builder.build());

				Uri temp = Uri.fromFile(file);

				if ((i + 1) == totalFiles) {
					last = true;

					uploadPhoto(file, temp);

					System.gc();
				} else {
					last = false;

					uploadPhoto(file, temp);

					System.gc();
				}

				// The row is removed once uploadPhoto returns, whether that upload succeeded or
				// failed.
				updateFilesList(file, 0);
			} else {
				errorNotification();
			}
		}
	}

	/**
	 * service to set builder, pending intent and upload the service to server
	 * 
	 * @param files
	 */
	public void loadFiles(final List<LocalFile> files) {

		totalFiles = files.size();

		// Same as the photo path, but rows go out under the file action.
		addFilesToReceiver(files, totalFiles, ACTION_STRING_ACTIVITY);

		builder = new Notification.Builder(this);

		builder.setSmallIcon(android.R.drawable.stat_sys_upload).setTicker(getString(R.string.start_upload))
				.setWhen(System.currentTimeMillis());

		pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, getProgressActivity(), 0);

		for (int i = 0; i < totalFiles; i++) {

			File file = files.get(i);

			if (file != null) {

				builder.setOnlyAlertOnce(true).setAutoCancel(true);

				builder.setContentTitle(getString(R.string.uploading));

				builder.setContentText(numFile + "/" + totalFiles + " " + getString(R.string.remaining));

				builder.setContentIntent(pendingIntent);

				manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

				manager.notify(0, builder.build());

				if ((i + 1) == totalFiles) {
					last = true;

					uploadFile(file);
				} else {
					last = false;

					uploadFile(file);
				}

				// Removes this file's row after uploadFile returns, success or not.
				updateFilesList(file, 0);

			} else {
				errorNotification();

				// A null entry counts as a failure and clears the whole pending list rather than
				// one row.
				updateFilesList(null, -1);
			}
		}
	}

	/**
	 * method to upload files to server
	 * 
	 * @param x
	 */
	public void uploadFile(final File x) {
		try {
			// Being offline counts the file as failed, and the request is never built.
			if (!AP4Mobile.getInstance().isOnline(getApplicationContext(), false)) {

				errorNotification();

			} else {
				new DefaultHttpClient();

				HttpPost postRequest = new HttpPost(getString(R.string.urlUpload)
						+ "Documents/mobileUpload/UploadHandler.ashx");

				String path = x.getPath();
				String fileName[];

				try {
					// Decoding turns escapes such as "%20" into spaces before the last path
					// segment is taken. A malformed escape throws IllegalArgumentException, and
					// the raw path is split instead.
					fileName = URLDecoder.decode(path).split("/");
				} catch (OutOfMemoryError e) {
					errorNotification();
					return;
				} catch (IllegalArgumentException e) {
					fileName = path.split("/");
				}

				// The user id comes from the application object, which must be an AP4Mobile.
				String userID = ((AP4Mobile) getApplicationContext()).getUserInfo().getUserId();

				// Any missing id counts the file as failed without contacting the server.
				if (userID == null) {
					errorNotification();

				} else if (constID == null) {
					errorNotification();

				} else if (folderID == null) {
					errorNotification();

				} else {
					// Read by the progress listener below for each chunk written.
					totalSize = x.length();

					ProgressMultiPartEntity reqEntity = new ProgressMultiPartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, new ProgressMultiPartEntity.ProgressListener() {
						@Override
						public void transferred(long num) {
							// Float division keeps the fraction; integer division would give 0
							// until the whole file was sent.
							int progress = (int) ((num / (float) totalSize) * 100);
							// The same LocalFile object produced the row id in addFilesToReceiver,
							// so this hashCode matches its row.
							sendBroadcast(x.hashCode(), progress, ACTION_STRING_ACTIVITY);
						}
					});

					StringBody user = new StringBody(userID);

					StringBody cons = new StringBody(constID);

					StringBody fold = new StringBody(folderID);

					// Only the last path segment is sent, Base64-encoded from its bytes in the
					// platform default charset.
					StringBody fn = new StringBody(Base64.encode(fileName[fileName.length - 1].getBytes()));

					FileBody bin = new FileBody(x);

					reqEntity.addPart("file", bin);

					reqEntity.addPart("fileName", fn);

					reqEntity.addPart("userId", user);

					reqEntity.addPart("constId", cons);

					reqEntity.addPart("folderId", fold);

					reqEntity.addPart("type", new StringBody("file"));

					// Counted before the request, so the progress text reflects attempted sends.
					numFile++;

					postRequest.setEntity(reqEntity);

					// The parsed server reply goes out with the refresh flag and this file's id,
					// so the activity can update the matching row.
					String response = AP4Mobile.getInstance().executeRequest(getString(R.string.urlUpload)
							+ "Documents/mobileUpload/UploadHandler.ashx", reqEntity);

					if (response != null) {
						ArrayList<String> al = (ArrayList<String>) AP4Mobile.getInstance().stringToArrayList(response);

						sendBroadcast(x.hashCode(), al, ACTION_STRING_ACTIVITY);
					}
					if (last) {
						numFilesDone++;

						String text;

						// Picks the singular string for exactly one file and the plural string
						// otherwise: 1 gives upload_file_done, 3 give upload_files_done.
						if (numFilesDone == 1) {
							text = numFilesDone + " " + getString(R.string.upload_file_done);
						} else {
							text = numFilesDone + " " + getString(R.string.upload_files_done);
						}

						builder.setSmallIcon(R.drawable.ap4_system_icon);

						builder.setTicker(getString(R.string.upload_done));

						builder.setContentTitle(getString(R.string.upload_done));

						builder.setContentText(text);

						builder.setContentIntent(pendingIntent);

						manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

						manager.notify(0, builder.build());

						// The summary is shown before the service stops; on a newer start id this
						// does not stop it.
						stopSelf(currentStartId);
					} else {
						numFilesDone++;
					}
				}

			}
		} catch (Exception error) {
			// Any exception in building or sending the request counts the file as failed.
			errorNotification();
		}
	}

	/**
	 * method to upload photos to server, and change builder when upload was approved
	 * 
	 * @param file
	 */
	protected void uploadPhoto(final File file, Uri temp) {
		// Offline counts the photo as failed without building the request.
		if (!AP4Mobile.getInstance().isOnline(getApplicationContext(), false)) {
			errorNotification();
		} else {
			Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			// Calendar.MONTH is 0-based, so 1 is added to give months 1 to 12 in day/month/year
			// order.
			int month = c.get(Calendar.MONTH) + 1;
			int day = c.get(Calendar.DAY_OF_MONTH);
			int minute = c.get(Calendar.MINUTE);
			int second = c.get(Calendar.SECOND);
			// HOUR_OF_DAY is the 24 hour clock (0 to 23). No field is zero padded,
			// so 7 minutes gives ":7".
			int hour = c.get(Calendar.HOUR_OF_DAY);

			String dateTaken = new StringBuilder().append(day).append("/")
					.append(month).append("/").append(year)
					.append(" ").append(hour).append(":").append(minute)
					.append(":").append(second).toString();

			// The lowercased name is used only as the file part's filename; photoName below
			// encodes the name in its original case.
			final String fileName = file.getName().toLowerCase();

			FileBody fb = new FileBody(file, ContentType.DEFAULT_BINARY, fileName);

			totalSize = file.length();

			ProgressMultiPartEntity multiPartPost = new ProgressMultiPartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, new ProgressMultiPartEntity.ProgressListener() {
				@Override
				public void transferred(long num) {
					// Progress is broadcast for every photo type except externalPhotoShare.
					if (!type.equals("externalPhotoShare")) {
						int progress = (int) ((num / (float) totalSize) * 100);
						sendBroadcast(file.hashCode(), progress, ACTION_STRING_ACTIVITY_PHOTO);
					}
				}
			});
			multiPartPost.addPart("file", fb);
			try {
				String userID = ((AP4Mobile) getApplicationContext()).getUserInfo().getUserId();

				// Each missing value counts the photo as failed and returns before numFile is
				// raised or a request is sent.
				if (userID == null) {
					errorNotification();
					return;

				} else if (constID == null) {
					errorNotification();
					return;

				} else if (fileName == null) {
					errorNotification();
					return;

				} else if (dateTaken == null) {
					errorNotification();
					return;

				} else {

					StringBody fn = new StringBody(Base64.encode(file.getName().getBytes()));

					multiPartPost.addPart("userId", new StringBody(userID));

					multiPartPost.addPart("constId", new StringBody(constID));

					multiPartPost.addPart("photoName", fn);

					multiPartPost.addPart("photoDescription", new StringBody(""));

					multiPartPost.addPart("photoDateTaken", new StringBody(dateTaken));
				}
			} catch (UnsupportedEncodingException e) {
				// Only logged; the upload continues with whichever parts were added before the
				// exception.
				Log.e(TAG, "Encoding Error");
			}

			numFile++;

			try {

				String response = AP4Mobile.getInstance().executeRequest(getString(R.string.urlUpload)
						+ "Photos/newupload/MobilePhotosUploadHandler.ashx", multiPartPost);

				String resposta;

				if (response == null) {
					Toast.makeText(getApplicationContext(), "A resposta e null", Toast.LENGTH_LONG).show();
				}

				// Results go to activities only for chooser and camera photos, not for shared
				// Uris.
				if (response != null && !type.equals("externalPhotoShare")) {
					resposta = response;

					ArrayList<String> al = (ArrayList<String>) AP4Mobile.getInstance().stringToArrayList(resposta);

					sendBroadcast(file.hashCode(), al, ACTION_STRING_ACTIVITY_PHOTO);
				}

				if (last) {
					numFilesDone++;

					String text;

					// Uses the singular photo string for exactly one photo and the plural string
					// otherwise.
					if (numFilesDone == 1) {
						text = numFilesDone + " " + getString(R.string.upload_photo_done);
					} else {
						text = numFilesDone + " " + getString(R.string.upload_photos_done);
					}

					builder.setSmallIcon(R.drawable.ap4_system_icon);

					builder.setTicker(getString(R.string.upload_done));

					builder.setContentTitle(getString(R.string.upload_done));

					builder.setContentText(text);

					builder.setContentIntent(pendingIntent);

					manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

					manager.notify(0, builder.build());

					stopSelf(currentStartId);

				} else {
					numFilesDone++;
				}

			} catch (Exception error) {
				// Any exception from the request or from parsing the reply counts the photo as
				// failed.
				Log.e(TAG, "Method OnFileSelect error");
				errorNotification();
			}
		}
	}

	/**
	 * Counts a failed upload and shows the summary after the last file
	 */
	private void errorNotification() {
		try {

			// Every call counts one failure; the summary and stopSelf happen only when last is
			// set.
			numFilesError++;

			if (last) {

				builder.setSmallIcon(R.drawable.ap4_system_icon);

				builder.setTicker(getString(R.string.upload_done));

				builder.setContentTitle(getString(R.string.upload_done));

				// For example, 2 done and 1 failed gives "2 " + all_files_uploaded + ", 1 " +
				// error_files_uploaded.
				builder.setContentText(numFilesDone + " " + getString(R.string.all_files_uploaded) + ", " + numFilesError + " " + getString(R.string.error_files_uploaded));

				builder.setContentIntent(pendingIntent);

				manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

				manager.notify(0, builder.build());

				// The refresh broadcast goes out on the action matching the batch type;
				// externalPhotoShare gets none.
				if (type.equals("fileChooserPhotos")) {

					sendBroadcast(true, ACTION_STRING_ACTIVITY_PHOTO);

				} else if (type.equals("fileChooserFiles")) {

					sendBroadcast(true, ACTION_STRING_ACTIVITY);

				} else if (type.equals("photoCamera")) {

					sendBroadcast(true, ACTION_STRING_ACTIVITY_PHOTO);

				}

				stopSelf(currentStartId);
			}

		} catch (Exception error) {
			// Exceptions are logged so that reporting a failure never ends the intent abnormally.
			Log.e(TAG, "ErrorNotification() " + error.getMessage());
		}
	}

	/**
	 * Counts a failed camera photo and shows the summary
	 */
	private void cameraPhotoError() {
		// The camera branch can fail before loadPhoto creates the builder and pending intent, so
		// both are made here and last is forced true. That way errorNotification posts the summary
		// and stops the service.
		last = true;
		builder = new Notification.Builder(this);
		pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, getProgressActivity(), 0);
		errorNotification();
	}

	/**
	 * Send the current percentage progress
	 * 
	 * @param docHash
	 * @param progress
	 * @param service
	 */
	public void sendBroadcast(int docHash, int progress, String service) {
		// Create a new Intent
		Intent new_intent = new Intent();
		// Put the file id and progress as extras
		new_intent.putExtra("id", docHash);
		// setPackage limits delivery to receivers inside this app's package.
		new_intent.putExtra("progress", progress);
		new_intent.setPackage(getPackageName());
		// Set the action for the intent
		new_intent.setAction(service);
		// Send the broadcast
		sendBroadcast(new_intent);
	}

	/**
	 * Send the current array list with all files that are going to be uploaded
	 * 
	 * @param items
	 * @param service
	 */
	public void sendBroadcast(ArrayList<ArrayList> items, String service) {
		// Create a new Intent
		Intent new_intent = new Intent();
		// Put the file list as an extra
		new_intent.putExtra("items", items);
		// Rows are delivered whole in the "items" extra under the given action.
		new_intent.setPackage(getPackageName());
		// Set the action for the intent
		new_intent.setAction(service);
		// Send the broadcast
		sendBroadcast(new_intent);
	}

	/**
	 * Send an error, canceling the progress
	 * 
	 * @param refresh
	 * @param service
	 */
	public void sendBroadcast(boolean refresh, String service) {
		// Create a new Intent
		Intent new_intent = new Intent();
		// Put the refresh flag as an extra
		new_intent.putExtra("refresh", refresh);
		// Set the action for the intent
		new_intent.setAction(service);
		// Send the broadcast
		sendBroadcast(new_intent);
	}

	/**
	 * Send the confirmation that a single file was completely uploaded
	 * 
	 * @param id
	 * @param item
	 * @param service
	 */
	public void sendBroadcast(int id, ArrayList<String> item, String service) {
		// Create a new Intent
		Intent new_intent = new Intent();
		// Put the refresh flag, file id and server response as extras
		new_intent.putExtra("refresh", true);

		// The id matches the first element of the file's row in items.
		new_intent.putExtra("id", id);

		new_intent.putExtra("item", item);
		new_intent.setPackage(getPackageName());
		// Set the action for the intent
		new_intent.setAction(service);
		// Send the broadcast
		sendBroadcast(new_intent);
	}

	/**
	 * Add all files that are going to be uploaded to the array list
	 * 
	 * @param files
	 * @param totalFiles
	 */
	public void addFilesToReceiver(List<LocalFile> files, int totalFiles, String service) {
		// Replaces any earlier list, so only the current batch is announced.
		items = new ArrayList<ArrayList>();

		for (int i = 0; i < totalFiles; i++) {
			ArrayList temp = new ArrayList();

			// The hashCode is the row key that progress and result broadcasts send as "id".
			temp.add(files.get(i).hashCode());

			String path = files.get(i).getPath();

			String[] fileNames;
			try {
				fileNames = URLDecoder.decode(path).split("/");
			} catch (IllegalArgumentException e) {
				fileNames = path.split("/");
			}

			// Characters other than letters, digits, dots and hyphens become underscores: "my
			// photo (1).jpg" becomes "my_photo__1_.jpg".
			String fileName = fileNames[fileNames.length - 1].replaceAll("[^a-zA-Z0-9.-]", "_");

			temp.add(fileName);

			// Each row starts with a progress of 0.
			temp.add(0);

			items.add(temp);
		}

		sendBroadcast(items, service);
	}

	/**
	 * Update the array list of all files that are going to be uploaded
	 * 
	 * @param file
	 * @param id
	 */
	public void updateFilesList(File file, int id) {

		// An id of -1 resets the list. Any other id removes the row of the given file.
		if (id == -1) {
			items = new ArrayList<ArrayList>();

		} else {
			for (int i = 0; i < items.size(); i++) {
				// The stored Integer and the autoboxed hashCode compare by value; only the first
				// matching row is removed.
				if (items.get(i).get(0).equals(file.hashCode())) {
					items.remove(i);
					break;
				}
			}
		}
	}

	/**
	 * Broadcast receiver answering requests for the current list of files
	 */
	private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only broadcasts with a "list" extra are answered, and nothing is sent until
			// addFilesToReceiver has built items.
			if (intent.getExtras().containsKey("list")) {
				if (items != null) {
					sendBroadcast(items, ACTION_STRING_ACTIVITY);
				}
			}
		}
	};

	/**
	 * Broadcast receiver answering requests for the current list of photos
	 */
	private BroadcastReceiver serviceReceiverPhoto = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getExtras().containsKey("list")) {
				if (items != null) {
					sendBroadcast(items, ACTION_STRING_ACTIVITY_PHOTO);
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// An IllegalArgumentException from a receiver that is not registered is logged; if the
			// first call throws, the second is not reached.
			unregisterReceiver(serviceReceiver);
			unregisterReceiver(serviceReceiverPhoto);
		} catch (IllegalArgumentException error) {
			Log.e(TAG, "onDestroy  " + error.getMessage());
		}
	}

	@Override
	public void onLowMemory() {
		// Adds nothing beyond the superclass behaviour.
		super.onLowMemory();
	}

	private Intent getProgressActivity() {

		Intent myIntent;

		// The isTablet resource picks the dashboard, with the openProgress extra, on tablets and
		// ProgressActivity elsewhere.
		if (getApplicationContext().getResources().getBoolean(R.bool.isTablet)) {
			myIntent = new Intent(getApplicationContext(), MainDashBoardActivity.class);
			myIntent.putExtra("openProgress", true);
			// FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of the target activity by
			// closing the activities above it.
			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else {
			myIntent = new Intent(getApplicationContext(), ProgressActivity.class);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		return myIntent;
	}
}
