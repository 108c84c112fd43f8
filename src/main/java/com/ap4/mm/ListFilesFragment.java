/*
 * Shows one folder of the current project as a list of subfolders and files, and lets the user
 * browse, select, copy, move, delete, send, share and upload. loadInfo fetches the folders and
 * then the files through chained Volley requests and stores them in the folders and files lists. A
 * main-thread Handler then calls fillGUI, which flattens both lists into the string maps in
 * array_files that the adapter renders. Navigation keeps a stack of ancestor folder IDs in the
 * "upFolderId" argument list: opening a child pushes the current ID and backButton pops it. A
 * registered broadcast receiver inserts, updates and finalizes upload rows in array_files, and
 * onActivityResult completes the share, detail, upload and copy/move flows started here.
 */
package com.ap4.mm;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ap4.mm.externalShare.UploadService;
import com.ap4.mm.model.CollaboratorProject;
import com.ap4.mm.model.File;
import com.ap4.mm.model.Folder;
import com.ap4.mm.tablet.NewTodoFragment;
import com.ap4.mm.tablet.ProjectDashBoard;
import com.ap4.mm.utils.CustomSwipeRefreshLayout;
import com.ap4.mm.utils.PopusUtils;
import com.ap4.mm.utils.ProjectFabInterface;
import com.ap4.mm.utils.ProjectToolbarInterface;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own swipe-refresh, item-click and long-click listener, so a pull on the list reloads
 * through onRefresh and row taps arrive in onItemClick and onLongItemClick with the row position.
 */
public class ListFilesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AdapterProjectFilesList.OnItemClickListener, AdapterProjectFilesList.OnLongItemClickListener {
	
	/**
	 * Request code for the share screen started by shareFiles; onActivityResult matches it in the
	 * if-chain before its switch.
	 */
	public static int SHARE_ACTIVITY = 100;
	private RecyclerView m_RecyclerView;
	/**
	 * Request code for ChooseFolderDialog, launched by the copy and move actions in selection
	 * mode.
	 */
	private static final int chooseFolderID = 11;
	/**
	 * Request code for the multi-select file chooser started by doUploadFile.
	 */
	private final static int _ReqChooseFile = 10;
	/**
	 * Request code for ObjectDetailsActivity. It is zero and not final, and onActivityResult tests
	 * it in an if-chain separate from the switch, so both checks run for every result.
	 */
	public static int OBJECT_DETAILS_ACTIVITY = 0;

	/**
	 * Only broadcasts carrying this action reach activityReceiver, because it is the action of the
	 * filter registered in onActivityCreated.
	 */
	private static final String ACTION_STRING_ACTIVITY = "uploadFileAP4Activity";
	private static final String ACTION_STRING_SERVICE = "uploadFileAP4Service";

	/**
	 * Model objects from the last load. files is also searched by ID when a row is opened or
	 * renamed, and it is updated in place when an upload completes.
	 */
	private ArrayList<Folder> folders = new ArrayList<>();
	private ArrayList<File> files = new ArrayList<>();

	/**
	 * Options menu saved by onCreateOptionsMenu. fillGUI and doneUploadingItem enable or disable
	 * option_files through it, so they need the menu to exist first.
	 */
	private Menu menu;
	private SwipeRefreshLayout swipeRefresh;
	/**
	 * Non-null only while multi-selection is active; onItemClick uses it to choose between opening
	 * a row and toggling its selection.
	 */
	private ActionMode actionMode;
	/**
	 * Last instance built by newInstance, kept in a static field.
	 */
	public static ListFilesFragment instance;

	/**
	 * Loading dialog recreated by each loadInfo call; onDestroy cancels it if it is still showing.
	 */
	LoadingDialog dialog;
	String constID = null;
	String folderID = null;
	/**
	 * Either "generalPowerUser" or "read", chosen from the project's power-user flag and passed to
	 * every FilesManagement created here.
	 */
	String type = null;
	String constName = null;
	String folderName = null;
	String userID;
	/**
	 * Breadcrumb text shown above the list, rebuilt in onActivityCreated from the
	 * backslash-separated path argument.
	 */
	String folderPath;
	/**
	 * ID of the parent folder, taken as the last entry of the "upFolderId" stack.
	 */
	String upFolderId;
	/**
	 * Name of the parent folder taken from the breadcrumb; backButton compares it with the root
	 * label.
	 */
	String upFolderName;
	/**
	 * Folder depth. After loadInfo it is one more than the "folderLV" argument, and that value is
	 * handed on to children opened from this list.
	 */
	int folderLV = 0;	
	/**
	 * Rows shown by the adapter. Folder rows carry "folderID", file rows carry "documentID" and
	 * in-progress uploads carry "uploading", and the handlers tell them apart by these keys.
	 */
	ArrayList<HashMap<String, String>> array_files;
	boolean generalpoweruser = false;
	public AdapterProjectFilesList listAdapter = null;
	/**
	 * Callbacks into the host activity, set only through newInstance. onCreateView and the
	 * lifecycle methods call them without checks, so the fragment must be built with newInstance.
	 */
	public ProjectFabInterface projectFabInterface;
	public ProjectToolbarInterface projectToolbarInterface;

