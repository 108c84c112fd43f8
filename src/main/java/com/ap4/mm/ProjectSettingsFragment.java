/*
 * Shows one project's settings and lets some users edit or delete the project. The project's name,
 * start and finish dates, status and progress are read from the cached project in AP4Mobile and
 * put on screen. Power users can rename the project and pick new dates. changeStartDate or
 * changeFinishDate sets a flag and opens a DateDialogFragment, whose callback goes through
 * onDateSet to the field that flag names. The menu's save item sends the name and the two shown
 * dates through Project.updateSettings, and the delete item asks for confirmation and then calls
 * Project.deleteProject.
 */
package com.ap4.mm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ap4.mm.model.Project;
import com.ap4.mm.utils.DateDialogFragment;
import com.ap4.mm.utils.ProjectToolbarInterface;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class ProjectSettingsFragment extends Fragment {

	/**
	 * Both items are looked up only in onCreateOptionsMenu and only for power users; the delete
	 * item also needs a company owner or company power user. Otherwise they stay null.
	 */
	private MenuItem option_save;
	private MenuItem option_delete;

	/**
	 * Holds the fragment most recently built by newinstance.
	 */
	public static ProjectSettingsFragment instance;

	/**
	 * Read from the cached project in onActivityCreated. It decides whether the name and dates can
	 * be edited, which menu items appear, and what showOptionsMenu does.
	 */
	boolean generalPowerUser = false;
	/**
	 * The two date-change methods set exactly one of these to true before opening the picker, so
	 * onDateSet knows which field the picked date belongs to. changed becomes true on any edit.
	 */
	boolean changedStartDate = false;
	boolean changedFinishDate = false;
	boolean changed = false;

	/**
	 * Captured from the cached project in onActivityCreated. constName is the baseline for
	 * spotting name edits and is the name sent when the user can't edit it. constID is the id sent
	 * on delete.
	 */
	String constID="";
	String constName="";

	/**
	 * Each call makes a new fragment, so the view state saved for one project's settings is not
	 * restored over the next project's name.
	 */
	public static ProjectSettingsFragment newinstance(ProjectToolbarInterface projectToolbarInterface, Object o) {
		// The static field and the returned value are the same new object, and the interface is
		// stored on it.
		instance = new ProjectSettingsFragment();
		instance.projectToolbarInterface = projectToolbarInterface;
		return instance;
	}

	public ProjectToolbarInterface projectToolbarInterface;

	public ProjectSettingsFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A fragment that the system recreates gets no interface from newinstance; its host is it.
		if (projectToolbarInterface == null) projectToolbarInterface = (ProjectToolbarInterface) getActivity();

		projectToolbarInterface.setTitle(getString(R.string.proj_settings_title));

		return inflater.inflate(R.layout.project_set, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// These buttons and the name field must come from the view inflated in onCreateView, so
		// this runs after it.
		final Button changeFinDate = (Button)getView().findViewById(R.id.btnfinishDt);
		final Button changeBegDate = (Button)getView().findViewById(R.id.btnstartDt);

		generalPowerUser = AP4Mobile.getInstance().getProjectInfo().isProjectPowerUser();
		constName =  AP4Mobile.getInstance().getProjectInfo().getName();
		constID=AP4Mobile.getInstance().getProjectInfo().getId();

		constName = AP4Mobile.getInstance().getProjectInfo().getName();

		// For power users both date buttons are shown. Each button and its surrounding row open
		// the same picker.
		if(generalPowerUser){

			changeFinDate.setVisibility(View.VISIBLE);
			changeBegDate.setVisibility(View.VISIBLE);

			RelativeLayout rlStarDate=(RelativeLayout)getView().findViewById(R.id.button_sn);
			RelativeLayout rlFinDate=(RelativeLayout)getView().findViewById(R.id.button_fn);

			final EditText project_name = (EditText)getView().findViewById(R.id.proj_name);

			project_name.setText(constName);
			project_name.setVisibility(View.VISIBLE);
			project_name.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable arg0) {
				}
				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {
				}
				@Override
				public void onTextChanged(CharSequence arg0, int arg1, int arg2,
						int arg3) {
					// Save is only ever enabled here, never disabled, so typing the name back to
					// constName still leaves save enabled.
					if(!constName.equals(arg0.toString())){
						option_save.setEnabled(true);
						changed=true;
					}
				}
			});

			// Tapping anywhere on the finish-date row does the same as tapping its button; the
			// start row below works the same way.
			rlFinDate.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					changeFinishDate();
				}
			});

			rlStarDate.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					changeStartDate();
				}
			});

			changeFinDate.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					changeFinishDate();

				}
			});

			changeBegDate.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					changeStartDate();
				}
			});

		}else{
			// Other users see the name but get no listeners, and the date buttons are removed from
			// the layout.
			changeFinDate.setVisibility(View.GONE);
			changeBegDate.setVisibility(View.GONE);
			EditText project_name = (EditText)getView().findViewById(R.id.proj_name);
			project_name.setText(constName);
			project_name.setVisibility(View.VISIBLE);
		}

		// Fills the date, status and progress views, overwriting whatever the layout held.
		fillGUI();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the fragment gets no onCreateOptionsMenu or onOptionsItemSelected.
		setHasOptionsMenu(true);
	}

	/**
	 * Expects the shown finish text to be three numbers separated by "/", for example
	 * "05/03/2024", which splits into "05", "03", "2024". Any other text makes parseInt or the
	 * array index throw. The flags are set first so the picker's callback updates the finish
	 * field.
	 */
	public void changeFinishDate(){

		option_save.setEnabled(true);
		changed=true;
		changedFinishDate=true;
		changedStartDate=false;

		TextView finishDate = (TextView)getView().findViewById(R.id.finishDt);
		String endDate = finishDate.getText().toString();
		String[] array = endDate.split("\\/");

		FragmentTransaction fragment = getFragmentManager().beginTransaction();
		Calendar c = Calendar.getInstance();
		c.set(Integer.parseInt(array[2]),Integer.parseInt(array[1]), Integer.parseInt(array[0]));
		DateDialogFragment newFragment = DateDialogFragment.newInstance(getContext(),R.string.set_date,c);
		newFragment.setDateDialogFragmentListener(new DateDialogFragment.DateDialogFragmentListener() {

			@Override
			public void dateDialogFragmentDateSet(Calendar date) {
				onDateSet(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
			}
		});

		TextView startDate = (TextView)getView().findViewById(R.id.startDt);
		String dateStart=startDate.getText().toString();

		// The day, month and year go to the dialog under the keys dia, mes and ano, taken from the
		// parts in the order day, month, year.
		Bundle args = new Bundle();//create bundle instance
		args.putInt("dia", Integer.parseInt(array[0]));
		args.putInt("mes", Integer.parseInt(array[1]));
		args.putInt("ano", Integer.parseInt(array[2]));

		// The shown start date goes in as minimumDate in milliseconds. If the start text doesn't
		// parse, the ParseException is caught and the key is left out.
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");

		try {
			args.putLong("minimumDate", format.parse(dateStart).getTime());

		} catch (ParseException e) {
			e.printStackTrace();
		}
		newFragment.setArguments(args);
		newFragment.show(fragment, "dialog");
	}

	/**
	 * Works like changeFinishDate but targets the start field and passes no minimumDate.
	 */
	public void changeStartDate(){

		option_save.setEnabled(true);
		changed=true;
		changedFinishDate=false;
		changedStartDate=true;

		TextView startDate = (TextView)getView().findViewById(R.id.startDt);
		String begDate = startDate.getText().toString();
		String[] array = begDate.split("\\/");

		FragmentTransaction fragment = getFragmentManager().beginTransaction();
		Calendar c = Calendar.getInstance();
		c.set(Integer.parseInt(array[2]),Integer.parseInt(array[1]), Integer.parseInt(array[0]));
		DateDialogFragment newFragment = DateDialogFragment.newInstance(getContext(),R.string.set_date,c);
		newFragment.setDateDialogFragmentListener(new DateDialogFragment.DateDialogFragmentListener() {

			@Override
			public void dateDialogFragmentDateSet(Calendar date) {
				onDateSet(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
			}
		});

		Bundle args = new Bundle();//create bundle instance
		args.putInt("dia", Integer.parseInt(array[0]));
		args.putInt("mes", Integer.parseInt(array[1]));
		args.putInt("ano", Integer.parseInt(array[2]));
		newFragment.setArguments(args);
		newFragment.show(fragment, "dialog");
	}

	/**
	 * Each stored date keeps only the text before its first space, with "-" turned into "/" and
	 * backslashes removed; for example "05-03-2024 10:00" shows as "05/03/2024".
	 */
	public void fillGUI(){

		String []  dataInicial = AP4Mobile.getInstance().getProjectInfo().getStartDate().split(" ");
		String []  dataFinal = AP4Mobile.getInstance().getProjectInfo().getEndDate().split(" ");

		TextView startDt = (TextView)getView().findViewById(R.id.startDt);
		startDt.setText(dataInicial[0].replace("-", "/").replace("\\", ""));

		TextView finishDt = (TextView)getView().findViewById(R.id.finishDt);
		finishDt.setText(dataFinal[0].replace("-", "/").replace("\\", ""));

		TextView projectStatus = (TextView)getView().findViewById(R.id.status);
		String status = AP4Mobile.getInstance().getProjectInfo().getStatus();

		// Status words are matched case-insensitively against English, Portuguese and Spanish
		// spellings. The word sets don't overlap, so at most one branch sets the text. An
		// unmatched status leaves the view as the layout had it.
		if(status.equalsIgnoreCase("active") || status.equalsIgnoreCase("activo") || status.equalsIgnoreCase("ativo")){
			projectStatus.setText(getString(R.string.proj_active));
		}

		if(status.equalsIgnoreCase("proposal") || status.equalsIgnoreCase("concurso")){
			projectStatus.setText(getString(R.string.proj_proposal));
		}

		if(status.equalsIgnoreCase("suspended") || status.equalsIgnoreCase("suspenso")){
			projectStatus.setText(getString(R.string.proj_suspended));
		}

		if(status.equalsIgnoreCase("internal") || status.equalsIgnoreCase("interno")){
			projectStatus.setText(getString(R.string.proj_internal));
		}

		if(status.equalsIgnoreCase("concluded") || status.equalsIgnoreCase("completed") || status.equalsIgnoreCase("concluido") || status.equalsIgnoreCase("concluído")){
			projectStatus.setText(getString(R.string.proj_concluded));
		}

		TextView projectProgress = (TextView)getView().findViewById(R.id.progress);
		// Shows the stored progress value followed by "% " and the localized completed word.
		projectProgress.setText(AP4Mobile.getInstance().getProjectInfo().getProgress()+"% "+ getActivity().getApplicationContext().getString(R.string.completed));

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The shared options menu is reused. Logout is hidden here, and save shows but stays
		// disabled until a name or date edit enables it.
		inflater.inflate(R.menu.options, menu);
		MenuItem option_logout = menu.findItem(R.id.option_logout);
		option_logout.setVisible(false);
		if (generalPowerUser) {
			option_save = menu.findItem(R.id.option_save);
			option_save.setVisible(true).setEnabled(false);

			// Deleting needs a company-level role on top of project power-user rights.
			if (AP4Mobile.getInstance().getUserInfo().isCompanyOwner() || AP4Mobile.getInstance().getUserInfo().isCompanyPowerUser()) {
				option_delete = menu.findItem(R.id.option_delete_proj);
				option_delete.setVisible(true).setEnabled(true);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {


		// Builds the request from the shown fields. For power users a blank or all-space name
		// shows a toast and returns before anything is sent.
		if(item.getItemId()==R.id.option_save){

			TextView beginDate = (TextView)getView().findViewById(R.id.startDt);
			TextView finishDate = (TextView)getView().findViewById(R.id.finishDt);

			try {
				JSONObject jsonObject = new JSONObject();
				if (generalPowerUser) {
					EditText project_name = (EditText) getView().findViewById(R.id.proj_name);

					if (project_name.getText().toString().trim().equals("")) {
						Toast.makeText(getActivity(), getString(R.string.project_new_name), Toast.LENGTH_SHORT).show();
						return true;
					}

					jsonObject.put("projectName", project_name.getText().toString());
				} else {
					jsonObject.put("projectName", constName);
				}
				jsonObject.put("beginDate", beginDate.getText());
				jsonObject.put("finishDate", finishDate.getText());

				// On success the cached project gets the sent name and the dates as they are
				// displayed when the reply arrives, so the next fillGUI shows them.
				Project.updateSettings(getActivity(), jsonObject, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Project p = AP4Mobile.getInstance().getProjectInfo();
						p.setName(jsonObject.optString("projectName"));
						p.setStartDate(beginDate.getText().toString());
						p.setEndDate(finishDate.getText().toString());
						// A reply that comes after the screen has gone finds no activity.
						if (getActivity() == null) return;
						Toast.makeText(getActivity(), getString(R.string.project_settings_edited_success), Toast.LENGTH_SHORT).show();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (getActivity() == null) return;
						// Passes the HTTP status code to the error message, or 600 when there was
						// no network response at all.
						if (error.networkResponse != null)
							AP4Mobile.getInstance().showMessageError(getActivity(), error.networkResponse.statusCode);
						else
							AP4Mobile.getInstance().showMessageError(getActivity(), 600);
					}
				});
			} catch (Exception e) {
			}
			// The result for the calling activity is set straight away, without waiting for the
			// server's reply.
			if (generalPowerUser) {
				Intent resultIntent = new Intent();
				resultIntent.putExtra("newConstName", ((EditText) getView().findViewById(R.id.proj_name)).getText().toString());
				getActivity().setResult(Activity.RESULT_OK, resultIntent);
			}

			((ProjectMainActivity) getActivity()).changeFinishDate(finishDate.getText().toString());

		}

		// Asks for confirmation in a themed dialog. Since it is not cancelable, only the OK or
		// cancel button closes it.
		if(item.getItemId()== R.id.option_delete_proj){
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Input_Data_Popus));
				builder.setCancelable(false);
				builder.setMessage(R.string.delete_project_text);
				builder.setTitle(R.string.delete_project_title);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						JSONObject jsonObject = new JSONObject();
						// The reply may come after this section has been left; the project still closes.
						final Activity activity = getActivity();
						// Sends an empty JSON body along with constID. On success it shows a
						// toast, marks the activity's own intent with deletedProject set to true
						// as an OK result, and finishes the activity.
						Project.deleteProject(getActivity(), constID, jsonObject, new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									Toast.makeText(activity, activity.getString(R.string.project_deleted), Toast.LENGTH_SHORT).show();
									activity.setResult(Activity.RESULT_OK, activity.getIntent().putExtra("deletedProject", true));
									activity.finish();
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									if (error.networkResponse != null)
										AP4Mobile.getInstance().showMessageError(activity, error.networkResponse.statusCode);
									else
										AP4Mobile.getInstance().showMessageError(activity, 600);
								}
							});
					}
				});
				// Both cancel paths just close the dialog and leave the project as it is.
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				});
				builder.show();

			} catch (Exception e) {
			}
		}
		// Returning true for every item tells the framework the selection was handled here, so it
		// is not passed on.
		return true;

	}

	/**
	 * Turns the picker's zero-based month into the dd/MM/yyyy form the fields use. For example
	 * year 2024, monthOfYear 2 and dayOfMonth 5 give month 3 and the text "05/03/2024".
	 */
	public void onDateSet(int year, int monthOfYear, int dayOfMonth) {

		int month=monthOfYear+1;

		String duedate1;

		if(dayOfMonth<10){
			duedate1 = "0"+dayOfMonth;
			duedate1.trim();
		}else {
			duedate1 = ""+dayOfMonth;
			duedate1.trim();
		}

		String de="/";
		String duedate="";

		if(month<10)
			duedate = duedate1+de+"0"+month+de+year;
		else
			duedate = duedate1+de+month+de+year;

		// A new finish date is accepted without a check when the start reads as not defined.
		// Otherwise it must be strictly after the start; an equal or earlier date only shows a
		// toast. If either date fails to parse, nothing changes and no message is shown.
		if(changedFinishDate){

			TextView beginDate = (TextView)getView().findViewById(R.id.startDt);

			SimpleDateFormat formatter;

			if((beginDate.getText()).equals(getString(R.string.not_defined))){
				TextView finishDate = (TextView)getView().findViewById(R.id.finishDt);
				finishDate.setText(duedate);
			}else{

				formatter = new SimpleDateFormat("dd/MM/yyyy");
				Date sd;
				Date fd;

				try {
					sd = formatter.parse((String)beginDate.getText());

					fd = formatter.parse(duedate);

					if (fd.after(sd)){
						TextView finishDate = (TextView)getView().findViewById(R.id.finishDt);
						finishDate.setText(duedate);
					}else{
						Toast.makeText(getActivity(), getString(R.string.stDate_before_fnDate), Toast.LENGTH_SHORT).show();
					}

				} catch (ParseException e) {
				}
			}

		}else if(changedStartDate){

			// The mirror of the finish branch: a new start date must be strictly before the shown
			// finish date, unless the finish reads as not defined.
			TextView finishDate = (TextView)getView().findViewById(R.id.finishDt);
			SimpleDateFormat formatter;

			if((finishDate.getText()).equals(getString(R.string.not_defined))){
				TextView beginDate = (TextView)getView().findViewById(R.id.startDt);
				beginDate.setText(duedate);
			}else{

				formatter = new SimpleDateFormat("dd/MM/yyyy");
				Date sd;
				Date fd;

				try {
					sd = formatter.parse(duedate);

					fd = formatter.parse((String)finishDate.getText());

					if (sd.before(fd)){
						TextView beginDate = (TextView)getView().findViewById(R.id.startDt);
						beginDate.setText(duedate);
					}else{
						Toast.makeText(getActivity(), getString(R.string.stDate_before_fnDate), Toast.LENGTH_SHORT).show();
					}

				} catch (ParseException e) {
				}
			}
		}
	}

	/**
	 * Both items must already have been looked up by onCreateOptionsMenu before this is called.
	 */
	public void hideMenuOptions(){
		option_save.setVisible(false);
		option_delete.setVisible(false);
	}

	/**
	 * Shows the items again only for power users, the same users the menu showed them to.
	 */
	public void showOptionsMenu(){
		if (generalPowerUser) {
			option_save.setVisible(true);
			option_delete.setVisible(true);
		}
	}
}
