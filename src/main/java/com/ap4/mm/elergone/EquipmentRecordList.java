/*
 * Lists the equipment records the server returns for the user, and opens one of them or a new one
 * on request. load fetches the records as rows of strings on a worker thread. A main-thread
 * Handler then calls fillGUI, or closes the screen when the fetch gives null. rows turns each
 * record into a Project for AdapterProjectsList. A tap passes the record's ids to
 * EquipmentRecordActivity, the floating button opens CreateEquipmentRecord, and a RESULT_OK from
 * either screen loads the list again.
 */
package com.ap4.mm.elergone;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ap4.dal.DAL;
import com.ap4.mm.AP4Mobile;
import com.ap4.mm.AdapterProjectsList;
import com.ap4.mm.LoadingDialog;
import com.ap4.mm.R;
import com.ap4.mm.model.Project;

import java.util.ArrayList;

public class EquipmentRecordList extends AppCompatActivity implements AdapterProjectsList.OnItemClickListener {

    /**
     * Holds the rows as the server sent them. Column 0 is the report id, 1 the const id, 2 the
     * name, 4 the status, 5 the date and 7 the template id, as used by rows and onItemClick.
     */
    private ArrayList<ArrayList<String>> listEquip;
    private AdapterProjectsList listAdapter = null;
    private ArrayList<Project> array_projects;
    private RecyclerView m_Recycler = null;
    LoadingDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_projects);

        getSupportActionBar().setTitle(R.string.equipment_record);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        (findViewById(R.id.toolbar_c)).setVisibility(View.GONE);
        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(EquipmentRecordList.this, CreateEquipmentRecord.class), 0);
            }
        });
        findViewById(R.id.Projects_Swipe).setEnabled(false);

        m_Recycler = (RecyclerView) findViewById(android.R.id.list);
        m_Recycler.setLayoutManager(new LinearLayoutManager(this));

        // The adapter starts empty, and fillGUI later gives it the rows.
        listAdapter = new AdapterProjectsList(this, new ArrayList<Project>());
        listAdapter.setOnItemClickListener(this);
        m_Recycler.setAdapter(listAdapter);

        load();
    }

    /** Loads the records from the server and shows them. */
    private void load() {
        // Each call makes a new dialog, replacing the one in the field.
        dialog = new LoadingDialog(this);
        dialog.show();

        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    finish();
                } else if (msg.what == 1) {
                    fillGUI();
                    dialog.dismiss();
                }
            }
        };

        Thread getReport = new Thread() {
            public void run() {

                listEquip = new ArrayList<ArrayList<String>>();
                // Null from the fetch closes the screen; an empty list still shows the
                // empty-record text.
                listEquip = DAL.makeDoGetArrayOfArray(getApplicationContext(), "maintenance/equiprecord/list/" + AP4Mobile.getInstance().getUserInfo().getToken());

                if (listEquip != null)
                    handler.sendEmptyMessage(1);
                else
                    handler.sendEmptyMessage(0);

            }
        };

        getReport.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dialog != null) {
            if (dialog.isShowing())
                dialog.cancel();
        }
    }

    /**
     * The rows that the list shows for the records (the tablet's list shows the same).
     */
    public static ArrayList<Project> rows(ArrayList<ArrayList<String>> listEquip) {
        // Takes the name from column 2, the status from column 4 and the date from column 5. In
        // the date, dashes and escaped slashes "\/" become "/" and everything from the first space
        // is dropped, so "yyyy-MM-dd hh:mm" gives "yyyy/MM/dd". Each row needs at least six
        // columns.
        ArrayList<Project> array_projects = new ArrayList<Project>();
        for (int i = 0; i < listEquip.size(); i++) {
            Project p = new Project();
            p.setName(listEquip.get(i).get(2));
            p.setEndDate(listEquip.get(i).get(5).replace("-", "/").replace("\\/", "/").split(" ")[0]);
            p.setOtherStatus(listEquip.get(i).get(4));
            array_projects.add(p);
        }
        return array_projects;
    }

    private void fillGUI() {
        ArrayList<Project> array_projects = rows(listEquip);
        // Both branches give the adapter the new rows; only the empty-list text differs.
        if (listEquip.size() > 0) {
            ((TextView) findViewById(R.id.no_data_list)).setText("");
            listAdapter.setProjects(array_projects);
            listAdapter.notifyDataSetChanged();
        } else {
            TextView no_data = ((TextView) findViewById(R.id.no_data_list));
            no_data.setText(getString(R.string.equipment_record_empty));
            listAdapter.setProjects(array_projects);
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case RESULT_OK:
                // A RESULT_OK from a record or a new one reloads the list from the server.
                load();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b;

        // Home in the action bar closes the screen.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            b = true;
        } else
            b = super.onOptionsItemSelected(item);

        return b;
    }

    @Override
    public void onItemClick(View view) {
        // The tag holds the row's position, which indexes listEquip directly, so the adapter's
        // order must match it.
        final int position = (int) view.getTag();
        final Bundle bundle = new Bundle();
        bundle.putString("reportID", listEquip.get(position).get(0));
        bundle.putString("constID", listEquip.get(position).get(1));
        bundle.putString("reportName", listEquip.get(position).get(2));
        bundle.putString("templateID", listEquip.get(position).get(7));
        final Intent myIntent = new Intent(view.getContext(), EquipmentRecordActivity.class);
        myIntent.putExtras(bundle);
        // Request code 0 is also used for the create screen; onActivityResult does not tell the
        // two apart.
        startActivityForResult(myIntent, 0);
    }
}
