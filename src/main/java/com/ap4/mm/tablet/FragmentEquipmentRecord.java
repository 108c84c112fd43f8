/*
 * Shows an equipment record form as a list and saves edits as a new version. After the activity is
 * created, a background thread downloads the form template and then the record's responses, each
 * read as one JSON line. A handler on the main thread then either shows an error or builds one
 * list row per template field and table through createTemplate. Clicking a table row hands its
 * template and response table to the host activity, which can return an edited table through
 * addTable. Saving reads each field row's widget, checks required fields, writes the values into
 * the downloaded responses and posts the result; both steps rely on template and respoVersion
 * being loaded.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

public class FragmentEquipmentRecord extends ListFragment {
	/**
	 * Host activity, cast in onAttach; it receives the table a clicked row opens.
	 */
	OnArticleSelectedListener mListener;
	private View view; 
	/**
	 * Application context, set in onCreate; used by the DAL calls on background threads and by the
	 * toasts.
	 */
	Context context;
	/**
	 * Set by the download thread; it stays null if the template download or parse fails, and the
	 * responses are then never fetched.
	 */
	FormReport template=null; 
	/**
	 * Downloaded responses; the field lookups, addTable and save read and change its field and
	 * table lists.
	 */
	MaintenanceFormVersion respoVersion = null;
	String PREVENTIVE="BC26A1B4-7D2E-4CF8-A12C-8CCB9A6E3B86";
	String reportID; 
	String constID;
	String reportName; 
	String templateID;
	/**
	 * Result of the last post, written on the save thread and read in the runnable that thread
	 * posts to the view.
	 */
	boolean flag;
    /**
     * One map per list row: field rows first, in template field order, then table rows.
     * newMaintenanceFormFieldResponses2 indexes it by template field position, so this order must
     * hold.
     */
    private ArrayList<HashMap<String, String>> array_type;
	/**
	 * Null until createTemplate runs; save returns early while it is null.
	 */
	private AdapterReport listAdapter=null;
	
	
	/**
	 * Keeps the ids that build the download paths; onSaveInstanceState stores them so onCreate can
	 * restore them.
	 */
	public FragmentEquipmentRecord(String reportID, String constID,
			String reportName, String templateID) {
		super();
		this.reportID = reportID;
		this.constID = constID;
		this.reportName = reportName;
		this.templateID = templateID;
	}
	/** The system recreates the fragment through this constructor; onCreate restores its fields. */
	public FragmentEquipmentRecord() {
	}

	public static Fragment newInstance(String reportID, String constID,
			String reportName, String templateID) {		
		return new FragmentEquipmentRecord(reportID,constID,reportName,templateID);
	}
	
	 /**
	  * Implemented by the host activity; openTable receives the template table index, a 0 or 1
	  * type from onListItemClick, the template rows and columns, and the matching response table.
	  */
	 public interface OnArticleSelectedListener {
	        public void openTable(int tabID, int type, ArrayList<FormTableRow> items,ArrayList<FormTableColumn> columns,MaintenanceFormTablesResponses result);
	    }
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the listener fails here, at attach time, rather than on
        // the first table click.
        try {
            mListener = (OnArticleSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnArticleSelectedListener");
        }
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			reportID = savedInstanceState.getString("reportID");
			constID = savedInstanceState.getString("constID");
			reportName = savedInstanceState.getString("reportName");
			templateID = savedInstanceState.getString("templateID");
		}
		setHasOptionsMenu(true);
		// Keeps this instance, with its downloaded template and responses, across configuration
		// changes.
		setRetainInstance(true);
        // The application context is not tied to the activity, so the background threads can keep
        // using it.
        context =getActivity().getApplicationContext();   
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("reportID", reportID);
		outState.putString("constID", constID);
		outState.putString("reportName", reportName);
		outState.putString("templateID", templateID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.listview_report, container, false);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Created here, the handler runs on the main thread; message 0 shows an error toast and
		// message 1 builds the list from template.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					Toast.makeText(context, getString(R.string.error),Toast.LENGTH_SHORT).show();
				}
				else if(msg.what == 1){
					createTemplate(template);		
				}
			}
		};
		
		Thread checkUpdate = new Thread() {
			public void run() {
				//download template
				BufferedReader content = (BufferedReader) DAL.getObject(context, "maintenance/template/"+templateID+"/"+AP4Mobile.getInstance().getUserInfo().getToken());
				Gson gson = new Gson();  
				try {
					 // Only the first line is read, so the whole JSON must be on that line. An
					 // IOException or a failed download leaves template null, which is reported
					 // as an error.
					 String content2 = content != null ? content.readLine() : null;
					 template = gson.fromJson(content2, FormReport.class);
				} catch (IOException e) {
					e.printStackTrace();
				} 
				// Responses are requested only after a template has been parsed.
				if(template==null){
					handler.sendEmptyMessage(0);
					return;
				}
				else{
					//download responses
					BufferedReader content3 = (BufferedReader) DAL.getObject(context, "maintenance/equiprecord/responses/"+reportID+"/"+AP4Mobile.getInstance().getUserInfo().getToken());
					Gson gson2 = new Gson();  
					try {
						 String content4 = content3 != null ? content3.readLine() : null;
						 respoVersion = gson2.fromJson(content4, MaintenanceFormVersion.class);
					} catch (IOException e) {
						e.printStackTrace();
					} 
				}
				// Message 1 is sent only when both downloads parsed, so createTemplate and the
				// later steps can read template and respoVersion.
				if(respoVersion!=null){
					handler.sendEmptyMessage(1);
				}else{
					handler.sendEmptyMessage(0);
					return;
				}	
			}
			
			
		};
		// The downloads run in the background; the handler fills the list once they finish.
		checkUpdate.start();
		// The buttons are wired while the downloads still run; Save does nothing until the list
		// exists.
		Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();	
			}
		});
	
		Button btnSave = (Button) view.findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();	
			}
		});
	
		
	}
	
	private void save() {
		// Until the downloads have filled the list, or after they failed, there is nothing to save.
		if (listAdapter == null) return;
		// The new version copies the identifying data of the downloaded one and takes its field
		// responses from the widgets.
		MaintenanceFormVersion respFinal = new MaintenanceFormVersion();
		respFinal.setObjectId(respoVersion.getObjectId());
		respFinal.setObjectVersionId(respoVersion.getObjectVersionId());
		respFinal.setResponsibleId(respoVersion.getResponsibleId());
		respFinal.setDate(respoVersion.getDate());
		respFinal.setTemplateFormId(respoVersion.getTemplateFormId());
		// Null means a required field was empty or a radio group had no choice; a toast was
		// already shown and nothing is posted.
		List<MaintenanceFormFieldResponses> aux = newMaintenanceFormFieldResponses2();
		if(aux != null){
		respFinal.setFields(aux);	
		// Tables go out as held in respoVersion, including any replaced through addTable.
		respFinal.setTables(respoVersion.getTables());	
		respFinal.setSharedObjects(respoVersion.getSharedObjects());	
		Gson gson = new Gson();
	    HashMap<String, Object> payLoad = new HashMap<String, Object>();
	    // The whole version is sent as one JSON string under the key form.
	    payLoad.put("form", gson.toJson(respFinal));
		final LoadingDialog dialog = new LoadingDialog(getActivity());
		Thread checkUpdate = new Thread() {
			public void run() {
				//send the new version
				flag = DAL.setDoPost(context, "maintenance/equiprecord/insertVersion/"+AP4Mobile.getInstance().getUserInfo().getToken(), payLoad);
				view.post(new Runnable() {
					public void run() {
						dialog.dismiss();
						// On failure the dialog just closes and the form stays open for another
						// try.
						if (flag) {
							getActivity().onBackPressed();
							// As after a new record, the list in the center pane loads again.
							((ListEquipmentRecord) getFragmentManager().findFragmentById(R.id.frag_center)).onActivityCreated(null);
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
	
	private void createTemplate(FormReport formReport) {
        // Rebuilt on each call, so rows from an earlier call never accumulate.
        array_type = new ArrayList<HashMap<String, String>>();
       if(formReport != null){
        	
            // Each field row carries as its text the stored response from getItem, or an empty
            // string, and a required entry only when the field is required.
            List<FormField> items = formReport.getFields();
            for (int i = 0; i < items.size(); i++) {
                HashMap<String, String> fields = new HashMap<String, String>();
                fields.put("fieldID", items.get(i).getFormFieldID().toString());
                fields.put("type", items.get(i).getFormFieldTypeID().toString());
                fields.put("desc", items.get(i).getFormFieldLabel());
                fields.put("text", getItem(items.get(i).getFormFieldID().toString()));
                if(items.get(i).isRequired()){
                	fields.put("required", "true");
                }
                array_type.add(fields);
            }
            // Table rows follow all field rows; tableNumber is the table's position in the
            // template list, so the third table gets 2.
            List<FormTable> table = formReport.getTables();
            if(table!=null){
	            for (int j= 0; j < table.size(); j++) {
	                HashMap<String, String> fields = new HashMap<String, String>();
	                fields.put("fieldID", table.get(j).getFormTableID().toString());
	                fields.put("type", table.get(j).getFormTableTypeID().toString());
	                fields.put("desc", table.get(j).getFormTableLabel());
	                fields.put("tableNumber", ""+j);
	                array_type.add(fields);
	            }
           }
            listAdapter = new AdapterReport(context, array_type);
            setListAdapter(listAdapter);               
        }else{
        	// With no template the list still gets an empty adapter, so save and the row lookups
        	// find a non-null listAdapter.
        	Toast.makeText(context, getString(R.string.equipment_record_empty), Toast.LENGTH_SHORT).show();
        	listAdapter = new AdapterReport(context, new ArrayList<HashMap<String, String>>());
            setListAdapter(listAdapter);   
        }

    }
	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id){	
        // The row view's id is read as the index of the template table and its tag as the template
        // table id.
        int tabID = v.getId();		
        int tabIDresp=-1;
        String tableId = v.getTag().toString(); 
        //find the matching response table
        for(int i = 0; i < respoVersion.getTables().size();i++){
        	if(respoVersion.getTables().get(i).getTemplateTableId().toString().equals(tableId)){
        		tabIDresp = i;
        		break;
        	}
        	
        }
        // If no response table matches, the click does nothing.
        if(tabIDresp!=-1){
	        ArrayList<FormTableRow> items = template.getTables().get(tabID).getTableRows();
	        ArrayList<FormTableColumn> columns =template.getTables().get(tabID).getTableColumns();
	        MaintenanceFormTablesResponses result =  respoVersion.getTables().get(tabIDresp);
	        int type;
	        // Rows of one fixed table type open with type 0, all others with 1.
	        if (array_type.get(position).get("type").toString().equalsIgnoreCase("654DF28B-8B97-4732-B2A6-342527EA40C7")) {
	            type = 0;
	        } else {
	            type = 1;
	        }
	        mListener.openTable(tabID,type,items,columns,result); 	
        }
	}
	
	/**
	 * Searches the views the adapter holds for the one tagged with fieldId, or returns null, which
	 * newMaintenanceFormFieldResponses2 treats as a row with no widget to read.
	 */
	private View getViews(String fieldId) {
		ArrayList<View> views = listAdapter.getViews();
		for (int i = 0; i < views.size(); i++) {
			if (fieldId.equals(views.get(i).getTag().toString())) {
				return views.get(i);
			}
		}
		return null;
	}
	
	
	/**
	 * Maps four fixed field type identifiers, compared ignoring case, to the codes 1 to 4 that
	 * newMaintenanceFormFieldResponses2 uses; any other value yields -1.
	 */
	private int getType(String type) {
		if(type.equalsIgnoreCase("E025A596-09EC-41CD-B9F3-95966C114853")){
			return 1;
		}
		else if (type.equalsIgnoreCase("14CF69BC-E889-4D34-B5D3-7F02C501C3C7")) {
			return 2;
		}
		else if (type.equalsIgnoreCase("160ADA11-EF51-49BA-A6B1-416250EAC8A5")) {
			return 3;
		}
		else if (type.equalsIgnoreCase("B1EF3E30-1E72-4036-8E04-7990D92357FD")) {
			return 4;
		}
		else
		 return -1;
		
	}
	
	/**
	 * Returns the stored response of the first entry whose template field id matches item,
	 * ignoring case, or an empty string when none matches or there are no fields.
	 */
	private String getItem(String item){
		List<MaintenanceFormFieldResponses> fields =  respoVersion.getFields();
		if(fields!=null){
		for(int i=0;i<fields.size();i++){
			String aux =fields.get(i).getTemplateFieldId().toString();
			if (aux.equalsIgnoreCase(item)) {
				return fields.get(i).response;
			}
		}
		}
		return "";
	}
	
	
	
	/**
	 * tabID is a position in the response table list; the table there is swapped for the new one
	 * and the list is set back on respoVersion, while -1 leaves it unchanged.
	 */
	public void addTable(int tabID, MaintenanceFormTablesResponses table){
		List<MaintenanceFormTablesResponses> temp = respoVersion.getTables();
		if(tabID!=-1){
		temp.remove(tabID);
		temp.add(tabID, table);
		respoVersion.setTables(temp);
		}
	}
	
	/**
	 * Builds the field responses to send, or returns null after a toast when validation fails. For
	 * each template field it reads the matching row's widget, or falls back to the row's stored
	 * text, then writes that value into the response entry with the same template field id. Fields
	 * with no response entry are not added.
	 */
	private List<MaintenanceFormFieldResponses> newMaintenanceFormFieldResponses2(){
		List<MaintenanceFormFieldResponses> temp = respoVersion.getFields() ;
		// A version downloaded without field responses has no entries to update.
		if (temp == null) temp = new ArrayList<>();
		List<FormField> items = template.getFields() ;
		int fiedsSize = template.getFields().size();
		// Field i of the template is row i of array_type because createTemplate adds the field
		// rows first, in the same order.
		for (int i = 0; i < fiedsSize; i++) {
			boolean required  = items.get(i).isRequired();
			String itemR="";
        	View temp2 = getViews(array_type.get(i).get("fieldID").toString());
        	String tag;
        	// Without a widget the row keeps its downloaded text; a required field fails here
        	// unless its type code is 3 or 4, so a required code 1 field with no view stops the
        	// save.
        	if(temp2==null){
        		int aux2 = getType(array_type.get(i).get("type").toString());
        		tag = array_type.get(i).get("fieldID").toString();
        		if(required && aux2!=3 && aux2 !=4){
        			Toast.makeText(context, getString(R.string.requested_fields),Toast.LENGTH_SHORT).show();
        			return null;
        		}
        		itemR = array_type.get(i).get("text");
        	}
        	else{
        		
                // The widget's view id is read as the same 1 to 4 type code; any other id leaves
                // itemR empty.
                int aux=  temp2.getId();
                tag  = temp2.getTag().toString();
               
		        if(aux==1 || aux ==2 || aux==3 || aux==4 ){	
			        switch (aux) {
			            case 1:
			            	EditText text = (EditText) temp2.findViewById(R.id.editText);
			            	if(text !=null){
			            		// A blank required entry clears the text, shows a toast and
			            		// cancels the whole save.
			            		if(required && text.getText().toString().trim().equals(""))
			            		{
			            			Toast.makeText(context, getString(R.string.requested_fields),Toast.LENGTH_SHORT).show();
			                		text.setText("");
			                		return null;
			            		}
			            		itemR = text.getText().toString();    	
			            	}
			            	else{
			            		itemR ="";
			            	}
			                break;
			            case 2:
			            	EditText text2 = (EditText) temp2.findViewById(R.id.textArea);
			            	if(text2!=null){
			            		if(required && text2.getText().toString().trim().equals(""))
			            		{
			            			Toast.makeText(context, getString(R.string.requested_fields),Toast.LENGTH_SHORT).show();
			                		text2.setText("");
			                		return null;
			            		}
			            		itemR = text2.getText().toString();
			            	}
			            	else{
			            		itemR ="";
			            	}
			                break;
			            case 3:	
			            	RadioGroup yesNo = (RadioGroup) temp2.findViewById(R.id.radioGroup1);
			            	if(yesNo !=null){
			            		// The selected radio button's label, lowercased, becomes the
			            		// response; with none selected the save is cancelled even if the
			            		// field is not required.
			            		int selectedId = yesNo.getCheckedRadioButtonId();
			            		RadioButton radioButton = (RadioButton) temp2.findViewById(selectedId);
			            		if(selectedId!=-1){
			            		itemR = radioButton.getText().toString().toLowerCase();
			            		if(itemR.equalsIgnoreCase("sim")) {
			            		}
			            		else if(itemR.equalsIgnoreCase("não")) {
			            		}
			            		}
			            		else{
			            			Toast.makeText(context, getString(R.string.error),Toast.LENGTH_SHORT).show();
		                    		return null;
			            		}
			            	}
			            	break;
			            case 4:
			            	CheckBox  ch = (CheckBox) temp2.findViewById(R.id.checkBox);
			            	// A checked box gives yes, an unchecked or missing one gives no.
			            	if(ch !=null){
			            		if(ch.isChecked()){
			            			itemR = "yes";
			            		}
			            		else{
			            			itemR = "no";
			            		}
			            	}
			            	else{
			            		itemR = "no";
			            	}	            	
			                break;
			        }          
			    }
        	}
        	// Only the first entry whose template field id matches the tag is updated; a field
        	// without a response entry is skipped.
        	for(int y = 0; y< temp.size();y++){
        		String e = respoVersion.getFields().get(y).getTemplateFieldId().toString();
        		if(e.equals(tag)){
        		temp.get(y).response = itemR;
        		break;
        		}  
        	}
        }    	
		return temp;
		
	}
	
}
