/*
 * Walks the user through two setup steps: enabling the accessibility service, then activating this
 * app as a device administrator. Once both are settled, it hands off to
 * TabletUIControllerActivity. onStart reloads the persisted decline flags from the "monitor"
 * preferences and redraws the step views. onResume then runs showPermissionPrompts, which reads
 * the in-memory request and decline flags together with the live system state to choose a dialog,
 * if any. Each button sends the user to a system settings screen and sets its request flag, so the
 * next onResume, after the user comes back from settings, checks the outcome. Dialog buttons
 * either retry the same request, record a decline, or finish the activity.
 */
package com.teldelin.activity;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.teldelin.MyApplication;
import com.teldelin.broadcaster.DeviceAdminSample;
import com.teldelin.service.MonitorState;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.FontUtils;
import com.teldelin.util.Logger;
import com.teldelin.util.MonitorHelper;
import com.teldelin.util.SetUpHelper;

public class UninstallProtectionActivity extends FontActivity implements View.OnClickListener {

    private static final String TAG = UninstallProtectionActivity.class.getSimpleName();
    private Button accessibilityButton;
    private Button uninstallButton;
    /**
     * Set only when the device-admin screen is launched, so showPermissionPrompts can tell a
     * return from settings apart from a first visit.
     */
    private boolean uninstallRequested;
    private boolean accessibilityRequested;
    private TextView guidanceText;
    private TextView secondaryText;
    private TextView accessibilityStatusText;
    private TextView step1Label;
    private TextView step2Label;
    /**
     * Loaded from preferences in onStart. This class reads ACCESSIBILITY_DECLINED_PREFS_KEY but
     * never writes it; only the uninstall decline key is written here.
     */
    private boolean accessibilityDeclined;
    private boolean uninstallDeclined;

    /**
     * Clears both request flags, opens the tablet UI screen and finishes this one, so Back from
     * there does not come back here.
     */
    private void returnToTabletUi() {
        accessibilityRequested = false;
        uninstallRequested = false;
        Intent returnIntent = new Intent(this, TabletUIControllerActivity.class);
        startActivity(returnIntent);
        finish();
    }

    /**
     * The uninstall checks at the end still run after returnToTabletUi is chosen, but both need an
     * inactive device admin, so they show nothing in that case.
     */
    private void showPermissionPrompts() {
        // both permissions are settled, nothing left to ask for
        if ((SetUpHelper.isAccessibilityServiceEnabled(this) || accessibilityDeclined)
                && MonitorHelper.isDeviceAdminActive(this)) {
            // Example: accessibility was declined earlier and the admin is active, so the user
            // leaves even though the service is still off.
            returnToTabletUi();
        } else if (!SetUpHelper.isAccessibilityServiceEnabled(this)) {
            // accessibility was requested but is still disabled
            if (accessibilityRequested && SetUpHelper.isLegacyCheckPassed()) {
                // The declinable dialog offers Decline, which finishes the activity; it is used
                // only when the legacy check passes.
                showAccessibilityDeclinableDialog(getResources().getString(R.string.accessibility_service), getResources()
                        .getString(R.string.must_enable_accessibility_service));

            } else if (accessibilityRequested && SetUpHelper.isSdkAtLeastGingerbread() && !accessibilityDeclined) {
                // This fallback dialog has only an Enable button and is suppressed once
                // accessibility has been declined.
                showAccessibilityRequiredDialog(getResources().getString(R.string.accessibility_service), getResources()
                        .getString(R.string.should_enable_accessibility_service));
            }
        }

        // uninstall protection was requested but is still disabled
        if (SetUpHelper.isLegacyTabletCheckPassed()) {
            if (uninstallRequested && !MonitorHelper.isDeviceAdminActive(this)) {
                showUninstallDeclinableDialog(getResources().getString(R.string.uninstallProtection), getResources()
                        .getString(R.string.must_enable_uninstall_protection));
            }
        } else {
            if (uninstallRequested && !MonitorHelper.isDeviceAdminActive(this) && !uninstallDeclined) {
                showUninstallProtectionPrompt(getResources().getString(R.string.uninstallProtection), getResources()
                        .getString(R.string.should_enable_uninstall_protection));
            }
        }
    }

