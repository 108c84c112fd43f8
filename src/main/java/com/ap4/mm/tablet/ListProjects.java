/*
 * Shows the tablet project list in a RecyclerView, filtered either by a chosen category or by
 * search text, and hands a tapped project to the host activity. initializeProjects calls
 * loadProjects, whose server reply is parsed with Gson, stripped of archived projects and stored
 * in projects and categories; fillGUI then builds the list and the options menu is invalidated so
 * onCreateOptionsMenu can add the category submenu. fillGUI rebuilds the adapter from the shared
 * fields projects, inSearch, textSearch and categoryIdFilter, and the menu and search listeners
 * change those fields and then call it again. The host must implement OnArticleSelectedListener,
 * which onAttach checks.
 */
package com.ap4.mm.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ap4.mm.AP4Mobile;
import com.ap4.mm.AdapterProjectsList;
import com.ap4.mm.LoadingDialog;
import com.ap4.mm.R;
import com.ap4.mm.model.Project;
import com.ap4.mm.model.ProjectCategory;
import com.ap4.mm.model.ProjectsCategories;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Fragment for Projects list view for tablet rendering.
 * 
 */
public class ListProjects extends Fragment {

	/**
	 * Current query text; only read while inSearch is true.
	 */
	private String textSearch;
	private boolean inSearch;
	/**
	 * Id of the chosen category, or null for no category filter; each load and each search
	 * expansion reset it to null.
	 */
	private String categoryIdFilter;
	/**
	 * Full list from the last load, with archived projects removed; fillGUI filters it but never
	 * changes it, and needs it non-null.
	 */
	private ArrayList<Project> projects;
	/**
	 * Categories from the last load; a submenu item's order is its index here, which is how
	 * onOptionsItemSelected finds the chosen one.
	 */
	private ArrayList<ProjectCategory> categories;
	private LoadingDialog dialog;
	/**
	 * Replaced on every fillGUI call; click positions index into its filtered list, not into
	 * projects.
	 */
	private AdapterProjectsList listAdapter;
	private TextView txtNoData;
	/**
	 * The three menu items are null until onCreateOptionsMenu runs; the hide and show helpers and
	 * the click handler need them set.
	 */
	private MenuItem menuItemCategories;
	private MenuItem menuItemAddProject;
	private MenuItem search;

	/**
	 * Set in onAttach to the host activity.
	 */
	private OnArticleSelectedListener mListener;

