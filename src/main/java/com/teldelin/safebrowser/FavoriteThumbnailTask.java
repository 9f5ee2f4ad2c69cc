package com.teldelin.safebrowser;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.teldelin.tabletsecurity.R;

import java.util.ArrayList;

/**
 * 
 * Launches a worker task that saves a favorite and its thumbnail in the background.
 *
 */
public class FavoriteThumbnailTask {

	private BrowserController browser;
	private Bitmap bitmap;
	private String url;
	private String title;
	/**
	 * Set only by the bitmap constructor. saveFavorite builds a thumbnail only when this is true.
	 */
	private boolean fromBitmap;
	private int mode = 0;

	private int thumbnailWidth;
	private int thumbnailHeight;
	private int scaledWidth;
	private int scaledHeight;
	
	private FavoriteDatabase favorites;
	
	private SharedPreferences prefs;

	/**
	 * Constructor for saving a favorite without a bitmap (no thumbnail is stored).
	 * 
	 * @param browser
	 * @param url
	 * @param title
	 * @param mode
	 */
	public FavoriteThumbnailTask(BrowserController browser, String url, String title, int mode) {
		this.browser = browser;
		this.bitmap = null;
		this.url = url;
		this.title = title;
		this.fromBitmap = false;
		this.mode = mode;
		this.prefs = browser.getActivity().getSharedPreferences("safe_browser_prefs_key", Context.MODE_PRIVATE);
		// The worker thread starts here, so the constructor returns before anything is saved.
		startUpdate();
	}

	/**
	 * Constructor for creating a favorite using an existing bitmap.
	 * 
	 * @param browser
	 * @param bitmap
	 * @param url
	 * @param title
	 * @param mode
	 */
	public FavoriteThumbnailTask(BrowserController browser, Bitmap bitmap, String url, String title, int mode) {

		this.browser = browser;
		this.bitmap = bitmap;
		this.url = url;
		this.title = title;
		this.fromBitmap = true;
		this.mode = mode;
		this.prefs = browser.getActivity().getSharedPreferences("safe_browser_prefs_key", Context.MODE_PRIVATE);
		
		startUpdate();
	}

	/**
	 * Deletes stored thumbnail and icon files for rows starting at index 99 of the sorted list. It
	 * then trims the table to 500 rows and records the prune time.
	 */
	private void prune() {
		
		ArrayList<UrlSuggestion> tmpList = this.favorites.getAllSorted();
		
		int dbSize = tmpList.size();
		
		// delete any allocated thumbnail after bookmark pos 99 in total list
		if (dbSize > 100) {

			for (int i = (100 - 1); i < tmpList.size(); i++) {

				UrlSuggestion row = tmpList.get(i);
				
				// delete any central thumbnails
				String thumbnailKey = row.getSubtitle();
				// "DEFAULT" is the key written when no file was stored, so it names no file and is
				// never passed to deleteFile.
				if (!thumbnailKey.equalsIgnoreCase("DEFAULT"))
					BrowserUtils.deleteFile(thumbnailKey);

				// delete the icon
				String iconLoc = row.getIconPath();
				if (!iconLoc.equalsIgnoreCase("DEFAULT"))
					BrowserUtils.deleteFile(iconLoc);

			}

		}
		
		// keep at most 500 rows
		this.favorites.trimTo(500);
		
		SharedPreferences prefs = this.browser.getActivity().getSharedPreferences("safe_browser_prefs_key", Context.MODE_PRIVATE);

		// This time stamp gates the next prune in startUpdate to at most once per GRACE_PERIOD.
		Long currentTime = System.currentTimeMillis();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("safe_browser_prefs_fav_prune_date", currentTime);
		editor.commit();
		
	}
	
