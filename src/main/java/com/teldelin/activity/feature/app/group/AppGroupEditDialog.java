package com.teldelin.activity.feature.app.group;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.teldelin.activity.feature.app.AppControlSetting;
import com.teldelin.activity.feature.app.TimeRestrictionDialog;
import com.teldelin.activity.feature.app.control.ui.AppNameAdapter;
import com.teldelin.activity.feature.app.control.ui.StringListAdapter;
import com.teldelin.activity.feature.app.control.ui.TimeSlotAdapter;
import com.teldelin.bo.AppControlGroupBO;
import com.teldelin.bo.AppControlGroupListBO;
import com.teldelin.bo.TimeSlotBO;
import com.teldelin.service.MonitorState;
import com.teldelin.tabletsecurity.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog for creating or editing an app group: its name, weekday and weekend limits, member apps
 * and time slots. Changes are persisted when the dialog stops.
 */
@Deprecated
public class AppGroupEditDialog extends AppControlDialogFragment implements View.OnClickListener{

	private AppGroupEditListener listener;
	private AppControlGroupBO group;
	private String layoutType;
	private TextView title;
	private EditText nameEdit;
	
	// flag that determines whether any changes were made that need to be saved.
	private boolean changed;
		
	private Spinner weekDaySpinner;
	private Spinner weekEndSpinner;
	private StringListAdapter weekDayAdapter;
	private StringListAdapter weekEndAdapter;
	private TextView appQtyText;
	
	private Button deleteButton;
    private Button addAppsButton;
    private Button saveButton;
	private LinearLayout appsActiveArea;
	private ListView appsActiveList;
	private TextView appsActiveEmptyText;
	private AppNameAdapter appsAdapter;
	
	private LinearLayout timeScheduleArea;
    private LinearLayout timeSelectArea;
    private ListView timeSlotList;
    private TextView timesEmptyText;
    private TimeSlotAdapter timeSlotAdapter;
	
	// data needed to create group listing contents
	private List<AppControlSetting> allApps;
	private List<AppControlSetting> groupApps;
	
	// prevents saving in onStop()
	private boolean skipSave;
	
	// last values selected for daily usage limits
	private int weekDayLimitValue = -1;
	private int weekEndLimitValue = -1;
	
	// flag that is used to check if individual app limits were changed
	private boolean limitChanged;
	
	public interface AppGroupEditListener {
		void onGroupSaved();
	}

	/**
	 * Hides the device keyboard.
	 */
	private void hideKeyboard() {
		// Uses the name field's window token, so it depends on nameEdit already being bound.
		InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(nameEdit.getWindowToken(),
		                   InputMethodManager.RESULT_UNCHANGED_SHOWN);
	}
	
	/**
	 * Sets up a new, unsaved group. Its id is the current time in milliseconds, and its name is
	 * null so onStop can tell the group has not been named. Limits of -1 map to spinner position
	 * 0.
	 */
	private AppControlGroupBO createGroup() {
		AppControlGroupBO bo = new AppControlGroupBO();
		
		// new IDs are based on the current time
		bo.setId(String.valueOf(System.currentTimeMillis()));
		bo.setName(null);
		bo.setWeekEndUsageLimit(-1);
		bo.setWeekDayUsageLimit(-1);
		bo.setTimeSlots(new ArrayList<TimeSlotBO>());
		return bo;
	}

	/**
	 * Load the app control settings.
	 */
	private  void loadApps() {
		// Get all apps  
		allApps = AppControlHelper.loadAppsWithLabels(getActivity());
		// If no apps load, the adapter and the app count stay as they were.
		if (allApps == null) return;

		// Sort by label
		AppControlHelper.sortAppsByLabel(allApps);
		
		// create list of apps for this group
		groupApps = new ArrayList<>();
		for (AppControlSetting setting : allApps) { 
			// An app belongs to this group when its notes equal the group id.
			if (setting.getNotes() != null && setting.getNotes().equals(group.getId())) {
				groupApps.add(setting);
			}
		}
		
		// Create an instance of the adapter with the sorted values
		appsAdapter = null;
		appsAdapter = new AppNameAdapter(getActivity(), groupApps);
		appsActiveList.setAdapter(appsAdapter);
		
		appQtyText.setText(String.valueOf(groupApps.size()));
	}

