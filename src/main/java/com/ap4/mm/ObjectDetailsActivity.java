package com.ap4.mm;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.ap4.mm.model.CollaboratorProject;
import com.ap4.mm.model.File;
import com.ap4.mm.model.Photo;
import com.ap4.mm.model.Project;
import com.ap4.mm.utils.MyVolley;
import com.ap4.mm.utils.ProjectToolbarInterface;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObjectDetailsActivity extends AppCompatActivity implements ProjectToolbarInterface {

    /**
     * Set by initToolbar; setTitle and setSubTitle do nothing while it is still null.
     */
    private Toolbar toolbar;
    /**
     * Request code passed when starting ShareListActivity and matched in onActivityResult to apply
     * the chosen collaborators.
     */
    public static int SHARE_ACTIVITY = 100;
    /**
     * Set only when isFile is false; every branch on isFile must use the matching one of photo and
     * file, because the other stays null.
     */
    private Photo photo;
    /**
     * Set only when isFile is true.
     */
    private File file;
    /**
     * Minimum horizontal travel, in the same units as MotionEvent.getX, between touch down and up
     * for onTouchEvent to page photos.
     */
    static final int MIN_DISTANCE = 150;
    /**
     * X positions of the last ACTION_DOWN and ACTION_UP, compared to find the swipe direction.
     */
    private float x1, x2;
    /**
     * Becomes true after a successful share, rename or added comment; Back and Up then put
     * "edited" into the result.
     */
    private boolean changed;
    private String docID;
    /**
     * When true, onDestroy puts the project saved in AP4Mobile's temporary slot back as the
     * current project.
     */
    private boolean fromNotification;
    private String documentName;
    /**
     * Picks file or photo handling throughout the activity.
     */
    private boolean isFile;
    /**
     * Index into photos of the photo being shown; only read while photos is non-null.
     */
    private int photoPosition;
    /**
     * File extension, used to choose the placeholder image in setMimeType.
     */
    private String mimeType;
    private String versionID;
    /**
     * Holds the short link returned by the server and is then overwritten with the full share
     * message.
     */
    private String shortenURL;
    /**
     * Null unless the caller passed a "photos" list; swipe paging does nothing while it is null.
     */
    private ArrayList<Photo> photos;
    /**
     * Created only on the notification path; onDestroy still hands it to
     * LoadingDialog.cancelDialog even when it was never created.
     */
    private LoadingDialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initToolbar looks up the toolbar view, so it needs the layout first, and
        // getSupportActionBar below only returns a bar after setSupportActionBar has run.
        setContentView(R.layout.file_details);
        initToolbar();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);

        changed = false;

        Bundle extras = getIntent().getExtras();

        // Defaults to true when the extra is absent, so photo callers must pass false explicitly,
        // as the swipe code does.
        isFile = getIntent().getBooleanExtra("isFile",true);
        if (isFile) {
            // The cast relies on isFile agreeing with the serialized type; a Photo here would
            // throw ClassCastException.
            file = (File) getIntent().getExtras().getSerializable("document");
            getSupportActionBar().setTitle(getString(R.string.file_details));
            this.docID = file.getId();
            this.documentName = file.getName();
            this.mimeType = file.getExtension();
            this.versionID = file.getVersion();

            // Sends one analytics event per opened file details screen.
            AP4Mobile.tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("File")
                    .setAction("Details")
                    .build());

        } else {
            photo = (Photo) getIntent().getExtras().getSerializable("document");
            // The list and position come together; without them photos stays null and
            // photoPosition stays 0.
            if (getIntent().getExtras().containsKey("photos")) {
                photos = (ArrayList<Photo>) getIntent().getExtras().getSerializable("photos");
                photoPosition = getIntent().getExtras().getInt("position");
            }
            getSupportActionBar().setTitle(getString(R.string.photo_details));
            this.docID = photo.getId();
            this.documentName = photo.getName();

            AP4Mobile.tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Photo")
                    .setAction("Details")
                    .build());
        }

        if (extras.containsKey("fromNotification")) {
            fromNotification = true;
            // Id of the project the notification refers to, loaded before any content is shown.
            String projectId = extras.getString("projectIdFromNotification");
            loadingDialog = new LoadingDialog(this);
            loadingDialog.show();
            // Sets the file-type icon early so the image area shows it while the project is
            // loading.
            if (isFile) {
                setMimeType(mimeType);
            }
            // Asynchronous; the buttons get no listeners and the views stay empty until initView
            // runs in the success listener.
            Project.getProject(this, projectId, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Gson gson = new Gson();
                    // An empty body skips the project swap and initView.
                    if (response != null && !response.toString().equals("")) {
                        Type collectionType = new TypeToken<Project>() {
                        }.getType();
                        Project project = gson.fromJson(response.toString(), collectionType);
                        // The current project is kept in the temporary slot before the loaded
                        // project replaces it, so that onDestroy writes it back as the current one
                        // when the screen was opened from a notification.
                        AP4Mobile.getInstance().setTempProjectInfo(AP4Mobile.getInstance().getProjectInfo());
                        AP4Mobile.getInstance().setProjectInfo(project);
                        // initView touches views, so it is posted to the main thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initView();
                            }
                        });
                        loadingDialog.dismiss();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure only the dialog closes; initView is not called.
                    loadingDialog.dismiss();
                }
            });
        } else {
            fromNotification = false;
            // Without a notification the current project is already the right one, so the views
            // can be filled at once.
            initView();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu entries it adds are handled by onOptionsItemSelected: edit, delete and
        // download.
        getMenuInflater().inflate(R.menu.options_objects_details, menu);

        return super.onCreateOptionsMenu(menu);
    }

    public void initView() {
        Button btnComment = (Button) findViewById(R.id.btnComment);
        Button btnShare = (Button) findViewById(R.id.btnShare);
        Button turn = (Button) findViewById(R.id.btnTurn);

        btnComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CommentActivity receives the object id, its name as title and "file" or "photo"
                // as type.
                Bundle bundle = new Bundle();
                bundle.putString("objectId", docID);
                if (isFile) {
                    bundle.putString("title", file.getName());
                    bundle.putString("type", "file");
                } else {
                    bundle.putString("title", photo.getName());
                    bundle.putString("type", "photo");
                }
                Intent myIntent = new Intent(v.getContext(), CommentActivity.class);
                myIntent.putExtras(bundle);
                // Request code 1 brings back "numComm", which onActivityResult adds to the shown
                // count.
                startActivityForResult(myIntent, 1);
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offers two ways to share: a public link through other apps, or access for
                // project collaborators.
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ObjectDetailsActivity.this,
                        R.style.Input_Data_Popus);

                alertDialogBuilder.setTitle(getString(R.string.share));

                alertDialogBuilder.setMessage(getString(R.string.hint_share))
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.share_outside),
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {
                                        shareToOtherPeople();
                                    }
                                })
                        .setNeutralButton(getString(R.string.share_inside),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        shareToCollaborators();
                                    }
                                });

                alertDialogBuilder.show();
            }
        });

        turn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NewTodoActivity gets the current document as a one-element "attachments" list.
                Intent myIntent = new Intent(ObjectDetailsActivity.this, NewTodoActivity.class);
                if (isFile) {
                    // An ArrayList is Serializable, so putExtra stores the list under the
                    // Serializable overload.
                    ArrayList<Object> files = new ArrayList<Object>();
                    files.add(file);
                    myIntent.putExtra("attachments", files);
                } else {
                    ArrayList<Object> photos = new ArrayList<Object>();
                    photos.add(photo);
                    myIntent.putExtra("attachments", photos);
                }
                startActivity(myIntent);
            }
        });

        // Runs last, after the listeners are attached.
        showDocument();

    }

    /**
     * Fills the name, the upload line and the comment count. For a photo it loads the image from
     * the server; for a file it only sets a type icon.
     */
    private void showDocument() {
        TextView docName = (TextView) findViewById(R.id.file_name);
        TextView docDesc = (TextView) findViewById(R.id.file_desc);
        TextView numComm = (TextView) findViewById(R.id.num_comments);
        docName.setText(documentName);

        if (!isFile) {
            NetworkImageView big_pic = (NetworkImageView) findViewById(R.id.imageView1);
            // The date keeps the part before the first space, with dashes turned into slashes; a
            // value shaped like YYYY-MM-DD hh:mm shows as YYYY/MM/DD. The second replace turns a
            // literal "\/" into "/". The line then reads "<uploaded> YYYY/MM/DD • <size>KB".
            docDesc.setText(getString(R.string.uploaded) + " " + photo.getDateUploaded().split(" ")[0].replace("-", "/").replace("\\/", "/") + " \u2022 " + photo.getSize() + "KB");
            numComm.setText(photo.getNumComments() + "");
            // The image handler takes the photo id as pId and the current project's id as cId, so
            // the project info must already be current.
            String url = getString(R.string.urlUpload) + "MobileHandlers/GetPhotoForDetails.ashx?pId=" + docID + "&cId=" + AP4Mobile.getInstance().getProjectInfo().getId();
            MyVolley.loadImage(big_pic, url);
        } else {
            docDesc.setText(getString(R.string.uploaded) + " " + file.getDateUploaded().split(" ")[0].replace("-", "/").replace("\\/", "/") + " \u2022 " + file.getSize() + "KB");
            // Refreshed from file so the icon and later downloads use the object's own values.
            mimeType = file.getExtension().toString();
            versionID = file.getVersion().toString();
            numComm.setText(file.getNumComments() + "");
            setMimeType(mimeType);
        }
    }

    /**
     * Handles two request codes: SHARE_ACTIVITY sends the collaborator changes to the server, and
     * 1 adds new comments to the shown count. Any other code, including 12 from swipe paging, is
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SHARE_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                // Both lists come from ShareListActivity and are read only when it returned
                // RESULT_OK.
                final ArrayList<CollaboratorProject> collaboratorsSelected = (ArrayList<CollaboratorProject>) data.getSerializableExtra("selectedCollaborators");
                final ArrayList<CollaboratorProject> collaboratorsUnselected = (ArrayList<CollaboratorProject>) data.getSerializableExtra("unselectedCollaborators");
                // The body lists collaborator ids; with ids 3 and 7 selected and 5 unselected it
                // is {"usersShare":[3,7],"usersUnshare":[5]}.
                JSONArray tmp_selected = new JSONArray();
                JSONArray tmp_unselected = new JSONArray();
                JSONObject json = new JSONObject();
                for(int i=0;i<collaboratorsSelected.size();i++) {
                    tmp_selected.put(collaboratorsSelected.get(i).getId());
                }
                for(int i=0;i<collaboratorsUnselected.size();i++) {
                    tmp_unselected.put(collaboratorsUnselected.get(i).getId());
                }
                try {
                    json.put("usersShare", tmp_selected);
                    json.put("usersUnshare", tmp_unselected);
                } catch (JSONException e) {
                }

                // Files and photos use different endpoints but send the same body and build the
                // same toast.
                if (isFile) {
                    File.shareFileWithCollaborators(this, file.getId(), json, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            changed = true;
                            // With A and B selected and C unselected the toast reads
                            // "<shared_with>\nA, B\n<unshared_with>\nC"; each list is joined with
                            // ", " and has no comma after its last name.
                            String shared = "";
                            if (collaboratorsSelected.size() > 0) {
                                shared = shared + getString(R.string.shared_with) + "\n";
                                for (int i = 0; i < collaboratorsSelected.size(); i++) {
                                    if (collaboratorsSelected.size() - 1 == i) {
                                        shared = shared + collaboratorsSelected.get(i).getName();
                                    } else {
                                        shared = shared + collaboratorsSelected.get(i).getName() + ", ";
                                    }
                                }
                            }
                            if (collaboratorsUnselected.size() > 0) {
                                // The extra leading line break is added only when a shared part
                                // comes before it, so the text never starts with a blank line.
                                if (collaboratorsSelected.size() > 0) {
                                    shared = shared + "\n" + getString(R.string.unshared_with) + "\n";
                                } else {
                                    shared = shared + getString(R.string.unshared_with) + "\n";
                                }
                                for (int i = 0; i < collaboratorsUnselected.size(); i++) {
                                    if (collaboratorsUnselected.size() - 1 == i) {
                                        shared = shared + collaboratorsUnselected.get(i).getName();
                                    } else {
                                        shared = shared + collaboratorsUnselected.get(i).getName() + ", ";
                                    }
                                }
                            }
                            // With both lists empty no toast appears, but changed is still set.
                            if (collaboratorsSelected.size() > 0 || collaboratorsUnselected.size() > 0) {
                                Toast.makeText(getApplicationContext(), shared, Toast.LENGTH_LONG).show();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Passes 0 when the failure carries no HTTP response, such as a
                            // timeout.
                            AP4Mobile.getInstance().showMessageError(ObjectDetailsActivity.this, error.networkResponse != null ? error.networkResponse.statusCode : 0);
                        }
                    });
                } else {
                    // Same body and the same message building as the file branch.
                    Photo.sharePhotoWithCollaborators(this, photo.getId(), json, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            changed = true;
                            String shared = "";
                            if (collaboratorsSelected.size() > 0) {
                                shared = shared + getString(R.string.shared_with) + "\n";
                                for (int i = 0; i < collaboratorsSelected.size(); i++) {
                                    if (collaboratorsSelected.size() - 1 == i) {
                                        shared = shared + collaboratorsSelected.get(i).getName();
                                    } else {
                                        shared = shared + collaboratorsSelected.get(i).getName() + ", ";
                                    }
                                }
                            }
                            if (collaboratorsUnselected.size() > 0) {
                                if (collaboratorsSelected.size() > 0) {
                                    shared = shared + "\n" + getString(R.string.unshared_with) + "\n";
                                } else {
                                    shared = shared + getString(R.string.unshared_with) + "\n";
                                }
                                for (int i = 0; i < collaboratorsUnselected.size(); i++) {
                                    if (collaboratorsUnselected.size() - 1 == i) {
                                        shared = shared + collaboratorsUnselected.get(i).getName();
                                    } else {
                                        shared = shared + collaboratorsUnselected.get(i).getName() + ", ";
                                    }
                                }
                            }
                            if (collaboratorsSelected.size() > 0 || collaboratorsUnselected.size() > 0) {
                                Toast.makeText(getApplicationContext(), shared, Toast.LENGTH_LONG).show();
                            }

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            AP4Mobile.getInstance().showMessageError(ObjectDetailsActivity.this, error.networkResponse != null ? error.networkResponse.statusCode : 0);
                        }
                    });
                }
            }
        } else if (requestCode == 1) {
            // Only a RESULT_OK return from the comment screen changes the count.
            if (resultCode == RESULT_OK) {
                changed = true;
                TextView num_comm = (TextView) findViewById(R.id.num_comments);
                String one = data.getStringExtra("numComm");
                // Adds the returned count to the shown one: shown "4" and returned "2" give "6".
                // It relies on the view holding only the digits that showDocument wrote.
                int total = Integer.parseInt((String) num_comm.getText()) + Integer.parseInt(one);
                String total_comments_number = total + "";
                num_comm.setText(total_comments_number);
            }
        }
    }

    /**
     * Sets the image shown until, or instead of, a network image; AP4Mobile maps the extension to
     * a drawable. Files never get an image URL, so their icon stays.
     */
    public void setMimeType(String mimeType) {
        NetworkImageView img = (NetworkImageView) findViewById(R.id.imageView1);
        img.setDefaultImageResId(AP4Mobile.getInstance().getResourceMimeType(mimeType));
    }

    @Override
    public void onBackPressed() {
        // The launching intent is returned as the result, so the caller gets its own extras back
        // plus "edited" when something changed.
        Intent intent = getIntent();
        if (changed) {
            intent.putExtra("edited", true);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes here and returns at once; every other item is passed on to super, whose
        // value is returned.
        boolean handled = true;

        switch (item.getItemId()) {

            case R.id.option_edit:
                editObject();
                break;

            case R.id.option_delete:
                deleteObject();
                break;

            case R.id.option_download:
                download();
                break;
            // Up returns the same result as onBackPressed.
            case android.R.id.home:
                Intent intent = getIntent();
                if (changed) {
                    intent.putExtra("edited", true);
                }
                setResult(RESULT_OK, intent);
                finish();
                return handled;
            default:
                break;
        }

        handled = super.onOptionsItemSelected(item);
        return handled;
    }

    /**
     * Opens a rename dialog that edits only the base name; the old extension is appended again on
     * confirm.
     */
    public void editObject() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.add_folder, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Input_Data_Popus);

        final EditText fileName = (EditText) layout.findViewById(R.id.editText1);

        // Splits at the last dot: "report.final.pdf" shows "report.final" and keeps ".pdf". A name
        // without a dot is edited whole with no extension, and ".env" gives an empty base and
        // keeps ".env".
        int pointPos = documentName.lastIndexOf(".");
        String extension = "";
        String tempDocumentName = documentName;
        if (pointPos!=-1) {
            tempDocumentName = documentName.substring(0,pointPos);
            extension = documentName.substring(pointPos);
        }

        fileName.setText(tempDocumentName);
        final String extensionFinal = extension;
        builder.setTitle(getString(R.string.rename))
                .setView(layout)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // An empty base name only shows a hint; the positive button still closes
                        // the dialog, so the user must open it again.
                        if (fileName.getText().toString().equals("")) {
                            Toast.makeText(getApplicationContext(), getString(R.string.new_file_name), Toast.LENGTH_SHORT).show();
                        } else {
                            // Final so the response listeners can put it on screen.
                            final String newFileName = fileName.getText().toString()+extensionFinal;
                            if (!isFile) {
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("name",newFileName);
                                    // Sends {"name": newFileName}. On success the shown name and
                                    // documentName both change, so a second rename starts from the
                                    // new name.
                                    Photo.updatePhoto(ObjectDetailsActivity.this, docID, jsonObject, new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            changed = true;
                                            TextView textproj = (TextView) findViewById(R.id.file_name);
                                            textproj.setText(newFileName);
                                            documentName = newFileName;
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // Errors without an HTTP response pass silently.
                                            if (error.networkResponse != null)
                                                AP4Mobile.getInstance().showMessageError(ObjectDetailsActivity.this, error.networkResponse.statusCode);
                                        }
                                    });
                                } catch (Exception e) {
                                }
                            } else {
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("name", newFileName);
                                    // Same request and screen update as the photo branch, through
                                    // the file endpoint.
                                    File.updateFile(ObjectDetailsActivity.this, docID, jsonObject, new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            changed = true;
                                            TextView textproj = (TextView) findViewById(R.id.file_name);
                                            textproj.setText(newFileName);
                                            documentName = newFileName;
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            if (error.networkResponse != null)
                                                AP4Mobile.getInstance().showMessageError(ObjectDetailsActivity.this, error.networkResponse.statusCode);
                                        }
                                    });
                                } catch (Exception e) {
                                }

                            }
                        }
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Asks for confirmation before deleting. After a successful delete the screen finishes with
     * "edited" so the caller can refresh its list. On failure it stays open.
     */
    public void deleteObject() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Input_Data_Popus);
        builder.setTitle(getString(R.string.msg_delete)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (!isFile) {
                    Photo.deletePhoto(ObjectDetailsActivity.this, docID, null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // putExtra returns the same intent it changed, so this is the
                            // launching intent with "edited" added.
                            Intent intent = getIntent().putExtra("edited", true);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (error.networkResponse != null)
                                AP4Mobile.getInstance().showMessageError(ObjectDetailsActivity.this, error.networkResponse.statusCode);
                        }
                    });
                } else {
                    File.deleteFile(ObjectDetailsActivity.this, docID, null,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    Intent intent = getIntent().putExtra("edited", true);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    if (error.networkResponse != null)
                                        AP4Mobile.getInstance().showMessageError(ObjectDetailsActivity.this, error.networkResponse.statusCode);
                                }
                            });

                }
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Requests a short link id for the document, builds a plain-text message around it and lets
     * the user pick an app through the system chooser. Failures with an HTTP status show an error;
     * parsing problems are swallowed.
     */
    public void shareToOtherPeople() {
        if (isFile) {
            File.getShortenURL(ObjectDetailsActivity.this, docID, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null && !response.toString().equals("")) {
                        try {
                            // The "url" value is joined to the urlShorten prefix below, with any
                            // double quotes removed first.
                            shortenURL = response.getString("url");
                            String text = getResources().getString(R.string.link_share, "\"" + AP4Mobile.getInstance().getProjectInfo().getName() + "\"");
                            // Final text: link_share with the quoted project name, a space, the
                            // prefixed link, a blank line and link_to_website.
                            shortenURL = text + " " + getString(R.string.urlShorten) + shortenURL.replace("\"", "") + "\n\n" + getString(R.string.link_to_website);
                            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            // Subject formatted from the user's name, the quoted document name and
                            // the app name.
                            String subject = getResources().getString(R.string.share_subject, AP4Mobile.getInstance().getUserInfo().getName(), "\"" + documentName + "\"", getString(R.string.app_name));
                            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, shortenURL);
                            startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
                        } catch (Exception e) {
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error.networkResponse != null)
                        AP4Mobile.getInstance().showMessageError(ObjectDetailsActivity.this, error.networkResponse.statusCode);
                }
            });
        } else {
            // Same message building through the photo endpoint.
            Photo.getShortenURL(ObjectDetailsActivity.this, docID, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null && !response.toString().equals("")) {
                        try {
                            shortenURL = response.getString("url");
                            String text = getResources().getString(R.string.link_share, "\"" + AP4Mobile.getInstance().getProjectInfo().getName() + "\"");
                            shortenURL = text + " " + getString(R.string.urlShorten) + shortenURL.replace("\"", "") + "\n\n" + getString(R.string.link_to_website);
                            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            String subject = getResources().getString(R.string.share_subject, AP4Mobile.getInstance().getUserInfo().getName(), "\"" + documentName + "\"", getString(R.string.app_name));
                            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, shortenURL);
                            startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
                        } catch (Exception e) {
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error.networkResponse != null)
                        AP4Mobile.getInstance().showMessageError(ObjectDetailsActivity.this, error.networkResponse.statusCode);
                }
            });
        }
    }

    // Horizontal swipes open the previous or next photo of the list.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN and ACTION_UP are used; other actions go straight to super.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                x1 = event.getX();
                break;

            case MotionEvent.ACTION_UP:
                x2 = event.getX();
                // Down at 400 and up at 200 give -200, past MIN_DISTANCE, so it is a left swipe to
                // the next photo. Down at 100 and up at 300 go to the previous one, and a 120 move
                // is ignored.
                float deltaX = x2 - x1;
                if (Math.abs(deltaX) > MIN_DISTANCE) {
                    Bundle bundle;
                    if (x1 < x2) {
                        // Rightward swipe: only when a list exists and this is not the first
                        // photo.
                        if (photos != null && photoPosition > 0) {
                            bundle = new Bundle();
                            bundle.putSerializable("document", photos.get(photoPosition - 1));
                            bundle.putInt("position", photoPosition - 1);
                            bundle.putBoolean("isFile", false);
                            // The extras match what onCreate reads for a photo, so the new screen
                            // can keep paging from the new position.
                            bundle.putString("canUpload", "true");
                            bundle.putString("from", "photoBoard");
                            bundle.putSerializable("photos", photos);
                            Intent myIntent = new Intent(this, ObjectDetailsActivity.class);
                            myIntent.putExtras(bundle);
                            startActivityForResult(myIntent, 12);
                            // The new instance gets the same list and the position moved by one.
                            // This instance then finishes, so only one details screen stays on the
                            // stack while paging.
                            // Finishes with the result that Back gives.
                            onBackPressed();
                        }
                    } else if (x1 > x2) {
                        // Leftward swipe: only when this is not the last photo in the list.
                        if (photos != null && photoPosition < photos.size() - 1) {
                            bundle = new Bundle();
                            bundle.putSerializable("document", photos.get(photoPosition + 1));
                            bundle.putInt("position", photoPosition + 1);
                            bundle.putBoolean("isFile", false);
                            bundle.putString("canUpload", "true");
                            bundle.putString("from", "photoBoard");
                            bundle.putSerializable("photos", photos);
                            Intent myIntent = new Intent(this, ObjectDetailsActivity.class);
                            myIntent.putExtras(bundle);
                            startActivityForResult(myIntent, 12);
                            // Finishes with the result that Back gives.
                            onBackPressed();
                        }
                    }
                }
                break;
        }
        // Always returns super's value, whether or not a page change happened.
        return super.onTouchEvent(event);
    }

    /**
     * Fetches the object's collaborators as a JSON array, parses them with Gson and opens
     * ShareListActivity with them. The choices come back through onActivityResult with
     * SHARE_ACTIVITY.
     */
    public void shareToCollaborators() {
        if (isFile) {
            File.getSharedFileCollaborators(ObjectDetailsActivity.this, docID, null, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    if (response != null && !response.toString().equals("")) {
                        try {
                            ArrayList<CollaboratorProject> collaborators = new ArrayList<CollaboratorProject>();
                            Gson gson = new Gson();
                            Type collectionType = new TypeToken<Collection<CollaboratorProject>>() {
                            }.getType();
                            Collection<CollaboratorProject> collectionCollaborator = gson.fromJson(response.toString(), collectionType);

                            // Copied into an ArrayList so putExtra takes the Serializable overload
                            // and the picker receives an ArrayList.
                            Iterator<CollaboratorProject> i = collectionCollaborator.iterator();
                            while (i.hasNext()) {
                                collaborators.add(i.next());
                            }
                            Intent myIntent = new Intent(ObjectDetailsActivity.this, ShareListActivity.class);
                            myIntent.putExtra("title", getString(R.string.share_file));
                            myIntent.putExtra("collaborators", collaborators);
                            startActivityForResult(myIntent, SHARE_ACTIVITY);

                        } catch (Exception e) {
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // Errors without an HTTP response pass silently.
                    if (error.networkResponse != null)
                        AP4Mobile.getInstance().showMessageError(ObjectDetailsActivity.this, error.networkResponse.statusCode);
                }
            });
        } else {
            // Same parsing and picker launch through the photo endpoint.
            Photo.getSharedPhotoCollaborators(ObjectDetailsActivity.this, docID, null, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    if (response != null && !response.toString().equals("")) {
                        try {
                            ArrayList<CollaboratorProject> collaborators = new ArrayList<CollaboratorProject>();
                            Gson gson = new Gson();
                            Type collectionType = new TypeToken<Collection<CollaboratorProject>>() {
                            }.getType();
                            Collection<CollaboratorProject> collectionCollaborator = gson.fromJson(response.toString(), collectionType);
                            Iterator<CollaboratorProject> i = collectionCollaborator.iterator();
                            while (i.hasNext()) {
                                collaborators.add(i.next());
                            }
                            Intent myIntent = new Intent(ObjectDetailsActivity.this, ShareListActivity.class);
                            myIntent.putExtra("title", getString(R.string.share_file));
                            myIntent.putExtra("collaborators", collaborators);
                            startActivityForResult(myIntent, SHARE_ACTIVITY);

                        } catch (Exception e) {
                        }
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    if (error.networkResponse != null)
                        AP4Mobile.getInstance().showMessageError(ObjectDetailsActivity.this, error.networkResponse.statusCode);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is still handed over when the screen closes during the notification load.
        LoadingDialog.cancelDialog(loadingDialog);
        if (fromNotification) {
            // Puts back the project that the notification path saved before replacing it.
            AP4Mobile.getInstance().setProjectInfo(AP4Mobile.getInstance().getTempProjectInfo());
        }
    }

    /**
     * Queues a system download of the document into the public Downloads directory and shows the
     * download notification until it completes.
     */
    private void download() {
        try {

            String docName;
            String url;
            if (isFile) {
                docName = file.getName();
                // URLEncoder uses form encoding, which turns spaces into "+". The replace makes
                // them "%20" for the path: "my plan.pdf" becomes "my%20plan.pdf".
                url = getString(R.string.urlUpload) + "download/" + file.getId() + "/" + file.getVersion() + "/" + URLEncoder.encode(docName, "UTF-8").replace("+", "%20");
            } else {
                docName = photo.getName();
                // Photos are fetched by their const id and id with an ".ap4" suffix, while the
                // saved file keeps the photo name.
                url = getString(R.string.urlUpload) + "savedphotos/" + photo.getConstID() + "/" + photo.getId() + ".ap4";
            }
            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // The file is saved in the public Downloads directory under docName. For a File,
            // docName is the plain name; only the URL uses the encoded form.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, docName);
            // Keeps the notification visible while the download runs and after it ends.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            dm.enqueue(request);
        } catch (Exception ex) {
            // Any failure, from encoding to the download service, is shown as a short toast with
            // the exception message.
            Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setTitle(String title) {
        // Changes only the toolbar; it does nothing before initToolbar.
        if (toolbar != null)
            toolbar.setTitle(title);
    }

    @Override
    public void setSubTitle(String subtitle) {
        if (toolbar != null)
            toolbar.setSubtitle(subtitle);
    }


    @Override
    public void initToolbar() {
        // Makes the layout's toolbar the action bar, which onCreate then configures through
        // getSupportActionBar.
        toolbar = (Toolbar) findViewById(R.id.toolbar_file_details);
        setSupportActionBar(toolbar);
    }

    @Override
    public boolean isSearchMode() {
        // This screen has no search, so it reports false.
        return false;
    }

    @Override
    public void setScrollFlags(boolean flags) {

    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }
}
