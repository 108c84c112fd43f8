package com.ap4.mm;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.ap4.mm.utils.MyVolley;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows comment rows with avatar, user name, date and text. Each map holds the keys userId, user,
 * commDate and comment.
 */
public class AdapterCommentsList extends RecyclerView.Adapter<AdapterCommentsList.ViewHolder> {

    Context context;
    ArrayList<HashMap<String, String>> array_comments;

    public AdapterCommentsList(Context context, ArrayList<HashMap<String, String>> array) {
        this.context = context;
        array_comments = array;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HashMap<String, String> comment = array_comments.get(position);

        MyVolley.loadCollaboratorImage(holder.imgUser, context.getString(R.string.urlUpload) + "MobileHandlers/GetUserThumbnail.ashx?uId=" + comment.get("userId"));
        holder.userName.setText(comment.get("user"));
        holder.date.setText(comment.get("commDate"));
        holder.text.setText(Html.fromHtml(comment.get("comment")));
    }

    @Override
    public int getItemCount() {
        return array_comments.size();
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder {
        NetworkImageView imgUser;
        TextView userName, date, text;

        public ViewHolder(View itemView) {
            super(itemView);

            imgUser = (NetworkImageView) itemView.findViewById(R.id.cmt_imgUser);
            userName = (TextView) itemView.findViewById(R.id.cmt_name);
            date = (TextView) itemView.findViewById(R.id.cmt_date);
            text = (TextView) itemView.findViewById(R.id.cmt_txt);
        }
    }
}
