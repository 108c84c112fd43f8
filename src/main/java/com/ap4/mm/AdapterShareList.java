/*
 * Lists collaborators as checkable rows for sharing a project, each with a name, a role label and
 * a thumbnail fetched over the network. The constructor pre-checks every collaborator whose id is
 * also in the shared list. After that, checkedUsersIds holds the selection: checkbox changes
 * toggle it through setItemChecked, and getCollaboratorsChecked reads it back in the
 * collaborators' list order. Rows for the current user or GPU collaborators are drawn checked but
 * are returned only if their id was already shared.
 */
package com.ap4.mm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.ap4.mm.model.CollaboratorProject;
import com.ap4.mm.utils.MyVolley;

import java.util.ArrayList;

public class AdapterShareList extends ArrayAdapter<CollaboratorProject> {
    private ArrayList<CollaboratorProject> collaborators, collaboratorsShared;
    private Context context;
    /**
     * Tracks ids rather than objects, so membership depends on getId equality, not object
     * identity.
     */
    private ArrayList<String> checkedUsersIds;

    public AdapterShareList(Context context, ArrayList<CollaboratorProject> collaborators, ArrayList<CollaboratorProject> collaboratorsShared) {
        super(context, R.layout.share_collaborator_item, collaborators);
        this.collaborators = collaborators;
        this.collaboratorsShared = collaboratorsShared;
        this.context = context;
        this.checkedUsersIds = new ArrayList<>();

        // Shared entries whose id matches no collaborator are ignored. The break stops at the
        // first matching collaborator.
        for (int i=0;i<collaboratorsShared.size();i++) {
            CollaboratorProject collaboratorShared = collaboratorsShared.get(i);
            for (int j=0;j<collaborators.size();j++) {
                CollaboratorProject collaborator = collaborators.get(j);

                if (collaborator.getId().equals(collaboratorShared.getId())) {
                    checkedUsersIds.add(collaborator.getId());
                    break;
                }
            }
        }
    }

    /**
     * Toggles the id in or out of the selection, then redraws the list so the checkboxes reflect
     * the new state.
     */
    public void setItemChecked(int position) {
        CollaboratorProject collaborator = collaborators.get(position);
        if(checkedUsersIds.contains(collaborator.getId()))
            checkedUsersIds.remove(collaborator.getId());
        else
            checkedUsersIds.add(collaborator.getId());

        notifyDataSetChanged();
    }

    public ArrayList<CollaboratorProject> getCollaboratorsChecked() {
        ArrayList<CollaboratorProject> collaboratorsChecked = new ArrayList<>();
        for (int i=0;i<collaborators.size();i++) {
            if(checkedUsersIds.contains(collaborators.get(i).getId()))
                collaboratorsChecked.add(collaborators.get(i));
        }
        return collaboratorsChecked;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final CollaboratorProject collaborator = collaborators.get(position);

        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.share_collaborator_item, parent, false);

        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
        NetworkImageView imgUser = (NetworkImageView) convertView.findViewById(R.id.imageUser);
        TextView txtName = (TextView) convertView.findViewById(R.id.nameUser);
        TextView roleUser = (TextView) convertView.findViewById(R.id.roleUser);

        // A recycled view still carries the listener bound to its previous position
        checkBox.setOnCheckedChangeListener(null);

        // The current user's row is always shown checked and cannot be changed.
        if (collaborator.getId().equals(AP4Mobile.getInstance().getUserInfo().getUserId())) {
            checkBox.setChecked(true);
            checkBox.setEnabled(false);
            roleUser.setText(context.getString(R.string.share_you));
        } else if (collaborator.getGPU()) {
            checkBox.setChecked(true);
            checkBox.setEnabled(false);
            if (collaborator.getId().equals(AP4Mobile.getInstance().getUserInfo().getUserId()))
                roleUser.setText(context.getString(R.string.share_you) + " " + context.getString(R.string.share_manager));
            else
                roleUser.setText(context.getString(R.string.share_manager));
        } else {
            // Re-enabled explicitly, because a recycled view may come from a disabled row.
            checkBox.setEnabled(true);
            roleUser.setText("");
            if (checkedUsersIds.contains(collaborator.getId()))
                checkBox.setChecked(true);
            else
                checkBox.setChecked(false);
        }

        // Attached only after setChecked above, so setting the state during binding does not
        // itself toggle the selection.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setItemChecked(position);
            }
        });

        // The thumbnail URL is the configured upload base plus the handler path, keyed by the
        // collaborator's id.
        String url = context.getString(R.string.urlUpload);
        url += "MobileHandlers/GetUserThumbnail.ashx?uId=" + collaborator.getId();
        MyVolley.loadCollaboratorImage(imgUser, url);

        txtName.setText(collaborator.getName());
        return convertView;
    }
}
