package com.ap4.mm;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.ap4.mm.model.Collaborator;
import com.ap4.mm.model.File;
import com.ap4.mm.model.Photo;
import com.ap4.mm.model.Project;
import com.ap4.mm.model.ToDo;
import com.ap4.mm.utils.DateDialogFragment;
import com.ap4.mm.utils.MyVolley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TodoDetailsActivity extends AppCompatActivity {

	private LoadingDialog dialog;
	/**
	 * Set in onCreate when the intent has a fromNotification key; onDestroy then copies the
	 * project info saved in the temp slot back into the global project info.
	 */
	private boolean fromNotification;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.todo_details);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.task_details));
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		findViewById(R.id.btnDueDate).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setFinishDate();
			}
		});

		findViewById(R.id.rlFinishDate).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setFinishDate();
			}
		});

		findViewById(R.id.rlStartDate).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setStartDate();
			}
		});

		if (getIntent().getExtras().containsKey("todo")) {
			todo = (ToDo) getIntent().getExtras().getSerializable("todo");
			if (getIntent().getExtras().getBoolean("myStuff")) {
				getIntent().removeExtra("myStuff");
				Project project = new Project();
				project.setId(getIntent().getExtras().getString("projectId"));
				project.setName(getIntent().getExtras().getString("projectName"));
				AP4Mobile.getInstance().setProjectInfo(project);
			}
		}

		// The current project is parked in the temp slot before the fetch, because the response
		// callback overwrites the global project info; onDestroy puts the parked one back.
		if (getIntent().getExtras().containsKey("fromNotification")) {
			fromNotification = true;
			AP4Mobile.getInstance().setTempProjectInfo(AP4Mobile.getInstance().getProjectInfo());
			String projectId = getIntent().getExtras().getString("projectIdFromNotification");

			Project.getProject(this, projectId, null, new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					Gson gson = new Gson();
					// A null or empty reply leaves the global project info as it was.
					if (response != null && !response.toString().equals("")) {
						Type collectionType = new TypeToken<Project>() {
						}.getType();
						Project project = gson.fromJson(response.toString(), collectionType);
						AP4Mobile.getInstance().setProjectInfo(project);
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
				}
			});
		} else {
			fromNotification = false;
		}

		final EditText name = (EditText) findViewById(R.id.name);
		name.setText(todo.getName());
		name.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				setChanged(true);
				todo.setName(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		final CheckBox cb = (CheckBox) findViewById(R.id.checkbox);
		// Only exactly 100 counts as complete. The checkbox is set before its listener is
		// attached, so the initial state does not mark the item changed.
		if (todo.getProgress() == 100)
			cb.setChecked(true);
		cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				setChanged(true);
				// Both helpers also move the spinner and toggle the strike-through, keeping
				// checkbox, spinner, name styling and stored progress in step.
				if (cb.isChecked())
					setTaskCompleted(name);
				else
					undoTaskCompleted(name);
			}
		});

		final Spinner spinnerProgress = (Spinner) findViewById(R.id.progressbar);
		ArrayAdapter progressAdapter = new ArrayAdapter<>(this, R.layout.spinner_item);
		progressAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinnerProgress.setAdapter(progressAdapter);

		int selectedPosition = 0;

		// Tasks with an oT id that are not yet complete only offer steps up to 90%
		int count = 10;
		if (todo.getoTId() != null && !todo.getoTId().equals("00000000-0000-0000-0000-000000000000")
				&& todo.getProgress() != 100)
			count = 9;

		// Builds entries 0%, 10% and so on up to count*10, giving 11 entries normally or 10 when
		// capped at 90%. The entry equal to the stored progress is selected: progress 40 selects
		// position 4, while a value such as 35 matches none and leaves position 0.
		for (int i = 0; i <= count; i++) {
			if (i * 10 == todo.getProgress())
				selectedPosition = i;

			progressAdapter.add(((i * 10)) + "%");
		}

		spinnerProgress.setSelection(selectedPosition, false);

		spinnerProgress.setOnItemSelectedListener(new OnItemSelectedListener() {
			// Once laid out, the spinner may report the row it starts on; only another row is a change.
			private int shown = spinnerProgress.getSelectedItemPosition();

			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1, int pos, long row) {
				if (pos == shown)
					return;
				shown = pos;
				setChanged(true);
				// In the full list the last entry is 100%, but in the capped list it is 90%, so
				// the oT check is repeated: when it holds and the item is not complete, progress
				// becomes pos*10 (9*10 = 90) instead of marking the item complete. Position 0
				// clears completion through undoTaskCompleted, and any other position stores
				// pos*10, so position 3 gives 30.
				if (pos == spinnerProgress.getCount() - 1)
				{
					if (todo.getoTId() != null && !todo.getoTId().equals("00000000-0000-0000-0000-000000000000")
							&& todo.getProgress() != 100)
						todo.setProgress(pos * 10);
					else
						setTaskCompleted(name);
				}

				else if (pos == 0)
					undoTaskCompleted(name);
				else
					todo.setProgress(pos * 10);

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		((EditText) findViewById(R.id.startDateValue)).setText(todo.getStartDate());

		((EditText) findViewById(R.id.date)).setText(todo.getEndDate());

		final EditText description = (EditText) findViewById(R.id.description);
		description.setText(todo.getDescription());
		description.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				setChanged(true);
				todo.setDescription(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// The attachment section stays hidden unless the item has at least one file or photo.
		if (!todo.getFiles().isEmpty() || !todo.getPhotos().isEmpty())
			showAttachments();

		showAssignees();
	}

	public void assignCollaborators(View view) {
		// The item is marked changed before the picker returns, so Save is enabled even if the
		// picker is cancelled.
		setChanged(true);
		Intent myIntent = new Intent(this, AssignListActivity.class);
		myIntent.putExtra("title", getString(R.string.collaborators));
		myIntent.putExtra("collaborators", todo.getAssignees());
		startActivityForResult(myIntent, ASSIGNEES_ACTIVITY);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a RESULT_OK reply to the assignee request replaces the list, and the assignee row
		// is then redrawn.
		if (requestCode == ASSIGNEES_ACTIVITY) {
			if (resultCode == RESULT_OK) {
				todo.getAssignees().clear();
				ArrayList<Collaborator> collaboratorsSelected = (ArrayList<Collaborator>)
						data.getSerializableExtra("selectedCollaborators");

				// An empty selection is not stored as empty: the current user from the global user
				// info becomes the sole assignee.
				if (collaboratorsSelected.isEmpty()) {
					ArrayList<Collaborator> collaborators = new ArrayList<>();
					collaborators.add(new Collaborator(AP4Mobile.getInstance().getUserInfo().getUserId(),
							AP4Mobile.getInstance().getUserInfo().getName()));
					todo.setAssignees(collaborators);
				} else {
					todo.setAssignees(collaboratorsSelected);
				}
				showAssignees();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.options_todo_details, menu);

		// Runs again after each setChanged call, because that calls invalidateOptionsMenu, so Save
		// is enabled only while changed is true.
		if (isChanged())
			menu.findItem(R.id.option_action_save).setEnabled(true);
		else
			menu.findItem(R.id.option_action_save).setEnabled(false);

		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		// Up navigation closes the screen without saving and without setting a result.
		if (item.getItemId() == android.R.id.home) {
			finish();
			result = true;
		} else if (item.getItemId() == R.id.option_action_save) {
			save();
			result = true;
		} else {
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
			json.put("activity", new JSONObject(todo.getActivity().toJson()));
			json.put("statusId", todo.getStatusId());
			json.put("parentId", todo.getParentId());
			JSONArray subTodos = new JSONArray();
			json.put("subToDos", subTodos);

			ToDo.updateTodo(this, todo.getId(), json, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					Intent resultIntent = new Intent();
					resultIntent.putExtra("todo", todo);
					setResult(RESULT_OK, resultIntent);

					finish();
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
				}
			});

		} catch (JSONException e) {
		}
	}

	/**
	 * Returns the same value as isChanged.
	 */
	public boolean getChanged() {
		return isChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Hides the soft keyboard for both text fields, then, if the screen came from a
		// notification, restores the project info parked in onCreate.
		EditText name = (EditText) findViewById(R.id.name);
		EditText description = (EditText) findViewById(R.id.description);
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
		InputMethodManager imm2 = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm2.hideSoftInputFromWindow(description.getWindowToken(), 0);
		if (fromNotification)
			AP4Mobile.getInstance().setProjectInfo(AP4Mobile.getInstance().getTempProjectInfo());
		LoadingDialog.cancelDialog(dialog);
	}

	public void setStartDate() {
		setChanged(true);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		Calendar dateStart = Calendar.getInstance();
        // The stored start date is split on slashes as day/month/year, so it must hold three
        // numeric parts; they are passed to Calendar.set in year, month, day order.
        String[] date = todo.getStartDate().split("\\/");
		dateStart.set(Integer.parseInt(date[2]), Integer.parseInt(date[1]),
				Integer.parseInt(date[0]));

		DateDialogFragment newFragment = DateDialogFragment.newInstance(this,
				R.string.set_date, dateStart);
		newFragment
				.setDateDialogFragmentListener(new DateDialogFragment.DateDialogFragmentListener() {

					@Override
					public void dateDialogFragmentDateSet(Calendar date) {
						// Calendar.MONTH counts from zero, so one is added before display, and day
						// and month are padded to two digits. For example, day 7 of month index 2
						// becomes 07/03/ followed by the year.
						int monthToShow = date.get(Calendar.MONTH) + 1;
						String strMonth;
						
						if (monthToShow < 10)
							strMonth = "0" + monthToShow;
						else
							strMonth = "" + monthToShow;
						
						String strDay;
						if (date.get(Calendar.DAY_OF_MONTH) < 10)
							strDay = "0" + date.get(Calendar.DAY_OF_MONTH);
						else
							strDay = "" + date.get(Calendar.DAY_OF_MONTH);
						
						String startDateStr = strDay
								+ "/" + strMonth + "/" + date.get(Calendar.YEAR);
						((EditText) findViewById(R.id.startDateValue)).setText(startDateStr);
						todo.setStartDate(startDateStr);

						// Both dates are parsed again as dd/MM/yyyy from their fields. If a parse
						// fails, that variable keeps the instant at which it was created.
						SimpleDateFormat formatter =new SimpleDateFormat("dd/MM/yyyy");
						Date endDate = new Date();
						Date startDate = new Date();
						try {
							startDate = formatter.parse(startDateStr.toString());
							endDate = formatter.parse(((EditText) findViewById(R.id.date)).getText().toString());
						}
						catch (ParseException e)
						{
							e.printStackTrace();
						}
						// Keep the end date from falling before the new start date
						if(startDate.compareTo(endDate)>0){
							((EditText) findViewById(R.id.date)).setText(startDateStr);
							todo.setEndDate(startDateStr);

						}
					}
				});

		// The picker's initial day, month and year come from the start date field as shown on
		// screen, under the keys dia, mes and ano.
		String[] array = ((EditText) findViewById(R.id.startDateValue)).getText().toString()
				.split("\\/");
		Bundle args = new Bundle();
		args.putInt("dia", Integer.parseInt(array[0]));
		args.putInt("mes", Integer.parseInt(array[1]));
		args.putInt("ano", Integer.parseInt(array[2]));
		newFragment.setArguments(args);

		newFragment.show(ft, "dialog");
	}

	public void setFinishDate() {
		setChanged(true);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		Calendar dateEnd = Calendar.getInstance();
        String[] dates = todo.getEndDate().split("\\/");
		dateEnd.set(Integer.parseInt(dates[2]), Integer.parseInt(dates[1]),
				Integer.parseInt(dates[0]));

		DateDialogFragment newFragment = DateDialogFragment.newInstance(this,
                R.string.set_date, dateEnd);
		newFragment
				.setDateDialogFragmentListener(new DateDialogFragment.DateDialogFragmentListener() {

					@Override
					public void dateDialogFragmentDateSet(Calendar date) {
						int monthToShow = date.get(Calendar.MONTH) + 1;
						String strMonth;
						if (monthToShow < 10)
							strMonth = "0" + monthToShow;
						else
							strMonth = "" + monthToShow;
						String strDay;
						if (date.get(Calendar.DAY_OF_MONTH) < 10)
							strDay = "0" + date.get(Calendar.DAY_OF_MONTH);
						else
							strDay = "" + date.get(Calendar.DAY_OF_MONTH);
						String endDateStr = strDay
								+ "/" + strMonth + "/" + date.get(Calendar.YEAR);
						((EditText) findViewById(R.id.date)).setText(endDateStr);
						todo.setEndDate(endDateStr);
					}
				});

		Bundle args = new Bundle();
		// The start date field, parsed as dd/MM/yyyy, is passed as epoch milliseconds under
		// minimumDate; if it cannot be parsed, the key is left out.
		String st=((EditText) findViewById(R.id.startDateValue)).getText().toString();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		try {
			Date d = sdf.parse(st);
			long diaEpocaStart = d.getTime();
			args.putLong("minimumDate",diaEpocaStart);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		String[] array = ((EditText) findViewById(R.id.date)).getText().toString()
				.split("\\/");
		args.putInt("dia", Integer.parseInt(array[0]));
		args.putInt("mes", Integer.parseInt(array[1]));
		args.putInt("ano", Integer.parseInt(array[2]));
		newFragment.setArguments(args);

		newFragment.show(ft, "dialog");
	}

	public void showAssignees() {
		LinearLayout rlAssignees = (LinearLayout) findViewById(R.id.task_images_assignees);
		// Clears the row before adding one inflated view per assignee, so repeated calls from
		// onActivityResult do not duplicate entries.
		rlAssignees.removeAllViewsInLayout();
		for (int i = 0; i < todo.getAssignees().size(); i++) {
			RelativeLayout user = (RelativeLayout) ((LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.user_image, null);

			// Each thumbnail URL is the urlUpload string plus a handler path, with the
			// collaborator id as the uId query value.
			String url = getApplicationContext().getString(R.string.urlUpload) +
					"MobileHandlers/GetUserThumbnail.ashx?uId=" + todo.getAssignees().get(i).getId();
			MyVolley.loadCollaboratorImage((NetworkImageView) user.findViewById(R.id.userImage), url);

			((TextView) user.findViewById(R.id.userName)).setText(todo.getAssignees().get(i).getName());
			rlAssignees.addView(user);
		}
	}

	public void showAttachments() {
		findViewById(R.id.atta).setVisibility(View.VISIBLE);
		LinearLayout attachments = (LinearLayout) findViewById(R.id.attachments);
		attachments.setVisibility(View.VISIBLE);
		attachments.removeAllViewsInLayout();

		// Files are listed before photos, and the instanceof checks pick a layout for each kind.
		ArrayList<Object> objects = new ArrayList<>();
		objects.addAll(todo.getFiles());
		objects.addAll(todo.getPhotos());

		for (int i = 0; i < objects.size(); i++) {
			LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			if (objects.get(i) instanceof File) {
				File file = (File) objects.get(i);
				final RelativeLayout document = (RelativeLayout) inflater.inflate(
						R.layout.dash_all_files, null);

				TextView name = (TextView) document.findViewById(R.id.folder);
				name.setText(file.getName());
				TextView date = (TextView) document.findViewById(R.id.file_uploadDt);
				date.setText(file.getDateUploaded());
				TextView size = (TextView) document.findViewById(R.id.file_size);
				size.setText(file.getSize() + "KB");

				// Only files get a type icon, which the global app object chooses from the file
				// extension.
				setMimeType(file.getExtension(), document);
				document.findViewById(R.id.view1).setVisibility(View.GONE);

				attachments.addView(document);
			} else if (objects.get(i) instanceof Photo) {
				final Photo photo = (Photo) objects.get(i);

				RelativeLayout document = (RelativeLayout) inflater.inflate(R.layout.dash_photo, null);

				// The photo URL includes the global project id, so it uses whichever project info
				// is set when this runs.
				String url = getString(R.string.urlUpload) + "SavedPhotos/"
						+ AP4Mobile.getInstance().getProjectInfo().getId() + "/98/" + photo.getId()
						+ ".ap4";
				MyVolley.loadImage((NetworkImageView) document.findViewById(R.id.icon_photo), url);

				TextView name = (TextView) document.findViewById(R.id.folder);
				name.setText(photo.getName());
				TextView date = (TextView) document.findViewById(R.id.file_uploadDt);
				date.setText(photo.getDateUploaded());
				TextView size = (TextView) document.findViewById(R.id.file_size);
				size.setText(photo.getSize() + "KB");

				document.findViewById(R.id.view1).setVisibility(View.GONE);

				attachments.addView(document);
			}
		}
	}

	public void setMimeType(String mime, RelativeLayout v) {
		ImageView img = (ImageView) v.findViewById(R.id.icon_listfiles);
		img.setImageResource(AP4Mobile.getInstance().getResourceMimeType(mime));
	}

	public void undoTaskCompleted(EditText name) {
		// Unchecks the box, moves the spinner to 0% and keeps only anti-aliasing in the paint
		// flags, which removes the strike-through. When called from the checkbox listener the box
		// is already unchecked, so setChecked(false) does not fire that listener again.
		CheckBox cb = (CheckBox) findViewById(R.id.checkbox);
		cb.setChecked(false);
		Spinner progress = (Spinner) findViewById(R.id.progressbar);
		progress.setSelection(0);
		name.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
		todo.setProgress(0);
	}

	public void setTaskCompleted(EditText name) {
		// Mirrors undoTaskCompleted: it checks the box, strikes the name through, selects the last
		// spinner entry and stores progress 100.
		Spinner progress = (Spinner) findViewById(R.id.progressbar);
		CheckBox cb = (CheckBox) findViewById(R.id.checkbox);
		cb.setChecked(true);
		name.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
		progress.setSelection(progress.getCount() - 1);
		todo.setProgress(100);
	}

	public boolean isChanged() {
		return changed;
	}

	/**
	 * invalidateOptionsMenu makes onCreateOptionsMenu run again, so the enabled state of Save
	 * follows this flag.
	 */
	public void setChanged(boolean changed) {
		invalidateOptionsMenu();
		this.changed = changed;
	}

	/**
	 * Starts false, so Save stays disabled until the first edit.
	 */
	private boolean changed = false;
	public ToDo todo;
	/**
	 * Request code for the assignee picker, checked in onActivityResult.
	 */
	public static int ASSIGNEES_ACTIVITY = 100;
}
