/*
 * Holds one folder's metadata and sends the server calls that list, create, delete, move, copy and
 * share folders. Each static method builds its URL the same way as the file calls: urixml
 * resource, "projects/", the current project id from AP4Mobile, the folder path parts, and the
 * user token as the last segment. It then queues the request on MyVolley, and the answer goes only
 * to the given listener. Project info and user info on AP4Mobile must be set before any call.
 * Every method except the three GET listings sends an analytics event under category "File" before
 * queuing.
 */
package com.ap4.mm.model;

import android.content.Context;
import android.net.Uri;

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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Unlike File, this class does not implement Serializable, and its setters store values without
 * any conversion.
 */
public class Folder {
	private String id;
    private String name;
    private String typeId;
    private String description;
    private String target;
    private String parentFolderId;
    private String creatorId;
    private String path;
    private int numShares;

    /**
     * All nine values go through their plain setters, so the object holds exactly what was passed
     * in, nulls included.
     */
    public Folder(String id, String name, String typeId, String description, String target, String parentFolderId,
            String creatorId, String path, int numShares) {
        this.setId(id);
        this.setName(name);
        this.setTypeId(typeId);
        this.setDescription(description);
        this.setTarget(target);
        this.setParentFolderId(parentFolderId);
        this.setCreatorId(creatorId);
        this.setPath(path);
        this.setNumShares(numShares);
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

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getParentFolderId() {
        return parentFolderId;
    }

    public void setParentFolderId(String parentFolderId) {
        this.parentFolderId = parentFolderId;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getNumShares() {
        return numShares;
    }

    public void setNumShares(int numShares) {
        this.numShares = numShares;
    }

    public static void getFolders(Context context, String folderID, JSONObject json, Listener<JSONArray> success, ErrorListener error) {

        // GET on folders/{folderID}/ returns the folder's subfolders as a JSONArray. folderID is
        // concatenated raw, so a "/" inside it would add path segments.
        JsonListRequest jsObjRequest = new JsonListRequest(Request.Method.GET, context.getString(R.string.urixml) +
                "projects/"+ AP4Mobile.getInstance().getProjectInfo().getId() + "/folders/" + 
                folderID + "/" + AP4Mobile.getInstance().getUserInfo().getToken(), json, success, error);

        MyVolley.getInstance().addRequest(jsObjRequest);
    }

    public static void getFiles(Context context, String folderID, JSONObject json, Listener<JSONArray> success, ErrorListener error) {

        // Same as getFolders, with "/files/" after the folder id, so it lists the folder's files
        // instead.
        JsonListRequest jsObjRequest = new JsonListRequest(Request.Method.GET, context.getString(R.string.urixml) +
                "projects/"+ AP4Mobile.getInstance().getProjectInfo().getId() + "/folders/" + 
                folderID + "/files/" + AP4Mobile.getInstance().getUserInfo().getToken(), json, success, error);

        MyVolley.getInstance().addRequest(jsObjRequest);
    }
    
    public static void insertFolder(Context context, JSONObject json, Listener<JSONObject> success, ErrorListener error) {
    	// Send Action to Google Analytics
    	AP4Mobile.tracker.send(new HitBuilders.EventBuilder().setCategory("File").setAction("New Folder").build());
    	
        // The path carries only the project and token, so the json body alone describes the new
        // folder. This uses JsonObjectRequest, so the success listener receives the parsed reply
        // object.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, context.getString(R.string.urixml) + 
        		"projects/"+ AP4Mobile.getInstance().getProjectInfo().getId() + "/folders/" + 
        		AP4Mobile.getInstance().getUserInfo().getToken(), json, success, error);

        MyVolley.getInstance().addRequest(jsObjRequest);
    }
    
    public static void deleteFolder(Context context, String folderId, JSONObject json, Listener<JSONObject> success, ErrorListener error){
    	// Send Action to Google Analytics
    	AP4Mobile.tracker.send(new HitBuilders.EventBuilder().setCategory("File").setAction("Delete Folder").build());
    	
		// DELETE on folders/{folderId}/{token}, the same path shape that getFolders reads with
		// GET.
		VoidRequest jsObjRequest = new VoidRequest(Method.DELETE, context.getString(R.string.urixml) +
				"projects/" + AP4Mobile.getInstance().getProjectInfo().getId() + "/folders/" +
		        folderId + "/" +  AP4Mobile.getInstance().getUserInfo().getToken(),  
		        json, success, error);

		MyVolley.getInstance().addRequest(jsObjRequest);
    }
    
    
    
    
    public static void moveFolder(Context context, String folderId, String newFolderId,
    		JSONObject json, Listener<JSONObject> success, ErrorListener error) {
    	// Send Action to Google Analytics
    	AP4Mobile.tracker.send(new HitBuilders.EventBuilder().setCategory("File").setAction("Move Folder").build());
		
		// The arguments follow path order here: the folder being moved comes before "/move/", and
		// its destination comes after. copyFolder takes its arguments in a different order.
		VoidRequest jsObjRequest = new VoidRequest(Method.POST, context.getString(R.string.urixml) +
				"projects/" + AP4Mobile.getInstance().getProjectInfo().getId() + "/folders/" +
		        folderId + "/move/" + newFolderId + "/" +  AP4Mobile.getInstance().getUserInfo().getToken(),
		        json, success, error);

		MyVolley.getInstance().addRequest(jsObjRequest);
    }
    
    /**
     * Argument order differs from path order. newFolderId comes first and is placed before
     * newFolderName and "/copy/", and folderId follows "/copy/". For newFolderId "n",
     * newFolderName "x" and folderId "f", the path is ".../folders/n/x/copy/f/<token>".
     * newFolderName is percent-encoded, so a space or "/" stays within its one path segment.
     */
    public static void copyFolder(Context context, String newFolderId, String folderId, String newFolderName, JSONObject json, Listener<JSONObject> success, ErrorListener error) {
    	// Send Action to Google Analytics
    	AP4Mobile.tracker.send(new HitBuilders.EventBuilder().setCategory("File").setAction("Copy Folder").build());
		
		// Only newFolderName goes through Uri.encode. Both ids and the token are concatenated as
		// given.
		VoidRequest jsObjRequest = new VoidRequest(Method.POST, context.getString(R.string.urixml) +
				"projects/" + AP4Mobile.getInstance().getProjectInfo().getId() + "/folders/" +
		        newFolderId + "/" + Uri.encode(newFolderName) + "/copy/" + folderId + "/" +  AP4Mobile.getInstance().getUserInfo().getToken(),
		        json, success, error);

		MyVolley.getInstance().addRequest(jsObjRequest);
    }
    
    public static void getSharedFolderCollaborators(Context context, String folderId, JSONObject json, Listener<JSONArray> success, ErrorListener error) {

		// Same path and response type as the file collaborator listing, but under /folders/.
		JsonListRequest jsObjRequest = new JsonListRequest(Request.Method.GET, context.getString(R.string.urixml) +
				"projects/"+ AP4Mobile.getInstance().getProjectInfo().getId() + "/folders/" + 
		        folderId + "/share/users/" + AP4Mobile.getInstance().getUserInfo().getToken(), json, success, error);

		MyVolley.getInstance().addRequest(jsObjRequest);
	}
	
	public static void shareFolderWithCollaborators(Context context, String folderId, JSONObject json, Listener<JSONObject> success, ErrorListener error) {
        AP4Mobile.tracker.send(new HitBuilders.EventBuilder().setCategory("File").setAction("Share Folder Collaborator").build());

		// POST to /share/ with json as the body, paired with getSharedFolderCollaborators, which
		// reads from /share/users/.
		VoidRequest jsObjRequest = new VoidRequest(Method.POST, context.getString(R.string.urixml) +
				"projects/"+ AP4Mobile.getInstance().getProjectInfo().getId() + "/folders/" + 
		        folderId + "/share/" + AP4Mobile.getInstance().getUserInfo().getToken(), json, success, error);

		MyVolley.getInstance().addRequest(jsObjRequest);
	}
    
}
