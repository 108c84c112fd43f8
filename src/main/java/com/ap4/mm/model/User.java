/*
 * Holds the signed-in account's profile, company, plan and quota data, and offers static helpers
 * that send account requests to the backend. Each request helper builds its URL from the
 * R.string.urixml base plus a path, hands the request to the shared MyVolley queue, and leaves
 * results to the caller's listeners. Helpers used after sign-in all put the current token from
 * AP4Mobile's user info into the URL path, so a user must already be set there. The three sign-up
 * helpers add the device timezone offset to the caller's JSON body before sending. Every helper
 * except the three list fetches logs an analytics event first.
 */
package com.ap4.mm.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ap4.mm.AP4Mobile;
import com.ap4.mm.R;
import com.ap4.mm.utils.JsonListRequest;
import com.ap4.mm.utils.MyVolley;
import com.ap4.mm.utils.VoidRequest;
import com.google.android.gms.analytics.HitBuilders;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain data holder plus static request helpers; the instance behind AP4Mobile's getUserInfo is
 * what the static helpers read for the token and for the blocked check.
 */
public class User {
    private String userId;
    /**
     * Session token; every post-login helper below reads it through AP4Mobile's user info and
     * places it in the URL path, not in the body.
     */
    private String token;
    private String email;
    private String name;
    private String companyId;
    private String companyName;
    private boolean companyPowerUser;
    /**
     * Only counts as blocked in isUserBlocked when companyOwner is also true.
     */
    private boolean isBlocked;
    private String plan;
    /**
     * Space values are kept as the strings given, with no parsing or unit handling in this class.
     */
    private String totalSpace;
    private String spaceUsed;
    /**
     * Project counts are stored as given; nothing here checks that the in-use count stays within
     * the available count.
     */
    private int projectsInUse;
    private int projectsAvailable;
    private boolean hasAccessToMaintenance;
    private String serviceId;
    private String subscriptionId;
    private String companyOwnerName;
    private String companyOwnerEmail;
    private boolean companyOwner;
    private boolean inviteToProject;
    private String verifyUrlPayment;

