/*
 * Fetches all of the user's projects in one request and lists only their categories, so the caller
 * can pick one. The loading dialog is shown before the request; the success callback fills
 * array_categories and sets the adapter, and the tap handler reads that same list by position. On
 * failure the dialog closes, and an error message appears only when the server sent a status code.
 */
package com.ap4.mm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ap4.mm.model.Project;
import com.ap4.mm.model.ProjectCategory;
import com.ap4.mm.model.ProjectsCategories;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

import org.json.JSONObject;

/**
 * First step of choosing a project: lists the user's project categories. A tap returns RESULT_OK
 * with the category id as "categoriaID".
 */
public class ChooseProjectCategory extends AppCompatActivity {

	/**
	 * One map per row with keys "id" and "description", filled once by the success callback in
	 * reply order.
	 */
	private ArrayList<HashMap<String, String>> array_categories = new ArrayList<HashMap<String, String>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_project_category);
		setTitle(getString(R.string.projects_categories));

		final LoadingDialog dialog = new LoadingDialog(this);
		final ListView list = (ListView) findViewById(android.R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// The position indexes array_categories directly, since the adapter was built from
				// that same list.
				intent.putExtra("categoriaID", array_categories.get(position).get("id"));
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		dialog.show();
		Project.getAllProjects(this, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				ProjectsCategories projectsCategories = new Gson().fromJson(response.toString(), ProjectsCategories.class);
				// Repeated categories are listed once, as in ListProjectsActivity.
				for (ProjectCategory category : new LinkedHashSet<>(projectsCategories.getCategories())) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("id", category.getId());
					map.put("description", category.getName());
					array_categories.add(map);
				}
				// The adapter is set only after the list is filled, so no row can be tapped before
				// array_categories has entries.
				list.setAdapter(new AdapterProjectsCategoriesList(ChooseProjectCategory.this, array_categories));
				dialog.dismiss();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dialog.dismiss();
				if (error.networkResponse != null)
					AP4Mobile.getInstance().showMessageError(ChooseProjectCategory.this, error.networkResponse.statusCode);
			}
		});
	}
}
