/*
 * Shows the current project's folders in a RecyclerView and lets the user add folders, search
 * files and act on several selected folders at once. onActivityCreated reads the project, the user
 * and the intent extras, then calls loadInfo. loadInfo requests folders over Volley; the reply
 * fills the shared folders list and posts message 2 to a Handler, which calls fillGUI to turn each
 * Folder into a string map for AdapterProjectFilesList. While the search view is open, inSearch is
 * true and each query goes through searchOnFiles, whose reply fills files and posts message 7 so
 * that fillGUIWithFiles shows file rows instead. A long press starts an ActionMode whose callback
 * sends, deletes, copies or moves the checked rows; copy and move go through ChooseFolderDialog
 * and come back in onActivityResult.
 */
package com.ap4.mm;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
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
import com.ap4.mm.model.File;
import com.ap4.mm.model.Folder;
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
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to list and manage folders in the Repository
 *
 */
public class ListFoldersFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AdapterProjectFilesList.OnItemClickListener, AdapterProjectFilesList.OnLongItemClickListener {

    /**
     * Request code for ChooseFolderDialog. The copy and move actions launch the dialog with it,
     * and onActivityResult matches on it to apply the chosen target folder.
     */
    private static final int chooseFolderID = 11;
    /**
     * Shared instance that newInstance creates once and then reuses, overwriting its three
     * interfaces and, when given, its arguments on each call.
     */
    public static ListFoldersFragment instance;
    /**
     * Filled by the loadInfo reply after clearing, so it holds only the latest response. fillGUI
     * reads it through message 2 and again when search closes, and insertFolder appends new
     * folders to it.
     */
    private ArrayList<Folder> folders = new ArrayList<>();
    /**
     * Results of the latest search. Message 7 passes this same list to fillGUIWithFiles, so a row
     * position in search mode is also an index into this list, which onItemClick relies on.
     */
    private ArrayList<File> files = new ArrayList<>();
    /**
     * Replaced on every loadInfo call. Handler messages dismiss it, and onDestroy cancels it if it
     * is still showing.
     */
    LoadingDialog dialog;
    /**
     * Assigned inside loadInfo. searchOnFiles only issues requests once this is non-null, so no
     * search runs before the first load.
     */
    Handler handler;
    RelativeLayout no_data;
    /**
     * Project id, name and user id are set in onActivityCreated and handed to each FilesManagement
     * and to ChooseFolderDialog.
     */
    String constID = null;
    /**
     * Last entry of the intent's "folderID" list, or an empty string when the intent lacks the
     * folder extras.
     */
    String folderID = null;
    /**
     * Either "generalPowerUser" or "read", chosen from the project's power-user flag and passed to
     * every FilesManagement.
     */
    String type = null;
    String constName = null;
    String userID;
    /**
     * Level number that onItemClick passes on as "folderLV" when opening a child folder.
     */
    int folderLV = 0;
    /**
     * Chain of folder ids. onItemClick appends the current folderID to this same list object and
     * passes it as "upFolderId".
     */
    ArrayList<String> listFoldersId = new ArrayList<>();
    boolean generalpoweruser=false;
    private RecyclerView m_RecyclerView;
    /**
     * Rows are string maps. Folder rows use folderID, folderName, desc, numberOfShares and
     * folderPath; file rows use documentID, documentName, mimeType, dateUploaded, size and
     * versionID.
     */
    private AdapterProjectFilesList listAdapter = null;
    /**
     * Multi select action mode
     */
    private ActionMode actionMode;
    private boolean clickedOnList = false;
    /**
     * Its listener is this fragment. It is disabled during search and while an action mode is
     * open, and re-enabled when either ends.
     */
    public SwipeRefreshLayout swipeRefresh;
    /**
     * Captured in onCreateOptionsMenu and null until then, which is why menu lookups elsewhere are
     * guarded by a null check or a try/catch.
     */
    private Menu menu;
    private MenuInflater inflater;
    /**
     * True while the search view is shown. It selects file rows over folder rows in onItemClick,
     * gates messages 7 and 10, and hides menu items.
     */
    boolean inSearch;
    /**
     * Set by onRefresh so that loadInfo skips the loading dialog. Handler messages 0 and 2 clear
     * it and stop the refresh spinner.
     */
    private boolean swipedToRefresh;
    View searchView;
    TextView txSearchHint1;
    TextView txSearchHint2;
    /**
     * Latest query text, inserted into the no-results message built in fillGUIWithFiles.
     */
    String textSearch;
    /**
     * The three host interfaces are supplied only through newInstance and must be set before
     * onCreateView, which calls all three.
     */
    private ProjectToolbarInterface projectToolbarInterface;
    private ProjectSearchInterface projectSearchInterface;
    private ProjectFabInterface projectFabInterface;


