/*
 * Adapts a fixed array of report items to an AdapterView, giving each position a cell that shows
 * the item's label and icon.
 */
package com.ixtadex.aicn.Classes;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import nl.recreatieapps.OasisPuntWest.R;

public class ReportPopupAdapter extends BaseAdapter {

    private Context context;
    private final ReportItem[] items;

    public ReportPopupAdapter(Context context, ReportItem[] items) {
    	this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    /**
     * Uses the icon id as the item id, so two items with the same icon report the same id.
     */
    @Override
    public long getItemId(int position) {
        return items[position].iconId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        ReportItem item = items[position];
        // Styling is applied only to newly inflated cells; recycled views arrive already styled
        // and only get their label and icon rebound below.
        if (convertView == null) {
            new View(context);
            // Inflated without a parent, so the layout parameters of the cell's root are not
            // resolved against the list.
            v = layoutInflater.inflate(R.layout.report_popup_cell, null);
            ViewStyler.applyRoundedBackground(v, Color.WHITE, 5, 0.8f);
        }
            
        TextView label = (TextView) v.findViewById(R.id.report_popup_cell_label);
        ImageView image = (ImageView) v.findViewById(R.id.report_popup_cell_image);
        	
        label.setText(item.label);
        image.setImageResource(item.getIconResource());
        
        return v;
    }
}
