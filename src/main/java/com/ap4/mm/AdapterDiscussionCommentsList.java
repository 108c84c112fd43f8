/*
 * Fetches a discussion's comments over Volley, turns the JSON array into DiscussionComment objects
 * with Gson, keeps those with non-empty text and shows them in a RecyclerView. Each row uses one
 * of two layouts, chosen per comment by isLeftLayout. loadDiscussionComments does a load behind a
 * loading dialog and toggles an empty-state view; checkNewComments re-fetches quietly into a
 * scratch list and swaps it in only when it differs, then scrolls to the last row. Taps on image
 * thumbnails or on a comment record the selection in fields and open a context menu, so whoever
 * handles that menu reads the choice back through the getters.
 */
package com.ap4.mm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.ap4.mm.model.CommentFile;
import com.ap4.mm.model.DiscussionComment;
import com.ap4.mm.utils.MyVolley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;

public class AdapterDiscussionCommentsList extends RecyclerView.Adapter<AdapterDiscussionCommentsList.ViewHolder> {
    /**
     * Rows currently displayed; getItemCount, getItemViewType and onBindViewHolder all read it.
     * checkNewComments replaces it with a new object, so a reference obtained earlier from getList
     * stops tracking what is shown.
     */
    private ArrayList<DiscussionComment> list;
    /**
     * Scratch buffer that checkNewComments fills on each poll before comparing it with list.
     */
    private ArrayList<DiscussionComment> tmpList;
    /**
     * Set only when the current user taps one of their own comments, just before that comment's
     * context menu opens.
     */
    private DiscussionComment selectedDiscussionComment;
    private Activity context;
    /**
     * Set to true when an inline image is tapped; nothing in this class sets it back to false.
     */
    private boolean selectedImageForContextMenu;
    private CommentFile selectedFile;
    private String discussionId;

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder; they must
     * stay distinct.
     */
    private final int LEFT_LAYOUT = 0;
    private final int RIGHT_LAYOUT = 1;

    /**
     * Only stored and exposed through getExec and setExec; this class never schedules anything on
     * it.
     */
    private ScheduledExecutorService exec;
    private LoadingDialog loadingDialog;

    /**
     * Starts with an empty list and no selection; nothing is fetched until loadDiscussionComments
     * or checkNewComments is called.
     */
    public AdapterDiscussionCommentsList(Activity context, String discussionId) {
        this.context = context;
        this.setList(new ArrayList<DiscussionComment>());
        this.tmpList = new ArrayList<>();
        this.discussionId = discussionId;
        this.setLoadingDialog(new LoadingDialog(context));

        this.setSelectedDiscussionComment(null);
        this.setSelectedFile(null);
    }

