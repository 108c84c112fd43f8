/*
 * Adapter for a spinner whose items are string lists: index 0 becomes the row tag, index 1 the
 * label, and index 2 equal to "type" marks a heading row. Heading labels are bold; other labels
 * get a two-space indent. The selected view and the dropdown rows are built by the same method,
 * and the tablet flag picks between two item layouts.
 */
package com.ap4.mm.elergone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ap4.mm.R;

import java.util.ArrayList;

public class AdapterSpinner extends ArrayAdapter<ArrayList<String>> {

    Context	context; 
    int		textViewResourceId;   
    ArrayList<ArrayList<String>> arrayList;
    private boolean tablet;

    /**
     * Defaults to the phone layout (tablet false).
     */
    public AdapterSpinner(Context context, int textViewResourceId,
                                       ArrayList<ArrayList<String>> teste) {
        super(context, textViewResourceId, teste);
        this.context = context;
        this.textViewResourceId = textViewResourceId;
        this.arrayList = teste;
        this.tablet = false;
    }
    
    public AdapterSpinner(Context context, int textViewResourceId,
                                       ArrayList<ArrayList<String>> teste, boolean tablet) {
        super(context, textViewResourceId, teste);
        this.context = context;
        this.textViewResourceId = textViewResourceId;
        this.arrayList = teste;
        this.tablet = tablet;
    }

	@Override
    public View getDropDownView(int position, View convertView,
                                                 ViewGroup parent) {
           return getCustomView(position, convertView, parent);   
    }

	@Override 
    public View getView(int pos, View convertView, ViewGroup parent) {
           return getCustomView(pos, convertView, parent);
    }
    
    @SuppressLint("ResourceAsColor")
    public View getCustomView(int pos, View convertView, ViewGroup parent) { 
          
           // A new row is inflated on every call; convertView is not reused.
           LayoutInflater vi =  (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
           View only_rowView = null;
           if(tablet){
        	   only_rowView = vi.inflate(R.layout.spinner_item_tablet, null);
           }else{
               only_rowView = vi.inflate(R.layout.spinner_item1, null);
           }
           
           // Exact, case-sensitive match; each item needs at least three entries or get(2) throws.
           if(arrayList.get(pos).get(2).toString().equals("type")){
           	TextView textView = (TextView) only_rowView.findViewById(R.id.textView1);
           	textView.setTypeface(null, Typeface.BOLD);
           	textView.setText(arrayList.get(pos).get(1).toString());
           	// Heading rows are set focusable and clickable; other rows keep the layout's defaults.
           	only_rowView.setFocusable(true);
           	only_rowView.setClickable(true);
           }else{
           	TextView textView = (TextView) only_rowView.findViewById(R.id.textView1);
           	textView.setText("  "+arrayList.get(pos).get(1).toString());

           }
           // The tag carries index 0, separate from the displayed label.
           only_rowView.setTag(arrayList.get(pos).get(0).toString());
           
           return only_rowView;
    }
}
