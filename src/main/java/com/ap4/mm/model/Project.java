/*
 * Holds one project's details and provides static helpers that call the server's project endpoints
 * through the shared MyVolley queue. The main constructor trims the name and uses setStatus to map
 * the server's raw status code to a localized label. The date setters turn dashes and escaped
 * slashes into plain slashes. Most helpers build a URL from the urixml resource ending in the
 * user's token, enqueue the request and return, so results come back only through the listeners.
 * Deleting chains two calls: generateProjectBackup calls a separate upload host, and only its
 * success listener queues the DELETE.
 */
package com.ap4.mm.model;

import android.content.Context;

import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ap4.mm.AP4Mobile;
import com.ap4.mm.R;
import com.ap4.mm.utils.JsonListRequest;
import com.ap4.mm.utils.MyVolley;
import com.ap4.mm.utils.VoidRequest;
import com.google.android.gms.analytics.HitBuilders;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class used to hold the information of a Single Project.
 */

public class Project {

	private String id;
	private String name;
	private String endDate;
	/**
	 * After setStatus this holds a localized label; after setOtherStatus it holds the raw value.
	 */
	private String status;
	private String progress;
	private String startDate;
	private String updateDate;
	private boolean blocked;
	private boolean projectPowerUser;

	/**
	 * May be null here; getCategoryId hides that from callers.
	 */
	private String categoryId;

	private int numUpdatesTodos;
	private int numUpdatesFiles;
	private int numUpdatesPhotos;

	/**
	 * The name must not be null because it is trimmed, and the status must not be null because
	 * setStatus calls equalsIgnoreCase on it. The dates are stored as given, without the
	 * normalization that setStartDate and setEndDate apply.
	 */
	public Project(String id, String name, String endDate, String status,
			String progress, String updateDate, boolean isBlocked,
			String startDate, boolean projectPowerUser, int numUpdatesTodos,
			int numUpdatesFiles, int numUpdatesPhotos, String categoryId) {
		
		this.id = id;
		this.name = name.trim();
		this.endDate = endDate;
		setStatus(status);
		setProgress(progress);
		this.updateDate = updateDate;
		this.blocked = isBlocked;
		this.startDate = startDate;
		this.projectPowerUser = projectPowerUser;
		this.setNumUpdatesTodos(numUpdatesTodos);
		this.setNumUpdatesFiles(numUpdatesFiles);
		this.setNumUpdatesPhotos(numUpdatesPhotos);
		this.setCategoryId(categoryId);

	}
	
	
	/**
	 * Leaves every field at its default (null, false or 0), so getName and getStatus return null
	 * until they are set.
	 */
	public Project() {

	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		// Replaces dashes first, then each backslash-slash pair (the JSON escaped slash) with a
		// plain slash. For example, a\/b-c becomes a\/b/c and then a/b/c. A null argument throws
		// NullPointerException.
		this.endDate = endDate.replace("-", "/").replace("\\/", "/");
	}

	public String getStatus() {
		return status;
	}
	
	/**
	 * Stores the status verbatim and skips the localization done in setStatus.
	 */
	public void setOtherStatus (String status) {
		this.status = status;
	}

	/**
	 * Compares the code, ignoring case, against each known value and stores the matching string
	 * resource from AP4Mobile. Both concluded and completed map to the same label. An unknown code
	 * leaves the previous status unchanged, which is null on a new object, and a null code throws
	 * NullPointerException.
	 */
	public void setStatus(String status) {
		
		if (status.equalsIgnoreCase("active")) {
			this.status = AP4Mobile.getInstance().getString(R.string.proj_active);
			
		}
		
		if (status.equalsIgnoreCase("proposal")) { 
			this.status = AP4Mobile.getInstance().getString(R.string.proj_proposal);
			
		}
		
		if (status.equalsIgnoreCase("suspended")) {	
			this.status = AP4Mobile.getInstance().getString(R.string.proj_suspended);
			
		}
		
		if (status.equalsIgnoreCase("internal")) {
			this.status = AP4Mobile.getInstance().getString(R.string.proj_internal);
			
		}
		
		if (status.equalsIgnoreCase("archived")) {
			this.status = AP4Mobile.getInstance().getString(R.string.proj_archived);
			
		}
		
		if (status.equalsIgnoreCase("concluded") || status.equalsIgnoreCase("completed")) {
			this.status = AP4Mobile.getInstance().getString(R.string.proj_concluded);
		}
	}

