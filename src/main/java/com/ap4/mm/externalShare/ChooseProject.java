/*
 * Lets the user pick the project that shared images should be uploaded to, then hands them to
 * UploadService. onCreate reads the URI list from the "uris" extra and hides the toolbar, refresh
 * gesture and floating button. It then calls loadProjects, which fetches projects asynchronously
 * behind a loading dialog. On success, archived projects are dropped; on any error, the list is
 * empty. Either way fillGUI binds the result to a RecyclerView and registers this activity as the
 * click listener. A tap is refused while UploadService runs, explained by a dialog for blocked
 * projects, and otherwise starts the upload and closes the screen.
 */
package com.ap4.mm.externalShare;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ap4.mm.AP4Mobile;
import com.ap4.mm.AdapterProjectsList;
import com.ap4.mm.LoadingDialog;
import com.ap4.mm.R;
import com.ap4.mm.model.Project;
import com.ap4.mm.model.ProjectsCategories;
import com.ap4.mm.utils.CustomSwipeRefreshLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONObject;

public class ChooseProject extends AppCompatActivity implements AdapterProjectsList.OnItemClickListener {
    private AdapterProjectsList listAdapter;
    private TextView txtNoData;
    private LoadingDialog dialog;
    /**
     * Stays null until a loadProjects callback or catch block assigns it, so fillGUI may only run
     * after one of those.
     */
    private ArrayList<Project> projects;
    /**
     * Not read here except to be forwarded unchanged to UploadService under the same "uris" key.
     */
    private ArrayList<Uri> receivedUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_projects);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        CustomSwipeRefreshLayout refresh = (CustomSwipeRefreshLayout) findViewById(R.id.Projects_Swipe);

        Toolbar t = findViewById(R.id.toolbar_c);
        t.setVisibility(View.GONE);

        // Pull-to-refresh and the floating button are switched off, so the list is loaded exactly
        // once, from onCreate.
        refresh.setEnabled(false);
        fab.setVisibility(View.GONE);
        fab.setEnabled(false);

        // Reads the list that ExternalPhotoShare.startApp stored under "uris"; the result is null
        // if the extra is absent.
        receivedUri = (ArrayList<Uri>) getIntent().getSerializableExtra("uris");

        txtNoData = (TextView) findViewById(R.id.no_data_list);

        loadProjects();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dialog is cancelled here so it is not left showing against a destroyed activity when
        // the activity closes before the request finishes.
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    /**
     * Prepares the GUI Elements.
     */
    private void fillGUI() {
        // Copies projects into a fresh list for the adapter; with 3 projects the adapter gets 3
        // rows, with 0 it gets an empty list and the "no data" text is shown instead.
        ArrayList<Project> projectsMap = new ArrayList<>();

        if (projects.size() > 0) {
            txtNoData.setVisibility(View.GONE);
            for (int i = 0; i < projects.size(); i++) {
                Project project = projects.get(i);
                projectsMap.add(project);
            }
        } else {
            txtNoData.setText(getString(R.string.project_empty));
            txtNoData.setVisibility(View.VISIBLE);
        }
        // A new adapter is built on every call, and the click listener is set on that new instance
        // so taps always resolve against the list just bound.
        listAdapter = new AdapterProjectsList(this, projectsMap);
        RecyclerView list = (RecyclerView) findViewById(android.R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
        listAdapter.setOnItemClickListener(this);
    }

    /**
     * Loads Project Information calling the corresponding REST web service asynchronously.
     */
    private void loadProjects() {
        // Kept in a field so the callbacks and onDestroy can dismiss or cancel the same dialog.
        dialog = new LoadingDialog(this);
        dialog.show();
        try {
            Project.getAllProjects(this, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    Gson gson = new Gson();
                    // Only a non-null, non-empty response is parsed; dismissing the dialog and
                    // filling the list both happen inside this branch.
                    if (response != null && !response.toString().equals("")) {
                        java.lang.reflect.Type collectionType = new TypeToken<ProjectsCategories>() {
                        }.getType();
                        ProjectsCategories projectsCategories = gson.fromJson(response.toString(), collectionType);
                        projects = projectsCategories.getProjects();
                        // Walks backwards so removing an element does not shift the ones still to
                        // visit; for [A active, B archived, C active], i=2 keeps C, i=1 removes B,
                        // i=0 keeps A, leaving [A, C].
                        for (int i = projects.size() - 1; i >= 0; i--) {
                            Project project = projects.get(i);
                            if (project.getStatus().equalsIgnoreCase("archived")) {
                                projects.remove(project);
                            } else {
                                project.setStatus(project.getStatus());
                            }
                            project.setEndDate(project.getEndDate());
                            project.setStartDate(project.getStartDate());
                        }
                        LoadingDialog.dismissDialog(dialog);
                        fillGUI();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed request is shown as an empty list with the "no projects" text
                    // rather than an error.
                    projects = new ArrayList<Project>();
                    dialog.dismiss();
                    fillGUI();

                }
            });
        } catch (Exception e) {
            // Covers exceptions thrown while issuing the request, handled the same way as a failed
            // response.
            projects = new ArrayList<Project>();
            dialog.dismiss();
            fillGUI();
        }
    }

    /**
     * Scans every running service (the limit is Integer.MAX_VALUE) and returns true as soon as
     * one's class name matches UploadService.
     */
    public boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (UploadService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onItemClick(View view) {
        // The clicked row's tag is read as an Integer and used as the adapter position.
        int position = (Integer) view.getTag();
        // Block selection if an upload service is running
        if (!isMyServiceRunning()) {
            Project project = listAdapter.getItem(position);
            if (project.isBlocked()) {
                // The message shows the company owner's name and email from the user info that
                // ExternalPhotoShare stored after login. The dialog is not cancelable, so only OK
                // closes it, and the user stays on the list.
                new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogStyle))
                        .setTitle(getString(R.string.project_blocked_title))
                        .setMessage(getString(R.string.project_blocked_subtitle,
                                AP4Mobile.getInstance().getUserInfo().getCompanyOwnerName(),
                                AP4Mobile.getInstance().getUserInfo().getCompanyOwnerEmail()))
                        .setCancelable(false)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                dialogInterface.dismiss();
                            }
                        })
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).show();
            } else {
                // Sends the project id as "constID", the shared URIs and the type
                // "externalPhotoShare", then finishes so Back does not return to the chooser.
                Intent msgIntent = new Intent(getApplicationContext(), UploadService.class);
                msgIntent.putExtra("constID", project.getId());
                msgIntent.putExtra("uris", receivedUri);
                msgIntent.putExtra("type", "externalPhotoShare");
                startService(msgIntent);
                finish();
            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.upload_running), Toast.LENGTH_SHORT).show();
        }
    }
}
