/*
 * Dialog that lists the comments on a file or a photo and lets the user post a new one; the type
 * string "file" or "photo", in any case, picks between the File and Photo request helpers.
 * onCreateDialog starts an asynchronous fetch whose JSON array Gson turns into Comment objects,
 * and fillGUI maps them into rows for an AdapterCommentsList in a RecyclerView. A posted comment
 * is reported back to the target fragment through onActivityResult with RESULT_OK, so the caller
 * must set a target fragment and request code. objectID and type survive recreation through the
 * saved-instance bundle.
 */
package com.ap4.mm.tablet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ap4.mm.AdapterCommentsList;
import com.ap4.mm.R;
import com.ap4.mm.model.Comment;
import com.ap4.mm.model.File;
import com.ap4.mm.model.Photo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class FragmentCommentsDialog extends DialogFragment {
	/**
	 * objectID and type are the only fields written to and restored from the bundle.
	 */
	private String objectID;
	private View layout;
	private TextView textViewComments;
	private AdapterCommentsList listAdapter = null;
	Context context;
	private ArrayList<Comment> recent_comments = new ArrayList<Comment>();
	private String type;

	/**
	 * The TextView is kept in textViewComments but is not saved in the bundle, so after recreation
	 * through the no-argument constructor it is null.
	 */
	public FragmentCommentsDialog(String objectID, TextView tx, String type) {
		this.objectID = objectID;
		this.textViewComments = tx;
		this.type = type;
	}

	/** The system recreates the dialog through this constructor; onCreate restores its fields. */
	public FragmentCommentsDialog() {
	}

	/**
	 * Runs before onCreateDialog, so the restored objectID and type are ready when the fetch
	 * starts.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			objectID = savedInstanceState.getString("objectID");
			type = savedInstanceState.getString("type");
		}
		// Application context, used by the callbacks for toasts and for the list's layout manager
		// and adapter.
		context = getActivity().getApplicationContext();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("objectID", objectID);
		outState.putString("type", type);
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater factory = getActivity().getLayoutInflater();
		layout = factory.inflate(R.layout.listview_comments_dialog, null);

		// type must be non-null; a value other than "file" or "photo" starts no fetch, and the
		// comment button then sends nothing.
		if(type.equalsIgnoreCase("file")) {
			File.getComments(getActivity(), this.objectID, null, new Response.Listener<JSONArray>() {
				@Override
				public void onResponse(JSONArray response) {
					Gson gson = new Gson();
					// TypeToken keeps the element type, so Gson builds Comment objects rather than
					// generic maps.
					Type collectionType = new TypeToken<Collection<Comment>>(){}.getType();
					Collection<Comment> collectionComments = gson.fromJson(response.toString(), collectionType);

					// Cleared before refilling so a repeated load replaces the list instead of
					// appending to it.
					recent_comments.clear();

					for(Iterator<Comment> i = collectionComments.iterator(); i.hasNext(); ) {
						Comment item = i.next();
						recent_comments.add(item);
					}
					fillGUI(recent_comments);
				}
			}, new Response.ErrorListener() {
				// On an error the list stays empty and a toast says so.
				@Override
				public void onErrorResponse(VolleyError error) {
					Toast.makeText(context, context.getString(R.string.error_geral), Toast.LENGTH_SHORT).show();
				}
			});
		} else if(type.equalsIgnoreCase("photo")) {

			Photo.getComments(getActivity(), this.objectID, null, new Response.Listener<JSONArray>() {
				@Override
				public void onResponse(JSONArray response) {
					Gson gson = new Gson();
					Type collectionType = new TypeToken<Collection<Comment>>() {}.getType();
					Collection<Comment> collectionComments = gson.fromJson(response.toString(), collectionType);

					recent_comments.clear();

					for (Iterator<Comment> i = collectionComments.iterator(); i.hasNext(); ) {
						Comment item = i.next();
						recent_comments.add(item);
					}
					fillGUI(recent_comments);
				}
			}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Toast.makeText(context, context.getString(R.string.error_geral), Toast.LENGTH_SHORT).show();
						}
					});
		}

		return new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Theme_IAPTheme))
		.setView(layout)
		.setTitle(R.string.comments)
		.setPositiveButton(R.string.comment, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				EditText newComment = (EditText) layout.findViewById(R.id.new_comment);
				// Only the exact empty string is rejected; the sent text is trimmed afterwards, so
				// input "  hi " is posted as "hi".
				if(newComment.getText().toString().equals("")) {
					Toast.makeText(context, getString(R.string.write_your_comment), Toast.LENGTH_SHORT).show();
				} else {
					if (type.equalsIgnoreCase("file")) {
						JSONObject json = new JSONObject();
						try {
							// The comment text is sent under the key "name".
							json.put("name", newComment.getText().toString().trim());

							File.addComment(getActivity(), objectID, json, new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									Intent intent = new Intent();
									// An empty Intent is passed, so the target fragment gets only
									// the request code and RESULT_OK.
									getTargetFragment().onActivityResult(getTargetRequestCode(),
											Activity.RESULT_OK, intent);
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									Toast.makeText(context, context.getString(R.string.error_geral), Toast.LENGTH_SHORT).show();
								}
							});
						} catch (JSONException e) {

						}
					} else if (type.equalsIgnoreCase("photo")) {
						JSONObject json = new JSONObject();
						try {
							json.put("name", newComment.getText().toString().trim());

							Photo.addComment(getActivity(), objectID, json, new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									Intent intent = new Intent();
									getTargetFragment().onActivityResult(getTargetRequestCode(),
											Activity.RESULT_OK, intent);
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									Toast.makeText(context, context.getString(R.string.error_geral), Toast.LENGTH_SHORT).show();
								}
							});
						} catch (JSONException e) {

						}
					}
				}
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dismiss();
			}
		})
		.create();
	}

	private void fillGUI(ArrayList<Comment> recent_comments)
	{
		// A reply that comes after the dialog was dismissed has nothing left to fill.
		if (getActivity() == null) return;
		// Create list with recent comments
		ArrayList<HashMap<String, String>> array_recent = new ArrayList<HashMap<String, String>>();

		// Fill List for Recent Comments
		if(recent_comments.isEmpty()) {
			Toast.makeText(context, getString(R.string.no_comments), Toast.LENGTH_SHORT).show();

		} else {
			for (int i=0; i < recent_comments.size(); i++) {
				HashMap<String, String> map =  new HashMap<String, String>();
				map.put("userId", recent_comments.get(i).getUserId());
				map.put("comment", recent_comments.get(i).getComment());
				map.put("user", recent_comments.get(i).getUserName());
				map.put("title", getString(R.string.comment));
				// Turns escaped slashes and hyphens into plain slashes, so "a\/b-c" becomes
				// "a/b/c".
				map.put("commDate", recent_comments.get(i).getDate().replace("\\/", "/").replace("-", "/"));
				array_recent.add(map);
			}
		}
        // A new layout manager and adapter are set on each call; with no comments the adapter gets
        // an empty list, so the list shows nothing.
        RecyclerView list = (RecyclerView) layout.findViewById(android.R.id.list);
        list.setLayoutManager(new LinearLayoutManager(context));

		// Populate Recent Comments List View
		listAdapter = new AdapterCommentsList(context, array_recent);
		list.setAdapter(listAdapter);
	}
}
