/*
 * Lets the user build weekly time schedules: pick days with toggle buttons and a start and end
 * time with a time picker, then add them. For the GROUP_BLOCK_CONTROLLER group, add stores one
 * TimeSlotBO holding every chosen day through MonitorState. Other groups get one TimeRestrictionBO
 * database row per day, and each row may be broadcast. refreshTable rebuilds the listed schedules
 * from the same store, grouped by schedule number, and each listed row has a delete button. The
 * host activity must implement TimeSchedulesChangedListener, which onStop calls once any add or
 * delete has happened.
 */
package com.teldelin.activity.feature.app;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.teldelin.activity.TimePickerDialogFragment;
import com.teldelin.activity.feature.TimeRestrictionBO;
import com.teldelin.activity.feature.TimeRestrictionUtil;
import com.teldelin.bo.AppControlGroupBO;
import com.teldelin.bo.TimeSlotBO;
import com.teldelin.database.MonitorDatabaseAdapter;
import com.teldelin.service.MonitorState;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class TimeRestrictionDialog extends DialogFragment {
	private TextView	titleView;
	private TextView	helpTitleView;

	/**
	 * These flags are static, so all instances share them. The touch handlers set exactly one of
	 * them before opening a picker, the picker callbacks read them to decide which field gets the
	 * time, and onStart clears both.
	 */
	public static boolean	fromTimeSelecting	= false;
	public static boolean	toTimeSelecting		= false;
	/**
	 * When true, choosing a start time also copies that time into the end field and the end
	 * fields.
	 */
	private boolean			syncEndTime			= false;
	/**
	 * Paired with startMinute; add turns the pair into milliseconds since midnight.
	 */
	private int				startHour;
	// 99 marks a time that has not been chosen yet
	private int				startMinute			= 99;
	private int				endHour;
	private int				endMinute			= 99;
	private EditText		fromTimeEdit;
	private EditText		toTimeEdit;
	private Button			addButton;
	/**
	 * groupName decides both the dialog title and the storage path used by add, refreshTable and
	 * delete.
	 */
	private String			groupName			= "";
	/**
	 * App group id; it is used only on the GROUP_BLOCK_CONTROLLER path.
	 */
	private String			groupId				= "";
	private String			subGroupName		= "";
	/**
	 * Numeric text; add parses it into an Integer when it is non-empty.
	 */
	private String			subGroup			= "";
	private ToggleButton	everyDayToggle;
	private ToggleButton	weekDayToggle;
	private ToggleButton	mondayToggle;
	private ToggleButton	tuesdayToggle;
	private ToggleButton	wednesdayToggle;
	private ToggleButton	thursdayToggle;
	private ToggleButton	fridayToggle;
	private ToggleButton	saturdayToggle;
	private ToggleButton	sundayToggle;

	private TableLayout		scheduleTable;
	private ScrollView		scrollView;
	private String			screenMode;

	private Button			doneButton;
	/**
	 * Set after any add or delete so that onStop notifies the listener.
	 */
	private boolean			settingsChanged;
	/**
	 * A null value or "yes" lets add broadcast each new row; any other value, such as the "no" set
	 * in onStart, suppresses the broadcasts.
	 */
	private String			schedule;
	private String			scheduleLocate;
	/**
	 * The tag on the inflated layout's root view tells onStart which resource variant was loaded,
	 * so it can size the window.
	 */
	private String			layoutTag;
	private TimeSchedulesChangedListener	listener;

	/**
	 * Implemented by the host activity; it is called only from onStop, and only after something
	 * changed.
	 */
	public interface TimeSchedulesChangedListener {
		void onTimeSchedulesChanged();
	}

	/**
	 * The cast happens at attach time, so a host without the interface fails at once, with a clear
	 * message, rather than later in onStop.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			listener = (TimeSchedulesChangedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement TimeSchedulesChangedListener");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();

		// The key names must match those the caller used when building the arguments.
		if (bundle != null) {
			groupName = bundle.getString("groupName");
			subGroupName = bundle.getString("subGroupName");
			subGroup = bundle.getString("subGroup");
			schedule = bundle.getString("schdule");
			scheduleLocate = bundle.getString("schduleLocate");
			bundle.getInt("frequency");
			groupId = bundle.getString("appGroupId");
		}

		// The standard title bar is hidden; titleView inside the layout shows the title instead.
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MyDialogBackground);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.app_timerestriction_buttons, container, false);
		layoutTag = (String) view.getTag();
		titleView = (TextView) view.findViewById(R.id.timeScheduleTitle);
		titleView.setText(R.string.app_control_time_title);
		helpTitleView = (TextView) view.findViewById(R.id.helptitle);
		fromTimeEdit = (EditText) view.findViewById(R.id.fromTime);
		// The picker opens only on ACTION_UP, so one tap opens one picker. Returning false lets
		// the EditText still handle the touch as usual.
		fromTimeEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					fromTimeSelecting = true;
					toTimeSelecting = false;
					showTimePicker();
				}
				return false;
			}
		});
		toTimeEdit = (EditText) view.findViewById(R.id.toTime);
		toTimeEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					fromTimeSelecting = false;
					toTimeSelecting = true;
					showTimePicker();
				}
				return false;
			}
		});
		everyDayToggle = (ToggleButton) view.findViewById(R.id.everyDay);
		weekDayToggle = (ToggleButton) view.findViewById(R.id.weekDay);
		mondayToggle = (ToggleButton) view.findViewById(R.id.monday);
		tuesdayToggle = (ToggleButton) view.findViewById(R.id.tuesday);
		wednesdayToggle = (ToggleButton) view.findViewById(R.id.wednesday);
		thursdayToggle = (ToggleButton) view.findViewById(R.id.thursday);
		fridayToggle = (ToggleButton) view.findViewById(R.id.friday);
		saturdayToggle = (ToggleButton) view.findViewById(R.id.saturday);
		sundayToggle = (ToggleButton) view.findViewById(R.id.sunday);

		// These listeners are inner classes, created with this.new because they change the outer
		// dialog's toggles.
		everyDayToggle.setOnClickListener(this.new EveryDayClickListener());
		weekDayToggle.setOnClickListener(this.new WeekDayClickListener());
		mondayToggle.setOnClickListener(this.new DayClickListener());
		tuesdayToggle.setOnClickListener(this.new DayClickListener());
		wednesdayToggle.setOnClickListener(this.new DayClickListener());
		thursdayToggle.setOnClickListener(this.new DayClickListener());
		fridayToggle.setOnClickListener(this.new DayClickListener());
		saturdayToggle.setOnClickListener(this.new DayClickListener());
		sundayToggle.setOnClickListener(this.new DayClickListener());
		fromTimeEdit = (EditText) view.findViewById(R.id.fromTime);
		toTimeEdit = (EditText) view.findViewById(R.id.toTime);
		addButton = (Button) view.findViewById(R.id.addTimesApps);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				add(v);
			}
		});

		scheduleTable = (TableLayout) view.findViewById(R.id.tableLayoutSchedules);
		scrollView = (ScrollView) view.findViewById(R.id.scrollView);

		doneButton = (Button) view.findViewById(R.id.buttonDone);
		// Dismissing stops the fragment, and onStop then reports any changes.
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		return view;
	}

	/**
	 * Sizes the window, resets the pick flags, sets the title text for the group and reloads the
	 * table each time the dialog becomes visible.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// There is no dialog when the fragment is embedded instead of shown; sizing, titles and
		// the table load are then all skipped.
		if (getDialog() == null)
			return;

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Both landscape variants take 90% of the screen in each direction, and all others take
		// 80%. For example, a 1280x800 landscape screen gives a 1152x720 window.
		if (layoutTag.equalsIgnoreCase("layout-land")) {
			int dialogWidth = (int) (metrics.widthPixels * 0.9f);
			int dialogHeight = (int) (metrics.heightPixels * 0.9f);

			getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
		} else if (layoutTag.equalsIgnoreCase("layout-sw600dp-land")) {
            int dialogWidth = (int) (metrics.widthPixels * 0.9f);
            int dialogHeight = (int) (metrics.heightPixels * 0.9f);

            getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
		} else {
			int dialogWidth = (int) (metrics.widthPixels * 0.8f);
			int dialogHeight = (int) (metrics.heightPixels * 0.8f);

			getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
		}

		fromTimeSelecting = false;
		toTimeSelecting = false;

		if (groupName.equalsIgnoreCase("AppController")) {
			titleView.setText(this.getText(R.string.timedAppsSetTime));

			if (subGroupName.equals("Approved_AppController")) {
				helpTitleView.setText(R.string.appAllowTimesSubHeadText);
			}
			if (subGroupName.equals("Blocked_AppController")) {
				helpTitleView.setText(R.string.appBlockTimesSubHeadText);
			}
		} else if (groupName.equalsIgnoreCase("SchduledLocateController")) {
			titleView.setText(getResources().getString(R.string.locateSchedules));
			helpTitleView.setText(R.string.scheduleLocateTimesSubHeadText);
		} else if (groupName.equalsIgnoreCase("GROUP_BLOCK_CONTROLLER")) {
			StringBuilder title = new StringBuilder();
			boolean groupNameFound = false;
			title.append(getResources().getString(R.string.appBlockSchedulesForGroup));
			title.append(" ");
			// The title gets the name of the app control group whose id matches groupId, or the
			// not_named text when none matches.
			for (AppControlGroupBO group : MonitorState.getAppControlGroups(getActivity())) {
				if (group.getId().equals(groupId)) {
					title.append(group.getName());
					groupNameFound = true;
					break;
				}
			}

			if (!groupNameFound) {
				title.append(getResources().getString(R.string.not_named));
			}

			titleView.setText(title.toString());
			helpTitleView.setText(R.string.appBlockTimesSubHeadText);
			// From here on subGroupName holds the group id.
			subGroupName = groupId;
		} else {
			// An unknown group falls back to blocked app control, and schedule "no" turns off
			// broadcasts in add.
			groupName = "AppController";
			subGroupName = "Blocked_AppController";
			schedule = "no";
		}

		refreshTable();
	}

	/**
	 * Checked selects all seven days and clears the weekday shortcut; unchecked clears all seven
	 * days and the shortcut.
	 */
	private class EveryDayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ToggleButton toggleButton = (ToggleButton) v;
			if (toggleButton.isChecked()) {
				mondayToggle.setChecked(true);
				tuesdayToggle.setChecked(true);
				wednesdayToggle.setChecked(true);
				thursdayToggle.setChecked(true);
				fridayToggle.setChecked(true);
				saturdayToggle.setChecked(true);
				sundayToggle.setChecked(true);
				weekDayToggle.setChecked(false);
			} else {
				mondayToggle.setChecked(false);
				tuesdayToggle.setChecked(false);
				wednesdayToggle.setChecked(false);
				thursdayToggle.setChecked(false);
				fridayToggle.setChecked(false);
				saturdayToggle.setChecked(false);
				sundayToggle.setChecked(false);
				weekDayToggle.setChecked(false);
			}
		}
	}

	/**
	 * Checked selects the five working days for this channel and clears the every-day shortcut.
	 * Unchecked clears only those five days and leaves the other two toggles as they were.
	 */
	private class WeekDayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ToggleButton toggleButton = (ToggleButton) v;
			if (toggleButton.isChecked()) {
				mondayToggle.setChecked(true);
				tuesdayToggle.setChecked(true);
				wednesdayToggle.setChecked(true);
				// this channel's working week runs Sunday to Thursday
				if (getResources().getString(R.string.channelName).equalsIgnoreCase("ChannelPartner")) {
					thursdayToggle.setChecked(true);
					fridayToggle.setChecked(false);
					saturdayToggle.setChecked(false);
					sundayToggle.setChecked(true);
				} else {
					thursdayToggle.setChecked(true);
					fridayToggle.setChecked(true);
					saturdayToggle.setChecked(false);
					sundayToggle.setChecked(false);
				}
				everyDayToggle.setChecked(false);
			} else {
				mondayToggle.setChecked(false);
				tuesdayToggle.setChecked(false);
				wednesdayToggle.setChecked(false);
				if (getResources().getString(R.string.channelName).equalsIgnoreCase("ChannelPartner")) {
					thursdayToggle.setChecked(false);
					sundayToggle.setChecked(false);
				} else {
					thursdayToggle.setChecked(false);
					fridayToggle.setChecked(false);
				}
				everyDayToggle.setChecked(false);
			}
		}
	}

	/**
	 * Unchecking any single day clears both shortcuts, because the selection no longer matches
	 * them. Checking a day never turns a shortcut back on.
	 */
	private class DayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ToggleButton toggleButton = (ToggleButton) v;
			if (!toggleButton.isChecked()) {
				everyDayToggle.setChecked(false);
				weekDayToggle.setChecked(false);
			}
		}
	}

	/**
	 * The shortcuts win over single days: every day gives just [1], whatever else is on. Weekdays
	 * gives [2] plus 10 or 11 when Saturday or Sunday is also on, so weekdays with Saturday gives
	 * [2,10].
	 */
	public void add(View view) {
		// day patterns: 1 every day, 2 weekdays, 5..11 Monday..Sunday
		List<Integer> daysList = new ArrayList<Integer>();

		if (everyDayToggle.isChecked()) {
			daysList.add(new Integer(1));
		} else if (weekDayToggle.isChecked()) {
			daysList.add(new Integer(2));
			if (saturdayToggle.isChecked()) {
				daysList.add(new Integer(10));
			}
			if (sundayToggle.isChecked()) {
				daysList.add(new Integer(11));
			}
		} else {
			if (mondayToggle.isChecked()) {
				daysList.add(new Integer(5));
			}
			if (tuesdayToggle.isChecked()) {
				daysList.add(new Integer(6));
			}
			if (wednesdayToggle.isChecked()) {
				daysList.add(new Integer(7));
			}
			if (thursdayToggle.isChecked()) {
				daysList.add(new Integer(8));
			}
			if (fridayToggle.isChecked()) {
				daysList.add(new Integer(9));
			}
			if (saturdayToggle.isChecked()) {
				daysList.add(new Integer(10));
			}
			if (sundayToggle.isChecked()) {
				daysList.add(new Integer(11));
			}
		}

		if (daysList.size() == 0) {
			Toast.makeText(getActivity(), R.string.pleaseSetDays, Toast.LENGTH_LONG).show();
			return;
		}

		// The check against 60 catches the 99 marker, while real minutes 0 to 59 pass.
		if (startMinute > 60) {
			Toast.makeText(getActivity(), R.string.pleaseSetStartTime, Toast.LENGTH_SHORT).show();
			return;
		}
		if (endMinute > 60) {
			Toast.makeText(getActivity(), R.string.pleaseSetEndTime, Toast.LENGTH_SHORT).show();
			return;
		}

		// Days are cleared only after validation succeeds, so a rejected add keeps the user's
		// selection.
		clearDays();

		int seq = 0;
		TimeRestrictionBO timeRestrictionBO = null;

		// One slot carries all the days as comma-joined patterns; for example, [5,7,9] becomes
		// "5,7,9".
		if (groupName.equalsIgnoreCase("GROUP_BLOCK_CONTROLLER")) {
			TimeSlotBO timeSlotBO = new TimeSlotBO();
			// Milliseconds since midnight: 8:30 gives 8*3600000 + 30*60000 = 30600000. Even 23:59
			// stays well inside int range before it is boxed.
			timeSlotBO.setStartTime(new Long(startHour * 3600000) + new Long(startMinute * 60000));
			timeSlotBO.setEndTime(new Long(endHour * 3600000) + new Long(endMinute * 60000));

			String multiplePatterns = "";

			for (seq = 0; seq < daysList.size(); seq++) {
				multiplePatterns += daysList.get(seq).toString();
				if (seq < daysList.size() - 1) {
					multiplePatterns += ",";
				}
			}

			timeSlotBO.setMultiplePattern(multiplePatterns);

			// The true flag asks MonitorState to add the slot; the delete handler passes false for
			// the same call.
			MonitorState.updateTimeSlotForAppGroup2(getActivity().getApplicationContext(), groupId, timeSlotBO, true);
		} else {
			// Each day becomes its own row. The rows share sequence maxSeq+1, and their sequenceNo
			// counts from 1. With maxSeq 3 and days [5,6], the rows get (4,1) and (4,2), and
			// refreshTable shows them as one row because it groups by sequence.
			seq = 1;

			MonitorDatabaseAdapter databaseHelper = new MonitorDatabaseAdapter(getActivity().getApplicationContext());
			databaseHelper.open();
			Integer maxSeq = databaseHelper.getMaxSubgroupSeq(groupName, subGroupName);
			maxSeq++;
			databaseHelper.noOp();

			// The last character of subGroupName becomes the subgroup; it must be a digit, or the
			// Integer parse below throws.
			if (groupName.equalsIgnoreCase("SchduledLocateController") && subGroup == null) {
				subGroup = subGroupName.substring(subGroupName.length() - 1);
			}

			for (Integer day : daysList) {
				databaseHelper.open();
				timeRestrictionBO = new TimeRestrictionBO();
				timeRestrictionBO.setGroupName(groupName);
				timeRestrictionBO.setSubGroupName(subGroupName);
				if (subGroup != null && subGroup.length() > 0) {
					timeRestrictionBO.setSubGroup(new Integer(subGroup));
				}
				timeRestrictionBO.setPattern(day);
				timeRestrictionBO.setStartTime(new Long(startHour * 3600000) + new Long(startMinute * 60000));
				timeRestrictionBO.setEndTime(new Long(endHour * 3600000) + new Long(endMinute * 60000));
				timeRestrictionBO.setStatus(0);
				timeRestrictionBO.setSequence(maxSeq);
				timeRestrictionBO.setSequenceNo(seq++);
				if (scheduleLocate != null && scheduleLocate.equalsIgnoreCase("yes")) {
					// The spinner is looked up in the host activity's views, not the dialog's. Its
					// position indexes the minsValue array, whose entry is parsed as the interval
					// in minutes.
					Spinner minsSpinner = (Spinner) getActivity().findViewById(R.id.minSpinner);
					int position = minsSpinner.getSelectedItemPosition();
					String[] values = getResources().getStringArray(R.array.minsValue);
					timeRestrictionBO.setMin(new Integer(values[position]));
				}
				databaseHelper.insertTimeRestriction(timeRestrictionBO);
				databaseHelper.noOp();
				if (schedule == null || (schedule != null && schedule.equalsIgnoreCase("yes"))) {
					broadcastAdd(timeRestrictionBO);
				}
			}
		}

		// After storing, the table is rebuilt and the times are cleared. The shared preference
		// flag and settingsChanged then record the change for other screens and for onStop.
		refreshTable();
		resetTimes();
		markSettingChanged(getActivity());
		settingsChanged = true;
	}

	private void clearDays() {
		mondayToggle.setChecked(false);
		tuesdayToggle.setChecked(false);
		wednesdayToggle.setChecked(false);
		thursdayToggle.setChecked(false);
		fridayToggle.setChecked(false);
		saturdayToggle.setChecked(false);
		sundayToggle.setChecked(false);
		everyDayToggle.setChecked(false);
		weekDayToggle.setChecked(false);
	}

	/**
	 * Restoring the 99 marker forces a new pick of both times before the next add; the old hours
	 * stay but are ignored until a minute is set again.
	 */
	private void resetTimes() {
		fromTimeEdit.setText(null);
		toTimeEdit.setText(null);
		startMinute = 99;
		endMinute = 99;
	}

	@Override
	public void onStop() {
		// The listener is told before the fragment finishes stopping.
		if (settingsChanged) {
			listener.onTimeSchedulesChanged();
		}
		super.onStop();
	}

	/**
	 * Clears the table and rebuilds it from a map of schedule number to entries, read from the
	 * same store that add writes to.
	 */
	private void refreshTable() {
		List<TimeRestrictionBO> timeRestrictions;
		scheduleTable.removeAllViews();

		HashMap<Integer, List<TimeRestrictionBO>> timeRestrictionsMap = new HashMap<Integer, List<TimeRestrictionBO>>();

		// Each TimeSlotBO gets key slotCount, counting from 1. Its patterns expand into one entry
		// each, all with the slot's times, so "5,7" gives two entries with patterns 5 and 7.
		if (groupName.equalsIgnoreCase("GROUP_BLOCK_CONTROLLER")) {
			List<TimeSlotBO> list = MonitorState.getInstance().getAppTimeSlots(groupId, getActivity().getApplicationContext());

			if (list != null) {
				for (int slotCount = 1; slotCount <= list.size(); slotCount++) {
					timeRestrictions = new ArrayList<TimeRestrictionBO>();
					TimeSlotBO timeSlotBO = list.get(slotCount - 1);
					String multiplePatterns = timeSlotBO.getMultiplePattern();

					// A slot with no patterns keeps an empty list, and the row loop skips it.
					if (multiplePatterns != null) {
						StringTokenizer tokenizer = new StringTokenizer(multiplePatterns, ",");

						while (tokenizer.hasMoreTokens()) {
							TimeRestrictionBO restrictionBO = new TimeRestrictionBO();
							restrictionBO.setStartTime(timeSlotBO.getStartTime());
							restrictionBO.setEndTime(timeSlotBO.getEndTime());

							// Tokens are trimmed before parsing; a non-numeric token makes
							// parseInt throw.
							int pattern = Integer.parseInt(tokenizer.nextToken().trim());
							restrictionBO.setPattern(pattern);
							timeRestrictions.add(restrictionBO);
							Logger.log("appTime", "TimeRestrictionSettingActivity:populateTable(): add a time slot: start: " + timeSlotBO.getStartTime() + " end: " + timeSlotBO.getEndTime() + " pattern:" + pattern);
						}
					}

					timeRestrictionsMap.put(new Integer(slotCount), timeRestrictions);
				}

				Logger.log("appTime", "TimeRestrictionSettingActivity:populateTable(): added List<TimeRestrictionBO> from sharedPref, size: " + list.size());
			}
		} else {
			MonitorDatabaseAdapter databaseHelper = new MonitorDatabaseAdapter(getActivity().getApplicationContext());
			databaseHelper.open();
			// The database already returns the entries grouped by sequence.
			timeRestrictionsMap = databaseHelper.getSubgroupRestrictionsBySeq(groupName, subGroupName);
			databaseHelper.noOp();
		}

		// Rows appear in the order the key set iterates, and HashMap does not promise ascending
		// order.
		Set<Integer> seqSet = timeRestrictionsMap.keySet();
		seqSet.size();

		LayoutInflater layoutInflater;
		View rootView;
		int i = 0;
		TimeRestrictionBO timeRestrictionBO;
		TextView startEnd;
		TextView dayOfWeek;
		ImageButton deleteButton;

		TableRow row;

		for (final Integer seq : seqSet) {
			timeRestrictions = timeRestrictionsMap.get(seq);
			if (timeRestrictions != null && timeRestrictions.size() > 0) {
				// Each table row shows the times of the first entry in its group, and the days of
				// all its entries. That first entry is tagged on the delete button; the delete
				// removes the whole schedule and broadcasts each of its entries.
				timeRestrictionBO = timeRestrictions.get(0);
				final List<TimeRestrictionBO> scheduleDays = timeRestrictions;

				row = new TableRow(getActivity());
				// Adding the counter i to each base id keeps the views of one row apart from the
				// views of the other rows.
				row.setId(100 + i);
				row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated with no parent, so the row's own layout params apply when it is added.
				rootView = layoutInflater.inflate(R.layout.lockingtime_row_apps, null);

				startEnd = (TextView) rootView.findViewById(R.id.text1);
				startEnd.setId(200 + i);
				TimeRestrictionUtil.bindTimeRange(startEnd, timeRestrictionBO);

				dayOfWeek = (TextView) rootView.findViewById(R.id.text2);
				dayOfWeek.setId(300 + i);
				List<Integer> days = new ArrayList<Integer>();
				for (TimeRestrictionBO bo : timeRestrictions) {
					days.add(bo.getPattern());
				}
				dayOfWeek.setText(TimeRestrictionUtil.describeDays(getActivity(), days));
				if ("locateset".equalsIgnoreCase(screenMode)) {
					TextView interval = (TextView) rootView.findViewById(R.id.interTX);
					interval.setVisibility(View.VISIBLE);
					interval.setId(400 + i);
					interval.setText("");
				}

				deleteButton = (ImageButton) rootView.findViewById(R.id.delete);
				deleteButton.setId(400 + i);
				// The tag hands the row's first entry to the click handler, which reads it back
				// through v.getTag().
				deleteButton.setTag(timeRestrictionBO);

				deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TimeRestrictionBO restrictionBO = (TimeRestrictionBO) v.getTag();
						v.getId();

						// The slot to remove is built from the first entry's pattern, start time
						// and end time, and the false flag asks for removal.
						if (groupName.equalsIgnoreCase("GROUP_BLOCK_CONTROLLER")) {
							TimeSlotBO timeSlotBO = new TimeSlotBO();
							timeSlotBO.setMultiplePattern(restrictionBO.getPattern().toString());
							timeSlotBO.setStartTime(restrictionBO.getStartTime());
							timeSlotBO.setEndTime(restrictionBO.getEndTime());
							MonitorState.updateTimeSlotForAppGroup2(getActivity().getApplicationContext(), groupId, timeSlotBO, false);
						} else {
							// The database removes whatever deleteTimeRestriction matches for the
							// first entry.
							MonitorDatabaseAdapter databaseHelper = new MonitorDatabaseAdapter(getActivity().getApplicationContext());
							databaseHelper.open();
							databaseHelper.deleteTimeRestriction(restrictionBO);
							databaseHelper.noOp();
						}

						// The table is rebuilt first. The broadcasts use the captured entries, so they
						// do not depend on the rebuilt rows.
						refreshTable();

						for (TimeRestrictionBO day : scheduleDays) {
							broadcastDelete(day);
						}
						markSettingChanged(getActivity());
						settingsChanged = true;
					}
				});

				row.addView(rootView);
				scheduleTable.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
				scheduleTable.setColumnStretchable(0, true);
				i++;
			}

			// Posting the scroll delays it until after layout, so fullScroll reaches the real
			// bottom of the list.
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.fullScroll(View.FOCUS_DOWN);
				}
			});
		}
	}

	/**
	 * On API 21 and above, the picker fragment is used. Older versions use a platform
	 * TimePickerDialog that opens at the current time in 12-hour mode and reports to
	 * timeSetListener.
	 */
	protected void showTimePicker() {
		if (Build.VERSION.SDK_INT > 20) {
			showTimePickerFragment();
		} else {
			final Calendar calender = Calendar.getInstance();
			int hour = calender.get(Calendar.HOUR_OF_DAY);
			int minute = calender.get(Calendar.MINUTE);

			new TimePickerDialog(getActivity(), timeSetListener, hour, minute, false).show();
		}
	}

	protected void showTimePickerFragment() {
		// Any existing "timePicker" fragment is removed in the same transaction, so only one
		// picker is ever shown. The back stack entry lets Back close it.
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		Fragment previousFragment = getFragmentManager().findFragmentByTag("timePicker");
		if (previousFragment != null) {
			fragmentTransaction.remove(previousFragment);
		}

		fragmentTransaction.addToBackStack(null);

		TimePickerDialogFragment fragment = new TimePickerDialogFragment();
		fragment.show(fragmentTransaction, "timePicker");
	}

	/**
	 * Stores the picked time as the start or the end, as the flags say, and writes it into the
	 * matching field.
	 */
	public void onTimeChosen(int hour, int minute) {
		EditText timeEdit = null;
		if (fromTimeSelecting) {
			startHour = hour;
			startMinute = minute;
			timeEdit = fromTimeEdit;
			if (syncEndTime) {
				EditText toTimeEdit= (EditText) getActivity().findViewById(R.id.toTime);
				TimeRestrictionUtil.setTimeText(toTimeEdit, hour, minute);
				endHour = hour;
				endMinute = minute;
			}
		} else if (toTimeSelecting) {
			endHour = hour;
			endMinute = minute;
			timeEdit = toTimeEdit;
		}
		TimeRestrictionUtil.setTimeText(timeEdit, hour, minute);
	}

	/**
	 * Does the same as onTimeChosen, for the platform dialog used on older versions.
	 */
	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
			EditText timeEdit = null;
			if (fromTimeSelecting) {
				startHour = hourOfDay;
				startMinute = minuteOfHour;
				timeEdit = fromTimeEdit;
				if (syncEndTime) {
					EditText toTimeEdit= (EditText) getActivity().findViewById(R.id.toTime);
					TimeRestrictionUtil.setTimeText(toTimeEdit, hourOfDay, minuteOfHour);
					endHour = hourOfDay;
					endMinute = minuteOfHour;
				}
			} else if (toTimeSelecting) {
				endHour = hourOfDay;
				endMinute = minuteOfHour;
				timeEdit = toTimeEdit;
			}
			TimeRestrictionUtil.setTimeText(timeEdit, hourOfDay, minuteOfHour);
		}
	};

	private void broadcastAdd(TimeRestrictionBO timeRestrictionBO) {
		Intent i = new Intent();
		i.putExtra("oper", "add");
		// putExtra accepts the object only because TimeRestrictionBO is Serializable or
		// Parcelable.
		i.putExtra("timeRestrictionBO", timeRestrictionBO);
		System.out.println(" TIME REST START :: " + timeRestrictionBO.getStartTime());
		System.out.println(" TIME REST END :: " + timeRestrictionBO.getEndTime());
		// The receivers tell additions from deletions by the "oper" extra on this shared action.
		i.setAction("com.monitor.feature.TIME_REST_CONTROLLER");
		getActivity().getApplicationContext().sendBroadcast(i);
	}

	private void broadcastDelete(TimeRestrictionBO timeRestrictionBO) {
		Intent i = new Intent();
		i.putExtra("oper", "delete");
		i.putExtra("timeRestrictionBO", timeRestrictionBO);
		i.setAction("com.monitor.feature.TIME_REST_CONTROLLER");
		getActivity().getApplicationContext().sendBroadcast(i);
	}

	/**
	 * Static, so other screens can raise the same flag. commit writes the preference before it
	 * returns.
	 */
	public static void markSettingChanged(Context context) {
		SharedPreferences settings = context.getSharedPreferences("monitor", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("appControlSettingChanged", true);
		editor.commit();
	}
}
