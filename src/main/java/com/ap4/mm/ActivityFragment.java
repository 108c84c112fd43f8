package com.ap4.mm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ap4.mm.model.Activity;
import com.ap4.mm.model.Collaborator;
import com.ap4.mm.model.File;
import com.ap4.mm.model.Photo;
import com.ap4.mm.model.Project;
import com.ap4.mm.model.ToDo;
import com.ap4.mm.utils.CustomSwipeRefreshLayout;
import com.ap4.mm.utils.Filter_Activity_Todos;
import com.ap4.mm.utils.ManageFragmentsInterface;
import com.ap4.mm.utils.PopusUtils;
import com.ap4.mm.utils.ProjectFabInterface;
import com.ap4.mm.utils.ProjectSearchInterface;
import com.ap4.mm.utils.ProjectToolbarInterface;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityFragment extends Fragment implements AdapterActivities.OnItemClickListener, AdapterActivities.OnLongItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Request code for the collaborator picker started by selectCollaborators; onActivityResult
     * filters the cached list by the collaborators it returns.
     */
    public final int ASSIGNEES = 0;
    public final int NEW_TODO_ACTIVITY = 1;

    /**
     * Set in onCreateOptionsMenu and read by executeOptions' default branch to restore check
     * marks, so it is null until the options menu has been built.
     */
    private Menu menu;
    private RecyclerView m_RecyclerView;
    public AdapterActivities adapter;
    private FragmentActivity context;
    private ProjectToolbarInterface toolbar;
    private ProjectSearchInterface search_Text;
    private ProjectFabInterface fab_button;
    private ManageFragmentsInterface manageFragmentsInterface;
    /**
     * The activity last long-pressed, set in onLongItemClick and read later by the delete and
     * rename handlers and by their asynchronous callbacks.
     */
    private Activity activity;
    /**
     * Overwritten by each newInstance call; the interface fields are read through it rather than
     * through this.
     */
    public static ActivityFragment instance;
    public RelativeLayout nodata;
    /**
     * Shown during a load only when the swipe indicator is not already spinning, so the user never
     * sees two progress indicators at once.
     */
    private LoadingDialog dialog;
    private SwipeRefreshLayout swypeRefresh;
    private Bundle args;
    private Bundle savedInstanceState;

    /**
     * Builds the fragment and stores it in the static instance before any lifecycle callback runs,
     * so onCreateView and later methods can reach the injected interfaces through it; args, when
     * non-null, must be a Bundle or the cast throws.
     */
    public static ActivityFragment newInstance(ProjectToolbarInterface toolbar, ProjectSearchInterface search_Text, ProjectFabInterface fab_Button, ManageFragmentsInterface manageFragmentsInterface, Object args) {
        instance = new ActivityFragment();
        instance.toolbar = toolbar;
        instance.search_Text = search_Text;
        instance.fab_button = fab_Button;
        instance.manageFragmentsInterface = manageFragmentsInterface;
        if (args != null) {
            instance.setArguments((Bundle) args);
        }
        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.activity_list, container, false);

        // The adapter starts with no data; it is filled later by onActivityCreated, a load
        // callback or a filter.
        adapter = new AdapterActivities(getContext(), null);
        adapter.setOnItemClickListener(this);
        adapter.setOnLongItemClickListener(this);

        m_RecyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        m_RecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        m_RecyclerView.setAdapter(adapter);

        nodata = (RelativeLayout) view.findViewById(R.id.todoView);
        context = getActivity();
        dialog = new LoadingDialog(context);

        // The FAB menu is shown for both modes here, but only the non-myStuff branch below gives
        // it actions.
        instance.fab_button.showMenuFab();

        swypeRefresh = (CustomSwipeRefreshLayout) view.findViewById(R.id.Todo_Swipe);
        swypeRefresh.setOnRefreshListener(this);

        // In myStuff mode the list comes from the ActivitiesList cache and is shown grouped by
        // date, so no FAB actions are set up; otherwise the category grouping is the starting
        // filter.
        if (getArguments() != null && getArguments().getBoolean("myStuff")) {
            Filter_Activity_Todos.atualFilter = R.id.date_todos;
        } else {

            Filter_Activity_Todos.atualFilter = R.id.category;

            //Init Floating Action Menu options
            initFabMenuButton();
            instance.fab_button.showMenuFab();
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.options_activities, menu);
        this.menu = menu;

        if (getArguments() == null) {
            this.menu.findItem(R.id.option_category_todos).getSubMenu().findItem(R.id.category).setVisible(true);
            this.menu.findItem(R.id.option_category_todos).getSubMenu().findItem(R.id.myTodos).setVisible(true);
            this.menu.findItem(R.id.option_category_todos).getSubMenu().findItem(R.id.completed).setVisible(true);
            this.menu.findItem(R.id.option_filter_users_todos).setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any option closes the FAB menu before it runs, so an open FAB menu does not stay over
        // the new list.
        instance.fab_button.closeMenuFab();
        executeOptions(item.getItemId());
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
        setRetainInstance(false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The toolbar is initialised here, after the host activity exists, and the title is then
        // replaced by my_stuff in myStuff mode.
        instance.toolbar.initToolbar();
        instance.toolbar.setTitle(getString(R.string.activities));

        if (getArguments() != null && getArguments().getBoolean("myStuff")) {
            // myStuff mode reuses whatever ActivitiesList already holds and makes no request.
            adapter.setActivities(ActivitiesList.getList());
            instance.toolbar.setTitle(getActivity().getResources().getString(R.string.my_stuff));
        } else {
            instance.fab_button.showMenuFab();
            loadActivitiesAndTodos();
        }

        // The list view is looked up through the host activity, and the context menu is opened
        // from code in onLongItemClick only after a permission check, not by the default long
        // press.
        registerForContextMenu(getActivity().findViewById(android.R.id.list));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        List<Activity> activities;
        List<Activity> m_list;

        switch (requestCode) {
            case ASSIGNEES:
                if (resultCode == android.app.Activity.RESULT_OK) {
                    // Records the assignee filter so onRefresh reloads everything and the options
                    // menu shows the assignees item as checked.
                    Filter_Activity_Todos.atualFilter = R.id.option_filter_users_todos;

                    activities = ActivitiesList.getList();

                    // Filters the full cached list, not the adapter's current contents, so picking
                    // assignees always starts from every activity.
                    m_list = Filter_Activity_Todos.filterBy_Assignees(activities, (ArrayList<Collaborator>) data.getSerializableExtra("collaborators"));

                    adapter.setActivities(m_list);
                }

                break;
            case NEW_TODO_ACTIVITY:
                if (resultCode == android.app.Activity.RESULT_OK) {
                    ToDo todo = (ToDo) data.getSerializableExtra("todo");
                    Activity activity = (Activity) data.getSerializableExtra("activity");

                    // Add the todo created in the correspondent category
                    ActivitiesList.getList().get(ActivitiesList.getList().indexOf(activity)).addTodo(todo);

                    adapter.setActivities(ActivitiesList.getList());

                    PopusUtils.createSnackBarToInform(getView(), getString(R.string.todo_added));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Clears the menu before inflating so only this fragment's delete and rename items appear.
        menu.clear();
        menu.setHeaderTitle(context.getString(R.string.options));
        context.getMenuInflater().inflate(R.menu.options_activity_todos, menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Delete removes the row from the adapter list at once and shows a snackbar with two
        // actions: one asks the server to delete the activity and puts the row back if that
        // request fails, the other puts the row back without any request.
        if (item.getItemId() == R.id.option_delete) {

            this.adapter.getActivities().remove(activity);

            this.adapter.notifyDataSetChanged();

            PopusUtils.createSnackBarWithClick(getView(), getString(R.string.activity_removed), getString(R.string.undo), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The server delete uses the application context and an empty success
                            // listener, because the row is already gone from the list.
                            Activity.deleteActivity(AP4Mobile.getInstance().getApplicationContext(), activity.getActivityId(), null, new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // The removed activity is appended back at the end of the
                                    // adapter list, so it can show up at a different position than
                                    // before.
                                    ActivityFragment.this.adapter.getActivities().add(ActivityFragment.this.activity);
                                    ActivityFragment.this.adapter.notifyDataSetChanged();
                                    // A missing network response, as with a timeout or no
                                    // connection, is reported with status code 0.
                                    AP4Mobile.getInstance().showMessageError(context, error.networkResponse != null ? error.networkResponse.statusCode : 0);
                                }
                            });
                        }

                    },
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ActivityFragment.this.adapter.getActivities().add(ActivityFragment.this.activity);
                            ActivityFragment.this.adapter.notifyDataSetChanged();
                        }
                    });

        }  else if (item.getItemId() == R.id.option_rename) {

            // Rename reuses the add_folder layout, pre-filled with the current description.
            LayoutInflater li = context.getLayoutInflater();
            final View layout = li.inflate(R.layout.add_folder, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final EditText txtActivityName = (EditText) layout.findViewById(R.id.editText1);
            txtActivityName.setText(activity.getDescription());

            builder.setTitle(context.getString(R.string.rename)).setView(layout)
                    .setIcon(R.drawable.edit)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            final String newActivityName = txtActivityName.getText().toString();

                            // An empty name closes the dialog with no request and no message.
                            if (!newActivityName.equals("")) {
                                JSONObject json = new JSONObject();

                                try {
                                    json.put("name", newActivityName);

                                    Activity.updateActivity(AP4Mobile.getInstance().getApplicationContext(), activity.getActivityId(), json, new Response.Listener<JSONObject>() {
                                        public void onResponse(JSONObject response) {
                                            // The local description changes only after the server
                                            // accepts the new name, so a failed request leaves the
                                            // row as it was.
                                            activity.setDescription(newActivityName);
                                            adapter.notifyDataSetChanged();
                                        }
                                    }, new Response.ErrorListener() {
                                        public void onErrorResponse(VolleyError error) {
                                            AP4Mobile.getInstance().showMessageError(context, error.networkResponse != null ? error.networkResponse.statusCode : 0);
                                        }
                                    });
                                } catch (JSONException e) { }
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    }).show();
        }

        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides and closes the FAB menu so its actions do not stay on screen for the next
        // fragment.
        instance.fab_button.hideMenuFab();
        instance.fab_button.closeMenuFab();

        if (getArguments() != null) {
            // The cleared bundle stays non-null, so later getBoolean checks return false while
            // getArguments() != null checks still pass.
            getArguments().clear();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void loadActivitiesAndTodos() {
        if (!swypeRefresh.isRefreshing()) {
            dialog.show();
        }

        Project.getActivities(getContext(), null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // The screen was left before the activities came
                if (getContext() == null) return;

                Gson gson = new Gson();
                Type collectionType = new TypeToken<Collection<Activity>>() {
                }.getType();

                List<Activity> listAct = new ArrayList<>();
                // Gson turns the JSON array into Activity objects through the TypeToken, which
                // keeps the generic element type that erasure would drop.
                Collection<Activity> collectionActivities = gson.fromJson(
                        response.toString(), collectionType);
                Iterator<Activity> i = collectionActivities.iterator();

                while (i.hasNext()) {
                    Activity act = i.next();

                    // Rename the default activity
                    if (act.getDescription().equalsIgnoreCase("General") || act.getDescription().equalsIgnoreCase("Geral")) {
                        act.setDescription(getContext().getString(R.string.category_not_specified));
                    }

                    // Add the activity to activities list to show
                    listAct.add(act);
                }

                loadTodos(listAct);
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the swipe indicator and dialog are stopped and the list keeps its
                // previous contents.
                if(swypeRefresh.isRefreshing()) {
                    swypeRefresh.setRefreshing(false);
                }
                
                dialog.dismiss();
            }
        });
    }

    private void loadTodos(final List<Activity> activities) {

        if (!swypeRefresh.isRefreshing()) {
            dialog.show();
        }

        ToDo.getOpenTodos(getContext(), null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                Gson gson = new Gson();
                List<ToDo> todos = new ArrayList<>();
                Type collectionType = new TypeToken<Collection<ToDo>>() {}.getType();
                Collection<ToDo> collectionTodos = gson.fromJson(response.toString(), collectionType);

                todos.clear();
                todos.addAll(collectionTodos);

                for (ToDo todo : todos) {
                    for (Activity activity: activities) {
                        if (activity.getActivityId().compareTo(todo.getActivity().getActivityId()) == 0) {
                            todo.setActivity(activity);
                            activity.addTodo(todo);
                        }
                    }
                }

                // The cache is replaced only here, so filters and sharing work on the last
                // successful load.
                ActivitiesList.setList(activities);
                adapter.setActivities(activities);

                if (swypeRefresh.isRefreshing()) {
                    swypeRefresh.setRefreshing(false);
                }

                dialog.dismiss();

                if (getArguments() != null && getArguments().getBoolean("New_ToDo")) {
                    getArguments().remove("New_ToDo");

                    Intent intent = new Intent(getActivity(), NewTodoActivity.class);
                    intent.putExtra("activity", true);
                    intent.putExtra("selectActivity", true);
                    startActivityForResult(intent, NEW_TODO_ACTIVITY);
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if(swypeRefresh.isRefreshing()) {
                    swypeRefresh.setRefreshing(false);
                }
                dialog.dismiss();
            }
        });
    }

    private void loadTodosCompleted() {
        if(!swypeRefresh.isRefreshing()) {
            dialog.show();
        }

        ToDo.getCompletedTodos(getContext(), null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Gson gson = new Gson();
                List<ToDo> todos = new ArrayList<>();
                Type collectionType = new TypeToken<Collection<ToDo>>() {}.getType();
                Collection<ToDo> collectionTodos = gson.fromJson(response.toString(), collectionType);

                todos.clear();
                todos.addAll(collectionTodos);

                // The empty-state text and image are set before the result is checked, so they are
                // ready whenever nodata is shown.
                String subject = getActivity().getResources().getString(R.string.completed_todos_empty);

                TextView noDataText = (TextView) nodata.findViewById(R.id.no_data_list);
                nodata.findViewById(R.id.imagePhoto).setBackground(getResources().getDrawable(R.drawable.module_approvals_pressed));
                noDataText.setText(subject);


                adapter.setActivities(Filter_Activity_Todos.postTodosInActivities(todos));

                if (todos.isEmpty()) {
                    nodata.setVisibility(View.VISIBLE);
                } else {
                    nodata.setVisibility(View.GONE);
                }

                dialog.dismiss();
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
            }
        });
    }

    private void selectCollaborators() {
        ToDo.getCollaboratorsWithOpenToDos(context, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Gson gson = new Gson();

                Type collectionType = new TypeToken<Collection<Collaborator>>() {
                }.getType();

                Collection<Collaborator> collectionCollaborator = gson.fromJson(response.toString(), collectionType);

                ArrayList<Collaborator> collaborators = new ArrayList<>();
                collaborators.clear();
                collaborators.addAll(collectionCollaborator);

                Intent myIntent = new Intent(context, UserFilterTodosActivity.class);
                myIntent.putExtra("collaborators", collaborators);
                // The ArrayList is passed as a Serializable extra, so its element type has to be
                // serializable for the intent to carry it.
                startActivityForResult(myIntent, ASSIGNEES);
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //Show message error
                AP4Mobile.getInstance().showMessageError(context, error.networkResponse != null ? error.networkResponse.statusCode : 0);
            }
        });
    }

    /**
     * Sets up the two FAB menu actions, new task and new activity, with their labels, icons and
     * click handlers.
     */
    private void initFabMenuButton() {
        instance.fab_button.showMenuFab();
        instance.fab_button.initMenuFabButton_2(getResources().getString(R.string.new_task), getResources().getString(R.string.add_new_activity), R.drawable.add_white, R.drawable.ic_edit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter.getActivities().size() > 0) {
                    Intent intent = new Intent(getActivity(), NewTodoActivity.class);
                    intent.putExtra("activity", true);
                    intent.putExtra("selectActivity", true);
                    startActivityForResult(intent, NEW_TODO_ACTIVITY);

                    instance.fab_button.closeMenuFab();
                } else {
                    Toast.makeText(getActivity(), context.getString(R.string.create_Activity), Toast.LENGTH_SHORT).show();
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Add the activity
                addActivity();
                instance.fab_button.closeMenuFab();
            }
        });
    }

    /**
     * Shows the add-activity popup; valid names are sent to the server, and the created activity
     * is added to the cache and shown.
     */
    private void addActivity() {
        try {
            LayoutInflater li = context.getLayoutInflater();
            final View layout = li.inflate(R.layout.add_folder, null);

            final EditText text = (EditText) layout.findViewById(R.id.editText1);

            // Any exception while building the popup is caught by the outer handler and shown as a
            // toast with its message.
            PopusUtils.createPopup(context, getString(R.string.add_new_activity), layout, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    JSONObject json = new JSONObject();

                    try {

                        // Reads the field again from the inflated layout; this local text hides
                        // the outer EditText of the same name but points at the same view.
                        String text = ((EditText) layout.findViewById(R.id.editText1)).getText().toString();

                        // A blank or already-used name sends nothing and shows a toast instead.
                        if (validadeActivity(text)) {
                            json.put("name", text);

                            Activity.addActivity(context, json, new Response.Listener<JSONObject>() {

                                @Override
                                public void onResponse(JSONObject response) {
                                    Gson gson = new Gson();

                                    Type collectionType = new TypeToken<Activity>() {}.getType();
                                    Activity act = gson.fromJson(response.toString(), collectionType);

                                    // The server's reply, not the typed name, becomes the new list
                                    // entry, so the entry carries the id the server assigned.
                                    ActivitiesList.addActivity(act);
                                    adapter.setActivities(ActivitiesList.getList());
                                }
                            }, new Response.ErrorListener() {
                                public void onErrorResponse(VolleyError error) {
                                    AP4Mobile.getInstance().showMessageError(context, error.networkResponse != null ? error.networkResponse.statusCode : 0);
                                }
                            });

                        } else {
                            Toast.makeText(context, getResources().getString(R.string.name_activity_invalid), Toast.LENGTH_SHORT).show();
                        }

                        // The keyboard is hidden whether or not the name was valid.
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(layout.findViewById(R.id.editText1).getWindowToken(), 0);

                    } catch (IllegalArgumentException ex) {
                        Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();

                    } catch (JSONException e) {

                    }
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(layout.findViewById(R.id.editText1).getWindowToken(), 0);

                    dialog.cancel();
                }
            }, text);
        } catch (Exception ex) {
            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rejects names that are blank after trimming or that exactly match an existing description,
     * case included; for example "  " fails, and "Design" passes when only "design" exists.
     */
    private boolean validadeActivity(String description) {
        if (description.trim().equals("")) {
            return false;
        }
        for (Activity act : ActivitiesList.getList()) {
            if (act.getDescription().equals(description)) {
                return false;
            }
        }

        return true;
    }

    public void sendTodos(){
        List<Collaborator> collaboratorsFiltered = ActivitiesList.getAllCollaborators();
        List<ToDo> todos = ActivitiesList.getAllTodos(ActivitiesList.getList());

        String shareBody = "";

        int todosSize = todos.size();

        if (todosSize != 0){
            List<Activity> listTemp = ActivitiesList.getList();
            int activitiesSize = listTemp.size();

            if (Filter_Activity_Todos.atualFilter == R.id.category || Filter_Activity_Todos.atualFilter == R.id.completed) {

                String title;
                // A non-null collaborator list makes the title name those people, joined with
                // commas; for example A, B and C give "A, B, C".
                if(collaboratorsFiltered != null){
                    String collaboratorsName = "";
                    for (int i= 0; i<collaboratorsFiltered.size(); i++){
                        if(((i+1) != collaboratorsFiltered.size())){
                            collaboratorsName += collaboratorsFiltered.get(i).getName() + ", ";
                        }else{
                            collaboratorsName += collaboratorsFiltered.get(i).getName();
                        }
                    }
                    title = "\"" + context.getString(R.string.tasks_of, collaboratorsName) + "\"";
                } else{
                    if (Filter_Activity_Todos.atualFilter == R.id.category) {
                        title = "\"" + context.getString(R.string.category_todos) + "\"";
                    } else {
                        title = "\"" + context.getString(R.string.completed_todos) + "\"";
                    }
                }

                // The project name is passed in with only an opening bold tag; the closing tag is
                // appended after the whole formatted string.
                shareBody = context.getResources().getString(R.string.link_share_tasks, title, "<b>" + AP4Mobile.getInstance().getProjectInfo().getName()) + "</b>";
                // The regex \n matches newline characters, so line breaks in the resource string
                // become HTML breaks and survive Html.fromHtml.
                shareBody = shareBody.replaceAll("\\n","<br/>");

                for (int i = 0; i < activitiesSize; i++){
                    boolean hasTasks = false;
                    //adds to share text
                    if(listTemp.get(i) instanceof Activity){
                        Activity activity = (Activity) listTemp.get(i);

                        String shareBodyTemp = "<b>" + context.getString(R.string.task_category) + ": " + activity.getDescription() + "</b><br /><br />";

                        for (int j = 0; j < todos.size(); j++){
                            ToDo todo = todos.get(j);

                            if(todo.getActivity().equals(activity)){
                                hasTasks = true;
                                shareBodyTemp += context.getString(R.string.task) + ": " + todo.getName() + "<br />" +
                                        context.getString(R.string.task_progress) + ": " + todo.getProgress() + "%<br />" +
                                        context.getString(R.string.start_date) + ": " + todo.getStartDate() + "<br />" +
                                        context.getString(R.string.task_due_date) + ": " + todo.getEndDate();

                                // Attachments links
                                if (todo.getFiles().size() > 0 || todo.getPhotos().size() > 0) {
                                    shareBodyTemp += "<br />" + context.getString(R.string.task_attachments) + ": <br />";

                                    for (int k = 0; k < todo.getFiles().size(); k++) {
                                        shareBodyTemp += todo.getFiles().get(k).getName() + " " + context.getString(R.string.urlShorten) + todo.getFiles().get(k).getShortenURL() + "<br />";
                                    }

                                    for (int k = 0; k < todo.getPhotos().size(); k++) {
                                        shareBodyTemp += todo.getPhotos().get(k).getName() + " " + context.getString(R.string.urlShorten) + todo.getPhotos().get(k).getShortenURL() + "<br />";
                                    }
                                }
                                shareBodyTemp += "<br /><br />";

                            }
                        }
                        if(hasTasks){
                            shareBody += shareBodyTemp;
                        }
                    }
                }
                // For any filter other than these four, neither branch runs and the text that is
                // shared stays empty.
                shareBody += context.getString(R.string.link_to_website);

            } else if (Filter_Activity_Todos.atualFilter == R.id.date_todos ||
                    Filter_Activity_Todos.atualFilter == R.id.myTodos) {

                String title;
                if(collaboratorsFiltered != null){
                    String collaboratorsName = "";
                    for (int i= 0; i<collaboratorsFiltered.size(); i++){
                        if(((i+1) != collaboratorsFiltered.size())){
                            collaboratorsName += collaboratorsFiltered.get(i).getName() + ", ";
                        }else{
                            collaboratorsName += collaboratorsFiltered.get(i).getName();
                        }
                    }
                    title = "\"" + context.getString(R.string.tasks_of, collaboratorsName) + "\"";
                } else{
                    if (Filter_Activity_Todos.atualFilter == R.id.date_todos) {
                        title = "\"" + context.getString(R.string.all_todos) + "\"";
                    } else {
                        title = "\"" + context.getString(R.string.my_todos) + "\"";
                    }
                }

                shareBody = context.getResources().getString(R.string.link_share_tasks, title, "<b>" + AP4Mobile.getInstance().getProjectInfo().getName()) + "</b>";
                shareBody = shareBody.replaceAll("\\n","<br/>");

                // The groups on screen: their ids are the labels compared below.
                listTemp = adapter.getActivities();
                activitiesSize = listTemp.size();
                for (int i = 0; i < activitiesSize; i++){
                    boolean hasTasks = false;
                    //adds to share text
                    if(listTemp.get(i) instanceof Activity){
                        Activity activity = (Activity) listTemp.get(i);

                        String shareBodyTemp = "<b>" + activity.getDescription() + "</b><br /><br />";

                        for (int j = 0; j < todos.size(); j++){
                            ToDo todo = todos.get(j);
                            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                            Date dateToday = new Date(), date = new Date();

                            if (todo.getEndDate() == null) {
                                continue;
                            }
                            try {
                                // Formatting and parsing today's date drops the time of day, so
                                // today means midnight and the day difference counts whole
                                // calendar days.
                                dateToday = sdf.parse(sdf.format(new Date()));
                                date = new SimpleDateFormat("dd/MM/yyyy").parse(todo.getEndDate());
                            } catch (ParseException pe) {
                                continue;
                            }

                            // diff Date
                            long diffDates = date.getTime() - dateToday.getTime();
                            // Rounding absorbs daylight-saving shifts: a 23-hour gap of 82,800,000
                            // ms is 0.958 days and rounds to 1. A due date three days ahead gives
                            // 259,200,000 ms and rounds to 3.
                            long date_days = Math.round(diffDates / (double) (1000 * 60 * 60 * 24));

                            if(date_days < 0 && activity.getActivityId().equals(context.getString(R.string.overdue))){
                                hasTasks = true;
                                shareBodyTemp += context.getString(R.string.task) + ": " + todo.getName() + "<br />" +
                                        context.getString(R.string.task_progress) + ": " + todo.getProgress() + "%<br />" +
                                        context.getString(R.string.start_date) + ": " + todo.getStartDate() + "<br />" +
                                        context.getString(R.string.task_due_date) + ": " + todo.getEndDate();

                                // Attachments links
                                if (todo.getFiles().size() > 0 || todo.getPhotos().size() > 0) {
                                    shareBodyTemp += "<br />" + context.getString(R.string.task_attachments) + ": <br />";

                                    for (int k = 0; k < todo.getFiles().size(); k++) {
                                        shareBodyTemp += todo.getFiles().get(k).getName() + " " + context.getString(R.string.urlShorten) + todo.getFiles().get(k).getShortenURL() + "<br />";
                                    }

                                    for (int k = 0; k < todo.getPhotos().size(); k++) {
                                        shareBodyTemp += todo.getPhotos().get(k).getName() + " " + context.getString(R.string.urlShorten) + todo.getPhotos().get(k).getShortenURL() + "<br />";
                                    }
                                }
                                shareBodyTemp += "<br /><br />";
                            }else if(date_days == 0 && activity.getActivityId().equals(context.getString(R.string.today))){
                                hasTasks = true;
                                shareBodyTemp += context.getString(R.string.task) + ": " + todo.getName() + "<br />" +
                                        context.getString(R.string.task_progress) + ": " + todo.getProgress() + "%<br />" +
                                        context.getString(R.string.start_date) + ": " + todo.getStartDate() + "<br />" +
                                        context.getString(R.string.task_due_date) + ": " + todo.getEndDate();

                                // Attachments links
                                if (todo.getFiles().size() > 0 || todo.getPhotos().size() > 0) {
                                    shareBodyTemp += "<br />" + context.getString(R.string.task_attachments) + ": <br />";

                                    for (int k = 0; k < todo.getFiles().size(); k++) {
                                        shareBodyTemp += todo.getFiles().get(k).getName() + " " + context.getString(R.string.urlShorten) + todo.getFiles().get(k).getShortenURL() + "<br />";
                                    }

                                    for (int k = 0; k < todo.getPhotos().size(); k++) {
                                        shareBodyTemp += todo.getPhotos().get(k).getName() + " " + context.getString(R.string.urlShorten) + todo.getPhotos().get(k).getShortenURL() + "<br />";
                                    }
                                }
                                shareBodyTemp += "<br /><br />";
                            }else if( (date_days > 0 && date_days < 8) && activity.getActivityId().equals(context.getString(R.string.this_week))){
                                hasTasks = true;
                                shareBodyTemp += context.getString(R.string.task) + ": " + todo.getName() + "<br />" +
                                        context.getString(R.string.task_progress) + ": " + todo.getProgress() + "%<br />" +
                                        context.getString(R.string.start_date) + ": " + todo.getStartDate() + "<br />" +
                                        context.getString(R.string.task_due_date) + ": " + todo.getEndDate();

                                // Attachments links
                                if (todo.getFiles().size() > 0 || todo.getPhotos().size() > 0) {
                                    shareBodyTemp += "<br />" + context.getString(R.string.task_attachments) + ": <br />";

                                    for (int k = 0; k < todo.getFiles().size(); k++) {
                                        shareBodyTemp += todo.getFiles().get(k).getName() + " " + context.getString(R.string.urlShorten) + todo.getFiles().get(k).getShortenURL() + "<br />";
                                    }

                                    for (int k = 0; k < todo.getPhotos().size(); k++) {
                                        shareBodyTemp += todo.getPhotos().get(k).getName() + " " + context.getString(R.string.urlShorten) + todo.getPhotos().get(k).getShortenURL() + "<br />";
                                    }
                                }
                                shareBodyTemp += "<br /><br />";
                            } else if((date_days >= 8) && activity.getActivityId().equals(context.getString(R.string.later))) {
                                hasTasks = true;
                                shareBodyTemp += context.getString(R.string.task) + ": " + todo.getName() + "<br />" +
                                        context.getString(R.string.task_progress) + ": " + todo.getProgress() + "%<br />" +
                                        context.getString(R.string.start_date) + ": " + todo.getStartDate() + "<br />" +
                                        context.getString(R.string.task_due_date) + ": " + todo.getEndDate();

                                // Attachments links
                                if (todo.getFiles().size() > 0 || todo.getPhotos().size() > 0) {
                                    shareBodyTemp += "<br />" + context.getString(R.string.task_attachments) + ": <br />";

                                    for (int k = 0; k < todo.getFiles().size(); k++) {
                                        shareBodyTemp += todo.getFiles().get(k).getName() + " " + context.getString(R.string.urlShorten) + todo.getFiles().get(k).getShortenURL() + "<br />";
                                    }

                                    for (int k = 0; k < todo.getPhotos().size(); k++) {
                                        shareBodyTemp += todo.getPhotos().get(k).getName() + " " + context.getString(R.string.urlShorten) + todo.getPhotos().get(k).getShortenURL() + "<br />";
                                    }
                                }
                                shareBodyTemp += "<br /><br />";
                            }
                        }
                        if(hasTasks){
                            shareBody += shareBodyTemp;
                        }
                    }
                }

                shareBody += context.getString(R.string.link_to_website);
            }

            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");

            String subjectNum;

            if (todosSize > 1) {
                subjectNum = todosSize + " " + context.getString(R.string.todo);
            } else {
                subjectNum = todosSize + " " + context.getString(R.string.task);
            }

            String subject = context.getResources().getString(R.string.share_subject, AP4Mobile.getInstance().getUserInfo().getName(), subjectNum, context.getString(R.string.app_name));

            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // Html.fromHtml turns the markup into styled text, so the bold tags and line breaks
            // show as formatting and not as literal tags.
            sharingIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(shareBody));
            context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share)));

        } else {
            Toast.makeText(context, context.getString(R.string.task_empty_share), Toast.LENGTH_LONG).show();
        }
    }

    private void executeOptions(int itemId){
        List<Activity> activities = ActivitiesList.getList();

        switch (itemId) {
            case R.id.category:
                Filter_Activity_Todos.atualFilter = R.id.category;
                adapter.setActivities(ActivitiesList.getList());
                nodata.setVisibility(View.GONE);
                fab_button.showMenuFab();
                break;

            case R.id.date_todos:
                Filter_Activity_Todos.atualFilter = R.id.date_todos;
                adapter.setActivities(Filter_Activity_Todos.filterBy_Date(activities, context));
                nodata.setVisibility(View.GONE);
                fab_button.hideMenuFab();
                break;

            case R.id.myTodos:
                Filter_Activity_Todos.atualFilter = R.id.myTodos;
                adapter.setActivities(Filter_Activity_Todos.filterBy_MyToDos(activities, context));
                nodata.setVisibility(View.GONE);
                fab_button.hideMenuFab();
                break;

            // The swipe indicator is stopped at the end of this method as soon as the request is
            // sent, so a refresh into this view shows no progress while it loads.
            case R.id.completed:
                Filter_Activity_Todos.atualFilter = R.id.completed;
                loadTodosCompleted();
                fab_button.hideMenuFab();
                break;

            // The filter is not switched here; atualFilter changes only when the picker returns
            // RESULT_OK.
            case R.id.option_filter_users_todos:
                nodata.setVisibility(View.GONE);
                selectCollaborators();
                break;

            case R.id.option_share_todos:
                sendTodos();
                break;

            // Other ids, such as a submenu parent, restore the check marks: the assignees item is
            // shown and checked while that filter is active, otherwise it is hidden and the
            // current filter's item is checked.
            default:
                if (Filter_Activity_Todos.atualFilter == R.id.option_filter_users_todos) {
                    menu.findItem(R.id.assignees).setVisible(true).setChecked(true);
                } else {
                    menu.findItem(R.id.assignees).setVisible(false);
                    menu.findItem(Filter_Activity_Todos.atualFilter).setChecked(true);
                }
                break;
        }

        // Stops the swipe indicator for the choices above that change the list without a request.
        if(swypeRefresh.isRefreshing()) {
            swypeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onItemClick(View view, Object object) {

        if (getArguments() != null && getArguments().getBoolean("myStuff")) {
            instance.manageFragmentsInterface.openFragment(TodoFragment.newInstance(instance.toolbar, instance.search_Text, instance.fab_button, view.getTag()), true, 4);
        } else {
            instance.manageFragmentsInterface.openFragment(TodoFragment.newInstance(instance.toolbar, instance.search_Text, instance.fab_button, view.getTag()), true, 4);
        }
    }

    @Override
    public void onRefresh() {
        swypeRefresh.setRefreshing(true);
        if (Filter_Activity_Todos.atualFilter == R.id.category || Filter_Activity_Todos.atualFilter == R.id.option_filter_users_todos) {
            loadActivitiesAndTodos();
        } else {
            executeOptions(Filter_Activity_Todos.atualFilter);
        }
    }

    @Override
    public void onLongItemClick(View view, Object object) {
        // Stored before the permission check, so the context menu handlers later act on this row.
        activity = (Activity) view.getTag();

        // Delete and rename are offered only in the category view, only to project power users,
        // and never for the general activity; every other case shows a no-permission toast.
        if (Filter_Activity_Todos.atualFilter != R.id.category ||
                !AP4Mobile.getInstance().getProjectInfo().isProjectPowerUser() ||
                AP4Mobile.getInstance().getGeneralActivity().getActivityId().equals(activity.getActivityId())) {
            Toast.makeText(context, getResources().getString(R.string.task_msg_not_permission), Toast.LENGTH_SHORT).show();

        } else {
            context.openContextMenu(context.getWindow().findViewById(android.R.id.list));
        }
    }
}