	/**
	 * Load the time slot data.
	 */
	private  void loadTimeSlots(){
	    timeSlotList.setVisibility(View.VISIBLE);
	    
	    List<TimeSlotBO> times = null;
		if (group != null && group.getId() != null) {
		    AppControlGroupBO savedGroup = MonitorState.findAppControlGroup(getActivity(), group.getId());
			if (savedGroup != null) {
				times = savedGroup.getTimeSlots();
			}
		}
		
		if (times == null) return;
		
	    // keep the loaded time slots on the group
	    group.setTimeSlots(times);
        if (timeSlotList != null) {
            timeSlotAdapter = new TimeSlotAdapter(getActivity(), group, times);
            timeSlotList.setAdapter(timeSlotAdapter);
            timeSlotList.refreshDrawableState();
        }
        
	}


	/**
	 * Compares the spinner selections with the baselines taken in restoreLimitSelections, not with
	 * the group's current limits, because the spinner listeners have already written their
	 * selections into the group. Once either limit differs, both are written back together and the
	 * group is marked changed.
	 */
	private void saveLimits() {

		// determine if there are days that need to be saved
		boolean needsSaved = false;
		
		// limit values matching the spinner positions
		int[] timesArray = getActivity().getResources().getIntArray(R.array.appDailyLimitValues);
		
		// check the week limit spinner
		int newWeekDayValue = weekDaySpinner.getSelectedItemPosition();
		if (newWeekDayValue >= 0) {
			int newWeekDayLimit = timesArray[newWeekDayValue];
			if (newWeekDayLimit != weekDayLimitValue) {
				needsSaved = true;
			}
		}
		
		// check the weekend limit spinner
		int newWeekEndValue = weekEndSpinner.getSelectedItemPosition();
		if (newWeekEndValue >= 0) {
			int newWeekEndLimit = timesArray[newWeekEndValue];
			if (newWeekEndLimit != weekEndLimitValue) {
				needsSaved = true;
			}
		}
		
		if (needsSaved) {
			this.changed = true;
			group.setWeekDayUsageLimit(timesArray[newWeekDayValue]);
			group.setWeekEndUsageLimit(timesArray[newWeekEndValue]);
		}
	}
	
	// limit changes common method to update changed flag
	private void markLimitsChanged() {
		// Only ever sets changed, never clears it.
		if (limitChanged) {
			changed = true;
		}
	}
	
	/**
	 * Marks the group changed even when the name is unchanged or empty.
	 */
	private void saveName() {
		
		// read the group name from the edit control
		String nameText = nameEdit.getText().toString();
		if (group != null) {
			group.setName(nameText);
			changed = true;
		}
	}
	
	/**
	 * Writes the group into the stored group list, then notifies the host only after the list has
	 * been saved.
	 */
	private void saveGroup() {
		
		// read the group name from the edit control
		String nameText = nameEdit.getText().toString();
		
		// use default if none is set or the defaulted value is set...
		if (nameText == null || group.getName() != null && group.getName().equals(nameText))
		{
			// Falls back to the not_named text only when the field is empty and matches the
			// group's current name.
			if (nameText == null || nameText.length() < 1) {
				group.setName(getString(R.string.not_named));
			}
		}
		else if (nameText.length() > 0) {
			group.setName(nameText);
		}
		
		// load the group list
		AppControlGroupListBO groupList = AppControlHelper.loadAppControlGroupList(getActivity());
		
		// flag to determine if the group already exists in the list
		boolean updated = false;
		
		// default parameter
		List<AppControlGroupBO> groupParam = null;
		
		if (groupList != null) {
			// update existing group list with proper group bo
			groupParam = groupList.getAppControlGroupBOList();
			if (groupParam != null) {
				// Groups are matched by id, and every stored entry needs a non-null id. A match is
				// updated field by field in place, so the stored object stays in the list.
				for (AppControlGroupBO groupBO : groupParam) {
					if (groupBO.getId().equals(group.getId())) {
						// replace existing object with layout one
						groupBO.setWeekEndUsageLimit(group.getWeekEndUsageLimit());
						groupBO.setWeekDayUsageLimit(group.getWeekDayUsageLimit());
						groupBO.setName(group.getName());
						groupBO.setTimeSlots(group.getTimeSlots());
						updated = true;
					}
				}	
			}
		}
		else {
			// setup new group list object
			groupList = new AppControlGroupListBO();				
		}

		if (groupParam == null) {
			// setup new group list object
			groupParam = new ArrayList<>();
		}
		
		// No stored entry has this id, so the group is appended as a new entry.
		if (!updated) {
			// group is not contained...add it to the list
			groupParam.add(group);
		}
		
		// update group list to parameter
		groupList.setAppControlGroupBOList(groupParam);

		AppControlHelper.markAppControlChanged(getActivity());
		AppControlHelper.saveGroupList(getActivity(), groupList);
		
		listener.onGroupSaved();
	}
	
