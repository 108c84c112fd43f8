/*
 * Invites a person to a project. It takes a name, an e-mail address and a company chosen from a
 * spinner, and sends them to the server as a JSON object. When the view is ready, the fragment
 * asks the server for the user's companies, which fill the spinner, and for the project's
 * collaborators, which the "people" menu option passes to another activity. The spinner holds a
 * prompt at position 0, the fetched companies at positions 1 to n, and an "add company" entry
 * last. Choosing that last entry opens a dialog whose text replaces that entry.
 */
package com.ap4.mm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ap4.mm.model.CollaboratorProject;
import com.ap4.mm.model.Company;
import com.ap4.mm.model.Project;
import com.ap4.mm.model.User;
import com.ap4.mm.utils.ProjectToolbarInterface;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class that represent the fragment that create a Ui to invite a user to participate in a project
 */
public class InviteCollaboratorFragment extends Fragment {

    //region Class Fields

    public static InviteCollaboratorFragment instance = null;

    /**
     * Set in onCreateOptionsMenu, so hideMenuOptions and showOptionsMenu must not run before the
     * menu is created.
     */
    private MenuItem option_people;
    private MenuItem option_send_invite;
    /**
     * Holds the fetched companies in the same order as spinner positions 1 to n, so spinner
     * position p maps to companies.get(p - 1).
     */
    private ArrayList<Company> companies = new ArrayList<Company>();
    private EditText name;
    private EditText mail;
    private ArrayAdapter adapter;
    private Spinner spinner;
    public ProjectToolbarInterface projectToolbarInterface;
    private LoadingDialog dialog;
    /**
     * Company name typed in the add-company dialog; it is sent with an empty companyID when the
     * last spinner entry is selected.
     */
    private String newCompany ="";
    /**
     * Replaced wholesale by each successful loadCollaborators reply.
     */
    private ArrayList<CollaboratorProject> allUsers = new ArrayList<CollaboratorProject>();
    //endregion



    /**
     * Instantiates a new Invite collaborator fragment.
     */


    public static InviteCollaboratorFragment newinstance(ProjectToolbarInterface projectToolbarInterface, Object object){
        // One shared instance is reused across calls, and only the toolbar callback is replaced
        // each time, so field state such as allUsers and newCompany carries over.
        if(instance == null){
            instance = new InviteCollaboratorFragment();
        }

        instance.projectToolbarInterface = projectToolbarInterface;
        return instance;

    }

    //region Life Fragment

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The toolbar set-up is undone in onDestroyView, which turns the scroll flags back on.
        projectToolbarInterface.setTitle(getString(R.string.invite_collaborators));
        projectToolbarInterface.setScrollFlags(false);

