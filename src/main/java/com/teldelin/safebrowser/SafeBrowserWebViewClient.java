/*
 * Passes the main WebView's page events (history updates, page start and finish, URL overrides) to
 * the BrowserController, and turns load, SSL and redirect failures into error dialogs. The
 * controller is fixed at construction.
 */
package com.teldelin.safebrowser;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teldelin.tabletsecurity.R;

public class SafeBrowserWebViewClient extends WebViewClient {

	private BrowserController controller;

	public SafeBrowserWebViewClient(BrowserController browserController) {
		super();
		this.controller = browserController;
	}

	@Override
	public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
		super.doUpdateVisitedHistory(view, url, isReload);
		controller.onPageUpdate(view, url, isReload);
	}

	@Override
	public void onFormResubmission(WebView view, Message dontResend, Message resend) {
		super.onFormResubmission(view, dontResend, resend);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		controller.onPageFinished(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		controller.onPageStarted(view, url, favicon);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// The failed page is replaced by a blank one before the dialog shows the description and
		// the failing URL.
		view.loadUrl("about:blank");
		controller.showErrorDialog(controller.getActivity().getResources().getString(R.string.browser_error), description + "\n\n" + failingUrl);
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		super.onReceivedHttpAuthRequest(view, handler, host, realm);
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		// The default handling cancels the load, so the dialog only reports the certificate
		// problem.
		super.onReceivedSslError(view, handler, error);
		controller.showErrorDialog(controller.getActivity().getResources().getString(R.string.browser_ssl_error), error.toString());
	}

	@Override
	public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
		// The default handling cancels the request; the dialog then explains why.
		super.onTooManyRedirects(view, cancelMsg, continueMsg);
		controller.showErrorDialog(controller.getActivity().getResources().getString(R.string.browser_error), controller.getActivity().getResources().getString(R.string.browser_redirects_error));
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning true stops the WebView from loading the URL itself; the controller makes the
		// decision.
		return controller.shouldOverrideUrl(view, url);
	}
}
