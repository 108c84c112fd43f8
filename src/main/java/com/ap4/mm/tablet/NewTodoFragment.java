package com.ap4.mm.tablet;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.ap4.mm.AP4Mobile;
import com.ap4.mm.AssignListActivity;
import com.ap4.mm.DatePickerDialogFragment;
import com.ap4.mm.GridPhotosFragment;
import com.ap4.mm.ListFilesFragment;
import com.ap4.mm.ListFoldersFragment;
import com.ap4.mm.ListTodosFragment;
import com.ap4.mm.R;
import com.ap4.mm.model.Activity;
import com.ap4.mm.model.Collaborator;
import com.ap4.mm.model.File;
import com.ap4.mm.model.Photo;
import com.ap4.mm.model.ToDo;
import com.ap4.mm.utils.MyVolley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewTodoFragment extends Fragment {

	/**
	 * Request code passed to startActivityForResult in assignCollaborators; onActivityResult acts
	 * only on results carrying this code.
	 */
	public static int ASSIGNEES_ACTIVITY = 100;
	private Activity activity;
	/**
	 * Set only when the arguments hold a "parentId" entry, which routes save to addSubToDo.
	 */
	private String parentId;
	/**
	 * Every form field, picker and attachment writes into this object; it is created in onCreate,
	 * so the view and its listeners rely on onCreate having run first.
	 */
	private ToDo todo;
	/**
	 * Mixed list from the arguments; showAttachments handles File and Photo elements and skips any
	 * other type.
	 */
	private ArrayList<Object> attachments;
	
	/**
	 * Read by onCreateOptionsMenu to enable Save; only the name watcher sets it.
	 */
	private boolean changed = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.todo_new, container, false);
		((EditText) view.findViewById(R.id.startDateValue)).setText(new SimpleDateFormat("dd/MM/yyyy").format(new Date()));
		((EditText) view.findViewById(R.id.date)).setText(new SimpleDateFormat("dd/MM/yyyy").format(new Date()));

		// getView() is safe here because a click can only happen after onCreateView has returned
		// the view.
		view.findViewById(R.id.buttonAddUsersDestiny).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				assignCollaborators(getView());
			}
		});
		
		// The clicked row becomes the search root in setStartDate, so startDateValue must be a
		// descendant of rlStartDate.
		view.findViewById(R.id.rlStartDate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setStartDate(arg0);
			}
		});
		
		// The clicked row becomes the search root in setFinishDate, so the date field must be a
		// descendant of rlFinishDate.
		view.findViewById(R.id.rlFinishDate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setFinishDate(arg0);
			}
		});
		
		EditText name = (EditText) view.findViewById(R.id.name);
		name.addTextChangedListener(new TextWatcher() {
			@Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
            	setChanged(true);
            	todo.setName(s.toString());
            }
        });
		
		EditText description = (EditText) view.findViewById(R.id.description);
		description.addTextChangedListener(new TextWatcher() {
			@Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
            	todo.setDescription(s.toString());
            }
        });
		
		// Draws the initial assignee list, which holds the current user added in onCreate.
		showAssignees(view);
		
		if(attachments!=null && !attachments.isEmpty())
			showAttachments(view);
		
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
		setHasOptionsMenu(true);
		todo = new ToDo();
		todo.setName("");
		todo.setDescription("");
		todo.setNumComments(0);
		todo.setProgress(0);
		todo.setId("00000000-0000-0000-0000-000000000000");
		todo.setVersion(1);
		todo.setEditDate(new SimpleDateFormat("dd/MM/yyyy").format(new Date()));
		todo.setFiles(new ArrayList<File>());
		todo.setStatusId("00000000-0000-0000-0000-000000000000");
		todo.setPhotos(new ArrayList<Photo>());
		todo.setSubToDos(new ArrayList<ToDo>());
		todo.setStartDate(new SimpleDateFormat("dd/MM/yyyy").format(new Date()));
		todo.setEndDate(new SimpleDateFormat("dd/MM/yyyy").format(new Date()));
		// save compares parentId against this same constant to choose addToDo over addSubToDo.
		todo.setParentId("00000000-0000-0000-0000-000000000000");
		todo.setActivity(AP4Mobile.getInstance().getGeneralActivity());
		// The current user is the starting sole assignee and also the fallback used in
		// onActivityResult.
		ArrayList<Collaborator> collaborators = new ArrayList<Collaborator>();
		collaborators.add(new Collaborator(AP4Mobile.getInstance().getUserInfo().getUserId(),AP4Mobile.getInstance().getUserInfo().getName()));
		todo.setAssignees(collaborators);
		// getArguments() is dereferenced directly, so the fragment must be created with an
		// arguments Bundle or this throws.
		if(this.getArguments().containsKey("activity")) {
			activity = (Activity) this.getArguments().getSerializable("activity");
			todo.setActivity(activity);
		}
		if(this.getArguments().containsKey("parentId")) {
			parentId = (String) this.getArguments().getSerializable("parentId");
			todo.setParentId(parentId);
		}
		if(this.getArguments().containsKey("attachments")) {
			attachments = (ArrayList<Object>) this.getArguments().getSerializable("attachments");
		}
	}

	
	/**
	 * Sends the current assignee list to AssignListActivity; the selection comes back in
	 * onActivityResult under ASSIGNEES_ACTIVITY.
	 */
	public void assignCollaborators(View v) {
	    Intent myIntent = new Intent(getActivity(), AssignListActivity.class);
	    myIntent.putExtra("title", getString(R.string.collaborators));
	    myIntent.putExtra("collaborators", todo.getAssignees());
	    startActivityForResult(myIntent, ASSIGNEES_ACTIVITY);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Check request codes
		// For assign collaborator
		if(requestCode == ASSIGNEES_ACTIVITY) {
			if (resultCode == android.app.Activity.RESULT_OK) {
			    todo.getAssignees().clear();
			    // Assumes the result Intent is non-null and carries a selectedCollaborators list;
			    // otherwise the isEmpty call throws.
			    ArrayList<Collaborator> collaboratorsSelected = (ArrayList<Collaborator>) data.getSerializableExtra("selectedCollaborators");
				if(collaboratorsSelected.isEmpty()) {
					ArrayList<Collaborator> collaborators = new ArrayList<Collaborator>();
					collaborators.add(new Collaborator(AP4Mobile.getInstance().getUserInfo().getUserId(),AP4Mobile.getInstance().getUserInfo().getName()));
					todo.setAssignees(collaborators);
				} else {
					todo.setAssignees(collaboratorsSelected);
				}
				// Redraws the assignee strip from the updated list.
				showAssignees(getView());
			}
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.options_todo_details, menu);
		menu.findItem(R.id.option_action_cancel).setVisible(true);
		if(isChanged()) 
			menu.findItem(R.id.option_action_save).setEnabled(true);
		else 
			menu.findItem(R.id.option_action_save).setEnabled(false);
		
		// Hide the menu options of the fragment shown in the center pane
		Fragment fragment = getFragmentManager().findFragmentById(R.id.frag_center);
		// The three center-pane types are matched by exact class, so subclasses are not matched;
		// each match is asked to hide its own options while this form owns the menu.
		if(fragment != null) {
			if(fragment.getClass().equals(GridPhotosFragment.class)) {
				GridPhotosFragment photosFragment = ((GridPhotosFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.frag_center));
				photosFragment.removeMenuOptions();
			} else if(fragment.getClass().equals(ListFilesFragment.class)) {
				ListFilesFragment filesFragment = ((ListFilesFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.frag_center));
				filesFragment.hideMenuOptions();
			} else if(fragment.getClass().equals(ListFoldersFragment.class)) {
				ListFoldersFragment foldersFragment = ((ListFoldersFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.frag_center));
				foldersFragment.hideMenuOptions();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    // Save and cancel are handled here. Cancel closes the form through hideFragments(true)
	    // without sending anything, and any other item goes to the superclass.
	    boolean result = true;
	    if(item.getItemId()==R.id.option_action_save) {
	    	save();
	    } else if(item.getItemId()==R.id.option_action_cancel) {
	    	((ProjectDashBoard)getActivity()).hideFragments(true);
	    }else {
	    	result = super.onOptionsItemSelected(item);
	    }
	    return result;
	}
	
	public void save() {

		JSONObject json = new JSONObject();
	    Gson gson = new Gson();
	    
	    try {
			json.put("id", todo.getId());
			json.put("name", todo.getName());
			json.put("description", todo.getDescription());
			json.put("version", todo.getVersion());
			json.put("startDate", todo.getStartDate());
			json.put("endDate", todo.getEndDate());
			json.put("editDate", todo.getEditDate());
			JSONArray assignees = new JSONArray();
	    	for(int i=0; i<todo.getAssignees().size();i++)
	    		assignees.put(new JSONObject(gson.toJson(todo.getAssignees().get(i))));
	    	json.put("assignees", assignees);
	    	json.put("numComments", todo.getNumComments());
	    	json.put("progress", todo.getProgress());
	    	JSONArray photos = new JSONArray();
	    	for(int i=0; i<todo.getPhotos().size();i++)
	    		photos.put(new JSONObject(gson.toJson(todo.getPhotos().get(i))));
	    	json.put("photos", photos);
	    	JSONArray files = new JSONArray();
	    	for(int i=0; i<todo.getFiles().size();i++)
	    		files.put(new JSONObject(gson.toJson(todo.getFiles().get(i))));
	    	json.put("files", files);
	    	// Relies on the activity's own toJson producing object JSON; anything else throws
	    	// JSONException, which skips the request entirely.
	    	json.put("activity", new JSONObject(todo.getActivity().toJson()));
	    	json.put("statusId", todo.getStatusId());
	    	json.put("parentId", todo.getParentId());
	    	JSONArray subTasks = new JSONArray();
	    	json.put("subToDos", subTasks);
	    
	    if(todo.getParentId().equals("00000000-0000-0000-0000-000000000000")) {
	    	 ToDo.addToDo(getActivity(), todo.getActivity().getActivityId(), json,
						new Response.Listener<JSONObject>() {

								@Override
								public void onResponse(JSONObject arg0) {
									Gson gson = new Gson();
									Type collectionType = new TypeToken<ToDo>() {}.getType();
									ToDo todo = gson.fromJson(arg0.toString(), collectionType);
									if(getActivity().getSupportFragmentManager().findFragmentById(R.id.frag_center) instanceof ListTodosFragment)
										((ListTodosFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.frag_center)).addTodoInAdapter(todo,todo.getActivity());
									((ProjectDashBoard)getActivity()).hideFragments(true);
								}
							},
							new Response.ErrorListener() {
	
								@Override
								public void onErrorResponse(VolleyError arg0) {
									// Errors are shown only while the fragment is still attached;
									// a failure with no network response is reported as status 0.
									if(getActivity() != null)
										AP4Mobile.getInstance().showMessageError(getActivity(), arg0.networkResponse != null ? arg0.networkResponse.statusCode : 0);
								}
	
							});
	    } else {
	    	 // The parent id is passed as an argument here and is also present inside the JSON
	    	 // body.
	    	 ToDo.addSubToDo(getActivity(), todo.getActivity().getActivityId(), todo.getParentId(), json,
						new Response.Listener<JSONObject>() {

								@Override
								public void onResponse(JSONObject arg0) {
									Gson gson = new Gson();
									Type collectionType = new TypeToken<ToDo>() {}.getType();
									// Same parsing as the top-level branch; the server's copy is
									// added to the center list before the form closes.
									ToDo todo = gson.fromJson(arg0.toString(), collectionType);
									((ListTodosFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.frag_center)).addTodoInAdapter(todo,todo.getActivity());
									((ProjectDashBoard)getActivity()).hideFragments(true);
								}
							},
							new Response.ErrorListener() {

								@Override
								public void onErrorResponse(VolleyError error) {
									if(error.networkResponse != null && error.networkResponse.statusCode==500) {

									}
									// Same reporting as the top-level branch: shown only while
									// attached, with status 0 when no response arrived.
									if(getActivity() != null)
										AP4Mobile.getInstance().showMessageError(getActivity(), error.networkResponse != null ? error.networkResponse.statusCode : 0);
								}

							});
	    }
	    
		} catch (JSONException e) {}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Hides the keyboard, then asks the center-pane fragment to show the options
		// onCreateOptionsMenu hid. Any exception, such as getActivity() returning null after
		// detach, is caught so teardown continues.
		try {
			// getView() is null if no view was created or it was already destroyed, so the
			// keyboard step is skipped then.
			if(getView() != null) {
				EditText name = (EditText) getView().findViewById(R.id.name);
				EditText description = (EditText) getView().findViewById(R.id.description);
				
				// The keyboard is dismissed once per field, using each field's window token.
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
				
				InputMethodManager imm2 = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm2.hideSoftInputFromWindow(description.getWindowToken(), 0);
			}
			
			Fragment fragment = getFragmentManager().findFragmentById(R.id.frag_center);
			if(fragment != null) {
				if(fragment.getClass().equals(ListFilesFragment.class)) {
					ListFilesFragment filesFragment = ((ListFilesFragment)fragment);
					filesFragment.showOptionsMenu();
				} else if(fragment.getClass().equals(GridPhotosFragment.class)) {
					GridPhotosFragment photosFragment = ((GridPhotosFragment)fragment);
					photosFragment.showOptionsMenu();
				} else if(fragment.getClass().equals(ListFoldersFragment.class)) {
					ListFoldersFragment foldersFragment = ((ListFoldersFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.frag_center));
					foldersFragment.showOptionsMenu();
				}
			}
		} catch(Exception e) {

		}
	}
	
	/**
	 * Opens a date picker seeded from the start field, which must hold dd/MM/yyyy; any other text
	 * makes split or parseInt throw before the dialog shows.
	 */
	public void setStartDate(final View view) {

		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

		DialogFragment newFragment = new DatePickerDialogFragment(new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker arg0, int year, int monthOfYear, int dayOfMonth) {
				
				// DatePicker months are zero-based, so one is added and values below 10 are
				// zero-padded: monthOfYear 2 and dayOfMonth 5 give month "03" and day "05".
				int monthToShow = monthOfYear + 1;
				String month = ""; 
				if (monthToShow < 10) {
					month = "0" + monthToShow;
				} else {
					month = "" + monthToShow;
				}

				String day = "";
				if (dayOfMonth < 10) {
					day = "0" + dayOfMonth;
				} else {
					day = "" + dayOfMonth;
				}
				String startDateStr = day + "/" + month + "/" + year;
				((EditText) view.findViewById(R.id.startDateValue)).setText(startDateStr);
				todo.setStartDate(startDateStr);
				SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
				Date endDate = new Date();
				try {
					endDate = format.parse(((EditText) getView().findViewById(R.id.date)).getText().toString());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// Date's year argument is an offset from 1900
				Date startDate = new Date(year - 1900, monthOfYear, dayOfMonth);
				if(startDate.after(endDate)) {
					((EditText) getView().findViewById(R.id.date)).setText(startDateStr);
					todo.setEndDate(startDateStr);
				}
			}
		});
		// The dialog gets the field's day, month and year under the keys dia, mes and ano, with
		// the month exactly as written, one-based.
		String[] array = ((EditText) view.findViewById(R.id.startDateValue)).getText().toString().split("\\/");

		Bundle b = new Bundle();
		b.putInt("dia", Integer.parseInt(array[0]));
		b.putInt("mes", Integer.parseInt(array[1]));
		b.putInt("ano", Integer.parseInt(array[2]));

		newFragment.setArguments(b);
		newFragment.show(ft, "dialog");
	}
	
	/**
	 * Like setStartDate but writes only the end date. It also passes the parsed start date as
	 * minimumDate in milliseconds; if the start text fails to parse, minimumDate is simply absent
	 * from the bundle.
	 */
	public void setFinishDate(final View view) {

		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

		DialogFragment newFragment = new DatePickerDialogFragment(
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker arg0, int year, int month, int day) {

						// Same zero-based month correction and zero padding as the start picker.
						int monthToShow = month + 1;
						String m = ""; 
						if (monthToShow < 10) {
							m = "0" + monthToShow;
						} else {
							m = "" + monthToShow;
						}

						String d = "";
						if (day < 10) {
							d = "0" + day;
						} else {
							d = "" + day;
						}

						String endDateStr = d + "/" + m + "/" + year;
						((EditText) view.findViewById(R.id.date)).setText(endDateStr);
						todo.setEndDate(endDateStr);

					}
				});
		
		Bundle b = new Bundle();
		// The text read here comes from the start field, not the end field, and becomes the lower
		// bound.
		String endDate = ((EditText) getView().findViewById(R.id.startDateValue)).getText().toString();

		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
		try {
			b.putLong("minimumDate", format.parse(endDate).getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// The picker itself is seeded from the end field, which must hold dd/MM/yyyy.
		String[] array = ((EditText) view.findViewById(R.id.date)).getText().toString().split("\\/");
		b.putInt("dia", Integer.parseInt(array[0]));
		b.putInt("mes", Integer.parseInt(array[1]));
		b.putInt("ano", Integer.parseInt(array[2]));

		newFragment.setArguments(b);
		newFragment.show(ft, "dialog");
	}
	
	/**
	 * Rebuilds the assignee strip from scratch. Old children are removed, then one user_image row
	 * per assignee is inflated with its name and a thumbnail URL made from urlUpload plus the
	 * assignee id. It is called with the inflated view during creation and with getView() after a
	 * selection.
	 */
	public void showAssignees(View view) {
		
		LinearLayout rlAssignees = (LinearLayout) view.findViewById(R.id.task_images_assignees);
		rlAssignees.removeAllViewsInLayout();

		for(int i=0; i < todo.getAssignees().size(); i++) { 

			RelativeLayout user = (RelativeLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.user_image, null);
			String url = getActivity().getString(R.string.urlUpload) + "MobileHandlers/GetUserThumbnail.ashx?uId="+todo.getAssignees().get(i).getId();
			MyVolley.loadCollaboratorImage((NetworkImageView) user.findViewById(R.id.userImage), url);
			((TextView) user.findViewById(R.id.userName)).setText(todo.getAssignees().get(i).getName());

			rlAssignees.addView(user);

		}
	}
	
	public void showAttachments(View view) {

		view.findViewById(R.id.atta).setVisibility(View.VISIBLE);
		LinearLayout llAttachments = (LinearLayout) view.findViewById(R.id.attachments);
		llAttachments.setVisibility(View.VISIBLE);
		llAttachments.removeAllViewsInLayout();

		for (int i = 0; i < attachments.size(); i++) {

			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			RelativeLayout document;
			
			if(attachments.get(i) instanceof File) {
				
				File file = (File) attachments.get(i);
				todo.getFiles().add(file);
				document = (RelativeLayout) inflater.inflate(R.layout.dash_all_files, null);
				TextView name = ((TextView) document.findViewById(R.id.folder));
				name.setText(file.getName());
				TextView date = ((TextView) document.findViewById(R.id.file_uploadDt));
				date.setText((file.getDateUploaded()));
				TextView size = ((TextView) document.findViewById(R.id.file_size));
				// The size is shown as stored with a KB suffix: a size of 120 gives "120KB".
				size.setText(file.getSize() + "KB");
				// Picks the row icon from the file extension.
				setMimeType(file.getExtension(), document);
				document.findViewById(R.id.view1).setVisibility(View.GONE);
				llAttachments.addView(document);
				
			} else if(attachments.get(i) instanceof Photo) {
				
				Photo photo = (Photo) attachments.get(i);
				todo.getPhotos().add(photo);
				document = (RelativeLayout) inflater.inflate(R.layout.dash_photo, null);
				// The photo URL joins urlUpload, the current project id, a fixed path segment and
				// the photo id, then adds the .ap4 suffix.
				String url = AP4Mobile.getInstance().getString(R.string.urlUpload) + "SavedPhotos/"+AP4Mobile.getInstance().getProjectInfo().getId()+"/" + 98 + "/" + photo.getId() + ".ap4";
				MyVolley.loadImage((NetworkImageView) document.findViewById(R.id.icon_photo), url);
				TextView name = ((TextView) document.findViewById(R.id.folder));
				name.setText(photo.getName());
				TextView date = ((TextView) document.findViewById(R.id.file_uploadDt));
				date.setText((photo.getDateUploaded()));
				TextView size = ((TextView) document.findViewById(R.id.file_size));
				size.setText(photo.getSize() + "KB");
				document.findViewById(R.id.view1).setVisibility(View.GONE);
				llAttachments.addView(document);
				
			}
		}
	}
	
	/**
	 * Sets the file row icon to the drawable AP4Mobile maps to this extension.
	 */
	public void setMimeType(String mime, RelativeLayout v) {

		ImageView img = (ImageView) v.findViewById(R.id.icon_listfiles);
		img.setImageResource(AP4Mobile.getInstance().getResourceMimeType(mime));
	}
	

	/**
	 * Alias of isChanged.
	 */
	public boolean getChanged() {
		return isChanged();
	}

	public boolean isChanged() {
		return changed;
	}
	
	/**
	 * Every call, even one with an unchanged value, asks the activity to rebuild the menu; the
	 * name watcher calls this on every keystroke, so getActivity() must be non-null then.
	 */
	public void setChanged(boolean changed) {
		getActivity().invalidateOptionsMenu();
		this.changed = changed;
	}
	
}
