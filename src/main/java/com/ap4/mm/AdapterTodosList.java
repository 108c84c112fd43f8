package com.ap4.mm;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ap4.mm.model.Activity;
import com.ap4.mm.model.Collaborator;
import com.ap4.mm.model.Project;
import com.ap4.mm.model.ToDo;
import com.ap4.mm.utils.DragSortRecycler;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for the mixed header and to-do rows; it is also the click listener set on every to-do
 * row, and it implements the drag-state callbacks with empty bodies.
 */
public class AdapterTodosList extends RecyclerView.Adapter<AdapterTodosList.ViewHolder> implements View.OnClickListener,DragSortRecycler.OnDragStateChangedListener{

    /**
     * Hosting screen, used for string resources, toasts, looking up the bottom menu and search
     * views in its window, and starting the share chooser.
     */
    private android.app.Activity context;

    /**
     * Master copy of the to-dos from the last load, kept apart from the displayed rows; expanding
     * a header copies from here into list, and search, filterByUsers and sendTodos all read from
     * here.
     */
    ArrayList<ToDo> todos = new ArrayList<>();
    ArrayList<ToDo> filter_Todos = new ArrayList<>();

    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder; a row is
     * a group header exactly when its object is an Activity.
     */
    private final int TODOGROUP_VIEW = 0;
    private final int TODOITEM_VIEW = 1;

    /**
     * One-shot highlight marker; onBindViewHolder blinks the row whose id matches and then clears
     * it, so later rebinds of that row do not blink again.
     */
    private String addedObjectId = "";
    /**
     * Id of the tapped to-do, or empty when none; bind paints the matching row as selected and
     * showLayoutMenu(true) reads it to fill the comment count.
     */
    private String selectedToDoId = "";
    /**
     * Set by a permitted long press on an activity header, so that whatever handles the following
     * context menu knows which activity it concerns.
     */
    private  String selectedActivityId = "";
    private ListTodosFragment fragment;

    private OnItemClickListener onItemClickListener;

    private ArrayList<Object> list;
    /**
     * Held only through its getter and setter in this class, for callers that keep a copy of the
     * rows while a search is shown.
     */
    private ArrayList<Object> listBeforeSearch;

    /**
     * Grouping modes stored in filter; each loader sets the mode before its request starts, and
     * bind, header taps, removeTodo and sendTodos branch on it.
     */
    public final int FILTER_ACTIVITIES = 10;
    public final int FILTER_DATE = 20;
    public final int FILTER_MINE = 30;
    public final int FILTER_COMPLETED = 40;

    private int filter;
    private LoadingDialog loadingDialog;

    /**
     * Copy of the collaborators last passed to filterByUsers; every loader resets it to null, and
     * sendTodos uses it to title the shared text with their names.
     */
    private ArrayList<Collaborator> collaboratorsFiltered;

    private boolean isOnClick;
    private float mDownX;
    private float mDownY;
    private final float SCROLL_THRESHOLD = 3.0F;

    /**
     * Starts with an empty row list, so getItemCount works before any load. The loading dialog is
     * built once here and reused by every loader.
     */
    public AdapterTodosList(android.app.Activity context,ListTodosFragment fragment) {
        this.context = context;
        loadingDialog = new LoadingDialog(context);
        setList(new ArrayList<Object>());
        this.fragment = fragment;
    }

