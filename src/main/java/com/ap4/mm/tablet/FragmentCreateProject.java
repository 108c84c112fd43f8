/*
 * Builds the new-project form: a name field plus begin and finish dates, both set to today as
 * dd/MM/yyyy text. Each date's button or row opens a DatePickerDialogFragment seeded from that
 * text. The displayed TextViews are the only date state. Picking a begin date after the finish
 * date moves the finish date forward to match, and the finish picker gets the begin date as its
 * minimum. While the form is shown, its save and cancel items replace the options of a
 * ListProjects in frag_center, which are restored on destroy; saving sends the fields through
 * Project.addProject and, on success, reloads that list.
 */
package com.ap4.mm.tablet;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ap4.mm.AP4Mobile;
import com.ap4.mm.DatePickerDialogFragment;
import com.ap4.mm.R;
import com.ap4.mm.model.Project;
import com.ap4.mm.model.User;
import com.google.android.gms.analytics.HitBuilders;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragmento que tem a responsabilidade de inicializar a interface de criação
 * de um projecto.
 * 
 */
public class FragmentCreateProject extends Fragment {
	/**
	 * Application context taken in onActivityCreated; the save handler's toasts use it.
	 */
	Context context;
	private Menu menu;
	/**
	 * Root inflated in onCreateView; save() finds its fields through it.
	 */
	View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.new_project, container, false);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Keeps this fragment object across configuration changes; view is reassigned by each
		// onCreateView, so the lookups below run against the current layout.
		setRetainInstance(true);
		/* Usado para registar os menus do Fragmento na Actionbar */
		this.setHasOptionsMenu(true);

		context = this.getActivity().getApplicationContext();

		Button changeFinDate = (Button) view.findViewById(R.id.btnfinishDt);
		Button changeBegDate = (Button) view.findViewById(R.id.btnstartDt);
		RelativeLayout rlFn = (RelativeLayout) view.findViewById(R.id.fnDate);
		RelativeLayout rlSt = (RelativeLayout) view.findViewById(R.id.stDate);

		TextView bD = (TextView) view.findViewById(R.id.beginDt);
		// Both dates start as today, so the split in setStartDate and setFinishDate finds three
		// numeric parts from the first tap.
		bD.setText(new SimpleDateFormat("dd/MM/yyyy").format(new Date()));

		TextView fD = (TextView) view.findViewById(R.id.finishDt);
		fD.setText(new SimpleDateFormat("dd/MM/yyyy").format(new Date()));

		// Each date's button and its surrounding row open the same picker. Both pass the
		// fragment's root view, which holds beginDt and finishDt.
		changeBegDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setStartDate(FragmentCreateProject.this.getView());
			}
		});
		changeFinDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setFinishDate(FragmentCreateProject.this.getView());
			}
		});

		rlSt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setStartDate(FragmentCreateProject.this.getView());
			}
		});
		rlFn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setFinishDate(FragmentCreateProject.this.getView());
			}
		});
	}
	/**
	 * Opens a picker seeded with the current begin date. On selection it writes the new begin date
	 * as dd/MM/yyyy and, if that is after the finish date, copies it into the finish date too, so
	 * the range does not invert.
	 */
	public void setStartDate(final View relativeLayout) {

		final FragmentTransaction fragment = getActivity()
				.getSupportFragmentManager().beginTransaction();
		final DialogFragment newFragment = new DatePickerDialogFragment(
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						String month;
						// DatePicker months are zero-based, so monthOfYear 2 becomes 3 and is
						// padded to "03". Day 7 becomes "07", giving "07/03/" followed by the
						// year.
						int monthToShow = monthOfYear + 1;
						if (monthToShow < 10)
							month = "0" + monthToShow;
						else
							month = "" + monthToShow;
						String dayToShow = "";
						if (dayOfMonth < 10)
							dayToShow = "0" + dayOfMonth;
						else
							dayToShow = "" + dayOfMonth;
						String time = dayToShow + "/" + month + "/" + year;
						TextView tv = (TextView) relativeLayout
								.findViewById(R.id.beginDt);
						tv.setText(time);

						SimpleDateFormat sdf = new SimpleDateFormat(
								"dd/MM/yyyy");
						// If the finish text fails to parse, this keeps the current time, so the
						// comparison below is made against now.
						Date finishDate = new Date();
						try {
							finishDate = sdf.parse((((TextView) relativeLayout
									.findViewById(R.id.finishDt)).getText()
									.toString()));
						} catch (ParseException e) {
							e.printStackTrace();
						}
						/* O construtor de Date conta os anos a partir de 1900. */
						Date startDate = new Date(year - 1900, monthOfYear, dayOfMonth);

						// Both dates are midnight of their day, so choosing the same day as the
						// finish is not after it and leaves the finish unchanged.
						if (startDate.after(finishDate)) {
							TextView tvF = (TextView) relativeLayout
									.findViewById(R.id.finishDt);
							tvF.setText(time);
						}
					}
				});
		String beginDate = ((TextView) relativeLayout
				.findViewById(R.id.beginDt)).getText().toString();

		// Seeds the picker. "dd/MM/yyyy" split on '/' gives day, month (still 1-based, as
		// displayed) and year under the keys dia, mes and ano.
		String[] parts = beginDate.split("\\/");
		Bundle dateLimits = new Bundle();
		dateLimits.putInt("dia", Integer.parseInt(parts[0]));
		dateLimits.putInt("mes", Integer.parseInt(parts[1]));
		dateLimits.putInt("ano", Integer.parseInt(parts[2]));
		newFragment.setArguments(dateLimits);
		newFragment.show(fragment, "dialog");

	}

	/**
	 * Opens a picker seeded with the current finish date, with the begin date passed as
	 * minimumDate. Its listener only formats and writes the chosen date, without comparing it.
	 */
	public void setFinishDate(final View relativeLayout) {

		final FragmentTransaction fragment = getActivity()
				.getSupportFragmentManager().beginTransaction();
		final DialogFragment newFragment = new DatePickerDialogFragment(
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						String month;
						// Increments the zero-based month in place before padding, giving the same
						// format as setStartDate.
						monthOfYear++;
						if (monthOfYear < 10)
							month = "0" + monthOfYear;
						else
							month = "" + monthOfYear;
						String dayToShow = "";
						if (dayOfMonth < 10)
							dayToShow = "0" + dayOfMonth;
						else
							dayToShow = "" + dayOfMonth;
						String time = dayToShow + "/" + month + "/" + year;
						TextView tv = (TextView) relativeLayout
								.findViewById(R.id.finishDt);
						tv.setText(time);

					}
				});
		Bundle dateLimits = new Bundle();

		String st = ((TextView) relativeLayout.findViewById(R.id.beginDt))
				.getText().toString();

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		Date date = null;
		try {
			date = sdf.parse(st);

			// minimumDate is midnight of the begin day in epoch milliseconds. If the begin text
			// fails to parse, the key is left out of the arguments.
			dateLimits.putLong("minimumDate", date.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}

		String finishDate = ((TextView) relativeLayout
				.findViewById(R.id.finishDt)).getText().toString();

		String[] parts = finishDate.split("\\/");

		dateLimits.putInt("dia", Integer.parseInt(parts[0]));
		dateLimits.putInt("mes", Integer.parseInt(parts[1]));
		dateLimits.putInt("ano", Integer.parseInt(parts[2]));
		newFragment.setArguments(dateLimits);
		newFragment.show(fragment, "dialog");

	}

	/**
	 * Shows save and cancel from options2. When the centre pane is exactly a ListProjects (a
	 * subclass does not match), it is asked to hide its own options; onDestroy reverses this.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		/* Usado para alterar/actualizar o Menu do Fragmento na Action Bar. */
		// Guardar o menu inflado numa variavel.
		this.menu = menu;
		inflater.inflate(R.menu.options2, menu);
		/* Activar opcao de gravar e opcao de cancelar. */
		menu.findItem(R.id.option_save).setVisible(true);
		menu.findItem(R.id.option_cancel).setVisible(true);
		Fragment lf = getFragmentManager()
				.findFragmentById(R.id.frag_center);
		if (lf != null) {
			if (lf.getClass().equals(ListProjects.class)) {
				ListProjects lp = (ListProjects) getActivity()
						.getSupportFragmentManager().findFragmentById(
								R.id.frag_center);
				lp.removeMenuOptions();
			}
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Save and cancel are reported as consumed; any other item goes to the default handling.
		boolean result = true;

		/* Caso a opcao seleccionada seja a de guardar projecto: */
		if (item.getItemId() == R.id.option_save)
			save();
		/* Caso a opcao seleccionada seja a de cancelar acao: */
		else if (item.getItemId() == R.id.option_cancel) {
			// Cancel leaves through back navigation, discarding whatever was typed.
			getActivity().onBackPressed();
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Requires a non-empty name and two dates that differ from the not_defined text; otherwise it
	 * only shows a toast. The Volley listeners forward to a Handler created here on the UI thread,
	 * sending message 1 for success and 0 for failure.
	 */
	private void save() {
		EditText name = (EditText) view.findViewById(R.id.name);
		TextView begin = (TextView) view.findViewById(R.id.beginDt);
		TextView finish = (TextView) view.findViewById(R.id.finishDt);


		if (!(name.getText().toString().equals(""))
				&& !(begin.getText().toString()
						.equals(getString(R.string.not_defined)))
				&& !(finish.getText().toString()
						.equals(getString(R.string.not_defined)))) {

			String culture;

			// Culture sent with the request: pt-PT for any Portuguese default locale, en-GB for
			// every other.
			if (Locale.getDefault().getLanguage().equalsIgnoreCase("pt"))
				culture = "pt-PT";
			else
				culture = "en-GB";

			@SuppressLint("HandlerLeak")
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 0) {
						Toast.makeText(context, context.getString(R.string.error),
								Toast.LENGTH_SHORT).show();

					} else if (msg.what == 1) {
						// Records a successful creation as a Project/New analytics event.
						AP4Mobile.tracker.send(new HitBuilders.EventBuilder()
								.setCategory("Project").setAction("New")
								.build());

						// Increments the cached user's projects-in-use count locally. This runs
						// before the isAdded check, so it happens even after the form has closed.
						User u = AP4Mobile.getInstance().getUserInfo();
						u.setProjectsInUse(u.getProjectsInUse() + 1);
						AP4Mobile.getInstance().setUserInfo(u);
						// Once the form was closed, it can no longer reach the list.
						if (!isAdded()) return;
						MainDashBoardActivity b = (MainDashBoardActivity) FragmentCreateProject.this
								.getActivity();
						// Reloads the project list in the centre pane so the new project appears.
						ListProjects x = (ListProjects) getFragmentManager()
								.findFragmentById(R.id.frag_center);
						x.initializeProjects();

					}
				}
			};

			JSONObject obj = new JSONObject();
			try {

				// The dates are sent exactly as displayed, as dd/MM/yyyy text.
				obj.put("projectName", name.getText().toString());
				obj.put("beginDate", begin.getText().toString());
				obj.put("finishDate", finish.getText().toString());

				Project.addProject(getActivity(), culture, obj,
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								handler.sendEmptyMessage(1);
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								handler.sendEmptyMessage(0);
							}
						});

			} catch (JSONException e1) {
			}
		} else
			Toast.makeText(context, getString(R.string.task_msg_fill_all_fields),
					Toast.LENGTH_SHORT).show();
	}

	/**
	 * Restores the ListProjects options hidden in onCreateOptionsMenu, using the same exact-class
	 * check.
	 */
	@Override
	public void onDestroy() {

		super.onDestroy();
		Fragment lf = getFragmentManager()
				.findFragmentById(R.id.frag_center);
		if (lf != null) {
			if (lf.getClass().equals(ListProjects.class)) {
				ListProjects lp = (ListProjects) getActivity()
						.getSupportFragmentManager().findFragmentById(
								R.id.frag_center);
				lp.addMenuOptions();
			}
		}
	}

}
