/*
 * Shows each string of a fixed array in its own DailyLimitRowView. The row is built only when no
 * recycled view is offered and is kept in a RowHolder tag. The array must not be null, because
 * getCount reads its length.
 */
package com.teldelin.activity.feature.app.control.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.teldelin.activity.feature.app.group.DailyLimitRowView;

/**
 * Data adapter for rendering a list of strings
 */
public class StringListAdapter extends BaseAdapter {
	private Context context;
	private String[] items;


	public StringListAdapter(Context context, String[] items) {
		this.items = items;
		this.context = context;
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int i) {
		return items[i];
	}

	@Override
	public long getItemId(int i) {
		return i;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RowHolder holder = null;
		View row = null;
		String item;

		if (convertView == null) {
			holder = new RowHolder();
			row = new DailyLimitRowView(context);
			holder.rowView = (DailyLimitRowView) row;
			row.setTag(holder);
		} else {
			row = convertView;
			holder = (RowHolder) row.getTag();
		}
		item = items[position];
		// The label is set on every bind, so a reused row takes the string of its new position.
		holder.rowView.setLabel(item);

		return row;
	}

	private static class RowHolder {
		DailyLimitRowView rowView;
	}
}