    /**
     * Shows the loading dialog, fetches the comments and replaces the list in place. The dialog is
     * dismissed on both success and error.
     */
    public void loadDiscussionComments() {
        LoadingDialog.showDialog(getLoadingDialog());
        DiscussionComment.getDiscussionComments(context, discussionId, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Gson gson = new Gson();
                // The TypeToken keeps the generic element type, which erasure would otherwise
                // lose, so Gson builds DiscussionComment objects rather than maps.
                Type collectionType = new TypeToken<Collection<DiscussionComment>>(){}.getType();
                Collection<DiscussionComment> collectionDiscussions = gson.fromJson(response.toString(), collectionType);

                // Cleared first so a repeated load replaces the rows instead of appending
                // duplicates.
                getList().clear();
                Iterator<DiscussionComment> i = collectionDiscussions.iterator();
                while (i.hasNext()) {
                    DiscussionComment discussionComment = i.next();
                    // Called on every parsed comment before filtering; isLeftLayout is read only
                    // afterwards, by getItemViewType and onBindViewHolder.
                    discussionComment.setLayout();
                    // Comments with empty text are dropped: 5 parsed comments with 2 empty ones
                    // give 3 rows.
                    if (!discussionComment.getComment().equals(""))
                    {
                        list.add(discussionComment);
                    }
                }

                LoadingDialog.dismissDialog(getLoadingDialog());
                notifyDataSetChanged();
                // The empty-state panel is looked up in the activity's window, not in the
                // RecyclerView. It shows the no_comments text when no rows remain and is hidden
                // otherwise.
                if (list.isEmpty()) {
                    String subject = context.getString(R.string.no_comments);
                    RelativeLayout noData = (RelativeLayout) context.getWindow().findViewById(R.id.commentView);

                    TextView noDataText = (TextView) noData.findViewById(R.id.no_data_list);
                    noDataText.setText(subject);
                    noData.setVisibility(View.VISIBLE);
                } else
                    context.getWindow().findViewById(R.id.commentView).setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the rows are cleared, so the list shows nothing; the empty-state
                // panel's visibility is left as it was.
                LoadingDialog.dismissDialog(getLoadingDialog());
                getList().clear();
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Polls the same endpoint with no loading dialog and touches the displayed list only when the
     * fetched content differs.
     */
    public void checkNewComments() {
        DiscussionComment.getDiscussionComments(context, discussionId, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Gson gson = new Gson();
                Type collectionType = new TypeToken<Collection<DiscussionComment>>(){}.getType();
                Collection<DiscussionComment> collectionDiscussions = gson.fromJson(response.toString(), collectionType);

                tmpList.clear();
                Iterator<DiscussionComment> i = collectionDiscussions.iterator();
                while (i.hasNext()) {
                    DiscussionComment discussionComment = i.next();
                    discussionComment.setLayout();
                    if (!discussionComment.getComment().equals(""))
                    {
                        tmpList.add(discussionComment);
                    }
                }
                // ArrayList.equals compares size and then each element pair with
                // DiscussionComment.equals, so what counts as a change is whatever that method
                // defines.
                if (!tmpList.equals(list)) {
                    list.clear();
                    // A shallow copy is needed because tmpList is cleared on the next poll;
                    // sharing that object would empty the displayed rows too.
                    list = (ArrayList<DiscussionComment>) tmpList.clone();
                    notifyDataSetChanged();
                    // The RecyclerView is found through the window by android.R.id.list, so the
                    // host layout must use that id.
                    RecyclerView lst = (RecyclerView) context.getWindow().findViewById(android.R.id.list);
                    // Moves the list to its last row.
                    lst.scrollToPosition(list.size() - 1);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed poll only empties the scratch buffer; the displayed rows stay as they
                // were.
                tmpList.clear();
            }
        });
    }

    /**
     * ListView-style accessors over the same list; RecyclerView itself uses getItemCount and
     * onBindViewHolder instead.
     */
    public int getCount() {
        return getList().size();
    }

    public Object getItem(int i) {
        return getList().get(i);
    }

    /**
     * Holder for the left layout. It looks up the same view ids as the right holder, so both
     * layouts must define them.
     */
    private static class DiscussionItemHolderLeft extends ViewHolder {
        public LinearLayout llImagesContainer;
        public NetworkImageView imgUser;
        public TextView userName, editDate, text;
        public ImageButton btn_files;

        public DiscussionItemHolderLeft(View itemView) {
            super(itemView);

            llImagesContainer = (LinearLayout) itemView.findViewById(R.id.llImagesContainer);
            imgUser = (NetworkImageView) itemView.findViewById(R.id.cmt_imgUser);
            userName = (TextView) itemView.findViewById(R.id.cmt_name);
            editDate = (TextView) itemView.findViewById(R.id.cmt_date);
            text = (TextView) itemView.findViewById(R.id.cmt_txt);
            btn_files = (ImageButton) itemView.findViewById(R.id.cmt_btnfiles);
        }
    }

    private static class DiscussionItemHolderRight extends ViewHolder {
        public LinearLayout llImagesContainer;
        public NetworkImageView imgUser;
        public TextView userName, editDate, text;
        public ImageButton btn_files;

        public DiscussionItemHolderRight(View itemView) {
            super(itemView);

            llImagesContainer = (LinearLayout) itemView.findViewById(R.id.llImagesContainer);
            imgUser = (NetworkImageView) itemView.findViewById(R.id.cmt_imgUser);
            userName = (TextView) itemView.findViewById(R.id.cmt_name);
            editDate = (TextView) itemView.findViewById(R.id.cmt_date);
            text = (TextView) itemView.findViewById(R.id.cmt_txt);
            btn_files = (ImageButton) itemView.findViewById(R.id.cmt_btnfiles);
        }
    }

    /**
     * viewType comes from getItemViewType, so only LEFT_LAYOUT and RIGHT_LAYOUT are expected; any
     * other value returns a null holder.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder;

        View v;
        switch (viewType) {
            case LEFT_LAYOUT:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.dash_left_comment, parent, false);
                holder = new DiscussionItemHolderLeft(v);
                break;

            case RIGHT_LAYOUT:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.dash_right_comment, parent, false);
                holder = new DiscussionItemHolderRight(v);
                break;
            default:
                holder = null;
        }
        return holder;
    }

    /**
     * Picks the row layout from the comment's isLeftLayout flag at that position.
     */
    @Override
    public int getItemViewType(int position) {
        DiscussionComment discussionComment = getList().get(position);

        return (discussionComment.isLeftLayout() ? LEFT_LAYOUT : RIGHT_LAYOUT);

    }

    /**
     * Fills a row: user thumbnail, shortened name, date, HTML text and attachments, then wires the
     * click handlers. The left and right branches do the same work on different holder classes.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final DiscussionComment discussionComment = getList().get(position);

        if (discussionComment.isLeftLayout()) {
            // The cast matches because getItemViewType gave this position's holder the same
            // isLeftLayout value that chose this branch.
            final DiscussionItemHolderLeft discussionItemHolderLeft = (DiscussionItemHolderLeft) holder;
            // The thumbnail URL is the urlUpload string resource followed by the user-thumbnail
            // handler path and the comment's user id.
            MyVolley.loadCollaboratorImage(discussionItemHolderLeft.imgUser, context.getString(R.string.urlUpload) + "MobileHandlers/GetUserThumbnail.ashx?uId=" + discussionComment.getUserId());

            // Only the text before the first space is shown, so "First Last" displays as "First";
            // a name without spaces is shown whole.
            if (discussionComment.getUserName().contains(" "))
                discussionItemHolderLeft.userName.setText(discussionComment.getUserName().substring(0, discussionComment.getUserName().indexOf(" ")));
            else
                discussionItemHolderLeft.userName.setText(discussionComment.getUserName());

            discussionItemHolderLeft.editDate.setText(discussionComment.getCreationDate());
            // Comment text is stored as HTML and rendered through Html.fromHtml rather than shown
            // raw.
            discussionItemHolderLeft.text.setText(Html.fromHtml(discussionComment.getComment()));

            //**************FILES
            discussionItemHolderLeft.llImagesContainer.removeAllViews();

            // The image container was emptied just above because recycled holders still carry the
            // previous comment's thumbnails. With no attachments the files button is hidden and no
            // click handler is set.
            if (discussionComment.getCommentFile().isEmpty()) {
                discussionItemHolderLeft.btn_files.setVisibility(View.GONE);
            } else {
                String mimeType;
                for (int j=0;j<discussionComment.getCommentFile().size();j++) {
                    // Copies j into a final local because the click listener below cannot capture
                    // the changing loop variable.
                    final int c = j;
                    // The extension is the text after the last dot, so "plan.v2.PNG" gives "PNG",
                    // which the case-insensitive check below matches. A name without a dot gives
                    // "" and matches nothing.
                    if (discussionComment.getCommentFile().get(j).getFileName().contains("."))
                        mimeType = discussionComment.getCommentFile().get(j).getFileName().substring(discussionComment.getCommentFile().get(j).getFileName().lastIndexOf(".") + 1);
                    else
                        mimeType ="";

                    // Only jpg, jpeg and png files get inline thumbnails; other attachments are
                    // reachable only through the files button.
                    if (mimeType.equalsIgnoreCase("jpg") || mimeType.equalsIgnoreCase("jpeg") || mimeType.equalsIgnoreCase("png")) {
                        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View view = inflater.inflate(R.layout.comment_image, null);
                        final NetworkImageView img = (NetworkImageView) view.findViewById(R.id.comment_image);
                        // The thumbnail is requested by file id with a width of 1000 and the
                        // current project's id taken from the AP4Mobile singleton.
                        MyVolley.loadFileThumbnail(img, context.getString(R.string.urlUpload) + "ap4/get/ObjectThumbnail.ashx?objId=" + discussionComment.getCommentFile().get(j).getFileId() + "&objtypeId=6f026b62-3114-4740-9f28-d3350a9c4f4d&width=1000&constId=" + AP4Mobile.getInstance().getProjectInfo().getId());
                        discussionItemHolderLeft.llImagesContainer.addView(img);

                        img.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Records that an image, not the comment text, was chosen, stores
                                // which file, and then opens the context menu so its handler can
                                // read both through the getters.
                                setSelectedImageForContextMenu(true);
                                setSelectedFile(discussionComment.getCommentFile().get(c));
                                v.showContextMenu();
                            }
                        });
                    }
                }

                // Shown whenever there is at least one attachment, whatever its type. It opens
                // ListDiscussionCommentFilesActivity with the comment's whole file list under the
                // extra "files".
                discussionItemHolderLeft.btn_files.setVisibility(View.VISIBLE);
                discussionItemHolderLeft.btn_files.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent myIntent = new Intent(context, ListDiscussionCommentFilesActivity.class);
                        myIntent.putExtra("files", discussionComment.getCommentFile());
                        context.startActivity(myIntent);
                    }
                });
            }
            //**************END FILES

        } else {
            // Mirrors the left branch using the right-layout holder; a change to one branch needs
            // the same change in the other.
            final DiscussionItemHolderRight discussionItemHolderRight = (DiscussionItemHolderRight) holder;
            MyVolley.loadCollaboratorImage(discussionItemHolderRight.imgUser, context.getString(R.string.urlUpload) + "MobileHandlers/GetUserThumbnail.ashx?uId=" + discussionComment.getUserId());

            if (discussionComment.getUserName().contains(" "))
                discussionItemHolderRight.userName.setText(discussionComment.getUserName().substring(0, discussionComment.getUserName().indexOf(" ")));
            else
                discussionItemHolderRight.userName.setText(discussionComment.getUserName());

            discussionItemHolderRight.editDate.setText(discussionComment.getCreationDate());
            discussionItemHolderRight.text.setText(Html.fromHtml(discussionComment.getComment()));

            //**************FILES
            discussionItemHolderRight.llImagesContainer.removeAllViews();

            if (discussionComment.getCommentFile().isEmpty()) {
                discussionItemHolderRight.btn_files.setVisibility(View.GONE);
            } else {
                String mimeType;
                for (int j=0;j<discussionComment.getCommentFile().size();j++) {
                    final int c = j;
                    if (discussionComment.getCommentFile().get(j).getFileName().contains("."))
                        mimeType = discussionComment.getCommentFile().get(j).getFileName().substring(discussionComment.getCommentFile().get(j).getFileName().lastIndexOf(".") + 1);
                    else
                        mimeType ="";

                    if (mimeType.equalsIgnoreCase("jpg") || mimeType.equalsIgnoreCase("jpeg") || mimeType.equalsIgnoreCase("png")) {
                        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View view = inflater.inflate(R.layout.comment_image, null);
                        final NetworkImageView img = (NetworkImageView) view.findViewById(R.id.comment_image);
                        MyVolley.loadFileThumbnail(img, context.getString(R.string.urlUpload) + "ap4/get/ObjectThumbnail.ashx?objId=" + discussionComment.getCommentFile().get(j).getFileId() + "&objtypeId=6f026b62-3114-4740-9f28-d3350a9c4f4d&width=1000&constId=" + AP4Mobile.getInstance().getProjectInfo().getId());
                        discussionItemHolderRight.llImagesContainer.addView(img);

                        img.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                setSelectedImageForContextMenu(true);
                                setSelectedFile(discussionComment.getCommentFile().get(c));
                                v.showContextMenu();
                            }
                        });
                    }
                }

                discussionItemHolderRight.btn_files.setVisibility(View.VISIBLE);
                discussionItemHolderRight.btn_files.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent myIntent = new Intent(context, ListDiscussionCommentFilesActivity.class);
                        myIntent.putExtra("files", discussionComment.getCommentFile());
                        context.startActivity(myIntent);
                    }
                });
            }
            //**************END FILES
        }

        // Bound for every row. The menu opens only when the comment's user id equals the signed-in
        // user's id; taps on other people's comments do nothing.
        holder.itemView.findViewById(R.id.llComment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (discussionComment.getUserId().equals(AP4Mobile.getInstance().getUserInfo().getUserId())) {
                    setSelectedDiscussionComment(discussionComment);
                    v.findViewById(R.id.llComment).showContextMenu();
                }
            }
        });
    }

    /**
     * Common base type, so onCreateViewHolder can return either layout's holder through one
     * adapter type.
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView)
        {
            super(itemView);
        }
    }

    /**
     * Uses the comment's hashCode as the id. It returns 0 if the lookup throws for any reason,
     * such as an index past the end.
     */
    @Override
    public long getItemId(int i) {
        long l = 0;
        try {
            l = getList().get(i).hashCode();
        } catch (Exception e) {
        }
        ;
        return l;
    }

    /**
     * Reads the field directly, so it always reflects the list most recently swapped in by
     * checkNewComments.
     */
    @Override
    public int getItemCount() {
        return list.size();
    }

    public ArrayList<DiscussionComment> getList() {
        return list;
    }

    /**
     * Swaps the list without calling notifyDataSetChanged, so the view changes only after a later
     * notify.
     */
    public void setList(ArrayList<DiscussionComment> list) {
        this.list = list;
    }

    public DiscussionComment getSelectedDiscussionComment() {
        return selectedDiscussionComment;
    }

    /**
     * Stores the comment whose context menu is about to open; it stays set until replaced.
     */
    public void setSelectedDiscussionComment(DiscussionComment selectedDiscussionComment) {
        this.selectedDiscussionComment = selectedDiscussionComment;
    }

    public boolean isSelectedImageForContextMenu() {
        return selectedImageForContextMenu;
    }

    /**
     * Written by the image click handlers in onBindViewHolder and read back through
     * isSelectedImageForContextMenu.
     */
    public void setSelectedImageForContextMenu(boolean selectedImageForContextMenu) {
        this.selectedImageForContextMenu = selectedImageForContextMenu;
    }

    public CommentFile getSelectedFile() {
        return selectedFile;
    }

    /**
     * Holds the attachment tapped most recently; it is replaced on each image tap.
     */
    public void setSelectedFile(CommentFile selectedFile) {
        this.selectedFile = selectedFile;
    }

    public ScheduledExecutorService getExec() {
        return exec;
    }

    public void setExec(ScheduledExecutorService exec) {
        this.exec = exec;
    }

    public LoadingDialog getLoadingDialog() {
        return loadingDialog;
    }

    /**
     * The constructor sets this, and loadDiscussionComments shows and dismisses whatever dialog is
     * stored at call time.
     */
    public void setLoadingDialog(LoadingDialog loadingDialog) {
        this.loadingDialog = loadingDialog;
    }
}
