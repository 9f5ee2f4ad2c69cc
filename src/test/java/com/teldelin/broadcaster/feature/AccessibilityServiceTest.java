package com.teldelin.broadcaster.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.accessibility.AccessibilityEvent;

import com.teldelin.TestSupport;
import com.teldelin.activity.feature.app.AppControlSetting;
import com.teldelin.service.AppControlAccessibilityService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's accessibility service reports the window in front to the app check. */
@RunWith(RobolectricTestRunner.class)
public class AccessibilityServiceTest extends EnforcementTestSupport {

    @Test
    public void windowInFrontOfABlockedAppOpensTheBlockScreen() {
        TestSupport.enableAccessibility();
        AppControlSetting game = app(GAME);
        game.setAlwaysBlocked(true);
        save(game, app("com.example.reader"));
        startMonitor();
        blockedApp();
        AppControlAccessibilityService service = Robolectric.setupService(AppControlAccessibilityService.class);

        service.onAccessibilityEvent(windowOf("com.example.reader"));
        idle();
        assertNull(blockedApp());

        service.onAccessibilityEvent(windowOf(GAME));
        idle();
        assertEquals(GAME, blockedApp());
    }

    private static AccessibilityEvent windowOf(String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(packageName + ".MainActivity");
        return event;
    }
}
