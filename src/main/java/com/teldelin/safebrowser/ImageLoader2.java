/*
 * Loads bitmaps into ImageViews off the UI thread, backed by one LruCache shared by all instances.
 * On a cache miss, loadBitmap puts a placeholder AsyncDrawable in the view that points weakly to a
 * BitmapWorkerTask, then starts that task. The task decodes a cache file or else a downsampled
 * source file, caches the result and sets it only if the view still points to the same task.
 * cancelPotentialWork reads that link to skip duplicate work or cancel a stale load for a reused
 * view.
 */
package com.teldelin.safebrowser;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;

public class ImageLoader2 {

	    /**
	     * sizeOf is not overridden, so the limit counts entries: at most 20 bitmaps across all
	     * loaders.
	     */
	    private static LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(20);
	    private Context context;

	    public ImageLoader2(Context context) {
	        this.context = context;
	    }

	    static class AsyncDrawable extends BitmapDrawable {
	        private final WeakReference<BitmapWorkerTask> taskReference;

	        public AsyncDrawable(Resources res, Bitmap bitmap,
	                BitmapWorkerTask bitmapWorkerTask) {
	            super(res, bitmap);
	            taskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
	        }

	        public BitmapWorkerTask getTask() {
	            return taskReference.get();
	        }
	    }

	    /**
	     * Runs on the UI thread, since it touches the view and starts an AsyncTask. cacheURL is
	     * both the cache key and the first file tried; loadURL is decoded at width by height if
	     * that fails.
	     */
	    public void loadBitmap(String cacheURL, String loadURL, ImageView imageView, int resId, int width, int height) {

	        Bitmap mPlaceHolderBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
	        Bitmap bitmap = getBitmapFromCache(cacheURL);

	        // True means this view already has a task for the same URL, so nothing happens;
	        // otherwise any other task on the view was just cancelled.
	        if (cancelPotentialWork(cacheURL, imageView) == false) {
	        if (bitmap != null) {
	            imageView.setImageBitmap(bitmap);
	        } else {
	            // setup bitmap worker task
	            BitmapWorkerTask task = new BitmapWorkerTask(imageView);
	            task.url = cacheURL;

	            AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(), mPlaceHolderBitmap, task);
	            imageView.setImageDrawable(asyncDrawable);
	            // The four strings become params[0] to params[3] in doInBackground, where width
	            // and height are parsed back to ints.
	            task.execute(cacheURL, loadURL, String.valueOf(width), String.valueOf(height));

	        }
	        }
	    }

	    public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
	        public String url;
	        private final WeakReference<ImageView> imageViewRef;

	        public BitmapWorkerTask(ImageView imageView) {
	            this.imageViewRef = new WeakReference<ImageView>(imageView);
	        }

	        // Decode image in background.
	        @Override
	        protected Bitmap doInBackground(String... params) {
	            // A value of DEFAULT, in any case, skips that source; the result is cached under
	            // params[0] even when it was decoded from params[1].
	            Bitmap b = null;
	            if (!params[0].equalsIgnoreCase("DEFAULT"))
	                b = BitmapFactory.decodeFile(params[0]);
	            if (b == null && !params[1].equalsIgnoreCase("DEFAULT"))
	                b = decodeSampledBitmap(context, params[1], Integer.parseInt(params[2]), Integer.parseInt(params[3]));
	            if (b != null)
	                addBitmapToCache(params[0], b);
	            return b;
	        }

	        // Once complete, see if ImageView is still around and set bitmap.
	        @Override
	        protected void onPostExecute(Bitmap bitmap) {
	            if (isCancelled())
	                bitmap = null;

	            if (imageViewRef != null && bitmap != null) {
	                final ImageView imageView = imageViewRef.get();
	                final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
	                // Only the task still linked from the view's AsyncDrawable may set the bitmap;
	                // a view rebound to another task or bitmap keeps its newer image.
	                if (this == bitmapWorkerTask && imageView != null) {
	                    imageView.setImageBitmap(bitmap);
	                }
	            }
	        }
	    }

	    public static boolean cancelPotentialWork(String url, ImageView imageView) {
	        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

	        if (bitmapWorkerTask != null) {
	            if (((bitmapWorkerTask.url == url)) == true)  // The same work is already in progress
	                return true;
	            else
	                // Cancel previous task
	                bitmapWorkerTask.cancel(true);
	        }
	        // No task associated with the ImageView, or an existing task was
	        // cancelled
	        return false;
	    }

	    /**
	     * The first bitmap stored for a key is kept, and later ones for that key are dropped.
	     */
	    public void addBitmapToCache(String key, Bitmap bitmap) {
	        if (getBitmapFromCache(key) == null) {
	            try {
	                bitmapCache.put(key, bitmap);
	            } catch (NullPointerException e) {
	                e.printStackTrace();
	            }
	        }
	    }

	    public Bitmap getBitmapFromCache(String key) {
	        return bitmapCache.get(key);
	    }

	    /**
	     * Reads the image bounds first, then decodes with a sample size taken from the smaller of
	     * the width and height ratios. It returns null for a null path or an undecodable file;
	     * reqWidth and reqHeight must be non-zero because they are divisors.
	     */
	    public static Bitmap decodeSampledBitmap(Context context, String res, int reqWidth, int reqHeight) {

	        // First decode with inJustDecodeBounds=true to check dimensions
	        Bitmap b = null;
	        if (res != null) {
	            final BitmapFactory.Options options = new BitmapFactory.Options();
	            options.inJustDecodeBounds = true;

	            File cacheDir = context.getDir("fbm", Context.MODE_PRIVATE);
	            File testFile = new File(res);
	            String path = testFile.getParentFile().toString();
	            String name = testFile.getName();
	            boolean exists = testFile.exists();
	            BitmapFactory.decodeFile(res, options);
	            int width = options.outWidth;
	            int height = options.outHeight;

	            // Example: a 3000 by 2000 image requested at 500 by 300 gives ratios 6 and 6, so
	            // inSampleSize starts at 6.
	            int reqWidthInSample = width / reqWidth;
	            int reqHeightInSample = height / reqHeight;
	            // Calculate inSampleSize
	            int inSampleSize = Math.min(reqWidthInSample, reqHeightInSample);
	            // Continuing the example: 6 & 5 = 4, then 4 & 3 = 0 ends the loop, and the shift
	            // gives 8; 0, 1 and exact powers of two stay unchanged.
	            if (inSampleSize > 1 && (inSampleSize & (inSampleSize - 1)) != 0) {
	                // Round up to the next power of two: keep the highest bit, then double it.
	                while (((inSampleSize - 1) & inSampleSize) != 0) {
	                    inSampleSize &= inSampleSize - 1;
	                }
	                inSampleSize <<= 1;
	            }

	            // Decode bitmap with inSampleSize set
	            options.inJustDecodeBounds = false;
	            // BitmapFactory treats 0 or 1 as full size, which is what an image smaller than
	            // the request gets.
	            options.inSampleSize = inSampleSize;
	            options.inPurgeable = true;
	            b = BitmapFactory.decodeFile(res, options);
	        }

	        return b;
	    }

	    /**
	     * Returns null for a null view, a drawable that is not an AsyncDrawable, or a task already
	     * collected.
	     */
	    static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
	        if (imageView != null) {
	            final Drawable drawable = imageView.getDrawable();
	            if (drawable instanceof AsyncDrawable) {
	                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
	                return asyncDrawable.getTask();
	            }
	        }
	        return null;
	    }
	}
