/*
 * Shows one maintenance report as an editable list and saves it back through the data layer. Once
 * the activity exists, a worker thread fills the header text views through a main-thread handler,
 * downloads the form template and then the saved responses, and the handler turns both into list
 * rows, fields first and tables after. Tapping a table row hands its rows, columns and response
 * grid to the host activity, which returns the edited grid through addTable. Saving reads each
 * field from its row view, checks required ones, merges the values into the response list and
 * posts the whole version as JSON on another thread. Clicks and saving both need template and
 * responses loaded first.
 */
package com.ap4.mm.tablet;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ap4.dal.DAL;
import com.ap4.mm.AP4Mobile;
import com.ap4.mm.LoadingDialog;
import com.ap4.mm.R;
import com.ap4.mm.elergone.AdapterReport;
import com.ap4.mm.elergone.FormField;
import com.ap4.mm.elergone.FormReport;
import com.ap4.mm.elergone.FormTable;
import com.ap4.mm.elergone.FormTableColumn;
import com.ap4.mm.elergone.FormTableRow;
import com.ap4.mm.elergone.MaintenanceFormFieldResponses;
import com.ap4.mm.elergone.MaintenanceFormTablesResponses;
import com.ap4.mm.elergone.MaintenanceFormVersion;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class FragmentMaintenanceReport extends ListFragment {

	Context context;
	/**
	 * Result of the last post: written by the save worker thread and read by the runnable it posts
	 * to the view.
	 */
	boolean flag;
	/**
	 * Set in onAttach from the host activity, which receives table rows to edit.
	 */
	OnArticleSelectedListener mListener;
	private View view;
	/**
	 * Filled by the loader thread; stays null if the download or parse fails, and createTemplate,
	 * onListItemClick, getItem and save all read it.
	 */
	FormReport template = null;
	MaintenanceFormVersion responses = null;
	/**
	 * Compared case-insensitively with workorderCat to choose the header label.
	 */
	String PREVENTIVE = "BC26A1B4-7D2E-4CF8-A12C-8CCB9A6E3B86";
	/**
	 * One map per list row: template fields first, in template order, then tables, so index i is
	 * field i of the template for every i below the field count.
	 */
	private ArrayList<HashMap<String, String>> array_type;
	private AdapterReport listAdapter = null;

	String reportID;
	String templateID;
	String date;
	String workorder;
	String project;
	String contactPerson;
	String contactNumber;
	String workorderCat;
	String address;

	/**
	 * Header values and ids are held in fields, not in an arguments bundle, so onSaveInstanceState
	 * and onCreate copy them across recreation.
	 */
	public FragmentMaintenanceReport(String reportID, String templateID,
			String date, String workorder, String project,
			String contactPerson, String contactNumber, String workorderCat,
			String address) {
		this.reportID = reportID;
		this.templateID = templateID;
		this.date = date;
		this.workorder = workorder;
		this.project = project;
		this.contactPerson = contactPerson;
		this.contactNumber = contactNumber;
		this.workorderCat = workorderCat;
		this.address = address;
	}

	/** The system recreates the fragment through this constructor; onCreate restores its fields. */
	public FragmentMaintenanceReport() {
	}

	public static Fragment newInstance(String reportID, String templateID, String date, String workorder, String project, String contactPerson,
			   String contactNumber, String workorderCat, String address) {
		return new FragmentMaintenanceReport(reportID, templateID, date, workorder, project, contactPerson, contactNumber, workorderCat, address);
	}

	/**
	 * tabID indexes the template's table list; tabType is 0 for one table type id and 1 for any
	 * other.
	 */
	public interface OnArticleSelectedListener {
		public void openTable(int tabID, int tabType,
				ArrayList<FormTableRow> rows, ArrayList<FormTableColumn> colum,
				MaintenanceFormTablesResponses res);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnArticleSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnArticleSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a recreated fragment has a bundle; a new one keeps the constructor's values.
		if (savedInstanceState != null) {
			reportID = savedInstanceState.getString("reportID");
			templateID = savedInstanceState.getString("templateID");
			date = savedInstanceState.getString("date");
			workorder = savedInstanceState.getString("workorder");
			project = savedInstanceState.getString("project");
			contactPerson = savedInstanceState.getString("contactPerson");
			contactNumber = savedInstanceState.getString("contactNumber");
			workorderCat = savedInstanceState.getString("workorderCat");
			address = savedInstanceState.getString("address");
		}
		setHasOptionsMenu(true);
		// Retaining the instance keeps the downloaded template and responses across configuration
		// changes, so they are not fetched again.
		setRetainInstance(true);
		// The application context outlives the activity and is used for toasts, the adapter and
		// every data layer call.
		context = getActivity().getApplicationContext();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("reportID", reportID);
		outState.putString("templateID", templateID);
		outState.putString("date", date);
		outState.putString("workorder", workorder);
		outState.putString("project", project);
		outState.putString("contactPerson", contactPerson);
		outState.putString("contactNumber", contactNumber);
		outState.putString("workorderCat", workorderCat);
		outState.putString("address", address);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.maintenance_report, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Built on the main thread here, so messages run on the UI thread: what 0 shows an error
		// toast, what 1 builds the list rows.
		final Handler myHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					Toast.makeText(context, getString(R.string.error),
							Toast.LENGTH_SHORT).show();
				} else if (msg.what == 1) {
					createTemplate(template);
				}
			}
		};

		Thread checkUpdate = new Thread() {
			public void run() {

				// Views may only be touched on the UI thread, so the header is filled through the
				// handler while the downloads go on.
				myHandler.post(new Runnable() {
					public void run() {
						TextView type = (TextView) view.findViewById(
								R.id.type);
						TextView projeto = (TextView) view.findViewById(
								R.id.textView2);
						TextView morada = (TextView) view.findViewById(
								R.id.textView3);
						TextView pessoaContacto = (TextView) view.findViewById(
								R.id.textView4);
						TextView contacto = (TextView) view.findViewById(
								R.id.textView5);
						TextView data = (TextView) view.findViewById(
								R.id.editText1);
						
						
						// workorderCat must not be null here, or the posted runnable throws.
						if (workorderCat.equalsIgnoreCase(PREVENTIVE))
							type.setText("Preventiva");
						else
							type.setText("Correctiva");
						
						projeto.setText(project);
						morada.setText(address);
						pessoaContacto.setText(contactPerson);
						contacto.setText(contactNumber);
						data.setText(date);
					}
				});

				BufferedReader in = null;

				in = (BufferedReader) DAL
						.getObject(
								context,
								"maintenance/template/"
										+ templateID
										+ "/"
										+ AP4Mobile.getInstance().getUserInfo()
												.getToken());

				Gson gson = new Gson();
				try {
					// A failed download gives no reader, which leaves template null.
					String line = in != null ? in.readLine() : null;
					if (in != null) in.close();
					// Gson returns null for a null string, so a missing line leaves template null
					// as well.
					template = gson.fromJson(line, FormReport.class);
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Responses are only requested once a template was parsed; either failure ends in
				// message 0.
				if (template != null) {

					in = (BufferedReader) DAL
							.getObject(
									context,
									"maintenance/equiprecord/responses/"
											+ reportID
											+ "/"
											+ AP4Mobile.getInstance()
													.getUserInfo().getToken());

					try {
						String line = in != null ? in.readLine() : null;
						if (in != null) in.close();
						responses = gson.fromJson(line,
								MaintenanceFormVersion.class);
					} catch (IOException e) {
						e.printStackTrace();
					}

					if (responses != null) {
						myHandler.sendEmptyMessage(1);
					} else {
						myHandler.sendEmptyMessage(0);
					}

				} else {
					myHandler.sendEmptyMessage(0);
				}
			}

		};
		// The downloads run in the background; the handler fills the list once they finish.
		checkUpdate.start();
	}

	/**
	 * Runs only on message 1, when both downloads succeeded; getItem needs responses to be set.
	 */
	private void createTemplate(FormReport template) {

		array_type = new ArrayList<HashMap<String, String>>();

		if (template != null) {

			List<FormField> items = template.getFields();

			for (int i = 0; i < items.size(); i++) {

				HashMap<String, String> map = new HashMap<String, String>();

				map.put("fieldID", items.get(i).getFormFieldID().toString());
				map.put("type", items.get(i).getFormFieldTypeID().toString());
				map.put("desc", items.get(i).getFormFieldLabel());
				// Holds the saved response for this field, or an empty string when none matches.
				map.put("text", getItem(items.get(i).getFormFieldID().toString()));
				
				// The required key is only added when true, so a missing key means not required.
				if (items.get(i).isRequired() == true) {
					map.put("required", "true");
				}
				array_type.add(map);
				
			}

			// The tables follow the fields, each with its place among the template's tables.
			List<FormTable> tables = template.getTables();
			for (int i = 0; tables != null && i < tables.size(); i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("fieldID", tables.get(i).getFormTableID().toString());
				map.put("type", tables.get(i).getFormTableTypeID().toString());
				map.put("desc", tables.get(i).getFormTableLabel());
				// Position of the table within the template's table list.
				map.put("tableNumber", i + "");
				array_type.add(map);
			}

			listAdapter = new AdapterReport(context, array_type);
			setListAdapter(listAdapter);
		}

		else {
			// With no template, an empty adapter replaces the list after the toast.
			Toast.makeText(context, getString(R.string.project_empty),
					Toast.LENGTH_SHORT).show();
			listAdapter = new AdapterReport(context,
					new ArrayList<HashMap<String, String>>());
			setListAdapter(listAdapter);
		}
	}

	/**
	 * The row view's id is used as the index into the template's tables, while its tag is matched
	 * against each response table's template table id to find the grid to edit. Example: a tag
	 * equal to the id of response table 2 gives tabIDresp 2. When no response table matches,
	 * nothing opens.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		int tabID = v.getId();
		int tabIDresp = -1;

		String str = v.getTag().toString();

		for (int i = 0; i < responses.getTables().size(); i++) {
			if (responses.getTables().get(i).getTemplateTableId().toString()
					.equals(str)) {
				tabIDresp = i;
				break;
			}
		}

		if (tabIDresp != -1) {
			ArrayList<FormTableRow> rows = template.getTables().get(tabID)
					.getTableRows();
			ArrayList<FormTableColumn> colum = template.getTables().get(tabID)
					.getTableColumns();
			MaintenanceFormTablesResponses res = responses.getTables().get(
					tabIDresp);

			int tabType;
			// Rows of the one listed type id open as type 0; every other table opens as type 1.
			if (array_type
					.get(position)
					.get("type")
					.toString()
					.equalsIgnoreCase(
							"654DF28B-8B97-4732-B2A6-342527EA40C7"))
				tabType = 0;
			else
				tabType = 1;

			mListener.openTable(tabID, tabType, rows, colum, res);
		}
	}

	/**
	 * Linear search of the adapter's row views by tag; returns the first view whose tag equals the
	 * field id, or null when none does.
	 */
	private View getViews(String adapterView) {
		ArrayList<View> views = listAdapter.getViews();
		for (int i = 0; i < views.size(); i++) {
			if (adapterView.equals(views.get(i).getTag().toString()))
				return views.get(i);
		}
		return null;
	}

	// Maps a field type id to 1 = short text, 2 = long text, 3 = choice list, 4 = check box
	private int getType(String id) {
		// Ids are compared ignoring case; any other id gives -1.
		if (id.equalsIgnoreCase("E025A596-09EC-41CD-B9F3-95966C114853"))
			return 1;
		else if (id.equalsIgnoreCase("14CF69BC-E889-4D34-B5D3-7F02C501C3C7"))
			return 2;
		else if (id.equalsIgnoreCase("160ADA11-EF51-49BA-A6B1-416250EAC8A5"))
			return 3;
		else if (id.equalsIgnoreCase("B1EF3E30-1E72-4036-8E04-7990D92357FD"))
			return 4;

		return -1;
	}

	/**
	 * Linear, case-insensitive search of the saved field responses; returns the first match's
	 * response, or an empty string when the list is null or nothing matches.
	 */
	private String getItem(String itemID) 
	{
		String item = "";

		List<MaintenanceFormFieldResponses> fields = responses.getFields();

		if (fields != null) 
			{
			for (int i = 0; i < fields.size(); i++) {

				String resp = fields.get(i).getTemplateFieldId().toString();

				if (resp.equalsIgnoreCase(itemID)) {

						item = fields.get(i).response;
				
					return item;
				}
			}

		}

		return item;
	}
	
	/**
	 * Walks the template fields in order, reads each value from its row view or, without a view,
	 * from the stored row text, and writes it into the response list. Returns null after a toast
	 * at the first required field left empty, so save stops before posting.
	 */
	private List<MaintenanceFormFieldResponses> newMaintenanceFormFieldResponses2() {

		// Shadows the field: stays true while saved responses exist, and turns false once a list
		// that started empty gets its first entry, after which each later field is appended
		// without a search. Example: empty list, three fields, three appended entries.
		boolean flag = true;
		int id;

		List<MaintenanceFormFieldResponses>  newListResponseFields = responses.getFields();
		List<FormField>  items = template.getFields();
		int fiedsSize = template.getFields().size();

		for (int i = 0; i < fiedsSize; i++) {
			boolean required = items.get(i).isRequired();
			String itemR = "";
			// Relies on the field rows being the first entries of array_type.
			View vi = getViews(array_type.get(i).get("fieldID").toString());
			String tag;
			if (vi == null) 
			{
				id = getType(array_type.get(i).get("type").toString());
				tag = array_type.get(i).get("fieldID").toString();
				// choice lists and check boxes always carry a value
				if (required && !(id == 4 || id == 3))
				{
					Toast.makeText(context,	getString(R.string.requested_fields), Toast.LENGTH_SHORT).show();
					return null;
				}
				itemR = array_type.get(i).get("text");
			}
			else{
				// The row view's id carries the type code 1 to 4; any other id leaves the value
				// empty.
				id = vi.getId();
				tag = vi.getTag().toString();
				
				if (id == 1 || id == 2
						|| id == 3 || id == 4) 
				{
					switch (id) {
					case 1: // short text
						EditText editText = (EditText) vi.findViewById(R.id.editText);
	
						if (editText != null) {
							// Trimming makes a field holding only spaces count as empty; the field
							// is then cleared.
							if (required && editText.getText().toString().trim().equals("")) {
								Toast.makeText(context,	getString(R.string.requested_fields), Toast.LENGTH_SHORT).show();
								editText.setText("");
								return null;
							}
							itemR = editText.getText().toString();
						}
						else
							itemR = "";

						break;
					case 2: // long text
						editText = (EditText) vi.findViewById(R.id.textArea);

						if (editText != null) {
							if (required && editText.getText().toString().trim().equals("")) {
								Toast.makeText(context,	getString(R.string.requested_fields), Toast.LENGTH_SHORT).show();
								editText.setText("");
								return null;
							}
							itemR = editText.getText().toString();
						}
						else
							itemR = "";

						break;

					case 3: // choice list
						RadioGroup rg1 = (RadioGroup) vi.findViewById(R.id.radioGroup1);

						if (rg1 != null) {
							int selectedId = rg1.getCheckedRadioButtonId();
							RadioButton rb1 = (RadioButton) vi.findViewById(selectedId);
	
							// -1 means no button is checked, which fails even for an optional
							// field.
							if (selectedId == -1) {
								Toast.makeText(context,	getString(R.string.error), Toast.LENGTH_SHORT).show();
		
								return null;
							}
	
							// The chosen button's label, lower-cased, becomes the response.
							itemR = rb1.getText().toString().toLowerCase();
						} 
						else
							itemR = "yes";
	
						break;
					case 4: // check box
						CheckBox cb = (CheckBox) vi.findViewById(R.id.checkBox);
	
						if (cb != null) {
	
							// The check box always yields "yes" or "no", never an empty value.
							if (cb.isChecked())
								itemR = "yes";
							else
								itemR = "no";
						} 
						else
								itemR = "no";
						break;
					}
				}
			}

			// The tag serves as both template field id and response id; UUID.fromString throws if
			// it is not in UUID form.
			if (newListResponseFields.size() == 0) {
				MaintenanceFormFieldResponses res = new MaintenanceFormFieldResponses();
				res.setResponse(itemR);
				res.setTemplateFieldId(UUID.fromString(tag));
				res.setResponseId(UUID.fromString(tag));
				newListResponseFields.add(res);
				flag = false;
			} 
			else 
			{
				if (flag == true) 
				{
					// With saved responses present, a field whose template field id is not found
					// in the list is appended.
					boolean found = false;
					// Matching uses exact string equality, unlike the case-insensitive search in
					// getItem.
					for (int y = 0; y < newListResponseFields.size(); y++) 
					{
						String e = responses.getFields().get(y).templateFieldId.toString();
						if (e.equals(tag)) {
							newListResponseFields.get(y).response = itemR;
							found = true;
							break; 
						}
					}
					if (!found) {
						MaintenanceFormFieldResponses res = new MaintenanceFormFieldResponses();
						res.setResponse(itemR);
						res.setTemplateFieldId(UUID.fromString(tag));
						res.setResponseId(UUID.fromString(tag));
						newListResponseFields.add(res);
					}
				} 
				else {
					MaintenanceFormFieldResponses res = new MaintenanceFormFieldResponses();
					res.setResponse(itemR);
					res.setTemplateFieldId(UUID.fromString(tag));
					res.setResponseId(UUID.fromString(tag));
					newListResponseFields.add(res);
				}
			}
		}
		return newListResponseFields;
	}

	/**
	 * Replaces the response table at tabID in place, keeping the list's length and order; -1
	 * leaves it unchanged, and an index out of range throws.
	 */
	public void addTable(int tabID, MaintenanceFormTablesResponses tabResult) {
		List<MaintenanceFormTablesResponses> oldTab = responses.getTables();
		if (tabID != -1) {
			oldTab.remove(tabID);
			oldTab.add(tabID, tabResult);
			responses.setTables(oldTab);
		}
	}

	private void save() 
	{
		List<MaintenanceFormFieldResponses> newListResponseFields = null;
		MaintenanceFormVersion rep;
		UUID uuid = UUID.fromString("00000000-0000-0000-0000-000000000000");
	
		rep = new MaintenanceFormVersion();
		rep.setObjectId(UUID.fromString(reportID));
		rep.setObjectVersionId(0);
		rep.setResponsibleId(uuid);
		rep.setDate(null);
		rep.setTemplateFormId(responses.getTemplateFormId());
		// A null result from validation ends the save before anything is posted.
		newListResponseFields = newMaintenanceFormFieldResponses2();
		
		if (newListResponseFields != null) 
		{
			rep.setFields(newListResponseFields);
		}
		else 
			return;

		// With no saved table responses, a blank grid is built for every template table.
		if (responses.getTables().size() == 0) 
		{
			// A template without tables may come with no table list.
			int tablesSize = template.getTables() != null ? template.getTables().size() : 0;
			ArrayList<MaintenanceFormTablesResponses> table = new ArrayList<MaintenanceFormTablesResponses>();
			String[][] empyResponse;

			for (int i = 0; i < tablesSize; i++)
			{
				String s;
				ArrayList<FormTableColumn> colum = template.getTables().get(i).getTableColumns();
				ArrayList<FormTableRow> row = template.getTables().get(i).getTableRows();
				MaintenanceFormTablesResponses newTableResponse = new MaintenanceFormTablesResponses();

				newTableResponse.templateTableId = template.getTables().get(i).getFormTableID();
				// The grid has one extra row and column for headers: row 0 holds column ids from
				// index 1, column 0 holds row ids from index 1, and cell [0][0] stays null.
				// Example: 2 rows and 3 columns give a 3 by 4 array with 6 empty answer cells.
				empyResponse = new String[row.size()+1][colum.size()+1];

				for (int j = 0; j < colum.size(); j++) {
					s = colum.get(j).getFormTableColumnID().toString();
					empyResponse[0][j + 1] = s;
				}

				for (int y = 0; y < row.size(); y++) {
					empyResponse[y + 1][0] = row.get(y).getFormTableRowID().toString();
					for (int j = 0; j < colum.size(); j++) {
						empyResponse[y + 1][j + 1] = "";
					}
				}

				newTableResponse.setResponses(empyResponse);
				table.add(newTableResponse);
			}
			rep.setTables(table);
		}
		else
			rep.setTables(responses.getTables());

		rep.setSharedObjects(new ArrayList<>());

		final HashMap<String, Object> payLoad = new HashMap<String, Object>();
		Gson gson = new Gson();
		String json = gson.toJson(rep);
		// The version goes out as a JSON string under the "form" key of the post payload.
		payLoad.put("form", json);

		final LoadingDialog dialog = new LoadingDialog(getActivity());
		Thread checkUpdate = new Thread() {
			public void run() {

				// flag is written on the worker thread and read in the posted runnable, which
				// makes the write visible to the main thread.
				flag = DAL
								.setDoPost(
										context,
										"maintenance/reports/insertVersion/"
												+ AP4Mobile.getInstance().getUserInfo()
														.getToken(), payLoad);
				// On success the fragment goes back, then the center fragment is cast to the
				// report list and reloaded when it shows open reports.
				view.post(new Runnable() {
					public void run() {
						dialog.dismiss();
						if (flag == true)
						{
							getActivity().onBackPressed();
							Fragment frag = (Fragment) getFragmentManager().findFragmentById(R.id.frag_center);
							ListMaintenanceReport list = (ListMaintenanceReport) frag;
							if(list.showingOpen == true)
								list.loadInfo();
						}
					}
				});
				}
			};
		// The loading dialog keeps the form from a second save while the post runs.
		dialog.show();
		checkUpdate.start();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.options2, menu);
		MenuItem option_save = (MenuItem) menu.findItem(R.id.option_save);
		MenuItem option_cancel = (MenuItem) menu.findItem(R.id.option_cancel);
		
		option_save.setVisible(true);
		option_cancel.setVisible(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Cancel goes back without saving, save starts the save, other items go to the superclass;
		// handled items return true.
		if (item.getItemId() == R.id.option_cancel) // action button selected:
													// cancel
		{
			getActivity().onBackPressed();
		} else if (item.getItemId() == R.id.option_save) // action button
															// selected: save
		{

			save();
		} else
			return super.onOptionsItemSelected(item);

		return true;
	}

	/**
	 * Clears the selection in the center list when this view goes; any exception, such as a
	 * missing fragment or one of another type, is ignored.
	 */
	public void onDestroyView() {
		super.onDestroyView();

		try{
			Fragment frag = (Fragment) getFragmentManager().findFragmentById(R.id.frag_center);
			ListMaintenanceReport list = (ListMaintenanceReport) frag;
			list.unSelectItem();
		}
		catch(Exception e){}
	}

}