    /**
     * The accessibility row is changed only when the legacy check passes; otherwise it keeps its
     * layout defaults.
     */
    private void updateStatusViews() {
        if (SetUpHelper.isLegacyCheckPassed() && !SetUpHelper.isAccessibilityServiceEnabled(this)) {
            if (MonitorHelper.isDeviceAdminActive(this)) {
                // The "step 1" label is hidden once the device admin is already active.
                step1Label.setVisibility(View.GONE);
            } else {
                step1Label.setVisibility(View.VISIBLE);
            }
            accessibilityButton.setVisibility(View.VISIBLE);
            accessibilityButton.setBackgroundResource(R.drawable.signup_selector);
            accessibilityButton.setEnabled(true);
            accessibilityStatusText.setText(getString(R.string.please_enable_mmg_anti_tamper));
            accessibilityStatusText.setVisibility(View.VISIBLE);
        } else if (SetUpHelper.isLegacyCheckPassed() && SetUpHelper.isAccessibilityServiceEnabled(this)) {
            // An enabled service greys the button with the login style and disables it, so it
            // cannot be pressed again.
            accessibilityButton.setBackgroundResource(R.drawable.login_selector);
            accessibilityButton.setEnabled(false);
            accessibilityStatusText.setText(getString(R.string.enabled));
        }

        // the uninstall protection step is only shown once accessibility is enabled
        if (SetUpHelper.isAccessibilityServiceEnabled(this)) {
            if (!MonitorHelper.isDeviceAdminActive(this)) {
                step2Label.setVisibility(View.VISIBLE);
                uninstallButton.setBackgroundResource(R.drawable.signup_selector);
                uninstallButton.setVisibility(View.VISIBLE);
                guidanceText.setText(getString(R.string.doNow));
                guidanceText.setVisibility(View.VISIBLE);
                secondaryText.setVisibility(View.GONE);
            } else {
                step2Label.setVisibility(View.VISIBLE);
                uninstallButton.setBackgroundResource(R.drawable.login_selector);
                uninstallButton.setVisibility(View.VISIBLE);
                guidanceText.setVisibility(View.VISIBLE);
                guidanceText.setText(getString(R.string.enabled));
                secondaryText.setVisibility(View.GONE);
            }
        } else {
            step2Label.setVisibility(View.GONE);
            uninstallButton.setBackgroundResource(R.drawable.signup_selector);
            uninstallButton.setVisibility(View.GONE);
            guidanceText.setVisibility(View.GONE);
            secondaryText.setVisibility(View.GONE);
        }

    }

    /**
     * Marks the uninstall-protection screen as shown through MonitorHelper before any permission
     * check runs.
     */
    private void initViews() {
        setContentViewWithFont(R.layout.enable_anti_tamper);
        MonitorHelper.setUninstallProtectionShown(this, true);

        TextView continueButton1 = (TextView) findViewById(R.id.regTitle1);
        FontUtils.applyArabicBoldForPartner(this, continueButton1);

        // These lookups must happen in onCreate because onStart's updateStatusViews dereferences
        // all of these fields.
        accessibilityButton = (Button) findViewById(R.id.button_accessibility);
        accessibilityButton.setOnClickListener(this);
        FontUtils.applyArabicBoldForPartner(this, accessibilityButton);

        uninstallButton = (Button) findViewById(R.id.button_uninstall_protection);
        uninstallButton.setOnClickListener(this);
        FontUtils.applyArabicBoldForPartner(this, uninstallButton);

        accessibilityStatusText = (TextView) findViewById(R.id.regWords3);
        guidanceText = (TextView) findViewById(R.id.uninstall_protection_guidance);
        secondaryText = (TextView) findViewById(R.id.regWords2);
        step1Label = (TextView) findViewById(R.id.step_1_of_2_textview);
        step2Label = (TextView) findViewById(R.id.step_2_of_2_textview);
    }

    @Override
    public void onClick(View view) {
        // The two checks are separate ifs, but a view can match at most one of them.
        if (view == accessibilityButton) {
            enableAccessibilityService();
        }

        if (view == uninstallButton) {
            enableUninstallProtection();
        }
    }

    /**
     * Create the view <br>
     *
     * @param savedInstanceState the bundle <br>
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(TAG, "onCreate");
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.log(TAG, "onDestroy");
    }

    @Override
    protected void onResume() {
        super.onResume();
        showPermissionPrompts();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.log(TAG, "onStart");
        // Runs on every return to the foreground and always before onResume, so
        // showPermissionPrompts sees fresh flags; a missing key reads as false, meaning not
        // declined.
        SharedPreferences prefs = getSharedPreferences("monitor", MODE_PRIVATE);
        accessibilityDeclined = prefs.getBoolean("ACCESSIBILITY_DECLINED_PREFS_KEY", false);
        uninstallDeclined = prefs.getBoolean("UNINSTALL_PROTECTION_DECLINED_PREFS_KEY", false);
        updateStatusViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Start the Setting screen to enable accessibility
     */
    public void enableAccessibilityService() {
        try {
            // Records the settings action string as the approved package in MonitorState before
            // the settings screen opens.
            MonitorState.getInstance().setApprovedPackageName("android.settings.ACCESSIBILITY_SETTINGS");
            Logger.log(TAG, "EnableAccessibilityService is called");
            startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
            // Set only after startActivity returns. If no settings activity exists,
            // ActivityNotFoundException skips this flag and the analytics event, and the empty
            // catch swallows the error.
            accessibilityRequested = true;
            // The event action is "accessibility_attempt_new" when the web filter is active and
            // "accessibility_attempt_old" otherwise.
            String accessibilityTypeEvent = "accessibility_attempt_old";
            if (MonitorState.isWebFilterActive()) {
                accessibilityTypeEvent = "accessibility_attempt_new";
                Logger.log(TAG, "EnableAccessibilityService is called After new registration");

            } else {
                Logger.log(TAG, "EnableAccessibilityService is called w/o registration");
            }
            Tracker t = MyApplication.getTracker();
            // Build and send an Event.
            t.send(new HitBuilders.EventBuilder().setCategory("Anti-tamper").setAction(accessibilityTypeEvent)
                    .setLabel("TabletApp").setValue(1L).build());

        } catch (ActivityNotFoundException anf) {

        }
    }

