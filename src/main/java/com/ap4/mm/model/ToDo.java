/*
 * Holds one to-do as a serializable model and gives static helpers that reach the server's to-do
 * REST endpoints through Volley. Each helper builds a URL from the R.string.urixml base, mostly a
 * "projects/<current project id>/activities/…" path, and ends it with the user's token as the last
 * path segment. It then queues the request on MyVolley and returns at once, so results come back
 * only through the given listeners. Eight of the fourteen helpers first send an analytics event to
 * AP4Mobile.tracker. Equality and hashing use only the id.
 */
package com.ap4.mm.model;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ap4.mm.AP4Mobile;
import com.ap4.mm.R;
import com.ap4.mm.utils.JsonListRequest;
import com.ap4.mm.utils.MyVolley;
import com.ap4.mm.utils.VoidRequest;
import com.google.android.gms.analytics.HitBuilders;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances get passed around whole through Java serialization, so every object reachable from the
 * fields (collaborators, photos, files, activity, sub to-dos) must also be serializable, or
 * writing the object fails.
 */
public class ToDo implements Serializable {

    /**
     * Dates are kept as the raw strings given; nothing in this class parses, formats or checks
     * them.
     */
    private String id, name, description, startDate, endDate, editDate;
    private String projName, projId;
    private int version ;
    /**
     * Setters and constructors keep the caller's list reference as-is, so later changes to that
     * list show up in this object too.
     */
    private ArrayList<Collaborator> assignees;
    /**
     * Stored as given; no range is checked here.
     */
    private int progress;
    private ArrayList<Photo> photos;
    /**
     * File and Activity resolve to types in this package, not java.io.File or
     * android.app.Activity, because neither of those is imported.
     */
    private ArrayList<File> files;
    private Activity activity;
    private String statusId;
    private String parentId;
    /**
     * Children use this same type, so a to-do can form a tree; a child's parentId field is
     * separate and is not kept in step with this list here.
     */
    private ArrayList<ToDo> subToDos;
    /**
     * Only the constructor that takes oTid sets this to a value; all other constructors that set
     * it store null.
     */
    private String oTId;
    /**
     * A count supplied by the caller, separate from the comment list that getComments fetches;
     * adding a comment does not update it.
     */
    private int numComments;

    /**
     * Leaves every reference field null and every int at 0; callers fill it in through the
     * setters.
     */
    public ToDo() {

    }

    /**
     * Full form including project id and name; oTId is forced to null.
     */
    public ToDo(String id, String name, String description, int version, String startDate, String endDate, String editDate, ArrayList<Collaborator> assignees,
                int num_comments, int progress, ArrayList<Photo> photos, ArrayList<File> files, Activity activity,
                String statusId, String parentId,ArrayList<ToDo> subToDos,String projId, String projName) {
        this.setId(id);
        this.setName(name);
        this.setDescription(description);
        this.setVersion(version);
        this.setStartDate(startDate);
        this.setEndDate(endDate);
        this.setEditDate(editDate);
        this.setAssignees(assignees);
        this.setNumComments(num_comments);
        this.setProgress(progress);
        this.setPhotos(photos);
        this.setFiles(files);
        this.setActivity(activity);
        this.setStatusId(statusId);
        this.setParentId(parentId);
        this.setSubToDos(subToDos);
        this.setoTId(null);
        this.setProjectId(projId);
        this.setProjectName(projName);
    }

    /**
     * Same as the full form but leaves projId and projName null, so getProjectId and
     * getProjectName return null for objects built here.
     */
    public ToDo(String id, String name, String description, int version, String startDate, String endDate, String editDate, ArrayList<Collaborator> assignees,
                int num_comments, int progress, ArrayList<Photo> photos, ArrayList<File> files, Activity activity,
                String statusId, String parentId,ArrayList<ToDo> subToDos) {
        this.setId(id);
        this.setName(name);
        this.setDescription(description);
        this.setVersion(version);
        this.setStartDate(startDate);
        this.setEndDate(endDate);
        this.setEditDate(editDate);
        this.setAssignees(assignees);
        this.setNumComments(num_comments);
        this.setProgress(progress);
        this.setPhotos(photos);
        this.setFiles(files);
        this.setActivity(activity);
        this.setStatusId(statusId);
        this.setParentId(parentId);
        this.setSubToDos(subToDos);
        this.setoTId(null);
    }
    /**
     * The only constructor that stores an oTId value; the project id and name stay null.
     */
    public ToDo(String id, String name, String description, int version, String startDate, String endDate, String editDate, ArrayList<Collaborator> assignees,
                int num_comments, int progress, ArrayList<Photo> photos, ArrayList<File> files, Activity activity,
                String statusId, String parentId,ArrayList<ToDo> subToDos,String oTid) {
        this.setId(id);
        this.setName(name);
        this.setDescription(description);
        this.setVersion(version);
        this.setStartDate(startDate);
        this.setEndDate(endDate);
        this.setEditDate(editDate);
        this.setAssignees(assignees);
        this.setNumComments(num_comments);
        this.setProgress(progress);
        this.setPhotos(photos);
        this.setFiles(files);
        this.setActivity(activity);
        this.setStatusId(statusId);
        this.setParentId(parentId);
        this.setSubToDos(subToDos);
        this.setoTId(oTid);
    }


