package com.teldelin.safebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.teldelin.tabletsecurity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SafeBrowserGateTest {

    @Test
    public void withoutLicenceOrWebFilterAGateScreenShowsAndTheBrowserClosesWhenLeft() throws Exception {
        BrowserRun.billing(false, true);
        BrowserRun.webFilter(true);
        ActivityController<SafeBrowserActivity> run = BrowserRun.start(new Intent());
        SafeBrowserActivity activity = run.get();
        assertTrue(activity.getTabManager().getCurrentFragment() instanceof NotLicensedFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.titlebarLayout).getVisibility());
        run.pause().stop();
        assertTrue(activity.isFinishing());

        BrowserRun.billing(true, false);
        BrowserRun.webFilter(false);
        run = BrowserRun.start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://news.example/")));
        activity = run.get();
        assertTrue(activity.getTabManager().getCurrentFragment() instanceof HelloFragment);
        assertEquals(null, activity.getTabManager().getWebView());
        run.pause().stop();
        assertTrue(activity.isFinishing());
    }
}