	/**
	 * Builds the fragment and stores it in the static instance. When args is given it must be a
	 * Bundle holding the folderID, folderLV, folderName, folderPath and "upFolderId" entries read
	 * in onActivityCreated.
	 */
	public static ListFilesFragment newInstance(ProjectToolbarInterface projectToolbarInterface, ProjectFabInterface projectFabInterface, Object args){
		instance = new ListFilesFragment();
		instance.projectToolbarInterface = projectToolbarInterface;
		instance.projectFabInterface = projectFabInterface;
		if (args!=null) instance.setArguments((Bundle) args);
		return instance;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Needed so that onCreateOptionsMenu runs and menu is set before fillGUI reads it.
		setHasOptionsMenu(true);
		setRetainInstance(false);		
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState){		
		super.onCreateView(inflater, container, savedInstanceState);
		final View view = inflater.inflate(R.layout.listview_project_files_folders, container, false);

		// The adapter starts empty; fillGUI later swaps in array_files.
		listAdapter = new AdapterProjectFilesList(getContext(), new ArrayList<HashMap<String, String>>(), true, true);

		// Wires the floating menu's new-folder and upload actions; this requires
		// projectFabInterface, which newInstance sets.
		initFabMenuButton();

		m_RecyclerView = (RecyclerView) view.findViewById(android.R.id.list);
		m_RecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		m_RecyclerView.setAdapter(listAdapter);

		swipeRefresh = (CustomSwipeRefreshLayout) view.findViewById(R.id.Files_swipe);
		swipeRefresh.setOnRefreshListener(this);

		return view;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Project and user data come from the application singleton, while the folder's position
        // in the tree comes from the arguments.
        constID = AP4Mobile.getInstance().getProjectInfo().getId();
		constName = AP4Mobile.getInstance().getProjectInfo().getName();
		generalpoweruser = AP4Mobile.getInstance().getProjectInfo().isProjectPowerUser();
		folderPath = getArguments().getString("folderPath");
		folderID = getArguments().getString("folderID");
		folderLV = getArguments().getInt("folderLV");
		folderName = getArguments().getString("folderName");
		userID = AP4Mobile.getInstance().getUserInfo().getUserId();
		ArrayList<String> list = this.getArguments().getStringArrayList("upFolderId");
		// The last element of the stack is the direct parent, so the list must not be empty.
		upFolderId = list.get(list.size()-1);

		projectToolbarInterface.initToolbar();
		projectToolbarInterface.setTitle(getString(R.string.project_files_tab));

		// Example: with a path argument "\A\B" and root label R, folderPath becomes "R > A > B".
		// Splitting on ">" gives "R ", " A " and " B", and the second-to-last part, trimmed, is
		// "A", the parent name. For "\A" the parent is R itself, which backButton treats as the
		// root. folderPath must hold at least one backslash so that the split yields two parts.
		folderPath = folderPath.replace("\\", " > ");
		folderPath = getString(R.string.root_files) + folderPath;
		String[] array = folderPath.split(">");
		upFolderName = array[array.length - 2].trim();

		if(generalpoweruser) type = "generalPowerUser";
		else type = "read";

		// Listens for upload broadcasts carrying ACTION_STRING_ACTIVITY; onDestroy unregisters the
		// receiver.
		if(activityReceiver != null)  {
			IntentFilter intentFilter  = new IntentFilter(ACTION_STRING_ACTIVITY);
			//Registra el receiver
			getActivity().registerReceiver(activityReceiver, intentFilter);
		}

		// The first load shows the blocking dialog; only the "swipe" mode skips it.
		loadInfo("");
    }
	
