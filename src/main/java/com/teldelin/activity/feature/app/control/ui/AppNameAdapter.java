/*
 * Feeds a ListView with one text row per AppControlSetting, showing the app's label, or the
 * not_named string when the label is null. getView inflates simple_text_row only when no recycled
 * view is offered. It keeps that row's TextView in a NameHolder stored as the view's tag, so
 * reused rows skip the lookup. A null list reports zero rows, but getItem and getView index the
 * list directly.
 */
package com.teldelin.activity.feature.app.control.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teldelin.activity.feature.app.AppControlSetting;
import com.teldelin.tabletsecurity.R;

import java.util.List;

/**
 * Data adapter for rendering single string per row
 */
public class AppNameAdapter extends BaseAdapter {
	private Activity activity;
	private List<AppControlSetting> apps;

	/**
	 * Object representing decoration for a single row
	 */
	private static class NameHolder {
		TextView nameText;
	}


	/**
	 * Adapter constructor
	 *
	 * @param act  Activity
	 * @param apps List of apps
	 */
	public AppNameAdapter(Activity act, List<AppControlSetting> apps) {
		activity = act;
		this.apps = apps;
	}

	public int getCount() {
		if (apps != null)
			return apps.size();
		else
			return 0;
	}

	public Object getItem(int arg0) {
		return apps.get(arg0);
	}

	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		NameHolder holder = null;
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		AppControlSetting app = apps.get(position);

		// A recycled view carries the NameHolder set when this adapter first inflated it, which
		// the tag cast in the else branch relies on.
		if (view == null) {
			view = inflater.inflate(R.layout.simple_text_row, null);
			holder = new NameHolder();
			holder.nameText = (TextView) view.findViewById(R.id.simpleTexView);

			view.setTag(holder);
		} else {
			holder = (NameHolder) view.getTag();
		}

		if (app.getLabel() != null)
			holder.nameText.setText(app.getLabel());
		else
			holder.nameText.setText(R.string.not_named);

		return view;
	}
}
