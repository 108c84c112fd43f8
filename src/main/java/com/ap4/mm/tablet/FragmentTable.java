/*
 * Builds an editable grid for one form table and hands the answers to the fragment in the right
 * pane. onCreate restores the fields from saved state, fetches the brand list on a worker thread
 * and waits for it. Only if that list arrived does it build the view, with fillGUI when tabType is
 * 0 and fillGUI2 otherwise; onCreateView then returns that view. In fillGUI2, choosing a brand
 * starts a second fetch for that brand's models, which fills the model spinner in the same column.
 * Saving reads each cell back by its view id into a matrix whose row 0 holds column ids and column
 * 0 holds row ids, the same layout that earlier answers in res use to pre-fill the cells.
 */
package com.ap4.mm.tablet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ap4.dal.DAL;
import com.ap4.mm.AP4Mobile;
import com.ap4.mm.R;
import com.ap4.mm.elergone.AdapterSpinner;
import com.ap4.mm.elergone.FormTableColumn;
import com.ap4.mm.elergone.FormTableRow;
import com.ap4.mm.elergone.MaintenanceFormTablesResponses;

import java.util.ArrayList;

/**
 * Edits one form table. The first table row holds the column labels after a blank corner cell, and
 * each later row starts with its row label. With tabType 0 every cell is an EditText. Otherwise
 * the first two data rows are brand and model spinners. Cell ids join row, "0" and column as
 * digits: row 1, column 3 gives "103", that is 103. With spinners a cell's id is row * 100 +
 * column, the same for columns 0 to 9.
 */
public class FragmentTable extends Fragment {

	/**
	 * Root of the table, built in onCreate rather than onCreateView; it stays null when the brand
	 * fetch fails.
	 */
	View view;

	/**
	 * Each entry's element 0 is the brand id, which is matched against saved answers and sent in
	 * the model request.
	 */
	ArrayList<ArrayList<String>> brands = new ArrayList<ArrayList<String>>();
	/**
	 * The most recent model list fetched for any brand spinner, shared by all columns and replaced
	 * on each reply.
	 */
	ArrayList<ArrayList<String>> models = new ArrayList<ArrayList<String>>();

	/**
	 * False when res has no answers, so every cell starts empty and no answer row is read.
	 */
	boolean existResponses = true;

	Context context;
	String tableName = "";

	ArrayList<FormTableRow> rows;
	ArrayList<FormTableColumn> columns;
	int tabID;
	int tabType;
	/**
	 * Holds the template table id copied into saved results and any earlier answers, indexed [row
	 * + 1][column + 1].
	 */
	MaintenanceFormTablesResponses res;

	Button btn;

	/** The system recreates the fragment through this constructor; onCreate restores its fields. */
	public FragmentTable() {
	}

	/**
	 * Stores the arguments as given; they survive recreation only through onSaveInstanceState, not
	 * through a fragment arguments bundle.
	 */
	public FragmentTable(int tabID, int tabType,
			ArrayList<FormTableRow> rows, ArrayList<FormTableColumn> columns,
			MaintenanceFormTablesResponses res) {
		this.rows = rows;
		this.columns = columns;
		this.tabID = tabID;
		this.tabType = tabType;
		this.res = res;
	}

	public static Fragment newInstance(int tabID, int tabType,
			ArrayList<FormTableRow> rows, ArrayList<FormTableColumn> columns,
			MaintenanceFormTablesResponses res) {
		FragmentTable f = new FragmentTable(tabID, tabType, rows, columns, res);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The keys match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			tabID = savedInstanceState.getInt("tabID");
			tabType = savedInstanceState.getInt("tabType");
			rows = (ArrayList<FormTableRow>) savedInstanceState.getSerializable("rows");
			columns = (ArrayList<FormTableColumn>) savedInstanceState.getSerializable("columns");
			res = (MaintenanceFormTablesResponses) savedInstanceState.getSerializable("res");
		}
		// With the instance retained, onCreate does not run again on a configuration change, so
		// the view built below is not rebuilt.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		context = this.getActivity().getApplicationContext();

		// res must not be null here; a null or zero-length answer array both count as no answers.
		if (res.getResponses() != null) {
			if (res.responses.length == 0) {
				existResponses = false;
			}
		} else {
			existResponses = false;
		}

		Thread checkUpdate = new Thread() {
			public void run() {
				brands = DAL
						.makeDoGetArrayOfArray(
								context,
								"maintenance/equipments/getbrands/"
										+ AP4Mobile.getInstance().getUserInfo()
												.getToken());
			}
		};
		checkUpdate.start();

