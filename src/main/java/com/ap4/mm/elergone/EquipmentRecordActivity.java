/*
 * Shows one equipment record as a list of form fields and tables, and posts the edited answers
 * back to the server. onCreate downloads the template and the saved responses on a worker thread.
 * A main-thread Handler then calls createTemplate, which builds array_type with the template's
 * fields first and its tables after, and hands it to AdapterReport. Tapping a table row opens
 * TableActivity, and onActivityResult puts the returned table into responses. The confirm button
 * set up in onStart reads the field views back through newMaintenanceFormFieldResponses2 and posts
 * a new version built from responses, so both template and responses must be loaded first.
 */
package com.ap4.mm.elergone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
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
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EquipmentRecordActivity extends AppCompatActivity {

    /**
     * Set from the launching intent's extras; reportID picks the saved responses to download and
     * templateID the template.
     */
    String constID;
    String reportID;
    String reportName;
    String templateID;
    private static ArrayList<ArrayList<String>> types = new ArrayList<ArrayList<String>>();
    /**
     * Holds one map per list row: the fields come first, in template order, then one map per
     * table. Field i here is also field i of template.getFields(), which
     * newMaintenanceFormFieldResponses2 relies on.
     */
    private ArrayList<HashMap<String, String>> array_type;
    private AdapterReport listAdapter = null;
    /**
     * Written by the download thread and read on the main thread only after the Handler receives
     * message 1.
     */
    FormReport template = null;
    MaintenanceFormVersion responses = null;
    /**
     * Shared by the download and the post; onDestroy cancels it if it is still showing.
     */
    LoadingDialog dialog;
    /**
     * Result of the post, set on the worker thread and read inside the runOnUiThread callback.
     */
    boolean flag;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_report);

        // Without extras all four ids stay null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            constID = extras.getString("constID");
            reportID = extras.getString("reportID");
            reportName = extras.getString("reportName");
            templateID = extras.getString("templateID");
        }

        getSupportActionBar().setTitle(reportName);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        final ListView lv = (ListView) findViewById(android.R.id.list);

        // The dialog stays up until the Handler has handled the outcome of the download.
        dialog = new LoadingDialog(this);
        dialog.show();

        // This Handler is created in onCreate, so it runs on the main thread. Message 0 means
        // the template or the responses did not parse and closes the screen; message 1 builds the
        // list.
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    finish();
                } else if (msg.what == 1) {
                    createTemplate(template);
                    dialog.dismiss();
                }
            }
        };

        Thread checkUpdate = new Thread() {
            public void run() {
                String line = "";
                // The path is the template id followed by the user's token, and the result is cast
                // to a BufferedReader.
                BufferedReader in = (BufferedReader) DAL.getObject(getApplicationContext(), "maintenance/template/" + templateID + "/" + AP4Mobile.getInstance().getUserInfo().getToken());

                Gson gson = new Gson();

                try {
                    // Only the first line is read, so each response body is expected as
                    // single-line JSON.
                    // A failed download gives no reader, which leaves template null.
                    line = in != null ? in.readLine() : null;
                    template = gson.fromJson(line, FormReport.class);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                in = (BufferedReader) DAL.getObject(getApplicationContext(), "maintenance/equiprecord/responses/" + reportID + "/" + AP4Mobile.getInstance().getUserInfo().getToken());


                // The reader now comes from the saved-responses path keyed by reportID; a null
                // reader leaves responses null, so the screen closes.
                try {
                    line = in != null ? in.readLine() : null;
                    responses = gson.fromJson(line, MaintenanceFormVersion.class);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Message 1 is sent only when both template and responses parsed; the list and
                // the confirm button read both.
                if (template == null || responses == null)
                    handler.sendEmptyMessage(0);
                else
                    handler.sendEmptyMessage(1);
            }
        };

        // The list setup below runs at once, while the download is still in progress; rows appear
        // only when createTemplate sets the adapter.
        checkUpdate.start();

        lv.setTextFilterEnabled(true);
        lv.setDivider(null);
        lv.setDividerHeight(5);
        lv.setFooterDividersEnabled(false);
        lv.setHeaderDividersEnabled(false);
        // Each row view's id is used as the index into the template's tables, and its tag as a
        // table's template id. A row whose tag matches no table in responses does nothing on tap.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                Intent myIntent;
                int tabID = v.getId();
                int tabIDresp = -1;
                String str = v.getTag().toString();

                // Finds the position in responses' tables of the first entry whose template table
                // id equals the row's tag.
                for (int i = 0; i < responses.getTables().size(); i++) {
                    if (responses.getTables().get(i).getTemplateTableId().toString().equals(str)) {
                        tabIDresp = i;
                        break;
                    }

                }

                if (tabIDresp != -1) {
                    myIntent = new Intent(getApplicationContext(), TableActivity.class);
                    myIntent.putExtra("tableRows", template.getTables().get(tabID).getTableRows());
                    myIntent.putExtra("tableColumns", template.getTables().get(tabID).getTableColumns());
                    myIntent.putExtra("reportID", reportID);
                    myIntent.putExtra("tabID", tabID);
                    myIntent.putExtra("responses", (Serializable) responses.getTables().get(tabIDresp));
                    myIntent.putExtra("tableName", template.getTables().get(tabID).getFormTableLabel());

                    // The row's type id is compared, ignoring case, with one fixed table type id;
                    // a match gives tabType 0 and anything else gives 1.
                    if (array_type.get(position).get("type").toString().equalsIgnoreCase("654DF28B-8B97-4732-B2A6-342527EA40C7"))
                        myIntent.putExtra("tabType", 0);
                    else
                        myIntent.putExtra("tabType", 1);


                    // Request code 1; the edited table comes back in onActivityResult.
                    startActivityForResult(myIntent, 1);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Cancelling here keeps a dialog that is still on screen from outliving the destroyed
        // activity.
        super.onDestroy();
        if (dialog != null) {
            if (dialog.isShowing())
                dialog.cancel();
        }
    }

    @Override
    protected void onStart() {
        // The confirm listener is set on every start, replacing the earlier one on the same
        // button.
        super.onStart();

        Button send = (Button) findViewById(R.id.btn_confirm);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new version copies the ids, date and template form id of the downloaded
                // responses; only the field answers are rebuilt from the screen.
                MaintenanceFormVersion report = new MaintenanceFormVersion();
                report.setObjectId(responses.getObjectId());
                report.setObjectVersionId(responses.getObjectVersionId());
                report.setResponsibleId(responses.getResponsibleId());
                report.setDate(responses.getDate());
                report.setTemplateFormId(responses.getTemplateFormId());
                List<MaintenanceFormFieldResponses> newListResponseFields = newMaintenanceFormFieldResponses2();

                // A null list means a required field was left empty or a radio group had no
                // choice, and a toast has already said so, so nothing is posted.
                if (newListResponseFields != null) {
                    report.setFields(newListResponseFields);
                    report.setTables(responses.getTables());
                    report.setSharedObjects(responses.getSharedObjects());

                    final HashMap<String, Object> payLoad = new HashMap<String, Object>();
                    Gson gson = new Gson();
                    // The whole report is sent as one JSON string under the "form" key of the post
                    // payload.
                    String json = gson.toJson(report);

                    payLoad.put("form", json);

                    Thread checkUpdate = new Thread() {
                        public void run() {
                            flag = DAL.setDoPost(getApplicationContext(), "maintenance/equiprecord/insertVersion/" + AP4Mobile.getInstance().getUserInfo().getToken(), payLoad);
                            // Back on the main thread the screen closes, only on success.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    dialog.dismiss();
                                    if (flag)
                                        finish();
                                }
                            });
                        }
                    };

                    // The loading dialog keeps the screen from a second confirm while the post
                    // runs in the background.
                    dialog.show();
                    checkUpdate.start();
                }
            }
        });

    }

    /**
     * Walks the template's fields in order, reads each answer from its row view and writes it into
     * the response entry with the same template field id. A field without a view keeps its stored
     * text unless it is required and its type maps to neither 3 nor 4, which stops the walk. The
     * method returns null as soon as a check fails. For example, with three fields whose second is
     * a required text box left blank, it shows the toast, clears the box and returns null before
     * the third field is read.
     */
    private List<MaintenanceFormFieldResponses> newMaintenanceFormFieldResponses2() {
        List<MaintenanceFormFieldResponses> newListResponseFields = responses.getFields();
        // A version downloaded without field responses has no entries to update.
        if (newListResponseFields == null) newListResponseFields = new ArrayList<>();
        List<FormField> items = template.getFields();

        // The loop runs over the template fields only, so the table rows that follow them in
        // array_type are never read here.
        int fiedsSize = template.getFields().size();

        for (int i = 0; i < fiedsSize; i++) {

            boolean required = items.get(i).isRequired();

            String tag;
            String itemR = "";

            // Row i of array_type is field i of the template, because createTemplate adds the
            // fields first and in the same order.
            View vi = getViews(array_type.get(i).get("fieldID").toString());

            // No view carries this field's id, so the answer comes from the text stored when the
            // list was built.
            if (vi == null) {
                int id = getType(array_type.get(i).get("type").toString());
                tag = array_type.get(i).get("fieldID").toString();

                if (required && id != 3 && id != 4) {
                    Toast.makeText(getApplicationContext(), getString(R.string.requested_fields), Toast.LENGTH_SHORT).show();
                    return null;
                } else
                    itemR = array_type.get(i).get("text");

            } else {

                // The view's id holds the field kind, 1 to 4 as in getType; any other id leaves
                // itemR empty.
                int id = vi.getId();
                tag = vi.getTag().toString();

                if (id == 1 || id == 2 || id == 3 || id == 4) {
                    EditText editText;
                    switch (id) {
                        case 1:
                            editText = (EditText) vi.findViewById(R.id.editText);

                            if (editText != null) {
                                // Only whitespace counts as empty, so "  " fails a required field,
                                // while "a " passes and is stored untrimmed.
                                if (required && editText.getText().toString().trim().equals("")) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.requested_fields), Toast.LENGTH_SHORT).show();
                                    editText.setText("");
                                    return null;
                                }
                                itemR = editText.getText().toString();
                            } else {
                                itemR = "";
                            }

                            break;

                        case 2:

                            editText = (EditText) vi.findViewById(R.id.textArea);

                            if (editText != null) {
                                if (required && editText.getText().toString().trim().equals("")) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.requested_fields), Toast.LENGTH_SHORT).show();
                                    editText.setText("");
                                    return null;
                                }

                                itemR = editText.getText().toString();
                            } else {
                                itemR = "";
                            }
                            break;

                        case 3:

                            RadioGroup rg1 = (RadioGroup) vi.findViewById(R.id.radioGroup1);

                            if (rg1 != null) {
                                int selectedId = rg1.getCheckedRadioButtonId();
                                // Looks up the checked button inside the row;
                                // getCheckedRadioButtonId gives -1 when nothing is checked.
                                RadioButton rb1 = (RadioButton) vi.findViewById(selectedId);

                                if (selectedId != -1) {
                                    // The label is lower-cased, then "sim" becomes "yes" and "não"
                                    // becomes "no"; any other label is stored as lower-cased text.
                                    itemR = rb1.getText().toString().toLowerCase();

                                    if (itemR.equalsIgnoreCase("sim"))
                                        itemR = "yes";
                                    else if (itemR.equalsIgnoreCase("não"))
                                        itemR = "no";
                                } else {
                                    // An unanswered radio group stops the save whether or not the
                                    // field is required.
                                    Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                                    return null;
                                }
                            } else {
                                // A row without a radio group counts as "yes".
                                itemR = "yes";
                            }

                            break;

                        case 4:

                            CheckBox cb = (CheckBox) vi.findViewById(R.id.checkBox);

                            // A checked box gives "yes"; an unchecked or missing box gives "no".
                            if (cb != null) {
                                if (cb.isChecked())
                                    itemR = "yes";
                                else
                                    itemR = "no";

                            } else {
                                itemR = "no";
                            }

                            break;
                    }
                }
            }

            // Writes the answer into the first response entry whose template field id equals the
            // tag; with no match, the answer is dropped.
            for (int y = 0; y < newListResponseFields.size(); y++) {
                String e = responses.getFields().get(y).templateFieldId.toString();

                if (e.equals(tag)) {
                    newListResponseFields.get(y).response = itemR;
                    break;
                }
            }
        }

        return newListResponseFields;
    }

    /**
     * Returns the stored answer of the first response whose template field id equals itemID,
     * ignoring case. It returns "" when there is no match or responses has no fields.
     */
    private String getItem(String itemID) {

        List<MaintenanceFormFieldResponses> fields = responses.getFields();

        if (fields != null) {
            for (int i = 0; i < fields.size(); i++) {
                String resp = fields.get(i).getTemplateFieldId().toString();

                if (resp.equalsIgnoreCase(itemID))
                    return fields.get(i).response;
            }
        }
        return "";
    }

    /**
     * Builds the row maps and sets the list adapter. Fields get their stored answer under "text",
     * and get "required" only when they are required, so rows for optional fields have no such
     * key. Tables get their index under "tableNumber". A null report gives an empty list and the
     * empty-record toast.
     */
    private void createTemplate(FormReport report) {
        array_type = new ArrayList<HashMap<String, String>>();
        if (report != null) {
            List<FormField> items = report.getFields();

            for (int i = 0; i < items.size(); i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("fieldID", items.get(i).getFormFieldID().toString());
                map.put("type", items.get(i).getFormFieldTypeID().toString());
                map.put("desc", items.get(i).getFormFieldLabel());
                map.put("text", getItem(items.get(i).getFormFieldID().toString()));

                if (items.get(i).isRequired())
                    map.put("required", "true");


                array_type.add(map);

            }

            List<FormTable> table = report.getTables();

            if (table != null) {
                for (int i = 0; i < table.size(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("fieldID", table.get(i).getFormTableID().toString());
                    map.put("type", table.get(i).getFormTableTypeID().toString());
                    map.put("desc", table.get(i).getFormTableLabel());
                    map.put("tableNumber", "" + i);

                    array_type.add(map);
                }
            }

            listAdapter = new AdapterReport(this, array_type);

            // set list view
            final ListView list = (ListView) findViewById(android.R.id.list);
            list.setAdapter(listAdapter);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.equipment_record_empty), Toast.LENGTH_SHORT).show();

            listAdapter = new AdapterReport(this, new ArrayList<HashMap<String, String>>());

            // set list view
            final ListView list = (ListView) findViewById(android.R.id.list);
            list.setAdapter(listAdapter);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK changes anything: the returned table replaces the entry at index
        // "tableID" of responses' tables, and a missing index (-1) leaves them as they were. The
        // replaced tables go out with the next confirm.
        switch (resultCode) {
            case Activity.RESULT_OK:
                int tabID = data.getIntExtra("tableID", -1);
                MaintenanceFormTablesResponses tabResult = (MaintenanceFormTablesResponses) data.getSerializableExtra("result");
                List<MaintenanceFormTablesResponses> oldTab = responses.getTables();

                if (tabID != -1) {
                    oldTab.remove(tabID);
                    oldTab.add(tabID, tabResult);
                    responses.setTables(oldTab);
                }

                break;

            case Activity.RESULT_CANCELED:
                break;
        }
    }

    /**
     * Searches the views AdapterReport has kept, one by one, and returns the first whose tag text
     * equals the given id, or null if none does.
     */
    private View getViews(String adapterView) {
        View v;
        ArrayList<View> views = listAdapter.getViews();

        for (int i = 0; i < views.size(); i++) {
            if (adapterView.equals(views.get(i).getTag().toString())) {
                v = views.get(i);
                return v;
            }
        }


        v = null;
        return v;
    }

    // Maps a field type id to its view kind: 1 text, 2 text area, 3 radio group, 4 check box
    private int getType(String id) {
        // The comparison ignores case. An id matching none of the four gives -1, which
        // newMaintenanceFormFieldResponses2 treats like a text field when it decides whether a
        // missing required view stops the save.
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

}
