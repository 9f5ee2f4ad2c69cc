/*
 * Shows a prompt that lets the user convert stored app control settings into app groups through
 * the server, or keep the old app control, and reports the choice to the hosting activity through
 * DecisionListener. On each resume it shows a checking message and scans the stored settings for
 * time-limited and daily-limited apps. The prompt appears 800 ms later. Update either applies at
 * once when no restricted apps were found, or first runs ConvertDataTask, which posts a request
 * and keeps the reply in convertedResponse; a second tap then saves that reply. Pausing cancels
 * the pending prompt and any running task and drops the reply, so resuming starts the check over.
 */
package com.teldelin.activity.feature.app.group;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.teldelin.activity.feature.app.AppControlSetting;
import com.teldelin.activity.feature.app.AppInfoRegistry;
import com.teldelin.activity.feature.app.appcontrol3.vo_for_data_convert.AppControlAppGroup;
import com.teldelin.activity.feature.app.appcontrol3.vo_for_data_convert.KidsApplication;
import com.teldelin.activity.feature.app.appcontrol3.vo_for_data_convert.RefreshAppControlRequest;
import com.teldelin.activity.feature.app.appcontrol3.vo_for_data_convert.RefreshAppControlResponse;
import com.teldelin.bo.AppControlGroupListBO;
import com.teldelin.database.MonitorDatabaseAdapter;
import com.teldelin.service.BroadCastReceiverBackendService;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.Logger;
import com.teldelin.util.ServerConnector;

