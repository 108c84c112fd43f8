/*
 * Binds a list of Project objects to RecyclerView rows built from the dash_projects layout. Each
 * row shows the name, the end date, the status and a relative "updated" label. Every row view
 * forwards its clicks to this adapter, which hands the clicked view to the single
 * OnItemClickListener. onBindViewHolder stores each row's position as its view tag, so the
 * listener can map the view back to a Project through getItem. The list from the constructor or
 * setProjects is held by reference, not copied.
 */
package com.ap4.mm;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ap4.mm.model.Project;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class AdapterProjectsList extends RecyclerView.Adapter<AdapterProjectsList.ViewHolder> implements View.OnClickListener {
    /**
     * Must be set before any row is clicked, because onClick calls it without a null check.
     */
    private OnItemClickListener onItemClickListener;
    ArrayList<Project> projects;
    Context context;

    public AdapterProjectsList(Context context, ArrayList<Project> projects) {
        this.projects = projects;
        this.context = context;
    }

    /**
     * Only swaps the reference; nothing here tells the RecyclerView, so callers must trigger a
     * refresh themselves.
     */
    public void setProjects(ArrayList<Project> projects){
        this.projects = projects;
    }

    public interface OnItemClickListener {
        public void onItemClick(View view);
    }

    public void setOnItemClickListener(final OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Meant to be called with the position read from a clicked row's tag, which onBindViewHolder
     * sets.
     */
    public Project getItem(int position) {
        return projects.get(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.dash_projects, parent, false);

        // One adapter instance serves as click listener for all rows, so clicks from every row
        // reach the same onItemClickListener.
        v.setOnClickListener(this);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Project project = projects.get(position);
        // Trimmed so surrounding whitespace in the stored name does not show in the row.
        holder.txtProject.setText((project.getName()).trim());

        String endDate = project.getEndDate();
        // A past date with a non-null status turns green when the status equals the concluded
        // string, and red otherwise. A future, unparsable or null date, or a null status, leaves
        // it grey.
        if(isDateBeforeToday(endDate)&&(project.getStatus()!=null)) {
            if(project.getStatus().equals(context.getString(R.string.proj_concluded)))
                holder.txtDate.setTextColor(context.getResources().getColor(R.color.green));
            else
                holder.txtDate.setTextColor(context.getResources().getColor(R.color.red));
        } else {
            holder.txtDate.setTextColor(context.getResources().getColor(R.color.grey_text));
        }
        holder.txtDate.setText(endDate);

        // A blocked project shows the blocked label instead of its status text.
        if(project.isBlocked())
            holder.txtStatus.setText(context.getResources().getString(R.string.blocked));
        else
            holder.txtStatus.setText(project.getStatus());

        // Hidden first so that a recycled row does not keep the previous project's label when this
        // project has no usable update date.
        holder.txtUpdated.setVisibility(View.GONE);
        // The update date is a number followed by a unit suffix (d, h, m, s); "o" is shown in days with the grey style
        if(project.getUpdateDate()!=null&&!project.getUpdateDate().equals("")) {
            String updatedTime = project.getUpdateDate();
            // Suffixes are tested in this order, and the first letter found wins. For example,
            // "2d" becomes "2", parses to 2, and since 2 > 1 it gets a plural unit, giving "2 " +
            // day + "s" inside the updated_last format. If the leftover is not an integer,
            // parseInt throws NumberFormatException.
            if (updatedTime.contains("d")) {
                updatedTime = updatedTime.replace("d", "");
                int updatedTimeInt = Integer.parseInt(updatedTime);
                // Values of 1 or less keep the singular unit name.
                if (updatedTimeInt > 1)
                    updatedTime += " " + context.getString(R.string.day) + "s";
                else
                    updatedTime += " " + context.getString(R.string.day);
                holder.txtUpdated.setTextAppearance(context, R.style.UpdatedText);
                holder.txtUpdated.setText(context.getString(R.string.updated_last, updatedTime));
                holder.txtUpdated.setVisibility(View.VISIBLE);
            } else if (updatedTime.contains("h")) {
                updatedTime = updatedTime.replace("h", "");
                int updatedTimeInt = Integer.parseInt(updatedTime);
                if (updatedTimeInt > 1)
                    updatedTime += " " + context.getString(R.string.hour) + "s";
                else
                    updatedTime += " " + context.getString(R.string.hour);
                holder.txtUpdated.setTextAppearance(context, R.style.UpdatedText);
                holder.txtUpdated.setText(context.getString(R.string.updated_last, updatedTime));
                holder.txtUpdated.setVisibility(View.VISIBLE);
            } else if (updatedTime.contains("m")) {
                updatedTime = updatedTime.replace("m", "");
                int updatedTimeInt = Integer.parseInt(updatedTime);
                if (updatedTimeInt > 1)
                    updatedTime += " " + context.getString(R.string.minute) + "s";
                else
                    updatedTime += " " + context.getString(R.string.minute);
                holder.txtUpdated.setTextAppearance(context, R.style.UpdatedText);
                holder.txtUpdated.setText(context.getString(R.string.updated_last, updatedTime));
                holder.txtUpdated.setVisibility(View.VISIBLE);
            } else if (updatedTime.contains("s")) {
                updatedTime = updatedTime.replace("s", "");
                int updatedTimeInt = Integer.parseInt(updatedTime);
                if (updatedTimeInt > 1)
                    updatedTime += " " + context.getString(R.string.second) + "s";
                else
                    updatedTime += " " + context.getString(R.string.second);
                holder.txtUpdated.setText(context.getString(R.string.updated_last, updatedTime));
                holder.txtUpdated.setTextAppearance(context, R.style.UpdatedText);
                holder.txtUpdated.setVisibility(View.VISIBLE);
            } else if (updatedTime.contains("o")) {
                updatedTime = updatedTime.replace("o", "");
                int updatedTimeInt = Integer.parseInt(updatedTime);
                if (updatedTimeInt > 1)
                    updatedTime += " " + context.getString(R.string.day) + "s";
                else
                    updatedTime += " " + context.getString(R.string.day);
                holder.txtUpdated.setTextAppearance(context, R.style.TextUpdateGrey);
                holder.txtUpdated.setText(context.getString(R.string.updated_last, updatedTime));
                holder.txtUpdated.setVisibility(View.VISIBLE);
            }
        }

        // Read back by click handling to find which project a row shows.
        holder.itemView.setTag(position);

    }

    @Override
    public int getItemCount() {
        return projects.size();
    }

    @Override
    public void onClick(final View v) {
        onItemClickListener.onItemClick(v);
    }

    /**
     * Parses dd/MM/yy in the default locale and time zone, which yields midnight of that day, and
     * then compares it with the current instant. So today's own date also counts as before today,
     * e.g. "05/03/21" viewed at noon on that day returns true. Null or unparsable input returns
     * false.
     */
    public static boolean isDateBeforeToday(String sDate) {
        if(sDate!=null) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
            Calendar date = new GregorianCalendar();
            try {
                date.setTime(sdf.parse(sDate));
            } catch (ParseException pe) {
                return false;
            }
            Calendar today = new GregorianCalendar();
            final int diff = date.compareTo(today);
            if (diff < 0) return true;
        }
        return false;
    }

    /**
     * Caches the four TextViews once per inflated row, so binding avoids repeated findViewById
     * lookups.
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtProject, txtDate, txtStatus, txtUpdated;

        public ViewHolder(View itemView) {
            super(itemView);
            txtProject = (TextView) itemView.findViewById(R.id.dashtask);
            txtDate = (TextView) itemView.findViewById(R.id.compDate);
            txtStatus = (TextView) itemView.findViewById( R.id.status);
            txtUpdated = (TextView) itemView.findViewById( R.id.updated );
        }
    }
}
