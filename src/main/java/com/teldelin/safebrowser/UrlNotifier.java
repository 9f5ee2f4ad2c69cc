/*
 * Sends the current page URL and title to registered listeners, and passes visit starts and stops
 * on to MonitorState. The listener list is static and shared by every caller, while the URL and
 * title are kept on the single instance. Each update stores the new value and then calls every
 * listener at once on the caller's thread. The static list keeps listeners alive until
 * removeListener is called.
 */
package com.teldelin.safebrowser;

import android.content.Context;

import com.teldelin.service.MonitorState;

import java.util.ArrayList;

public class UrlNotifier {
	
	public static interface Listener {
		public void onUrlChanged(String url);
		public void onTitleChanged(String title);
	}
	
	private static UrlNotifier instance = new UrlNotifier();
	/**
	 * Listeners are called in the order they were added; a listener added twice gets each
	 * notification twice, and one removeListener call removes only one entry.
	 */
	private static ArrayList<Listener> listeners = new ArrayList<Listener>();
	private String currentUrl;
	private String currentTitle;

	private UrlNotifier() {
	}

	public static void addListener(Listener l) {
		listeners.add(l);
	}
	public static void removeListener(Listener l) {
		listeners.remove(l);
	}

	public static UrlNotifier getInstance() {
		if (instance == null) {
			instance = new UrlNotifier();
		}
		return instance;
	}

	public static void recordVisit(String url) {
		if (url == null) {
			return;
		}
		// The visit start time is the wall-clock time at the moment of the call.
		MonitorState.getInstance().recordUrlStart(url, System.currentTimeMillis());
	}

	public static void clearVisit(String url, Context context) {
		if (url == null) {
			return;
		}
		MonitorState.getInstance().recordUrlStop(url, context);
	}

	public void refreshTitle(Context context, String url) {
		// Sends the stored title again without changing it; context and url do not affect the
		// result.
		notifyTitleListeners();
	}
	
	private void notifyTitleListeners() {
		for(Listener l : listeners) {
			l.onTitleChanged(currentTitle);
		}
	}
	private void notifyUrlListeners() {
		for(Listener l : listeners) {
			l.onUrlChanged(currentUrl);
		}
	}

	public void updateUrl(String url, Context owner, String eventDesc) {
		currentUrl = url;
		notifyUrlListeners();
	}

	public void applyTitle(String title, Context owner, String eventDesc) {
		currentTitle = title;
		notifyTitleListeners();
	}

	public void updateTitle(String msg, Context owner, String eventDesc) {
		currentTitle = msg;
		notifyTitleListeners();
	}

	public void updateTitleIfNotNull(String msg, Context owner, String eventDesc) {
		// A null title is ignored, so the stored title stays as it was and no listener is called.
		if(msg != null) {
			currentTitle = msg;
			notifyTitleListeners();
		}
	}

	public void updateTitleFlagged(String title, boolean isNew, Context owner, String eventDesc) {
		currentTitle = title;
		notifyTitleListeners();
	}
	
	
}
