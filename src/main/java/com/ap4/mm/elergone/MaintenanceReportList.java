/*
 * Displays the user's maintenance reports as a list that can be switched between open and
 * completed reports. Each load starts a background thread that fetches a JSON array of string rows
 * for the user's token and parses it into listMain. It then posts a message to a Handler, which
 * rebuilds the adapter through fillGUI on the thread that created it. The showingOpen flag decides
 * both the display order and how a tapped row maps back to its index in listMain. Tapping a row
 * opens MaintenanceReportActivity with that row's fields, and an OK result reloads the open list.
 */
package com.ap4.mm.elergone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.ap4.mm.AP4Mobile;
import com.ap4.mm.AdapterProjectsList;
import com.ap4.mm.LoadingDialog;
import com.ap4.mm.R;
import com.ap4.mm.model.Project;
import com.ap4.mm.utils.HTTPCallbackInterface;
import com.ap4.mm.utils.HttpRequests;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * implement Maintenance report list options.
 */
public class MaintenanceReportList extends AppCompatActivity implements AdapterProjectsList.OnItemClickListener {
    private RecyclerView m_Recycler;
    private AdapterProjectsList listAdapter = null;
    LoadingDialog dialog;
    Handler handler;
    /**
     * Raw report rows as strings; by the bundle keys in onItemClick, column 0 is the report id, 2
     * the date, 3 the work order, 4 the project and 9 the work order id.
     */
    ArrayList<ArrayList<String>> listMain;
    private String request = null;

