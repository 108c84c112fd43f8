/*
 * Lists activities as rows with a checkbox, where only the row at index is checked, which gives a
 * single choice. setIndex sets which row is checked and redraws all rows. A checkbox tap does not
 * change index; it only passes the row position stored in its tag to the listener.
 */
package com.ap4.mm;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ap4.mm.model.Activity;

import java.util.List;

public class AdapterMoveTodo extends ArrayAdapter<Activity> implements View.OnClickListener {

    private Context context;
    private List<Activity> m_list;
    /**
     * Position of the checked row; -1 means no row is checked.
     */
    private int index = -1;
    private OnItemClickListener itemClickListener;

    public AdapterMoveTodo(Context context, List<Activity> list) {
        // Row data comes from m_list, which getCount and getView both read.
        super(context, R.layout.move_todo_item);
        this.context = context;
        this.m_list = list;
    }

    public void setItemClickListener(final OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getCount() {
        return m_list.size();
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int i) {
        this.index = i;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Activity act = m_list.get(position);
        CheckBox checkBox;
        TextView txtName;

        if (convertView == null) {
            LayoutInflater li = LayoutInflater.from(context);
            convertView = li.inflate(R.layout.move_todo_item, parent, false);
        }

        // The listener and tag are set on every call because a recycled view may have shown
        // another position.
        checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
        checkBox.setOnClickListener(this);

        txtName = (TextView) convertView.findViewById(R.id.nameActivity);
        txtName.setText(act.getDescription());

        // Resets the checked state on every bind so a recycled checkbox cannot keep an earlier
        // row's state.
        if (position == getIndex()) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }

        checkBox.setTag(position);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The tag is the row position as an Integer; the listener must have been set before any
        // tap.
        itemClickListener.onItemClick(v, v.getTag());
    }

    public interface OnItemClickListener {
        void onItemClick(View v, Object tag);
    }


}
