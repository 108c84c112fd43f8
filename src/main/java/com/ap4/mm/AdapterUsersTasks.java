/*
 * Shows a list of user tasks, each row with a thumbnail, a trimmed description and a checkbox,
 * read from maps keyed userId and description. The checked state lives in checkedPositions keyed
 * by position rather than in the views, so it survives redraws, and isChecked lets callers read
 * it. A checked row's background, two levels above the checkbox, is painted yellow and set to
 * transparent when it is unchecked.
 */
package com.ap4.mm;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.ap4.mm.utils.MyVolley;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterUsersTasks extends ArrayAdapter<HashMap<String, String>> {

    Context context;
    View v;
    ArrayList<HashMap<String, String>> array_project;
    /**
     * Positions never stored read as false, so rows not yet ticked count as unchecked.
     */
    private final SparseBooleanArray checkedPositions = new SparseBooleanArray();

    public boolean isChecked(int position) {
        return checkedPositions.get(position);
    }

    public AdapterUsersTasks(Context c, ArrayList<HashMap<String, String>> ar) {
        super(c, R.layout.dash_users_tasks, ar);
        array_project = ar;
        context = c;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Every call inflates a fresh row and ignores convertView, so nothing from an earlier row
        // carries over.
        v = null;

        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.dash_users_tasks, null);
        }

        HashMap<String, String> category = array_project.get(position);

        if(category != null) {

            String url = context.getString(R.string.urlUpload) + "MobileHandlers/GetUserThumbnail.ashx?uId=" + category.get("userId");

            NetworkImageView imgAvatar = v.findViewById(R.id.thumbnail);

            MyVolley.loadCollaboratorImage(imgAvatar, url);

            final CheckBox cb= v.findViewById(R.id.dashtask);
            // Restores the stored state for this position and paints the row yellow when it is
            // checked.
            cb.setChecked(checkedPositions.get(position));
            if (cb.isChecked()) {
                ((View) cb.getParent().getParent()).setBackgroundColor(context.getResources().getColor(R.color.yellow_selected));
            }
            final TextView txtproject= v.findViewById(R.id.text);

            txtproject.setText(category.get("description").trim());
            // Tapping the text does not toggle the checkbox; it only repaints the row from the
            // box's current state.
            txtproject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    View parent = (View) txtproject.getParent();
                    CheckBox cb= parent.findViewById(R.id.dashtask);

                    if(!cb.isChecked()){
                        ((View) parent.getParent()).setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                    }else {
                        ((View) parent.getParent()).setBackgroundColor(context.getResources().getColor(R.color.yellow_selected));
                    }
                }
            });

            cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CheckBox txtproject = (CheckBox) view;
                    // The position captured when the row was built is the key, so the state
                    // follows the list index, not the map.
                    checkedPositions.put(position, txtproject.isChecked());

                    if(!txtproject.isChecked()){
                        View parent = (View) txtproject.getParent();
                        ((View) parent.getParent()).setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                    }else {
                        View parent = (View) txtproject.getParent();
                        ((View) parent.getParent()).setBackgroundColor(context.getResources().getColor(R.color.yellow_selected));
                    }
                }
            });
        }

        return v;
    }

}
