/*
 * Runs a landscape tablet screen for one project: a header with the project's name, end date and
 * status, a bar of section buttons, a center pane and up to two right-hand detail panes. Each
 * button click clears the bar, selects itself and sends a message code to a Handler, which swaps
 * the matching section fragment into the center pane and closes any open detail panes. The current
 * project comes from the AP4Mobile singleton. The intent extras decide the first message: a
 * notification launch fetches the project and opens the item it points to, and any other launch
 * shows the dashboard section. Back and Up close the rightmost detail pane or finish the screen,
 * and they reopen the main dashboard when the screen was started from a new project.
 */
package com.ap4.mm.tablet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ap4.mm.AP4Mobile;
import com.ap4.mm.GridPhotosFragment;
import com.ap4.mm.InviteCollaboratorFragment;
import com.ap4.mm.ListDiscussionCommentsActivity;
import com.ap4.mm.ListDiscussionsFragment;
import com.ap4.mm.ListFilesFragment;
import com.ap4.mm.ListFoldersFragment;
import com.ap4.mm.ListTodosFragment;
import com.ap4.mm.MainDashBoardActivity;
import com.ap4.mm.ProjectDashboardFragment;
import com.ap4.mm.ProjectHostActivity;
import com.ap4.mm.ProjectSettingsFragment;
import com.ap4.mm.R;
import com.ap4.mm.model.Project;
import com.ap4.mm.utils.ManageFragmentsInterface;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import org.json.JSONObject;

public class ProjectDashBoard extends ProjectHostActivity implements ManageFragmentsInterface {

	/**
	 * Copied from the current project in onCreate; name, status and date start empty, so the
	 * header stays blank when no project is set yet.
	 */
	private String constID = null;
	private String constName = "";
	private String constStatus = "";
	private String constDate = "";
	/**
	 * Only used when the intent carries "colorDate"; the default of 1 is never applied to a view.
	 */
	private int colorDate = 1;
	
	/**
	 * Read from the "objtype" extra, then overwritten by files(), tasks() and photos() with
	 * "document", "task" and "photo"; the other sections leave it unchanged.
	 */
	private String objType;
	/**
	 * Set when the intent has a "fromStartProject" key, whatever its value; it makes Back and Up
	 * reopen MainDashBoardActivity after finishing.
	 */
	private boolean isFromStartProject;
	
	public TextView projectName;
	public TextView projectDate;
	public TextView projectStatus;
	public SwipeRefreshLayout swypeRefresh;
	/**
	 * These act as a tab bar: each click handler calls resetButtons() before selecting itself, so
	 * only one button stays selected.
	 */
	Button todos, files, dashboard, photos, invite, proj_set, discussions;
	Context context;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		// Locks the screen to landscape but lets the sensor flip between the two landscape
		// directions.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		setContentView(R.layout.frag_project_dashboard);
		
		context = getApplicationContext();
		swypeRefresh=new SwipeRefreshLayout(this);
				
		Project p = AP4Mobile.getInstance().getProjectInfo();
		final Bundle extras = getIntent().getExtras();
		// Opened from a notification or the feed before any project, there is none yet: the header
		// is filled once handler message 6 has fetched it.
		if (p != null) {
		constID = p.getId();

		// Only the name is trimmed; end date and status are shown as the project gives them.
		constName = p.getName().trim();
		constDate = p.getEndDate();
		constStatus = p.getStatus();
		}
		
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		projectName = (TextView) findViewById(R.id.projectName);
		projectDate = (TextView) findViewById(R.id.projectDate);
		projectStatus = (TextView) findViewById(R.id.projectStatus);
		
		isFromStartProject = false;
		if (extras != null) {
			objType = extras.getString("objtype");
		if(extras.containsKey("colorDate")){
			 colorDate = extras.getInt("colorDate");
			 // The extra is used as a packed ARGB color int, so a caller passing 0xFFFF0000 gets a
			 // red date.
			 projectDate.setTextColor(colorDate);
		 }
		
		 if(extras.containsKey("fromStartProject")){
			 isFromStartProject = true;
		 }
		}
		// With no current project these set empty strings; message 6 overwrites them after its
		// fetch.
		projectName.setText(constName);
		projectDate.setText(constDate);
		projectStatus.setText(constStatus);
		
