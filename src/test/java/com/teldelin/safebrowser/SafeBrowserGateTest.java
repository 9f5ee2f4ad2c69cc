package com.teldelin.safebrowser;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SafeBrowserGateTest {

    @Test
    public void withoutSubscriptionTheNotLicensedScreenShowsAndTheBrowserClosesWhenLeft() throws Exception {
        BrowserRun.billing(false, true);
        BrowserRun.webFilter(true);
        ActivityController<SafeBrowserActivity> run = BrowserRun.start(new Intent());
        SafeBrowserActivity activity = run.get();
        assertTrue(activity.getTabManager().getCurrentFragment() instanceof NotLicensedFragment);
        run.pause().stop();
        assertTrue(activity.isFinishing());
    }
}
