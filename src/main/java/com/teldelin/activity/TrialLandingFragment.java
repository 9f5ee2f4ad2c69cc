/*
 * Landing screen for the trial period. On first creation it records the trial start time in the
 * billing preferences, then shows how many of 14 days remain or that the trial has ended. It also
 * offers an uninstall-protection button that asks for device-admin rights, and a purchase button
 * that opens PurchaseFragment as a dialog. The uninstall info area appears only on the first
 * visit, tracked by a flag in the monitor preferences. onCreateView loads trialStartTime and the
 * views that onViewCreated then reads.
 */
package com.teldelin.activity;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldelin.activity.billing.PurchaseFragment;
import com.teldelin.broadcaster.DeviceAdminSample;
import com.teldelin.tabletsecurity.R;

public class TrialLandingFragment extends Fragment {
    private TextView trialRemainingText;
    private TextView trialSubHeading;
    private TextView webFilterIcon;
    private Button uninstallInfoButton;

    private RelativeLayout uninstallInfoArea;
    /**
     * Epoch milliseconds of the trial start; 0 means it has not been loaded or stored yet.
     */
    private long trialStartTime = 0;
public TrialLandingFragment () {

}



/**
 * Sets showWelcomeScreen to true, which later visits read as already shown; commit writes
 * synchronously.
 */
private void markWelcomeShown(){
    SharedPreferences prefs = getActivity().getSharedPreferences("monitor", 0);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("showWelcomeScreen", true);
    editor.commit();
}
/**
 * Does nothing when DeviceAdminSample is already active; otherwise launches the system add-admin
 * screen with the uninstall-protection explanation.
 */
private void requestDeviceAdmin()  {
    ComponentName mDeviceAdmin = new ComponentName(getActivity(), DeviceAdminSample.class);

    DevicePolicyManager mDPM = (DevicePolicyManager)getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);

    if(!mDPM.isAdminActive(mDeviceAdmin)){
        Intent intent = new Intent(android.app.admin.DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(android.app.admin.DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                mDeviceAdmin);
        intent.putExtra(android.app.admin.DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                getString(R.string.uninstall_protection_desp));
        startActivity(intent);
    }
}
private void hideUninstallInfoArea(){
    uninstallInfoArea.setVisibility(View.GONE);
}
@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.landing_page_up, container, false);
    trialRemainingText = (TextView)view.findViewById(R.id.trialPeriodRemainingText);
    trialSubHeading = (TextView)view.findViewById(R.id.trialPeriodSubHeading);
    webFilterIcon = (TextView)view.findViewById(R.id.landingPageWebFilterTextIcon);

    if (!getResources().getString(R.string.configIncludeWebFilter).equalsIgnoreCase("TRUE")) {
        webFilterIcon.setVisibility(View.GONE);
    }
    SharedPreferences prefs = getActivity().getSharedPreferences("billing", 0);
    trialStartTime = prefs.getLong("trialStartsTime",0);
    // When no start time is stored, the current time is saved, so the trial counts from the first
    // time this view is built.
    if(trialStartTime == 0) {
        SharedPreferences.Editor editor = prefs.edit();
        trialStartTime = System.currentTimeMillis();
        editor.putLong("trialStartsTime",trialStartTime);
        editor.commit();

    }
    uninstallInfoButton = (Button)view.findViewById(R.id.uninstallProtectionInfoButton);
    uninstallInfoArea = (RelativeLayout)view.findViewById(R.id.uninstallProtectionInfoArea);
    return view;
}

@Override
public void onStart() {
    super.onStart();
}

@Override
public void onStop() {
    super.onStop();
}
@Override
public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Counts whole elapsed days, rounded down. A trial started 3 days and 5 hours ago gives days 3
    // and remainingDays 11; at 14 or more days, remainingDays is 0 or less.
    long trialDuration = (long)(System.currentTimeMillis() - trialStartTime);
    int days = (int)(trialDuration/(1000*60*60*24));
    SharedPreferences prefs = getActivity().getSharedPreferences("billing", 0);
    SharedPreferences.Editor editor = prefs.edit();
    int remainingDays = 14 - days;
    // trialExpired is sticky: once it is stored as true, the expired text shows even if the clock
    // is later set back.
    if(prefs.getBoolean("trialExpired", false)) {
        trialRemainingText.setText(R.string.trialPeriodExpired);
        trialSubHeading.setText("");
    }
    else if(remainingDays > 0) {
        trialRemainingText.setText(remainingDays + " " + getString(R.string.trialPeriodRemaining));
    }
    else {
        // Expiry is recorded here the first time remainingDays reaches zero or below.
        trialRemainingText.setText(R.string.trialPeriodExpired);
        trialSubHeading.setText("");
        editor.putBoolean("trialExpired",true);
        editor.commit();
    }
    uninstallInfoButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            requestDeviceAdmin();
            // The info area hides after the tap whether or not the admin request is granted.
            hideUninstallInfoArea();
        }
    });
    view.findViewById(R.id.landingPagePurchaseButton).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            purchase(v);
        }
    });
    SharedPreferences prefs1 = getActivity().getSharedPreferences("monitor", 0);
    boolean welcomeShown = prefs1.getBoolean("showWelcomeScreen", false);
    // The first visit keeps the info area and records the flag; every later visit hides the area
    // right away.
    if (!welcomeShown) {
        markWelcomeShown();
    }
    else {
        hideUninstallInfoArea();
    }
}



    public void purchase(View view) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        // Create and show the dialog.
        PurchaseFragment newFragment = new PurchaseFragment();

        // Any existing purchase dialog is removed in the same transaction before the new one is
        // shown, so only one stays attached under that tag; addToBackStack lets Back undo the
        // transaction.
        Fragment prev = getFragmentManager().findFragmentByTag("PURCHASEFRAGMENT");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        newFragment.show(ft, "PURCHASEFRAGMENT");

    }
}
