/*
 * Lets the user enter a project name with start and finish dates, and submits them as a new
 * project. onCreate fills both date labels with today's date in dd/MM/yyyy. Each date then opens a
 * picker whose result comes back through updateDateStart or updateFinishDate, which rewrite the
 * label in the same format. The labels are the only date state kept, so every method parses them
 * back from text. The save menu item runs save, which sends the values through Project.addProject;
 * on success it raises the user's project count and finishes with RESULT_OK.
 */
package com.ap4.mm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ap4.mm.model.Project;
import com.ap4.mm.model.User;
import com.ap4.mm.utils.DateDialogFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entidade responsavel por criar um projeto
 *
 */
public class CreateProjectActivity extends AppCompatActivity {

	/**
	 * Loading indicator created anew on each save call and dismissed by its callbacks; it is null
	 * until save runs, and onDestroy passes it to cancelDialog either way.
	 */
	private LoadingDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_project);

		getSupportActionBar().setTitle(getString(R.string.add_project));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		Button changeFinDate = (Button) this.findViewById(R.id.btnfinishDt);
		Button changeBegDate = (Button) this.findViewById(R.id.btnstartDt);
		RelativeLayout rlFn = (RelativeLayout) this.findViewById(R.id.fnDate);
		RelativeLayout rlSt = (RelativeLayout) this.findViewById(R.id.stDate);
		((TextView) this.findViewById(R.id.beginDt)).setText(new SimpleDateFormat("dd/MM/yyyy").format(new Date()));
		((TextView) this.findViewById(R.id.finishDt)).setText(new SimpleDateFormat("dd/MM/yyyy").format(new Date()));

		// Each date has two tap targets, its button and its enclosing row, and both open the same
		// picker.
		changeFinDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setFinishDate();
			}
		});
		rlFn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setFinishDate();
			}
		});

		changeBegDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setStartDate();
			}
		});
		rlSt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setStartDate();
			}
		});
	}

	/**
	 * Funcao que apresenta o {@link DateDialogFragment} do botao que inicia a data
	 */
	public void setStartDate() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Calendar date = Calendar.getInstance();
		// The fragment is built from a Calendar for the current moment, while the label's own day,
		// month and year are passed separately as the arguments dia, mes and ano.
		final DateDialogFragment dateFrag = DateDialogFragment.newInstance(this, R.string.set_date, date);
		dateFrag.setDateDialogFragmentListener(new DateDialogFragment.DateDialogFragmentListener() {
			public void dateDialogFragmentDateSet(Calendar date) {
				updateDateStart(date);
			}
		});

		// The label must hold dd/MM/yyyy text, as onCreate and updateDateStart write it, or the
		// array is short or parseInt throws NumberFormatException; 05/03/yyyy gives dia 5 and mes
		// 3, so the month is passed 1-based.
		final String[] array = ((TextView) findViewById(R.id.beginDt)).getText().toString().split("\\/");
		Bundle args = new Bundle();
		args.putInt("dia", Integer.parseInt(array[0]));
		args.putInt("mes", Integer.parseInt(array[1]));
		args.putInt("ano", Integer.parseInt(array[2]));
		dateFrag.setArguments(args);

		dateFrag.show(ft, "dialog");
	}

	/**
	 * Atualiza a data de inicio e, caso seja necessario, a data de fim
	 * 
	 * @param date
	 *            Data de inicio a ser colocada
	 */
	public void updateDateStart(Calendar date) {

		int monthOfYear = date.get(Calendar.MONTH);
		int dayOfMonth = date.get(Calendar.DAY_OF_MONTH);
		int year = date.get(Calendar.YEAR);
		String resMonth, resDay, startDateStr;

		// Calendar.MONTH counts from 0, so it is raised by one for display; day 5 with MONTH 2
		// gives the label 05/03 followed by the year.
		monthOfYear += 1;

		// Single-digit values get a leading zero so the text keeps the dd/MM/yyyy shape the other
		// methods parse.
		resMonth = monthOfYear < 10 ? "0" + monthOfYear : "" + monthOfYear;
		resDay = dayOfMonth < 10 ? "0" + dayOfMonth : "" + dayOfMonth;

		startDateStr = resDay + "/" + resMonth + "/" + year;

		((TextView) this.findViewById(R.id.beginDt)).setText(startDateStr);

		SimpleDateFormat spf = new SimpleDateFormat("dd/MM/yyyy");
		// If the finish label does not parse, endDate keeps the current moment and the comparison
		// below is made against that.
		Date endDate = new Date();
		
		
		try {
			endDate = spf.parse(((TextView) this.findViewById(R.id.finishDt)).getText().toString());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// Date(int, int, int) espera o ano menos 1900 e o mes a comecar em 0
		Date startDate = new Date(year - 1900, monthOfYear - 1, dayOfMonth);
		// Both dates sit at local midnight, so a start equal to the finish is not after it and
		// leaves the finish alone; only a later start moves the finish to the same day.
		if(startDate.after(endDate)){
			((TextView) this.findViewById(R.id.finishDt)).setText(startDateStr);
		}
	}

	/**
	 * Funcao que apresenta o {@link DateDialogFragment} do botao que acaba a data
	 */
	public void setFinishDate() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Calendar date = Calendar.getInstance();
		final DateDialogFragment dateFrag = DateDialogFragment.newInstance(this, R.string.set_date, date);
		dateFrag.setDateDialogFragmentListener(new DateDialogFragment.DateDialogFragmentListener() {
			@Override
			public void dateDialogFragmentDateSet(Calendar date) {
				updateFinishDate(date);
			}
		});

		Bundle args = new Bundle();
		String st = ((TextView) this.findViewById(R.id.beginDt)).getText().toString();
		SimpleDateFormat spf = new SimpleDateFormat("dd/MM/yyyy");
		// The start date is passed as minimumDate in milliseconds at local midnight; if the start
		// label does not parse, the key is left out.
		try {
			java.util.Date date1 = spf.parse(st);

			args.putLong("minimumDate", date1.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}

		final String[] array = ((TextView) findViewById(R.id.finishDt)).getText().toString().split("\\/");
		args.putInt("dia", Integer.parseInt(array[0]));
		args.putInt("mes", Integer.parseInt(array[1]));
		args.putInt("ano", Integer.parseInt(array[2]));
		dateFrag.setArguments(args);

		dateFrag.show(ft, "dialog");
	}

	/**
	 * Atualiza a data de fim
	 * 
	 * @param date
	 *            Data de fim a ser colocada
	 */
	public void updateFinishDate(Calendar date) {

		// Formats the picked date exactly as updateDateStart does but does not compare it with the
		// start date.
		int monthOfYear = date.get(Calendar.MONTH);
		int dayOfMonth = date.get(Calendar.DAY_OF_MONTH);
		int year = date.get(Calendar.YEAR);
		String resMonth, resDay, endDateStr;

		monthOfYear += 1;

		resMonth = monthOfYear < 10 ? "0" + monthOfYear : "" + monthOfYear;
		resDay = dayOfMonth < 10 ? "0" + dayOfMonth : "" + dayOfMonth;

		endDateStr = resDay + "/" + resMonth + "/" + year;

		((TextView) this.findViewById(R.id.finishDt)).setText(endDateStr);
	}

	/**
	 * Funcao que envia os dados do projeto a ser criado
	 */
	public void save() {
		// The dialog is shown before validation; the empty-field branch and both network callbacks
		// dismiss it.
		dialog = new LoadingDialog(this);
		LoadingDialog.showDialog(dialog);

		EditText projName = (EditText) this.findViewById(R.id.name);
		TextView beginDt = (TextView) this.findViewById(R.id.beginDt);
		TextView finishDt = (TextView) this.findViewById(R.id.finishDt);
		// A name of only spaces counts as filled; a date counts as missing only when its label
		// reads exactly the not_defined string.
		if (projName.getText().toString().equals("") || beginDt.getText().toString().equals(getString(R.string.not_defined)) || finishDt.getText().toString().equals(getString(R.string.not_defined))) {

			Toast.makeText(getApplicationContext(), getString(R.string.task_msg_fill_all_fields), Toast.LENGTH_SHORT).show();
			LoadingDialog.dismissDialog(dialog);

		} else {
			// Any default locale with language pt, Brazilian included, selects pt-PT; every other
			// language selects en-GB.
			String culture;
			if (Locale.getDefault().getLanguage().equalsIgnoreCase("pt"))
				culture = "pt-PT";
			else
				culture = "en-GB";

			JSONObject obj = new JSONObject();
			try {

				// Dates go out as the label text in dd/MM/yyyy, not as timestamps.
				obj.put("projectName", projName.getText().toString());
				obj.put("beginDate", beginDt.getText().toString());
				obj.put("finishDate", finishDt.getText().toString());

				Project.addProject(CreateProjectActivity.this, culture, obj, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						LoadingDialog.dismissDialog(dialog);

						/*
						 * Atualiza o numero de projetos em uso e fecha a atividade
						 */
						User u = AP4Mobile.getInstance().getUserInfo();
						// The shared AP4Mobile user info is read, its count raised by one and
						// stored back.
						u.setProjectsInUse(u.getProjectsInUse() + 1);
						AP4Mobile.getInstance().setUserInfo(u);

						setResult(RESULT_OK, new Intent());
						finish();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On failure the dialog is only dismissed; the activity stays open with
						// the entered values and shows no message.
						LoadingDialog.dismissDialog(dialog);
					}
				});
			} catch (JSONException e) {
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.options_create_project, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for the two handled items; home finishes without saving, and other items go
		// to the superclass.
		boolean result = true;
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getItemId() == R.id.option_save) {
			save();
		} else
			result = super.onOptionsItemSelected(item);

		return result;

	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		LoadingDialog.cancelDialog(dialog);
	}
}
