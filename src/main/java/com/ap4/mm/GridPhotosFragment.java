/*
 * Shows the current project's photos in a RecyclerView grid and manages uploads, selection and
 * bulk actions on them. Photos come from Project.getPhotosFromProject, are parsed with Gson into
 * the photos list, and fillInformation turns that list into string maps for the adapter. The two
 * lists must stay in step, and photoIndex maps an adapter position back to a Photo by id. Uploads
 * chosen from the picker or the camera are handed to UploadService, whose broadcasts add
 * placeholder rows marked "uploading", update their progress and then swap them for real photo
 * rows. A long press or the files option starts a support action mode whose callback deletes,
 * sends or attaches the selected photos.
 */
package com.ap4.mm;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ap4.mm.CustomGallery.MultiPhotoSelectActivity;
import com.ap4.mm.externalShare.UploadService;
import com.ap4.mm.model.Photo;
import com.ap4.mm.model.Project;
import com.ap4.mm.tablet.ProjectDashBoard;
import com.ap4.mm.utils.CustomSwipeRefreshLayout;
import com.ap4.mm.utils.PopusUtils;
import com.ap4.mm.utils.ProjectFabInterface;
import com.ap4.mm.utils.ProjectToolbarInterface;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;

/**
 * Acts as its own swipe-refresh listener and as the adapter's click and long-click listener, so
 * all grid input arrives through the methods below.
 */
public class GridPhotosFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AdapterPhotosGrid.OnItemClickListener, AdapterPhotosGrid.OnLongItemClickListener{
    /**
     * Set by newinstance and used without null checks in onCreateView, onCreateOptionsMenu and the
     * action-mode callback, so newinstance must run before the fragment is shown.
     */
    public ProjectToolbarInterface projectToolbarInterface;
    public ProjectFabInterface projectFabInterface;
    /**
     * Action the receiver is registered for in onActivityCreated; upload progress and completion
     * broadcasts must carry it to reach this fragment.
     */
    private static final String ACTION_STRING_ACTIVITY_PHOTO = "uploadPhotoAP4Activity";
    private static final String ACTION_STRING_SERVICE_PHOTO = "uploadPhotoAP4Service";
    /**
     * Request codes that onActivityResult uses to tell the picker, camera and details screens
     * apart.
     */
    private static final int _ReqChooseFile = 10;
    private static final int cameraIntentConstant=11;
    public static final int photoDetailsIntentConstant=12;
    /**
     * Modes for loadPhotos: mode 1 shows the loading dialog, while mode 2 relies on the swipe
     * spinner that is already showing.
     */
    private static final int getAllPhotosConst= 1;
    private static final int getAllPhotosBySwipeConst= 2;
    /**
     * Non-null while the selection action mode is open; onDestroyActionMode resets it through
     * setNullToActionMode so the next selection starts a new mode.
     */
    public ActionMode actionMode;
    /**
     * Sent as an extra with the camera upload in onActivityResult.
     */
    private String photoTitle;
    /**
     * Temporary file created by takePhoto that the camera app writes into; the camera result is
     * uploaded only while it is non-null.
     */
    private File image;
    /**
     * Project id and name, read in onCreateView; constId is copied into every adapter row and
     * every upload intent.
     */
    private String constId;
    private String constName;
    private SwipeRefreshLayout swipeRefresh;

    private String textSearch;

    /**
     * Photo objects backing the grid, in server order with finished uploads prepended; saved in
     * onSaveInstanceState and cleared in onDestroyView.
     */
    private ArrayList<Photo> photos = new ArrayList<Photo>();

    /**
     * Shared static fragment; once created, newinstance keeps returning this same object.
     */
    public static GridPhotosFragment instance;

    /**
     * Menu items; only files is assigned here, in onCreateOptionsMenu.
     */
    private MenuItem files, upload, camera;

    private RecyclerView m_Recycler;

    /**
     * Rows are string maps of two kinds: photo rows keyed by "photoId", and upload placeholders
     * keyed by "uploading" and "uploadID".
     */
    private AdapterPhotosGrid listAdapter;

