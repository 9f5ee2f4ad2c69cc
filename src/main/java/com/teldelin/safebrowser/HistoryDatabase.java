/*
 * Keeps a log of visited pages in one SQLite table named history and converts its rows to and from
 * HistoryItem objects. open() must run before any other call, because every method uses the
 * database field that it sets; close() releases the helper. Entries are ranked newest first by
 * date_time_viewed. getTop, getAll, getRecentByUrl and trimTo all use that order, so trimming
 * keeps the entries that getTop would list.
 */
package com.teldelin.safebrowser;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

// Handles reading from and writing to the History database.
public class HistoryDatabase {
	private SQLiteDatabase database;
	private final Context context;
	private HistoryOpenHelper helper;
	
	public HistoryDatabase(Context context) {
		this.context = context;
	}
	public void close() {
		if (helper != null)helper.close();
	}
	
	/**
	 * Builds a new helper on every call and then opens the writable database; returns this for
	 * chaining.
	 */
	public HistoryDatabase open() {
		helper = new HistoryOpenHelper(context);
		database = helper.getWritableDatabase();
		return this;
	}
	
	/**
	 * Returns up to max entries, newest first; a max larger than the table returns every row.
	 */
	public ArrayList<HistoryItem> getTop(int max) 
	{		
		Cursor cursor = null;
		final ArrayList<HistoryItem> bookmarks = new ArrayList<HistoryItem>();
		
		cursor = database.query("history", new String[] { "_id", "title", "url", "date_time_viewed", "site_was_blocked" },
				null, null, null, null,"date_time_viewed DESC", String.valueOf( max));
		
		int count = cursor.getCount();
		
		if (count > 0)
		{
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				HistoryItem bookmark = new HistoryItem(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
				bookmark.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
				bookmark.setUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
				bookmark.setDate(cursor.getLong(cursor.getColumnIndexOrThrow("date_time_viewed")));
				bookmark.setSiteWasBlocked(cursor.getInt(cursor.getColumnIndexOrThrow("site_was_blocked")));
				bookmarks.add(bookmark);	
				cursor.moveToNext();
			}
		}
		
		cursor.close();
		return bookmarks;

	}
	
	/**
	 * Keeps only the count newest entries and deletes the rest. With 50 rows and count 20, the 30
	 * oldest are deleted; count 0 empties the table.
	 */
	public void trimTo(int count) {
		String subQuery = "(SELECT _id FROM history ORDER BY date_time_viewed DESC LIMIT " + count +");";
		String query = "DELETE FROM history WHERE _id NOT IN " + subQuery;
		database.execSQL(query);
	}
	
	/**
	 * Returns the count most recent visits to exactly this url, newest first, or an empty list
	 * when the url was never recorded.
	 */
	public ArrayList<HistoryItem> getRecentByUrl(String urlString, int count) {
		Cursor cursor = null;
		final ArrayList<HistoryItem> historyItems = new ArrayList<HistoryItem>();

		String query = "SELECT * FROM history WHERE url = ? ORDER BY date_time_viewed DESC LIMIT " + count;
		cursor = database.rawQuery(query, new String[] { String.valueOf(urlString) });
		
		int dbCount = cursor.getCount();
		
		if (dbCount > 0)
		{
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				HistoryItem bookmark = new HistoryItem(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
				bookmark.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
				bookmark.setUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
				bookmark.setDate(cursor.getLong(cursor.getColumnIndexOrThrow("date_time_viewed")));
				bookmark.setSiteWasBlocked(cursor.getInt(cursor.getColumnIndexOrThrow("site_was_blocked")));
				historyItems.add(bookmark);	
				cursor.moveToNext();
			}
		}
		cursor.close();
		return historyItems;
	}
	
	public void deleteAll() {
		database.delete("history", null, null);
	}
	/**
	 * Reads every entry newest first. An empty table yields an empty list, because isAfterLast is
	 * true before the loop starts.
	 */
	public ArrayList<HistoryItem> getAll() {
		Cursor cursor = null;
		final ArrayList<HistoryItem> bookmarks = new ArrayList<HistoryItem>();
		
			cursor = database.query("history", new String[] { "_id", "title", "url", "date_time_viewed", "site_was_blocked" },
					null, null, null, null,"date_time_viewed DESC");
			
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				HistoryItem bookmark = new HistoryItem(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
				bookmark.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
				bookmark.setUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
				bookmark.setDate(cursor.getLong(cursor.getColumnIndexOrThrow("date_time_viewed")));
				bookmark.setSiteWasBlocked(cursor.getInt(cursor.getColumnIndexOrThrow("site_was_blocked")));
				bookmarks.add(bookmark);
				cursor.moveToNext();
			}
			// Make sure we close the cursor
			cursor.close();
			return bookmarks;		
	}
	
	/**
	 * Writes a visit and returns it with the new row id. Nothing is written and null is returned
	 * when title or url is null or date_time_viewed is not above zero. Null is also returned when
	 * the insert fails with -1. site_was_blocked is stored as given.
	 */
	public HistoryItem insert(String title, String url, long date_time_viewed, int site_was_blocked) {
		Long rowId = -1L;
		HistoryItem newHistoryItem = null;
		
		if (title != null && url != null && date_time_viewed > 0) {
			ContentValues values = new ContentValues();
			values.put("title", title);
			values.put("url", url);
			values.put("date_time_viewed", date_time_viewed);
			values.put("site_was_blocked", site_was_blocked);
		
			rowId = database.insert("history", null, values);

			newHistoryItem = new HistoryItem(rowId);
			newHistoryItem.setTitle(title);
			newHistoryItem.setUrl(url);
			newHistoryItem.setDate(date_time_viewed);
			newHistoryItem.setSiteWasBlocked(site_was_blocked);
		}

		return (rowId != -1) ? newHistoryItem : null;
	}
	
	/**
	 * Overwrites the title, url, date and blocked flag of the row whose _id matches the item's id;
	 * returns false when no such row exists.
	 */
	public boolean update(HistoryItem updated) 
	{
		ContentValues args = new ContentValues();
		args.put("title", updated.getTitle());
		args.put("url", updated.getUrl());
		args.put("date_time_viewed", updated.getDate());
		args.put("site_was_blocked", updated.getSiteWasBlocked());
		return database.update("history", args, "_id=" + updated.getId(), null) > 0;
	}
	
	/**
	 * Creates the history table on first use and rebuilds it when the stored version differs.
	 */
	private static class HistoryOpenHelper extends SQLiteOpenHelper {
		/*
		 * Database schema
		 *   _id INTEGER PRIMARY KEY AUTOINCREMENT,
         *   title TEXT NOT NULL,    
         *   url TEXT NOT NULL,   
         *   date_time_viewed INTEGER, 
         *   site_was_blocked INTEGER
		 *   */
		
		private static final int DATABASE_VERSION = 2;
		private static final String DATABASE_TABLE = "history";
		private static final String DATABASE_NAME = "safebrowser_db_history";
		private static final String TAG = "SB::HistoryDBAdapter";
		
		HistoryOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(TAG, "Database Fist Time Creation");
			db.execSQL("CREATE TABLE " + DATABASE_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "title TEXT NOT NULL,"
					+ "url TEXT NOT NULL,"
					+ "date_time_viewed INTEGER,"
					+ "site_was_blocked INTEGER"
					+ ");");
		}

		/**
		 * A version change drops the table and recreates it empty, discarding all history.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(db);
		}
	}
}