		try {
			// The main thread blocks until the brand fetch returns, so the table is built before
			// onCreateView asks for it.
			checkUpdate.join();
			// On a failed fetch no view is built: onCreateView returns null and the save option
			// stays hidden.
			if (brands != null) {
				if (tabType == 0) {
					fillGUI();
				} else {
					fillGUI2();
				}

			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys read back in onCreate when the fragment is recreated.
		outState.putInt("tabID", tabID);
		outState.putInt("tabType", tabType);
		outState.putSerializable("rows", rows);
		outState.putSerializable("columns", columns);
		outState.putSerializable("res", res);
	}

	private void fillGUI() {
		// The table sits inside a horizontal scroller inside a vertical one, so wide and tall
		// tables both scroll.
		ScrollView sv = new ScrollView(context);
		TableLayout Table = new TableLayout(context);
		HorizontalScrollView hsv = new HorizontalScrollView(context);
		hsv.setScrollBarStyle(HorizontalScrollView.SCROLLBARS_INSIDE_INSET);
		String[][] response = null;
		if (existResponses) {
			response = res.getResponses();
		}

		// Header row: a blank corner cell above the row labels, then one label per column.
		TableRow tbrow = new TableRow(context);
		TextView tv = new TextView(context);
		tv.setText("  ");
		tbrow.addView(tv);
		for (int i = 0; i < columns.size(); i++) {
			TextView t1v = new TextView(context);
			String s = columns.get(i).getColumnLabel().toString();
			t1v.setWidth(200);
			t1v.setHeight(100);
			t1v.setTextColor(getResources().getColor(android.R.color.black));
			t1v.setGravity(Gravity.CENTER);
			t1v.setSingleLine(true);
			t1v.setText(s);
			tbrow.addView(t1v);
		}
		Table.addView(tbrow);

		for (int i = 0; i < rows.size(); i++) {

			TableRow tbrow2 = new TableRow(context);
			TextView t = new TextView(context);
			t.setWidth(150);
			t.setHeight(80);
			t.setPadding(5, 0, 0, 0);
			t.setTextColor(getResources().getColor(android.R.color.black));
			t.setGravity(Gravity.CENTER_VERTICAL);
			String s = rows.get(i).getRowLabel().toString();
			t.setText(s);
			tbrow2.addView(t);
			for (int j = 0; j < columns.size(); j++) {
				String val = "";
				EditText tv1 = new EditText(context);
				if (existResponses) {
					// Offset by one because row 0 and column 0 of the answer matrix hold ids; this
					// needs the saved matrix to have at least rows + 1 rows and columns + 1
					// columns.
					val = response[i + 1][j + 1];
				}
				// Each cell's hint is its row label.
				tv1.setHint(s);
				tv1.setText(val);
				// Must match the id rebuilt in getDataFromTable, which finds each EditText by it.
				int id = Integer.parseInt(i + "0" + j);
				tv1.setId(id);
				tv1.setWidth(250);
				tv1.setHeight(80);
				tv1.setTextColor(getResources().getColor(android.R.color.black));
				tv1.setSingleLine(true);
				tbrow2.addView(tv1);
			}
			Table.addView(tbrow2);
		}

		hsv.addView(Table);
		sv.addView(hsv);
		view = sv;
	}

	@SuppressLint("ResourceAsColor")
	private void fillGUI2() {
		ScrollView sv = new ScrollView(context);
		TableLayout Table = new TableLayout(context);
		HorizontalScrollView hsv = new HorizontalScrollView(context);
		hsv.setScrollBarStyle(HorizontalScrollView.SCROLLBARS_INSIDE_INSET);
		String[][] response = null;
		if (existResponses) {
			response = res.getResponses();
		}

		TableRow tbrow = new TableRow(context);
		TextView tv = new TextView(context);
		tv.setText("  ");
		tbrow.addView(tv);
		for (int i = 0; i < columns.size(); i++) {
			TextView t1v = new TextView(context);
			String s = columns.get(i).getColumnLabel().toString();
			t1v.setGravity(Gravity.CENTER);
			t1v.setSingleLine(true);
			t1v.setText(s);
			t1v.setTextColor(getResources().getColor(android.R.color.black));
			tbrow.addView(t1v);
		}

		Table.addView(tbrow);

		for (int i = 0; i < rows.size(); i++) {

			TableRow tbrow2 = new TableRow(context);
			TextView t = new TextView(context);
			t.setWidth(150);
			t.setHeight(80);
			t.setPadding(5, 0, 0, 0);
			t.setTextColor(getResources().getColor(android.R.color.black));
			t.setGravity(Gravity.CENTER_VERTICAL);
			String s = rows.get(i).getRowLabel().toString();
			t.setText(s);
			tbrow2.addView(t);

			for (int j = 0; j < columns.size(); j++) {

				// The first two data rows are spinners: row 0 brands, row 1 models; every later
				// row is text.
				if (i == 0 || i == 1) {
					Spinner sp = new Spinner(context);

					int id = i * 100 + j;
					sp.setId(id);

					// Only the brand spinner gets a list here; the model spinner below stays empty
					// until a brand selection fetches its models.
					if (i == 0) {
						sp.setFocusable(false);
						sp.setAdapter(new AdapterSpinner(context,
								R.layout.spinner_dropdown_item, brands, true));
						sp.setPadding(0, 0 - 10, 0, 0 - 10);
						// Column j's saved brand is at answer row 1, column j + 1; with no match
						// or no answers index 1 is chosen.
						int selected = getSpinner(j + 1);
						sp.setSelection(selected);
					}
					// The same listener is set on both spinner rows, but only brand spinners (ids
					// below 100) act; model selections do nothing.
					sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(final AdapterView<?> parent,
								View view, final int position, long row) {
							int id = parent.getId();

							// brand spinners (first row) load the models of the row below
							if (id < 100) {
								// The model spinner under column j has id 100 + j, the brand id
								// + 100.
								final Spinner up = (Spinner) getView()
										.findViewById(id + 100);

								// Element 0 of the chosen brand row is its id, which is sent in
								// the model request.
								final String brandID = brands.get(position)
										.get(0).toString();

								// The models are set and shown on the main thread, which does
								// not wait for the fetch.
								Thread checkUpdate = new Thread() {
									public void run() {
										final ArrayList<ArrayList<String>> result = DAL
												.makeDoGetArrayOfArray(
														context,
														"maintenance/equipments/getequipments/"
																+ brandID
																+ "/"
																+ AP4Mobile
																		.getInstance()
																		.getUserInfo()
																		.getToken());

								up.post(new Runnable() {
								public void run() {
									// A reply for a brand that is no longer chosen is dropped.
									if (parent.getSelectedItemPosition() != position) return;
									models = result;
									if (models != null) {
										if (models.isEmpty()) {

											// An empty reply gets a single placeholder entry so
											// the model spinner still has an item.
											ArrayList<String> newModel = new ArrayList<String>();
											newModel.add("00000000-0000-0000-0000-000000000000");
											newModel.add("");
											newModel.add("equipment");
											models.add(newModel);
											up.setAdapter(new AdapterSpinner(
													context,
													R.layout.spinner_dropdown_item,
													models, true));
										} else {
											up.setAdapter(new AdapterSpinner(
													context,
													R.layout.spinner_dropdown_item,
													models, true));

											// A brand spinner's id equals its column index, so %
											// 100 recovers the column.
											int selected = id % 100;
											// Column c's saved model is at answer row 2, column c
											// + 1; the brand at id 3 looks up column 4.
											int selected2 = getSpinner2(selected + 1);
											up.setSelection(selected2);

										}

									}
								}
								});
									}
								};
								checkUpdate.start();
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
						}

					});

					tbrow2.addView(sp);

				} else {
					// Rows after the two spinner rows are text cells as in fillGUI, with ids from
					// row * 100 + column.
					String val = "";
					EditText tv1 = new EditText(context);
					if (existResponses) {
						val = response[i + 1][j + 1];
					}
					tv1.setHint(s);
					tv1.setText(val);
					int id = i * 100 + j;
					tv1.setId(id);
					tv1.setTextColor(getResources().getColor(
							android.R.color.black));
					tbrow2.addView(tv1);
				}

			}
			Table.addView(tbrow2);
		}

		hsv.addView(Table);
		sv.addView(hsv);
		view = sv;
	}

