/*
 * Shows the permissions the app still lacks, requests them when the submit button is tapped, and
 * reacts to what the user decides. onStart and onNewIntent both call initPermissions, which
 * removes any leftover bottom sheet, recomputes the missing set into the permissions field and
 * rebuilds the list through updateUI. onClick requests exactly that field with request code 122.
 * onRequestPermissionsResult then either reports success and finishes, or narrows the field to
 * what was declined and shows a bottom sheet that cannot be cancelled, offering settings when some
 * permission can no longer be asked for. The permissions field is the state each of these steps
 * reads and rewrites.
 */
package com.teldelin.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.teldelin.MyApplication;
import com.teldelin.dialog.PermissionDeclinedSheet;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.AppLauncher;
import com.teldelin.util.PermissionUtil;

import logging.debug.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PermissionsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Permissions still needed. initPermissions and the result callback rewrite it; onClick and
     * updateUI read it. An empty array means nothing is left to request.
     */
    private String[] permissions;
    /**
     * Taken from the "launchedBy" intent extra. A value of "Login", compared ignoring case,
     * changes the header; the value is also handed to AppLauncher once everything is granted.
     */
    private String launchedBy;
    private TextView titleTextView;
    private TextView thankYouTextView;
    private Button submitButton;
    private ListView permissionListView;
    private PermissionsAdapter adapter;

    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Any sheet already under the same tag is removed in the same transaction that adds the new
     * one, so repeated results do not stack sheets. The arguments bundle carries the settings flag
     * as "includesDoNotAskAgain" and the list as "permissions".
     */
    private void showPermissionsDialog(String[] permissions, boolean showSettings) {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        String tag = "bottom_permissions";

        Fragment old_dialog = fm.findFragmentByTag(tag);
        if (old_dialog != null) {
            ft.remove(old_dialog);
        }

        ft.addToBackStack(null);

        PermissionDeclinedSheet dialogFragment = PermissionDeclinedSheet.
                newInstance("",
                        "Pretty Please",
                        permissions,
                        showSettings);

        Bundle b = new Bundle();
        b.putBoolean("includesDoNotAskAgain", showSettings);
        b.putStringArray("permissions", permissions);
        dialogFragment.setArguments(b);
        dialogFragment.setCancelable(false);

        ft.add(dialogFragment, tag);
        // This runs from the permission result callback, which can arrive close to state saving;
        // allowing state loss avoids an IllegalStateException there, at the cost of the sheet
        // possibly not being restored.
        ft.commitAllowingStateLoss();
    }

    /**
     * Sends the analytics event and opens the monitor and home screen on every full grant. The
     * Firebase event is logged only the first time, guarded by a flag in the "monitor" preferences
     * that is set right after logging.
     */
    private void reportAllPermissionsGranted() {
        Tracker t = MyApplication.getTracker();
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        builder.setCategory("Permissions").setAction("AllPermissionsGranted").setLabel("OTHER_ESSENTIAL").setValue(1);
        t.send(builder.build());


        AppLauncher.startMonitorAndOpenHome(this, launchedBy);

        SharedPreferences sp = getSharedPreferences("monitor", Context.MODE_PRIVATE);

        if(!sp.getBoolean("FIRE_BASE_PERMISSIONS_ALL_GRANTED_EVENT_REPORT_KEY", false)) {
            Bundle params = new Bundle();

            firebaseAnalytics.logEvent(
                    "new_permissions_all_granted2",
                    params);

            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("FIRE_BASE_PERMISSIONS_ALL_GRANTED_EVENT_REPORT_KEY", true);
            editor.apply();

        }
    }

    /**
     * Returns an empty array when PermissionUtil.hasAllPermissions is true. Otherwise the missing
     * core permissions pass through a HashSet, which drops duplicates but does not keep order; for
     * example, A, B, A becomes two entries in any order.
     */
    private String[] collectMissingPermissions() {
        Set<String> mp = new HashSet<>();
        if(!PermissionUtil.hasAllPermissions(this)) {
            mp.addAll(Arrays.asList(PermissionUtil.getMissingCorePermissions(this)));
        }
        return mp.toArray(new String[]{});
    }

    /**
     * Runs on every onStart and onNewIntent, so a sheet left over from an earlier refusal is
     * cleared and the list is rebuilt from the current grant state.
     */
    private void initPermissions() {

        DebugLog.log("init");
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        String tag = "bottom_permissions";

        // stop asking for permissions on any onStart events
        Fragment old_dialog = fm.findFragmentByTag(tag);
        if (old_dialog != null) {
            ft.remove(old_dialog);
        }
        ft.commit();
        // end stop

        permissions = collectMissingPermissions();
        updateUI();
    }

    // Update list of permissions and set the text views as needed
    private void updateUI() {

        DebugLog.log("setUpUI");

        // Only "Login" changes the texts; any other value keeps the layout's defaults.
        if(launchedBy != null) {

            if(launchedBy.equalsIgnoreCase("Login")) {
                thankYouTextView.setVisibility(View.GONE);
                titleTextView.setText(R.string.app_needs_permissions_on_login);
            }
        }

        if(adapter != null) {
            permissionListView.setAdapter(null);
            adapter = null;
        }

        if(permissions != null && permissions.length > 0) {
            adapter = new PermissionsAdapter(PermissionsActivity.this,
                    PermissionUtil.expandPermissions(PermissionsActivity.this, permissions));

            permissionListView.setAdapter(adapter);
        }
    }

    @Override
    public void onClick(View v) {

        // ask for permissions
        if(v == submitButton) {
            if(permissions != null && permissions.length > 0) {
                // Request code 122 must match the case handled in onRequestPermissionsResult, or
                // the result is ignored.
                PermissionUtil.requestPermissions(PermissionsActivity.this,
                        permissions, 122);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mmg_permission_check_activity);

        if(getIntent() != null) {
            launchedBy = getIntent().getStringExtra("launchedBy");
            DebugLog.log("onCreate : launchedBy %s", launchedBy);
        }

        thankYouTextView = (TextView) findViewById(R.id.thank_you_for_registering_TV);
        titleTextView = (TextView) findViewById(R.id.permissions_title_TV);

        permissionListView = (ListView) findViewById(R.id.permissionListView);
        submitButton = (Button) findViewById(R.id.button_submit);

        submitButton.setOnClickListener(this);

        firebaseAnalytics = FirebaseAnalytics.getInstance(this.getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        launchedBy = intent.getStringExtra("launchedBy");
        DebugLog.log("onNewIntent : launchedBy %s", launchedBy);
        initPermissions();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {

        DebugLog.log("onRequestPermissionsResult");
        switch (requestCode) {
            case 122: {

                ArrayList<String> permanentlyDeclined = new ArrayList<>();

                // Iterates the field, meaning every permission that was requested, not the
                // callback's array. A denied permission with a false rationale result goes on this
                // list, and the list only decides whether the sheet offers settings.
                for(String p: this.permissions) {
                    if(ActivityCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED
                            && !ActivityCompat.shouldShowRequestPermissionRationale(this,p)) {
                        DebugLog.log("shouldShowRequestPermissionRationale for " + p + " : FALSE");
                        permanentlyDeclined.add(p);
                    } else {
                        DebugLog.log("shouldShowRequestPermissionRationale for " + p + " : TRUE");
                    }
                }

                ArrayList<String> declinedPermissions = new ArrayList<>();

                // An empty results array, as when the request is interrupted, skips the success
                // path, so the list is recomputed below and the sheet still shows.
                if(grantResults.length > 0) {

                    for (int i = 0; i < grantResults.length; i++) {
                        if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            declinedPermissions.add(permissions[i]);
                        }
                    }

                    // Everything granted: the field is cleared before reporting so nothing is
                    // requested again, then the activity finishes.
                    if(declinedPermissions.size() <= 0) {
                        this.permissions = new String[]{};
                        reportAllPermissionsGranted();
                        finish();
                        return;
                    }
                }

                // This count is zero here only when grantResults was empty.
                if(declinedPermissions.size() == 0) {
                    this.permissions = collectMissingPermissions();
                } else {
                    // Results pair with the callback's array by index. For example, requesting
                    // CAMERA and LOCATION with results GRANTED and DENIED leaves only LOCATION.
                    this.permissions = declinedPermissions.toArray(new String[]{});
                }

                // A single permanently declined permission is enough for the sheet to offer
                // settings.
                if(permanentlyDeclined.size() > 0 ) {
                    showPermissionsDialog(this.permissions, true);
                } else {
                    showPermissionsDialog(this.permissions, false);
                }

                // Rebuilds the list so that it shows only what is still needed.
                updateUI();

            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugLog.log("onResume");
    }

    @Override
    protected void onStart() {
        super.onStart();
        DebugLog.log("onStart");
        initPermissions();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * One row per permission name, showing the title and info text PermissionUtil gives for it;
     * the row id is simply its position.
     */
    private class PermissionsAdapter extends BaseAdapter {

        private Context context;
        private String[] permissionNames;

        public PermissionsAdapter(Context c, String[] pn) {
            context = c;
            permissionNames = pn;
        }

        @Override
        public int getCount() {
            return permissionNames.length;
        }

        @Override
        public Object getItem(int position) {
            return permissionNames[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The holder stored in the view's tag lets recycled rows skip findViewById; lookups
            // happen only when a row is first inflated.
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(context.LAYOUT_INFLATER_SERVICE);
            View v = convertView;
            PermissionRowHolder holder = null;
            if (convertView == null) {
                v = layoutInflater.inflate(R.layout.permission_row, null);
                holder = new PermissionRowHolder();
                holder.nameView = (TextView) v.findViewById(R.id.permissionName);
                holder.infoView = (TextView) v.findViewById(R.id.permissionInfo);
                v.setTag(holder);
            } else {
                holder = (PermissionRowHolder) v.getTag();
            }

            holder.nameView.setText(PermissionUtil.getPermissionTitle(context, permissionNames[position]));
            holder.infoView.setText(PermissionUtil.getPermissionInfo(context, permissionNames[position]));

            return v;
        }
    }

    private static class PermissionRowHolder {

        TextView nameView;
        TextView infoView;
    }
}