		// The Handler is bound to the main thread's looper, so messages sent in onCreate are
		// handled only after onCreate returns, by which time every button field below is assigned.
		final Handler handler = new Handler() {
			//Dispatches the dashboard actions by message code.
			public void handleMessage(Message msg) {
				// Codes: 0 files, 1 to-dos, 2 first dashboard load, 3 photos, 4 invite, 5
				// settings, 6 notification launch, 7 dashboard, 8 discussions. Code 2 calls
				// performClick, which runs the dashboard listener at once; that listener only
				// queues code 7, so fillGUI commits the settings fragment first and the dashboard
				// fragment is committed after it.
				if (msg.what == 0) files();
				else if (msg.what == 2){ dashboard.performClick(); fillGUI();}
				else if (msg.what == 1) tasks();
				else if (msg.what == 3) photos();
				else if (msg.what == 4) invite();
				else if (msg.what == 5) settings();
				else if (msg.what == 6) {
					// Saves the project that was current before the fetch, because the response
					// handler replaces it with the fetched one.
					AP4Mobile.getInstance().setTempProjectInfo( AP4Mobile.getInstance().getProjectInfo() );
					// The project to load comes from the notification extras, not from the
					// singleton.
					final String projectId = extras.getString("projectIdFromNotification");
					Project.getProject(ProjectDashBoard.this, projectId, null,
									new Response.Listener<JSONObject>() {
										@Override
										public void onResponse(JSONObject response) {
											Gson gson = new Gson();
											// An empty body is skipped, so the header keeps its
											// earlier text and no detail screen opens.
											if (response != null && !response.toString().equals("")) {
												Type collectionType = new TypeToken<Project>() {
												}.getType();
												// Gson maps the whole JSON object onto a Project,
												// which then becomes the app-wide current project.
												final Project project = gson.fromJson(response.toString(), collectionType);
												AP4Mobile.getInstance().setProjectInfo(project);
												project.setStatus(project.getStatus());
												projectName.setText(project.getName().trim());
												projectDate.setText(project.getEndDate());
												projectStatus.setText(project.getStatus());
												// Same rule as in onCreate, applied again because
												// the fetched project may have different rights.
												invite.setVisibility(project.isProjectPowerUser() ? View.VISIBLE : View.GONE);
												// The "type" extra chooses what to open. The match
												// ignores case, so "File" and "file" both open file
												// details. A type matching none of the four branches
												// opens nothing.
												final String type = extras.getString("type");
												if (type.equalsIgnoreCase("file")) {
													files.setSelected(true);
													final Bundle bundle = new Bundle();
													bundle.putBoolean("fromNotification", true);
													// The file and photo branches both pass the
													// notification's "document" extra to
													// FragmentDetails; only "isFile" and the photo-only
													// upload and origin flags differ.
													bundle.putSerializable("document", extras.getSerializable("document"));
													bundle.putBoolean("isFile", true);
													openFileDetailsFragmentInCenter(bundle);
												}else if (type.equalsIgnoreCase("photo")) {
													photos.setSelected(true);
													final Bundle bundle = new Bundle();
													bundle.putBoolean("fromNotification", true);
													bundle.putSerializable("document", extras.getSerializable("document"));
													bundle.putBoolean("isFile", false);
													bundle.putString("canUpload", "true");
													bundle.putString("from", "photoBoard");
													openFileDetailsFragmentInCenter(bundle);
												} else if( type.equalsIgnoreCase("todo") ){
													todos.setSelected(true);
													final Bundle bundle = new Bundle();
													bundle.putSerializable("todo",extras.getSerializable("document"));
													openTodoDetailsFragmentInCenter(bundle);
												}else if (type.equalsIgnoreCase("discussion")) {
													discussions.setSelected(true);
													final Bundle bundle = new Bundle();
													// Discussions open in their own activity through
													// openFragmentDiscussionComments rather than in a
													// pane.
													bundle.putSerializable("discussionId", extras.getString("discussionId"));
													bundle.putSerializable("discussionName", extras.getString("discussionName"));
													openFragmentDiscussionComments(bundle);
												}
											}
										}
									},
										new Response.ErrorListener() {
											@Override
											public void onErrorResponse(VolleyError error) {
												// A failure with no HTTP response, such as a
												// timeout, is reported with status code 0.
												AP4Mobile.getInstance().showMessageError(ProjectDashBoard.this, error.networkResponse != null ? error.networkResponse.statusCode : 0);
											}
									});
							}else if( msg.what == 7 ) dashboard();
							else if( msg.what == 8 ) discussions(false);
						}
		    };
		    
