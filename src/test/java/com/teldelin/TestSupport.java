package com.teldelin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.view.accessibility.AccessibilityManager;

import com.teldelin.service.AppControlAccessibilityService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.concurrent.Callable;

/** What many tests do alike: wait for background work, switch the app's accessibility service on, fire the lock alarms. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Waits for background work (AsyncTasks, threads, the backend) while running the main looper. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's accessibility service switched on, as the setup wizard asks. */
    public static void enableAccessibility() {
        Context app = RuntimeEnvironment.getApplication();
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        ReflectionHelpers.callInstanceMethod(info, "setComponentName",
                ReflectionHelpers.ClassParameter.from(ComponentName.class, new ComponentName(app, AppControlAccessibilityService.class)));
        AccessibilityManager manager = (AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE);
        shadowOf(manager).setEnabled(true);
        shadowOf(manager).setEnabledAccessibilityServiceList(Collections.singletonList(info));
    }

    /** The lock alarm of that action, or null; the monitor's other alarms (20:00, midnight) are left aside. */
    public static ScheduledAlarm lockAlarm(String action) {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (("com.teldelin.childapp.intent." + action).equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires the lock alarm of that action, as the host fires it, after checking its time. */
    public static ScheduledAlarm fireLockAlarm(String action, long at) {
        ScheduledAlarm alarm = lockAlarm(action);
        assertEquals(at, alarm.triggerAtTime, 1000.0);
        shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        return alarm;
    }
}
