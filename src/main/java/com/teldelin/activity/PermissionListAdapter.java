/*
 * Lists PermissionItem name and info pairs in rows inflated from permission_row. Recycled rows are
 * refilled through a view holder stored in each row's tag.
 */
package com.teldelin.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teldelin.tabletsecurity.R;

import java.util.List;

public class PermissionListAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Stored by reference; getCount, getItem and getView read it directly on every call.
	 */
	private List<PermissionItem> items;

	// Constructor accepting the Context to inflate views and the list of data
	public PermissionListAdapter(Context context, List<PermissionItem> items) {

		this.context = context;
		this.items = items;
	}
	
	public static class PermissionItem {
		String name;
		String info;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {

		// The position is used as the id, so ids follow positions rather than items.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		PermissionViewHolder holder;

		// A row is inflated and its holder created only when no recycled row is offered. A
		// recycled row reuses the holder from its tag and skips the findViewById lookups.
		if (convertView == null) {

			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.permission_row, null);

			holder = new PermissionViewHolder();

			holder.nameView = (TextView) convertView.findViewById(R.id.permissionName);

			holder.infoView = (TextView) convertView.findViewById(R.id.permissionInfo);

			convertView.setTag(holder);
		} else {
			holder = (PermissionViewHolder) convertView.getTag();
		}
		holder.nameView.setText(items.get(position).name);
		holder.infoView.setText(items.get(position).info);

		return convertView;

	}

	private static class PermissionViewHolder {
		TextView nameView;
		TextView infoView;
	}
}
