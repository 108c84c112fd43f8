/*
 * Entry screen for images shared from other apps. It checks that login credentials are stored; if
 * either is empty, a non-cancelable dialog explains this and closes the activity. Otherwise it
 * requires a MIME type containing "image" and collects the streamed URIs for a single or multiple
 * send. It drops any URI that points into this app's own storage or content providers. autoLogin
 * then signs in by one of three routes; each success stores the user and calls startApp, which
 * passes the URIs on to ChooseProject and finishes.
 */
package com.ap4.mm.externalShare;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ap4.mm.AP4Mobile;
import com.ap4.mm.LoadingDialog;
import com.ap4.mm.R;
import com.ap4.mm.model.User;
import com.ap4.mm.sso.SamsungKnoxSSO;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONObject;

public class ExternalPhotoShare extends AppCompatActivity {
    private LoadingDialog dialog;

    /**
     * Starts empty so a single send can append to it; a multiple send replaces it with the
     * intent's list, which may be null.
     */
    private ArrayList<Uri> receivedUri = new ArrayList<Uri>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created up front so the login callbacks and onDestroy can dismiss or cancel it.
        dialog = new LoadingDialog(this);

        String username = AP4Mobile.getInstance().getUsernameForLogin(this);

        String password = AP4Mobile.getInstance().getPasswordForLogin(this);

