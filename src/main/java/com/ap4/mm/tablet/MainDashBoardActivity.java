package com.ap4.mm.tablet;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ap4.mm.AP4Mobile;
import com.ap4.mm.ProgressActivity;
import com.ap4.mm.R;
import com.ap4.mm.Settings;
import com.ap4.mm.elergone.FormTableColumn;
import com.ap4.mm.elergone.FormTableRow;
import com.ap4.mm.elergone.MaintenanceFormTablesResponses;
import com.ap4.mm.model.User;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Tablet home: the project list in the center pane and forms such as a new project or the account
 * in the right pane. With maintenance access its menu also puts the maintenance reports or the
 * equipment records in the center pane; a report or record opens in the right pane and its tables
 * in the second right pane, whose Save and Cancel are then the only ones. Back closes the last
 * pane opened. Opened with "openProgress", it also
 * shows the progress screen on top.
 */
public class MainDashBoardActivity extends AppCompatActivity implements ListProjects.OnArticleSelectedListener,
		ListMaintenanceReport.OnArticleSelectedListener, FragmentMaintenanceReport.OnArticleSelectedListener,
		FragmentEquipmentRecord.OnArticleSelectedListener, FragmentCreateEquipmentRecord.OnArticleSelectedListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tablet_dashboard);
		setTitle(getString(R.string.project));

		// ListProjects is retained, so after a configuration change the existing one stays.
		if (savedInstanceState == null) {
			ListProjects listProjects = new ListProjects();
			getSupportFragmentManager().beginTransaction().add(R.id.frag_center, listProjects).commitNow();
			listProjects.initializeProjects();
		}
		// The right panes show while they hold a form.
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				findViewById(R.id.frag_right).setVisibility(pane(R.id.frag_right) != null ? View.VISIBLE : View.GONE);
				findViewById(R.id.frag_right2).setVisibility(pane(R.id.frag_right2) != null ? View.VISIBLE : View.GONE);
				// While a table is open, Save and Cancel are the table's, not its form's.
				if (pane(R.id.frag_right) != null)
					pane(R.id.frag_right).setMenuVisibility(pane(R.id.frag_right2) == null);
			}
		});
		if (savedInstanceState == null && getIntent().getBooleanExtra("openProgress", false))
			startActivity(new Intent(this, ProgressActivity.class));
	}

	private Fragment pane(int id) {
		return getSupportFragmentManager().findFragmentById(id);
	}

	/**
	 * Puts a fragment in a pane; Back takes it away again.
	 */
	void open(int pane, Fragment fragment) {
		findViewById(pane).setVisibility(View.VISIBLE);
		getSupportFragmentManager().beginTransaction().replace(pane, fragment).addToBackStack(null).commit();
	}

	/**
	 * Closes the last pane opened. The forms close themselves this way and then still reach the
	 * center pane, so the pane goes once they have returned.
	 */
	@Override
	public void onBackPressed() {
		if (getSupportFragmentManager().getBackStackEntryCount() > 0)
			getSupportFragmentManager().popBackStack();
		else
			super.onBackPressed();
	}

	/**
	 * ListProjects has already made the chosen project the current one.
	 */
	@Override
	public void onArticleSelected(int colorDate) {
		Intent myIntent = new Intent(this, ProjectDashBoard.class);
		myIntent.putExtra("colorDate", colorDate);
		startActivity(myIntent);
	}

	/**
	 * A work order of ListMaintenanceReport, its row's values in order.
	 */
	@Override
	public void onMaintenanceReportSelected(String reportId, String templateId, String date, String workOrder, String project,
			String contactPerson, String contactNumber, String workOrderCategory, String address) {
		open(R.id.frag_right, FragmentMaintenanceReport.newInstance(reportId, templateId, date, workOrder, project,
				contactPerson, contactNumber, workOrderCategory, address));
	}

	/**
	 * A table of the report or equipment record in the right pane.
	 */
	@Override
	public void openTable(int tabID, int tabType, ArrayList<FormTableRow> rows, ArrayList<FormTableColumn> columns,
			MaintenanceFormTablesResponses res) {
		open(R.id.frag_right2, FragmentTable.newInstance(tabID, tabType, rows, columns, res));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.options2, menu);
		menu.findItem(R.id.option_project).setVisible(true);
		menu.findItem(R.id.option_account).setVisible(true);
		menu.findItem(R.id.option_settings).setVisible(true);
		menu.findItem(R.id.option_logout).setVisible(true);
		// As on the phone, the maintenance entries show only with access to maintenance.
		menu.findItem(R.id.option_maintenace_report).setVisible(AP4Mobile.getInstance().getAccess());
		menu.findItem(R.id.option_equipment_record).setVisible(AP4Mobile.getInstance().getAccess());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.option_project) {
			// Over the equipment records, this is their "new" action.
			if (pane(R.id.frag_center) instanceof ListEquipmentRecord)
				open(R.id.frag_right, new FragmentCreateEquipmentRecord());
			else
				open(R.id.frag_right, new FragmentCreateProject());
		} else if (item.getItemId() == R.id.option_account) {
			open(R.id.frag_right, new FragmentAccountSettings());
		} else if (item.getItemId() == R.id.option_maintenace_report) {
			open(R.id.frag_center, new ListMaintenanceReport());
		} else if (item.getItemId() == R.id.option_equipment_record) {
			open(R.id.frag_center, new ListEquipmentRecord());
		} else if (item.getItemId() == R.id.option_settings) {
			startActivity(new Intent(getApplicationContext(), Settings.class));
		} else if (item.getItemId() == R.id.option_logout) {
			// As on the phone: the device forgets the user once the server has signed out.
			User.logout(this, null, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					AP4Mobile.getInstance().logout(getApplicationContext());
					finish();
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					AP4Mobile.getInstance().showMessageError(MainDashBoardActivity.this, error.networkResponse != null ? error.networkResponse.statusCode : 0);
				}
			});
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
