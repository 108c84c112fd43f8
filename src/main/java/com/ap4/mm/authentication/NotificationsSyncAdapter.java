/*
 * Asks the backend for notification items changed since the last stored timestamp and turns them
 * into status-bar notifications. Each sync resets the login retry counter and calls loadProgress,
 * which posts the filter set and, on success, passes the parsed lines to showNotifications. A 410
 * response triggers autoLogin, whose success calls loadProgress again, for up to three re-logins
 * per sync. showNotifications saves the server's new timestamp to private preferences, then builds
 * an Intent for each title line, fetching the task, photo or file first where needed, and posts it
 * through showAndroidNotification. Failures are reported by setting databaseError on the
 * SyncResult.
 */
package com.ap4.mm.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ap4.mm.AP4Mobile;
import com.ap4.mm.ListDiscussionCommentsActivity;
import com.ap4.mm.ObjectDetailsActivity;
import com.ap4.mm.ProgressActivity;
import com.ap4.mm.ProgressLinks;
import com.ap4.mm.ProgressLinks.ProgressLine;
import com.ap4.mm.R;
import com.ap4.mm.TodoDetailsActivity;
import com.ap4.mm.model.File;
import com.ap4.mm.model.Photo;
import com.ap4.mm.model.ToDo;
import com.ap4.mm.model.User;
import com.ap4.mm.sso.SamsungKnoxSSO;
import com.ap4.mm.tablet.MainDashBoardActivity;
import com.ap4.mm.tablet.ProjectDashBoard;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Define an implementation of AbstractThreadedSyncAdapter for getting
 * notifications from the backend
 */
public class NotificationsSyncAdapter extends AbstractThreadedSyncAdapter {

	private final AccountManager mAccountManager;
	private final Context context;

	/**
	 * This counter is static, so every adapter instance shares it. It counts re-login attempts
	 * after 410 responses and is reset at the start of each sync.
	 */
	private static int countLogin;

