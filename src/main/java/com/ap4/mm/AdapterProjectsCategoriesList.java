package com.ap4.mm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows one category description per row of a shared list.
 */
public class AdapterProjectsCategoriesList extends ArrayAdapter<HashMap<String, String> > {
	ArrayList<HashMap<String, String> > array_project=null;//List of the category entries shown
	Context context;
	//Lets user set the array being displayed in the ListView
		public AdapterProjectsCategoriesList(Context context,ArrayList<HashMap<String, String> > folder) {
			super(context,R.layout.dash_projects_categories, folder);
			array_project=folder;
			this.context=context;
		}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		//Inflating slot template to display each category object
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.dash_projects_categories, null);
		}
		HashMap<String, String> category=array_project.get(position);
		
		
		/** Checks for category object **/
		if (category != null) {
			TextView txtproject = (TextView) v.findViewById(R.id.dashtask);
			// "description" must be present, because trim is called on it directly.
			txtproject.setText(category.get("description").trim());
			
		}
		return v;    
	}
}
