package com.teldelin.service;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Bundle;
import android.view.accessibility.AccessibilityEvent;

/**
 * The app's accessibility service, switched on in the setup wizard: tells the app check
 * (AppExecuteControllerBR) which app and window came to the front.
 */
public class AppControlAccessibilityService extends AccessibilityService {

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || event.getPackageName() == null) {
            return;
        }
        Intent intent = new Intent("com.monitor.feature.APP_EXE_CONTROLLER");
        Bundle bundle = new Bundle();
        bundle.putString("PACKAGE_NAME_KEY", event.getPackageName().toString());
        bundle.putString("ACTIVITY_NAME_KEY", event.getClassName() == null ? null : event.getClassName().toString());
        intent.putExtras(bundle);
        sendBroadcast(intent);
    }

    @Override
    public void onInterrupt() {
    }
}