    public void setOnItemClickListener(final OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemViewType(int position) {
        Object object = getList().get(position);

        if (object instanceof Activity) {
            return TODOGROUP_VIEW;
        } else {
            return TODOITEM_VIEW;
        }
    }

    @Override
    public void onDragStart() {

    }

    @Override
    public void onDragStop() {

    }

    /**
     * Only the two codes from getItemViewType reach this switch; each inflates its layout without
     * attaching it, as RecyclerView requires, and wraps it in the matching holder.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = null;
        View view;
        switch (viewType) {
            case TODOGROUP_VIEW:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.todo_group, parent, false);
                holder = new TodoGroupHolder(view);
                break;
            case TODOITEM_VIEW:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.todo_item, parent, false);
                holder = new TodoItemHolder(view);
                break;
        }

        return holder;
    }

    /**
     * Listeners set here capture position at bind time. The methods that change list here mostly
     * end with notifyDataSetChanged, which rebinds the rows and refreshes these captured
     * positions.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Object object = getList().get(position);

        if (object instanceof Activity) {
            final Activity activity = (Activity) object;
            TodoGroupHolder todoGroupHolder = (TodoGroupHolder) holder;

            // Only the by-activity mode shows the add button and handles long presses; clearing
            // the selection and hiding the menu before fragment.addTodo keeps the bottom menu from
            // pointing at a stale to-do.
            if(getFilter() == FILTER_ACTIVITIES) {

                todoGroupHolder.btnAdd.setVisibility(View.VISIBLE);
                todoGroupHolder.btnAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setSelectedToDoId("");
                        showLayoutMenu(false);
                        fragment.addTodo(activity);
                    }
                });

                todoGroupHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // As on the phone, only a project power user renames or deletes an
                        // activity, and never the general one; the context menu reads this id.
                        if (!AP4Mobile.getInstance().getProjectInfo().isProjectPowerUser()
                                || AP4Mobile.getInstance().getGeneralActivity().getActivityId().equals(activity.getActivityId())) {
                            // Returning true consumes the long press so nothing further happens
                            // for a refused user; returning false below lets Android go on with
                            // the long click, which shows a context menu if one is registered for
                            // the view.
                            Toast.makeText(context, context.getString(R.string.task_msg_not_permission), Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        setSelectedActivityId(activity.getActivityId());
                        Toast.makeText(context,context.getString(R.string.new_task),Toast.LENGTH_SHORT).show();
                        return false;
                    }
                });
                todoGroupHolder.txtNumTodos.setBackgroundResource(R.drawable.gradient_today);
                todoGroupHolder.txtNumTodos.setText(activity.getNumTodos() + "");
                todoGroupHolder.txtGroupName.setText(activity.getDescription());
            }
            else if(getFilter() == FILTER_DATE)
            {
                // Date headers hold the localized bucket strings from the activitiesByDate array,
                // so each description is matched case-insensitively against the four bucket
                // strings to pick its badge gradient and label.
                if(activity.getDescription().equalsIgnoreCase(context.getString(R.string.overdue)))
                {
                    todoGroupHolder.btnAdd.setVisibility(View.GONE);
                    todoGroupHolder.txtNumTodos.setBackgroundResource(R.drawable.gradient_overdue);
                    todoGroupHolder.txtNumTodos.setText(activity.getNumTodos() + "");
                    todoGroupHolder.txtGroupName.setText(context.getString(R.string.overdue));
                }
                else if(activity.getDescription().equalsIgnoreCase(context.getString(R.string.today)))
                {
                    todoGroupHolder.btnAdd.setVisibility(View.GONE);
                    todoGroupHolder.txtNumTodos.setBackgroundResource(R.drawable.gradient_today);
                    todoGroupHolder.txtNumTodos.setText(activity.getNumTodos() + "");
                    todoGroupHolder.txtGroupName.setText(context.getString(R.string.today));
                }
                else if(activity.getDescription().equalsIgnoreCase(context.getString(R.string.this_week)))
                {
                    todoGroupHolder.btnAdd.setVisibility(View.GONE);
                    todoGroupHolder.txtNumTodos.setBackgroundResource(R.drawable.gradient_this_week);
                    todoGroupHolder.txtNumTodos.setText(activity.getNumTodos() + "");
                    todoGroupHolder.txtGroupName.setText(context.getString(R.string.this_week));
                }
                else if(activity.getDescription().equalsIgnoreCase(context.getString(R.string.later)))
                {
                    todoGroupHolder.btnAdd.setVisibility(View.GONE);
                    todoGroupHolder.txtNumTodos.setBackgroundResource(R.drawable.gradient_later);
                    todoGroupHolder.txtNumTodos.setText(activity.getNumTodos() + "");
                    todoGroupHolder.txtGroupName.setText(context.getString(R.string.later));
                }
            }
            else if(getFilter() == FILTER_MINE)
            {
                // The user's own to-dos use the same four bucket headers as the date mode, built
                // from the same string array, so this branch paints them the same way.
                if(activity.getDescription().equalsIgnoreCase(context.getString(R.string.overdue)))
                {
                    todoGroupHolder.btnAdd.setVisibility(View.GONE);
                    todoGroupHolder.txtNumTodos.setBackgroundResource(R.drawable.gradient_overdue);
                    todoGroupHolder.txtNumTodos.setText(activity.getNumTodos() + "");
                    todoGroupHolder.txtGroupName.setText(context.getString(R.string.overdue));
                }
                else if(activity.getDescription().equalsIgnoreCase(context.getString(R.string.today)))
                {
                    todoGroupHolder.btnAdd.setVisibility(View.GONE);
                    todoGroupHolder.txtNumTodos.setBackgroundResource(R.drawable.gradient_today);
                    todoGroupHolder.txtNumTodos.setText(activity.getNumTodos() + "");
                    todoGroupHolder.txtGroupName.setText(context.getString(R.string.today));
                }
                else if(activity.getDescription().equalsIgnoreCase(context.getString(R.string.this_week)))
                {
                    todoGroupHolder.btnAdd.setVisibility(View.GONE);
                    todoGroupHolder.txtNumTodos.setBackgroundResource(R.drawable.gradient_this_week);
                    todoGroupHolder.txtNumTodos.setText(activity.getNumTodos() + "");
                    todoGroupHolder.txtGroupName.setText(context.getString(R.string.this_week));
                }
                else if(activity.getDescription().equalsIgnoreCase(context.getString(R.string.later)))
                {
                    todoGroupHolder.btnAdd.setVisibility(View.GONE);
                    todoGroupHolder.txtNumTodos.setBackgroundResource(R.drawable.gradient_later);
                    todoGroupHolder.txtNumTodos.setText(activity.getNumTodos() + "");
                    todoGroupHolder.txtGroupName.setText(context.getString(R.string.later));
                }
            }
            else
            {
                // Reached in completed mode and while filter still has its initial value of 0; the
                // add button is hidden and the header shows its own description.
                todoGroupHolder.btnAdd.setVisibility(View.GONE);
                todoGroupHolder.txtNumTodos.setBackgroundResource(R.drawable.gradient_today);
                todoGroupHolder.txtNumTodos.setText(activity.getNumTodos() + "");
                todoGroupHolder.txtGroupName.setText(activity.getDescription());
            }

            // In date and own-to-dos modes a header tap expands by due-date bucket; in completed
            // mode a tap does nothing, because loadTodosCompleted already places every to-do under
            // its header.
            todoGroupHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if(getFilter() == FILTER_ACTIVITIES) onClickFilterByActivity(activity,position);
                    else if (getFilter() == FILTER_DATE) onClickFilterByDate(activity,position);
                    else if (getFilter() == FILTER_MINE) onClickFilterByDate(activity,position);
                }
            });

            if (activity.getActivityId().equals(getAddedObjectId())) {
                // The TransitionDrawable blinks for 1500 ms while the row slides in. The padding
                // is set again after the background swap, because a new background drawable can
                // replace the view's padding, and the marker is cleared so a later rebind does not
                // blink again.
                todoGroupHolder.itemView.setBackgroundResource(R.drawable.blink_effect);
                ((TransitionDrawable)todoGroupHolder.itemView.getBackground()).startTransition(1500);
                Animation anim = AnimationUtils.loadAnimation(AP4Mobile.getInstance().getApplicationContext(), R.anim.slide_in_top);
                todoGroupHolder.itemView.startAnimation(anim);
                todoGroupHolder.itemView.setPadding((int) context.getResources().getDimension(R.dimen.global_margin), (int) context.getResources().getDimension(R.dimen.global_margin), 0, (int) context.getResources().getDimension(R.dimen.global_margin));
                setAddedObjectId("");
            }
        } else if (object instanceof ToDo) {
            final ToDo todo = (ToDo) object;

            TodoItemHolder todoItemHolder = (TodoItemHolder) holder;
            // A tap selects the to-do for the comments and details buttons (onClick).
            todoItemHolder.itemView.setOnClickListener(this);

            todoItemHolder.btnSubtodos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    showTodos(position,todo);
                }
            });

            // a non-empty parent id marks a sub-todo, which is shown indented
            if(!todo.getParentId().equals("00000000-0000-0000-0000-000000000000"))
            {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
                params.setMargins(30,0, 0, 0);
                ((ViewGroup)todoItemHolder.itemView).getChildAt(0).setLayoutParams(params);

            }
            else
            {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
                params.setMargins(0,0, 0, 0);
                ((ViewGroup)todoItemHolder.itemView).getChildAt(0).setLayoutParams(params);
            }

            if(todo.getSubToDos().size() > 0)
            {
                todoItemHolder.btnSubtodos.setVisibility(View.VISIBLE);
            }
            else
            {
                todoItemHolder.btnSubtodos.setVisibility(View.GONE);
            }

            todoItemHolder.txtTodoName.setText(todo.getName().trim());

            int sizeAssignees  = todo.getAssignees().size();

            String assignees = "";

            // Joins the assignee names with ", " after every name except the last; for names A, B
            // and C the loop builds "A, B, C", and no assignees gives an empty line.
            for(int i = 0;i<sizeAssignees;i++)
            {
                if(i+1==sizeAssignees) assignees += todo.getAssignees().get(i).getName();
                else assignees += todo.getAssignees().get(i).getName()+", ";
            }

            todoItemHolder.txtTodoAssignees.setText(assignees);
            todoItemHolder.txtTodoEndDate.setText(todo.getEndDate());

            todoItemHolder.txtTodoPercentage.setText(todo.getProgress() + "%");

            TextView txtTodoName = todoItemHolder.txtTodoName;

            // Only a progress of exactly 100 gets the strike-through and a ticked box; the flags
            // are replaced, not added to, so anti-aliasing is set in both branches and a recycled
            // row loses an old strike-through.
            if (todo.getProgress() == 100) {
                txtTodoName.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                todoItemHolder.checkBox.setChecked(true);
            } else {
                txtTodoName.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
                todoItemHolder.checkBox.setChecked(false);
            }

            // The checkbox is hidden when oTId is non-null and differs from the fixed id constant;
            // otherwise it is shown and its new checked state after the click decides whether
            // completeTodo marks the to-do done or reopens it.
            if (todo.getoTId() != null && !todo.getoTId().equals("00000000-0000-0000-0000-000000000000")) {
                todoItemHolder.checkBox.setVisibility(View.GONE);
            } else {

                todoItemHolder.checkBox.setVisibility(View.VISIBLE);
                todoItemHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CheckBox c = (CheckBox)view;
                        if(c.isChecked())
                        {
                            completeTodo(todo,true);
                        }
                        else
                        {
                            completeTodo(todo,false);
                        }

                    }
                });

            }

            // Selection is repainted on every bind because a recycled row may still carry the bold
            // text and yellow background of an earlier selection.
            if (getSelectedToDoId().equals(todo.getId())) {
                setSelected(todoItemHolder.itemView,true);
            } else {
                setSelected(todoItemHolder.itemView,false);
            }

            // If the newly added to-do has children, clicking its toggle opens them and the marker
            // moves to the first child's id, so the blink lands on that child when it is bound;
            // otherwise the row itself blinks for 2500 ms and the marker is cleared.
            if (todo.getId().equals(getAddedObjectId()))
            {
                if(!todo.getSubToDos().isEmpty())
                {
                    todoItemHolder.btnSubtodos.performClick();
                    setAddedObjectId(todo.getSubToDos().get(0).getId());
                }
                else
                {
                    todoItemHolder.itemView.setBackgroundResource(R.drawable.blink_effect);
                    ((TransitionDrawable)todoItemHolder.itemView.getBackground()).startTransition(2500);
                    setAddedObjectId("");
                }
            }

        }
        holder.itemView.setTag(object);
    }

    public void showTodos(int position,ToDo todo)
    {
        if(position+1 < list.size() && list.get(position + 1) instanceof ToDo && !((ToDo)list.get(position + 1)).getParentId().equals("00000000-0000-0000-0000-000000000000"))
        {
            for(int i = todo.getSubToDos().size()-1;i>-1;i--)
            {
                list.remove(todo.getSubToDos().get(i));
            }

        }
        else
        {
            for(int i = todo.getSubToDos().size()-1;i>-1;i--)
            {
                list.add(position + 1,todo.getSubToDos().get(i));
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Uses the row object's hashCode as the id; any exception, such as a position outside the
     * list, yields 0 instead of propagating.
     */
    @Override
    public long getItemId(int position) {
        long i = 0;
        try {
            i = getList().get(position).hashCode();
        } catch (Exception e) {

        }

        return i;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Common base type so the adapter's generic parameter can hold both the header holder and the
     * item holder.
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Caches the header row's views once per inflated view, so binding does not repeat the
     * findViewById lookups.
     */
    private static class TodoGroupHolder extends AdapterTodosList.ViewHolder {

        public TextView txtGroupName;
        public TextView txtNumTodos;
        public LinearLayout layoutGroup;
        public ImageView btnAdd;

        public TodoGroupHolder(View itemView) {

            super(itemView);
            txtGroupName = (TextView) itemView.findViewById(R.id.txt_group);
            txtNumTodos = (TextView) itemView.findViewById(R.id.txt_num_todos);
            layoutGroup = (LinearLayout) itemView.findViewById(R.id.layout_group);
            btnAdd = (ImageView) itemView.findViewById(R.id.btn_add);

        }
    }

    private static class TodoItemHolder extends AdapterTodosList.ViewHolder {

        public TextView txtTodoName;
        public TextView txtTodoAssignees;
        public TextView txtTodoEndDate;
        public TextView txtTodoPercentage;
        public CheckBox checkBox;
        public Button btnSubtodos;
        public LinearLayout cell;

        public TodoItemHolder(View itemView) {
            super(itemView);
            txtTodoName = (TextView) itemView.findViewById(R.id.txt_name);
            txtTodoAssignees = (TextView) itemView.findViewById(R.id.txt_assignees);
            txtTodoEndDate = (TextView) itemView.findViewById(R.id.txt_end_date);
            txtTodoPercentage = (TextView) itemView.findViewById(R.id.txt_percentage);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
            btnSubtodos = (Button) itemView.findViewById(R.id.btn_subtodos);
            cell = (LinearLayout) itemView.findViewById(R.id.cell);
        }
    }

    /**
     * Expects a to-do row, since it looks up txt_name inside v. Selected rows get bold text on a
     * yellow background; unselected rows go back to the platform list selector and normal text.
     */
    public void setSelected(View v, boolean selected)
    {
        if(selected)
        {
            ((TextView)v.findViewById(R.id.txt_name)).setTypeface(Typeface.DEFAULT_BOLD);
            v.setBackgroundColor(context.getResources().getColor(R.color.yellow_selected));
        }
        else
        {
            v.setBackgroundDrawable(context.getResources().getDrawable(android.R.drawable.list_selector_background));
            ((TextView)v.findViewById(R.id.txt_name)).setTypeface(Typeface.DEFAULT);

        }
    }

    /**
     * Shows or hides the bottom menu in the hosting window, animating only when its visibility
     * actually changes, so repeated calls do not replay the slide. Showing it reads the comment
     * count of the selected to-do, which must be a row currently in list, since getTodoById
     * searches list only.
     */
    public void showLayoutMenu(boolean show)
    {
        if(show)
        {
            TextView num_comm = (TextView)context.getWindow().findViewById(R.id.txt_num_comments);
            num_comm.setText(getTodoById(getSelectedToDoId()).getNumComments() + "");
            if(context.getWindow().findViewById(R.id.layout_menu).getVisibility()==View.GONE)
            {
                Animation anim = AnimationUtils.loadAnimation(AP4Mobile.getInstance().getApplicationContext(), R.anim.slide_up);
                context.getWindow().findViewById(R.id.layout_menu).findViewById(R.id.layout_menu).startAnimation(anim);
                context.getWindow().findViewById(R.id.layout_menu).findViewById(R.id.layout_menu).setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if(context.getWindow().findViewById(R.id.layout_menu).getVisibility()==View.VISIBLE) {
                Animation anim = AnimationUtils.loadAnimation(AP4Mobile.getInstance().getApplicationContext(), R.anim.slide_down);
                context.getWindow().findViewById(R.id.layout_menu).findViewById(R.id.layout_menu).startAnimation(anim);
                context.getWindow().findViewById(R.id.layout_menu).findViewById(R.id.layout_menu).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Thin setters for the grouping mode; each loader calls the matching one before it fetches, so
     * header taps and later edits branch on the mode the rows were built in.
     */
    public void setFilterActivities()
    {
        setFilter(FILTER_ACTIVITIES);
    }

    public void setFilterDate()
    {
        setFilter(FILTER_DATE);
    }

    public void setFilterMine()
    {
        setFilter(FILTER_MINE);
    }

    public void setFilterCompleted()
    {
        setFilter(FILTER_COMPLETED);
    }

    public void loadTodos() {
        ToDo.getOpenTodos(context, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                final Gson gson = new Gson();

                final Type collectionType = new TypeToken<Collection<ToDo>>() {
                }.getType();

                Collection<ToDo> collectionTodos = gson.fromJson(response.toString(), collectionType);

                todos.clear();
                for (final Iterator<ToDo> i = collectionTodos.iterator(); i.hasNext(); ) {
                    todos.add(i.next());
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    /**
     * Builds the by-activity view in two chained requests: the activities first, then, inside its
     * success callback, the open to-dos, so the header counts are computed only after both have
     * arrived. Only headers are placed in list; their to-dos are inserted later by header taps.
     */
    public void loadTodosByActivity(final SwipeRefreshLayout swypeRefresh) {

        collaboratorsFiltered = null;

        showLayoutMenu(false);
        getList().clear();
        setFilterActivities();
        Project.getActivities(context, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                final Gson gson = new Gson();

                final Type collectionType = new TypeToken<Collection<Activity>>() {
                }.getType();

                Collection<Activity> collectionActivities = gson.fromJson(response.toString(), collectionType);

                list.clear();

                for (final Iterator<Activity> i = collectionActivities.iterator(); i.hasNext(); ) {

                    Activity act = i.next();
                    // Renames the default activity, sent as "General" or "Geral", to the localized
                    // not-specified label; the removal check further down compares against that
                    // label, so this rename must happen first.
                    if(act.getDescription().equalsIgnoreCase("General") || act.getDescription().equalsIgnoreCase("Geral"))
                    {
                        act.setDescription(context.getString(R.string.category_not_specified));
                    }

                    list.add(act);
                }


                ToDo.getOpenTodos(context, null, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        final Gson gson = new Gson();

                        final Type collectionType = new TypeToken<Collection<ToDo>>() {
                        }.getType();

                        Collection<ToDo> collectionTodos = gson.fromJson(response.toString(), collectionType);

                        todos.clear();
                        for (final Iterator<ToDo> i = collectionTodos.iterator(); i.hasNext(); ) {
                            todos.add(i.next());
                        }

                        // Walks the headers from the end so that removing one at j does not shift
                        // the headers still to be visited. Each count is rebuilt from zero by
                        // matching the header with Activity.equals against every to-do's activity.
                        for (int j = list.size() - 1; j > -1; j--) {
                            if (list.get(j) instanceof Activity) {
                                ((Activity) list.get(j)).setNumTodos(0);

                                for (int i = 0; i < todos.size(); i++) {
                                    if (((Activity) list.get(j)).equals(todos.get(i).getActivity())) {
                                        ((Activity) list.get(j)).setNumTodos(((Activity) list.get(j)).getNumTodos() + 1);
                                    }
                                }

                                // Only the not-specified header is dropped when it has no open
                                // to-dos; every other activity header stays, even with a count of
                                // 0.
                                if(((Activity) list.get(j)).getDescription().equalsIgnoreCase(context.getString(R.string.category_not_specified)) && ((Activity) list.get(j)).getNumTodos() == 0)
                                {
                                    list.remove(list.get(j));
                                }
                            }
                        }

                        // Stops the pull-to-refresh spinner when the load came from a swipe, then
                        // rebinds and dismisses the loading dialog; the error paths below do the
                        // same cleanup without rebinding.
                        if (swypeRefresh != null) {
                            swypeRefresh.setRefreshing(false);
                        }
                            notifyDataSetChanged();
                            LoadingDialog.dismissDialog(loadingDialog);
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (swypeRefresh != null) {
                            swypeRefresh.setRefreshing(false);
                        }
                        LoadingDialog.dismissDialog(loadingDialog);
                    }
                });
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (swypeRefresh != null) {
                    swypeRefresh.setRefreshing(false);
                }
                LoadingDialog.dismissDialog(loadingDialog);

            }
        });
    }

    /**
     * The loading dialog is shown only when the call did not come from a swipe, because in that
     * case the swipe spinner already shows progress.
     */
    public void loadTodosByDate(final SwipeRefreshLayout swypeRefresh) {

        collaboratorsFiltered = null;

        showLayoutMenu(false);

        if(swypeRefresh == null) {
            LoadingDialog.showDialog(loadingDialog);
        }

        getList().clear();
        setFilterDate();

        // Each bucket header is built from the same array string passed twice, and later code
        // compares both getActivityId and getDescription of these headers to the bucket strings.
        // The counting below writes to list positions 0 to 3, so the array order must be overdue,
        // today, this week, later for each count to land on its header.
        String[] list_today = context.getResources().getStringArray(R.array.activitiesByDate);

        for(String item : list_today) {
            list.add(new Activity(item,item));
        }

        ToDo.getOpenTodos(context, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                final Gson gson = new Gson();

                final Type collectionType = new TypeToken<Collection<ToDo>>() {
                }.getType();

                Collection<ToDo> collectionTodos = gson.fromJson(response.toString(), collectionType);

                todos.clear();
                for (final Iterator<ToDo> i = collectionTodos.iterator(); i.hasNext(); ) {
                    ToDo toDo = i.next();
                    todos.add(toDo);

                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                    Date dateToday = new Date();
                    java.util.Date date = new Date();

                    try {
                            // Formatting now as dd/MM/yyyy and parsing it back drops the time of
                            // day, giving local midnight, the same time the parsed due date has.
                            // For a to-do due two days ahead the difference is 172,800,000 ms,
                            // which divided by 86,400,000 gives 2; rounding keeps a 23- or 25-hour
                            // day across a clock change at one whole day.
                            dateToday = sdf.parse(sdf.format(new Date()));
                            date = new SimpleDateFormat("dd/MM/yyyy").parse(toDo.getEndDate());
                    }
                    catch (ParseException e) {
                    }

                    long startTime = dateToday.getTime();
                    long endTime = date.getTime();
                    // whole days between today and the due date
                    long diffDates = Math.round((endTime - startTime) / (double) (1000 * 60 * 60 * 24));

                    // Buckets by whole days: a negative value counts as overdue (position 0), 0 as
                    // today (1), 1 to 7 as this week (2), and 8 or more as later (3); for example
                    // 7 lands in this week and 8 in later.
                    if(diffDates<0) ((Activity) list.get(0)).setNumTodos(((Activity) list.get(0)).getNumTodos() +1);
                    else if(diffDates == 0) ((Activity) list.get(1)).setNumTodos(((Activity) list.get(1)).getNumTodos() +1);
                    else if (diffDates>0 && diffDates<8) ((Activity) list.get(2)).setNumTodos(((Activity) list.get(2)).getNumTodos() +1);
                    else ((Activity) list.get(3)).setNumTodos(((Activity) list.get(3)).getNumTodos() +1);
                }

                if (swypeRefresh != null) {
                    swypeRefresh.setRefreshing(false);
                }
                    notifyDataSetChanged();
                    LoadingDialog.dismissDialog(loadingDialog);
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (swypeRefresh != null) {
                    swypeRefresh.setRefreshing(false);
                }
                LoadingDialog.dismissDialog(loadingDialog);
            }
        });
    }

    public void loadMyTodos(final SwipeRefreshLayout swypeRefresh) {

        collaboratorsFiltered = null;

        showLayoutMenu(false);

        if(swypeRefresh == null) {
            LoadingDialog.showDialog(loadingDialog);
        }

        getList().clear();
        setFilterMine();

        String[] list_today = context.getResources().getStringArray(R.array.activitiesByDate);

        for(String item : list_today) {
            list.add(new Activity(item,item));
        }

        ToDo.getOpenTodos(context, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                final Gson gson = new Gson();

                final Type collectionType = new TypeToken<Collection<ToDo>>() {
                }.getType();

                Collection<ToDo> collectionTodos = gson.fromJson(response.toString(), collectionType);

                todos.clear();
                for (final Iterator<ToDo> i = collectionTodos.iterator(); i.hasNext(); ) {
                    ToDo toDo = i.next();

                    for(Collaborator collab : toDo.getAssignees())
                    {
                        if(collab.getId().equals(AP4Mobile.getInstance().getUserInfo().getUserId()))
                        {
                            todos.add(toDo);

                            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                            Date dateToday = new Date();
                            java.util.Date date = new Date();

                            try {
                                dateToday = sdf.parse(sdf.format(new Date()));
                                date = new SimpleDateFormat("dd/MM/yyyy").parse(toDo.getEndDate());
                            }
                            catch (ParseException e) {
                            }

                            long startTime = dateToday.getTime();
                            long endTime = date.getTime();
                            long diffDates = Math.round((endTime - startTime) / (double) (1000 * 60 * 60 * 24));

                            if(diffDates<0) ((Activity) list.get(0)).setNumTodos(((Activity) list.get(0)).getNumTodos() +1);
                            else if(diffDates == 0) ((Activity) list.get(1)).setNumTodos(((Activity) list.get(1)).getNumTodos() +1);
                            else if (diffDates>0 && diffDates<8) ((Activity) list.get(2)).setNumTodos(((Activity) list.get(2)).getNumTodos() +1);
                            else ((Activity) list.get(3)).setNumTodos(((Activity) list.get(3)).getNumTodos() +1);

                            // Stops at the first match, so a to-do is added and counted once even
                            // if the user's id appears twice among its assignees.
                            break;
                        }

                    }
                }

                if (swypeRefresh != null) {
                    swypeRefresh.setRefreshing(false);
                }
                    notifyDataSetChanged();
                    LoadingDialog.dismissDialog(loadingDialog);
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (swypeRefresh != null) {
                    swypeRefresh.setRefreshing(false);
                }
                LoadingDialog.dismissDialog(loadingDialog);
            }
        });
    }

    /**
     * Builds the completed view in one request and places every to-do under its header right away,
     * so header taps need no expansion in this mode.
     */
    public void loadTodosCompleted(final SwipeRefreshLayout swypeRefresh)
    {

        collaboratorsFiltered = null;

        showLayoutMenu(false);

        if(swypeRefresh == null) {
            LoadingDialog.showDialog(loadingDialog);
        }

        getList().clear();
        setFilterCompleted();

         ToDo.getCompletedTodos(context, null, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    final Gson gson = new Gson();

                    final Type collectionType = new TypeToken<Collection<ToDo>>() {
                    }.getType();

                    Collection<ToDo> collectionTodos = gson.fromJson(response.toString(), collectionType);

                    todos.clear();
                    for (final Iterator<ToDo> i = collectionTodos.iterator(); i.hasNext(); ) {
                        todos.add(i.next());
                    }

                    list.clear();

                    ArrayList<Activity> activities = new ArrayList<>();

                    // Collects each distinct activity once, using List.contains and so the
                    // activities' equals, in the order it first appears among the completed
                    // to-dos.
                    for(int i = 0;i<todos.size();i++)
                    {
                        if(!activities.contains(todos.get(i).getActivity()))
                        activities.add(todos.get(i).getActivity());
                    }

                    for(final Iterator<Activity> i = activities.iterator();i.hasNext();)
                    {
                        Activity activity = i.next();

                        // Each header's count starts from zero and rises as its to-dos are
                        // appended right after it, matched by activity id; headers keep the order
                        // of first appearance, and to-dos keep the server's order within each
                        // header.
                        activity.setNumTodos(0);

                        if(activity.getDescription().equalsIgnoreCase("General") || activity.getDescription().equalsIgnoreCase("Geral"))
                        {
                            activity.setDescription(context.getString(R.string.category_not_specified));
                        }

                        list.add(activity);

                        for(int j =0;j<todos.size();j++)
                        {
                            if(activity.getActivityId().equals(todos.get(j).getActivity().getActivityId()))
                            {
                                activity.setNumTodos(activity.getNumTodos()+1);
                                list.add(todos.get(j));
                            }
                        }

                        if(activity.getNumTodos()==0)
                        {
                            list.remove(activity);
                        }
                    }

                    if (swypeRefresh != null) {
                        swypeRefresh.setRefreshing(false);
                    }

                        notifyDataSetChanged();
                        LoadingDialog.dismissDialog(loadingDialog);
                }

            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (swypeRefresh != null) {
                        swypeRefresh.setRefreshing(false);
                    }
                    LoadingDialog.dismissDialog(loadingDialog);
                }
            });
    }

    public Object get(int location) {
        return getList().get(location);
    }


    /**
     * Returns the replaced row, or null when the set throws, for example on a position outside the
     * list; a successful replacement rebinds every row.
     */
    public Object set(int location, Object object) {
        Object previousObject = null;

        try {
            previousObject = getList().set(location, object);

            notifyDataSetChanged();
        } catch (Exception e) {
            previousObject = null;
        }

        return previousObject;
    }

    public void swapItems(int from, int to) {

        closeAllSubTodos();

        Object temp = getList().get(from);

        if (temp != null && to != 0) {

            if(temp instanceof ToDo)
            {
                set(from, getList().get(to));
                set(to,temp);
            }
        }


    }

    public void onClickFilterByActivity(Activity activity,int position) {
        if (position + 1 == list.size() || !(list.get(position + 1) instanceof ToDo)) {
            fragment.getSwipeRefresh().setEnabled(false);
            for (int i = todos.size() - 1; i > -1; i--) {
                if (todos.get(i).getActivity().getActivityId().equals(activity.getActivityId()))
                    list.add(position + 1, todos.get(i));

            }
        } else {
            fragment.getSwipeRefresh().setEnabled(true);
            for (int i = list.size() - 1; i > -1; i--) {
                if (list.get(i) instanceof ToDo) {
                    ToDo t = (ToDo) list.get(i);
                    if (t.getActivity().getActivityId().equals(activity.getActivityId())) list.remove(i);

                }
            }
        }

        setSelectedToDoId("");
        notifyDataSetChanged();
        showLayoutMenu(false);
    }

    public void onClickFilterByDate(Activity activity,int position) {
        if (position + 1 == list.size() || !(list.get(position + 1) instanceof ToDo)) {

            if(activity.getActivityId().equals(context.getString(R.string.overdue))) {

            for (int i = todos.size() - 1; i > -1; i--) {
                if (todos.get(i) instanceof ToDo)
                {
                    ToDo toDo = todos.get(i);

                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                        Date dateToday = null;
                        java.util.Date date = new Date();

                        try {
                            dateToday = sdf.parse(sdf.format(new Date()));
                            date = new SimpleDateFormat("dd/MM/yyyy").parse(toDo.getEndDate());
                        } catch (ParseException e) {
                        }

                        long startTime = dateToday.getTime();
                        long endTime = date.getTime();
                        long diffDates = Math.round((endTime - startTime) / (double) (1000 * 60 * 60 * 24));

                        // Same thresholds as the loaders: negative days for overdue, 0 for today,
                        // 1 to 7 for this week and 8 or more for later, so the rows a header opens
                        // match the count it shows.
                        if (diffDates < 0) list.add(position + 1, toDo);
                }
            }
        }
            else if(activity.getActivityId().equals(context.getString(R.string.today))) {

                for (int i = todos.size() - 1; i > -1; i--) {
                    if (todos.get(i) instanceof ToDo)
                    {
                        ToDo toDo = todos.get(i);

                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                        Date dateToday = null;
                        java.util.Date date = new Date();

                        try {
                                dateToday = sdf.parse(sdf.format(new Date()));
                                date = new SimpleDateFormat("dd/MM/yyyy").parse(toDo.getEndDate());
                        }
                        catch (ParseException e) {
                        }

                                long startTime = dateToday.getTime();
                                long endTime = date.getTime();
                                long diffDates = Math.round((endTime - startTime) / (double) (1000 * 60 * 60 * 24));

                                if(diffDates==0) list.add(position + 1, toDo);
                    }
                }
            }
            else if(activity.getActivityId().equals(context.getString(R.string.this_week))) {

                for (int i = todos.size() - 1; i > -1; i--) {
                    if (todos.get(i) instanceof ToDo)
                    {
                        ToDo toDo = todos.get(i);

                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                        Date dateToday = null;
                        java.util.Date date = new Date();

                        try {
                                dateToday = sdf.parse(sdf.format(new Date()));
                                date = new SimpleDateFormat("dd/MM/yyyy").parse(toDo.getEndDate());
                        }
                        catch (ParseException e) {
                        }

                                long startTime = dateToday.getTime();
                                long endTime = date.getTime();
                                long diffDates = Math.round((endTime - startTime) / (double) (1000 * 60 * 60 * 24));

                                if(diffDates>0 && diffDates<8) list.add(position + 1, toDo);
                    }
                }
            }
            else if(activity.getActivityId().equals(context.getString(R.string.later))) {

                for (int i = todos.size() - 1; i > -1; i--) {
                    if (todos.get(i) instanceof ToDo)
                    {
                        ToDo toDo = todos.get(i);

                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                        Date dateToday = null;
                        java.util.Date date = new Date();

                        try {
                                dateToday = sdf.parse(sdf.format(new Date()));
                                date = new SimpleDateFormat("dd/MM/yyyy").parse(toDo.getEndDate());
                        }
                        catch (ParseException e) {
                        }

                                long startTime = dateToday.getTime();
                                long endTime = date.getTime();
                                long diffDates = Math.round((endTime - startTime) / (double) (1000 * 60 * 60 * 24));

                                if(diffDates>=8) list.add(position + 1, toDo);
                    }
                }
            }
        } else {
            if(activity.getActivityId().equals(context.getString(R.string.overdue))) {
                for (int i = list.size() - 1; i > -1; i--) {
                    if (list.get(i) instanceof ToDo)
                    {
                        ToDo toDo = (ToDo) list.get(i);

                            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                            Date dateToday = null;
                            java.util.Date date = new Date();

                            try {
                                dateToday = sdf.parse(sdf.format(new Date()));
                                date = new SimpleDateFormat("dd/MM/yyyy").parse(toDo.getEndDate());
                            }
                            catch (ParseException e) {
                            }

                            long startTime = dateToday.getTime();
                            long endTime = date.getTime();
                            long diffDates = Math.round((endTime - startTime) / (double) (1000 * 60 * 60 * 24));

                            if (diffDates < 0) list.remove(i);
                        }
                }
            }
            else if(activity.getActivityId().equals(context.getString(R.string.today))) {
                for (int i = list.size() - 1; i > -1; i--) {
                    if (list.get(i) instanceof ToDo)
                    {
                        ToDo toDo = (ToDo) list.get(i);

                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                        Date dateToday = null;
                        java.util.Date date = new Date();

                        try {
                                dateToday = sdf.parse(sdf.format(new Date()));
                                date = new SimpleDateFormat("dd/MM/yyyy").parse(toDo.getEndDate());
                        }
                        catch (ParseException e) {
                        }

                                long startTime = dateToday.getTime();
                                long endTime = date.getTime();
                                long diffDates = Math.round((endTime - startTime) / (double) (1000 * 60 * 60 * 24));

                                if(diffDates==0) list.remove(i);
                    }
                }
            }
            else if(activity.getActivityId().equals(context.getString(R.string.this_week))) {
                for (int i = list.size() - 1; i > -1; i--) {
                    if (list.get(i) instanceof ToDo)
                    {
                        ToDo toDo = (ToDo) list.get(i);

                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                        Date dateToday = null;
                        java.util.Date date = new Date();

                        try {
                            dateToday = sdf.parse(sdf.format(new Date()));
                            date = new SimpleDateFormat("dd/MM/yyyy").parse(toDo.getEndDate());
                        }
                        catch (ParseException e) {
                        }

                        long startTime = dateToday.getTime();
                        long endTime = date.getTime();
                        long diffDates = Math.round((endTime - startTime) / (double) (1000 * 60 * 60 * 24));

                        if(diffDates>0 && diffDates<8) list.remove(i);
                    }
                }
            }
            else if(activity.getActivityId().equals(context.getString(R.string.later)))
            {
                for (int i = list.size() - 1; i > -1; i--) {
                    if (list.get(i) instanceof ToDo)
                    {
                        ToDo toDo = (ToDo) list.get(i);

                            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                            Date dateToday = null;
                            java.util.Date date = new Date();

                            try {
                                dateToday = sdf.parse(sdf.format(new Date()));
                                date = new SimpleDateFormat("dd/MM/yyyy").parse(toDo.getEndDate());
                            } catch (ParseException e) {
                            }

                            long startTime = dateToday.getTime();
                            long endTime = date.getTime();
                            long diffDates = Math.round((endTime - startTime) / (double) (1000 * 60 * 60 * 24));

                            if (diffDates >= 8) list.remove(i);
                    }
                }
            }

        }
        setSelectedToDoId("");
        notifyDataSetChanged();
        showLayoutMenu(false);
    }

    public void updateTodoOnDrop(int position) {

        if(position!=0) {

            Object prevObject = getList().get(position - 1);
            final ToDo object = (ToDo) getList().get(position);

            if (prevObject instanceof Activity)
            {
                // The server is called only when the activity actually changes; dropping a to-do
                // within its own group sends nothing.
                if (!((Activity) prevObject).getActivityId().equals(object.getActivity().getActivityId())) {

                    Activity act = (Activity) prevObject;

                    updateTodoActivity(object,act);

                }
            } else
            {
                if (!((ToDo) prevObject).getActivity().getActivityId().equals(object.getActivity().getActivityId())) {

                    Activity act = ((ToDo) prevObject).getActivity();

                    updateTodoActivity(object,act);
                }
            }
        }
    }

    public void updateTodoActivity(final ToDo object,final Activity act)
    {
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

                json.put("activity", new JSONObject(act.toJson()));
                json.put("statusId", object.getStatusId());
                json.put("parentId",object.getParentId());

                JSONArray subTodos = new JSONArray();
                for (int i = 0; i < object.getSubToDos().size(); i++) {
                    subTodos.put(new JSONObject(gson.toJson(object.getSubToDos().get(i))));
                }
                json.put("subToDos",subTodos);

                final Activity finalAct = act;
                ToDo.updateTodo(context, object.getId(), json, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // decreaseNumber has to run before setActivity, because it finds the old
                        // header through the to-do's current activity, which setActivity then
                        // replaces.
                        decreaseNumber(object.getActivity());
                        object.setActivity(finalAct);
                        increaseNumber(finalAct);
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        fragment.getSwipeRefresh().setEnabled(true);
                        Toast.makeText(context, context.getString(R.string.error_geral), Toast.LENGTH_SHORT).show();
                        loadTodosByActivity(null);
                    }
                });

            } catch (JSONException e) {

            }
    }

    /**
     * Lowers the count of the first header whose id matches and rebinds; when no header matches,
     * as in the date modes, nothing changes.
     */
    public void decreaseNumber(Activity act)
    {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) instanceof Activity && ((Activity) list.get(i)).getActivityId().equals(act.getActivityId())) {
                ((Activity) list.get(i)).setNumTodos(((Activity) list.get(i)).getNumTodos() - 1);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Raises the count of the first header whose id matches and rebinds; when no header matches,
     * nothing changes.
     */
    public void increaseNumber(Activity act)
    {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) instanceof Activity && ((Activity) list.get(i)).getActivityId().equals(act.getActivityId())) {
                ((Activity) list.get(i)).setNumTodos(((Activity) list.get(i)).getNumTodos() + 1);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Matches the localized today string exactly and case-sensitively, unlike the case-insensitive
     * checks in bind; returns null when no such header is in list, as in the by-activity mode
     * unless an activity has that name.
     */
    public Activity getTodayActivity()
    {
        Activity activity;
        for(int i =0;i<list.size();i++)
        {
            if(list.get(i) instanceof Activity && ((Activity) list.get(i)).getDescription().equals(context.getString(R.string.today)))
            {
                activity = (Activity)list.get(i);
                return activity;
            }
        }
        return null;
    }

    public void search(String text) {
        if (!text.equals("")) {
            list.clear();

            for (int i = 0; i < todos.size(); i++) {
                if (todos.get(i) instanceof ToDo) {
                    if (((todos.get(i)).getName().toLowerCase()).contains(text.toLowerCase())) {
                        list.add(todos.get(i));
                    }
                }
            }

            notifyDataSetChanged();

            if (list.isEmpty()) {
                context.getWindow().findViewById(R.id.searchView).setVisibility(View.VISIBLE);
                ((TextView) context.getWindow().findViewById(R.id.searchHint)).setText(context.getResources().getString(R.string.no_results_tasks, text));
                context.getWindow().findViewById(R.id.searchHint2).setVisibility(View.GONE);
            } else {
                context.getWindow().findViewById(R.id.searchView).setVisibility(View.GONE);

            }

        }


    }

    public void setTodo(ToDo todo) {
        for (int i = 0; i < todos.size(); i++) {
            if (todos.get(i).getId().equals(todo.getId())) {
                todos.set(i, todo);
                break;
            }
        }

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) instanceof ToDo) {
                if (((ToDo) list.get(i)).getId().equals(todo.getId())) {
                    list.set(i, todo);
                    break;
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Removes the header, then walks list from the end removing every displayed to-do of that
     * activity, so removals do not skip rows.
     */
    public void removeActivity(String activityId) {
        list.remove(getActivityById(activityId));
        for (int i = list.size() - 1; i > -1; i--) {
            if(list.get(i) instanceof ToDo)
            {
                if (((ToDo) list.get(i)).getActivity().getActivityId().equals(activityId)) list.remove(list.get(i));
            }
        }
        notifyDataSetChanged();

    }

    public ArrayList<Object> getList() {
        return list;
    }

    public void setList(ArrayList<Object> list) {
        this.list = list;
    }

    public void removeTodo(String todoId) {

        ToDo t = getTodoById(todoId);

        for (int j= t.getSubToDos().size()-1;j>-1;j--)
        {
            list.remove(t.getSubToDos().get(j));
        }

        list.remove(t);
        todos.remove(t);

        // In the activity-based modes the header is found by activity id; in the date modes the
        // to-do's due-date bucket picks which header's description must match.
        if (getFilter() == FILTER_ACTIVITIES || getFilter() == FILTER_COMPLETED) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) instanceof Activity) {
                    if (((Activity) list.get(i)).getActivityId().equals(t.getActivity().getActivityId())) {
                        ((Activity) list.get(i)).setNumTodos(((Activity) list.get(i)).getNumTodos() - 1);
                    }
                }
            }

        } else if (getFilter() == FILTER_DATE || getFilter() == FILTER_MINE) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) instanceof Activity) {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                    Date dateToday = new Date();
                    java.util.Date date = new Date();

                    try {
                            dateToday = sdf.parse(sdf.format(new Date()));
                            date = new SimpleDateFormat("dd/MM/yyyy").parse(t.getEndDate());
                    }
                    catch (ParseException e) {
                    }

                    long startTime = dateToday.getTime();
                    long endTime = date.getTime();
                    long diffDates = Math.round((endTime - startTime) / (double) (1000 * 60 * 60 * 24));

                    if (diffDates < 0) {
                        if (((Activity) list.get(i)).getDescription().equals(context.getString(R.string.overdue))) {
                            ((Activity) list.get(i)).setNumTodos(((Activity) list.get(i)).getNumTodos() - 1);
                        }
                    }
                    else if (diffDates == 0)
                    {
                        if (((Activity) list.get(i)).getDescription().equals(context.getString(R.string.today))) {
                            ((Activity) list.get(i)).setNumTodos(((Activity) list.get(i)).getNumTodos() - 1);
                        }                    }
                    else if (diffDates > 0 && diffDates < 8)
                    {
                        if (((Activity) list.get(i)).getDescription().equals(context.getString(R.string.this_week))) {
                            ((Activity) list.get(i)).setNumTodos(((Activity) list.get(i)).getNumTodos() - 1);
                        }
                    }
                    else if (diffDates >= 8)
                    {
                        if (((Activity) list.get(i)).getDescription().equals(context.getString(R.string.later))) {
                            ((Activity) list.get(i)).setNumTodos(((Activity) list.get(i)).getNumTodos() - 1);
                        }
                    }
                }
            }

        }
        showLayoutMenu(false);
        setSelectedToDoId("");
        notifyDataSetChanged();
    }

    public String getSelectedToDoId() {
        return selectedToDoId;
    }

    public void setSelectedToDoId(String selectedToDoId) {
        this.selectedToDoId = selectedToDoId;
    }

    public int getFilter() {
        return filter;
    }

    public void setFilter(int filter) {
        this.filter = filter;
    }

    public ToDo getTodoById(String todoId) {
        ToDo todo;

        for (int i = 0; i < list.size(); i++) {
            if(list.get(i) instanceof ToDo)
            {
                if (((ToDo) list.get(i)).getId().equals(todoId)) {
                    todo = (ToDo) list.get(i);
                    return todo;
                }
            }

        }
        return null;
    }

    public Activity getActivityById(String activityId) {
        Activity activity;

        for (int i = 0; i < list.size(); i++) {
            if(list.get(i) instanceof Activity)
            {
                if (((Activity) list.get(i)).getActivityId().equals(activityId)) {
                    activity = (Activity) list.get(i);
                    return activity;
                }
            }

        }
        return null;
    }

    public boolean subTodosIsOpen()
    {
        boolean isOpen;
        for(int i = list.size()-1;i>-1;i--)
        {
            if(list.get(i) instanceof ToDo && !((ToDo)list.get(i)).getParentId().equals("00000000-0000-0000-0000-000000000000"))
            {
                isOpen = true;
                return isOpen;
            }
        }
        return false;
    }

    /**
     * Walks from the end so that removing a child row does not skip the row after it, then rebinds
     * once.
     */
    public void closeAllSubTodos()
    {
        for(int i = list.size()-1;i>-1;i--)
        {
            if(list.get(i) instanceof ToDo && !((ToDo)list.get(i)).getParentId().equals("00000000-0000-0000-0000-000000000000"))
            {
                list.remove(i);
            }
        }
        notifyDataSetChanged();
    }

    public ArrayList<Object> getListBeforeSearch() {
        return listBeforeSearch;
    }

    public void setListBeforeSearch(ArrayList<Object> listBeforeSearch) {
        this.listBeforeSearch = listBeforeSearch;
    }

    public String getSelectedActivityId() {
        return selectedActivityId;
    }

    public void setSelectedActivityId(String selectedActivityId) {
        this.selectedActivityId = selectedActivityId;
    }

    public void filterByUsers(ArrayList<Collaborator> collaborators)
    {
        collaboratorsFiltered = (ArrayList<Collaborator>)collaborators.clone();

        for (int i = list.size()-1;i > -1;i--)
        {
            if(list.get(i) instanceof ToDo)
            {
                list.remove(list.get(i));
            }
            else if(list.get(i) instanceof Activity)
            {
                ((Activity)list.get(i)).setNumTodos(0);
            }

        }

            for (int i = todos.size() - 1; i > -1; i--) {

                boolean assigned = false;

                for (int j = 0; j < collaborators.size(); j++) {

                    // Matching uses List.contains and therefore the collaborators' own equals; the
                    // inner loop stops at the first match, so each to-do is inserted at most once.
                    if (todos.get(i).getAssignees().contains(collaborators.get(j))) {
                        insertToDoInActivity(todos.get(i), todos.get(i).getActivity());
                        assigned = true;
                        break;
                    }

                }

                // drop todos not assigned to any of the selected collaborators
                if (!assigned && !collaborators.isEmpty())
                {
                    todos.remove(todos.get(i));
                }
            }
    }

    public void insertToDoInActivity(ToDo todo,Activity activity) {
        setSelectedToDoId("");
        showLayoutMenu(false);

        for (int j = 0; j < list.size(); j++) {

            if (!todos.contains(todo))
            {
                todos.add(todo);
            }

            if ((list.get(j) instanceof Activity) && ((Activity) list.get(j)).getActivityId().equals(activity.getActivityId())) {

                ((Activity) list.get(j)).setNumTodos(((Activity) list.get(j)).getNumTodos() + 1);

                list.add(j + 1, todo);
                notifyDataSetChanged();

                // Each insert overwrites the marker, so when several are inserted in a row, as
                // filterByUsers does, only the last one inserted blinks.
                setAddedObjectId(todo.getId());

                break;

            }
        }
    }

    public void insertSubTodoInTodo(ToDo subTodo)
    {
        setSelectedToDoId("");
        showLayoutMenu(false);
        ToDo parentTodo = getTodoById(subTodo.getParentId());
        parentTodo.getSubToDos().add(subTodo);

        notifyDataSetChanged();

        setAddedObjectId(parentTodo.getId());
    }

    public void sendTodos()
    {
            int todosSize = todos.size();

            if(todosSize!=0) {

                ArrayList<Object> listTemp = (ArrayList<Object>) list.clone();

                for (int i = listTemp.size() - 1; i > -1; i--) {
                    if (listTemp.get(i) instanceof ToDo) {
                        listTemp.remove(listTemp.get(i));
                    }
                }

                String shareBody = "";
                int activitiesSize = listTemp.size();
                String title="";
                if(getFilter() == FILTER_ACTIVITIES || getFilter() == FILTER_COMPLETED)
                {
                    if(collaboratorsFiltered !=null)
                    {
                        String collaboratorsName = "";
                        for(int i = 0;i<collaboratorsFiltered.size();i++)
                        {
                            if(i+1 != collaboratorsFiltered.size()) collaboratorsName += collaboratorsFiltered.get(i).getName() + ", ";
                            else collaboratorsName += collaboratorsFiltered.get(i).getName();
                        }
                        // When a user filter is active, the title lists the filtered names joined
                        // with ", " the same way assignees are joined, for example "A, B";
                        // otherwise the title names the mode.
                        title = "\"" + context.getString(R.string.tasks_of, collaboratorsName) + "\"";
                    }
                    else title = (getFilter() == FILTER_ACTIVITIES) ?"\"" + context.getString(R.string.category_todos)+ "\"":"\"" + context.getString(R.string.completed_todos) + "\"";

                        shareBody = context.getResources().getString(R.string.link_share_tasks, title, "<b>" + AP4Mobile.getInstance().getProjectInfo().getName()) + "</b>";
                        // The pattern is a regular expression, so \n matches a real line break in
                        // the resource text, and each one becomes <br/>, because the body is later
                        // read as HTML.
                        shareBody = shareBody.replaceAll("\\n", "<br/>");

                    for (int i = 0; i < activitiesSize; i++) {

                        boolean hasTasks = false;

                        if (listTemp.get(i) instanceof Activity) {
                            Activity activity = (Activity) listTemp.get(i);
                            String shareBodyTemp = "<b>" + context.getString(R.string.task_category) + ": " + activity.getDescription() + "</b><br /><br />";

                            for (int j = 0; j < todos.size(); j++) {
                                ToDo todo = todos.get(j);
                                if (todo.getActivity().equals(activity))
                                {
                                    hasTasks = true;
                                    shareBodyTemp += context.getString(R.string.task) + ": " + todo.getName() + "<br />" + context.getString(R.string.task_progress) + ": " + todo.getProgress() + "%<br />" + context.getString(R.string.start_date) + ": " + todo.getStartDate() + "<br />" + context.getString(R.string.task_due_date) + ": " + todo.getEndDate();

                                    if (todo.getFiles().size() > 0 || todo.getPhotos().size() > 0)
                                    {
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

                        if(hasTasks)shareBody += shareBodyTemp;


                        }
                    }
                    shareBody += context.getString(R.string.link_to_website);
                }
                else if(getFilter() == FILTER_DATE || getFilter() == FILTER_MINE)
                {
                    if(collaboratorsFiltered !=null)
                    {
                        String collaboratorsName = "";
                        for(int i = 0;i<collaboratorsFiltered.size();i++)
                        {
                            if(i+1 != collaboratorsFiltered.size()) collaboratorsName += collaboratorsFiltered.get(i).getName() + ", ";
                            else collaboratorsName += collaboratorsFiltered.get(i).getName();
                        }
                        title = "\"" + context.getString(R.string.tasks_of, collaboratorsName) + "\"";
                    }
                     else if(getFilter() == FILTER_DATE) title = "\""+ context.getString(R.string.all_todos)+ "\"";
                     else title = "\""+ context.getString(R.string.my_todos)+ "\"";


                    shareBody = context.getResources().getString(R.string.link_share_tasks, title, "<b>" + AP4Mobile.getInstance().getProjectInfo().getName()) + "</b>";
                    shareBody = shareBody.replaceAll("\\n", "<br/>");

                    for(int i =0;i<activitiesSize;i++)
                    {
                        boolean hasTasks = false;
                        if(listTemp.get(i) instanceof  Activity)
                        {
                            Activity activity = (Activity) listTemp.get(i);

                            String shareBodyTemp = "<b>" + activity.getDescription() + "</b><br /><br />";

                            // In the date modes each to-do is placed by its due-date bucket, using
                            // the same day difference and thresholds as the loaders, under the
                            // header whose id is that bucket's string.
                            for(int j =0;j<todos.size();j++)
                            {
                                ToDo todo = todos.get(j);

                                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                                Date dateToday = new Date();
                                java.util.Date date = new Date();

                                try {
                                    dateToday = sdf.parse(sdf.format(new Date()));
                                    date = new SimpleDateFormat("dd/MM/yyyy").parse(todo.getEndDate());
                                }
                                catch (ParseException e) {
                                }

                                long startTime = dateToday.getTime();
                                long endTime = date.getTime();
                                long diffDates = Math.round((endTime - startTime) / (double) (1000 * 60 * 60 * 24));

                                if (diffDates < 0) {
                                    if (activity.getActivityId().equals(context.getString(R.string.overdue))) {

                                        hasTasks = true;

                                        shareBodyTemp += context.getString(R.string.task) + ": " + todo.getName() + "<br />" + context.getString(R.string.task_progress) + ": " + todo.getProgress() + "%<br />" + context.getString(R.string.start_date) + ": " + todo.getStartDate() + "<br />" + context.getString(R.string.task_due_date) + ": " + todo.getEndDate();

                                        if (todo.getFiles().size() > 0 || todo.getPhotos().size() > 0)
                                        {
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
                                } else if (diffDates == 0) {
                                    if (activity.getActivityId().equals(context.getString(R.string.today))) {
                                        hasTasks = true;

                                        shareBodyTemp += context.getString(R.string.task) + ": " + todo.getName() + "<br />" + context.getString(R.string.task_progress) + ": " + todo.getProgress() + "%<br />" + context.getString(R.string.start_date) + ": " + todo.getStartDate() + "<br />" + context.getString(R.string.task_due_date) + ": " + todo.getEndDate();

                                        if (todo.getFiles().size() > 0 || todo.getPhotos().size() > 0)
                                        {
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
                                } else if (diffDates > 0 && diffDates < 8) {
                                    if (activity.getActivityId().equals(context.getString(R.string.this_week))) {
                                        hasTasks = true;

                                        shareBodyTemp += context.getString(R.string.task) + ": " + todo.getName() + "<br />" + context.getString(R.string.task_progress) + ": " + todo.getProgress() + "%<br />" + context.getString(R.string.start_date) + ": " + todo.getStartDate() + "<br />" + context.getString(R.string.task_due_date) + ": " + todo.getEndDate();

                                        if (todo.getFiles().size() > 0 || todo.getPhotos().size() > 0)
                                        {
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
                                } else if (diffDates >= 8) {
                                    if (activity.getActivityId().equals(context.getString(R.string.later))) {
                                        hasTasks = true;

                                        shareBodyTemp += context.getString(R.string.task) + ": " + todo.getName() + "<br />" + context.getString(R.string.task_progress) + ": " + todo.getProgress() + "%<br />" + context.getString(R.string.start_date) + ": " + todo.getStartDate() + "<br />" + context.getString(R.string.task_due_date) + ": " + todo.getEndDate();

                                        if (todo.getFiles().size() > 0 || todo.getPhotos().size() > 0)
                                        {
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
                            }

                        if(hasTasks)shareBody += shareBodyTemp;
                        }
                    }

                    shareBody += context.getString(R.string.link_to_website);
                }

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");

                String subjectNum;

                if(todosSize>1) subjectNum = todosSize + " " + context.getString(R.string.todo);
                else subjectNum = todosSize + " " + context.getString(R.string.task);

                String subject = context.getResources().getString(R.string.share_subject,AP4Mobile.getInstance().getUserInfo().getName(),subjectNum,context.getString(R.string.app_name));
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                // Html.fromHtml turns the bold and line-break tags into styled text, which is what
                // goes into EXTRA_TEXT under the plain-text type.
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,Html.fromHtml(shareBody));
                context.startActivity(Intent.createChooser(sharingIntent,context.getString(R.string.share)));
            }
            else
            {
                Toast.makeText(context,context.getString(R.string.task_empty_share),Toast.LENGTH_LONG).show();
            }

        }

    public void completeTodo(final ToDo todo,boolean complete)
    {
        JSONObject json = new JSONObject();
        Gson gson = new Gson();

        try {
            json.put("id", todo.getId());
            json.put("name", todo.getName());
            json.put("description", todo.getDescription());
            json.put("version", todo.getVersion());
            json.put("startDate", todo.getStartDate());
            json.put("endDate", todo.getEndDate());
            json.put("editDate", todo.getEditDate());

            JSONArray assignees = new JSONArray();
            for (int i = 0; i < todo.getAssignees().size(); i++) {
                assignees.put(new JSONObject(gson.toJson(todo.getAssignees().get(i))));
            }

            json.put("assignees", assignees);
            json.put("numComments", todo.getNumComments());

            // Captured before the change so that the error callback can restore it, for example 40
            // goes to 100 when ticked and back to 40 if the server call fails.
            final int previousProgress = todo.getProgress();
            if(complete)
            {
                json.put("progress", 100);
                todo.setProgress(100);
            }
            else
            {
                json.put("progress", 0);
                todo.setProgress(0);
            }
            JSONArray photos = new JSONArray();
            for (int i = 0; i < todo.getPhotos().size(); i++) {
                photos.put(new JSONObject(gson.toJson(todo.getPhotos().get(i))));
            }
            json.put("photos", photos);

            JSONArray files = new JSONArray();
            for (int i = 0; i < todo.getFiles().size(); i++) {
                files.put(new JSONObject(gson.toJson(todo.getFiles().get(i))));
            }
            json.put("files", files);

            json.put("activity", new JSONObject(todo.getActivity().toJson()));
            json.put("statusId", todo.getStatusId());
            json.put("parentId",todo.getParentId());

            JSONArray subTodos = new JSONArray();
            json.put("subToDos",subTodos);
            ToDo.updateTodo(context, todo.getId(), json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                }

            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    todo.setProgress(previousProgress);
                    notifyDataSetChanged();
                }
            });


        } catch (JSONException e) {

        }

        notifyDataSetChanged();

    }

    public String getAddedObjectId() {
        return addedObjectId;
    }

    public void setAddedObjectId(String addedObjectId) {
        this.addedObjectId = addedObjectId;
    }

    /**
     * Only to-do rows register this listener. A to-do tap notifies the listener, becomes the
     * selection, raises the bottom menu and rebinds to move the highlight; any other tag is only
     * passed on to the listener.
     */
    @Override
    public void onClick(View v) {
        if(v.getTag() instanceof ToDo)
        {
            if (onItemClickListener != null)
                onItemClickListener.onItemClick(v,v.getTag());
            setSelectedToDoId(((ToDo)v.getTag()).getId());
            showLayoutMenu(true);
            notifyDataSetChanged();
        }
        else if (onItemClickListener != null)
        {
            onItemClickListener.onItemClick(v,v.getTag());
        }
    }

    /**
     * Callback for row taps, given the tapped view and the object bound to that row.
     */
    public interface OnItemClickListener {
        public void onItemClick(View view, Object object);
    }
}
