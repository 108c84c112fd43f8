/*
 * Binds project maps to rows that show a name, a due date, a status and an optional
 * time-since-update line. The due date is coloured by isDateBeforeToday: green if it is past and
 * the status equals the concluded string, red if it is past otherwise, grey if it is not past. The
 * update line is built from the "updatedDate" value, whose letter suffix chooses the unit word and
 * style.
 */
package com.ap4.mm;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class AdapterProjectsDialog extends RecyclerView.Adapter<AdapterProjectsDialog.ViewHolder> {
	ArrayList<HashMap<String, String> > array_project=null;//List of the project entries shown
        Context context;
	//Lets user set the array being displayed in the RecyclerView
	public AdapterProjectsDialog(Context context,ArrayList<HashMap<String, String> > folder) {
		// The list is kept by reference, so changes made by the owner appear after it notifies the
		// adapter.
		array_project=folder;
		this.context=context;    
	}
	@Override
	public ViewHolder  onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.dash_projects, parent, false);
		return new ViewHolder(v);



	}
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {

		HashMap<String, String> project = (HashMap<String, String> )array_project.get(position);

			/** Checks for project object **/
			if (project != null) {
				
				    holder.txtProject.setText(project.get("project").trim());
				// Size is reset to the layout's own pixel size first, because reused holders may
				// still carry 14 from a "lower" entry.
				holder.txtProject.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.projectTextSize);
				if(project.containsKey("size")){
					if (project.get("size").equals("lower")){
						// Without a unit, setTextSize takes scaled pixels, so this gives 14sp.
						holder.txtProject.setTextSize(14.0f);

					}
				
				} 

				
				String s1 = project.get("date");
				
				// A date that does not parse counts as not past and is shown in grey.
				if (isDateBeforeToday(s1)) {
					
					/** If color status is completed, show text in green **/
					if (project.get("status").equals(context.getString(R.string.proj_concluded))){
						holder.txtDate.setTextColor(context.getResources().getColor(R.color.green));
					}
					else {holder.txtDate.setTextColor(context.getResources().getColor(R.color.red));
					}

				}
				else {
						holder.txtDate.setTextColor(context.getResources().getColor(R.color.grey_text));}

				holder.txtDate.setText(s1);
				
				holder.txtStatus.setText(project.get("status"));
				// Hidden by default; each suffix branch below shows it again.
				holder.txtUpdated.setVisibility(View.GONE);
				if (project.containsKey("updatedDate") && project.get("updatedDate")!=null && !project.get("updatedDate").equals("")){
					String updatedTime;
					updatedTime=project.get("updatedDate");
					// The suffixes are tried in the order d, h, m, s, o, and the first letter
					// found is removed before the rest is parsed as an int. For example "3d" gives
					// "3 " + day + "s", and "1h" gives "1 " + hour with no "s".
					if (updatedTime.contains("d")){
						updatedTime=updatedTime.replace("d","");
						int updatedTimeInt = Integer.parseInt(updatedTime);
						if (updatedTimeInt > 1){
							updatedTime= updatedTime+" "+context.getString(R.string.day)+"s";
						}
						else{
							updatedTime= updatedTime+" "+context.getString(R.string.day);
						}

						holder.txtUpdated.setTextAppearance(context,R.style.UpdatedText);
						holder.txtUpdated.setText(context.getString(R.string.updated_last, updatedTime));
						holder.txtUpdated.setVisibility(View.VISIBLE);
					}
					else if (updatedTime.contains("h")){
						updatedTime=updatedTime.replace("h", "");
						int updatedTimeInt = Integer.parseInt(updatedTime);
						if (updatedTimeInt > 1){
							updatedTime=  updatedTime+" "+context.getString(R.string.hour)+"s";
						}
						else{
							updatedTime=  updatedTime+" "+context.getString(R.string.hour);
						}

						holder.txtUpdated.setTextAppearance(context,R.style.UpdatedText);
						holder.txtUpdated.setText(context.getString(R.string.updated_last, updatedTime));
						holder.txtUpdated.setVisibility(View.VISIBLE);
					}
					else if (updatedTime.contains("m")){
						updatedTime=updatedTime.replace("m", "");
						int updatedTimeInt = Integer.parseInt(updatedTime);
						if (updatedTimeInt > 1){
							updatedTime= updatedTime+" "+context.getString(R.string.minute)+"s";
						}
						else{
							updatedTime= updatedTime+" "+context.getString(R.string.minute);
						}
						holder.txtUpdated.setTextAppearance(context,R.style.UpdatedText);
						holder.txtUpdated.setText(context.getString(R.string.updated_last, updatedTime));
						holder.txtUpdated.setVisibility(View.VISIBLE);
					}
					else if (updatedTime.contains("s")){
						updatedTime=updatedTime.replace("s", "");
						int updatedTimeInt = Integer.parseInt(updatedTime);
						if (updatedTimeInt > 1){
							updatedTime=  updatedTime+" "+context.getString(R.string.second)+"s";
						}
						else{
							updatedTime= updatedTime+" "+context.getString(R.string.second);
						}
						holder.txtUpdated.setText(context.getString(R.string.updated_last, updatedTime));
						holder.txtUpdated.setTextAppearance(context,R.style.UpdatedText);
						holder.txtUpdated.setVisibility(View.VISIBLE);
					}else if (updatedTime.contains("o")){
						updatedTime=updatedTime.replace("o","");
						int updatedTimeInt = Integer.parseInt(updatedTime);
						if (updatedTimeInt > 1){
							updatedTime=  updatedTime+" "+context.getString(R.string.day)+"s";
						}
						else{
							updatedTime=  updatedTime+" "+context.getString(R.string.day);
						}
						holder.txtUpdated.setTextAppearance(context,R.style.TextUpdateGrey);
						holder.txtUpdated.setText(context.getString(R.string.updated_last, updatedTime));
						holder.txtUpdated.setVisibility(View.VISIBLE);
					}
				}
			}


	}

	@Override
	public int getItemCount() {
		return array_project.size();
	}

	protected static class ViewHolder extends RecyclerView.ViewHolder {
		TextView txtProject;
		TextView txtDate;
		TextView txtStatus;
		TextView txtUpdated;
		float projectTextSize;
		public ViewHolder(View itemView) {
			super(itemView);

			txtProject = (TextView) itemView.findViewById(R.id.dashtask);
			txtDate = (TextView) itemView.findViewById(R.id.compDate);
			txtStatus = (TextView) itemView.findViewById(R.id.status);
			txtUpdated = (TextView) itemView.findViewById(R.id.updated);
			// The inflated text size, in pixels, is saved once so onBindViewHolder can restore it.
			projectTextSize = txtProject.getTextSize();
		}
	}

	/**
	 * Parses sDate as dd/MM/yy, which gives midnight of that day, and compares it with the current
	 * time. A date equal to today's therefore counts as before now unless the time is exactly
	 * midnight.
	 */
	public static boolean isDateBeforeToday(String sDate) {
		boolean be = false;
		String myFormatString = "dd/MM/yy";
		SimpleDateFormat sdf = new SimpleDateFormat(myFormatString);
		Calendar date = new GregorianCalendar();
		try {
			date.setTime(sdf.parse(sDate));
		} catch (ParseException e) {
			// Text that does not match the pattern returns false.
			return be;
		}
		Calendar today = new GregorianCalendar();

		int diff = date.compareTo(today);
		if (diff < 0) {
			be = true;

		} else if (diff >= 0) {
			be = false;
		}
		return be;
	}
	/**
	 * Returns the same count as getItemCount.
	 */
	public int getCount(){
		return array_project.size();
	}




}
