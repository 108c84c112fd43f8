/*
 * Lets the user pick one collaborator from the list passed in the "users" extra and hands the
 * choice back to the caller. Each collaborator becomes a map with "userName" and "userId" for
 * AdapterUsers, and a tap puts both values on the launching intent, returned with RESULT_OK.
 */
package com.ap4.mm;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ap4.mm.model.Collaborator;

import java.util.ArrayList;
import java.util.HashMap;

public class ProgressUsers extends AppCompatActivity implements AdapterUsers.OnItemClickListener
{
	ArrayList<Collaborator> users;
	ArrayList<HashMap<String, String>> listUsers;
	private RecyclerView list;
	private AdapterUsers listAdapter = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview);
		// Read once here; fillGUI runs from onStart, so the adapter is rebuilt each time the
		// screen becomes visible.
		users = (ArrayList<Collaborator>) this.getIntent().getSerializableExtra("users");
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
		// An empty list gives an empty adapter rather than an error.
		if(!users.isEmpty()) {
			for (int i = 0; i < users.size(); i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("userName", users.get(i).getName());
				map.put("userId", users.get(i).getId());
				listUsers.add(map);
			}
		}
		
		listAdapter = new AdapterUsers(this, listUsers, true);
        list = (RecyclerView)findViewById(android.R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        listAdapter.setOnItemClickListener(this);
        list.setAdapter(listAdapter);
	}
	
	

	@Override
	public void onItemClick(View v, HashMap<String, String> user) {
		if(user != null) {
			// The values are written into this activity's own launch intent, which then goes back
			// as the result; a null user leaves the screen open.
			this.getIntent().putExtra("userId", user.get("userId"));
			this.getIntent().putExtra("userName", user.get("userName"));
			this.setResult(RESULT_OK, this.getIntent());
			finish();
		}
	}
}