    /**
     * Request code for ObjectDetailsActivity. onActivityResult case 0 restores the options menu
     * when that activity returns.
     */
    private int OBJECT_DETAILS_ACTIVITY = 0;
    /**
     * Always returns the single shared instance. args is cast to Bundle, so it must be a Bundle or
     * null; passing null keeps whatever arguments were set before.
     */
    public static ListFoldersFragment newInstance(ProjectToolbarInterface projectToolbarInterface, ProjectSearchInterface projectSearchInterface, ProjectFabInterface projectFabInterface, Object args) {
        if(instance == null) {
            instance = new ListFoldersFragment();
        }
        instance.projectToolbarInterface = projectToolbarInterface;
        instance.projectSearchInterface = projectSearchInterface;
        instance.projectFabInterface = projectFabInterface;
        if(args != null) {
            instance.setArguments((Bundle) args);
        }
        return instance;
    }

    /**
     * Load the view and the listAdapter.
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the views, creates an adapter that starts empty, and wires this fragment in as
        // the click, long-click and refresh listener.
        View layout = inflater.inflate(R.layout.listviewfolders, container, false);
        no_data = (RelativeLayout) layout.findViewById(R.id.filesView);
        searchView = (View) layout.findViewById(R.id.searchView);
        txSearchHint1 = (TextView) searchView.findViewById(R.id.searchHint);
        txSearchHint2 = (TextView) searchView.findViewById(R.id.searchHint2);
        listAdapter = new AdapterProjectFilesList(getActivity(), new ArrayList<HashMap<String, String>>(), true, true);
        // initSearchView runs before swipeRefresh is assigned below. Its callbacks only use
        // swipeRefresh once the search view actually opens or closes, which happens after this
        // method has returned.
        initSearchView();
        initFabButton();
        m_RecyclerView = (RecyclerView) layout.findViewById(android.R.id.list);
        m_RecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        listAdapter.setOnItemClickListener(ListFoldersFragment.this);
        listAdapter.setOnLongItemClickListener(ListFoldersFragment.this);
        m_RecyclerView.setAdapter(listAdapter);

        swipeRefresh = (CustomSwipeRefreshLayout) layout.findViewById(R.id.Folders_Swipe);
        swipeRefresh.setOnRefreshListener(ListFoldersFragment.this);
        // The FAB hides while the list scrolls; showFab makes it visible on entry.
        projectFabInterface.hideFabButtonScroll(m_RecyclerView);
        projectFabInterface.showFab();
        return layout;

    }


    /**
     * Enable the options menu and track the file list event.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu and onOptionsItemSelected to be called for this
        // fragment.
        setHasOptionsMenu(true);
        // Sends an analytics event with category "File" and action "List" each time the fragment
        // is created.
        AP4Mobile.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("File")
                .setAction("List")
                .build());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        projectToolbarInterface.setTitle(getString(R.string.files));
        Bundle bundle = new Bundle();
        // Reads the hosting activity's intent extras, not the fragment arguments. When there are
        // none, the empty bundle keeps the containsKey checks below from failing.
        if (getActivity().getIntent().getExtras() != null) {
            bundle = getActivity().getIntent().getExtras();
        }
        constID = AP4Mobile.getInstance().getProjectInfo().getId();
        constName = AP4Mobile.getInstance().getProjectInfo().getName();
        userID = AP4Mobile.getInstance().getUserInfo().getUserId();
        generalpoweruser=AP4Mobile.getInstance().getProjectInfo().isProjectPowerUser();
        //FOLDER ID
        if (bundle.containsKey("folderID") && bundle.containsKey("folderLV")) {
            listFoldersId = bundle.getStringArrayList("folderID");
            folderID = listFoldersId.get(listFoldersId.size() - 1);
            folderLV = bundle.getInt("folderLV");
        } else {
            folderID = "";
            folderLV = 0;
        }
        // Reread with a default of 0, so after this line folderLV equals the intent's "folderLV"
        // extra, or 0, whichever branch ran above.
        folderLV = bundle.getInt("folderLV", 0);

        if (generalpoweruser) {
            type = "generalPowerUser";
        } else {
            type = "read";
        }
        // Starts the first folder request; this must come after the fields above are set.
        loadInfo();
    }


    @Override
    public void onDestroy() {
        // Cancels a dialog that is still showing so it does not outlive the fragment, then drops
        // the adapter.
        super.onDestroy();
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.cancel();
            }
        }
        listAdapter = null;
    }


    /**
     * Resets search state and redraws the menu so onCreateOptionsMenu shows the non-search items.
     * It creates a new loading dialog, shown only when the load was not started by a swipe, and
     * then asks for folders.
     */
    public void loadInfo() {
        inSearch = false;
        clickedOnList = false;
        getActivity().invalidateOptionsMenu();
        dialog = new LoadingDialog(getActivity());
        if (!swipedToRefresh) {
            dialog.show();
        }
        // Requests folders using a fixed all-zero parent id. The success listener receives a JSON
        // array of folders and the error listener posts message 0.
        Folder.getFolders(getActivity(), "00000000-0000-0000-0000-000000000000", null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(final JSONArray response) {
                // A reply that comes after the screen has gone finds no activity or adapter.
                if (getActivity() == null) return;
                final Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic type so Gson can parse the
                // array into a Collection of Folder.
                Type collectionType = new TypeToken<Collection<Folder>>() {
                }.getType();
                Collection<Folder> collectionFolder = gson.fromJson(response.toString(), collectionType);
                folders.clear();
                Iterator<Folder> i = collectionFolder.iterator();
                while (i.hasNext()) {
                    folders.add(i.next());
                }
                // folderLV is one more than the level this screen was opened with.
                folderLV = getActivity().getIntent().getIntExtra("folderLV", 0) + 1;
                // fillGUI and the dialog run from the Handler rather than directly in this
                // callback.
                handler.sendEmptyMessage(2);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                // Message 0 is the error path: it dismisses the dialog, stops the spinner, shows
                // an error toast and, in a ProjectMainActivity host, opens its drawer.
                handler.sendEmptyMessage(0);
            }
        });