    /**
     * Copies the arguments into fields through the setters. Many adjacent parameters share a type
     * (String or boolean), so a swapped argument at a call site still compiles; keep call sites in
     * this exact order.
     */
    public User(String userId, String token, String email, String name, String companyId, String companyName,
                boolean companyPowerUser, boolean isBlocked, String plan, String totalSpace, String spaceUsed,
                int projectsInUse, int projectsAvailable, boolean hasAccessToMaintenance, String serviceId,
                String subscriptionId,boolean isCompanyOwner, String ownerName, String ownerEmail){
        setUserId(userId);
        setToken(token);
        setEmail(email);
        setName(name);
        setCompanyId(companyId);
        setCompanyName(companyName);
        setCompanyPowerUser(companyPowerUser);
        setBlocked(isBlocked);
        setPlan(plan);
        setTotalSpace(totalSpace);
        setSpaceUsed(spaceUsed);
        setProjectsInUse(projectsInUse);
        setProjectsAvailable(projectsAvailable);
        setHasAccessToMaintenance(hasAccessToMaintenance);
        setServiceId(serviceId);
        setSubscriptionId(subscriptionId);
        setCompanyOwner(isCompanyOwner);
        setCompanyOwnerName(ownerName);
        setCompanyOwnerEmail(ownerEmail);
        setInviteToProject(inviteToProject);
        setVerifyUrlPayment(verifyUrlPayment);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public boolean isCompanyPowerUser() {
        return companyPowerUser;
    }

    public void setCompanyPowerUser(boolean companyPowerUser) {
        this.companyPowerUser = companyPowerUser;
    }

    public boolean isBlocked() {
        return isBlocked;
    }

    public void setBlocked(boolean isBlocked) {
        this.isBlocked = isBlocked;
    }

    public String getPlan() {
        return plan;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    public String getTotalSpace() {
        return totalSpace;
    }

    public void setTotalSpace(String totalSpace) {
        this.totalSpace = totalSpace;
    }

    public String getSpaceUsed() {
        return spaceUsed;
    }

    public void setSpaceUsed(String spaceUsed) {
        this.spaceUsed = spaceUsed;
    }

    public int getProjectsInUse() {
        return projectsInUse;
    }

    public void setProjectsInUse(int projectsInUse) {
        this.projectsInUse = projectsInUse;
    }

    public int getProjectsAvailable() {
        return projectsAvailable;
    }

    public void setProjectsAvailable(int projectsAvailable) {
        this.projectsAvailable = projectsAvailable;
    }

    public boolean isHasAccessToMaintenance() {
        return hasAccessToMaintenance;
    }

    public void setHasAccessToMaintenance(boolean hasAccessToMaintenance) {
        this.hasAccessToMaintenance = hasAccessToMaintenance;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getCompanyOwnerName() {
        return companyOwnerName;
    }

    public void setCompanyOwnerName(String companyOwnerName) {
        this.companyOwnerName = companyOwnerName;
    }

    public String getCompanyOwnerEmail() {
        return companyOwnerEmail;
    }

    public void setCompanyOwnerEmail(String companyOwnerEmail) {
        this.companyOwnerEmail = companyOwnerEmail;
    }

    public static void showDialogUserBlocked(final Activity activity){
        // Skips the dialog when the activity is already finishing, so nothing is shown over a
        // screen that is closing.
        if(!activity.isFinishing()) {
            // The ContextThemeWrapper applies Theme_IAPTheme to this dialog only, leaving the
            // activity's own theme unchanged.
            new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.Theme_IAPTheme))
                    .setTitle(activity.getResources().getString(R.string.plan_free_ended_title))
                    .setMessage(activity.getResources().getString(R.string.plan_free_ended_subtitle))
                    .setCancelable(false)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        // Does the same three steps as the OK button, so a cancelled dialog also
                        // ends in account settings with the activity finished.
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                            // Account settings are opened before the activity is finished, so the
                            // user lands on settings instead of the screen they were blocked from.
                            AP4Mobile.getInstance().openAccountSettingsForUserBlocked();
                            activity.finish();
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismisses first so the dialog is not left attached to the activity
                            // that is finished two lines later.
                            dialog.dismiss();
                            AP4Mobile.getInstance().openAccountSettingsForUserBlocked();
                            activity.finish();
                        }
                    })
                    .show();
        }
    }

    public boolean isCompanyOwner() {
        return companyOwner;
    }

    public void setCompanyOwner(boolean companyOwner) {
        this.companyOwner = companyOwner;
    }

    public boolean isInviteToProject() {
        return inviteToProject;
    }

    public void setInviteToProject(boolean inviteToProject) {
        this.inviteToProject = inviteToProject;
    }

    public String getVerifyUrlPayment() {
        return verifyUrlPayment;
    }

    public void setVerifyUrlPayment(String verifyUrlPayment) {
        this.verifyUrlPayment = verifyUrlPayment;
    }

    public static void login(Context context, JSONObject jsonObject,
                             Response.Listener<JSONObject> answerRequest,
                             Response.ErrorListener error_listener) {
        // The analytics hit is sent before the request is queued, so it is logged even if the
        // sign-in later fails.
        AP4Mobile.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("User")
                .setAction("Login Normal Account")
                .build());
        // POST to users/signin with the caller's body unchanged; unlike the three sign-up helpers,
        // no timezone field is added here.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, context.getString(R.string.urixml)+"users/signin", jsonObject, answerRequest, error_listener);
        MyVolley.getInstance().addRequest(jsObjRequest);
    }

    public static void loginGoogleAccount(Context context, JSONObject jsonObject,
                             Response.Listener<JSONObject> answerRequest,
                             Response.ErrorListener error_listener) {
        AP4Mobile.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("User")
                .setAction("Login Google Account")
                .build());

        // getRawOffset excludes daylight saving, so the offset stays the same all year; for
        // example, a raw offset of 3,600,000 ms becomes 60 minutes.
        int timezoneOffsetOfTimeZoneInMinutes = (int) TimeUnit.MINUTES.convert(TimeZone.getDefault().getRawOffset(), TimeUnit.MILLISECONDS);
        // A JSONException is ignored, so the request is still sent, just without the timezone
        // field. The put also modifies the caller's JSONObject in place.
        try {
            jsonObject.put("timezoneOffsetMinutes",timezoneOffsetOfTimeZoneInMinutes);
        }catch (JSONException e) {}

        // Endpoint is users/signup/google, so the same call serves a first sign-in and any later
        // one with a Google account.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, context.getString(R.string.urixml)+"users/signup/google", jsonObject, answerRequest, error_listener);
        MyVolley.getInstance().addRequest(jsObjRequest);
    }

    public static void loginSamsungKnoxEnterpriseAccount(Context context, JSONObject jsonObject,
                             Response.Listener<JSONObject> answerRequest,
                             Response.ErrorListener error_listener) {
        // The event action and the endpoint both say Centrify, while the method name says Samsung
        // Knox; keep the two strings consistent with the server path if either changes.
        AP4Mobile.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("User")
                .setAction("Login Centrify Account")
                .build());

        // Same raw-offset computation as the Google sign-up.
        int timezoneOffsetOfTimeZoneInMinutes = (int) TimeUnit.MINUTES.convert(TimeZone.getDefault().getRawOffset(), TimeUnit.MILLISECONDS);
        try {
            jsonObject.put("timezoneOffsetMinutes",timezoneOffsetOfTimeZoneInMinutes);
        }catch (JSONException e) {}

        // POST to users/signup/centrify, with the timezone field added above when the put
        // succeeded.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, context.getString(R.string.urixml)+"users/signup/centrify", jsonObject, answerRequest, error_listener);
        MyVolley.getInstance().addRequest(jsObjRequest);
    }

    public static void register(Context context, JSONObject jsonObject,
                                Response.Listener<JSONObject> answerRequest,
                                Response.ErrorListener error_listener) {
        AP4Mobile.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("User")
                .setAction("Register Account")
                .build());

        // Like the Google and Centrify sign-ups, only the raw offset is used. For example, raw
        // -18,000,000 ms gives -300 minutes.
        int timezoneOffsetOfTimeZoneInMinutes = (int) TimeUnit.MINUTES.convert(TimeZone.getDefault().getRawOffset(), TimeUnit.MILLISECONDS);
        try {
            jsonObject.put("timezoneOffsetMinutes",timezoneOffsetOfTimeZoneInMinutes);
        }catch (JSONException e) {}

        // Plain sign-up endpoint; the body carries whatever account fields the caller put in, plus
        // timezoneOffsetMinutes.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, context.getString(R.string.urixml)+"users/signup", jsonObject, answerRequest, error_listener);
        MyVolley.getInstance().addRequest(jsObjRequest);
    }

    public static void logout(Context context, JSONObject jsonObject,
                            Response.Listener<JSONObject> answerRequest,
                            Response.ErrorListener error_listener) {
        AP4Mobile.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("User")
                .setAction("Logout")
                .build());
        // DELETE with the token in the path; the token is read from the current user info at call
        // time, so that user must still be set when logout is called.
        VoidRequest jsObjRequest = new VoidRequest(Request.Method.DELETE, context.getString(R.string.urixml)+"users/signout/"+AP4Mobile.getInstance().getUserInfo().getToken(),jsonObject,answerRequest,error_listener);
        MyVolley.getInstance().addRequest(jsObjRequest);
    }

    public static void editName(Context context, JSONObject jsonObject,
                              Response.Listener<JSONObject> answerRequest,
                              Response.ErrorListener error_listener) {
        AP4Mobile.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("User")
                .setAction("Name Edited")
                .build());
        // PUT to users/<token>; editPassword uses the same path with POST, so the HTTP method is
        // the only difference between the two calls.
        VoidRequest jsObjRequest = new VoidRequest(Request.Method.PUT, context.getString(R.string.urixml)+"users/"+AP4Mobile.getInstance().getUserInfo().getToken(),jsonObject,answerRequest,error_listener);
        MyVolley.getInstance().addRequest(jsObjRequest);
    }

    public static void editPassword(Context context, JSONObject jsonObject,
                                  Response.Listener<JSONObject> answerRequest,
                                  Response.ErrorListener error_listener) {
        AP4Mobile.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("User")
                .setAction("Password Edited")
                .build());
        // POST to users/<token>, the same path as editName, which uses PUT instead.
        VoidRequest jsObjRequest = new VoidRequest(Request.Method.POST, context.getString(R.string.urixml)+"users/"+AP4Mobile.getInstance().getUserInfo().getToken(),jsonObject,answerRequest,error_listener);
        MyVolley.getInstance().addRequest(jsObjRequest);
    }

    public static void editCompanyName(Context context, JSONObject jsonObject,
                                    Response.Listener<JSONObject> answerRequest,
                                    Response.ErrorListener error_listener) {
        AP4Mobile.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("User")
                .setAction("Company Name Edited")
                .build());
        // Company rename goes to companies/<token>, keyed by the user's token rather than the
        // company id held in this object.
        VoidRequest jsObjRequest = new VoidRequest(Request.Method.PUT, context.getString(R.string.urixml)+"companies/"+AP4Mobile.getInstance().getUserInfo().getToken(),jsonObject,answerRequest,error_listener);
        MyVolley.getInstance().addRequest(jsObjRequest);
    }

    public static void getProgress(Context context, JSONObject jsonObject,
                                 Response.Listener<JSONArray> answerRequest,
                                 Response.ErrorListener error_listener) {
        // JsonListRequest hands a JSONArray to the listener; unlike the helpers above, this fetch
        // logs no analytics event.
        JsonListRequest jsLstRequest = new JsonListRequest(Request.Method.POST, context.getString(R.string.urixml)+"progress/"+AP4Mobile.getInstance().getUserInfo().getToken(),jsonObject,answerRequest,error_listener);
        MyVolley.getInstance().addRequest(jsLstRequest);
    }

    public static void getNotifications(Context context, JSONObject jsonObject,
                                   Response.Listener<JSONArray> answerRequest,
                                   Response.ErrorListener error_listener) {
        // Same pattern as getProgress, with the extra notifications segment placed before the
        // token.
        JsonListRequest jsLstRequest = new JsonListRequest(Request.Method.POST, context.getString(R.string.urixml)+"progress/notifications/"+AP4Mobile.getInstance().getUserInfo().getToken(),jsonObject,answerRequest,error_listener);
        MyVolley.getInstance().addRequest(jsLstRequest);
    }

    public static void getCompanies(Context context, JSONObject jsonObject,
                                        Response.Listener<JSONArray> answerRequest,
                                        Response.ErrorListener error_listener) {
        // GET, though the caller's JSONObject is still passed to the request alongside the token
        // in the path.
        JsonListRequest jsObjRequest = new JsonListRequest(Request.Method.GET, context.getString(R.string.urixml)+"users/companies/"+AP4Mobile.getInstance().getUserInfo().getToken(), jsonObject, answerRequest, error_listener);
        MyVolley.getInstance().addRequest(jsObjRequest);
    }

    public static boolean isUserSavedLocally(Context context){
        String username =  AP4Mobile.getInstance().getUsernameForLogin(context);
        String password =  AP4Mobile.getInstance().getPasswordForLogin(context);

        // True only when both the stored username and password are non-empty; either one empty
        // means no saved login.
        return !username.equalsIgnoreCase("") && !password.equalsIgnoreCase("");
    }

    public static boolean isUserBlocked() {
        // Requires both flags: a blocked user who is not the company owner returns false, and so
        // does an owner who is not blocked.
        return AP4Mobile.getInstance().getUserInfo().isCompanyOwner() && AP4Mobile.getInstance().getUserInfo().isBlocked();
    }
}
