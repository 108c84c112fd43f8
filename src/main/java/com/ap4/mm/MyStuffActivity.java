package com.ap4.mm;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ap4.mm.model.Activity;
import com.ap4.mm.model.Project;
import com.ap4.mm.model.ToDo;
import com.ap4.mm.utils.Filter_Activity_Todos;
import com.ap4.mm.utils.ManageFragmentsInterface;
import com.ap4.mm.utils.ProjectFabInterface;
import com.ap4.mm.utils.ProjectSearchInterface;
import com.ap4.mm.utils.ProjectToolbarInterface;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;

public class MyStuffActivity extends AppCompatActivity implements ProjectToolbarInterface, ProjectFabInterface, ProjectSearchInterface, ManageFragmentsInterface {

    private MaterialSearchView searchView;
    /**
     * Static shared instance that newInstance hands out and reuses.
     */
    public static MyStuffActivity instance = null;
    public ProjectToolbarInterface toolbarInterface;
    public Toolbar toolbar = null;
    /**
     * Scroll flags put back on the toolbar when search closes or when setScrollFlags(true) is
     * called; 0 pins the toolbar.
     */
    private int defaultToolbarScrollFlags;

    private FragmentActivity context;
    /**
     * Replaced with a new list on each successful response in loadAllMyTodos.
     */
    private List<ToDo> listTodos;
    private FloatingActionButton fab;
    private RecyclerView m_recyclerView;

    private List<Project> projectList;
    private AdapterActivities adapter;
    private LoadingDialog loading;


