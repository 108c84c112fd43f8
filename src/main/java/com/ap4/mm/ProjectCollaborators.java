/*
 * Shows the collaborators passed in the "users" extra as a plain list. Each one is turned into a
 * map with "userName" and "userId" for AdapterUsers, and, unlike ProgressUsers, no item click
 * listener is set and the list is made non-clickable, so nothing is returned.
 */
package com.ap4.mm;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.ap4.mm.model.CollaboratorProject;

import java.util.ArrayList;
import java.util.HashMap;

public class ProjectCollaborators extends AppCompatActivity {

	ArrayList<CollaboratorProject> users;
	ArrayList<HashMap<String, String>> listUsers;
	String constID;
	private AdapterUsers listAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview);
		users = (ArrayList<CollaboratorProject>) this.getIntent().getSerializableExtra("users");
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		fillGUI();
	}

	private void fillGUI()
	{
		listUsers = new ArrayList<HashMap<String, String>>();
		if(!users.isEmpty()) {
			for (int i = 0; i < users.size(); i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("userName", users.get(i).getName());
				map.put("userId", users.get(i).getId());
				listUsers.add(map);
			}
		}

		// The adapter is built with false and no listener is registered, so item taps have no
		// effect here.
		listAdapter = new AdapterUsers(this, listUsers,false);
		RecyclerView list = (RecyclerView)findViewById(android.R.id.list);
		list.setLayoutManager(new LinearLayoutManager(this));
		list.setAdapter(listAdapter);
		list.setClickable(false);
	}
}
