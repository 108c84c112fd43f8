/*
 * Hosts a ListProgressFragment in container_Progress, passing itself as the fragment's toolbar
 * interface and a bundle whose "initial" entry is "dummy". The toolbar becomes the support action
 * bar with a back arrow, while the search methods do nothing and isSearchMode is always false.
 * When opened with a "fromNotificationStatus" extra, Back starts MainDashBoardActivity in a fresh
 * task instead of returning.
 */
package com.ap4.mm;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.ap4.mm.utils.ProjectSearchInterface;
import com.ap4.mm.utils.ProjectToolbarInterface;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.util.List;

public class ProgressActivity extends AppCompatActivity implements ProjectToolbarInterface, ProjectSearchInterface {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.progress_activity);

        FragmentTransaction ft;
        ft = getSupportFragmentManager().beginTransaction();

        Bundle b = new Bundle();
        b.putString("initial", "dummy");
        // initToolbar must run first, since it installs the action bar used on the next two lines.
        initToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        ListProgressFragment instance = ListProgressFragment.newinstance(this, b);
        // Keeps the fragment instance across activity recreation, such as a rotation.
        instance.setRetainInstance(true);
        ft.replace(R.id.container_Progress, instance);
        ft.commit();
    }

    @Override
    public void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_progress);
        // With no toolbar in the layout no action bar is installed, and the getSupportActionBar
        // calls in onCreate depend on one being there.
        if( toolbar != null )
        {
            toolbar.setTitle(getString(R.string.progress));
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);
        }
    }

    @Override
    public boolean isSearchMode() {
        return false;
    }

    @Override
    public void setScrollFlags(boolean flags) {

    }

    @Override
    public void initSearchView(MaterialSearchView.SearchViewListener mlistener1, MaterialSearchView.OnQueryTextListener listener2) {
    }

    @Override
    public void setMenuItemSearch(MenuItem item) {
    }

    @Override
    public void showHideSearchButton(List<?> m_list, Menu menu, int idSearch) {

    }

    @Override
    public void onBackPressed() {
        if ( getIntent().hasExtra("fromNotificationStatus") )
        {
            Intent myIntent = new Intent(getApplicationContext(), MainDashBoardActivity.class);
            // NEW_TASK together with CLEAR_TASK ends the current task, so the dashboard becomes
            // its only activity and Back from it cannot return here.
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(myIntent);
            finish();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void setTitle(String title)
    {
        // The title is passed straight to the action bar, so null goes through as well.
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void setSubTitle(String subtitle) {
        getSupportActionBar().setSubtitle(subtitle);
    }

    @Override
    public Toolbar getToolbar() {
        // Looked up again on each call rather than stored in a field.
        return (Toolbar) findViewById(R.id.toolbar_progress);
    }

}
