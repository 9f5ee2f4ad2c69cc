/*
 * Walks the user through up to three setup steps, shown one at a time: the overlay permission
 * (step 0), the accessibility service (step 1) and device admin for uninstall protection (step 3).
 * On each onResume it loads the declined flags from the "monitor" preferences and logs one-time
 * analytics events. It then calls configureStepUi, which uses getFirstIncompleteStep to set
 * nextStepToPerform and stepsRemaining, and checkSetupCompletion, which either leaves for
 * TabletUIControllerActivity or shows reminder dialogs. The action button runs
 * performNextEnableAction for the current step. While the user is in system settings, Timer tasks
 * poll every 300 ms and relaunch this screen once the grant is seen. When the "launchedBy" extra
 * is "AppControlBC", only the accessibility step is shown and finishing never opens the next
 * screen.
 */
package com.teldelin.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.teldelin.MyApplication;
import com.teldelin.broadcaster.DeviceAdminSample;
import com.teldelin.service.MonitorState;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.BuildUtil;
import com.teldelin.util.Logger;
import com.teldelin.util.MonitorHelper;
import com.teldelin.util.PermissionUtil;
import com.teldelin.util.SetUpHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own click listener, but only actionButton is registered. Because the timer
 * tasks re-enter it through intents, onResume recomputes all step state each time instead of
 * relying on values from onCreate.
 */
