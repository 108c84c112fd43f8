/*
 * Shows a project's to-dos in a RecyclerView backed by AdapterTodosList and turns menu,
 * navigation, swipe, drag and dialog actions into adapter calls or server requests. Each load goes
 * through loadInfo with one of four filter positions. categoryFilter keeps the matching
 * options-menu item id, so onRefresh and the filter submenu can return to the current choice.
 * Screens opened for a result use the request-code fields, and onActivityResult sends each result
 * back into the adapter. The options menu must be created before loadInfo is given any
 * non-category filter or before the search view opens, because those paths read the stored menu.
 */
package com.ap4.mm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ap4.mm.model.Collaborator;
import com.ap4.mm.model.CollaboratorProject;
import com.ap4.mm.model.ToDo;
import com.ap4.mm.tablet.ProjectDashBoard;
import com.ap4.mm.utils.CustomSwipeRefreshLayout;
import com.ap4.mm.utils.DateDialogFragment;
import com.ap4.mm.utils.DragSortRecycler;
import com.ap4.mm.utils.ProjectSearchInterface;
import com.ap4.mm.utils.ProjectToolbarInterface;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays list of all To-Do's of a project and allows to create, update and delete To-Do's
 */
public class ListTodosFragment extends Fragment
		implements SwipeRefreshLayout.OnRefreshListener, ActionBar.OnNavigationListener {

	/**
	 * Filter positions taken by loadInfo. onNavigationItemSelected passes a navigation position to
	 * loadInfo unchanged, so position 0 loads by category, 1 by date, 2 the user's own to-dos and
	 * 3 the completed ones.
	 */
	public static final int 	FILTER_BY_CATEGORY = 0;
	public static final int 	FILTER_BY_DATE = 1;;
	public static final int 	FILTER_BY_MYTODOS = 2;
	public static final int 	FILTER_BY_COMPLETEDTODOS = 3;

	// request codes
	public static int 			COMMENTS_ACTIVITY = 1;
	/**
	 * These codes and COMMENTS_ACTIVITY are passed to startActivityForResult and compared one by
	 * one in onActivityResult. They are non-final statics, so each must keep a value different
	 * from the others for results to reach the right branch.
	 */
	public static int 			SHARE_ACTIVITY = 100;
	public static int 			FILTER_USER_ACTIVITY = 200;
	public static int 			TODO_DETAILS_ACTIVITY = 300;
	public static int 			NEW_TODO_ACTIVITY = 400;

	/**
	 * Set in onAttach and used for dialogs, inflaters, intents and menu invalidation. It is null
	 * until the fragment is attached.
	 */
	private FragmentActivity 	context;

	private MenuInflater 		inflater;
	/**
	 * Created in onCreateView only while null and cleared in onDestroy. Because newInstance hands
	 * out one shared fragment, a view rebuilt without a destroy reuses this adapter and its loaded
	 * list.
	 */
	private AdapterTodosList 	listAdapter;
	
	/**
	 * Starts as FILTER_BY_CATEGORY, but onActivityCreated and onOptionsItemSelected store menu
	 * item ids here (R.id.category, R.id.date_todos, R.id.myTodos, R.id.completed). onRefresh and
	 * the option_category_todos case read it as such an id.
	 */
	public int 					categoryFilter = FILTER_BY_CATEGORY;
	/**
	 * The one fragment object that newInstance creates and then returns on every later call.
	 */
	public static ListTodosFragment instance;
	/**
	 * Saved by onCreateOptionsMenu. loadInfo for the date, my and completed filters,
	 * hideMenuOptions and showOptionsMenu all call findItem on it.
	 */
	private Menu 				menu;
	public SubMenu 				subMenuFilter = null;
	/**
	 * Both interfaces are supplied through newInstance. The toolbar interface is used in
	 * onActivityCreated. The search interface is used by initSearchView, which runs from
	 * onCreateView, so it must be set before the first view is created.
	 */
	private ProjectToolbarInterface projectToolbarInterface;
	
	private ProjectSearchInterface projectSearchInterface;
	
	// atualiza a lista de to-do's 
	private SwipeRefreshLayout 	swipeRefresh;
	
	// RecyclerView for gesture-drag
	public RecyclerView m_RecyclerView;
    private ItemTouchHelper m_ItemTouchHelper;
	
	/**
	 * Reuses the static instance when it exists, so every call replaces both interfaces on the
	 * same fragment. The arguments are replaced only when args is non-null, and args must be a
	 * Bundle for the cast to succeed.
	 */
	public static ListTodosFragment  newInstance(ProjectToolbarInterface projectToolbarInterface, ProjectSearchInterface projectSearchInterface, Object args) {
		if (instance == null)
			instance = new ListTodosFragment();
		instance.projectToolbarInterface = projectToolbarInterface;
		instance.projectSearchInterface = projectSearchInterface;
		if (args != null)
			instance.setArguments((Bundle) args);
		
		return instance;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Takes the host from getActivity rather than the parameter; once attached, both refer to
		// the same activity.
		context = getActivity();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// menu
		setHasOptionsMenu(true);

		// The fragment is not kept across configuration changes, so the host creates it again and
		// it runs onCreate again.
		setRetainInstance(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.activity_list, container, false);
		
		// The adapter and the search listeners are set up together once per adapter. The listeners
		// read swipeRefresh and getView() only when a search event fires, so those values are not
		// needed yet.
		if (listAdapter == null) {
			listAdapter = new AdapterTodosList(context, this);
			initSearchView();
		}
		
		// The list keeps the android.R.id.list id because onActivityCreated looks it up in the
		// activity to register the context menu.
		m_RecyclerView = (RecyclerView)	view.findViewById(android.R.id.list);
        m_RecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        m_RecyclerView.setAdapter(listAdapter);
        
        DragSortRecycler dragSortRecycler = new DragSortRecycler();
        // DragSortRecycler is added as the decoration, the touch listener and the scroll listener,
        // because drag drawing, touch handling and auto-scroll each use one of those hooks. For a
        // drag from 5 to 2, row 5 is removed and then inserted at 2, so old rows 2 to 4 shift to 3
        // to 5. Only the destination index is passed to updateTodoOnDrop.
        dragSortRecycler.setOnItemMovedListener(new DragSortRecycler.OnItemMovedListener() {
        	@Override
            public void onItemMoved(int from, int to) {
        		// The row is moved to where it was dropped; the adapter then reads its new group there.
        		listAdapter.getList().add(to, listAdapter.getList().remove(from));
        		listAdapter.updateTodoOnDrop(to);
            }
        });
        m_RecyclerView.addItemDecoration(dragSortRecycler);
        m_RecyclerView.addOnItemTouchListener(dragSortRecycler);
        m_RecyclerView.setOnScrollListener(dragSortRecycler.getScrollListener());
		
		// layout_menu is the activity's row action bar, not part of this fragment's view. Its
		// comment and more buttons act on whichever to-do id the adapter currently holds as
		// selected.
		View viewMenu = getActivity().findViewById(R.id.layout_menu);
		viewMenu.findViewById(R.id.btn_comments).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openComments(listAdapter.getSelectedToDoId());
			}
		});
		viewMenu.findViewById(R.id.btn_more).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openDetails(listAdapter.getSelectedToDoId());
			}
		});
		ImageButton button = (ImageButton) viewMenu.findViewById(R.id.reminder);
		
		// Redraws the list in the new RecyclerView when an adapter kept from an earlier view
		// already holds data.
		listAdapter.notifyDataSetChanged();
		
		// Localiza e configura SwipeRefreshLayout
		swipeRefresh = (CustomSwipeRefreshLayout) view.findViewById(R.id.Todo_Swipe);		
		// A pull-to-refresh calls onRefresh, which reloads the current filter. The same layout is
		// passed into each adapter load.
		swipeRefresh.setOnRefreshListener(this);		

		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Titulo do menu
		@SuppressWarnings("unused")
		String[] TITLE = {
				getString(R.string.category_todos),
				getString(R.string.all_todos),
				getString(R.string.my_todos),
				getString(R.string.completed_todos)
		};
		(projectToolbarInterface).initToolbar();
		// initToolbar is called before setTitle so the title goes onto the prepared toolbar.
		projectToolbarInterface.setTitle(getString(R.string.todo));
		
		// Every new activity resets the choice to category, dropping any filter picked before.
		categoryFilter = R.id.category;
		// The category branch is the only one in loadInfo that does not read menu, so it works
		// here even if onCreateOptionsMenu has not stored the menu yet.
		loadInfo(FILTER_BY_CATEGORY);

		// REGISTRA O MENU
		registerForContextMenu(getActivity().findViewById(android.R.id.list));
	}

	/**
	 * Constroi a lista de opções quando o menu de contexto é exibido e chamado 
	 * @param menu menu de contexto a ser populado com as opções
	 * @param v view que apresentou o menu de contexto menu
	 * @param menuInfo informação extra opcional que está relatado com o elemento selecionado
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The menu is cleared before inflating, so its only entries are those from
		// options_activity_todos, under the options title.
		super.onCreateContextMenu(menu, v, menuInfo);

		// limpar e cloocar o titulo no menu
		menu.clear();
		menu.setHeaderTitle(context.getString(R.string.options));

		// infla o menu contexto a partir do resource xml
		context.getMenuInflater().inflate(R.menu.options_activity_todos, menu);
	}

	/**
	 * Método chamado quando item do menu é selecionado
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// This is the selected activity (group) id, not a to-do id. It is copied into a final
		// local because the selection is reset at the end of this method, before any network
		// callback runs.
		final String activityId = listAdapter.getSelectedActivityId();
		// ao clicar e aparecer o menu de contexto
		
		if (item.getItemId() == R.id.option_delete) { // quando a opçcao Delete for selecionada
			// The row is removed from the adapter only when the server answers with success. Error
			// responses are ignored.
			com.ap4.mm.model.Activity.deleteActivity(AP4Mobile.getInstance().getApplicationContext(), activityId, null, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					listAdapter.removeActivity(activityId);
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {}
			});
		}
		else if (item.getItemId() == R.id.option_rename) { // quando a opcao Rename for selecionada
			LayoutInflater li = context.getLayoutInflater();

			View layout = li.inflate(R.layout.add_folder, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			final EditText txtActivityName = (EditText) layout.findViewById(R.id.editText1);

			builder.setTitle(context.getString(R.string.rename))
			.setView(layout).setIcon(R.drawable.edit)
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					String newActivityName = txtActivityName.getText().toString();
					// An empty name sends no request, and the dialog simply closes.
					if (!newActivityName.equals("")) {
						JSONObject json = new JSONObject();
						try {
							json.put("name", newActivityName);
							com.ap4.mm.model.Activity.updateActivity(AP4Mobile.getInstance().getApplicationContext(), activityId, json, new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									// The local description changes only after the server accepts
									// the new name.
									listAdapter.getActivityById(activityId).setDescription(newActivityName);
									listAdapter.notifyDataSetChanged();
								}
							},
							new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									// When there is no network response, such as a timeout, the
									// status code passed is 0.
									AP4Mobile.getInstance().showMessageError(context, error.networkResponse != null ? error.networkResponse.statusCode : 0);
								}
							});
						} 
						catch (JSONException e) {}
					}
				}
			})
			.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			})
			.show();
		}
		
		// Runs for every item, whether handled or not, so each context-menu choice clears the
		// activity selection.
		listAdapter.setSelectedActivityId("");
			
		// Returning true marks every context item as consumed here.
		return true;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		// Stored for the later visibility changes made by loadInfo, hideMenuOptions and
		// showOptionsMenu.
		this.menu = menu;
		this.inflater = inflater;

		// Carrega o resource do menu de opçcoes
		inflater.inflate(R.menu.options_activities, menu);

		try {
				// On ProjectDashBoard with a fragment in frag_right, both the user filter and
				// share options are hidden. Otherwise share is shown, and the user filter appears
				// only for adapter filters 10 and 20. An expanded search hides both options on the
				// dashboard.
				if (context instanceof ProjectDashBoard) {
					if (context.getSupportFragmentManager().findFragmentById(R.id.frag_right) != null) {
						menu.findItem(R.id.option_filter_users_todos).setVisible(false);
						menu.findItem(R.id.option_share_todos).setVisible(false);
					}
					else {
						// Keeps both options hidden while a search is open, matching what
						// hideMenuOptions set when the search began.
						if (menu.findItem(R.id.menu_search).isActionViewExpanded()) {
							menu.findItem(R.id.option_filter_users_todos).setVisible(false);
							menu.findItem(R.id.option_share_todos).setVisible(false);
						}
						else {
							// filtering by user is only offered for adapter filters 10 and 20
							if (listAdapter.getFilter() == 10 || listAdapter.getFilter() == 20) {
								menu.findItem(R.id.option_filter_users_todos).setVisible(true);
							}
							else {
								menu.findItem(R.id.option_filter_users_todos).setVisible(false);
							}
							
							menu.findItem(R.id.option_share_todos).setVisible(true);
						}
					}
				}
				else {
					if (listAdapter.getFilter() == 10 || listAdapter.getFilter() == 20) {
						menu.findItem(R.id.option_filter_users_todos).setVisible(true);
					}
					else {
						menu.findItem(R.id.option_filter_users_todos).setVisible(false);
					}
					menu.findItem(R.id.option_share_todos).setVisible(true);
				}
		}
		catch (Exception e) {
			// Any failure in this block shows a short toast instead of stopping menu creation.
			// That includes a NullPointerException when findItem returns null.
			Toast.makeText(getContext(), "Erro no menu", Toast.LENGTH_SHORT).show();
		}
	}
		
	/**
	 * Realiza uma acao baseado na opcao do menu que foi selecionada
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Cases that end with break fall through to the superclass handler. The user filter and
		// share cases return true directly.
		boolean value = true;
		switch (item.getItemId()) {
			// Opening the filter submenu checks the item whose id is stored in categoryFilter,
			// which is why that field holds menu ids.
			case R.id.option_category_todos:
				menu.findItem(categoryFilter).setChecked(true);
				break;

			case R.id.category:
				// Each filter case stores its menu id first, so a later refresh repeats it.
				// loadInfo then loads the data and checks the item for every filter except
				// category.
				categoryFilter = R.id.category;
				loadInfo(FILTER_BY_CATEGORY);
				break;

			case R.id.date_todos:
				categoryFilter = R.id.date_todos;
				loadInfo(FILTER_BY_DATE);
				break;

			case R.id.myTodos:
				categoryFilter = R.id.myTodos;
				loadInfo(FILTER_BY_MYTODOS);
				break;

			case R.id.completed:
				categoryFilter = R.id.completed;
				loadInfo(FILTER_BY_COMPLETEDTODOS);
				break;

			case R.id.option_filter_users_todos:
				listAdapter.loadTodos();
				ToDo.getCollaboratorsWithOpenToDos(context, null, new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
						// Gson turns the JSON array into Collaborator objects. They are copied
						// into an ArrayList so they can be passed as a Serializable extra. The
						// chosen users come back through onActivityResult under
						// FILTER_USER_ACTIVITY.
						Gson gson = new Gson();
						
						Type collectionType = new TypeToken<Collection<Collaborator>>(){}.getType();
						Collection<Collaborator> collectionCollaborator = gson.fromJson(response.toString(),collectionType);

						ArrayList<Collaborator> collaborators = new ArrayList<Collaborator>();
						collaborators.clear();
						
						Iterator<Collaborator> i = collectionCollaborator.iterator();
			        	while (i.hasNext()) {
			        		collaborators.add(i.next());
			        	}
						
						Intent myIntent = new Intent(context, UserFilterTodosActivity.class);
						myIntent.putExtra("collaborators", collaborators);
						startActivityForResult(myIntent, FILTER_USER_ACTIVITY);
					}
				},
				new Response.ErrorListener() {
		             @Override
		             public void onErrorResponse(VolleyError error) {
						 // Errors without a network response show no message.
						 if (error.networkResponse != null) {
							 AP4Mobile.getInstance().showMessageError(context, error.networkResponse.statusCode);
						 }
		             }
		         });
				return value;
			case R.id.option_share_todos:
				listAdapter.sendTodos();
				return value;
			default:
				break;
		}
		value = super.onOptionsItemSelected(item);
		return value;
	}
	
	/*
	 * Search
	 */
	public void initSearchView() {
		projectSearchInterface.initSearchView(new MaterialSearchView.SearchViewListener() {

			@Override
			public void onSearchViewShown() {
				swipeRefresh.setEnabled(false);
				listAdapter.setSelectedToDoId("");
				listAdapter.showLayoutMenu(false);
				
				listAdapter.setListBeforeSearch((ArrayList) listAdapter.getList().clone());
				listAdapter.getList().clear();
				listAdapter.setList(listAdapter.getList());
				
				hideMenuOptions();
				
				getView().findViewById(R.id.searchView).setVisibility(View.VISIBLE);
				((TextView) getView().findViewById(R.id.searchHint)).setText(R.string.search_for_tasks);
				
				TextView tx2 = (TextView) getView().findViewById(R.id.searchHint2);
				tx2.setVisibility(View.VISIBLE);
				
				listAdapter.notifyDataSetChanged();
			}

			@Override
			public void onSearchViewClosed() {
				swipeRefresh.setEnabled(true);
				
				getView().findViewById(R.id.searchView).setVisibility(View.GONE);

				listAdapter.getList().clear();
				listAdapter.setList((ArrayList) listAdapter.getListBeforeSearch().clone());
				
				showOptionsMenu();
				
				// Hiding the row bar and clearing the selection on close stops a later action from
				// using a row picked among the search results.
				getActivity().findViewById(R.id.layout_menu).setVisibility(View.GONE);
				
				listAdapter.setSelectedToDoId("");
				listAdapter.showLayoutMenu(false);
				
				listAdapter.notifyDataSetChanged();
			}
			
		}, 
		new MaterialSearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				// A submitted query and each text change both run the same adapter search, so the
				// results follow every keystroke.
				listAdapter.search(query);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				listAdapter.search(newText);
				return true;
			}	
		
		});
	}

	/**
	 * Atualizar to-do na lista
	 * @param todo
	 */
	public void updateTodoInAdapter(ToDo todo) {
		// A null to-do, for example a details result without the extra, leaves the adapter
		// unchanged.
		if (todo != null) {
			listAdapter.setTodo(todo);
		}
	}
	
	/**
	 * Add to-do na lista 
	 * @param todo
	 */
	public void addTodoInAdapter(ToDo todo, com.ap4.mm.model.Activity activity) {
		// A parent id equal to the zero-GUID literal takes the top-level branch, which also needs
		// a non-null activity. Any other parent id makes the to-do a sub-to-do. A top-level to-do
		// that arrives without an activity is not inserted.
		if (todo != null && todo.getParentId().equals("00000000-0000-0000-0000-000000000000") && activity != null) {
			listAdapter.insertToDoInActivity(todo, activity);
		}
		else if (todo != null && !todo.getParentId().equals("00000000-0000-0000-0000-000000000000")) {
			listAdapter.insertSubTodoInTodo(todo);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Atualiza numero de comentario caso tenha alterado
		if (requestCode == COMMENTS_ACTIVITY) { 
			if (resultCode == Activity.RESULT_OK) {
				// numComm arrives as a string and is added as a change to the stored count: a
				// count of 3 and "2" gives 5. A non-numeric value throws NumberFormatException.
				// The text view then shows the count of the currently selected to-do.
				listAdapter.getTodoById(data.getStringExtra("objectID")).setNumComments(listAdapter.getTodoById(data.getStringExtra("objectID")).getNumComments() + Integer.parseInt(data.getStringExtra("numComm")));
				listAdapter.notifyDataSetChanged();
				
				TextView num_comm = (TextView) (TextView) context.getWindow().findViewById(R.id.txt_num_comments);
				num_comm.setText(""+listAdapter.getTodoById(listAdapter.getSelectedToDoId()).getNumComments());
			}
		}
		else if (requestCode == FILTER_USER_ACTIVITY) { // quando vem da tela de filtrar usuário
			if (resultCode == Activity.RESULT_OK) {
				// A null list leaves the current user filter unchanged.
				ArrayList<Collaborator> collaborators = (ArrayList<Collaborator>) data.getSerializableExtra("collaborators");
				if (collaborators != null)
					listAdapter.filterByUsers(collaborators);
			}
		}
		else if (requestCode == TODO_DETAILS_ACTIVITY) { // quando vem da tela de detalhes de to-do
			if (resultCode == Activity.RESULT_OK) {
				ToDo todo = (ToDo) data.getSerializableExtra("todo");
				updateTodoInAdapter(todo);
			}
		}
		else if (requestCode == NEW_TODO_ACTIVITY) { // quando vem da tela de criar to-do
			if (resultCode == Activity.RESULT_OK) {
				ToDo todo = (ToDo) data.getSerializableExtra("todo");
				com.ap4.mm.model.Activity activity = (com.ap4.mm.model.Activity) data.getSerializableExtra("activity");
				addTodoInAdapter(todo, activity);
			}
		}
		else if (requestCode == SHARE_ACTIVITY) { // response from lista de compartilhamento
			if (resultCode == Activity.RESULT_OK) {	

				// The ids of both lists go into one request body, under usersShare and
				// usersUnshare. Selected ids 7 and 9 with none unselected give usersShare [7,9]
				// and usersUnshare [].
				final ArrayList<CollaboratorProject> collaboratorsSelected = (ArrayList<CollaboratorProject>) data.getSerializableExtra("selectedCollaborators");
				final ArrayList<CollaboratorProject> collaboratorsUnselected = (ArrayList<CollaboratorProject>) data.getSerializableExtra("unselectedCollaborators");

				JSONArray tmp_selected = new JSONArray();
				JSONArray tmp_unselected = new JSONArray();
				JSONObject json = new JSONObject();
				for (int i = 0; i < collaboratorsSelected.size(); i++) {
					tmp_selected.put(collaboratorsSelected.get(i).getId());
				}
				for (int i = 0; i < collaboratorsUnselected.size(); i++) {
					tmp_unselected.put(collaboratorsUnselected.get(i).getId());
				}
				try {
					json.put("usersShare", tmp_selected);
					json.put("usersUnshare", tmp_unselected);
				} 
				catch (JSONException e) {}

				// Sharing targets the adapter's selected to-do at the moment the result arrives,
				// so the selection must still point at the to-do whose share list was opened.
				ToDo.shareToDoWithCollaborators(context, listAdapter.getSelectedToDoId(), json, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// Builds the toast text. Selected A and B with unselected C give the
						// shared_with label, a newline, "A, B", a newline, the unshared_with
						// label, a newline and "C". With both lists empty, no toast is shown.
						String shared = "";
						if (collaboratorsSelected.size()>0){
							shared += context.getString(R.string.shared_with) + "\n";
							for (int i = 0; i < collaboratorsSelected.size(); i++) {
								if (collaboratorsSelected.size()-1 == i) {
									shared += collaboratorsSelected.get(i).getName();
								}
								else {
									shared += collaboratorsSelected.get(i).getName() + ", ";
								}
							}
						}

						if (collaboratorsUnselected.size()>0){					
							if(collaboratorsSelected.size()>0) {
								shared += "\n" + context.getString(R.string.unshared_with) + "\n";
							}
							else {
								shared += context.getString(R.string.unshared_with) + "\n";
							}

							for (int i = 0; i < collaboratorsUnselected.size(); i++) {
								if (collaboratorsUnselected.size()-1 == i) {
									shared += collaboratorsUnselected.get(i).getName();
								}
								else {
									shared += collaboratorsUnselected.get(i).getName() + ", ";
								}
							}
						}

						if (collaboratorsSelected.size()>0 || collaboratorsUnselected.size()>0){
							Toast.makeText(context, shared, Toast.LENGTH_LONG).show();
						}

					}
				},
				new Response.ErrorListener() {
		             @Override
		             public void onErrorResponse(VolleyError error) { 
		            	
		             }
		         });
			}
		}
	}	

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the adapter makes the next onCreateView build a new one and register the search
		// listeners again.
		listAdapter = null;
		// Hides the activity's row bar so it does not stay visible after this fragment is gone.
		getActivity().findViewById(R.id.layout_menu).setVisibility(View.GONE);
	}
	
	/**
	 * Load information according the category selected
	 * 
	 * @param position	Selected position
	 */	
	public void loadInfo(int position) {
		// Long-press is enabled for the category and date views and disabled for the my and
		// completed views. An unknown position loads nothing but still invalidates the menu.
		switch(position) {
			case FILTER_BY_CATEGORY:
				m_RecyclerView.setLongClickable(true);
				listAdapter.loadTodosByActivity(swipeRefresh);
				break;
			case FILTER_BY_DATE:
				m_RecyclerView.setLongClickable(true);
				menu.findItem(R.id.date_todos).setChecked(true);
				listAdapter.loadTodosByDate(swipeRefresh);
				break;
			case FILTER_BY_MYTODOS:
				m_RecyclerView.setLongClickable(false);
				menu.findItem(R.id.myTodos).setChecked(true);
				listAdapter.loadMyTodos(swipeRefresh);
				break;
			case FILTER_BY_COMPLETEDTODOS:
				m_RecyclerView.setLongClickable(false);
				menu.findItem(R.id.completed).setChecked(true);
				listAdapter.loadTodosCompleted(swipeRefresh);
				break;
		}
		//Atualiza o options_menu do APP
		context.invalidateOptionsMenu();
	}

	/*
	 * Navigate to other activities
	 */

	public void openComments(String todoId) {
		Bundle bundle = new Bundle();
		bundle.putString("objectId", todoId);
		bundle.putString("type", "toDo");

		Intent myIntent = new Intent(getActivity(), CommentActivity.class);
		myIntent.putExtras(bundle);
		startActivityForResult(myIntent, COMMENTS_ACTIVITY);
	}

	public void openDetails(String todoId) {
		Bundle bundle= new Bundle();
		bundle.putSerializable("todo", listAdapter.getTodoById(todoId));

		Intent myIntent = new Intent(context, TodoDetailsActivity.class);
		myIntent.putExtras(bundle);

		startActivityForResult(myIntent, TODO_DETAILS_ACTIVITY);
	}

	public void openShare(String todoId) {
		ToDo.getSharedToDoCollaborators(context, todoId, null, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {

				if (response != null && !response.toString().equals("")) {

					try {
						ArrayList<CollaboratorProject> collaborators = new ArrayList<CollaboratorProject>();
						Gson gson = new Gson();

						Type collectionType = new TypeToken<Collection<CollaboratorProject>>(){}.getType();
						Collection<CollaboratorProject> collectionCollaborator = gson.fromJson(response.toString(),collectionType);

						Iterator<CollaboratorProject> i = collectionCollaborator.iterator();
						while (i.hasNext()) {
							collaborators.add(i.next());			
						}

						Intent myIntent = new Intent(context, ShareListActivity.class);
						myIntent.putExtra("title",getString(R.string.share_todo));
						myIntent.putExtra("collaborators", collaborators);
						startActivityForResult(myIntent, SHARE_ACTIVITY);

					}
					catch (Exception e) {}
				}
			}
		},
		new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
				if (error.networkResponse != null) {
					AP4Mobile.getInstance().showMessageError(context, error.networkResponse.statusCode);
				}
            }
        });
	}

	/**
	 * The new to-do returns under NEW_TODO_ACTIVITY and is placed by addTodoInAdapter using the
	 * activity sent back with it.
	 */
	public void addTodo(com.ap4.mm.model.Activity activity) {
		Intent myIntent = new Intent(context, NewTodoActivity.class);
		myIntent.putExtra("activity", activity);
		startActivityForResult(myIntent, NEW_TODO_ACTIVITY);
	}
	
	/**
	 * Sends the parent's activity and id, so a returned to-do that carries this parent id goes to
	 * insertSubTodoInTodo.
	 */
	public void addSubTodo(String todoId) {
		ToDo todo = listAdapter.getTodoById(todoId);

		Intent myIntent = new Intent(context, NewTodoActivity.class);
		myIntent.putExtra("activity", todo.getActivity());
		myIntent.putExtra("parentId", todo.getId());
		startActivityForResult(myIntent, NEW_TODO_ACTIVITY);
	}

	public void deleteTodo(final String todoId) {
		// The row is removed only on a success response. The selection below is cleared at once,
		// without waiting for the server.
		ToDo.deleteTodo(AP4Mobile.getInstance().getApplicationContext(), todoId, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				listAdapter.removeTodo(todoId);
			}
		},
		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {}
		});
		listAdapter.setSelectedToDoId("");
	}

	/**
	 * cal starts at the current time. The date and time pickers each overwrite their own fields of
	 * it. OK schedules an alarm only when neither label still shows the not_defined text, so both
	 * a date and a time must have been picked.
	 */
	public void openReminder(final String todoId) {
		final ToDo todo = listAdapter.getTodoById(todoId);
		final Calendar cal = Calendar.getInstance();
		final View layoutReminder = context.getLayoutInflater().inflate(R.layout.task_reminder, null);
		layoutReminder.findViewById(R.id.btn_setDate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setDateForReminder((TextView) layoutReminder.findViewById(R.id.get_reminder_date), cal);
			}
		});
		layoutReminder.findViewById(R.id.rlDate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setDateForReminder((TextView) layoutReminder.findViewById(R.id.get_reminder_date), cal);
			}
		});
		layoutReminder.findViewById(R.id.btn_setTime).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTimeForReminder((TextView) layoutReminder.findViewById(R.id.get_reminder_time), cal);
			}
		});
		layoutReminder.findViewById(R.id.rlTime).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTimeForReminder((TextView) layoutReminder.findViewById(R.id.get_reminder_time), cal);
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Input_Data_Popus));
		builder.setCancelable(true);
		builder.setTitle(R.string.reminder_title);
		builder.setView(layoutReminder);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				TextView time = (TextView) layoutReminder.findViewById(R.id.get_reminder_time);
				TextView date = (TextView) layoutReminder.findViewById(R.id.get_reminder_date);
				if (!time.getText().toString().trim().equalsIgnoreCase(getString(R.string.not_defined)) && !date.getText().toString().trim().equalsIgnoreCase(getString(R.string.not_defined))) {
					Intent alarmintent = new Intent(context, AlarmReceiver.class);
					alarmintent.putExtra("title", getString(R.string.ap4_notification));
					alarmintent.putExtra("todo", todo);
					// The request code comes from the to-do's id, so each to-do has its own
					// PendingIntent: a new reminder replaces only the same to-do's earlier one.
					PendingIntent sender = PendingIntent.getBroadcast(context, todo.getId().hashCode(), alarmintent, PendingIntent.FLAG_UPDATE_CURRENT | 2);
					Toast.makeText(context, getString(R.string.reminder_set), Toast.LENGTH_SHORT).show();
					AlarmManager am = (AlarmManager) getActivity().getSystemService(Activity.ALARM_SERVICE);
					// RTC_WAKEUP fires at cal's wall-clock time and wakes the device. A time
					// already in the past makes AlarmManager deliver the alarm right away.
					am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
				}
				else {
					Toast.makeText(context, getString(R.string.reminder_not_set), Toast.LENGTH_SHORT).show();
				}
			}
		});

		builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.cancel();
			}
		});

		builder.show();		
	}
	
	/**
	 * Date's deprecated getters give today's day of month, a month counted from 0 (hence +1) and
	 * years since 1900 (hence +1900). These arguments come from today, not from cal.
	 */
	public void setDateForReminder(final TextView v, final Calendar cal) { 
		FragmentTransaction ft = getFragmentManager().beginTransaction();
        DateDialogFragment newFragment = DateDialogFragment.newInstance(getContext(), R.string.set_date, cal);
        newFragment.setDateDialogFragmentListener(new DateDialogFragment.DateDialogFragmentListener() {
            @Override
            public void dateDialogFragmentDateSet(Calendar date) {
            	// Calendar months count from 0. Picking the 7th of March stores MONTH 2 in cal but
            	// shows 7/3 followed by the year.
            	int monthToShow = date.get(Calendar.MONTH) + 1;
                v.setText((date.get(Calendar.DAY_OF_MONTH)) + "/" + (monthToShow) + "/" + date.get(Calendar.YEAR));
                cal.set(Calendar.MONTH, date.get(Calendar.MONTH));
    			cal.set(Calendar.YEAR, date.get(Calendar.YEAR));
    			cal.set(Calendar.DAY_OF_MONTH, date.get(Calendar.DAY_OF_MONTH));
            }
        });	
        
        Bundle args = new Bundle();
        args.putInt("dia", Calendar.getInstance().getTime().getDate());
        args.putInt("mes", Calendar.getInstance().getTime().getMonth() + 1);
        args.putInt("ano", Calendar.getInstance().getTime().getYear() + 1900);
        newFragment.setArguments(args);
        
        newFragment.show(ft, "dialog");
	}

	public void setTimeForReminder(final TextView v, final Calendar cal)  {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
        // The arguments describe the present hour and minute, and the listener copies the picked
        // hour and minute into cal.
        TimePickerDialogFragment newFragment = TimePickerDialogFragment.newInstance(getContext(), R.string.set_date, cal);
        newFragment.setDateDialogFragmentListener(new TimePickerDialogFragment.DateDialogFragmentListener() {
            @Override
            public void dateDialogFragmentDateSet(Calendar date) {
                // Only minutes are padded, so 9 hours 5 minutes shows as 9:05 and 14 hours 30
                // minutes as 14:30.
                if (date.get(Calendar.MINUTE) < 10) {
                	v.setText((date.get(Calendar.HOUR_OF_DAY)) + ":0" + (date.get(Calendar.MINUTE)));
                } else {
                	v.setText((date.get(Calendar.HOUR_OF_DAY)) + ":" + (date.get(Calendar.MINUTE)));
                }
            	cal.set(Calendar.HOUR_OF_DAY, date.get(Calendar.HOUR_OF_DAY));
    			cal.set(Calendar.MINUTE, date.get(Calendar.MINUTE));
    			// Seconds are cleared so the alarm fires at the start of the minute. Milliseconds
    			// are left as they were when cal was created.
    			cal.set(Calendar.SECOND, 0);
            }               
        });	
        
        Bundle args = new Bundle();
        args.putInt("hour", Calendar.getInstance().getTime().getHours());        
        args.putInt("min", Calendar.getInstance().getTime().getMinutes());
        newFragment.setArguments(args);
        
        newFragment.show(ft, "dialog");
	}
	
	/**
	 * Used when the search opens. It needs the stored menu, and it throws if menu is null.
	 */
	public void hideMenuOptions() {
		menu.findItem(R.id.option_filter_users_todos).setVisible(false);
		menu.findItem(R.id.option_share_todos).setVisible(false);
	}

	/**
	 * Applies the same visibility rules as onCreateOptionsMenu, without the search-expanded check,
	 * because it runs as the search closes. Exceptions are ignored.
	 */
	public void showOptionsMenu() {
		try {
			if (context instanceof ProjectDashBoard) {
				if (context.getSupportFragmentManager().findFragmentById(R.id.frag_right) != null) {
					menu.findItem(R.id.option_filter_users_todos).setVisible(false);
					menu.findItem(R.id.option_share_todos).setVisible(false);
				}
				else {
					if (listAdapter.getFilter() == 10 || listAdapter.getFilter() == 20) {
						menu.findItem(R.id.option_filter_users_todos).setVisible(true);
					}
					else {
						menu.findItem(R.id.option_filter_users_todos).setVisible(false);
					}
	
					menu.findItem(R.id.option_share_todos).setVisible(true);
				}
			}
			else {
				if (listAdapter.getFilter() == 10 || listAdapter.getFilter() == 20) {
					menu.findItem(R.id.option_filter_users_todos).setVisible(true);
				}
				else {
					menu.findItem(R.id.option_filter_users_todos).setVisible(false);
				}
	
				menu.findItem(R.id.option_share_todos).setVisible(true);
			}
		}
		catch (Exception e) {
		}
	}

	public SwipeRefreshLayout getSwipeRefresh() {
		return swipeRefresh;
	}

	@Override
	public void onRefresh() {
		// categoryFilter holds the selected menu item id; map it to the load position
		if (categoryFilter == R.id.date_todos) {
			loadInfo(FILTER_BY_DATE);
		} else if (categoryFilter == R.id.myTodos) {
			loadInfo(FILTER_BY_MYTODOS);
		} else if (categoryFilter == R.id.completed) {
			loadInfo(FILTER_BY_COMPLETEDTODOS);
		} else {
			// Covers R.id.category and any other stored value.
			loadInfo(FILTER_BY_CATEGORY);
		}
	}
	
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		((AppCompatActivity) context).getSupportActionBar().setSelectedNavigationItem(itemPosition);
		// categoryFilter is not updated here, so a later pull-to-refresh reloads the last choice
		// made through the options menu, not this navigation position.
		loadInfo(itemPosition);
		return true;
	}
}
