/*
 * Gives the section fragments of a project screen the activity's shared chrome: action bar title
 * and subtitle, a search view, a single fab and a floating action menu, all found in the layout by
 * id. The fields hold what the init methods find, so those methods must run first; most show, hide
 * and close calls do nothing while their field is still null. While search is open, the action bar
 * is hidden and the toolbar stops scrolling away; it gets its flags back on close. Scroll
 * listeners added to a list hide the buttons when it scrolls down and show them when it scrolls
 * up.
 */
package com.ap4.mm;

import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.ap4.mm.utils.CustomMenuFab;
import com.ap4.mm.utils.ProjectFabInterface;
import com.ap4.mm.utils.ProjectSearchInterface;
import com.ap4.mm.utils.ProjectToolbarInterface;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.util.List;

/**
 * A screen that hosts a project's section fragments (ProjectMainActivity on the phone,
 * tablet.ProjectDashBoard): it gives them its action bar titles, the search view and the floating
 * buttons of its layout (search_view, fab_main, fab_menu).
 */
public abstract class ProjectHostActivity extends AppCompatActivity implements ProjectToolbarInterface,
		ProjectSearchInterface, ProjectFabInterface {

	public MaterialSearchView searchView;
	private FloatingActionButton fab;
	private FloatingActionMenu menuFab;
	private FloatingActionButton fab1;
	private FloatingActionButton fab2;
	private FloatingActionButton fab3;
	/** The phone's toolbar, set by its initToolbar; the tablet has none. */
	protected Toolbar toolbar;
	/**
	 * The toolbar's scroll flags to restore when search closes; setScrollFlags(true) writes this
	 * value back.
	 */
	protected int defaultToolbarScrollFlags;

	@Override
	public void initSearchView(final MaterialSearchView.SearchViewListener mlistener1, MaterialSearchView.OnQueryTextListener listener2) {
		searchView = (MaterialSearchView) findViewById(R.id.search_view);
		searchView.setVoiceSearch(false);
		searchView.setHint(getString(R.string.search_hint));

		// Wraps the caller's listener so the action bar and toolbar are switched first and the
		// caller's callback runs after.
		searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {

			@Override
			public void onSearchViewShown() {
				getSupportActionBar().hide();

				searchView.setVisibility(View.VISIBLE);
				// Flags of 0 pin the toolbar, so it cannot scroll out of view while the search
				// view replaces the action bar.
				setScrollFlags(false);
				mlistener1.onSearchViewShown();

			}

			@Override
			public void onSearchViewClosed() {
				searchView.setVisibility(View.GONE);
				getSupportActionBar().show();

				setScrollFlags(true);
				mlistener1.onSearchViewClosed();
			}
		});

		searchView.setOnQueryTextListener(listener2);
	}

	@Override
	public void hideFab() {
		if (fab != null) {
			fab.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void showFab() {
		if (fab != null) {
			fab.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean isVisible() {
		// Only VISIBLE counts as shown, so an INVISIBLE or GONE fab reports false. fab must already
		// be set by initFabButton.
		return fab.getVisibility() == View.VISIBLE;
	}

	@Override
	public FloatingActionButton getFab() {
		return fab;
	}

	@Override
	public void setMenuItemSearch(MenuItem item) {
		// Before initSearchView the item is dropped, not kept for later, so this must be called
		// after it.
		if(searchView!=null) {
			searchView.setMenuItem(item);
		}
	}

	@Override
	public void showHideSearchButton(List<?> m_list, Menu menu, int idSearch) {
		if (m_list.isEmpty()) {
		} else {
		}
	}

	@Override
	public boolean isSearchMode() {
		// False before initSearchView, when there is no search view yet.
		return searchView!=null && searchView.isSearchOpen();
	}

	@Override
	public void setScrollFlags(boolean flags) {
		// A screen with no toolbar of its own (the tablet's) has nothing to pin.
		if (toolbar == null)
			return;
		// The cast needs the toolbar to be a direct child of an AppBarLayout.
		AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
		if (flags) {
			params.setScrollFlags(defaultToolbarScrollFlags);
		} else {
			params.setScrollFlags(0);
		}
	}

	@Override
	public Toolbar getToolbar() {
		return toolbar;
	}

	@Override
	public void setTitle(String title) {
		getSupportActionBar().setTitle(title);
	}

	@Override
	public void setSubTitle(String subtitle) {
		getSupportActionBar().setSubtitle(subtitle);
	}

	@Override
	public void initMenuFabButton_2(String name1, String name2, int icon1, int icon2, View.OnClickListener action1, View.OnClickListener action2) {
		menuFab = (FloatingActionMenu) findViewById(R.id.fab_menu);
		menuFab.setVisibility(View.VISIBLE);

		// While the menu is open, a touch on it closes the menu and consumes the event; while it
		// is closed, false lets the touch go on to other handlers.
		menuFab.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(menuFab.isOpened()) {
					menuFab.close(true);
					return true;
				}else {
					return false;
				}
			}
		});

		// Built on the application context, not the activity, so the buttons take no activity
		// theme.
		fab1 = new CustomMenuFab(getApplicationContext(), name1, icon1, action1);
		fab2 = new CustomMenuFab(getApplicationContext(), name2, icon2, action2);

		// Clearing first means a repeat call replaces the buttons: calling this after
		// initMenuFabButton_3 leaves two buttons, not five.
		menuFab.removeAllMenuButtons();
		menuFab.addMenuButton(fab1);
		menuFab.addMenuButton(fab2);
	}

	@Override
	public void initMenuFabButton_3(String nameFab1, String nameFab2, String nameFab3, int icon1, int icon2, int icon3,
									View.OnClickListener action1, View.OnClickListener action2, View.OnClickListener action3) {

		menuFab = (FloatingActionMenu) findViewById(R.id.fab_menu);
		menuFab.setVisibility(View.VISIBLE);

		menuFab.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(menuFab.isOpened()) {
					menuFab.close(true);
					return true;
				}else {
					return false;
				}
			}
		});

		fab1 = new CustomMenuFab(getApplicationContext(), nameFab1, icon1, action1);
		fab2 = new CustomMenuFab(getApplicationContext(), nameFab2, icon2, action2);
		fab3 = new CustomMenuFab(getApplicationContext(), nameFab3, icon3, action3);

		// Same replacement rule as initMenuFabButton_2, so the menu holds exactly these three.
		menuFab.removeAllMenuButtons();
		menuFab.addMenuButton(fab1);
		menuFab.addMenuButton(fab2);
		menuFab.addMenuButton(fab3);

	}

	@Override
	public void initFabMenuScroll(final RecyclerView list) {
		// A null list gets no listener. A dy of 0, as when a scroll event brings no vertical
		// movement, changes nothing.
		if (list != null) {
			list.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					if (dy > 0) {
						hideMenuFab();
					} else if (dy < 0) {
						showMenuFab();
					}
				}
			});
		}
	}

	@Override
	public void showMenuFab() {
		if (menuFab != null) {
			menuFab.showMenuButton(true);
			menuFab.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void hideMenuFab() {
		if (menuFab != null) {
			menuFab.hideMenuButton(true);
			// INVISIBLE rather than GONE keeps the menu's space in the layout, so nothing around
			// it shifts when it reappears.
			menuFab.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void closeMenuFab() {
		if (menuFab != null && menuFab.isOpened()) {
			menuFab.close(true);
		}
	}

	@Override
	public void removeAllButtonFab() {
		if (menuFab != null) {
			menuFab.removeAllMenuButtons();
		}
	}

	@Override
	public FloatingActionMenu getMenuFab() {
		return menuFab;
	}

	@Override
	public void initFabButton(View.OnClickListener m_listener, int idFab) {
		// Each screen names its own fab view; a later call replaces the stored fab and its click
		// listener.
		fab = (FloatingActionButton) findViewById(idFab);
		fab.setOnClickListener(m_listener);
	}

	@Override
	public void hideFabButtonScroll(final RecyclerView list) {
		if (list != null) {
			list.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					if (dy > 0) {
						// Uses the stored fab at scroll time, so initFabButton must have run
						// before the list first scrolls.
						fab.hide(true);
					} else if (dy < 0) {
						fab.show(true);
					}
				}
			});
		}
	}
}
