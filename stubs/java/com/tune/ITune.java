// Stand-in for the Tune SDK's ITune (the Tune SDK is not served here).
package com.tune;

public interface ITune {
    void measureEvent(TuneEvent event);
}