    /**
     * Shortest form: parentId, subToDos, projId and projName stay null, so callers walking sub
     * to-dos must handle a null list.
     */
    public ToDo(String id, String name, String description, int version, String startDate, String endDate, String editDate, ArrayList<Collaborator> assignees,
                int num_comments, int progress, ArrayList<Photo> photos, ArrayList<File> files, Activity activity,
                String statusId) {
        this.setId(id);
        this.setName(name);
        this.setDescription(description);
        this.setVersion(version);
        this.setStartDate(startDate);
        this.setEndDate(endDate);
        this.setEditDate(editDate);
        this.setAssignees(assignees);
        this.setNumComments(num_comments);
        this.setProgress(progress);
        this.setPhotos(photos);
        this.setFiles(files);
        this.setActivity(activity);
        this.setStatusId(statusId);
        this.setoTId(null);
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String getId() {
        return id;
    }

    /**
     * Set only by the first constructor or by setProjectId; otherwise null.
     */
    public String getProjectId() { return  projId; }

    public String getProjectName() { return  projName; }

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

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getEditDate() {
        return editDate;
    }

    public void setEditDate(String editDate) {
        this.editDate = editDate;
    }

    public void setProjectId(String projId) { this.projId = projId; }

    public void setProjectName(String projName) { this.projName = projName; }

    public ArrayList<Collaborator> getAssignees() {
        return assignees;
    }

    public void setAssignees(ArrayList<Collaborator> assignees) {
        this.assignees = assignees;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public ArrayList<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(ArrayList<Photo> photos) {
        this.photos = photos;
    }

    public ArrayList<File> getFiles() {
        return files;
    }

    public void setFiles(ArrayList<File> files) {
        this.files = files;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public String getStatusId() {
        return statusId;
    }

    public void setStatusId(String statusId) {
        this.statusId = statusId;
    }

    /**
     * Asynchronous: the method returns before the server answers, and the success listener
     * receives a JSON array.
     */
    public static void getOpenTodos(Context context, JSONObject json, Response.Listener<JSONArray> success, Response.ErrorListener error) {
        //Post info to Tracker
        AP4Mobile.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Task")
                .setAction("List Open")
                .build());

        // With base B, current project id 12 and token T, the URL is B +
        // "projects/12/activities/to-dos/open/T". getProjectInfo() and getUserInfo() are
        // dereferenced right away, so both must be available before the call.
        JsonListRequest jsObjRequest = new JsonListRequest(Request.Method.GET,context.getString(R.string.urixml) + "projects/"+AP4Mobile.getInstance().getProjectInfo().getId()+"/activities/to-dos/open/" + AP4Mobile.getInstance().getUserInfo().getToken(), json, success, error);

        // Queuing is the only step that sends anything; without it the request object is simply
        // discarded.
        MyVolley.getInstance().addRequest(jsObjRequest);
    }

    public static void getCompletedTodos(Context context, JSONObject json, Response.Listener<JSONArray> success, Response.ErrorListener error) {
        //Post info to Tracker
        AP4Mobile.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Task")
                .setAction("List Completed")
                .build());

        // Same layout as the open list, with "completed" in place of "open".
        JsonListRequest jsObjRequest = new JsonListRequest(Request.Method.GET, context.getString(R.string.urixml) + "projects/"+AP4Mobile.getInstance().getProjectInfo().getId()+"/activities/to-dos/completed/" + AP4Mobile.getInstance().getUserInfo().getToken(), json, success, error);
        MyVolley.getInstance().addRequest(jsObjRequest);
    }

    /**
     * Creates a to-do under the given activity; the JSON object is sent as the POST body.
     */
    public static void addToDo(Context context, String activityId, JSONObject json, Response.Listener<JSONObject> success, Response.ErrorListener error) {
        // Post info to Tracker
        AP4Mobile.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Task")
                .setAction("New")
                .build());


        // activityId is put raw into the path, so a null id becomes the literal text "null" in the
        // URL.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, context.getString(R.string.urixml) + "projects/"+AP4Mobile.getInstance().getProjectInfo().getId()+"/activities/"+activityId+"/to-dos/" + AP4Mobile.getInstance().getUserInfo().getToken(), json, success, error);
        MyVolley.getInstance().addRequest(jsonRequest);
    }

