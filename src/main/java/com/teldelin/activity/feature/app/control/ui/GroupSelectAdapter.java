/*
 * Backs a group picker list with one GroupSelectRow per AppControlGroupBO. A row is built only
 * when none is recycled, kept in a GroupRowHolder tag, and rebound through setGroup, which
 * refreshes its text. The group list must not be null, because getCount reads its size directly.
 */
package com.teldelin.activity.feature.app.control.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.teldelin.bo.AppControlGroupBO;

import java.util.List;

/**
 * Adapter for implementing list of application groups to be displayed.
 */
public class GroupSelectAdapter extends BaseAdapter {
	private Context context;
	private List<AppControlGroupBO> groups;


	public GroupSelectAdapter(Context context, List<AppControlGroupBO> groups) {
		this.groups = groups;
		this.context = context;
	}

	@Override
	public int getCount() {
		return groups.size();
	}

	@Override
	public Object getItem(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = null;
		GroupRowHolder holder = null;
		AppControlGroupBO group = groups.get(position);

		if (convertView == null) {
			holder = new GroupRowHolder();
			row = new GroupSelectRow(context);
			holder.row = (GroupSelectRow) row;
			row.setTag(holder);
		} else {
			row = convertView;
			holder = (GroupRowHolder) row.getTag();
		}

		// setGroup also redraws the row, so a recycled row shows the new group's name, limits and
		// slots rather than the previous ones.
		holder.row.setGroup(group);
		return row;
	}


	private static class GroupRowHolder {
		GroupSelectRow row;
	}
}
