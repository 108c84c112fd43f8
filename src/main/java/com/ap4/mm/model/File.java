/*
 * Holds one file's metadata as a value object and sends the server calls that act on files. Each
 * static method builds a URL from the urixml string resource, then "projects/", the current
 * project id from AP4Mobile, the file path parts, and the user's token as the last segment. It
 * then queues the request on the shared MyVolley queue, and the result reaches the caller only
 * through the given success or error listener. User info on AP4Mobile must be set before any call,
 * and project info before every call except getFileByProjectId, because the URL is built from
 * their getId() and getToken(). Many methods send an analytics event before queuing, so the event
 * is counted even when the request later fails.
 */
package com.ap4.mm.model;

import android.content.Context;

import com.android.volley.Request;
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
 * All fields are Strings, an int or a boolean, so default Java serialization covers every field,
 * and a File can be put into an Android Intent or Bundle as a Serializable.
 */
public class File implements Serializable  {
    private String id;
    private String name;
    private String description;
    private String extension;
    private String version;
    private String uploadDate;
    private String size;
    private int numComments;
    private String constId;
	/**
	 * Neither constructor sets this, so it stays false until setUpdated is called.
	 */
	private boolean updated;
    /**
     * The first constructor sets this to an empty string, so it is null only if null is passed in
     * or set later.
     */
    private String shortenURL;

    /**
     * Every value goes through its setter, so the dash conversion in setDateUploaded applies here
     * too. A null uploadDate throws NullPointerException during construction.
     */
    public File(String id, String name, String description, String extension, String version, String uploadDate, String size,
            int numComments, String constId) {
        this.setId(id);
        this.setName(name);
        this.setDescription(description);
        this.setExtension(extension);
        this.setVersion(version);
        this.setDateUploaded(uploadDate);
        this.setSize(size);
        this.setNumComments(numComments);
        this.setConstID(constId);
        this.setShortenURL("");
    }

    /**
     * Same as the first constructor, except that it keeps the given shortened URL instead of an
     * empty string.
     */
    public File(String id, String name, String description, String extension, String version, String uploadDate, String size,
                int numComments, String constId, String shortenURL) {
        this.setId(id);
        this.setName(name);
        this.setDescription(description);
        this.setExtension(extension);
        this.setVersion(version);
        this.setDateUploaded(uploadDate);
        this.setSize(size);
        this.setNumComments(numComments);
        this.setConstID(constId);
        this.setShortenURL(shortenURL);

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

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDateUploaded() {
        return uploadDate;
    }

    public void setDateUploaded(String dateUploaded) {
    	// Every "-" is replaced, not just the first, so "a-b-c" is stored and returned by
    	// getDateUploaded as "a/b/c". A null argument throws NullPointerException.
    	this.uploadDate = dateUploaded.replace("-", "/");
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

    public String getConstID() {
        return constId;
    }

    public void setConstID(String constID) {
        this.constId = constID;
    }
    
    public boolean isUpdated() {
		return updated;
	}

	public void setUpdated(boolean updated) {
		this.updated = updated;
	}

    public String getShortenURL() {
        return shortenURL;
    }

    public void setShortenURL(String shortenURL) {
        this.shortenURL = shortenURL;
    }

    /**
     * Sends a GET to projects/{current project}/files/{fileId}/{token}, and the success listener
     * receives the parsed JSONObject.
     */
    public static void getFile(Context context, String fileId, JSONObject json, Listener<JSONObject> success, ErrorListener error) {

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, context.getString(R.string.urixml) +
                "projects/" + AP4Mobile.getInstance().getProjectInfo().getId() + "/files/" +
                fileId + "/" + AP4Mobile.getInstance().getUserInfo().getToken(), json, success, error);

        MyVolley.getInstance().addRequest(jsObjRequest);
    }

    /**
     * Same request as getFile, but it takes the project id from the argument instead of AP4Mobile.
     * This lets a file in a project other than the current one be fetched, while the token still
     * comes from the current user.
     */
    public static void getFileByProjectId(Context context, String fileId, String projectID, JSONObject json, Listener<JSONObject> success, ErrorListener error) {

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, context.getString(R.string.urixml) +
                "projects/" + projectID + "/files/" +
                fileId + "/" + AP4Mobile.getInstance().getUserInfo().getToken(), json, success, error);

        MyVolley.getInstance().addRequest(jsObjRequest);
    }
    
