/*
 * Hosts one project's screens: a navigation drawer picks which screen fills the content frame, and
 * back and home presses step between those screens. On a fresh start it shows the dashboard, or,
 * when opened from a notification, first loads the named project from the server and may then open
 * a discussion. setUpDrawer fills the drawer from a Project and must run before selectItem or
 * changeFinishDate. openFragment swaps the screen and keeps the drawer's checked row in step with
 * it, and setActionBarDrawerToogle restores the drawer icon after changeToolbar has shown a back
 * arrow.
 */
package com.ap4.mm;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ap4.mm.model.Project;
import com.ap4.mm.utils.ManageFragmentsInterface;
import com.ap4.mm.utils.SelectorMode;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONObject;

public class ProjectMainActivity extends ProjectHostActivity implements ManageFragmentsInterface {

	/**
	 * Drawer rows share positions with selectItem's cases, so row 3 always opens the progress
	 * list.
	 */
	public ListView mDrawerList;
	public DrawerLayout mDrawerLayout;
	ActionBarDrawerToggle mDrawerToggle;
	String[] title;
	int[] icon;
	/**
	 * Badge values passed to the drawer adapter, indexed by the same row positions as title and
	 * icon.
	 */
	int[] update;

	boolean generalPowerUser;
	MenuListAdapter mMenuAdapter;
	String constID;
	String constName;
	String constStatus;
	String constDate;
	private Bundle savedInstanceState;