	    // The buttons are looked up after the Handler is built but before any message can run, so
	    // the Handler's references to them are valid.
	    dashboard = (Button) findViewById(R.id.btnDashboard);
	    files = (Button) findViewById(R.id.btnFiles);
	    todos = (Button) findViewById(R.id.btnTodos);
	    photos = (Button) findViewById(R.id.btnPhotos);
	    discussions = (Button) findViewById(R.id.btnDiscussions);
	    invite = (Button) findViewById(R.id.btnInvite);
	    // The invite button is visible only when a project exists and the user is a power user on
	    // it; if no project is set, message 6 decides this later.
	    if(p != null && p.isProjectPowerUser()) 
	    	invite.setVisibility(View.VISIBLE);
	    else 
	    	invite.setVisibility(View.GONE);
	    proj_set = (Button) findViewById(R.id.btnSet);
	    
	    // Each listener follows the same steps: clear every button, select the tapped one, then
	    // queue the section's message code.
	    dashboard.setOnClickListener(new View.OnClickListener(){
	      public void onClick(View view){
	  		resetButtons();
	  		view.setSelected(true);
	        handler.sendEmptyMessage(7);
	      }
	    });
	    
	    files.setOnClickListener(new View.OnClickListener(){
		      public void onClick(View view){
		  		resetButtons();
		  		view.setSelected(true);
		        handler.sendEmptyMessage(0);
		      }
		    });
	    
	    todos.setOnClickListener(new View.OnClickListener(){
		      public void onClick(View view){
		  		resetButtons();
		  		view.setSelected(true);
		        handler.sendEmptyMessage(1);
		      }
		    });
	    
	    photos.setOnClickListener(new View.OnClickListener(){
		      public void onClick(View view){
		  		resetButtons();
		  		view.setSelected(true);
		        handler.sendEmptyMessage(3);
		      }
		    });
	    
	    discussions.setOnClickListener(new View.OnClickListener(){
		      public void onClick(View view){
		  		resetButtons();
		  		view.setSelected(true);
		        handler.sendEmptyMessage(8);
		      }
		    });
	    
	    invite.setOnClickListener(new View.OnClickListener(){
		      public void onClick(View view){
		  		resetButtons();
		  		view.setSelected(true);
		        handler.sendEmptyMessage(4);
		      }
		    });
	    
	    proj_set.setOnClickListener(new View.OnClickListener(){
		      public void onClick(View view){
		  		resetButtons();
		  		view.setSelected(true);
		        handler.sendEmptyMessage(5);
		      }
		    });
	    
