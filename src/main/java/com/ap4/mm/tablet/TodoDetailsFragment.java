package com.ap4.mm.tablet;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.ap4.mm.AP4Mobile;
import com.ap4.mm.AssignListActivity;
import com.ap4.mm.DatePickerDialogFragment;
import com.ap4.mm.ListFilesFragment;
import com.ap4.mm.ListTodosFragment;
import com.ap4.mm.LoadingDialog;
import com.ap4.mm.ObjectDetailsActivity;
import com.ap4.mm.R;
import com.ap4.mm.model.Collaborator;
import com.ap4.mm.model.File;
import com.ap4.mm.model.Photo;
import com.ap4.mm.model.ToDo;
import com.ap4.mm.utils.MyVolley;
import com.google.android.gms.analytics.HitBuilders;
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

//------------------------------------TODO MANAGMENT ---------------------------------------------

public class TodoDetailsFragment extends Fragment{

	private ToDo todo;
	/**
	 * Set through setChanged, which also asks for the options menu to be rebuilt.
	 * onCreateOptionsMenu enables Save only while this is true.
	 */
	private boolean changed = false;

	/**
	 * Request code for the assignee picker, matched again in onActivityResult.
	 */
	public static int ASSIGNEES_ACTIVITY = 100;
	/**
	 * Passed to LoadingDialog.cancelDialog when the fragment is destroyed.
	 */
	private LoadingDialog dialog;
	/**
	 * True when the arguments hold "fromNotification". It tells onDestroy to put back the project
	 * info that onCreate stashed.
	 */
	private boolean fromNotification;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.todo_details, container, false);
        
		final EditText name = (EditText) view.findViewById(R.id.name);
        // The text is filled in before the watcher is attached, so loading the task does not mark
        // it changed.
        name.setText(todo.getName());
        name.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each edit flags the task and copies the full current text into the model.
				setChanged(true);
				todo.setName(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});
        
        // The chosen assignees come back through onActivityResult.
        view.findViewById(R.id.buttonAddUsersDestiny).setOnClickListener(new View.OnClickListener() {
	            @Override
				public void onClick(View view) {
	            	assignCollaborators(getView());
	            }	
        });
        
        // Inside these handlers the parameter hides the fragment's view, so the tapped row itself
        // is passed. The date methods look up their fields under that row.
        view.findViewById(R.id.rlStartDate).setOnClickListener(new View.OnClickListener() {
	            @Override
				public void onClick(View view) {
	            	setStartDate(view);
	            }	
        });
        
        view.findViewById(R.id.rlFinishDate).setOnClickListener(new View.OnClickListener() {
	            @Override
				public void onClick(View view) {
	            	setFinishDate(view);
	            }	
        });
        
        final CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox);
        // Only a progress of exactly 100 counts as done. The box is checked before its listener is
        // added, so this does not raise a change.
        if(todo.getProgress() == 100) {
        	cb.setChecked(true);
        }
        
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            	
        	@Override
        	public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
        		// setTaskCompleted calls setChecked(true) again, but CompoundButton only notifies
        		// listeners on a real state change, so this does not loop.
        		setChanged(true);
        		if(cb.isChecked()) {
        			setTaskCompleted(name);
        		}
        		else
        		{
        			undoTaskCompleted(name);
        		}
        	}		            	
		});
        
        // Progress bar ----------------------
        final Spinner spinnerProgress = (Spinner) view.findViewById(R.id.progressbar);
        
        // Filled below with eleven rows, 0% to 100% in steps of ten, so a row index times ten is
        // its progress value.
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item);
        adapter2.setDropDownViewResource(R.layout.spinner_dropdown_item);
    
        spinnerProgress.setAdapter(adapter2);
        
        int posCategoryInList2 = 0;
        
	    // Finds the row that matches the stored progress: 40 gives row 4. A value that is not a
	    // multiple of ten, such as 35, matches no row and leaves row 0 (0%) selected.
	    for (int i = 0; i <= 10; i++) {
	    	int val = i*10;
	    	if(val == todo.getProgress()) {
	    		posCategoryInList2 = i;
	    	}
	    	adapter2.add(val + "%");
	    }
	     
	     // The false argument selects the row without animation. It runs before the listener is
	     // attached.
	     spinnerProgress.setSelection(posCategoryInList2, false);
	     spinnerProgress.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	    	 // Once laid out, the spinner may report the row it starts on; only another row is a change.
	    	 private int shown = spinnerProgress.getSelectedItemPosition();
	    	 
	    	 @Override  
	    	 public void onItemSelected(AdapterView<?> parent, View v, final int pos, long row) {
	    		 // Skips reports of the row already shown, so layout passes and the setSelection
	    		 // calls made by setTaskCompleted and undoTaskCompleted are not handled twice.
	    		 if (pos == shown) return;
	    		 shown = pos;
	    	      setChanged(true);
	    		 	// The last row (index 10) marks the task done and row 0 reopens it. Any other
	    		 	// row stores pos*10, so row 3 saves 30.
	    		 	if(pos == (spinnerProgress.getCount()-1)) {
	    	    		  setTaskCompleted(name);
	    	      } else {
	 					if(pos == 0) {
	 						undoTaskCompleted(name);
	 					} else {
	 						todo.setProgress(pos*10);
	 					}
	    	      }
	    	 }
	    	 
	    	 @Override
	    	 public void onNothingSelected(AdapterView<?> arg0) {	    	
	    	 }
	     });
        
        ((EditText) view.findViewById(R.id.startDateValue)).setText(todo.getStartDate());
        ((EditText) view.findViewById(R.id.date)).setText(todo.getEndDate());

        // Description
        final EditText description = (EditText) view.findViewById(R.id.description);
        // As with the name, the text is set before the watcher is added.
        description.setText(todo.getDescription());
        description.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				setChanged(true);
				todo.setDescription(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});
        
        // Attachments---------------------------
        if (!todo.getFiles().isEmpty() || !todo.getPhotos().isEmpty()) {
    		// The attachments section is built only when the task has at least one file or photo.
    		showAttachments(view);
    	}
        
        // onActivityResult calls this again after the picker returns, so the strip always reflects
        // the model.
        showAssignees(view);
        
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        // Lets this fragment add its own items to the activity's options menu.
        setHasOptionsMenu(true);
        
        // Keeps the current project info aside, then replaces it with the project fetched by id.
        // onDestroy swaps the kept info back.
        if(getArguments().containsKey("fromNotification")) {
			fromNotification = true;
			
			AP4Mobile.getInstance().setTempProjectInfo(AP4Mobile.getInstance().getProjectInfo());
			
			String projectId = getArguments().getString("projectIdFromNotification");
			com.ap4.mm.model.Project.getProject(getActivity(), projectId, null, new Response.Listener<JSONObject>() {
				
				@Override
				public void onResponse(JSONObject response) {
			      	Gson gson = new Gson();

		      		// A null or empty body leaves the current project info unchanged. Request
		      		// failures are ignored by the empty error listener.
		      		if(response != null && !response.toString().equals(""))
		      		{
						Type collectionType = new TypeToken<com.ap4.mm.model.Project>(){}.getType();
						com.ap4.mm.model.Project project = (com.ap4.mm.model.Project) gson.fromJson(response.toString(), collectionType);
						AP4Mobile.getInstance().setProjectInfo(project);
		      		}
				}
			},
			new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {}
			});
			
		} else {
			fromNotification = false;
		}
		
		// onCreateView reads the task straight away, so this key is required before the view is
		// built.
		if(getArguments().containsKey("todo")) {
        	todo = (ToDo) getArguments().getSerializable("todo");
        }
        
        // Sends one analytics event (category Task, action Details) each time the fragment is
        // created.
        AP4Mobile.tracker.send(new HitBuilders.EventBuilder()
	    .setCategory("Task")
	    .setAction("Details")
	    .build());
	}
	
    //set collaborators through AssignListActivity
    public void assignCollaborators(View view) {
    	// The flag is raised as soon as the picker opens, before anything is chosen.
    	setChanged(true);
		Intent myIntent = new Intent(getActivity(), AssignListActivity.class);
		myIntent.putExtra("title", getString(R.string.collaborators));
		myIntent.putExtra("collaborators", todo.getAssignees());
	    // Starting from the fragment routes the result back to this fragment's onActivityResult.
	    startActivityForResult(myIntent, ASSIGNEES_ACTIVITY);
	}
    
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker or another request code leaves the assignees as they were.
		if(requestCode == ASSIGNEES_ACTIVITY && resultCode == Activity.RESULT_OK) {
			  
			  // The old list is cleared before the new selection is read.
			  todo.getAssignees().clear();
			  
			  ArrayList<Collaborator> collaboratorsSelected = (ArrayList<Collaborator>) data.getSerializableExtra("selectedCollaborators");
			  
			  // An empty selection falls back to the signed-in user alone, so this path always
			  // leaves at least one assignee.
			  if(collaboratorsSelected.isEmpty()) {
				  ArrayList<Collaborator> collaborators = new ArrayList<Collaborator>();
				  collaborators.add(new Collaborator(AP4Mobile.getInstance().getUserInfo().getUserId(), AP4Mobile.getInstance().getUserInfo().getName()));
				  todo.setAssignees(collaborators);
			  } else {
				  todo.setAssignees(collaboratorsSelected);
			  }
			  // Redraws the avatar strip from the new list.
			  showAssignees(getView());
			}
	}
	

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		super.onCreateOptionsMenu(menu,inflater);
		inflater.inflate(R.menu.options_todo_details, menu);
		
		menu.findItem(R.id.option_action_cancel).setVisible(true);
		
        // This runs again after every setChanged call, so Save becomes enabled with the first
        // edit.
        if(isChanged()) {
			menu.findItem(R.id.option_action_save).setEnabled(true);
		} else {
			menu.findItem(R.id.option_action_save).setEnabled(false);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.option_action_save) {
			save();
			return true;
		} else if (item.getItemId() == R.id.option_action_cancel) {
			Fragment fragment = getFragmentManager().findFragmentById(R.id.frag_center);
			if(fragment != null && fragment.getClass().equals(TodoDetailsFragment.class)) {
				((ProjectDashBoard)getActivity()).todos.performClick();
			}
			((ProjectDashBoard)getActivity()).hideFragments(true);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	

	/**
	 * Sends the whole task, not just the edited fields. Plain fields go in directly. Assignees,
	 * photos and files are each turned into JSON with Gson and parsed back. The activity uses its
	 * own toJson, and subToDos is always an empty array. Failed requests and JSON errors are
	 * ignored, so the screen stays open.
	 */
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
			
			for(int i = 0; i < todo.getAssignees().size(); i++) {
				assignees.put(new JSONObject(gson.toJson(todo.getAssignees().get(i))));
			}	
			json.put("assignees", assignees);
			
			json.put("numComments", todo.getNumComments());
			json.put("progress", todo.getProgress());
			
			JSONArray photos = new JSONArray();
			for(int i = 0; i < todo.getPhotos().size(); i++) {
				photos.put(new JSONObject(gson.toJson(todo.getPhotos().get(i))));
			}
			json.put("photos", photos);
			
			JSONArray files = new JSONArray();
			for(int i = 0; i < todo.getFiles().size(); i++) {
				files.put(new JSONObject(gson.toJson(todo.getFiles().get(i))));
			}
			json.put("files", files);
			
			json.put("activity", new JSONObject(todo.getActivity().toJson()));
			json.put("statusId", todo.getStatusId());
			json.put("parentId", todo.getParentId());
			
			JSONArray subTodos = new JSONArray();
			json.put("subToDos", subTodos);
		
			// The success handler does its work only while getFragmentManager is not null, that
			// is, while the fragment is still attached.
			ToDo.updateTodo(getActivity(), todo.getId(), json, 
				
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						if(getFragmentManager()!=null){
							Fragment fragment = getFragmentManager().findFragmentById(R.id.frag_center);
							if(fragment!=null){
								if(fragment.getClass().equals(TodoDetailsFragment.class)) {
									((ProjectDashBoard)getActivity()).todos.performClick();
								} else {
									((ListTodosFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.frag_center)).updateTodoInAdapter(todo);
								}
							}
							((ProjectDashBoard)getActivity()).hideFragments(true);
						}
					}
				} ,
				
				new Response.ErrorListener() {
			
					@Override
					public void onErrorResponse(VolleyError error) {	
					}
						
				});
		} catch (JSONException e1) {}
			
        }
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Any exception in these view and pane steps is caught, so the project restore below still
		// runs.
		try {
			
			EditText name = (EditText) getView().findViewById(R.id.name);
			EditText description = (EditText) getView().findViewById(R.id.description);
			// Hides the soft keyboard for both text fields.
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
			
			InputMethodManager imm2 = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm2.hideSoftInputFromWindow(description.getWindowToken(), 0);	
			
			LoadingDialog.cancelDialog(dialog);
			
			Fragment fragment =	getFragmentManager().findFragmentById(R.id.frag_center);
			if(fragment!=null){
				if(fragment.getClass().equals(ListFilesFragment.class)){
			       	ListFilesFragment progress =(ListFilesFragment) fragment;					
					progress.showOptionsMenu();
				} else if(fragment.getClass().equals(TodoDetailsFragment.class)){
					ProjectDashBoard x =((ProjectDashBoard)getActivity());
					x.todos.performClick();
				}
			}
		} catch (Exception e) {}
		
		// Puts back the project info that onCreate kept aside for a notification launch.
		if(fromNotification) {
			AP4Mobile.getInstance().setProjectInfo(AP4Mobile.getInstance().getTempProjectInfo());
		}
	}
	
	/**
	 * Opens a date picker seeded from the start date field. A pick is written to both the field
	 * and the task. The field must hold dd/MM/yyyy text, because the seed is parsed by splitting
	 * it on slashes.
	 */
	public void setStartDate(final View relativeLayout) {
		setChanged(true);
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		DialogFragment newFragment = new DatePickerDialogFragment(
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
				
					// The picker's month is zero-based. Adding one and padding to two digits gives
					// dd/MM/yyyy parts, so day 5 with month index 2 becomes "05" and "03".
					int monthToShow=monthOfYear+1;
					String mes ,dia;
					if(monthToShow<10) {
						mes="0"+monthToShow;
					} else {
						mes=monthToShow+"";
					}
					if(dayOfMonth<10) {
						dia="0"+dayOfMonth;
					} else {
						dia=dayOfMonth+"";
				    }
					
					String startDate = dia + "/" + mes + "/"+year;
					EditText tvDisplayDate = (EditText) relativeLayout.findViewById(R.id.startDateValue);
					tvDisplayDate.setText(startDate);
					
					todo.setStartDate(startDate);
					
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
					// If the finish date field does not parse, the comparison below uses the
					// current time instead.
					Date endDate = new Date();
					try {
						endDate = simpleDateFormat.parse(((EditText) getView().findViewById(R.id.date)).getText().toString());
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					// Date(int, int, int) counts years from 1900
					Date startDateTime = new Date(year - 1900, monthOfYear, dayOfMonth);
					// A start later than the finish moves the finish date to the same day, both in
					// the field and in the task.
					if(startDateTime.after(endDate)) {
						((EditText) getView().findViewById(R.id.date)).setText(startDate);
						todo.setEndDate(startDate);
					}
				}
			});
		
		String date = ((EditText) relativeLayout.findViewById(R.id.startDateValue)).getText().toString();
		String[] split = date.split("\\/"); 		
		   
		// The month is read as written (1-based) and stored under "mes" unchanged.
		int dia = Integer.parseInt(split[0]);
		int mes = Integer.parseInt(split[1]);
		int ano = Integer.parseInt(split[2]);
				   
		Bundle args = new Bundle();
		args.putInt("dia", dia);
		args.putInt("mes", mes);
		args.putInt("ano", ano);
		newFragment.setArguments(args);
		newFragment.show(ft, "dialog");
	}
	
	/**
	 * Follows the same flow as setStartDate, but for the finish date. The pick is stored without
	 * being compared to the start; instead, the start date is passed to the dialog as minimumDate.
	 */
	public void setFinishDate(final View relativeLayout) {
		setChanged(true);
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		DialogFragment newFragment = new DatePickerDialogFragment(
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
				
					// Turns the month 1-based and pads day and month to two digits, as
					// setStartDate does.
					monthOfYear=monthOfYear+1;
					String mes, dia;
					if(monthOfYear<10) {
						mes="0"+monthOfYear;
					} else {
						mes=monthOfYear+"";
					}
					if(dayOfMonth<10) {
						dia="0"+dayOfMonth;
					} else {
						dia=dayOfMonth+"";
				    }
					
					String finishDate = dia + "/" + mes + "/"+year;					
					
					EditText tvDisplayDate = (EditText) relativeLayout.findViewById(R.id.date);  
					tvDisplayDate.setText(finishDate);
					
					todo.setEndDate(finishDate);
					
				}
			});
		
		
		 Bundle args = new Bundle();
		 String st = ((EditText) getView().findViewById(R.id.startDateValue)).getText().toString();
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
			try {
				// minimumDate is the start date in epoch milliseconds at local midnight. If the
				// start text does not parse, the key is left out.
				long time = simpleDateFormat.parse(st).getTime();
				args.putLong("minimumDate", time); 
			} catch (ParseException e) {
				e.printStackTrace();
			}
		
			String date = ((EditText) relativeLayout.findViewById(R.id.date)).getText().toString();
	 		String[] split = date.split("\\/"); 		

	 		int dia = Integer.parseInt(split[0]);
	 		int mes = Integer.parseInt(split[1]);
	 		int ano = Integer.parseInt(split[2]);
		

		 args.putInt("dia", dia);
		 args.putInt("mes", mes);
		 args.putInt("ano", ano);
		 newFragment.setArguments(args);
		 newFragment.show(ft, "dialog");
	}
	
	/**
	 * Rebuilds the assignee strip from scratch by clearing its children first. For each assignee
	 * it inflates an avatar, loads the thumbnail through MyVolley from a URL built from the upload
	 * base string and the assignee id, and shows the name.
	 */
	public void showAssignees(View view) {
    	LinearLayout rlAssignees = (LinearLayout) view.findViewById(R.id.task_images_assignees);
    	rlAssignees.removeAllViewsInLayout();

    	for(int i = 0; i < todo.getAssignees().size(); i++) {
    		
    		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(
    			      Context.LAYOUT_INFLATER_SERVICE);
    		RelativeLayout user = (RelativeLayout) inflater.inflate(R.layout.user_image, null);
    		
    		String url = getActivity().getString(R.string.urlUpload) + "MobileHandlers/GetUserThumbnail.ashx?uId=" + todo.getAssignees().get(i).getId(); 
    		MyVolley.loadCollaboratorImage((NetworkImageView) user.findViewById(R.id.userImage), url);
        	
        	TextView userName = (TextView) user.findViewById(R.id.userName);
        	userName.setText(todo.getAssignees().get(i).getName());
    		
    		rlAssignees.addView(user);
    	}

    }
	
	
    // --------------------------------ATTACHMENTS -----------------------------------------------------

	public void showAttachments(View view) {

		// Shows the attachments header and list and clears any old rows. It then adds all files
		// first and all photos after, each in list order.
		view.findViewById(R.id.atta).setVisibility(View.VISIBLE);
		
	    LinearLayout attachments = (LinearLayout) view.findViewById(R.id.attachments);
		attachments.setVisibility(View.VISIBLE);
		attachments.removeAllViewsInLayout();

		ArrayList<Object> objects = new ArrayList<Object>();
		
		// Add from files
		objects.addAll(todo.getFiles());
		
		// Add from photos
		objects.addAll(todo.getPhotos());
		
		for(int i = 0; i < objects.size(); i++) {

			LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			
			// Each row type uses its own layout. An element that is neither File nor Photo is
			// skipped.
			if(objects.get(i) instanceof File) {

				final File file = ((File) objects.get(i));
				
				RelativeLayout document = (RelativeLayout) inflater.inflate(R.layout.dash_all_files, null);

				TextView folder = (TextView) document.findViewById(R.id.folder);
				folder.setText(file.getName());

				TextView date = (TextView) document.findViewById(R.id.file_uploadDt);
				date.setText(file.getDateUploaded());

				TextView size = (TextView) document.findViewById(R.id.file_size);
				// Size is shown as the stored number with a KB suffix, with no conversion.
				size.setText(file.getSize() + "KB");

				// The file icon is chosen from the file's extension.
				setMimeType(file.getExtension(), document);
				
											document.setOnClickListener(new View.OnClickListener()
												{
													@Override
													public void onClick(View view)
													{
														// A tap opens ObjectDetailsActivity with the item
														// under "document". Photo rows below pass isFile
														// true as well.
														Bundle bundle = new Bundle();
														bundle.putSerializable("document", file);
														bundle.putBoolean("isFile", true);
														Intent myIntent = new Intent(getActivity(), ObjectDetailsActivity.class); 
														myIntent.putExtras(bundle);
														startActivity(myIntent); 
													}
												});
											
				// Hides view1 in each attachment row.
				document.findViewById(R.id.view1).setVisibility(View.GONE);

				attachments.addView(document);

			} else if(objects.get(i) instanceof Photo) {

				final Photo photo = ((Photo) objects.get(i));
				RelativeLayout document = (RelativeLayout) inflater.inflate(R.layout.dash_photo, null);
				
				// The image URL is built from the upload base string, the current project id and
				// the photo id. After a notification launch, that project comes from the fetch
				// started in onCreate.
				String url = AP4Mobile.getInstance().getString(R.string.urlUpload) + "SavedPhotos/"+AP4Mobile.getInstance().getProjectInfo().getId()+"/98/" + photo.getId() + ".ap4";
				MyVolley.loadImage((NetworkImageView) document.findViewById(R.id.icon_photo), url);

				TextView folder = (TextView) document.findViewById(R.id.folder);
				folder.setText(photo.getName());

				TextView date = (TextView) document.findViewById(R.id.file_uploadDt);
				date.setText(photo.getDateUploaded());

				TextView size = (TextView) document.findViewById(R.id.file_size);
				size.setText(photo.getSize() + "KB");
				
												document.setOnClickListener(new View.OnClickListener()
												{
													@Override
													public void onClick(View view)
													{
														Bundle bundle = new Bundle();
														bundle.putSerializable("document", photo);
														bundle.putBoolean("isFile", true);
														Intent myIntent = new Intent(getActivity(), ObjectDetailsActivity.class); 
														myIntent.putExtras(bundle);
														startActivity(myIntent); 
													}
												});
											
				document.findViewById(R.id.view1).setVisibility(View.GONE);

				attachments.addView(document);

			}
		}
	}
	
	/** 
	 * Set mime type icon
	 * @param mime
	 * @param v
	 */
	public void setMimeType(String mime, RelativeLayout v) {
		// The icon resource is whatever AP4Mobile.getResourceMimeType returns for the given
		// extension.
		ImageView img = (ImageView) v.findViewById(R.id.icon_listfiles);
		img.setImageResource(AP4Mobile.getInstance().getResourceMimeType(mime));
	}
	
    //--------------------------------------TASK STATE CHANGE-----------------------------------------
    public void undoTaskCompleted(EditText name) {
    	// Unchecking fires the checkbox listener only if the box was checked, and that call
    	// repeats this method harmlessly. The spinner listener skips row 0 if it is already shown.
    	CheckBox cb = (CheckBox) getView().findViewById(R.id.checkbox);
    	cb.setChecked(false);
    	
    	Spinner progress =(Spinner) getView().findViewById(R.id.progressbar);
    	progress.setSelection(0);

		// Setting the paint flags to anti-aliasing only removes the strike-through that
		// setTaskCompleted adds.
		name.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
		
		todo.setProgress(0);
    }

    /**
     * Mirrors undoTaskCompleted: checks the box, strikes the name through, selects the last
     * spinner row (100%) and stores progress 100.
     */
    public void setTaskCompleted(EditText name) {
    	Spinner progress =(Spinner) getView().findViewById(R.id.progressbar);
    	CheckBox cb = (CheckBox) getView().findViewById(R.id.checkbox);
		cb.setChecked(true);
		name.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		progress.setSelection(progress.getCount()-1);
		
		todo.setProgress(100);
    }

	/**
	 * Returns the same value as isChanged.
	 */
	public boolean getChanged() {
		return isChanged();
	}
	
	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		// Asks for the options menu to be rebuilt so onCreateOptionsMenu can enable Save from this
		// flag. Every caller in this class passes true.
		getActivity().invalidateOptionsMenu();
		this.changed = changed;
	}
}
