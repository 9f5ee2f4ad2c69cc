/*
 * Static helpers for the browser: URL normalization, preference lookups, network state, and saving
 * and deleting bitmap files. saveBitmap asks createImageFile for a new path under an fbm
 * directory, writes the bitmap as PNG, and returns the path only if the file then exists.
 * clearFbmCache deletes the internal fbm directory tree. The preference readers each open a named
 * SharedPreferences file and fall back to false when the value is missing.
 */
package com.teldelin.safebrowser;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BrowserUtils {

	public static String identity(String input) {
		return input;
	}

	public static void noop(String input) {
	}

	public static UUID randomUuid() {
		return UUID.randomUUID();
	}

	public static void deleteFile(String imagePath) {
		File file = new File(imagePath);
		file.delete();
	}

	/**
	 * Reads the "monitor" preferences through the application context, with mode 0 (private); the
	 * flag defaults to false.
	 */
	public static boolean isWebFilterSearchAllowed(Context context) {
		SharedPreferences p = context.getApplicationContext()
				.getSharedPreferences("monitor", 0);
		boolean enabled = p.getBoolean("webFilterSearchAllowed", false);
		return enabled;
	}

	public static String normalizeUrl(String url) {
		if (url != null && url.contains(".")) {
			if (!url.startsWith("https://") && !url.startsWith("http://")) {
				if (url.startsWith("http://")) {
					url = null;
				} else {
					url = "http://" + url;
				}
			}
		} else {
			url = "https://google.com/search?q=" + url;
		}
		return url;
	}


	public static boolean isLocationDisabledByParent(Context context) {
		SharedPreferences p = context.getSharedPreferences(
				"safe_browser_prefs_key", 0);
		boolean disableLocation = p.getBoolean("safe_browser_prefs_parent_disabled_location", false);
		return disableLocation;
	}

	/**
	 * Removes the fbm directory under internal storage, which is where saveBitmap writes when
	 * isInternal is true.
	 */
	public static void clearFbmCache(Context context) {
		File componentDir = context.getFilesDir();
		File fbmDir = new File(componentDir.getPath() + File.separator + "fbm"
				+ File.separator);
		deleteRecursively(fbmDir);
	}

	/**
	 * Parses the JSON stored under "billingStatus". An empty or unparsable value leaves bill null
	 * and the result false.
	 */
	public static boolean hasSubscriptionOrTrial(Context context) {
		context = context.getApplicationContext();
		SharedPreferences p = context.getSharedPreferences("billing", 0);
		JSONObject bill = null;
		try {
			String curBilling = p.getString("billingStatus", "");
			if (curBilling.length() > 0) {
				bill = new JSONObject(curBilling);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Populate subscription/trial flags from billing status
		boolean isSub = false;
		boolean isTrial = false;
		// A subscription wins over the trial flags, and "isTrailExp" cancels only the trial.
		// Example: {"isTrail":true,"isTrailExp":true} gives false, while
		// {"isSub":true,"isTrailExp":true} gives true.
		try {
			if (bill != null && bill.has("isSub") && bill.getBoolean("isSub")) {
				isSub = true;
			} else if (bill != null && bill.has("isTrail") && bill.getBoolean("isTrail")) {
				isTrial = true;
			}
			if (bill != null && bill.has("isTrailExp") && bill.getBoolean("isTrailExp")) {
				isTrial = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isSub || isTrial;
	}

	/**
	 * Children are deleted before their directory because File.delete removes only empty
	 * directories.
	 */
	private static void deleteRecursively(File fbmDir) {
		if (fbmDir.isDirectory()) {
			File[] files = fbmDir.listFiles();
			for (File f : files) {
				deleteRecursively(f);
			}
		}
		fbmDir.delete();
	}

	/**
	 * Counts as available only when there is an active network that is both connected and
	 * available; no active network gives false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
		boolean isConnected = activeNetworkInfo != null
				&& activeNetworkInfo.isConnected()
				&& activeNetworkInfo.isAvailable();
		return isConnected;
	}

	/**
	 * Returns the absolute path of the written file, or null when the bitmap is null or no file
	 * could be created.
	 */
	public static String saveBitmap(Bitmap bitmap, Context context,
			boolean isInternal) {
		BufferedOutputStream bos = null;
		String imagePath = null;
		if (bitmap != null) {
			File file = createImageFile(context, isInternal);
			if (file == null) {
				return null;
			}
			try {
				bos = new BufferedOutputStream(new FileOutputStream(file));
				bitmap.compress(Bitmap.CompressFormat.PNG, 60, bos);
			} catch (FileNotFoundException e) {
			} finally {
				// The stream is flushed and closed in finally, so it is released even when opening
				// the file or compressing fails.
				try {
					if (bos != null) {
						bos.flush();
						bos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The path is returned only if the file now exists. A FileNotFoundException leaves no
			// file behind, so the result is null.
			File storedFile = new File(file.getAbsolutePath());
			if (storedFile.exists()) {
				imagePath = file.getAbsolutePath();
			}
		}
		return imagePath;
	}

	/**
	 * Internal storage uses the app files directory; otherwise the external "/tabImages" directory
	 * is used, and only while storage is mounted. Both get an "fbm" subdirectory. Null is returned
	 * when storage is unmounted or a directory cannot be created.
	 */
	private static File createImageFile(Context context, boolean isInternal) {
		File filesDir = null;
		if (isInternal) {
			filesDir = context.getFilesDir();
		} else {
			String state = Environment.getExternalStorageState();
			if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
				context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
				filesDir = new File(Environment.getExternalStorageDirectory()
						+ "/tabImages");
			}

			if (filesDir == null) {
				return null;
			}
			if (!filesDir.exists()) {
				if (!filesDir.mkdirs()) {
					return null;
				}
			}
		}

		File componentDir = new File(filesDir + File.separator + "fbm");
		if (!componentDir.exists()) {
			if (!componentDir.mkdirs()) {
				return null;
			}
		}

		// The name is "MMG", then day, month, year, "_", hour and minute, then a random number
		// from 0 to 9999, then ".jpg".
		String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmm")
				.format(new Date());
		String filename = "MMG" + timeStamp
				+ new Random().nextInt(10000) + ".jpg";
		File image = new File(componentDir + File.separator + filename);
		return image;
	}

}
