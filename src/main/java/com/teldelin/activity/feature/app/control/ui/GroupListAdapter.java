/*
 * Renders each app control group as a card with its name, weekday and weekend limit summaries, how
 * many apps belong to it and up to three time slot labels. Clicks on the card go back to a
 * GroupActionListener. App counts are computed once in the constructor by matching each app's
 * notes against the group ids. Each clickable area carries its group as a tag so onClick can
 * recover it, and the app count area opens AppGroupAddAppsDialogFragment directly. No click does
 * anything until setListener has been called.
 */
package com.teldelin.activity.feature.app.control.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldelin.activity.feature.app.AppControlSetting;
import com.teldelin.activity.feature.app.group.AppControlHelper;
import com.teldelin.activity.feature.app.group.AppGroupAddAppsDialogFragment;
import com.teldelin.bo.AppControlGroupBO;
import com.teldelin.bo.TimeSlotBO;
import com.teldelin.tabletsecurity.R;

import java.util.HashMap;
import java.util.List;

/**
 * Represents a list of application groups with their controls and statistics.
 */
public class GroupListAdapter extends BaseAdapter implements View.OnClickListener {
	private FragmentActivity activity;
	private List<AppControlGroupBO> groups;
	private List<AppControlSetting> appItems;
	/**
	 * Maps a group id to the number of loaded apps whose notes equal that id.
	 */
	private HashMap<String, Integer> groupAppCounts;
	/**
	 * Receives popup menu picks and area clicks; it is null until setListener is called, and
	 * onClick returns early while it is null.
	 */
	private GroupActionListener listener;


	/**
	 * Menu picks from the edit popup arrive with the chosen item. Area clicks arrive with a code:
	 * 1 for the name, 2 for the app count text, 3 for daily limits and 4 for time schedules.
	 */
	public interface GroupActionListener {
		void onGroupMenuItemClicked(MenuItem item, AppControlGroupBO group);
		void onGroupAreaClicked(int areaID, AppControlGroupBO group);
	}



	/**
	 * Constructor for adapter
	 *
	 * @param act       Activity
	 * @param groupList List of AppControlGroupBO objects
	 */
	public GroupListAdapter(FragmentActivity act, List<AppControlGroupBO> groupList, String args[]) {
		activity = act;
		groups = groupList;
		// Every app is loaded with its label once here; this adapter uses the list only to count
		// group membership.
		appItems = AppControlHelper.loadAppsWithLabels(this.activity);

		// When no apps load, an empty map still lets getView fall back to a count of "0" for every
		// group.
		if (appItems != null)
			countAppsPerGroup(appItems);
		else
			groupAppCounts = new HashMap<String, Integer>();
	}


	public int getCount() {
		if (groups != null)
			return groups.size();
		else
			return 0;
	}

	public Object getItem(int arg0) {
		return groups.get(arg0);
	}

	public long getItemId(int arg0) {
		return arg0;
	}


	/**
	 * Populate ListView row with data.
	 *
	 * @param position Index to be displayed within list
	 * @param view     View to display data
	 * @param parent   ViewGroup
	 * @return New view with data bound to it
	 */
	public View getView(int position, View view, ViewGroup parent) {
		GroupViewHolder holder = null;
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		AppControlGroupBO group = groups.get(position);

		if (view == null) {
			view = inflater.inflate(R.layout.appcontrol_3_group_row, null);
			holder = new GroupViewHolder();
			holder.cardView = (CardView) view.findViewById(R.id.card_view_app);
			holder.groupNameText = (TextView) view.findViewById(R.id.groupName);
			holder.weekdayLimitText = (TextView) view.findViewById(R.id.weekdayLimit);
			holder.weekendLimitText = (TextView) view.findViewById(R.id.weekendLimit);
			holder.appCountText = (TextView) view.findViewById(R.id.qtyAppsInGroup);
			holder.groupAppQtyArea = (RelativeLayout) view.findViewById(R.id.groupAppQtyArea);
			holder.editButton = (Button) view.findViewById(R.id.btnEdit);
			holder.timeScheduleText = (TextView) view.findViewById(R.id.groupTimeScheduleList);
			holder.dailyLimitsArea = (LinearLayout) view.findViewById(R.id.dailyLimitsArea);
			holder.timeSchedulesArea = (LinearLayout) view.findViewById(R.id.timeSchedulesArea);

			view.setTag(holder);
		} else {
			holder = (GroupViewHolder) view.getTag();
		}

		if (group != null) {
			if (group.getName() != null)
				holder.groupNameText.setText(group.getName());
			else
				holder.groupNameText.setText(R.string.not_named);

			// Each usage limit is turned into its decimal text and parsed back as an int for the
			// summary helpers, so a whole-number limit of 3 becomes "3" and then 3.
			int weekDayIndex = Integer.parseInt(String.valueOf(group.getWeekDayUsageLimit()));
			int weekEndIndex = Integer.parseInt(String.valueOf(group.getWeekEndUsageLimit()));

			holder.weekdayLimitText.setText(AppControlHelper.weekdaysSummary(activity, weekDayIndex));
			holder.weekendLimitText.setText(AppControlHelper.weekendsSummary(activity, weekEndIndex));

			// Groups missing from the map, as when no apps were loaded, show as having no apps.
			String count = "0";

			if (groupAppCounts.containsKey(group.getId().toString()))
				count = groupAppCounts.get(group.getId()).toString();

			StringBuilder sb = new StringBuilder();

			// A count of zero gives the noAppsInGroup text on a very light grey card. Any other
			// count, such as 4, gives the numberOfApps string, a space and "4" on a white card.
			if (count.equals("0")) {
				sb.append(activity.getString(R.string.noAppsInGroup));
				holder.cardView.setCardBackgroundColor(activity.getResources().getColor(R.color.veryLightGrey));
			} else {
				sb.append(activity.getString(R.string.numberOfApps));
				sb.append(" ");
				sb.append(count);
				holder.cardView.setCardBackgroundColor(activity.getResources().getColor(R.color.white));
			}

			holder.appCountText.setText(sb);
			// Views are recycled across positions, so each bind retags the clickable areas with
			// the current group for the shared onClick to read.
			holder.groupAppQtyArea.setTag(group);
			holder.groupAppQtyArea.setOnClickListener(this);

			holder.timeScheduleText.setText(buildScheduleSummary(group));
			holder.editButton.setTag(group);
			holder.editButton.setOnClickListener(GroupListAdapter.this);

			holder.dailyLimitsArea.setTag(group);
			holder.dailyLimitsArea.setOnClickListener(this);
			holder.timeSchedulesArea.setTag(group);
			holder.timeSchedulesArea.setOnClickListener(this);

		}

		return view;
	}