	/**
	 * Returns the index in brands whose id equals the saved answer at row 1, column resPos, or 1
	 * when there is no match or no answers. For resPos 3 it compares response[1][3], the brand of
	 * column 2.
	 */
	private int getSpinner(int resPos) {
		if (existResponses) {
			String[][] response = res.getResponses();
			String temp = response[1][resPos];
			for (int j = 0; j < brands.size(); j++) {

				String bra = brands.get(j).get(0).toString();
				if (bra.equals(temp.toString())) {
					return j;
				}
			}
			return 1;
		}
		return 1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Returns the view built in onCreate, or null when the brand fetch failed.
		return view;
	}

	/**
	 * Collects the answers for this tab type and passes them, under tabID, to addTable of the
	 * fragment in the right pane, then goes back. The class must equal one of the three listed
	 * exactly; for any other fragment the answers are dropped and the screen stays.
	 */
	private void save() {
		MaintenanceFormTablesResponses respostas;

		if (tabType == 0) {
			respostas = getDataFromTable();
		} else {
			respostas = getDataFromTable2();
		}

		Fragment frag = getFragmentManager().findFragmentById(R.id.frag_right);
		if (frag.getClass().equals(FragmentMaintenanceReport.class)) {
			FragmentMaintenanceReport file = (FragmentMaintenanceReport) frag;
			file.addTable(tabID, respostas);
			getActivity().onBackPressed();
		} else if (frag.getClass().equals(FragmentEquipmentRecord.class)) {
			FragmentEquipmentRecord file = (FragmentEquipmentRecord) frag;
			file.addTable(tabID, respostas);
			getActivity().onBackPressed();
		} else if (frag.getClass().equals(FragmentCreateEquipmentRecord.class)) {
			FragmentCreateEquipmentRecord file = (FragmentCreateEquipmentRecord) frag;
			file.addTable(tabID, respostas);
			getActivity().onBackPressed();
		}

	}

