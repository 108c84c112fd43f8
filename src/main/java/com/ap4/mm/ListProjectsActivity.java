/*
 * Lists the user's projects in a RecyclerView, fetched from a server response that also carries
 * project categories. loadProjects fetches the data, drops archived projects and repeated
 * categories, rebuilds the options menu and calls fillGUI. fillGUI filters the stored projects by
 * the search text or by the selected category, and hands the result to the adapter. The fields
 * projects, categories, inSearch, textSearch and categoryIdFilter are shared state: the search
 * callbacks, menu selections and pull-to-refresh each change them and then call fillGUI. After a
 * project is created, or a project screen reports a deletion, onActivityResult reloads the list.
 */
package com.ap4.mm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ap4.mm.model.Project;
import com.ap4.mm.model.ProjectCategory;
import com.ap4.mm.model.ProjectsCategories;
import com.ap4.mm.utils.CustomSwipeRefreshLayout;
import com.ap4.mm.utils.DividerItemDecoration;
import com.ap4.mm.utils.PopusUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Activity to list projects.
 * 
 */
public class ListProjectsActivity extends AppCompatActivity implements AdapterProjectsList.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Request code for the create-project screen, matched in onActivityResult.
     */
    private final int startProjectCode = 0;

    /**
     * Request code for the project screen, matched in onActivityResult.
     */
    private final int openProjectCode = 1;

    /**
     * Unfiltered list from the last load, with archived projects removed; fillGUI copies matches
     * into a new list and never changes this one.
     */
    private ArrayList<Project> projects;

    /**
     * Order matters: each submenu item's order is its index plus one, and onOptionsItemSelected
     * maps the order back to an index in this list.
     */
    private ArrayList<ProjectCategory> categories;

    /**
     * Adapter that holds only the currently filtered subset, so its positions are not indexes into
     * projects.
     */
    private AdapterProjectsList fullList;

    /**
     * Set only when the launching intent has the extra; it changes where back navigation leads.
     */
    private boolean fromStartProject;

    /**
     * Current query; set to an empty string whenever search opens, so fillGUI never reads it unset
     * while inSearch is true.
     */
    private String textSearch;

    /**
     * When true, fillGUI filters by textSearch and ignores any category filter.
     */
    private boolean inSearch;

    private MenuItem menuItemCategories;

    private MenuItem menuItemAddProject;

    /**
     * True while a category filter is applied; the home button then reloads the list instead of
     * leaving.
     */
    private boolean filter_mode;

    private TextView txtNoData;

    private LoadingDialog dialog;

    private FloatingActionButton fab;

    /**
     * Id of the selected category, or null for no category filter.
     */
    private String categoryIdFilter;

    private Toolbar toolbar;

    /**
     * Saved so that closing search can restore the toolbar scroll flags that opening search sets
     * to zero.
     */
    private int defaultToolbarScrollFlags;

    private SwipeRefreshLayout swipeRefresh;

    private MaterialSearchView searchView;

    private MenuItem search;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initToolbar and the txtNoData and adapter setup run before loadProjects because
        // loadProjects and fillGUI use the action bar, the empty-text view and the adapter.
        setContentView(R.layout.listview_projects);
        initToolbar();
        fullList = new AdapterProjectsList(this, new ArrayList<Project>());
        RecyclerView list = findViewById(android.R.id.list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(linearLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(list.getContext());
        list.addItemDecoration(dividerItemDecoration);
        list.setAdapter(fullList);
        dialog = new LoadingDialog(ListProjectsActivity.this);
        categoryIdFilter = null;
        if (getIntent().hasExtra("fromStartProject")) {
            fromStartProject = true;
        }
        txtNoData = findViewById(R.id.no_data_list);
        // A new instance always has projects null here, so the first load, with its blocking
        // dialog, starts on every creation.
        if (projects == null) {
            loadProjects("initial");
        }
        AP4Mobile.tracker.send(new HitBuilders.EventBuilder().setCategory("Project").setAction("List").build());

        // The layout holds the custom subclass, stored through the base SwipeRefreshLayout type.
        swipeRefresh = (CustomSwipeRefreshLayout) findViewById(R.id.Projects_Swipe);
        swipeRefresh.setOnRefreshListener(this);
        initSearchView();
        // The fab must exist before any search callback runs, because those callbacks hide and
        // show it.
        initFabButton();
        hideFabButton();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case startProjectCode:
                if (resultCode == Activity.RESULT_OK) {
                    loadProjects("initial");
                    PopusUtils.createSnackBarToInform(findViewById(android.R.id.list),getString(R.string.project_created));
                }
                break;

            case openProjectCode:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        Boolean deletedProject = data.getBooleanExtra("deletedProject", false);
                        if (deletedProject) {
                            loadProjects("initial");
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LoadingDialog.cancelDialog(dialog);
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.options_projects, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        searchView.setMenuItem(item);
        menuItemCategories = menu.findItem(R.id.option_category);
        if ((categories != null) && (categories.size() > 0)) {
            menuItemCategories.setVisible(true);
            SubMenu subMenu = menuItemCategories.getSubMenu();
            Spannable wordtoSpan = new SpannableString(getString(R.string.projects_categories));
            wordtoSpan.setSpan(
                    new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary)), 0,
                    wordtoSpan.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            subMenu.setHeaderTitle(wordtoSpan);
            for (int i = 0; i < categories.size(); i++) {
                String name = categories.get(i).getName();
                // Only the label is trimmed, so a name made only of spaces passes this check and
                // gets an item.
                if (name.length() > 0 && !name.equals("")) {
                    subMenu.add(0, R.id.option_filter_projects_categories, i + 1, categories.get(i).getName().trim());
                }
            }
        } else {
            menuItemCategories.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean onOptionsItemSelected;
        if (item.getItemId() == R.id.option_filter_projects_categories) {
            int pos = item.getOrder() - 1;
            ProjectCategory projectCategory = categories.get(pos);
            getSupportActionBar().setSubtitle(projectCategory.getName());
            categoryIdFilter = projectCategory.getId();
            onOptionsItemSelected = true;
            this.fillGUI();
            this.filter_mode = true;
        } else if (item.getItemId() == android.R.id.home) {
            if (filter_mode) {
                this.loadProjects("initial");
            } else {
                onBackPressed();
            }
            this.filter_mode = false;
            onOptionsItemSelected = true;
        } else {
            onOptionsItemSelected = super.onOptionsItemSelected(item);
        }
        return onOptionsItemSelected;
    }

    /*
     * Method sets the hint of the search constraint layout and makes it
     * visible.
     */
    public void setHintSearchlayout() {
        View v = findViewById(R.id.searchView);
        v.setVisibility(View.VISIBLE);
        TextView tx1 = v.findViewById(R.id.searchHint);
        tx1.setText(R.string.search_for_projects);
        TextView tx2 = v.findViewById(R.id.searchHint2);
        tx2.setVisibility(View.VISIBLE);
    }

    /*
     * Method removes the hint of the search constraint layout.
     */
    public void removeHintSearchlayout() {
        View v = findViewById(R.id.searchView);
        v.setVisibility(View.GONE);
    }

    /*
     * Method sets the message that nothing has been found for the this textString.
     */
    public void setTextSearchNotFound(String text1) {
        View v = findViewById(R.id.searchView);
        v.setVisibility(View.VISIBLE);
        TextView tx1 = v.findViewById(R.id.searchHint);
        tx1.setText(text1);
        TextView tx2 = v.findViewById(R.id.searchHint2);
        tx2.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        if (fromStartProject) {
            Intent myIntent = new Intent(getApplicationContext(), MainDashBoardActivity.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(myIntent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRefresh() {
        loadProjects("refresh");
    }

    @Override
    public void onItemClick(View view) {
        Project project = fullList.getItem((Integer) view.getTag());
        if (searchView.isSearchOpen()) {
            searchView.closeSearch();
        }
        if (project.isBlocked()) {
            new AlertDialog.Builder(new ContextThemeWrapper(ListProjectsActivity.this, R.style.DialogStyle))
                    .setTitle(getString(R.string.project_blocked_title))
                    .setMessage(getString(R.string.project_blocked_subtitle,
                            AP4Mobile.getInstance().getUserInfo().getCompanyOwnerName(),
                            AP4Mobile.getInstance().getUserInfo().getCompanyOwnerEmail()))
                    .setCancelable(false)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            dialogInterface.dismiss();
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .show();
        } else {
            AP4Mobile.tracker.send(new HitBuilders.EventBuilder().setCategory("Project").setAction("Open").build());
            AP4Mobile.getInstance().setProjectInfo(project);
            Intent myIntent = new Intent(getApplicationContext(), ProjectMainActivity.class);
            startActivityForResult(myIntent, openProjectCode);
        }
    }

    /**
     * "initial" shows the blocking dialog, while "refresh" relies on the swipe indicator. Every
     * load clears the category filter and subtitle first, so the whole list is shown once new data
     * arrives.
     */
    private void loadProjects(String type) {
        getSupportActionBar().setSubtitle(null);
        categoryIdFilter = null;
        filter_mode = false;
        if (type.equals("initial")) {
            dialog = new LoadingDialog(ListProjectsActivity.this);
            dialog.show();
        }
        try {
            Project.getAllProjects(this, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject projectJS) {
                    Gson gson = new Gson();
                    if ((projectJS == null) || (projectJS.toString().equals("")))
                        return;
                    Type collectionType = new TypeToken<ProjectsCategories>() {
                    }.getType();
                    // The whole response is parsed into one object that holds both the projects
                    // and the categories.
                    ProjectsCategories projectsCategories = gson.fromJson(projectJS.toString(), collectionType);
                    projects = projectsCategories.getProjects();
                    categories = projectsCategories.getCategories();
                    fixCategories();
                    // The loop runs from the end so that removing an archived project does not
                    // shift the items still to visit. The status test ignores case.
                    for (int i = projects.size() - 1; i >= 0; i--) {
                        Project proyectTemp = projects.get(i);
                        if (proyectTemp.getStatus().equalsIgnoreCase("archived")) {
                            projects.remove(proyectTemp);
                        } else {
                            proyectTemp.setStatus(proyectTemp.getStatus());
                        }
                        proyectTemp.setEndDate(proyectTemp.getEndDate());
                        proyectTemp.setStartDate(proyectTemp.getStartDate());
                    }

                    // Only a pull-to-refresh turned the indicator on, so only that path turns it
                    // off here.
                    if (type.equals("refresh"))
                        swipeRefresh.setRefreshing(false);

                    LoadingDialog.dismissDialog(dialog);
                    // Rebuilds the options menu so the category submenu matches the categories
                    // just loaded.
                    invalidateOptionsMenu();
                    fillGUI();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError newresponse) {
                    // On a request error the lists are set empty, so fillGUI shows the no-projects
                    // text and the menu hides categories. Dismissing the dialog is harmless on a
                    // refresh because LoadingDialog.dismiss checks isShowing.
                    projects = new ArrayList<>();
                    categories = new ArrayList<>();
                    swipeRefresh.setRefreshing(false);
                    dialog.dismiss();
                    invalidateOptionsMenu();
                    fillGUI();
                }
            });
        } catch (Exception e) {
            // Same empty-list fallback for a failure thrown while starting the request.
            projects = new ArrayList<>();
            categories = new ArrayList<>();
            if (type.equals("refresh"))
                swipeRefresh.setRefreshing(false);
            invalidateOptionsMenu();
            dialog.dismiss();
            fillGUI();
        }

    }

    /**
     * Filters with this precedence: search first, then category, then everything. While searching
     * with an empty query nothing matches, so the hint appears. For example, with projects "Alpha"
     * and "beta", the query "A" becomes "a" and matches both, while "ph" matches only "Alpha".
     */
    private void fillGUI() {
        Iterator<Project> it;
        ArrayList<Project> projectsMap = new ArrayList<>();

        if (projects != null && projects.size() > 0) {
            txtNoData.setVisibility(View.GONE);
            removeHintSearchlayout();
            it = projects.iterator();
            while (it.hasNext()) {
                Project p = it.next();
                if (inSearch){
                    if (!textSearch.equals("")) {
                        String name = p.getName().toLowerCase();
                        if (name.contains(textSearch.toLowerCase())) {
                            projectsMap.add(p);
                        }
                    }
                } else if (categoryIdFilter != null) {
                    if (p.getCategoryId().equals(categoryIdFilter)) {
                        projectsMap.add(p);
                    }
                } else {
                    projectsMap.add(p);
                }
            }
        } else {
            txtNoData.setText(getString(R.string.project_empty));
            txtNoData.setVisibility(View.VISIBLE);
        }

        // Tells an empty query, which gets the hint, apart from a query with no matches, which
        // gets a not-found message that includes the text.
        if (inSearch && projectsMap.size() == 0){
            if (textSearch.equals("")) {
                setHintSearchlayout();
            } else {
                setTextSearchNotFound(getResources().getString(R.string.no_results_projects, textSearch));
            }
        }

        fullList.setOnItemClickListener(this);
        fullList.setProjects(projectsMap);
        fullList.notifyDataSetChanged();
    }

    private void initToolbar() {
        toolbar = findViewById(R.id.toolbar_c);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // Reads the scroll flags before any search opens, because opening search sets them to
        // zero.
        defaultToolbarScrollFlags = ((AppBarLayout.LayoutParams) toolbar.getLayoutParams()).getScrollFlags();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.project));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Opening search disables pull-to-refresh, hides the fab and the action bar, and stops the
     * toolbar from scrolling; closing undoes each of these. Each keystroke refilters the loaded
     * list locally without a network request, and submit returns false.
     */
    private void initSearchView() {
        searchView = findViewById(R.id.search_view);
        searchView.setVoiceSearch(false);
        searchView.setHint(getString(R.string.search_hint));
        searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {
                swipeRefresh.setEnabled(false);
                fab.setVisibility(View.GONE);
                textSearch = "";
                getSupportActionBar().hide();
                searchView.setVisibility(View.VISIBLE);
                AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
                // Disabling scroll behavior
                params.setScrollFlags(0);
                inSearch = true;
                fillGUI();
            }

            @Override
            public void onSearchViewClosed() {
                swipeRefresh.setEnabled(true);
                fab.setVisibility(View.VISIBLE);
                searchView.setVisibility(View.GONE);
                getSupportActionBar().show();
                AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
                // Re-enabling scroll behavior
                params.setScrollFlags(defaultToolbarScrollFlags);
                inSearch = false;
                fillGUI();
            }
        });

        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                textSearch = newText;
                fillGUI();
                return true;
            }
        });
    }

    /**
     * A new project can be created only when projectsAvailable is positive and greater than
     * projectsInUse. For example, 5 available with 5 in use, or 0 available, shows the limit toast
     * instead.
     */
    public void initFabButton() {
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int numProjectsInUse = AP4Mobile.getInstance().getUserInfo().getProjectsInUse();
                int numProjectsAvailable = AP4Mobile.getInstance().getUserInfo().getProjectsAvailable();
                if (numProjectsAvailable > 0) {
                    if (numProjectsInUse < numProjectsAvailable) {
                        Intent myIntent = new Intent(ListProjectsActivity.this, CreateProjectActivity.class);
                        ListProjectsActivity.this.startActivityForResult(myIntent, startProjectCode);
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.project_limit), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.project_limit), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Scrolling down hides the fab and scrolling up shows it; a zero dy changes nothing. This is
     * called once, from onCreate.
     */
    public void hideFabButton() {
        RecyclerView recyclerView = ListProjectsActivity.this.findViewById(android.R.id.list);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {
                    fab.hide();
                } else if (dy < 0) {
                    fab.show();
                }
            }
        });
    }

    /**
     * Changes categories in place, keeping the first occurrence of each category that the set
     * treats as equal, in the original order. It must run before the menu is rebuilt, because the
     * submenu indexes map onto this list.
     */
    private void fixCategories() {
        // Using a LinkedHashSet to prevent repeated categories and to preserve the order
        Set<ProjectCategory> m_hash = new LinkedHashSet<>(categories);
        categories.clear();
        categories.addAll(m_hash);
    }
}
