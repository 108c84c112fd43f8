/*
 * Shows the to-dos of one activity in a RecyclerView through AdapterTodos and routes the item
 * actions (edit, comment, new sub-to-do, reminder, share, move, remove) to other screens or to
 * server calls. Screens are opened with startActivityForResult under one of the request-code
 * constants, and onActivityResult patches the adapter's list before refreshing the empty-state
 * panel and the toolbar menu. Selection state is split between the static SelectorMode flag and
 * the adapter's selected to-do, and refreshToolbar reads both along with the menu saved in
 * onCreateOptionsMenu. One static instance is reused, so newInstance must supply the toolbar,
 * search and FAB interfaces before the view is built.
 */
package com.ap4.mm;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ap4.mm.model.Activity;
import com.ap4.mm.model.Collaborator;
import com.ap4.mm.model.CollaboratorProject;
import com.ap4.mm.model.Project;
import com.ap4.mm.model.ToDo;
import com.ap4.mm.utils.CustomSwipeRefreshLayout;
import com.ap4.mm.utils.DateDialogFragment;
import com.ap4.mm.utils.Filter_Activity_Todos;
import com.ap4.mm.utils.FloatingActionButtonBehavior;
import com.ap4.mm.utils.PopusUtils;
import com.ap4.mm.utils.ProjectFabInterface;
import com.ap4.mm.utils.ProjectSearchInterface;
import com.ap4.mm.utils.ProjectToolbarInterface;
import com.ap4.mm.utils.SelectorMode;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TodoFragment extends Fragment implements AdapterTodos.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Shared fragment object that newInstance hands out every time, so fields such as args outlive
     * a single call.
     */
    public static TodoFragment instance;
    public AdapterTodos adapter;
    public RecyclerView m_RecyclerView;
    /**
     * Holds the Activity model whose to-dos are listed; onCreateView casts it to Activity, so it
     * must be set before the view is created.
     */
    private Object args;
    private SwipeRefreshLayout swypeRefresh;
    private ProjectFabInterface fab_button;
    private RelativeLayout nodata;
    private ProjectToolbarInterface toolbar;
    private ProjectSearchInterface search;
    private Menu menu;
    /**
     * Same object as args after the cast; search filtering and pull-to-refresh read its to-do list
     * directly rather than the adapter's current list.
     */
    private Activity activitySelected;
    private boolean showMenu = true;
    private ActionMode actionMode;

    /**
     * Request codes that onActivityResult switches on to tell which launched screen returned; the
     * six values must stay distinct.
     */
    private final int COMMENTS_ACTIVITY = 0;
    private final int TODO_DETAILS_ACTIVITY = 1;
    private final int NEW_SUB_TODO_ACTIVITY = 2;
    private final int NEW_TODO_ACTIVITY = 3;
    private final int SHARE_ACTIVITY = 4;
    private final int MOVE_TODO_ACTIVITY = 5;

    /**
     * Creates the shared instance only on the first call, but replaces the three interfaces on
     * every call. A null args keeps the previous value, so a later call with null shows the
     * activity passed earlier.
     */
    public static TodoFragment newInstance(ProjectToolbarInterface toolbar, ProjectSearchInterface search, ProjectFabInterface fab, Object args) {
        if (instance == null) {
            instance = new TodoFragment();
        }
        instance.toolbar = toolbar;
        instance.search = search;
        instance.fab_button = fab;
        if (args != null) {
            instance.args = args;
        }
        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.activity_list, container, false);
        // A non-Activity args fails here with a ClassCastException, before any view setup.
        activitySelected = ((Activity) args);
        // The search listeners and the toolbar both come from newInstance, so they are null on an
        // instance that was never passed through it.
        initSearchView();
        toolbar.initToolbar();
        toolbar.setTitle(((Activity) args).getDescription());
        // The adapter gets the host's layout_menu container, which showLayoutMenu later shows or
        // hides from this fragment.
        adapter = new AdapterTodos((LinearLayout) getActivity().findViewById(R.id.layout_menu), getActivity(), activitySelected);
        adapter.setItemClickListener(this);
        nodata = (RelativeLayout) view.findViewById(R.id.todoView);
        if (getContext() instanceof ProjectMainActivity)
            ((ProjectMainActivity) getActivity()).changeToolbar(true);
        m_RecyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        m_RecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        m_RecyclerView.setAdapter(adapter);
        swypeRefresh = (CustomSwipeRefreshLayout) view.findViewById(R.id.Todo_Swipe);
        swypeRefresh.setOnRefreshListener(this);

        // The add FAB is set up only inside ProjectMainActivity and only while the current filter
        // is the category one; elsewhere it is left as the host configured it.
        if (getActivity() instanceof ProjectMainActivity)
            if (Filter_Activity_Todos.atualFilter == R.id.category) {
                initFabButton();
            }
        // Called before returning so that an activity with no to-dos shows the empty panel at
        // once.
        refreshLayout();
        return view;
    }

    public AdapterTodos getAdapter() {
        return adapter;
    }

    /**
     * Leaves selection mode and does nothing when it is not active. Because the flag is cleared
     * first, refreshToolbar takes its non-selection branch and shows the activity title with
     * share, move and remove hidden. The FAB is then flipped, undoing the flip made when the row
     * was selected in onItemClick.
     */
    public void backAction() {
        if (SelectorMode.getSelectMode()) {
            SelectorMode.setSelectMode(false);
            ToDo t = adapter.getToDoSelected();
            adapter.setIdViewSelected(adapter.getToDoSelected());
            refreshToolbar(adapter.isTodo(t));
            refreshLayout();
            if (fab_button.getFab().getVisibility() == View.VISIBLE) {
                fab_button.hideFab();
                fab_button.getFab().setVisibility(View.GONE);
            } else {
                fab_button.getFab().setVisibility(View.VISIBLE);
                fab_button.showFab();
            }
        }
    }

    /**
     * Share first fetches collaborators and opens the share list only when they arrive; move opens
     * MoveTodoActivity with the current activity, and the result comes back under
     * MOVE_TODO_ACTIVITY.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.option_share:
                openShare(adapter.getToDoSelected().getId());

                break;
            case R.id.option_move:
                Intent myIntent = new Intent(getActivity(), MoveTodoActivity.class);
                myIntent.putExtra("title", getString(R.string.move_todo));
                Bundle bundle = new Bundle();
                bundle.putSerializable("activity", adapter.getActivitySelected());
                myIntent.putExtras(bundle);
                startActivityForResult(myIntent, MOVE_TODO_ACTIVITY);
                break;
            case R.id.option_remove:
                // The row is taken out of the flat list before the server call so it disappears at
                // once; deleteTodo's reply then removes it from its parent's or the activity's
                // list.
                adapter.getM_listToDos().remove(adapter.getToDoSelected());
                adapter.showLayoutMenu(false);
                adapter.notifyDataSetChanged();
                // Outside MyStuffActivity updateProjectInfo returns an empty bundle, so
                // getBoolean("myStuff") is false and the stored project info is left alone.
                Bundle reminderInfo = updateProjectInfo(adapter.getToDoSelected());
                if (reminderInfo.getBoolean("myStuff")) {
                    Project p = new Project();
                    p.setId(reminderInfo.getString("projectId"));
                    p.setName(reminderInfo.getString("projectName"));
                    AP4Mobile.getInstance().setProjectInfo(p);
                }
                PopusUtils.createSnackBarToInform(getView(), getString(R.string.todo_removed));
                deleteTodo(adapter.getToDoSelected());
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        // refreshToolbar looks up items in this saved menu, so it can only run after this method
        // has stored it.
        this.menu = menu;
        inflater.inflate(R.menu.options_todos, menu);
        MenuItem item = menu.findItem(R.id.action_search_todo);
        search.setMenuItemSearch(item);
        // Starts with no selection, so the action items are hidden and search shows only when the
        // list has rows.
        refreshToolbar(false);


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setRetainInstance(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored entirely, including the layout and toolbar
        // refresh at the end.
        if (resultCode == android.app.Activity.RESULT_OK) {
            switch (requestCode) {
                case COMMENTS_ACTIVITY:
                    // Adds the returned count to the stored one; for example 3 stored comments and
                    // a "numComm" extra of "2" give 5. "numComm" must parse as an integer. The
                    // count on the open item view is then refreshed from the selected to-do.
                    adapter.getTodoById(data.getStringExtra("objectID")).setNumComments(adapter.getTodoById(data.getStringExtra("objectID")).getNumComments() + Integer.parseInt(data.getStringExtra("numComm")));
                    adapter.notifyDataSetChanged();
                    TextView num_comm = (TextView) getActivity().getWindow().findViewById(R.id.txt_num_comments);
                    num_comm.setText("" + adapter.getToDoSelected().getNumComments());
                    break;
                case TODO_DETAILS_ACTIVITY:

                    // The edited copy replaces the old object at its position in the flat list.
                    // For a sub-to-do it is also swapped inside the parent's subToDos, which puts
                    // it at the end of that list. The selected to-do is pointed at the new copy so
                    // later actions use it.
                    ToDo newTodo = (ToDo) data.getSerializableExtra("todo");
                    String id = newTodo.getId();
                    int position = adapter.getPositionOfToDoById(id);
                    ToDo oldToDo = adapter.getTodoById(id);
                    if (!newTodo.getParentId().equals("00000000-0000-0000-0000-000000000000")) {
                        adapter.getTodoById(newTodo.getParentId()).getSubToDos().remove(oldToDo);
                        adapter.getTodoById(newTodo.getParentId()).getSubToDos().add(newTodo);
                    }
                    adapter.getM_listToDos().set(position, newTodo);
                    adapter.setToDoSelected(newTodo);
                    adapter.notifyDataSetChanged();
                    break;
                case NEW_SUB_TODO_ACTIVITY:
                    // The new child goes into the selected to-do's subToDos, and updateSubTodos
                    // rebuilds the flat list so it shows if that parent is expanded.
                    ToDo todo = (ToDo) data.getSerializableExtra("todo");
                    adapter.getToDoSelected().getSubToDos().add(todo);
                    updateSubTodos();
                    break;
                case NEW_TODO_ACTIVITY:
                    // The new to-do is added to the activity through ActivitiesList, and the
                    // adapter is reset to the activity's full list. updateSubTodos then drops
                    // sub-to-dos again and re-expands only the parents marked open.
                    ToDo m_todo = (ToDo) data.getSerializableExtra("todo");
                    ActivitiesList.addTodoInActivity(adapter.getActivitySelected(), m_todo);
                    adapter.setM_listToDos(adapter.getActivitySelected().getM_listTodos());

                    updateSubTodos();
                    PopusUtils.createSnackBarToInform(getView(), getString(R.string.todo_added));
                    break;
                case SHARE_ACTIVITY:
                    shareActivity(data);
                    break;
                case MOVE_TODO_ACTIVITY:
                    // The "activitySelected" extra is an index into ActivitiesList; if it is
                    // missing, the default -1 makes get throw. The to-do is moved locally first,
                    // and updateTodo's reply then removes it from this screen.
                    adapter.getToDoSelected().setActivity(ActivitiesList.getList().get(data.getIntExtra("activitySelected", -1)));
                    updateTodo(adapter.getToDoSelected(), ActivitiesList.getList().get(data.getIntExtra("activitySelected", -1)));
                default:
                    break;
            }
            // Every handled result ends here, so the empty panel and the menu match the changed
            // list.
            refreshLayout();
            refreshToolbar(false);
        }
    }

    /**
     * SelectorMode is static, so the selection is cleared here to keep the next view from opening
     * in selection mode with stale action items.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        fab_button.hideFab();
        adapter.setIdViewSelected(null);
        SelectorMode.setSelectMode(false);
        adapter.showLayoutMenu(false);
    }

    /**
     * The FAB opens NewTodoActivity for the current activity, and the result is handled under
     * NEW_TODO_ACTIVITY. From MyStuffActivity the new screen may also choose the activity and
     * project; otherwise the activity is fixed.
     */
    private void initFabButton() {
        fab_button.initFabButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NewTodoActivity.class);
                intent.putExtra("activity", true);
                intent.putExtra("object", adapter.getActivitySelected());
                if (getContext() instanceof MyStuffActivity) {
                    intent.putExtra("selectActivity", true);
                    intent.putExtra("selectProject", true);
                } else {
                    intent.putExtra("selectActivity", false);
                }
                startActivityForResult(intent, NEW_TODO_ACTIVITY);
            }
        }, R.id.fab_main);
        // The custom behavior is adjusted only when the FAB's layout params carry one; otherwise
        // the FAB is just shown.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) fab_button.getFab().getLayoutParams();
        FloatingActionButtonBehavior behavior = (FloatingActionButtonBehavior) params.getBehavior();
        if (behavior != null) {
            behavior.setBehaviorEnabled(true);
            behavior.setScrollEnabled(false);
        }
        fab_button.showFab();
    }

    /**
     * Rebuilds the flat display list from the current one. A row whose id is in getPosSubTodosOpen
     * is followed by all its sub-to-dos. Any other row is kept only when it is top-level, so
     * children of collapsed parents drop out. For example, [A, a1, B] with A now closed becomes
     * [A, B]. [A, B] with A open and children a1 and a2 becomes [A, a1, a2, B].
     */
    public void updateSubTodos() {
        List<ToDo> m_listTodos = new ArrayList<>();
        for (int j = 0; j < adapter.getM_listToDos().size(); j++) {
            ToDo todo = adapter.getM_listToDos().get(j);
            if (adapter.getPosSubTodosOpen().contains(todo.getId())) {
                m_listTodos.add(todo);
                for (int i = 0; i < todo.getSubToDos().size(); i++) {
                    m_listTodos.add(todo.getSubToDos().get(i));
                }
            } else if (todo.getParentId().equals("00000000-0000-0000-0000-000000000000"))
                m_listTodos.add(todo);
        }
        adapter.setM_listToDos(m_listTodos);
    }

    private void editTodo(Bundle bundle, ToDo todo) {
        // Sends the adapter's own instance for this id rather than the passed object, so the
        // details screen gets the copy the list holds.
        bundle.putSerializable("todo", adapter.getTodoById(todo.getId()));
        Intent myIntent = new Intent(getActivity(), TodoDetailsActivity.class);
        myIntent.putExtras(bundle);
        startActivityForResult(myIntent, TODO_DETAILS_ACTIVITY);
    }

    private void commentTodo(Bundle bundle, ToDo todo) {
        bundle.putString("objectId", todo.getId());
        bundle.putString("type", "toDo");
        bundle.putString("title", todo.getName());

        Intent myIntent = new Intent(getActivity(), CommentActivity.class);
        myIntent.putExtras(bundle);
        startActivityForResult(myIntent, COMMENTS_ACTIVITY);
    }

    /**
     * "parentId" makes the created to-do a child of this one. The caller's bundle adds project
     * info when the host is MyStuffActivity.
     */
    private void createSubTodo(Bundle bundle, ToDo m_todo) {
        ToDo todo = adapter.getTodoById(m_todo.getId());
        Intent myIntent = new Intent(getActivity(), NewTodoActivity.class);
        myIntent.putExtra("activity", todo.getActivity());
        myIntent.putExtra("selectActivity", false);
        myIntent.putExtra("parentId", todo.getId());
        myIntent.putExtras(bundle);
        startActivityForResult(myIntent, NEW_SUB_TODO_ACTIVITY);
    }


    /**
     * The request uses the application context, so it does not hold the fragment's activity. On
     * success the to-do is removed from its parent's subToDos, or from the activity's list for a
     * top-level to-do, then from the flat list, and the selection, panel and menu are refreshed.
     */
    private void deleteTodo(final ToDo todo) {
        ToDo.deleteTodo(AP4Mobile.getInstance().getApplicationContext(), todo.getId(), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (!todo.getParentId().equals("00000000-0000-0000-0000-000000000000")) {
                    adapter.getTodoById(todo.getParentId()).getSubToDos().remove(todo);
                } else {
                    adapter.getActivitySelected().getM_listTodos().remove(todo);
                }
                adapter.getM_listToDos().remove(todo);
                adapter.setM_listToDos(adapter.getM_listToDos());
                adapter.setIdViewSelected(adapter.getToDoSelected());
                refreshLayout();
                refreshToolbar(false);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    /**
     * Builds the reminder dialog. Each picker can be opened from its button or from its row, and
     * both pickers write into one Calendar that starts at the current moment. On OK an alarm is
     * scheduled at that Calendar's time with the to-do attached for AlarmReceiver.
     */
    private void openReminder(final ToDo todo) {
        final Calendar cal = Calendar.getInstance();
        final View layoutReminder = getActivity().getLayoutInflater().inflate(R.layout.task_reminder, null);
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


        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(), R.style.Input_Data_Popus));
        // chama alertdialog e passa parametros  para mostrar dados
        builder.setCancelable(true);
        builder.setTitle(R.string.reminder_title);
        builder.setView(layoutReminder);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                TextView time = (TextView) layoutReminder.findViewById(R.id.get_reminder_time);
                TextView date = (TextView) layoutReminder.findViewById(R.id.get_reminder_date);
                // Both labels must have left the not_defined text (trimmed, ignoring case), so the
                // alarm is set only once a date and a time have both been picked.
                if (!time.getText().toString().trim().equalsIgnoreCase(getString(R.string.not_defined))
                        && !date.getText().toString().trim().equalsIgnoreCase(getString(R.string.not_defined))) {
                    Intent alarmintent = new Intent(getActivity(), AlarmReceiver.class);
                    alarmintent.putExtra("title", getString(R.string.ap4_notification));
                    alarmintent.putExtra("todo", todo);
                    // The request code comes from the to-do's id, so each to-do has its own
                    // PendingIntent, and AlarmManager.set replaces only the same to-do's earlier
                    // alarm.
                    PendingIntent sender = PendingIntent.getBroadcast(getActivity(), todo.getId().hashCode(), alarmintent,
                            PendingIntent.FLAG_UPDATE_CURRENT | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Toast.makeText(getActivity(), getString(R.string.reminder_set),
                            Toast.LENGTH_SHORT).show();
                    // Get the AlarmManager service
                    AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                    // RTC_WAKEUP takes wall-clock milliseconds and wakes the device when the time
                    // comes.
                    am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.reminder_not_set),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Opens the date picker. A chosen date is shown as day/month/year with a one-based month and
     * no zero padding, and only the year, month and day of cal are changed, so a time picked
     * earlier is kept. The arguments carry today's date split into parts and a minimum date.
     */
    public void setDateForReminder(final TextView v, final Calendar cal) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        final DateDialogFragment newFragment = DateDialogFragment.newInstance(getContext(), R.string.set_date, cal);
        newFragment.setDateDialogFragmentListener(new DateDialogFragment.DateDialogFragmentListener() {
            @Override
            public void dateDialogFragmentDateSet(Calendar date) {
                int monthToShow = date.get(Calendar.MONTH) + 1;
                v.setText(date.get(Calendar.DAY_OF_MONTH) + "/" + monthToShow + "/" + date.get(Calendar.YEAR));
                cal.set(Calendar.MONTH, date.get(Calendar.MONTH));
                cal.set(Calendar.YEAR, date.get(Calendar.YEAR));
                cal.set(Calendar.DAY_OF_MONTH, date.get(Calendar.DAY_OF_MONTH));
            }
        });
        Bundle args = new Bundle();
        Calendar calendar = Calendar.getInstance();
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar months are zero-based, the "MM" pattern is not
        int month = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);
        // Today is written as d/M/yyyy and parsed back with dd/MM/yyyy, which also accepts
        // unpadded numbers. The result is today at midnight, passed as "minimumDate" in
        // milliseconds.
        String date = dayOfMonth + "/" + month + "/" + year;
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        try {
            args.putLong("minimumDate", format.parse(date).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The Date getters give the day of month, a zero-based month and years since 1900, hence
        // the +1 and +1900.
        args.putInt("dia", Calendar.getInstance().getTime().getDate());
        args.putInt("mes", Calendar.getInstance().getTime().getMonth() + 1);
        args.putInt("ano", Calendar.getInstance().getTime().getYear() + 1900);

        newFragment.setArguments(args);
        newFragment.show(transaction, "dialog");
    }

    /**
     * Opens the time picker with the current hour and minute. A chosen time is shown with the
     * minute padded, so 9 hours 5 minutes reads "9:05". Hour, minute and second 0 are copied into
     * cal, so the alarm fires at the start of that minute.
     */
    public void setTimeForReminder(final TextView v, final Calendar cal) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        TimePickerDialogFragment newFragment = TimePickerDialogFragment.newInstance(getContext(), R.string.set_date, cal);
        newFragment.setDateDialogFragmentListener(new TimePickerDialogFragment.DateDialogFragmentListener() {
            @Override
            public void dateDialogFragmentDateSet(Calendar date) {
                if (date.get(Calendar.MINUTE) < 10) {
                    v.setText(date.get(Calendar.HOUR_OF_DAY) + ":0" + date.get(Calendar.MINUTE));
                } else
                    v.setText(date.get(Calendar.HOUR_OF_DAY) + ":" + date.get(Calendar.MINUTE));
                cal.set(Calendar.HOUR_OF_DAY, date.get(Calendar.HOUR_OF_DAY));
                cal.set(Calendar.MINUTE, date.get(Calendar.MINUTE));
                cal.set(Calendar.SECOND, 0);
            }
        });
        Bundle args = new Bundle();
        args.putInt("hour", Calendar.getInstance().getTime().getHours());
        args.putInt("min", Calendar.getInstance().getTime().getMinutes());
        newFragment.setArguments(args);
        newFragment.show(transaction, "dialog");
    }

    /**
     * Fetches the collaborators of the to-do and opens ShareListActivity with them; the picked
     * users come back under SHARE_ACTIVITY to shareActivity. A parse failure skips opening the
     * list. On an error the message uses the HTTP status, or 0 when there was no response.
     */
    public void openShare(String todoId) {
        ToDo.getSharedToDoCollaborators(getActivity(), todoId, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                if (response != null && !response.toString().equals("")) {
                    try {
                        ArrayList<CollaboratorProject> collaborators = new ArrayList<CollaboratorProject>();
                        Gson gson = new Gson();
                        Type collectionType = new TypeToken<Collection<CollaboratorProject>>() {
                        }.getType();
                        Collection<CollaboratorProject> collectionCollaborator = (gson.fromJson(response.toString(), collectionType));
                        // Copied into an ArrayList so the list can go into the intent as a
                        // Serializable extra.
                        Iterator<CollaboratorProject> i = collectionCollaborator.iterator();
                        while (i.hasNext()) {
                            collaborators.add(i.next());
                        }
                        Intent myIntent = new Intent(getActivity(), ShareListActivity.class);
                        myIntent.putExtra("title", getString(R.string.share_todo));
                        myIntent.putExtra("collaborators", collaborators);
                        startActivityForResult(myIntent, SHARE_ACTIVITY);
                    } catch (Exception e) {
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AP4Mobile.getInstance().showMessageError(getActivity(), error.networkResponse != null ? error.networkResponse.statusCode : 0);
            }
        });
    }

    /**
     * In selection mode the title becomes the selected to-do's name and share and remove are
     * shown. Move is shown only when isTodo is true and the host is ProjectMainActivity. Otherwise
     * the activity's description is the title and all three actions are hidden. Search shows only
     * outside selection mode and only when the list has rows.
     */
    public void refreshToolbar(boolean isTodo) {
        if (SelectorMode.getSelectMode()) {
            toolbar.setTitle(adapter.getTodoById(adapter.getToDoSelected().getId()).getName());
            menu.findItem(R.id.option_share).setVisible(true);
            menu.findItem(R.id.option_remove).setVisible(true);
            menu.findItem(R.id.action_search_todo).setVisible(false);
            if (isTodo && getActivity() instanceof ProjectMainActivity) {
                menu.findItem(R.id.option_move).setVisible(true);
            } else {
                menu.findItem(R.id.option_move).setVisible(false);
            }
        } else {
            toolbar.setTitle(adapter.getActivitySelected().getDescription());
            menu.findItem(R.id.option_move).setVisible(false);
            menu.findItem(R.id.option_share).setVisible(false);
            menu.findItem(R.id.option_remove).setVisible(false);

        }

        if (!adapter.getM_listToDos().isEmpty() && !SelectorMode.getSelectMode()) {
            menu.findItem(R.id.action_search_todo).setVisible(true);
        } else if(!SelectorMode.getSelectMode())
            menu.findItem(R.id.action_search_todo).setVisible(false);


    }

    /**
     * Chooses the empty-state text by host, sets the image, and shows the panel exactly when the
     * adapter's current list is empty, so a search with no matches shows it too.
     */
    private void refreshLayout() {
        String subject;
        if (getContext() instanceof MyStuffActivity) {
            subject = getActivity().getResources().getString(R.string.todos_empty_mystuff);
        } else
            subject = getActivity().getResources().getString(R.string.todos_empty);
        TextView noDataText = (TextView) nodata.findViewById(R.id.no_data_list);
        nodata.findViewById(R.id.imagePhoto).setBackground(getResources().getDrawable(R.drawable.module_approvals_pressed));
        noDataText.setText(subject);
        if (adapter.getM_listToDos().isEmpty()) {
            nodata.setVisibility(View.VISIBLE);
        } else
            nodata.setVisibility(View.GONE);
    }

    /**
     * Builds {"usersShare": [...], "usersUnshare": [...]} from the ids of the users picked and
     * dropped in the share list. On success it toasts a summary. For example, picked X and Y with
     * Z dropped gives the shared_with text, a newline, "X, Y", a newline, the unshared_with text,
     * a newline, and "Z". No toast appears when both lists are empty.
     */
    public void shareActivity(Intent data) {
        final ArrayList<CollaboratorProject> collaboratorsSelected = (ArrayList<CollaboratorProject>) (data.getSerializableExtra("selectedCollaborators"));
        final ArrayList<CollaboratorProject> collaboratorsUnselected = (ArrayList<CollaboratorProject>) (data.getSerializableExtra("unselectedCollaborators"));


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
        } catch (JSONException e) {
        }

        ToDo.shareToDoWithCollaborators(getActivity(), adapter.getToDoSelected().getId(), json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A reply that comes after the screen has gone finds no activity.
                if (getActivity() == null) return;
                String shared = "";
                if (collaboratorsSelected.size() > 0) {
                    shared += getString(R.string.shared_with) + "\n";
                    for (int i = 0; i < collaboratorsSelected.size(); i++) {
                        if (collaboratorsSelected.size() - 1 == i)
                            shared += collaboratorsSelected.get(i).getName();
                        else
                            shared += collaboratorsSelected.get(i).getName() + ", ";
                    }

                }
                if (collaboratorsUnselected.size() > 0) {
                    if (collaboratorsSelected.size() > 0)
                        shared += "\n" + getString(R.string.unshared_with) + "\n";
                    else
                        shared += getString(R.string.unshared_with) + "\n";
                    for (int i = 0; i < collaboratorsUnselected.size(); i++) {
                        if (collaboratorsUnselected.size() - 1 == i)
                            shared += collaboratorsUnselected.get(i).getName();
                        else
                            shared += collaboratorsUnselected.get(i).getName() + ", ";

                    }
                }
                if (collaboratorsSelected.size() > 0 || collaboratorsUnselected.size() > 0) {
                    Toast.makeText(getActivity(), shared, Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    /**
     * Serialises the to-do field by field, with the given activity in place of its own. Assignees,
     * photos, files and sub-to-dos are each converted to JSON objects through Gson. It then sends
     * the update. On success the selected to-do is removed from this activity's list and the flat
     * list, since it now belongs elsewhere, and the selection is cleared.
     */
    public void updateTodo(ToDo object, Activity act) {

        JSONObject json = new JSONObject();
        Gson gson = new Gson();
        try {
            json.put("id", object.getId());
            json.put("name", object.getName());
            json.put("description", object.getDescription());
            json.put("version", object.getVersion());
            json.put("startDate", object.getStartDate());
            json.put("endDate", object.getEndDate());
            json.put("editDate", object.getEditDate());
            ArrayList<Collaborator> col = new ArrayList<>();
            col.add(new Collaborator(AP4Mobile.getInstance().getUserInfo().getUserId(), AP4Mobile.getInstance().getUserInfo().getName()));
            JSONArray assignees = new JSONArray();
            for (int i = 0; i < object.getAssignees().size(); i++) {
                assignees.put(new JSONObject(gson.toJson(object.getAssignees().get(i))));
            }
            json.put("assignees", assignees);
            json.put("numComments", object.getNumComments());
            json.put("progress", object.getProgress());
            JSONArray photos = new JSONArray();
            for (int i = 0; i < object.getPhotos().size(); i++) {
                photos.put(new JSONObject(gson.toJson(object.getPhotos().get(i))));
            }
            json.put("photos", photos);
            JSONArray files = new JSONArray();
            for (int i = 0; i < object.getFiles().size(); i++) {
                files.put(new JSONObject(gson.toJson(object.getFiles().get(i))));
            }
            json.put("files", files);
            // act.toJson() must return a JSON object string; otherwise the JSONException skips the
            // request.
            json.put("activity", new JSONObject(act.toJson()));
            json.put("statusId", object.getStatusId());
            json.put("parentId", object.getParentId());
            JSONArray subTodos = new JSONArray();
            for (int i = 0; i < object.getSubToDos().size(); i++) {
                subTodos.put(new JSONObject(gson.toJson(object.getSubToDos().get(i))));
            }
            json.put("subToDos", subTodos);

            ToDo.updateTodo(getActivity(), object.getId(), json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    adapter.getActivitySelected().getM_listTodos().remove(adapter.getToDoSelected());
                    adapter.getM_listToDos().remove(adapter.getToDoSelected());
                    adapter.setIdViewSelected(null);
                    refreshLayout();
                    refreshToolbar(false);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
        } catch (JSONException e) {
        }
    }

    /**
     * Opening search disables pull-to-refresh, hides the FAB, sets the global search flag and
     * empties the list so only matches appear under a hint panel. Closing restores the activity's
     * full list, clears the selection and selection mode, and hides the action menu.
     */
    public void initSearchView() {
        // INIT SEARCHVIEW
        search.initSearchView(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {
                swypeRefresh.setEnabled(false);
                fab_button.hideFab();
                Filter_Activity_Todos.isSearchMode = true;
                adapter.showLayoutMenu(false);
                adapter.setM_listToDos(new ArrayList<ToDo>());
                getActivity().findViewById(R.id.searchView).setVisibility(View.VISIBLE);
                ((TextView) getView().findViewById(R.id.searchHint)).setText(R.string.search_for_tasks);
                TextView tx2 = ((TextView) getView().findViewById(R.id.searchHint2));
                tx2.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSearchViewClosed() {
                Filter_Activity_Todos.isSearchMode = false;
                swypeRefresh.setEnabled(true);
                fab_button.showFab();
                getView().findViewById(R.id.searchView).setVisibility(View.GONE);
                adapter.getM_listToDos().clear();
                adapter.setM_listToDos(adapter.getActivitySelected().getM_listTodos());
                adapter.setToDoSelected(null);
                SelectorMode.setSelectMode(false);
                getActivity().findViewById(R.id.layout_menu).setVisibility(View.GONE);
                adapter.showLayoutMenu(false);
            }
        }, new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting does nothing more, because results already follow each text change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters the activity's full to-do list on every change. With no matches, empty
                // text shows the starting hint and any other text shows a no-results message
                // containing the query. When there are matches the hint panel is hidden.
                List<ToDo> m_list;
                m_list = Filter_Activity_Todos.filterByText(newText, activitySelected.getM_listTodos());
                if (m_list.isEmpty()) {
                    if (newText.equals("")) {
                        getActivity().findViewById(R.id.searchView).setVisibility(View.VISIBLE);
                        ((TextView) getView().findViewById(R.id.searchHint)).setText(R.string.search_for_tasks);
                        TextView tx2 = ((TextView) getView().findViewById(R.id.searchHint2));
                        tx2.setVisibility(View.VISIBLE);
                    } else {
                        getActivity().findViewById(R.id.searchView).setVisibility(View.VISIBLE);
                        ((TextView) getActivity().findViewById(R.id.searchHint)).setText(getActivity().getResources().getString(R.string.no_results_tasks, newText));
                        getActivity().findViewById(R.id.searchHint2).setVisibility(View.GONE);
                    }
                } else {
                    getActivity().findViewById(R.id.searchView).setVisibility(View.GONE);
                }
                adapter.setM_listToDos(m_list);
                return true;
            }
        });
    }

    /**
     * Reloads only from the activity's in-memory list, with no server request, and stops the
     * spinner at once.
     */
    @Override
    public void onRefresh() {
        adapter.setM_listToDos(activitySelected.getM_listTodos());
        swypeRefresh.setRefreshing(false);
    }

    /**
     * Dispatches on the clicked view's id. The action buttons act on the adapter's selected to-do,
     * while expanding and row selection use the to-do id stored in the view's tag. The empty panel
     * is refreshed after every click.
     */
    @Override
    public void onItemClick(View v) {
        switch (v.getId()) {
            case R.id.btn_more:
                Bundle bundle = updateProjectInfo(adapter.getToDoSelected());
                editTodo(bundle, adapter.getToDoSelected());
                break;
            case R.id.btn_comments:
                Bundle bundle1 = updateProjectInfo(adapter.getToDoSelected());
                commentTodo(bundle1, adapter.getToDoSelected());
                break;
            case R.id.reminder:
                openReminder(adapter.getToDoSelected());
                break;
            case R.id.btn_newSubtodos:
                Bundle bundle2 = updateProjectInfo(adapter.getToDoSelected());
                createSubTodo(bundle2, adapter.getToDoSelected());
                break;
            case R.id.btn_subtodos:
                //SUBTODOS
                if (!adapter.getPosSubTodosOpen().contains(v.getTag())) {
                    CustomSwipeRefreshLayout v1 = (CustomSwipeRefreshLayout) getActivity().findViewById(R.id.Todo_Swipe);
                    adapter.getPosSubTodosOpen().add((String)v.getTag());
                    updateSubTodos();
                } else {
                    adapter.getPosSubTodosOpen().remove(v.getTag());
                    updateSubTodos();
                }
                break;
            default:
                // A plain row click flips the FAB, selects the tagged to-do, and updates the menu
                // according to whether it is a to-do.
                if (fab_button.getFab().getVisibility() == View.VISIBLE) {
                    fab_button.hideFab();
                    fab_button.getFab().setVisibility(View.GONE);
                } else {
                    fab_button.getFab().setVisibility(View.VISIBLE);
                    fab_button.showFab();
                }
                adapter.setIdViewSelected(adapter.getTodoById((String) v.getTag()));
                refreshToolbar(adapter.isTodo(adapter.getTodoById((String) v.getTag())));
                break;
        }
        refreshLayout();
    }

    /**
     * Only inside MyStuffActivity: a sub-to-do first copies its project id and name from its
     * parent, which changes the passed object, and the bundle gets projectId, projectName and
     * myStuff=true. Any other host gets an empty bundle.
     */
    public Bundle updateProjectInfo(ToDo todo) {
        Bundle bundle = new Bundle();
        if (getActivity() instanceof MyStuffActivity) {
            if (!todo.getParentId().equals("00000000-0000-0000-0000-000000000000")) {
                ToDo todoAux = adapter.getTodoById(todo.getParentId());
                todo.setProjectName(todoAux.getProjectName());
                todo.setProjectId(todoAux.getProjectId());
            }
            bundle.putString("projectId", todo.getProjectId());
            bundle.putString("projectName", todo.getProjectName());
            bundle.putBoolean("myStuff", true);
        }
        return bundle;
    }
}