public class UninstallProtectionActivity_4_Step extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = UninstallProtectionActivity_4_Step.class.getSimpleName();
    // request codes
    public static final int REQUEST_DRAW_OVER_PERMISSION = 129;
    /**
     * Static start time of the overlay polling task, in epoch milliseconds. It is set just after
     * scheduling, and the task compares it against 600000 ms. While it is still 0 the expiry check
     * is skipped, so the task cannot time out before the start time is recorded.
     */
    private static long drawOverTimerStart = 0L;
    /**
     * Same role as drawOverTimerStart, for the accessibility polling task, which compares it
     * against 300000 ms.
     */
    private static long accessibilityTimerStart = 0L;
    /**
     * Progress indicators that setStepActive maps to steps: step 0 to progressStep1, step 1 to
     * progressStep2, step 3 to progressStep4.
     */
    private View progressStep1;
    private View progressStep2;
    private View progressStep4;
    private TextView stepTitleText;
    private TextView reasonText;
    private TextView actionWordsText;
    private Button actionButton;
    private ImageView stepImage;
    private TextView titleText;
    /**
     * Only ever set to true, by getFirstIncompleteStep or onActivityResult, so once seen it stays
     * set for the life of this instance.
     */
    private boolean drawOverEnabled;
    /**
     * Written from the Timer thread when Settings.canDrawOverlays turns true. checkSetupCompletion
     * uses it to tell a reported grant apart from the PermissionUtil check.
     */
    private boolean drawOverGranted;
    /**
     * Like drawOverEnabled, these flags only become true. They are refreshed by
     * getFirstIncompleteStep.
     */
    private boolean accessibilityEnabled;
    private boolean uninstallEnabled;
    /**
     * Set when the device admin screen is launched. It is cleared by the Decline button in the
     * required dialog and by completeSetup. It gates the uninstall reminders, so they appear only
     * after a request was made.
     */
    private boolean uninstallRequested;
    /**
     * Set only after the accessibility settings screen actually started. It is cleared by Decline
     * and by completeSetup, and it gates the accessibility reminders.
     */
    private boolean accessibilityRequested;
    private ListView permissionsListView;
    /**
     * Count of steps 0, 1 and 3 not yet done, from 0 to 3. The kids flow counts only step 1.
     */
    private int stepsRemaining;
    /**
     * Holds 0, 1 or 3 for a pending step, or 4 when none is left; 4 matches no switch case
     * anywhere. onResume reads it before configureStepUi refreshes it. On the first resume it is
     * therefore the int default 0.
     */
    private int nextStepToPerform;
    /**
     * Reloaded from the "monitor" preferences on every onResume, so a decline saved by a dialog
     * takes effect on the next resume.
     */
    private boolean accessibilityDeclined;
    private boolean uninstallDeclined;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Created lazily by the start methods. Each task cancels its timer and nulls the field from
     * the Timer's own thread when it finishes, and onDestroy cancels whatever is still referenced.
     */
    private Timer drawOverTimer;
    private Timer accessibilityTimer;
    /** true if the screen is launched by AppControlBC, for kids activating */
    private boolean launchedByKids = false;

    /** showOptionalUninstallDialog
     * @param permissionTitle permission title shown on dialog
     * @param permissionMessage help string shown on dialog
     */
    private void showOptionalUninstallDialog(String permissionTitle, String permissionMessage) {
        // The dialog cannot be cancelled, so the user has to pick a button. Enable goes to
        // requestDeviceAdmin, which may show the accessibility-first info dialog instead of the
        // device admin screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(permissionTitle);
        builder.setMessage(permissionMessage);
        builder.setPositiveButton(getString(R.string.enable), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestDeviceAdmin();
            }
        });

        builder.setNegativeButton(getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Saving the decline means onResume loads uninstallDeclined as true. The optional
                // device admin reminder in checkSetupCompletion is then never shown again, unless
                // this key is cleared.
                SharedPreferences prefs = getSharedPreferences("monitor", 0);
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putBoolean("UNINSTALL_PROTECTION_DECLINED_PREFS_KEY", true);
                prefsEditor.apply();
                onStart();

                Tracker tracker = MyApplication.getTracker();
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Anti-tamper")
                        .setAction("uinstall_protection_no_thanks")
                        .setLabel("Parental_Control")
                        .setValue(1L)
                        .build());
            }
        });

        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    /** requiredUninstallDialog
     * @param permissionTitle permission title shown on dialog
     * @param permissionMessage help string shown on dialog
     */
    private void showRequiredUninstallDialog(String permissionTitle, String permissionMessage) {
        // Unlike the optional dialog, declining here saves nothing. It only closes the screen, so
        // the next visit asks again.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(permissionTitle);
        builder.setMessage(permissionMessage);
        builder.setPositiveButton(getString(R.string.enable), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestDeviceAdmin();
            }
        });

        builder.setNegativeButton(getString(R.string.decline), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing the request flag means a later checkSetupCompletion won't show this
                // reminder again until requestDeviceAdmin sets the flag once more.
                uninstallRequested = false;
                Tracker tracker = MyApplication.getTracker();
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Anti-tamper")
                        .setAction("uinstall_protection_declined")
                        .setLabel("Parental_Control")
                        .setValue(1L)
                        .build());

                // Finishing here skips completeSetup, so TabletUIControllerActivity is not started
                // on this path.
                finish();
            }
        });

        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    // Returns the first step not yet enabled (0 draw over, 1 accessibility, 3 device admin),
    // or 4 when all steps are done; also updates stepsRemaining
    private int getFirstIncompleteStep() {
        // The three flags are only raised, never lowered, so a permission revoked while this
        // instance lives is still counted as done.
        if (MonitorHelper.isDeviceAdminActive(this)) {
            uninstallEnabled = true;
        }

        if (SetUpHelper.isAccessibilityServiceEnabled(this)) {
            accessibilityEnabled = true;
        }

        if (PermissionUtil.hasOverlayPermission(this)) {
            drawOverEnabled = true;
        }

        // if below API 21, or exactly API 21 on LG
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP
                && (Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP || Build.MANUFACTURER.toUpperCase().contains("LG"))) {
            // LinkedHashMap keeps insertion order 0, 1, 3, so the first entry is the
            // lowest-numbered missing step. The stored values are always false; only the keys and
            // the size matter.
            Map<Integer, Boolean> enableSteps = new LinkedHashMap<>();

            int[] stepKeyList = {0, 1, 3};
            boolean[] stepValList = {drawOverEnabled, accessibilityEnabled, uninstallEnabled};

            for (int i = 0; i < 3; i++) {
                if (!stepValList[i]) {  // if (!step value)
                    enableSteps.put(stepKeyList[i], stepValList[i]);
                }
            }

            // Example: overlay granted, accessibility off and device admin inactive gives the map
            // {1, 3}. stepsRemaining becomes 2 and the method returns 1.
            stepsRemaining = enableSteps.size();
            if (stepsRemaining > 0) { // return first uncompleted step
                return enableSteps.entrySet().iterator().next().getKey();
            }
        } else {
            // Path for API levels above 21, and for API 21 when the manufacturer string does not
            // match. It uses the same three checks in the same 0, 1, 3 order.
            Map<Integer, Boolean> enableSteps = new LinkedHashMap<>();

            int[] stepKeyList = {0, 1, 3};
            boolean[] stepValList = {drawOverEnabled, accessibilityEnabled, uninstallEnabled};

            for (int i = 0; i < 3; i++) {
                if (!stepValList[i]) {  // if (!step value)
                    enableSteps.put(stepKeyList[i], stepValList[i]);
                }
            }

            stepsRemaining = enableSteps.size();
            if (stepsRemaining > 0) { // return first uncompleted step
                return enableSteps.entrySet().iterator().next().getKey();
            }
        }
        // With every step done, stepsRemaining is 0. The switch in configureStepUi has no case 4,
        // so the widgets keep their previous content, and checkSetupCompletion then leaves the
        // screen.
        return 4;  // if all steps complete -> UI don't care;
    }

    private void completeSetup() {
        // Clearing both request flags keeps any later reminder check from showing a dialog for a
        // step that has been completed.
        accessibilityRequested = false;
        uninstallRequested = false;
        Intent intent = new Intent(this, TabletUIControllerActivity.class);
        startActivity(intent);
        // finish only marks the activity for closing, so the preference and analytics work below
        // still runs.
        finish();
        SharedPreferences preferences = getSharedPreferences("monitor", 0);
        SharedPreferences.Editor prefsEditor = preferences.edit();
        // This Firebase event is logged at most once per preferences store, and only after the
        // usage-stats event was recorded by onResume's step 3 case.
        if (preferences.getBoolean("FIRE_BASE_INITIAL_SETUP_USAGE_STATS_EVENT_REPORT_KEY", false)
                && !preferences.getBoolean("FIRE_BASE_INITIAL_SETUP_UNINSTALL_PROTECTION_EVENT_REPORT_KEY", false)) {
            Bundle params = new Bundle();
            firebaseAnalytics.logEvent("new_setup_uninstall_protec_done2", params);
            prefsEditor.putBoolean("FIRE_BASE_INITIAL_SETUP_UNINSTALL_PROTECTION_EVENT_REPORT_KEY", true);
            prefsEditor.apply();
            timber.log.Timber.d("FIRE_BASE_INITIAL_SETUP_UNINSTALL_PROTECTION_EVENT_REPORT_KEY is set to true");
        }
    }

    private void performNextEnableAction() {
        // Called from the action button. In the kids flow nextStepToPerform is fixed at 1, so the
        // button always opens accessibility settings. A value of 4 does nothing.
        timber.log.Timber.d("performNextEnableAction with nextStepToPerform of %s ", nextStepToPerform);
        switch (nextStepToPerform) {
            case 0:
                requestDrawOverPermission();
                break;
            case 1:
                openAccessibilitySettings();
                break;
            case 3:
                requestDeviceAdmin();
                break;
            default:
                break;
        }
    }

    /** Called from onResume to show a reminder for the next uncompleted step,
     *  or to finish the setup when all steps are done
     */
    private void checkSetupCompletion() {
        // stepsRemaining comes from the configureStepUi call just before this one in onResume.
        // When this method is reached from onActivityResult, it still holds the value from the
        // previous resume.
        timber.log.Timber.d("performReturnToHereCheck: steps remaining %s", stepsRemaining);

        // Outside the kids flow, completeSetup runs whatever MonitorState.isMonitorActive returns.
        // The kids flow only closes the screen.
        if (stepsRemaining == 0) { // All setup is done
            if (!launchedByKids) {
                if (!MonitorState.isMonitorActive(this.getApplicationContext())) {
                    completeSetup();
                } else {
                    completeSetup();
                }
            }
            finish();
            return;
        }

        // Show persistent reminders of any steps not completed
        // LEGACY = (if below API 21, or exactly API 21 on LG)
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP
                && (Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP
                || Build.MANUFACTURER.toUpperCase().contains("LG"))) {

            // Show Reminder for missing Accessibility Service
            if ((!SetUpHelper.isAccessibilityServiceEnabled(this)
                    && !accessibilityDeclined) || (!MonitorHelper.isDeviceAdminActive(this))) {

                // The outer condition holds when accessibility is off and not declined, or when
                // device admin is inactive. Only the first case leads here to the required
                // accessibility reminder, and only after openAccessibilitySettings has set
                // accessibilityRequested.
                if (!SetUpHelper.isAccessibilityServiceEnabled(this)) {
                    if (accessibilityRequested) {
                        String reminderMsg = getResources().getString(
                                R.string.must_enable_accessibility_service);
                        String titleMsg = getResources().getString(
                                R.string.accessibility_service);

                        showRequiredAccessibilityDialog(titleMsg, reminderMsg);
                    } else if (accessibilityRequested && !accessibilityDeclined) {
                        String reminderMsg = getResources().getString(
                                R.string.should_enable_accessibility_service);
                        String titleMsg = getResources().getString(
                                R.string.accessibility_service);

                        showOptionalAccessibilityDialog(titleMsg, reminderMsg);
                    }
                }
            } else {
                // Reached when accessibility is on or declined and device admin is active.
                // completeSetup then runs even if stepsRemaining is nonzero, for example when only
                // the overlay permission is missing.
                if (!MonitorState.isMonitorActive(this.getApplicationContext())) {
                    completeSetup();
                } else {
                    completeSetup();
                }
            }

            // SetUpHelper.isLegacyTabletCheckPassed chooses between two reminders. One is the
            // required uninstall reminder, whose Decline closes the screen. The other is the
            // optional one, whose "no thanks" is saved and suppresses it afterwards through
            // uninstallDeclined.
            if (SetUpHelper.isLegacyTabletCheckPassed()) {
                // Show Reminder for mandatory Device Admin support
                if (uninstallRequested && !MonitorHelper.isDeviceAdminActive(this)) {
                    String reminderMsg = getResources().getString(R.string.must_enable_uninstall_protection);
                    String titleMsg = getResources().getString(R.string.uninstallProtection);
                    showRequiredUninstallDialog(titleMsg, reminderMsg);
                }
            } else {
                // Show Reminder for non-mandatory Device Admin support
                if (uninstallRequested && !MonitorHelper.isDeviceAdminActive(this)
                        && !uninstallDeclined) {
                    String reminderMsg = getResources().getString(R.string.should_enable_uninstall_protection);
                    String titleMsg = getResources().getString(R.string.uninstallProtection);
                    showOptionalUninstallDialog(titleMsg, reminderMsg);
                }
            }
        } else {
            // Shows only when the polling task reported the overlay grant, while
            // PermissionUtil.hasOverlayPermission, checked in getFirstIncompleteStep, still
            // returned false.
            if (!drawOverEnabled && drawOverGranted) {
                String reminderMessage = getResources().getString(R.string.must_enable_draw_over);
                String titleMsg = getResources().getString(R.string.permission_draw_over_title);
                showRequiredDrawOverDialog(titleMsg, reminderMessage);
            }

            // Show Reminder for missing Accessibility Service
            if (!accessibilityEnabled && accessibilityRequested) {
                // The return keeps the accessibility and uninstall reminders from both appearing
                // in one pass. The overlay dialog above can still be open underneath.
                String reminderMsg = getResources().getString(R.string.must_enable_accessibility_service);
                String titleMsg = getResources().getString(R.string.accessibility_service);
                showRequiredAccessibilityDialog(titleMsg, reminderMsg);
                return;
            }

            if (!uninstallEnabled && uninstallRequested) {
                // Reached only when no accessibility reminder was shown in this pass and a device
                // admin request is still pending.
                String reminderMsg = getResources().getString(R.string.must_enable_uninstall_protection);
                String titleMsg = getResources().getString(R.string.uninstallProtection);
                showRequiredUninstallDialog(titleMsg, reminderMsg);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestDrawOverPermission() {
        // Polling starts before settings opens, so the screen comes back as soon as the grant is
        // seen, without the user pressing back. The action string is the platform's
        // overlay-settings action, which exists from API 23; onActivityResult handles the result
        // code.
        startDrawOverTimer(getApplicationContext());
        Intent intent = new Intent();
        intent.setAction("android.settings.action.MANAGE_OVERLAY_PERMISSION");
        startActivityForResult(intent, REQUEST_DRAW_OVER_PERMISSION);
    }

    // Configure the UI display based on what needs to be done and which step we're on
    private void configureStepUi() {
        // Reads the extra from the current intent, which onNewIntent replaces through setIntent.
        // The kids mode is therefore decided again on every resume.
        String launchedBy = getIntent().getStringExtra("launchedBy");
        timber.log.Timber.d("setButtonsAsRequired:: launched by: %s ", launchedBy);

        if (launchedBy != null && launchedBy.equalsIgnoreCase("AppControlBC")) {
            launchedByKids = true;
        } else {
            launchedByKids = false;
        }

        // Kids flow: only the accessibility step
        if (launchedByKids) {
            // The kids flow always shows the accessibility step and reports one step left
            // until the accessibility service is enabled.
            nextStepToPerform = 1;
            stepsRemaining = SetUpHelper.isAccessibilityServiceEnabled(this) ? 0 : 1;

            // Only one step exists in the kids flow, so the progress indicators and the title are
            // hidden.
            progressStep1.setVisibility(View.GONE);
            progressStep2.setVisibility(View.GONE);
            progressStep4.setVisibility(View.GONE);
            titleText.setVisibility(View.GONE);
            stepTitleText.setText(R.string.tamperPreventionKidsVersion);
            reasonText.setText(R.string.anti_tamper_para_1_new_kids_version);
            stepImage.setImageDrawable(getResources().getDrawable(R.drawable.access_new_crop));

            // Tapping the image does the same as the action button, which routes to step 1 here.
            stepImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAccessibilitySettings();
                }
            });

            actionButton.setText(R.string.enableAntiTamperKidsVersion);
        } else { // NOT going directly into kidsView, ie., regular monitor setup

            // Resets and shows the progress indicators for the regular flow before the current
            // step is highlighted.
            setupInitialUi(launchedBy);

            titleText.setVisibility(View.VISIBLE);
            // Also refreshes stepsRemaining, which checkSetupCompletion reads right after in
            // onResume.
            nextStepToPerform = getFirstIncompleteStep();

            switch (nextStepToPerform) {
                case 0:
                    stepTitleText.setText(R.string.permission_draw_over_title);
                    reasonText.setText(R.string.draw_over_reason);
                    actionWordsText.setText(R.string.draw_over_action_words);
                    stepImage.setImageDrawable(getResources().getDrawable(R.drawable.setup_draw_over));
                    stepImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            requestDrawOverPermission();
                        }
                    });
                    actionButton.setText(R.string.enable);
                    // Highlights the indicator for this step; setStepActive deselects the other
                    // two.
                    setStepActive(0);

                    // Hide unused permission UI
                    permissionsListView.setVisibility(View.GONE);
                    break;

                case 1:
                    stepTitleText.setText(R.string.antiTamper);
                    reasonText.setText(R.string.anti_tamper_reason);
                    actionWordsText.setText(R.string.anti_tamper_action_words);
                    stepImage.setImageDrawable(getResources().getDrawable(R.drawable.access_new_crop));
                    stepImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openAccessibilitySettings();
                        }
                    });
                    actionButton.setText(R.string.enable);
                    setStepActive(1);

                    // Hide unused permission UI
                    permissionsListView.setVisibility(View.GONE);
                    break;

                case 3:
                    stepTitleText.setText(R.string.uninstallProtection_device_admin);

                    // The policy list holds 3 entries, or 2 when BuildUtil.isLegacyDevice() is
                    // true and the password entry is left out. The third entry has an empty name
                    // and shows only its info text.
                    List<PermissionListAdapter.PermissionItem> secLayers = new ArrayList<>();

                    // Device Admin security item 1/3
                    PermissionListAdapter.PermissionItem permissionItem = new PermissionListAdapter.PermissionItem();
                    permissionItem.name = getString(R.string.device_admin_policy_camera_title);
                    permissionItem.info = getString(R.string.device_admin_policy_camera_reason);
                    // Device Admin security item 2/3
                    PermissionListAdapter.PermissionItem permissionItem2 = new PermissionListAdapter.PermissionItem();
                    permissionItem2.name = getString(R.string.device_admin_policy_password_title);
                    permissionItem2.info = getString(R.string.device_admin_policy_passwword_reason);
                    // Device Admin security item 3/3
                    PermissionListAdapter.PermissionItem permissionItem3 = new PermissionListAdapter.PermissionItem();
                    permissionItem3.name = "";
                    permissionItem3.info = getString(R.string.device_admin_policy_additional_tamper);

                    secLayers.add(permissionItem);
                    if (!BuildUtil.isLegacyDevice()) {
                        secLayers.add(permissionItem2);
                    }
                    secLayers.add(permissionItem3);

                    reasonText.setText(getString(R.string.device_admin_policy_intro));
                    // The list is made visible only for this step; the other cases hide it, so it
                    // disappears once device admin is no longer the current step.
                    PermissionListAdapter adapter = new PermissionListAdapter(this, secLayers);
                    permissionsListView.setAdapter(adapter);
                    permissionsListView.setVisibility(View.VISIBLE);

                    actionWordsText.setText(R.string.device_admin_action_words);
                    stepImage.setImageDrawable(getResources().getDrawable(R.drawable.device_admin_crop));

                    stepImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            requestDeviceAdmin();
                        }
                    });

                    actionButton.setText(R.string.enable);
                    setStepActive(3);
                    break;
            }
        }
    }

    // Opens the accessibility settings so the user can enable the accessibility service
    public void openAccessibilitySettings() {
        // Records an approved package name in MonitorState before leaving the app. The kids flow
        // records its own fixed value instead of the settings action.
        try {
            if (launchedByKids) {
                MonitorState.getInstance().setApprovedPackageName("antiTamperServiceSettingForKids");
            } else {
                MonitorState.getInstance().setApprovedPackageName(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            }
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            startActivity(intent);
            // These lines run only if startActivity did not throw. If no settings activity exists,
            // the exception skips the flag, the timer and the analytics event together.
            accessibilityRequested = true;
            startAccessibilityTimer(getApplicationContext());

            String accessibilityEvent;
            // The analytics action name depends on MonitorState.isNewRegistration, so attempts
            // after a new registration are counted apart from the rest.
            if (MonitorState.isNewRegistration()) {
                accessibilityEvent = "accessibility_attempt_new";
                timber.log.Timber.d("EnableAccessibilityService is called After new registration");
            } else {
                accessibilityEvent = "accessibility_attempt_old";
                timber.log.Timber.d("EnableAccessibilityService is called w/o registration");
            }

            Tracker tracker = MyApplication.getTracker();
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Anti-tamper")
                    .setAction(accessibilityEvent)
                    .setLabel("Parental_Control")
                    .setValue(1L)
                    .build());
        } catch (ActivityNotFoundException ignored) {
        }
    }

    // Request Device Admin, for uninstall protection
    public void requestDeviceAdmin() {
        // Device admin is gated behind accessibility unless accessibility was declined. In that
        // case only an info dialog appears, and uninstallRequested stays unchanged.
        if (!accessibilityDeclined && !SetUpHelper.isAccessibilityServiceEnabled(this)) {
            String infoMessage = getResources().getString(R.string.please_enable_accessibility_first);

            showInfoDialog(false, null, infoMessage);
        } else {
            // The flag is raised before the system screen opens, so checkSetupCompletion on return
            // can remind the user if the admin was not activated.
            uninstallRequested = true;
            ComponentName componentName = new ComponentName(this, DeviceAdminSample.class);
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName);
            // add the explanation text
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    getString(R.string.uninstall_protection_desp));
            // Records "com.android.settings" as the approved package in MonitorState before the
            // system device admin screen is shown.
            MonitorState.getInstance().setApprovedPackageName("com.android.settings");
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // onActivityResult runs before onResume. The checkSetupCompletion call here therefore uses
        // the stepsRemaining from the previous resume, and onResume recomputes it right after.
        super.onActivityResult(requestCode, resultCode, data);
        timber.log.Timber.d("onActivityResult");
        if (requestCode == REQUEST_DRAW_OVER_PERMISSION) {
            // Only the overlay request is handled, and only when BuildUtil.isLegacyDevice() is
            // true; on other devices the returning onResume does all the checking.
            if (BuildUtil.isLegacyDevice()) {
                if (Settings.canDrawOverlays(this)) {
                    drawOverEnabled = true;
                    checkSetupCompletion();
                } else {
                    String reminderMessage = getResources().getString(R.string.must_enable_draw_over);
                    String titleMsg = getResources().getString( R.string.permission_draw_over_title);
                    showRequiredDrawOverDialog(titleMsg, reminderMessage);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Other views use their own anonymous listeners, so only the action button reaches this
        // method.
        if (v == actionButton) {
            performNextEnableAction();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        timber.log.Timber.d("onCreate");
        setContentView(R.layout.enable_anti_tamper_new_4_step);
        // Marks the screen as shown through MonitorHelper as soon as it is created, before any
        // step has been done.
        MonitorHelper.setUninstallProtectionShown(this, true);

        firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());

        titleText = (TextView) findViewById(R.id.regTitle1);
        progressStep1 = findViewById(R.id.progress1);
        progressStep2 = findViewById(R.id.progress2);
        progressStep4 = findViewById(R.id.progress4);
        stepTitleText = (TextView) findViewById(R.id.step_1_of_3_textview);
        reasonText = (TextView) findViewById(R.id.words_reason);
        actionWordsText = (TextView) findViewById(R.id.words_action);
        stepImage = (ImageView) findViewById(R.id.accessibilityImage);
        actionButton = (Button) findViewById(R.id.button_action);
        // Views are bound once here. configureStepUi, run on each onResume, only changes their
        // content and visibility.
        actionButton.setOnClickListener(this);

        permissionsListView = (ListView) findViewById(R.id.permissions_list_view);
        // Hidden until configureStepUi reaches the device admin step.
        permissionsListView.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timber.log.Timber.d("onDestroy");
        // Each field is read once into a local, so the null check and cancel use the same Timer
        // even if a polling task nulls the field on its thread meanwhile. Cancelling stops the
        // tasks from relaunching this screen after it is gone.
        Timer timer = drawOverTimer;
        if (timer != null) {
            timer.cancel();
        }
        timer = accessibilityTimer;
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent lets configureStepUi, in the onResume that follows, read the new
        // launchedBy extra.
        setIntent(intent);

        String launchedBy = intent.getStringExtra("launchedBy");
        timber.log.Timber.d("onNewIntent:: launched by: %s ", launchedBy);

        if (launchedBy != null && launchedBy.equalsIgnoreCase("AppControlBC")) {
            launchedByKids = true;
        } else {
            launchedByKids = false;
            // Only the regular flow resets the progress indicators here. In the kids flow,
            // configureStepUi hides them on resume.
            setupInitialUi(launchedBy);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        timber.log.Timber.d("onResume");

        // Loads the saved declines before configureStepUi and checkSetupCompletion, which both
        // depend on them.
        SharedPreferences mon = getSharedPreferences("monitor", 0);
        // Set default state of booleans for accessibilityDeclined and uninstallDeclined
        accessibilityDeclined = mon.getBoolean("ACCESSIBILITY_DECLINED_PREFS_KEY", false);
        uninstallDeclined = mon.getBoolean("UNINSTALL_PROTECTION_DECLINED_PREFS_KEY", false);


        try {
            mon.getLong("regDate", 0);
            SharedPreferences.Editor prefsEditor = mon.edit();

            // The switch uses the step chosen on the previous resume, because configureStepUi runs
            // after it. Each event is guarded by its own preference key, so it is logged at most
            // once. Any exception is swallowed, so analytics failures never block the step UI.
            switch (nextStepToPerform) {
                case 0:
                    if (!mon.getBoolean("FIRE_BASE_INITIAL_SETUP_BEFORE_DRAWOVERLAY_EVENT_REPORT_KEY", false)) {
                        Bundle params = new Bundle();
                        firebaseAnalytics.logEvent("new_setup_before_draw_overlay2", params);
                        prefsEditor.putBoolean("FIRE_BASE_INITIAL_SETUP_BEFORE_DRAWOVERLAY_EVENT_REPORT_KEY", true);
                        prefsEditor.apply();
                        Logger.log(TAG, "FIRE_BASE_INITIAL_SETUP_ACCESSIBILITY_EVENT_REPORT_KEY is set to true");
                    }
                    break;
                case 1:
                    // draw over step is done: report it once
                    if (!mon.getBoolean("FIRE_BASE_INITIAL_SETUP_DRAWOVERLAY_EVENT_REPORT_KEY", false)) {
                        Bundle params = new Bundle();
                        firebaseAnalytics.logEvent("new_setup_draw_overlay_done2", params);
                        prefsEditor.putBoolean("FIRE_BASE_INITIAL_SETUP_DRAWOVERLAY_EVENT_REPORT_KEY", true);
                        prefsEditor.apply();
                        Logger.log(TAG, "FIRE_BASE_INITIAL_SETUP_ACCESSIBILITY_EVENT_REPORT_KEY is set to true");
                    }
                    break;
                case 3:
                    // report the usage stats step once, after the accessibility step was reported
                    if (mon.getBoolean("FIRE_BASE_INITIAL_SETUP_ACCESSIBILITY_EVENT_REPORT_KEY", false)) {
                        if (!mon.getBoolean("FIRE_BASE_INITIAL_SETUP_USAGE_STATS_EVENT_REPORT_KEY", false)) {
                            Bundle params = new Bundle();
                            firebaseAnalytics.logEvent("new_setup_usage_stats_done2", params);
                            prefsEditor.putBoolean("FIRE_BASE_INITIAL_SETUP_USAGE_STATS_EVENT_REPORT_KEY", true);
                            prefsEditor.apply();
                            Logger.log(TAG, "FIRE_BASE_INITIAL_SETUP_USAGE_STATS_EVENT_REPORT_KEY is set to true");
                        }
                    }
                    break;
            }

        } catch (Exception exception) {
        }

        // Configure the UI display based on what needs to be done and which step we're on
        configureStepUi();

        // Carry out steps completion check
        checkSetupCompletion();
    }

    @Override
    protected void onStart() {
        super.onStart();
        timber.log.Timber.d("onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        timber.log.Timber.d("onStop");
    }

    /**
     * showOptionalAccessibilityDialog
     * @param permissionTitle permission title shown on dialog
     * @param permissionMessage help string shown on dialog
     */
    private void showOptionalAccessibilityDialog(String permissionTitle, String permissionMessage) {
        // This dialog has only an Enable button and cannot be cancelled, so its only way forward
        // opens accessibility settings.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(permissionTitle);
        builder.setMessage(permissionMessage);
        builder.setPositiveButton(getString(R.string.enable), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openAccessibilitySettings();
            }
        });

        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    /**
     * startDrawOverTimer
     * @param context used for the timer StartActivity
     */
    private void startDrawOverTimer(Context context) {
        // An existing Timer is reused, so each call schedules one more polling task on it and
        // resets the shared start time. A new Timer is made only after a task has cancelled and
        // nulled the old one.
        timber.log.Timber.d("System alert window timer task: enableSystemAlertWindowPermission() entered ");
        if (drawOverTimer == null) {
            drawOverTimer = new Timer();
        }

        TimerTask timertaskDrawOver = new TimerTask() {
            @Override
            public void run() {
                // The overlay check runs only when BuildUtil.isLegacyDevice() is true. Otherwise
                // checkResult stays false and only the ten-minute expiry stops the task.
                boolean checkResult = false;

                if (BuildUtil.isLegacyDevice()) {
                    if (Settings.canDrawOverlays(context)) {
                        // The task runs off the UI thread with the application context, so
                        // FLAG_ACTIVITY_NEW_TASK is needed to start the activity and bring this
                        // screen back.
                        Intent intent = new Intent(context, UninstallProtectionActivity_4_Step.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplicationContext().startActivity(intent); // bring this screen back
                        drawOverGranted = true;
                        checkResult = true;
                        Logger.log(TAG, "System alert window timerDrawOver task: "
                                + "Permission is granted ");
                    }
                }

                //The following code is to stop the timer after 10 mins
                boolean timesup = false;
                // 600000 ms is ten minutes from the last scheduling. Each run happens every 300 ms
                // until then.
                if (drawOverTimerStart > 0
                        && (System.currentTimeMillis() - drawOverTimerStart) > 600000L) {
                    timesup = true;
                    Logger.log(TAG, " timerDrawOver expired after 10 mins ");
                }

                // Do we have permission, or did the timer expire
                boolean doTimerCancel = checkResult
                        || timesup;

                // cancel stops every task on this Timer and purge drops them from its queue. The
                // field is then nulled, so the next startDrawOverTimer creates a fresh Timer.
                if (doTimerCancel && drawOverTimer != null) {// stop timerDrawOver here!
                    drawOverTimer.cancel();
                    if (drawOverTimer != null) {
                        drawOverTimer.purge();
                        Logger.log(TAG, "System alert window timerDrawOver task: "
                                + "timerDrawOver is purged! ");
                    }

                    drawOverTimer = null;
                }
            }
        };

        try {
            // Start timerDrawOver background task to check the permission state and start the app
            drawOverTimer.scheduleAtFixedRate(timertaskDrawOver, 100, 300);
            drawOverTimerStart = System.currentTimeMillis();
        } catch (Exception exception) {
            timber.log.Timber.d("System alert window timerDrawOver scheduling error:  %s", exception.getMessage());
        }

        timber.log.Timber.d("System alert window permission check timerDrawOver is started! ");
    }

    // Shows the progress indicators unless launched by AppControlBC
    private void setupInitialUi(String launchedByKids) {
        // The parameter is the raw launchedBy extra string. The indicators start hidden and are
        // shown for every launcher other than "AppControlBC", including a null extra.
        timber.log.Timber.d("initialUISetUp launched by %s", launchedByKids);

        progressStep1.setVisibility(View.GONE);
        progressStep2.setVisibility(View.GONE);
        progressStep4.setVisibility(View.GONE);

        if (launchedByKids == null || !launchedByKids.equalsIgnoreCase("AppControlBC")) {

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP
                    && (Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP
                    || Build.MANUFACTURER.toUpperCase().contains("LG"))) {

                progressStep1.setVisibility(View.VISIBLE);
                progressStep2.setVisibility(View.VISIBLE);
                progressStep4.setVisibility(View.VISIBLE);

            } else {
                progressStep1.setVisibility(View.VISIBLE);
                progressStep2.setVisibility(View.VISIBLE);
                progressStep4.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * showRequiredDrawOverDialog
     * @param permissionTitle permission title shown on dialog
     * @param permissionMessage help string shown on dialog
     */
    private void showRequiredDrawOverDialog(String permissionTitle, String permissionMessage) {
        // Enable here restarts only the polling task and does not reopen the settings screen.
        // Decline closes the setup screen without saving any decline.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(permissionTitle);
        builder.setMessage(permissionMessage);
        builder.setPositiveButton(getString(R.string.enable), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startDrawOverTimer(UninstallProtectionActivity_4_Step.this);
            }
        });

        builder.setNegativeButton(getString(R.string.decline), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Tracker tracker = MyApplication.getTracker();
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Anti-tamper")
                        .setAction("draw_over_declined")
                        .setLabel("Parental_Control")
                        .setValue(1L)
                        .build());

                finish();
            }
        });

        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    /**
     * startAccessibilityTimer
     * @param context used for StartActivity
     */
    private void startAccessibilityTimer(Context context) {
        // Same reuse pattern as startDrawOverTimer: each call adds a task to the existing Timer
        // and resets the shared start time.
        if (accessibilityTimer == null) {
            accessibilityTimer = new Timer();
        }

        TimerTask timertaskAccess = new TimerTask() {
            @Override
            public void run() {
                boolean result = false;
                // Unlike the overlay task, this check runs on every device. A positive result
                // brings this screen back through a NEW_TASK intent from the application context.
                if (SetUpHelper.isAccessibilityServiceEnabled(context)) {
                    timber.log.Timber.d(" Initial setup:  Accessibility enabled ");
                    Intent intent = new Intent(context, UninstallProtectionActivity_4_Step.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(intent);
                    result = true;
                }

                //The following code is to stop the timer after 5 mins
                boolean timesup = false;
                // 300000 ms is five minutes from the last scheduling, after which the task stops
                // polling even if the service was never enabled.
                if (accessibilityTimerStart > 0
                        && (System.currentTimeMillis() - accessibilityTimerStart) > 300000L) {
                    timesup = true;
                    timber.log.Timber.d(" Accessibility timer expired after 5 min ");
                }

                // Do we have permission, or did the timer expire
                boolean doTimerCancel = result
                        || timesup;

                // cancel, purge and nulling the field let a later openAccessibilitySettings start
                // over with a new Timer.
                if (doTimerCancel && accessibilityTimer != null) {// stop accessibilityTimer here!
                    accessibilityTimer.cancel();
                    if (accessibilityTimer != null) {
                        accessibilityTimer.purge();
                        timber.log.Timber.d("Accessibility timer purged");
                    }

                    accessibilityTimer = null;
                }
            }
        };

        try {
            // Start accessibilityTimer background task to check the service state and start the app
            accessibilityTimer.scheduleAtFixedRate(timertaskAccess, 100, 300);
            accessibilityTimerStart = System.currentTimeMillis();
        } catch (Exception exception) {
            timber.log.Timber.d("Accessibility timer scheduling error: %s", exception.getMessage());
        }

        timber.log.Timber.d("Accessibility check timer is started! ");
    }

    /**
     * setStepActive
     * @param step the number of the active step (0, 1, 3)
     */
    private void setStepActive(int step) {
        // The selected state drives the indicator's look. A value other than 0, 1 or 3 leaves all
        // three indicators as they were.
        timber.log.Timber.d("setStepActive %s ", step);
        switch (step) {
            case 0:
                progressStep1.setSelected(true);
                progressStep2.setSelected(false);
                progressStep4.setSelected(false);
                break;
            case 1:
                progressStep1.setSelected(false);
                progressStep2.setSelected(true);
                progressStep4.setSelected(false);
                break;
            case 3:
                progressStep1.setSelected(false);
                progressStep2.setSelected(false);
                progressStep4.setSelected(true);
                break;
            default:
                break;
        }
    }

    /**
     * showInfoDialog
     * @param showTitle show the App Title for the dialog
     * @param permissionTitle title of the dialog
     * @param permissionMessage help string
     */
    private void showInfoDialog(boolean showTitle, String permissionTitle, String permissionMessage) {
        // requestDeviceAdmin passes false and a null title, so only the message is shown. The OK
        // button just dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (showTitle) {
            builder.setTitle(permissionTitle);
        }
        builder.setMessage(permissionMessage);

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // just close
            }
        });

        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    /**
     * showRequiredAccessibilityDialog
     * @param permissionTitle permission title shown on dialog
     * @param permissionMessage help string
     */
    private void showRequiredAccessibilityDialog(String permissionTitle, String permissionMessage) {
        // In the kids flow no required reminder appears; the user only has the step screen and its
        // button.
        if (launchedByKids) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(permissionTitle);
        builder.setMessage(permissionMessage);

        builder.setPositiveButton(getString(R.string.enable), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openAccessibilitySettings();
            }
        });

        builder.setNegativeButton(getString(R.string.decline), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing the request flag stops the reminder from reappearing.
                // accessibilityDeclined is not saved, so a later visit still gates device admin
                // behind accessibility.
                accessibilityRequested = false;

                Tracker tracker = MyApplication.getTracker();
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Anti-tamper")
                        .setAction("accessibility_declined")
                        .setLabel("Parental_Control")
                        .setValue(1L)
                        .build());

                finish();
            }
        });

        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

}