	/**
	 * Loads the current folder's subfolders and then its files, and reports the outcome through a
	 * Handler. Mode "swipe" skips the loading dialog and stops the refresh spinner when the load
	 * ends; any other value shows the dialog.
	 */
	public void loadInfo(final String mode){
		dialog = new LoadingDialog(getActivity());
		if(!mode.equals("swipe")) dialog.show();
		// A Handler created without a looper binds to the calling thread's looper, so
		// handleMessage runs on the main thread, where views and toasts may be touched. Code 2
		// means both lists loaded, and code 0 is sent when either request fails.
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				dialog.dismiss();
				if (msg.what == 0){
					dialog.dismiss();
					// Among the error codes, only code 0 clears the swipe spinner.
					if (mode.equals("swipe")) swipeRefresh.setRefreshing(false);
					Toast.makeText(getActivity().getApplicationContext(), getString(R.string.exception_webservice), 0).show();
				}
				else if (msg.what == 1){
					dialog.dismiss();
					Toast.makeText(getActivity().getApplicationContext(), getString(R.string.exception_disconnected), 0).show();
				}
				else if (msg.what == 2) {
					// Fills in the breadcrumb and the back label before the list is rebuilt.
					TextView text1 = (TextView) getView().findViewById(R.id.folderName);
					text1.setText(folderPath);
					TextView text2 = (TextView) getView().findViewById(R.id.upFolderName);
					text2.setText(getString(R.string.back_to, upFolderName));
					fillGUI();
					dialog.dismiss();

					if (mode.equals("swipe")) swipeRefresh.setRefreshing(false);
				}
				else if (msg.what == 3){
					dialog.dismiss();
					Toast.makeText(getActivity().getApplicationContext(), getString(R.string.exception_session_lost), 0).show();
				}
				else if (msg.what == 4){
					dialog.dismiss();
					Toast.makeText(getActivity().getApplicationContext(), getString(R.string.exception_webservice), 0).show();
				}
				else if (msg.what == 5){
					dialog.dismiss();
					Toast.makeText(getActivity().getApplicationContext(), getString(R.string.exception_timeout), 0).show();
				}
				else if (msg.what == 6){
					dialog.dismiss();
					Toast.makeText(getActivity().getApplicationContext(), getString(R.string.no_internet), 0).show();
				}
			}
		};

		// The files request starts only inside the folders callback, so code 2 is sent only once
		// both lists are in place. If the files request fails, folders has already been replaced
		// while files keeps its previous content.
		Folder.getFolders(getActivity(), folderID, null, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				Gson gson = new Gson();
				Type collectionType = new TypeToken<Collection<Folder>>() {
				}.getType();
				// Gson turns the array into Folder objects. The list is cleared before it is
				// refilled, so repeated loads do not duplicate entries.
				Collection<Folder> collectionFolder = gson.fromJson(response.toString(), collectionType);

				folders.clear();
				Iterator<Folder> i = collectionFolder.iterator();
				while (i.hasNext()) {
					folders.add(i.next());
				}

				Folder.getFiles(getActivity(), folderID, null, new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
						Gson gson = new Gson();
						Type collectionType = new TypeToken<Collection<File>>(){}.getType();
						Collection<File> collectionFile = gson.fromJson(response.toString(), collectionType);

						files.clear();
						Iterator<File> i = collectionFile.iterator();
						while(i.hasNext()) {
							files.add(i.next());
						}

						handler.sendEmptyMessage(2);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						handler.sendEmptyMessage(0);
					}
				});

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				handler.sendEmptyMessage(0);
			}
		});
		// Runs as soon as the requests are queued, not after they finish. Repeated calls still
		// give the argument plus one rather than adding up.
		folderLV = getArguments().getInt("folderLV") + 1;
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Cancels the dialog so that it does not outlive the activity.
		if (dialog != null && dialog.isShowing()){
			dialog.cancel();
		}
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
		// and that exception is swallowed here.
		try{
			getActivity().unregisterReceiver(activityReceiver);
		}
		catch(IllegalArgumentException e){

		}
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// Hides the floating menu that onCreateOptionsMenu shows.
		projectFabInterface.hideMenuFab();
	}
	
	/**
	 * Rebuilds array_files from folders and files, folders first, and hands it to the adapter. It
	 * also rebinds the row click listeners and the back controls. The menu field must already be
	 * set.
	 */
	private void fillGUI(){
		array_files = new ArrayList<>();
		// With nothing to show, the empty-state view appears and the select option is disabled,
		// since there is no row to pick.
		if(folders.size()==0 && files.size()==0){
			menu.findItem(R.id.option_files).setEnabled(false);
			RelativeLayout filesView = (RelativeLayout) getView().findViewById(R.id.filesView);
			TextView no_data = (TextView) filesView.findViewById(R.id.no_data_list);
			no_data.setText(getString(R.string.file_empty));
			filesView.setVisibility(View.VISIBLE);
			listAdapter.setArray_project(array_files);
			listAdapter.notifyDataSetChanged();
		}
		else{
			RelativeLayout filesView = (RelativeLayout) getView().findViewById(R.id.filesView);
			filesView.setVisibility(View.GONE);
			menu.findItem(R.id.option_files).setEnabled(true);

			folders.trimToSize();
			int l = folders.size();
			for(int i=0;i<l;i++){
				HashMap<String, String> map = new HashMap<>();
				// Folder rows keep their own path so that a tap can hand it to the child fragment
				// as its breadcrumb.
				map.put("folderID", folders.get(i).getId());
				map.put("folderName", folders.get(i).getName());
				map.put("desc", folders.get(i).getDescription() == null ? "" : folders.get(i).getDescription());
				map.put("numberOfShares", String.valueOf(folders.get(i).getNumShares()));
				map.put("folderPath", String.valueOf(folders.get(i).getPath()));
				array_files.add(map);
			}

			files.trimToSize();
			int j = files.size();
			for(int i=0;i<j;i++){
				HashMap<String, String> map = new HashMap<>();
				map.put("documentID", files.get(i).getId());
				map.put("documentName", files.get(i).getName());
				map.put("desc", files.get(i).getDescription() == null ? "" : files.get(i).getDescription());
				map.put("mimeType", files.get(i).getExtension());
				// Normalizes the date text: each "-" becomes "/" and an escaped "\/" becomes "/",
				// so "a-b\/c" turns into "a/b/c".
				map.put("dateUploaded", files.get(i).getDateUploaded().replace("-", "/").replace("\\/", "/"));
				map.put("size", files.get(i).getSize());
				map.put("versionID", files.get(i).getVersion());
				map.put("shortenUrl", files.get(i).getShortenURL());

				// Only updated files get the "updates" key; rows without it carry no marker.
				if (files.get(i).isUpdated()) {
					map.put("updates", "Updated");
				}

				array_files.add(map);
			}

			listAdapter.setArray_project(array_files);
			listAdapter.notifyDataSetChanged(); // update the adapter
		}

		listAdapter.setOnLongItemClickListener(this);
		listAdapter.setOnItemClickListener(this);

		// The back button and the breadcrumb area live in the activity layout, and both lead to
		// backButton.
		Button back = (Button) getActivity().findViewById(R.id.btnBack);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backButton();
			}
		});
		
		RelativeLayout folder_tree = (RelativeLayout) getActivity().findViewById(R.id.folder_tree);
		folder_tree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backButton();
			}
		});
	}

	/**
	 * Clears whatever is already in the menu, inflates the shared options menu and keeps it in
	 * menu for later enable calls. Showing the floating menu here ties its visibility to the
	 * creation of this fragment's menu.
	 */
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		this.menu = menu;
		menu.clear();
		inflater.inflate(R.menu.options, menu);
		menu.findItem(R.id.option_logout).setVisible(false);
		menu.findItem(R.id.option_files).setVisible(true);
		projectFabInterface.showMenuFab();
		MenuItem item3 = menu.findItem(R.id.option_share_files);
		item3.setVisible(true);
		// Returning false lets the framework continue its normal handling of the item after
		// shareFiles starts the collaborator request.
		item3.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				shareFiles();
				return false;
			}

		});
	}

	/**
	 * Toggles selection mode: ends it when it is active, and otherwise starts it through
	 * onListItemSelect with -1 instead of a row position.
	 */
	public boolean onOptionsItemSelected(MenuItem item){
		if(item.getItemId() == R.id.option_files){
			if (actionMode != null){
				actionMode.finish();
				return false;
			}
			else{
				onListItemSelect(-1);
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A resultCode of -1 is Activity.RESULT_OK. The extras hold the collaborators that were
		// picked and unpicked, and only their IDs go to the server, under "usersShare" and
		// "usersUnshare".
		if (requestCode == SHARE_ACTIVITY){
			if(resultCode == -1){
				final ArrayList<CollaboratorProject> collaboratorsSelected = (ArrayList<CollaboratorProject>) data.getSerializableExtra("selectedCollaborators");
				final ArrayList<CollaboratorProject> collaboratorsUnselected = (ArrayList<CollaboratorProject>) data.getSerializableExtra("unselectedCollaborators");

				JSONArray tmp_selected = new JSONArray();
				JSONArray tmp_unselected = new JSONArray();
				JSONObject json = new JSONObject();

				int i;
				for(i=0;i<collaboratorsSelected.size();i++){
					tmp_selected.put(collaboratorsSelected.get(i).getId());
				}
				for(i=0;i<collaboratorsUnselected.size();i++){
					tmp_unselected.put(collaboratorsUnselected.get(i).getId());
				}
				try {
					json.put("usersShare", tmp_selected);
					json.put("usersUnshare", tmp_unselected);
				} catch (JSONException e) {

				}

				Folder.shareFolderWithCollaborators(getActivity(), folderID, json, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// Builds a summary toast. For example, selected A and B with unselected C
						// gives the shared_with label, "A, B", a newline, the unshared_with label
						// and "C". A comma follows every name but the last, and nothing is shown
						// when both lists are empty.
						String shared = "";
						if(collaboratorsSelected.size()>0){
							shared = shared + getString(R.string.shared_with)+"\n";
							for( int i = 0;i<collaboratorsSelected.size();i++ ) {
								if((collaboratorsSelected.size()-1)==i){
									shared = shared + collaboratorsSelected.get(i).getName();
								}
								else{
									shared = shared + collaboratorsSelected.get(i).getName()+", ";
								}
							}
						}
						if(collaboratorsUnselected.size()>0){
							if(collaboratorsSelected.size()>0){
								shared = shared + "\n"+getString(R.string.unshared_with)+"\n";
							}
							else {
								shared = shared + getString(R.string.unshared_with) + "\n";
							}
							for( int i = 0;i<collaboratorsUnselected.size();i++ ) {
								if((collaboratorsUnselected.size()-1)==i){
									shared = shared + collaboratorsUnselected.get(i).getName();
								}
								else{
									shared = shared + collaboratorsUnselected.get(i).getName()+", ";
								}
							}
						}
						if(collaboratorsSelected.size()>0 || collaboratorsUnselected.size()>0){
							Toast.makeText(getActivity().getApplicationContext(), shared ,Toast.LENGTH_LONG).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error){
						Toast.makeText(getActivity().getApplicationContext(), getString(R.string.exception_webservice), Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
		else if(requestCode == OBJECT_DETAILS_ACTIVITY){
			// Only a true "edited" extra triggers a reload of the folder.
			if (resultCode == -1) {
				if(data.getExtras().containsKey("edited")){
					if(data.getBooleanExtra("edited", false)){
						loadInfo("");
					}
				}
			}
		}

		// This switch runs after the if-chain above for every result, including the share and
		// details results; request code 5 reloads the folder on success.
		switch(requestCode){
			case 5:
				if(resultCode == -1){
				loadInfo("");
				}
				break;
			case _ReqChooseFile:
				// The chooser's result list goes to UploadService together with the project ID,
				// the current folder ID and the type "fileChooserFiles".
				if(resultCode == -1&&data!=null){
					Intent msgIntent = new Intent(getActivity().getApplicationContext(), UploadService.class);
					msgIntent.putExtra("constID", constID);
					msgIntent.putExtra("files", data.getSerializableExtra(FileChooserActivity._Results));
					msgIntent.putExtra("type", "fileChooserFiles");
					msgIntent.putExtra("folderID", folderID);
					getActivity().startService(msgIntent);
				}
				break;
			case chooseFolderID:
				if(resultCode == -1&&data!=null)
				{
					// The dialog returns the destination folder, the action it was launched with
					// and the same items list. The folder is reloaded right after the request is
					// handed to FilesManagement.
					String folderId = data.getStringExtra("folderID");
					String action = data.getStringExtra("action");
					FilesManagement filesManagement = new FilesManagement(constID, userID, getActivity().getApplicationContext(), type);
					ArrayList<HashMap<String, String>> items = (ArrayList<HashMap<String, String>>) data.getSerializableExtra("items");
					if(action.equalsIgnoreCase("copy"))
					{
						filesManagement.copyToFolder(folderId, items);
						loadInfo("");
					}
					else
					{
						filesManagement.moveToFolder(folderId, items);
						loadInfo("");
					}
				}
				// Selection ends for every result of this request, a cancelled dialog included, so
				// the list is not left in multi-select mode. actionMode is expected to be non-null
				// here because copy and move are only started from selection mode.
				listAdapter.exitMultiMode();
				actionMode.finish();
				break;
		}
	}

	/**
	 * Handles upload broadcasts. An "items" extra adds new upload rows, "refresh" with "item"
	 * fetches the finished file and swaps it in, "refresh" alone reloads the folder, and anything
	 * else is a progress update using "id" and "progress". Nothing happens until array_files
	 * exists, that is, until the first fillGUI has run.
	 */
	private BroadcastReceiver activityReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			if (array_files != null && files !=null){
				if (intent.getExtras().containsKey("items")) {
					ArrayList<ArrayList> items = (ArrayList<ArrayList>) intent.getExtras().get("items");
					uploadingItems(items);
				} else if (intent.getExtras().containsKey("refresh")) {
					if(intent.getExtras().containsKey("item")){
						ArrayList<String> item = (ArrayList<String>) intent.getExtras().get("item");
						// Only the first ID in the "item" list is fetched; if that request fails,
						// the whole folder is reloaded instead.
						File.getFile(AP4Mobile.getInstance().getApplicationContext(), item.get(0), null, new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								Gson gson = new Gson();
								Type collectionType = new TypeToken<File>() {
								}.getType();
								File file = gson.fromJson(response.toString(), collectionType);
								doneUploadingItem(intent.getExtras().get("id") + "", file);
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								loadInfo("");
							}
						});
					}
					else {
						loadInfo("");
					}
				} else {
					uploadingItems(intent.getExtras().get("id") + "", intent.getExtras().get("progress") + "");
				}
			}
		}
	};

	/**
	 * Each inner list holds the upload ID, name and progress at positions 0, 1 and 2. Rows are
	 * inserted at index 0 one by one, so uploads [a, b] end up as b then a at the top of the list.
	 */
	public void uploadingItems(ArrayList<ArrayList> items){
		int tam = items.size();
		for (int i = 0; i < tam; i++) {
			HashMap<String, String> hs = new HashMap<>();
			hs.put("uploading", "true");
			hs.put("uploadID", items.get(i).get(0)+"");
			hs.put("uploadName", (String) items.get(i).get(1));
			hs.put("progress", items.get(i).get(2)+"");
			array_files.add(0, hs);	
		}
		// Hides the empty-state view because upload rows now exist, then redraws.
		if (listAdapter != null) {
			RelativeLayout filesView = (RelativeLayout) getView().findViewById(R.id.filesView);
			filesView.setVisibility(View.GONE);
			listAdapter.notifyDataSetChanged();
		} else {
			RelativeLayout filesView = (RelativeLayout) getView().findViewById(R.id.filesView);
			filesView.setVisibility(View.GONE);
			listAdapter.setArray_project(array_files);
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Replaces the first upload row whose uploadID matches with a new map carrying the new
	 * progress. An unknown ID changes nothing but still triggers a redraw.
	 */
	public void uploadingItems(String id, String progress){
		int tam = array_files.size();
		for(int i=0;i<tam;i++){
			if(array_files.get(i).containsKey("uploading")){
				if(array_files.get(i).get("uploadID").equals(id)){
					HashMap<String, String> hs = new HashMap<>();
					hs.put("uploading", "true");
					hs.put("uploadID", id);
					hs.put("uploadName", array_files.get(i).get("uploadName"));
					hs.put("progress", progress);
					array_files.set(i, hs);	
					break;
				}
			}
		}
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		} 
	}

	/**
	 * Turns a finished upload row into a normal file row. First, any existing row with the same
	 * documentID is dropped so that a re-uploaded file is not listed twice, and the size is read
	 * again because the removal shifts the indices. Then every upload row with the given ID is
	 * replaced by the same file map, marked "Updated".
	 */
	public void doneUploadingItem(String id, File item) {
		final HashMap<String, String> map = new HashMap<>();
		try {
			int tam = array_files.size();
			for(int j=0; j<tam; j++){
				if(array_files.get(j).containsKey("documentID")){
					if(array_files.get(j).get("documentID").equals(item.getId())){
						array_files.remove(j);
						break;
					}
				}
			}
			tam = array_files.size();
			for (int i = 0; i < tam; i++) {
				if (array_files.get(i).containsKey("uploading")) {
					if (array_files.get(i).get("uploadID").equals(id)) {
						map.put("documentID", item.getId());
						map.put("documentName", item.getName());
						map.put("desc", item.getDescription()==null ? "" : item.getDescription());
						map.put("mimeType", item.getExtension());
						map.put("dateUploaded", item.getDateUploaded().replace("-", "/").replace("\\/", "/"));
						map.put("size", item.getSize());
						map.put("versionID", item.getVersion());
						map.put("shortenUrl", item.getShortenURL());
						map.put("updates", "Updated");
						array_files.set(i, map);
					}
				}
			}

			// The model list is updated too: the file replaces the entry with the same ID or is
			// appended, so that opening the row finds it.
			if(files !=null) {
				int tamFiles = files.size();
				boolean added = false;
				for (int i = 0; i < tamFiles; i++) {
					if (files.get(i).getId().equals(item.getId())) {
						files.set(i, item);
						added = true;
						break;
					}
				}
				if(!added){
					files.add(item);
				}

				menu.findItem(R.id.option_files).setEnabled(true);					
				listAdapter.notifyDataSetChanged();			
				// The snackbar's action looks up the row equal to map, comparing contents through
				// HashMap.equals, and opens it through onItemClick as if it had been tapped.
				PopusUtils.createSnackBarWithClick(this.getView(), item.getName() + "  " + getString(R.string.uploaded), getString(R.string.details), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						for (int i = 0; i < array_files.size(); i++) {
							if (array_files.get(i).equals(map)) {
								View v1 = new View(getActivity());
								v1.setTag(i);
								onItemClick(v1, i);
							}
						}
					}
				});
			}

		} catch (Exception e) {
			// Any failure while patching the list falls back to a full reload.
			loadInfo("");
		}
	}

	/**
	 * Scans the running services for UploadService by class name; doUploadFile uses the result to
	 * allow only one upload run at a time.
	 */
	public boolean isMyServiceRunning(){
		ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)){
			if (UploadService.class.getName().equals(service.service.getClassName())){
				return true;
			}
		}		
		return false;
	}
	
	@Override
	public void onRefresh() {
		loadInfo("swipe");
	}
	
	@Override
	public void onItemClick(View v, Object object) {
		// object is the row position, and upload rows ignore taps. With no selection active, a
		// file opens its details and a folder opens a child listing; with selection active, the
		// tap toggles the row.
		int position = (Integer) object;
		if (!array_files.get(position).containsKey("uploading")){
			if (actionMode == null) {
				Bundle bundle = new Bundle();
				if (!array_files.get(position).containsKey("folderID")){

					bundle.putBoolean("isFile", true);
					String fileId = array_files.get(position).get("documentID");
					// The model is found by ID in files; if nothing matches, it stays null and is
					// still put in the bundle.
					com.ap4.mm.model.File file = null;
					for(int i=0; i<files.size();i++)
						if(files.get(i).getId().equals(fileId)) {
							file = files.get(i);
							break;
						}

					bundle.putSerializable("document", file);

					// A ProjectMainActivity host opens the details as an activity. Any other host
					// is cast to ProjectDashBoard, which shows the details in a fragment while the
					// row stays highlighted.
					if(getActivity() instanceof ProjectMainActivity) {
						Intent myIntent = new Intent(getActivity(), ObjectDetailsActivity.class);
						myIntent.putExtras(bundle);
						startActivityForResult(myIntent, OBJECT_DETAILS_ACTIVITY);
					}
					else{
						ProjectDashBoard pd = (ProjectDashBoard) getActivity();
						pd.openFileDetailsFragment(bundle);
						listAdapter.setPositionSelected(array_files.get(position).get("documentID"));
						listAdapter.notifyDataSetChanged();
					}
				}
				else{
					// The child receives this fragment's folderLV, which is already one more than
					// its own argument.
					bundle.putString("folderID", array_files.get(position).get("folderID"));
					bundle.putInt("folderLV", folderLV);	
					bundle.putString("folderName", array_files.get(position).get("folderName"));

					// Pushes the current folder onto the ancestor stack. The list is the one held
					// in this fragment's arguments, so it is modified in place.
					ArrayList<String> list = this.getArguments().getStringArrayList("upFolderId");
					list.add(folderID);
					bundle.putStringArrayList("upFolderId", list);

					bundle.putString("folderPath", array_files.get(position).get("folderPath"));
					if(getActivity() instanceof ProjectMainActivity) {
						ProjectMainActivity pm = (ProjectMainActivity) getActivity();
						pm.openFragmentFiles(bundle,false);

					}
					else {
						ProjectDashBoard pd = (ProjectDashBoard) getActivity();
						pd.openFragmentFiles(bundle,false);
						pd.hideFragments(true);
					}
				}
			} else {
				onListItemSelect(position);
			}
		}
	}
	
	/**
	 * Toggles the row in the adapter, starts the action mode on first use and sets the title from
	 * the checked count: 1 uses file_selected, while 0 or any count of 2 or more uses
	 * files_selected.
	 */
	private void onListItemSelect(int position) {
		AdapterProjectFilesList.ViewHolder v = (AdapterProjectFilesList.ViewHolder) m_RecyclerView.findViewHolderForAdapterPosition(position);
		listAdapter.toggleChecked(position,v);
		if (actionMode == null) {
        	actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(new ActionModeCallback());
		}
		if (actionMode != null){
			int checked = listAdapter.getCheckedItemCount();
			if (checked == 1){
				actionMode.setTitle(checked + " " + getString(R.string.file_selected));
			}
			else{
				actionMode.setTitle(checked + " " + getString(R.string.files_selected));
			}
		}
	}
	
	@Override
	public void onLongItemClick(View v, Object object) {
		// A long press always enters multi-select mode first, then toggles the row taken from the
		// view's tag.
		listAdapter.enterMultiMode();
		onListItemSelect((Integer) v.getTag());
	}
	
	/**
	 * Resets the background of each checked position's view holder without changing the adapter's
	 * list of checked items.
	 */
	public void cleanAllSelected(){
		for(int i=0; i<listAdapter.getCheckedItems().size();i++){
			AdapterProjectFilesList.ViewHolder v = (AdapterProjectFilesList.ViewHolder) m_RecyclerView.findViewHolderForAdapterPosition(listAdapter.getCheckedItems().get(i));
			listAdapter.setBackgroundTransparent(v.itemView);
		}
	}

	public void setNullToActionMode(){
		if(actionMode!=null) actionMode = null;
	}

	/**
	 * Callback of the selection action mode. While rows are checked it hides the floating button,
	 * disables pull-to-refresh and shows the file actions, and it restores all of that when the
	 * mode ends.
	 */
	private final class ActionModeCallback implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			listAdapter.enterMultiMode();
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// The menu is cleared on every prepare, so with zero rows checked the mode shows no
			// actions.
			menu.clear();
			if(getActivity() instanceof ProjectDashBoard){
				ProjectDashBoard x = (ProjectDashBoard)getActivity();
				x.hideFragments(true);
			}

			projectFabInterface.hideFab();
			swipeRefresh.setEnabled(false);
			int checked = listAdapter.getCheckedItemCount();
			switch (checked) {
				case 0:
					break;
				default:
					getActivity().getMenuInflater().inflate(R.menu.options_files, menu);
					ArrayList<Integer> items = listAdapter.getCheckedItems();
					for(int i = 0; i<items.size();i++){
						// If any checked row is a folder, the create-task action is hidden; only
						// file rows become task attachments below.
						if((listAdapter.getArray_project().get(items.get(i))).containsKey("folderID")){
							MenuItem send = menu.findItem(R.id.option_task);
							send.setVisible(false);
						}

					}				
					break;
			}
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Every action collects the checked rows' maps in checked order. The return value
			// tells the action mode whether the item was handled.
			ArrayList<Integer> items = listAdapter.getCheckedItems();
			int tam = items.size();
			ArrayList<HashMap<String, String>> itemsIds = new ArrayList<>();
			Intent myIntent = new Intent(getActivity().getApplicationContext(), ChooseFolderDialog.class);
			boolean z;
			switch (item.getItemId()) {
				case R.id.option_copy: //copy
					for(int i=0;i<tam;i++)
					{
						itemsIds.add(listAdapter.getArray_project().get(items.get(i)));
					}
					myIntent.putExtra("constID", constID);
					myIntent.putExtra("folderID", folderID);
					myIntent.putExtra("generalPowerUser", generalpoweruser);
					myIntent.putExtra("action", "copy");
					myIntent.putExtra("items", itemsIds);
					// The copy and move results arrive in onActivityResult under chooseFolderID,
					// which also ends the mode.
					startActivityForResult(myIntent, chooseFolderID);
					z = true;
					break;
				case R.id.option_move: //cut
					for(int i=0;i<tam;i++)
					{
						itemsIds.add(listAdapter.getArray_project().get(items.get(i)));
					}
					myIntent.putExtra("constID", constID);
					myIntent.putExtra("folderID", folderID);
					myIntent.putExtra("generalPowerUser", generalpoweruser);
					myIntent.putExtra("action", "move");
					myIntent.putExtra("items", itemsIds);
					startActivityForResult(myIntent, chooseFolderID);
					z = true;
					break;
				case R.id.option_delete: // delete
					for(int i=0;i<tam;i++)
					{
						itemsIds.add(listAdapter.getArray_project().get(items.get(i)));
					}
					FilesManagement filesManagement = new FilesManagement(constID, userID, getActivity().getApplicationContext(), type);
					// Delete ends the mode and reloads right away, without waiting for
					// FilesManagement.
					filesManagement.deleteFiles(itemsIds);
					actionMode.finish();
					loadInfo("");
					z = true;
					break;
				case R.id.option_send: //send
					for(int i=0;i<tam;i++)
					{
						itemsIds.add(listAdapter.getArray_project().get(items.get(i)));
					}
					FilesManagement filesManagement2 = new FilesManagement(constID, userID, getActivity().getApplicationContext(), type);
					filesManagement2.sendFiles(itemsIds, constName);
					actionMode.finish();
					z = true;
					break;
				case R.id.option_task:
					// Builds File models from file rows only, with 0 and the project ID as the
					// last two constructor arguments. On tablets the new-task form replaces the
					// right pane; otherwise it opens as an activity. Nothing opens when no file
					// row is checked.
					ArrayList<Object> listFiles = new ArrayList<>();

					for(int i=0;i<tam;i++)
					{
						HashMap<String, String> map = listAdapter.getArray_project().get(items.get(i));
						if(map.containsKey("documentID")) {
							File f = new File(map.get("documentID"), map.get("documentName"), map.get("desc"),
											map.get("mimeType"), map.get("versionID"), map.get("dateUploaded"), map.get("size"),
											0, constID);

							listFiles.add(f);
						}
					}

					if(listFiles.size()>0) {
						if (getResources().getBoolean(R.bool.isTablet)) {
							getActivity().getWindow().findViewById(R.id.frag_right).setVisibility(View.VISIBLE);
							getActivity().getWindow().findViewById(R.id.view2).setVisibility(View.VISIBLE);
							NewTodoFragment newFragment = new NewTodoFragment();
							Bundle bundle = new Bundle();
							bundle.putSerializable("attachments", listFiles);
							newFragment.setArguments(bundle);
							FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
							transaction.replace(R.id.frag_right, newFragment);
							transaction.commit();
						} else {
							Intent intent = new Intent(getActivity(), NewTodoActivity.class);
							intent.putExtra("attachments", listFiles);
							startActivity(intent);
						}
					}
					actionMode.finish();
					z = true;
					break;
				default:
					z = false;
					break;
			}
			return z;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Undoes everything onPrepareActionMode changed and clears actionMode, so the next tap
			// opens rows again.
			listAdapter.exitMultiMode();
			setNullToActionMode();
			listAdapter.notifyDataSetChanged();
			swipeRefresh.setEnabled(true);
			projectFabInterface.showFab();
			actionMode = null;
		}
	}
	
	/**
	 * Leaves selection mode, then navigates up. When the parent is the root label, the folder
	 * overview opens; otherwise a fragment for the parent opens with the popped ancestor ID, a
	 * level one lower and the parent name. On the dashboard the side fragments are hidden
	 * afterwards.
	 */
	public void backButton()
	{
		String root = getString(R.string.root_files);
		if (actionMode != null) actionMode.finish();
		if(upFolderName.equals(root))
		{
			if(getActivity() instanceof ProjectMainActivity) {
				ProjectMainActivity mm = (ProjectMainActivity) getActivity();
				mm.openFragmentFolders();
			}
			else{
				ProjectDashBoard db = (ProjectDashBoard) getActivity();
				db.openFragmentFolders();
			}
		}
		else
		{
			Bundle bundle = new Bundle();
			ArrayList<String> list = this.getArguments().getStringArrayList("upFolderId");
			// The last stack entry is the parent's ID, and it is removed from the shared argument
			// list before the list is passed on.
			bundle.putString("folderID", list.get(list.size()-1));
			list.remove(list.size()-1);
			bundle.putStringArrayList("upFolderId", list);
			bundle.putInt("folderLV", getArguments().getInt("folderLV") - 1);
			bundle.putString("folderName", upFolderName);
			bundle.putString("folderPath", folderPath.substring(folderPath.indexOf(">")-1, folderPath.lastIndexOf(">")));
			if(getActivity() instanceof ProjectMainActivity) {
				ProjectMainActivity mm = (ProjectMainActivity) getActivity();
				mm.openFragmentFiles(bundle,true);

			}
			else {
				ProjectDashBoard pd = (ProjectDashBoard) getActivity();
				pd.openFragmentFiles(bundle,true);
			}
		}
		if(getActivity() instanceof ProjectDashBoard){
			ProjectDashBoard pd = (ProjectDashBoard) getActivity();
			pd.hideFragments(true);
		}
	}
	
	/**
	 * Renames the first adapter row with the given ID and every model in files with it, then
	 * redraws; an unknown ID leaves both unchanged.
	 */
	public void changeFileName(String fileId, String name){
		for (int i = 0; i < listAdapter.getArray_project().size(); i++){
			if (listAdapter.getArray_project().get(i).containsKey("documentID")){
				if (listAdapter.getArray_project().get(i).get("documentID").equals(fileId)){
					listAdapter.getArray_project().get(i).put("documentName", name);
					break;
				}
			}
		}
		for (int j = 0; j < files.size(); j++){
			if(files.get(j).getId().equals(fileId)){
				files.get(j).setName(name);
			}
		}
		listAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Hides the add-folder, logout, select, upload and share items, and does nothing before the
	 * menu exists.
	 */
	public void hideMenuOptions()
	{
		if(menu!= null)
		{
			menu.findItem(R.id.option_add_folder).setVisible(false);
			menu.findItem(R.id.option_logout).setVisible(false);
			menu.findItem(R.id.option_files).setVisible(false);
			menu.findItem(R.id.option_upload).setVisible(false);
			menu.findItem(R.id.option_share_files).setVisible(false);
		}
	}
	
	public void showOptionsMenu()
	{
		if(menu!= null)
		{
			// At folderLV 5 the add-folder item is hidden, and at any other level it is shown.
			if(folderLV==5)
			{
				menu.findItem(R.id.option_add_folder).setVisible(false);
			}
			else
			{
				menu.findItem(R.id.option_add_folder).setVisible(true);
			}
			menu.findItem(R.id.option_logout).setVisible(false);
			menu.findItem(R.id.option_files).setVisible(true);			
			menu.findItem(R.id.option_upload).setVisible(true);
		}

	}
	
	/**
	 * Registers the two floating menu actions; each one closes the menu before it runs.
	 */
	public void initFabMenuButton(){

		projectFabInterface.initMenuFabButton_2(getResources().getString(R.string.new_folder), getResources().getString(R.string.upload), R.drawable.new_folder_icon, R.drawable.upload_icon, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				projectFabInterface.closeMenuFab();
				insertFolder();
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				projectFabInterface.closeMenuFab();
				doUploadFile();
			}
		});
	}
	
	/**
	 * Asks for a folder name in a popup and creates the folder under the current folder.
	 */
	public void insertFolder(){
		View layout = LayoutInflater.from(getActivity()).inflate(R.layout.add_folder, null);
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity(), R.style.Input_Data_Popus);
		final EditText folderName = (EditText) layout.findViewById(R.id.editText1);
		PopusUtils.createPopup(getActivity(), getString(R.string.new_folder), layout, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// An empty name only shows a hint toast, and no request is sent.
				if (folderName.getText().toString().equals("")){
					Toast.makeText(getActivity().getApplicationContext(), getString(R.string.add_folder_name), 0).show();
				}
				else{
					try{
						JSONObject obj = new JSONObject();
						// The request body holds the name, an empty description and the current
						// folder as the parent.
						obj.put("name", folderName.getText());
						obj.put("desc", "");
						obj.put("parentFolderId", folderID);

						Folder.insertFolder(getActivity(), obj, new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								Gson gson = new Gson();
								Type collectionType = new TypeToken<Folder>() {
								}.getType();
								Folder f = gson.fromJson(response.toString(), collectionType);

								// The new folder is appended and fillGUI rebuilds the list, so it
								// appears after the existing folders and before the files. Any
								// request error is reported as folder_exists.
								folders.add(f);
								fillGUI();
								PopusUtils.createSnackBarToInform(getView(), getString(R.string.folder_added));
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								Toast.makeText(getActivity(), getString(R.string.folder_exists), Toast.LENGTH_SHORT).show();
							}
						});
					}
					catch(Exception e){

					}
				}
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}, folderName);
	}
	
	/**
	 * Opens the multi-select file chooser unless UploadService is already running, in which case
	 * only a toast is shown. The chooser's result arrives under _ReqChooseFile.
	 */
	public void doUploadFile(){
        if(isMyServiceRunning()==false){
    		Intent intent = new Intent(getActivity(), FileChooserActivity.class);
    		intent.putExtra(FileChooserActivity._MultiSelection, true); 		
    		startActivityForResult(intent,_ReqChooseFile);   		
        }
        else{
    		Toast.makeText(getActivity().getApplicationContext(),getString(R.string.upload_running),0).show();
        }
	}
	
	/**
	 * Loads the folder's collaborators and opens ShareListActivity with them. The selection comes
	 * back under SHARE_ACTIVITY and is sent to the server from onActivityResult.
	 */
	public void shareFiles(){
		Folder.getSharedFolderCollaborators(getActivity(), folderID, null, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				try {
					// An empty body opens nothing, and parse errors are swallowed.
					if (response != null && !response.toString().equals("")) {
						final ArrayList<CollaboratorProject> collaborators = new ArrayList<>();
						Gson gson = new Gson();
						Type collectionType = new TypeToken<Collection<CollaboratorProject>>() {
						}.getType();
						Collection<CollaboratorProject> collectionCollaborator = gson.fromJson(response.toString(), collectionType);

						Iterator<CollaboratorProject> i = collectionCollaborator.iterator();
						while (i.hasNext()) {
							collaborators.add(i.next());
						}

						Intent myIntent = new Intent(getActivity(), ShareListActivity.class);
						myIntent.putExtra("title", getString(R.string.share_file));
						myIntent.putExtra("collaborators", collaborators);
						startActivityForResult(myIntent, SHARE_ACTIVITY);
					}
				}
				catch(Exception e){

				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error){
				// no network response on connection errors or timeouts
				if (error.networkResponse != null) {
					AP4Mobile.getInstance().showMessageError(getActivity(),error.networkResponse.statusCode);
				}
			}
		});
	}
}