import java.io.IOException;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class AppControlUpdateFragment extends Fragment implements View.OnClickListener {
    private static final String logTag = AppControlUpdateFragment.class.getSimpleName();

    private TextView updateTitleView;
    private TextView messageView;
    private TextView revertMessageView;
    private TextView moreInfoView;
    private Button convertButton;
    private Button cancelButton;
    /**
     * Set by scanAppControlState and read in onClick to choose between server conversion and a
     * plain update. They are only ever set to true, so once set they stay true for this instance,
     * even across resumes.
     */
    boolean alwaysBlockedFound;
    boolean limitedAppsFound;


    /**
     * The reply kept by ConvertDataTask. showConversionResult clears it on a missing or failed
     * reply, and onPause clears it too; a non-null value makes the next Update tap save instead of
     * converting again.
     */
    private RefreshAppControlResponse convertedResponse;

    private ConvertDataTask convertTask;

    /**
     * Bound to the main looper and used only for the delayed prompt, so onPause can remove that
     * exact runnable.
     */
    private final Handler promptHandler = new Handler(Looper.getMainLooper());

    private final Runnable showPromptRunnable = new Runnable(){
        @Override
        public void run() {
            showUpdatePrompt();
        }
    };

    /**
     * Implemented by the hosting activity, which onAttach enforces. It receives 0 after a cancel
     * and 3 after an update has been applied.
     */
    public interface DecisionListener {
         void onDecisionMade(Integer decision);
    }

    private DecisionListener listener;

    //This method reads locally stored app control data and checks to see if data
    //was present to be converted

    private void scanAppControlState() {
        // isTimeLimited sets alwaysBlockedFound, and any weekday or weekend limit above 0 sets
        // limitedAppsFound. The loop stops early once both are true. Example: if one app has a
        // weekday limit of 30 and the next is time-limited, both flags are set and the loop ends
        // at the second app.
        List<AppControlSetting> controlSettings = AppControlHelper.loadAppsWithLabels(getActivity());

        for (AppControlSetting setting : controlSettings) {
            if (setting.isTimeLimited()){
                alwaysBlockedFound = true;
            }
            if (setting.getWeekdayLimit() > 0){
                limitedAppsFound = true;
            }
            if (setting.getWeekendLimit() > 0){
                limitedAppsFound = true;
            }
            if (alwaysBlockedFound && limitedAppsFound){
                break;
            }
        }

        // Removing first keeps at most one pending prompt if the scan runs again before the 800 ms
        // delay has passed.
        promptHandler.removeCallbacks(showPromptRunnable);
        promptHandler.postDelayed(showPromptRunnable, 800);

    }

    /**
     * Both buttons are hidden while checking, so no choice can be made before showUpdatePrompt
     * shows them again.
     */
    private void showCheckingState(){

        //show checking info

        revertMessageView.setText(getString(R.string.checkingData));
        revertMessageView.setTextColor(getResources().getColor(R.color.FontColor));
        revertMessageView.setVisibility(View.VISIBLE);

        cancelButton.setVisibility(View.GONE);
        convertButton.setVisibility(View.GONE);
        moreInfoView.setVisibility(View.INVISIBLE);
    }

    /**
     * Resets the message texts, the red error color, both buttons and their labels, because a
     * conversion result or an error may have changed them before the next resume.
     */
    private void showUpdatePrompt(){

        messageView.setText(getString(R.string.newAppControlUpdateMessage));
        revertMessageView.setText(getString(R.string.clickUpdateToUseNewAppControl));
        revertMessageView.setTextColor(getResources().getColor(R.color.FontColor));
        revertMessageView.setVisibility(View.VISIBLE);

        moreInfoView.setText(getString(R.string.updateAppControlMoreInfo));
        moreInfoView.setVisibility(View.VISIBLE);

        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setEnabled(true);
        cancelButton.setText(R.string.cancel);

        convertButton.setVisibility(View.VISIBLE);
        convertButton.setEnabled(true);
        convertButton.setText(R.string.update);
    }

    public AppControlUpdateFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails here, at attach time, if the activity does not implement
            // DecisionListener, instead of failing later at the first decision.
            listener = (DecisionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AppControlDataVersionDecisionMadeListener");
        }
    }

    @Override
    public void onClick(View view) {
        // Update has three outcomes. With no restricted apps found, it applies without conversion.
        // With restricted apps and no reply yet, it starts the server conversion. With a reply, it
        // saves that reply. So with restricted apps the button is tapped twice: first labelled
        // Update, then Proceed after showConversionResult relabels it.
        if (view == convertButton){
            if (alwaysBlockedFound || limitedAppsFound){
                if (convertedResponse == null){
                    convertTask = new ConvertDataTask();
                    convertTask.execute();
                } else {
                    applyUpdate(true);
                }
            } else {
                applyUpdate(false);
            }

        }
        // Hides everything except the switching message, then reports 0 after 800 ms so the
        // message is visible first. new Handler() binds to the thread running onClick, which is
        // the main thread.
        if (view == cancelButton ){
            updateTitleView.setVisibility(View.INVISIBLE);
            messageView.setVisibility(View.GONE);

            revertMessageView.setText(getString(R.string.switchingToOldAppControl));
            revertMessageView.setTextColor(getResources().getColor(R.color.FontColor));
            revertMessageView.setVisibility(View.VISIBLE);

            moreInfoView.setVisibility(View.INVISIBLE);
            cancelButton.setVisibility(View.INVISIBLE);

            convertButton.setVisibility(View.INVISIBLE);

            new Handler().postDelayed(new Runnable(){
                @Override
                public void run() {
                    listener.onDecisionMade(0);
                }

            }, 800);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.appcontrol_data_update, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // cancel(true) may interrupt the running request; onCancelled then dismisses the progress
        // dialog and onPostExecute does not run.
        promptHandler.removeCallbacks(showPromptRunnable);
        if (convertTask != null && !convertTask.isCancelled()){
            convertTask.cancel(true);
        }
        // Dropping the reply forces a new conversion after resume, since the resumed scan shows
        // the Update prompt again.
        convertedResponse = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so returning to this screen repeats the check
        // and the delayed prompt.
        showCheckingState();
        scanAppControlState();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Typeface boldType = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Bold.ttf");
        Typeface lightType = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");

        updateTitleView = (TextView)view.findViewById(R.id.appcontrol_update_title);
        updateTitleView.setTypeface(boldType);

        messageView = (TextView)view.findViewById(R.id.appcontrol_update_message);
        messageView.setTypeface(lightType);

        revertMessageView = (TextView)view.findViewById(R.id.appcontrol_revert_message);
        revertMessageView.setTypeface(boldType);

        moreInfoView = (TextView)view.findViewById(R.id.appcontrol_update_more_info);
        moreInfoView.setTypeface(lightType);


        convertButton = (Button) view.findViewById(R.id.button_appControlDataConvert);
        convertButton.setOnClickListener(this);

        cancelButton = (Button) view.findViewById(R.id.button_appControlDataCancel);
        cancelButton.setOnClickListener(this);

    }

    /**
     * Posts the conversion request in the background while a progress dialog is shown. It returns
     * null on the caught network or JSON failures, which showConversionResult treats as an error.
     */
    private class ConvertDataTask extends AsyncTask<String, Void, RefreshAppControlResponse> {
        private ProgressDialog progressDialog;

        protected RefreshAppControlResponse doInBackground(String... params) {
            RefreshAppControlResponse commandResponse = null;

            SharedPreferences monitor_prefs =
                    (getActivity().getApplicationContext()).getSharedPreferences("monitor",
                            Context.MODE_PRIVATE);
            RefreshAppControlRequest request = new RefreshAppControlRequest();
            request.setCode("180");
            request.setAutoConvertData(true);
            request.setPhoneId(monitor_prefs.getString("phoneId", ""));
            request.setUserID(monitor_prefs.getString("userID", ""));
            String phoneNo = monitor_prefs.getString("phoneNo", "");
            // A phone number that does not parse as a long leaves the parent phone id at 0, while
            // the raw string is still sent as the phone number. Example: "12345" gives 12345L, and
            // "" gives 0L.
            Long phoneNoLong = 0L;
            try{
                phoneNoLong = Long.parseLong(phoneNo);
            }catch (NumberFormatException e){}
            request.setParentPhoneId(phoneNoLong);
            request.setPhoneNumber(monitor_prefs.getString("phoneNo", ""));



            // Gson serializes the request and the text is parsed into a JSONObject for doPost2. If
            // parsing fails, mainObject stays null and is passed as null.
            Gson jsonMapper = new Gson();
            String str = jsonMapper.toJson(request);
            JSONObject mainObject = null;
            try {
                mainObject = new JSONObject(str);
            } catch (JSONException e) {
            }


            try {
                // String.valueOf turns a null reply into the text "null", which Gson reads as a
                // null response object.
                commandResponse = jsonMapper.fromJson(String.valueOf(
                        ServerConnector.doPost2("/rest/parent/appcontrol", mainObject, getActivity())),
                        RefreshAppControlResponse.class);

            } catch (ClientProtocolException e) {

            } catch (IOException e) {

            } catch (JSONException e) {

            }


            return commandResponse;
        }

        /**
         * Runs on the main thread before doInBackground, so the dialog is showing while the
         * request runs.
         */
        protected void onPreExecute() {
            // set progress bar message
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Converting data...");
            progressDialog.show();

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            dismissProgressDialog();
        }

        @Override
        protected void onPostExecute(RefreshAppControlResponse refreshAppControlResponse) {
            dismissProgressDialog();
            // Stored before display; showConversionResult clears it again on a missing or failed
            // reply, so only a successful reply makes the next tap save.
            convertedResponse = refreshAppControlResponse;
            showConversionResult(refreshAppControlResponse);

        }

        private void dismissProgressDialog() {
            if (progressDialog != null){
                if (progressDialog.isShowing()){
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        }
    }

    /**
     * On success it builds a summary of each returned group and its kind, hides Cancel and
     * relabels Update as Proceed. Otherwise it shows a red error with both buttons so the user can
     * retry or cancel. Example: two groups, one with time slots and a weekday limit of 60 and one
     * with neither, give "...updated and 2 app groups have been created." followed by the first
     * name with "(Timed Block group with daily Usage Limits)" and the second with "(App Group with
     * no restrictions)".
     */
    private void showConversionResult(RefreshAppControlResponse response){
        if (response != null && AppControlHelper.isSuccessResponse(response)){
            StringBuilder messageBuilder = new StringBuilder();

            if (response.getAllAppControlGroups() != null){
                List<AppControlAppGroup> groups = response.getAllAppControlGroups();
                int groupSize = groups.size();

                if (groupSize > 0 ) {
                    messageBuilder.append("App Control configuration data has been updated and");
                    messageBuilder.append(" ");
                    messageBuilder.append(groupSize);
                    if (groups.size() > 1) {
                        messageBuilder.append(" ");
                        messageBuilder.append("app groups have been created.");

                        messageBuilder.append("\n\n");
                        messageBuilder.append("Apps that previously had time of day or daily limit restrictions have been assigned to the relevant group.");
                        messageBuilder.append("\n\n");
                        messageBuilder.append("Apps that were previously always blocked are still always blocked, but not assigned to an app group");

                        messageBuilder.append("\n\n");
                        messageBuilder.append("App Groups are:");
                    } else {
                        messageBuilder.append(" ");
                        messageBuilder.append("app group has been created.");

                        messageBuilder.append("\n\n");
                        messageBuilder.append("Apps that previously had time of day or daily limit restrictions have been assigned to this group.");
                        messageBuilder.append("\n\n");
                        messageBuilder.append("Apps that were previously always blocked are still always blocked, but not assigned to the app group");
                        messageBuilder.append("\n\n");
                        messageBuilder.append("The App Group is:");
                    }

                    messageBuilder.append("\n\n");

                    for (AppControlAppGroup group : groups) {
                        //a group may have time slots for blocking, daily usage limits,
                        //both of them or no restrictions at all
                        boolean hasTimeSlots = false;
                        boolean hasDailyLimits = false;

                        // The four checks below cover every combination of the two flags, so
                        // exactly one label is written per group. Null or zero limits and null or
                        // empty slot lists count as none.
                        if (group.getTimeSlots() != null && group.getTimeSlots().size() > 0) {
                            hasTimeSlots = true;
                        }
                        if (group.getWeekEndUsageLimit() != null && group.getWeekEndUsageLimit() > 0) {
                            hasDailyLimits = true;
                        }
                        if (group.getWeekDayUsageLimit() != null && group.getWeekDayUsageLimit() > 0) {
                            hasDailyLimits = true;
                        }
                        messageBuilder.append(group.getName());
                        messageBuilder.append("\n");
                        messageBuilder.append("(");

                        if (hasTimeSlots && hasDailyLimits){
                            messageBuilder.append("Timed Block");
                            messageBuilder.append(" ");
                            messageBuilder.append("group with daily Usage Limits");
                        }
                        if (hasTimeSlots && !hasDailyLimits) {
                            messageBuilder.append("Timed Block");
                        }
                        if (!hasTimeSlots && hasDailyLimits) {
                            messageBuilder.append("Daily Usage Limits app group");
                        }
                        if (!hasTimeSlots && !hasDailyLimits) {
                            messageBuilder.append("App Group with no restrictions");
                        }
                        messageBuilder.append(")");

                        messageBuilder.append("\n\n");

                    }
                } else {
                    messageBuilder.append("App Control configuration data has been updated.");
                    messageBuilder.append("\n\n");

                }
            } else {
                    messageBuilder.append("App Control configuration data has been updated.");
                    messageBuilder.append("\n\n");
            }

            revertMessageView.setVisibility(View.GONE);
            moreInfoView.setVisibility(View.GONE);

            messageView.setText(messageBuilder.toString());
            messageView.setVisibility(View.VISIBLE);

            cancelButton.setEnabled(true);
            cancelButton.setText(getString(R.string.cancel));
            // After a successful conversion only Proceed is offered.
            cancelButton.setVisibility(View.INVISIBLE);

            convertButton.setText(R.string.proceed);
            convertButton.setEnabled(true);
            convertButton.setVisibility(View.VISIBLE);

        } else {
            convertedResponse = null;

            revertMessageView.setVisibility(View.VISIBLE);
            revertMessageView.setTextColor(getResources().getColor(R.color.red));
            revertMessageView.setText("An error occurred, please try again");

            moreInfoView.setVisibility(View.VISIBLE);
            moreInfoView.setText("Or tap cancel to revert to the old App Control");

            cancelButton.setEnabled(true);
            cancelButton.setText(getString(R.string.cancel));
            cancelButton.setVisibility(View.VISIBLE);

            convertButton.setText(R.string.update);
            convertButton.setEnabled(true);
            convertButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Sets the two converted flags in the monitor preferences before anything else, so they are
     * stored even if saving the conversion throws. With converted true, it stores the reply
     * reshaped as AppControlGroupListBO and copies each converted app's group id into the matching
     * registry entries. Then, in both cases, it starts the backend service with an update request
     * and reports 3 to the listener.
     */
    private void applyUpdate(boolean converted){
        SharedPreferences monitor_prefs =
                getActivity().getSharedPreferences("monitor",
                        Context.MODE_PRIVATE);

        //mark the app control data as converted and the apps as supporting groups

        SharedPreferences.Editor prefEditor = monitor_prefs.edit();
        prefEditor.putBoolean("APP_CONTROL_DATA_3_CONVERTED_LOCALLY_PREFS_KEY", true);

        prefEditor.putBoolean("APPS_CONVERTED_TO_SUPPORT_GROUP_KEY", true);
        prefEditor.commit();

        if (converted){

            try {
                Gson jsonMapper = new Gson();

                // Gson writes the reply to JSON and parses it back as AppControlGroupListBO,
                // keeping only fields that match by name; Gson ignores the rest.
                String groupJSONString = jsonMapper.toJson(convertedResponse, RefreshAppControlResponse.class);
                AppControlGroupListBO groupBOList = jsonMapper.fromJson(groupJSONString, AppControlGroupListBO.class);
                prefEditor.putString("appControlGroupListBOString",jsonMapper.toJson(groupBOList));

                Logger.log(logTag, "acceptAndSaveTheConvertedData() saved group info: " + " " + groupJSONString);

                prefEditor.commit();

                // Any exception in this block, such as a null data or inventory list, is only
                // logged, and the service start below still runs.
                List<KidsApplication> kidsApps = convertedResponse.getData().getAppInventories();

                MonitorDatabaseAdapter dbHelper = new MonitorDatabaseAdapter(getActivity().getApplicationContext());
                dbHelper.open();

                // Matching is by label, so every registry entry that shares a converted app's
                // label gets that app's group id in its notes and is upserted. Apps with no
                // matching label are skipped.
                for (KidsApplication kidsApplication : kidsApps) {
                    AppInfoRegistry registry = AppInfoRegistry.getInstance();
                    for (AppControlSetting appControlSetting : registry.getApps()) {
                        if (kidsApplication.getLabel().equals(appControlSetting.getLabel())) {
                            appControlSetting.setNotes(kidsApplication.getControlGroupId());

                            dbHelper.upsertApp(appControlSetting);
                        }
                    }

                }
                dbHelper.noOp();
            }catch(Exception e){
                Logger.log(logTag, "doInBackground() Error in converting groups: " + e.getLocalizedMessage());
            }
        }

        //ask the backend service to update app control
        ComponentName serviceComponent = new ComponentName(getActivity().getApplicationContext().getPackageName(),
                BroadCastReceiverBackendService.class.getName());

        // The explicit component sends the intent to BroadCastReceiverBackendService in this app's
        // own package; the extras name the request it should handle.
        Intent intent = new Intent()
                .setComponent(serviceComponent);

        intent.putExtra("request", "REQUEST_TYPE_UPDATE_APP_CONTROL");
        intent.putExtra("commandId", 0L);

        (getActivity().getApplicationContext()).startService(intent);


        listener.onDecisionMade(3);
    }
}
