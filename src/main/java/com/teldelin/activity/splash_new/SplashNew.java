/*
 * Acts as the launch activity that decides between the intro slides and going straight on to
 * account setup. `onCreate` runs several start-up tasks: it fills the app list in the background
 * when monitoring is inactive, asks a service to fetch the advertising id if none is stored, and
 * sends a one-time first-use analytics event built from referral parameters. If the "regScreen"
 * flag is set, it then refreshes billing status, makes sure GCM registration is running, and calls
 * `onGetStarted` directly. Otherwise it shows the slider pager. `onGetStarted`, which the slide
 * buttons also call, opens the registration activity for a registered app or swaps in the
 * existing-account check.
 */
package com.teldelin.activity.splash_new;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.teldelin.MyApplication;
import com.teldelin.activity.UserRegisterationActivity;
import com.teldelin.activity.billing.PurchaseServer;
import com.teldelin.activity.setup_admin.ExistingAccountCheckFragment;
import com.teldelin.gcm.GcmRegistration;
import com.teldelin.service.BroadCastReceiverBackendService;
import com.teldelin.service.MonitorState;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.DeviceChecks;
import com.teldelin.util.Logger;
import com.teldelin.util.MonitorHelper;

import org.json.JSONObject;

public class SplashNew extends FragmentActivity implements SliderFragment.OnGetStartedListener {


    /**
     * Make fragment replacement
     *
     * @param newFragment - new fragment instance
     */
    private void showFragment(Fragment newFragment) {
        // Removes any fragment in the frame before replacing it. `commitAllowingStateLoss` allows
        // the commit even after the activity's state has been saved, at the cost of that change
        // not being restored.
        FragmentManager fm = getSupportFragmentManager();
        Fragment oldFragment = fm.findFragmentById(R.id.content_frame);
        FragmentTransaction ft = fm.beginTransaction();
        if (oldFragment != null) {
            ft.remove(oldFragment);
        }
        ft.replace(R.id.content_frame, newFragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * Runs the billing check on a separate thread. The result is stored as a JSON string under
     * "billingStatus" only when it is non-null and has an "isSub" field; otherwise the stored
     * value stays as it was.
     */
    private void checkBillingStatus() {
        new Thread(){
            @Override
            public void run() {

                PurchaseServer purchaseServer = new PurchaseServer(getApplicationContext());
                JSONObject purchase_result = purchaseServer.billingCheck();
                SharedPreferences billing_preference = getApplicationContext().getSharedPreferences("billing", Context.MODE_PRIVATE);
                SharedPreferences.Editor billing_editor = billing_preference.edit();
                //  subscription valid, premium unlock
                if( (purchase_result != null) && purchase_result.has("isSub")  ) {
                    String billingStatusString = purchase_result.toString();
                    billing_editor.putString("billingStatus", billingStatusString);
                    billing_editor.apply();
                    Logger.log("billing", "Splash: BillingCheckTask: Billing status:  " + purchase_result.toString() );
                }
            }
        }.start();
    }


    @Override
    public void onGetStarted() {

        //   if app is already registered
        if ( MonitorHelper.isRegistered(this) ){
            Intent newIntenet = new Intent(this, UserRegisterationActivity.class);
            startActivity(newIntenet);
            // Finishing the splash means Back from registration leaves the app instead of
            // returning here.
            finish();   // close this activity since new one is launched
        }
        else {
            showFragment(new ExistingAccountCheckFragment());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // `init` is called only when `hasPhoneSupport` returns false.
        if(!DeviceChecks.hasPhoneSupport(this)){
            DeviceChecks.init(this);
        }

        setContentView(R.layout.fragment_activity_frame);

        //	Populate the list of installed applications
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // Runs on its own thread and fills the app list only while the monitor state is
                // not active.
                if ( !MonitorState.getInstance().isActive() ){
                    MonitorState.getInstance().populateApplicationsList2(getApplicationContext());
                    Logger.log("Splash", "App not populated, so update app list.  ");
                }
            }
        });
        thread.start();

        //  Get the stored advertising id
        SharedPreferences preferences = getSharedPreferences("monitor", Context.MODE_PRIVATE);
        String ad_id = preferences.getString("AD_ID_PREFS_KEY", "");
        // The empty-string default means no id is stored yet, so the background service is started
        // with a request to fetch one.
        if ( ad_id.length() == 0 ) {
            Logger.log("BroadCastReceiverBackendService", " Started background service to populate ad ID");
            ComponentName cn = new ComponentName(this.getApplicationContext().getPackageName(), BroadCastReceiverBackendService.class.getName());
            Intent service_intent = new Intent().setComponent(cn);
            service_intent.putExtra("request", "REQUEST_TYPE_RETRIEVE_AD_ID");
            // run service to get ad id
            this.getApplicationContext().startService(service_intent);
        }else {
            Logger.log("BroadCastReceiverBackendService", "ad ID is already populated: " + ad_id);
        }

        /*
         * Log launch URL params for GoogleAnalytics
         */
        boolean firstUseSent = preferences.getBoolean("GoogleAnalyticsFirstUseEventSent", false);
        // The flag is written only after the send succeeds. Any exception skips it, so the event
        // is tried again on the next launch.
        if(!firstUseSent) {
            try{
                SharedPreferences referralPreferences = getSharedPreferences("GoogleAnalyticsReferralParams", MODE_PRIVATE);
                String utm_campaign = "";
                String utm_source = "";
                String utm_medium = "";
                if(referralPreferences != null) {
                    utm_campaign = referralPreferences.getString("utm_campaign", "");
                    utm_source = referralPreferences.getString("utm_source", "");
                    utm_medium = referralPreferences.getString("utm_medium", "");
                }
                // For example, campaign "spring", medium "cpc" and source "ads" give
                // "spring==cpc==ads". Missing values leave empty parts, giving "====".
                String label = utm_campaign + "==" + utm_medium + "==" + utm_source;
                // log event UI in Google Analytics
                Tracker t = MyApplication.getTracker();
                t.send(
                        new HitBuilders.EventBuilder().setCategory("FirstUse").setAction(label).setLabel("Parental_Control").setValue(1).build()
                );
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("GoogleAnalyticsFirstUseEventSent", true);
                editor.apply();
            }catch (Exception e) {

            }
        }

        // When this flag is set, the slides are skipped and the app goes straight to
        // `onGetStarted` after the background checks.
        boolean hasSubmitted = preferences.getBoolean("regScreen", false);
        if(hasSubmitted){
            checkBillingStatus();
            // Make sure the device is registered for GCM
            GcmRegistration gcmRegistration = new GcmRegistration(this);
            if( !gcmRegistration.isRegisteredOnServer() ) {
                Logger.log("Splash", "App is registered but GCM is not registered, so start it.");
                // Registration runs in the background, so `onGetStarted` below does not wait for
                // it.
                gcmRegistration.registerInBackground2();
            }
            else{
                Logger.log("Splash", " Both App and GCM is registered.");
            }
            onGetStarted();
        }
        else{
            // First-time users see the slider pager, whose buttons later call `onGetStarted`.
            Fragment startFragment = new SliderPagerFragment();
            showFragment(startFragment);
        }

    }


    @Override
    public void onPause() {
        super.onPause();    
    }

    @Override
    protected void onResume() {
        super.onResume();

    }
}
