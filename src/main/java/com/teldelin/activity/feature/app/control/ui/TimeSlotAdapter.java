package com.teldelin.activity.feature.app.control.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teldelin.activity.feature.app.group.AppControlHelper;
import com.teldelin.bo.AppControlGroupBO;
import com.teldelin.bo.TimeSlotBO;
import com.teldelin.tabletsecurity.R;

import java.util.List;

/**
 * Adapter for rendering list of time slots for a group
 */
public class TimeSlotAdapter extends BaseAdapter {
	private Activity activity;
	private List<TimeSlotBO> scheduledTimes;

	/**
	 * Object representing decoration for a single row
	 */
	private static class TimeSlotHolder {
		TextView scheduleNameText;
		TextView scheduleDetailsText;
	}

	/**
	 * Constructor for adapter
	 * @param act Activity
	 * @param group Application group
	 * @param timeSlots List of all time slots
	 */
	public TimeSlotAdapter(Activity act, AppControlGroupBO group, List<TimeSlotBO> timeSlots) {
		activity = act;
		scheduledTimes = timeSlots;
		// group must not be null, because its slots are read here. The rows come only from
		// timeSlots.
		List<TimeSlotBO> existingSchedules = group.getTimeSlots();
	}

	/**
	 * A null slot list gives zero rows.
	 */
	public int getCount() {
		if(scheduledTimes != null)
			return scheduledTimes.size();
		else
			return 0;
	}

	public Object getItem(int arg0) {
		return scheduledTimes.get(arg0);
	}

	public long getItemId(int arg0) {
		return arg0;
	}

	/**
	 * Populate ListView row with data.
	 *
	 * @param position Index to be displayed within list
	 * @param view         View to display data
	 * @param parent       ViewGroup
	 * @return New view with data bound to it
	 */
	public View getView(int position, View view, ViewGroup parent) {
		TimeSlotHolder holder = null;
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TimeSlotBO slot = scheduledTimes.get(position);

		if (view == null) {
			// Inflated without a parent, so the row root's layout_ attributes are not applied from
			// a parent here.
			view = inflater.inflate(R.layout.appcontrol_3_timeslot_row, null);
			holder = new TimeSlotHolder();
			holder.scheduleNameText = (TextView) view.findViewById(R.id.scheduleName);
			holder.scheduleDetailsText = (TextView) view.findViewById(R.id.scheduleDetails);

			view.setTag(holder);
		} else {
			holder = (TimeSlotHolder) view.getTag();
		}

		// Slots without a label show the not-named string instead.
		if (slot.getLabel() != null) {
			holder.scheduleNameText.setText(slot.getLabel());
		} else {
			holder.scheduleNameText.setText(R.string.not_named);
		}

		// Details hold two lines: the formatted time of the slot, then the days built from its
		// multiple pattern.
		StringBuilder sb = new StringBuilder();
		String timeString = "";
		timeString = timeString + AppControlHelper.formatTimeSlot(slot);

		sb.append(timeString);
		sb.append("\n");
		sb.append(AppControlHelper.formatDays(slot.getMultiplePattern()));

		holder.scheduleDetailsText.setText(sb.toString());

		return view;
	}
}
