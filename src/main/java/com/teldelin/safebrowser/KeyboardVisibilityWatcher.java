package com.teldelin.safebrowser;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * The listener list, root view and layout listener are static; attach replaces rootView and
 * layoutListener, and detach removes only the latest one.
 */
public class KeyboardVisibilityWatcher {


	private static ArrayList<KeyboardListener> listeners = new ArrayList<KeyboardListener>();
	private static View rootView;
	private static ViewTreeObserver.OnGlobalLayoutListener layoutListener;
	private int lastVisibleHeight = 0;

	
	public static void addListener(KeyboardListener listener) {

		listeners.add(listener);
	}

	public static void removeListener(KeyboardListener listener) {


		listeners.remove(listener);
	}

	private void notifyKeyboardHidden() {

		// Listeners must not add or remove listeners from inside a callback, or this iteration
		// fails.
		for (KeyboardListener l : listeners) {

			l.onKeyboardHidden();
		}
	}

	private void notifyKeyboardShown(int visibleHeightPx) {

		for (KeyboardListener l : listeners) {

			l.onKeyboardShown(visibleHeightPx);
		}
	}

	private void onLayoutChanged() {


		int visibleHeight = getVisibleHeight();

		// Only a change in visible height notifies; since lastVisibleHeight starts at 0, the first
		// layout always does.
		if (visibleHeight == lastVisibleHeight) {

			return;
		}
		else {

			int rootHeight = rootView.getRootView().getHeight();
			int heightDiff = rootHeight - visibleHeight;
			// With a 1920 px root, 1100 visible gives 820 > 480, so shown; 1800 visible gives 120,
			// so hidden.
			if (heightDiff > rootHeight / 4) {

				// keyboard has become visible
				notifyKeyboardShown(visibleHeight);
			}
			else {

				// keyboard has become hidden
				notifyKeyboardHidden();
			}
		}

		rootView.requestLayout();
		// The relayout requested above fires onGlobalLayout again, and this stored height makes
		// that call return early.
		lastVisibleHeight = visibleHeight;
	}

	private int getVisibleHeight() {

		Rect r = new Rect();
		rootView.getWindowVisibleDisplayFrame(r);
		
		// Height of the visible window frame, which shrinks while the soft keyboard is up.
		return r.bottom - r.top;
	}
	

	public interface KeyboardListener {

		public void onKeyboardShown(int visibleHeightPx);
		
		public void onKeyboardHidden();
	}
	
	public static void detach() {
		
		if (rootView != null && layoutListener != null) {
			
			// removeOnGlobalLayoutListener exists from API 16; the older name is used below that.
			if (android.os.Build.VERSION.SDK_INT >= 16) {
				
				rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
			}
			else {
				
				rootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
			}
			rootView = null;
			layoutListener = null;
		}
	}
	
	public static void attach(Activity activity, BrowserController host) {
		
		new KeyboardVisibilityWatcher(activity, host);
	}
	
	private KeyboardVisibilityWatcher(Activity activity, BrowserController host) {

		// The activity's content view must be set before attach, since rootView is its first
		// child.
		FrameLayout uContent = (FrameLayout) activity.findViewById(android.R.id.content);
		rootView = uContent.getChildAt(0);
		layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				onLayoutChanged();
			}
		};

		rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)rootView.getLayoutParams();

	}
}
