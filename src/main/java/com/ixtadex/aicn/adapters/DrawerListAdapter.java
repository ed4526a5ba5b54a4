/*
 * Adapts a list of strings to navigation drawer rows, one text view per row. It reuses recycled
 * row views and inflates the drawer item layout only when none is supplied.
 */
package com.ixtadex.aicn.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import nl.recreatieapps.OasisPuntWest.R;

public class DrawerListAdapter extends ArrayAdapter<String> {

	private Context context = null;
    private ArrayList<String> items = null;

    public DrawerListAdapter(Context context, int textViewResourceId, 
    		ArrayList<String> items) {

        super(context, textViewResourceId, items);

        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        if (view == null) {

            LayoutInflater inflater = (LayoutInflater) context 
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because the list view adds the returned row itself; the parent
            // is passed only for layout params.
            view = inflater.inflate(R.layout.drawer_list_item, 
            		parent, false);
        } 

        String item = items.get(position);

        // For a null item the text is left unchanged, so a recycled row keeps the text of the item
        // it last showed.
        if (item != null) {
        	TextView text = (TextView) view
        			.findViewById(R.id.drawer_list_item_text);
            text.setText(item);
        }
        return view;
    }
}
