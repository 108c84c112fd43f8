/*
 * Shows the project's discussions in a RecyclerView, filled from Discussion.getDiscussions through
 * Volley callbacks that parse the JSON with Gson and also hand the parsed list to DiscussionsList,
 * which the search view restores from when it closes. The host activity supplies the toolbar,
 * search view and FAB through three interfaces that newinstance stores, and onCreateView calls all
 * of them, so newinstance must run before the view is built. Typing in the search view filters
 * through the adapter, and pull-to-refresh reloads with the "swype" type so the spinner stops
 * afterwards. The FAB opens a dialog that inserts a discussion and puts it at the top of the list.
 * A tap opens that discussion's comments through the host, and a long press shows the adapter's
 * options.
 */
package com.ap4.mm;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ap4.mm.model.Discussion;
import com.ap4.mm.tablet.ProjectDashBoard;
import com.ap4.mm.utils.CustomSwipeRefreshLayout;
import com.ap4.mm.utils.FloatingActionButtonBehavior;
import com.ap4.mm.utils.PopusUtils;
import com.ap4.mm.utils.ProjectFabInterface;
import com.ap4.mm.utils.ProjectSearchInterface;
import com.ap4.mm.utils.ProjectToolbarInterface;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment registers itself as the refresh listener and as both adapter click listeners. The
 * adapter holds the displayed list and the loading dialog, and this class drives them.
 */
public class ListDiscussionsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AdapterDiscussionsList.OnItemClickListener, AdapterDiscussionsList.OnLongItemClickListener {
    public ListDiscussionsFragment() {
    }

    /**
     * Null before the first view is built and again after onDestroy. The Volley callbacks test it
     * for null so that a reply arriving after destruction does nothing.
     */
    public AdapterDiscussionsList listAdapter;
    /**
     * Read in onCreateView. A true "InsertDiscussion" flag clicks the FAB as soon as the view is
     * built, which opens the add-discussion dialog.
     */
    public Bundle args;

    public ProjectToolbarInterface projectToolbarInterface;
    public ProjectSearchInterface projectSearchInterface;
    public ProjectFabInterface projectFabInterface;

    private RecyclerView m_RecyclerView;
    private CustomSwipeRefreshLayout swipeRefresh;

    private MenuInflater inflater;
    private AppCompatActivity context;

    private Menu menu;
    private FloatingActionButton fab_disc;
    /**
     * A single shared fragment that newinstance reuses, so its adapter and loaded list carry over
     * to the next time the screen is shown.
     */
    public static ListDiscussionsFragment instance;