	/**
	 * The host gets the text colour of the tapped row's date, not the project itself.
	 */
	public interface OnArticleSelectedListener {
		public void onArticleSelected(int colorDate);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.listview_projects, container,
				false);
		// Kept for fillGUI, which shows it when the loaded list is empty.
		txtNoData = (TextView) layout.findViewById(R.id.no_data_list);
		return layout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without setHasOptionsMenu, onCreateOptionsMenu is never called and no search or category
		// menu appears.
		setHasOptionsMenu(true);
		// A retained instance keeps projects, categories and the filter fields across a
		// configuration change.
		setRetainInstance(true);
		AP4Mobile.tracker.send((new HitBuilders.EventBuilder())
				.setCategory("Project")
				.setAction("List").build());
	}

	/**
	 * Shows the loading dialog while the first load runs.
	 */
	public void initializeProjects() {
		loadProjects("initial");
	}

	/**
	 * Initialize a custom Object which knows how to render the projects list
	 * from the projects array.
	 */
	private void fillGUI() {
		// Rebuilt from scratch on each call, so rows from an earlier filter never remain.
		ArrayList<Project> projectsMap = new ArrayList<Project>();
		// With no projects at all, the empty message shows and the search hint panel is left as it
		// was.
		if (projects.size() > 0) {
			txtNoData.setVisibility(View.GONE);
			removeHintSearchlayout();
			for (int i = 0; i < projects.size(); i++) {
				Project project = projects.get(i);
				// if in search mode
				if (inSearch) {
					if (!textSearch.equals("")) {
						// add if search text is contained in the name
						String name = project.getName().toLowerCase();
						// A case-insensitive substring match: the query "tow" matches a project
						// named "Main Tower".
						if (name.contains(textSearch.toLowerCase())) {
							projectsMap.add(project);
						}
					}
				} else {
					if (categoryIdFilter != null) {
						if (project.getCategoryId().equals(categoryIdFilter)) {
							projectsMap.add(project);
						}
					} else {
						projectsMap.add(project);
					}
				}
			}
		} else {
			txtNoData.setText(getString(R.string.project_empty));
			txtNoData.setVisibility(View.VISIBLE);
		}
		// In search mode with no rows, an empty query shows the prompt; otherwise a not-found
		// message names the query.
		if (inSearch && projectsMap.size() == 0) {
			if (textSearch.equals("")) {
				setHintSearchlayout();
			} else {
				setTextSearchNotFound(getResources().getString(R.string.no_results_projects, textSearch));
			}
		}
		listAdapter = new AdapterProjectsList(getActivity(), projectsMap);
		// A row's tag holds its position in the adapter's list.
		listAdapter.setOnItemClickListener(new AdapterProjectsList.OnItemClickListener() {
			@Override
			public void onItemClick(View view) {
				// The list and id arguments are not used by onListItemClick, so null and 0 are
				// passed.
				onListItemClick(null, view, (Integer) view.getTag(), 0);
			}
		});
		// The RecyclerView is looked up in the activity under android.R.id.list rather than in
		// this fragment's own layout.
		RecyclerView r = (RecyclerView) getActivity().findViewById(
				android.R.id.list);
		r.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * From the instance of the activity check if it implements the interface
	 * OnArticleSelectedListener
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {

			// A host without the interface fails here at attach time rather than later on the
			// first tap.
			mListener = (OnArticleSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnArticleSelectedListener");
		}
	}

	/**
	 * Catch item click from the list
	 */
	public void onListItemClick(ListView l, final View v, int position, long id) {
		try {
			// The project is fetched before the search collapses, because collapsing runs the
			// collapse listener, whose fillGUI call replaces listAdapter.
			Project project = listAdapter.getItem(position);
			if (search.isActionViewExpanded()) {
				search.collapseActionView();
			}
			// A blocked project does not open; a dialog shows the company owner's name and email
			// instead.
			if (project.isBlocked()) {
				new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
						R.style.Theme_IAPTheme))
						.setTitle(getString(R.string.project_blocked_title))
						.setMessage(
								getString(R.string.project_blocked_subtitle,
										AP4Mobile.getInstance().getUserInfo()
												.getCompanyOwnerName(),
										AP4Mobile.getInstance().getUserInfo()
												.getCompanyOwnerEmail()))
						.setCancelable(false)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
							}
						})
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).show();
			} else {
				TextView compDate = (TextView) v
						.findViewById(R.id.compDate);
				// The project is made the current one before the listener runs, so the host can
				// rely on it.
				AP4Mobile.getInstance().setProjectInfo(project);
				int colorDate = compDate.getTextColors().getDefaultColor();
				mListener.onArticleSelected(colorDate);
			}
		} catch (NullPointerException npe) {
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.options_projects, menu);
		menuItemCategories = menu.findItem(R.id.option_category);
		menuItemAddProject = menu.findItem(R.id.option_project);
		// categories stays null until the first load finishes, so the first menu has no category
		// entry until the reply invalidates the menu.
		if (categories != null) {
			if (categories.size() > 0) {
				menuItemCategories.setVisible(true);
				SubMenu subMenu = menuItemCategories.getSubMenu();
				// Clearing first stops a rebuilt menu from repeating the category entries.
				subMenu.clear();
				for (int i = 0; i < categories.size(); i++) {
					String name = categories.get(i).getName();
					// The order is the category's index i, even when empty names are skipped, so
					// getOrder still maps back to the right category.
					if (name.length() > 0 && !name.equals("")) {
						subMenu.add(0, R.id.option_filter_projects_categories,
								i, categories.get(i).getName());
					}
				}
			} else {
				menuItemCategories.setVisible(false);
			}
		} else {
			menuItemCategories.setVisible(false);
		}
		// search must be set before implementSearch, which attaches its expand listener to it.
		search = menu.findItem(R.id.option_search);
		search.setTitle(getString(R.string.search_projects));
        implementSearch(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean wasItemSelected = false;
		if (item.getItemId() == R.id.option_filter_projects_categories) {
			wasItemSelected = true;
			// For example, the third category was added with order 2, so categories.get(2) is
			// chosen.
			int pos = item.getOrder();
			ProjectCategory projectCategory = categories.get(pos);
			((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(projectCategory.getName());
			// enter category filter mode
			categoryIdFilter = projectCategory.getId();
			// Filters again with the current data; nothing is reloaded.
			fillGUI();
		} else {
			wasItemSelected = super.onOptionsItemSelected(item);
		}
		return wasItemSelected;
	}

    public void implementSearch(Menu menu) {

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getActivity()
                .getSystemService(Context.SEARCH_SERVICE);

        final SearchView searchView = (SearchView) menu.findItem(
                R.id.option_search).getActionView();

        if (searchView != null) {

            searchView.setSearchableInfo(searchManager
                    .getSearchableInfo(getActivity().getComponentName()));

            // When not iconified, the query field shows as an open text box rather than only an
            // icon.
            searchView.setIconifiedByDefault(false);

            searchView.setQueryHint(getActivity().getString(
                    R.string.keywords));
        }

        search.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Entering search starts with an empty query, so fillGUI shows the search prompt.
                // Because fillGUI ignores the category filter in search mode, it can run before
                // that filter is cleared.
                inSearch = true;
                textSearch = "";
                // hide empty list message
                txtNoData.setVisibility(View.GONE);
                // reload GUI in search mode
                fillGUI();
                ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);
                categoryIdFilter = null;
                removeMenuOptions();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                try {
                    // Leaving search shows the whole list again, since expanding already cleared
                    // the category filter.
                    inSearch = false;
                    textSearch = "";
                    fillGUI();
                    addMenuOptions();
                } catch(Exception e) {

                }
                return true;
            }
        });

        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each change of text filters again, so results follow every keystroke.
                if (inSearch) {
                    textSearch = newText;
                    fillGUI();
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                if (inSearch) {
                    textSearch = query;
                    fillGUI();
                }
                return true;
            }

        };

        searchView.setOnQueryTextListener(queryTextListener);

    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Collapsing here runs the collapse listener, so the retained fragment is no longer in
		// search mode when its next view is created.
		if (search != null) {
			if (search.isActionViewExpanded()) {
				search.collapseActionView();
			}
		}
		// Dismissed so the loading dialog does not outlive the view it belongs to.
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

    /**
     * Shows the search panel with its prompt and its second hint line.
     */
    public void setHintSearchlayout() {
        View v = getView().findViewById(R.id.searchView);
        v.setVisibility(View.VISIBLE);
        TextView tx1 = (TextView) v.findViewById(R.id.searchHint);
        tx1.setText(R.string.search_for_projects);
        TextView tx2 = (TextView) v.findViewById(R.id.searchHint2);
        tx2.setVisibility(View.VISIBLE);
    }

    public void removeHintSearchlayout() {
        getView().findViewById(R.id.searchView).setVisibility(View.GONE);
    }

    /**
     * Same panel, but with the given message and without the second hint line.
     */
    public void setTextSearchNotFound(String text1) {
        View v = getView().findViewById(R.id.searchView);
        v.setVisibility(View.VISIBLE);
        TextView tx1 = (TextView) v.findViewById(R.id.searchHint);
        tx1.setText(text1);
        TextView tx2 = (TextView) v.findViewById(R.id.searchHint2);
        tx2.setVisibility(View.GONE);
    }

    /**
     * Hidden while searching, so neither the category filter nor a new project can start during a
     * search.
     */
    public void removeMenuOptions() {
        menuItemAddProject.setVisible(false);
        menuItemCategories.setVisible(false);
        search.setVisible(false);
    }

    public void addMenuOptions() {
        menuItemAddProject.setVisible(true);
        menuItemCategories.setVisible(true);
        search.setVisible(true);
    }


	/**
	 * Only the "initial" type shows the loading dialog; any other type loads silently.
	 */
	private void loadProjects(final String type) {
		((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);
		// Each load resets the category filter and the subtitle, so the refreshed list is shown
		// unfiltered.
		categoryIdFilter = null;
		if (type.equals("initial")) {
			// show a dialog if this is an initial load
			dialog = new LoadingDialog(getActivity());
			dialog.show();
		}
		try {
			Project
					.getAllProjects(
							getActivity(),
							null,
							new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									// A reply that comes after the screen has gone finds no activity or view.
									if (getActivity() == null) return;
									Gson gson = new Gson();
									if (response != null) {
										if (!response.toString().equals("")) {
											// The TypeToken lets Gson parse the whole reply as one
											// ProjectsCategories holding both lists.
											Type collectionType = new TypeToken<ProjectsCategories>() {
											}.getType();
											ProjectsCategories projectsCategories = (ProjectsCategories) gson
													.fromJson(
															response.toString(),
															collectionType);

											projects = projectsCategories
													.getProjects();
											categories = projectsCategories
													.getCategories();
											// remove archived projects
											for (int i = projects.size() - 1; i >= 0; i--) {
												Project project = projects
														.get(i);
												// The check ignores case, so "Archived" and
												// "ARCHIVED" are removed as well.
												if (project
														.getStatus()
														.equalsIgnoreCase(
																"archived")) {
													projects.remove(project);
												} else {
													project.setStatus(project
															.getStatus());
												}
												project.setEndDate(project
														.getEndDate());
												project.setStartDate(project
														.getStartDate());
											}
											if (type
													.equals("refresh")) {

											}

											LoadingDialog.dismissDialog(dialog);
											fillGUI();
											if (type
													.equals("refresh")) {

											}
											if (dialog != null) {
												if (dialog.isShowing()) {
													dialog.dismiss();
												}
											}
											// The menu is rebuilt so that the loaded categories
											// appear in the submenu.
											getActivity()
													.invalidateOptionsMenu();
										}
									}
								}
							}, new Response.ErrorListener() {

								@Override
								public void onErrorResponse(VolleyError error) {
									// On failure both lists become empty, so fillGUI shows the
									// empty-list message.
									if (getActivity() == null) return;
									projects = new ArrayList<Project>();
									categories = new ArrayList<ProjectCategory>();
									dialog.dismiss();
									fillGUI();
								}
							});
		} catch (Exception e) {
			// If starting the request throws, the same empty-list fallback is used as for a failed
			// reply.
			projects = new ArrayList<Project>();
			categories = new ArrayList<ProjectCategory>();
			dialog.dismiss();
			fillGUI();
		}
	}

}