	/**
	 * Spawns background task saving the favorite and thumbnail to persistent storage.
	 */
	private void startUpdate() {

		Thread thumbnailThread = new Thread(new Runnable() {
			public void run() {

				// flag the browser during background processing
				browser.setAutoLoginFlag(true);
				
				boolean replaceExisting = false;
				
			    // Opened on the worker thread and held in a field so saveFavorite and prune can
			    // use it. It is closed only at the end of run.
			    favorites = new FavoriteDatabase(browser.getActivity());
			    favorites.open();

			    // The lookup key passed here and to getByUrl below is title.
			    boolean favExists = favorites.containsUrl(title);
			    
			    boolean isRecentVisit = false;
			    
			    if (favExists) {
			    	// An existing favorite with a visit count of 0 counts as a recent visit. With
			    	// mode 1 this forces a new thumbnail below.
			    	if (favorites.getByUrl(title).getVisitCount() == 0) {
			    		isRecentVisit = true;
			    	}
			    } 
			    
			    // The pref (default 12) is how many top favorites get drawn thumbnails.
			    ArrayList<UrlSuggestion> favoritesTop = favorites.getTop(prefs.getInt("safe_browser_prefs_thumbnail_quantity_to_use", 12));
				
				int listSize = favoritesTop.size();
				
			    // Index of the last drawn favorite. With the pref at 12, 20 rows give 11 and 5
			    // rows give 4.
			    int fullSizeThumbnailRow = 0;
			    
			    if (listSize != 0) {
			    	
			    	// Desired condition
			    	if (listSize >= prefs.getInt("safe_browser_prefs_thumbnail_quantity_to_use", 12)) {
			    		fullSizeThumbnailRow = prefs.getInt("safe_browser_prefs_thumbnail_quantity_to_use", 12) - 1;
			    	}
			    	
			    	// Less than the max
			    	else {
			    		fullSizeThumbnailRow = listSize - 1;
			    	}
			    	
			    }
			    
				int recencyIndexToReplace = 0;
				
				if (listSize != 0) {
					recencyIndexToReplace = favoritesTop.get(fullSizeThumbnailRow).getIndex();
				}
				else {
					// With no favorites, 1 makes every save below store a thumbnail, since any
					// index reaches 1.
					recencyIndexToReplace = 1;
				}
				
				if (!favExists) {
				    
					// store a thumbnail if the list is short or the last drawable favorite has index 1
					if ((listSize == 0) || (recencyIndexToReplace == 1) || (listSize < prefs.getInt("safe_browser_prefs_thumbnail_quantity_to_use", 12))) {
						replaceExisting = true;
					}				
					else {
						replaceExisting = false;
					}
						
					if (replaceExisting == true) {
						saveFavorite(true, true, null);
					}
					else {
						saveFavorite(true, false, null);
					}
					
				}
				else {
					
					// Reaching the last drawn row's index means this favorite falls within the
					// drawn set.
					UrlSuggestion currentFavorite = favorites.getByUrl(title);
					
					// store a thumbnail if its index reaches that of the last drawable favorite,
					// or if it had no visits yet and mode is 1
					if (currentFavorite.getIndex() >= recencyIndexToReplace || (isRecentVisit == true && mode == 1)) {
						replaceExisting = true;
					}
					else {
						replaceExisting = false;
					}
					
					if (replaceExisting == true) {
						saveFavorite(false, true, currentFavorite);
					}
					else {
						saveFavorite(false, false, currentFavorite);
					}
					
				}
					
				Long currentTime = System.currentTimeMillis();
				
				// 1 day, in ms
				long GRACE_PERIOD = 24*3600*1000;
					
				SharedPreferences prefs = browser.getActivity().getSharedPreferences("safe_browser_prefs_key", Context.MODE_PRIVATE);
				// A missing prune date reads as 0, so the first run always prunes.
				Long lastPrune = prefs.getLong("safe_browser_prefs_fav_prune_date", 0);
				
				// Only attempt to prune no more than once a day
				if (currentTime - lastPrune > GRACE_PERIOD) {
					prune();
				}
				
				// Closed before the flag is cleared, so the flag covers all database work
				// including prune.
				favorites.close();
				
				// clear the background processing flag
				browser.setAutoLoginFlag(false);
				
			}
			
		});

		thumbnailThread.start();

	}

