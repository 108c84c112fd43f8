/*
 * Shows the maintenance form for one work order and posts the filled-in answers back to the
 * server. onCreate downloads the form template and the saved responses on a background thread. A
 * main-thread Handler then builds the list rows through createTemplate. Tapping a table row opens
 * TableActivity, and onActivityResult puts the edited table back into responses. The confirm
 * button reads each field's row view, checks required answers, merges them into the saved
 * responses and posts the result as a new version. The template, responses, array_type and
 * listAdapter fields are shared by these steps and must be loaded before the click and send
 * handlers use them.
 */
package com.ap4.mm.elergone;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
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
import com.ap4.mm.utils.HTTPCallbackInterface;
import com.ap4.mm.utils.HttpRequests;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Work order details arrive as Intent extras. reportID, templateID and workOrderId are used in
 * requests, and the rest fill the title and the info popup.
 */
public class MaintenanceReportActivity extends AppCompatActivity implements View.OnTouchListener {

	String reportID;
	String templateID;
	String date;
	String workOrder;
	String workOrderId ;
	String project;
	String contactPerson;
	String contactNumber;
	String workOrderCategory;
	String address;

	String constID;

	/**
	 * Set on the main thread once the template has loaded. getViews searches its row views, so it
	 * must be set before sending.
	 */
	private AdapterReport listAdapter = null;
	/**
	 * One map per list row, with each template field first in template order and then each table.
	 * Field rows use the keys fieldID, type, desc and text, plus required when the field is
	 * required. Table rows use fieldID, type, desc and tableNumber. The sender relies on entry i
	 * lining up with template.getFields() entry i.
	 */
	private ArrayList<HashMap<String, String>> array_type;

	boolean flag;
	/**
	 * Compared with workOrderCategory, ignoring case, to choose the type label in the info popup.
	 */
	String PREVENTIVE = "BC26A1B4-7D2E-4CF8-A12C-8CCB9A6E3B86";
	LoadingDialog dialog;

