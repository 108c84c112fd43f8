package com.ap4.mm;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ap4.mm.model.CommentFile;

import java.util.ArrayList;

/**
 * Shows the file names of one discussion comment. A long press keeps the file and lets the list's
 * context menu open, whose handler reads it through getSelectedFile.
 */
public class AdapterDiscussionCommentFilesList extends RecyclerView.Adapter<AdapterDiscussionCommentFilesList.ViewHolder> {
    private Activity context;
    private ArrayList<CommentFile> files;
    private CommentFile selectedFile;

    public AdapterDiscussionCommentFilesList(Activity context, ArrayList<CommentFile> files) {
        this.context = context;
        this.files = files;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_file_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final CommentFile commentFile = files.get(position);
        holder.fileName.setText(commentFile.getFileName());
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                selectedFile = commentFile;
                // Not consumed, so the view goes on to open the context menu.
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    public CommentFile getSelectedFile() {
        return selectedFile;
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder {
        TextView fileName;

        public ViewHolder(View itemView) {
            super(itemView);
            fileName = (TextView) itemView.findViewById(R.id.file_name);
        }
    }
}
