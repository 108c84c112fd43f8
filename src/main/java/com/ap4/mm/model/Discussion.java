/*
 * Holds one discussion thread's header data and sends its server calls: fetching the project's
 * discussion list, whole or limited to a number, and creating, deleting and updating a discussion.
 * Each static method builds a URL from the urixml string resource, the current project id and the
 * user token kept by the AP4Mobile singleton, then passes it to MyVolley's addRequest. Replies
 * reach only the caller's listeners. The three write calls log an analytics event first; the two
 * list fetches do not.
 */
package com.ap4.mm.model;

import android.content.Context;

import com.android.volley.Response;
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
 * Plain data holder with no checks on its values; dates are kept as unparsed strings.
 */
public class Discussion {
    private String discussionId;
    private String userId;
    private String userName;
    private String title;
    private String creationDate;
    private String lastEdited;
    private String discussionTypeId;
    private String objectId;
    /**
     * Holds whatever count the constructor or setter was given; nothing in this class keeps it in
     * step with the actual comments.
     */
    private int numComments;
    private String lastComment;

    /**
     * Argument order differs from field order: title comes before userId, and the last two are the
     * comment count and the last comment text.
     */
    public Discussion(String discussionId, String title, String userId, String userName, String creationDate, String lastEdited, String discussionTypeId, String objectId, int numComments,String lastComment) {
        setDiscussionId(discussionId);
        setTitle(title);
        setUserId(userId);
        setUserName(userName);
        setCreationDate(creationDate);
        setLastEdited(lastEdited);
        setDiscussionTypeId(discussionTypeId);
        setObjectId(objectId);
        setNumComments(numComments);
        // lastComment is assigned directly, while every other field goes through its setter, which
        // only assigns.
        this.lastComment = lastComment;
    }

    public String getDiscussionId() {
        return discussionId;
    }

    public void setDiscussionId(String discussionId) {
        this.discussionId = discussionId;
    }

    public String getTitle() {
        return title;
    }

    public String getLastComment() {
        return lastComment;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public String getLastEdited() {
        return lastEdited;
    }

    public void setLastEdited(String lastEdited) {
        this.lastEdited = lastEdited;
    }

    public void setLastComment(String lastComment) {
        this.lastComment =lastComment;
    }

    public String getDiscussionTypeId() {
        return discussionTypeId;
    }

    public void setDiscussionTypeId(String discussionTypeId) {
        this.discussionTypeId = discussionTypeId;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public int getNumComments() {
        return numComments;
    }

    public void setNumComments(int numComments) {
        this.numComments = numComments;
    }

    /**
     * GETs (Volley code 0) projects/{project id}/discussions/{token}; JsonListRequest hands the
     * reply to a listener typed for a JSONArray.
     */
    public static void getDiscussions(Context context, JSONObject jsObj, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        final JsonListRequest jsObjRequest = new JsonListRequest(0,
                context.getString(R.string.urixml) + "projects/" + AP4Mobile.getInstance().getProjectInfo().getId() +
                        "/discussions/" + AP4Mobile.getInstance().getUserInfo().getToken(),
                jsObj, listener, errorListener);
        MyVolley.getInstance().addRequest(jsObjRequest);
    }

    /**
     * Like getDiscussions but appends the number as a query after the token, so ammount 5 gives
     * .../discussions/{token}?ammount=5. The value is sent as given, with no range check here.
     */
    public static void getDiscussionsByAmmount(Context context,int ammount, JSONObject jsObj, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        final JsonListRequest jsObjRequest = new JsonListRequest(0,
                context.getString(R.string.urixml) + "projects/" + AP4Mobile.getInstance().getProjectInfo().getId() + "/discussions/" + AP4Mobile.getInstance().getUserInfo().getToken()+"?ammount="+ammount,
                jsObj, listener, errorListener);

        // Access the RequestQueue through your singleton class.
        MyVolley.getInstance().addRequest(jsObjRequest);
    }

    /**
     * POSTs (code 1) the new discussion in jsObj to the list URL; the listener receives the JSON
     * object the server returns.
     */
    public static void insertDiscussion(Context context, JSONObject jsObj, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        AP4Mobile.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Discussion")
                .setAction("New")
                .build());
        final JsonObjectRequest jsObjRequest = new JsonObjectRequest(1,
                context.getString(R.string.urixml) + "projects/" + AP4Mobile.getInstance().getProjectInfo().getId() +
                        "/discussions/" + AP4Mobile.getInstance().getUserInfo().getToken(),
                jsObj, listener, errorListener);
        MyVolley.getInstance().addRequest(jsObjRequest);
    }

    /**
     * Sends 3, DELETE in Volley's codes, to .../discussions/{discusionID}/{token}, with jsObj as
     * body.
     */
    public static void deleteDiscussion(Context context, String discusionID, JSONObject jsObj, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        AP4Mobile.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Discussion")
                .setAction("Delete")
                .build());
        final VoidRequest jsObjRequest = new VoidRequest(3,context.getString(R.string.urixml) + "projects/" + AP4Mobile.getInstance().getProjectInfo().getId() + "/discussions/" + discusionID +"/"+  AP4Mobile.getInstance().getUserInfo().getToken(),
                jsObj, listener, errorListener);
        // Access the RequestQueue through your singleton class.
        MyVolley.getInstance().addRequest(jsObjRequest);
    }

    /**
     * Sends 2, PUT in Volley's codes, with jsObj as body to the same per-discussion URL as
     * deleteDiscussion.
     */
    public static void updateDiscussion(Context context, String discussionID, JSONObject jsObj, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        AP4Mobile.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Discussion")
                .setAction("Update")
                .build());
        final VoidRequest jsObjRequest = new VoidRequest(2,
                context.getString(R.string.urixml) + "projects/" + AP4Mobile.getInstance().getProjectInfo().getId() + "/discussions/" + discussionID +"/"+  AP4Mobile.getInstance().getUserInfo().getToken(),
                jsObj, listener, errorListener);
        MyVolley.getInstance().addRequest(jsObjRequest);
    }
}