	/**
	 * Saves the favorite in our DB. If create is true, a new row is inserted, otherwise
	 * currentFavorite is updated and marked visited. If update is true and a bitmap was given,
	 * a thumbnail is stored with the row.
	 * 
	 * @param create
	 * @param update
	 * @param currentFavorite  The DB favorite object corresponding to the url being updated
	 * @return true if the favorite was saved, false otherwise
	 */
	private boolean saveFavorite(boolean create, boolean update, UrlSuggestion currentFavorite) {

		Long currentTime = System.currentTimeMillis();
		boolean result = false;
		
		// A thumbnail is built only for the bitmap constructor with update set. Otherwise the row
		// is just inserted or bumped.
		if (update && fromBitmap) {
			// Base size in pixels before density scaling. The defaults are 122x76.
			thumbnailWidth = prefs.getInt("safe_browser_prefs_thumbnail_width_to_use", 122);
			thumbnailHeight = prefs.getInt("safe_browser_prefs_thumbnail_height_to_use", 76);

			// fit approximately for screen size
			if (bitmap != null) {
			    
				int bmWidth = bitmap.getWidth();
			    int bmHeight = bitmap.getHeight();
			    
			    float thumbAspect;

			    thumbAspect = (float) bitmap.getHeight() / (float) bitmap.getWidth();
			    
			    DisplayMetrics metrics;
			    metrics = new DisplayMetrics();			    
			    this.browser.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

			    float scalar;
			    
			    // Later ifs override earlier ones. Example: a 1080-wide portrait screen gives
			    // 3.375, turning 122x76 into 411x256.
			    if (metrics.widthPixels < metrics.heightPixels) {
			    	if (metrics.widthPixels >= 480 && metrics.widthPixels < 800) { scalar = 1.5f; } else { scalar = 1.0f; }
			    	if (metrics.widthPixels >= 800 && metrics.widthPixels < 1080) { scalar = 2.5f; }
			    	if (metrics.widthPixels >= 1080) { scalar = 3.375f; }
			    }
			    else {
			    	if (metrics.widthPixels >= 800 && metrics.widthPixels < 1080) { scalar = 1.5f; } else { scalar = 1.0f; }
			    	if (metrics.widthPixels >= 1200 && metrics.widthPixels < 1920) { scalar = 2.5f; }
			    	if (metrics.widthPixels >= 1920) { scalar = 3.375f; }
			    }
			    
			    thumbnailWidth = ((int) (thumbnailWidth * scalar));
			    thumbnailHeight = ((int) (thumbnailHeight * scalar));
			    
			    // Wider than tall
			    if (thumbAspect < 1.0f) {
			        
			        // Largest 16:10 crop from the top left. Example: 1280x720 gives min(800, 720)
			        // = 720 high and 1152 wide.
			        scaledHeight = Math.min(bmWidth * 10 / 16, bmHeight);
			        scaledWidth = scaledHeight * 16 / 10;
			        // A bitmap smaller than the target shrinks the target to the crop height at
			        // 16:10.
			        if (bmWidth < thumbnailWidth || bmHeight < thumbnailHeight) {
			        	thumbnailHeight = scaledHeight;
			        	thumbnailWidth = thumbnailHeight * 16/10;
			        }
			    	
			    }
			    
			   
			    // At least as tall as wide
			    else {

			    	// Tall bitmap: crop the full width at 16:10. Example: 720x1280 gives 720x450.
			    	scaledWidth = bmWidth;
			        	
			        scaledHeight = bmWidth * 10 / 16;
			        
			        if (bmWidth < thumbnailWidth || bmHeight < thumbnailHeight) {
			        	thumbnailWidth = bmWidth;
			        	thumbnailHeight =  Math.min(thumbnailWidth * 10/16, bmHeight);
			        }
			    	
			    }
			    
			}
		    
			// Thumbnail process: the bitmap must be at least as large as the thumbnail
			if (bitmap == null || bitmap.getWidth() < thumbnailWidth || bitmap.getHeight() < thumbnailHeight) {
				// Returns without inserting or updating any row.
				return false;
			}

			boolean thumbnailSaved = false;
			String subtitleKey = null;
					
			try {

				Bitmap scaledBitmap;

				//use the upper left slice of the bitmap
				try {

					// On OutOfMemoryError a bundled drawable, chosen by the product type pref,
					// replaces the crop.
					scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, scaledWidth, scaledHeight);
					
				}
				catch (OutOfMemoryError oomError) {
					SharedPreferences prefs = browser.getActivity().getSharedPreferences("safe_browser_prefs_key", Context.MODE_PRIVATE);
					int productType = prefs.getInt("safe_browser_prefs_product_type", 0);
					if (productType == 1) {
						scaledBitmap = BitmapFactory.decodeResource(this.browser.getActivity().getResources(), R.drawable.safebrowserfavorite1610);
					}
					else {
						scaledBitmap = BitmapFactory.decodeResource(this.browser.getActivity().getResources(), R.drawable.safebrowserfavorite1610_tab);
					}
				}

				// scale to the thumbnail size
				Bitmap thumbnail = Bitmap.createScaledBitmap(scaledBitmap, thumbnailWidth, thumbnailHeight, false);

				// A null location means no file was stored. The row then gets "DEFAULT" as its
				// thumbnail key.
				String thumbLoc = BrowserUtils.saveBitmap(thumbnail, this.browser.getActivity(), true);

				boolean haveThumbnail = (thumbLoc != null);

				if (thumbLoc == null) {
					thumbLoc = "DEFAULT";
				}

				if (create) {
						
					if (favorites.insert(url, title, thumbLoc, "DEFAULT", mode, currentTime, 1) == null) {
						return false;
					}
						
				}
				else {
					
					if (currentFavorite == null) {
						return false;
					}

					currentFavorite.getIconPath();
					// The old key is kept so its file can be deleted once the row points at the
					// new one.
					subtitleKey = currentFavorite.getSubtitle();
						
					if (haveThumbnail) {
						currentFavorite.setSubtitle(thumbLoc);
					}
						
					// Every save bumps index and timestamp. The index is what startUpdate compares
					// against the drawn set.
					currentFavorite.setIndex(currentFavorite.getIndex() + 1);
					currentFavorite.setTimestamp(currentTime);
					if (this.mode == 1) {
						currentFavorite.setVisitCount(1);
					}
						
					if (!favorites.update(currentFavorite)) {
						return false;
					}

					// Without a new file the old one is still in use, so return before the delete
					// below.
					if (!haveThumbnail) {
						return true;
					}
				
				}

				thumbnailSaved = true;

			}
			catch (IllegalArgumentException ex) {
				// fall back to a favorite with default values below
			}

			if (thumbnailSaved) {
				try {
					// The old file is deleted only after the update succeeded.
					if (!create) {
						// delete the replaced thumbnail
						BrowserUtils.deleteFile(subtitleKey);
					}
					this.browser.setBookmarkFlag(true);
					return true;
				}
				catch (IllegalArgumentException ex) {
					result = true;
				}
			}

			// Reached when the thumbnail step threw IllegalArgumentException. An existing row is
			// updated, otherwise a row with default keys is inserted.
			if (!create) {
				if (!result && currentFavorite != null) {
					currentFavorite.setIndex(currentFavorite.getIndex() + 1);
					currentFavorite.setTimestamp(currentTime);
					if (this.mode == 1) {
						currentFavorite.setVisitCount(1);
					}
					result = favorites.update(currentFavorite);
				}
				return result;
			}
			if (findOrCreateFavorite() == null) {
				return result;
			}
			
		}
		else if (create){
			
			currentFavorite = findOrCreateFavorite();
			if (currentFavorite == null) {
				return false;
			}
			
		}
		else if (currentFavorite == null) {
			return false;
		}
		else {
			
			currentFavorite.setIndex(currentFavorite.getIndex() + 1);
			currentFavorite.setTimestamp(currentTime);
			if (this.mode == 1) {
				currentFavorite.setVisitCount(1);
			}
				
			if (favorites.update(currentFavorite)) {
				result = true;
			}
			else {
				return false;
			}
			
		}		
		
		return true;
		
	}

	/**
	 * Inserts a new favorite with default thumbnail and icon.
	 * 
	 * @return the new row, or null if the insert failed
	 */
	private UrlSuggestion findOrCreateFavorite() {

		// create a new row
		Long currentTime = System.currentTimeMillis();
		// Both thumbnail and icon keys are "DEFAULT", so prune deletes no files for this row.
		UrlSuggestion newRow = this.favorites.insert(url, title, "DEFAULT", "DEFAULT", mode, currentTime, 1);
		return newRow;
		
	}
	
}