    /**
     * Like addToDo, but the parent's id is added as one more path segment after "to-dos/".
     */
    public static void addSubToDo(Context context, String activityId, String parentId, JSONObject json, Response.Listener<JSONObject> success, Response.ErrorListener error) {
       // PostInfo to Tracker
        AP4Mobile.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Task")
                .setAction("New Subtask")
                .build());


        // For activity 5 and parent 9 the path is "projects/<id>/activities/5/to-dos/9/<token>".
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, context.getString(R.string.urixml) + "projects/"+AP4Mobile.getInstance().getProjectInfo().getId()+"/activities/"+activityId+"/to-dos/"+parentId+"/" + AP4Mobile.getInstance().getUserInfo().getToken(), json, success, error);
        MyVolley.getInstance().addRequest(jsonRequest);
    }

    /**
     * Fetches one to-do within the current project; no analytics event is sent for this read.
     */
    public static void getTodo(Context context, String todoId, JSONObject json, Response.Listener<JSONObject> success, Response.ErrorListener error) {
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,context.getString(R.string.urixml) + "projects/"+AP4Mobile.getInstance().getProjectInfo().getId()+"/activities/to-dos/" + todoId + "/" + AP4Mobile.getInstance().getUserInfo().getToken(), json, success, error);

        MyVolley.getInstance().addRequest(jsObjRequest);
    }

    /**
     * Same request as getTodo, but the project comes from projId instead of the current project,
     * so a to-do can be loaded from another project; the user token is still required.
     */
    public static void getTodoByProjectId(Context context, String todoId, String projId, JSONObject json, Response.Listener<JSONObject> success, Response.ErrorListener error) {
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,context.getString(R.string.urixml) + "projects/"+projId+"/activities/to-dos/" + todoId + "/" + AP4Mobile.getInstance().getUserInfo().getToken(), json, success, error);

        MyVolley.getInstance().addRequest(jsObjRequest);
    }



    /**
     * Sends the JSON body with PUT to the same URL getTodo reads.
     */
    public static void updateTodo(Context context, String todoId, JSONObject json, Response.Listener<JSONObject> success, Response.ErrorListener error) {
        //Post info to Tracker
        AP4Mobile.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Task")
                .setAction("Update")
                .build());


        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.PUT, context.getString(R.string.urixml) + "projects/"+AP4Mobile.getInstance().getProjectInfo().getId()+"/activities/to-dos/" + todoId + "/" + AP4Mobile.getInstance().getUserInfo().getToken(), json, success, error);

        MyVolley.getInstance().addRequest(jsObjRequest);
    }

    /**
     * Uses VoidRequest, not JsonObjectRequest, for the DELETE; the listener is still typed for a
     * JSONObject.
     */
    public static void deleteTodo(Context context, String todoId, JSONObject json, Response.Listener<JSONObject> success, Response.ErrorListener error) {
        //Post info to Tracker
        AP4Mobile.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Task")
                .setAction("Delete")
                .build());


        VoidRequest jsObjRequest = new VoidRequest(Request.Method.DELETE, context.getString(R.string.urixml) + "projects/"+AP4Mobile.getInstance().getProjectInfo().getId()+"/activities/to-dos/" + todoId + "/" + AP4Mobile.getInstance().getUserInfo().getToken(), json, success, error);

        MyVolley.getInstance().addRequest(jsObjRequest);
    }

    /**
     * Reads the discussion thread at ".../to-dos/<id>/discussions/<token>"; addComment posts to
     * that same URL.
     */
    public static void getComments(Context context, String todoId, JSONObject json, Response.Listener<JSONArray> success, Response.ErrorListener error) {
        //Post info to Tracker
        AP4Mobile.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Task")
                .setAction("List Comments")
                .build());


        JsonListRequest jsObjRequest = new JsonListRequest(Request.Method.GET,context.getString(R.string.urixml) + "projects/"+AP4Mobile.getInstance().getProjectInfo().getId()+"/activities/to-dos/" + todoId + "/discussions/" + AP4Mobile.getInstance().getUserInfo().getToken(), json, success, error);

        MyVolley.getInstance().addRequest(jsObjRequest);
    }

    /**
     * Posts a comment through VoidRequest, so the response body is not parsed as a JSON object
     * before the listener runs.
     */
    public static void addComment(Context context, String todoId, JSONObject json, Response.Listener<JSONObject> success, Response.ErrorListener error) {
        //Post info to Tracker
        AP4Mobile.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Task")
                .setAction("Add Comment")
                .build());


        VoidRequest jsObjRequest = new VoidRequest(Request.Method.POST, context.getString(R.string.urixml) + "projects/"+AP4Mobile.getInstance().getProjectInfo().getId()+"/activities/to-dos/" + todoId + "/discussions/" + AP4Mobile.getInstance().getUserInfo().getToken(), json, success, error);

        MyVolley.getInstance().addRequest(jsObjRequest);
    }

    /**
     * Reads who the to-do is shared with from ".../share/users/"; shareToDoWithCollaborators
     * writes to ".../share/" without the "users" segment.
     */
    public static void getSharedToDoCollaborators(Context context, String todoId, JSONObject json, Response.Listener<JSONArray> success, Response.ErrorListener error) {
        JsonListRequest jsObjRequest = new JsonListRequest(Request.Method.GET, context.getString(R.string.urixml) + "projects/"+AP4Mobile.getInstance().getProjectInfo().getId()+"/activities/to-dos/" + todoId + "/share/users/" + AP4Mobile.getInstance().getUserInfo().getToken(), json, success, error);

        MyVolley.getInstance().addRequest(jsObjRequest);
    }

    /**
     * Sends the sharing choice as a POST body and sends no analytics event.
     */
    public static void shareToDoWithCollaborators(Context context, String todoId, JSONObject json, Response.Listener<JSONObject> success, Response.ErrorListener error) {
        VoidRequest jsObjRequest = new VoidRequest(Request.Method.POST, context.getString(R.string.urixml) + "projects/"+AP4Mobile.getInstance().getProjectInfo().getId()+"/activities/to-dos/" + todoId + "/share/" + AP4Mobile.getInstance().getUserInfo().getToken(), json, success, error);

        MyVolley.getInstance().addRequest(jsObjRequest);
    }

    /**
     * Lists collaborators who have open to-dos in the current project.
     */
    public static void getCollaboratorsWithOpenToDos(Context context, JSONObject json, Response.Listener<JSONArray> success, Response.ErrorListener error) {
        JsonListRequest jsObjRequest = new JsonListRequest(Request.Method.GET,context.getString(R.string.urixml) + "projects/"+AP4Mobile.getInstance().getProjectInfo().getId()+"/activities/to-dos/open/users/" + AP4Mobile.getInstance().getUserInfo().getToken(), json, success, error);

        MyVolley.getInstance().addRequest(jsObjRequest);
    }

    /**
     * The one helper that does not use the current project: the path is
     * "to-dos/user/<userId>/<token>", so it reaches to-dos across projects.
     */
    public static void getAllTodosByUser(Context context, JSONObject json, Response.Listener<JSONArray> success, Response.ErrorListener error) {
        JsonListRequest jsObjRequest = new JsonListRequest(Request.Method.GET,context.getString(R.string.urixml) + "to-dos/user/" + AP4Mobile.getInstance().getUserInfo().getUserId() + "/" + AP4Mobile.getInstance().getUserInfo().getToken(), json, success, error);
        MyVolley.getInstance().addRequest(jsObjRequest);
    }

    /**
     * Returns the stored count, not a live count from the server.
     */
    public int getNumComments() {
        return numComments;
    }

    public void setNumComments(int numComments) {
        this.numComments = numComments;
    }

    public ArrayList<ToDo> getSubToDos() {
        return subToDos;
    }

    /**
     * Replaces the whole child list by reference; passing null leaves getSubToDos returning null.
     */
    public void setSubToDos(ArrayList<ToDo> subToDos) {
        this.subToDos = subToDos;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getoTId() {
        return oTId;
    }

    /**
     * No format is checked; null is a normal value.
     */
    public void setoTId(String oTId) {
        this.oTId = oTId;
    }

    @Override
    public boolean equals(Object o){
        return o instanceof ToDo && (this.getId() == null ? ((ToDo) o).getId() == null : this.getId().equals((((ToDo) o).getId())));
    }

    @Override
    public int hashCode() {
        return getId() == null ? 0 : getId().hashCode();
    }

}