    public static void deleteFile(Context context, String docID, JSONObject json, Listener<JSONObject> success, ErrorListener error) {
    	// Send Action to Google Analytics
    	AP4Mobile.tracker.send(new HitBuilders.EventBuilder().setCategory("File").setAction("Delete").build());
    	
        // Same path as getFile and updateFile, so only the HTTP method tells the server to delete.
        VoidRequest jsObjRequest = new VoidRequest(Request.Method.DELETE, context.getString(R.string.urixml) + 
        		"projects/"+ AP4Mobile.getInstance().getProjectInfo().getId() + "/files/" + 
        		docID + "/" + AP4Mobile.getInstance().getUserInfo().getToken(), json, success, error);

        MyVolley.getInstance().addRequest(jsObjRequest);
    }

    public static void updateFile(Context context, String docID, JSONObject json, Listener<JSONObject> success, ErrorListener error) {
    	// Send Action to Google Analytics
    	AP4Mobile.tracker.send(new HitBuilders.EventBuilder().setCategory("File").setAction("Update").build());
    	
        // PUT on the same path as getFile, with json sent as the request body.
        VoidRequest jsObjRequest = new VoidRequest(Request.Method.PUT, context.getString(R.string.urixml) + 
        		"projects/"+ AP4Mobile.getInstance().getProjectInfo().getId() + "/files/" + 
        		docID + "/" + AP4Mobile.getInstance().getUserInfo().getToken(), json, success, error);

        MyVolley.getInstance().addRequest(jsObjRequest);
    }

    public static void getSharedUsers(Context context, String docID, JSONObject json, Listener<JSONArray> success, ErrorListener error) {

        // Reads the file's share list as a JSONArray. It uses the same path and request type as
        // getSharedFileCollaborators.
        JsonListRequest jsObjRequest = new JsonListRequest(Request.Method.GET, context.getString(R.string.urixml) +
                "projects/" + AP4Mobile.getInstance().getProjectInfo().getId() + "/files/" +
                docID + "/share/users/" + AP4Mobile.getInstance().getUserInfo().getToken(), json, success, error);

        MyVolley.getInstance().addRequest(jsObjRequest);
    }

    public static void getShortenURL(Context context, String docID, JSONObject json, Listener<JSONObject> success, ErrorListener error) {
        // Send Action to Google Analytics
        AP4Mobile.tracker.send(new HitBuilders.EventBuilder().setCategory("File").setAction("Share URL").build());

        // The answer is only handed to the success listener. Nothing here writes it into a File's
        // shortenURL field.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, context.getString(R.string.urixml) +
                "projects/" + AP4Mobile.getInstance().getProjectInfo().getId() + "/files/" +
                docID + "/shorten/" + AP4Mobile.getInstance().getUserInfo().getToken(), json, success, error);