	/**
	 * Reset to false on each initView call.
	 */
	public boolean drawerOpenedFirstTime;
	/**
	 * Read from the launching intent in setUpDrawer, so it stays false until a drawer has been set
	 * up.
	 */
	public boolean fromStartProject;
	/**
	 * Filled in initView with the project's update counts in the order to-dos, files, photos.
	 */
	ArrayList<Integer> updates = new ArrayList<Integer>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so initView can tell a fresh start (null) from a recreation.
		this.savedInstanceState = savedInstanceState;
		initView();
	}

	private void initView() {
		// Must come before any findViewById call below, which would otherwise return null.
		setContentView(R.layout.project_main_activity_layout);
		Project p = AP4Mobile.getInstance().getProjectInfo();
		drawerOpenedFirstTime = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window w = getWindow();
			w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}

		// The order of these three adds sets the list's indexes: 0 is to-dos, 1 is files and 2 is
		// photos.
		updates.add(p.getNumUpdatesTodos());
		updates.add(p.getNumUpdatesFiles());
		updates.add(p.getNumUpdatesPhotos());

		initToolbar();
		// Must follow initToolbar, because it reads the toolbar's layout params.
		getScrollFlags();

		// Power users get ten rows with invite at 8 and settings at 9; others get nine rows with
		// settings at 8. Index 0 of each array is a placeholder, so row numbers match selectItem's
		// cases.
		if (AP4Mobile.getInstance().getProjectInfo().isProjectPowerUser()) {

			// Array with info of the Drawer Layout
			title = new String[]{"0", getString(R.string.project), getString(R.string.project_dashboard), getString(R.string.progress), getString(R.string.project_tasks_tab),
					getString(R.string.project_files_tab), getString(R.string.project_photos_tab), getString(R.string.discussions),
					getString(R.string.invite_collaborators), getString(R.string.proj_set)};
			icon = new int[]{0, R.drawable.module_daily_log_book, R.drawable.project_dashboard,R.drawable.completed_todos, R.drawable.module_approvals,
					R.drawable.files, R.drawable.add_photo, R.drawable.discussions, R.drawable.invite, R.drawable.action_settings};

		} else {

			// Array with info of the Drawer Layout
			title = new String[]{"0", getString(R.string.project), getString(R.string.project_dashboard),
					getString(R.string.progress), getString(R.string.project_tasks_tab), getString(R.string.project_files_tab),
					getString(R.string.project_photos_tab), getString(R.string.discussions), getString(R.string.proj_set)};
			icon = new int[]{0, R.drawable.module_daily_log_book, R.drawable.project_dashboard, R.drawable.completed_todos, R.drawable.module_approvals,
					R.drawable.files, R.drawable.add_photo, R.drawable.discussions,
					R.drawable.action_settings};
		}

		update = new int[]{0, -1, 0, 0, 0, -1, -1};
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Needs mDrawerLayout and toolbar, so it must run after both are found.
		setActionBarDrawerToogle();
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		// Set the list's click listener
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());


		// The first screen is set up only on a fresh start; after recreation the drawer adapter is
		// rebuilt from the current project.
		if (savedInstanceState == null) {
			// From a notification the drawer stays without an adapter until the project request
			// answers, since setUpDrawer is only called in the success listener.
			if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("fromNotification")) {
				// Keeps the project that was current before the notification's project replaces
				// it.
				AP4Mobile.getInstance().setTempProjectInfo(AP4Mobile.getInstance().getProjectInfo());
				String projectId = getIntent().getExtras().getString("projectIdFromNotification");

				Project.getProject(this, projectId, null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Gson gson = new Gson();
						// A null or empty reply leaves the activity as it is, with no drawer
						// adapter and no screen.
						if (response != null && !response.toString().equals("")) {
							Type collectionType = new TypeToken<Project>() {
							}.getType();
							Project project = gson.fromJson(response.toString(), collectionType);
							AP4Mobile.getInstance().setProjectInfo(project);
							setUpDrawer(project);
							// Only a notification whose type is "discussion" (in any letter case)
							// opens the comments screen; the fromProgress flag is copied only when
							// it is true.
							if (getIntent().getExtras().getString("type").equalsIgnoreCase("discussion")) {
								Bundle bundle = new Bundle();
								bundle.putSerializable("discussionId", getIntent().getExtras().getString("discussionId"));
								bundle.putSerializable("discussionName", getIntent().getExtras().getString("discussionName"));
								if (getIntent().getExtras().getBoolean("fromProgress")) {
									bundle.putBoolean("fromProgress", true);
								}
								openFragmentDiscussionComments(bundle);
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A failed request closes the activity, because no project is available to
						// show.
						finish();
					}
				});
			} else {
				Bundle info =  new Bundle();
				setUpDrawer(p);
				// Row 2 is the project dashboard, the first screen on a normal start.
				selectItem(2);
			}
		} else {
			// After recreation only the adapter is rebuilt; the content fragment is left as the
			// system restored it.
			setUpDrawer(p);
		}

	}

	/**
	 * Takes the project's fields and fills the drawer with them.
	 */
	private void setUpDrawer(Project p) {
		constID = p.getId();
		constName = p.getName();
		constStatus = p.getStatus();
		constDate = p.getEndDate();
		// Caches the id, which case 3 of selectItem uses as the progress filter.
		generalPowerUser = p.isProjectPowerUser();
		fromStartProject = getIntent().getBooleanExtra("fromStartProject", false);

		// Assign adapter to ListView
		mMenuAdapter = new MenuListAdapter(this, title, update, icon, constName, constStatus, constDate);
		mDrawerList.setAdapter(mMenuAdapter);
	}

	public ListView getmDrawerList() {
		return mDrawerList;
	}

	@Override
	public void initToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

	/**
	 * Swaps the drawer icon for a back arrow; setActionBarDrawerToogle brings the drawer icon
	 * back.
	 */
	public void changeToolbar(boolean isTodo) {
		mDrawerToggle.setDrawerIndicatorEnabled(false);
		mDrawerToggle.setHomeAsUpIndicator(R.drawable.ic_action_back);
	}

	public void getScrollFlags() {
		// Saves the toolbar's current scroll flags in the inherited defaultToolbarScrollFlags.
		defaultToolbarScrollFlags = ((AppBarLayout.LayoutParams) toolbar.getLayoutParams()).getScrollFlags();
	}








	@Override
	public void onBackPressed() {
		getFragmentManager().popBackStack();
	}







	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (getSupportFragmentManager().findFragmentById(R.id.content_frame) == null) {
				finish();
				return true;
			}
			if (getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass().equals(TodoFragment.class)) {
				if (!SelectorMode.getSelectMode()) {
					// Animation flag false gives the slide-from-left motion used for going back;
					// row 4 is the activity list.
					openFragment(ActivityFragment.newInstance(this, this, this, this, null), false, 4);
					setActionBarDrawerToogle();
				} else {
					((TodoFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame)).backAction();
				}
			 	return true;
			} if (getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass().equals(ListDiscussionCommentsActivity.class)) {
				openFragment(ListProgressFragment.newinstance(this, null), false, 3);
				setActionBarDrawerToogle();
				return true;
			} else if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
				mDrawerLayout.closeDrawer(mDrawerList);
			} else {
				mDrawerLayout.openDrawer(mDrawerList);
			}
		}
		return super.onOptionsItemSelected(item);
	}














	/**
	 * Each call builds a new toggle, whose drawer indicator is on, and first removes the old one
	 * so only one listener drives the toolbar icon.
	 */
	public void setActionBarDrawerToogle() {

		if (mDrawerToggle != null) {
			mDrawerLayout.removeDrawerListener(mDrawerToggle);
		}
		mDrawerToggle = new ActionBarDrawerToggle(
				this,
				mDrawerLayout,
				toolbar,
				R.string.drawer_open,
				R.string.drawer_close) {

			// Called when a drawer has settled in a completely closed state
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				// Rebuilding the options menu and resyncing lets the toolbar follow the drawer's
				// open or closed state.
				invalidateOptionsMenu();
				syncState();
			}

			// Called when a drawer has settled in a completely open state.
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				invalidateOptionsMenu();
				syncState();
			}
		};

		// Set the drawer toggle as the DrawerListener
		mDrawerLayout.addDrawerListener(mDrawerToggle);
		mDrawerToggle.syncState();
	}

	/**
	 * Position 0 is the placeholder row, so clicks on it do nothing.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (position != 0) {
				selectItem(position);
			}
		}


	}


	/**
	 * Clears the subtitle, opens the screen for the drawer row, then closes the drawer. Case 8
	 * depends on the role: for a power user row 8 is invite, for others it is settings, which
	 * matches the title arrays built in initView.
	 */
	public void selectItem(int position) {
		setSubTitle("");
		switch (position) {
			case 1: // Projects
				// When started from the project start flow, it returns RESULT_OK and opens the
				// project list with the same flag instead of only closing.
				if (fromStartProject) {
					setResult(Activity.RESULT_OK, new Intent());
					finish();
					Intent myIntent = new Intent(getApplicationContext(), ListProjectsActivity.class);
					myIntent.putExtra("fromStartProject", true);
					startActivity(myIntent);
				} else {
					FragmentManager fm = getSupportFragmentManager();
					FragmentTransaction beginTransaction = fm.beginTransaction();
					beginTransaction.remove(getSupportFragmentManager().findFragmentById(R.id.content_frame));
					finish();
				}
				break;
			case 2:
				openFragment(ProjectDashboardFragment.newInstance(this, this, this, this, null), true, 2);
				break;
			case 3:
				Bundle bundle = new Bundle();
				bundle.putString("projectFilter", constID);
				openFragment(ListProgressFragment.newinstance(this, bundle), true, 3);
				break;

			case 4:
				openFragment(ActivityFragment.newInstance(this, this, this, this, null), true, 4);
				break;
			case 5:
				openFragment(ListFoldersFragment.newInstance(this, this, this, null), true, 5);
				break;
			case 6:
				openFragment(GridPhotosFragment.newinstance(this, this, null), true, 6);
				break;
			case 7:
				openFragment(ListDiscussionsFragment.newinstance(this, this, this, null), true, 7);
				break;
			case 8:
				// hideMenuFab runs before both invite and settings screens, as it does for case 9.
				if (AP4Mobile.getInstance().getProjectInfo().isProjectPowerUser()) {
					hideMenuFab();
					openFragment(InviteCollaboratorFragment.newinstance(this, null), true, 8);
					break;
				} else {
					hideMenuFab();
					openFragment(ProjectSettingsFragment.newinstance(this,null), true, 8);
					break;
				}
			case 9:
				hideMenuFab();
				openFragment(ProjectSettingsFragment.newinstance(this, null), true, 9);
				break;
		}

		mDrawerLayout.closeDrawer(mDrawerList);
	}


	/**
	 * isAnimationFromLeft true slides the new screen in from the right, the forward motion; false
	 * slides it in from the left. idFragment is the drawer row to check; for example,
	 * selectItem(5) checks row 5 for the folders screen.
	 */
	@Override
	public void openFragment(Fragment fragment, boolean isAnimationFromLeft, int idFragment) {

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		if (isAnimationFromLeft) {
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
		} else {
			ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
		}

		// Unchecks the row that is checked now before checking idFragment, so only one row is
		// shown as current.
		if (mDrawerList.getSelectedItemPosition() >= 0) {
			mDrawerList.setItemChecked(mDrawerList.getCheckedItemPosition(), false);
		}

		mDrawerList.setItemChecked(idFragment, true);
		ft.replace(R.id.content_frame, fragment);
		ft.commit();
	}

	public void openFragmentFiles(Bundle bundle, boolean back) {
		// Back navigation (back true) uses the reverse animation; either way drawer row 5 is
		// checked.
		openFragment(ListFilesFragment.newInstance(this, this, bundle), !back, 5);
	}

	public void openFragmentDiscussionComments(Bundle bundle) {
		// Closes an open search before leaving, so it is not left open when the user returns.
		if (isSearchMode()) {
			searchView.closeSearch();
		}

		// Comments open as a separate activity with the caller's bundle, not in the content frame.
		Intent myIntent = new Intent(this, ListDiscussionCommentsActivity.class);
		myIntent.putExtras(bundle);
		startActivity(myIntent);
	}
	


	public void openFragmentFolders() {
		openFragment(ListFoldersFragment.newInstance(this, this, this, null), false, 5);
	}

	/**
	 * Back key: closes the drawer and search if open, then picks a target by the current screen.
	 * Files handle back themselves, comments and to-dos return to their lists, and other screens
	 * return to the dashboard; the dashboard itself, or no screen, closes the activity. Unhandled
	 * cases go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if ( mDrawerLayout.isDrawerOpen(mDrawerList) ) {
				mDrawerLayout.closeDrawer(mDrawerList);
			}

			if ( searchView!=null && searchView.isSearchOpen() ) {
				searchView.closeSearch();
			}

			if ( getSupportFragmentManager().findFragmentById(R.id.content_frame) == null ) {
				finish();
			} else if ( getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass().equals(ListFilesFragment.class) ) {
				ListFilesFragment lpf = (ListFilesFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
				lpf.backButton();
				handled = true;
			}else if (getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass().equals(ListDiscussionCommentsActivity.class)
					&& getSupportFragmentManager().findFragmentById(R.id.content_frame).getArguments()!=null
					&&getSupportFragmentManager().findFragmentById(R.id.content_frame).getArguments().getBoolean("fromProgress")) {
				openFragment(ListProgressFragment.newinstance(this, null), false, 3);
				setActionBarDrawerToogle();
				handled = true;
			}else if (getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass().equals(ListDiscussionCommentsActivity.class)) {
				openFragment(ListDiscussionsFragment.newinstance(this, this, this, null), false, 7);
				setActionBarDrawerToogle();
				handled = true;
			} else if ( fromStartProject ) {
				setResult(Activity.RESULT_OK, new Intent());
				finish();
				Intent myIntent = new Intent( getApplicationContext(), MainDashBoardActivity.class );
				startActivity(myIntent);
				handled = true;
			} else if ( getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass().equals(TodoFragment.class) ) {
				openFragment(ActivityFragment.newInstance(this, this, this, this, null), false, 4);
				setActionBarDrawerToogle();
				handled = true;
			}else if (getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass().equals(ListDiscussionCommentsActivity.class)) {
				openFragment(ListDiscussionsFragment.newinstance(this, this, this, null), false, 7);
				setActionBarDrawerToogle();
				handled = true;
			} else if (!getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass().equals(ProjectDashboardFragment.class)) {
				openFragment(ProjectDashboardFragment.newInstance(this, this, this, this, null), false, 2);
				handled = true;
			} else {
				finish();
			}
		}

		if (!handled) {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Needs mMenuAdapter, so it must only be called after setUpDrawer has run.
	 */
	public void changeFinishDate(String constDate) {
		mMenuAdapter.changeFinishDate(constDate);
	}

}
