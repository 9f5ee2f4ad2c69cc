// Stand-in for the Tune SDK's Tune (the Tune SDK is not served here): measureEvent logs the
// event through android.util.Log instead of sending it.
package com.tune;

import android.content.Context;
import android.util.Log;

public class Tune implements ITune {
    private static Tune instance;

    private final String advertiserId;

    private Tune(String advertiserId) {
        this.advertiserId = advertiserId;
    }

    public static synchronized ITune init(Context context, String advertiserId, String conversionKey) {
        instance = new Tune(advertiserId);
        return instance;
    }

    public static synchronized ITune getInstance() {
        return instance;
    }

    @Override
    public void measureEvent(TuneEvent event) {
        Log.i("Tune", "event for " + advertiserId + ": " + event);
    }
}
