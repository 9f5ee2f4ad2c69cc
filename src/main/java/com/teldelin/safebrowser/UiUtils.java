/*
 * Browser UI helpers that draw on the activity window's decor view: a tab-number overlay, tab
 * thumbnails and a translucent popup layer. The controller passed to setBrowser is kept in a
 * static field, and showTabNumber, showPopup and hidePopup take the decor view from it, so it must
 * be set first. scheduleThumbnail delays a capture by 500 ms and takes it only if the view is
 * still on screen. generateThumbnail crops and scales the capture, then saves it on a worker
 * thread that updates a tab's folder or the default image path.
 */
package com.teldelin.safebrowser;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.teldelin.tabletsecurity.R;

public class UiUtils {
	private FrameLayout popupLayout;
	boolean popupShown;
	private static UiUtils instance = new UiUtils();
	private static BrowserController browser;

	private UiUtils() {

	}

	public static UiUtils getInstance() {
		if (instance == null) {
			instance = new UiUtils();
		}
		return instance;
	}
	
	public static void setBrowser(BrowserController activity){
		browser = activity;
	}
	
	private static void updateThumbnailIfVisible(BrowserController ba, int index, View v, boolean favTab) {
		// The capture runs only if v is still the on-screen view of the current fragment: the
		// favorites grid under FavoritesFragment, or the fragment frame under BrowserFragment.
		boolean thumbnailVisible = ((v == ba.getActivity().findViewById(
				R.id.favoritesGridView) && (ba
				.getCurrentFragment() instanceof FavoritesFragment))
				|| (v == ba.getFragmentFrame()) && (ba
						.getCurrentFragment() instanceof BrowserFragment));
		if (thumbnailVisible) {
			// The cache is on only around the capture; generateThumbnail crops and scales from it
			// synchronously before it is turned off.
			v.setDrawingCacheEnabled(true);
			generateThumbnail(v.getDrawingCache(), ba, index, v, favTab);
			v.setDrawingCacheEnabled(false);
		}
	}
	
