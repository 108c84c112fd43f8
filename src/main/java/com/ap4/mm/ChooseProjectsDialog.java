/*
 * Second screen of the project picker: it loads every project in one request and shows those whose
 * category id equals the "categoriaID" extra and whose status is not "archived". Each match is
 * kept twice, as a Project in projects for the result and as a row map for AdapterProjectsDialog.
 * Both are appended in the same pass and order. Row clicks are wired through the RecyclerView
 * attach listener and find their project by adapter position.
 */
package com.ap4.mm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ap4.mm.model.Project;
import com.ap4.mm.model.ProjectsCategories;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Second step of choosing a project: lists the projects of the category given as "categoriaID",
 * archived ones left out. A tap returns RESULT_OK with "projetoID" and "projetoName".
 */
public class ChooseProjectsDialog extends AppCompatActivity {

	/**
	 * Projects in row order; index i is the project shown at adapter position i.
	 */
	private ArrayList<Project> projects = new ArrayList<Project>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_projects_dialog);
		setTitle(getString(R.string.project));

		final String categoryId = getIntent().getStringExtra("categoriaID");
		final LoadingDialog dialog = new LoadingDialog(this);
		final RecyclerView list = (RecyclerView) findViewById(android.R.id.list);
		list.setLayoutManager(new LinearLayoutManager(this));
		// AdapterProjectsDialog takes no listener, so each row gets one as it is attached.
		list.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
			@Override
			public void onChildViewAttachedToWindow(View view) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// getChildAdapterPosition maps the tapped row back to its adapter
						// position, which is also its index in projects because both lists were
						// filled in one pass.
						Project project = projects.get(list.getChildAdapterPosition(v));
						Intent intent = new Intent();
						intent.putExtra("projetoID", project.getId());
						intent.putExtra("projetoName", project.getName());
						setResult(RESULT_OK, intent);
						finish();
					}
				});
			}

			@Override
			public void onChildViewDetachedFromWindow(View view) {
			}
		});

		dialog.show();
		Project.getAllProjects(this, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				ProjectsCategories projectsCategories = new Gson().fromJson(response.toString(), ProjectsCategories.class);
				ArrayList<HashMap<String, String>> array_projects = new ArrayList<HashMap<String, String>>();
				for (Project p : projectsCategories.getProjects()) {
					// The status is compared before the setStatus call below, so the raw server
					// value is what is matched against "archived", case-insensitively.
					if (p.getCategoryId().equals(categoryId) && !p.getStatus().equalsIgnoreCase("archived")) {
						// Turns the server status into its label and the date into d/m/y, as
						// ListProjectsActivity does.
						p.setStatus(p.getStatus());
						p.setEndDate(p.getEndDate());
						projects.add(p);
						// The row keys "project", "date" and "status" carry the values already
						// converted above.
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("project", p.getName());
						map.put("date", p.getEndDate());
						map.put("status", p.getStatus());
						array_projects.add(map);
					}
				}
				list.setAdapter(new AdapterProjectsDialog(ChooseProjectsDialog.this, array_projects));
				dialog.dismiss();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dialog.dismiss();
				// With no network response, as on a timeout, the dialog closes and nothing else is
				// shown.
				if (error.networkResponse != null)
					AP4Mobile.getInstance().showMessageError(ChooseProjectsDialog.this, error.networkResponse.statusCode);
			}
		});
	}
}