        // A Handler built without a Looper binds to the looper of the thread calling loadInfo. In
        // this class only messages 0, 2, 7 and 10 are sent; the other codes only show a toast.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    dialog.dismiss();
                    if (swipedToRefresh) {
                        swipedToRefresh = false;
                        swipeRefresh.setRefreshing(false);
                    }
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                    if(getActivity() instanceof ProjectMainActivity){
                        ((ProjectMainActivity) getActivity()).mDrawerLayout.openDrawer(((ProjectMainActivity) getActivity()).mDrawerList);
                    }
                } else if (msg.what == 1) {
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.exception_disconnected), Toast.LENGTH_SHORT).show();
                } else if (msg.what == 2) {
                    fillGUI(folders);
                    dialog.dismiss();
                    if (swipedToRefresh) {
                        swipedToRefresh = false;
                        swipeRefresh.setRefreshing(false);
                    }
                } else if (msg.what == 3) {
                    dialog.dismiss();
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.exception_session_lost), Toast.LENGTH_SHORT).show();
                } else if (msg.what == 4) {
                    dialog.dismiss();
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.exception_webservice), Toast.LENGTH_SHORT).show();
                } else if (msg.what == 5) {
                    dialog.dismiss();
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.exception_timeout), Toast.LENGTH_SHORT).show();
                } else if (msg.what == 6) {
                    dialog.dismiss();
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                } else if (msg.what == 7) {
                    // Results that come after search was closed would replace the folder list.
                    if (inSearch)
                        fillGUIWithFiles(files);
                } else if (msg.what == 10) {
                    // Message 10 follows an empty query; the hint layout comes back only if search
                    // is still open.
                    if (inSearch)
                        setHintSearchlayout();
                }
            }
        };
    }

    /**
     * Refill the view components with the folder list received as a parameter
     *
     * @param folders Collection of folders
     */
    private void fillGUI(ArrayList<Folder> folders) {

        // Maps each folder to a row. A null description becomes "". An empty list instead shows
        // the no_data layout with the folder_empty text and disables both search menu items.
        ArrayList<HashMap<String, String>> array_files = new ArrayList<>();
        if (folders.size() != 0) {

            if (folders.size() == 1)
                if (!folders.get(0).getName().equalsIgnoreCase("Documentos") && folders.get(0).getName().equalsIgnoreCase("Documents")) {
                }

            // menu is null until onCreateOptionsMenu runs, so the resulting NullPointerException
            // is caught and ignored here and in the else branch.
            try {
                menu.findItem(R.id.menu_search).setEnabled(true);
                menu.findItem(R.id.option_search).setEnabled(true);
            } catch (Exception e) {
            }

            if (no_data != null) {
                no_data.setVisibility(View.GONE);
            }
            folders.trimToSize();
            final int l = folders.size();
            for (int i = 0; i < l; i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("folderID", folders.get(i).getId());
                map.put("folderName", folders.get(i).getName());
                map.put("desc", (folders.get(i).getDescription() == null) ? "" : folders.get(i).getDescription());
                map.put("numberOfShares", String.valueOf(folders.get(i).getNumShares()));
                map.put("folderPath", folders.get(i).getPath());
                array_files.add(map);
            }
            listAdapter.setArray_project(array_files);

            // The host decides from the new rows whether the search button is shown.
            projectSearchInterface.showHideSearchButton(listAdapter.getArray_project(), menu, R.id.menu_search);
            listAdapter.notifyDataSetChanged();
        } else {
            try {
                menu.findItem(R.id.menu_search).setEnabled(false);
                menu.findItem(R.id.option_search).setEnabled(false);
            } catch (Exception e) {
            }
            TextView txNoData = ((TextView) no_data.findViewById(R.id.no_data_list));
            txNoData.setText(getString(R.string.folder_empty));
            no_data.setVisibility(View.VISIBLE);
            // The list on screen keeps its adapter, so that a folder added next shows in it.
            listAdapter.setArray_project(array_files);
            listAdapter.notifyDataSetChanged();
        }
    }


    private void fillGUIWithFiles(ArrayList<File> newFiles) {
        ArrayList<HashMap<String, String>> array_files = new ArrayList<>();
        // Folder "no data" text never shows over search results; the search hint area reports an
        // empty result instead.
        no_data.setVisibility(View.GONE);

        // No match shows the no_results_files text with the query filled in; the empty row list is
        // still set below.
        if (newFiles.size() == 0) {
            setTextSearchNotFound(getResources().getString(R.string.no_results_files, textSearch));
        } else {
            // The hint area is hidden, and the adapter cleared, before the new rows are set.
            removeHintSearchlayout();
            files.trimToSize();

            // The loop bound comes from files while rows read newFiles; message 7 passes files
            // itself, so both name one list.
            final int j = files.size();
            for (int i = 0; i < j; i++) {
                HashMap<String, String> map = new HashMap<>();
                map.put("documentID", newFiles.get(i).getId());
                map.put("documentName", newFiles.get(i).getName());
                String auxdesc = (newFiles.get(i).getDescription() == null) ? "" : newFiles.get(i).getDescription();
                map.put("desc", auxdesc);
                map.put("mimeType", newFiles.get(i).getExtension());
                // Each "-" becomes "/", and any escaped "\/" pair left over becomes a plain "/".
                String dateUpl = newFiles.get(i).getDateUploaded().replace("-", "/");
                dateUpl = dateUpl.replace("\\/", "/");
                map.put("dateUploaded", dateUpl);
                map.put("size", newFiles.get(i).getSize());
                map.put("versionID", newFiles.get(i).getVersion());
                array_files.add(map);
            }

        }

        // Runs for both empty and non-empty results, so the adapter always ends up holding exactly
        // this search's rows.
        listAdapter.setArray_project(array_files);

        projectSearchInterface.showHideSearchButton(listAdapter.getArray_project(), menu, R.id.menu_search);
        listAdapter.notifyDataSetChanged();
    }


    /**
     * Case 0 is the return from ObjectDetailsActivity and brings the menu items back. The
     * chooseFolderID case applies copy or move to the chosen folder, or, on cancel, just leaves
     * selection mode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String folderId;
        switch (requestCode) {
            case 0:
                showOptionsMenu();
                break;
            case chooseFolderID:
                if (resultCode == Activity.RESULT_OK) {

                    // On RESULT_OK, data must carry "folderID", "action" and the "items" row maps
                    // that the action callback put in the launching intent.
                    folderId = data.getStringExtra("folderID");
                    String action = data.getStringExtra("action");
                    FilesManagement filesManagement = new FilesManagement(constID, userID, getActivity().getApplicationContext(), type);
                    ArrayList<HashMap<String, String>> items;
                    items = (ArrayList<HashMap<String, String>>) data.getSerializableExtra("items");
                    // Any action other than "copy", compared case-insensitively, is treated as a
                    // move; both then reload the folder list.
                    if (action.equalsIgnoreCase("copy")) {
                        filesManagement.copyToFolder(folderId, items);
                        loadInfo();
                    } else {
                        filesManagement.moveToFolder(folderId, items);
                        loadInfo();
                    }
                    // Selection mode ends whether the result was OK or not; finishing the action
                    // mode also triggers onDestroyActionMode.
                    listAdapter.exitMultiMode();
                    actionMode.finish();

                } else {
                    listAdapter.exitMultiMode();
                    actionMode.finish();
                }
                break;
        }
    }

    /**
     * Shows a name-input popup. An empty name only shows a toast; otherwise a JSON body with name,
     * empty desc and the all-zero parentFolderId is sent. The reply is added to folders and to the
     * adapter rows without a reload.
     */
    private void insertFolder() {

        LayoutInflater factory = LayoutInflater.from(getActivity());
        View layout = factory.inflate(R.layout.add_folder, null);
        final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.Input_Data_Popus);
        final EditText folderName = (EditText) layout.findViewById(R.id.editText1);

        PopusUtils.createPopup(getContext(), getString(R.string.new_folder), layout,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                final HashMap<String, String> map = new HashMap<>();
                if (folderName.getText().toString().equals("")) {
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.add_folder_name), Toast.LENGTH_SHORT).show();
                } else {
                    try {


                        JSONObject obj = new JSONObject();
                        obj.put("name", folderName.getText());
                        obj.put("desc", "");
                        obj.put("parentFolderId", "00000000-0000-0000-0000-000000000000");

                        Folder.insertFolder(getActivity(), obj, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(final JSONObject response) {
                                Gson gson = new Gson();
                                Type collectionType = new TypeToken<Folder>() {
                                }.getType();
                                Folder f = gson.fromJson(response.toString(), collectionType);
                                // The new folder is appended both to the model list and as a row
                                // map, so the screen updates without another request.
                                folders.add(f);
                                map.put("folderPath", f.getPath());
                                map.put("folderID", f.getId());
                                map.put("folderName", folderName.getText().toString());
                                map.put("desc", "");
                                map.put("numberOfShares", "0");
                                // The row is added straight into the adapter's array, which is
                                // also why fillGUI keeps that adapter on an empty list.
                                listAdapter.getArray_project().add(map);
                                listAdapter.notifyDataSetChanged();
                                // The snackbar's details action opens the new folder as if its row
                                // had been clicked.
                                PopusUtils.createSnackBarWithClick(getView(), getString(R.string.folder_added), getString(R.string.details), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                            }
                                        },
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // onItemClick reads the position from the view tag,
                                                // so a throwaway View carries the matched index.
                                                View aux = new View(getActivity());
                                                for (int i = 0; i < listAdapter.getArray_project().size(); i++) {
                                                    // HashMap equality compares every key and value, and
                                                    // the loop calls onItemClick for each row equal to
                                                    // the new folder's map.
                                                    if (map.equals(listAdapter.getArray_project().get(i))) {
                                                        aux.setTag(i);
                                                        onItemClick(aux, i);
                                                    }
                                                }
                                            }
                                        });
                                if (no_data != null) {
                                    no_data.setVisibility(View.GONE);
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Every request error is reported to the user as a folder that
                                // already exists.
                                Toast.makeText(getActivity(), getString(R.string.folder_exists), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel just closes the popup without sending anything.
                dialog.cancel();
            }
        }, folderName);
    }

    /**
     * Keeps menu and inflater for later lookups, hides logout and registers the search item with
     * the host. While searching, the files and search items are hidden.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        this.menu = menu;
        this.inflater = inflater;
        inflater.inflate(R.menu.options, menu);

        MenuItem logout = menu.findItem(R.id.option_logout);
        logout.setVisible(false);

        MenuItem item1 = menu.findItem(R.id.menu_search);
        projectSearchInterface.setMenuItemSearch(item1);
        if (!inSearch) {
            menu.findItem(R.id.option_files).setVisible(true);
            menu.findItem(R.id.menu_search).setTitle(getString(R.string.search_files)).setVisible(true);
        } else {
            menu.findItem(R.id.option_files).setVisible(false);
            menu.findItem(R.id.menu_search).setTitle(getString(R.string.search_files)).setVisible(false);
        }
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // With an action mode open, this item closes it and returns false. Otherwise
        // onListItemSelect(-1) starts selection with no row checked, and the call then falls
        // through to super.
        if (item.getItemId() == R.id.option_files) {
            if (actionMode != null) {
                actionMode.finish();
                return false;
            } else
                onListItemSelect(-1);
        } else if (item.getItemId() == R.id.option_add_folder) {
            // The menu's add action and the FAB both lead to the same insertFolder popup.
            insertFolder();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onRefresh() {
        // Set before loadInfo so the loading dialog stays hidden while the swipe spinner is shown.
        swipedToRefresh = true;
        loadInfo();
    }


    /**
     * Turns on multi mode before toggling the pressed row; the position is taken from the view's
     * tag.
     */
    @Override
    public void onLongItemClick(View view, Object object) {
        listAdapter.enterMultiMode();
        onListItemSelect((int) view.getTag());
    }


    /**
     * Toggles the row and starts the action mode only if none is open. The view holder can be null
     * for a row not on screen or for -1. The title uses the singular string for exactly one
     * checked row, e.g. 3 checked gives "3 " plus files_selected.
     */
    private void onListItemSelect(int position) {
        listAdapter.toggleChecked(position, (AdapterProjectFilesList.ViewHolder) m_RecyclerView.findViewHolderForAdapterPosition(position));
        if (actionMode == null)
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallback());
        if (actionMode != null) {
            int checked = listAdapter.getCheckedItemCount();
            if (checked == 1)
                actionMode.setTitle(checked + " " + getString(R.string.file_selected));
            else
                actionMode.setTitle(checked + " " + getString(R.string.files_selected));
        }

    }

    /**
     * Called from onDestroyActionMode so that the next selection starts a new action mode.
     */
    public void setNullToActionMode() {
        if (actionMode != null)
            actionMode = null;
    }

    /**
     * Click on a item of the ListView
     * If the actionMode is not NULL means we are in multi select mode
     * else show the folders contained in the selected folder
     */
    @Override
    public void onItemClick(View view, Object object) {
        int position = (int) view.getTag();
        Bundle bundle = new Bundle();
        if (actionMode != null || inSearch) {

            if (inSearch) {
                bundle.putBoolean("isFile", true);
                // The loop picks the first file with the clicked row's id, so when ids repeat the
                // earliest entry is used.
                String fileId = files.get(position).getId();
                File file = null;
                for (int i = 0; i < files.size(); i++) {
                    if (files.get(i).getId().equals(fileId)) {
                        file = files.get(i);
                        break;
                    }
                }
                bundle.putSerializable("document", file);
                // A ProjectMainActivity host gets a details activity with request code 0. Any
                // other host is cast to ProjectDashBoard, which opens a details fragment and
                // highlights the row.
                if (getActivity() instanceof ProjectMainActivity) {
                    Intent myIntent = new Intent(getActivity(), ObjectDetailsActivity.class);
                    myIntent.putExtras(bundle);
                    startActivityForResult(myIntent, OBJECT_DETAILS_ACTIVITY);
                } else {
                    ProjectDashBoard pd = (ProjectDashBoard) getActivity();
                    pd.openFileDetailsFragment(bundle);
                    listAdapter.setPositionSelected(files.get(position).getId());
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                onListItemSelect(position);
            }
            projectFabInterface.hideFab();
        } else {
            // Row values for the child folder, the current level and the id chain go into the
            // bundle for the next screen.
            bundle.putString("folderPath", (String) listAdapter.getArray_project().get(position).get("folderPath"));
            bundle.putString("folderID", (String) listAdapter.getArray_project().get(position).get("folderID"));
            bundle.putInt("folderLV", folderLV);
            // The same list object is mutated, so opening another folder from here later appends
            // to it again.
            listFoldersId.add(folderID);
            bundle.putStringArrayList("upFolderId", listFoldersId);
            bundle.putString("folderName", (String) listAdapter.getArray_project().get(position).get("folderName"));
            if(getActivity() instanceof ProjectMainActivity){
                ((ProjectMainActivity) getActivity()).openFragmentFiles(bundle, false);
            }else{

                ((ProjectDashBoard) getActivity()).openFragmentFiles(bundle, false);
            }

        }
    }

    /**
     * Resets the background of each checked row through its view holder.
     */
    public void cleanAllSelected() {
        for (int i = 0; i < listAdapter.getCheckedItems().size(); i++) {
            AdapterProjectFilesList.ViewHolder v = (AdapterProjectFilesList.ViewHolder) m_RecyclerView.findViewHolderForAdapterPosition((int) listAdapter.getCheckedItems().get(i));
            listAdapter.setBackgroundTransparent(v.itemView);
        }
    }


    /**
     * The FAB opens the add-folder popup. Its custom scroll behavior is enabled here and disabled
     * in onDestroyView.
     */
    public void initFabButton() {
        projectFabInterface.initFabButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertFolder();
            }
        }, R.id.fab_main);

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) projectFabInterface.getFab().getLayoutParams();
        FloatingActionButtonBehavior behavior = (FloatingActionButtonBehavior) params.getBehavior();

        if (behavior != null) {
            behavior.setBehaviorEnabled(true);
        }
    }


    /**
     * Opening search hides the FAB, disables refresh, clears the query and shows the hint. Closing
     * it restores these, reloads the folders and redraws the ones already held.
     */
    public void initSearchView() {
        projectSearchInterface.initSearchView(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {
                projectFabInterface.hideFab();
                swipeRefresh.setEnabled(false);
                inSearch = true;
                textSearch = "";
                setHintSearchlayout();
            }

            @Override
            public void onSearchViewClosed() {
                projectFabInterface.showFab();
                swipeRefresh.setEnabled(true);
                removeHintSearchlayout();
                loadInfo();
                // Redraws the folders from the previous load at once while the new request is
                // still pending.
                fillGUI(folders);
                inSearch = false;
            }
        }, new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                /*
				 * This method is called when a word in the EditText is submitted
				 */
                searchOnFiles(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
				/*
				 * This method is called every time a character is typed or
				 * removed in the edit text.
				 */
                searchOnFiles(newText);
                return true;
            }
        });

    }

    /**
     * Runs only while searching and once a Handler exists. Single quotes are doubled before
     * sending, e.g. it's becomes it''s. A non-empty query requests matching files, and each
     * keystroke sends a request; an empty query posts message 10.
     */
    public void searchOnFiles(String text) {
        if (inSearch) {
            textSearch = text;
            if (handler != null) {
                String txt = textSearch.replace("'", "''");

                if (!textSearch.equals("")) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("name", txt);
                    } catch (JSONException ignored) {

                    }
                    File.searchFiles(getActivity(), json, new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(final JSONArray response) {
                            Gson gson = new Gson();
                            Type collectionType = new TypeToken<Collection<File>>() {
                            }.getType();

                            Collection<File> collectionFiles = gson.fromJson(response.toString(), collectionType);
                            // Each reply replaces the whole result list before message 7 redraws
                            // it.
                            files.clear();
                            Iterator<File> i = collectionFiles.iterator();
                            while (i.hasNext()) {
                                files.add(i.next());
                            }
                            handler.sendEmptyMessage(7);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            //TODO Handle Error
                        }
                    });
                } else if (inSearch) {
                    handler.sendEmptyMessage(10);
                }
            }
        }
    }

    /**
     * Each of the three layout helpers also clears the adapter, so the list never shows old rows
     * under a hint.
     */
    public void setHintSearchlayout() {
        searchView.setVisibility(View.VISIBLE);
        txSearchHint1.setVisibility(View.VISIBLE);
        txSearchHint2.setVisibility(View.VISIBLE);
        txSearchHint1.setText(R.string.search_for_files);
        listAdapter.clear();
        listAdapter.notifyDataSetChanged();
    }

    public void removeHintSearchlayout() {
        searchView.setVisibility(View.GONE);
        txSearchHint1.setVisibility(View.GONE);
        txSearchHint2.setVisibility(View.GONE);
        listAdapter.clear();
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Shows only the first hint line, carrying the given text, over an empty list.
     */
    public void setTextSearchNotFound(String text1) {
        searchView.setVisibility(View.VISIBLE);
        txSearchHint1.setVisibility(View.VISIBLE);
        txSearchHint2.setVisibility(View.GONE);
        txSearchHint1.setText(text1);
        listAdapter.clear();
        listAdapter.notifyDataSetChanged();
    }


    /**
     * Hides the FAB, disables its scroll behavior, ends any open selection and collapses an
     * expanded search item, so none of these carry over to the next screen.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        projectFabInterface.hideFab();

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) projectFabInterface.getFab().getLayoutParams();
        FloatingActionButtonBehavior behavior = (FloatingActionButtonBehavior) params.getBehavior();

        if (behavior != null) {
            behavior.setBehaviorEnabled(false);
        }

        // The action mode is finished before leaving multi mode, so its callback runs while the
        // adapter is still set.
        if (actionMode != null) {
            actionMode.finish();
            listAdapter.exitMultiMode();
        }

        if (menu.findItem(R.id.menu_search) != null && menu.findItem(R.id.menu_search).isActionViewExpanded()) {
            menu.findItem(R.id.menu_search).collapseActionView();
        }
    }

    /**
     * Hides search, files and add-folder items when the menu exists.
     */
    public void hideMenuOptions() {
        if (menu != null) {
            menu.findItem(R.id.menu_search).setVisible(false);
            menu.findItem(R.id.option_files).setVisible(false);
            menu.findItem(R.id.option_add_folder).setVisible(false);
        }
    }

    /**
     * Brings back the items hidden by hideMenuOptions, but never while searching.
     */
    public void showOptionsMenu() {
        if (menu != null && !inSearch) {
            menu.findItem(R.id.option_files).setVisible(true);
            menu.findItem(R.id.option_add_folder).setVisible(true);
            menu.findItem(R.id.menu_search).setVisible(true);
        }
    }


    /**
     * ActionMode mode
     */

    private final class ActionModeCallback implements ActionMode.Callback {

        private String selected = getString(R.string.files_selected);

        /**
         * Puts the adapter into multi mode and shows the file actions menu, with option_task
         * hidden.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            listAdapter.enterMultiMode();
            getActivity().getMenuInflater().inflate(R.menu.options_files, menu);
            menu.findItem(R.id.option_task).setVisible(false);
            return true;
        }

        /**
         * A ProjectDashBoard host hides its fragments. The FAB and pull-to-refresh stay off until
         * onDestroyActionMode turns them back on.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            if(getActivity() instanceof ProjectDashBoard ) {
                ProjectDashBoard x = (ProjectDashBoard) getActivity();
                x.hideFragments(true);
            }
            projectFabInterface.hideFab();
            swipeRefresh.setEnabled(false);
            return true;
        }

        /**
         * Does nothing when no row is checked. Send passes the checked rows to FilesManagement.
         * Delete asks for confirmation first. Copy and move hand the rows to ChooseFolderDialog,
         * and the result comes back in onActivityResult.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // Checked entries are adapter positions, used as indexes into the row list.
            final ArrayList<Integer> items = listAdapter.getCheckedItems();
            final int tam = items.size();
            if (tam == 0)
                ;
            else {

                final ArrayList<HashMap<String, String>> itemsIds = new ArrayList<HashMap<String, String>>();
                // The intent is built for every action but started only for copy and move.
                Intent myIntent = new Intent(getActivity().getApplicationContext(), ChooseFolderDialog.class);

                switch (item.getItemId()) {
                    case R.id.option_send:
                        for (int i = 0; i < tam; i++) {
                            itemsIds.add(listAdapter.getArray_project().get(items.get(i)));
                        }
                        FilesManagement filesManagement = new FilesManagement(
                                constID, userID, getActivity().getApplicationContext(), type);
                        filesManagement.sendFolders(itemsIds);
                        actionMode.finish();
                        break;
                    case R.id.option_delete:
                        PopusUtils.createPopup_Delete(getActivity(), getString(R.string.task_delete_dialog), getView(), getString(R.string.folder_removed),
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Remove the items from the array and refresh the data (hence loadInfo)
                                ArrayList<HashMap<String, String>> list = new ArrayList<>();
                                int i;
                                for (i = 0; i < tam; i++) {
                                    // Positions are read into list before any row is removed, so
                                    // each one still points at a checked row.
                                    list.add(listAdapter.getArray_project().get(items.get(i)));
                                }
                                FilesManagement filesManagement = new FilesManagement(constID, userID, getActivity().getApplicationContext(), type);
                                filesManagement.deleteFiles(list);

                                int tam2 = list.size();

                                for (i = 0; i < tam2; i++) {
                                    String id1 = list.get(i).get("folderID");
                                    int tam3 = listAdapter.getItemCount() - 1;
                                    // Scanning from the end lets a removal skip no row that has
                                    // yet to be checked; every row with a matching folderID is
                                    // removed.
                                    for (int j = tam3; j >= 0; j--) {
                                        String id2 = listAdapter.getArray_project().get(j).get("folderID");
                                        if (id1.equals(id2))
                                            listAdapter.getArray_project().remove(listAdapter.getArray_project().get(j));
                                    }
                                }
                                // Finishing triggers onDestroyActionMode, and loadInfo then
                                // fetches the list again from the server.
                                actionMode.finish();
                                loadInfo();
                                listAdapter.notifyDataSetChanged();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        break;
                    case R.id.option_copy:
                        for (int i = 0; i < tam; i++) {
                            itemsIds.add(listAdapter.getArray_project().get(items.get(i)));
                        }
                        // ChooseFolderDialog receives the project, the current folder, the
                        // power-user flag, the action and the selected row maps, which
                        // onActivityResult reads back.
                        myIntent.putExtra("constID", constID);
                        myIntent.putExtra("folderID", folderID);
                        myIntent.putExtra("generalPowerUser", generalpoweruser);
                        myIntent.putExtra("action", "copy");
                        myIntent.putExtra("items", itemsIds);
                        startActivityForResult(myIntent, chooseFolderID);
                        break;
                    case R.id.option_move:
                        for (int i = 0; i < tam; i++) {
                            itemsIds.add(listAdapter.getArray_project().get(items.get(i)));
                        }
                        myIntent.putExtra("constID", constID);
                        myIntent.putExtra("folderID", folderID);
                        myIntent.putExtra("generalPowerUser", generalpoweruser);
                        myIntent.putExtra("action", "move");
                        myIntent.putExtra("items", itemsIds);
                        startActivityForResult(myIntent, chooseFolderID);
                        break;
                }
            }
            return true;
        }

        /**
         * Runs whenever selection ends, including from the back button. It leaves multi mode,
         * clears the field, re-enables refresh and shows the FAB.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            listAdapter.exitMultiMode();
            setNullToActionMode();
            swipeRefresh.setEnabled(true);
            projectFabInterface.showFab();
        }

    }

}
