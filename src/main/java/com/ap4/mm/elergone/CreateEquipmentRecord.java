/*
 * Creates an equipment record from a maintenance form template, tied to a project chosen through
 * two chained picker screens. On create it fetches the template list on a worker thread and passes
 * the result to the main thread through a Handler, which fills the template spinner. Choosing a
 * template loads its definition, resets responses and builds the list of field and table rows.
 * Tapping a table row opens TableActivity with that table's responses, and the edited table comes
 * back through onActivityResult into responses. Saving reads every field view into responses, adds
 * empty tables if none were opened, and posts the form as JSON with the project id and encoded
 * record name in the path, closing with RESULT_OK on success.
 */
package com.ap4.mm.elergone;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ap4.dal.DAL;
import com.ap4.mm.AP4Mobile;
import com.ap4.mm.ChooseProjectCategory;
import com.ap4.mm.ChooseProjectsDialog;
import com.ap4.mm.LoadingDialog;
import com.ap4.mm.R;
import com.ap4.mm.utils.HTTPCallbackInterface;
import com.ap4.mm.utils.HttpRequests;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateEquipmentRecord extends AppCompatActivity {

	/**
	 * Project id from the project picker; it stays null until a project is picked, and the save
	 * button refuses to send without it.
	 */
	String constID;
	AdapterReport listAdapter = null;
	LoadingDialog dialog;
	Spinner spinnerProj;
	/**
	 * Written by the worker thread and read by the UI runnable that thread posts, which runs after
	 * the assignment.
	 */
	BufferedReader reader;
	/**
	 * Responses being built for the chosen template; null until a template loads, and replaced by
	 * a fresh object on each template choice, which drops earlier edits.
	 */
	MaintenanceFormVersion responses = null;
	/**
	 * Definition of the chosen template; its field order must match the first entries of
	 * array_type.
	 */
	FormReport template;
	/**
	 * Template list as returned by the server: each inner list holds the template id at index 0
	 * and its display name at index 1.
	 */
	ArrayList<ArrayList<String>> templates;
	ArrayList<ArrayList<String>> projects;
	Spinner SpinnerTemp;

	/**
	 * One map per list row: template fields first, in template order, then tables;
	 * newMaintenanceFormFieldResponses indexes it by field position.
	 */
	ArrayList<HashMap<String, String>> array_type;
	boolean flag;
	String recordName;
	/**
	 * Request codes for the two chained project pickers; TableActivity uses request code 1, and
	 * onActivityResult sends every code other than these two to the table branch.
	 */
	public static int projectsCategorysID = 20;
	public static int projectsID = 30;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_equip_record);
		getSupportActionBar().setTitle(getString(R.string.new_equipemnt_record));
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		dialog = new LoadingDialog(this);
		dialog.show();
		//--------connect at server---------------
		 final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    Toast.makeText(getApplicationContext(),getString(R.string.error), Toast.LENGTH_SHORT).show();
					dialog.dismiss();
					finish();
                } else if (msg.what == 1) {
                    fillProjects();
					fillTemplate(templates);
					dialog.dismiss();
                }
            }
        };

		Thread checkUpdate = new Thread() {
		    public void run() {
				// The user's token goes in the URL path; the callback parses the body as a list of
				// string lists.
				HttpRequests.get(getString(R.string.urixml) + "maintenance/template/list/" + AP4Mobile.getInstance().getUserInfo().getToken(),
						new HTTPCallbackInterface() {
							@Override
							public void successCallback(String response) {
								Gson gson = new Gson();
								Type collectionType = new TypeToken<ArrayList<ArrayList<String>>>(){}.getType();
								templates =  gson.fromJson(response.toString(), collectionType);
								handler.sendEmptyMessage(1);
							}
							@Override
							public void errorCallback(int code) {
								handler.sendEmptyMessage(0);
							}
						});
		    }

		};
		checkUpdate.start();

		// Hidden until createTemplate has rows to show, so no row can be tapped before responses
		// exists.
		ListView lv = (ListView) findViewById(android.R.id.list);
		lv.setVisibility(View.INVISIBLE);
		lv.setTextFilterEnabled(true);
		lv.setDivider(null);
		lv.setDividerHeight(3);
		lv.setFooterDividersEnabled(false);
		lv.setHeaderDividersEnabled(false);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {

				// The row view's id is used as the index into template.getTables(), while
				// tabIDresp is found separately by matching the row tag in responses.getTables().
				int tabID = view.getId();
				int tabIDresp = -1;
				// The first tap seeds an empty grid for every template table, so the lookup below
				// normally finds the tapped one by its tag.
				if (responses.getTables().size() == 0)
					responses.setTables(emptyTables());

				// Still empty only when the template has no tables; the else branch then appends a
				// bare table carrying just the tag's id.
				if(responses.getTables().size()!=0){
					// The row tag holds the table's template id as a UUID string; UUID.fromString
					// throws if it is not one.
					String str = view.getTag().toString();
					for(int i=0; i < responses.getTables().size(); i++){
						if(responses.getTables().get(i).getTemplateTableId().toString().equals(str)){
							tabIDresp = i;
							break;
						}
					}
					if(tabIDresp == -1){
						MaintenanceFormTablesResponses table = new MaintenanceFormTablesResponses();
						table.setTemplateTableId(UUID.fromString(str));
						ArrayList<MaintenanceFormTablesResponses> tabelas = (ArrayList<MaintenanceFormTablesResponses>) responses.getTables();
						tabelas.add(table);
						responses.setTables(tabelas);
						tabIDresp = responses.getTables().size() -1 ;
					}
				} else {
					MaintenanceFormTablesResponses table = new MaintenanceFormTablesResponses();
					String str = view.getTag().toString();
					table.setTemplateTableId(UUID.fromString(str));
					ArrayList<MaintenanceFormTablesResponses> tabelas = (ArrayList<MaintenanceFormTablesResponses>) responses.getTables();
					tabelas.add(table);
					responses.setTables(tabelas);
					tabIDresp = responses.getTables().size() -1 ;
				}

				Intent myIntent = new Intent(getApplicationContext(), TableActivity.class);
				myIntent.putExtra("tableRows", template.getTables().get(tabID).getTableRows());
				myIntent.putExtra("tableColumns", template.getTables().get(tabID).getTableColumns());
				myIntent.putExtra("tabID", tabIDresp);
				myIntent.putExtra("responses", (Serializable) responses.getTables().get(tabIDresp));
				// Position indexes array_type, where table rows follow the field rows; one
				// particular table type id gives tabType 0 and any other gives 1.
				if (array_type.get(position).get("type").toString()
							.equalsIgnoreCase("654DF28B-8B97-4732-B2A6-342527EA40C7")) {
					myIntent.putExtra("tabType", 0);
				} else {
					myIntent.putExtra("tabType", 1);
				}
				// Request code 1 is neither project code, so the result lands in the table branch
				// of onActivityResult.
				startActivityForResult(myIntent, 1);
			}
		});
	}

	//kill da dialog no destroy
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling a dialog still showing when the activity goes away avoids leaking its window.
		if(dialog != null && dialog.isShowing()){
			dialog.cancel();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Listeners are attached here, so they are set again on each start; setting them again
		// replaces the previous ones.
		Button send = (Button) findViewById(R.id.btnsave);
		send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A record needs a template and a project.
				if (responses == null || constID == null) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.requested_fields), Toast.LENGTH_SHORT).show();
					return;
				}
				UUID uuid = UUID.fromString("00000000-0000-0000-0000-000000000000");
				final MaintenanceFormVersion report = new MaintenanceFormVersion();
				report.setObjectId(uuid);
				report.setObjectVersionId(0);
				report.setResponsibleId(uuid);
				report.setDate(null);
				report.setTemplateFormId(responses.getTemplateFormId());

				// Returns null when the name is blank or a radio field has no choice; a toast has
				// then been shown and nothing is sent.
				List<MaintenanceFormFieldResponses> newListResponseFields = newMaintenanceFormFieldResponses();

				if (newListResponseFields != null) {
					report.setFields(newListResponseFields);

					if (responses.getTables().size() == 0) {

						report.setTables(emptyTables());
					} else {
						// Once a table has been opened, every table is there, edited or empty.
						report.setTables(responses.getTables());

					}
					report.setSharedObjects(new ArrayList<>());

					final JSONObject payLoad = new JSONObject();
					Gson gson = new Gson();

					try {
						// The form goes in as a JSON string under "form", not as a nested object,
						// because gson.toJson returns text; if put fails the payload is sent
						// without it.
						payLoad.put("form", gson.toJson(report));
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Encoding keeps the name inside one path segment, e.g. "a b/c" becomes
					// "a%20b%2Fc". The field is read again from the EditText on each save, so a
					// retry is not encoded twice.
					recordName = Uri.encode(recordName);

					Thread checkUpdate = new Thread() {
						public void run() {
							HttpRequests.post(getString(R.string.urixml) + "maintenance/equiprecord/insertNew/" + constID + "/"
											+ recordName + "/" + AP4Mobile.getInstance().getUserInfo().getToken(),
									new HTTPCallbackInterface() {
										@Override
										public void successCallback(String response) {
											// On success the screen closes with RESULT_OK; an
											// error response is ignored, so the screen stays open
											// with no message.
											Intent returnIntent = new Intent();
											setResult(RESULT_OK, returnIntent);
											finish();
										}

										@Override
										public void errorCallback(int code) {

										}
									}, payLoad);
						}

					};
					checkUpdate.start();
				}
			}
		});

		Button cancel = (Button) findViewById(R.id.btncancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

	}

	/**
	 * An empty grid for each template table: column ids along the top, row ids down the side and
	 * "" cells, as TableActivity and the server expect.
	 */
	private ArrayList<MaintenanceFormTablesResponses> emptyTables() {
		// A template without tables may come with no table list.
		int tablesSize = template.getTables() != null ? template.getTables().size() : 0;
		ArrayList<MaintenanceFormTablesResponses> table = new ArrayList<MaintenanceFormTablesResponses>();
		for (int i = 0; i < tablesSize; i++) {
			MaintenanceFormTablesResponses newTableResponse;
			String[][] empyResponse;
			ArrayList<FormTableColumn> colum = template.getTables().get(i).getTableColumns();
			ArrayList<FormTableRow> row = template.getTables().get(i).getTableRows();

			newTableResponse = new MaintenanceFormTablesResponses();
			// Keyed by the template table id so the tap handler and onActivityResult can find it
			// again.
			newTableResponse.templateTableId = template.getTables().get(i).getFormTableID();
			// first row holds the column ids, first column holds the row ids
			int[] is = new int[] { row.size() + 1, colum.size() + 1 };
			// Same as new String[rows + 1][columns + 1].
			empyResponse = (String[][]) Array.newInstance(String.class, is);
			int j;

			for (j = 0; j < colum.size(); j++) {
				String s = colum.get(j).getFormTableColumnID().toString();
				empyResponse[0][j + 1] = s;
			}
			for (int y = 0; y < row.size(); y++) {
				empyResponse[y + 1][0] = row.get(y).getFormTableRowID().toString();
				for (j = 0; j < colum.size(); j++)
					empyResponse[y + 1][j + 1] = "";
			}
			newTableResponse.setResponses(empyResponse);
			table.add(newTableResponse);
		}
		return table;
	}

	public void fillProjects(){
		// The project label acts as a button: a tap starts the category picker, and
		// onActivityResult chains to the project picker and then stores constID.
		TextView tx = (TextView)findViewById(R.id.spinnerProjects);
		tx.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent myIntent = new Intent(CreateEquipmentRecord.this ,ChooseProjectCategory.class);
		    	startActivityForResult(myIntent, projectsCategorysID);


			}
		});
	}


	//preenche
	public void fillTemplate(final ArrayList<ArrayList<String>> temp) {

		// spinnerProj holds the templates spinner; its positions match temp, so pos picks the
		// template id at index 0 of temp.get(pos).
		spinnerProj = (Spinner) findViewById(R.id.spinnerTemplates);
		ArrayAdapter<String> adapterProj = new ArrayAdapter<String>(this, R.layout.spinner_item);
		adapterProj.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinnerProj.setAdapter(adapterProj);

		for (int i = 0; i < temp.size(); i++) {
			// Display names come from index 1 of each entry.
			adapterProj.add(temp.get(i).get(1));
		}

		// Android also calls this for the initial selection once the adapter has items, so the
		// first template loads without user action.
		spinnerProj.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, final int pos, long row) {

				final String templateID = temp.get(pos).get(0).toString();

				Thread checkUpdate = new Thread() {
					public void run() {
							// The reader's first line is taken as the whole template definition; a
							// null reader leaves the previous template and responses in place.
							reader = (BufferedReader) DAL.getObject(getApplicationContext(),"maintenance/template/"+ templateID + "/" + AP4Mobile.getInstance().getUserInfo().getToken());
							// The form is built back on the main thread, once reader is assigned.
							runOnUiThread(new Runnable() {
								public void run() {
									// Dismissed whether or not the load worked.
									dialog.dismiss();
									if(reader != null){
										Gson gson = new Gson();
										String json;
										// A read error is swallowed, leaving template and
										// responses as they were before.
										try {
											json = reader.readLine();
											reader.close();
											template = gson.fromJson(json, FormReport.class);
											// Fresh responses with no fields or tables: switching
											// templates discards everything entered for the
											// previous one.
											responses = new MaintenanceFormVersion();
											UUID templateFormID = UUID.fromString(templateID);
											responses.setTemplateFormId(templateFormID);
											createTemplate(template);

										} catch (IOException e) {
										}
									}
								}
							});
					}
				};
				// The loading dialog keeps the spinner from another choice while the template
				// loads in the background.
				dialog.show();
				checkUpdate.start();
			}

			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});


	}

	private void createTemplate(FormReport report) {
		// Rebuilt on every template load; fields come first so field i sits at array_type index i,
		// and tables follow with tableNumber holding their index in report.getTables().
		array_type = new ArrayList<>();
		if (report != null) {
			List<FormField> items = report.getFields();
			int i;
			for (i = 0; i < items.size(); i++) {
				HashMap<String, String> map = new HashMap<>();
				map.put("fieldID", items.get(i).getFormFieldID().toString());
				map.put("type", items.get(i).getFormFieldTypeID().toString());
				map.put("desc", items.get(i).getFormFieldLabel());
				map.put("text", "");
				// The required key is only present for required fields; its absence means
				// optional.
				if (items.get(i).isRequired())
					map.put("required", "true");
				array_type.add(map);
			}


			List<FormTable> table = report.getTables();

			if (table != null) {
				for (i = 0; i < table.size(); i++) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("fieldID", table.get(i).getFormTableID().toString());
					map.put("type", table.get(i).getFormTableTypeID().toString());
					map.put("desc", table.get(i).getFormTableLabel());
					map.put("tableNumber", i + "");
					array_type.add(map);
				}
			}

			// The adapter builds the row views that getViews later searches by tag.
			listAdapter = new AdapterReport(this, array_type);
			listAdapter.notifyDataSetChanged();
			ListView view = (ListView) findViewById(android.R.id.list);
			view.setAdapter(listAdapter);
			view.setVisibility(View.VISIBLE);
		}else {
			// For a null template the list gets an empty adapter and array_type stays empty, while
			// listAdapter is kept non-null so getViews can still run.
			Toast.makeText(getApplicationContext(), getString(R.string.project_empty),
					Toast.LENGTH_SHORT).show();

			listAdapter = new AdapterReport(this, new ArrayList<HashMap<String, String>>());
			ListView list = (ListView) findViewById(android.R.id.list);
			list.setAdapter(listAdapter);

		}
	}

	private List<MaintenanceFormFieldResponses> newMaintenanceFormFieldResponses() {
		List<MaintenanceFormFieldResponses> newListResponseFields = null;
		EditText name = (EditText) findViewById(R.id.editTextName);
		// The raw name is kept in recordName; the save handler encodes it just before building the
		// URL.
		recordName = name.getText().toString();

		// A name of only spaces counts as blank and the box is cleared.
		if (recordName.trim().equals("")) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.requested_fields), Toast.LENGTH_SHORT).show();
			name.setText("");
		} else {
			ListView list = (ListView) findViewById(android.R.id.list);
			list.setAdapter(listAdapter);
			list.requestFocus();

			// Works on responses.getFields() directly, so responses is changed even if a later
			// field makes this method return null.
			newListResponseFields = responses.getFields();
			List<FormField> items = template.getFields();

			int fiedsSize = template.getFields().size();

			for (int i = 0; i < fiedsSize; i++) {
				boolean required;

				required = items.get(i).isRequired();
				String itemR = "";
				boolean flag = false;

				// Looks for the live row view of field i; with none, the type id gives the code,
				// and with one, the view's id is taken as the same 1 to 4 code. Codes outside 1 to
				// 4 add no response for that field.
				View vi = getViews(array_type.get(i).get("fieldID").toString());
				int id;
				if (vi == null)
					id = getType(array_type.get(i).get("type").toString());
				else
					id = vi.getId();
				if (id == 1 || id == 2 || id == 3 || id == 4) {

					switch (id) {

					case 1:
						if (vi == null)
							itemR = "";
						else {
							EditText editText = (EditText) vi.findViewById(R.id.editText);
							if (editText != null) {
								// Required only changes whitespace-only input: "  " is stored as
								// "" when required and as "  " otherwise; an empty required field
								// is still accepted.
								if (required) {
									if (editText.getText().toString().trim().equals(""))
										itemR = "";
									else
										itemR = editText.getText().toString();
								} else {
									itemR = editText.getText().toString();
								}
							} else {
									itemR = "";
							}
						}
						break;

					// Same rules as code 1, reading the text area instead.
					case 2:
						if (vi == null)
							itemR = "";
						else {
							EditText textArea = (EditText) vi.findViewById(R.id.textArea);
							if (textArea != null) {
								if (required) {
									if (textArea.getText().toString().trim().equals(""))
										itemR = "";
									else
										itemR = textArea.getText().toString();
								} else {
									itemR = textArea.getText().toString();
								}
							} else {
								itemR = "";
							}
						}
						break;

					case 3:
						// With no view the radio answer defaults to "yes"; with a view the chosen
						// button's text is lowercased, e.g. "Yes" becomes "yes".
						if (vi == null)
							itemR = "yes";
						else {
							RadioGroup rg1 = (RadioGroup) vi.findViewById(R.id.radioGroup1);
							if (rg1 != null) {
								int selectedId = rg1.getCheckedRadioButtonId();
								RadioButton rb1 = (RadioButton) vi.findViewById(selectedId);

								// No choice aborts the whole save with null, after earlier fields
								// have already been written into responses.
								if (selectedId != -1)
									itemR = rb1.getText().toString().toLowerCase();
								else {
									Toast.makeText(getApplicationContext(),
											getString(R.string.error),
											Toast.LENGTH_SHORT).show();
									return null;
								}

							} else {
								itemR = "yes";
							}
						}
						break;

					case 4:
						// A checkbox field without a view counts as unchecked, "no".
						if (vi == null)
							itemR = "no";
						else {
							CheckBox cb = (CheckBox) vi.findViewById(R.id.checkBox);
							if (cb != null) {
								if (cb.isChecked())
									itemR = "yes";
								else
									itemR = "no";
							} else {
								itemR = "no";
							}
						}
						break;
					default:
						break;
					}

					String tag;
					// The tag is the field id either way and is parsed as a UUID for both the
					// template field id and the response id.
					if (vi == null)
						tag = array_type.get(i).get("fieldID").toString();
					else
						tag = vi.getTag().toString();

					// This list is responses.getFields() itself, so it is updated in place and
					// kept between saves. The first save appends every field; later saves
					// overwrite the response whose templateFieldId equals the tag.
					if (newListResponseFields.size() == 0) {

						MaintenanceFormFieldResponses res = new MaintenanceFormFieldResponses();
						res.setResponse(itemR);
						res.setTemplateFieldId(UUID.fromString(tag));
						res.setResponseId(UUID.fromString(tag));
						newListResponseFields.add(res);
					} else {
						for (int y = 0; y < newListResponseFields.size(); y++) {
							// Reads from responses.getFields(), the same list as
							// newListResponseFields; a match overwrites the response in place.
							String e = responses.getFields().get(y).templateFieldId.toString();

							if (e.equals(tag)) {
								newListResponseFields.get(y).response=itemR;
								flag = true;
								break;
							}
						}
						// The local flag, not the field of the same name, tracks whether this
						// field was found; it is reset for each field.
						if (!flag) {
							MaintenanceFormFieldResponses res = new MaintenanceFormFieldResponses();
							res.setResponse(itemR);
							res.setTemplateFieldId(UUID.fromString(tag));
							res.setResponseId(UUID.fromString(tag));

							newListResponseFields.add(res);

						}
					}
				}
			}
		}

		return newListResponseFields;
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    	// A category was chosen: its id is passed to the project picker, whose result comes back
    	// under projectsID.
    	if (projectsCategorysID == requestCode) {
    		if (resultCode == RESULT_OK) {
	    		Intent myIntent = new Intent(this ,ChooseProjectsDialog.class);
	    		myIntent.putExtra("categoriaID", data.getStringExtra("categoriaID"));
	    		startActivityForResult(myIntent, projectsID);
    		}
    	}
    	else if (projectsID == requestCode) {
    		if (resultCode == RESULT_OK) {

				// Only a picked project sets constID; cancelling either picker keeps the previous
				// choice.
				constID = data.getStringExtra("projetoID");
				TextView tx = (TextView)findViewById(R.id.spinnerProjects);
				tx.setText(data.getStringExtra("projetoName"));
    		}
    	}else {

			// Any other request code is treated as a table result; -1 equals RESULT_OK, and other
			// results, including cancel, keep the table as it was.
			switch (resultCode) {
				case -1:
					// The edited table replaces the entry with the same template table id at the
					// same index; a result with no matching id is dropped.
					MaintenanceFormTablesResponses tabResult = (MaintenanceFormTablesResponses) data.getSerializableExtra("result");
					List<MaintenanceFormTablesResponses> oldTab = responses.getTables();
					UUID newT = tabResult.getTemplateTableId();
					for (int i = 0; i < oldTab.size(); i++) {
						UUID oldT = oldTab.get(i).getTemplateTableId();
						if (newT.equals(oldT)) {
							oldTab.remove(i);
							oldTab.add(i, tabResult);
							responses.setTables(oldTab);
							break;
						}
					}
					break;
				default:
					break;
			}
		}
    }

	private View getViews(String adapterView) {
		// Searches only the views the adapter has handed out, comparing each view's tag with the
		// field id; null when no view carries it.
		ArrayList<View> views = listAdapter.getViews();

		for (int i = 0; i < views.size(); i++) {

			if (adapterView.equals(views.get(i).getTag().toString()))
				return views.get(i);
		}
		return null;
	}

	private int getType(String id) {
		// Maps the four known field type ids, ignoring case, to codes 1 to 4 that match the switch
		// in newMaintenanceFormFieldResponses; any other id gives -1, so that field gets no
		// response.
		if (id.equalsIgnoreCase("E025A596-09EC-41CD-B9F3-95966C114853"))
			return 1;
		else if (id.equalsIgnoreCase("14CF69BC-E889-4D34-B5D3-7F02C501C3C7"))
			return 2;
		else if (id.equalsIgnoreCase("160ADA11-EF51-49BA-A6B1-416250EAC8A5"))
			return 3;
		else if (id.equalsIgnoreCase("B1EF3E30-1E72-4036-8E04-7990D92357FD"))
			return 4;
		else
			return -1;
	}
}
