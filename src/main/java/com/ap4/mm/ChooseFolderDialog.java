package com.ap4.mm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ap4.mm.model.Folder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Lets the user browse the project's folders and pick the target of a copy or move. The extras
 * "action" and "items" come back unchanged with RESULT_OK, and "folderID" becomes the chosen
 * folder. Selected folders are not offered, so a folder cannot go into itself.
 */
public class ChooseFolderDialog extends AppCompatActivity {

	private static final String ROOT = "00000000-0000-0000-0000-000000000000";

	private ArrayList<HashMap<String, String>> items;
	/**
	 * The opened folders from the root down; the last one is shown and would be chosen.
	 */
	private ArrayList<Folder> path = new ArrayList<Folder>();
	private ArrayList<Folder> folders = new ArrayList<Folder>();
	private boolean onlyFolders = true;

	private ListView list;
	private Button btnYes;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_folder_dialog);

		items = (ArrayList<HashMap<String, String>>) getIntent().getSerializableExtra("items");
		for (HashMap<String, String> item : items) {
			if (!item.containsKey("folderName"))
				onlyFolders = false;
		}

		list = (ListView) findViewById(android.R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				path.add(folders.get(position));
				loadFolders();
			}
		});

		btnYes = (Button) findViewById(R.id.btnYes);
		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = getIntent();
				intent.putExtra("folderID", path.isEmpty() ? ROOT : path.get(path.size() - 1).getId());
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		findViewById(R.id.btnNo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		loadFolders();
	}

	private void loadFolders() {
		String folderId = ROOT;
		String pathText = getString(R.string.root_files);
		for (Folder folder : path) {
			folderId = folder.getId();
			pathText += " > " + folder.getName();
		}
		((TextView) findViewById(R.id.folderName)).setText(pathText);
		// The root lists folders only, so files cannot be put there.
		btnYes.setEnabled(!path.isEmpty() || onlyFolders);

		final LoadingDialog dialog = new LoadingDialog(this);
		dialog.show();
		Folder.getFolders(this, folderId, null, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				Type collectionType = new TypeToken<Collection<Folder>>() {
				}.getType();
				Collection<Folder> collectionFolder = new Gson().fromJson(response.toString(), collectionType);

				folders.clear();
				ArrayList<String> names = new ArrayList<String>();
				for (Folder folder : collectionFolder) {
					boolean selected = false;
					for (HashMap<String, String> item : items) {
						if (item.containsKey("folderName") && folder.getId().equals(item.get("folderID")))
							selected = true;
					}
					if (!selected) {
						folders.add(folder);
						names.add(folder.getName());
					}
				}
				list.setAdapter(new ArrayAdapter<String>(ChooseFolderDialog.this, android.R.layout.simple_list_item_1, names));
				dialog.dismiss();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dialog.dismiss();
				if (error.networkResponse != null)
					AP4Mobile.getInstance().showMessageError(ChooseFolderDialog.this, error.networkResponse.statusCode);
			}
		});
	}

	/**
	 * Goes up one folder, and leaves from the root.
	 */
	@Override
	public void onBackPressed() {
		if (path.isEmpty()) {
			super.onBackPressed();
		} else {
			path.remove(path.size() - 1);
			loadFolders();
		}
	}
}