	public NotificationsSyncAdapter(Context context, boolean autoInitialize) {

		super(context, autoInitialize);
		this.context = context;
		mAccountManager = AccountManager.get(context);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {

		try {

			// Resetting here gives each sync a fresh budget of three re-login attempts.
			countLogin = 0;

			loadProgress(syncResult);

		} catch (final Exception e) {
			// Any exception escaping loadProgress marks the sync as failed instead of propagating
			// out of the sync thread.
			syncResult.databaseError = true;
		}
	}

	private void loadProgress(final SyncResult syncResult) {

		try {

			JSONObject filters = new JSONObject();

			SharedPreferences sharePref = PreferenceManager
					.getDefaultSharedPreferences(context);

			// The three id filters are private fields that keep their declared values in this
			// class, so every request sends the same ones.
			filters.put("moduleId", moduleIdFilter);
			filters.put("userIdFilter", userIdFilter);
			filters.put("constIdFilter", constIdFilter);
			filters.put("culture", context.getString(R.string.culture));
			// getTimeStamp returns 0 until showNotifications has stored a server timestamp, so the
			// first sync asks from 0.
			filters.put("prevtimestamp", getTimeStamp());
			filters.put("isForNotifications", true);
			// Each filter defaults to true when the matching checkbox on the preferences screen
			// has never been saved.
			filters.put("filterTasks", sharePref.getBoolean("notifications_tasks", true));
			filters.put("filterFiles", sharePref.getBoolean("notifications_files", true));
			filters.put("filterPhotos", sharePref.getBoolean("notifications_photos", true));
			filters.put("filterComments", sharePref.getBoolean("notifications_comments", true));

			User.getNotifications(AP4Mobile.getInstance()
					.getApplicationContext(), filters,
					new Response.Listener<JSONArray>() {
						@Override
						public void onResponse(JSONArray response) {

							// An empty result is not a failure here: an empty array prints as
							// "[]", which is non-empty text, so it reaches showNotifications as an
							// empty collection and shows nothing.
							if (response.toString() != null
									&& !response.toString().equals("")) {
								Gson gson = new Gson();

								// The anonymous TypeToken subclass keeps the generic element type,
								// so Gson builds ProgressLine objects.
								Type collectionType = new TypeToken<Collection<ProgressLine>>() {
								}.getType();

								Collection<ProgressLine> listProgressLine = gson
										.fromJson(response.toString(),
												collectionType);

								showNotifications(listProgressLine);
							} else {
								syncResult.databaseError = true;
							}

						}
					}, new Response.ErrorListener() {
						public void onErrorResponse(VolleyError error) {

							try {

								if (error != null) {
									// Trace for repeated 410 responses: counter values 0, 1 and 2
									// each call autoLogin and then increment. At 3 the sync is
									// marked failed instead of logging in again.
									if (error.networkResponse != null
											&& error.networkResponse.statusCode == 410) {
										if (countLogin != 3) {
											autoLogin(syncResult);
											countLogin++;
										} else {
											syncResult.databaseError = true;
										}
									} else {
										// Any other HTTP error, or one with no network response,
										// fails the sync without a retry.
										syncResult.databaseError = true;
									}
								}
							} catch (Exception e1) {
							}
						}
					});

		} catch (Exception e) {
			// Reached when building the JSON filters or issuing the request throws.
			syncResult.databaseError = true;
		}
	}

	/**
	 * Picks the login route from the stored account kind: Google, Centrify, or username and
	 * password. Each successful route stores the returned user globally before calling
	 * loadProgress again, so a backend that keeps answering 410 is bounded only by countLogin.
	 */
	private void autoLogin(final SyncResult syncResult) {

		if (AP4Mobile.getInstance().isGoogleUser(getContext())) {
			try {
				JSONObject params = new JSONObject();
				// The Google route sends the stored login name as email and empty strings for the
				// other fields.
				params.put("username", "");
				params.put("email", AP4Mobile.getInstance()
						.getUsernameForLogin(getContext()));
				params.put("culture", "");
				params.put("companyname", "");
				params.put("photo", "");
				User.loginGoogleAccount(getContext(), params,
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								Gson gson = new Gson();

								Type collectionType = new TypeToken<User>() {
								}.getType();

								User userInfo = gson.fromJson(
										response.toString(), collectionType);

								// set global login user info
								AP4Mobile.getInstance().setUserInfo(userInfo);

								loadProgress(syncResult);

								
							}
						}, new Response.ErrorListener() {
							public void onErrorResponse(VolleyError error) {
								syncResult.databaseError = true;
							}
						});
			} catch (Exception ex) {
				syncResult.databaseError = true;
			}
		} else if (AP4Mobile.getInstance().isCentrifyUser(getContext())) {
			
            // The single sign-on component reports back by message. A what of 1 retries
            // loadProgress, 2 marks the sync failed, and other codes are ignored.
            Handler handler =  new Handler() {
				@Override
				public void handleMessage(Message msg)
				{
					if(msg.what ==1) {
						
						loadProgress(syncResult);
						
					}  else if(msg.what ==2) {
						syncResult.databaseError = true;
					}
				}
			};
			
			SamsungKnoxSSO sso = SamsungKnoxSSO.getSingletonObject(this.getContext());
			sso.login(handler);
			
			
		} else {

			// Falls back to the stored username and password. An exception while building this
			// request is discarded without flagging the sync.
			try {
				JSONObject params = new JSONObject();
				params.put("username", AP4Mobile.getInstance()
						.getUsernameForLogin(getContext()));
				params.put("password", AP4Mobile.getInstance()
						.getPasswordForLogin(getContext()));

				User.login(getContext(), params, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Gson gson = new Gson();

						Type collectionType = new TypeToken<User>() {
						}.getType();

						User user = gson.fromJson(response.toString(),
								collectionType);

						// set global login user info
						AP4Mobile.getInstance().setUserInfo(user);

						loadProgress(syncResult);

					}
				}, new Response.ErrorListener() {
					public void onErrorResponse(VolleyError error) {
						
						syncResult.databaseError = true;
					}
				});
			} catch (Exception ex) {
				
			}
		}
	}

	private String moduleIdFilter = "";
	private String userIdFilter = "";
	private String constIdFilter = "";

	/**
	 * Walks the server lines in order. A line of type "timestamp" updates the stored sync point,
	 * and a line of type "title" becomes one notification whose target depends on the aux of its
	 * first link. Lines of other types are skipped.
	 */
	public void showNotifications(
			Collection<ProgressLine> list_progress) {

		
		Iterator<ProgressLine> i = list_progress.iterator();

		while (i.hasNext()) {

			ProgressLine item = i.next();

			if (item.getType().equals("timestamp")) {

				ArrayList<ProgressLinks> listLinks = (ArrayList<ProgressLinks>) item
						.getTextLinks();
				// A timestamp line may carry several links. Each one typed "timestamp" overwrites
				// the stored value, so the last one wins.
				int tam = listLinks.size();

				for (int j = 0; j < tam; j++) {

					ProgressLinks pl = listLinks.get(j);

					if (pl.type.equals("timestamp")) {

						try {
							setTimeStamp(Long.parseLong(pl.value));
						} catch (Exception e) {
							// A value that does not parse as a long resets the stored point to 0,
							// so the next sync requests from the start.
							setTimeStamp(0);
						}
					}

				}

			} else if (item.getType().equals("title")) {

				String title = item.getText();

				// Only the first link is read, and a title line whose first link is not typed
				// "subtitle" produces no notification.
				ProgressLinks pl = ((ArrayList<ProgressLinks>) item
						.getTextLinks()).get(0);

				if (pl.type.equals("subtitle")) {

					String subtitle = pl.value;

					// Strips markup tokens from the text; for example "Task
					// u003cstrongu003eAu003c/strongu003e doneBREAKLINE" becomes "Task A done".
					subtitle = subtitle.replace("BREAKLINE", "");
					subtitle = subtitle.replace("u0027", "\"");
					subtitle = subtitle.replace("u003cstrongu003e", "");
					subtitle = subtitle.replace("u003c/strongu003e", "");
					

					// A link without an object id opens the progress list with
					// fromNotificationStatus set; otherwise aux chooses the target.
					if (!pl.objectId.equals("")) {

						if (pl.aux.equals("task")) {

							final String titleFinal =  title;
							final String subtitleFinal = subtitle;
							
							
							// item.getTime() is passed as the request's project argument and later
							// as projectIdFromNotification. The notification is posted only when
							// the fetch succeeds; on error nothing is shown.
							ToDo.getTodoByProjectId(AP4Mobile.getInstance()
									.getApplicationContext(), pl.objectId,
									item.getTime(), null,
									new Response.Listener<JSONObject>() {
										@Override
										public void onResponse(
												JSONObject response) {

											Gson gson = new Gson();

											Type collectionType = new TypeToken<ToDo>() {
											}.getType();

											ToDo todo = gson.fromJson(
													response.toString(),
													collectionType);

											linkOpenTask(item.getTime(), todo, titleFinal,subtitleFinal);

										}
									}, new Response.ErrorListener() {
										public void onErrorResponse(
												VolleyError error) {
										}
									});

						} else if (pl.aux.equals("photo")) {

							final String titleFinal = title;
							final String subtitleFinal = subtitle;
							
							// Same flow as the task branch, ending in linkOpenPhoto.
							Photo.getPhotoByProjectId(AP4Mobile.getInstance()
									.getApplicationContext(), pl.objectId,
									item.getTime(), null,
									new Response.Listener<JSONObject>() {
										@Override
										public void onResponse(
												JSONObject response) {

											Gson gson = new Gson();

											Type collectionType = new TypeToken<Photo>() {
											}.getType();

											Photo photo = gson.fromJson(
													response.toString(),
													collectionType);

											linkOpenPhoto(item.getTime(), photo,titleFinal,subtitleFinal);

										}
									}, new Response.ErrorListener() {
										public void onErrorResponse(
												VolleyError error) {
										}
									});

						}

						else if (pl.aux.equals("file")) {

							final String titleFinal = title;
							final String subtitleFinal =  subtitle;
							
							// Same flow as the task branch, ending in linkOpenFile.
							File.getFileByProjectId(AP4Mobile.getInstance()
									.getApplicationContext(), pl.objectId,
									item.getTime(), null,
									new Response.Listener<JSONObject>() {
										@Override
										public void onResponse(
												JSONObject response) {

											Gson gson = new Gson();

											Type collectionType = new TypeToken<File>() {
											}.getType();

											File file = gson.fromJson(
													response.toString(),
													collectionType);

											linkOpenFile(item.getTime(), file, titleFinal,subtitleFinal);

										}
									}, new Response.ErrorListener() {
										public void onErrorResponse(
												VolleyError error) {
										}
									});

						}

						else if (pl.aux.equals("discussion")) {

							Intent myIntent = null;

							// Tablets open the discussion inside ProjectDashBoard and phones open
							// the comment list directly; both get the same bundle.
							if (context.getResources().getBoolean(
									R.bool.isTablet)) {

								Bundle bundle = new Bundle();
								bundle.putString("type", "discussion");
								bundle.putString("discussionId", pl.objectId);
								bundle.putString("discussionName", title);
								bundle.putBoolean("fromNotification", true);
								bundle.putString("projectIdFromNotification",
										item.getTime());

								myIntent = new Intent(context,
										ProjectDashBoard.class);
								myIntent.putExtras(bundle);

							} else {

								Bundle bundle = new Bundle();
								bundle.putString("type", "discussion");
								bundle.putString("discussionId", pl.objectId);
								bundle.putString("discussionName", title);
								bundle.putBoolean("fromNotification", true);
								bundle.putString("projectIdFromNotification",
										item.getTime());

								myIntent = new Intent(context,
										ListDiscussionCommentsActivity.class);
								myIntent.putExtras(bundle);

							}

							showAndroidNotification(title, subtitle, myIntent);

						} else {

							Intent myIntent = null;

							// Any other aux opens the progress view, on tablets through
							// MainDashBoardActivity with openProgress set.
							if (context.getResources().getBoolean(
									R.bool.isTablet)) {

								myIntent = new Intent(context,
										MainDashBoardActivity.class);

								myIntent.putExtra("openProgress", true);
								myIntent.addFlags(
										Intent.FLAG_ACTIVITY_CLEAR_TOP);

							} else {
								myIntent = new Intent(context,
										ProgressActivity.class);

								myIntent.addFlags(
										Intent.FLAG_ACTIVITY_CLEAR_TOP);
							}

							showAndroidNotification(title, subtitle, myIntent);

						}

					} else {

						Intent myIntent = new Intent(context,
								ProgressActivity.class);

						myIntent.putExtra("fromNotificationStatus", true);
						myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						showAndroidNotification(title, subtitle, myIntent);
					}

				}
			}
		}

	}

	/**
	 * Builds an auto-cancelling notification that uses the default sound, vibration and lights.
	 * The id is subtitle.hashCode(), so a second notification with the same subtitle replaces the
	 * first, and setOnlyAlertOnce keeps the replacement from alerting again.
	 */
	public void showAndroidNotification(String title, String subtitle,
			Intent myIntent) {

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context).setSmallIcon(R.drawable.ap4_system_icon)
				.setContentTitle(title).setAutoCancel(true).setTicker(title)
				.setDefaults(Notification.DEFAULT_ALL)
				.setOnlyAlertOnce(true).setContentText(subtitle);

		// FLAG_ONE_SHOT lets this PendingIntent be sent only once. The request code is the
		// notification's id, so each notification keeps its own intent and extras.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
				subtitle.hashCode(), myIntent, PendingIntent.FLAG_ONE_SHOT);

		mBuilder.setContentIntent(resultPendingIntent);

		NotificationManager mNotifyMgr = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		mNotifyMgr.notify(subtitle.hashCode(), mBuilder.build());

	}

	/**
	 * Saves the server's sync point in the private "MyPrefsFile" store. commit writes
	 * synchronously, so the value is in place for the next loadProgress.
	 */
	public void setTimeStamp(long timestamp) {

		context.getSharedPreferences("MyPrefsFile", 0).edit()
				.putLong("timestamp", timestamp).commit();

	}

	/**
	 * Returns 0 when no value has been saved yet.
	 */
	public long getTimeStamp() {

		return context.getSharedPreferences("MyPrefsFile", 0).getLong(
				"timestamp", 0);
	}

	/**
	 * constID is the project id carried over from the server line. File and photo both open
	 * ObjectDetailsActivity, and the isFile flag tells the two apart.
	 */
	private void linkOpenFile(String constID, File file, String title,
			String subtitle) {

		Bundle bundle = new Bundle();
		bundle.putBoolean("isFile", true);
		bundle.putSerializable("document", file);
		bundle.putBoolean("fromNotification", true);
		bundle.putString("projectIdFromNotification", constID);

		Intent myIntent = new Intent(context, ObjectDetailsActivity.class);
		myIntent.putExtras(bundle);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		showAndroidNotification(title, subtitle, myIntent);
	}

	/**
	 * Same target and extras as linkOpenFile, with isFile set to false.
	 */
	private void linkOpenPhoto(String constID, Photo photo, String title,
			String subtitle) {

		Intent myIntent = new Intent(context, ObjectDetailsActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("isFile", false);
		bundle.putSerializable("document", photo);
		bundle.putBoolean("fromNotification", true);
		bundle.putString("projectIdFromNotification", constID);
		myIntent.putExtras(bundle);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		showAndroidNotification(title, subtitle, myIntent);
	}

	private void linkOpenTask(String constID, ToDo todo, String title,
			String subtitle) {

		Intent myIntent = new Intent(context, TodoDetailsActivity.class);
		myIntent.putExtra("todo", todo);
		myIntent.putExtra("fromNotification", true);
		myIntent.putExtra("projectIdFromNotification", constID);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		showAndroidNotification(title, subtitle, myIntent);
	}
}
