/*
 * Shows the comments of one discussion as a list and lets the user add, edit and delete comments
 * and download attached files. onCreate reads the discussion id and name from the intent extras,
 * builds the adapter that loads the comments, and wires the send button to addComment. The
 * long-press menu is chosen by a flag the adapter sets, and the picked comment or file is read
 * back from the adapter when an item is chosen. Each server call goes through DiscussionComment
 * with Volley listeners, and the local list changes only in the success callback. While the screen
 * is in the foreground, a single-thread scheduler held by the adapter polls for new comments;
 * onResume creates it, and onPause, onStop and onDestroy shut it down.
 */
package com.ap4.mm;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ap4.mm.model.CommentFile;
import com.ap4.mm.model.DiscussionComment;
import com.ap4.mm.model.Project;
import com.ap4.mm.utils.ProjectSearchInterface;
import com.ap4.mm.utils.ProjectToolbarInterface;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own toolbar provider: setTitle and setSubTitle ignore null, setScrollFlags
 * does nothing and isSearchMode always returns false.
 */
public class ListDiscussionCommentsActivity extends AppCompatActivity implements ProjectToolbarInterface{



      private RecyclerView m_recycler;
      private AdapterDiscussionCommentsList listAdapter;
      public ProjectToolbarInterface projectToolbarInterface;
      public ProjectSearchInterface projectSearchInterface;
      /**
       * Read once in onCreate and sent with each new comment, so every insert targets the
       * discussion this screen was opened for.
       */
      private String discussionId;
      public static ListDiscussionCommentsActivity instance;
      public Toolbar toolbar;
      public static Bundle args;
      /**
       * May be null when the extras carry no project id; in that case a stored project is kept,
       * and a new one is built only when none is set.
       */
      public String projectId;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comments_list);
        // Assumes the intent carries extras; if getExtras() returned null, this line would throw
        // before anything is shown.
        discussionId = getIntent().getExtras().getString("discussionId");
        // When no project is set, or the notification or feed that opened the discussion names
        // another one, a Project is built that holds only the id from the extras.
        projectId = getIntent().getExtras().getString("projectIdFromNotification");
        // For example, if the stored project has id "7" and the extras name "9", a new Project
        // holding only "9" replaces it; if the extras give no id, a stored project stays as is.
        if(AP4Mobile.getInstance().getProjectInfo()==null || (projectId != null && !projectId.equals(AP4Mobile.getInstance().getProjectInfo().getId()))){
            Project p = new Project();
            p.setId(projectId);
            AP4Mobile.getInstance().setProjectInfo(p);
        }

        listAdapter = new AdapterDiscussionCommentsList(this,discussionId);
        // Loading starts as soon as the adapter exists, ahead of the RecyclerView setup below.
        listAdapter.loadDiscussionComments();

        m_recycler = (RecyclerView) findViewById(android.R.id.list);
        m_recycler.setLayoutManager(new LinearLayoutManager(this));

        m_recycler.setAdapter(listAdapter);
        // The rows' own showContextMenu calls reach onCreateContextMenu through the list.
        registerForContextMenu(m_recycler);
        // initToolbar must run before setTitle, because setTitle writes through
        // getSupportActionBar(), which only exists after setSupportActionBar in initToolbar.
        initToolbar();
        setTitle(getIntent().getExtras().getString("discussionName"));
        findViewById(R.id.layoutBottomComment).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutBottomComment).findViewById(R.id.cmt_btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addComment();
            }
        });




    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Clearing first drops any items the superclass added, so exactly one of the two menus is
        // shown.
        menu.clear();
        menu.setHeaderTitle(getString(R.string.options));
        // The adapter raises this flag when an attached file was long-pressed; it is reset right
        // away so the next long press on a comment gets the comment menu.
        if(listAdapter.isSelectedImageForContextMenu()){
            getMenuInflater().inflate(R.menu.options_comment_files, menu);
            listAdapter.setSelectedImageForContextMenu(false);
        }else {
            getMenuInflater().inflate(R.menu.options_discussion_comments, menu);
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final DiscussionComment discussionComment;

        if(item.getItemId()==R.id.option_delete) {
            // The selection is captured in a final local, so the callbacks act on the comment
            // picked now even if the adapter's selection changes before the response arrives.
            discussionComment =  listAdapter.getSelectedDiscussionComment();
            // The comment leaves the local list only after the server confirms; on error nothing
            // changes and an error message is shown.
            DiscussionComment.deleteDiscussionComment(AP4Mobile.getInstance().getApplicationContext(),
                    discussionComment.getDiscussionId(),
                    discussionComment.getCommentId(),
                    null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Removal matches the captured object by equals, and
                            // notifyDataSetChanged then redraws the whole list.
                            listAdapter.getList().remove(discussionComment);
                            listAdapter.notifyDataSetChanged();

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(ListDiscussionCommentsActivity.this, getString(R.string.error_geral), Toast.LENGTH_SHORT).show();
                        }
                    });


        }else if(item.getItemId() == R.id.option_download_file) {
            final CommentFile commentFile =listAdapter.getSelectedFile();
            try {

                DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                // The URL is the shortener base from resources with the file's short code
                // appended; DownloadManager fetches it in the background and shows a notification
                // when it completes.
                DownloadManager.Request request = new DownloadManager
                        .Request(Uri.parse(getString(R.string.urlShorten) +  commentFile.getShortenURL()));
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                dm.enqueue(request);
            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.error_geral), Toast.LENGTH_SHORT).show();

            }


        }else if(item.getItemId() == R.id.option_edit) {

            discussionComment =  listAdapter.getSelectedDiscussionComment();
            LayoutInflater inflater = getLayoutInflater();
            final View playout = inflater.inflate(R.layout.add_folder, null);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            final EditText txtComment = (EditText) playout.findViewById(R.id.editText1);
            // The stored comment is HTML, so it is turned into styled text for editing; what is
            // sent back is the plain string from the field.
            txtComment.setText(Html.fromHtml(discussionComment.getComment()));
            alertDialog.setTitle(getString(R.string.edit_comment)).setView(playout).setIcon(R.drawable.edit).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int whichButton) {

                    final String newComment = txtComment.getText().toString();
                    if(!newComment.trim().equals("") || newComment.equals(discussionComment.getComment())) {

                        JSONObject obj = new JSONObject();
                        try{
                            // The server takes the comment text under the key name, the same key
                            // addComment uses.
                            obj.put("name",newComment);
                            DiscussionComment.updateDiscussionComment(AP4Mobile.getInstance().getApplicationContext(),
                                    discussionComment.getDiscussionId(),
                                    discussionComment.getCommentId(),
                                    obj,
                                    new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            // The local copy changes only after the server accepts
                                            // the edit, so a failed request leaves the list
                                            // showing the old text.
                                            discussionComment.setComment(newComment);
                                            listAdapter.notifyDataSetChanged();

                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            Toast.makeText(ListDiscussionCommentsActivity.this, getString(R.string.error_geral), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                        }catch(JSONException ex){}


                    }
                }
            }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            }).show();
        }
        // Returns true for every item, including ones not handled here, so selection never falls
        // through to the superclass.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The up arrow enabled in initToolbar arrives as android.R.id.home and simply closes
            // this screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Closes any loading dialog the adapter still shows, so it does not outlive the activity's
        // window.
        LoadingDialog.cancelDialog(listAdapter.getLoadingDialog());

        try{
            // Any exception here, for instance when no executor has been set, is ignored because
            // the screen is going away.
            listAdapter.getExec().shutdownNow();
        }catch(Exception ex){

        }
    }

    @Override
    public void onPause(){
        super.onPause();

        try{
            // Polling stops whenever the screen leaves the foreground; onResume builds a new
            // executor because a shut-down executor cannot be restarted.
            listAdapter.getExec().shutdownNow();;
        }catch(Exception ex){

        }
    }
    @Override
    public void onStop(){
        super.onStop();

        try{
            // Shuts the executor down again after onPause; a second shutdownNow on an executor
            // that is already stopped has no further effect.
            listAdapter.getExec().shutdownNow();;
        }catch(Exception ex){

        }
    }

    @Override
    public void onResume(){
        super.onResume();
        try {

            invalidateOptionsMenu();
            // A new single-thread scheduler replaces the stopped one, so polls run one at a time
            // on a single background thread.
            listAdapter.setExec(Executors.newSingleThreadScheduledExecutor());
            // checkNewComments first runs 5 seconds after resuming and then every 5 seconds; at a
            // fixed rate, a poll that runs long delays the next one instead of overlapping it.
            listAdapter.getExec().scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    listAdapter.checkNewComments();
                }
            },5,5,TimeUnit.SECONDS);

        }catch(Exception ex){

        }
    }

   /**
    * Sends the field's text as a new comment; an empty field shows a hint toast instead, while
    * whitespace-only text is still sent.
    */
   public void addComment(){
        String comment = ((EditText)findViewById(R.id.cmt_txtComment)).getText().toString();
        if (!comment.equals("")) {
            try {
                JSONObject obj =new JSONObject();
                obj.put("name",comment);
                DiscussionComment.insertDiscussionComment(
                        ListDiscussionCommentsActivity.this,
                        discussionId,
                        obj,
                        new Response.Listener<JSONObject>() {
                            public void onResponse(JSONObject response) {
                                Gson gson = new Gson();
                                Type collectionType = new TypeToken<DiscussionComment>() {
                                }.getType();
                                // The response body is the created comment; Gson maps it to a
                                // DiscussionComment, and setLayout is called on it before it is
                                // appended at the end of the list.
                                DiscussionComment dis = gson.fromJson(response.toString(), collectionType);
                                dis.setLayout();

                                listAdapter.getList().add(dis);
                                getWindow().findViewById(R.id.commentView).setVisibility(View.GONE);
                                listAdapter.notifyDataSetChanged();
                                // Scrolls to the new last row, for example position 4 after a
                                // fifth comment is added.
                                m_recycler.scrollToPosition(m_recycler.getAdapter().getItemCount() - 1);
                                ((EditText) findViewById(R.id.cmt_txtComment)).setText("");
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                // The field is cleared and the keyboard hidden only on success, so
                                // text from a failed send stays in the field for another try.
                                imm.hideSoftInputFromWindow(findViewById(R.id.cmt_txtComment).getWindowToken(), 0);

                            }
                        },
                        new Response.ErrorListener() {
                            public void onErrorResponse(VolleyError error) {
                                Toast toast = Toast.makeText(ListDiscussionCommentsActivity.this, getString(R.string.error_geral), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        });

            } catch (Exception ex) {

            }
        }  else {
            Toast toast = Toast.makeText(this, getString(R.string.insert_comment), Toast.LENGTH_SHORT);
            toast.show();
        }
    }
    @Override
    public void setTitle(String title) {
        // A null title, as when the intent has no discussionName, leaves the toolbar title
        // unchanged.
        if (title != null){
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public void setSubTitle(String subtitle) {
        if (subtitle != null){
            getSupportActionBar().setSubtitle(subtitle);
        }
    }

    @Override
    public Toolbar getToolbar() {
        return null;
    }

    @Override
    public void initToolbar()
    {

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Turns on the up arrow that onOptionsItemSelected handles by finishing the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public void setScrollFlags(boolean setColapse) {

    }
    @Override
    public boolean isSearchMode()
    {
        return false;
    }

}
