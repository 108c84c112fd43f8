/*
 * Renders a report form as list rows, one per map in the backing list, choosing the layout from
 * the row's "type" value: title, subtitle, text field, yes/no, checkbox, text area or table. Each
 * row is inflated once per fieldID, tagged with that fieldID and kept in views. Later calls return
 * the same View, so values typed into it survive scrolling, and convertView is ignored. The id set
 * on each row marks its kind: 1 text field, 2 text area, 3 yes/no, 4 checkbox, and the parsed
 * table number for tables. getViews exposes the cached rows.
 */
package com.ap4.mm.elergone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ap4.mm.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterReport extends ArrayAdapter<HashMap<String, String>> {
	/**
	 * The same list passed to the superclass, read directly by getView.
	 */
	ArrayList<HashMap<String, String>> array_project;
	Context context;
	/**
	 * Identifiers compared against each row's "type" value.
	 */
	String title = "C90CE784-64E3-4878-91D6-6DB0B27BCEFA";
	String subtitle = "66C4B1AB-5381-4486-8044-E007959CDFC9";
	String checkbox = "B1EF3E30-1E72-4036-8E04-7990D92357FD";
	String textarea = "14CF69BC-E889-4D34-B5D3-7F02C501C3C7";
	String yesno = "160ADA11-EF51-49BA-A6B1-416250EAC8A5";
	String table = "654DF28B-8B97-4732-B2A6-342527EA40C7";
	String edittext = "E025A596-09EC-41CD-B9F3-95966C114853";
	String tableEquipment = "6C271FF0-83AF-4CE8-B131-D870782DBEA0";
	/**
	 * Cache of built rows, one per distinct fieldID; nothing in this class removes entries.
	 */
	ArrayList<View> views = new ArrayList<View>();
	/**
	 * Set when the current call finds a cached row; reset at the start of every getView.
	 */
	boolean flag = false;

	public AdapterReport(Context context,
			ArrayList<HashMap<String, String>> array) {
		super(context, R.layout.listview_report, array);
		array_project = array;
		this.context = context;

	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		// Rows are built once per fieldID and cached in views

		View rowView = null;
		final LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Rows need "type", "fieldID" and "desc"; several kinds also need "text" or "tableNumber",
		// and a missing one raises a NullPointerException at its trim or toString.
		String type = array_project.get(position).get("type");
		flag = false;
		int found = -1;
		// Linear search over cached rows comparing tags ignoring case, so fieldID "ab" reuses a
		// row tagged "AB"; setting i to views.size() stops at the first match.
		for (int i = 0; i < views.size(); i++) {
			String tag = views.get(i).getTag().toString();
			String newItem = array_project.get(position).get("fieldID")
					.toString();
			if (tag.equalsIgnoreCase(newItem)) {
				flag = true;
				found = i;
				i = views.size();
			}
		}

		if (!flag) {
			ViewHolder holder = new ViewHolder();

			// Type identifiers are compared ignoring case. A type matching none of them gets an
			// empty view.
			if (type.equalsIgnoreCase(title)) {
				rowView = mInflater.inflate(R.layout.dash_report_title, null);
				rowView.setEnabled(true);
				rowView.setClickable(true);

				holder.desc = (TextView) rowView.findViewById(R.id.titulo);
				holder.desc.setText(array_project.get(position).get("desc")
						.trim());

			} else if (type.equalsIgnoreCase(subtitle)) {
				rowView = mInflater
						.inflate(R.layout.dash_report_subtitle, null);
				rowView.setEnabled(true);
				rowView.setClickable(true);
				holder.desc = (TextView) rowView.findViewById(R.id.subtitle);
				holder.desc.setText(array_project.get(position).get("desc")
						.trim());

			} else if (type.equalsIgnoreCase(edittext)) {
				rowView = mInflater.inflate(R.layout.dash_report_edittext, null);
				holder.desc = (TextView) rowView.findViewById(R.id.text);
				holder.desc.setText(array_project.get(position).get("desc")
						.trim());
				holder.caption = (EditText) rowView
						.findViewById(R.id.editText);
				holder.caption.setText((array_project.get(position).get("text")
						.trim()));
				// Returning false leaves the touch to the EditText's normal handling.
				holder.caption.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return false;
					}
				});

				// Only the presence of "required" matters; its value is not read.
				if (array_project.get(position).containsKey("required"))
					rowView.findViewById(R.id.required).setVisibility(
							View.VISIBLE);
				rowView.setId(1);
			} else if (type.equalsIgnoreCase(yesno)) {
				rowView = mInflater.inflate(R.layout.dash_report_yes_no, null);
				holder.desc = (TextView) rowView.findViewById(R.id.description);
				holder.desc.setText(array_project.get(position).get("desc")
						.trim());
				// Only the exact text "no" selects rb_no; any other value leaves the group as the
				// layout defines it.
				if (array_project.get(position).get("text").equals("no")) {
					RadioGroup group = (RadioGroup) rowView
							.findViewById(R.id.radioGroup1);
					group.check(R.id.rb_no);
				}
				rowView.setId(3);
			} else if (type.equalsIgnoreCase(checkbox)) {
				rowView = mInflater.inflate(R.layout.dash_report_checkbox, null);
				holder.desc = (TextView) rowView.findViewById(R.id.description);
				holder.desc.setText(array_project.get(position).get("desc")
						.trim());
				// Only the exact, case-sensitive text "yes" checks the box.
				if (array_project.get(position).get("text").equals("yes")) {
					CheckBox check = (CheckBox) rowView
							.findViewById(R.id.checkBox);
					check.setChecked(true);
				}
				rowView.setId(4);
			} else if (type.equalsIgnoreCase(textarea)) {
				rowView = mInflater.inflate(R.layout.dash_report_textarea, null);
				holder.caption = (EditText) rowView
						.findViewById(R.id.textArea);
				holder.caption.setText((array_project.get(position).get("text")
						.trim()));
				holder.desc = (TextView) rowView
						.findViewById(R.id.textAreaTitle);
				holder.desc.setText(array_project.get(position).get("desc")
						.trim());
				if (array_project.get(position).containsKey("required"))
					rowView.findViewById(R.id.required).setVisibility(
							View.VISIBLE);
				rowView.setId(2);
			} else if (type.equalsIgnoreCase(table) || type.equalsIgnoreCase(tableEquipment)) {
				rowView = mInflater.inflate(R.layout.dash_report_table, null);
				holder.desc = (TextView) rowView.findViewById(R.id.title);
				holder.desc.setText(array_project.get(position).get("desc")
						.trim());

				rowView.setId(Integer.parseInt(array_project.get(position)
						.get("tableNumber").toString()));
			} else {
				// An unknown type still gets a tagged and cached empty row, so later lookups for
				// its fieldID find it.
				rowView = new View(context);
			}

			// Every branch reaches this tag, which the lookup above depends on.
			rowView.setTag(array_project.get(position).get("fieldID")
					.toString());
			views.add(rowView);

		} else
			rowView = views.get(found);
		return rowView;
	}

	/**
	 * Returns the cache list itself, not a copy.
	 */
	public ArrayList<View> getViews() {
		return views;
	}
}
