/*
 * Uninstalls this app after the user confirms. If the app is an active device admin, the admin is
 * removed first, a progress message shows for two seconds, and then the system uninstall screen
 * opens with request code 444. onActivityResult handles a cancelled or failed uninstall by
 * clearing the hidden flag. When MonitorState's permission monitor is on, it then asks the user to
 * re-add the admin with request code 364374. Most dialog endings call navigateBack, which just
 * runs onBackPressed.
 */
package com.teldelin.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teldelin.broadcaster.DeviceAdminSample;
import com.teldelin.service.MonitorState;
import com.teldelin.tabletsecurity.R;

/**
 * Activity class for uninstalling this app
 *
 */
public class UninstallThisAppActivity extends FontActivity {
    private Button uninstallButton;

    private ProgressBar progressBar;
    private TextView resultText;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 444 matches launchUninstallIntent. RESULT_OK needs no branch because the package is
        // being removed.
        if (requestCode == 444) { // result of the uninstall request
            if (resultCode == Activity.RESULT_CANCELED) {
                MonitorState.setAdminAppHidden(false);
                // the admin was removed for the uninstall and has to be enabled again
                if (MonitorState.isPermissionMonitorOn()) {
                    showReEnableAdminDialog();
                } else {
                    navigateBack();
                }
            } else if (resultCode == Activity.RESULT_FIRST_USER) {
                // uninstall was unsuccessful
                MonitorState.setAdminAppHidden(false);
                if (MonitorState.isPermissionMonitorOn()) {
                    showReEnableAdminDialog();
                } else {
                    showMessageDialog(getResources().getString(R.string.uninstallTeldeLin), getResources().getString(
                            R.string.uninstallTeldeLinFailedContactSupport));
                }
            }
        } else if (requestCode == 364374) { // result of the device admin request
            if (resultCode == Activity.RESULT_OK) {
                // uninstall protection got enabled
                navigateBack();
            } else {
                showMessageDialog(getResources().getString(R.string.uninstallProtection), getResources().getString(
                        R.string.uninstallProtectionEnableFailed));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithFont(R.layout.uninstall_this_app);

        // set up the uninstall button
        uninstallButton = (Button) findViewById(R.id.buttonUninstall);
        // Tapping the button only opens the confirmation dialog; nothing is removed until OK is
        // pressed there.
        uninstallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmUninstall();
            }
        });
        resultText = (TextView) findViewById(R.id.uninstall_app_result_text);
        // The result text and progress bar stay hidden until disableAdminAndUninstall starts
        // removing the admin.
        resultText.setVisibility(View.INVISIBLE);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);
        progressBar.setIndeterminate(true);
    }

    private void navigateBack() {
        onBackPressed();
    }

    /**
     * This method is to call default uninstall app
     *
     */
    private void launchUninstallIntent() {
        // uninstall this app
        if (Build.VERSION.SDK_INT >= 14) {
            // ICE_CREAM_SANDWICH
            Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
            // EXTRA_RETURN_RESULT makes the installer return a result code to onActivityResult
            // under request 444.
            uninstallIntent.setData(Uri.parse("package:com.teldelin.tabletsecurity"));
            uninstallIntent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            startActivityForResult(uninstallIntent, 444);
        } else {
            // On older platforms ACTION_DELETE is started without a result, so onActivityResult
            // never sees the outcome.
            Uri packageURI = Uri.parse("package:com.teldelin.tabletsecurity");
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
            startActivity(uninstallIntent);
        }
    }

    /**
     * This method is disable the admin
     */
    private void disableAdminAndUninstall() {
        // Hidden at the start and never shown again in this class, so the flow cannot be started
        // twice during the delay.
        uninstallButton.setVisibility(View.INVISIBLE);
        // disable admin setting
        ComponentName deviceAdmin;
        deviceAdmin = new ComponentName(this, DeviceAdminSample.class);
        DevicePolicyManager mgr = null;
        mgr = (DevicePolicyManager) this.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The MonitorState flags are set before the admin is removed; onActivityResult reads them
        // after a cancelled or failed uninstall.
        if (mgr.isAdminActive(deviceAdmin)) {
            MonitorState.setPermissionMonitorOn(true);
            MonitorState.setAdminAppHidden(true);
            MonitorState.setAccessibilityEnabled(true);
            mgr.removeActiveAdmin(deviceAdmin);
            // show progress while uninstall protection is deactivated
            progressBar.setVisibility(View.VISIBLE);
            resultText.setVisibility(View.VISIBLE);
            resultText.setText("Disabling Uninstall Protection");

            // The Handler is created on the UI thread, so after 2000 ms the runnable clears the
            // progress views and launches the uninstall there.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    progressBar.setVisibility(View.INVISIBLE);
                    resultText.setVisibility(View.INVISIBLE);
                    resultText.setText("");
                    // proceed with uninstall intent
                    launchUninstallIntent();
                }
            }, 2000);

        } else {
            // Without an active admin, uninstall starts at once and none of the MonitorState flags
            // are changed.
            launchUninstallIntent();
        }
    }

    /**
     * This method is to request admin to enable
     */
    private void requestDeviceAdmin() {
        // make sure that uninstall protection stay enabled
        ComponentName deviceAdmin = new ComponentName(this, DeviceAdminSample.class);
        DevicePolicyManager mgr = null;
        mgr = (DevicePolicyManager) this.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // If the admin is already active, nothing is started, so no result arrives and the screen
        // stays as it is.
        if (!mgr.isAdminActive(deviceAdmin)) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.uninstall_protection_desp));
            startActivityForResult(intent, 364374);
        }
    }

    /**
     * This method to confirm about uninstall
     */
    private void confirmUninstall() {
        // OK removes the admin and uninstalls; No goes back. This dialog stays cancellable, so
        // tapping outside it just closes it.
        AlertDialog.Builder builderPassword = new AlertDialog.Builder(this);
        builderPassword.setTitle(getResources().getString(R.string.uninstallTeldeLin));
        builderPassword.setMessage(getResources().getString(R.string.areYouSure));
        builderPassword.setPositiveButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        disableAdminAndUninstall();
                    }
                });
        builderPassword.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                navigateBack();
            }
        });
        builderPassword.create();
        builderPassword.show();
    }

    private void showReEnableAdminDialog() {
        // Offers only OK, which calls requestDeviceAdmin.
        AlertDialog.Builder builderPassword = new AlertDialog.Builder(this);
        builderPassword.setTitle(getResources().getString(R.string.uninstallProtection));
        builderPassword.setMessage(getResources().getString(R.string.uninstallProtectionMustBeEnabledAgain));
        builderPassword.setPositiveButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        requestDeviceAdmin();
                    }
                });
        builderPassword.create();
        builderPassword.show();
    }

    private void showMessageDialog(final String title, final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);

        // Only the neutral OK button navigates back; dismissing the dialog by other means leaves
        // the activity open.
        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                navigateBack();

            }
        });
        builder.show();
    }

}
