/*
 * Supplies rows for a side panel list from parallel arrays indexed by position. Row 0 is a project
 * summary built from the name, status and date passed in, and every other row shows the title and
 * icon at its position. Each call inflates a new row instead of reusing convertView, and
 * changeFinishDate swaps the date and redraws.
 */
package com.ap4.mm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MenuListAdapter extends BaseAdapter {

	Context context;
	int[] mIcon;
	String[] mTitle;
	int[] mUpdate;
	LayoutInflater inflater;

	// Values shown in the project row (position 0)
	String constName,constStatus,constDate;
	/**
	 * title sets the row count, icon must be at least as long as title because rows from 1 on read
	 * it by position, and update is stored but never shown.
	 */
	public MenuListAdapter(final Context context,final String[] title, final int[] update, final int[] icon, String constName, String constStatus, String constDate ) {
		this.context = context;
		this.mTitle = title;
		this.mUpdate = update;
		this.mIcon = icon;

		this.constName=constName;
		this.constStatus=constStatus;
		this.constDate=constDate;

	}

	@Override
	public int getCount() {
		// Row 0 takes title slot 0 even though its title text is not displayed.
		return mTitle.length;
	}

	@Override
	public Object getItem(final int position) {
		return mTitle[position];
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {

		// Declare Variables
		TextView txProjectName;
		TextView txProjectStatus;
		TextView txProjectDate;
		View itemView;
		// The project row uses the same item layout, hiding its default block and showing the
		// project block.
		if(position == 0){
			// Inflate side_dashboard_item_panel.xml
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemView = inflater.inflate(R.layout.side_dashboard_item_panel, parent, false);

			RelativeLayout rlDefault = (RelativeLayout) itemView.findViewById(R.id.rl);
			rlDefault.setVisibility(View.GONE);
			RelativeLayout rlProject = (RelativeLayout) itemView.findViewById(R.id.project);
			rlProject.setVisibility(View.VISIBLE);

			txProjectName=(TextView) itemView.findViewById(R.id.projectName);
			txProjectStatus=(TextView) itemView.findViewById(R.id.projectStatus);
			txProjectDate=(TextView) itemView.findViewById(R.id.projectDate);
			txProjectName.setText(constName);
			txProjectStatus.setText(constStatus);


			// Show overdue dates in red
			if(AdapterProjectsList.isDateBeforeToday(constDate))
				txProjectDate.setTextColor(context.getResources().getColor(R.color.red));
			else
				txProjectDate.setTextColor(context.getResources().getColor(R.color.grey_text));

			txProjectDate.setText(constDate);

			itemView.setBackgroundColor(context.getResources().getColor(R.color.fundo_body));


		}else{
			// Inflate side_dashboard_item_panel.xml
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemView = inflater.inflate(R.layout.side_dashboard_item_panel, parent, false);


			// Locate the TextViews in side_dashboard_item_panel.xml
			TextView txtTitle = (TextView) itemView.findViewById(R.id.title);
			TextView txtUpdatetextView = (TextView) itemView.findViewById(R.id.update);
			// The update counter view is hidden on every ordinary row.
			txtUpdatetextView.setVisibility(View.GONE);

			// Capture position and set to the TextViews
			txtTitle.setText(mTitle[position]);

			// Locate the ImageView in side_dashboard_item_panel.xml
			ImageView imgIcon = (ImageView) itemView.findViewById(R.id.icon);

			// Capture position and set to the ImageView
			imgIcon.setImageResource(mIcon[position]);

		}




		return itemView;
	}
	
	/**
	 * Only the date changes; the redraw reruns the overdue check on row 0 with the new value.
	 */
	public void changeFinishDate(String data)
	{
		this.constDate=data;
		notifyDataSetChanged();
	}

}