	    // A notification launch goes through message 6; every other launch goes through message 2.
	    if( extras != null && extras.containsKey("fromNotification") ) handler.sendEmptyMessage(6);
	    else handler.sendEmptyMessage(2); //dashboard
	 
	};
	
	/**
	 * Commits the settings fragment; it runs only from message 2, right after the dashboard click
	 * has queued message 7.
	 */
	private void fillGUI( ){
		settings();
	}
	/**
	* Show Project Files Well Known Folders
	*/
	public void files() {
		// Marks the folder list as showing documents.
		objType="document";
		FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
		// Create new fragment and transaction
    	ListFoldersFragment myFragment1 = ListFoldersFragment.newInstance(this, this, this, null);
    	// Only the folder list is kept across configuration changes; the other section fragments
    	// are created again.
    	myFragment1.setRetainInstance(true);
    	fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
    	fragmentTransaction.replace(R.id.frag_center, myFragment1);
    	// Every section switch closes the right-hand detail panes, so no old details stay next to
    	// a new section.
    	hideFragments(false);
    	fragmentTransaction.commitAllowingStateLoss();
	}
	
	// Shows the project's to-dos
	private void tasks() {
		objType="task";
		// Selects the To-dos button itself, so the bar is right even when this runs without a
		// click.
		todos.setSelected(true);
		FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
		ListTodosFragment myFragment1 = ListTodosFragment.newInstance(this, this, null);
    	fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
    	fragmentTransaction.replace(R.id.frag_center, myFragment1);
    	hideFragments(false);
    	fragmentTransaction.commitAllowingStateLoss();
	}
		
	private void photos() {
		objType="photo";
		FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
		// Create new fragment and transaction
      	GridPhotosFragment myFragment1 = GridPhotosFragment.newinstance(this, this, null);
      	fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
      	fragmentTransaction.replace(R.id.frag_center, myFragment1);
      	hideFragments(false);
      	fragmentTransaction.commitAllowingStateLoss();
	}
	
	/**
	 * back chooses the slide direction: true slides in from the left, false from the right. The
	 * button bar always passes false.
	 */
	private void discussions( boolean back ) {
		FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
		ListDiscussionsFragment myFragment1 = ListDiscussionsFragment.newinstance(this, this, this, null);
		if(back)
			fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
		else
    		fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
    	fragmentTransaction.replace(R.id.frag_center, myFragment1);
    	hideFragments(false);
    	fragmentTransaction.commitAllowingStateLoss();
	}
	
	private void dashboard(){
		FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
		// The activity is handed in four times as the callbacks the dashboard fragment uses to
		// open sections and detail panes.
		ProjectDashboardFragment myFragment1 = ProjectDashboardFragment.newInstance(this, this, this, this, null);
    	fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
    	fragmentTransaction.replace(R.id.frag_center, myFragment1);
    	hideFragments(false);
    	fragmentTransaction.commitAllowingStateLoss();
	}
	
	private void invite( ){
		FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
		InviteCollaboratorFragment myFragment1 = InviteCollaboratorFragment.newinstance(this, null);
    	fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
    	fragmentTransaction.replace(R.id.frag_center, myFragment1);
    	hideFragments(false);
    	fragmentTransaction.commitAllowingStateLoss();
	}
	
	private void settings( ){
		FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
		ProjectSettingsFragment myFragment1 = ProjectSettingsFragment.newinstance(this, null);
		fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
    	fragmentTransaction.replace(R.id.frag_center, myFragment1);
    	hideFragments(false);
    	fragmentTransaction.commitAllowingStateLoss();
	}
	
	/**
	 * The section fragments use the action bar, which this screen keeps as its own.
	 */
	@Override
	public void initToolbar() {
	}

	/**
	 * Opens a section in the center pane, as the project dashboard's cards and buttons ask.
	 */
	@Override
	public void openFragment(Fragment fragment, boolean isAnimationFromLeft, int idFragment) {
		// Both isAnimationFromLeft and idFragment are ignored: the fragment always slides in from
		// the right into the center pane, and detail panes are closed first.
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
		fragmentTransaction.replace(R.id.frag_center, fragment);
		hideFragments(false);
		fragmentTransaction.commitAllowingStateLoss();
	}

	/**
	 * Clears the selected state of all seven buttons.
	 */
	private void resetButtons(){
		files.setSelected(false);
		todos.setSelected(false);
		photos.setSelected(false);
		invite.setSelected(false);
		proj_set.setSelected(false);
		discussions.setSelected(false);
		dashboard.setSelected(false);
	}
	
	public void openFileDetailsFragmentInCenter(Bundle bundle) {
    	
    	// If the center pane already holds a fragment it is replaced, otherwise the details are
    	// added; in both cases a new FragmentDetails receives the bundle.
    	android.support.v4.app.Fragment frag = getSupportFragmentManager().findFragmentById(R.id.frag_center);
    	if(frag != null){
    		android.support.v4.app.Fragment newFragment;

    			newFragment = new FragmentDetails();
    			newFragment.setArguments(bundle);
    		
    		android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    		transaction.replace(R.id.frag_center, newFragment);
    	
    		transaction.commitAllowingStateLoss();
    	}else{
    		android.support.v4.app.Fragment newFragment;

    			newFragment = new FragmentDetails();
    			newFragment.setArguments(bundle);
    		
    		android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    		transaction.add(R.id.frag_center, newFragment);
    	
    		transaction.commitAllowingStateLoss();
        		    		
    	}
    }
	
	public void openTodoDetailsFragmentInCenter(Bundle bundle) {
    	
    	// Uses the same replace-or-add rule as the file version, with a to-do details fragment in
    	// the center pane.
    	android.support.v4.app.Fragment frag = getSupportFragmentManager().findFragmentById(R.id.frag_center);
    	if(frag != null){
    		android.support.v4.app.Fragment newFragment;

    		newFragment = new TodoDetailsFragment();
			newFragment.setArguments(bundle);
    		
    		android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    		transaction.replace(R.id.frag_center, newFragment);
    	
    		transaction.commitAllowingStateLoss();
    	}else{
    		android.support.v4.app.Fragment newFragment;

    		newFragment = new TodoDetailsFragment();
			newFragment.setArguments(bundle);
    		
    		android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    		transaction.add(R.id.frag_center, newFragment);
    	
    		transaction.commitAllowingStateLoss();
    	}
    }

	 /**
     * This Method shows the file details in the right-hand pane
     * @param bundle arguments for the details fragment
     */
    public void openFileDetailsFragment(Bundle bundle) {
    	// The right pane and its separator are made visible before the commit, so the details are
    	// not placed into a hidden container.
    	View up = findViewById( R.id.frag_right );
    	View sep = findViewById( R.id.view2 );
    	sep.setVisibility( View.VISIBLE );
    	up.setVisibility( View.VISIBLE );
    	
    	android.support.v4.app.Fragment frag = getSupportFragmentManager().findFragmentById(R.id.frag_right);
    	if(frag != null){
    		android.support.v4.app.Fragment newFragment;

    			newFragment = new FragmentDetails();
    			newFragment.setArguments(bundle);
    		
    		android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    		transaction.replace(R.id.frag_right, newFragment);
    	
    		transaction.commitAllowingStateLoss();
    	}else{
    		android.support.v4.app.Fragment newFragment;

    			newFragment = new FragmentDetails();
    			newFragment.setArguments(bundle);
    		
    		android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    		transaction.add(R.id.frag_right, newFragment);
    	
    		transaction.commitAllowingStateLoss();
        		    		
    	}
    }
    
    /**
     * This Method hides the right-hand detail panes.
     * @param show keep the first right-hand pane visible when a second one is closed
     */
    public void hideFragments(boolean show){
    	 // With both right panes filled, the second pane and view3 are hidden and the center pane
    	 // returns; show=true then keeps the first pane, and show=false removes it too. With only
    	 // the first pane filled, it is hidden and removed whatever show is. With neither filled
    	 // nothing changes.
    	 Fragment frag = getSupportFragmentManager().findFragmentById(R.id.frag_right);
    	 Fragment frag2 = getSupportFragmentManager().findFragmentById(R.id.frag_right2);
    	 //Close the rightmost pane and show the center again
    	 if(frag2 != null){
    		 View view = findViewById( R.id.frag_center );
	    	 view.setVisibility( View.VISIBLE );
	    	 View sep = findViewById( R.id.view2 );
	    	 sep.setVisibility( View.VISIBLE );
	    	 View sep3 = findViewById( R.id.view3 );
	    	 sep3.setVisibility( View.GONE );
	    	 View last = findViewById( R.id.frag_right2 );
	    	 last.setVisibility( View.GONE ); 
	    	 removeFragment(frag2); 	
	    	 
	    	 if(show){
	    		 if(frag.getClass().equals(FragmentDetails.class)){
	    			 FragmentDetails p = (FragmentDetails) frag;
	    		 }
		    	 View up = findViewById( R.id.frag_right );
			     View sep2 = findViewById( R.id.view2 );
		    	 sep2.setVisibility( View.VISIBLE );
		    	 up.setVisibility( View.VISIBLE ); 
	    	 }else{
	    		 View up = findViewById( R.id.frag_right );
			     View sep2 = findViewById( R.id.view2 );
		    	 sep2.setVisibility( View.GONE );
		    	 up.setVisibility( View.GONE );
		    	 removeFragment(frag); 
	    	 }

    	 }else if( frag != null ){
    		    View up = findViewById( R.id.frag_right );
			    View sep2 = findViewById( R.id.view2 );
		    	sep2.setVisibility( View.GONE );
		    	up.setVisibility( View.GONE );
		    	removeFragment(frag);
	    	  
    	 }
    }
    
    /**
     * The bundle replaces the arguments after newInstance, and detail panes are not closed here,
     * unlike the section methods.
     */
    public void openFragmentFiles( Bundle bundle, boolean back ){
    	ListFilesFragment newFragment = ListFilesFragment.newInstance(this, this, null);
		newFragment.setArguments(bundle);
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if(back)
        	transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        else
        	transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        transaction.replace(R.id.frag_center, newFragment);
        transaction.commitAllowingStateLoss();
    }
    
    /**
     * Always uses the backward slide, since it returns to the folder list from a file list.
     */
    public void openFragmentFolders( ){
    	ListFoldersFragment newFragment = ListFoldersFragment.newInstance(this, this, this, null);
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.frag_center, newFragment);
        transaction.commitAllowingStateLoss();
    }
    
    /**
     * The comments open as a separate activity that receives all of the bundle's extras.
     */
    public void openFragmentDiscussionComments( Bundle b ){
    	Intent myIntent = new Intent(this, ListDiscussionCommentsActivity.class);
		myIntent.putExtras(b);
		startActivity(myIntent);
    }
    
    /**
     * Each removal is its own transaction, committed even after state has been saved.
     */
    @SuppressLint("NewApi")
	private void removeFragment ( Fragment toDel ) {
	    FragmentTransaction trans;
	    trans = getSupportFragmentManager().beginTransaction();
	    trans.remove(toDel);
	    trans.commitAllowingStateLoss();
	}
	
	@Override
	public void onBackPressed() {
		
		// With no first right-hand pane, Back leaves the screen with RESULT_OK; otherwise it only
		// closes detail panes.
		android.support.v4.app.Fragment frag = getSupportFragmentManager().findFragmentById(R.id.frag_right);
		if(frag == null){
		  frag = getSupportFragmentManager().findFragmentById(R.id.frag_center);
		  // A screen started from a new project reopens the main dashboard after finishing,
		  // instead of returning to the caller.
		  if(isFromStartProject){
		     setResult(RESULT_OK, new Intent());
		     finish();
		     Intent myIntent = new Intent(getApplicationContext(), MainDashBoardActivity.class);
		     startActivity(myIntent);
		  }else{
			 setResult(RESULT_OK, new Intent());
			 finish();
			 // Passing 0 as the enter animation leaves the screen underneath still, while this one
			 // zooms out.
			 overridePendingTransition( 0, R.anim.zoom_exit );
		  }
	    }else{
		  // show=true closes only the second pane when both are open; with one pane open, that
		  // pane is closed.
		  hideFragments(true);
	    }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The options2 menu is shared, but logout is hidden on this screen.
		inflater.inflate(R.menu.options2, menu);
		MenuItem option_logout = menu.findItem(R.id.option_logout);
		option_logout.setVisible(false);
		return true;
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the Up button is handled here; every other item goes to the parent class.
		boolean ret = true;
		// Handle item selection
		if(item.getItemId() == android.R.id.home){
			if(isFromStartProject){
				setResult(RESULT_OK, new Intent());
				finish();
				Intent myIntent = new Intent(getApplicationContext(), MainDashBoardActivity.class);
				startActivity(myIntent);
			}else{
				// Unlike Back, this path finishes without setting a result.
				finish();
				overridePendingTransition( 0, R.anim.zoom_exit );
			}
		}else{
			ret = super.onOptionsItemSelected(item);
		}
		
		return ret;
	}
	
	/**
	 * Updates the field, the header and the intent's "constName" extra, so later reads of
	 * getIntent() see the new name.
	 */
	public void changeConstName( String newConstName ){
		constName = newConstName;
		getIntent().removeExtra("constName");
		getIntent().putExtra("constName", newConstName);
		projectName.setText(newConstName);
	}
	
	/**
	 * Restores pane visibility from the fragments present. The first pane is shown if it holds a
	 * fragment. If the second pane holds one, the center pane and view2 are hidden and view3 and
	 * the second pane shown, so with both filled view2 ends up hidden.
	 */
	private void showFragRotation(){
    	android.support.v4.app.Fragment rg = getSupportFragmentManager().findFragmentById(R.id.frag_right);
    	android.support.v4.app.Fragment rg1 = getSupportFragmentManager().findFragmentById(R.id.frag_right2);
    	if(rg != null){
    		View up = findViewById( R.id.frag_right );
	    	View sep2 = findViewById( R.id.view2 );
	    	sep2.setVisibility( View.VISIBLE );
	    	up.setVisibility( View.VISIBLE );
    	}
		if(rg1 != null){
            View view = findViewById( R.id.frag_center );
	    	view.setVisibility( View.GONE );
	    	View sep = findViewById( R.id.view2 );
	    	sep.setVisibility( View.GONE );
	    	View sep3 = findViewById( R.id.view3 );
	    	sep3.setVisibility( View.VISIBLE );
	    	View last = findViewById( R.id.frag_right2 );
	    	last.setVisibility( View.VISIBLE ); 
    	}
    }
	
	
}
