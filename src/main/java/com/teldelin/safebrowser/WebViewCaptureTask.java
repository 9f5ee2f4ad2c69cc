/*
 * Draws a WebView into a bitmap the size of the view once scheduleCapture's delay has passed, then
 * hands the bitmap on through CaptureSaveTask after another 500 ms. The capture is skipped when
 * the view has no size yet, when its URL no longer matches expectedUrl, or when the controller's
 * historyFlag is set; running out of memory for the bitmap is logged and the capture dropped.
 */
package com.teldelin.safebrowser;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.webkit.WebView;

import com.teldelin.util.Logger;

class WebViewCaptureTask implements Runnable {
   final BrowserController controller;
   final WebView webView;
   final String expectedUrl;
   final String title;
   final String url;

   WebViewCaptureTask(BrowserController controller, WebView webView, String expectedUrl, String title, String url) {
      this.controller = controller;
      this.webView = webView;
      this.expectedUrl = expectedUrl;
      this.title = title;
      this.url = url;
   }

   @Override
   public void run() {
      if(this.webView != null && this.webView.getWidth() > 0 && this.webView.getHeight() > 0) {
         if(this.webView != null && this.webView.getUrl() != null && this.webView.getUrl().equalsIgnoreCase(this.expectedUrl)) {
            Bitmap b = null;
            if(!this.controller.historyFlag) {
               try {
                  // ARGB_8888 takes 4 bytes per pixel, so a 1080 by 1920 view needs about 8 MB.
                  b = Bitmap.createBitmap(this.webView.getWidth(), this.webView.getHeight(), Bitmap.Config.ARGB_8888);
                  Canvas c = new Canvas(b);
                  this.webView.draw(c);
               } catch (OutOfMemoryError e) {
                  Logger.logIgnored("SafeBrowser::UIManager", "Out of memory error to create bitmap");
               }
            }

            if(b != null) {
               (new Handler()).postDelayed(new CaptureSaveTask(this, b), 500L);
            }

         }
      }
   }
}
