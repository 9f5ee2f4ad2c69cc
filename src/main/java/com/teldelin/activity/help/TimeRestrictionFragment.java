/*
 * Lets the user define weekly time-lock restrictions: a start and end time from a time picker plus
 * days chosen with toggle buttons, stored as a JSON object whose "list" array sits under the
 * "timerest" key in the "setting" preferences. Picked times arrive through the legacy
 * TimePickerDialog listener or the public setTime, and both are routed by the static
 * pickingFromTime/pickingToTime flags that the two time fields' touch listeners set. Adding or
 * deleting an entry rewrites that JSON, rebuilds the visible rows and sets
 * timeLimitsSettingChanged in the "monitor" preferences. onStop reads that flag and either applies
 * locks locally or uploads, depending on two string resources.
 */
package com.teldelin.activity.help;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.teldelin.activity.TimePickerDialogFragment;
import com.teldelin.command.SetTimeLockCommand;
import com.teldelin.bo.HelpLockRestBO;
import com.teldelin.tabletsecurity.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeRestrictionFragment extends Fragment {
	/**
	 * Group toggles: everyDay and weekDay check or uncheck the seven single-day toggles through
	 * their listeners, and the add button reads all nine to decide which day patterns to store.
	 */
	private ToggleButton everyDay;
	private ToggleButton weekDay;
	private ToggleButton monday;
	private ToggleButton tuesday;
	private ToggleButton wednesday;
	private ToggleButton thursday;
	private ToggleButton friday;
	private ToggleButton saturday;
	private ToggleButton sunday;

	/**
	 * Only the minute fields carry the "not chosen yet" marker; the hour fields start at 0 and are
	 * never checked on their own, so a time counts as set once its minute is below the 99
	 * sentinel.
	 */
	private int startHour;
	private int startMin = 99; //will be set to proper time value when start time is selected
	private int endHour;
	private int endMin = 99; //will be set to proper time value when end time is selected
	
    private EditText fromTimeField;
    private EditText toTimeField;
    private Button addRestButton;
    
    private Button helpButton;
    /**
     * Static so that the touch listeners and both time callbacks share one record of which field
     * is being edited; exactly one is true after a touch, and both are reset to false whenever the
     * view is rebuilt in setupListeners.
     */
    public static boolean pickingFromTime=false;
    public static boolean pickingToTime=false;
    
    
    /**
     * Opens the feature help screen for the entry at index 10 of the featurehelpItem string array,
     * passed as the "featureName" extra; NEW_TASK is set on the intent before it is started.
     */
    private void help(View v){
    	Bundle bundle = new Bundle();
    	String[] featurehelp = this.getResources().getStringArray(R.array.featurehelpItem);
    	String featureName = featurehelp[10];
    	bundle.putString("featureName", featureName);
    	Intent intent = new Intent().setClass(this.getActivity(), com.teldelin.activity.feature.HelpFeatureActivity.class);
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	intent.putExtras(bundle);
    	startActivity(intent);

    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Needed so onCreateOptionsMenu below is called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clearing first drops items that the host activity or other fragments have already
        // inflated, so only the time-limits toolbar menu is shown.
        menu.clear();  //clear existing menu items
        inflater.inflate(R.menu.time_limits_toolbar_menu, menu); 
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	// Caches every toggle, field and button as a field before setupListeners runs, because the
    	// listeners and the add handler read these fields rather than looking the views up again.
    	View v = inflater.inflate(R.layout.timerestriction_buttons, container, false);
    	TextView title = (TextView) v.findViewById(R.id.title);
    	title.setText(R.string.timeLimits);
    	everyDay = (ToggleButton) v.findViewById(R.id.everyDay);
    	weekDay = (ToggleButton) v.findViewById(R.id.weekDay);
    	monday = (ToggleButton) v.findViewById(R.id.monday);
    	tuesday = (ToggleButton) v.findViewById(R.id.tuesday);
    	wednesday = (ToggleButton) v.findViewById(R.id.wednesday);
    	thursday = (ToggleButton) v.findViewById(R.id.thursday);
    	friday = (ToggleButton) v.findViewById(R.id.friday);
    	saturday = (ToggleButton) v.findViewById(R.id.saturday);
    	sunday = (ToggleButton) v.findViewById(R.id.sunday);
    	fromTimeField = (EditText) v.findViewById(R.id.fromTime);
    	toTimeField = (EditText) v.findViewById(R.id.toTime);
    	addRestButton = (Button) v.findViewById(R.id.addTimeRest);
    	helpButton = (Button) v.findViewById(R.id.help);
    	setupListeners();
        return v;
    }
    
    @Override
    public void onStop(){
		// Time limits are uploaded only when either resource switch is "1"; they lock the device either way.
		if(!(getResources().getString(R.string.uploadDeviceAttributesToServer).equalsIgnoreCase("1") || getResources().getString(R.string.uploadSettingChangesToServer).equalsIgnoreCase("1"))){
			// Local path: when neither upload switch is "1" and an add or delete has set the flag,
			// the locks are applied through SetTimeLockCommand; this branch does not clear the
			// flag.
			if (getActivity().getSharedPreferences("monitor", Context.MODE_PRIVATE).getBoolean("timeLimitsSettingChanged", false))
				new SetTimeLockCommand().setTimeLocks(getActivity());
		} else {
			SharedPreferences sp = getActivity().getSharedPreferences("monitor", Context.MODE_PRIVATE);
			SharedPreferences.Editor Ed = sp.edit();
			String phoneId = sp.getString("phoneId", "");

			boolean timeLimitsSettingChanged = sp.getBoolean("timeLimitsSettingChanged", false);
			// The flag is cleared once the upload has started. An upload that fails sets it
			// again, so the upload is tried again on the next stop.
			if(timeLimitsSettingChanged){
				try {
					SetTimeLockCommand cmd = new SetTimeLockCommand();
					cmd.uploadTimeLimits2(getActivity());
					// The flag is cleared only after uploadTimeLimits2 returns normally; if it
					// throws, the empty catch skips these two lines and the flag stays true.
					Ed.putBoolean("timeLimitsSettingChanged", false);
					Ed.commit();
				} catch(Exception e) {
				}
			}
		}
		super.onStop();
    }
    
	
	@Override
	public void onViewCreated(View v, Bundle b){
    	super.onViewCreated(v, b);
		// Rows are rebuilt from stored JSON once the view exists, so entries saved in an earlier
		// session appear again.
		refreshRestrictionRows();
	}
	
	
	/**
	 * Each single-day toggle gets its own DayToggleListener instance; the listener holds no state,
	 * so separate instances behave the same.
	 */
	private void bindToggleListeners() {
    	everyDay.setOnClickListener(new EveryDayToggleListener());
    	weekDay.setOnClickListener(new WeekdayToggleListener());
    	
    	monday.setOnClickListener(new DayToggleListener());
    	tuesday.setOnClickListener(new DayToggleListener());
    	wednesday.setOnClickListener(new DayToggleListener());
    	thursday.setOnClickListener(new DayToggleListener());
    	friday.setOnClickListener(new DayToggleListener());
    	saturday.setOnClickListener(new DayToggleListener());
    	sunday.setOnClickListener(new DayToggleListener());		
	}

    /**
     * Resets both time fields and puts the minute sentinels back to 99, so the next add is refused
     * until both times are picked again.
     */
    private void clearTimeFields(){
        EditText fromTimeField = (EditText) getActivity().findViewById(R.id.fromTime);
        EditText toTimeField = (EditText) getActivity().findViewById(R.id.toTime);
        fromTimeField.setText(null);
        toTimeField.setText(null);
        startMin=99;
        endMin=99;
    }

	private void setupListeners() {
		// Both flags are cleared here so a pick left over from an earlier view cannot be applied
		// to the wrong field.
		pickingFromTime=false;
		pickingToTime=false;
		bindToggleListeners();
    	helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				help(v);	
			}
    	});
    	
    	fromTimeField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acting only on ACTION_UP opens one picker per tap; returning false lets the
                // EditText handle the touch itself as well.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    TimeRestrictionFragment.pickingFromTime = true;
                	TimeRestrictionFragment.pickingToTime = false;
                    showTimePicker();
                }
                return false;
            }
        });
    	
    	toTimeField.setOnTouchListener(new View.OnTouchListener() {
    		@Override
            public boolean onTouch(View v, MotionEvent event) {
    			if (event.getAction() == MotionEvent.ACTION_UP) {
    				TimeRestrictionFragment.pickingFromTime = false;
    	        	TimeRestrictionFragment.pickingToTime = true;
    				showTimePicker();
    			}
    			return false;
    		}
    	});
    	
    	addRestButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v){
    			SharedPreferences sp = getActivity().getSharedPreferences("setting", Context.MODE_PRIVATE); 
    				    				
    			JSONObject root;
    			JSONArray packages;
    			// A missing key or text that fails to parse both give a fresh empty root, so the
    			// add never fails on bad stored data.
    			String timerestString = sp.getString("timerest", "");
    			if(!timerestString.equalsIgnoreCase("")){
    				try {
    					root = new JSONObject(timerestString);
    				} catch (JSONException e) {
    					root = new JSONObject();
    				}
    			} else {
    				root = new JSONObject();
    			}
    			
    			packages = new JSONArray();
    			
    			if (root.has("list")) {
    			    try {
						// With org.json, getJSONArray returns the array held inside root, so later
						// puts into packages also show up in root.toString().
						packages=root.getJSONArray("list");
					} catch (JSONException e) {
						e.printStackTrace();
					}
    			} else {
    			    try {
						// Storing the new empty array under "list" ties packages to root here too,
						// so the save below contains the added entry.
						root.put("list", packages);
					} catch (JSONException e) {
						e.printStackTrace();
					}
    			}
    			
    			HelpLockRestBO lockRestBO = new HelpLockRestBO();
    			lockRestBO.setStartHour(startHour);
    			lockRestBO.setStartMin(startMin);
    			lockRestBO.setEndHour(endHour);
    			lockRestBO.setEndMin(endMin);

    			
    			// Day patterns as describeDays maps them: 1 is every day, 2 is weekdays, and 5 to
    			// 11 are Monday to Sunday. Every day replaces all single days; weekdays stores 2
    			// and then adds only Saturday (10) or Sunday (11), because the weekday toggle
    			// already stands for the other days.
    			if(everyDay.isChecked()){
    				lockRestBO.addLockingDay(Integer.valueOf(1), Integer.valueOf(1));
    			} else if(weekDay.isChecked()){
    				// For example, with the weekday toggle on under the channel whose weekdays
    				// include Sunday, Sunday is checked too, so the entry is stored as patterns 2
    				// and 11.
    				lockRestBO.addLockingDay(Integer.valueOf(1), Integer.valueOf(2));
    				if (saturday.isChecked()){
    					lockRestBO.addLockingDay(Integer.valueOf(1), Integer.valueOf(10));
    				}
    				if (sunday.isChecked()){
    					lockRestBO.addLockingDay(Integer.valueOf(1), Integer.valueOf(11));
    				}
    			} else {
    				if (monday.isChecked()){
    					lockRestBO.addLockingDay(Integer.valueOf(1), Integer.valueOf(5));
    				}    				
    				if (tuesday.isChecked()){
    					lockRestBO.addLockingDay(Integer.valueOf(1), Integer.valueOf(6));
    				}
    				if (wednesday.isChecked()){
    					lockRestBO.addLockingDay(Integer.valueOf(1), Integer.valueOf(7));
    				}      					
    				if (thursday.isChecked()){
    					lockRestBO.addLockingDay(Integer.valueOf(1), Integer.valueOf(8));
    				}
    				if (friday.isChecked()){
    					lockRestBO.addLockingDay(Integer.valueOf(1), Integer.valueOf(9));
    				}
    				if (saturday.isChecked()){
    					lockRestBO.addLockingDay(Integer.valueOf(1), Integer.valueOf(10));
    				}
    				if (sunday.isChecked()){
    					lockRestBO.addLockingDay(Integer.valueOf(1), Integer.valueOf(11));
    				}
    			}

    			// Validation order: days first, then start time, then end time, so only one toast
    			// is shown per tap. An unpicked minute is still 99, which is above 60; picker
    			// minutes are 0 to 59 and always pass.
    			if(lockRestBO.getLockingDaysBo().size() == 0){
    				Toast.makeText(getActivity(), R.string.pleaseSetDays, Toast.LENGTH_LONG).show(); 
    			}else if(startMin > 60){
    				Toast.makeText(getActivity(), R.string.pleaseSetStartTime, Toast.LENGTH_SHORT).show(); 
    			}else if(endMin > 60){
    				Toast.makeText(getActivity(), R.string.pleaseSetEndTime, Toast.LENGTH_SHORT).show();     				
    			} else {
        			if(lockRestBO.getLockingDaysBo().size() > 0){
        				try {
        					packages.put(new JSONObject(lockRestBO.getJsonString()));
        				} catch (JSONException e) {
        					e.printStackTrace();
        				}
        				
            			SharedPreferences.Editor e = sp.edit();
            			// The whole root object is written back, so every earlier entry is kept
            			// and the new one is added at the end of "list".
            			e.putString("timerest", root.toString());
            			e.commit();
            			// Sets the flag that onStop reads to apply or upload the locks.
            			TimeRestrictionFragment.markSettingsChanged(getActivity());
            			
            			// Unchecking the toggles directly does not fire their click listeners, so
            			// everyDay and weekDay are reset explicitly as well.
            			monday.setChecked(false);
            			tuesday.setChecked(false);
            			wednesday.setChecked(false);
            			thursday.setChecked(false);
            			friday.setChecked(false);
            			saturday.setChecked(false);
            			sunday.setChecked(false);
            			everyDay.setChecked(false);
            			weekDay.setChecked(false);

            			refreshRestrictionRows();
    					SharedPreferences dataUsageSp = getActivity().getSharedPreferences("report.usage", Context.MODE_PRIVATE);
    					SharedPreferences.Editor dataUsageEd = dataUsageSp.edit();
    					// Counts successfully added scheduled locks in the "report.usage"
    					// preferences; a missing value starts from 0, so the first add stores 1.
    					Long scheduled_lock = dataUsageSp.getLong("report.usage.scheduled_lock_local", 0);
    					dataUsageEd.putLong("report.usage.scheduled_lock_local", scheduled_lock + 1);
    					dataUsageEd.commit();
            			clearTimeFields();
        			}
    			}
    		}
    	});
	}
    
    /**
     * Rebuilds every row from the stored JSON instead of patching the table, so row and button ids
     * always match current list positions; each row shows the time range, the day names and a
     * delete button.
     */
    private void refreshRestrictionRows(){
    	// Looked up through the activity's view tree, so a missing table is only guarded for the
    	// clear step.
    	TableLayout tableLayout2 = (TableLayout) getActivity().findViewById(R.id.tableLayout2);
    	if (tableLayout2 != null) {
    		tableLayout2.removeAllViews();
    	}
    	SharedPreferences sp = getActivity().getSharedPreferences("setting", Context.MODE_PRIVATE); 
		
    	JSONObject root;
		JSONObject packages;
    	String timerestString = sp.getString("timerest", "");
		
    	if(!timerestString.equalsIgnoreCase("")){
    		try {
				root = new JSONObject(timerestString);
				if (root.has("list")) {
				    try {
				    	JSONArray temp = root.getJSONArray("list");
				    	int count = 0;
						for(int i=0;i<temp.length();i++){
							packages = (JSONObject) temp.get(i);
							HelpLockRestBO lockRestBO = new HelpLockRestBO(packages);

				    		TableRow tbrow = new TableRow(getActivity());
				    		// Ids are offset by 100, 200, 300 and 400 per row kind, with count
				    		// equal to the list index; for example the third entry gets row id 102
				    		// and delete id 402.
				    		tbrow.setId(100+count);
				    		tbrow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				    		
				    		View v = getActivity().getLayoutInflater().inflate(R.layout.lockingtime_row, null);  
				    		
				            TextView text1 = (TextView) v.findViewById(R.id.text1);
				            int key = 200+count;
				            text1.setId(key);
				            
				    	    showRestrictionRange(text1, lockRestBO);
				    	    
				    	    //set second row text
				            TextView text2 = (TextView) v.findViewById(R.id.text2);
				            key = 300+count;
				            text2.setId(key);
				            text2.setText(describeDays(lockRestBO.getLockingDaysBo()));
				            
				            ImageButton deleteBtn = (ImageButton) v.findViewById(R.id.delete);
				            key = 400+count; 
				            deleteBtn.setId(key);
				            deleteBtn.setOnClickListener(new View.OnClickListener() {
				    			@Override
				    			public void onClick(View v) {
				    				// Reverses the 400 offset: delete id 402 gives index 2, which
				    				// is the position of the entry in "list" when the rows were
				    				// last built.
				    				int index = v.getId() - 400;
				    				SharedPreferences sp = getActivity().getSharedPreferences("setting", Context.MODE_PRIVATE); 
				    				    				
				    				JSONObject root;
				    				JSONArray packages;
				    				JSONArray packages2;
				    				
				    				String timerestString = sp.getString("timerest", "");
				    				try {
				    					root  = new JSONObject(timerestString);
				    					packages = root.getJSONArray("list");
				        				packages2 = new JSONArray();
				        				// org.json arrays are rebuilt here by copying every
				        				// element except the one at index, and the copy then
				        				// replaces "list" in root.
				        				for(int i=0; i<packages.length();i++){
				        					if(index != i){
				        						packages2.put(packages.get(i));
				        					}
				        				}
				        				root.put("list", packages2);
				        				SharedPreferences.Editor e = sp.edit();
				        				timerestString = root.toString();
				        				e.putString("timerest", timerestString);
				        				e.commit();
				        				// Rebuilding after the save renumbers the remaining rows,
				        				// so the ids of later delete buttons again match their new
				        				// positions.
				        				refreshRestrictionRows();
				        				markSettingsChanged(getActivity());
				        			} catch (JSONException e1) {
				        				e1.printStackTrace();
				        			}
				    			}
							});
				    		
				    		tbrow.addView(v);
				    		tableLayout2.addView(tbrow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				    		tableLayout2.setColumnStretchable(0, true);	
				    		count++;
						}
				    	final ScrollView s = (ScrollView) getActivity().findViewById(R.id.scrollView);
				    	// Posting the scroll lets it run after the new rows are laid out, so the
				    	// view ends at the last entry.
				    	s.post(new Runnable() {
				    	    public void run() {
				    	        s.fullScroll(ScrollView.FOCUS_DOWN);
				    	    } 
				    	}); 
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
				
				
			} catch (JSONException e1) {
				e1.printStackTrace();
			}				
    	}
    }
	
	private void showTimePicker(){
		// On SDK levels above 20 the picker is shown as a DialogFragment; older levels get a plain
		// TimePickerDialog whose results come through timeSetListener.
		if( android.os.Build.VERSION.SDK_INT > 20 ) {
			showTimePickerFragment();
		} else {
			final Calendar c = Calendar.getInstance();
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);

			// Opens at the current time in 12-hour mode, since the last argument is is24HourView.
			TimePickerDialog dialog = new TimePickerDialog(getActivity(), 
					timeSetListener, hour, minute, false);
			
			dialog.show();
		}
	}
	
	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

	    @Override
	    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	    	// Writes into the start or end fields according to the flags; if neither flag is set
	    	// the pick is ignored.
	    	if (pickingFromTime){
	    		startHour = hourOfDay;
	    		startMin = minute;
	    		setTimeText(fromTimeField, hourOfDay, minute);
	    		EditText fromTimeField = (EditText) getActivity().findViewById(R.id.fromTime);
	    	} else if (pickingToTime){
	    		endHour = hourOfDay;
	    		endMin = minute;
	    		setTimeText(toTimeField, hourOfDay, minute);
	    		EditText text1 = (EditText) getActivity().findViewById(R.id.toTime);
	    	}
	    }
	};

	 protected void showTimePickerFragment() {
	        FragmentTransaction ft = getFragmentManager().beginTransaction();
	        // Any earlier "timePicker" fragment is removed in the same transaction so only one
	        // picker is shown at a time, and the back stack entry lets Back close it.
	        Fragment prev = getFragmentManager().findFragmentByTag("timePicker");
	        if (prev != null) {
	            ft.remove(prev);
	        }
	        ft.addToBackStack(null);

	        DialogFragment newFragment = new TimePickerDialogFragment();
	        newFragment.show(ft, "timePicker");
	}
	 
	
	/**
	 * Converts a 24-hour time to a zero-padded 12-hour string. For example 13:05 becomes "01:05
	 * PM", 12:00 stays "12:00 PM", and 0:30 gives "00:30 AM" because hour 0 is not raised to 12.
	 */
	private String formatTimeRange(int hourOfDay, int minute){
		String ampm;
		
		if (hourOfDay>12){
			hourOfDay=hourOfDay-12;
			ampm = "PM";
		} else if (hourOfDay==12){
			ampm = "PM";
		} else {
			ampm = "AM";
		}
		
		String s = padTwoDigits(hourOfDay) + ":" + padTwoDigits(minute) + " " + ampm;
		return s;
	}

	/**
	 * Public entry for a picked time that does the same as timeSetListener, using the same static
	 * flags to pick the target field.
	 */
	public void setTime(int hourOfDay, int minute){
    	if (pickingFromTime){
    		startHour = hourOfDay;
    		startMin = minute;
    		setTimeText(fromTimeField, hourOfDay, minute);
    		EditText fromTimeField = (EditText) getActivity().findViewById(R.id.fromTime);
    	} else if (pickingToTime){
    		endHour = hourOfDay;
    		endMin = minute;
    		setTimeText(toTimeField, hourOfDay, minute);
    		EditText text1 = (EditText) getActivity().findViewById(R.id.toTime);
    	}
 
	}
	
	/**
	 * Unlike formatTimeRange, the "hh" pattern shows midnight as 12, so 0:30 displays as "12:30"
	 * with the locale's AM marker. The date part of the Calendar is today's and has no effect on
	 * the text.
	 */
	private void setTimeText(EditText timeView, int h, int m){
		SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, h);
	    c.set(Calendar.MINUTE, m);
	    timeView.setText(sdf.format(c.getTime()));
	}
	
	private void setRangeText(TextView rangeView, int from_hour, int from_min, int to_hour, int to_min){
		String range = formatTimeRange(from_hour, from_min) + " - " + formatTimeRange(to_hour, to_min);
		rangeView.setText(range);
	}

	
	/**
	 * Pads only single digits, for example 7 becomes "07" and 12 stays "12".
	 */
	private String padTwoDigits(int n){
		if (n<10){
			return "0" + n;
		} else {
			return String.valueOf(n);
		}
	}
	
   /**
    * Each time in a stored row's range is formatted separately with formatTimeRange and the two
    * are joined with " - ".
    */
   private void showRestrictionRange(TextView rangeView, HelpLockRestBO lockRestBO){
	    setRangeText(rangeView, lockRestBO.getStartHour(), lockRestBO.getStartMin(), lockRestBO.getEndHour(), lockRestBO.getEndMin());
  	}

	// builds the comma separated list of day names for a restriction
	private String describeDays(List<HelpLockRestBO.HelpLockingDayBO> lockingDays){
		StringBuilder sb = new StringBuilder();
		boolean needsComma = false;
		for (HelpLockRestBO.HelpLockingDayBO dayBO : lockingDays) {
			// Names come out in list order. Pattern 1 appends its text without setting needsComma,
			// while every other pattern separates itself from a previous name with ", "; for
			// example patterns 2 and 10 give the weekdays text then ", " and the Saturday text.
			int pattern = dayBO.getPattern().intValue();
			if (pattern == 1) {
				sb.append(getResources().getString(R.string.everyday));
				continue;
			}
			if (pattern == 2) {
				sb.append(getResources().getString(R.string.weekdays));
				needsComma = true;
				continue;
			}
			if (pattern == 5) {
				sb.append(getResources().getString(R.string.monday));
				needsComma = true;
			}
			if (pattern == 6) {
				if (needsComma) {
					sb.append(", ");
				} else {
					needsComma = true;
				}
				sb.append(getResources().getString(R.string.tuesday));
			}
			if (pattern == 7) {
				if (needsComma) {
					sb.append(", ");
				} else {
					needsComma = true;
				}
				sb.append(getResources().getString(R.string.wednesday));
			}
			if (pattern == 8) {
				if (needsComma) {
					sb.append(", ");
				} else {
					needsComma = true;
				}
				sb.append(getResources().getString(R.string.thursday));
			}
			if (pattern == 9) {
				if (needsComma) {
					sb.append(", ");
				} else {
					needsComma = true;
				}
				sb.append(getResources().getString(R.string.friday));
			}
			if (pattern == 11) {
				if (needsComma) {
					sb.append(", ");
				} else {
					needsComma = true;
				}
				sb.append(getResources().getString(R.string.sunday));
			}
			if (pattern == 10) {
				if (needsComma) {
					sb.append(", ");
				}
				sb.append(getResources().getString(R.string.saturday));
				needsComma = true;
			}
		}
		return sb.toString();
	}
	
	/**
	 * Checking every day checks all seven single days and clears weekday; unchecking it clears all
	 * seven and weekday too.
	 */
	private class EveryDayToggleListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ToggleButton toggle = (ToggleButton) v;
			if (toggle.isChecked()) {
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

	}
	
	private class WeekdayToggleListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ToggleButton toggle = (ToggleButton) v;
			// Which days make up "weekdays" depends on the channelName resource: one channel uses
			// Monday to Thursday plus Sunday, all others use Monday to Friday, and either way the
			// other days are unchecked.
			if (toggle.isChecked()) {
				monday.setChecked(true);
        		tuesday.setChecked(true);
        		wednesday.setChecked(true);
        		if (getResources().getString(R.string.channelName).equalsIgnoreCase("Mobily")) {  //this channel's weekdays use Sunday instead of Friday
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
				monday.setChecked(false);
        		tuesday.setChecked(false);
        		wednesday.setChecked(false);
        		if (getResources().getString(R.string.channelName).equalsIgnoreCase("Mobily")) {  //this channel's weekdays use Sunday instead of Friday
        			thursday.setChecked(false);
            		sunday.setChecked(false);
        		} else {
            		thursday.setChecked(false);
            		friday.setChecked(false);
        		}
        		everyDay.setChecked(false);
			}
		}

	}
	private class DayToggleListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ToggleButton toggle = (ToggleButton) v;
			// Unchecking any single day means the group no longer holds, so both group toggles are
			// cleared; checking a day never turns a group toggle back on.
			if (!toggle.isChecked()) {
        		everyDay.setChecked(false);
        		weekDay.setChecked(false);
			}
		}

	}
	
	/**
	 * Static so that code with only a Context can request that onStop apply or upload the time
	 * limits; commit writes the flag at once.
	 */
	public static void markSettingsChanged(Context context) {
		SharedPreferences sp = context.getSharedPreferences("monitor", Context.MODE_PRIVATE);
		SharedPreferences.Editor sped = sp.edit();
		sped.putBoolean("timeLimitsSettingChanged", true);
		sped.commit();
	}
}
