/*
 * Loads bitmaps from file paths into ImageViews on background threads, using a static LRU cache
 * that every ImageLoader shares. loadBitmap shows a cached bitmap at once. Otherwise it gives the
 * view an AsyncDrawable that holds a placeholder resource and a weak reference to a new
 * BitmapWorkerTask. Through that drawable, a later call or the finishing task learns which task
 * owns the view. A new request for a different key cancels the old task, and a finished task sets
 * its bitmap only if it still owns the view.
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

import java.lang.ref.WeakReference;

public class ImageLoader 
{
	/**
	 * LruCache's default size counts entries, so the cache holds up to 10 bitmaps; it is static,
	 * so all instances share it.
	 */
	private static LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(10);
	private Context context;
	
	public ImageLoader(Context context)
	{
		this.context = context;
	}
	
	static class AsyncDrawable extends BitmapDrawable
	{
	    private final WeakReference<BitmapWorkerTask> taskReference;

	    public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask task)
	    {
	        super(res, bitmap);
	        taskReference = new WeakReference<BitmapWorkerTask>(task);
	    }

	    public BitmapWorkerTask getBitmapWorkerTask()
	    {
	    	return taskReference.get();
	    }
	}
	
	public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap>
	{
	    private final WeakReference<ImageView> imageViewReference;
	    public String key;

	    public BitmapWorkerTask(ImageView imageView)
	    {
	        // Use a WeakReference to ensure the ImageView can be garbage collected
	        imageViewReference = new WeakReference<ImageView>(imageView);
	    }

	    // Decode image in background.
	    @Override
	    protected Bitmap doInBackground(String... params)
	    {
	        final Bitmap bitmap;
	        
	        // The key "DEFAULT", in any letter case, decodes the second parameter, the default
	        // path, instead. The result is still cached under the first parameter, so the default
	        // image is stored under "DEFAULT".
	        if (params[0] != null && params[0].equalsIgnoreCase("DEFAULT"))
	        {
	        	bitmap = BitmapFactory.decodeFile(params[1]);
	        }
	        else if (params[0] != null)
	        {
	        	bitmap = BitmapFactory.decodeFile(params[0]);
	        }
	        else bitmap = null;
	        
	        if (bitmap != null)
	        {
	        	addBitmapToCache(params[0], bitmap);
	        }
	        return bitmap;
	    }

	    // Once complete, see if ImageView is still around and set bitmap.
	    @Override
	    protected void onPostExecute(Bitmap bitmap)
	    {
	        if (isCancelled())
	        {
	            bitmap = null;
	        }

	        if (imageViewReference != null && bitmap != null)
	        {
	            final ImageView imageView = imageViewReference.get();
	            // Checking ownership stops a slow task from overwriting a view that has since been
	            // given another key.
	            final BitmapWorkerTask bitmapWorkerTask =
	                    getBitmapWorkerTask(imageView);
	            if (this == bitmapWorkerTask && imageView != null)
	            {
	                imageView.setImageBitmap(bitmap);
	            }
	        }
	    }
	}
		
	public void loadBitmap(String key, String defaultKey, ImageView imageView, int resId, int targetWidth, int targetHeight)
	{
		Resources res = context.getResources();
		// The placeholder shown while loading is decoded from resId on each call.
		Bitmap bitmap = BitmapFactory.decodeResource(res, resId);

		Bitmap cachedBitmap = getBitmapFromCache(key);

		
		// If the view is already loading this same key, nothing happens, not even a cache hit.
		if (!cancelPotentialWork(key, imageView))
		{
			if (cachedBitmap != null)
			{
		        imageView.setImageBitmap(cachedBitmap);				
			}
			else
			{
		        BitmapWorkerTask loadTask = new BitmapWorkerTask(imageView);
		        loadTask.key = key;
		        AsyncDrawable asyncDrawable =
		                new AsyncDrawable(context.getResources(), bitmap, loadTask);
		        imageView.setImageDrawable(asyncDrawable);
		        // Passes the key, the default path and the target size as strings; doInBackground
		        // reads the first two.
		        loadTask.execute(key, defaultKey, String.valueOf(targetWidth), String.valueOf(targetHeight));
			}
	    }
	}
	public static boolean cancelPotentialWork(String key, ImageView imageView) {
	    final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
	    if (bitmapWorkerTask != null) 
	    {
	        // Keys are compared with ==, so only the identical String instance counts as a match;
	        // equal text in another instance cancels the running task.
	        if (bitmapWorkerTask.key == key) 
	        {
	            // The same key is already being loaded into this imageView. This task is not needed.
	            return true;
	        }
	        else
	        {
	            // Cancel previous task
	            bitmapWorkerTask.cancel(true);
	        }
	    }
	    // No task associated with the ImageView, or an existing task was cancelled.
	    return false;
	}
	static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
	   if (imageView != null)
	   {
	       final Drawable drawable = imageView.getDrawable();
	       if (drawable instanceof AsyncDrawable)
	       {
	           final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
	           return asyncDrawable.getBitmapWorkerTask();
	       }
	    }
	   return null;
	}

	public void addBitmapToCache(String key, Bitmap bitmap)
	{
		Bitmap test = getBitmapFromCache(key);
		if (test == null)
		{
			// An existing entry is kept, not replaced. LruCache.put throws NullPointerException on
			// a null key or bitmap; that exception is caught and printed, and the cache is left
			// unchanged.
			try
			{
				cache.put(key, bitmap);
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public Bitmap getBitmapFromCache(String key)
	{
		if (key == null) return null;
		return cache.get(key);
	}
}
