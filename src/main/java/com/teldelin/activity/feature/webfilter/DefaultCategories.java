/*
 * Loads web categories from a CSV file bundled as a raw resource, sorts them by name, and keeps
 * them in a static cache so the file is parsed only until one load succeeds. findById looks an id
 * up in that cache. Unparsable numbers become 0. Any exception during the read is logged and
 * leaves the cache unset, so the next call retries the whole load.
 */
package com.teldelin.activity.feature.webfilter;

import android.content.Context;

import com.teldelin.tabletsecurity.R;
import com.teldelin.util.Logger;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import au.com.bytecode.opencsv.CSVReader;

public class DefaultCategories {
	
	/**
	 * Shared by every caller; loadDefaultCategories hands out this same list, so a change made by
	 * one caller is seen by all of them.
	 */
	private static List<WebCategory> cachedCategories;
	
	/**
	 * For example "12" gives 12, while "abc" or null make parseInt throw and give 0.
	 */
	public static final int parseIntOrZero(String intAsString) {
		int result = 0;
		
		try {
			result = Integer.parseInt(intAsString);
		} catch ( Exception e ) {
			
		}
		
		return result;
	}
	
	public static final void sortByNameAsc(final List<WebCategory> categoriesObjects) {
		if ( categoriesObjects == null || categoriesObjects.isEmpty() ) {
			Logger.log("webfilter", "sortAllCategoriesObjectsByNameAsc(): categoriesObjects is null or empty");
		} else {
			Collections.sort(categoriesObjects, new Comparator<WebCategory>() {
				@Override
				public int compare(WebCategory p1, WebCategory p2) {
					// String.compareTo orders by character code, so uppercase names sort before
					// lowercase ones, for example "Zoo" before "art"; CSV-loaded items never have
					// a null category.
					return p1.getCategory().compareTo(p2.getCategory());
				}
			});
		}
	}
	
	private static final List<WebCategory> loadDefaultCategories(Context context) {
		if ( cachedCategories == null ) {
			Logger.log("webfilter", "getAllDefaultCategoriesObjects(): cachedCategoriesObjects is null");
			
			List<WebCategory> result = new ArrayList<WebCategory>();
			
			CSVReader reader = null;
			try {
				String[] strings = null;
				InputStreamReader isr = new InputStreamReader(context.getResources().openRawResource(R.raw.webfilter_categoies_csv),"UTF-8");
				reader = new CSVReader(isr);
				reader.readNext(); // read & ignore first line
				
				// Each row needs at least 21 fields because index 20 is read; a shorter row
				// throws, which ends the load with nothing cached.
				while ( ( strings = reader.readNext() ) != null ) {
					WebCategory item = new WebCategory();
					
					item.setId(parseIntOrZero(strings[1]));			

					if ( strings[2] != null ) {
						item.setCategory(strings[2]);
					} else {
						item.setCategory("");
					}
					
					// Only the exact text "1" hides the category; "0", " 1" or "yes" all give 0.
					if ( "1".equals(strings[3]) ) {
						item.setHideUi(1);
					} else {
						item.setHideUi(0);
					}

					item.setKidSafe(strings[4]);
					item.setNudity(strings[5]);
					item.setDescription(strings[20]);
					item.setAge5(strings[6]);
					item.setAge10(strings[7]);
					item.setAge14(strings[8]);
					item.setAge17(strings[9]);
					item.setAge18(strings[10]);
					item.setOwnId(parseIntOrZero(strings[11]));
					item.setOwnCategory(strings[12]);
					item.setOwnDescription(strings[13]);
					
					// A user flag is on when its field parses to a positive number, so "1" or "2"
					// is on and "0" or text is off.
					item.setUserKidSafe(parseIntOrZero(strings[19]) > 0);
					item.setUser5(parseIntOrZero(strings[14]) > 0);
					item.setUser10(parseIntOrZero(strings[15]) > 0);
					item.setUser14(parseIntOrZero(strings[16]) > 0);
					item.setUser17(parseIntOrZero(strings[17]) > 0);
					item.setUser18(parseIntOrZero(strings[18]) > 0);
					
					result.add(item);
					
					Logger.log("webfilter", "getAllDefaultCategoriesObjects(): adding a new category:" + item.getCategory());
				}
				
				sortByNameAsc(result);
				cachedCategories = result;
			} catch ( Exception e ) {
				Logger.log("webfilter", "getAllDefaultCategoriesObjects(): error: " + e.getLocalizedMessage());
			} finally {
				if ( reader != null ) {
					try {
						reader.close();
					} catch ( Exception e ) {
						
					}
				}
			}
		}
		
		return cachedCategories;
	}
	
	public static final WebCategory findById(Context context, int id) {		
		WebCategory result = null;
		
		List<WebCategory> catList = loadDefaultCategories(context);
		for ( WebCategory category : catList ) {
			if ( category.getId() == id ) {
				result = category;
				break;
			}
		}
		
		return (result != null ) ? result : new WebCategory();
	}
}
