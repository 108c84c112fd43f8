/*
 * Shows discussions in a RecyclerView, either as compact rows or as cards depending on the isCard
 * flag, and lets the author of a selected discussion delete or rename it. Row views pass clicks
 * and long presses to listeners that the host sets, and each bound view carries its list position
 * as a tag. The host must set the selected discussion before calling showOptions. showOptions
 * sends the delete or rename request and, only on success, changes the list or the discussion and
 * refreshes every row. search filters a separate, full discussion list by title and returns the
 * result without touching the adapter's own list.
 */
package com.ap4.mm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.ap4.mm.model.Discussion;
import com.ap4.mm.utils.MyVolley;
import com.ap4.mm.utils.PopusUtils;
import com.ap4.mm.utils.ProjectSearchInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdapterDiscussionsList extends RecyclerView.Adapter<AdapterDiscussionsList.ViewHolder> implements View.OnClickListener, View.OnLongClickListener{

    /**
     * Backing data for every position: item count, binding, lookup by id and deletion all read
     * this one list.
     */
    private List<Discussion> list;
    private Activity context;
    private ProjectSearchInterface search;
    private LoadingDialog loadingDialog;
    /**
     * Chooses the layout for all rows at once: false gives compact rows, true gives cards.
     */
    private boolean isCard = false;
    private OnItemClickListener onItemClickListener;
    private OnLongItemClickListener onLongItemClickListener;
    /**
     * Discussion that showOptions acts on; it must be non-null when showOptions runs, since its
     * user id is read without a check.
     */
    private Discussion selectedDiscussion;

    /**
     * View type values returned by getItemViewType and tested in onCreateViewHolder; any value
     * other than ITEM_DISCUSSION_TYPE inflates a card.
     */
    private final int ITEM_DISCUSSION_TYPE = 0;
    private final int CARD_DISCUSSION_TYPE = 1;


    public interface OnItemClickListener {
        public void onItemClick(View view);
    }

    public interface OnLongItemClickListener {
        public void onLongItemClick(View view);
    }

    /**
     * Starts with an empty list and no selection, so no rows appear until setList supplies data.
     */
    public AdapterDiscussionsList(Activity context, ProjectSearchInterface search) {
        this.context = context;
        this.search = search;
        this.list = new ArrayList<>();
        setLoadingDialog(new LoadingDialog(context));
        setList(new ArrayList<Discussion>());
        setSelectedDiscussion(null);
    }

    //Métodos onItemClickListener
    public void setOnItemClickListener(final OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setCard(boolean isCard){
        this.isCard = isCard;
    }

    public void setOnLongItemClickListener(final OnLongItemClickListener onLongItemClickListener){
        this.onLongItemClickListener = onLongItemClickListener;
    }

    @Override
    public void onClick(View v) {
        // Delegates without a null check, so setOnItemClickListener must be called before any row
        // can be clicked.
        onItemClickListener.onItemClick(v);
    }

    /**
     * Linear scan that returns the index of the first discussion whose id equals discussionId, or
     * -1 when none matches. For example, ids [a, b, b] searched for "b" give 1. Every listed
     * discussion needs a non-null id, because equals is called on it.
     */
    public int getPositionDiscussionById(String discussionId){
        int position = -1;

        for(int i = 0; i < list.size(); i++){
            if(list.get(i).getDiscussionId().equals(discussionId)){
                position = i;
                break;
            }
        }

        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on the flag, never on the position, so all rows share one layout;
        // a setCard call affects only rows created or bound after it.
        return isCard ? CARD_DISCUSSION_TYPE : ITEM_DISCUSSION_TYPE;
    }

    @Override
    public boolean onLongClick(View v) {
        // Only compact rows pass long presses on, and only those rows need a long-click listener
        // set. Compact rows consume the long press; cards leave it unconsumed.
        if(!isCard)onLongItemClickListener.onLongItemClick(v);
        return !isCard;
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder{

        /**
         * Shared base type so both layouts fit the adapter's single type parameter;
         * onBindViewHolder tells them apart with instanceof.
         */
        public ViewHolder(View v){
            super(v);
        }
    }

    private static class DiscussionItemHolder extends ViewHolder{
        public NetworkImageView imgUser;
        public TextView userName;
        public TextView editDate;
        public TextView title;
        public TextView num_comments;

        /**
         * Looks up the compact row's widgets once per inflated view so binding does not search the
         * view tree again.
         */
        public DiscussionItemHolder(View v) {
            super(v);
            imgUser = (NetworkImageView)v.findViewById(R.id.dsc_imgUser);
            userName = (TextView)v.findViewById(R.id.dsc_userName);
            editDate = (TextView)v.findViewById(R.id.dsc_editDate);
            title = (TextView)v.findViewById(R.id.dsc_title);
            num_comments = (TextView)v.findViewById(R.id.dsc_comments);
        }
    }

    private static class DiscussionCardHolder extends ViewHolder{

        public NetworkImageView imgUser;
        public TextView title;
        public TextView editDate;
        public TextView lastComment;
        public TextView num_comments;

        /**
         * The card layout uses different view ids from the compact row, except for the user image.
         */
        public DiscussionCardHolder(View v) {
            super(v);
            imgUser = (NetworkImageView)v.findViewById(R.id.dsc_imgUser);
            editDate = (TextView)v.findViewById(R.id.date);
            title = (TextView)v.findViewById(R.id.title);
            num_comments = (TextView)v.findViewById(R.id.number_comments);
            lastComment = (TextView)v.findViewById(R.id.lastComment);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both branches register this adapter for clicks and long presses; onLongClick decides
        // whether a long press is acted on.
        ViewHolder viewHolder = null;
        final View v;

        if(viewType == ITEM_DISCUSSION_TYPE){
            v = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.dash_discussion, parent, false);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);

            viewHolder = new DiscussionItemHolder(v);
        }
        else{
            v = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.dash_discussion_card, parent, false);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);

            viewHolder = new DiscussionCardHolder(v);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Discussion discussion = getList().get(position);

        if(holder instanceof DiscussionCardHolder){
            // Fills the card with the title, the author's thumbnail and the last edit date. The
            // thumbnail is fetched from the upload base URL plus the handler path and the user id.
            // The comment count uses the singular string only when the count is exactly 1, so 0
            // and 2 take the plural. The last comment has its HTML turned into plain text, its
            // line breaks removed and its ends trimmed.
            DiscussionCardHolder card_disc = (DiscussionCardHolder) holder;
            //Título da discussão
            card_disc.title.setText(discussion.getTitle());

            //Imagem do utilizador autor da discussão
            MyVolley.loadCollaboratorImage(card_disc.imgUser, context.getString(R.string.urlUpload) + "MobileHandlers/GetUserThumbnail.ashx?uId=" + discussion.getUserId());

            //Data da última edição da discussão
            card_disc.editDate.setText(discussion.getLastEdited());

            //Número de comentários na discussão
            if(discussion.getNumComments() == 1)
                card_disc.num_comments.setText(discussion.getNumComments() + " " + context.getString(R.string.comment_discussion));
            else
                card_disc.num_comments.setText(discussion.getNumComments() + " " + context.getString(R.string.comments_discussion));

            //última comentário da discussão
            card_disc.lastComment.setText(Html.fromHtml(discussion.getLastComment()).toString().replaceAll("\n","").trim());
            // The position is stored on the view that the click listeners receive, and it is set
            // again on each bind because recycled views move between positions.
            card_disc.itemView.setTag(position);
        }
        else{
            final DiscussionItemHolder disc_holder = (DiscussionItemHolder) holder;
            MyVolley.loadCollaboratorImage(disc_holder.imgUser, context.getString(R.string.urlUpload) + "MobileHandlers/GetUserThumbnail.ashx?uId=" + discussion.getUserId());

            // Shows only the first word of the name: "Ana Maria Silva" becomes "Ana", while a name
            // without a space is shown whole. A name that starts with a space shows as empty text.
            if(discussion.getUserName().contains(" "))
                disc_holder.userName.setText(discussion.getUserName().substring(0, discussion.getUserName().indexOf(" ")));
            else
                disc_holder.userName.setText(discussion.getUserName());

            disc_holder.editDate.setText(discussion.getLastEdited());

            //Número de comentários na discussão
            if(discussion.getNumComments() == 1)
                disc_holder.num_comments.setText(discussion.getNumComments() + " " + context.getString(R.string.comment_discussion));
            else
                disc_holder.num_comments.setText(discussion.getNumComments() + " " + context.getString(R.string.comments_discussion));

            disc_holder.title.setText(discussion.getTitle());
            // Same position tag as the card branch, refreshed on every bind.
            disc_holder.itemView.setTag(position);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public Object getItem(int i) {
        return getList().get(i);
    }

    @Override
    public long getItemId(int i) {
        // Uses the discussion's hashCode as the id; if the lookup throws, for example for a
        // position outside the list, 0 is returned.
        long l = 0;

        try{
            l = getList().get(i).hashCode();
        }catch (Exception e){

        }
        return l;
    }

    /**
     * Permite filtrar as discussões em para corresponder a uma condição exigida no search.
     * @param search - String com as condições para filtrar as discussões,
     * @return List<Discussion> - contendo todas as discussões filtradas.
     */
    public List<Discussion> search(String search){
        // Returns a new list and leaves the adapter's list unchanged. An empty search string
        // returns an empty list, not all discussions. Matching ignores case and finds the text
        // anywhere in the title, so "plan" matches "Project Planning".
        List<Discussion> discussionsFiltered = new ArrayList<>();
        List<Discussion> allDiscussion = DiscussionsList.getListDiscussion();

        if(!search.equals("")){
            for(int i =0; i < allDiscussion.size(); i++){
                String title = allDiscussion.get(i).getTitle();


                if(title.toLowerCase().contains(search.toLowerCase())){
                    discussionsFiltered.add(allDiscussion.get(i));
                }

            }
        }

        return discussionsFiltered;
    }

    public List<Discussion> getList() {
        return list;
    }

    public void setList(List<Discussion> list) {
        if(this.list == null) this.list = new ArrayList<>();
        // Stores the given list itself rather than a copy, so later changes through the adapter,
        // such as removal after a delete, act on the caller's list too.
        this.list = list;
    }

    public Discussion getSelectedDiscussion() {
        return selectedDiscussion;
    }

    public void setSelectedDiscussion(Discussion selectedDiscussion) {
        this.selectedDiscussion = selectedDiscussion;
    }

    public LoadingDialog getLoadingDialog() {
        return loadingDialog;
    }

    public void setLoadingDialog(LoadingDialog loadingDialog) {
        this.loadingDialog = loadingDialog;
    }

    public void showOptions(final View view){
        final Discussion discussion = getSelectedDiscussion();
        // Only the author, whose user id must match the signed-in user's, gets the options dialog;
        // for anyone else nothing is shown.
        if(discussion.getUserId().equals(AP4Mobile.getInstance().getUserInfo().getUserId())){
            // The order matters: the dialog reports the index of the tapped option, where 0 is
            // delete and 1 is rename.
            final CharSequence[] options = {context.getString(R.string.delete), context.getString(R.string.rename)};

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //Eliminar discussão
                    if (which == 0) {
                        // The list and the snackbar change only in the success callback, so the
                        // row stays until the server confirms the deletion.
                        Discussion.deleteDiscussion(AP4Mobile.getInstance().getApplicationContext(),
                                discussion.getDiscussionId(),
                                null,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        // Removes the same discussion object that was selected,
                                        // then refreshes every row, since all later positions
                                        // shift down by one.
                                        getList().remove(discussion);
                                        PopusUtils.createSnackBarToInform(view, context.getResources().getString(R.string.discussion_removed));
                                        notifyDataSetChanged();
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                    }
                                }
                        );
                        // Closes the options dialog as soon as the request is sent, without
                        // waiting for the reply.
                        dialog.dismiss();
                    }
                    //Editar titular da discussão
                    else if(which == 1){
                        LayoutInflater inflater = context.getLayoutInflater();
                        View layout = inflater.inflate(R.layout.add_folder, null);
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        final EditText txtTitle = (EditText) layout.findViewById(R.id.editText1);
                        // Fills the input with the current title so the user edits it rather than
                        // typing it again.
                        txtTitle.setText(discussion.getTitle());

                        builder.setTitle(context.getString(R.string.rename))
                                .setView(layout)
                                .setIcon(R.drawable.edit)
                                .setPositiveButton(context.getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                final String newTitle = txtTitle.getText().toString();

                                                // A request is sent only when the new title has
                                                // non-blank text and differs from the current one;
                                                // blank or unchanged input just closes the dialog.
                                                if (!newTitle.trim().equals("") && !newTitle.equals(discussion.getTitle())) {
                                                    JSONObject json = new JSONObject();
                                                    try {
                                                        // The request body is a JSON object holding the new
                                                        // title under "name".
                                                        json.put("name", newTitle);
                                                        Discussion.updateDiscussion(AP4Mobile.getInstance().getApplicationContext(), discussion.getDiscussionId(), json, new Response.Listener<JSONObject>() {

                                                            @Override
                                                            public void onResponse(JSONObject response) {
                                                                // The local title changes only after the server
                                                                // accepts it, and the full refresh redraws the row
                                                                // that shows it.
                                                                discussion.setTitle(newTitle);
                                                                notifyDataSetChanged();
                                                            }
                                                        }, new Response.ErrorListener() {
                                                            @Override
                                                            public void onErrorResponse(VolleyError error) {

                                                            }
                                                        });

                                                    } catch (JSONException e) {
                                                    }
                                                }
                                            }
                                        }).
                                setNegativeButton(context.getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.cancel();
                                            }
                                        })
                                .show();

                        // Closes the options dialog while the rename dialog stays open on screen.
                        dialog.dismiss();
                    }

                }
            });
            builder.show();
        }
    }
}
