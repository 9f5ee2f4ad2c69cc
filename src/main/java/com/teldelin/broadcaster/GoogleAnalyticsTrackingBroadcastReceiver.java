/*
 * Handles an install-referrer broadcast by URL-decoding the "referrer" extra and splitting it into
 * key/value pairs. The five utm keys are stored in preferences, each with its own analytics event.
 * A one-time "FirstLaunch" event is sent, plus a one-time "Register" event once a phoneId exists.
 * Finally the intent is forwarded to TuneTracker.
 */
package com.teldelin.broadcaster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.teldelin.MyApplication;
import com.teldelin.util.Logger;
import com.tune.TuneTracker;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class GoogleAnalyticsTrackingBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Only these five keys are stored or tracked. Other parsed pairs are dropped.
	 */
	private static final String[] utmKeys = new String[] { "utm_source", "utm_medium", "utm_term", "utm_content", "utm_campaign" };

	private void storeReferrerParams(Context context, Map<String, String> referrerParams) {

		SharedPreferences prefs = context.getSharedPreferences("GoogleAnalyticsReferralParams", 0);
		SharedPreferences.Editor editor = prefs.edit();
		Tracker t = MyApplication.getTracker();
		for (String utmKey : utmKeys) {
			String theValue = referrerParams.get(utmKey);
			if (theValue != null) {
				editor.putString(utmKey, theValue);
				// The action joins key and value with no separator, so utm_source=abc becomes
				// "utm_sourceabc".
				t.send(new HitBuilders.EventBuilder().setCategory("GATracker").setAction(utmKey + theValue).setLabel("Parental_Control").setValue(1).build());
			}
		}
		editor.apply();

		String utmCampaign = "";
		String utmMedium = "";
		String utmSource = "";

		if (prefs != null) {

			// The values are read back after apply. Keys missing from this referrer keep any value
			// stored by an earlier one.
			utmCampaign = prefs.getString("utm_campaign", "");
			utmSource = prefs.getString("utm_source", "");
			utmMedium = prefs.getString("utm_medium", "");
		}
		// Example: campaign "c", medium "m" and no source give "c++m++".
		String app = utmCampaign + "++" + utmMedium + "++" + utmSource;
		String AppLabel = app;

		SharedPreferences pref = context.getSharedPreferences("monitor", 0);
		SharedPreferences.Editor myPeditor = pref.edit();

		/**
		 * send the "FirstLaunch" event if it has never been sent before
		 */

		boolean GoogleAnalyticsShowRegScreenEventSent = pref.getBoolean("GoogleAnalyticsShowRegScreenEventSent", false);
		// The "GoogleAnalyticsShowRegScreenEventSent" flag limits the "FirstLaunch" event to one
		// send per install of the preferences.
		if (!GoogleAnalyticsShowRegScreenEventSent) {
			// Build and send an Event.
			t.send(new HitBuilders.EventBuilder().setCategory("FirstLaunch").setAction("" + AppLabel).setLabel("Parental_Control").setValue(1).build());
			Logger.log("analytics", "GoogleAnalyticsShowRegScreenEventSent(): send first launch event");
			myPeditor.putBoolean("GoogleAnalyticsShowRegScreenEventSent", true);
			myPeditor.apply();
		}

		/**
		 * send the registration event once the phone is registered, if it has not been sent yet
		 */
		String phoneId = pref.getString("phoneId", "");

		// A phoneId longer than one character is taken as proof of registration.
		if (phoneId != null && phoneId.length() > 1) { // registration has occured
			boolean GoogleAnalyticsRegistrationEventSentWithProperAction = pref.getBoolean("GoogleAnalyticsRegistrationEventSentWithProperAction", false);
			if (!GoogleAnalyticsRegistrationEventSentWithProperAction) {

				// Build and send an Event.
				t.send(new HitBuilders.EventBuilder().setCategory("Register").setAction("" + AppLabel + "_GA").setLabel("Parental_Control").setValue(1).build());
				myPeditor.putBoolean("GoogleAnalyticsRegistrationEventSentWithProperAction", true);
				myPeditor.apply();
			}
		}
	}

	/**
	 * onReceive the refferer info
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		Logger.log("analytics", "onReceive: entered onReceive with intent: " + intent.getAction());

		try {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// Reading the extras forces the bundle to unparcel, so a malformed bundle throws
				// here and the receiver returns early.
				extras.containsKey(null);
			}
		} catch (Exception e) {
			return;
		}

		// resolve referrer info
		Map<String, String> referrerParams = new HashMap<String, String>();
		String referrer = intent.getStringExtra("referrer");
		String referrerString = "";
		// A missing or empty referrer returns without storing anything or forwarding to Tune.
		if ((referrer == null) || (referrer.length() == 0)) {
			Logger.log("analytics", "Error: referrer info is empty");
			return;
		}

		try {
			// If decoding throws, the receiver returns before storing anything.
			referrerString = URLDecoder.decode(referrer, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e1) {
			return;
		}
		String[] referrerArgs = referrerString.split("&");
		for (String referrerArg : referrerArgs) {

			// Example: "a=b=c" keeps "b". "a=" splits to one element and is skipped. A later
			// duplicate key overwrites the earlier one.
			String[] keyVal = referrerArg.split("=");

			if ((keyVal == null) || (keyVal.length < 2)) {
				continue;
			}

			referrerParams.put(keyVal[0], keyVal[1]);
		}

		storeReferrerParams(context, referrerParams);
		Logger.log("analytics", "Just stored referrer info at  file");
		/*
		 * forward the referrer to the Tune receiver
		 */
		TuneTracker para = new TuneTracker();
		// Tune only receives the intent after a referrer was parsed and stored.
		para.onReceive(context, intent);
	}

}