	/**
	 * The number is zero-based, so 0 shows Tab 1; nothing appears unless more than one tab exists.
	 */
	public static void showTabNumber(final BrowserController ba, final int number) {
		if (ba.getTabs().size() > 1) {
			final FrameLayout decorView = (FrameLayout) browser
					.getActivity().getWindow().getDecorView();

			final FrameLayout layer = new FrameLayout(browser.getActivity());
			final TextView tv = new TextView(ba.getActivity());
			tv.setGravity(Gravity.CENTER_HORIZONTAL
					| Gravity.BOTTOM);
			tv.setText("Tab " + (number + 1));
			tv.setTextSize(20);
			tv.setTextColor(ba.getActivity().getResources()
					.getColor(R.color.safeBrowserTransparentGrey));
			layer.addView(tv, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
			decorView.addView(layer);

			// A Handler bound to the calling thread's Looper, so the caller must be a Looper
			// thread such as the UI thread.
			final Handler handler = new Handler();
			handler.postDelayed(new TabFadeRunnable(tv, decorView, layer), 2000);
		}
	}

	
	/**
	 * By the time the delayed capture runs, the view may have been replaced;
	 * updateThumbnailIfVisible checks for that.
	 */
	public static void scheduleThumbnail(final BrowserController ba, final int index, final View v, final boolean favTab){
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateThumbnailIfVisible(ba, index, v, favTab);
			}

		}, 500);
	}
	
	/**
	 * An index of 0 or more names a tab, and a negative index means the default image. The 280 by
	 * 175 target is scaled by a screen-width multiplier, and the source is cropped to 16:10 before
	 * scaling.
	 */
	public static void generateThumbnail(final Bitmap bitmapWeb, final BrowserController ba, final int index, View v, final boolean favTab){
		DisplayMetrics metrics = new DisplayMetrics();
		ba.getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		int defaultWidth = 280;
		int defaultHeight = 175;
		int width = defaultWidth;
		int height = defaultHeight;
		int oHeight, oWidth;

		if(bitmapWeb != null){
			// Integer division, so ratio is 0 when the bitmap is wider than tall and at least 1
			// otherwise; this picks the crop branch.
			float ratio = bitmapWeb.getHeight() / bitmapWeb.getWidth();
			float multiplier;
	
			// Later checks override earlier ones. A portrait screen 1080 px wide gets 3.375, a 945
			// by 590 target; a landscape screen 1280 px wide gets 2.5, a 700 by 437 target.
			if (metrics.widthPixels < metrics.heightPixels) {
				if (metrics.widthPixels >= 480 && metrics.widthPixels < 800) {
					multiplier = 1.5f;
				} else {
					multiplier = 1.0f;
				}
				if (metrics.widthPixels >= 800 && metrics.widthPixels < 1080) {
					multiplier = 2.5f;
				}
				if (metrics.widthPixels >= 1080) {
					multiplier = 3.375f;
				}
			} else {
				if (metrics.widthPixels >= 800 && metrics.widthPixels < 1080) {
					multiplier = 1.5f;
				} else {
					multiplier = 1.0f;
				}
				if (metrics.widthPixels >= 1200 && metrics.widthPixels < 1700) {
					multiplier = 2.5f;
				}
				if (metrics.widthPixels >= 1700) {
					multiplier = 3.375f;
				}
			}
			Log.d("SafeBrowser::UI_Utils", "TabThumbnail Multiplier: "
					+ multiplier);
	
			width = (int) (defaultWidth * multiplier);
			height = (int) (defaultHeight * multiplier);
	
			if (ratio < 1) {
				// crop the largest 16:10 area that fits the bitmap
				oHeight = Math.min((bitmapWeb.getWidth() * 10) / 16,
						bitmapWeb.getHeight());
				oWidth = (oHeight * 16) / 10;
				// Example: a 1000 by 500 bitmap crops to 800 by 500, and if it is smaller than the
				// target the target shrinks to that same 800 by 500 instead of upscaling.
				if (bitmapWeb.getWidth() < width || bitmapWeb.getHeight() < height) {
					height = bitmapWeb.getHeight();
					width = (height * 16) / 10;
				}
			} else {
				// crop a 16:10 area over the bitmap's full width
				oWidth = bitmapWeb.getWidth();
				oHeight = (bitmapWeb.getWidth() * 10) / 16;
				// Example: a 720 by 1280 bitmap crops to 720 by 450; against a 945 by 590 target
				// it is narrower, so the target becomes 720 by 450.
				if (bitmapWeb.getWidth() < width || bitmapWeb.getHeight() < height) {
					width = bitmapWeb.getWidth();
					height = Math.min((width * 10) / 16, bitmapWeb.getHeight());
				}
			}
		}else{
			// With no bitmap, the size check below skips thumbnail creation.
			oHeight = 0;
			oWidth = 0;
		}

		Bitmap nativeWebThumb = null;

		if ((bitmapWeb != null) && (bitmapWeb.getWidth() >= width)
				&& (bitmapWeb.getHeight() >= height)) {

			try {
				Bitmap temp = Bitmap.createBitmap(bitmapWeb, 0, 0, oWidth,
						oHeight);
				nativeWebThumb = Bitmap.createScaledBitmap(temp, width, height, false);
			} catch (IllegalArgumentException iae) {
				// crop outside the bitmap: no thumbnail
			}
		}

		if (nativeWebThumb != null) {
			final Bitmap webThumb = nativeWebThumb;
			// Saving runs off the UI thread. An index of 0 or more updates that tab's folder; the tab
			// is taken here, so closing or moving tabs meanwhile doesn't change which one. A
			// negative index replaces the default image path and deletes the old file.
			final TabState tab = index >= 0 ? ba.getTabs().get(index) : null;
			new Thread(new Runnable() {
				@Override
				public void run() {
					
					String oldFolder = null;
					if (index >= 0) {
						oldFolder = tab.getFolder();
					}

					final String newFolder = BrowserUtils.saveBitmap(webThumb,
							ba.getActivity(), favTab);

					if (newFolder != null) {
						if (index >= 0) {
							tab.setFolder(newFolder);
							// The tab's previous file is deleted unless it is the default image
							// path.
							if (oldFolder != null && !oldFolder.equalsIgnoreCase(browser.getDefaultImagePath())) {
								BrowserUtils.deleteFile(oldFolder);
							}
						} else {
							String oldPath = ba.getDefaultImagePath();
							ba.setDefaultImagePath(newFolder);
							BrowserUtils.deleteFile(oldPath);
						}
					}
				}
			}).start();
		}
	}
	
	/**
	 * Since API 11 the layer uses a translucent grey color shifted by yOffset with
	 * setTranslationY, which needs that level; earlier versions use a legacy drawable and ignore
	 * yOffset.
	 */
	public void showPopup(int yOffset){
		FrameLayout decorView = (FrameLayout) browser
				.getActivity().getWindow().getDecorView();
		if (Build.VERSION.SDK_INT >= 11) {
			popupLayout = new FrameLayout(browser.getActivity());
			popupLayout
					.setBackgroundResource(R.color.safeBrowserTransparentGrey);
			popupLayout.setTranslationY(yOffset);
			decorView.addView(popupLayout);
			popupShown = true;
		} else {
			popupLayout = new FrameLayout(browser.getActivity());
			popupLayout
					.setBackgroundResource(R.drawable.safe_browser_url_popup_legacy_background);
			decorView.addView(popupLayout);
			popupShown = true;
		}
	}
	
	/**
	 * Removes the layer only while one is shown, so repeated calls do nothing.
	 */
	public void hidePopup(){
		if (Build.VERSION.SDK_INT >= 11) {
			if(popupLayout != null && popupShown){
	
				FrameLayout decorView = (FrameLayout) browser
						.getActivity().getWindow()
						.getDecorView();
				decorView.removeView(popupLayout);
				popupShown = false;
			}
		} else {
			if(popupLayout != null && popupShown){
				FrameLayout decorView = (FrameLayout) browser
						.getActivity().getWindow()
						.getDecorView();
				decorView.removeView(popupLayout);
				popupShown = false;
			}
		}
	}

}
