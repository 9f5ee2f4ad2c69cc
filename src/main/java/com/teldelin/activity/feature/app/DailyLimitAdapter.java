/*
 * Feeds the daily-limit names to a ListView and builds a new DailyLimitRowView for every position,
 * even when a recycled view is passed in. The position is also the item id, and the dialog uses it
 * to look up the matching limit value.
 */
package com.teldelin.activity.feature.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class DailyLimitAdapter extends BaseAdapter {

	private Context context;
	private String[] limitNames;

	public DailyLimitAdapter(Context context, String[] names) {
		this.limitNames = names;
		this.context = context;
	}

	@Override
	public int getCount() {
		return limitNames.length;
	}

	@Override
	public Object getItem(int position) {
		return limitNames[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DailyLimitRowView row = new DailyLimitRowView(context);
		row.setLabel(limitNames[position]);
		return row;
	}
}