	public String getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(String updateDate) {
		this.updateDate = updateDate;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void setBlocked(boolean isBlocked) {
		this.blocked = isBlocked;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		// Applies the same normalization as setEndDate.
		this.startDate = startDate.replace("-", "/").replace("\\/", "/");
	}

	public boolean isProjectPowerUser() {
		return projectPowerUser;
	}

	public void setProjectPowerUser(boolean projectPowerUser) {
		this.projectPowerUser = projectPowerUser;
	}

	public int getNumUpdatesTodos() {
		return numUpdatesTodos;
	}

	public void setNumUpdatesTodos(int numUpdatesTodos) {
		this.numUpdatesTodos = numUpdatesTodos;
	}

	public int getNumUpdatesFiles() {
		return numUpdatesFiles;
	}

	public void setNumUpdatesFiles(int numUpdatesFiles) {
		this.numUpdatesFiles = numUpdatesFiles;
	}
	
	public int getNumUpdatesPhotos() {
		return numUpdatesPhotos;
	}

	public void setNumUpdatesPhotos(int numUpdatesPhotos) {
		this.numUpdatesPhotos = numUpdatesPhotos;
	}
	public String getCategoryId () {
		// Returns an empty string instead of null, so callers can use the result without a null
		// check.
		return categoryId == null ? "" : categoryId;
	}
	
	public void setCategoryId (String categoryId) {
		this.categoryId = categoryId;
	}

	/**
	 * The culture goes into the path as a segment before the token; the current project held by
	 * AP4Mobile is not used here.
	 */
	public static void addProject(Context context, String culture, JSONObject body, Listener<JSONObject> listener, ErrorListener errorListener) {
		AP4Mobile.tracker.send(new HitBuilders.EventBuilder().setCategory("Project").setAction("New").build());
		VoidRequest voidRequest = new VoidRequest(Method.POST,
				context.getString(R.string.urixml) + "projects/" + culture + "/"
						+ AP4Mobile.getInstance().getUserInfo().getToken(),
				body, listener, errorListener);


		MyVolley.getInstance().addRequest(voidRequest);
	}

	/**
	 * Fetches one project by the id passed in, independent of the project held by AP4Mobile.
	 */
	public static void getProject(Context context, final String constID, JSONObject body, Listener<JSONObject> listener, ErrorListener errorListener) {
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Method.GET,
				context.getString(R.string.urixml) + "projects/" +
						constID + "/" + AP4Mobile.getInstance().getUserInfo().getToken(),
						body, listener, errorListener);

		MyVolley.getInstance().addRequest(jsObjRequest);
	}

