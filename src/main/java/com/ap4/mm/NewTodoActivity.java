package com.ap4.mm;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ap4.mm.model.Activity;
import com.ap4.mm.model.Collaborator;
import com.ap4.mm.model.File;
import com.ap4.mm.model.Photo;
import com.ap4.mm.model.Project;
import com.ap4.mm.model.ProjectsCategories;
import com.ap4.mm.model.ToDo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form for a new to-do, as tablet/NewTodoFragment does it in a pane. The extra "activity" is
 * either the Activity to add to or true, and then "object" may hold it; "selectActivity" and
 * "selectProject" let the user pick them; "parentId" makes a sub to-do; "attachments" holds File
 * and Photo objects. RESULT_OK returns the created "todo" and its "activity".
 */
public class NewTodoActivity extends AppCompatActivity {

	/**
	 * Request code for AssignListActivity, checked in onActivityResult.
	 */
	public static int ASSIGNEES_ACTIVITY = 100;
	/**
	 * Used as the new to-do's id, its statusId, its default parentId and the upload folderId;
	 * save() posts with addToDo only while parentId still equals it.
	 */
	private static final String GUID0 = "00000000-0000-0000-0000-000000000000";

	/**
	 * The to-do being edited; the text watchers, date pickers and assignee result write into it
	 * directly.
	 */
	private ToDo todo;
	/**
	 * Target activity: set from the extras, replaced by each spinner pick, and read by save() both
	 * for the body and for the request.
	 */
	private Activity activity;
	/**
	 * Activities shown in spinnerActivities, in spinner order.
	 */
	private List<Activity> activities = new ArrayList<Activity>();
	/**
	 * Non-archived projects in spinner order, appended on each getAllProjects reply.
	 */
	private List<Project> projects = new ArrayList<Project>();
	private Spinner spinnerActivities;
	/**
	 * Box file still to upload; while it is non-null, save() uploads first, and it is cleared
	 * while the upload runs.
	 */
	private java.io.File boxFile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_todo_activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(getString(R.string.new_task));

		Bundle extras = getIntent().getExtras();
		// From My stuff the to-do's project becomes the current one, as in TodoDetailsActivity.
		if (extras.getBoolean("myStuff")) {
			Project project = new Project();
			project.setId(extras.getString("projectId"));
			project.setName(extras.getString("projectName"));
			AP4Mobile.getInstance().setProjectInfo(project);
		}

		String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
		todo = new ToDo();
		todo.setName("");
		todo.setDescription("");
		todo.setNumComments(0);
		todo.setProgress(0);
		todo.setId(GUID0);
		todo.setVersion(1);
		todo.setEditDate(today);
		todo.setFiles(new ArrayList<File>());
		todo.setStatusId(GUID0);
		todo.setPhotos(new ArrayList<Photo>());
		todo.setSubToDos(new ArrayList<ToDo>());
		todo.setStartDate(today);
		todo.setEndDate(today);
		// Without "parentId" the to-do is top level; with it, save() takes the sub to-do path.
		todo.setParentId(extras.containsKey("parentId") ? extras.getString("parentId") : GUID0);
		ArrayList<Collaborator> collaborators = new ArrayList<Collaborator>();
		// The current user is the first assignee, so a to-do saved without opening the assignee
		// screen is still assigned.
		collaborators.add(new Collaborator(AP4Mobile.getInstance().getUserInfo().getUserId(), AP4Mobile.getInstance().getUserInfo().getName()));
		todo.setAssignees(collaborators);

		// "activity" may be the Activity itself or only the flag true.
		if (extras.get("activity") instanceof Activity)
			activity = (Activity) extras.get("activity");
		else if (extras.get("object") instanceof Activity)
			activity = (Activity) extras.get("object");
		else
			activity = AP4Mobile.getInstance().getGeneralActivity();

		String attachmentNames = "";
		if (extras.containsKey("attachments")) {
			// Items of any other type are ignored, and each kept name adds one line to the
			// attachments label.
			for (Object attachment : (ArrayList<Object>) extras.getSerializable("attachments")) {
				if (attachment instanceof File) {
					todo.getFiles().add((File) attachment);
					attachmentNames += ((File) attachment).getName() + "\n";
				} else if (attachment instanceof Photo) {
					todo.getPhotos().add((Photo) attachment);
					attachmentNames += ((Photo) attachment).getName() + "\n";
				}
			}
		}
		// A file opened from Box ("newTodoBox") is listed too; save() stores it in the chosen
		// project before the to-do is sent.
		if (extras.getBoolean("newTodoBox")) {
			boxFile = (java.io.File) extras.getSerializable("file");
			attachmentNames += boxFile.getName() + "\n";
		}
		TextView txtAttachments = (TextView) findViewById(R.id.attachments);
		txtAttachments.setText(attachmentNames.trim());
		// The label is hidden when there is neither an attachment nor a Box file.
		txtAttachments.setVisibility(attachmentNames.equals("") ? View.GONE : View.VISIBLE);