        MyVolley.getInstance().addRequest(jsObjRequest);
    }

    /**
     * The batch form of getShortenURL. The path has no file id, so the file list travels in the
     * JSONArray body of the POST. It records the same "Share URL" action as the single call, once
     * per batch.
     */
    public static void getShortenURLs(Context context, JSONArray json, Listener<JSONArray> success, ErrorListener error) {
        // Send Action to Google Analytics
        AP4Mobile.tracker.send(new HitBuilders.EventBuilder().setCategory("File").setAction("Share URL").build());

        JsonListRequest jsObjRequest = new JsonListRequest(Request.Method.POST, context.getString(R.string.urixml) +
                "projects/" + AP4Mobile.getInstance().getProjectInfo().getId() + "/files/" +
                "shorten/" + AP4Mobile.getInstance().getUserInfo().getToken(), json, success, error);

        MyVolley.getInstance().addRequest(jsObjRequest);
    }

    public static void moveFile(Context context, String fileId, String newFolderId,
    		JSONObject json, Listener<JSONObject> success, ErrorListener error) {
        // Send Action to Google Analytics
        AP4Mobile.tracker.send(new HitBuilders.EventBuilder().setCategory("File").setAction("Move").build());
		
		// The target folder id follows "/move/". The ids and token are concatenated without
		// encoding, so an id containing "/" would add path segments.
		VoidRequest jsObjRequest = new VoidRequest(Method.POST, context.getString(R.string.urixml) +
				"projects/" + AP4Mobile.getInstance().getProjectInfo().getId() + "/files/" +
		        fileId + "/move/" + newFolderId + "/" +  AP4Mobile.getInstance().getUserInfo().getToken(),
		        json, success, error);
		
		MyVolley.getInstance().addRequest(jsObjRequest);
    }
	
	
	public static void copyFile(Context context, String fileId, String newFolderId, 
    		JSONObject json, Listener<JSONObject> success, ErrorListener error) {
        // Send Action to Google Analytics
        AP4Mobile.tracker.send(new HitBuilders.EventBuilder().setCategory("File").setAction("Copy").build());
		
		// Built like moveFile, but with "/copy/" between the file id and the target folder id.
		VoidRequest jsObjRequest = new VoidRequest(Method.POST, context.getString(R.string.urixml) +
				"projects/" + AP4Mobile.getInstance().getProjectInfo().getId() + "/files/" +
		        fileId + "/copy/" + newFolderId + "/" +  AP4Mobile.getInstance().getUserInfo().getToken(),
		        json, success, error);
		
		MyVolley.getInstance().addRequest(jsObjRequest);
    }
	
	public static void searchFiles(Context context, JSONObject json, Listener<JSONArray> success, ErrorListener error) {
		// A POST whose json body carries the search. "search" takes the place of a file id in the
		// path, and no analytics event is sent.
		JsonListRequest jsObjRequest = new JsonListRequest(Request.Method.POST, context.getString(R.string.urixml) +
				"projects/" + AP4Mobile.getInstance().getProjectInfo().getId() + "/files/" +
				"search" + "/" +  AP4Mobile.getInstance().getUserInfo().getToken(),
				json, success, error);

		MyVolley.getInstance().addRequest(jsObjRequest);
	}
	
	public static void getComments(Context context, String fileId, JSONObject json, Listener<JSONArray> success, ErrorListener error) {
        // The event is sent even for this read-only listing.
        AP4Mobile.tracker.send(new HitBuilders.EventBuilder().setCategory("File").setAction("List Comments").build());

        // GET on /discussions/ returns the file's comments as a JSONArray. addComment posts to the
        // same path.
        JsonListRequest jsObjRequest = new JsonListRequest(Request.Method.GET, context.getString(R.string.urixml) +
				"projects/"+ AP4Mobile.getInstance().getProjectInfo().getId() + "/files/" +
		        fileId + "/discussions/" + AP4Mobile.getInstance().getUserInfo().getToken(),
		        json, success, error);

		MyVolley.getInstance().addRequest(jsObjRequest);
	}
	
	public static void addComment(Context context, String fileId, JSONObject json, Listener<JSONObject> success, ErrorListener error) {
        AP4Mobile.tracker.send(new HitBuilders.EventBuilder().setCategory("File").setAction("Add Comment").build());
		
		// POST to the path that getComments reads, with the comment in the json body.
		VoidRequest jsObjRequest = new VoidRequest(Method.POST, context.getString(R.string.urixml) +
				"projects/" + AP4Mobile.getInstance().getProjectInfo().getId() + "/files/" +
		        fileId + "/discussions/" + AP4Mobile.getInstance().getUserInfo().getToken(),
		        json, success, error);
		
		MyVolley.getInstance().addRequest(jsObjRequest);
	}
	
	public static void getSharedFileCollaborators(Context context, String fileId, JSONObject json, Listener<JSONArray> success, ErrorListener error) {
		// Same path and request type as getSharedUsers.
		JsonListRequest jsObjRequest = new JsonListRequest(Request.Method.GET, context.getString(R.string.urixml) +
				"projects/"+ AP4Mobile.getInstance().getProjectInfo().getId() + "/files/" +
		        fileId + "/share/users/" + AP4Mobile.getInstance().getUserInfo().getToken(),
		        json, success, error);

		MyVolley.getInstance().addRequest(jsObjRequest);
	}
	
	public static void shareFileWithCollaborators(Context context, String fileId, JSONObject json, Listener<JSONObject> success, ErrorListener error) {
        AP4Mobile.tracker.send(new HitBuilders.EventBuilder().setCategory("File").setAction("Share Collaborator").build());
		
		// POST to /share/ with json as the body. This differs from getSharedFileCollaborators,
		// which reads from /share/users/.
		VoidRequest jsObjRequest = new VoidRequest(Method.POST, context.getString(R.string.urixml) +
				"projects/"+ AP4Mobile.getInstance().getProjectInfo().getId() + "/files/" +
		        fileId + "/share/" + AP4Mobile.getInstance().getUserInfo().getToken(),
		        json, success, error);

		MyVolley.getInstance().addRequest(jsObjRequest);
	}
	
}