        // Both stored credentials must be non-empty; if either is empty, the OK button or a cancel
        // closes this activity.
        if (username.equalsIgnoreCase("") || password.equalsIgnoreCase("")) {
            new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_IAPTheme))
                    .setTitle(getString(R.string.share_no_account_title))
                    .setMessage(getString(R.string.share_no_account_subtitle))
                    .setCancelable(false)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            dialogInterface.dismiss();
                            ExternalPhotoShare.this.finish();
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            ExternalPhotoShare.this.finish();
                        }
                    }).show();
        } else {
            Intent receivedIntent = getIntent();
            if (receivedIntent != null) {
                if (receivedIntent.getType().contains("image")) {
                    if (receivedIntent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
                        receivedUri = receivedIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    } else if (receivedIntent.getAction().equals(Intent.ACTION_SEND)) {
                        // A single send adds exactly one element, which is null if the extra is
                        // missing; isPrivateToApp keeps null entries.
                        receivedUri.add((Uri) receivedIntent.getParcelableExtra(Intent.EXTRA_STREAM));
                    }
                    // getParcelableArrayListExtra returns null when the extra is absent, so
                    // filtering is skipped in that case.
                    if (receivedUri != null) {
                        // Iterates backwards so removing by index does not skip the following
                        // element.
                        for (int i = receivedUri.size() - 1; i >= 0; i--) {
                            if (isPrivateToApp(receivedUri.get(i))) {
                                receivedUri.remove(i);
                            }
                        }
                    }
                    autoLogin();
                } else {
                    Toast.makeText(this, getString(R.string.not_images), Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else {
                finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LoadingDialog.cancelDialog(dialog);
    }

    /**
     * Tells whether the given URI points to this application's own files or content providers.
     */
    private boolean isPrivateToApp(Uri uri) {
        // A null URI is not treated as private and so stays in the list.
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        // A missing scheme or "file" scheme is handled as a filesystem path.
        if (scheme == null || ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
            String path = uri.getPath();
            if (path == null) {
                // A path that cannot be read, or an IOException below, counts as private, so the
                // URI is dropped.
                return true;
            }
            try {
                // Canonical paths resolve ".." and symbolic links before comparing. With data
                // directory D, "D/files/a.jpg" matches, while "Dx/a.jpg" does not, because the
                // separator is appended to D.
                String canonical = new File(path).getCanonicalPath();
                String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
                return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
            } catch (IOException e) {
                return true;
            }
        }
        // For content URIs, the authority is resolved to its provider, and the URI is private only
        // if that provider belongs to this package. An unknown authority yields null info and is
        // kept; a missing authority is dropped.
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            String authority = uri.getAuthority();
            if (authority == null) {
                return true;
            }
            ProviderInfo info = getPackageManager().resolveContentProvider(authority, 0);
            return info != null && getPackageName().equals(info.packageName);
        }
        // Any other scheme, such as http, is kept.
        return false;
    }

    private void autoLogin() {

        // The branches are checked in order: Google account first, then the single sign-on user,
        // and only otherwise the stored username and password.
        if (AP4Mobile.getInstance().isGoogleUser(this)) {
            try {
                JSONObject jsonObject = new JSONObject();
                // Only the email field carries a value, taken from the stored username; the other
                // fields are sent as empty strings.
                jsonObject.put("username", "");
                jsonObject.put("email", AP4Mobile.getInstance().getUsernameForLogin(this));
                jsonObject.put("culture", "");
                jsonObject.put("companyname", "");
                jsonObject.put("photo", "");

                User.loginGoogleAccount(this, jsonObject, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // On success the parsed User is stored globally, where ChooseProject later
                        // reads the company owner details.
                        LoadingDialog.dismissDialog(dialog);
                        Gson gson = new Gson();
                        java.lang.reflect.Type collectionType = new TypeToken<User>() {
                        }.getType();
                        User userInfo = gson.fromJson(response.toString(), collectionType);
                        AP4Mobile.getInstance().setUserInfo(userInfo);
                        startApp();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A message is shown only when the error carries an HTTP response; a
                        // timeout or other failure without one shows nothing, and the activity
                        // stays open.
                        if (error.networkResponse != null) {
                            AP4Mobile.getInstance().showMessageError(ExternalPhotoShare.this, error.networkResponse.statusCode);
                        }
                    }
                });
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_sso_google), Toast.LENGTH_SHORT).show();
            }
        } else if (AP4Mobile.getInstance().isCentrifyUser(this)) {
            // Created on the UI thread in onCreate, so handleMessage runs there. A message with
            // what 1 proceeds to ChooseProject, what 2 shows an SSO error toast, and both dismiss
            // the dialog.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    LoadingDialog.dismissDialog(dialog);
                    if (msg.what == 1) {
                        startApp();
                    } else if (msg.what == 2) {
                        Toast.makeText(getApplicationContext(), getString(R.string.error_sso), Toast.LENGTH_SHORT).show();
                    }
                }
            };

            SamsungKnoxSSO sso = SamsungKnoxSSO.getSingletonObject(this);
            sso.login(handler);
        } else {
            // USER MANUAL LOGIN
            try {
                // Sends the same stored credentials that onCreate checked as non-empty.
                JSONObject obj = new JSONObject();
                obj.put("username", AP4Mobile.getInstance().getUsernameForLogin(this));
                obj.put("password", AP4Mobile.getInstance().getPasswordForLogin(this));
                User.login(this, obj, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        LoadingDialog.dismissDialog(dialog);
                        Gson gson = new Gson();
                        java.lang.reflect.Type collectionType = new TypeToken<User>() {
                        }.getType();
                        User user = gson.fromJson(response.toString(), collectionType);
                        AP4Mobile.getInstance().setUserInfo(user);
                        startApp();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        // Dismissing the dialog and showing the error are posted to the UI thread.
                        ExternalPhotoShare.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LoadingDialog.dismissDialog(dialog);
                                if (error.networkResponse != null) {
                                    AP4Mobile.getInstance().showMessageError(ExternalPhotoShare.this, error.networkResponse.statusCode);
                                }
                            }
                        });
                    }
                });
            } catch (Exception e) {

            }
        }
    }

    /**
     * Forwards the filtered URI list, which may be empty or null, then finishes so Back does not
     * return here.
     */
    private void startApp() {
        Intent myIntent = new Intent(getApplicationContext(), ChooseProject.class);
        myIntent.putExtra("uris", receivedUri);
        startActivity(myIntent);
        finish();
    }
}