    /**
     * Reuses the existing instance when there is one and overwrites its three interfaces and its
     * args on every call, so the most recent host's interfaces are the ones used. args is cast to
     * Bundle: null is accepted and means no automatic insert, while any other type throws
     * ClassCastException.
     */
    public static ListDiscussionsFragment newinstance(ProjectToolbarInterface projectToolbarInterface, ProjectSearchInterface projectSearchInterface, ProjectFabInterface projectFabInterface, Object args) {

        if(instance == null) instance = new ListDiscussionsFragment();

        instance.projectToolbarInterface = projectToolbarInterface;
        instance.projectSearchInterface = projectSearchInterface;
        instance.projectFabInterface = projectFabInterface;

        instance.args = (Bundle) args;
        return instance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept as AppCompatActivity here. onItemClick later narrows it to ProjectMainActivity or
        // ProjectDashBoard.
        context = (AppCompatActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu never runs, the menu field stays unset, and the
        // search-button toggling that relies on it has no menu to work on.
        setHasOptionsMenu(true);
        AP4Mobile.tracker.send(new HitBuilders.EventBuilder().setCategory("Discussion").setAction("List").build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.discussions_list, container, false);

        /** INIT ADAPTER **/
        if (listAdapter == null){
            // The adapter and search view are set up together, once per fragment lifetime. A view
            // rebuilt from the back stack reuses them, and only onDestroy nulling the adapter makes
            // them be set up again. The FAB listener is set up on every view creation.
            listAdapter = new AdapterDiscussionsList(context, projectSearchInterface);
            initSearchView();
        }
        // Runs on every view creation because onDestroyView turns the FAB behavior off, and
        // initFabButton turns it back on.
        initFabButton();

        // The listeners are set again on each view, so a reused adapter still reports to this
        // fragment.
        listAdapter.setOnItemClickListener(this);
        listAdapter.setOnLongItemClickListener(this);

        projectToolbarInterface.initToolbar();
        projectToolbarInterface.setTitle(getString(R.string.discussions));

        // Only an empty list triggers a fetch, made with the "" type so the loading dialog
        // appears. A list kept from an earlier view is shown again without a network call.
        if (listAdapter.getList().isEmpty()) {
            loadDiscussions("");
        }

        m_RecyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        m_RecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        m_RecyclerView.setAdapter(listAdapter);

        swipeRefresh = (CustomSwipeRefreshLayout) view.findViewById(R.id.discussion_Swipe);
        swipeRefresh.setOnRefreshListener(this);

        projectFabInterface.hideFabButtonScroll(m_RecyclerView);
        projectFabInterface.showFab();

        // instance is this fragment whenever it was obtained through newinstance, so this checks
        // the args passed most recently.
        if (instance.args != null && instance.args.getBoolean("InsertDiscussion")) {
            projectFabInterface.getFab().performClick();
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        this.menu = menu;
        this.inflater = inflater;

        inflater.inflate(R.menu.options_discussions, menu);
        MenuItem item = menu.findItem(R.id.option_search_discussions);
        // Hands the search menu item to the host, which connects it to the search view.
        projectSearchInterface.setMenuItemSearch(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so each selection counts as handled here.
        super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * type chooses the UI feedback. "" shows the loading dialog before the request, "swype" stops
     * the pull-to-refresh spinner when the request ends, and any other value does neither. For
     * example, onRefresh passes "swype", so no dialog appears but the spinner stops on success or
     * on error.
     */
    public void loadDiscussions(final String type) {
        if (type.equals("")) {
            LoadingDialog.showDialog(listAdapter.getLoadingDialog());
        }

        Discussion.getDiscussions(
                context,
                null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Gson gson = new Gson();
                        // The anonymous TypeToken subclass keeps the generic type, so Gson builds
                        // Discussion objects and not plain maps.
                        Type collectionType = new TypeToken<Collection<Discussion>>() {}.getType();
                        Collection<Discussion> collectionDiscussions = (Collection<Discussion>) gson.fromJson(response.toString(), collectionType);

                        // Checked after parsing so that a reply arriving after onDestroy leaves
                        // the destroyed fragment untouched.
                        if (listAdapter == null) return;
                        listAdapter.getList().clear();

                        List<Discussion> listDiscussion = new ArrayList<>();

                        for(Discussion Discussion : collectionDiscussions)
                            listDiscussion.add(Discussion);

                        listAdapter.setList(listDiscussion);

                        // SET LIST; TO NO REFETCH FOR EVERY SEARCH
                        DiscussionsList.setListDiscussion(listDiscussion);

                        LoadingDialog.dismissDialog(listAdapter.getLoadingDialog());
                        if (type.equals("swype")) {
                            swipeRefresh.setRefreshing(false);
                        }

                        // An empty result shows the "no discussions" panel, and a non-empty one
                        // hides it so an old panel does not cover the rows.
                        if (listAdapter.getList().isEmpty()) {
                            showNoDataInfo();
                        } else {
                            context.getWindow().findViewById(R.id.discussionView).setVisibility(View.GONE);
                        }

                        // The search button is shown or hidden depending on whether the list has
                        // items.
                        projectSearchInterface.showHideSearchButton(listAdapter.getList(), menu, R.id.option_search_discussions);
                        listAdapter.notifyDataSetChanged();
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the list is cleared, not kept, and no message is shown. The
                        // dialog and the spinner are still stopped so the screen does not stay
                        // busy.
                        if (listAdapter == null) return;
                        LoadingDialog.dismissDialog(listAdapter.getLoadingDialog());
                        if (type.equals("swype")) {
                            swipeRefresh.setRefreshing(false);
                        }
                        listAdapter.getList().clear();
                        listAdapter.notifyDataSetChanged();
                    }
                }
        );
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // GET FAB
        projectFabInterface.hideFab();
        // Disabling the FAB behavior stops the scroll-based hiding once this list is gone.
        // initFabButton enables it again on the next view.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) projectFabInterface.getFab().getLayoutParams();
        FloatingActionButtonBehavior behavior = (FloatingActionButtonBehavior) params.getBehavior();
        if (behavior != null) behavior.setBehaviorEnabled(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels the adapter's dialog and drops the adapter. The next onCreateView then builds a
        // fresh adapter and search view and fetches again, and any pending callbacks return early.
        LoadingDialog.cancelDialog(listAdapter.getLoadingDialog());
        listAdapter = null;
    }

    /* EXTRA */
    public void showOptionsMenu() {
        // Relies on the menu stored by onCreateOptionsMenu.
        menu.findItem(R.id.option_search_discussions).setVisible(true);
    }

    /**
     * Shows the search overlay with the "search for discussions" prompt and its second hint line.
     * It is used when the search opens and when an empty query leaves no results.
     */
    public void setHintSearchlayout() {
        TextView txSearchHint1 = (TextView) getActivity().findViewById(R.id.searchHint);
        TextView txSearchHint2 = (TextView) getActivity().findViewById(R.id.searchHint2);

        getActivity().findViewById(R.id.searchView).setVisibility(View.VISIBLE);

        txSearchHint1.setText(R.string.search_for_discussions);
        txSearchHint2.setVisibility(View.VISIBLE);

        listAdapter.notifyDataSetChanged();
    }
    /**
     * Hides the search overlay when the search view closes.
     */
    public void removeHintSearchlayout() {
        getActivity().findViewById(R.id.searchView).setVisibility(View.GONE);
        listAdapter.notifyDataSetChanged();
    }
    /* FIM EXTRA */

    /*
     * DIALOGS
     **/
    private void addDiscussion() {

        View layout = getActivity().getLayoutInflater().inflate(R.layout.add_folder, null);
        // The dialog reuses the add_folder layout, and its editText1 holds the new discussion's
        // title.
        final EditText discussionTitle = (EditText) layout.findViewById(R.id.editText1);

        final DialogInterface.OnClickListener discussionCreatePositiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Only an exactly empty title is refused. A title made only of spaces passes this
                // check.
                if (discussionTitle.getText().toString().equals("")) {
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.valid_title_discussion),Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("name", discussionTitle.getText());

                        Discussion.insertDiscussion(
                                getActivity(),
                                obj,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {

                                        Gson gson = new Gson();
                                        Type collectionType = new TypeToken<Discussion>() {}.getType();
                                        Discussion dis = (Discussion) gson.fromJson(response.toString(), collectionType);

                                        // The new discussion goes to index 0 and is marked
                                        // selected, so the snackbar's open action can find it
                                        // later.
                                        listAdapter.getList().add(0, dis);
                                        listAdapter.setSelectedDiscussion(dis);

                                        context.getWindow().findViewById(R.id.discussionView).setVisibility(View.GONE);
                                        projectSearchInterface.showHideSearchButton(listAdapter.getList(), menu, R.id.option_search_discussions);
                                        listAdapter.notifyDataSetChanged();

                                        // Of the two listeners, the second one finds the selected
                                        // discussion in the list and opens it.
                                        PopusUtils.createSnackBarWithClick(getView(), getString(R.string.discussions_added), getString(R.string.open), new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {

                                            }

                                        }, new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {

                                                for(int i = 0; i < listAdapter.getList().size(); i++){
                                                    // Compares with equals and does not stop at the
                                                    // first match, so every matching entry is opened
                                                    // through onItemClick. A throwaway View tagged with
                                                    // the index stands in for a row. A discussion just
                                                    // added at index 0 gives the tag 0.
                                                    if (listAdapter.getList().get(i).equals(listAdapter.getSelectedDiscussion())){
                                                        View aux = new View(getActivity());
                                                        aux.setTag(i);
                                                        onItemClick(aux);
                                                    }
                                                }
                                            }

                                        });

                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // The insert failed, so only a general error toast is
                                        // shown and the list is left as it was.
                                        Toast.makeText(getActivity(), getString(R.string.error_geral), Toast.LENGTH_SHORT).show();
                                    }
                                }
                        );
                    } catch (Exception e) {
                    }
                }
            }

        };

        final DialogInterface.OnClickListener discussionCreateNegativeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }

        };

        // The title EditText is also passed to createPopup along with the layout.
        PopusUtils.createPopup(
                context,
                getString(R.string.add_discussion),
                layout,
                discussionCreatePositiveListener,
                discussionCreateNegativeListener,
                discussionTitle
        );
    }

    /*
     * OVERRIDE METHODS
     **/
    // DETECT REFRESH CALL
    @Override
    public void onRefresh() {
        // "swype" skips the loading dialog because the swipe spinner already shows that a refresh
        // is in progress.
        loadDiscussions("swype");
    }

    /*
     * CUSTOMS INTERFACES
     **/
    public void initFabButton() {

        // The FAB click opens the add-discussion dialog. fab_main identifies the button the host
        // should use.
        projectFabInterface.initFabButton(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addDiscussion();
                    }
                },
                R.id.fab_main
        );

        // Re-enables the scroll-hide behavior that onDestroyView turned off.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) projectFabInterface.getFab().getLayoutParams();
        FloatingActionButtonBehavior behavior = (FloatingActionButtonBehavior) params.getBehavior();
        if (behavior != null) behavior.setBehaviorEnabled(true);
    }

    public void initSearchView() {
        projectSearchInterface.initSearchView(
                new MaterialSearchView.SearchViewListener() {

                    @Override
                    public void onSearchViewShown() {

                        // While searching, the FAB is hidden and pull-to-refresh is turned off, so
                        // no reload can replace the filtered rows. The list is emptied and only
                        // the search hint is shown until a query is typed.
                        projectFabInterface.hideFab();
                        swipeRefresh.setEnabled(false);
                        listAdapter.setList(new ArrayList<Discussion>());
                        listAdapter.notifyDataSetChanged();
                        context.getWindow().findViewById(R.id.discussionView).setVisibility(View.GONE);
                        setHintSearchlayout();
                    }

                    @Override
                    public void onSearchViewClosed() {

                        // Reverses everything onSearchViewShown did. The full list comes back from
                        // the list stored by the last successful load.
                        projectFabInterface.showFab();
                        swipeRefresh.setEnabled(true);
                        removeHintSearchlayout();
                        listAdapter.setList(DiscussionsList.getListDiscussion());
                        listAdapter.notifyDataSetChanged();

                        // If that stored list is empty, the "no discussions" panel is shown again.
                        if (listAdapter.getList().isEmpty()) {
                            showNoDataInfo();
                        }

                    }
                },
                new MaterialSearchView.OnQueryTextListener() {

                    @Override
                    public boolean onQueryTextSubmit(String query) {

                        // Submitting a query filters the same way typing does. The adapter's
                        // search result becomes the displayed list.
                        List<Discussion> discussions = listAdapter.search(query);
                        listAdapter.setList(discussions);
                        refreshLayoutAfterSearch(discussions, query);
                        listAdapter.notifyDataSetChanged();

                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {

                        // Runs on every keystroke, so the rows follow the query as it is typed.
                        List<Discussion> discussions = listAdapter.search(newText);
                        listAdapter.setList(discussions);
                        refreshLayoutAfterSearch(discussions, newText);
                        listAdapter.notifyDataSetChanged();

                        return true;
                    }

                }
        );
    }

    /**
     * Picks one of three states. An empty list with the query "" shows the prompt again. An empty
     * list with a query such as "abc" shows the no-results text built from "abc" and hides the
     * second hint. Any results hide the overlay.
     */
    public void refreshLayoutAfterSearch(List<Discussion> list, String query) {
        if (list.isEmpty() && query.equals("")) {
            setHintSearchlayout();
        } else if (list.isEmpty()) {
            context.getWindow().findViewById(R.id.searchView).setVisibility(View.VISIBLE);
            ((TextView)context.getWindow().findViewById(R.id.searchHint)).setText(context.getResources().getString(R.string.no_results_discussions, query));
            context.getWindow().findViewById(R.id.searchHint2).setVisibility(View.GONE);
        } else {
            context.getWindow().findViewById(R.id.searchView).setVisibility(View.GONE);
        }
    }

    /**
     * Fills the no-data panel's text with the "no discussions" string and makes the panel visible.
     */
    public void showNoDataInfo() {
        String subject = context.getString(R.string.no_discussions);
        RelativeLayout noData = (RelativeLayout)context.getWindow().findViewById(R.id.discussionView);
        TextView noDataText = (TextView)noData.findViewById(R.id.no_data_list);
        noDataText.setText(subject);
        noData.setVisibility(View.VISIBLE);
    }

    /*
     * ADAPTER INTERFACES
     **/
    @Override
    public void onItemClick(View view) {

        // The row's tag holds its adapter position as an Integer, unboxed here and used to index
        // the current list. That list may be a filtered search result.
        int position = (int) view.getTag();
        Discussion discussion = listAdapter.getList().get(position);

        listAdapter.setSelectedDiscussion(discussion);

        Bundle bundle = new Bundle();
        bundle.putString("discussionId", discussion.getDiscussionId());
        bundle.putString("discussionName", discussion.getTitle());

        // Any host that is not a ProjectMainActivity is cast to ProjectDashBoard. Both hosts
        // receive the discussion's id and title.
        if(context instanceof ProjectMainActivity){
            ((ProjectMainActivity)context).openFragmentDiscussionComments(bundle);
        }else{
            ((ProjectDashBoard)context).openFragmentDiscussionComments(bundle);
        }
    }

    @Override
    public void onLongItemClick(View view) {
        // Marks the long-pressed discussion as selected before the adapter shows its options for
        // that row.
        listAdapter.setSelectedDiscussion(listAdapter.getList().get((int) view.getTag()));
        listAdapter.showOptions(view);
    }

}
