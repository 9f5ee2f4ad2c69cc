package com.teldelin.activity.feature.lockscreen;

import android.app.Service;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * A full-screen overlay window holding the given layout, shown over other apps by the service that
 * creates it. The layout is inflated with the service as its context, so the layout's
 * android:onClick methods are the service's.
 */
public class LockScreenView extends FrameLayout {

	private final WindowManager windowManager;

	/** type 1: a lock screen. */
	public LockScreenView(Service service, int layoutRes, int type) {
		super(service);
		// The service's own inflater is its base context's: a clone in the service makes the service
		// the views' context.
		LayoutInflater.from(service).cloneInContext(service).inflate(layoutRes, this);
		windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
						: WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.OPAQUE);
		windowManager.addView(this, params);
	}

	public void removeOverlay() {
		if (isAttachedToWindow()) {
			windowManager.removeView(this);
		}
	}
}
