/*
 * A checkable card row for choosing a group. The constructor inflates
 * appcontrol_3_group_select_row into the row itself and caches its text views. setGroup stores a
 * group and calls refresh, which fills in the name, the weekday and weekend limit summaries and up
 * to three time slot labels. Because the class implements Checkable, a ListView in a choice mode
 * can mark the selected row through setChecked, which recolors the card and text.
 */
package com.teldelin.activity.feature.app.control.ui;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldelin.activity.feature.app.group.AppControlHelper;
import com.teldelin.bo.AppControlGroupBO;
import com.teldelin.bo.TimeSlotBO;
import com.teldelin.tabletsecurity.R;

import java.util.List;

/**
 * Custom checkable view for a group selection row.
 */
public class GroupSelectRow extends LinearLayout implements Checkable {
	private TextView nameText;
	private TextView weekdayLimitText;
	private TextView weekendLimitText;
	private TextView timeScheduleList;
	private TextView dailyLimitsTitle;
	private TextView timeSchedulesTitle;
	private AppControlGroupBO group;
	private CardView cardView;
	private Context context;
	/**
	 * With attachToRoot true the inflater returns the root passed in, so this field holds the row
	 * itself, and setChecked clears the row's own background through it.
	 */
	private View contentView;
	private boolean checked;

	public GroupSelectRow(Context context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.appcontrol_3_group_select_row, this, true);

		cardView = (CardView) findViewById(R.id.card_view_app);
		nameText = (TextView) findViewById(R.id.groupName);
		dailyLimitsTitle = (TextView) findViewById(R.id.dailyLimitsTitle);
		weekdayLimitText = (TextView) findViewById(R.id.weekdayLimit);
		weekendLimitText = (TextView) findViewById(R.id.weekendLimit);
		timeSchedulesTitle = (TextView) findViewById(R.id.timeSchedulesTitle);
		timeScheduleList = (TextView) findViewById(R.id.groupTimeScheduleList);

		// The stored context supplies the strings and colors used by setChecked, refresh and
		// buildTimeSummary.
		this.context = context;
	}

	/**
	 * Build text to indicate the list of time slots that apply to the group.
	 *
	 * @param group Group containing time slots
	 * @return Formatted string containing time informaton
	 */
	private String buildTimeSummary(AppControlGroupBO group) {
		// Shows at most three slot labels, using not_named for unlabelled slots. The third label
		// is followed by " ..." even when it is the last slot, so exactly three slots give
		// "A\nB\nC ...", while a single slot gives "A\n". A null or empty list yields the none
		// string.
		StringBuilder sb = new StringBuilder();
		List<TimeSlotBO> slots = group.getTimeSlots();
		int i = 1;

		if (slots != null) {
			if (slots.size() > 0) {
				for (TimeSlotBO slot : slots) {
					if (i < 4) {
						if (slot.getLabel() != null)
							sb.append(slot.getLabel());
						else
							sb.append(context.getString(R.string.not_named));

						if (i == 3)
							sb.append(" ...");
						else
							sb.append("\n");

						i++;
					} else {
						break;
					}
				}
			} else {
				sb.append(context.getString(R.string.none));
			}
		} else {
			sb.append(context.getString(R.string.none));
		}

		return sb.toString();
	}


	/**
	 * Set group displayed in row view.
	 *
	 * @param theGroup Group to be displayed.
	 */
	public void setGroup(AppControlGroupBO theGroup) {
		this.group = theGroup;
		refresh();
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;

		// A checked row gets a green card with white-grey text. An unchecked row gets a
		// transparent background, a white-grey card, FontColor for the name and FontColorGrey for
		// the titles, limits and slot list.
		if (isChecked()) {
			cardView.setCardBackgroundColor(context.getResources().getColor(R.color.green));
			nameText.setTextColor(context.getResources().getColor(R.color.white_grey));
			dailyLimitsTitle.setTextColor(context.getResources().getColor(R.color.white_grey));
			weekdayLimitText.setTextColor(context.getResources().getColor(R.color.white_grey));
			weekendLimitText.setTextColor(context.getResources().getColor(R.color.white_grey));
			timeSchedulesTitle.setTextColor(context.getResources().getColor(R.color.white_grey));
			timeScheduleList.setTextColor(context.getResources().getColor(R.color.white_grey));
		} else {
			contentView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
			cardView.setCardBackgroundColor(context.getResources().getColor(R.color.white_grey));
			nameText.setTextColor(context.getResources().getColor(R.color.FontColor));
			dailyLimitsTitle.setTextColor(context.getResources().getColor(R.color.FontColorGrey));
			weekdayLimitText.setTextColor(context.getResources().getColor(R.color.FontColorGrey));
			weekendLimitText.setTextColor(context.getResources().getColor(R.color.FontColorGrey));
			timeSchedulesTitle.setTextColor(context.getResources().getColor(R.color.FontColorGrey));
			timeScheduleList.setTextColor(context.getResources().getColor(R.color.FontColorGrey));
		}
	}

	@Override
	public void toggle() {
		// Only the flag changes here; the colors change only through setChecked.
		checked = !checked;
	}


	/**
	 * Populate the row view with the associated group data
	 */
	public void refresh() {
		String[] dailyLimits = context.getResources().getStringArray(R.array.appDailyLimit3);

		// refresh reads the group without a null check, so setGroup must have supplied one first.
		if (group.getName() != null) {
			nameText.setText(group.getName());
		} else {
			nameText.setText(context.getResources().getString(R.string.not_named));
		}

		// The (int) cast drops any fractional part of a limit before it reaches the summary
		// helpers.
		weekdayLimitText.setText(AppControlHelper.weekdaysSummary(context, (int) group.getWeekDayUsageLimit()));
		weekendLimitText.setText(AppControlHelper.weekendsSummary(context, (int) group.getWeekEndUsageLimit()));
		timeScheduleList.setText(buildTimeSummary(group));
	}
}