		spinnerActivities = (Spinner) findViewById(R.id.spinnerActivities);
		spinnerActivities.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// activities and the spinner adapter are replaced together in fillActivities, so
				// the positions line up.
				activity = activities.get(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// From Box no project is open, so one is chosen here.
		if (extras.getBoolean("selectProject") || extras.getBoolean("newTodoBox")) {
			// With a project to choose, picking one leads to its activities; otherwise
			// "selectActivity" offers ActivitiesList.getList(), and with neither flag the activity
			// resolved above stays fixed.
			loadProjects();
		} else if (extras.getBoolean("selectActivity")) {
			fillActivities(ActivitiesList.getList());
		}

		final Button btnSave = (Button) findViewById(R.id.btnSave);
		// Enabled once the name is edited.
		btnSave.setEnabled(false);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Offline, no request is queued, so the button stays usable.
				if (AP4Mobile.getInstance().isOnline(NewTodoActivity.this))
					btnSave.setEnabled(false);
				save();
			}
		});
		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		((EditText) findViewById(R.id.name)).addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				btnSave.setEnabled(true);
				todo.setName(s.toString());
			}
		});
		((EditText) findViewById(R.id.description)).addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				todo.setDescription(s.toString());
			}
		});

		((TextView) findViewById(R.id.startDateValue)).setText(today);
		((TextView) findViewById(R.id.date)).setText(today);
		findViewById(R.id.startDateValue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickDate(true);
			}
		});
		findViewById(R.id.date).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickDate(false);
			}
		});

		findViewById(R.id.buttonAddUsersDestiny).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(NewTodoActivity.this, AssignListActivity.class);
				myIntent.putExtra("title", getString(R.string.collaborators));
				// The current assignees are passed in the intent, and the pick comes back through
				// onActivityResult.
				myIntent.putExtra("collaborators", todo.getAssignees());
				startActivityForResult(myIntent, ASSIGNEES_ACTIVITY);
			}
		});
		// Shows the default assignee, the current user, before any pick is made.
		showAssignees();
	}

	/**
	 * Lists the user's projects; picking one makes it the current project and lists its
	 * activities.
	 */
	private void loadProjects() {
		final Spinner spinnerProjects = (Spinner) findViewById(R.id.spinnerProjects);
		spinnerProjects.setVisibility(View.VISIBLE);
		spinnerProjects.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Kept so that a failed activities request can restore the project that was
				// current before this pick.
				final Project previous = AP4Mobile.getInstance().getProjectInfo();
				// Set before the request is sent; saveWithBoxFile later reads this project's id
				// for the upload.
				AP4Mobile.getInstance().setProjectInfo(projects.get(position));
				Project.getActivities(NewTodoActivity.this, null, new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
						Type collectionType = new TypeToken<Collection<Activity>>() {}.getType();
						Collection<Activity> collectionActivities = new Gson().fromJson(response.toString(), collectionType);
						fillActivities(new ArrayList<Activity>(collectionActivities));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// The previous project is restored only when it is in the list, and its
						// spinner row is reselected along with it.
						int index = projects.indexOf(previous);
						if (index >= 0) {
							AP4Mobile.getInstance().setProjectInfo(previous);
							spinnerProjects.setSelection(index);
						}
						// A missing network response is reported as status 0.
						AP4Mobile.getInstance().showMessageError(NewTodoActivity.this, error.networkResponse != null ? error.networkResponse.statusCode : 0);
					}
				});
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		Project.getAllProjects(this, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				ProjectsCategories projectsCategories = new Gson().fromJson(response.toString(), ProjectsCategories.class);
				ArrayList<String> names = new ArrayList<String>();
				for (Project p : projectsCategories.getProjects()) {
					// The raw status is compared case-insensitively, so archived projects are
					// neither listed nor selectable.
					if (!p.getStatus().equalsIgnoreCase("archived")) {
						projects.add(p);
						names.add(p.getName());
					}
				}
				// Setting a non-empty adapter makes the spinner select the first project, which
				// starts the activities request for it.
				spinnerProjects.setAdapter(new ArrayAdapter<String>(NewTodoActivity.this, android.R.layout.simple_spinner_dropdown_item, names));
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (error.networkResponse != null)
					AP4Mobile.getInstance().showMessageError(NewTodoActivity.this, error.networkResponse.statusCode);
			}
		});
	}

	/**
	 * The first activity becomes the target at once; with an empty list, the previous target is
	 * kept.
	 */
	private void fillActivities(List<Activity> list) {
		activities = list;
		if (!activities.isEmpty())
			activity = activities.get(0);
		spinnerActivities.setVisibility(View.VISIBLE);
		spinnerActivities.setAdapter(new ArrayAdapter<Activity>(this, android.R.layout.simple_spinner_dropdown_item, activities));
	}

	/**
	 * Start and due date are "dd/MM/yyyy". The due date cannot be before the start, and a start
	 * after the due date moves the due date to it.
	 */
	private void pickDate(final boolean start) {
		final TextView startDate = (TextView) findViewById(R.id.startDateValue);
		final TextView endDate = (TextView) findViewById(R.id.date);
		final SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");

		DialogFragment newFragment = new DatePickerDialogFragment(new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// The picker's month is zero-based, so day 5 and month 2 give "05/03/" followed by
				// the year.
				String dateStr = String.format("%02d/%02d/%d", day, month + 1, year);
				if (start) {
					startDate.setText(dateStr);
					todo.setStartDate(dateStr);
					try {
						// Only a start date later than the due date moves the due date, and an
						// equal date leaves it alone; if either text fails to parse, the due date
						// is unchanged.
						if (format.parse(dateStr).after(format.parse(endDate.getText().toString()))) {
							endDate.setText(dateStr);
							todo.setEndDate(dateStr);
						}
					} catch (ParseException e) {
					}
				} else {
					// The due date is stored as picked; its lower bound comes from the
					// "minimumDate" given to the dialog.
					endDate.setText(dateStr);
					todo.setEndDate(dateStr);
				}
			}
		});

		Bundle b = new Bundle();
		// The dialog opens on the date the field shows, split into day, month and year under
		// "dia", "mes" and "ano"; the month stays one-based here.
		String[] array = (start ? startDate : endDate).getText().toString().split("\\/");
		b.putInt("dia", Integer.parseInt(array[0]));
		b.putInt("mes", Integer.parseInt(array[1]));
		b.putInt("ano", Integer.parseInt(array[2]));
		if (!start) {
			try {
				// The start date in epoch milliseconds, set only for the due-date picker.
				b.putLong("minimumDate", format.parse(startDate.getText().toString()).getTime());
			} catch (ParseException e) {
			}
		}
		newFragment.setArguments(b);
		newFragment.show(getSupportFragmentManager().beginTransaction(), "dialog");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == ASSIGNEES_ACTIVITY && resultCode == RESULT_OK) {
			ArrayList<Collaborator> collaboratorsSelected = (ArrayList<Collaborator>) data.getSerializableExtra("selectedCollaborators");
			// An empty selection falls back to the current user, as in NewTodoFragment.
			if (collaboratorsSelected.isEmpty())
				collaboratorsSelected.add(new Collaborator(AP4Mobile.getInstance().getUserInfo().getUserId(), AP4Mobile.getInstance().getUserInfo().getName()));
			todo.setAssignees(collaboratorsSelected);
			showAssignees();
		}
	}

	/**
	 * Joins the names with ", " in list order, so two assignees named A and B show as "A, B".
	 */
	private void showAssignees() {
		String names = "";
		for (Collaborator collaborator : todo.getAssignees()) {
			names += (names.equals("") ? "" : ", ") + collaborator.getName();
		}
		((TextView) findViewById(R.id.assignees)).setText(names);
	}

	/**
	 * Uploads the Box file into the root folder of the chosen project, as UploadService does, and
	 * then saves the to-do with it attached.
	 */
	private void saveWithBoxFile() {
		// The field is cleared before the thread starts, so the save() called after a good upload
		// takes the plain path instead of uploading again.
		final java.io.File file = boxFile;
		boxFile = null;
		new Thread() {
			@Override
			public void run() {
				String reply = null;
				try {
					org.apache.http.entity.mime.MultipartEntity entity = new org.apache.http.entity.mime.MultipartEntity(
							org.apache.http.entity.mime.HttpMultipartMode.BROWSER_COMPATIBLE);
					entity.addPart("file", new org.apache.http.entity.mime.content.FileBody(file));
					// The file name is sent Base64-encoded from its bytes in the platform default
					// charset.
					entity.addPart("fileName", new org.apache.http.entity.mime.content.StringBody(com.ap4.mm.utils.Base64.encode(file.getName().getBytes())));
					entity.addPart("userId", new org.apache.http.entity.mime.content.StringBody(AP4Mobile.getInstance().getUserInfo().getUserId()));
					// The target project is the current one, as set by the project spinner.
					entity.addPart("constId", new org.apache.http.entity.mime.content.StringBody(AP4Mobile.getInstance().getProjectInfo().getId()));
					entity.addPart("folderId", new org.apache.http.entity.mime.content.StringBody(GUID0));
					entity.addPart("type", new org.apache.http.entity.mime.content.StringBody("file"));
					reply = AP4Mobile.getInstance().executeRequest(getString(R.string.urlUpload) + "Documents/mobileUpload/UploadHandler.ashx", entity);
				} catch (Exception e) {
				}
				// reply stays null when the request throws.
				final String uploaded = reply;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// The reply is split into a list whose first five items fill the new
							// File; a shorter list throws and lands in the catch.
							ArrayList<String> item = AP4Mobile.getInstance().stringToArrayList(uploaded);
							todo.getFiles().add(new File(item.get(0), item.get(1), "", "", item.get(2), item.get(3), item.get(4), 0,
									AP4Mobile.getInstance().getProjectInfo().getId()));
							save();
						} catch (Exception e) {
							// Restoring the file and re-enabling the button let the next tap retry
							// the upload.
							boxFile = file;
							findViewById(R.id.btnSave).setEnabled(true);
							Toast.makeText(NewTodoActivity.this, getString(R.string.error_upload_file), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Sends the same body as NewTodoFragment.save.
	 */
	private void save() {
		if (boxFile != null) {
			saveWithBoxFile();
			return;
		}
		todo.setActivity(activity);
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
			// Each assignee, photo and file goes through Gson and then into a JSONObject, so their
			// field names are those Gson writes.
			for (int i = 0; i < todo.getAssignees().size(); i++)
				assignees.put(new JSONObject(gson.toJson(todo.getAssignees().get(i))));
			json.put("assignees", assignees);
			json.put("numComments", todo.getNumComments());
			json.put("progress", todo.getProgress());
			JSONArray photos = new JSONArray();
			for (int i = 0; i < todo.getPhotos().size(); i++)
				photos.put(new JSONObject(gson.toJson(todo.getPhotos().get(i))));
			json.put("photos", photos);
			JSONArray files = new JSONArray();
			for (int i = 0; i < todo.getFiles().size(); i++)
				files.put(new JSONObject(gson.toJson(todo.getFiles().get(i))));
			json.put("files", files);
			// The activity uses its own toJson rather than Gson.
			json.put("activity", new JSONObject(todo.getActivity().toJson()));
			json.put("statusId", todo.getStatusId());
			json.put("parentId", todo.getParentId());
			json.put("subToDos", new JSONArray());
		} catch (JSONException e) {
			// When building the body fails, nothing is sent and the button is re-enabled so the
			// user can try again.
			findViewById(R.id.btnSave).setEnabled(true);
			return;
		}

		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// The reply is parsed as the created to-do and returned together with the target
				// activity.
				ToDo newTodo = new Gson().fromJson(response.toString(), ToDo.class);
				Intent intent = new Intent();
				intent.putExtra("todo", newTodo);
				intent.putExtra("activity", activity);
				setResult(RESULT_OK, intent);
				finish();
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Re-enabling the button lets the user resend after an error.
				findViewById(R.id.btnSave).setEnabled(true);
				AP4Mobile.getInstance().showMessageError(NewTodoActivity.this, error.networkResponse != null ? error.networkResponse.statusCode : 0);
			}
		};

		// A parentId still equal to GUID0 posts a top-level to-do; any other id posts a sub to-do
		// under that parent, in the target activity either way.
		if (todo.getParentId().equals(GUID0))
			ToDo.addToDo(this, activity.getActivityId(), json, listener, errorListener);
		else
			ToDo.addSubToDo(this, activity.getActivityId(), todo.getParentId(), json, listener, errorListener);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up in the action bar closes the form without setting a result.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
