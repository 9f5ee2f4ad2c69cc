/*
 * Handles the browser WebView's chrome events: full-screen custom views (mostly video), pop-up
 * windows, geolocation prompts, JavaScript dialogs, and progress and title updates, handing
 * several of these to the BrowserController. onShowCustomView and onHideCustomView share
 * customView, customViewContainer, customViewCallback and customViewShowing. The first sets them
 * and swaps the web view area and title bar for the container in the controller's full-screen
 * layout; the second reverses this and clears them. The MediaPlayer callbacks close the
 * full-screen view when playback ends and hide the loading view once the video is prepared. An
 * optional FullscreenListener is told when full screen starts and ends.
 */
package com.teldelin.safebrowser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.teldelin.tabletsecurity.R;

public class SafeBrowserChromeClient extends WebChromeClient implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private BrowserController controller;
	private FrameLayout customViewContainer;
	private CustomViewCallback customViewCallback;
	private View customView;
	private View loadingView;
	/**
	 * True only while a FrameLayout custom view has been added to the full-screen layout; a
	 * non-FrameLayout custom view sets customView but leaves this false.
	 */
	private boolean customViewShowing;
	/**
	 * The WebView made by the latest onCreateWindow; onCloseWindow clears it.
	 */
	private WebView popupWebView;
	private FullscreenListener fullscreenListener;

	public interface FullscreenListener {

		public void onFullscreenChanged(boolean visible);
	}

	public SafeBrowserChromeClient(BrowserController controller) {

		// popup button listener; created but never attached
		new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				View dialogView = ((LayoutInflater) SafeBrowserChromeClient.this.controller.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
						inflate(R.layout.safe_browser_popup_browser, null);
				WebView popupWebView = (WebView) view.findViewById(R.id.popup_webView);
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SafeBrowserChromeClient.this.controller.getActivity());
				dialogBuilder.setView(dialogView);
				dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).show();
			}
		};
		this.controller = controller;
	}

	/**
	 * Returns true when a FrameLayout custom view was showing and has now been hidden, so a caller
	 * can consume a back press; otherwise it returns false and changes nothing.
	 */
	public boolean exitFullscreen() {
		if (customViewShowing) {
			onHideCustomView();
			return true;
		}
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer arg0) {
		onHideCustomView();
	}

	@Override
	public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
		// Returning false lets MediaPlayer go on to call onCompletion, which closes the
		// full-screen view.
		return false;
	}

	@Override
	public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

		// create new WebView that might hold this pop-up window
		popupWebView = new WebView(controller.getActivity());
		// The pop-up gets JavaScript and a plain WebChromeClient, so its own window, dialog and
		// full-screen requests get the default WebChromeClient behaviour rather than this class's.
		popupWebView.getSettings().setJavaScriptEnabled(true);
		popupWebView.setWebChromeClient(new WebChromeClient());
		popupWebView.setWebViewClient(new RequestLogWebViewClient());

		// fullscreen pop-up window
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);
		popupWebView.setLayoutParams(params);
		controller.getWebViewArea().addView(popupWebView);

		// set new WebView as new window's transport
		WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
		transport.setWebView(popupWebView);

		resultMsg.sendToTarget();

		return true;
	}

	@Override
	public void onGeolocationPermissionsHidePrompt() {
		controller.dismissGeoDialog();
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

		controller.showGeolocationDialog(origin, callback);
	}

	@Override
	public void onHideCustomView() {

		// With no recorded custom view there is nothing to undo, e.g. a second hide after
		// exitFullscreen, and the background is left as it is.
		if (customView == null) {
			return;
		}

		// Hide the custom view.
		if (customView != null) {
			// Only a FrameLayout custom view was added to the layout, so only then is it removed.
			if (customViewShowing) {
				controller.getFullscreenLayout().removeView(customViewContainer);
			}

			// Show the content view.
			if (controller.getTitleBar() != null) {
				controller.getTitleBar().setVisibility(View.VISIBLE);
			}

			if (controller.getWebViewArea() != null) {
				controller.getWebViewArea().setVisibility(View.VISIBLE);
			}

			// call the custom view's callback
			if (customViewCallback != null && !customViewCallback.getClass().getName().contains(".chromium.")) {
				customViewCallback.onCustomViewHidden();
			}

			// Clearing customView lets the next onShowCustomView go ahead instead of being
			// refused.
			customView = null;
			customViewContainer = null;
			customViewCallback = null;
			customViewShowing = false;

			// Notify full-screen change
			if (fullscreenListener != null) {
				fullscreenListener.onFullscreenChanged(false);
			}
		}
		// Restores the white background that onShowCustomView switched to black.
		controller.getFullscreenLayout().setBackgroundResource(R.color.white);
	}

	@Override
	public boolean onJsAlert(WebView v, String u, String message, final JsResult result) {
		Log.d("SafeBrowser::CustomWebChromeClient", message);

		// The dialog cannot be cancelled, so the page's alert stays pending until OK calls
		// result.confirm(); returning true tells the WebView the alert is handled here.
		new AlertDialog.Builder(v.getContext())
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						}).setCancelable(false).create().show();

		return true;
	}

	@Override
	public boolean onJsBeforeUnload(WebView v, String u, String message, JsResult result) {
		Log.d("SafeBrowser::CustomWebChromeClient", message);
		// Before-unload, confirm and prompt dialogs are only logged and then left to the default
		// handling.
		return super.onJsBeforeUnload(v, u, message, result);
	}

	@Override
	public boolean onJsConfirm(WebView v, String u, String message, JsResult result) {
		Log.d("SafeBrowser::CustomWebChromeClient", message);
		return super.onJsConfirm(v, u, message, result);
	}

	@Override
	public boolean onJsPrompt(WebView v, String u, String message, String defaultValue, JsPromptResult result) {
		Log.d("SafeBrowser::CustomWebChromeClient", message);
		return super.onJsPrompt(v, u, message, defaultValue, result);
	}

	@Override
	public void onPrepared(MediaPlayer arg0) {
		// loadingView exists only after getVideoLoadingProgressView has been called.
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		controller.onProgressChanged(view, newProgress);
	}

	@Override
	public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
		super.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		controller.onPageTitleReceived(view, title);
	}

	@Override
	public void onShowCustomView(View view, final CustomViewCallback callback) {

		// A request made while a custom view is recorded is refused by telling its callback at
		// once that it is hidden.
		if (customView != null) {
			callback.onCustomViewHidden();
			return;
		}

		customView = view;
		customViewCallback = callback;
		// Done for every accepted custom view, including non-FrameLayout ones, which are not added
		// to the layout.
		controller.getFullscreenLayout().setBackgroundResource(R.color.black);

		if (view instanceof FrameLayout) {
			customViewShowing = true;
			customViewContainer = (FrameLayout) view;
			View focusedChild = customViewContainer.getFocusedChild();

			// The focused child picks the hook: a VideoView gets this class's MediaPlayer
			// listeners, and a SurfaceView gets the script below.
			boolean isVideo = focusedChild instanceof VideoView;
			boolean isYouTubeView = focusedChild instanceof SurfaceView;

			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT);
			controller.getWebViewArea().setVisibility(View.INVISIBLE);
			controller.getTitleBar().setVisibility(View.GONE);
			controller.getFullscreenLayout().addView(customViewContainer, params);

			if (isVideo) {
				((VideoView) focusedChild).setOnPreparedListener(this);
				((VideoView) focusedChild).setOnCompletionListener(this);
				((VideoView) focusedChild).setOnErrorListener(this);
			}
			else if (controller.getWebView() != null &&
					controller.getWebView().getSettings().getJavaScriptEnabled() &&
					isYouTubeView) {
				// hook the page's first <video> element so its end is reported back

				String js = "javascript:";
				// Declaring the var again without a value keeps its old value, so running the
				// script twice on the same element adds no second ended listener.
				js += "var _ytrp_html5_video_last;";
				js += "var _ytrp_html5_video = document.getElementsByTagName('video')[0];";
				js += "if (_ytrp_html5_video != undefined && _ytrp_html5_video != _ytrp_html5_video_last) {";
				js += "_ytrp_html5_video_last = _ytrp_html5_video;";
				js += "function _ytrp_html5_video_ended() {";
				js += "_CustomWebView.notifyVideoEnd();";
				js += "}";
				js += "_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);";
				js += "}";
				// Loading a javascript: URL runs the script in the main WebView's current page.
				controller.getWebView().loadUrl(js);
			}
		}

		// Notify full-screen change
		if (fullscreenListener != null) {
			fullscreenListener.onFullscreenChanged(true);
		}
	}

	@Override
	public Bitmap getDefaultVideoPoster() {
		return null;
	}

	@Override
	public View getVideoLoadingProgressView() {
		LayoutInflater inflater = (LayoutInflater) controller.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Kept in loadingView so onPrepared can hide it once the video is ready.
		loadingView = inflater.inflate(R.layout.safe_browser_video_loading, null);
		return loadingView;
	}

	@Override
	public void onCloseWindow(WebView window) {
		super.onCloseWindow(window);
		// Undoes onCreateWindow: the pop-up leaves the web view area, and the main WebView is
		// shown and focused again.
		controller.getWebViewArea().removeView(window);
		popupWebView = null;
		if (controller.getWebView() != null) {
			controller.getWebView().setVisibility(View.VISIBLE);
			controller.getWebView().requestFocus();
		}
	}

	public WebView getPopupWebView() {
		return popupWebView;
	}

	public void setFullscreenListener(FullscreenListener fullscreenListener) {
		this.fullscreenListener = fullscreenListener;
	}
}
