/*
 * Lists the files attached to a discussion comment and lets the user download one from a context
 * menu. The files arrive as a serializable "files" extra in the launching intent and are shown in
 * a RecyclerView through AdapterDiscussionCommentFilesList. Choosing the download option queues a
 * DownloadManager request for the file that the adapter reports as selected.
 */
package com.ap4.mm;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.util.Log;
import android.widget.Toast;

import com.ap4.mm.model.CommentFile;

import java.util.ArrayList;

/**
 * Class representing the activity to show all the files of a comment discussion
 */
public class ListDiscussionCommentFilesActivity extends AppCompatActivity
{
    //region Class Fields

    private AdapterDiscussionCommentFilesList listAdapter = null;
    ArrayList<CommentFile> files;

    //endregion

    //region Life Activity
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview);

        // Registers the list view so that a long press triggers onCreateContextMenu.
        registerForContextMenu(findViewById(android.R.id.list));

        // The extra is expected to be an ArrayList of CommentFile. The list is handed to the
        // adapter as-is.
        files = (ArrayList<CommentFile>) getIntent().getSerializableExtra("files");
        listAdapter = new AdapterDiscussionCommentFilesList(this, files);

        RecyclerView list = (RecyclerView) findViewById(android.R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(listAdapter);

        listAdapter.notifyDataSetChanged();
    }

    //endregion

    //region Life Menus
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // clear old entry, if there is any
        menu.clear();

        menu.setHeaderTitle(getString(R.string.options));

        getMenuInflater().inflate(R.menu.options_comment_files, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The adapter keeps track of which file was last selected, so the context menu does not
        // need the menu info.
        CommentFile commentFile = listAdapter.getSelectedFile();
        if (item.getItemId() == R.id.option_download_file)
        {
            try {
                DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                // The download URL is the urlShorten resource string followed by the file's
                // shortened path.
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(this.getString(R.string.urlShorten) + commentFile.getShortenURL()));
                // The system notification stays visible after the download finishes.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                dm.enqueue(request);
            } catch (Exception ex) {
                // If the download cannot be queued, the error is logged and a generic error toast
                // is shown.
                Log.e("ListDiscussionCommentFiles", "Download could not be started", ex);
                Toast.makeText(this, getString(R.string.error_geral), Toast.LENGTH_SHORT).show();
            }
        }

        // Every context item counts as handled, including ones other than download.
        return true;
    }
    //endregion
}