	/**
	 * Maps each stored limit to a spinner position: 30, 45, 60, 120, 180 and 240 select positions
	 * 1 to 6, while -1, 0 and any other value select position 0. The positions must stay in the
	 * same order as appDailyLimitValues, which the listeners and saveLimits index by position.
	 */
	private void restoreLimitSelections() {
		// select limit from group object for week day limit
    	int initialLimitValue = Integer.valueOf(Long.toString(group.getWeekDayUsageLimit()));
	    // Baseline for saveLimits; it keeps the stored value even when that value falls back to
	    // position 0.
	    weekDayLimitValue = initialLimitValue;
	    if (initialLimitValue == -1) weekDaySpinner.setSelection(0);
	    else if (initialLimitValue == 0) weekDaySpinner.setSelection(0);
    	else if (initialLimitValue == 30) weekDaySpinner.setSelection(1);
    	else if (initialLimitValue == 45) weekDaySpinner.setSelection(2);
    	else if (initialLimitValue == 60) weekDaySpinner.setSelection(3);
    	else if (initialLimitValue == 120) weekDaySpinner.setSelection(4);
        else if (initialLimitValue == 180) weekDaySpinner.setSelection(5);
        else if (initialLimitValue == 240) weekDaySpinner.setSelection(6);
        else weekDaySpinner.setSelection(0);
	    
    	// select limit from group object for weekend day limit
    	initialLimitValue = Integer.valueOf(Long.toString(group.getWeekEndUsageLimit()));
    	weekEndLimitValue = initialLimitValue;
    	if (initialLimitValue == -1) weekEndSpinner.setSelection(0);
    	else if (initialLimitValue == 0) weekEndSpinner.setSelection(0);
    	else if (initialLimitValue == 30) weekEndSpinner.setSelection(1);
    	else if (initialLimitValue == 45) weekEndSpinner.setSelection(2);
    	else if (initialLimitValue == 60) weekEndSpinner.setSelection(3);
    	else if (initialLimitValue == 120) weekEndSpinner.setSelection(4);
        else if (initialLimitValue == 180) weekEndSpinner.setSelection(5);
        else if (initialLimitValue == 240) weekEndSpinner.setSelection(6);
        else weekEndSpinner.setSelection(0);
	}
	
	private void populateForm() {

		if (group.getName() != null) {
			nameEdit.setText(group.getName());
		}
		
	    // set spinner adapter for weekDay list
	    String[] list = getActivity().getResources().getStringArray(R.array.appDailyLimit3);		
		weekDayAdapter = new StringListAdapter(getActivity(), list);
		weekEndAdapter = new StringListAdapter(getActivity(), list);
		weekDaySpinner.setAdapter(weekDayAdapter);
		weekEndSpinner.setAdapter(weekEndAdapter);
		
		// make limit selections from group object data
		restoreLimitSelections();
		
		// load apps into list
		loadApps();
		// load time slots
		loadTimeSlots();
		
	}
	
	/**
	 * Copies the typed name into the group first, so the serialized group passed to the add-apps
	 * dialog carries it.
	 */
	private void openAddAppsDialog(){
	    // save any unsaved change to the name
	    saveName();
            
        Bundle args = new Bundle();
        args.putSerializable("groupPackage", group);
        
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Removes any earlier instance with the same tag so only one copy is shown. Adding to the
        // back stack lets Back dismiss it.
        Fragment prev = fm.findFragmentByTag("FRAG_TAG_ADD_APPS_TO_GROUP");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        
        // Create and show the dialog.
        final AppGroupAddAppsDialogFragment addApps = new AppGroupAddAppsDialogFragment();
        addApps.setArguments(args);
        addApps.show(ft, "FRAG_TAG_ADD_APPS_TO_GROUP");
	}
	
	private void showDeleteNotPermitted() {
		
		// dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// set dialog message
		builder.setMessage(R.string.deleteGroupNotPermittedInChildApp);
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}
	
