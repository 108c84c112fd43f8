package com.ap4.mm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ap4.mm.model.Comment;
import com.ap4.mm.model.File;
import com.ap4.mm.model.Photo;
import com.ap4.mm.model.Project;
import com.ap4.mm.model.ToDo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists and adds the comments of a to-do, file or photo (extras "objectId", "type" and "title").
 * Once a comment was added the caller gets RESULT_OK with "objectID" and "numComm", the number of
 * comments added, as a string.
 */
public class CommentActivity extends AppCompatActivity {

    /**
     * Id of the commented object, sent with every get and add request and echoed back as
     * "objectID".
     */
    private String objectId;
    private String type;
    /**
     * Successful posts during this screen's lifetime; after three posts the result carries "3".
     */
    private int numAdded = 0;
    private RecyclerView list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comment_activity);

        Bundle extras = getIntent().getExtras();
        objectId = extras.getString("objectId");
        type = extras.getString("type");
        // From My stuff the to-do's project becomes the current one, as in TodoDetailsActivity.
        if (extras.getBoolean("myStuff")) {
            Project project = new Project();
            project.setId(extras.getString("projectId"));
            project.setName(extras.getString("projectName"));
            AP4Mobile.getInstance().setProjectInfo(project);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (extras.getString("title") != null)
            setTitle(extras.getString("title"));
        else
            setTitle(getString(R.string.comments));

        list = (RecyclerView) findViewById(android.R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));

        findViewById(R.id.cmt_btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addComment();
            }
        });

        loadComments();
    }

    /**
     * Each call installs a fresh adapter built from the full reply, so calling it after a post
     * shows the new comment without any merging.
     */
    private void loadComments() {
        Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Gson gson = new Gson();
                // TypeToken keeps the generic element type, so Gson builds Comment objects instead
                // of plain maps.
                Type collectionType = new TypeToken<Collection<Comment>>(){}.getType();
                Collection<Comment> comments = gson.fromJson(response.toString(), collectionType);

                ArrayList<HashMap<String, String>> array_comments = new ArrayList<HashMap<String, String>>();
                for (Comment comment : comments) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("userId", comment.getUserId());
                    map.put("comment", comment.getComment());
                    map.put("user", comment.getUserName());
                    // A JSON-escaped "\/" becomes "/", and then every "-" becomes "/", so both
                    // separator styles display the same way.
                    map.put("commDate", comment.getDate().replace("\\/", "/").replace("-", "/"));
                    array_comments.add(map);
                }
                // An empty reply still installs an empty adapter after the toast, which clears any
                // rows shown before.
                if (array_comments.isEmpty())
                    Toast.makeText(CommentActivity.this, getString(R.string.no_comments), Toast.LENGTH_SHORT).show();

                list.setAdapter(new AdapterCommentsList(CommentActivity.this, array_comments));
                // Jumps to the last row, so the end of the thread is in view after each reload.
                list.scrollToPosition(array_comments.size() - 1);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(CommentActivity.this, getString(R.string.error_geral), Toast.LENGTH_SHORT).show();
            }
        };

        if (type.equalsIgnoreCase("file"))
            File.getComments(this, objectId, null, listener, errorListener);
        else if (type.equalsIgnoreCase("photo"))
            Photo.getComments(this, objectId, null, listener, errorListener);
        else
            ToDo.getComments(this, objectId, null, listener, errorListener);
    }

    /**
     * Blank or whitespace-only text is refused with a hint; otherwise the trimmed text goes out as
     * the "name" field of the body.
     */
    private void addComment() {
        final EditText txtComment = (EditText) findViewById(R.id.cmt_txtComment);
        if (txtComment.getText().toString().trim().equals("")) {
            Toast.makeText(this, getString(R.string.write_your_comment), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("name", txtComment.getText().toString().trim());

            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Counted only after the server accepts the post, so a failed post leaves both
                    // the count and the result untouched.
                    numAdded++;
                    Intent intent = new Intent();
                    intent.putExtra("objectID", objectId);
                    intent.putExtra("numComm", "" + numAdded);
                    setResult(RESULT_OK, intent);

                    // The box is cleared and the keyboard hidden before the reload, so the field
                    // is ready for the next comment while the list refreshes.
                    txtComment.setText("");
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(txtComment.getWindowToken(), 0);
                    loadComments();
                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(CommentActivity.this, getString(R.string.error_geral), Toast.LENGTH_SHORT).show();
                }
            };

            if (type.equalsIgnoreCase("file"))
                File.addComment(this, objectId, json, listener, errorListener);
            else if (type.equalsIgnoreCase("photo"))
                Photo.addComment(this, objectId, json, listener, errorListener);
            else
                ToDo.addComment(this, objectId, json, listener, errorListener);
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow just closes the screen and keeps whatever result the posts
        // have set.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
