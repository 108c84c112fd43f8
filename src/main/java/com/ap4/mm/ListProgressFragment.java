/*
 * Shows a paged feed of progress lines in a RecyclerView, fetched as JSON through User.getProgress
 * and parsed by Gson into ProgressLinks.ProgressLine items. loadProgress is the single entry
 * point: its type string decides which filters and paging state are reset, it sends the request,
 * and on the response it calls fillProgress and updates the toolbar. fillProgress flattens each
 * page into HashMap rows in the adapter's list and records the paging cursor from the "last" item.
 * Scrolling to the end while idle calls addMoreProgress to append the next page, and filters come
 * from the options menu, the collaborator picker result, link methods called from other classes,
 * and swipe refresh. newinstance reuses one static instance, which onDestroy clears.
 */
package com.ap4.mm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ap4.mm.model.Collaborator;
import com.ap4.mm.model.Project;
import com.ap4.mm.model.User;
import com.ap4.mm.utils.CustomScrollRecyclerView;
import com.ap4.mm.utils.CustomSwipeRefreshLayout;
import com.ap4.mm.utils.ProjectToolbarInterface;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListProgressFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    public View view;
    public RecyclerView list;
    /**
     * Row list shared with the adapter; fillProgress reassigns it from listAdapter.getArray() and
     * appends to it, so rows from earlier pages stay in place.
     */
    ArrayList<HashMap<String, Object>> array;
    private AdapterProgressList listAdapter = null;
    /**
     * Reused by newinstance and read by onCreateView and onRefresh through instance.args, so
     * newinstance must have run with a Bundle before the view is created.
     */
    public static ListProgressFragment instance;
    /**
     * Request code for the collaborator picker; onActivityResult only acts on results that carry
     * this code.
     */
    public static int CHOOSE_COLLABORATOR = 10;
    private ArrayList<Collaborator> collaborators;
    /**
     * Holds the most recently parsed page. It is null until the first response arrives, and
     * fillProgress reads it, so fillProgress is only called from a response handler.
     */
    private Collection<ProgressLinks.ProgressLine> progress;
    /**
     * Project id from the last "projectline" seen, stamped as "constId" on the text rows that
     * follow it, including rows on a later page.
     */
    private String currentConstId;
    /**
     * Count of lines already requested, sent as "previous". After each successful response it
     * grows by numProgressForPage, for example 0, then 20, then 40.
     */
    private int currentNumProgress;
    /**
     * Blocks the scroll listener from starting another page while one is loading, or after an
     * empty page showed that nothing more is left.
     */
    private boolean isLoadingItems = false;
    /**
     * An empty string means no filter. The values are sent to the server unchanged.
     */
    private String constIdFilter, userIdFilter, moduleIdFilter;
    /**
     * Paging cursor taken from the "last" item of each page and sent back with the next request.
     */
    private String lastDate, lastConstId;
    private int numProgressForPage;
    /**
     * Names shown in the toolbar subtitle. When a project filter is active, fillProgress fills
     * constNameFiltered from the response.
     */
    private String constNameFiltered, userNameFiltered;
    /**
     * Read by onCreateOptionsMenu and changed before each supportInvalidateOptionsMenu call so the
     * menu is rebuilt with the new choice.
     */
    private boolean showMenuOptions;
    public ProjectToolbarInterface projectToolbarInterface;
    public Bundle args;
    public CustomSwipeRefreshLayout swipeRefresh;
    private CustomScrollRecyclerView scrollRecycler;
    LoadingDialog dialog;

    /**
     * Returns the existing instance if there is one, but replaces its toolbar interface and args
     * on every call. args is cast to Bundle, so any other type throws ClassCastException.
     */
    public static ListProgressFragment newinstance(ProjectToolbarInterface projectToolbarInterface, Object args) {
        if (instance == null) {
            instance = new ListProgressFragment();
        }
        instance.projectToolbarInterface = projectToolbarInterface;
        instance.args = (Bundle) args;
        return instance;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.progress_fragment, container, false);
        list = (RecyclerView) view.findViewById(android.R.id.list);

        // The custom layout manager is kept in a field so onRefresh can turn scrolling off during
        // a swipe reload and the "swype" response can turn it back on.
        scrollRecycler = new CustomScrollRecyclerView(getContext());
        list.setLayoutManager(scrollRecycler);

        // Fresh row list for each created view. The adapter holds it, and later code reaches it
        // through listAdapter.getArray().
        array = new ArrayList<HashMap<String, Object>>();
        listAdapter = new AdapterProgressList(getContext(), ListProgressFragment.this, array,
                getResources().getBoolean(R.bool.isTablet), dialog);
        list.setAdapter(listAdapter);

        collaborators = new ArrayList<>();
        progress = null;
        dialog = new LoadingDialog(getContext());
        showMenuOptions = true;

        swipeRefresh = (CustomSwipeRefreshLayout) view.findViewById(R.id.Progress_Swipe);
        swipeRefresh.setOnRefreshListener(this);

        // A project link passed in args starts in project-filtered mode: openLinkProject sets
        // constIdFilter before the request, because the "projectFilter" reset leaves that field
        // alone.
        if (instance.args.containsKey("projectFilter")) {
            openLinkProject(instance.args.getString("projectFilter"));
        } else {
            loadProgress("initial");
        }
        // Runs separately from the progress request. collaborators stays empty until this response
        // arrives, so opening the user picker earlier passes an empty list.
        loadCollaborators();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
        AP4Mobile.tracker.send(new HitBuilders.EventBuilder().setCategory("Progress").setAction("List").build());
        // projectToolbarInterface must already be set by newinstance; onCreate calls it directly.
        projectToolbarInterface.initToolbar();
        projectToolbarInterface.setTitle(getString(R.string.progress));

    }

    public RecyclerView getRecyclerView() {
        return (RecyclerView) view.findViewById(android.R.id.list);
    }

    /**
     * Turns the current page into adapter rows. Each row map has a key set that marks its kind:
     * date, day and month for a date header; projectId and projectName for a project header;
     * textOnly with links, userId, text, hour and constId for an entry.
     */
    public void fillProgress() {
        boolean isThereProgressToShow = false;

        array = listAdapter.getArray();
        // An empty page adds no rows; the check after the loop shows the empty state or the
        // end-of-list footer and leaves isLoadingItems true, so scrolling requests nothing more.
        if (!progress.isEmpty()) {
            Iterator<ProgressLinks.ProgressLine> i = progress.iterator();
            while (i.hasNext()) {
                ProgressLinks.ProgressLine item = i.next();
                HashMap<String, Object> map = new HashMap<String, Object>();
                // Only the "date", "day" and "month" link types are copied; any other link in a
                // dateline is ignored.
                if (item.getType().equals("dateline")) {
                    ArrayList<ProgressLinks> listLinks=(ArrayList<ProgressLinks>) item.getTextLinks();
                    int tam = listLinks.size();
                    for(int j=0;j<tam;j++) {
                        ProgressLinks pl=listLinks.get(j);
                        if(pl.type.equals("date")){
                            map.put("date",pl.value);
                        }
                        else if(pl.type.equals("day")){
                            map.put("day",pl.value);
                        }
                        else if(pl.type.equals("month")){
                            map.put("month",pl.value);
                        }
                    }
                    array.add(map);
                    isThereProgressToShow = true;
                } else if (item.getType().equals("projectline")) {
                    ArrayList<ProgressLinks> listLinks=(ArrayList<ProgressLinks>) item.getTextLinks();
                    int tam = listLinks.size();
                    for(int j=0;j<tam;j++) {
                        ProgressLinks pl = listLinks.get(j);
                        map.put("projectId", pl.objectId);
                        map.put("projectName", pl.value);
                        currentConstId = pl.objectId;
                        // constIdFilter must not be null here. Every loadProgress reset path
                        // either sets it to "" or keeps the value openLinkProject gave it.
                        if (!constIdFilter.equals(""))
                            constNameFiltered = pl.value;
                    }
                    array.add(map);
                    isThereProgressToShow = true;
                } else if (item.getType().equals("text")) {
                    ArrayList<ProgressLinks> listLinks=(ArrayList<ProgressLinks>) item.getTextLinks();
                    map.put("textOnly",true);
                    map.put("links", listLinks);
                    map.put("userId", item.getUserId());
                    map.put("text", item.getText());
                    map.put("hour", item.getTime());
                    map.put("constId", currentConstId);
                    array.add(map);
                    isThereProgressToShow = true;
                }else if (item.getType().equals("last")) {
                    ArrayList<ProgressLinks> listLinks = (ArrayList<ProgressLinks>) item.getTextLinks();
                    int tam = listLinks.size();
                    for (int j = 0; j < tam; j++) {
                        ProgressLinks pl = listLinks.get(j);
                        if (pl.type.equals("lastDate")) {
                            lastDate= pl.value;
                        }
                        else if (pl.type.equals("lastConstId")){
                            lastConstId = pl.value;
                        }
                    }
                }
            }
        }

        listAdapter.setArray(array);
        listAdapter.notifyDataSetChanged();
        // Each call adds one more listener. They run in order, and the first to call
        // addMoreProgress sets isLoadingItems, so the others skip that scroll event.
        getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int scrollState) {
                if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                    LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
                    // Loads more when the last visible position reaches the final row. For
                    // example, with 21 rows, last visible index 20 is at least 20 and triggers a
                    // load.
                    if (layout.findLastVisibleItemPosition() >= (list.getAdapter().getItemCount() - 1) && !isLoadingItems) {
                        addMoreProgress();
                    }
                }
            }
        });

        if (!isThereProgressToShow) {
            if (listAdapter.getArray().isEmpty()) {
                showNoProgress();
            } else {
                showNoMoreProgress();
            }
            isLoadingItems = true;
        } else {
            // Any real row hides the view-level empty state that an earlier empty result may have
            // shown.
            removeNoProgress();
            isLoadingItems = false;
        }
    }

    /**
     * The flag is set before the request so scroll events during the load cannot start a second
     * request; the response or error handler clears it.
     */
    public void addMoreProgress() {
        isLoadingItems = true;
        loadProgress("add");
    }

    /**
     * Appends a row marked "loading" at the end and scrolls to it so the user sees that a page is
     * coming.
     */
    public void showLoading() {
        ArrayList<HashMap<String, Object>> array = listAdapter.getArray();
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("loading", true);
        array.add(map);
        listAdapter.setArray(array);
        listAdapter.notifyDataSetChanged();
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
    }

    /**
     * Removes rows marked "loading" from the shared list. The "add" response calls it before
     * fillProgress so new rows follow the last content row.
     */
    public void removeLoading() {
        try {
            ArrayList<HashMap<String, Object>> array = listAdapter.getArray();
            int tam = array.size();
            for (int i = 0; i < tam; i++)
                if (array.get(i).containsKey("loading")) {
                    array.remove(i);
                }
            listAdapter.setArray(array);
            listAdapter.notifyDataSetChanged();
        } catch (IndexOutOfBoundsException e) {
            // ignored
        }
    }

    /**
     * Appends a footer row marked "noMoreProgress" and scrolls to it. fillProgress calls it when a
     * page adds nothing to a list that already has rows.
     */
    public void showNoMoreProgress() {

        ArrayList<HashMap<String, Object>> array = listAdapter.getArray();
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("noMoreProgress", true);
        array.add(map);
        listAdapter.setArray(array);
        listAdapter.notifyDataSetChanged();
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
    }

    /**
     * Removes rows with the "noMoreProgress" key in the same way removeLoading removes loading
     * rows.
     */
    public void removeNoMoreProgress() {

        ArrayList<HashMap<String, Object>> array = listAdapter.getArray();
        int tam = array.size();
        for (int i = 0; i < tam; i++)
            if (array.get(i).containsKey("noMoreProgress")) {
                array.remove(i);
            }
        listAdapter.setArray(array);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Empty state made of views in the fragment layout rather than adapter rows, shown only when
     * the list has no rows at all.
     */
    public void showNoProgress() {
        TextView no_data = (TextView) view.findViewById(R.id.no_data_list);
        no_data.setText(getString(R.string.no_progress_show));
        no_data.setVisibility(View.VISIBLE);
        ImageView imageProgress = (ImageView) view.findViewById(R.id.imageProgress);
        imageProgress.setVisibility(View.VISIBLE);
    }

    public void removeNoProgress() {
        TextView no_data = (TextView) view.findViewById(R.id.no_data_list);
        no_data.setVisibility(View.GONE);
        ImageView imageProgress = (ImageView) view.findViewById(R.id.imageProgress);
        imageProgress.setVisibility(View.GONE);
    }

	/* Menu */
	/* ****************************************************************************** */

    @Override
    public void onCreateOptionsMenu(Menu paramMenu, MenuInflater inflater) {
        super.onCreateOptionsMenu(paramMenu, inflater);
        inflater.inflate(R.menu.options_progress, paramMenu);
        // With no filter active, both items may show as actions. Once a filter is applied, the
        // users item moves to the overflow while the filter item stays visible.
        if (showMenuOptions) {
            paramMenu.findItem(R.id.option_users).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            paramMenu.findItem(R.id.option_filter).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        } else {
            paramMenu.findItem(R.id.option_users).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            paramMenu.findItem(R.id.option_filter).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch handled here, including logout, reports the item as consumed. Only unknown
        // items go to super.
        boolean result = true;
        if (item.getItemId() == R.id.option_logout) {
        } else if (item.getItemId() == R.id.option_users) {
            // Open ProgressUsers to choose a collaborator
            Intent myIntent = new Intent(getContext(), ProgressUsers.class);
            // Passes the collaborators as loaded so far. The picker's choice comes back to
            // onActivityResult under CHOOSE_COLLABORATOR.
            myIntent.putExtra("users", collaborators);
            startActivityForResult(myIntent, CHOOSE_COLLABORATOR);

        } else if (item.getItemId() == R.id.menuAll) {
            // Clears only the module filter and keeps any user or project filter. The menu returns
            // to full options only when both filter names are empty, which relies on them having
            // been set to "" by an earlier reset.
            moduleIdFilter = "";
            if (userNameFiltered.equals("") && constNameFiltered.equals("")) {
                showMenuOptions = true;
            } else {
                showMenuOptions = false;
            }
            getActivity().supportInvalidateOptionsMenu();
            loadProgress("moduleFilter");
            projectToolbarInterface.setTitle(getString(R.string.progress));
        } else if (item.getItemId() == R.id.menuFilterTasks) {
            showMenuOptions = false;
            getActivity().supportInvalidateOptionsMenu();
            // Module ids come from string resources and are sent as "moduleId". The user and
            // project filters remain in force.
            moduleIdFilter = getString(R.string.progress_tasks_module_id);
            loadProgress("moduleFilter");
            projectToolbarInterface.setTitle(getString(R.string.progress_filtered_tasks));
        } else if (item.getItemId() == R.id.menuFilterFiles) {
            showMenuOptions = false;
            getActivity().supportInvalidateOptionsMenu();
            moduleIdFilter = getString(R.string.progress_documents_module_id);
            loadProgress("moduleFilter");
            projectToolbarInterface.setTitle(getString(R.string.progress_filtered_files));
        } else if (item.getItemId() == R.id.menuFilterPhotos) {
            showMenuOptions = false;
            getActivity().supportInvalidateOptionsMenu();
            moduleIdFilter = getString(R.string.progress_photos_module_id);
            loadProgress("moduleFilter");
            projectToolbarInterface.setTitle(getString(R.string.progress_filtered_photos));
        } else if (item.getItemId() == android.R.id.home) {
            // When the screen was opened from a notification, the dashboard is started in a
            // cleared task. The activity is finished unless it is a ProjectMainActivity, which
            // hosts this fragment and stays open.
            if (getActivity().getIntent().hasExtra("fromNotificationStatus")) {
                Intent myIntent = new Intent(getActivity().getApplicationContext(), MainDashBoardActivity.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                this.startActivity(myIntent);
            }
            if (!(getActivity() instanceof ProjectMainActivity)) {
                getActivity().finish();
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Applies the chosen user. The "userFilter" reset keeps the project filter, so both can be
        // combined in the subtitle.
        if (requestCode == CHOOSE_COLLABORATOR && resultCode == Activity.RESULT_OK) {
            userIdFilter = data.getStringExtra("userId");
            userNameFiltered = data.getStringExtra("userName");
            loadProgress("userFilter");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a dialog still showing so it is not left behind. The static instance is cleared
        // only if it still points to this fragment.
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
        if (instance == this) {
            instance = null;
        }
    }

    /* Methods used by Others classes */
    /* ****************************************************************************** */

    public void cleanProgress() {
        // Clears the adapter's list in place without notifying it; the fillProgress that follows
        // calls notifyDataSetChanged.
        if (listAdapter != null) {
            listAdapter.getArray().clear();
        }
    }

    /**
     * Entry point for other classes. It sets the user filter fields, which the "userFilter" reset
     * keeps, and then reloads.
     */
    public void openLinkUser(String userId, String userName) {
        userIdFilter = userId;
        userNameFiltered = userName;
        loadProgress("userFilter");
    }

    /**
     * Sets the filter before loading, because the "projectFilter" reset clears the other filters
     * but not constIdFilter.
     */
    public void openLinkProject(String constId) {
        constIdFilter = constId;
        loadProgress("projectFilter");
    }

    /**
     * Full reset through "initial", which clears all filters but, unlike a swipe, leaves existing
     * rows in the list.
     */
    public void refresh() {
        loadProgress("initial");
    }

    /* Asynchronous Operations */
    /* ****************************************************************************** */
    private void loadCollaborators() {
        // Replaces the contents of the collaborators list with the response. Clearing first means
        // repeated calls do not add duplicates.
        Project.getCollaborators(ListProgressFragment.this.getContext(), null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Gson gson = new Gson();
                Type collectionType = new TypeToken<Collection<Collaborator>>() {
                }.getType();
                Collection<Collaborator> collectionCollaborator = gson.fromJson(response.toString(),
                        collectionType);
                collaborators.clear();
                Iterator<Collaborator> i = collectionCollaborator.iterator();
                while (i.hasNext()) {
                    collaborators.add(i.next());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // Shows the HTTP status when a network response exists. Any exception, for
                    // example when there is no network response, falls back to code 600.
                    AP4Mobile.getInstance().showMessageError(getActivity(), error.networkResponse.statusCode);
                } catch (Exception e) {
                    AP4Mobile.getInstance().showMessageError(getActivity(), 600);
                }
            }
        });
    }

    /**
     * The type decides what is reset. "initial" and "swype" clear every filter; "swype" also
     * empties the rows, but "initial" does not. "projectFilter" keeps constIdFilter as set by the
     * caller and clears the user and module filters. "userFilter" keeps the project filter and
     * both names. "moduleFilter" keeps the user and project filters. "add" resets nothing so the
     * next page follows on.
     */
    private void loadProgress(final String type) {
        if (type.equals("add")) {
            showLoading();
        } else if (type.equals("initial")) {
            projectToolbarInterface.setTitle(getString(R.string.progress));
            projectToolbarInterface.setSubTitle(null);
            showMenuOptions = true;
            getActivity().supportInvalidateOptionsMenu();
            constIdFilter = "";
            userIdFilter = "";
            moduleIdFilter = "";
            lastDate = "";
            lastConstId = "";
            currentNumProgress = 0;
            numProgressForPage = 20;
            isLoadingItems = false;
            constNameFiltered = "";
            userNameFiltered = "";
        }  else if (type.equals("swype")) {
            projectToolbarInterface.setTitle(getString(R.string.progress));
            projectToolbarInterface.setSubTitle(null);
            showMenuOptions = true;
            getActivity().supportInvalidateOptionsMenu();
            constIdFilter = "";
            userIdFilter = "";
            moduleIdFilter = "";
            lastDate = "";
            lastConstId = "";
            currentNumProgress = 0;
            numProgressForPage = 20;
            isLoadingItems = false;
            constNameFiltered = "";
            userNameFiltered = "";
            cleanProgress();
        } else if (type.equals("projectFilter")) {
            showMenuOptions = false;
            getActivity().supportInvalidateOptionsMenu();
            userIdFilter = "";
            moduleIdFilter = "";
            lastDate = "";
            lastConstId = "";
            currentNumProgress = 0;
            numProgressForPage = 20;
            isLoadingItems = false;
            constNameFiltered = "";
            userNameFiltered = "";
            cleanProgress();
        } else if (type.equals("userFilter")) {
            showMenuOptions = false;
            getActivity().supportInvalidateOptionsMenu();
            lastDate = "";
            lastConstId = "";
            currentNumProgress = 0;
            numProgressForPage = 20;
            cleanProgress();
        } else if (type.equals("moduleFilter")) {
            lastDate = "";
            lastConstId = "";
            currentNumProgress = 0;
            numProgressForPage = 20;
            cleanProgress();
        }

        // "swype" already shows the swipe spinner and "add" shows the loading row, so the blocking
        // dialog is used only for the other types.
        if(dialog != null && !dialog.isShowing() && !type.equals("swype") && !type.equals("add")) {
            dialog.show();
        }
        try {
            JSONObject jsonObject = new JSONObject();
            // Paging fields: "previous" is the number of lines already requested, and lastDate and
            // lastConstId are the cursor from the previous page's "last" item, all empty or zero
            // after a reset.
            jsonObject.put("previous", currentNumProgress);
            jsonObject.put("numProgressLines", numProgressForPage);
            jsonObject.put("moduleId", moduleIdFilter);
            jsonObject.put("userIdFilter", userIdFilter);
            jsonObject.put("constIdFilter", constIdFilter);
            jsonObject.put("culture", getString(R.string.culture));
            jsonObject.put("lastDate", lastDate);
            jsonObject.put("lastConstId", lastConstId);
            User.getProgress(ListProgressFragment.this.getContext(), jsonObject, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    Gson gson = new Gson();
                    Type collectionType = new TypeToken<Collection<ProgressLinks.ProgressLine>>() {
                    }.getType();
                    progress = gson.fromJson(response.toString(),
                            collectionType);
                    // Advances by the page size requested, not by the number of lines received. If
                    // 20 are requested and 13 come back, the next request still sends previous =
                    // 20.
                    currentNumProgress += numProgressForPage;

                    // The "add" path never showed the dialog, so it only removes the loading row
                    // before appending, then nudges the list down 500 pixels to reveal the new
                    // rows.
                    if (type.equals("add")) {
                        removeLoading();
                        fillProgress();
                        list.smoothScrollBy(0, 500);
                    } else {
                        // fillProgress runs first because it fills constNameFiltered from the
                        // response's projectline when a project filter is active, and the subtitle
                        // chosen here depends on that name.
                        if (type.equals("userFilter")) {
                            fillProgress();
                            list.scrollToPosition(0);
                            if (constNameFiltered.equals("")) {
                                projectToolbarInterface.setSubTitle(getString(R.string.progress_filter_user_all_projects, userNameFiltered));
                            } else {
                                projectToolbarInterface.setSubTitle(getString(R.string.progress_filter_user_project, userNameFiltered, constNameFiltered));
                            }
                        } else if (type.equals("projectFilter")) {
                            fillProgress();
                            list.scrollToPosition(0);
                            // The "projectFilter" reset cleared userNameFiltered, so the
                            // project-only subtitle is used unless a user name was set while the
                            // request was running.
                            if (userNameFiltered.equals("")) {
                                projectToolbarInterface.setTitle(getString(R.string.progress));
                                projectToolbarInterface.setSubTitle(getString(R.string.progress_filter_project, constNameFiltered));
                            } else {
                                projectToolbarInterface.setSubTitle(getString(R.string.progress_filter_user_project, userNameFiltered, constNameFiltered));
                            }
                        } else if (type.equals("swype")) {
                            // Ends the swipe spinner and turns scrolling back on after onRefresh
                            // turned it off.
                            fillProgress();
                            swipeRefresh.setRefreshing(false);
                            scrollRecycler.setScrollEnabled(true);
                        } else if (type.equals("moduleFilter")) {
                            fillProgress();
                            list.scrollToPosition(0);
                        } else {
                            fillProgress();
                        }
                        // Dismisses the dialog shown before the request for every type except
                        // "add".
                        LoadingDialog.dismissDialog(dialog);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        AP4Mobile.getInstance().showMessageError(getActivity(), error.networkResponse.statusCode);
                    } catch (Exception e) {
                        AP4Mobile.getInstance().showMessageError(getActivity(), 600);
                    }
                    // The screen stays usable: no dialog, loading row or spinner is left, and
                    // scrolling and paging work again.
                    LoadingDialog.dismissDialog(dialog);
                    // Clears a pending "add" loading row, if one is present, so the end of the
                    // list can be scrolled to again and trigger a retry.
                    removeLoading();
                    swipeRefresh.setRefreshing(false);
                    scrollRecycler.setScrollEnabled(true);
                    isLoadingItems = false;
                }
            });
        } catch (Exception e) {
        }
    }

    @Override
    public void onRefresh() {
        // When opened with a project link, a swipe reloads the same project filter: the spinner
        // stops at once and the blocking dialog is used instead. Otherwise scrolling is frozen
        // until the "swype" response turns it back on.
        if (instance.args.containsKey("projectFilter")) {
            openLinkProject(instance.args.getString("projectFilter"));
            swipeRefresh.setRefreshing(false);
        } else {
            scrollRecycler.setScrollEnabled(false);
            loadProgress("swype");
        }
    }
}