	private void showNotSavedDialog() {
		
		// dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// set dialog message
		builder.setTitle(R.string.groupNotSavedTitle);
		builder.setMessage(R.string.groupNotSavedMessage);
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		});
		// create alert dialog
		builder.create();
		// show it
		builder.show();
	}
	
	/**
	 * Saves the group before the schedule dialog opens, so the group exists in the stored list
	 * under appGroupId.
	 */
	private void openScheduleDialog(){

        Bundle dayPlannerParams = new Bundle();
        dayPlannerParams.putString("schdule", "no");
        dayPlannerParams.putString("timeRestrictionName", "AppController");
        dayPlannerParams.putString("groupName", "GROUP_BLOCK_CONTROLLER");
        dayPlannerParams.putString("appGroupId", group.getId());
        
        // save any unsaved change to the group
        saveGroup();
        
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("FRAG_TAG_GROUP_SCHEDULES");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        
        // Create and show the dialog.
        final TimeRestrictionDialog dayPlanner = new TimeRestrictionDialog();
        dayPlanner.setArguments(dayPlannerParams);
        dayPlanner.show(ft, "FRAG_TAG_GROUP_SCHEDULES");        
	}
	
	/******************************************************
	 * 
	 * android life-cycle methods
	 *
	 ******************************************************/
	
	@Override
	public void onAttach(Activity activity) {
		// The host activity must implement AppGroupEditListener, which receives onGroupSaved after
		// each save.
		super.onAttach(activity);
		try {
			listener = (AppGroupEditListener) activity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement AppGroupEditDialogChangeListener");
		} 
	}
	
	@Override
	public void onClick(View v) {
		
		// handle delete button
		if (v == deleteButton) {
			showDeleteNotPermitted();
		}

		if (v == addAppsButton) {
		    // show the add apps dialog
		    openAddAppsDialog();
		}
		
        // Closing the dialog leads to onStop, which does the saving.
        if (v == saveButton) {
            // save it and exit the dialog
            getActivity().onBackPressed();
        }
         
        if (v == appsActiveArea) {
        	// Show the active dialog
            openAddAppsDialog();
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MyDialogBackground);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.appcontrol_3_group_edit_frag_new, container, false);
        layoutType = (String) view.getTag();
        return view;
	}

	@Override
	public void onPause() {
	    super.onPause();
	}     
	
	@Override
	public void onResume() {
	    super.onResume();
	}	 

	/**
	 * When the fragment is not shown as a dialog, both sizing and form population are skipped.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (getDialog() == null) {
			return;
		}
		// setup the layout size
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// default to 0.95f
		float screenHeightRatio = 0.95f;
		float screenWidthRatio = 1.0f;

		// layoutType is the tag on the inflated root view, so it depends on which layout variant
		// was loaded. An unrecognised tag leaves the dialog at its default size.
		if(layoutType.equalsIgnoreCase("layout")){
			getDialog().getWindow().setLayout((int) (metrics.widthPixels * screenWidthRatio), (int)(metrics.heightPixels * screenHeightRatio));
		}
		else if (layoutType.equalsIgnoreCase("layout-land")) {
			getDialog().getWindow().setLayout((int) (metrics.widthPixels * 0.9f), (int)(metrics.heightPixels * 1.0f));
		}
		else if (layoutType.equalsIgnoreCase("layout-sw600dp-land")) {
			getDialog().getWindow().setLayout((int) (metrics.widthPixels * 0.9f), (int)(metrics.heightPixels * 0.9f));
		}
		else if(layoutType.equalsIgnoreCase("layout-sw800dp-land")){
			getDialog().getWindow().setLayout((int) (metrics.widthPixels * 0.8f), (int)(metrics.heightPixels * 0.8f));
		}
		else if(layoutType.equalsIgnoreCase("layout-sw720dp-land")){
			getDialog().getWindow().setLayout((int) (metrics.widthPixels * 0.7f), (int)(metrics.heightPixels * 0.7f));
		}
		
		// Saving is re-enabled on every start.
		skipSave = false;
		
		// populate form
		populateForm();
	}	
		
	/**
	 * Every stop persists the form unless skipSave is set. Returning from the child dialogs goes
	 * through here too, so edits are saved before those dialogs read the stored group.
	 */
	@Override
	public void onStop() {
		super.onStop();
		hideKeyboard();
		
		// only save if saving is not skipped
		if (!skipSave) {
			
			// save the limits
			saveLimits();
			markLimitsChanged();
			
			// read the group name from the edit control
			String nameText = nameEdit.getText().toString();
			
			// A non-empty name alone is enough to mark the group changed, so any named group is
			// saved on stop.
			if (nameText.length() > 0) {
				group.setName(nameText);
				changed = true;
			}
			
			if (changed) {
				saveGroup();
			}
			else {
				// An unchanged group with no name is not saved, and the user is shown the
				// not-saved message.
				if (group.getName() == null || group.getName().length() < 1) {
					showNotSavedDialog();
				}			
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		title = (TextView) view.findViewById(R.id.groupEditTitle);

	    // get the passed package from the fragment arguments bundle
	    Bundle args = getArguments();
	    
	    // check for existing group
	    if (args != null) {
	        group = (AppControlGroupBO) args.getSerializable("groupPackage");
	        title.setText(R.string.editAppGroup);
		    
	        args.getInt("step", 0);
	    }
	    else {
	        // create new group object
		    group = createGroup();
		    title.setText(R.string.createAppGroup);
	    }

	    // set the group name
	    nameEdit = (EditText) view.findViewById(R.id.groupName);
	    nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
    	    @Override
    	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    	        // Done hides the cursor and keyboard and stores the name. Returning true consumes
    	        // the action.
    	        if (actionId == EditorInfo.IME_ACTION_DONE) {
    	            v.setCursorVisible(false);
    	            if (v.hasFocus()) {
    	                v.clearFocus();
    	            }
    	            hideKeyboard();
    	            saveName();
    	            return true;
    	        }
    	        return false;
    	    }
    	});

	    nameEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v instanceof EditText) {
                    ((EditText) v).setCursorVisible(true);
                }
                // Returning false lets the touch continue to normal EditText handling after the
                // cursor is made visible.
                return false;
            }
        });
	    
        // set the usage limit spinners
	    // week day spinner
	    weekDaySpinner = (Spinner) view.findViewById(R.id.weekDaySpinnerHrs);
	    weekDaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
			
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int row, long arg3) {
				//Set the usage limit for week day
				int[] timesArray = getActivity().getResources().getIntArray(R.array.appDailyLimitValues);
				// Selections made by restoreLimitSelections also reach this listener, so a stored
				// limit with no matching entry is replaced by the row-0 value here.
				if(group != null){
					group.setWeekDayUsageLimit(timesArray[row]);
				}
			}
		});
	    
	    // week end spinner
	    weekEndSpinner = (Spinner) view.findViewById(R.id.weekEndSpinnerHrs);
	    weekEndSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
			
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int row, long arg3) {
				//Set the usage limit for weekend
				int[] timesArray = getActivity().getResources().getIntArray(R.array.appDailyLimitValues);
				if(group != null){
					group.setWeekEndUsageLimit(timesArray[row]);
				}
			}
		});
	    
	    // button to save and exit the dialog
        saveButton = (Button) view.findViewById(R.id.buttonGroupSave);
        saveButton.setOnClickListener(this);
	    
	    // buttons
	    deleteButton = (Button) view.findViewById(R.id.buttonGroupDelete);
	    deleteButton.setOnClickListener(this);
	    addAppsButton = (Button) view.findViewById(R.id.buttonGroupAddApps);
	    addAppsButton.setOnClickListener(this);
        
        // app quantity text view
        appQtyText = (TextView) view.findViewById(R.id.app_qty);
        
	    // apps in group list
        appsActiveArea = (LinearLayout) view.findViewById(R.id.appsActiveListArea);
        appsActiveArea.setOnClickListener(this);
        appsActiveList = (ListView) view.findViewById(R.id.appsActiveList);
        appsActiveEmptyText = (TextView)view.findViewById(R.id.appsActiveListEmptyText);
        appsActiveList.setEmptyView(appsActiveEmptyText);
        appsActiveList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // Open the add apps dialog
                openAddAppsDialog();
            }
        });

        // right column
        timeScheduleArea = (LinearLayout) view.findViewById(R.id.timeScheduleArea);
        timeScheduleArea.setVisibility(View.VISIBLE);
        timeSelectArea = (LinearLayout)view.findViewById(R.id.timeSelectArea);
        timeSelectArea.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                // Open the schedule dialog
                openScheduleDialog();
            }
        });
        
        timesEmptyText =(TextView)view.findViewById(R.id.timesEmptyText);
        timesEmptyText.setText(R.string.no_time_schedules_exist_tap_here);
        timesEmptyText.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                // Open the schedule dialog
                openScheduleDialog();
            }
        });
        timeSlotList = (ListView) view.findViewById(R.id.appControlTimeSlot);
        timeSlotList.setEmptyView(timesEmptyText);
        timeSlotList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // Open the schedule dialog
                openScheduleDialog();
            }
        });
	}

	/**
	 * Forces the next stop to save, even when nothing on the form was edited.
	 */
	public void refresh(){
		changed = true;
        // populate form
		populateForm();
	}
}
