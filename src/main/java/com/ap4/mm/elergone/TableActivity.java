/*
 * Shows a form table one column at a time so the user can fill in a value for each row, then hands
 * the whole grid back to the calling activity. onCreate reads the row and column definitions and
 * any saved answers from the intent, then fetches the brand list on a background thread. A
 * main-thread Handler then builds the screen with fillGUI (text fields only) or fillGUI2 (brand
 * and model spinners in the first two rows), chosen by tabType. The field position names the
 * column on screen; Previous and Next copy that column's inputs into res before moving. Save
 * builds a fresh grid with getDataFromTable or getDataFromTable2 and returns it with tabID as the
 * activity result.
 */
package com.ap4.mm.elergone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.ap4.dal.DAL;
import com.ap4.mm.AP4Mobile;
import com.ap4.mm.LoadingDialog;
import com.ap4.mm.R;

import java.util.ArrayList;

public class TableActivity extends AppCompatActivity implements AbsListView.OnScrollListener {
    /**
     * Row and column definitions; row index i maps to grid row i + 1 and column index j to grid
     * column j + 1 in the responses.
     */
    ArrayList<FormTableRow> rows;
    ArrayList<FormTableColumn> columns;
    /**
     * Returned unchanged as the tableID extra so the caller can tell which table the result
     * belongs to.
     */
    int tabID;
    /**
     * 0 selects text fields only (fillGUI, getDataFromTable); any other value selects the spinner
     * layout (fillGUI2, getDataFromTable2).
     */
    int tabType;
    /**
     * Saved answers grid: row 0 holds column IDs, column 0 holds row IDs, and cell [i + 1][j + 1]
     * holds the answer for row i, column j. Previous and Next overwrite its responses with the
     * current inputs.
     */
    MaintenanceFormTablesResponses res;

    /**
     * Each inner list describes one brand, and element 0 is its ID, which is matched against saved
     * answers and sent when fetching models.
     */
    ArrayList<ArrayList<String>> brands = new ArrayList<>();
    /**
     * Models of the brand loaded last; replaced on each brand selection, so it only matches the
     * model spinner of the column on screen.
     */
    ArrayList<ArrayList<String>> models = new ArrayList<>();

    /**
     * Cleared in onCreate when no saved grid came in; set to true after the first Previous or
     * Next, since res then holds a grid built from the inputs.
     */
    boolean existResponses = true;
    String tableName = "";

    /**
     * Shown while the brand list loads; the handler dismisses it on both outcomes and onDestroy
     * cancels it if still up.
     */
    LoadingDialog dialog;

