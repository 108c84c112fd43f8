package com.ap4.mm;

import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ap4.mm.model.Activity;
import com.ap4.mm.model.Collaborator;
import com.ap4.mm.model.ToDo;
import com.ap4.mm.utils.Filter_Activity_Todos;
import com.ap4.mm.utils.SelectorMode;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdapterTodos extends RecyclerView.Adapter<AdapterTodos.ViewHolder> implements View.OnClickListener {
    /**
     * The to-do highlighted in yellow and acted on by the menu; null when nothing is selected.
     */
    private ToDo toDoSelected;
    private Activity activitySelected;
    private List<ToDo> m_listToDos;
    private List<String> posSubTodosOpen;

    private FragmentActivity context;
    private boolean showMenu = false;
    /**
     * Bottom menu view passed in by the host; its four buttons get this adapter as click listener
     * each time it is shown.
     */
    private View layout_menu;
    /**
     * When true every row is a card and no spacer row is added; see getItemCount and
     * getItemViewType.
     */
    private boolean isCard = false;
    /**
     * View type ids returned by getItemViewType and matched in onCreateViewHolder.
     */
    public final int ITEM_TYPE = 0;
    public final int ITEM_EMPTY_TYPE = 1;
    public final int ITEM_TYPE_CARD = 2;

    // Listener notified when an item or a menu button is clicked
    private OnItemClickListener itemClickListener;
    public interface OnItemClickListener {
        void onItemClick(View view);
    }

    public void setItemClickListener(OnItemClickListener onItemClickListener){
        this.itemClickListener = onItemClickListener;
    }
    /**
     * The list is read from activitySelected here, so it must not be null when the adapter is
     * built.
     */
    public AdapterTodos(View layout_menu, FragmentActivity context, Activity activitySelected) {

        this.context = context;
        this.activitySelected = activitySelected;
        this.m_listToDos = activitySelected.getM_listTodos();
        this.posSubTodosOpen = new  ArrayList<String>();
        this.layout_menu = layout_menu;
    }
    public ToDo getToDoSelected() {
        return toDoSelected;
    }

    public Activity getActivitySelected() {
        return activitySelected;
    }

    public List<String> getPosSubTodosOpen() {
        return posSubTodosOpen;
    }

    /**
     * Linear search by id; returns null when no to-do in the current list has that id.
     */
    public ToDo getTodoById(String id) {
        for(ToDo td: this.m_listToDos) {
            if(td.getId().equals(id)) {
                return td;
            }
        }
        return  null;
    }

    /**
     * Same scan as getTodoById but returns the index, or -1 when the id is absent.
     */
    public int getPositionOfToDoById(String id) {
        for(int i = 0; i < this.m_listToDos.size(); i++) {
            if(this.m_listToDos.get(i).getId().equals(id)) {
                return i;
            }
        }
        return  -1;
    }

    public List<ToDo> getM_listToDos() {
        return m_listToDos;
    }

    /**
     * Toggles the selection: a different non-null to-do is selected, SelectorMode is turned on and
     * the menu shown; passing null or the to-do already selected clears the selection and hides
     * the menu. The comparison is by reference, not equals.
     */
    public void setIdViewSelected(ToDo toDoSelected) {

        if (getToDoSelected() != toDoSelected && toDoSelected != null) {
            SelectorMode.setSelectMode(true);
            this.toDoSelected = toDoSelected;
            if(!showMenu)
                showMenu = true;

            showLayoutMenu(showMenu);
        }
        else {
            this.toDoSelected = null;
            SelectorMode.setSelectMode(false);
            showMenu = false;
            showLayoutMenu(showMenu);
        }

        // Redraws every row so the yellow highlight moves to the new selection or disappears.
        notifyDataSetChanged();

    }
    public void setCard(boolean card) {
        isCard = card;
    }
    /**
     * A null list is replaced by an empty one so getItemCount and the id lookups never see null.
     */
    public void setM_listToDos(List<ToDo> m_listToDos) {
        if(m_listToDos == null) {
            this.m_listToDos  =  new ArrayList<>();
            notifyDataSetChanged();
        }else {
            this.m_listToDos = m_listToDos;
            notifyDataSetChanged();
        }
    }

    public void setToDoSelected(ToDo toDoSelected) {
        this.toDoSelected = toDoSelected;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = null;

        View v = null;
        // All three types attach this adapter as click listener; EmptyItemHolder removes it again
        // in its constructor.
        switch (viewType) {
            case ITEM_TYPE:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.todo_item, parent, false);
                v.setOnClickListener(this);
                holder = new TodoItemHolder(v);
                break;

            case ITEM_EMPTY_TYPE:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.todo_item, parent, false);
                v.setOnClickListener(this);
                holder = new EmptyItemHolder(v);
                break;

            case ITEM_TYPE_CARD:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.todo_item_card, parent, false);
                v.setOnClickListener(this);
                holder = new CardTodoItemType(v);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Card rows show the activity description followed by " | " and the to-do name; they are
        // tagged with the adapter position, while list rows are tagged with the to-do id.
        if (holder instanceof CardTodoItemType) {
            CardTodoItemType itemHolder = (CardTodoItemType)(holder);
            final ToDo ToDo = this.m_listToDos.get(position);

            itemHolder.txtTodoName.setText(ToDo.getActivity().getDescription() + " | ");
            itemHolder.txtTodoName_ToDo.setText(ToDo.getName().trim());
            setCompletedTodos(itemHolder, ToDo);
            itemHolder.itemView.setTag(position);
        }
        else if (position < this.m_listToDos.size()) {

            String assignees = "";
            final ToDo ToDo = this.m_listToDos.get(position);
            final TodoItemHolder itemHolder = (TodoItemHolder)(holder);

            // The indent is set on every bind because a recycled view keeps the margins of the
            // to-do it showed before.
            isSubToDo(ToDo, itemHolder);

            itemHolder.txtTodoName.setText(ToDo.getName().trim());

            int sizeAssignees = ToDo.getAssignees().size();
            String name_assignees;
            // With ProjectMainActivity as host the names are joined with ", " and no trailing
            // comma, so assignees A, B, C give "A, B, C"; with any other host the line shows the
            // project name and txtAct shows the activity description at text size 10.
            if (context instanceof ProjectMainActivity){
                for(int i = 0; i < sizeAssignees; i++){
                    if(i+1 == sizeAssignees){
                        name_assignees = ((Collaborator) ToDo.getAssignees().get(i)).getName();
                        assignees += name_assignees;
                    }
                    else {
                        name_assignees = ((Collaborator) ToDo.getAssignees().get(i)).getName();
                        assignees = assignees + name_assignees + ", ";
                    }
                }
            }else {

                assignees = ToDo.getProjectName();

                String assignees_Act = ToDo.getActivity().getDescription();
                itemHolder.txtAct.setText(assignees_Act);
                itemHolder.txtAct.setTextSize(10);
            }


            itemHolder.txtTodoAssignees.setText(assignees);
            itemHolder.txtTodoEndDate.setText(ToDo.getEndDate());
            itemHolder.txtTodoPercentage.setText(ToDo.getProgress()+"%" );

            // Sets strike-through, checkbox state and the checkbox listener for this to-do.
            setCompletedTodos(itemHolder, ToDo);

            if (ToDo.getSubToDos().size() > 0) {
                itemHolder.btnSubtodos.setVisibility(View.VISIBLE);

                itemHolder.btnSubtodos.setOnClickListener(this);

            }
            else {
                itemHolder.btnSubtodos.setVisibility(View.GONE);
            }

            // Rows that aren't selected are reset to transparent so a recycled view loses an old
            // highlight.
            if (getM_listToDos().get(position).equals(getToDoSelected())) {
                setBackGroundView(itemHolder.itemView, context.getResources().getColor(R.color.yellow_selected));
            } else {
                setBackGroundView(itemHolder.itemView, Color.TRANSPARENT);
            }

            // Both tags hold the to-do id, which getTodoById or getPositionOfToDoById can turn
            // back into a to-do or an index.
            itemHolder.itemView.setTag(ToDo.getId());
            itemHolder.btnSubtodos.setTag(ToDo.getId());
        }

    }

    /**
     * Sets a 40-pixel left margin on the row's first child when the parent id differs from the
     * constant also used by isTodo and showLayoutMenu, and zero otherwise. The margin is in
     * pixels, so the indent's physical size varies with screen density.
     */
    public void isSubToDo(ToDo ToDo, TodoItemHolder itemHolder) {

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Sub-todos (non-empty parent id) are indented
        if (!ToDo.getParentId().equals("00000000-0000-0000-0000-000000000000")) {
            layoutParams.setMargins(40, 0, 0, 0);
        }
        else {
            layoutParams.setMargins(0, 0, 0, 0);
        }


        ((ViewGroup)itemHolder.itemView).getChildAt(0).setLayoutParams(layoutParams);

    }

    @Override
    public int getItemCount() {
        // Adds one spacer row after the to-dos unless search mode or card mode is on: 5 to-dos
        // give 5 rows in either of those modes and 6 otherwise, and 0 while activitySelected is
        // null.
        return activitySelected == null ? 0 : ( !Filter_Activity_Todos.isSearchMode && !isCard == true ? m_listToDos.size() + 1 : m_listToDos.size());
    }

    public void setBackGroundView(View v, int idBackground){
        v.setBackgroundColor(idBackground);
    }

    public void showLayoutMenu(boolean showMenu){

        if(showMenu){

            // The comment count is written to a view found in the host activity, not in
            // layout_menu.
            final TextView num_comm = (TextView) ((TextView) context.findViewById(R.id.txt_num_comments));
            num_comm.setText(""+ getToDoSelected().getNumComments());

            if(!getToDoSelected().getParentId().equals("00000000-0000-0000-0000-000000000000")){
                layout_menu.findViewById(R.id.btn_newSubtodos).setVisibility(View.GONE);
            }else {
                layout_menu.findViewById(R.id.btn_newSubtodos).setVisibility(View.VISIBLE);
            }

            // Scroll flags are turned off while the menu is shown and turned back on when it
            // hides.
            if (context instanceof ProjectMainActivity){
                ((ProjectMainActivity)context).setScrollFlags(false);
            }
            else {
                ((MyStuffActivity)context).setScrollFlags(false);
            }

            layout_menu.setVisibility(View.VISIBLE);


            // Listeners are set each time the menu opens; all four lead to onClick and on to
            // itemClickListener.
            layout_menu.findViewById(R.id.btn_more).setOnClickListener(this);
            layout_menu.findViewById(R.id.btn_comments).setOnClickListener(this);
            layout_menu.findViewById(R.id.btn_newSubtodos).setOnClickListener(this);
            layout_menu.findViewById(R.id.reminder).setOnClickListener(this);

        }
        else {
            // Hiding acts only when the window's menu view is visible, so a repeated deselect does
            // not replay the slide-down animation.
            if(context.getWindow().findViewById(R.id.layout_menu).getVisibility() == View.VISIBLE) {

                Animation anim = AnimationUtils.loadAnimation(AP4Mobile.getInstance().getApplicationContext(), R.anim.slide_down);
                layout_menu.startAnimation(anim);

                if (context instanceof ProjectMainActivity){
                    ((ProjectMainActivity)context).setScrollFlags(true);
                }
                else {
                    ((MyStuffActivity)context).setScrollFlags(true);
                }

                layout_menu.setVisibility(View.GONE);

            }

        }
    }

    /**
     * True when the parent id equals the constant that isSubToDo also compares with.
     */
    public boolean isTodo(ToDo todo) {
        if(todo.getParentId().equals("00000000-0000-0000-0000-000000000000") == true){
            return true;
        }
        else{
            return false;
        }
    }
    /**
     * Progress of exactly 100 gives strike-through and a ticked box; any other value clears both.
     * A new listener is set on each bind so the checkbox acts on the to-do now bound, not one from
     * an earlier use of the recycled row.
     */
    public void setCompletedTodos(TodoItemHolder itemHolder, final ToDo todo){

        if(todo.getProgress() == 100) {
            itemHolder.txtTodoName.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            itemHolder.checkBox.setChecked(true);
        }
        else{
            itemHolder.txtTodoName.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
            itemHolder.checkBox.setChecked(false);
        }

        itemHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox c = (CheckBox) view;
                if (c.isChecked()) {
                    completeTodo(todo, true);
                } else {
                    completeTodo(todo, false);
                }
            }
        });

    }

    /**
     * Sends the to-do to the server with progress forced to 100 or 0. The body copies the to-do's
     * fields, turns assignees, photos and files into JSON objects through Gson, and sends subToDos
     * as an empty array.
     */
    public void completeTodo(ToDo todo, boolean complete){

        JSONObject json = new JSONObject();
        Gson gson = new Gson();

        try
        {
            json.put("id",  todo.getId());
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

            // The local model changes before the request is sent, so the redraw below already
            // shows the new state; an error response restores the previous progress.
            final int oldProgress = todo.getProgress();
            if(complete) {
                json.put("progress", 100);
                todo.setProgress(100);
            }
            else{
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
            json.put("parentId",  todo.getParentId());

            JSONArray subTodos = new JSONArray();
            json.put("subToDos", subTodos);

            // The success callback does nothing because the model was already changed above.
            ToDo.updateTodo(context, todo.getId(), json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject root) {

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure the saved progress is restored and the rows redrawn, which resets
                    // the checkbox to its earlier state.
                    todo.setProgress(oldProgress);
                    notifyDataSetChanged();
                }
            });

        } catch (JSONException e) {

        }

        // Redraws so the row shows the progress set above without waiting for either callback.
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        itemClickListener.onItemClick(v);
    }

    @Override
    public int getItemViewType(int position) {

        // In card mode every position is a card and no spacer type is returned; otherwise only the
        // position just past the last to-do is the spacer. The locals hold the same values as the
        // fields.
        if (isCard) {
            int ITEM_TYPE = 2;
            return ITEM_TYPE;
        }
        else if (position == m_listToDos.size()) {
            int ITEM_EMPTY_TYPE = 1;
            return ITEM_EMPTY_TYPE;
        }
        else {
            int ITEM_TYPE = 0;
            return ITEM_TYPE;
        }
    }

    protected class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Invisible, non-clickable spacer at least 50 dp tall at the end of the list; at a display
     * density of 2.0 that is 100 pixels.
     */
    private class EmptyItemHolder extends TodoItemHolder {

        public EmptyItemHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(null);
            itemView.setEnabled(false);
            itemView.setClickable(false);
            itemView.setVisibility(View.INVISIBLE);
            cell.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                    context.getResources().getDisplayMetrics()));
        }
    }
    /**
     * Looks up all row views once per holder; txtAct is only written when the host is not
     * ProjectMainActivity.
     */
    private class TodoItemHolder extends ViewHolder {

        public LinearLayout cell;
        public TextView txtTodoName;
        public TextView txtTodoAssignees;
        public TextView txtTodoEndDate;
        public TextView txtTodoPercentage;
        public TextView txtAct;
        public CheckBox checkBox;
        public Button btnSubtodos;
        public View line;

        public TodoItemHolder(View itemView) {
            super(itemView);

            txtTodoName = (TextView) itemView.findViewById(R.id.txt_name);
            txtTodoAssignees = (TextView) itemView.findViewById(R.id.txt_assignees);
            txtTodoEndDate = (TextView) itemView.findViewById(R.id.txt_end_date);
            txtTodoPercentage = (TextView) itemView.findViewById(R.id.txt_percentage);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
            btnSubtodos = (Button) itemView.findViewById(R.id.btn_subtodos);
            cell = (LinearLayout) itemView.findViewById(R.id.cell);
            line = itemView.findViewById(R.id.line);
            txtAct= (TextView) itemView.findViewById(R.id.txt_assignees_1);

        }
    }

    private class CardTodoItemType extends TodoItemHolder {
        public TextView txtTodoName;
        public TextView txtTodoName_ToDo;
        public CheckBox checkBox;

        public CardTodoItemType(View itemView) {
            super(itemView);

            txtTodoName = (TextView) itemView.findViewById(R.id.txt_name);
            txtTodoName_ToDo = (TextView) itemView.findViewById(R.id.txt_name_ToDo);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);

        }
    }
}