    /**
     * True while open reports are shown in server order, false while completed reports are shown
     * reversed.
     */
    public boolean showingOpen;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview);

        getSupportActionBar().setTitle(R.string.maintenance_report);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        listAdapter = new AdapterProjectsList(getApplicationContext(), new ArrayList<Project>());
        m_Recycler = (RecyclerView) findViewById(android.R.id.list);
        m_Recycler.setLayoutManager(new LinearLayoutManager(this));
        m_Recycler.setAdapter(listAdapter);
        listAdapter.setOnItemClickListener(this);
        loadInfo();

        // Set after loadInfo starts, but the handler's message is only processed after onCreate
        // returns on the main thread, so fillGUI already sees true.
        showingOpen = true;


    }

    /**
     * Always labels the view as open work orders and creates a new dialog and handler.
     * getReportsConcluded reuses that handler, so this method must have run before it.
     */
    public void loadInfo(){
        getSupportActionBar().setSubtitle(getApplicationContext().getString(R.string.open_work_orders));
        dialog = new LoadingDialog(this);
        dialog.show();


        // A Handler created without a looper binds to the calling thread, which is the UI thread
        // for every caller here, so fillGUI may touch views.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                // what 0 means the request failed, so the list is redrawn from the emptied listMain
                // and the dialog closed; what 1 means listMain now holds the parsed rows.
                if (msg.what == 0) {//Error
                    fillGUI();
                    dialog.dismiss();
                } else if (msg.what == 1) {//worked
                    fillGUI();
                    dialog.dismiss();
                }
            }
        };

        Thread getReport = new Thread() {
            public void run() {
                // Reset before the request so that a failed request leaves an empty list instead
                // of the previous rows.
                listMain = new ArrayList<ArrayList<String>>();

                request = getString(R.string.urixml)
                        + "maintenance/reports/list/" + AP4Mobile.getInstance().getUserInfo().getToken();
                HttpRequests.get(getString(R.string.urixml)
                    + "maintenance/reports/list/" + AP4Mobile.getInstance().getUserInfo().getToken(),
                        new HTTPCallbackInterface() {
                            @Override
                            public void successCallback(String resp) {
                                Gson gson = new Gson();
                                Type collectionType =
                                        new TypeToken<ArrayList<ArrayList<String>>>() {
                                        }.getType();

                                // Each JSON inner array becomes one row of strings, so the row's
                                // column positions come straight from the server's order.
                                listMain = gson.fromJson(resp.toString(), collectionType);
                                handler.sendEmptyMessage(1);
                            }

                            @Override
                            public void errorCallback(int errorCode) {
                                handler.sendEmptyMessage(0);
                            }
                        });
            }
        };
        getReport.start();
    }

    /**
     * Same flow as loadInfo against the completedlist endpoint. It shows no dialog and sets no
     * subtitle itself, since the menu handler does both.
     */
    public void getReportsConcluded(){
        Thread getReport = new Thread() {
            public void run() {
                listMain = new ArrayList<ArrayList<String>>();

                HttpRequests.get(getString(R.string.urixml)
                        + "maintenance/reports/completedlist/"
                        + AP4Mobile.getInstance().getUserInfo().getToken(),
                    new HTTPCallbackInterface() {
                        @Override
                        public void successCallback(String resp) {
                            Gson gson = new Gson();
                            Type collectionType =
                                    new TypeToken<ArrayList<ArrayList<String>>>() {
                                    }.getType();

                            listMain = gson.fromJson(resp.toString(), collectionType);
                            handler.sendEmptyMessage(1);
                        }

                        @Override
                        public void errorCallback(int errorCode) {
                            handler.sendEmptyMessage(0);
                        }
                    });
            }
        };
        getReport.start();


    }

    public void onDestroy(){
        super.onDestroy();
        if (dialog != null && dialog.isShowing())
            dialog.cancel();
    }

    /**
     * Maps each row to a Project using column 3 as the name, column 2 as the date and column 4 as
     * the status. An empty list shows the no_list_maintenance view instead.
     */
    private void fillGUI() {
        ArrayList<Project> array_projects = new ArrayList<>();
        if(listMain.size() > 0){
            findViewById(R.id.no_list_maintenance).setVisibility(View.GONE);
            if(showingOpen) {
                for (int i = 0; i < listMain.size(); i++) {
                    Project p = new Project();
                    p.setName(listMain.get(i).get(3));
                    // Dashes become slashes, an escaped "\/" becomes "/", and only the text before
                    // the first space is kept, so "x-y z" becomes "x/y". Open rows use this value
                    // for both the start and end date.
                    p.setStartDate(
                            listMain.get(i).get(2).replace("-", "/")
                                    .replace("\\/", "/").split(" ")[0]);
                    p.setEndDate(
                            listMain.get(i).get(2).replace("-", "/")
                                    .replace("\\/", "/").split(" ")[0]);
                    p.setOtherStatus(listMain.get(i).get(4));

                    array_projects.add(p);
                }
            } else {
                // Iterates backwards, so display position p holds listMain index size-1-p, which
                // onItemClick reverses.
                for (int i = listMain.size() - 1; i >= 0; i--) {
                    Project p = new Project();
                    p.setName(listMain.get(i).get(3));
                    p.setEndDate(listMain.get(i).get(2).replace("-", "/")
                            .replace("\\/", "/").split(" ")[0]);
                    p.setOtherStatus(listMain.get(i).get(4));

                    array_projects.add(p);
                }
            }

            listAdapter.setProjects(array_projects);
            listAdapter.notifyDataSetChanged();
        } else {

            // The adapter is still given the empty list so that rows from an earlier load
            // disappear.
            findViewById(R.id.no_list_maintenance).setVisibility(View.VISIBLE);
            listAdapter.setProjects(array_projects);
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(View itemView) {
        //get position
        int pos = (Integer) itemView.getTag();
        // closed reports are listed in reverse order
        if(!showingOpen){pos = listMain.size() - 1 - pos;}
        // bundle to save the project information
        Bundle bundle = new Bundle();
        // Needs rows with at least ten columns, while fillGUI only reads up to column 4.
        bundle.putString("reportID", listMain.get(pos).get(0));
        bundle.putString("templateID", listMain.get(pos).get(1));
        // Unlike the list display, dashes are kept here, and only the escaped slash and the time
        // part are removed.
        bundle.putString("date", listMain.get(pos).get(2).replace("\\/", "/").split(" ")[0]);
        bundle.putString("workOrder", listMain.get(pos).get(3));
        bundle.putString("project", listMain.get(pos).get(4));
        bundle.putString("contactPerson", listMain.get(pos).get(5));
        bundle.putString("contactNumber", listMain.get(pos).get(6));
        bundle.putString("workOrderCategory", listMain.get(pos).get(7));
        bundle.putString("address", listMain.get(pos).get(8));
        bundle.putString("workOrderId", listMain.get(pos).get(9));



        //pass bundle to the maintenance report activity
        Intent myIntent = new Intent(itemView.getContext(), MaintenanceReportActivity.class);
        myIntent.putExtras(bundle);
        // Request code 0 is not checked on return; onActivityResult looks only at the result code.
        this.startActivityForResult(myIntent,0);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // RESULT_OK reloads only when open reports are showing, so the completed list is not
        // refreshed after a return.
        switch(resultCode)
        {
            case Activity.RESULT_CANCELED:{
                break;
            }
            case Activity.RESULT_OK:
            {

                if (showingOpen) {
                    loadInfo();
                }
            }
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options, menu);

        MenuItem option_filter_categories = menu.findItem(R.id.option_reports);

        Spannable wordtoSpan = new SpannableString(getApplicationContext()
                .getString(R.string.filter_ots));

        // Colors the whole filter title, from index 0 to its length, with the inverse primary text
        // color.
        wordtoSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.textColorPrimaryInverse)), 0, wordtoSpan.length(),  Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        option_filter_categories.setTitle(wordtoSpan);
        option_filter_categories.setVisible(true);
        return true;
    }

    /**
     * Returns true for the three handled items and otherwise defers to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean shouldCallSuper = true;
        if(item.getItemId() == android.R.id.home)
        {
            finish();

        } else if (item.getItemId() == R.id.menuOpen){
            showingOpen = true;
            this.loadInfo();
        } else if (item.getItemId() == R.id.menuClosed){
            // Reuses the dialog made by the last loadInfo call instead of creating a new one.
            dialog.show();
            // Set before the fetch starts so that fillGUI builds the reversed completed list when
            // the response arrives.
            showingOpen = false;
            this.getReportsConcluded();
            getSupportActionBar().setSubtitle(getApplicationContext()
                    .getString(R.string.closed_work_orders));
        } else {
            shouldCallSuper = super.onOptionsItemSelected(item);
        }
        return shouldCallSuper;
    }
}
