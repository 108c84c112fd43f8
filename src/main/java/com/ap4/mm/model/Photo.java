/*
 * Holds one project photo's metadata and provides static helpers that call the server's photo
 * endpoints through the shared MyVolley queue. Each helper builds its URL from the urixml string
 * resource, a project id, the photo id and the signed-in user's token, which is the last path
 * segment. The project id comes from the project currently held by AP4Mobile, except in
 * getPhotoByProjectId, where the caller supplies it. A helper enqueues its request and returns at
 * once, and results arrive only through the given listeners. Most helpers first log a Google
 * Analytics event, so the event is counted even when the request later fails.
 */
package com.ap4.mm.model;

import android.content.Context;

import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ap4.mm.AP4Mobile;
import com.ap4.mm.R;
import com.ap4.mm.utils.JsonListRequest;
import com.ap4.mm.utils.MyVolley;
import com.ap4.mm.utils.VoidRequest;
import com.google.android.gms.analytics.HitBuilders;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class used to hold the information of a Single Project Photo.
 * 
 */

public class Photo implements Serializable {

	private String id;
	private String name;
	private String description;
	private String dateUploaded;
	private String size;
	private int numComments;
	private boolean updated;
	private String constId;
	/**
	 * Stays an empty string rather than null when the object is built with the eight-argument
	 * constructor.
	 */
	private String shortenUrl;

	/**
	 * Leaves the shortened URL empty. dateUploaded must not be null, because its setter calls
	 * replace on it.
	 */
	public Photo(String id, String name, String description,
			String dateUploaded, String size, int numComments, boolean updated, String constId) {
		setId(id);
		setName(name);
		setDescription(description);
		setDateUploaded(dateUploaded);
		setSize(size);
		setNumComments(numComments);
		setUpdated(updated);
		setConstID(constId);
		setShortenURL("");
	}
	
	/**
	 * Same as the other constructor, but also stores the shortened URL as given.
	 */
	public Photo(String id, String name, String description,
			String dateUploaded, String size, int numComments, boolean updated, String constId, String shortenUrl) {
		setId(id);
		setName(name);
		setDescription(description);
		setDateUploaded(dateUploaded);
		setSize(size);
		setNumComments(numComments);
		setUpdated(updated);
		setConstID(constId);
		setShortenURL(shortenUrl);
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDateUploaded() {
		return dateUploaded;
	}

	public void setDateUploaded(String dateUploaded) {
		// Turns every dash into a slash, so "a-b-c" is stored as "a/b/c". A null argument throws
		// NullPointerException.
		this.dateUploaded = dateUploaded.replace("-", "/");
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public int getNumComments() {
		return numComments;
	}

	public void setNumComments(int numComments) {
		this.numComments = numComments;
	}

	public boolean isUpdated() {
		return updated;
	}

	public void setUpdated(boolean updated) {
		this.updated = updated;
	}

	public String getConstID() {
		return constId;
	}

	public void setConstID(String constID) {
		this.constId = constID;
	}

	public String getShortenURL() {
		return shortenUrl;
	}

	public void setShortenURL(String shortenURL) {
		this.shortenUrl = shortenURL;
	}

	/**
	 * Sends a DELETE for the photo, and the body is passed through to VoidRequest unchanged. The
	 * photo id is inserted into the path without URL encoding, so it must already be a valid path
	 * segment.
	 */
	public static void deletePhoto (Context context, final String docID, JSONObject body, Listener<JSONObject> listener, ErrorListener errorListener) {
		// Logged before the request is queued, so deletes that fail are counted too.
		AP4Mobile.tracker.send(new HitBuilders.EventBuilder().setCategory("Photo").setAction("Delete").build());
		
		VoidRequest jsObjRequest = new VoidRequest(Method.DELETE,
				context.getString(R.string.urixml) + "projects/" 
						+ AP4Mobile.getInstance().getProjectInfo().getId() + "/photos/" + docID + "/" 
						+ AP4Mobile.getInstance().getUserInfo().getToken(),
				body, listener, errorListener);

		MyVolley.getInstance().addRequest(jsObjRequest);
	}

	/**
	 * Uses the same URL as deletePhoto, but with PUT, and carries the caller's body.
	 */
	public static void updatePhoto (Context context, final String docID, JSONObject body, Listener<JSONObject> listener, ErrorListener errorListener) {
		AP4Mobile.tracker.send(new HitBuilders.EventBuilder().setCategory("Photo").setAction("Update").build());
		
		VoidRequest jsObjRequest = new VoidRequest(Method.PUT,
				context.getString(R.string.urixml) + "projects/" 
						+ AP4Mobile.getInstance().getProjectInfo().getId() + "/photos/" + docID + "/"
						+ AP4Mobile.getInstance().getUserInfo().getToken(),
				body, listener, errorListener);

		MyVolley.getInstance().addRequest(jsObjRequest);
	}

	/**
	 * Sends no analytics event. On success, the parsed JSON object reaches the listener.
	 */
	public static void getPhoto(Context context, final String photoId, JSONObject body, Listener<JSONObject> listener, ErrorListener errorListener) {
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Method.GET,
				context.getString(R.string.urixml) + "projects/" 
						+ AP4Mobile.getInstance().getProjectInfo().getId() + "/photos/" 
						+ photoId + "/" + AP4Mobile.getInstance().getUserInfo().getToken(),
				body, listener, errorListener);

		MyVolley.getInstance().addRequest(jsObjRequest);
	}

	/**
	 * Works like getPhoto, but takes the project id from the caller, so it does not depend on the
	 * project held by AP4Mobile. The user token is still read from AP4Mobile.
	 */
	public static void getPhotoByProjectId(Context context, final String photoId, String projectId, JSONObject body, Listener<JSONObject> listener, ErrorListener errorListener) {
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Method.GET,
				context.getString(R.string.urixml) + "projects/" 
						+ projectId + "/photos/" 
						+ photoId + "/" + AP4Mobile.getInstance().getUserInfo().getToken(),
				body, listener, errorListener);

		MyVolley.getInstance().addRequest(jsObjRequest);
	}