        return inflater.inflate(R.layout.invite_user_to_project, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter must exist before loadCompanies runs, because its reply callback adds items
        // to this adapter.
        spinner = (Spinner) getView().findViewById(R.id.choose_category);
        adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item);
        name = (EditText) getView().findViewById(R.id.username);
        mail = (EditText) getView().findViewById(R.id.email);
        // Both loads are asynchronous, so the spinner starts empty and is filled only when the
        // companies reply arrives.
        loadCompanies();
        loadCollaborators();
        loadInfo();
    }

    /**
     * Load info on the Ui.
     */
    public void loadInfo() {
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, final int pos, long row) {

                // For an ArrayAdapter the row id equals the position, so any choice other than the
                // prompt at 0 enables the send option.
                if (row > 0) // enable the button only when u choose a category
                    option_send_invite.setEnabled(true);

                // The last entry is the add-company item. With 3 companies the adapter holds 5
                // items, and picking row 4 opens the dialog.
                if ((int) row == adapter.getCount() - 1) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.Input_Data_Popus);

                    LayoutInflater li = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View view = li.inflate(R.layout.add_folder, null, false);
                    final EditText input = (EditText) view.findViewById(R.id.editText1);

                    alert.setView(view);

                    alert.setTitle(getActivity().getApplicationContext().getString(R.string.add_company));

                    alert.setPositiveButton(getString(R.string.task_add_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            newCompany = input.getText().toString().trim();

                            if (!input.getText().toString().trim().equals("")) {
                                // The typed name takes the last slot in place of the add-company
                                // label, so the item count stays the same and the name is
                                // selected.
                                int pos = adapter.getCount() - 1;
                                adapter.remove(adapter.getItem(pos));
                                adapter.insert(newCompany, pos);

                                spinner.setSelection(pos);
                            } else {
                                // A blank name leaves the add-company entry in place and the
                                // spinner on it.
                                Toast.makeText(getContext(), getString(R.string.company_name_invalid), Toast.LENGTH_SHORT).show();
                            }

                        }
                    });

                    alert.setNegativeButton(getString(R.string.task_cancel_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();

                            // Cancelling goes back to the prompt, which the send check at tap time
                            // rejects.
                            spinner.setSelection(0);

                        }
                    });

                    alert.show();

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit enables sending; the fields are only checked for emptiness when the
                // option is tapped.
                option_send_invite.setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        mail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                option_send_invite.setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });


        spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the spinner hides the keyboard for both text fields. Returning false
                // lets the spinner still open its dropdown.
                InputMethodManager imm = (InputMethodManager) AP4Mobile.getInstance().getApplicationContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mail
                        .getWindowToken(), 0);
                imm.hideSoftInputFromWindow(name
                        .getWindowToken(), 0);
                return false;
            }
        });
    }

    /**
     * On activity result.
     *
     * @param requestCode the request code
     * @param resultCode  the result code
     * @param data        the data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 8: {
                // Request code 8 returns focus to the name field.
                name.requestFocusFromTouch();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.options, menu);

        option_people = menu.findItem(R.id.option_people);
        option_people.setVisible(true);

        MenuItem logout = menu.findItem(R.id.option_logout);
        logout.setVisible(false);

        option_send_invite = menu.findItem(R.id.option_sendInvitation);
        // Sending starts disabled until a company is picked or either field is edited.
        option_send_invite.setVisible(true).setEnabled(false);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean flag;
        if (item.getItemId() == R.id.option_people) {
            // Collaborators are passed to the people screen as an intent extra, so they reach that
            // screen as a serialized list.
            if (!allUsers.isEmpty() || allUsers != null) {
                Intent myIntent = new Intent(getActivity(), ProjectCollaborators.class);
                myIntent.putExtra("users",allUsers);
                startActivity(myIntent);
            }
            flag = true;
        } else if (item.getItemId() == R.id.option_sendInvitation) {

            LoadingDialog.showDialog(dialog);

            EditText name = (EditText) getView().findViewById(R.id.username);
            EditText mail = (EditText) getView().findViewById(R.id.email);

            // All three inputs are required: both trimmed texts must be non-empty and the spinner
            // must not be on the prompt.
            if (name.getText().toString().trim().equals("") || mail.getText().toString().trim().equals("") || spinner.getSelectedItemPosition() == 0)

            {
                Toast.makeText(getActivity(), getString(R.string.task_msg_fill_all_fields), Toast.LENGTH_SHORT).show();
            } else {

                String culture;
                // The culture sent with the invite follows the device language: Portuguese gives
                // "pt-PT" and every other language gives "en-GB".
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("pt"))
                    culture = "pt-PT";
                else
                    culture = "en-GB";

                int pos = spinner.getSelectedItemPosition();

                try {
                    JSONObject obj = new JSONObject();
                    obj.put("name", name.getText().toString());
                    obj.put("mail", mail.getText().toString());

                    // Positions 1 to n are listed companies. For example, with 3 companies,
                    // position 2 sends companies.get(1), while position 4, the last slot, sends an
                    // empty id and the typed newCompany name.
                    if (pos <= companies.size()) {
                        obj.put("companyID", companies.get(spinner.getSelectedItemPosition() - 1).getCompanyId());
                        obj.put("companyName", companies.get(spinner.getSelectedItemPosition() - 1).getCompanyName());
                    } else {
                        obj.put("companyID", "");
                        obj.put("companyName", newCompany);
                    }

                    Project.inviteCollaborator(getActivity(), obj, culture, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // A reply that comes after the screen has gone finds no activity.
                            if (getActivity() == null) return;
                            Toast.makeText(getActivity(), getString(R.string.options_invite_success), Toast.LENGTH_SHORT).show();
                            // Reloads collaborators after a successful invite, so the people
                            // option reflects the server's new list.
                            loadCollaborators();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (getActivity() == null) return;
                            Toast.makeText(getActivity(), getString(R.string.invite_error), Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception ex) {
                }
            }

            // The loading dialog is dismissed right after the request is handed off, before any
            // reply arrives.
            LoadingDialog.dismissDialog(dialog);
            flag = true;
        } else {
            flag = super.onOptionsItemSelected(item);
        }

        return flag;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Restores the scrolling behaviour that onCreateView switched off for this screen.
        projectToolbarInterface.setScrollFlags(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the loading dialog only if it exists and is still showing when the fragment is
        // destroyed.
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }
    //endregion

    /**
     * Hide the menu options.
     */
    public void hideMenuOptions(){
        // These two options are looked up in onCreateOptionsMenu, so this method depends on the
        // menu already existing.
        option_people.setVisible(false);
        option_send_invite.setVisible(false);
    }

    /**
     * Show the menu options.
     */
    public void showOptionsMenu(){
        option_people.setVisible(true);
        option_send_invite.setVisible(true);
    }

    //region Connections

    /**
     * Load the collaborators of the project into the list of users.
     */
    private void loadCollaborators() {
        // Gson turns the JSON array into CollaboratorProject objects. Their contents replace
        // allUsers through clear followed by add, so the list object held by the fragment stays
        // the same.
        Project.getCollaboratorsFromProject(getActivity(), null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Gson gson = new Gson();
                Type collectionType = new TypeToken<Collection<CollaboratorProject>>() {
                }.getType();
                Collection<CollaboratorProject> collectionCollaborator = gson.fromJson(response.toString(), collectionType);

                allUsers.clear();
                Iterator<CollaboratorProject> i = collectionCollaborator.iterator();
                while (i.hasNext()) {
                    allUsers.add(i.next());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The HTTP status code is passed on when the server answered; 0 stands for an
                // error with no network response.
                AP4Mobile.getInstance().showMessageError(getActivity(), error.networkResponse != null ? error.networkResponse.statusCode : 0);
            }
        });
    }

    /**
     * Connection to the server to load companies that a user is associated.
     */
    private void loadCompanies() {
        try {
            User.getCompanies(getActivity(), null, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    Gson gson = new Gson();
                    // Only a non-null, non-empty reply rebuilds the spinner items. Otherwise the
                    // adapter stays as it was.
                    if (response != null && !response.toString().equals("")) {
                        Type collectionType = new TypeToken<Collection<Company>>() {
                        }.getType();
                        Collection<Company> companiesCollection = gson.fromJson(response.toString(), collectionType);

                        // The adapter is filled in a fixed order (prompt, each company,
                        // add-company label), and companies is filled in the same loop. That keeps
                        // spinner position p and companies.get(p - 1) pointing at the same
                        // company.
                        companies.clear();

                        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                        spinner.setAdapter(adapter);
                        adapter.add(getString(R.string.choose_company));

                        Iterator<Company> i = companiesCollection.iterator();
                        while (i.hasNext()) {
                            Company c = i.next();
                            companies.add(c);
                            adapter.add(c.getCompanyName());
                        }

                        adapter.add(getString(R.string.add_company));

                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure the company list is empty, and the adapter gets no prompt or
                    // add-company entries.
                    companies = new ArrayList<>();
                    AP4Mobile.getInstance().showMessageError(getActivity(), error.networkResponse != null ? error.networkResponse.statusCode : 0);
                }
            });
        } catch (Exception ex) {
            // An exception thrown while issuing the request also leaves the company list empty.
            companies = new ArrayList<>();
        }
    }

    //endregion
}
