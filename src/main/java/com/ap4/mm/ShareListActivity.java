/*
 * Lets the user choose which collaborators a project is shared with and reports the change to the
 * caller. It acts only when the intent carries a "collaborators" extra: that list of
 * already-shared collaborators is kept, the full list is fetched through
 * Project.getCollaboratorsFromProject, parsed with Gson, and shown in AdapterShareList with the
 * shared ones passed in. share compares the checked entries with the shared ones by id and returns
 * the newly selected and the removed collaborators as extras with RESULT_OK. The cancel button
 * returns RESULT_CANCELED.
 */
package com.ap4.mm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ap4.mm.model.CollaboratorProject;
import com.ap4.mm.model.Project;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.json.JSONArray;

public class ShareListActivity extends AppCompatActivity {

    private AdapterShareList adapterShareList;
    /**
     * Every collaborator from the server reply; set only in the response listener.
     */
    private ArrayList<CollaboratorProject> collaborators;
    /**
     * Collaborators already shared when the screen opened, taken from the intent; share computes
     * its differences against this list.
     */
    private ArrayList<CollaboratorProject> collaboratorsShared;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.share_collaborators_list);
        // Without the "collaborators" extra nothing is fetched and the buttons get no listeners.
        if(getIntent().hasExtra("collaborators")) {
            setTitle(getIntent().getStringExtra("title"));
            collaboratorsShared = (ArrayList<CollaboratorProject>) getIntent().getSerializableExtra("collaborators");
            Project.getCollaboratorsFromProject(this, null, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    Gson gson = new Gson();
                    Type collectionType = new TypeToken<Collection<CollaboratorProject>>() {
                    }.getType();

                    Collection<CollaboratorProject> collectionCollaborator = gson.fromJson(response.toString(), collectionType);

                    // The Gson collection is copied into an ArrayList, the type the adapter takes.
                    collaborators = new ArrayList<>();

                    Iterator<CollaboratorProject> i = collectionCollaborator.iterator();

                    while (i.hasNext()) {
                        collaborators.add(i.next());
                    }

                    TextView txtNoCollaborators = (TextView) findViewById(R.id.txtNoCollaborators);

                    Button btnYes = (Button) findViewById(R.id.btnYes);
                    btnYes.setText(ShareListActivity.this.getString(R.string.share));

                    // An empty reply shows the no-collaborators text and disables the share
                    // button, so share can only run with a list and adapter in place.
                    if(collaborators.size() > 0) {
                        txtNoCollaborators.setVisibility(View.GONE);

                        adapterShareList = new AdapterShareList(ShareListActivity.this, collaborators, collaboratorsShared);
                        ListView list = (ListView)findViewById(android.R.id.list);
                        list.setAdapter(adapterShareList);

                        btnYes.setEnabled(true);
                        btnYes.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                share();
                            }
                        });
                    } else {
                        txtNoCollaborators.setVisibility(View.VISIBLE);
                        btnYes.setEnabled(false);
                    }

                    // The cancel button is wired in both branches, so the user can always leave
                    // with RESULT_CANCELED.
                    Button btnNo = (Button) findViewById(R.id.btnNo);
                    btnNo.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    });
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    AP4Mobile.getInstance().showMessageError(ShareListActivity.this, error.networkResponse != null ? error.networkResponse.statusCode : 0);
                }
            });
        }

    }

    private void share() {
        try {
            // For each already-shared collaborator, a still-checked match by id is removed from
            // the selected list, while one no longer checked is added to the unselected list using
            // its record from collaborators. Example: shared {A, B} and checked {B, C} give
            // selected {C} and unselected {A}.
            ArrayList<CollaboratorProject> collaboratorsSelected = adapterShareList.getCollaboratorsChecked();
            ArrayList<CollaboratorProject> collaboratorsUnselected = new ArrayList<>();

            for (int i = 0; i < collaboratorsShared.size(); i++) {
                CollaboratorProject collaboratorShared = collaboratorsShared.get(i);

                boolean exists = false;
                for (int j = 0; j < adapterShareList.getCollaboratorsChecked().size(); j++) {
                    CollaboratorProject collaboratorSelected = adapterShareList.getCollaboratorsChecked().get(j);
                    if (collaboratorShared.getId().equals(collaboratorSelected.getId())) {
                        exists = true;
                        collaboratorsSelected.remove(collaboratorSelected);
                    }
                }

                if (!exists) {
                    for(int k = 0; k < collaborators.size(); k++) {
                        if(collaborators.get(k).getId().equals(collaboratorShared.getId())) {
                            collaboratorsUnselected.add(collaborators.get(k));
                        }
                    }
                }
            }

            Intent resultIntent = new Intent();
            resultIntent.putExtra("selectedCollaborators", collaboratorsSelected);
            resultIntent.putExtra("unselectedCollaborators", collaboratorsUnselected);
            setResult(RESULT_OK, resultIntent);
            finish();
        } catch (Exception e) {
            // Any exception while building the lists ends the screen with RESULT_CANCELED and no
            // extras.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

}
