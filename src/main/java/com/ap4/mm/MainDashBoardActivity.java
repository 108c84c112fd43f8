package com.ap4.mm;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ap4.mm.elergone.EquipmentRecordList;
import com.ap4.mm.elergone.MaintenanceReportList;
import com.ap4.mm.model.User;
import com.ap4.mm.utils.DividerItemDecoration;
import com.ap4.mm.utils.GridItemDecoration;
import com.ap4.mm.utils.ProjectToolbarInterface;
import com.google.android.gms.analytics.HitBuilders;

import org.json.JSONObject;

public class MainDashBoardActivity extends AppCompatActivity implements AdapterMainDash.OnItemClickListener, ProjectToolbarInterface {

    /**
     * Created once per activity instance and reused when the layout is rebuilt after a
     * configuration change.
     */
    private AdapterMainDash adapterMainDash;

    private RecyclerView m_recycler;

    /**
     * These must equal the integer tags the adapter sets on its tiles, because onItemClick
     * switches on that tag.
     */
    private final int PROJECTS_OPTION = 0;
    private final int MYSTUFF_OPTION = 1;
    private final int PROGRESS_OPTION = 2;
    private final int ACCOUNT_OPTION = 3;

    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_dashboard);

        initToolbar();

        if(adapterMainDash==null) {
            adapterMainDash = new AdapterMainDash(getApplicationContext());
            adapterMainDash.getNumberOpenTodos();
        }
        m_recycler = (RecyclerView) findViewById(R.id.listMenu);

        // Vertical scrolling is turned off so the grid acts as a fixed panel of tiles.
        GridLayoutManager grid = new GridLayoutManager(getApplicationContext(), 2) {@Override
        public boolean canScrollVertically() {
            return false;
        }};

        m_recycler.setLayoutManager(grid);
        m_recycler.setHasFixedSize(true);
        // Decorations are added to the RecyclerView that was just inflated, so rebuilding the
        // layout does not stack them on an old view.
        m_recycler.addItemDecoration(new GridItemDecoration(2, 0, 1, true, getApplicationContext()));
        m_recycler.addItemDecoration(new DividerItemDecoration(getApplicationContext()));


        adapterMainDash.setClickListener(MainDashBoardActivity.this);
        m_recycler.setAdapter(adapterMainDash);

        adapterMainDash.notifyDataSetChanged();

        // Send dashboard event.
        AP4Mobile.tracker.send(new HitBuilders.EventBuilder().setCategory("Dashboard").setAction("Mobile").build());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.options, menu);

        MenuItem option_maintenance_report = menu.findItem(R.id.option_maintenace_report);
        MenuItem option_equipemnt_record = menu.findItem(R.id.option_equipment_record);

        menu.findItem(R.id.option_logout).setVisible(true);
        menu.findItem(R.id.option_settings).setVisible(true);


        AP4Mobile ap4 = AP4Mobile.getInstance();

        // Maintenance report and equipment record entries follow getAccess; logout and settings
        // are always visible.
        if (!ap4.getAccess()) {
            option_equipemnt_record.setVisible(false);
            option_maintenance_report.setVisible(false);
        } else {
            option_equipemnt_record.setVisible(true);
            option_maintenance_report.setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemResult = true;
        Intent myIntent;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.option_maintenace_report:
                Intent myIntent2 = new Intent(getApplicationContext(), MaintenanceReportList.class);
                startActivity(myIntent2);
                break;
            case R.id.option_equipment_record:
                Intent myIntent3 = new Intent(getApplicationContext(), EquipmentRecordList.class);
                startActivity(myIntent3);
                break;
            case R.id.option_settings:
                myIntent = new Intent(getApplicationContext(), Settings.class);
                startActivity(myIntent);
                break;
            // Case order does not matter here because every case ends with break, so logout placed
            // after default is still matched.
            default:
                itemResult = super.onOptionsItemSelected(item);
                break;
            case R.id.option_logout:
                // Local logout and closing the dashboard happen only after the server accepts the
                // logout. On error the HTTP status code, when present, is passed to showMessageError.
                User.logout(MainDashBoardActivity.this, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        AP4Mobile.getInstance().logout(getApplicationContext());
                        finish();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                AP4Mobile.getInstance().showMessageError(MainDashBoardActivity.this, error.networkResponse != null ? error.networkResponse.statusCode : 0);
                            }
                        });

                    }
                });
                break;

        }
        return itemResult;
    }

    /**
     * Android calls this in place of recreating the activity only for changes the activity
     * declares it handles; setContentView inflates the layout for the new configuration and every
     * view is set up again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setContentView(R.layout.new_dashboard);

        initToolbar();

        if(adapterMainDash==null) {
            adapterMainDash = new AdapterMainDash(getApplicationContext());
            adapterMainDash.getNumberOpenTodos();
        }
        m_recycler = (RecyclerView) findViewById(R.id.listMenu);

        GridLayoutManager grid = new GridLayoutManager(getApplicationContext(), 2) {@Override
        public boolean canScrollVertically() {
            return false;
        }};

        m_recycler.setLayoutManager(grid);
        m_recycler.setHasFixedSize(true);
        m_recycler.addItemDecoration(new GridItemDecoration(2, 0, 1, true, getApplicationContext()));
        m_recycler.addItemDecoration(new DividerItemDecoration(getApplicationContext()));


        adapterMainDash.setClickListener(MainDashBoardActivity.this);
        m_recycler.setAdapter(adapterMainDash);

        adapterMainDash.notifyDataSetChanged();

        // Send dashboard event.
        AP4Mobile.tracker.send(new HitBuilders.EventBuilder().setCategory("Dashboard").setAction("Mobile").build());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Title setters from the toolbar interface do nothing; the title is fixed in initToolbar.
     */
    @Override
    public void setTitle(String title) {

    }

    @Override
    public void setSubTitle(String subtitle) {

    }

    @Override
    public void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_main_dash);
        setSupportActionBar(toolbar);

        // From Lollipop on, the status bar is made translucent so content can draw beneath it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // The action bar title is always the project string, whatever screen state led here.
        getSupportActionBar().setTitle(getString(R.string.ap4_project));
    }

    @Override
    public boolean isSearchMode() {
        return false;
    }

    @Override
    public void setScrollFlags(boolean scrollFlags) {

    }

    @Override
    public Toolbar getToolbar() {
        return null;
    }

    /**
     * The tile's tag holds its position; tag 2, for example, opens ProgressActivity, and a
     * position with no case does nothing.
     */
    @Override
    public void onItemClick(View view) {
        int position = (int) view.getTag();

        switch (position) {
            case PROJECTS_OPTION:
                Intent myIntent = new Intent(view.getContext(), ListProjectsActivity.class);
                startActivity(myIntent);
                break;
            case MYSTUFF_OPTION:
                myIntent = new Intent(view.getContext(), MyStuffActivity.class);
                startActivity(myIntent);
                break;
            case PROGRESS_OPTION:
                myIntent = new Intent(view.getContext(), ProgressActivity.class);
                startActivity(myIntent);
                break;
            case ACCOUNT_OPTION:
                myIntent = new Intent(view.getContext(), AccountSettingsActivity.class);
                startActivity(myIntent);
                break;
        }
    }
}
