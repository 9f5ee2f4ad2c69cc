/*
 * Hands a captured page bitmap, with the capture task's title and URL, to FavoriteThumbnailTask;
 * WebViewCaptureTask posts it half a second after drawing.
 */
package com.teldelin.safebrowser;

import android.graphics.Bitmap;

class CaptureSaveTask implements Runnable {
   final WebViewCaptureTask task;
   final Bitmap b;

   CaptureSaveTask(WebViewCaptureTask task, Bitmap b) {
      this.task = task;
      this.b = b;
   }

   @Override
   public void run() {
      WebViewCaptureTask captureTask = this.task;
      new FavoriteThumbnailTask(captureTask.controller.browser, this.b, captureTask.title, captureTask.url, 0);
   }
}