	/**
	 * Requests the /shorten/ path for the photo. The response object goes to the listener, and
	 * this method does not write it back into any Photo instance.
	 */
	public static void getShortenURL(Context context, final String docID, JSONObject body, Listener<JSONObject> listener, ErrorListener errorListener) {
		AP4Mobile.tracker.send(new HitBuilders.EventBuilder().setCategory("Photo").setAction("Share URL").build());
		
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Method.GET,
				context.getString(R.string.urixml) + "projects/" 
						+ AP4Mobile.getInstance().getProjectInfo().getId() + "/photos/" + docID + "/shorten/" 
						+ AP4Mobile.getInstance().getUserInfo().getToken(),
				body, listener, errorListener);

		MyVolley.getInstance().addRequest(jsObjRequest);
	}

	/**
	 * Uses JsonListRequest, so on success the listener receives a JSONArray from the photo's
	 * /discussions/ path.
	 */
	public static void getComments(Context context, String photoId, JSONObject json,  Listener<JSONArray> listener, ErrorListener errorListener) {
		AP4Mobile.tracker.send(new HitBuilders.EventBuilder().setCategory("Photo").setAction("List Comments").build());
		
		JsonListRequest jsObjRequest = new JsonListRequest(Method.GET,
				context.getString(R.string.urixml) + "projects/" 
						+ AP4Mobile.getInstance().getProjectInfo().getId() + "/photos/" + photoId + "/discussions/" + 
						AP4Mobile.getInstance().getUserInfo().getToken(),
				json, listener, errorListener);

		MyVolley.getInstance().addRequest(jsObjRequest);
	}

	/**
	 * Sends a POST to the same /discussions/ path that getComments reads with GET.
	 */
	public static void addComment(Context context, String photoId, JSONObject json,  Listener<JSONObject> listener, ErrorListener errorListener) {
		AP4Mobile.tracker.send(new HitBuilders.EventBuilder().setCategory("Photo").setAction("Add Comment").build());
		
		VoidRequest jsObjRequest = new VoidRequest(Method.POST,
				context.getString(R.string.urixml) + "projects/" 
						+ AP4Mobile.getInstance().getProjectInfo().getId() + "/photos/" + photoId + "/discussions/" + 
						AP4Mobile.getInstance().getUserInfo().getToken(),
				json, listener, errorListener);

		MyVolley.getInstance().addRequest(jsObjRequest);
	}

	/**
	 * Reads the list under /share/users/ as a JSONArray, and sends no analytics event.
	 */
	public static void getSharedPhotoCollaborators(Context context, String photoId, JSONObject json,  Listener<JSONArray> listener, ErrorListener errorListener) {
		JsonListRequest jsObjRequest = new JsonListRequest(Method.GET,
				context.getString(R.string.urixml) + "projects/" 
						+ AP4Mobile.getInstance().getProjectInfo().getId() + "/photos/" + photoId + "/share/users/" + 
						AP4Mobile.getInstance().getUserInfo().getToken(),
				json, listener, errorListener);

		MyVolley.getInstance().addRequest(jsObjRequest);
	}

	/**
	 * Posts to /share/, one level above the path that getSharedPhotoCollaborators reads.
	 */
	public static void sharePhotoWithCollaborators(Context context, String photoId, JSONObject json,  Listener<JSONObject> listener, ErrorListener errorListener) {
		AP4Mobile.tracker.send(new HitBuilders.EventBuilder().setCategory("Photo").setAction("Share Collaborator").build());
		
		VoidRequest jsObjRequest = new VoidRequest(Method.POST,
				context.getString(R.string.urixml) + "projects/" 
						+ AP4Mobile.getInstance().getProjectInfo().getId() + "/photos/" + photoId + "/share/" + 
						AP4Mobile.getInstance().getUserInfo().getToken(),
				json, listener, errorListener);

		MyVolley.getInstance().addRequest(jsObjRequest);
	}
}