	/**
	 * Written by the loader thread and read on the main thread only after the handler message
	 * arrives.
	 */
	FormReport template = null;
	MaintenanceFormVersion responses = null;
	String request = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.listview_report);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			reportID = extras.getString("reportID");
			templateID = extras.getString("templateID");
			 date = extras.getString("date");
			 workOrder = extras.getString("workOrder");
			 workOrderId = extras.getString("workOrderId");
			 project = extras.getString("project");
			 contactPerson = extras.getString("contactPerson");
			 contactNumber = extras.getString("contactNumber");
			 workOrderCategory = extras.getString("workOrderCategory");
			 address = extras.getString("address");
		}
		getSupportActionBar().setTitle(workOrder);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		dialog = new LoadingDialog(this);
		dialog.show();

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == 0){
					// Sending and the tables both need the saved responses, so the screen closes.
					Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
					dialog.dismiss();
					finish();
				}else if (msg.what == 1){
					// createTemplate fills each field with its saved answer through getItem, which
					// reads responses; createTemplate2 starts every field blank.
					if(responses != null){
						createTemplate(template);
					}else{
						createTemplate2(template);
					}
					dialog.dismiss();
				}
			}
		};

		Thread checkUpdate = new Thread() {
			public void run() {
				// The DAL result is cast to a BufferedReader fetched with the templateID and the
				// user's token, and a null result is handled below.
				BufferedReader in = (BufferedReader) DAL.getObject(getApplicationContext(), "maintenance/template/" + templateID + "/" + AP4Mobile.getInstance().getUserInfo().getToken());
				Gson gson = new Gson();
				try {
					// A single line is read as the whole JSON document; a null parse result leads
					// to message 0.
					// A failed download gives no reader, which leaves template null.
					String json = in != null ? in.readLine() : null;
					if (in != null) in.close();
					template = gson.fromJson(json, FormReport.class);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Responses are requested only after the template has parsed, so a failure stops
				// at the first download.
				if (template == null) {
					handler.sendEmptyMessage(0);
				} else {
					// Saved answers are fetched by reportID with the same token, and a null parse
					// result also leads to message 0.
					BufferedReader in2 = (BufferedReader) DAL.getObject(getApplicationContext(), "maintenance/equiprecord/responses/" + reportID + "/" + AP4Mobile.getInstance().getUserInfo().getToken());
					try {
						String json = in2 != null ? in2.readLine() : null;
						if (in2 != null) in2.close();
						responses = gson.fromJson(json, MaintenanceFormVersion.class);
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (responses != null) {
						handler.sendEmptyMessage(1);
					}else{
						handler.sendEmptyMessage(0);
					}
				}
			}
		};

		// The downloads run in the background. The handler belongs to the main thread, so its
		// message is handled there once they finish, and the adapter is filled then.
		checkUpdate.start();

		ListView lv = (ListView) findViewById(android.R.id.list);
		lv.setDivider(null);
		lv.setDividerHeight(5);
		lv.setFooterDividersEnabled(false);
		lv.setHeaderDividersEnabled(false);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v,
									int index, long arg3) {

				// The row view's id is used as the index into template.getTables(), and its tag
				// holds the template table id.
				int tabID = v.getId();
				int tabIDresp = -1;
				String templateTableIdA = v.getTag().toString();

				//get the response table whose template table id
				// matches the clicked view's tag
				for(int i=0; i< responses.getTables().size(); i++){
					String templateTableId = responses.getTables().get(i).getTemplateTableId().toString();
					if(templateTableId.equals(templateTableIdA)){
						tabIDresp = i;
						break;
					}
				}

				Intent myIntent = null;
				// When no response table matches the tag, no activity is started.
				if(tabIDresp != -1){
					myIntent = new Intent(getApplicationContext(), TableActivity.class);
					// Rows, columns and the label come from the template table at tabID, while the
					// responses and the tabID extra use the index of the matching response table.
					myIntent.putExtra("tableRows", template.getTables().get(tabID).getTableRows());
					myIntent.putExtra("tableColumns", template.getTables().get(tabID).getTableColumns());
					// onActivityResult reads back a tableID extra and replaces that index in
					// responses.getTables().
					myIntent.putExtra("tabID", tabIDresp);
					myIntent.putExtra("responses", (Serializable) responses.getTables().get(tabIDresp));
					myIntent.putExtra("tableName",template.getTables().get(tabID).getFormTableLabel());

				//type 654DF28B-8B97-4732-B2A6-342527EA40C7
				String itemType = array_type.get(index).get("type").toString();

				// Rows of this type id open TableActivity with tabType 0, and every other table
				// type passes 1.
				if(itemType.equalsIgnoreCase("654DF28B-8B97-4732-B2A6-342527EA40C7")){
					myIntent.putExtra("tabType", 0);
				}else {
					myIntent.putExtra("tabType", 1);
				}
				// Request code 1 is not checked later; onActivityResult acts on the result code
				// alone.
				startActivityForResult(myIntent, 1);
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the loading dialog if the screen is destroyed while the downloads are still
		// running.
		if (dialog != null && dialog.isShowing()) {
			dialog.cancel();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The listener is attached in onStart, so it is set again on each restart. Each click
		// builds and posts a new report version from the current answers.
		Button send = (Button) findViewById(R.id.btn_confirm);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					UUID uuid = UUID.fromString("00000000-0000-0000-0000-000000000000");
					final MaintenanceFormVersion report = new MaintenanceFormVersion();
					// reportID must be a valid UUID string, or fromString throws
					// IllegalArgumentException.
					report.setObjectId(UUID.fromString(reportID));
					report.setObjectVersionId(0);
					report.setResponsibleId(uuid);
					report.setDate(null);
					report.setTemplateFormId(responses.getTemplateFormId());
					// A null list means a required value or a radio choice was missing. A toast
					// has already been shown, and nothing is sent.
					List<MaintenanceFormFieldResponses> newListResponseFields = newMaintenanceFormFieldResponses2();
					if(newListResponseFields != null){
					report.setFields(newListResponseFields);
					// With no saved tables, each template table gets a blank answer grid built
					// from its rows and columns.
					if(responses.getTables().size()== 0){
						// A template without tables may come with no table list.
						int tablesSize = template.getTables() != null ? template.getTables().size() : 0;
						ArrayList<MaintenanceFormTablesResponses> table = new ArrayList<MaintenanceFormTablesResponses>();
						for(int i =0; i< tablesSize;i++){
							int[] is = new int[2];
							ArrayList<FormTableColumn> colum = template.getTables().get(i).getTableColumns();
							ArrayList<FormTableRow> row = template.getTables().get(i).getTableRows();
							MaintenanceFormTablesResponses newTableResponse = new MaintenanceFormTablesResponses();
							newTableResponse.templateTableId = template.getTables().get(i).getFormTableID();
							// Row 0 holds the column ids from index 1 on, and column 0 holds the
							// row ids from index 1 on. For 2 rows and 3 columns the array is 3 by
							// 4, cells [1..2][1..3] are empty strings, and [0][0] stays null.
							is[0] = row.size()+1; is[1] = colum.size()+1;
							String[][] empyResponse = new String[is[0]][is[1]];
							for(int j=0; j< colum.size();j++ ){
								String s = colum.get(j).getFormTableColumnID().toString();
								empyResponse[0][j+1] = s;
							}
							for(int y=0; y< row.size();y++ ){
								empyResponse[y+1][0] = row.get(y).getFormTableRowID().toString();
								for(int j=0; j< colum.size();j++ ){
									empyResponse[y+1][j+1] = "";

								}
							}

							newTableResponse.setResponses(empyResponse);
							table.add(newTableResponse);
						}
						report.setTables(table);
					}else{
						// Saved tables are sent as they are, including any edits applied in
						// onActivityResult.
						report.setTables(responses.getTables());
					}
					report.setSharedObjects(new ArrayList<>());

					// The post runs off the main thread, and both callbacks return to it through
					// runOnUiThread before touching the UI.
					new Thread(new Runnable() {

						@Override
						public void run() {
							Gson gson = new Gson();
							JSONObject jsonObject = new JSONObject();
							try {
								// The report goes in as a JSON string under form, not as a nested
								// object, next to workOrderId.
								jsonObject.put("form", gson.toJson(report));
								jsonObject.put("workOrderId", workOrderId);
								HttpRequests.post(getString(R.string.urixml) + "maintenance/reports/insertVersion/" + AP4Mobile.getInstance().getUserInfo().getToken(), new HTTPCallbackInterface() {
									@Override
									public void successCallback(String resposta) {
										MaintenanceReportActivity.this.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Intent returnIntent = new Intent();
												// RESULT_OK tells the caller the post succeeded. On
												// error the screen stays open and shows the returned
												// code.
												setResult(AppCompatActivity.RESULT_OK, returnIntent);
												finish();
											}
										});
									}

									@Override
									public void errorCallback(int refCode) {
										MaintenanceReportActivity.this.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(MaintenanceReportActivity.this, "Error " + refCode, Toast.LENGTH_LONG).show();
											}
										});
									}
								}, jsonObject);
							} catch (JSONException e) {
							}
						}
					}).start();
				}
			}
		});
	}

	/**
	 * Builds array_type from the template's fields and then its tables, fills each field's text
	 * with its saved response, and binds a new AdapterReport to the list. A null template gives an
	 * empty list and a toast.
	 */
	private void createTemplate(FormReport report) {
		this.array_type = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map;
		if (report != null) {
			List<FormField> items = report.getFields();
			for (int i = 0; i < items.size(); i++) {
				map = new HashMap<String, String>();
				map.put("fieldID", items.get(i).getFormFieldID().toString());
				map.put("type", items.get(i).getFormFieldTypeID().toString());
				map.put("desc", items.get(i).getFormFieldLabel());
				// Fields with no saved response get an empty string.
				map.put("text", getItem(items.get(i).getFormFieldID().toString()));
				if(items.get(i).isRequired())
					map.put("required", "true");
				array_type.add(map);
			}


			//adcionar labels na lista
			List<FormTable> table = report.getTables();
			if(table != null){
				for(int i =0; i< table.size(); i++){
					map = new HashMap<String, String>();
					map.put("fieldID", table.get(i).getFormTableID().toString());
					map.put("type", table.get(i).getFormTableTypeID().toString());
					map.put("desc", table.get(i).getFormTableLabel());
					// The table's position in template.getTables(), stored as a string.
					map.put("tableNumber", i+"");
					array_type.add(map);
				}
			}

			listAdapter = new AdapterReport(this, array_type);
			ListView ls = (ListView) findViewById(android.R.id.list);
			ls.setAdapter(listAdapter);
		} else {
			Toast.makeText(getApplicationContext(),
					getString(R.string.maintenance_report_empty), Toast.LENGTH_SHORT).show();

			listAdapter = new AdapterReport(this, new ArrayList<HashMap<String, String>>());
			ListView list = (ListView) findViewById(android.R.id.list);
			list.setAdapter(listAdapter);
		}
	}

	/**
	 * Builds the same rows as createTemplate, but every field's text starts empty. A null template
	 * shows the project_empty message instead.
	 */
	private void createTemplate2(FormReport report) {
		this.array_type = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map;
		if (report != null) {
			List<FormField> items = report.getFields();
			for (int i = 0; i < items.size(); i++) {
				map = new HashMap<String, String>();
				map.put("fieldID", items.get(i).getFormFieldID().toString());
				map.put("type", items.get(i).getFormFieldTypeID().toString());
				map.put("desc", items.get(i).getFormFieldLabel());
				map.put("text", "");
				if(items.get(i).isRequired())
					map.put("required", "true");
				array_type.add(map);
			}

			//adcionar labels na lista
			List<FormTable> table = report.getTables();
			if(table != null){
				for(int i =0; i< table.size(); i++){
					map = new HashMap<String, String>();
					map.put("fieldID", table.get(i).getFormTableID().toString());
					map.put("type", table.get(i).getFormTableTypeID().toString());
					map.put("desc", table.get(i).getFormTableLabel());
					map.put("tableNumber", i+"");
					array_type.add(map);
				}
			}

			listAdapter = new AdapterReport(this, array_type);
			ListView list = (ListView) findViewById(android.R.id.list);
			list.setAdapter(listAdapter);
		} else {
			Toast.makeText(getApplicationContext(),
					getString(R.string.project_empty), Toast.LENGTH_SHORT).show();

			listAdapter = new AdapterReport(this, new ArrayList<HashMap<String, String>>());
			ListView list = (ListView) findViewById(android.R.id.list);
			list.setAdapter(listAdapter);
		}
	}

	/**
	 * Returns the saved response whose templateFieldId matches itemID, ignoring case. It returns
	 * an empty string when nothing matches or the field list is null. It reads responses, so it
	 * needs the saved answers loaded first.
	 */
	private String getItem(String itemID) {
		List<MaintenanceFormFieldResponses> fields = responses.getFields();
		if(fields != null){
			for(int i=0; i<fields.size(); i++){
				String resp = fields.get(i).getTemplateFieldId().toString();
				if(resp.equalsIgnoreCase(itemID)){
					 return fields.get(i).getResponse();
				}
			}
		}
		return "";
	}

	/**
	 * Collects the answer for each template field and merges it into the saved field responses. It
	 * returns null after a toast when a required value or a radio choice is missing. Field i is
	 * paired with array_type entry i, which holds because createTemplate adds the fields before
	 * the tables.
	 */
	private List<MaintenanceFormFieldResponses> newMaintenanceFormFieldResponses2() {
		boolean flag = true;
		List<MaintenanceFormFieldResponses> newListResponseFields = responses.getFields();
		List<FormField> items = template.getFields();
		int fiedsSize = template.getFields().size();
		for (int i = 0; i < fiedsSize; i++) {

			boolean required = items.get(i).isRequired();
			String itemR = "";
			String tag ;
			// The row is found by matching fieldID against the tags of the adapter's views.
			// Without a view, the text stored in array_type is used instead.
			View vi = getViews(array_type.get(i).get("fieldID").toString());

			if(vi == null){
				int id = getType(array_type.get(i).get("type").toString());
				tag = array_type.get(i).get("fieldID").toString();
				// Without a view, a required field blocks sending unless getType maps it to radio
				// (3) or checkbox (4). An unknown type gives -1 and also blocks.
				if (required && id != 3 && id != 4){
					Toast.makeText(getApplicationContext(),
							getString(R.string.requested_fields), Toast.LENGTH_SHORT).show();
					return null;
				}
				itemR = array_type.get(i).get("text");

			}else{
				// get the type of the field
				int id = vi.getId();
				tag = vi.getTag().toString();

				// 1: TEXT
				// 2: PARAGRAPH
				// 3: RADIO BUTTON
				// 4: BOOL

				if (id == 1
						|| id == 2
						|| id == 3
						|| id == 4) {

					RadioGroup rg1;
					RadioButton rb1;
					EditText editText;
					int selectedId;

					switch (id) {
						case 1:
							// text
							editText = (EditText) vi.findViewById(R.id.editText);
							if (editText != null) {
								// Whitespace-only text counts as empty. Returning null stops the
								// whole send, not just this field.
								if (required && editText.getText().toString().trim().equals("")) {
									Toast.makeText(getApplicationContext(),
											getString(R.string.requested_fields), Toast.LENGTH_SHORT).show();
									editText.setText("");
									return null;
								} else {
									// put the result in the map
									itemR = editText.getText().toString();
								}
							} else {
								itemR = "";
							}
							break;
						case 2:
							// text area
							editText = (EditText) vi.findViewById(R.id.textArea);
							if (editText != null) {
								if (required && editText.getText().toString().trim().equals("")) {
									Toast.makeText(getApplicationContext(),
											getString(R.string.requested_fields), Toast.LENGTH_SHORT).show();
									editText.setText("");
									return null;
								} else {
									// put the result in the map
									itemR = editText.getText().toString();
								}
							} else {
								itemR = "";
							}
							break;
						case 3:
							rg1 = (RadioGroup) vi.findViewById(R.id.radioGroup1);
							if (rg1 != null) {
								// get selected radio button from radioGroup
								selectedId = rg1.getCheckedRadioButtonId();
								rb1 = (RadioButton) vi.findViewById(selectedId);
								// A missing selection fails even for an optional radio field,
								// while a row without a radio group counts as yes.
								if (selectedId != -1) {
									itemR = rb1.getText().toString().toLowerCase();
									// put the result in the map
									if (itemR.equalsIgnoreCase("sim")) {
										itemR = "yes";
									} else if (itemR.equalsIgnoreCase("não")) {
										itemR = "no";
									}
								} else {
									Toast.makeText(getApplicationContext(),
											getString(R.string.error), Toast.LENGTH_SHORT).show();
									return null;
								}
							} else {
								itemR = "yes";
							}
							break;
						case 4:
							// checkbox
							CheckBox cb = (CheckBox) vi.findViewById(R.id.checkBox);
							if (cb != null) {
								// put the result in the map
								if (cb.isChecked()) {
									itemR = "yes";
								} else
									itemR = "no";
							} else
								itemR = "no";
							break;
						default:
							break;
					}
				}
			}
			// verify if the new responses are empty
			if(newListResponseFields.size() == 0){
				MaintenanceFormFieldResponses res = new MaintenanceFormFieldResponses();
				res.setResponse(itemR);
				// New entries use the field id as both templateFieldId and responseId, and tag
				// must be a UUID string or fromString throws.
				res.setTemplateFieldId(UUID.fromString(tag));
				res.setResponseId(UUID.fromString(tag));
				newListResponseFields.add(res);
				flag = false;
			}else if(flag){
				boolean found = false;
				for(int y=0; y< newListResponseFields.size(); y++) {
					String e = newListResponseFields.get(y).getTemplateFieldId().toString();
					if(e.equals(tag)){
						newListResponseFields.get(y).setResponse(itemR);
						found = true;
						break;
					}
				}
				if(!found){
					MaintenanceFormFieldResponses res = new MaintenanceFormFieldResponses();
					res.setResponse(itemR);
					res.setTemplateFieldId(UUID.fromString(tag));
					res.setResponseId(UUID.fromString(tag));
					newListResponseFields.add(res);
				}
			}else{
				MaintenanceFormFieldResponses res = new MaintenanceFormFieldResponses();
				res.setResponse(itemR);
				res.setTemplateFieldId(UUID.fromString(tag));
				res.setResponseId(UUID.fromString(tag));
				newListResponseFields.add(res);
			}
		}
		return newListResponseFields;
	}

	/**
	 * Only RESULT_OK is handled, and the request code is ignored. The table at tableID is removed
	 * and a new one is inserted at the same index, so the order of the other tables stays fixed. A
	 * tableID of -1 changes nothing.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (resultCode) {
			case RESULT_OK:
				int tabID = data.getIntExtra("tableID", -1);
				MaintenanceFormTablesResponses tabResult = (MaintenanceFormTablesResponses) data.getSerializableExtra("result");
				List<MaintenanceFormTablesResponses> oldTab = responses.getTables();
				if(tabID != -1){
					oldTab.remove(tabID);
					oldTab.add(tabID, tabResult);
					responses.setTables(oldTab);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Does a linear search of the adapter's views by tag string and returns null when no row
	 * carries that tag.
	 */
	private View getViews(String adapterView) {
		ArrayList<View> views = listAdapter.getViews();
		for (int i = 0; i < views.size(); i++) {
			if (adapterView.equals(views.get(i).getTag().toString())) {
				return views.get(i);
			}
		}
		return null;
	}

	/**
	 * Maps field type id strings, ignoring case, to the codes 1–4 used when reading answers.
	 * Unknown ids give -1.
	 */
	private int getType(String id) {
		if (id.equalsIgnoreCase("E025A596-09EC-41CD-B9F3-95966C114853")) {
			// text
			return 1;
		} else if (id.equalsIgnoreCase("14CF69BC-E889-4D34-B5D3-7F02C501C3C7")) {
			// Paragraph
			return 2;
		} else if (id.equalsIgnoreCase("160ADA11-EF51-49BA-A6B1-416250EAC8A5")) {
			// Radio Button
			return 3;
		} else if (id.equalsIgnoreCase("B1EF3E30-1E72-4036-8E04-7990D92357FD")) {
			// CheckBox
			return 4;
		}
		return -1;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.options, menu);


		// Makes the report info item visible in the options menu for this screen.
		MenuItem option_maintenance_report_info = menu.findItem(R.id.option_maintenance_report_info);
		option_maintenance_report_info.setVisible(true);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Check item selected
		switch (item.getItemId()) {
			case R.id.option_maintenance_report_info:

				// Builds a popup from the extras received in onCreate. Nothing in it is
				// downloaded.
				AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Input_Data_Popus);

				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.maintenance_report_info, null);


				TextView type = (TextView) layout.findViewById(R.id.type);
				TextView projeto = (TextView) layout.findViewById(R.id.textView2);
				TextView morada = (TextView) layout.findViewById(R.id.textView3);
				TextView pessoaContacto = (TextView) layout.findViewById(R.id.textView4);
				TextView contacto = (TextView) layout.findViewById(R.id.textView5);
				TextView data = (TextView) layout.findViewById(R.id.editText1);

				// Any category other than PREVENTIVE is labelled Correctiva.
				if (workOrderCategory.equalsIgnoreCase(PREVENTIVE)) {
					type.setText("Preventiva");
				}else{
					type.setText("Correctiva");
				}

				projeto.setText(project);
				morada.setText(address);
				pessoaContacto.setText(contactPerson);
				contacto.setText(contactNumber);
				data.setText(date);


				builder.setView(layout)
						.setTitle("Info");

				builder.show();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Returning false means touch events are not consumed and still reach the view's other
	 * handlers.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}


}
