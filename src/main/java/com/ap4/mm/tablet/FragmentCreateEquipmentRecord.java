/*
 * Builds an equipment-record form from a template downloaded from the server, collects the user's
 * answers and posts them as a new record. When the activity is created, a worker thread fetches
 * the template list and a main-thread handler fills the template spinner. Picking a template
 * fetches its definition on another thread, and createTemplate turns its fields and tables into
 * list rows kept in array_type. The project is chosen through two chained activities whose results
 * set constID. On send, newMaintenanceFormFieldResponses checks the name, the project and the
 * required fields, table answers are taken from responses or built empty, and the JSON form is
 * posted on a worker thread before the list in frag_center is reloaded.
 */
package com.ap4.mm.tablet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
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

//Create a new equipment record from a template and send it to the server
public class FragmentCreateEquipmentRecord extends ListFragment{

	Spinner SpinnerTemp, spinnerProj;
	/**
	 * One map per list row, fields first and then tables, each holding the field or table ID under
	 * "fieldID" and its type ID under "type"; rebuilt by createTemplate.
	 */
	ArrayList<HashMap<String,String>> array_type;
	AdapterReport listAdapter = null;
	View view;	
	OnArticleSelectedListener mListener; 
	Context context;
	ArrayList<ArrayList<String>> projects, templates;
	/**
	 * Definition of the selected template; null until one is loaded, and null again if its
	 * download fails.
	 */
	FormReport template; 
	/**
	 * Project ID picked in the second chooser; stays null until a project is chosen and is sent as
	 * a URL path segment.
	 */
	String constID;
	/**
	 * Request codes for the two chooser activities; onActivityResult tells the steps apart by
	 * them, so they must differ.
	 */
	static public int projectsCategorysID = 20, projectsID = 30;
	String recordName;
	/**
	 * Written by the posting thread and read in the runnable it posts to the view.
	 */
	boolean flag;
	/**
	 * Answers being built for the selected template, created anew on each template selection, so
	 * earlier answers are dropped.
	 */
	MaintenanceFormVersion responses = null;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);


		// The application context serves toasts, adapters, intents and the DAL calls made from
		// worker threads.
		context = getActivity().getApplicationContext();
		// Created on the main thread, so the worker's result reaches the views only there: 0 shows
		// an error and 1 fills the spinner.
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == 0){
					Toast.makeText(context, getString(R.string.error), Toast.LENGTH_SHORT).show(); 
				}else if(msg.what == 1){
					//Fill the template spinner
					fillTemplate(templates);
				}
			}
		};
		//Thread responsible for making the connection
		Thread checkUpdate = new Thread() { public void run() 
		{
            // Each inner list is one template; fillTemplate reads its ID at index 0 and its name
            // at index 1.
            templates = DAL.makeDoGetArrayOfArray(context, "maintenance/template/list/" + AP4Mobile.getInstance().getUserInfo().getToken());
			if(templates!=null){
				handler.sendEmptyMessage(1);
			}else
			{
				handler.sendEmptyMessage(0);
			}
		}
		};
		//Fill the project picker
		fillProjects();
		checkUpdate.start();
		// The handler posts to this thread's queue. fillTemplate therefore runs only after this
		// method returns and both buttons are wired.

		Button send = (Button)view.findViewById(R.id.btnsave);
		//Clicking on the send button
		send.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				int tabID;
				UUID uuid = UUID.fromString("00000000-0000-0000-0000-000000000000");
				MaintenanceFormVersion report = new MaintenanceFormVersion();
				report.setObjectId(uuid);
				report.setObjectVersionId(0);
				report.setResponsibleId(uuid);
				report.setDate(null);
				// Returns null after a toast when any check fails, so nothing below is built or
				// sent.
				List<MaintenanceFormFieldResponses> newListResponseFields = newMaintenanceFormFieldResponses();

				if(newListResponseFields != null){
					report.setTemplateFormId(responses.getTemplateFormId());
					report.setFields(newListResponseFields);
					//If no table responses exist yet, build empty ones
					if(responses.getTables().size() == 0){
						// A template without tables may come with no table list.
						tabID = template.getTables() != null ? template.getTables().size() : 0;
						//Construct an array
						ArrayList<MaintenanceFormTablesResponses> table = new ArrayList<MaintenanceFormTablesResponses>();
						// Runs once per template table; zero tables leave an empty list.
						for(int i = 0; i < tabID; i++)
						{
							int[] is = new int[2];
							//Get columns
							ArrayList<FormTableColumn> colum = template.getTables().get(i).getTableColumns();
							//Get rows
							ArrayList<FormTableRow> row = template.getTables().get(i).getTableRows();
							MaintenanceFormTablesResponses newTableResponse = new MaintenanceFormTablesResponses();
							newTableResponse.templateTableId = template.getTables().get(i).getFormTableID();
							is[0] = row.size()+1;
							is[1] = colum.size()+1;
							// Example: 2 rows and 3 columns give a 3x4 grid. Row 0 holds the
							// column IDs at indexes 1..3, column 0 holds the row IDs at indexes
							// 1..2, every other cell is "", and cell [0][0] stays null.
							String[][] empyResponse = new String[is[0]][is[1]];
							for(int j = 0; j<colum.size();j++)
							{
								String s = colum.get(j).getFormTableColumnID().toString();
								empyResponse[0][j+1] = s;
							}
							for(int y = 0; y<row.size();y++)
							{
								empyResponse[y+1][0] = row.get(y).getFormTableRowID().toString();
								for(int j = 0; j<colum.size();j++)
								{
									empyResponse[y+1][j+1] ="";
								}
							}
							newTableResponse.setResponses(empyResponse);
							table.add(newTableResponse);
						}
						report.setTables(table);
					}else{
						// Table answers edited through openTable and stored by addTable are sent
						// as they stand.
						report.setTables(responses.getTables());
					}
					report.setSharedObjects(new ArrayList<>());
					//button-sending thread
					final HashMap<String, Object> payLoad = new HashMap<String, Object>();
                    // The whole form travels as a single JSON string under the "form" key.
                    payLoad.put("form", new Gson().toJson(report));
					// The name becomes a URL path segment, so it is encoded; recordName is reread
					// from the text box on every click, so it is never encoded twice.
					recordName = Uri.encode(recordName);
					final LoadingDialog dialog = new LoadingDialog(getActivity());
					Thread checkUpdate = new Thread() { public void run() 
					{
                        // The path carries the project ID, the encoded record name and the user
                        // token.
                        flag = DAL.setDoPost(context, "maintenance/equiprecord/insertNew/" + constID + "/" + recordName + "/" + AP4Mobile.getInstance().getUserInfo().getToken(), payLoad);
						// The posted runnable sees the flag written here. The list is refreshed
						// only on a successful post.
						view.post(new Runnable() {
							public void run() {
								dialog.dismiss();
								if(flag==true)
								{
									// Leaves this form first, then reruns onActivityCreated on the
									// fragment in frag_center to reload it; the cast needs that
									// container to hold a ListEquipmentRecord.
									getActivity().onBackPressed();
									FragmentManager fm = getFragmentManager();
									Fragment frag = fm.findFragmentById(R.id.frag_center);
									ListEquipmentRecord list =  (ListEquipmentRecord) frag;
									list.onActivityCreated(null);
								}
							}
						});
					}
					};
					// The loading dialog keeps the form from a second save while the post runs.
					dialog.show();
					checkUpdate.start();
				}
			}
		});
		//Instantiate the button cancel
		Button cancel = (Button)view.findViewById(R.id.btncancel);
		cancel.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View view) {
                // Leaves without sending; nothing entered is kept.
                getActivity().onBackPressed();
			}
		});	
	}

    @Override
	public void onAttach(Activity activity) {  	
		super.onAttach(activity);  	
		try {  			
			// The host activity receives table-open requests, so it must implement the interface
			// or attaching fails.
			mListener = (OnArticleSelectedListener) activity;    
		} catch (ClassCastException e) { 		
			throw new ClassCastException(activity.toString()+ " must implement OnArticleSelectedListener"); 	
		}		
	}
    @Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		//Get the selected view
		int tabID = v.getId();
		int tabIDresp = -1;
		//If Responses Empty
		if(responses.getTables().size() == 0){
			int tablesSize = template.getTables().size();
			//Construct an array
			ArrayList<MaintenanceFormTablesResponses> table = new ArrayList<MaintenanceFormTablesResponses>();
			for(int i = 0;i<tablesSize;i++){
				//Tables
				int[] is = new int[2];
				//Get columns
				ArrayList<FormTableColumn> colum = template.getTables().get(i).getTableColumns();
				//Get Rows
				ArrayList<FormTableRow> row = template.getTables().get(i).getTableRows();
				MaintenanceFormTablesResponses newTableResponse = new MaintenanceFormTablesResponses();
				newTableResponse.templateTableId = template.getTables().get(i).getFormTableID();
				is[0] = row.size()+1;
				is[1] = colum.size()+1;
				String[][] empyResponse = new String[is[0]][is[1]];
				for(int j = 0; j<colum.size();j++){
					String s = colum.get(j).getFormTableColumnID().toString();
					empyResponse[0][j+1] = s;
				}
				//Array to create the newTableResponse variable
				for(int y = 0; y<row.size();y++)
				{
					empyResponse[y+1][0] = row.get(y).getFormTableRowID().toString();
					for(int j = 0; j<colum.size();j++){
						empyResponse[y+1][j+1] ="";
					}
				}
				newTableResponse.setResponses(empyResponse);
				table.add(newTableResponse);
			}
			responses.setTables(table);
		}
		//Get the ID from the table
		String str = v.getTag().toString();
		//Search for ID in the responses
		for(int i = 0;i<responses.getTables().size(); i++)
		{
			// Matches by template table ID string, not by position.
			if(responses.getTables().get(i).getTemplateTableId().toString().equals(str))
			{
				tabIDresp = i;
				break;
			}
		}
		if(tabIDresp!=-1)
		{
			//Data for the tableDialog
			ArrayList<FormTableRow> rows = template.getTables().get(tabID).getTableRows();
			ArrayList<FormTableColumn> columns = template.getTables().get(tabID).getTableColumns();
			MaintenanceFormTablesResponses res = responses.getTables().get(tabIDresp);
			int tabType = 1;
			// position indexes array_type; this one type ID gives tabType 0 and any other gives 1.
			if(array_type.get(position).get("type").toString().equalsIgnoreCase("654DF28B-8B97-4732-B2A6-342527EA40C7"))
			{
				tabType = 0;
			}
			// Hands the grid and its row and column definitions to the host; edited answers come
			// back through addTable.
			mListener.openTable(tabID, tabType, rows, columns, res);
     	}
	}
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Kept for the findViewById calls made in onActivityCreated and later; the lifecycle
        // inflates it before onActivityCreated runs.
        view = inflater.inflate(R.layout.new_equip_record, container, false);
        return view;
    }

	public void fillProjects(){
		TextView tx = (TextView) view.findViewById(R.id.spinnerProjects);
		tx.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) 
			{
				// First step of the project picker: a category is chosen, then onActivityResult
				// opens the project list for it.
				Intent myIntent = new Intent(context, ChooseProjectCategory.class);
				startActivityForResult(myIntent, projectsCategorysID);
			}
		});
	}
	public void fillTemplate(final ArrayList<ArrayList<String>> temp){
		//Template spinner
		spinnerProj = (Spinner) view.findViewById(R.id.spinnerTemplates);
		// Starts empty; template names are added below once the list is loaded.
		ArrayAdapter<String> adapterProj  = new ArrayAdapter<String>(context, R.layout.spinner_item);
		adapterProj.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinnerProj.setAdapter(adapterProj);
		//Load the template names
		for(int i = 0; i < temp.size(); i++)
		{
			// Names are added in list order, so a spinner position is also an index into temp.
			adapterProj.add(temp.get(i).get(1));
		}
		//When a template is selected, load it and build the form
		spinnerProj.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, final int pos, long row) 
			{
				// Built inside the selection callback, which runs on the main thread, so
				// createTemplate runs there.
				final Handler handler = new Handler(){  
					@Override
					public void handleMessage(Message msg) {  
						if(msg.what==1)
						{
							createTemplate(template);
						}
					}  
				};

                //Thread responsible for making the connection
                Thread checkUpdate = new Thread() { public void run()
                {
                    // pos is the spinner position, which indexes the same template list.
                    String templateID = temp.get(pos).get(0).toString();
                    BufferedReader reader = (BufferedReader) DAL.getObject(context, "maintenance/template/" + templateID + "/" + AP4Mobile.getInstance().getUserInfo().getToken());
                    Gson gson = new Gson();
                    try
                    {
                        // Only the first line of the reply is parsed as the template JSON. A failed
                        // download gives no reader, which leaves template null.
                        String json = reader != null ? reader.readLine() : null;
                        template = gson.fromJson(json, FormReport.class);
                        // A new response object replaces earlier answers each time a template is
                        // picked.
                        responses = new MaintenanceFormVersion();
                        UUID templateFormID = UUID.fromString(templateID);
                        responses.setTemplateFormId(templateFormID);
                    }catch (IOException e)
                    {
                        e.printStackTrace();
                        template = null;
                        responses = null;
                    }finally
                    {
                        if(reader != null)
                        {
                            try
                            {
                                reader.close();
                            }catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    // A null template clears the form.
                    handler.sendEmptyMessage(1);
                }
                };
                checkUpdate.start();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	private void createTemplate(FormReport report){
		// Rebuilt from scratch on each call, so rows of an earlier template never remain.
		array_type = new ArrayList<HashMap<String,String>>();
		if(report != null){
			List<FormField> items = report.getFields();
			for(int i=0;i<items.size();i++){
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("fieldID", items.get(i).getFormFieldID().toString());
				map.put("type", items.get(i).getFormFieldTypeID().toString());
				map.put("desc", items.get(i).getFormFieldLabel());
				map.put("text", "");
				if(items.get(i).isRequired()){
					map.put("required", "true");
				}
				// Fields are added before tables, so for i below the field count row i matches
				// template field i, which newMaintenanceFormFieldResponses relies on.
				array_type.add(map);
			}			
			List<FormTable> table = report.getTables();

			if(table != null){
				for(int i=0 ; i<table.size(); i++){
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("fieldID", table.get(i).getFormTableID().toString());
					map.put("type", table.get(i).getFormTableTypeID().toString());
					map.put("desc", table.get(i).getFormTableLabel());
					// Row position of the table within the template's table list.
					map.put("tableNumber", "" + i);
					array_type.add(map);
				}
			}
			listAdapter = new AdapterReport(context, array_type);
			listAdapter.notifyDataSetChanged();
			setListAdapter(listAdapter);
		}else {
			// A null template shows a message and an empty list.
			Toast.makeText(context, getString(R.string.project_empty), Toast.LENGTH_SHORT).show();
			listAdapter = new AdapterReport(context, new ArrayList<HashMap<String,String>>());
			setListAdapter(listAdapter);
		}
	}
	

	//Create the list for the fields
	private List<MaintenanceFormFieldResponses> newMaintenanceFormFieldResponses(){
		//Referencing the place to complete the name
		EditText name = (EditText) view.findViewById(R.id.editTextName);
		recordName = name.getText().toString();
		//Check if the record name is empty
		List<MaintenanceFormFieldResponses>  newListResponseFields;
		// Checks run in order: name, then a loaded template, then a chosen project; the first
		// failure shows a toast and stops.
		if(recordName.trim().equals(""))
		{
			//Warn the user when required data is missing
			Toast.makeText(context, getString(R.string.requested_fields), Toast.LENGTH_SHORT).show();
			name.setText("");
			return null;
		}else
		{
			if(responses == null || template == null){
				Toast.makeText(context, getString(R.string.error), Toast.LENGTH_SHORT).show();
				return null;
			}
			// A record needs a project.
			if(constID == null){
				Toast.makeText(context, getString(R.string.requested_fields), Toast.LENGTH_SHORT).show();
				return null;
			}
			//Request focus on the list view holding the answers
			ListView lv = getListView();
			lv.requestFocus();
			//Get the response fields already stored
			newListResponseFields = responses.getFields();
			List<FormField> items = template.getFields();
			//Number of form fields in the template
			int fiedsSize = template.getFields().size(); 
			for(int i=0;i<fiedsSize;i++)
			{
				//Get a variable that determines whether this field is required or not
				boolean required = items.get(i).isRequired();
				// Finds the adapter's view for this field by its tag; null when the adapter holds
				// no view for it.
				View vi = getViews(array_type.get(i).get("fieldID").toString());
				//Field type id, from the view or from the template type
				int id;
				// A view's id is read as the field type code 1 to 4; without a view the template
				// type ID is mapped by getType.
				if(vi==null)
				{
					id = getType(array_type.get(i).get("type").toString());
				}else{
					id = vi.getId();
				}
				// Stays "" for a text field that has no view or no editor inside it.
				String itemR="";
                switch (id) {
                    //Text Simple
                    case 1:
                        if (vi != null) {
                            EditText editText = (EditText) vi.findViewById(R.id.editText);
                            if (editText != null) {
                                //If the field is required, which means that the boolean is true
                                if (required) {
                                    // A required text that holds only spaces counts as blank: the
                                    // box is cleared and nothing is sent.
                                    if (editText.getText().toString().trim().equals("")) {
                                        Toast.makeText(context, getString(R.string.requested_fields), Toast.LENGTH_SHORT).show();
                                        editText.setText("");
                                        return null;
                                    } else {
                                        itemR = editText.getText().toString();
                                    }
                                } else {
                                    itemR = editText.getText().toString();
                                }
                            }
                        }
                        break;
                    //Text Area
                    case 2:
                        if (vi != null) {
                            EditText textArea = (EditText) vi.findViewById(R.id.textArea);
                            if (textArea != null) {
                                if (required) {
                                    if (textArea.getText().toString().trim().equals("")) {
                                        Toast.makeText(context, getString(R.string.requested_fields), Toast.LENGTH_SHORT).show();
                                        textArea.setText("");
                                        return null;
                                    } else {
                                        itemR = textArea.getText().toString();
                                    }
                                } else {
                                    itemR = textArea.getText().toString();
                                }
                            }
                        }
                        break;
					//Toggle
					case 3:
						// With no view the toggle defaults to "yes"; with a view, some choice must
						// be checked.
						if(vi==null)
						{
							//default value
							itemR = "yes";
						}else{
							RadioGroup rg1 = (RadioGroup) vi.findViewById(R.id.radioGroup1);
							if(rg1!=null){
								int selectedId = rg1.getCheckedRadioButtonId();
								RadioButton rb1 = (RadioButton) vi.findViewById(selectedId);
								if(selectedId != -1)
								{
									// The answer is the checked button's label in lower case.
									itemR = rb1.getText().toString().toLowerCase();	
								}else{
									Toast.makeText(context, getString(R.string.error), Toast.LENGTH_SHORT).show();
									return null;
								}
							}else{
								//defaultValue
								itemR = "yes";
							}
						}
						break;
					//Checkbox
					case 4:
						// A checkbox answers "yes" only when checked; any missing view gives "no".
						if(vi == null){
							itemR = "no";
						}else{
							CheckBox cb = (CheckBox) vi.findViewById(R.id.checkBox);
							if(cb != null){
								if(cb.isChecked())
								{
									itemR = "yes";	
								}else{
									itemR = "no";
								}
							}else{
								itemR = "no";
							}
						}
						break;
				}
				int y = 0;
				// Any other code, such as -1 for an unknown type, records no answer for the field.
				if( id == 1 || id ==  2 || id ==  3 || id ==  4){
					boolean flag = false;
					//Tag from the view, or the field ID when there is no view
					String tag;
					if(vi==null){
						tag = array_type.get(i).get("fieldID").toString();
					}else{
						tag = vi.getTag().toString();
					}
					// The first answer is added directly; later ones update an entry with the same
					// template field ID or are appended, so one field never has two entries.
					if(newListResponseFields.size() == 0){
						MaintenanceFormFieldResponses res = new MaintenanceFormFieldResponses();
						res.setResponse(itemR);
						res.setTemplateFieldId(UUID.fromString(tag));
						// The response ID is set to the template field ID, the same UUID.
						res.setResponseId(UUID.fromString(tag));
						newListResponseFields.add(res);
					}else{
						// An existing answer is looked up by template field ID and updated in
						// place. Otherwise the answer is appended.
						for(y = 0; y< newListResponseFields.size();y++){
						String e = responses.getFields().get(y).templateFieldId.toString();
							if(e.equals(tag)){
								newListResponseFields.get(y).response = itemR;
								flag = true;
								break;
							}
						}
						if(flag==false){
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

	private View getViews(String adapterView) { 
		View v;  
		ArrayList<View> views = listAdapter.getViews();
		for(int i = 0; i < views.size(); i ++){
			// Linear search comparing tag strings; the first match wins.
			if(adapterView.equals(views.get(i).getTag().toString())){
				v = views.get(i);
				return v;
			}
		}
		return null;
	}
	private int getType(String id){
		// Comparisons ignore case, so the type IDs may arrive in upper or lower case.
		if(id.equalsIgnoreCase("E025A596-09EC-41CD-B9F3-95966C114853")){ //Text Simple
			return 1;
		}else if(id.equalsIgnoreCase("14CF69BC-E889-4D34-B5D3-7F02C501C3C7")){ //Memo
			return 2;
		}else if(id.equalsIgnoreCase("160ADA11-EF51-49BA-A6B1-416250EAC8A5")){//Toggle Button
			return 3;
		}else if(id.equalsIgnoreCase("B1EF3E30-1E72-4036-8E04-7990D92357FD")){//Check Box
			return 4;
		}else{
			return -1; //Unknown type
		}
	}
	/**
	 * Implemented by the host activity; onListItemClick calls it with the table index, type flag,
	 * rows, columns and answer grid.
	 */
	public interface OnArticleSelectedListener {
	    public void openTable(int tabID, int tabType, ArrayList<FormTableRow> rows, ArrayList<FormTableColumn> columns, MaintenanceFormTablesResponses res);
	}

	/**
	 * Stores a table's edited answers at position tabID of responses' table list; -1 leaves the
	 * list unchanged.
	 */
	public void addTable(int tabID, MaintenanceFormTablesResponses tabResult) {
		List<MaintenanceFormTablesResponses> oldTab = responses.getTables();
		if(tabID != -1){
			// Removing and then inserting at the same index replaces the entry and keeps the size:
			// [A,B,C] with index 1 becomes [A,T,C].
			oldTab.remove(tabID);
			oldTab.add(tabID, tabResult);
			responses.setTables(oldTab);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled step at either stage ends the picker and leaves constID as it was.
		if(projectsCategorysID == requestCode) 
		{
			if(resultCode == Activity.RESULT_OK)
			{
				Intent myIntent = new Intent(context, ChooseProjectsDialog.class);
				// The chosen category is passed on under the same "categoriaID" key.
				myIntent.putExtra("categoriaID", data.getStringExtra("categoriaID"));
				startActivityForResult(myIntent, projectsID);
			
			}
		}else if(projectsID == requestCode)
		{
			if(resultCode==Activity.RESULT_OK)
			{
				// The project ID and the name shown come from separate extras of the same result.
				constID =  data.getStringExtra("projetoID");
				TextView tx = (TextView) view.findViewById(R.id.spinnerProjects);
				tx.setText(data.getStringExtra("projetoName"));
			}
		}	
	}
}