    /**
     *  Start the Setting screen to enable uninstall protection
     */
    public void enableUninstallProtection() {
        // dont enable the uninstall protection without enabling accessibility service
        if (!accessibilityDeclined && !SetUpHelper.isAccessibilityServiceEnabled(this)) {
            // Blocked unless the service is enabled or was declined. Example: declined is true and
            // the service is off, so the admin screen still opens.
            showOkDialog(false, null, getResources().getString(R.string.please_enable_accessibility_first));
        } else {
            // Set before the launch so that the next onResume checks whether the admin became
            // active.
            uninstallRequested = true;
            ComponentName deviceAdmin = new ComponentName(this, DeviceAdminSample.class);
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.uninstall_protection_desp));
            // go to android settings for permissions with prompt
            MonitorState.getInstance().setApprovedPackageName("com.android.settings");
            // Started without requesting a result; the outcome is read through isDeviceAdminActive
            // in the following onResume.
            startActivity(intent);
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must pick Enable, which retries the request, or
     * No thanks. No thanks keeps the activity open.
     */
    private void showUninstallProtectionPrompt(final String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.enable), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dlg, int sumthin) {
                enableUninstallProtection();

            }
        });
        builder.setNegativeButton(getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
            @Override

            public void onClick(DialogInterface dlg, int sumthin) {
                // The user declined uninstall protection
                SharedPreferences prefs =
                        getSharedPreferences("monitor", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("UNINSTALL_PROTECTION_DECLINED_PREFS_KEY", true);
                // commit writes synchronously, so the stored decline is in place before onStart
                // reads it on the next visit.
                editor.commit();
                uninstallDeclined = true;
                // The in-memory flag is updated as well, so showPermissionPrompts stops offering
                // this prompt without waiting for onStart.
                updateStatusViews();
                Tracker t = MyApplication.getTracker();
                // Build and send an Event.
                t.send(new HitBuilders.EventBuilder().setCategory("Anti-tamper")
                        .setAction("uinstall_protection_no_thanks").setLabel("TabletApp").setValue(1L).build());
            }
        });
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    /**
     * This dialog has only an Enable button and cannot be cancelled, so the only way out is
     * through the accessibility settings screen.
     */
    private void showAccessibilityRequiredDialog(final String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.enable), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dlg, int sumthin) {
                enableAccessibilityService();

            }
        });
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    /**
     * The title is applied only when showTitle is true; OK just dismisses the dialog, and the
     * activity stays as it was.
     */
    private void showOkDialog(boolean showTitle, final String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (showTitle) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dlg, int sumthin) {

            }
        });
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    /**
     * Unlike No thanks, Decline clears the request but does not persist a decline, and it finishes
     * without opening the tablet UI.
     */
    private void showUninstallDeclinableDialog(final String title, String message) {
        // show box to say you need to enable uninstall protection
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.enable), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dlg, int sumthin) {
                enableUninstallProtection();

            }
        });
        builder.setNegativeButton(getString(R.string.decline), new DialogInterface.OnClickListener() {
            @Override

            public void onClick(DialogInterface dlg, int sumthin) {
                // The user declined uninstall protection
                uninstallRequested = false;
                Tracker t = MyApplication.getTracker();
                // Build and send an Event.
                t.send(new HitBuilders.EventBuilder().setCategory("Anti-tamper")
                        .setAction("uinstall_protection_declined").setLabel("TabletApp").setValue(1L).build());
                finish();
            }
        });
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    /**
     * Decline clears accessibilityRequested without persisting anything, then finishes, so a later
     * visit will ask again.
     */
    private void showAccessibilityDeclinableDialog(final String title, String message) {
        // show box to say you need to enable the accessibility service
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.enable), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dlg, int sumthin) {
                enableAccessibilityService();

            }
        });
        builder.setNegativeButton(getString(R.string.decline), new DialogInterface.OnClickListener() {
            @Override

            public void onClick(DialogInterface dlg, int sumthin) {
                // The user declined the accessibility service
                accessibilityRequested = false;
                Tracker t = MyApplication.getTracker();
                // Build and send an Event.
                t.send(new HitBuilders.EventBuilder().setCategory("Anti-tamper").setAction("accessibility_declined")
                        .setLabel("TabletApp").setValue(1L).build());
                finish();
            }
        });
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

}
