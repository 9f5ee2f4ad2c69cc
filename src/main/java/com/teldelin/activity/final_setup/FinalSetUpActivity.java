/*
 * Hosts the closing set-up screens, swapping fragments in R.id.main_content and reacting to a
 * sent-message broadcast. onCreate registers SmsSentReceiver for the "MMG_PA_LINK_SMS_SENT" action
 * and shows SetUpCompleteFragment first. Both fragments report back through listener interfaces
 * this activity implements. onSetUpComplete either swaps in HowToConfigureFragment or opens
 * TabletUIControllerActivity, and openTabletUi does the same. The receiver turns the broadcast's
 * result code into an alert dialog, and the single alertDialog field lets each new dialog and
 * onStop dismiss the one before.
 */
package com.teldelin.activity.final_setup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.teldelin.activity.TabletUIControllerActivity;
import com.teldelin.service.MonitorState;
import com.teldelin.tabletsecurity.R;

public class FinalSetUpActivity extends AppCompatActivity implements HowToConfigureFragment.OnInitialSetUpFinishedListener, SetUpCompleteFragment.OnSetUpCompleteListener {

    /**
     * Holds at most one dialog, the latest built by showResultDialog; null until the first
     * broadcast arrives.
     */
    private AlertDialog alertDialog;
    private SmsSentReceiver smsReceiver;
    private FirebaseAnalytics analytics;

    /**
     * Only a SetUpCompleteFragment is removed, so any other fragment already in main_content stays
     * and the new one is added beside it under the same "PARENT_APP_INFO" tag.
     */
    private void showParentAppInfoFragment()
    {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        final Fragment currentFragment = fragmentManager.findFragmentById(R.id.main_content);
        if(currentFragment != null){
            if(currentFragment instanceof SetUpCompleteFragment){
                transaction.remove(currentFragment);
            }
        }
        final HowToConfigureFragment fragmentPortal = new HowToConfigureFragment();
        transaction.add(R.id.main_content, fragmentPortal, "PARENT_APP_INFO");
        // commitAllowingStateLoss lets the swap run even after the activity's state was saved, at
        // the cost of the change being lost if the activity is later restored.
        transaction.commitAllowingStateLoss();
        MonitorState.setWebPortalScreenShown(true,getApplicationContext());
    }

    /**
     * Removes whatever fragment is in main_content before adding, so repeated calls leave exactly
     * one fragment there.
     */
    private void showSetUpCompleteFragment()
    {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        final Fragment currentFragment = fragmentManager.findFragmentById(R.id.main_content);
        if(currentFragment != null){
            transaction.remove(currentFragment);
        }
        final SetUpCompleteFragment fragmentPortal = new SetUpCompleteFragment();
        transaction.add(R.id.main_content, fragmentPortal, "PARENT_APP_INFO");
        transaction.commitAllowingStateLoss();

        MonitorState.setWebPortalScreenShown(true,this);
        // Needs analytics to be set, which is why onCreate assigns it before calling this method.
        Bundle bundle = new Bundle();
        bundle.putString("content", "finish");
        analytics.logEvent("mmg_initial_text_app_setup", bundle);
    }

    /**
     * Called by HowToConfigureFragment; finish() drops this activity so Back does not return to
     * set-up.
     */
    @Override
    public void openTabletUi() {
        final Intent intent = new Intent(this, TabletUIControllerActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.final_set_up_activity);
        analytics = FirebaseAnalytics.getInstance(getApplicationContext());
        // Created before registration so the same instance can be unregistered in onDestroy.
        smsReceiver = new SmsSentReceiver();
        // Registered here and unregistered in onDestroy, so the receiver's lifetime matches the
        // activity's. From API 33 on as not exported (API 34 refuses it unmarked).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(smsReceiver, new IntentFilter("MMG_PA_LINK_SMS_SENT"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(smsReceiver, new IntentFilter("MMG_PA_LINK_SMS_SENT"));
        }
        showSetUpCompleteFragment();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(smsReceiver);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        super.onStop();
    }

    /**
     * Called by SetUpCompleteFragment: true shows the how-to fragment, false opens the tablet UI
     * exactly as openTabletUi does.
     */
    @Override
    public void onSetUpComplete(boolean showHowToFragment) {
        if(showHowToFragment){
            showParentAppInfoFragment();
        }
        else {
            final Intent intent = new Intent(this, TabletUIControllerActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * With cancelable false, Back and outside touches do not close the dialog, so only OK does;
     * the empty click listener relies on the dialog closing itself when the button is tapped.
     */
    private void showResultDialog(String title, String msg, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(cancelable);

        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // Dismissing the previous dialog first keeps only one result dialog on screen and stops
        // the old one being orphaned when the field is overwritten.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        alertDialog = builder.create();

        // An IllegalStateException from show() is swallowed, so a late broadcast leaves no dialog
        // instead of crashing.
        try {
            alertDialog.show();
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * Inner class so it can call showResultDialog on the activity; getResultCode() reads the code
     * that the broadcast's sender set.
     */
    private class SmsSentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Only RESULT_OK produces a cancelable dialog; the four listed failures need OK, and
            // any other code shows nothing.
            switch (getResultCode())
            {
                case AppCompatActivity.RESULT_OK:
                    showResultDialog("Email Sent", "Open email on the parent (admin) phone and tap on the app store link", true);
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    showResultDialog("Email Send Error", "SMS Not Sent (Unknown Failure)", false);
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    showResultDialog("Email Send Error", "SMS Not Sent (No Service)", false);
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    showResultDialog("Email Send Error", "SMS Not Sent (Invalid PDU)", false);
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    showResultDialog("Email Send Error", "SMS Not Sent (Phone Radio Off)", false);
                    break;
            }
        }
    }
}