    /**
     * Returns the one static instance, creating it only on the first call; every call overwrites
     * its toolbarInterface with the given one, so the last caller's interface wins.
     */
    public static MyStuffActivity newInstance(ProjectToolbarInterface toolbar, Object object)
    {
        if (instance == null)
        {
            instance = new MyStuffActivity();
        }
        instance.toolbarInterface = toolbar;
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_stuff_layout);
        // initToolbar installs the toolbar as the support action bar, so it has to run before the
        // getSupportActionBar calls below.
        initToolbar();
        // Goes through the overridden setTitle, which ignores a null string.
        setTitle(getString(R.string.my_stuff));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        // The dialog must exist before loadAllMyTodos, which shows it at once and dismisses it in
        // both the success and error listeners.
        loading = new LoadingDialog(MyStuffActivity.this);
        loadAllMyTodos();
    }

    /**
     * The menu-style fab calls below do nothing here and getMenuFab returns null; only the single
     * fab set by initFabButton is backed by this activity.
     */
    @Override
    public void initMenuFabButton_2(String nameFab1, String nameFab2, int icon1, int icon2, View.OnClickListener action1, View.OnClickListener action2) {

    }

    @Override
    public void initMenuFabButton_3(String nameFab1, String nameFab2, String nameFab3, int icon1, int icon2, int icon3, View.OnClickListener action1, View.OnClickListener action2, View.OnClickListener action3) {

    }

    @Override
    public void initFabMenuScroll(RecyclerView list) {

    }

    @Override
    public void showMenuFab() {

    }

    @Override
    public void hideMenuFab() {

    }

    @Override
    public void closeMenuFab() {

    }

    @Override
    public void removeAllButtonFab() {

    }

    @Override
    public FloatingActionMenu getMenuFab() {
        return null;
    }

    @Override
    public void initFabButton(View.OnClickListener m_listener, int idFab) {
        // Looks the fab up by the given id in this activity's layout; hideFab and showFab do
        // nothing until this has run, and hideFabButtonScroll's listener uses this fab.
        fab = (FloatingActionButton) findViewById(idFab);
        fab.setOnClickListener(m_listener);

    }

    @Override
    public void hideFabButtonScroll(RecyclerView list) {
        if(list != null) {
            list.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // A positive dy means the list scrolled down, which hides the fab with
                    // animation; a negative dy shows it again, and dy of 0 leaves it as it is.
                    if (dy > 0 ){
                        // Scroll Down
                        fab.hide(true);
                    }
                    else if (dy < 0 ) {
                        // Scroll Up
                        fab.show(true);
                    }
                }
            });
        }
    }

    @Override
    public void hideFab() {
        if( fab != null ){
            fab.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void showFab() {
        if( fab != null ){
            fab.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean isVisible() {
        // Only VISIBLE counts; INVISIBLE from hideFab or any other state gives false.
        return fab.getVisibility() == View.VISIBLE;
    }

    @Override
    public FloatingActionButton getFab() {
        return fab;
    }

    public MaterialSearchView getSearchView()
    {
        return searchView;
    }

    /**
     * @param listener1 Listener class to manage SearchView visibility by call and intercept
     *                  onSearchViewShown and onSearchViewClosed event from main activity
     * @param listener2 Listener class to call when a new query is submitted
     */
    @Override
    public void initSearchView(final MaterialSearchView.SearchViewListener listener1, MaterialSearchView.OnQueryTextListener listener2)
    {
        // The library listener is wrapped so this activity adjusts its own action bar and toolbar
        // first, then forwards the event to listener1; listener2 is attached unchanged.
        searchView = (MaterialSearchView) findViewById(R.id.search_view);
        searchView.setVoiceSearch(false);
        searchView.setHint(getString(R.string.search_hint));
        searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {
                // While the search view is open the action bar is hidden and the toolbar's scroll
                // flags are cleared, so the toolbar stays put under the search view.
                getSupportActionBar().hide();
                searchView.setVisibility(View.VISIBLE);
                // The cast requires the toolbar's parent to be an AppBarLayout in my_stuff_layout.
                AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
                params.setScrollFlags(0);
                listener1.onSearchViewShown();
            }

            @Override
            public void onSearchViewClosed() {
                searchView.setVisibility(View.GONE);
                getSupportActionBar().show();
                AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
                // Closing restores the saved defaultToolbarScrollFlags before notifying listener1.
                params.setScrollFlags(defaultToolbarScrollFlags);
                listener1.onSearchViewClosed();
            }
        });
        searchView.setOnQueryTextListener(listener2);
    }

    @Override
    public void setMenuItemSearch(MenuItem item)
    {
        // Guard for calls made before initSearchView has found the view; the menu item is then not
        // linked.
        if( searchView != null )
        {
            searchView.setMenuItem(item);
        }
    }

    @Override
    public void showHideSearchButton(List<?> m_list, Menu menu, final int idSearch)
    {

    }

    @Override
    public boolean isSearchMode()
    {
        // Always false here.
        return false;
    }

    @Override
    public void setScrollFlags(boolean flags) {
        // true restores defaultToolbarScrollFlags so the toolbar scrolls with content; false sets
        // 0, which keeps it fixed.
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        if (flags) {
            params.setScrollFlags(defaultToolbarScrollFlags);
        }else{
            params.setScrollFlags(0);
        }
    }

    @Override
    public void setTitle(String title)
    {
        // A null title leaves the current title as it is.
        if(title != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public void setSubTitle(String subtitle) {
        if(subtitle != null) {
            getSupportActionBar().setSubtitle(subtitle);
        }
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_stuff);
        // Title is set on the toolbar before it becomes the support action bar; onCreate sets it
        // again through setTitle.
        toolbar.setTitle(R.string.my_stuff);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                if (getSupportFragmentManager().findFragmentById(R.id.content_frame) != null && getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass().equals(TodoFragment.class)) {
                    Bundle args = new Bundle();
                    args.putBoolean("myStuff",true);
                    openFragment(ActivityFragment.newInstance(this,this,this,this,args),false, 0);
                } else {
                    finish();
                }
                break;
            default:
                break;

        }
        // super still runs for every item, including home after the fragment swap or finish.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Bundle args;
        // Keys other than Back get default handling right away.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        if (searchView != null && searchView.isSearchOpen()) {
            searchView.closeSearch();
        }
        if (getSupportFragmentManager().findFragmentById(R.id.content_frame) != null && getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass().equals(TodoFragment.class)) {
           args = new Bundle();
            args.putBoolean("myStuff", true);
            openFragment(ActivityFragment.newInstance(this, this, this, this, args), false, 0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void openFragment(Fragment fragment, boolean isAnimationFromLeft, int idFragment)
    {
        FragmentTransaction ft;
        ft = getSupportFragmentManager().beginTransaction();
        if (isAnimationFromLeft)
        {
            ft.setCustomAnimations(R.anim.slide_in_right,R.anim.slide_out_left);
        }
        else
        {
            ft.setCustomAnimations(R.anim.slide_in_left,R.anim.slide_out_right);
        }
        ft.replace(R.id.content_frame, fragment);
        // commit schedules the transaction on the main thread rather than running it at once.
        ft.commit();
    }


    private void loadAllMyTodos() {
        // The dialog stays up until one of the two listeners below dismisses it.
        loading.show();
        ToDo.getAllTodosByUser(getApplicationContext(), null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Gson gson = new Gson();
                listTodos = new ArrayList<>();
                Type collectionType = new TypeToken<Collection<ToDo>>() {
                }.getType();
                Collection<ToDo> collectionTodos = gson.fromJson(response.toString(), collectionType);
                listTodos.clear();
                listTodos.addAll(collectionTodos);
                // All todos are wrapped in a single placeholder activity so they can be filtered by date
                List<Activity> m_list = new ArrayList<>();
                // The placeholder gets the whole to-do list, so filterBy_Date receives a
                // one-element list of activities.
                Activity dummy = new Activity("dummy","dummy");
                dummy.setM_listTodos(listTodos);
                m_list.add(dummy);
                // The filtered list is stored through ActivitiesList.setList before the fragment
                // is opened, so it is already in place when the fragment is created.
                ActivitiesList.setList(Filter_Activity_Todos.filterBy_Date(m_list,MyStuffActivity.this));
                Bundle args = new Bundle();
                args.putBoolean("myStuff", true);
                openFragment(ActivityFragment.newInstance(MyStuffActivity.this, MyStuffActivity.this, MyStuffActivity.this, MyStuffActivity.this, args), false, 0);
                loading.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // error
                loading.dismiss();
                // On failure the dialog closes and the Volley error message is shown as a short
                // toast; no fragment is opened.
                Toast.makeText(getApplicationContext(), volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

    }
}
