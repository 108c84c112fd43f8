/*
 * Holds one comment in a discussion, with its attached files and the side of the chat view it is
 * drawn on, and sends the comment server calls: list, insert, update and delete. setLayout
 * compares the comment's author with the logged-in user from AP4Mobile, so user info must be
 * loaded before it runs. Each static method logs an analytics event first. It then builds a URL
 * under projects/{project id}/discussions/{discussion id}/comments/ ending in the user's token,
 * and passes it to MyVolley's addRequest. Replies reach only the caller's listeners.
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

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscussionComment implements Serializable {

    private String commentId;
    private String discussionId;
    private String userId;
    private String userName;
    private String creationDate;
    private String comment;
    /**
     * Stored as given, null included; the getter hands back this same list.
     */
    private ArrayList<CommentFile> commentFile;
    /**
     * False until setLayout runs; true means the comment's author is someone other than the
     * current user.
     */
    private boolean isLeftLayout;

    /**
     * Takes the comment text before the creation date, unlike the field order.
     */
    public DiscussionComment(String commentId, String discussionId, String userId, String userName, String comment, String creationDate, ArrayList<CommentFile> commentFile) {
        setCommentId(commentId);
        setDiscussionId(discussionId);
        setUserId(userId);
        setUserName(userName);
        setComment(comment);
        setCreationDate(creationDate);
        setCommentFile(commentFile);
    }

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public String getDiscussionId() {
        return discussionId;
    }

    public void setDiscussionId(String discussionId) {
        this.discussionId = discussionId;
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

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public ArrayList<CommentFile> getCommentFile() {
        return commentFile;
    }

    public void setCommentFile(ArrayList<CommentFile> commentFile) {
        this.commentFile = commentFile;
    }

    public boolean isLeftLayout() {
        return isLeftLayout;
    }

    public void setLeftLayout(boolean leftLayout) {
        isLeftLayout = leftLayout;
    }

    /**
     * Example: if this comment's userId is "7" and the logged-in user's id is "7", isLeftLayout
     * becomes false. Any other id makes it true; String.equals is case-sensitive, so "A7" and "a7"
     * differ.
     */
    public void setLayout(){
        if(this.getUserId().equals(AP4Mobile.getInstance().getUserInfo().getUserId())){
            this.setLeftLayout(false);
        }else{
            this.setLeftLayout(true);
        }
    }

    /**
     * GETs (Volley code 0) every comment of idDiscussion, with the JsonListRequest listener typed
     * for a JSONArray. Unlike the discussion list fetches, this read logs an analytics event.
     */
    public static void getDiscussionComments(Context context, String idDiscussion, JSONObject jsObj, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        AP4Mobile.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Discussion")
                .setAction("List Discussion Comments")
                .build());
        final JsonListRequest jsObjRequest = new JsonListRequest(0,
                context.getString(R.string.urixml) + "projects/" + AP4Mobile.getInstance().getProjectInfo().getId() +
                        "/discussions/" + idDiscussion + "/comments/" +
                        AP4Mobile.getInstance().getUserInfo().getToken(),
                jsObj, listener, errorListener);
        MyVolley.getInstance().addRequest(jsObjRequest);
    }

    /**
     * Sends 3, DELETE in Volley's codes, to .../comments/{idComment}/{token}; both ids go into the
     * path as given.
     */
    public static void deleteDiscussionComment(Context context, String idDiscussion, String idComment, JSONObject jsObj, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        AP4Mobile.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Discussion")
                .setAction("Delete Discussion Comment")
                .build());
        final VoidRequest jsObjRequest = new VoidRequest(3,
                context.getString(R.string.urixml) + "projects/" + AP4Mobile.getInstance().getProjectInfo().getId() +
                        "/discussions/" + idDiscussion + "/comments/" + idComment + "/" + AP4Mobile.getInstance().getUserInfo().getToken(),
                jsObj, listener, errorListener);

        // Access the RequestQueue through your singleton class.
        MyVolley.getInstance().addRequest(jsObjRequest);
    }

    /**
     * Sends 2, PUT in Volley's codes, with jsObj as body to the same per-comment URL as the
     * delete.
     */
    public static void updateDiscussionComment(Context context, String idDiscussion, String idComment, JSONObject jsObj, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        AP4Mobile.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Discussion")
                .setAction("Update Discussion Comment")
                .build());
        final VoidRequest jsObjRequest = new VoidRequest(2,
                context.getString(R.string.urixml) + "projects/" + AP4Mobile.getInstance().getProjectInfo().getId() +
                        "/discussions/" + idDiscussion + "/comments/" + idComment + "/" + AP4Mobile.getInstance().getUserInfo().getToken(),
                jsObj, listener, errorListener);

        // Access the RequestQueue through your singleton class.
        MyVolley.getInstance().addRequest(jsObjRequest);
    }

    /**
     * POSTs (code 1) the new comment in jsObj to .../comments/{token}, without a comment id; the
     * listener gets the server's JSON object reply.
     */
    public static void insertDiscussionComment(Context context, String idDiscussion, JSONObject jsObj, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        AP4Mobile.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Discussion")
                .setAction("New Discussion Comment")
                .build());
        final JsonObjectRequest jsObjRequest = new JsonObjectRequest(1,
                context.getString(R.string.urixml) + "projects/" + AP4Mobile.getInstance().getProjectInfo().getId() +
                        "/discussions/" + idDiscussion + "/comments/" +
                        AP4Mobile.getInstance().getUserInfo().getToken(),
                jsObj, listener, errorListener);
        // Access the RequestQueue through your singleton class.
        MyVolley.getInstance().addRequest(jsObjRequest);
    }


    /**
     * Matches only when both the id and the text are equal, so the same comment before and after
     * an edit counts as different. For example, id 9 with "hi" does not equal id 9 with "hello".
     */
    @Override
    public boolean equals(Object obj) {
        DiscussionComment com1 = (DiscussionComment)obj;
        return this.getCommentId().equals(com1.getCommentId()) && this.getComment().equals(com1.getComment());
    }
}
