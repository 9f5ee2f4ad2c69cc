/*
 * Shows the app-control time schedules in a sidebar table and lets the user add or delete them.
 * Each time the fragment starts it sets the two controller names and rebuilds the table from the
 * database, one row per schedule sequence. A row shows the time range of the first restriction and
 * the day names of all restrictions in that sequence. Deleting removes the schedule from the
 * database, rebuilds the table, broadcasts a delete for each day of that schedule and sets a
 * shared-preferences flag. Tapping the add area opens TimeRestrictionDialog.
 */
package com.teldelin.activity.feature.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.teldelin.activity.feature.TimeRestrictionBO;
import com.teldelin.activity.feature.TimeRestrictionUtil;
import com.teldelin.database.MonitorDatabaseAdapter;
import com.teldelin.tabletsecurity.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AppControlScheduleFragment extends Fragment {

	private TableLayout schedulesTable;
	private ScrollView schedulesScroll;
	private LinearLayout addScheduleLayout;
	private String controllerName;
	private String blockedControllerName;

	private String scheduleType;

	/**
	 * The table is cleared first so repeated calls do not add rows twice. This needs the view from
	 * onCreateView and the controller names set in onStart.
	 */
	public void refreshSchedules() {

		this.schedulesTable.removeAllViews();

		MonitorDatabaseAdapter schedulesDbAdapter = new MonitorDatabaseAdapter(
				getActivity().getApplicationContext());
		schedulesDbAdapter.open();
		// Maps each schedule sequence to its restriction list. For a list with three entries,
		// three patterns are passed to describeDays.
		HashMap<Integer, List<TimeRestrictionBO>> blockedSchedulesMap = schedulesDbAdapter
				.getSubgroupRestrictionsBySeq(controllerName,
						blockedControllerName);
		schedulesDbAdapter.noOp();

		Set<Integer> keyList = blockedSchedulesMap.keySet();
		int schedulesNo = keyList.size();
		int sno = 0;
		for (Iterator<Integer> iterator = keyList.iterator(); iterator
				.hasNext();) {
			Integer seq = iterator.next();
			List<TimeRestrictionBO> restrictionList = blockedSchedulesMap
					.get(seq);
			// Null or empty lists are skipped without using up an sno, so the view ids of the
			// shown rows stay consecutive.
			if (restrictionList != null && restrictionList.size() > 0) {
				TimeRestrictionBO tr = restrictionList.get(0);
				final List<TimeRestrictionBO> scheduleDays = restrictionList;

				// Create row for table
				TableRow schedulesRow = new TableRow(this.getActivity());
				// Views get id bases 100, 200, 300 and 400 plus the row index, e.g. the third
				// row's time text gets 202.
				schedulesRow.setId(100 + sno);
				ViewGroup.LayoutParams rowLp = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				schedulesRow.setLayoutParams(rowLp);

				// Import and layout row XML file
				LayoutInflater rowInflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View rowView = rowInflater.inflate(
						R.layout.lockingtime_row_apps_sidebar, null);
				// Schedule time entry
				TextView timeText = (TextView) rowView.findViewById(R.id.text1);
				timeText.setId(200 + sno);
				TimeRestrictionUtil.bindTimeRange(timeText, tr);

				// Schedule date entry
				TextView pattern = (TextView) rowView
						.findViewById(R.id.text2);
				pattern.setId(300 + sno);
				List<Integer> dayRestList = new ArrayList<Integer>();
				for (Iterator<TimeRestrictionBO> iter = restrictionList
						.iterator(); iter.hasNext();) {
					TimeRestrictionBO trbo = iter.next();
					dayRestList.add(trbo.getPattern());
				}
				String dayNames = TimeRestrictionUtil.describeDays(
						getActivity(), dayRestList);
				pattern.setText(dayNames);

				// Schedule entry option
				if ("locateset".equalsIgnoreCase(this.scheduleType)) {
					TextView interTX = (TextView) rowView
							.findViewById(R.id.interTX);
					interTX.setVisibility(View.VISIBLE);
					interTX.setId(400 + sno);
					interTX.setText("");
				}

				// Delete icon for each row
				ImageButton deleteButton = (ImageButton) rowView
						.findViewById(R.id.delete);
				deleteButton.setId(400 + sno);
				deleteButton.setTag(tr);
				deleteButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ImageButton ibt = (ImageButton) v;
						TimeRestrictionBO trbo = (TimeRestrictionBO) ibt
								.getTag();
						int idt = v.getId();
						MonitorDatabaseAdapter monitorDBAdapter = new MonitorDatabaseAdapter(
								getActivity().getApplicationContext());
						monitorDBAdapter.open();
						// Deletes the whole schedule first, so the rebuild below no longer shows
						// the row. Then it broadcasts each of its days and flags the change.
						monitorDBAdapter.deleteTimeRestriction(trbo);
						monitorDBAdapter.noOp();
						refreshSchedules();
						// scheduleDays is final and bound to this row, so the listener broadcasts
						// the days of the schedule that was clicked and not those of the last row
						// built.
						for (TimeRestrictionBO day : scheduleDays) {
							broadcastDelete(day);
						}

						markSettingsChanged(AppControlScheduleFragment.this
								.getActivity());
					}
				});

				schedulesRow.addView(rowView);

				TableLayout.LayoutParams tableLP = new TableLayout.LayoutParams(
						TableLayout.LayoutParams.MATCH_PARENT,
						TableLayout.LayoutParams.WRAP_CONTENT);
				this.schedulesTable.addView(schedulesRow, tableLP);
				this.schedulesTable.setColumnStretchable(0, true);

				sno++;
			}

			// Scroll to bottom
			schedulesScroll.post(new Runnable() {
				public void run() {
					schedulesScroll.fullScroll(ScrollView.FOCUS_DOWN);
				}
			});
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.app_schedule_sidebar, container,
				false);
		String tag = (String) view.getTag();

		TextView timeTI = (TextView) view.findViewById(R.id.timeScheduleTitle);
		timeTI.setText(R.string.app_control_time_title);
		schedulesTable = (TableLayout) view
				.findViewById(R.id.tableLayoutSchedules);
		schedulesScroll = (ScrollView) view
				.findViewById(R.id.scrollView);
		Button addTimeSchedule = (Button) view
				.findViewById(R.id.buttonTimeSchedules);
		addScheduleLayout = (LinearLayout) view
				.findViewById(R.id.layoutTimeSchedules);
		// The click listener is on the surrounding layout, not on the button looked up above.
		addScheduleLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showScheduleDialog(v);
			}
		});

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The names are set before the refresh, which reloads the table each time the fragment
		// starts.
		this.controllerName = "AppController";
		this.blockedControllerName = "Blocked_AppController";
		refreshSchedules();
	}

	private void showScheduleDialog(View v) {
		LinearLayout layout = (LinearLayout) v;
		layout.getTag();

		// This uses the activity's fragment manager. Any dialog with the same tag is removed
		// first, so at most one schedule dialog is shown.
		FragmentManager fragManager = getActivity().getSupportFragmentManager();
		FragmentTransaction fragTrans = fragManager.beginTransaction();
		String dialogTag = "FRAG_TAG_APP_SCHEDULES";
		// Remove previous dialog
		Fragment prevFrag = fragManager.findFragmentByTag(dialogTag);
		if (prevFrag != null) {
			fragTrans.remove(prevFrag);
		}
		fragTrans.addToBackStack(null);

		// Create and show dialog
		TimeRestrictionDialog timeDialog = new TimeRestrictionDialog();
		timeDialog.show(fragTrans, dialogTag);
	}

	/**
	 * Sends an implicit broadcast with the operation "delete" and the restriction, to any receiver
	 * registered for this action.
	 */
	private void broadcastDelete(TimeRestrictionBO trbo) {
		final Intent intent = new Intent();
		intent.putExtra("oper", "delete");
		intent.putExtra("timeRestrictionBO", trbo);
		intent.setAction("com.monitor.feature.TIME_REST_CONTROLLER");
		this.getActivity().getApplicationContext().sendBroadcast(intent);

	}
	
	/**
	 * Sets the app-control changed flag in the private "monitor" preferences. commit writes at
	 * once and its result is ignored. Nothing here clears the flag.
	 */
	public static void markSettingsChanged(Context context) {
	    SharedPreferences pref = context.getSharedPreferences(
	            "monitor", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = pref.edit();
	    editor.putBoolean("appControlSettingChanged", true);
	    editor.commit();
	}

}
