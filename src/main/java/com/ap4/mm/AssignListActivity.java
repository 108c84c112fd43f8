package com.ap4.mm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ap4.mm.model.Collaborator;
import com.ap4.mm.model.CollaboratorProject;
import com.ap4.mm.model.Project;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;

/**
 * Lets the user pick the assignees of a to-do among the collaborators of the current project. The
 * "collaborators" extra holds the current assignees, which start checked. RESULT_OK returns the
 * checked ones, possibly none, as "selectedCollaborators".
 */
public class AssignListActivity extends AppCompatActivity {

    private ArrayList<Collaborator> collaborators = new ArrayList<>();
    private ListView list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.assign_list);
        setTitle(getIntent().getStringExtra("title"));

        final ArrayList<Collaborator> assignees = (ArrayList<Collaborator>) getIntent().getSerializableExtra("collaborators");

        list = (ListView) findViewById(android.R.id.list);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        Project.getCollaboratorsFromProject(this, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Gson gson = new Gson();
                Type collectionType = new TypeToken<Collection<CollaboratorProject>>() {
                }.getType();
                Collection<CollaboratorProject> collectionCollaborator = gson.fromJson(response.toString(), collectionType);

                ArrayList<String> names = new ArrayList<>();
                for (CollaboratorProject c : collectionCollaborator) {
                    collaborators.add(new Collaborator(c.getId(), c.getName()));
                    names.add(c.getName());
                }
                list.setAdapter(new ArrayAdapter<String>(AssignListActivity.this, android.R.layout.simple_list_item_multiple_choice, names));

                // The current assignees start checked, matched by id.
                for (int i = 0; i < collaborators.size(); i++) {
                    if (assignees != null) {
                        for (Collaborator assignee : assignees) {
                            if (assignee.getId().equals(collaborators.get(i).getId()))
                                list.setItemChecked(i, true);
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null)
                    AP4Mobile.getInstance().showMessageError(AssignListActivity.this, error.networkResponse.statusCode);
            }
        });

        Button btnYes = (Button) findViewById(R.id.btnYes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (list.getAdapter() == null) {
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                }
                ArrayList<Collaborator> selected = new ArrayList<>();
                SparseBooleanArray checked = list.getCheckedItemPositions();
                for (int i = 0; i < collaborators.size(); i++) {
                    if (checked.get(i))
                        selected.add(collaborators.get(i));
                }
                Intent intent = new Intent();
                intent.putExtra("selectedCollaborators", selected);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        Button btnNo = (Button) findViewById(R.id.btnNo);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
