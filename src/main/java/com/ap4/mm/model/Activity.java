/*
 * Holds one project activity with its to-do list and to-do count, and sends the server calls that
 * create, read, update and delete activities. Each static method builds a URL from the urixml
 * string resource, a project id and the user token kept by the AP4Mobile singleton, then passes
 * the request to MyVolley's addRequest. Replies reach only the caller's listeners. The three write
 * methods log an analytics event first; the two reads do not. Project and user info must be loaded
 * before any of these calls.
 */
package com.ap4.mm.model;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ap4.mm.AP4Mobile;
import com.ap4.mm.R;
import com.ap4.mm.utils.MyVolley;
import com.ap4.mm.utils.VoidRequest;
import com.google.android.gms.analytics.HitBuilders;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Activity implements Serializable, Cloneable {

    private String activityId;
    private String description;
    /**
     * Kept non-null from construction on, since the constructor passes null to the setter, which
     * swaps in an empty list.
     */
    private List<ToDo> m_listTodos;

    /**
     * Cached count returned by getNumTodos, refreshed from the list on each call until setNumTodos
     * is used. The flag below is transient, so after deserialization it reads false and the count
     * is again taken from the list.
     */
    private int numTodos;
    /** Set once a count is given with setNumTodos. */
    private transient boolean counted;

    public Activity(String idActivity,String description) {
        setActivityId(idActivity);
        setDescription(description);
        setM_listTodos(null);
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the live list, so adding to it changes this activity; a fresh empty list is returned
     * only when the field is null, and that list is not stored.
     */
    public List<ToDo> getM_listTodos() {
        if(m_listTodos == null)
        {
            return new ArrayList<>();
        }
        else return m_listTodos;
    }

    public void setM_listTodos(List<ToDo> m_listTodos) {
        if(m_listTodos == null)
        {
            this.m_listTodos =new ArrayList<>();
        }
        else this.m_listTodos = m_listTodos;
    }
    /**
     * Appends to the stored list, creating an empty one first if needed so add never meets a null
     * list; duplicates are kept.
     */
    public void addTodo(ToDo todo){
        if(this.m_listTodos == null)
        {
            setM_listTodos(null);
        }
        m_listTodos.add(todo);
    }


    /**
     * Object.clone gives a shallow copy: the clone shares this activity's to-do list, so a change
     * to one list shows in both.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public String toString() {
        return getDescription();
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Sends 2, PUT in Volley's method codes, with jsObj as body to projects/{project
     * id}/activities/{activityId}/{token}. For example, project 12 and activity 5 give
     * ...projects/12/activities/5/ followed by the token.
     */
    public static void updateActivity(Context context, String activityId, JSONObject jsObj, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        AP4Mobile.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Activity")
                .setAction("Update")
                .build());
        final VoidRequest jsObjRequest = new VoidRequest(2,
                context.getString(R.string.urixml) + "projects/" + AP4Mobile.getInstance().getProjectInfo().getId() + "/activities/" + activityId +"/"+  AP4Mobile.getInstance().getUserInfo().getToken() ,
                jsObj, listener, errorListener);
        // Access the RequestQueue through your singleton class.
        MyVolley.getInstance().addRequest(jsObjRequest);
    }

    /**
     * Sends 3, DELETE in Volley's codes, to the same URL form as updateActivity, with jsObj as
     * body.
     */
    public static void deleteActivity(Context context, String activityId, JSONObject jsObj, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        AP4Mobile.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Activity")
                .setAction("Delete")
                .build());
        final VoidRequest jsObjRequest = new VoidRequest(3,context.getString(R.string.urixml) + "projects/" + AP4Mobile.getInstance().getProjectInfo().getId() + "/activities/" + activityId +"/"+  AP4Mobile.getInstance().getUserInfo().getToken(),
                jsObj, listener, errorListener);
        // Access the RequestQueue through your singleton class.
        MyVolley.getInstance().addRequest(jsObjRequest);
    }

    /**
     * POSTs (code 1) the new activity in jsObj; the URL has no activity id and ends in
     * activities/{token}, and the listener gets the server's JSON object reply.
     */
    public static void addActivity(Context context, JSONObject jsObj, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        AP4Mobile.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Activity")
                .setAction("New")
                .build());
        final JsonObjectRequest jsObjRequest = new JsonObjectRequest(1,
                context.getString(R.string.urixml) + "projects/" + AP4Mobile.getInstance().getProjectInfo().getId() + "/activities/" + AP4Mobile.getInstance().getUserInfo().getToken(),
                jsObj, listener, errorListener);
        // Access the RequestQueue through your singleton class.
        MyVolley.getInstance().addRequest(jsObjRequest);
    }

    /**
     * GETs (code 0) the general activity of the project currently held by AP4Mobile.
     */
    public static void getGeneralActivity(Context context, JSONObject jsObj, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        final JsonObjectRequest jsObjRequest = new JsonObjectRequest(0,
                context.getString(R.string.urixml) + "projects/" + AP4Mobile.getInstance().getProjectInfo().getId() + "/activities/general/" + AP4Mobile.getInstance().getUserInfo().getToken(),
                jsObj, listener, errorListener);

        // Access the RequestQueue through your singleton class.
        MyVolley.getInstance().addRequest(jsObjRequest);
    }
    /**
     * Same as getGeneralActivity but for the given project id instead of the current one; the
     * token still comes from the current user.
     */
    public static void getGeneralActivityFromProject(Context context,String idProject, JSONObject jsObj, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        final JsonObjectRequest jsObjRequest = new JsonObjectRequest(0,
                context.getString(R.string.urixml) + "projects/" + idProject + "/activities/general/" + AP4Mobile.getInstance().getUserInfo().getToken(),
                jsObj, listener, errorListener);

        // Access the RequestQueue through your singleton class.
        MyVolley.getInstance().addRequest(jsObjRequest);
    }

    /**
     * The size of the to-do list, unless a count was given with setNumTodos (the tablet's group
     * headers count their to-dos without holding them).
     */
    public int getNumTodos() {
        if(this.m_listTodos == null)
        {
            setM_listTodos(null);
        }
        // Example: with 3 to-dos and no count set this returns 3; after setNumTodos(7) it returns
        // 7 whatever the list holds.
        if (!counted)
            numTodos = this.m_listTodos.size();
        return numTodos;

    }

    public void setNumTodos(int numTodos) {
        this.numTodos = numTodos;
        counted = true;
    }

    /**
     * Built by joining strings, so id 5 with description Design gives {"activityId": "5",
     * "description": "Design"}, values inserted as they are.
     */
    public String toJson() {
        return "{" +
                "\"activityId\": \""+getActivityId()+
                "\", \"description\": \""+getDescription()+
                "\"}";
    }

    /**
     * Two activities match when their ids are equal ignoring case, so "A1" equals "a1";
     * description and to-dos are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof Activity) {
            Activity ac = (Activity) obj;
            return this.getActivityId().equalsIgnoreCase(ac.getActivityId());
        }
        return false;
    }
}
