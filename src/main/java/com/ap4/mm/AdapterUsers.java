/*
 * Lists users in a RecyclerView, each row showing a thumbnail loaded through MyVolley and the
 * trimmed user name, both read from a per-row map with the keys userId and userName. Each row view
 * carries its map as tag, and onClick hands that map to the OnItemClickListener only when the
 * adapter was built with isClickable true.
 */
package com.ap4.mm;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.ap4.mm.utils.MyVolley;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterUsers extends RecyclerView.Adapter<AdapterUsers.ViewHolder> implements View.OnClickListener {

    Context context;
    View v;
    ArrayList<HashMap<String, String>> array_project;

    private OnItemClickListener onItemClickListener;

    // Define the listener interface
    public interface OnItemClickListener {
        void onItemClick(View itemView, HashMap<String, String> position);
    }

    // Define the method that allows the parent activity or fragment to define the listener
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    private boolean isClickable;

    public AdapterUsers(Context context, ArrayList<HashMap<String, String>> array, boolean isClickable) {
        array_project = array;
        this.context = context;
        this.isClickable = isClickable;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.dash_users, parent, false);

        v.setOnClickListener(this);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HashMap<String, String> category = array_project.get(position);

        if (category != null) {

            // The thumbnail URL is the urlUpload string resource, then the handler path, then the
            // user's id as the uId query value.
            String url = context.getString(R.string.urlUpload) + "MobileHandlers/GetUserThumbnail.ashx?uId=" + category.get("userId");
            MyVolley.loadCollaboratorImage(holder.imgAvatar, url);
            holder.txtproject.setText(category.get("userName").trim());
            // The tag lets onClick pass the row's map without looking up the position.
            holder.itemView.setTag(category);

        }
    }

    @Override
    public int getItemCount() {
        return array_project.size();
    }

    @Override
    public void onClick(View v) {
        // With isClickable false clicks are ignored and no listener is needed; with true a
        // listener must be set before any click.
        if (isClickable) {
            onItemClickListener.onItemClick(v, (HashMap<String, String>) v.getTag());
        }
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder {
        NetworkImageView imgAvatar;
        TextView txtproject;

        public ViewHolder(View itemView) {
            super(itemView);

            imgAvatar = itemView.findViewById(R.id.thumbnail);
            txtproject = itemView.findViewById(R.id.username);
        }
    }
}
