// Stand-in for the Tune SDK's TuneTracker, its install-referrer receiver (the Tune SDK is not
// served here): onReceive logs the referrer through android.util.Log.
package com.tune;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TuneTracker extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("Tune", "referrer: " + intent.getStringExtra("referrer"));
    }
}
