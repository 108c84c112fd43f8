/*
 * Shows the first project of the user's list so its name, start date and finish date (and, for
 * some Google users, the company name) can be edited before the project screen opens. onStart
 * loads the projects once, stores the first one as the current project in AP4Mobile and fills the
 * fields through loadInfo. Text watchers and the two date buttons set the shared changed flag, and
 * the date buttons also pick which field the single date dialog writes. save sends the settings
 * only when something changed, then updates the cached project and opens ProjectMainActivity;
 * cancel asks for confirmation when there are unsaved edits.
 */
package com.ap4.mm;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ap4.mm.model.Project;
import com.ap4.mm.model.ProjectsCategories;
import com.ap4.mm.model.User;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class StartProjectActivity extends AppCompatActivity
{
	/**
	 * Stays null until a load finishes or fails, and onStart uses that null to decide whether to
	 * load; it becomes an empty list when the response has no project list or the request cannot
	 * be queued.
	 */
	private ArrayList<Project>	projects					= null;

	private LoadingDialog		loadingDialog;
	/**
	 * Filled only for Google users when at least one project is returned; loadInfo uses both to
	 * show the company field, and save compares the edited text against companyName.
	 */
	boolean 					permissionToEditCompany;
	String 						companyName;
	private String				constID						= "";
	/**
	 * The trimmed name of the first project, written into project_name by loadInfo.
	 */
	private String				constName					= "";
	private EditText			project_name;
	private EditText			company_name;
	/**
	 * Set by any text change or date button tap and reset at the end of loadInfo; save sends
	 * nothing and cancel skips its confirmation while it is false.
	 */
	private boolean				changed						= false;
	private TextView			startDt;
	private TextView			finishDt;

	/**
	 * The date buttons set exactly one of these to true, so mDateSetListener knows whether the
	 * picked date goes to the finish or the start field.
	 */
	private boolean				changedFinishDate			= false;
	private boolean				changedStartDate			= false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_project);
		getSupportActionBar().setTitle(getString(R.string.getting_started));
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		// One loading dialog serves both the initial load and save, and onDestroy cancels it if it
		// is still showing.
		loadingDialog = new LoadingDialog(this);

		startDt = (TextView) findViewById(R.id.startDt);
		finishDt = (TextView) findViewById(R.id.finishDt);

		project_name = (EditText) findViewById(R.id.proj_name2);
		project_name.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Also fires on programmatic setText, which is why loadInfo resets changed
				// afterwards.
				changed = true;
			}
		});

		company_name = (EditText) findViewById(R.id.editCompanyText);
		company_name.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				changed = true;
			}
		});

		Button changeFinDate = (Button) findViewById(R.id.btnfinishDt);
		Button changeBegDate = (Button) findViewById(R.id.btnstartDt);

		changeFinDate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Tapping counts as a change even if the picker is then dismissed without choosing
				// a date.
				changed = true;
				changedFinishDate = true;
				changedStartDate = false;
				// Managed dialog: the Activity builds it once through onCreateDialog(1) and reuses
				// that instance on later calls.
				showDialog(1);
			}
		});

		changeBegDate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				changed = true;
				changedFinishDate = false;
				changedStartDate = true;
				showDialog(1);
			}
		});

		Button save = (Button) findViewById(R.id.btnSave);
		save.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				save();
			}
		});

		Button cancel = (Button) findViewById(R.id.btnCancel);
		// Built once and reconfigured on each cancel tap.
		final AlertDialog.Builder builder = new AlertDialog.Builder(StartProjectActivity.this, R.style.Input_Data_Popus);
		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With unsaved edits, "yes" drops them and opens the project, while "no" only
				// closes the prompt and keeps the user here.
				if (changed)
				{
					builder.setMessage(getString(R.string.no_change)).setCancelable(false).setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							openProject();
						}
					}).setNegativeButton(getString(R.string.dialog_no), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
						}
					});
					builder.show();
				}
				else
				{
					openProject();
				}
			}
		});
	}

	/*  (non-Javadoc)
		* @see android.app.Activity#onStart()
		*/
	@Override
	protected void onStart()
	{
		super.onStart();
		// The project is only loaded while no project list has been received, so coming back
		// to the screen keeps the fields as edited.
		if (projects == null)
			loadInfoProject();
	}

	/*  (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
	}

	/*  (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/*  (non-Javadoc)
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	/*  (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id)
	{
		DatePickerDialog dialog;
		switch (id)
		{
			case 1:
				// The picker starts on today's date; Calendar.MONTH is zero-based, which is what
				// DatePickerDialog expects.
				final Calendar c = Calendar.getInstance();
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DAY_OF_MONTH);
				dialog = new DatePickerDialog(this, R.style.PickerStyle, mDateSetListener, year, month, day);
				return dialog;
			default:
				// Any other id produces no dialog.
				return null;
		}
	}

	/**
	 * Sends the edited project settings and, when it was changed, the company name.
	 */
	private void save()
	{

		// Nothing is sent when no field or date was touched; the project just opens.
		if (changed)
		{
			final LoadingDialog dialog = loadingDialog;
			dialog.show();
			// A blank or whitespace-only name stops the save with a toast; nothing is sent and the
			// screen stays open.
			if (project_name.getText().toString().trim().equals(""))
			{
				dialog.dismiss();
				Toast.makeText(getApplicationContext(), getString(R.string.project_new_name), Toast.LENGTH_SHORT).show();
			}
			else
			{
				// Read before the request so the callback compares the company text as it was when
				// Save was tapped.
				final String companyNameEdited = company_name.getText().toString();
				try
				{
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("projectName", project_name.getText().toString());
					// Dates are sent as displayed text, either the picker's dd/MM/yyyy form or the
					// reformatted loaded value.
					jsonObject.put("beginDate", startDt.getText().toString());
					jsonObject.put("finishDate", finishDt.getText().toString());
					Project.updateSettings(this, jsonObject, new Response.Listener<JSONObject>()
					{
						@Override
						public void onResponse(JSONObject response)
						{
							// Only after the server accepts are the first loaded project's name
							// and dates replaced with the field values and stored as the current
							// project.
							Project p = projects.get(0);
							p.setName(project_name.getText().toString());
							p.setStartDate(startDt.getText().toString());
							p.setEndDate(finishDt.getText().toString());

							AP4Mobile.getInstance().setProjectInfo(p);

							// The company is sent only when the text is non-empty and differs,
							// ignoring case, from the loaded name; a hidden, never-filled field is
							// empty and so is skipped.
							if (!companyNameEdited.equalsIgnoreCase(companyName) && !companyNameEdited.equalsIgnoreCase(""))
							{
								try
								{
									JSONObject obj = new JSONObject();
									obj.put("companyName", companyNameEdited);
									// The cached user gets the new company name only when this
									// second request succeeds.
									User.editCompanyName(StartProjectActivity.this, obj, new Response.Listener<JSONObject>()
									{
										@Override
										public void onResponse(JSONObject response)
										{
											User u = AP4Mobile.getInstance().getUserInfo();
											u.setCompanyName(companyNameEdited);
											AP4Mobile.getInstance().setUserInfo(u);
										}
									}, new Response.ErrorListener()
									{
										@Override
										public void onErrorResponse(VolleyError error)
										{
											showRequestError(error);
										}
									});
								}
								catch (Exception e)
								{
								}
							}
							// Runs right after the company request is queued, so the project opens
							// without waiting for that reply.
							dialog.dismiss();
							openProject();
						}
					}, new Response.ErrorListener()
					{
						@Override
						public void onErrorResponse(VolleyError error)
						{
							// On failure the screen stays open with the edits intact so the user
							// can retry.
							dialog.dismiss();
							showRequestError(error);
						}
					});
				}
				catch (Exception e)
				{
				}
			}
		}
		else
			openProject();
	}

	private void openProject()
	{
		Intent myIntent = new Intent(getApplicationContext(), ProjectMainActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("fromStartProject", true);
		myIntent.putExtras(bundle);
		// CLEAR_TOP removes activities above an existing ProjectMainActivity, and the extra tells
		// it the start screen launched it; finish then removes this screen.
		myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(myIntent);
		finish();
	}

	private void showRequestError(VolleyError error)
	{
		// Passes the HTTP status code when a response was received, otherwise 0.
		AP4Mobile.getInstance().showMessageError(StartProjectActivity.this, error.networkResponse != null ? error.networkResponse.statusCode : 0);
	}

	/**
	 * Load the information project of company.
	 */
	public void loadInfoProject()
	{
		try
		{
			loadingDialog.show();
			Project.getAllProjects(StartProjectActivity.this, null, new Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject response)
				{
					Gson gson = new Gson();
					if (response != null && !response.toString().equals(""))
					{
						Type collectionType = new TypeToken<ProjectsCategories>()
						{}.getType();
						// The response is parsed as ProjectsCategories and only its project list
						// is kept.
						ProjectsCategories projectsCategories = gson.fromJson(response.toString(), collectionType);
						projects = projectsCategories.getProjects();

						if (projects != null)
						{
							if (!projects.isEmpty())
							{
								// Only the first project is used; it becomes the project that
								// loadInfo displays and save later updates.
								AP4Mobile.getInstance().setProjectInfo(projects.get(0));
								constID = projects.get(0).getId();
								constName = projects.get(0).getName().trim();
								// Company name and edit permission are read only for Google users,
								// so for others companyName stays null and the field stays hidden.
								if (AP4Mobile.getInstance().isGoogleUser(StartProjectActivity.this))
								{
									companyName = AP4Mobile.getInstance().getUserInfo().getCompanyName();
									permissionToEditCompany = AP4Mobile.getInstance().getUserInfo().isCompanyPowerUser();
								}
							}
						}
						else
						{
							// An empty list instead of null keeps onStart from loading again.
							projects = new ArrayList<>();
						}
						// loadInfo reads AP4Mobile's current project, not this list, so with no
						// projects it shows whatever project info AP4Mobile already holds.
						loadInfo();
						loadingDialog.dismiss();
					}
				}
			}, new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					loadingDialog.dismiss();
					showRequestError(error);
				}
			});
		}
		catch (Exception ex)
		{
			// If the request cannot be started, the screen is marked as loaded with no projects so
			// onStart does not retry.
			projects = new ArrayList<>();
		}
	}

	/* (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
	@Override
	public void onBackPressed()
	{
		Intent myIntent = null;

		myIntent = new Intent(getApplicationContext(), MainDashBoardActivity.class);

		// Opens the dashboard in a fresh task, clearing this screen and everything else in the
		// current task.
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				 Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(myIntent);
	}

	/**
	 * Load the information related with a Project on company.
	 */
	public void loadInfo()
	{
		// Only the part before the first space is kept, so a value shaped "A-B-C time" becomes
		// "A-B-C".
		String dataInicial[] = AP4Mobile.getInstance().getProjectInfo().getStartDate().split(" ");
		String dataFinal[] = AP4Mobile.getInstance().getProjectInfo().getEndDate().split(" ");

		// Dashes become slashes and backslashes are removed, so "A-B-C" is shown as "A/B/C".
		startDt.setText(dataInicial[0].replace("-", "/").replace("\\", ""));

		finishDt.setText(dataFinal[0].replace("-", "/").replace("\\", ""));

		// setText fires the name watcher, so changed is reset once the fields are filled.
		project_name.setText(constName);

		// The company row is shown only to Google users with edit permission; otherwise
		// company_name stays empty and save skips the company request.
		if (AP4Mobile.getInstance().isGoogleUser(StartProjectActivity.this) && permissionToEditCompany)
		{
			findViewById(R.id.name_of_company).setVisibility(View.VISIBLE);
			company_name.setText(companyName);
		}
		changed = false;
	}

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener()
	{
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{

			// Months come zero-based, so monthOfYear 2 with dayOfMonth 7 gives "07/03/" followed
			// by the year, in dd/MM/yyyy form.
			int monthToShow = monthOfYear + 1;

			String monthStr;
			if (monthToShow < 10)
				monthStr = "0" + monthToShow;
			else
				monthStr = "" + monthToShow;

			String dayStr;
			if (dayOfMonth < 10)
				dayStr = "0" + dayOfMonth;
			else
				dayStr = "" + dayOfMonth;

			String duedate = dayStr + "/" + monthStr + "/" + year;

			if (changedFinishDate)
			{
				TextView beginDate = (TextView) findViewById(R.id.startDt);
				TextView finishDate = (TextView) findViewById(R.id.finishDt);

				// With no start date set, the finish date is taken as picked with no ordering
				// check.
				if (beginDate.getText().equals(getString(R.string.not_defined)))
				{
					finishDate.setText(duedate);
				}
				else
				{
					SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");

					Date sd;
					Date fd;
					try
					{
						sd = formatter.parse((String) beginDate.getText());
						fd = formatter.parse(duedate);

						// A finish date on or before the start date moves the start date to the
						// same day, so the start never ends up after the finish.
						if (fd.after(sd))
							finishDate.setText(duedate);
						else
						{
							finishDate.setText(duedate);
							beginDate.setText(duedate);
						}
					}
					catch (ParseException e)
					{
					}
				}
			}
			else if (changedStartDate)
			{
				TextView finishDate = (TextView) findViewById(R.id.finishDt);
				TextView beginDate = (TextView) findViewById(R.id.startDt);

				// With no finish date set, the start date is taken as picked.
				if (finishDate.getText().equals(getString(R.string.not_defined)))
				{
					beginDate.setText(duedate);
				}
				else
				{
					SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");

					Date sd;
					Date fd;
					try
					{
						sd = formatter.parse(duedate);
						fd = formatter.parse((String) finishDate.getText());

						// A start date on or after the finish date moves the finish to the same
						// day, keeping the two in order.
						if (sd.before(fd))
							beginDate.setText(duedate);
						else
						{
							finishDate.setText(duedate);
							beginDate.setText(duedate);
						}
					}
					catch (ParseException e)
					{
					}
				}
			}
		}

	};

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Cancels the loading dialog if a request is still pending when the activity goes away.
		if ((loadingDialog != null) && loadingDialog.isShowing())
		{
			loadingDialog.cancel();
		}
	}
	
}
