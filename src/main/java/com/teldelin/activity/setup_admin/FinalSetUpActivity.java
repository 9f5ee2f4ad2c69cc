/*
 * Completes setup as soon as it is created. It opens AdminModeActivity, closes itself, records
 * that the web-portal screen was shown, and logs a Firebase setup-finished event. A result for
 * permission request code 137 runs the same finishing step whatever was granted. The class is
 * marked deprecated.
 */
package com.teldelin.activity.setup_admin;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.teldelin.activity.AdminModeActivity;
import com.teldelin.service.MonitorState;
import com.teldelin.tabletsecurity.R;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("all")
@Deprecated
public class FinalSetUpActivity extends AppCompatActivity {
    /**
     * Dismissed in onStop when non-null.
     */
    private AlertDialog dialog;
    private FirebaseAnalytics analytics;

    private void openAdminMode() {
        startActivity(new Intent(this, AdminModeActivity.class));
        finish();
    }

    /**
     * finish() does not stop this method, so the state update and the analytics event still run
     * after the admin activity is launched.
     */
    private void finishSetup() {
        openAdminMode();
        MonitorState.setWebPortalScreenShown(true, this);
        Bundle bundle = new Bundle();
        bundle.putString("content", "finish");
        analytics.logEvent("mmg_initial_text_app_setup", bundle);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.final_set_up_activity);
        // Must be assigned before finishSetup runs, because finishSetup logs through it.
        analytics = FirebaseAnalytics.getInstance(getApplicationContext());
        getIntent().getIntExtra("totalSteps", 4);
        finishSetup();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            // Whether or not any permission was refused, setup is finished the same way.
            case 137: {
                List<String> permissionsStillNeeded = new ArrayList<>();
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            permissionsStillNeeded.add(permissions[i]);
                        }
                    }
                }
                if (permissionsStillNeeded.size() > 0) {
                    finishSetup();
                } else {
                    finishSetup();
                }
                break;
            }
        }
    }

    @Override
    protected void onStop() {
        // Dismissing on stop keeps a showing dialog from outliving the window.
        if (dialog != null)
            dialog.dismiss();
        super.onStop();
    }

}