	/**
	 * The parameters are final because the anonymous listener uses them after
	 * generateProjectBackup returns. The caller's listener only sees the DELETE response. If the
	 * backup fails, errorListener receives that error and no DELETE is sent.
	 */
	public static void deleteProject(final Context context, final String constID, final JSONObject body, final Listener<JSONObject> listener, final ErrorListener errorListener) {
		AP4Mobile.tracker.send(new HitBuilders.EventBuilder().setCategory("Project").setAction("Delete").build());
		
		// The project is only deleted once its backup has been generated
		generateProjectBackup(context, constID, body,
				new Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {


				// Reuses the same body that was sent with the backup request.
				VoidRequest jsObjRequest = new VoidRequest(Method.DELETE,
						context.getString(R.string.urixml) + "projects/" +
								constID + "/" + AP4Mobile.getInstance().getUserInfo().getToken(),
								body, listener, errorListener);


				MyVolley.getInstance().addRequest(jsObjRequest);

			}
		},

		errorListener);
	}

	public static void generateProjectBackup(Context context, String constID, JSONObject body, Listener<JSONObject> listener, ErrorListener errorListener) {
		// A device language of pt gives pt-PT, and every other language gives en-US. The value is
		// sent as the lastCulture query parameter.
		String culture;
		if (Locale.getDefault().getLanguage().equalsIgnoreCase("pt")){
			culture = "pt-PT";
		} else {
			culture = "en-US";
		}

		try {
			// Built on the urlUpload resource rather than urixml. The name and email are
			// URL-encoded as UTF-8, while userId and constID are appended as they are.
			// String.valueOf turns a null email into the text null.
			VoidRequest jsObjRequest = new VoidRequest(Method.GET,
					context.getString(R.string.urlUpload) + "MobileHandlers/GenerateBackupHandler.ashx?userId=" +
							AP4Mobile.getInstance().getUserInfo().getUserId() + "&constId=" + constID + "&name=" +
							URLEncoder.encode(AP4Mobile.getInstance().getUserInfo().getName(), "utf-8") + "&email=" +
							URLEncoder.encode(String.valueOf(AP4Mobile.getInstance().getUserInfo().getEmail()), "utf-8") +
							"&lastCulture=" + culture,
							body, listener, errorListener);


			MyVolley.getInstance().addRequest(jsObjRequest);
		} catch (UnsupportedEncodingException e) {
			// Java platforms are required to support UTF-8, so this branch is not expected to run.
			// If it does, the caller still gets an error callback, with an empty VolleyError.
			errorListener.onErrorResponse(new VolleyError());
		}
	}

	/**
	 * Lists projects under users/projects/; the path needs only the token, not a project id.
	 */
	public static void getAllProjects(Context context, JSONObject body, Listener<JSONObject> listener, ErrorListener errorListener) {
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Method.GET,
				context.getString(R.string.urixml) + "users/projects/"
						+ AP4Mobile.getInstance().getUserInfo().getToken(),
				body, listener, errorListener);

		MyVolley.getInstance().addRequest(jsObjRequest);
	}

	/**
	 * Unlike getCollaboratorsFromProject, the path has no project id, so this call does not depend
	 * on the current project.
	 */
	public static void getCollaborators(Context context, JSONObject json,  Listener<JSONArray> listener, ErrorListener errorListener) {
		JsonListRequest jsObjRequest = new JsonListRequest(Method.GET,
				context.getString(R.string.urixml) + "projects/users/"
						+ AP4Mobile.getInstance().getUserInfo().getToken(),
				json, listener, errorListener);

		MyVolley.getInstance().addRequest(jsObjRequest);
	}

	/**
	 * Scoped to the project currently held by AP4Mobile.
	 */
	public static void getCollaboratorsFromProject(Context context, JSONObject json,  Listener<JSONArray> listener, ErrorListener errorListener) {
		JsonListRequest jsObjRequest = new JsonListRequest(Method.GET,
				context.getString(R.string.urixml) + "projects/" 
						+ AP4Mobile.getInstance().getProjectInfo().getId() + "/users/" +
						AP4Mobile.getInstance().getUserInfo().getToken(),
				json, listener, errorListener);

		MyVolley.getInstance().addRequest(jsObjRequest);
	}

	/**
	 * The argument order differs from addProject, because body comes before culture here. The
	 * culture becomes a path segment after /users/.
	 */
	public static void inviteCollaborator(Context context, JSONObject body, String culture, Listener<JSONObject> listener, ErrorListener errorListener) {
		AP4Mobile.tracker.send(new HitBuilders.EventBuilder().setCategory("Project").setAction("Invite").build());
		VoidRequest voidRequest = new VoidRequest(Method.POST,
				context.getString(R.string.urixml) + "projects/" 
						+ AP4Mobile.getInstance().getProjectInfo().getId() + "/users/" + culture + "/" 
						+ AP4Mobile.getInstance().getUserInfo().getToken(),
				body, listener, errorListener);


		MyVolley.getInstance().addRequest(voidRequest);
	}

	/**
	 * Sends a PUT to the current project's root path. The analytics category here is Settings, not
	 * Project.
	 */
	public static void updateSettings(Context context, JSONObject body, Listener<JSONObject> listener, ErrorListener errorListener) {
		AP4Mobile.tracker.send(new HitBuilders.EventBuilder().setCategory("Settings").setAction("Update Settings").build());
		VoidRequest voidRequest = new VoidRequest(Method.PUT,
				context.getString(R.string.urixml) + "projects/" + 
						AP4Mobile.getInstance().getProjectInfo().getId() + "/" + 
						AP4Mobile.getInstance().getUserInfo().getToken(),
				body, listener, errorListener);


		MyVolley.getInstance().addRequest(voidRequest);
	}
	
	
	/**
	 * Returns the current project's photo list as a JSONArray; no analytics event is sent.
	 */
	public static void getPhotosFromProject(Context context, JSONObject json,  Listener<JSONArray> listener, ErrorListener errorListener) {
		JsonListRequest jsObjRequest = new JsonListRequest(Method.GET,
				context.getString(R.string.urixml) + "projects/" 
						+ AP4Mobile.getInstance().getProjectInfo().getId() + "/photos/" + 
						AP4Mobile.getInstance().getUserInfo().getToken(),
				json, listener, errorListener);

		MyVolley.getInstance().addRequest(jsObjRequest);
	}
	
	/**
	 * Follows the same pattern as getPhotosFromProject, but reads /activities/.
	 */
	public static void getActivities(Context context, JSONObject json,  Listener<JSONArray> listener, ErrorListener errorListener) {
		JsonListRequest jsObjRequest = new JsonListRequest(Method.GET,
				context.getString(R.string.urixml) + "projects/" 
						+ AP4Mobile.getInstance().getProjectInfo().getId() + "/activities/" + 
						AP4Mobile.getInstance().getUserInfo().getToken(),
				json, listener, errorListener);

		MyVolley.getInstance().addRequest(jsObjRequest);
	}
	
	public String getProgress() {
		return progress;
	}

	/**
	 * Stored exactly as received, with no parsing or range check.
	 */
	public void setProgress(String progress) {
		this.progress = progress;
	}
}
