package com.teldelin;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.teldelin.tabletsecurity.R;
import com.tune.Tune;

/** The application: holds the analytics tracker and starts the Tune SDK. */
public class MyApplication extends Application {

    private static Tracker tracker;

    public static synchronized Tracker getTracker() {
        return tracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId));
        Tune.init(this, getString(R.string.tune_advertiser_id), getString(R.string.tune_conversion_key));
    }
}