    Button btn;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        context = getApplicationContext();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The lists and the responses arrive as Serializable extras and are cast back here.
            rows = (ArrayList<FormTableRow>) extras.getSerializable("tableRows");
            columns = (ArrayList<FormTableColumn>) extras.getSerializable("tableColumns");
            res = (MaintenanceFormTablesResponses) extras.getSerializable("responses");
            tabID = extras.getInt("tabID");
            tabType = extras.getInt("tabType");
            tableName = extras.getString("tableName");
        }

        // With no saved grid every field starts empty, the spinners use their default indexes, and
        // columns other than the current one are saved as empty strings.
        if (res.getResponses() == null || res.responses.length == 0)
            existResponses = false;

        getSupportActionBar().setTitle(tableName);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        dialog = new LoadingDialog(this);
        dialog.show();

        // Created on the main thread, so handleMessage runs there and may build views. Message 0
        // means the brand fetch failed and only the dialog is closed; message 1 means the brands
        // are ready and the form is built.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    dialog.dismiss();
                } else if (msg.what == 1) {

                    if (tabType == 0) {
                        fillGUI();
                    } else {
                        fillGUI2();
                    }
                    dialog.dismiss();
                }
            }
        };
        // The network call runs off the main thread; its result is stored in brands before message
        // 1 is sent, so fillGUI2 sees the loaded list.
        Thread checkUpdate = new Thread() {

            public void run() {

                brands = DAL.makeDoGetArrayOfArray(getApplicationContext(),"maintenance/equipments/getbrands/" + AP4Mobile.getInstance().getUserInfo().getToken());

                if (brands != null)
                    handler.sendEmptyMessage(1);
                else {
                    handler.sendEmptyMessage(0);
                }
            }
        };
        checkUpdate.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling a dialog that is still showing keeps it from outliving the activity, for
        // example when the user leaves before the brand fetch ends.
        if (dialog != null)
            if (dialog.isShowing())
                dialog.cancel();
    }

    /**
     * Builds the screen for column position, with one label row and one text field row per form
     * row, and wires Save, Cancel and the navigation buttons. Each call inflates a new layout and
     * replaces the content view, so later findViewById calls find only this column's fields.
     */
    private void fillGUI() {
        LayoutInflater li = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.table_equipment, null);

        RelativeLayout sv = (RelativeLayout) v.findViewById(R.id.table);

        TableLayout Table = new TableLayout(this);


        // The table sits inside a horizontal scroll view so wide content can scroll sideways.
        HorizontalScrollView hsv = new HorizontalScrollView(this);



        String[][] response = null;
        // Saved answers are offset by one in both directions because row 0 and column 0 of the
        // grid hold IDs.
        if (existResponses)
            response = res.getResponses();

            TextView titleView = (TextView) v.findViewById(R.id.title);
            String s = columns.get(position).getColumnLabel().toString();
            titleView.setText(s);
            for (int i = 0; i < rows.size(); i++) {

                TableRow labelRow = new TableRow(this);
                TextView labelView = new TextView(this);
                labelView.setGravity(Gravity.CENTER_VERTICAL);
                String s1 = rows.get(i).getRowLabel().toString();
                labelView.setText(s1);
                labelRow.addView(labelView);
                Table.addView(labelRow);

                TableRow valueRow = new TableRow(this);
                String val = "";
                EditText editText = new EditText(this);
                // For row 2 on column 0 this reads response[3][1].
                if (existResponses)
                    val = response[i + 1][position + 1];
                editText.setText(val);
                // view id encodes row and column as "<row>0<column>"
                int id = Integer.parseInt(Integer.toString(i) + "0" + Integer.toString(position));
                // Row 2 of column 3 gives the string 203 and the id 203; getDataFromTable rebuilds
                // the same string to find the field.
                editText.setId(id);
                editText.setSingleLine(true);
                valueRow.addView(editText);
                Table.addView(valueRow);


            }



        Button btnSave = (Button) v.findViewById(R.id.btnSave);
        // Save reads the column on screen plus the saved values of the others and returns the grid
        // with RESULT_OK; the tabType check picks the reader that matches the layout.
        btnSave.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
            MaintenanceFormTablesResponses respostas;

                if (tabType == 0) {
                    respostas = getDataFromTable();
                } else {
                    respostas = getDataFromTable2();
                }

                Intent returnIntent = new Intent();
                returnIntent.putExtra("tableID", tabID);
                returnIntent.putExtra("result", respostas);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
        // Cancel finishes without setting a result.
        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });


        hsv.addView(Table);
        sv.addView(hsv);
        setContentView(v);

        // On the first column Previous is hidden, and on the last column Next is hidden; with one
        // column both are hidden.
        if (position - 1 >= 0)
            navigationButtonPrevious((Button) v.findViewById(R.id.btnPrev));
        else
            v.findViewById(R.id.btnPrev).setVisibility(View.GONE);
        if (position + 1 < columns.size())
            navigationButtonNext((Button) v.findViewById(R.id.btnNext));
        else
            v.findViewById(R.id.btnNext).setVisibility(View.GONE);

    }

    /**
     * Builds the same column screen as fillGUI, but rows 0 and 1 get spinners for brand and model,
     * and later rows get text fields, each with id row * 100 + position. The table is added
     * without a horizontal scroll view. The model spinner gets no adapter here; it is filled when
     * the brand spinner reports its selection.
     */
    private void fillGUI2() {
        LayoutInflater li = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.table_equipment, null);

        RelativeLayout sv = (RelativeLayout) v.findViewById(R.id.table);

        TableLayout Table = new TableLayout(this);

        String[][] response = null;
        if(existResponses)
            response = res.getResponses();

            TextView titleView = (TextView) v.findViewById(R.id.title);
            String s = columns.get(position).getColumnLabel().toString();
            titleView.setText(s);

            for (int i = 0; i < rows.size(); i++) {

                TableRow labelRow = new TableRow(this);
                TextView labelView = new TextView(this);
                labelView.setPadding(5, 0, 0, 0);
                labelView.setGravity(Gravity.CENTER_VERTICAL);
                String s1 = rows.get(i).getRowLabel().toString();
                labelView.setText(s1);
                labelRow.addView(labelView);
                labelRow.setGravity(Gravity.CENTER_VERTICAL);
                Table.addView(labelRow);

                TableRow valueRow = new TableRow(this);

                if (i == 0 || i == 1) {

                    Spinner sp = new Spinner(this);
                    // Column 4 gets id 4 for the brand spinner, 104 for the model spinner and 204
                    // for the text field of row 2.
                    int id = i * 100 + position;
                    sp.setId(id);
                    if (i == 0) {
                        sp.setFocusable(false);
                        // fillGUI2 only runs after brands came back non-null, so the adapter
                        // always gets a loaded list.
                        sp.setAdapter(new AdapterSpinner(this, R.layout.spinner_dropdown_item, brands));
                        sp.setPadding(0, -10, 0, -10);
                        // The saved brand ID sits in grid row 1; getSpinner returns its index in
                        // brands, or 1 when nothing matches or no grid was saved.
                        int selected = getSpinner(position + 1);
                        sp.setSelection(selected);
                    }

                    // Both spinners share this listener, but only the brand spinner acts. Android
                    // also reports the initial selection after layout, so the models for the
                    // preselected brand load without user action.
                    sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        // The position parameter is the chosen list index and hides the column
                        // field; the column is recovered below as id % 100.
                        @Override
                        public void onItemSelected(final AdapterView<?> parent, View view, final int position, long row) {
                            final int id = parent.getId();
                            // brand spinner (row 0): reload the model spinner of the same column (row 1, id + 100)
                            if (id < 100) {
                                // In column c, the brand spinner's id is c and the model
                                // spinner's is 100 + c, for example 3 and 103.
                                final Spinner up = (Spinner) findViewById(id + 100);

                                up.setPadding(0, -10, 0, -10);

                                // Element 0 of the chosen brand is its ID and goes into the
                                // request path.
                                final String brandID = brands.get(position).get(0).toString();
                                Thread checkUpdate = new Thread() {

                                    public void run() {

                                        final ArrayList<ArrayList<String>> result = DAL.makeDoGetArrayOfArray(getApplicationContext(),
                                                "maintenance/equipments/getequipments/" + brandID +
                                                "/" + AP4Mobile.getInstance().getUserInfo().getToken());
                                // The models are set and shown on the main thread, which does
                                // not wait for the fetch.
                                runOnUiThread(new Runnable() {
                                public void run() {
                                    // A reply for a brand that is no longer chosen is dropped.
                                    if (parent.getSelectedItemPosition() != position) return;
                                    models = result;
                                    if (models != null) {

                                        // An empty reply still gets a single placeholder entry so
                                        // the model spinner shows one item; no saved selection is
                                        // applied in that case.
                                        if (models.isEmpty()) {
                                            ArrayList<String> empty = new ArrayList<String>();
                                            empty.add("00000000-0000-0000-0000-000000000000");
                                            empty.add("");
                                            empty.add("equipment");
                                            models.add(empty);
                                            up.setAdapter(new AdapterSpinner(TableActivity.this, R.layout.spinner_dropdown_item,
                                                    models));
                                        } else {
                                            up.setAdapter(new AdapterSpinner(TableActivity.this, R.layout.spinner_dropdown_item,
                                                    models));
                                            // For id 104 this gives column 4, and getSpinner2
                                            // looks up the saved model ID in grid row 2, column 5.
                                            int p = id % 100;
                                            int selected = getSpinner2(p + 1);
                                            up.setSelection(selected);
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

                    valueRow.addView(sp);
                }
                else {
                    String val = "";
                    EditText editText = new EditText(this);
                    // Row i reads grid row i + 1, as in fillGUI.
                    if(existResponses)
                        val = response[i + 1][position + 1];
                    editText.setText(val);
                    int id = i * 100 + position;
                    editText.setGravity(Gravity.CENTER_VERTICAL);
                    editText.setId(id);
                    valueRow.addView(editText);
                }
                Table.addView(valueRow);
            }
                // Save and Cancel behave as in fillGUI.
                Button btnSave = (Button) v.findViewById(R.id.btnSave);
                btnSave.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        MaintenanceFormTablesResponses respostas;

                        if (tabType == 0) {
                            respostas = getDataFromTable();
                        } else {
                            respostas = getDataFromTable2();
                        }

                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("tableID", tabID);
                        returnIntent.putExtra("result", respostas);
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                });
                Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
                btnCancel.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        finish();
                    }
                });
        sv.setGravity(Gravity.CENTER_VERTICAL);
        Table.setGravity(Gravity.CENTER_VERTICAL);
        // Here the table goes straight into the layout, without horizontal scrolling.
        sv.addView(Table);
        setContentView(v);

        if (position - 1 >= 0)
            navigationButtonPrevious((Button) v.findViewById(R.id.btnPrev));
        else
            v.findViewById(R.id.btnPrev).setVisibility(View.GONE);
        if (position + 1 < columns.size())
            navigationButtonNext((Button) v.findViewById(R.id.btnNext));
        else
            v.findViewById(R.id.btnNext).setVisibility(View.GONE);

    }


    /**
     * Builds a new grid with rows.size() + 1 by columns.size() + 1 cells, for example 3 by 4 for 2
     * rows and 3 columns. IDs fill row 0 and column 0, and cell [0][0] stays null. The column on
     * screen is read from its text fields, and every other column is copied from res.
     */
    private MaintenanceFormTablesResponses getDataFromTable() {
        MaintenanceFormTablesResponses resp = new MaintenanceFormTablesResponses();
        resp.templateTableId = res.getTemplateTableId();
        String[][] tabResponse = new String[rows.size() + 1][ columns.size() + 1];
        for (int i = 0; i < columns.size(); i++) {
            String s = columns.get(i).getFormTableColumnID().toString();
            tabResponse[0][i + 1] = s;
        }
        for (int i = 0; i < rows.size(); i++) {
            tabResponse[i + 1][0] = rows.get(i).getFormTableRowID().toString();
            for (int j = 0; j < columns.size(); j++) {
                if (j == position) {
                    // Rebuilds the id fillGUI gave the field, for example row 1 and column 2 give
                    // 102.
                    String idd = i + "0" + j;
                    int id = Integer.parseInt(idd);
                        EditText ed = (EditText) findViewById(id);
                        String s = ed.getText().toString();
                        tabResponse[i + 1][j + 1] = s;
                } else {
                    // Without saved responses the other columns start as "".
                    String s1 = existResponses ? res.getResponses()[i + 1][j + 1] : "";
                    tabResponse[i + 1][j + 1] = s1;
                }
            }
        }
        resp.responses = tabResponse;
        return resp;

    }

    /**
     * Same grid as getDataFromTable, but for the column on screen rows 0 and 1 store the tag of
     * the selected spinner view and later rows store the text field's text.
     */
    private MaintenanceFormTablesResponses getDataFromTable2() {
        MaintenanceFormTablesResponses resp = new MaintenanceFormTablesResponses();
        resp.templateTableId = res.getTemplateTableId();
        String[][] tabResponse = new String[rows.size() + 1][ columns.size() + 1];
        for (int i = 0; i < columns.size(); i++) {
            String s = columns.get(i).getFormTableColumnID().toString();
            tabResponse[0][i + 1] = s;
        }
        for (int i = 0; i < rows.size(); i++) {
            tabResponse[i + 1][0] = rows.get(i).getFormTableRowID().toString();
            for (int j = 0; j < columns.size(); j++) {
                // Uses position rather than j, since only the column on screen has views.
                int id = i * 100 + position;
                if (j == position) {
                    // Rows 0 and 1 give ids below 200 (for example 5 and 105). Row 2 gives 205
                    // and is a text field.
                    if (id < 200) {
                        Spinner spinner = (Spinner) findViewById(id);
                        View view = spinner.getSelectedView();
                        // A spinner whose list did not load has no selected view.
                        String s = view != null ? view.getTag().toString() : "";
                        tabResponse[i + 1][j + 1] = s;
                    }
                    else {
                        EditText ed = (EditText) findViewById(id);
                        String s = ed.getText().toString();
                        tabResponse[i + 1][j + 1] = s;
                    }
                }
                else{
                    // Without saved responses the other columns start as "".
                    String s1 = existResponses ? res.getResponses()[i + 1][j + 1] : "";
                    tabResponse[i + 1][j + 1] = s1;
                }
            }
        }
        resp.responses = tabResponse;
        return resp;

    }
    /**
     * Next first saves the current column into res, so typed values survive the switch. It then
     * sets existResponses so the next screen reads from that grid, and rebuilds the form one
     * column to the right. Returns the same button.
     */
    private Button navigationButtonNext(Button next) {
        next.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if(tabType == 0) {
                    res.setResponses(getDataFromTable().getResponses());
                    existResponses = true;
                    position ++;
                    fillGUI();
                }
                else {
                    res.setResponses(getDataFromTable2().getResponses());
                    existResponses = true;
                    position++;
                    fillGUI2();
                }
            }
        });
        return next;
    }

    /**
     * Mirror of Next, moving one column left; the button is only wired when position is above 0.
     */
    private Button navigationButtonPrevious(Button previous) {
        previous.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if(tabType == 0){
                    res.setResponses(getDataFromTable().getResponses());
                    existResponses = true;
                    position--;
                    fillGUI();
                }
                else{
                    res.setResponses(getDataFromTable2().getResponses());
                    existResponses = true;
                    position--;
                    fillGUI2();
                }
            }
        });
        return previous;
    }

    /**
     * Column on screen, from 0 to columns.size() - 1; starts at the first column and changes only
     * through the navigation buttons.
     */
    private int position = 0;

    /**
     * Returns the index in brands of the first entry whose ID equals the saved brand in grid row
     * 1, column resPos; callers pass position + 1. Index 1 is returned when nothing matches or no
     * grid was saved.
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
        }   return 1;
    }

    /**
     * Same lookup in models against grid row 2, falling back to index 0.
     */
    private int getSpinner2(int resPos) {
        if (existResponses) {
            String[][] response = res.getResponses();

            String temp = response[2][resPos];
            for (int j = 0; j < models.size(); j++) {
                String bra = models.get(j).get(0).toString();
                if (bra.equals(temp.toString())) {
                    return j;
                }
            }
        }   return 0;
    }

    /**
     * Each scroll callback shows the error string in a short toast.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only the change to the idle state shows the toast.
        if(scrollState == SCROLL_STATE_IDLE)
            Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
    }
}
