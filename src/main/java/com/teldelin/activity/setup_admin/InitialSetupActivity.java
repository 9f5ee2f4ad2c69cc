/*
 * Hosts the first setup screen and handles the result of permission request 137. Each time the
 * activity starts, it adds RegisterAskFragment to content_frame unless a fragment tagged
 * REGISTER_ASK is already present. When the permission result arrives, nothing is shown if every
 * requested permission was granted. Otherwise a non-cancelable PermissionDeclinedSheet lists the
 * permissions still needed. The sheet is flagged as required when any permission in
 * PermissionUtil.ALL_PERMISSIONS is ungranted and has no rationale to show.
 */
package com.teldelin.activity.setup_admin;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.teldelin.dialog.PermissionDeclinedSheet;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.PermissionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InitialSetupActivity extends AppCompatActivity {

    /**
     * Dismissed in onStop when non-null.
     */
    private AlertDialog dialog;

    /**
     * The old sheet is removed and the new one added in the same transaction, so at most one sheet
     * tagged bottom_permissions is present. commitAllowingStateLoss avoids an exception when the
     * result arrives after state was saved, at the cost of losing the change if the activity is
     * restored.
     */
    private void showPermissionsFragment(String[] permissions, boolean required) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("bottom_permissions");
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.addToBackStack(null);
        PermissionDeclinedSheet permissionDeclinedSheet = PermissionDeclinedSheet.newInstance("", "Pretty Please", permissions, required);
        Bundle bundle = new Bundle();
        bundle.putBoolean("includesDoNotAskAgain", required);
        bundle.putStringArray("permissions", permissions);
        // setArguments replaces any Bundle already on the fragment, so the sheet's arguments are
        // these two keys: required under includesDoNotAskAgain, and the permission list.
        permissionDeclinedSheet.setArguments(bundle);
        // The sheet cannot be dismissed with Back or by tapping outside it.
        permissionDeclinedSheet.setCancelable(false);
        transaction.add(permissionDeclinedSheet, "bottom_permissions");
        transaction.commitAllowingStateLoss();
    }

    /**
     * The HashSet removes duplicates but loses order; the result is an empty array when nothing is
     * missing.
     */
    private String[] getRequiredPermissions() {
        Set<String> permissions = new HashSet<>();
        String[] missingPermissions = PermissionUtil.getMissingPermissions(this);
        List<String> perms = Arrays.asList(missingPermissions);
        permissions.addAll(perms);
        return permissions.toArray(new String[0]);
    }


    /**
     * Uses add rather than replace, so anything already in content_frame stays beneath the new
     * fragment. Called from onStart while no register prompt is there yet.
     */
    private void showRegisterFragment() {
        RegisterAskFragment registerAskFragment = new RegisterAskFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.content_frame, registerAskFragment, "REGISTER_ASK");
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shares the layout used by FinalSetUpActivity, which must provide content_frame for the
        // register prompt.
        setContentView(R.layout.final_set_up_activity);
        FirebaseAnalytics.getInstance(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        timber.log.Timber.d("onRequestPermissionsResult (Messaging)");
        switch (requestCode) {
            case 137: {

                // shouldShowRequestPermissionRationale is false both for a permission never
                // requested and for one denied with "don't ask again". Any such permission in
                // ALL_PERMISSIONS that is not granted, including ones outside this request, marks the sheet as
                // required.
                String[] whole = PermissionUtil.ALL_PERMISSIONS;
                List<String> deniedPermissions = new ArrayList<>();
                for (String perm : whole) {
                    if (ActivityCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED
                            && !ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                        timber.log.Timber.d("shouldShowRequestPermissionRationale for " + perm + " : FALSE" );
                        deniedPermissions.add(perm);
                    } else {
                        timber.log.Timber.d("shouldShowRequestPermissionRationale for " + perm + " : TRUE" );
                    }
                }

                List<String> permissionsStillNeeded = new ArrayList<>();
                // Android delivers empty arrays when the permission interaction is interrupted;
                // that case skips this block and falls through with an empty list.
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            permissionsStillNeeded.add(permissions[i]);
                            timber.log.Timber.d("Grant Result %s NOT Granted for permission %s", i, permissions[(i)]);
                        } else {
                            timber.log.Timber.d("Grant Result %s GRANTED for permission %s", i, permissions[(i)]);
                        }
                    }
                    if (permissionsStillNeeded.size() > 0) {
                        timber.log.Timber.d("permissionsStillNeeded SIZE > 0");
                    } else {
                        timber.log.Timber.d("allSMSPermissionsGranted");
                        // Returns early only when results were delivered and every one was
                        // granted.
                        return;
                    }
                }
                String[] permission;
                if (permissionsStillNeeded.size() == 0) {
                    // no grant results were delivered; fall back to the permissions still missing
                    permission = getRequiredPermissions();
                } else {
                    permission = permissionsStillNeeded.toArray(new String[]{});
                }
                // Example: two permissions are requested and one is denied with a rationale still
                // available, and every other ALL_PERMISSIONS entry is granted or has a rationale.
                // The sheet then lists that one permission with required false. If the user had
                // also chosen "don't ask again" for it, required would be true.
                if (deniedPermissions.size() > 0) {
                    showPermissionsFragment(permission, true);
                } else {
                    showPermissionsFragment(permission, false);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // showRegisterFragment adds rather than replaces, so without this tag check every return
        // to the activity would stack another prompt.
        if (getSupportFragmentManager().findFragmentByTag("REGISTER_ASK") == null) {
            showRegisterFragment();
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
