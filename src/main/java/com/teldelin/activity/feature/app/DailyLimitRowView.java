/*
 * Checkable list row for the daily-limit lists. In choice mode, ListView calls setChecked on
 * Checkable item views, and the row shows that state in its colors: green background with white
 * text when checked, transparent background with the normal font color when not.
 */
package com.teldelin.activity.feature.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldelin.tabletsecurity.R;

public class DailyLimitRowView extends LinearLayout implements Checkable {

	private boolean checked;
	private TextView labelView;
	private View rowView;
	private Context context;
	
	public DailyLimitRowView(Context context) {
		super(context);
		
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true, inflate returns this layout itself, so the background color is
		// set on the whole row.
		this.rowView = layoutInflater.inflate(R.layout.app_daily_imits_row,
				this, true);
		this.labelView = (TextView) findViewById(R.id.item1);
		this.context = context;
	}

	public void setLabel(String label) {
		this.labelView.setText(label);
	}

	@Override
	public boolean isChecked() {
		return this.checked;
	}

	@Override
	public void setChecked(boolean checked) {

		this.checked = checked;
		if (isChecked()) {
			rowView.setBackgroundColor(context.getResources().getColor(
					R.color.green));
			labelView.setTextColor(context.getResources().getColor(
					R.color.white));
		} else {
			rowView.setBackgroundColor(context.getResources().getColor(
					android.R.color.transparent));
			labelView
					.setTextColor(context.getResources().getColor(
							R.color.FontColor));
		}
	}

	@Override
	public void toggle() {
		// Only the flag flips here; the colors change only through setChecked.
		this.checked = !this.checked;
	}
}
