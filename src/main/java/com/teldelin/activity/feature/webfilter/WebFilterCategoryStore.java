/*
 * Reads and updates web filter categories in the SQLite table "komodia" through a process-wide
 * singleton that shares one static database helper, one static database handle and the current
 * language code. Callers get the store with getInstance and open a connection with openReadable or
 * openWritable. They then query or update and call close when done. The query and update methods
 * use the static handle as it stands; only getAll reopens it when it is closed. When the language
 * is French, getById replaces the stored name and description with entries from localized arrays
 * chosen by row _id.
 */
package com.teldelin.activity.feature.webfilter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.teldelin.tabletsecurity.R;

import java.util.ArrayList;
import java.util.List;

public class WebFilterCategoryStore {
	/**
	 * Filled only when the language is French; getById indexes them with _id minus 1.
	 */
	private String[] names;
	private String[] descriptions;

	private static WebFilterDatabaseHelper helper;
	private static WebFilterCategoryStore instance;
	/**
	 * Every query here selects these columns, so getColumnIndexOrThrow fails for any name not in
	 * this list.
	 */
	private static final String[] columns = { "_id",
			                                  "HIDE_UI",
											  "ID",
			                                  "CATEGORY",
			                                  "KID_SAFE",
			                                  "NUDITY",
			                                  "DESCRIPTION",
                                              "AGE_5",
                                              "AGE_10",
                                              "AGE_14",
                                              "AGE_17",
                                              "AGE_18",
                                              "MMG_ID",
                                              "MMG_CATEGORY",
                                              "MMG_DESCRIPTION",
                                              "USER_5",
                                              "USER_10",
                                              "USER_14",
                                              "USER_17",
                                              "USER_18",
                                              "USER_KID_SAFE"};
	private static SQLiteDatabase database;
	/**
	 * Static and overwritten on each getInstance call, so getById follows the locale of the most
	 * recent caller's context.
	 */
	private static String language;

	private WebFilterCategoryStore(Context c) {
		// Locale.getLanguage gives a lowercase code such as "fr", which the case-insensitive
		// compare accepts.
		language = c.getResources().getConfiguration().locale.getLanguage();
		if (language != null && language.equalsIgnoreCase("FR")) {
			descriptions = c.getResources().getStringArray(
					R.array.webfilterCategoryDescriptionList);
			names = c.getResources().getStringArray(
					R.array.webfilterCategoryNameList);
		}
	}

	/**
	 * The helper and the instance are built from the first context seen. Later calls refresh the
	 * language code and load the French arrays if they are needed and not yet loaded.
	 */
	public static WebFilterCategoryStore getInstance(Context c) {
		if (helper == null) {
			helper = new WebFilterDatabaseHelper(c);
		}
		if (instance == null) {
			instance = new WebFilterCategoryStore(c);
		}

		language = c.getResources().getConfiguration().locale.getLanguage();
		if (language != null && language.equalsIgnoreCase("FR")
				&& (instance.names == null || instance.descriptions == null)) {
			instance.descriptions = c.getResources().getStringArray(
					R.array.webfilterCategoryDescriptionList);
			instance.names = c.getResources().getStringArray(
					R.array.webfilterCategoryNameList);
		}

		return instance;
	}