	/**
	 * Reads every EditText back into a matrix one row and one column larger than the table: with 2
	 * rows and 3 columns it is 3 by 4, row 0 holds the column ids and column 0 the row ids. Cell
	 * [0][0] stays null.
	 */
	private MaintenanceFormTablesResponses getDataFromTable() {
		MaintenanceFormTablesResponses resp = new MaintenanceFormTablesResponses();
		resp.templateTableId = res.getTemplateTableId();
		String[][] response = new String[rows.size() + 1][columns.size() + 1];

		for (int i = 0; i < columns.size(); i++) {
			String s = columns.get(i).getFormTableColumnID().toString();
			response[0][i + 1] = s;
		}
		for (int i = 0; i < rows.size(); i++) {

			response[i + 1][0] = rows.get(i).getFormTableRowID().toString();

			for (int j = 0; j < columns.size(); j++) {

				// Rebuilds the id used in fillGUI; row 1, column 2 gives "102", that is 102.
				String idd = i + "0" + j;
				int id = Integer.parseInt(idd);
				EditText ed = (EditText) view.findViewById(id);
				String s = ed.getText().toString();
				response[i + 1][j + 1] = s;

			}

		}

		resp.responses = response;
		return resp;
	}

	/**
	 * Builds the same matrix as getDataFromTable, but the first two rows come from the spinners.
	 */
	private MaintenanceFormTablesResponses getDataFromTable2() {
		MaintenanceFormTablesResponses resp = new MaintenanceFormTablesResponses();
		resp.templateTableId = res.getTemplateTableId();
		String[][] response = new String[rows.size() + 1][columns.size() + 1];

		for (int i = 0; i < columns.size(); i++) {
			String s = columns.get(i).getFormTableColumnID().toString();
			response[0][i + 1] = s;
		}
		for (int i = 0; i < rows.size(); i++) {

			response[i + 1][0] = rows.get(i).getFormTableRowID().toString();

			for (int j = 0; j < columns.size(); j++) {

				// The id is below 200 only for rows 0 and 1, the spinner rows.
				int id = i * 100 + j;
				// the first two rows hold spinners, the rest edit texts
				if (id < 200) {

					// The stored value is the tag of the selected item view, not its text. A
					// spinner whose list did not load has none.
					Spinner spinner = (Spinner) this.view.findViewById(id);
					View view = spinner.getSelectedView();
					String s = view != null ? view.getTag().toString() : "";
					response[i + 1][j + 1] = s;

				} else {
					EditText ed = (EditText) this.view.findViewById(id);
					String s = ed.getText().toString();
					response[i + 1][j + 1] = s;
				}

			}

		}

		resp.responses = response;
		return resp;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The save and cancel items must exist in R.menu.options2; the project item is given a
		// title but hidden.
		inflater.inflate(R.menu.options2, menu);
		MenuItem option_save = menu.findItem(R.id.option_save);
		MenuItem option_cancel = menu.findItem(R.id.option_cancel);
		// Without brands no table was built, so there is nothing to save.
		option_save.setVisible(view != null);
		option_cancel.setVisible(true);
		MenuItem option_project = menu.findItem(R.id.option_project);
		option_project.setTitle(getResources().getString(
				R.string.new_equipemnt_record));
		option_project.setVisible(false);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		// Save sends the answers and leaves; cancel leaves without sending anything.
		if (item.getItemId() == R.id.option_save) {
			save();
		} else if (item.getItemId() == R.id.option_cancel) {
			getActivity().onBackPressed();
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Like getSpinner but over models and answer row 2; it falls back to index 0 rather than 1.
	 */
	private int getSpinner2(int resPos) {
		if (existResponses) {
			String temp = res.getResponses()[2][resPos];
			for (int j = 0; j < models.size(); j++) {

				String bra = models.get(j).get(0).toString();
				if (bra.equals(temp.toString())) {
					return j;
				}
			}
			return 0;
		}

		return 0;
	}

}
