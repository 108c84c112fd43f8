/*
 * Lets the user pick collaborators from the list passed in the collaborators extra and returns the
 * ones chosen. onCreate builds one row map per collaborator for AdapterUsersTasks. The filter
 * button calls save, which collects the checked rows and sets RESULT_OK with the selection under
 * the same extra, while cancel sets RESULT_CANCELED. Without the extra, no list or buttons are set
 * up.
 */
package com.ap4.mm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ap4.mm.model.Collaborator;

import java.util.ArrayList;
import java.util.HashMap;

public class UserFilterTodosActivity extends AppCompatActivity {
    private AdapterUsersTasks listAdapter;
    private ArrayList<HashMap<String, String>> listUsers;
    private ArrayList<Collaborator> collaborators;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_selection);

        if (getIntent().hasExtra("collaborators")) {
            collaborators = (ArrayList<Collaborator>) getIntent().getSerializableExtra("collaborators");

            Button btnYes = (Button) findViewById(R.id.btnYes);
            btnYes.setText(getString(R.string.filter));
            btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    save();
                }
            });

            Button btnCancel = (Button) findViewById(R.id.btnNo);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });


            // Row p maps to collaborators index p, with keys description and userId; save depends
            // on this order when it matches rows back to collaborators.
            listUsers = new ArrayList<>();
            if (!collaborators.isEmpty()) {
                for (int i = 0; i < collaborators.size(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("description", collaborators.get(i).getName());
                    map.put("userId", collaborators.get(i).getId());
                    listUsers.add(map);
                }
            } else {
                // An empty list shows users_empty, and the adapter still receives the empty row
                // list.
                TextView no_data = (TextView) findViewById(R.id.no_data_list);
                no_data.setText(getString(R.string.users_empty));
            }

            //Creamos un nuevo AdapterUsersTasks.
            listAdapter = new AdapterUsersTasks(this, listUsers);
            //Obtenemos el ListView del Layout Actual.
            ListView list = (ListView) findViewById(android.R.id.list);
            //Registramos en Adapter con el ListView.
            list.setAdapter(listAdapter);
        }
    }

    /**
     * Reads checkbox state from the row views currently attached to the ListView, where child i is
     * collaborators index (first visible position + i), and from the adapter for rows off screen.
     */
    private void save() {
        ArrayList<Collaborator> usersSelected = new ArrayList<>();
        ListView lv = (ListView) findViewById(android.R.id.list);

        // For example, if the first visible position is 5 and there are 4 attached rows, p = 7
        // gives i = 2 and the on-screen checkbox is read, while p = 2 gives i = -3 and the adapter
        // is asked instead.
        for (int p = 0; p < collaborators.size(); p++) {
            int i = p - lv.getFirstVisiblePosition();
            boolean checked = i >= 0 && i < lv.getChildCount()
                    ? ((CheckBox) lv.getChildAt(i).findViewById(R.id.dashtask)).isChecked()
                    : listAdapter.isChecked(p);
            if (checked) {
                usersSelected.add(collaborators.get(p));
            }
        }
        // With nothing checked, a toast asks for a choice and the screen stays open.
        if (usersSelected.isEmpty()) {
            Toast.makeText(getApplicationContext(), getString(R.string.choose_user), Toast.LENGTH_SHORT).show();
        } else {
            // The launching intent is reused, so its other extras go back to the caller and only
            // collaborators is replaced by the selection.
            Intent intent = getIntent();
            intent.putExtra("collaborators", usersSelected);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