	/**
	 * Builds one WebCategory per row in table order. CATEGORY and DESCRIPTION keep the stored text
	 * in every language, and HIDE_UI is not read, so hideUi stays 0.
	 */
	public List<WebCategory> getAll() {
		List<WebCategory> categories = new ArrayList<WebCategory>();
		// Requires that openReadable or openWritable has run once; after that, a closed handle is
		// reopened read-only here.
		if (!database.isOpen())
			database = helper.getReadableDatabase();
		Cursor cursor = database.query("komodia", columns, null, null,
				null, null, null);

		// On an empty result moveToFirst fails and isAfterLast is already true, so the loop runs
		// zero times.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			WebCategory p = new WebCategory();
			p.setId(cursor.getInt(cursor
					.getColumnIndexOrThrow("ID")));
			p.setCategory(cursor.getString(cursor
					.getColumnIndexOrThrow("CATEGORY")));
			p.setKidSafe(cursor.getString(cursor
					.getColumnIndexOrThrow("KID_SAFE")));
			p.setNudity(cursor
					.getString(cursor
							.getColumnIndexOrThrow("NUDITY")));
			p.setDescription(cursor.getString(cursor
					.getColumnIndexOrThrow("DESCRIPTION")));
			
			p.setAge5(cursor.getString(cursor
					.getColumnIndexOrThrow("AGE_5")));
			p.setAge10(cursor.getString(cursor
					.getColumnIndexOrThrow("AGE_10")));
			p.setAge14(cursor.getString(cursor
					.getColumnIndexOrThrow("AGE_14")));
			p.setAge17(cursor.getString(cursor
					.getColumnIndexOrThrow("AGE_17")));
			p.setAge18(cursor.getString(cursor
					.getColumnIndexOrThrow("AGE_18")));
			
			p.setOwnId(cursor.getInt(cursor
					.getColumnIndexOrThrow("MMG_ID")));
			p.setOwnCategory(cursor
					.getString(cursor
							.getColumnIndexOrThrow("MMG_CATEGORY")));
			p.setOwnDescription(cursor
					.getString(cursor
							.getColumnIndexOrThrow("MMG_DESCRIPTION")));
			
			p.setUserKidSafe(cursor.getInt(cursor.getColumnIndexOrThrow("USER_KID_SAFE") ) > 0);
			p.setUser5(cursor.getInt(cursor.getColumnIndexOrThrow("USER_5") ) > 0);
			p.setUser10(cursor.getInt(cursor.getColumnIndexOrThrow("USER_10") ) > 0);
			p.setUser14(cursor.getInt(cursor.getColumnIndexOrThrow("USER_14") ) > 0);
			p.setUser17(cursor.getInt(cursor.getColumnIndexOrThrow("USER_17") ) > 0);
			p.setUser18(cursor.getInt(cursor.getColumnIndexOrThrow("USER_18") ) > 0);

			categories.add(p);
			cursor.moveToNext();
		}
		cursor.close();
		return categories;
	}
	
	/**
	 * Returns distinct rows sorted by CATEGORY ascending, with HIDE_UI included so the cursor can
	 * be wrapped in VisibleCategoryCursor; the caller owns the cursor and must close it.
	 */
	public Cursor queryAllOrderedByCategory() {
		return database.query(
					true,
					"komodia",
					columns, 
					null, 
					null, 
					null, 
					null, 
					"CATEGORY ASC", 
					null
				);
	}

	public void openWritable() {
		database = helper.getWritableDatabase();
	}

	public void openReadable() {
		database = helper.getReadableDatabase();
	}

	/**
	 * Closes the helper's connection, but the static handle keeps pointing at it, so openReadable
	 * or openWritable must run again before any query other than getAll.
	 */
	public void close() {
		helper.close();
	}

	/**
	 * Returns null if the query itself throws. Returns an empty WebCategory if no row has this ID,
	 * because reading the first column then throws. Returns a partly filled one if a later read
	 * fails. All exceptions are swallowed.
	 */
	public WebCategory getById(int id) {
		WebCategory p = null;
		Cursor cursor = null;
		try {
			cursor = database.query(true, "komodia",
					columns, "ID=" + id, null,
					null, null, null, null);
			if (cursor != null)
				cursor.moveToFirst();
			p = new WebCategory();
			p.setId(cursor.getInt(cursor
					.getColumnIndexOrThrow("ID")));
			p.setHideUi(cursor.getInt(cursor
					.getColumnIndexOrThrow("HIDE_UI")));			
			p.setCategory(cursor.getString(cursor
					.getColumnIndexOrThrow("CATEGORY")));
			p.setKidSafe(cursor.getString(cursor
					.getColumnIndexOrThrow("KID_SAFE")));
			p.setNudity(cursor
					.getString(cursor
							.getColumnIndexOrThrow("NUDITY")));
			p.setDescription(cursor.getString(cursor
					.getColumnIndexOrThrow("DESCRIPTION")));
			
			if (language != null && language.equalsIgnoreCase("FR")) {
				int i = cursor.getInt(cursor
						.getColumnIndex("_id"));
				// Example: _id 1 takes names[0] and descriptions[0]; rows with _id 153 or above
				// keep the stored text.
				if (i < 153) {
					i -= 1;
					p.setCategory(names[i]);
					p.setDescription(descriptions[i]);
				}
			}
			
			p.setAge5(cursor.getString(cursor
					.getColumnIndexOrThrow("AGE_5")));
			p.setAge10(cursor.getString(cursor
					.getColumnIndexOrThrow("AGE_10")));
			p.setAge14(cursor.getString(cursor
					.getColumnIndexOrThrow("AGE_14")));
			p.setAge17(cursor.getString(cursor
					.getColumnIndexOrThrow("AGE_17")));
			p.setAge18(cursor.getString(cursor
					.getColumnIndexOrThrow("AGE_18")));
			
			p.setOwnId(cursor.getInt(cursor
					.getColumnIndexOrThrow("MMG_ID")));
			p.setOwnCategory(cursor
					.getString(cursor
							.getColumnIndexOrThrow("MMG_CATEGORY")));
			p.setOwnDescription(cursor
					.getString(cursor
							.getColumnIndexOrThrow("MMG_DESCRIPTION")));
			
			p.setUserKidSafe(cursor.getInt(cursor.getColumnIndexOrThrow("USER_KID_SAFE") ) > 0);
			p.setUser5(cursor.getInt(cursor.getColumnIndexOrThrow("USER_5") ) > 0);
			p.setUser10(cursor.getInt(cursor.getColumnIndexOrThrow("USER_10") ) > 0);
			p.setUser14(cursor.getInt(cursor.getColumnIndexOrThrow("USER_14") ) > 0);
			p.setUser17(cursor.getInt(cursor.getColumnIndexOrThrow("USER_17") ) > 0);
			p.setUser18(cursor.getInt(cursor.getColumnIndexOrThrow("USER_18") ) > 0);
		
		} catch (Exception ex) {
		} finally {
			try {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			} catch (Exception e) {
			}
		}		
		return p;
	}

	/**
	 * Writes only the six user flags, matching the row by _id against the value of getId.
	 * ContentValues stores each Boolean as 1 or 0, which getAll and getById read back with > 0.
	 * Returns true when at least one row changed.
	 */
	public boolean updateUserSettings(WebCategory category) {
		int _id = category.getId();
		
		ContentValues cv = new ContentValues();
		cv.put("USER_KID_SAFE", category.getUserKidSafe());
		cv.put("USER_5", category.getUser5());
		cv.put("USER_10", category.getUser10());
		cv.put("USER_14", category.getUser14());
		cv.put("USER_17", category.getUser17());
		cv.put("USER_18", category.getUser18());

		return database.update("komodia", cv,
				"_id=" + _id, null) > 0;
	}
	
	public boolean updateAllUserSettings(List<WebCategory> list) {
		// All rows run in one transaction; if an exception escapes, setTransactionSuccessful is
		// skipped and endTransaction rolls back the uncommitted part.
		database.beginTransaction();
		try {		
			int _id = 0;
			ContentValues cv = null;
			for ( int i = 0; i < list.size(); i++ ) {
				_id = list.get(i).getId();
	
				cv = new ContentValues();
				cv.put("USER_KID_SAFE", list.get(i).getUserKidSafe());
				cv.put("USER_5", list.get(i).getUser5());
				cv.put("USER_10", list.get(i).getUser10());
				cv.put("USER_14", list.get(i).getUser14());
				cv.put("USER_17", list.get(i).getUser17());
				cv.put("USER_18", list.get(i).getUser18());
				
				database.update("komodia", cv,	"_id=" + _id, null);
			
				// May pause the transaction to let other threads use the database; work done
				// before the pause is committed, so a later failure rolls back only the rows after
				// it.
				database.yieldIfContendedSafely();
			}
			database.setTransactionSuccessful();
		} finally {
			if ( database.isOpen() ) {
				database.endTransaction();	
			}
		}
		// Failures surface as exceptions rather than as a false result.
		return true;
	}
}