	/**
	 * Only passes through to BaseAdapter, so rows are redrawn but apps are not reloaded and
	 * groupAppCounts is not recounted.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * Handles clicks on the edit button and on the areas of a group row
	 */
	public void onClick(View view) {
		if (listener == null)
			return;

		// The popup's item listener reads the group from the edit button's tag at the moment an
		// item is picked.
		if (view.getId() == R.id.btnEdit) {
			PopupMenu popup = new PopupMenu(activity, view);
			MenuInflater inflater = popup.getMenuInflater();
			inflater.inflate(R.menu.add_group_edit_popup_menu, popup.getMenu());
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					if (listener != null)
						listener.onGroupMenuItemClicked(item, (AppControlGroupBO) view.getTag());

					return true;
				}
			});

			popup.show();
		} else if (view.getId() == R.id.qtyAppsInGroup) {
			listener.onGroupAreaClicked(2, (AppControlGroupBO) view.getTag());
		} else if (view.getId() == R.id.groupName) {
			listener.onGroupAreaClicked(1, (AppControlGroupBO) view.getTag());
		} else if (view.getId() == R.id.dailyLimitsArea) {
			listener.onGroupAreaClicked(3, (AppControlGroupBO) view.getTag());
		} else if (view.getId() == R.id.timeSchedulesArea) {
			listener.onGroupAreaClicked(4, (AppControlGroupBO) view.getTag());
		} else if (view.getId() == R.id.groupAppQtyArea) { // Launch dialog fragment for adding/removing apps for group
			// Removing any fragment already under FRAG_TAG_ADD_APPS_TO_GROUP keeps a single
			// add-apps dialog. Adding the transaction to the back stack lets Back undo it, and
			// dialog.show commits the transaction.
			FragmentManager fm = activity.getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment prev = fm.findFragmentByTag("FRAG_TAG_ADD_APPS_TO_GROUP");

			if (prev != null)
				ft.remove(prev);

			ft.addToBackStack(null);
			AppGroupAddAppsDialogFragment dialog = new AppGroupAddAppsDialogFragment();
			Bundle args = new Bundle();

			// The dialog receives the tapped group, serialized under the "groupPackage" key.
			args.putSerializable("groupPackage", (AppControlGroupBO) view.getTag());
			dialog.setArguments(args);
			dialog.show(ft, "FRAG_TAG_ADD_APPS_TO_GROUP");
		}
	}

	/**
	 * Until this is called, onClick ignores every click, including the edit popup and the add-apps
	 * dialog.
	 */
	public void setListener(GroupActionListener theListener) {
		this.listener = theListener;
	}


	/**
	 * Build summary of schedule times for display
	 *
	 * @param group Group whose time schedule information is to be displayed
	 * @return String with time schedule information
	 */
	private String buildScheduleSummary(AppControlGroupBO group) {
		// Lists at most three slot labels, using not_named for unlabelled slots. The first two
		// labels end in a newline and the third in " ...", whether or not more slots follow. For
		// example, slots A and B give "A\nB\n", and five slots give "A\nB\nC ...". A null or empty
		// slot list gives the none string.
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
							sb.append(activity.getResources().getString(R.string.not_named));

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
				sb.append(activity.getString(R.string.none));
			}
		} else {
			sb.append(activity.getString(R.string.none));
		}
		return sb.toString();
	}


	/**
	 * Holds a row's views from its first inflation so getView can rebind recycled rows without
	 * repeating findViewById.
	 */
	private static class GroupViewHolder {
		TextView groupNameText;
		TextView weekdayLimitText;
		TextView weekendLimitText;
		TextView appCountText;
		RelativeLayout groupAppQtyArea;
		TextView timeScheduleText;
		CardView cardView;
		Button editButton;
		LinearLayout dailyLimitsArea;
		LinearLayout timeSchedulesArea;
	}


	/**
	 * Obtain count for the number of applications that belong to each group.
	 *
	 * @param apps Array of apps (both those  belonging to a group and those that don't)
	 */
	private void countAppsPerGroup(List<AppControlSetting> apps) {
		if (groupAppCounts == null)
			groupAppCounts = new HashMap<String, Integer>();

		// The map is emptied first, so counts from an earlier call do not carry over.
		groupAppCounts.clear();

		if (groups != null) {
			// The whole app list is scanned once per group; an app with null notes counts for no
			// group, and a group with no matching apps still gets an entry of 0.
			for (int i = 0; i < groups.size(); i++) {
				String groupID = groups.get(i).getId();
				int count = 0;

				for (AppControlSetting app : apps) {
					if (app.getNotes() != null && app.getNotes().equals(groupID))
						count++;
				}

				groupAppCounts.put(groupID, count);
			}
		}
	}
}
