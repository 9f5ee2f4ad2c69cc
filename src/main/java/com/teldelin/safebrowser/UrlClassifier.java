/*
 * Decides whether a URL is allowed and reports the answer to the calling activity through
 * UrlCheckCallback. Overrides are checked first, then a stored category for the host, and only
 * then a network lookup on a worker thread. The lookup result is posted back through a Handler to
 * the thread that started it. The single instance keeps the latest activity as both context and
 * callback, so each classify call changes where any pending answer goes. The categories are then
 * checked with MonitorState to choose between allowed and blocked.
 */
package com.teldelin.safebrowser;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.teldelin.MyApplication;
import com.teldelin.billing.util.Base64;
import com.teldelin.service.MonitorState;
import com.teldelin.util.HashUtil;
import com.teldelin.util.MonitorHelper;
import com.teldelin.util.ServerConnector;

import timber.log.Timber;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class UrlClassifier {

	public interface UrlCheckCallback {
		/**
		 * isNew is true for results that went through a category, stored or fetched, and false for
		 * override decisions; categories is null for an allowed override and holds only the URL
		 * for a blocked one.
		 */
		void onClassified(String url, boolean isAllowed, String[] categories, boolean isNew);

	}

	class ClassifyTask implements Runnable {
		final String host;
		final Context context;
		final Handler handler;
		final String url;
		final String domain;
		/**
		 * Written on the worker thread in run, and read by ResultPoster on the handler's thread
		 * after the post.
		 */
		String result;

		ClassifyTask(String host, Context context, Handler handler, String url, String domain) {
			this.host = host;
			this.context = context;
			this.handler = handler;
			this.url = url;
			this.domain = domain;
		}

		@Override
		public void run() {
			result = fetchCategory(host, context);
			// Posting moves delivery back to the handler's thread, so the callback runs on the
			// thread that called classify.
			handler.post(new ResultPoster());
		}

		class ResultPoster implements Runnable {
			@Override
			public void run() {
				deliverResult(url, domain, result);
			}
		}
	}

	private static UrlClassifier instance;
	private UrlCheckCallback callback;
	private Context context;

	private UrlClassifier() {

	}

	public static UrlClassifier getInstance() {
		if (instance == null) {
			instance = new UrlClassifier();
		}
		return instance;
	}

	/**
	 * Determines if a given URL is allowed. It first checks it against overrides. If no overrides are found, it checks the cache to see if has a category for the URL. If none is found, it invokes a lookup via KomodiaCloud.
	 */
	public void classify(String url, Activity activity) {
		this.context = activity;
		// The activity must implement UrlCheckCallback, or this cast throws ClassCastException.
		this.callback = (UrlCheckCallback) activity;
		// check the overrides
		if (MonitorState.isUrlInAllowedOverride(activity, url)) {
			callback.onClassified(url, true, null, false);
		} else if (MonitorState.isUrlInBlockedOverride(context, url)) {
			String[] cats = { url };
			callback.onClassified(url, false, cats, false);
		} else {
			classifyUrl(url);
		}
	}

	private void classifyUrl(String url) {
		String host = url;
		if (url.toUpperCase().contains("://")) {
			host = url.substring(url.indexOf("://") + 3);
		}
		String cat = MonitorState.getUrlCategory(context, host);
		// A missing or empty stored category starts a network lookup; otherwise the stored
		// category is delivered at once on this thread.
		if (cat == null || cat.length() < 1) {
			classifyInBackground(url, host, context);
		} else {
			deliverResult(url, host, cat);
		}

	}

	private void classifyInBackground(String url, String host, Context context2) {
		// Built on the calling thread, so that thread must have a Looper; it is the thread that
		// later gets the result.
		Handler handler = new Handler();
		Runnable run = new ClassifyTask(host, context2, handler, url, host);
		new Thread(run).start();

	}

	public String fetchCategory(String url, Context context) {
		// Update the security provider on older Android versions
		if (Build.VERSION.SDK_INT < 23) {
			try {
				ProviderInstaller.installIfNeeded(context);
			} catch (GooglePlayServicesRepairableException e) {
				Timber.e("ProviderInstaller ERROR %s", e.getLocalizedMessage());
			} catch (GooglePlayServicesNotAvailableException e) {
				Timber.e("ProviderInstaller ERROR %s", e.getLocalizedMessage());
			}
		}
		String server_url = "https://thor.komodia.com/url.php?version=w41&guid=";
		// The first server depends on the default locale's country: one for gb, one for au, and a
		// third for every other country.
		String country = Locale.getDefault().getCountry().toLowerCase();
		if (country.equals("gb")) {
			server_url = "https://optimus.komodia.com/url.php?version=w41&guid=";
		} else if (country.equals("au")) {
			server_url = "https://rodimus.komodia.com/url.php?version=w41&guid=";
		}
		String guid = MonitorHelper.generateDeviceUuid(context);
		StringBuffer uidbuffer = new StringBuffer();
		uidbuffer.append("SALT_PLACEHOLDER");
		uidbuffer.append(guid);
		uidbuffer.append("SALT_PLACEHOLDER");
		// key_id is the MD5 of the device id wrapped in a fixed prefix and suffix; it is sent as
		// id next to the plain guid.
		String key_id = HashUtil.md5(uidbuffer.toString());
		// Same scheme stripping as classifyUrl; the text after the scheme separator is sent
		// Base64-encoded as url64.
		String domain = url.toUpperCase().contains("://") ? url.substring(url.indexOf("://") + 3) : url;
		byte[] whatToConv = null;
		try {
			whatToConv = domain.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String encodedUrl = Base64.encode(whatToConv);

		StringBuffer query = new StringBuffer();
		query.append(guid);
		query.append("&id=");
		query.append(key_id);
		query.append("&url64=");
		query.append(encodedUrl);
		String requestUrl = server_url + query.toString();
		boolean serverFailed = false;
		String urlReturn = "";
		int retryCounter = 4;
		Tracker t = MyApplication.getTracker();
		// Up to four attempts, switching to a fallback server after each failure
		while (retryCounter > 0) {
			serverFailed = false;
			try {
				urlReturn = ServerConnector.fetchUrl(atCategoryServer(context, requestUrl));
				HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
				builder.setCategory("URL_Category");
				builder.setAction("FromServer");
				builder.setLabel("Success");
				builder.setValue(1L);
				t.send(builder.build());
			} catch (Exception e1) {
				serverFailed = true;
				e1.printStackTrace();
			}
			// A first failure drops the counter to 3 and switches to a second server; 2 and 1 pick
			// a third and a last server. The choices never repeat the country's first server, and
			// the last one is the same for everyone. A fourth failure reaches 0, logs the outage,
			// records the failure event and leaves urlReturn empty.
			if (serverFailed) {
				retryCounter--;
				if (retryCounter == 3) {
					requestUrl = (country.equals("gb") ? "https://thor.komodia.com/url.php?version=w41&guid=" : "https://optimus.komodia.com/url.php?version=w41&guid=") + query.toString();
				} else if (retryCounter == 2) {
					requestUrl = (country.equals("au") ? "https://thor.komodia.com/url.php?version=w41&guid=" : "https://rodimus.komodia.com/url.php?version=w41&guid=") + query.toString();
				} else if (retryCounter == 1) {
					requestUrl = "https://julius.komodia.com/url.php?version=w41&guid=" + query.toString();
				} else {
					retryCounter = 0;
					Timber.e("**** URL Classification Server Not Available **** ");
					HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
					builder.setCategory("URL_Category");
					builder.setAction("FromServer");
					builder.setLabel("Failed");
					builder.setValue(1L);
					t.send(builder.build());
				}
			} else {
				// Any reply without an exception ends the loop, even an empty or malformed one.
				retryCounter = 0;
			}
		}
		// Replies look like prefix~categories. FM saves the categories under MonitorHelper.getHost
		// of the argument with true, and FR saves them under the argument as given with false. Any
		// other prefix returns the categories without saving them. A reply without exactly one ~
		// gives an empty string, which deliverResult splits into one empty category.
		String[] reading = urlReturn.split("~");
		if (reading.length != 1 && reading.length == 2) {
			if (reading[0].equalsIgnoreCase("FM")) {
				MonitorState.saveUrlCategory(context, MonitorHelper.getHost(url), reading[1], true);
			} else if (reading[0].equalsIgnoreCase("FR")) {
				MonitorState.saveUrlCategory(context, url, reading[1], false);
			}

			return reading[1];
		}
		return "";
	}

	/**
	 * The setting "safe_browser_prefs_url_category_server" (a base such as http://127.0.0.1:8090),
	 * when set, takes the place of the lookup host, so that a stand-in answers the lookups.
	 */
	private static String atCategoryServer(Context context, String requestUrl) {
		// Mode 0 opens the preferences file private to the app; an unset entry reads as the empty
		// default.
		String server = context.getSharedPreferences("safe_browser_prefs_key", 0)
				.getString("safe_browser_prefs_url_category_server", "");
		if (server.length() == 0) {
			return requestUrl;
		}
		// Keeps everything from /url.php onward, so a configured base of scheme, host and port
		// replaces only the default server prefix, and the version, guid, id and url64 parameters
		// stay unchanged.
		return server + requestUrl.substring(requestUrl.indexOf("/url.php"));
	}

	private void deliverResult(String url, String domain, String result) {
		// The callback gets the comma-separated categories, while the whole string is checked for
		// blocking; isNew is always true here because override decisions never reach this method.
		String[] cats = result.split(",");
		boolean blocked = MonitorState.isCategoryBlocked(context, result);
		if (blocked) {
			callback.onClassified(url, false, cats, true);
		} else {
			callback.onClassified(url, true, cats, true);
		}
	}

}
