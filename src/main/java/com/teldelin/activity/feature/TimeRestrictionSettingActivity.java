/*
 * Lets the user list, add and delete time restriction schedules for one group, chosen by Intent
 * extras read in onCreate. Storage depends on groupName: GROUP_BLOCK_CONTROLLER uses the app time
 * slots kept through MonitorState under appGroupId, while every other group uses TimeRestrictionBO
 * rows in MonitorDatabaseAdapter. onCreate sets the titles, calls populateTable2 and, when
 * schduleLocate is "yes", adds a frequency spinner. add stores one entry per checked day pattern
 * and rebuilds the table; each row's delete button removes its schedule, rebuilds the table and
 * broadcasts a delete per day. Picked times, day checkboxes and picking flags are state inherited
 * from BaseTimeRestrictionSettingActivity.
 */
package com.teldelin.activity.feature;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.teldelin.activity.feature.app.AppControlUtil;
import com.teldelin.activity.feature.schdulelocate.SchduleLocateActivity;
import com.teldelin.bo.AppControlGroupBO;
import com.teldelin.bo.TimeSlotBO;
import com.teldelin.database.MonitorDatabaseAdapter;
import com.teldelin.service.MonitorState;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.FontUtils;
import com.teldelin.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class TimeRestrictionSettingActivity extends BaseTimeRestrictionSettingActivity {

  private String groupName = "";
  private String subGroupName = "";
  private String subGroup = "";
  private String schedule = "";
  private String scheduleLocate = "";
  /**
   * Minutes value from the frequency extra; onCreate preselects the spinner entry whose value
   * equals it.
   */
  private int frequency;
  /**
   * Number of keys in the last map rendered, empty lists included; once it is above zero onCreate
   * disables the frequency spinner.
   */
  private int slotCount = 0;
  private String appGroupId = "";
  /**
   * Static, so it outlives this instance; add sets it and the scroll runnable in populateTable2
   * clears it once the view has scrolled to the bottom.
   */
  private static boolean scrollPending = false;

  /**
   * Clears and rebuilds the table with one row per key of a map from key to that schedule's
   * TimeRestrictionBO list, one entry per day pattern. Views get ids offset by the row index (100,
   * 200, 300 and 400 plus i) so they stay distinct across rows, and i only advances for rows
   * actually rendered.
   */
  private void populateTable2() {
    Logger.log("schedule", "TimeRestrictionSetting:populateTable(): group name is" + groupName
        + " And subgroup name is" + subGroupName);
    TableLayout tl = (TableLayout) findViewById(R.id.tableLayout2);
    tl.removeAllViews();

    // get appropriate time restriction settings
    Map<Integer, List<TimeRestrictionBO>> restrictionByDays;
    // For app block groups each stored time slot becomes key i, counted from 1, and its
    // comma-separated pattern string is split into one entry per code, so a slot with "2,10"
    // yields two entries sharing the same start and end.
    if (groupName.equalsIgnoreCase("GROUP_BLOCK_CONTROLLER")) {
      restrictionByDays = new HashMap<Integer, List<TimeRestrictionBO>>();
      // read from shared preference
      List<TimeSlotBO> timeSlotBOList = MonitorState.getInstance().getAppTimeSlots(appGroupId,
          getApplicationContext());
      Logger.log("appTime", "TimeRestrictionSettingActivity:populateTable():"
          + "timeSlotBOList size is:  " + timeSlotBOList.size());

      if (timeSlotBOList != null) {
        for (int i = 1; i <= timeSlotBOList.size(); i++) {
          List<TimeRestrictionBO> tempList = new ArrayList<TimeRestrictionBO>();
          TimeSlotBO timeSlot = timeSlotBOList.get(i - 1);
          String multiPattern = timeSlot.getMultiplePattern();

          if (multiPattern != null) {
            StringTokenizer strToken = new StringTokenizer(multiPattern, ",");
            while (strToken.hasMoreTokens()) {
              TimeRestrictionBO trb = new TimeRestrictionBO();
              trb.setStartTime(timeSlot.getStartTime());
              trb.setEndTime(timeSlot.getEndTime());
              // trim allows spaces after the commas; a token that is not a number makes parseInt
              // throw NumberFormatException.
              int pattern = Integer.parseInt(strToken.nextToken().trim());
              trb.setPattern(pattern);
              tempList.add(trb);
              Logger.log("appTime",
                  "TimeRestrictionSettingActivity:populateTable(): "
                      + "add a time slot: " + "start: " + timeSlot.getStartTime() + " end: "
                      + timeSlot.getEndTime() + " pattern:" + pattern);
            }
          }
          // A slot without a pattern string still gets a key with an empty list, so it counts in
          // slotCount but is skipped when rendering.
          restrictionByDays.put(new Integer(i), tempList);
        }
        Logger.log("appTime",
            "TimeRestrictionSettingActivity:populateTable(): added "
                + "List<TimeRestrictionBO> from sharedPref, size: " + timeSlotBOList.size());
      }
    } else {
      // read from db
      MonitorDatabaseAdapter mda = new MonitorDatabaseAdapter(getApplicationContext());
      mda.open();
      restrictionByDays = mda.getSubgroupRestrictionsBySeq(groupName, subGroupName);
      mda.noOp();
    }

    // render the list
    Set<Integer> keys = restrictionByDays.keySet();
    this.slotCount = keys.size();
    int i = 0;
    for (Integer key : keys) {
      List<TimeRestrictionBO> restrictions = restrictionByDays.get(key);
      // A null or empty list produces no row and leaves i unchanged.
      if (restrictions == null || restrictions.size() <= 0) {
        continue;
      }
      // The first restriction supplies the row's time range and is tagged on the delete button,
      // which removes the whole schedule and broadcasts each of its days.
      final TimeRestrictionBO representBO = restrictions.get(0);
      final List<TimeRestrictionBO> scheduleDays = restrictions;
      TableRow tr = new TableRow(this);
      tr.setId(100 + i);
      tr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));

      LayoutInflater inflater = (LayoutInflater)
          getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View view = inflater.inflate(R.layout.lockingtime_row, null);

      TextView timeRangeTxt = (TextView) view.findViewById(R.id.text1);
      timeRangeTxt.setId(200 + i);
      TimeRestrictionUtil.bindTimeRange(timeRangeTxt, representBO);
      FontUtils.applyArabicBoldForPartner(this, timeRangeTxt);

      TextView dayTxt = (TextView) view.findViewById(R.id.text2);
      dayTxt.setId(300 + i);
      // All patterns of the schedule go to describeDays, so a list with codes 2 and 10 shows
      // weekdays and Saturday in one row.
      List<Integer> patterns = new ArrayList<Integer>();
      for (TimeRestrictionBO trb : restrictions) {
        patterns.add(trb.getPattern());
      }
      dayTxt.setText(TimeRestrictionUtil.describeDays(this, patterns));
      FontUtils.applyArabicLightForPartner(this, dayTxt);

      // label comes from the base activity; for "locateset" each row also shows an extra blank
      // text view.
      if ("locateset".equalsIgnoreCase(label)) {
        TextView interTxt = (TextView) view.findViewById(R.id.interTX);
        interTxt.setVisibility(View.VISIBLE);
        interTxt.setId(400 + i);
        interTxt.setText("");
      }
      ImageButton deleteBtn = (ImageButton) view.findViewById(R.id.delete);
      deleteBtn.setId(400 + i);
      deleteBtn.setTag(representBO);
      deleteBtn.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View clicked) {
          // The tag holds the row's first entry, so start, end and pattern come from it rather
          // than from every day of the schedule.
          TimeRestrictionBO target = (TimeRestrictionBO) ((ImageButton) clicked).getTag();
          int targetKey = clicked.getId();
          if (groupName.equalsIgnoreCase("GROUP_BLOCK_CONTROLLER")) {
            // An app block slot is matched by its start and end; the row's first pattern goes along.
            TimeSlotBO timeSlot = new TimeSlotBO();
            String multiPattern = target.getPattern().toString();
            timeSlot.setMultiplePattern(multiPattern);
            timeSlot.setStartTime(target.getStartTime());
            timeSlot.setEndTime(target.getEndTime());
            MonitorState.updateTimeSlotForAppGroup2(getApplicationContext(), appGroupId, timeSlot,
                false);
          } else {
            MonitorDatabaseAdapter mda = new MonitorDatabaseAdapter(getApplicationContext());
            mda.open();
            mda.deleteTimeRestriction(target);
            mda.noOp();
          }
          // The table is rebuilt before broadcasting; scheduleDays still holds the list captured
          // for this row, so each day of the removed schedule gets its own delete broadcast.
          populateTable2();
          for (TimeRestrictionBO day : scheduleDays) {
            broadcastDelete(day);
          }

          // Only these two group names raise a changed flag, each through its own helper; other
          // groups skip this step.
          if (groupName.equalsIgnoreCase("AppController")) {
            AppControlUtil.markSettingChanged(TimeRestrictionSettingActivity.this);
          } else if (groupName.equalsIgnoreCase("SchduledLocateController")) {
            SchduleLocateActivity.markTrackSettingChanged(TimeRestrictionSettingActivity.this);
          }
        }
      });
      tr.addView(view);

      TableLayout.LayoutParams pm2 = new TableLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

      tl.addView(tr, pm2);
      tl.setColumnStretchable(0, true);
      i++;
    }
    final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
    // post runs the scroll after the new rows are laid out, so fullScroll reaches the real bottom;
    // clearing the flag inside the runnable keeps later rebuilds, such as after a delete, from
    // scrolling.
    if (scrollPending) {
      scrollView.post(new Runnable() {
        @Override
        public void run() {
          scrollView.fullScroll(View.FOCUS_DOWN);
          scrollPending = false;
        }
      });
    }
  }

  // add a new schedule
  public void add(View view) {
    // clearTimeInputs leaves fromMinute and toMinute at 99, so a value above 60 means that time
    // has not been picked since the last add.
    if (fromMinute > 60) {
      Toast.makeText(this, this.getText(R.string.pleaseSetStartTime), Toast.LENGTH_SHORT).show();
      return;
    }
    if (toMinute > 60) {
      Toast.makeText(this, this.getText(R.string.pleaseSetEndTime), Toast.LENGTH_SHORT).show();
      return;
    }
    // figure out which days checked
    List<Integer> daysList = new ArrayList<Integer>();
    // Codes follow describeDays: every day alone gives [1]; weekdays gives 2 plus 10 and 11 when
    // Saturday or Sunday is also checked; otherwise each checked day adds its own code from 5 to
    // 11.
    if (everyDay.isChecked()) {
      daysList.add(1);
    } else if (weekDay.isChecked()
        && !getResources().getString(R.string.channelName).equalsIgnoreCase("Mobily")) {
      daysList.add(2);
      if (saturday.isChecked()) {
        daysList.add(10);
      }
      if (sunday.isChecked()) {
        daysList.add(11);
      }
    } else {
      // When the channelName resource equals the one channel named here, the weekdays box is
      // ignored and Sunday is added first, so Sunday and Monday give [11, 5] instead of [5, 11].
      if (sunday.isChecked()
          && getResources().getString(R.string.channelName).equalsIgnoreCase("Mobily")) {
        daysList.add(11);
      }

      if (monday.isChecked()) {
        daysList.add(5);
      }

      if (tuesday.isChecked()) {
        daysList.add(6);
      }

      if (wednesday.isChecked()) {
        daysList.add(7);
      }

      if (thursday.isChecked()) {
        daysList.add(8);
      }

      if (friday.isChecked()) {
        daysList.add(9);
      }

      if (saturday.isChecked()) {
        daysList.add(10);
      }

      if (sunday.isChecked()
          && !getResources().getString(R.string.channelName).equalsIgnoreCase("Mobily")) {
        daysList.add(11);
      }
    }

    // With no day checked nothing is stored and the checkboxes stay as they are, since unchecking
    // only happens after this check.
    if (daysList.size() == 0) {
      Toast.makeText(this, this.getText(R.string.pleaseSetDays), Toast.LENGTH_LONG).show();
      return;
    }

    // uncheck all the days after getting all days.
    uncheckAllDays();

    if (groupName.equalsIgnoreCase("GROUP_BLOCK_CONTROLLER")) {
      TimeSlotBO timSlotBO = new TimeSlotBO();
      // Times are milliseconds from midnight: 07:30 gives 7 * 3600000 + 30 * 60000 = 27000000,
      // which bindTimeRange turns back into hours and minutes.
      timSlotBO.setStartTime((new Long(fromHour * 3600000) + new Long(this.fromMinute * 60000)));
      timSlotBO.setEndTime((new Long(toHour * 3600000) + new Long(toMinute * 60000)));

      // Codes are joined with commas, e.g. [2, 10] becomes "2,10", the form populateTable2 splits
      // again.
      String multiplePattern = "";
      for (int i = 0; i < daysList.size(); i++) {
        multiplePattern += daysList.get(i).toString();
        if (i < daysList.size() - 1) {
          multiplePattern += ",";
        }
      }
      timSlotBO.setMultiplePattern(multiplePattern);

      // true asks MonitorState to add the slot; the row delete button passes false with the same
      // kind of TimeSlotBO.
      MonitorState.updateTimeSlotForAppGroup2(getApplicationContext(), appGroupId, timSlotBO, true);
    } else {

      MonitorDatabaseAdapter mda = new MonitorDatabaseAdapter(getApplicationContext());
      mda.open();
      // Every day record of this add shares the next sequence, one more than the current maximum
      // for the group and subgroup, while sn numbers the records 1, 2, 3 within it.
      Integer subgroupSeq = mda.getMaxSubgroupSeq(groupName, subGroupName).intValue() + 1;
      mda.noOp();
      Logger.log("schedule", "++++the subgroup is: " + subGroup + " and subgroup name is: "
          + subGroupName);
      // A missing subGroup extra leaves null here; the last character of subGroupName is used
      // instead, so a name ending in 3 gives "3".
      if (groupName.equalsIgnoreCase("SchduledLocateController") && subGroup == null) {
        // sub group name is the last letter
        subGroup = this.subGroupName.substring(this.subGroupName.length() - 1);
        Logger.log("schedule", "After change, ++++the subgroup is: " + subGroup);
      }
      int sn = 1;
      for (Integer date : daysList) {
        mda.open();
        TimeRestrictionBO bo = new TimeRestrictionBO();
        bo.setGroupName(this.groupName);
        bo.setSubGroupName(this.subGroupName);
        try {
          // subGroup does not change inside the loop, so a non-numeric value fails on the first
          // day before any insert, and add returns without rebuilding the table or clearing the
          // times, though the day boxes are already unchecked.
          if (subGroup != null && subGroup.length() > 0) {
            bo.setSubGroup(new Integer(subGroup));
          }
        } catch (Exception e) {
          Toast.makeText(this, "Error: Sub-group is not a number!", Toast.LENGTH_LONG).show();
          return;
        }
        bo.setPattern(date);
        bo.setStartTime(((new Long(fromHour * 3600000) + new Long(this.fromMinute * 60000))));
        bo.setEndTime((new Long(toHour * 3600000) + new Long(toMinute * 60000)));
        bo.setStatus(new Integer(0));
        bo.setSequence(subgroupSeq);
        bo.setSequenceNo(sn);
        // The minute value comes from the spinner position looked up in the same minsValue array
        // onCreate uses to preselect the frequency.
        if (this.scheduleLocate != null && this.scheduleLocate.equalsIgnoreCase("yes")) {
          Spinner s = (Spinner) this.findViewById(R.id.minSpinner);
          int selectInt = s.getSelectedItemPosition();
          String[] frequency = getResources().getStringArray(R.array.minsValue);
          String selectedMin = frequency[selectInt];
          bo.setMin(new Integer(selectedMin));
        }

        mda.insertTimeRestriction(bo);
        mda.noOp();
        Logger.log("schedule", "the scheudle is " + this.schedule);
        // Records are broadcast when the schdule extra is missing or "yes"; any other value stores
        // them without a broadcast.
        if (this.schedule == null
            || (this.schedule != null && this.schedule.equalsIgnoreCase("yes"))) {
          broadcastAdd(bo);
        }
        sn++;

      }
    }

    // Set before the rebuild so populateTable2 scrolls down to the newly added row at the bottom.
    scrollPending = true;
    populateTable2();
    // Resets both times to the unpicked value 99, so the next add needs new times to be picked.
    clearTimeInputs();
    if (groupName.equalsIgnoreCase("AppController")) {
      AppControlUtil.markSettingChanged(this);
    } else if (groupName.equalsIgnoreCase("SchduledLocateController")) {
      SchduleLocateActivity.markTrackSettingChanged(this);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without extras the fields keep their defaults: empty strings and frequency 0.
    Bundle bundle = getIntent().getExtras();
    if (bundle != null) {
      groupName = bundle.getString("groupName");
      subGroupName = bundle.getString("subGroupName");
      subGroup = bundle.getString("subGroup");
      schedule = bundle.getString("schdule");
      scheduleLocate = bundle.getString("schduleLocate");
      frequency = bundle.getInt("frequency");
      appGroupId = bundle.getString("appGroupId");
    }

    // Neither time field is being picked until one of them is touched.
    pickingFrom = false;
    pickingTo = false;

    setContentViewWithFont(R.layout.timerestriction_buttons);

    TextView headerTxt = (TextView) findViewById(R.id.title);
    headerTxt.setTextSize(18);
    FontUtils.applyArabicBoldForPartner(this, headerTxt);
    TextView headerSub = (TextView) findViewById(R.id.timeLimitsSubHeading);
    headerSub.setText(R.string.timeLimitsSubHeadText);

    Button addBtn = (Button) findViewById(R.id.addTimeRest);
    FontUtils.applyArabicBoldForPartner(this, addBtn);

    Button helpBtn = (Button) findViewById(R.id.help);
    helpBtn.setVisibility(View.INVISIBLE);

    // dynamic adjust the headline and subheadline based on settings
    if (this.groupName.equalsIgnoreCase("AppController")) {

      headerTxt.setText(getText(R.string.timedAppsSetTime));
      if (this.subGroupName.equals("Approved_AppController")) {
        headerSub.setText(R.string.appAllowTimesSubHeadText);
      }

      if (this.subGroupName.equals("Blocked_AppController")) {
        headerSub.setText(R.string.appBlockTimesSubHeadText);
      }
    }

    if (this.groupName.equalsIgnoreCase("SchduledLocateController")) {
      headerTxt.setText(getResources().getString(R.string.locateSchedules));
      headerSub.setText(R.string.scheduleLocateTimesSubHeadText);
    }

    // The title is set on each pass and the loop stops at the group whose id equals appGroupId; if
    // none matches, the title ends as the prefix with the not-named text, and an empty group list
    // leaves the title as it was.
    if (this.groupName.equalsIgnoreCase("GROUP_BLOCK_CONTROLLER")) {
      List<AppControlGroupBO> groupList = MonitorState.getAppControlGroups(this);
      String titlePrefix = getResources().getString(R.string.appBlockSchedulesForGroup);
      for (AppControlGroupBO singleGroup : groupList) {
        StringBuilder sb = new StringBuilder();
        sb.append(titlePrefix).append(" ");
        if (singleGroup.getId().equals(appGroupId)) {
          sb.append(singleGroup.getName());
        } else {
          sb.append(getResources().getString(R.string.not_named));
        }
        headerTxt.setText(sb.toString());
        // stop at the selected group so later groups do not overwrite its title
        if (singleGroup.getId().equals(appGroupId)) {
          break;
        }
      }

      headerSub.setText(R.string.appBlockTimesSubHeadText);
      // From here on subGroupName holds the app group id rather than the extra's value.
      this.subGroupName = this.appGroupId;
    }
    // The table is built before the spinner so slotCount is known when deciding whether to lock
    // the frequency.
    populateTable2();

    final EditText toEt = (EditText) findViewById(R.id.toTime);
    // The spinner block only runs when schduleLocate is "yes".
    if (scheduleLocate == null || !scheduleLocate.equalsIgnoreCase("yes")) {
    } else {
      LinearLayout topLayout = (LinearLayout) findViewById(R.id.topLayoutContainer);
      LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View sliderContainer = inflater.inflate(R.layout.timerestriction_locate, null);
      Spinner s = (Spinner) sliderContainer.findViewById(R.id.minSpinner);
      String[] frequencyMinsValue = getResources().getStringArray(R.array.minsValue);
      int i;
      // Finds the minsValue entry equal to frequency; if none matches, i ends at the array length
      // and the first entry is selected instead.
      for (i = 0; i < frequencyMinsValue.length; i++) {
        if (Integer.parseInt(frequencyMinsValue[i]) == frequency) {
          break;
        }
      }

      if (i < frequencyMinsValue.length) {
        s.setSelection(i);
      } else {
        s.setSelection(0);
      }

      if (slotCount > 0) {
        s.setEnabled(false);
      }
      s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View selectedView, int position,
            long id) {
          Logger.log("schedule", " A freqency is clicked: " + position);
          // Position 0 sets syncToTime and disables the end field; any other position shows and
          // enables it.
          if (position == 0) {
            syncToTime = true;
            toEt.setEnabled(false);
          } else {
            syncToTime = false;
            toEt.setVisibility(View.VISIBLE);
            toEt.setEnabled(true);

          }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
      });
      topLayout.addView(sliderContainer, 0);
    }

    bindToggles();

    ((EditText) findViewById(R.id.fromTime)).setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
          pickingFrom = true;
          pickingTo = false;
          showTimePicker();
        }
        // Returning false lets the EditText still handle the touch itself after the picker is
        // opened.
        return false;
      }
    });

    toEt.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
          pickingFrom = false;
          pickingTo = true;
          showTimePicker();
        }
        return false;
      }
    });

    // A frequency of 0 with scheduled locate also starts with the end field disabled.
    if (this.scheduleLocate != null && this.scheduleLocate.equalsIgnoreCase("yes")
        && this.frequency == 0) {
      toEt.setEnabled(false);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        // Back finishes with RESULT_OK for the calling activity.
        setResult(Activity.RESULT_OK);
        finish();
        return true;
      default:
        return super.onKeyDown(keyCode, event);
    }
  }

  private void clearTimeInputs() {
    EditText fromEt = (EditText) findViewById(R.id.fromTime);
    EditText toEt = (EditText) findViewById(R.id.toTime);
    fromEt.setText(null);
    toEt.setText(null);
    fromMinute = 99;
    toMinute = 99;
  }

  /**
   * Sends the entry as a Serializable extra with oper "delete" to receivers of the
   * TIME_REST_CONTROLLER action.
   */
  private void broadcastDelete(TimeRestrictionBO bo) {
    Intent intent = new Intent();
    intent.putExtra("oper", "delete");
    intent.putExtra("timeRestrictionBO", bo);
    intent.setAction("com.monitor.feature.TIME_REST_CONTROLLER");
    getApplicationContext().sendBroadcast(intent);
  }

  private void uncheckAllDays() {
    monday.setChecked(false);
    tuesday.setChecked(false);
    wednesday.setChecked(false);
    thursday.setChecked(false);
    friday.setChecked(false);
    saturday.setChecked(false);
    sunday.setChecked(false);
    everyDay.setChecked(false);
    weekDay.setChecked(false);
  }

  /**
   * Same intent shape as broadcastDelete but with oper "add"; called once per stored day record.
   */
  private void broadcastAdd(TimeRestrictionBO bo) {

    Intent intent = new Intent();
    intent.putExtra("oper", "add");
    intent.putExtra("timeRestrictionBO", bo);
    System.out.println(" TIME REST START :: " + bo.getStartTime());
    System.out.println(" TIME REST END :: " + bo.getEndTime());
    intent.setAction("com.monitor.feature.TIME_REST_CONTROLLER");
    getApplicationContext().sendBroadcast(intent);
  }
}
