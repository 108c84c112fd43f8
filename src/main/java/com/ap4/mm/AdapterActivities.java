package com.ap4.mm;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ap4.mm.model.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one row per activity with its name and number of to-dos. Each row's tag is its Activity,
 * which is handed to the listeners on click and long click.
 */
public class AdapterActivities extends RecyclerView.Adapter<AdapterActivities.ViewHolder> implements View.OnClickListener, View.OnLongClickListener {

    Context context;
    private List<Activity> activities;

    private OnItemClickListener onItemClickListener;
    private OnLongItemClickListener onLongItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, Object object);
    }

    public interface OnLongItemClickListener {
        void onLongItemClick(View view, Object object);
    }

    public AdapterActivities(Context context, List<Activity> activities) {
        this.context = context;
        // A null list starts the adapter empty.
        this.activities = activities != null ? activities : new ArrayList<Activity>();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setOnLongItemClickListener(OnLongItemClickListener listener) {
        this.onLongItemClickListener = listener;
    }

    /**
     * Keeps the given list itself, not a copy, and redraws.
     */
    public void setActivities(List<Activity> activities) {
        this.activities = activities;
        notifyDataSetChanged();
    }

    public List<Activity> getActivities() {
        return activities;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_item, parent, false);

        v.setOnClickListener(this);
        v.setOnLongClickListener(this);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Activity activity = activities.get(position);

        holder.txtName.setText(activity.getDescription());
        holder.txtNumTodos.setText(activity.getNumTodos() + "");
        holder.itemView.setTag(activity);
    }

    @Override
    public int getItemCount() {
        return activities.size();
    }

    @Override
    public void onClick(View v) {
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(v, v.getTag());
        }
    }

    /**
     * Consumed here: the listener opens the context menu itself when it allows one.
     */
    @Override
    public boolean onLongClick(View v) {
        if (onLongItemClickListener != null) {
            onLongItemClickListener.onLongItemClick(v, v.getTag());
        }
        return true;
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtName;
        TextView txtNumTodos;

        public ViewHolder(View itemView) {
            super(itemView);

            txtName = (TextView) itemView.findViewById(R.id.txt_group);
            txtNumTodos = (TextView) itemView.findViewById(R.id.txt_num_todos);
        }
    }
}
