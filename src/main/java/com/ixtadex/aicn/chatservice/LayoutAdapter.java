/*
 * Feeds a ListView from a list held by the caller instead of from ArrayAdapter's own storage.
 * Count and items come from that list. getView reuses a recycled row or inflates the layout, then
 * lets the subclass fill it through bindView. The context must be an Activity, because getView
 * casts it to reach its inflater.
 */
package com.ixtadex.aicn.chatservice;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public abstract class LayoutAdapter<T> extends ArrayAdapter<T> {

	private Context context;
	private int layoutResId;
	private List<T> items;

	public LayoutAdapter(Context context, int layoutResId, List<T> items) {
		super(context, layoutResId);

		this.context = context;
		this.layoutResId = layoutResId;
		this.items = items;
	}
	
	public abstract void bindView(Context context, View row, T item, int position);
	
	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = ((Activity)context).getLayoutInflater().inflate(layoutResId, parent, false);
		}
		T item = getItem(position);
		bindView(context, row, item, position);
		return row;
	}
}