    /**
     * Dispatches on the extras keys: "items" adds new placeholders, "refresh" with "item" finishes
     * one upload, "refresh" alone reloads everything, and anything else is a progress update
     * carrying "id" and "progress".
     */
    private BroadcastReceiver activityReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (photos!=null) {
                if (intent.getExtras().containsKey("items")) {
                    // Each inner list is read by uploadingItems as id, name and progress at
                    // indexes 0, 1 and 2.
                    ArrayList<ArrayList> items = (ArrayList<ArrayList>) intent.getExtras().get("items");

                    uploadingItems(items);

                } else if (intent.getExtras().containsKey("refresh")) {
                    // Prefixing with "" turns an id of any type into a String; a missing extra
                    // becomes the text "null".
                    if (intent.getExtras().containsKey("item"))
                        doneUploadingItem("" + intent.getExtras().get("id"), (ArrayList<String>) intent.getExtras().get("item"));
                    else loadPhotos(getAllPhotosConst);

                } else {
                    uploadingItems("" + intent.getExtras().get("id"), "" + intent.getExtras().get("progress"));
                }
            }
        }
    };

    /**
     * Built with the application context at construction; onCreateView replaces it with one tied
     * to the activity.
     */
    private LoadingDialog dialog = new LoadingDialog(AP4Mobile.getInstance().getApplicationContext());
    /**
     * Updates both interfaces on every call, even when the static instance already exists.
     * Arguments are applied only when non-null, so earlier ones otherwise remain, and a non-Bundle
     * argument fails the cast.
     */
    public static GridPhotosFragment newinstance(ProjectToolbarInterface projectToolbarInterface, ProjectFabInterface projectFabInterface, Object args) {
        if (instance == null) {
            instance = new GridPhotosFragment();
        }
        instance.projectToolbarInterface = projectToolbarInterface;
        instance.projectFabInterface = projectFabInterface;
        if (args != null) instance.setArguments((Bundle) args);
        return instance;
    }
    public AdapterPhotosGrid getListAdapter() {
        return listAdapter;
    }
    public void setListAdapter(AdapterPhotosGrid listAdapter) {
        this.listAdapter = listAdapter;
    }
    /**
     * Builds an empty adapter first, then either loads from the server or fills from the photos
     * already held. Swipe refresh is wired last; this is enough because mode 1 loading never
     * touches swipeRefresh.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        constId= AP4Mobile.getInstance().getProjectInfo().getId();
        constName= AP4Mobile.getInstance().getProjectInfo().getName();
        dialog= new LoadingDialog(getActivity());
        View v = inflater.inflate(R.layout.grid_photos, container,false);

        listAdapter = new AdapterPhotosGrid(getContext(),new ArrayList<HashMap<String, String>>());
        m_Recycler = (RecyclerView) v.findViewById(android.R.id.list);
        m_Recycler.setLayoutManager(new GridLayoutManager(getContext(), adjustSpanCount()));
        m_Recycler.setHasFixedSize(true);
        listAdapter.setOnItemClickListener(this);
        listAdapter.setOnLongItemClickListener(this);
        m_Recycler.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
        // When photos is not empty, for example after onCreate restored it from saved state, the
        // grid is filled without a network call.
        if (photos.isEmpty()) loadPhotos(getAllPhotosConst);
        else  fillInformation(v, photos);

        projectToolbarInterface.setTitle(getString(R.string.photo));

        initFabMenuButton();

        swipeRefresh = (CustomSwipeRefreshLayout) v.findViewById(R.id.Photos_Swipe);
        swipeRefresh.setOnRefreshListener(this);

        return v;
    }
    /**
     * Converts the screen width to dp and fits one 110 dp column per step, truncating. For
     * example, 1080 px at density 3.0 gives 360 dp, and 360 / 110 gives 3 columns. The cast
     * applies to dpWidth before the division, so the division is on ints.
     */
    public int adjustSpanCount() {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        return (int) dpWidth/110;
    }

    /**
     * Recomputes the column count when the width changes, for example on rotation, while keeping
     * the existing adapter and rows.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        GridLayoutManager gridLayoutManager = (GridLayoutManager) m_Recycler.getLayoutManager();
        gridLayoutManager.setSpanCount(adjustSpanCount());
    }
    /**
     * Enables the options menu so onCreateOptionsMenu runs, and restores photos from the "photos"
     * key written by onSaveInstanceState. An analytics event (category Photo, action List) is sent
     * on every creation.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        setRetainInstance(false);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("photos")) {
                photos = (ArrayList<Photo>) savedInstanceState.getSerializable("photos");
            }
        }
        AP4Mobile.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Photo")
                .setAction("List")
                .build());
    }

    /**
     * Registered on the activity and removed in onDestroy; until then every matching broadcast
     * reaches this fragment.
     */
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(activityReceiver!=null){
            IntentFilter intentFilter=new IntentFilter(ACTION_STRING_ACTIVITY_PHOTO);
            getActivity().registerReceiver(activityReceiver,intentFilter);
        }
    }
    /**
     * Keeps the files item so the enable and show helpers can toggle it later, and shows the
     * floating menu with this fragment's actions.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.options_photos, menu);
        files=menu.findItem(R.id.option_files);
        files.setVisible(true);

        projectFabInterface.showMenuFab();
    }
    /**
     * The files item toggles selection mode. When a mode is open it finishes it and makes the
     * toolbar and FAB menu views visible; otherwise it opens the mode through onListItemSelect
     * with -1 instead of a grid position. Home returns false so the activity handles it.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b=false;

        if (item.getItemId() == R.id.option_files) {
            if(actionMode!=null) {
                actionMode.finish();
                getActivity().findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.fab_menu).setVisibility(View.VISIBLE);
            }else{
                onListItemSelect(-1);
                b=true;
            }
        }else if(item.getItemId() != android.R.id.home){
            b= super.onOptionsItemSelected(item);
        }
        return b;
    }

    /**
     * Saves the Photo list so onCreate can restore it and onCreateView can skip the reload.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable("photos",photos);
    }

    /**
     * Returns at once for a null view, which happens when getView() is called after the view is
     * gone. An empty list disables the files item and shows the placeholder message. Otherwise the
     * adapter rows are rebuilt wholesale, so any upload placeholder rows are dropped.
     */
    public void fillInformation(View view, ArrayList<Photo> photos){
        if(view==null) return;
        if(photos.isEmpty()){
            disableOptionsMenu();
            String content_message = getResources().getString(R.string.photos_empty);
            RelativeLayout root = (RelativeLayout) view.findViewById(R.id.photoView);
            TextView emptyText = (TextView) root.findViewById(R.id.no_data_list);
            emptyText.setText(content_message);
            root.setVisibility(View.VISIBLE);
        }else{
            try {
                showOptionsMenu();
                enableOptionsMenu();
                view.findViewById(R.id.photoView).setVisibility(View.GONE);

                ArrayList<HashMap<String, String>> adapterInfo = new ArrayList<HashMap<String, String>>();

                for (int i = 0; i < photos.size(); i++) {
                    Photo photo = photos.get(i);
                    String dateUploadS = photo.getDateUploaded();
                    // Each hyphen in the upload date becomes a slash, matching the format
                    // doneUploadingItem stores for new uploads.
                    dateUploadS = dateUploadS.replace("-", "/");

                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("photoId", photo.getId());
                    map.put("description", photo.getName());
                    map.put("dateUploaded", dateUploadS);
                    map.put("size", photo.getSize());
                    map.put("numComm", photo.getNumComments()+"");
                    map.put("constId", constId);
                    // Only photos flagged as updated get an "updates" entry; other rows leave the
                    // key out.
                    if (photo.isUpdated()) map.put("updates", getString(R.string.updated));
                    adapterInfo.add(map);

                }
                listAdapter.setArray_photos(adapterInfo);
                listAdapter.notifyDataSetChanged();

            } catch (Exception e) {
                Toast.makeText(getContext(), "FillInformation_Method Error GridPhotosFragment", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * In selection mode a tap toggles the cell. Otherwise placeholder rows are ignored, and a
     * photo row opens its details with the whole list. Phone hosts use an activity started for a
     * result; any other host is cast to ProjectDashBoard.
     */
    public void onGridItemClick(View view, int position) {
        if(actionMode!=null||listAdapter.isMultiMode()){
            onListItemSelect(position);
        }else{
            if(!getListAdapter().getArray_photos().get(position).containsKey("uploading")){
                // Adapter positions can differ from photos indexes because placeholders sit above
                // the photos, so the id lookup is needed. For example, with two placeholders on
                // top, position 2 maps to index 0.
                int index = photoIndex(position);
                Bundle bundle = new Bundle();
                bundle.putSerializable("document", photos.get(index));
                bundle.putInt("position", index);
                bundle.putBoolean("isFile", false);
                bundle.putString("canUpload", "true");
                bundle.putString("from", "photoBoard");
                bundle.putSerializable("photos", photos);
                if(getActivity() instanceof ProjectMainActivity) {
                    Intent myIntent = new Intent(getActivity(), ObjectDetailsActivity.class);
                    myIntent.putExtras(bundle);
                    startActivityForResult(myIntent, photoDetailsIntentConstant);
                }else{
                    ProjectDashBoard pd = (ProjectDashBoard) getActivity();
                    pd.openFileDetailsFragment(bundle);
                }
            }
        }
    }
    /**
     * Linear search by "photoId"; returns -1 when no Photo has that id, including for placeholder
     * rows, which have no id.
     */
    private int photoIndex(int position) {
        String id = getListAdapter().getArray_photos().get(position).get("photoId");
        for (int i = 0; i < photos.size(); i++) {
            if (photos.get(i).getId().equals(id)) return i;
        }
        return -1;
    }
    /**
     * Returns true so the long press is consumed and no click follows it.
     */
    public boolean onGridItemLongClick(View view, int position) {
        onListItemSelect(position);
        return true;
    }
    /**
     * Toggles the cell and opens the action mode lazily on the first selection. The title shows
     * the checked count with the singular string for exactly 1 and the plural string otherwise,
     * for example "3 " plus files_selected. The null check covers a mode that failed to start.
     */
    private void onListItemSelect(int position) {
        listAdapter.toggleSelection(position,(AdapterPhotosGrid.ViewHolder) m_Recycler.findViewHolderForAdapterPosition(position));

        if (actionMode == null)actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new PhotoSelectorCallBack(getContext(),listAdapter));

        int checked=listAdapter.getCheckItems().size();
        if(actionMode!=null) {
            if (checked == 1) actionMode.setTitle(checked + " " + getString(R.string.file_selected));
            else actionMode.setTitle(checked + " " + getString(R.string.files_selected));
        }
    }

    //Method that help to clean al the selected views
    public void cleanAllSelected() {
        // Check items hold adapter positions, so each one is resolved back to its ViewHolder
        // before its selected look is cleared.
        for(int i =0; i<listAdapter.getCheckItems().size(); i++) {
            AdapterPhotosGrid.ViewHolder v = (AdapterPhotosGrid.ViewHolder)m_Recycler.findViewHolderForAdapterPosition(listAdapter.getCheckItems().get(i));
            listAdapter.setNotSelected(v.itemView);
        }
    }
    /**
     * Clearing photos makes the next onCreateView reload from the server. An open action mode is
     * finished, multi-select mode is left, and the toolbar and FAB menu views are made visible
     * again.
     */
    public void onDestroyView() {
        super.onDestroyView();
        projectFabInterface.closeMenuFab();
        projectFabInterface.hideMenuFab();
        photos.clear();

        if(actionMode!=null){
            actionMode.finish();
            listAdapter.exitMultiMode();
            getActivity().findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.fab_menu).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets up the two floating-menu actions: upload from the picker, and take a photo. The camera
     * action does nothing when the device reports no cameras.
     */
    public void initFabMenuButton(){
        projectFabInterface.initMenuFabButton_2(getResources().getString(R.string.upload), getResources().getString(R.string.take_photo), R.drawable.upload_icon, R.drawable.ic_add_a_photo_white_24dp, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadPhoto();
                projectFabInterface.closeMenuFab();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int n = android.hardware.Camera.getNumberOfCameras();
                if (n>0){
                    takePhoto();
                    projectFabInterface.closeMenuFab();
                }
            }
        });
    }

    /**
     * Drops the adapter reference and cancels a showing dialog. The receiver is unregistered, and
     * the catch absorbs the IllegalArgumentException thrown when it is not registered.
     */
    public void onDestroy() {
        super.onDestroy();
        listAdapter=null;
        if(dialog != null && dialog.isShowing()){
            dialog.cancel();
        }
        try{
            getActivity().unregisterReceiver(activityReceiver);
        }catch(IllegalArgumentException e){

        }
        if(actionMode!=null) {
            actionMode.finish();
            getListAdapter().exitMultiMode();
            getActivity().findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.fab_menu).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expects the clicked view's tag to hold its Integer adapter position.
     */
    @Override
    public void onItemClick(View v) {
        onGridItemClick(v,(Integer)v.getTag());
    }


    /**
     * Multi mode is entered before the selection, so later taps take the toggle branch of
     * onGridItemClick.
     */
    @Override
    public void onLongItemClick(View v) {
        listAdapter.enterMultiMode();
        onGridItemLongClick(v,(Integer)v.getTag());

    }

    /**
     * Picker and camera results are forwarded to UploadService, whose progress comes back through
     * activityReceiver. A details result triggers a reload only when it carries edited=true, and
     * other request codes are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode){
            case(_ReqChooseFile): {
                if(resultCode==Activity.RESULT_OK){
                    Intent msgIntent = new Intent(getActivity(), UploadService.class);
                    msgIntent.putExtra("constID",constId);
                    // Passes the picker's "files" extra through unchanged under the same key,
                    // tagged as a chooser upload.
                    msgIntent.putExtra("files", data.getSerializableExtra("files"));
                    msgIntent.putExtra("type", "fileChooserPhotos");
                    getActivity().startService(msgIntent);
                }
                break;
            }
            case(cameraIntentConstant):{
                if(resultCode==Activity.RESULT_OK && image!=null){
                    Intent msgIntent = new Intent(getActivity(), UploadService.class);
                    msgIntent.putExtra("constID",constId);
                    msgIntent.putExtra("constName",constName);
                    msgIntent.putExtra("photoTitle",photoTitle);
                    msgIntent.putExtra("type", "photoCamera");
                    msgIntent.putExtra("file", image);
                    getActivity().startService(msgIntent);
                }
                break;
            }
            case(photoDetailsIntentConstant):{
                if(resultCode==Activity.RESULT_OK){
                    if(data.getExtras().containsKey("edited")){
                        if (data.getExtras().getBoolean("edited")) {
                            loadPhotos(getAllPhotosConst);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Only one upload batch at a time: while UploadService is running, a toast is shown and the
     * picker is not opened.
     */
    public void uploadPhoto(){
        if(!isMyServiceRunning()) {
            Intent intent = new Intent(getActivity(), MultiPhotoSelectActivity.class);
            intent.putExtra("title",getString(R.string.select_photos));
            startActivityForResult(intent, _ReqChooseFile);
        }else{
            Toast.makeText(getActivity(),getString(R.string.upload_running),Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Scans every running service, with Integer.MAX_VALUE as the limit so none is cut off, and
     * matches on UploadService's class name.
     */
    public boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (UploadService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * Hides the empty-state view and inserts one placeholder per item at index 0, so the last item
     * ends up on top. For example, items A, B, C give rows C, B, A above the existing photos. The
     * grid then scrolls to the top, and any exception is swallowed.
     */
    public void uploadingItems(ArrayList<ArrayList> items){
        try {
            if (getListAdapter() != null) {
                ((RelativeLayout) getView().findViewById(R.id.photoView)).setVisibility(View.GONE);
                getListAdapter().notifyDataSetChanged();
            } else {
                ((RelativeLayout) getView().findViewById(R.id.photoView)).setVisibility(View.GONE);
                listAdapter.setArray_photos(new ArrayList<HashMap<String,String>>());
            }

            int tam=items.size();
            for(int i =0; i<tam;i++){
                HashMap<String,String> hs= new HashMap<String, String>();
                hs.put("uploading","true");
                hs.put("uploadID",""+items.get(i).get(0));
                hs.put("uploadName",(String)items.get(i).get(1));
                hs.put("progress",""+items.get(i).get(2));
                getListAdapter().getArray_photos().add(0,hs);
            }
            getListAdapter().notifyDataSetChanged();
            m_Recycler.smoothScrollToPosition(0);

        }catch (Exception e){

        }
    }
    public void setNullToActionMode(){
        if(actionMode!=null)actionMode= null;
    }
    /**
     * Stores the new progress in the first placeholder whose uploadID matches, so a rebind shows
     * it, and updates the visible bar directly. The holder is null when the row is off screen. A
     * non-numeric progress string makes parseInt throw, and that is swallowed.
     */
    public void uploadingItems(String id,String progress){
        try {
            int tam=getListAdapter().getArray_photos().size();
            for(int i =0; i<tam; i++){
                HashMap<String,String> map = getListAdapter().getArray_photos().get(i);
                if(map.containsKey("uploading") && id.equals(map.get("uploadID"))){
                    map.put("progress", progress);
                    RecyclerView.ViewHolder holder = m_Recycler.findViewHolderForAdapterPosition(i);
                    if(holder!=null){
                        ProgressBar bar = (ProgressBar) holder.itemView.findViewById(R.id.progress);
                        bar.setIndeterminate(false);
                        bar.setProgress(Integer.parseInt(progress));
                    }
                    break;
                }
            }
        }catch (Exception e){

        }
    }
    /**
     * Replaces the matching placeholder with a real photo row in place and prepends the new Photo
     * to photos. When no placeholder matched, newPhoto stays null and the whole list is reloaded,
     * as it is on any exception. Item indexes: 0 id, 1 name, 3 date, 4 size, 5 comment count;
     * index 2 is not read.
     */
    public void doneUploadingItem(String id,ArrayList<String> item){
        final HashMap<String,String> map = new HashMap<String, String>();
        Photo newPhoto=null;
        try {
            int tam=getListAdapter().getArray_photos().size();
            for(int i =0; i<tam; i++){
                if(getListAdapter().getArray_photos().get(i).containsKey("uploading"))
                if(getListAdapter().getArray_photos().get(i).get("uploadID").equals(id)){

                    // Item 1 fills both name arguments; a non-numeric comment count throws here
                    // and falls through to the reload in the catch.
                    newPhoto= new Photo(item.get(0),item.get(1),item.get(1),item.get(3),item.get(4),Integer.parseInt(item.get(5)),true, AP4Mobile.getInstance().getProjectInfo().getId());
                    // The upload's reply holds no short link, so it is fetched for the photo's Send.
                    final Photo uploaded = newPhoto;
                    // The callback writes to the same Photo object that is prepended to photos, so
                    // a later Send sees the link once it arrives. Quote characters are stripped,
                    // and no error listener is given.
                    Photo.getShortenURL(getActivity(), item.get(0), null, new Response.Listener<org.json.JSONObject>() {
                        @Override
                        public void onResponse(org.json.JSONObject response) {
                            uploaded.setShortenURL(response.optString("url").replace("\"", ""));
                        }
                    }, null);

                    map.put("photoId", item.get(0));
                    map.put("description", item.get(1));
                    map.put("dateUploaded",item.get(3).replace("-", "/"));
                    map.put("size", item.get(4));
                    map.put("numComm", item.get(5));
                    map.put("constId", constId);
                    map.put("updates", getString(R.string.updated));
                    // Setting at i keeps the row's position, so the other rows do not shift.
                    getListAdapter().getArray_photos().set(i,map);
                }
            }

            if(photos!=null) {
                if(getListAdapter()!=null){
                    showOptionsMenu();
                    enableOptionsMenu();
                    if(newPhoto!=null){
                        photos.add(0,newPhoto);
                        getListAdapter().notifyDataSetChanged();
                    }else {
                        loadPhotos(getAllPhotosConst);
                    }
                }
            }

            // The second listener looks for the row equal to map, which HashMap compares by
            // contents, and opens it through onItemClick with a throwaway view tagged with that
            // position.
            PopusUtils.createSnackBarWithClick(getView(),item.get(1)+"  "+getString(R.string.uploaded), getString(R.string.details), new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for(int i =0; i<getListAdapter().getArray_photos().size();i++) {
                        if (getListAdapter().getArray_photos().get(i).equals(map)) {
                            View view = new View(getActivity());
                            view.setTag(i);
                            onItemClick(view);
                        }
                    }
                }
            });
        }catch (Exception e){
            loadPhotos(getAllPhotosConst);
        }
    }
    /**
     * For each id, removes the first match from photos and from the adapter rows; ids with no
     * match are skipped. fillInformation then rebuilds the rows from photos, which also shows the
     * empty state if nothing is left.
     */
    public void deletePhotosWithIds(ArrayList<String> photoIds){
        int tam2=photoIds.size();
        String photoId;
        for(int i=0; i<tam2; i++){
            photoId=photoIds.get(i);
            for(int j=0; j<photos.size(); j++){
                Photo photo= photos.get(j);
                if(photoId.equals(photo.getId())){
                    photos.remove(j);
                    break;
                }
            }
            for(int j=0; j<getListAdapter().getArray_photos().size(); j++){
                String photoId2= getListAdapter().getArray_photos().get(j).get("photoId");
                if(photoId.equals(photoId2)){
                    getListAdapter().getArray_photos().remove(j);
                    break;
                }
            }
        }
        getListAdapter().notifyDataSetChanged();
        fillInformation(getView(),photos);
    }
    /**
     * Any exception from these calls is swallowed, so a null item simply ends the method early.
     */
    public void hideMenuOptions(){
        try{
            files.setVisible(false);
            upload.setVisible(false);
            camera.setVisible(false);
        }catch (Exception e){

        }
    }
    /**
     * The enable and show helpers check for null because they can run before onCreateOptionsMenu
     * has assigned files.
     */
    public void enableOptionsMenu(){
        if(files!=null) files.setEnabled(true);

    }
    public void disableOptionsMenu(){
        files.setEnabled(false);

    }
    public void showOptionsMenu(){
        if(files!=null) files.setVisible(true);

    }
    /**
     * Blocked while an upload runs. Creates a uniquely named temporary JPEG in the public Pictures
     * directory and passes its file URI as EXTRA_OUTPUT, so the camera writes the full image
     * there. The camera is launched only if some app resolves the capture intent, and any failure
     * is shown as a toast and logged.
     */
    public void takePhoto() {
        if(!isMyServiceRunning()) {
            try {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                String imageFileName = "JPEG_" + timeStamp + "_";
                File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                image = File.createTempFile(imageFileName, ".jpg", storageDir);

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    if (image != null) {
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(image));
                        startActivityForResult(takePictureIntent, cameraIntentConstant);
                    }
                }
            } catch (Exception ex) {
                Toast.makeText(getActivity(), getString(R.string.error_camera, ex.getMessage()), Toast.LENGTH_LONG).show();
                Log.e("AP4Mobile Camera", ex.getMessage());
            }
        }else{
            Toast.makeText(getActivity(),getString(R.string.upload_running),Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Uses mode 2, so no dialog is shown and the response stops the swipe spinner.
     */
    public void onRefresh(){
        loadPhotos(getAllPhotosBySwipeConst);
    }
    /**
     * Any mode other than 2 behaves like mode 1. On success, photos is cleared and refilled in
     * place, the grid is rebuilt, and the matching indicator is stopped.
     */
    public void loadPhotos(final int constant){
        switch (constant){
            case getAllPhotosConst:
                dialog.show();
                break;
            case getAllPhotosBySwipeConst:
                break;
            default:
                dialog.show();
                break;
        }
        Project.getPhotosFromProject(getActivity(), null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Gson gson = new Gson();

                // A TypeToken carries the element type that erasure would otherwise lose, so Gson
                // builds Photo objects rather than generic maps.
                Type collectionType = new TypeToken<Collection<Photo>>(){}.getType();
                Collection<Photo> collectionPhoto = gson.fromJson(response.toString(), collectionType);

                photos.clear();

                for(Iterator<Photo> i = collectionPhoto.iterator(); i.hasNext();) {
                    photos.add(i.next());
                }

                switch (constant){
                    case getAllPhotosConst:
                        fillInformation(getView(), photos);
                        dialog.dismiss();
                        break;
                    case getAllPhotosBySwipeConst:
                        fillInformation(getView(), photos);
                        swipeRefresh.setRefreshing(false);
                        break;
                    default:
                        fillInformation(getView(),photos);
                        dialog.dismiss();
                        break;
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure photos becomes a new empty list, but the grid is not refilled, so it
                // keeps showing its previous rows. An error message is shown only when the error
                // carries an HTTP status.
                photos=new ArrayList<Photo>();
                LoadingDialog.dismissDialog(dialog);
                if(constant==getAllPhotosBySwipeConst) swipeRefresh.setRefreshing(false);

                if(error.networkResponse!=null) {
                    AP4Mobile.getInstance().showMessageError(getActivity(),error.networkResponse.statusCode);
                }
            }
        });
    }
    /**
     * Shows or hides all three menu items together.
     */
    public void addMenuOptions(){
        upload.setVisible(true);
        camera.setVisible(true);
        files.setVisible(true);


    }
    public void removeMenuOptions(){
        upload.setVisible(false);
        camera.setVisible(false);
        files.setVisible(false);

    }
    /**
     * Renames the first adapter row with this id and every Photo with it, then redraws.
     * Placeholder rows have no "photoId" and are skipped.
     */
    public void changeFileName(String fileId,String name){
        for(int i =0; i<getListAdapter().getArray_photos().size();i++){
            if(getListAdapter().getArray_photos().get(i).containsKey("photoId")){
                if(getListAdapter().getArray_photos().get(i).get("photoId").equals(fileId)){
                    getListAdapter().getArray_photos().get(i).put("description",name);
                    break;
                }
            }
        }
        for(int i =0; i<photos.size();i++){
            if(photos.get(i).getId().equals(fileId)){
                photos.get(i).setName(name);
            }
        }
        getListAdapter().notifyDataSetChanged();
    }

    /**
     * Callback for the selection action mode; it keeps its own reference to the adapter that was
     * current when the mode started.
     */
    protected class PhotoSelectorCallBack implements ActionMode.Callback {
        private Context context;
        private AdapterPhotosGrid listAdapter;

        public PhotoSelectorCallBack(Context context, AdapterPhotosGrid listAdapter) {
            this.context=context;
            this.listAdapter = listAdapter;

        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.options_photos_selection, menu);
            return true;
        }
        /**
         * On a tablet host the other panels are hidden. The FAB is closed and hidden, and swipe
         * refresh is disabled so a reload cannot rebuild the rows while the check items hold
         * positions. All three actions are always shown as toolbar buttons.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            if (getActivity() instanceof ProjectDashBoard) {
                ProjectDashBoard x = (ProjectDashBoard) getActivity();
                x.hideFragments(true);
            }
            projectFabInterface.closeMenuFab();
            projectFabInterface.hideMenuFab();
            swipeRefresh.setEnabled(false);

            menu.findItem(R.id.option_send).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(R.id.option_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(R.id.option_task).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            return true;
        }
        /**
         * Captures the checked positions when the action is clicked. Delete asks for confirmation
         * and then removes the ids on the server and locally. Send maps the positions to Photo
         * objects through photoIndex. Task builds attachments from the row maps. Every branch
         * finishes the mode, which runs onDestroyActionMode.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean b=false;
            final ArrayList<Integer> items=listAdapter.getCheckItems();
            final int tam=items.size();
            ArrayList<Photo> photo = new ArrayList<Photo>();
            switch (item.getItemId()) {
                case R.id.option_delete: {
                    dialog.show();
                    // The confirm handler reads the positions captured above, because the mode is
                    // finished right after the popup is created, before the user answers.
                    PopusUtils.createPopup_Delete(getActivity(),getString(R.string.task_delete_dialog),getView(),getString(R.string.photo_removed), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ArrayList<String> list= new ArrayList<String>();
                            for(int i =0; i<tam;i++){
                                list.add((String)listAdapter.getItem(items.get(i)).get("photoId"));
                            }
                            FilesManagement filesManagement= new FilesManagement(constId,"",getActivity(),"photo");
                            filesManagement.deletePhotosById(list);
                            deletePhotosWithIds(list);
                        }
                    }, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }

                    });
                    dialog.dismiss();
                    b = true;
                    actionMode.finish();
                    break;
                }
                case R.id.option_send:{
                    for(int i=0; i<tam; i++){
                        photo.add(photos.get(photoIndex(items.get(i))));
                    }
                    FilesManagement filesManagement= new FilesManagement(constId,"",getActivity(),"photo");
                    filesManagement.sendPhotos(photo,constName);
                    b = true;
                    actionMode.finish();
                    break;
                }
                case R.id.option_task: {
                    ArrayList<Object> listFiles= new ArrayList<>();
                    for(int i=0; i<tam;i++){
                        HashMap<String,String> map= getListAdapter().getItem(items.get(i));
                        if(map.containsKey("photoId")){
                            // Rows without "photoId", meaning upload placeholders, are skipped.
                            // The task screen opens only when at least one photo was collected.
                            listFiles.add(new Photo(map.get("photoId"),map.get("description"),map.get("description"),map.get("dateUploaded"),map.get("size"),Integer.parseInt(map.get("numComm")),false, constId));

                        }
                    }
                    if(listFiles.size()>0){
                        Intent intent = new Intent(getActivity(), NewTodoActivity.class);
                        intent.putExtra("attachments",listFiles);
                        startActivity(intent);
                    }
                    b = true;
                    actionMode.finish();
                    break;
                }
            }
            return b;
        }
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            listAdapter.exitMultiMode();
            setNullToActionMode();
            listAdapter.notifyDataSetChanged();
            swipeRefresh.setEnabled(true);
            projectFabInterface.showMenuFab();
        }
    }
}
