/*
 * Base for time-restriction setting screens. It keeps a from time, a to time and a set of day
 * toggles for subclasses to fill in. bindToggles wires the everyDay and weekDay group toggles and
 * the seven day toggles so that a group sets or clears its days and clearing a single day clears
 * both groups; it must run after the layout holding those ids is set. showTimePicker opens a
 * picker, and the static pickingFrom and pickingTo flags decide which field receives the picked
 * time.
 */
package com.teldelin.activity.feature;

import android.app.TimePickerDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.teldelin.activity.FontActivity;
import com.teldelin.tabletsecurity.R;

import java.util.Calendar;

public class BaseTimeRestrictionSettingActivity extends FontActivity {
	/**
	 * Static, so every instance of this class and its subclasses shares the flag; onTimeSet checks
	 * it before pickingTo, so it wins when both are true.
	 */
	public static boolean pickingFrom;
	
	public static boolean pickingTo;
	
	protected int fromHour;
	
	/**
	 * Starts at 99, outside the 0 to 59 range a picker returns, until onTimeSet stores a picked
	 * minute.
	 */
	protected int fromMinute = 99;
	
	protected int toHour;
	
	protected int toMinute = 99;
	
	/**
	 * When true, picking a from time also writes the same time into the to field and into toHour
	 * and toMinute.
	 */
	protected boolean syncToTime = false;
	
	protected String label;
	
	protected ToggleButton everyDay, weekDay;
	
	protected ToggleButton monday, tuesday, wednesday, thursday, friday,
	saturday, sunday;
	
	/**
	 * Turning this on checks all seven days, and turning it off clears all seven; either way
	 * weekDay is cleared.
	 */
	private class EveryDayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			boolean isOn = ((ToggleButton)v).isChecked();
			if(isOn) {
				monday.setChecked(true);		
				tuesday.setChecked(true);
				wednesday.setChecked(true);
				thursday.setChecked(true);
				friday.setChecked(true);
				saturday.setChecked(true);
				sunday.setChecked(true);
				weekDay.setChecked(false);
			} else {
				monday.setChecked(false);		
				tuesday.setChecked(false);
				wednesday.setChecked(false);
				thursday.setChecked(false);
				friday.setChecked(false);
				saturday.setChecked(false);
				sunday.setChecked(false);
				weekDay.setChecked(false);
			}
		}	
	};
	
	private class WeekDayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			boolean isOn = ((ToggleButton)v).isChecked();
			// When the channelName resource matches the partner value, the working week is Sunday
			// to Thursday, otherwise Monday to Friday; the other two days are cleared.
			if(isOn) {
				monday.setChecked(true);		
				tuesday.setChecked(true);
				wednesday.setChecked(true);

				if (getResources().getString(R.string.channelName).equalsIgnoreCase(
						"Mobily")) {
					thursday.setChecked(true);
					friday.setChecked(false);
					saturday.setChecked(false);
					sunday.setChecked(true);
				} else {
					thursday.setChecked(true);
					friday.setChecked(true);
					saturday.setChecked(false);
					sunday.setChecked(false);
				}

				everyDay.setChecked(false);
			} else {
				// Turning this off clears only that week's working days; the other two keep their
				// state, so with the default week a checked Saturday stays checked.
				monday.setChecked(false);		
				tuesday.setChecked(false);
				wednesday.setChecked(false);

				if (getResources().getString(R.string.channelName).equalsIgnoreCase(
						"Mobily")) {
					thursday.setChecked(false);
					sunday.setChecked(false);
				} else {
					thursday.setChecked(false);
					friday.setChecked(false);
				}

				everyDay.setChecked(false);
			}
		}	
	};
	
	private class DayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			boolean isOn = ((ToggleButton)v).isChecked();
			// Checking a day never turns a group toggle on; only unchecking one clears both.
			if(!isOn) {
				everyDay.setChecked(false);
				weekDay.setChecked(false);
			}
		}	
	};
	
	protected void bindToggles() {
		everyDay = (ToggleButton) findViewById(R.id.everyDay);
		weekDay = (ToggleButton) findViewById(R.id.weekDay);
		monday = (ToggleButton) findViewById(R.id.monday);
		tuesday = (ToggleButton) findViewById(R.id.tuesday);
		wednesday = (ToggleButton) findViewById(R.id.wednesday);
		thursday = (ToggleButton) findViewById(R.id.thursday);
		friday = (ToggleButton) findViewById(R.id.friday);
		saturday = (ToggleButton) findViewById(R.id.saturday);
		sunday = (ToggleButton) findViewById(R.id.sunday);
		
		
		everyDay.setOnClickListener(new EveryDayClickListener());
		weekDay.setOnClickListener(new WeekDayClickListener());
		monday.setOnClickListener(new DayClickListener());
		tuesday.setOnClickListener(new DayClickListener());
		wednesday.setOnClickListener(new DayClickListener());
		thursday.setOnClickListener(new DayClickListener());
		friday.setOnClickListener(new DayClickListener());
		saturday.setOnClickListener(new DayClickListener());
		sunday.setOnClickListener(new DayClickListener());
	}
	
	protected void showTimePicker() {
		// Choose default value
		Calendar calendar = Calendar.getInstance();   
		// The picker opens at the current time in 12-hour mode, since is24HourView is false.
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
	    int minute = calendar.get(Calendar.MINUTE);
	    
	    TimePickerDialog dialog = new TimePickerDialog(this, timeSetListener, 
	    		hour, minute, false);
		dialog.show();
	}
	
	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			EditText e = null;
			// The picker passes hours 0 to 23 and minutes 0 to 59, which go to the members and
			// text field named by the active flag.
			if (pickingFrom) {
				fromHour = hourOfDay;
				fromMinute = minute;
				e = (EditText)findViewById(R.id.fromTime);
				if (syncToTime) {
					EditText t = (EditText)findViewById(R.id.toTime);
					TimeRestrictionUtil.setTimeText(t, hourOfDay, minute);
					toHour = hourOfDay;
					toMinute = minute;
				}
			} else if (pickingTo) {
				toHour = hourOfDay;
				toMinute = minute;
				e = (EditText)findViewById(R.id.toTime);
			} 
			TimeRestrictionUtil.setTimeText(e, hourOfDay, minute);
		}	
	};
}
