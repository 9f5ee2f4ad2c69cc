/*
 * Stores favorite sites in one SQLite table named sites and converts its rows to and from
 * UrlSuggestion objects. A caller constructs the wrapper and calls open() before any other method,
 * because every query goes through the database field and that field stays null until then. The
 * caller calls close() when done. Rows are ranked by userCreated descending, then viewCount
 * descending, and getTop, getAllSorted and trimTo all use that ranking. Every read maps columns to
 * the same setters that insert and update write from, so a row survives a read, edit and update
 * unchanged.
 */
package com.teldelin.safebrowser;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

// Handles reading from and writing to the Favorites database.
public class FavoriteDatabase {
	/**
	 * Null until open() runs; open() obtains it again whenever it is no longer open.
	 */
	private SQLiteDatabase database;
	private final Context context;
	/**
	 * Created on the first open() and reused afterwards; close() closes it, which also closes the
	 * database obtained through getWritableDatabase.
	 */
	private FavoritesOpenHelper helper;
	
	public FavoriteDatabase(Context context) {
		this.context = context;
	}
	public void close() {
		if (helper != null)helper.close();
	}
	
	/**
	 * Returns this so the call can be chained after the constructor. Calling it again after
	 * close() reuses the helper and gets a fresh writable database, because the old one no longer
	 * reports isOpen.
	 */
	public FavoriteDatabase open() {
			if (helper == null)
				synchronized ("DB_LOCK") {
					helper = new FavoritesOpenHelper(context);
				} 
			if (database == null || !database.isOpen())
				synchronized ("DB_LOCK") { 
					database = helper.getWritableDatabase(); 
				}
		return this;
	}
	
	/**
	 * Returns at most max favorites in rank order. The full table is read only to learn the row
	 * count, which then caps max: 4 stored rows and max 10 give LIMIT 4.
	 */
	public ArrayList<UrlSuggestion> getTop(int max) 
	{		
		final ArrayList<UrlSuggestion> bookmarks = new ArrayList<UrlSuggestion>();
		int size = getAll().size();

		if (size < max )
			max = size;
	
		Cursor cursor = database.query("sites", new String[] { "_id", "title", "url", "thumbnailRef", "imageRef", "userCreated",
				"viewDateTime", "viewCount" },null, null, null, null,"userCreated DESC, viewCount DESC", String.valueOf( max));
		
		int count = cursor.getCount();
		
		if (count > 0)
		{
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// Column-to-field mapping used by every read here: thumbnailRef becomes the
				// subtitle, imageRef the icon path, userCreated the visit count, viewDateTime the
				// timestamp and viewCount the index.
				UrlSuggestion bookmark = new UrlSuggestion(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
			
				bookmark.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
				bookmark.setUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
				
				bookmark.setSubtitle(cursor.getString(cursor.getColumnIndexOrThrow("thumbnailRef")));
				bookmark.setIconPath(cursor.getString(cursor.getColumnIndexOrThrow("imageRef")));
				bookmark.setVisitCount(cursor.getInt(cursor.getColumnIndexOrThrow("userCreated")));
				bookmark.setTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow("viewDateTime")));
				bookmark.setIndex(cursor.getInt(cursor.getColumnIndexOrThrow("viewCount")));
				bookmarks.add(bookmark);				
				cursor.moveToNext();
			}
		}
		
		cursor.close();
		return bookmarks;

	}
	
	/**
	 * Finds the _id of a row with this url and loads the full row through getById, so two queries
	 * run. Returns null when no row has this url; with duplicate urls only the first row the
	 * cursor yields is used.
	 */
	public UrlSuggestion getByUrl(String urlString) {
		
		UrlSuggestion s = null;
		int id;
		String query = "SELECT * FROM sites WHERE url = ?";
		Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(urlString) });
		
			if (cursor.getCount() > 0){
				cursor.moveToFirst();
				id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
				if (id != -1)
					s = getById(id);
			}
		cursor.close();
		return s;
	}
	
	/**
	 * Deletes every row outside the top count by rank. With 10 rows and count 3, the 3
	 * highest-ranked rows stay and 7 are deleted; count 0 empties the table, and SQLite treats a
	 * negative LIMIT as no limit, so nothing is deleted.
	 */
	public void trimTo(int count) {
		String subQuery = "(SELECT _id FROM sites ORDER BY userCreated DESC, viewCount DESC LIMIT " + count +");";
		String query = "DELETE FROM sites WHERE _id NOT IN " + subQuery;
		database.execSQL(query);
	}
	
	/**
	 * True when at least one row stores exactly this url string.
	 */
	public boolean containsUrl(String urlString) {
		boolean found = false;
		
		String query = "SELECT * FROM sites WHERE url = ?";
		Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(urlString) });
		
			if (cursor.getCount() > 0)
				found = true;
			
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		
		return found;
	}
	
	/**
	 * Removes all rows but keeps the table, so later inserts still work.
	 */
	public void deleteAll() {
		database.delete("sites", null, null);
	}
	
	/**
	 * Returns every row, in whatever order SQLite yields. On an empty table isAfterLast is already
	 * true, so the loop is skipped and an empty list is returned.
	 */
	public ArrayList<UrlSuggestion> getAll() {
		final ArrayList<UrlSuggestion> bookmarks = new ArrayList<UrlSuggestion>();
		
			Cursor cursor = database.query("sites", new String[] { "_id", "title", "url", "thumbnailRef", "imageRef", "userCreated",
					"viewDateTime", "viewCount" },null, null, null, null,null);
			
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				UrlSuggestion bookmark = new UrlSuggestion(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
				bookmark.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
				bookmark.setUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
				bookmark.setSubtitle(cursor.getString(cursor.getColumnIndexOrThrow("thumbnailRef")));
				bookmark.setIconPath(cursor.getString(cursor.getColumnIndexOrThrow("imageRef")));
				bookmark.setVisitCount(cursor.getInt(cursor.getColumnIndexOrThrow("userCreated")));
				bookmark.setTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow("viewDateTime")));
				bookmark.setIndex(cursor.getInt(cursor.getColumnIndexOrThrow("viewCount")));
				bookmarks.add(bookmark);
				cursor.moveToNext();
			}
			// Make sure we close the cursor
			cursor.close();
			return bookmarks;		
	}
	
	/**
	 * Same as getAll, but in the rank order that getTop and trimTo use.
	 */
	public ArrayList<UrlSuggestion> getAllSorted() {
		final ArrayList<UrlSuggestion> bookmarks = new ArrayList<UrlSuggestion>();
		
			Cursor cursor = database.query("sites", new String[] { "_id", "title", "url", "thumbnailRef", "imageRef", "userCreated",
					"viewDateTime", "viewCount" },null, null, null, null,"userCreated DESC, viewCount DESC");
			
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				UrlSuggestion bookmark = new UrlSuggestion(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
				bookmark.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
				bookmark.setUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
				bookmark.setSubtitle(cursor.getString(cursor.getColumnIndexOrThrow("thumbnailRef")));
				bookmark.setIconPath(cursor.getString(cursor.getColumnIndexOrThrow("imageRef")));
				bookmark.setVisitCount(cursor.getInt(cursor.getColumnIndexOrThrow("userCreated")));
				bookmark.setTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow("viewDateTime")));
				bookmark.setIndex(cursor.getInt(cursor.getColumnIndexOrThrow("viewCount")));
				bookmarks.add(bookmark);
				cursor.moveToNext();
			}
			// Make sure we close the cursor
			cursor.close();
			return bookmarks;		
	}
	
	/**
	 * Writes a new row and returns it as a UrlSuggestion carrying the new row id. Nothing is
	 * written and null is returned unless all four strings are non-null and both viewDateTime and
	 * viewCount are above zero. Null is also returned when SQLiteDatabase.insert reports failure
	 * with -1.
	 */
	public UrlSuggestion insert(String title, String url, String thumbnailRef, String imageRef, int userCreated, 
			Long viewDateTime, int viewCount) {
		Long rowId = -1L;
		UrlSuggestion newBookMark = null;
		
		if (    title != null && url != null && thumbnailRef != null &&
				imageRef !=null && viewDateTime > 0 && viewCount > 0 ) {
			
			ContentValues values = new ContentValues();
			values.put("title", title);
			values.put("url", url);
			values.put("thumbnailRef", thumbnailRef);
			values.put("imageRef", imageRef);
		
			values.put("userCreated", userCreated);
			values.put("viewDateTime", viewDateTime);
			values.put("viewCount", viewCount);
		
			rowId = database.insert("sites", null, values);

			newBookMark = new UrlSuggestion(rowId);
			newBookMark.setTitle(title);
			newBookMark.setUrl(url);
			newBookMark.setSubtitle(thumbnailRef);
			newBookMark.setIconPath(imageRef);
			newBookMark.setVisitCount(userCreated);
			newBookMark.setTimestamp(viewDateTime);
			newBookMark.setIndex(viewCount);
		}

		return (rowId != -1) ? newBookMark : null;
	}
	/**
	 * Loads one row by primary key. The row must exist, because reading columns from a cursor with
	 * no row throws; getByUrl meets this by finding the id first.
	 */
	public UrlSuggestion getById(long id) {
		UrlSuggestion bookmark;
		final Cursor cursor = database.query(true, "sites", new String[] { "_id", "title", "url", "thumbnailRef",
				"imageRef", "userCreated","viewDateTime", "viewCount" }, "_id=" + id, null, null, null, null, null);
		if (cursor != null) {
				cursor.moveToFirst();
		}
			
		bookmark = new UrlSuggestion(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
		bookmark.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
		bookmark.setUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
		bookmark.setSubtitle(cursor.getString(cursor.getColumnIndexOrThrow("thumbnailRef")));
		bookmark.setIconPath(cursor.getString(cursor.getColumnIndexOrThrow("imageRef")));
		bookmark.setVisitCount(cursor.getInt(cursor.getColumnIndexOrThrow("userCreated")));
		bookmark.setTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow("viewDateTime")));
		bookmark.setIndex(cursor.getInt(cursor.getColumnIndexOrThrow("viewCount")));
		
		// Make sure to close cursors
		cursor.close();
		return bookmark;
	}
	
	/**
	 * Logs the id before deleting, whether or not a row matches; returns true only if a row was
	 * removed.
	 */
	public boolean deleteById(long id) {
		Log.d("SB::FavoriteDBHelper","Deleted from database, id= " + id);
			return database.delete("sites", "_id=" + id, null) > 0;
	}
	
	/**
	 * Overwrites all seven data columns of the row whose _id equals the suggestion's row id, using
	 * the same field mapping the reads use. Returns false when no row has that id.
	 */
	public boolean update(UrlSuggestion updated) 
	{
		ContentValues args = new ContentValues();
		Long rowId = updated.getRowId();
		args.put("title", updated.getTitle());
		args.put("url", updated.getUrl());
		args.put("thumbnailRef", updated.getSubtitle());
		args.put("imageRef", updated.getIconPath());
		args.put("userCreated", updated.getVisitCount());
		args.put("viewDateTime", updated.getTimestamp());
		args.put("viewCount", updated.getIndex());
		return database.update("sites", args, "_id=" + rowId, null) > 0;
	}
	
	/**
	 * Creates the sites table on first use and rebuilds it when the stored version differs.
	 */
	private static class FavoritesOpenHelper extends SQLiteOpenHelper {
		/*
		 * Database schema
		 * _id INTEGER PRIMARY KEY AUTOINCREMENT
		 * title TEXT NOT NULL
		 * url TEXT NOT NULL
		 * thumbnailRef TEXT NOT NULL
		 * imageRef TEXT NOT NULL
		 * userCreated INTEGER
		 * viewDateTime INTEGER
		 * viewCount INTEGER
		 * */
		
		private static final int DATABASE_VERSION = 2;
		private static final String DATABASE_TABLE = "sites";
		private static final String DATABASE_NAME = "safebrowser_db_favorites";
		private static final String TAG = "SB::FavoriteDBHelper";
		
		FavoritesOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(TAG, "Database Fist Time Creation");
			db.execSQL("CREATE TABLE " + DATABASE_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "title TEXT NOT NULL,"
					+ "url TEXT NOT NULL,"
					+ "thumbnailRef TEXT NOT NULL,"
					+ "imageRef TEXT NOT NULL,"
					+ "userCreated INTEGER,"
					+ "viewDateTime INTEGER,"
					+ "viewCount INTEGER" + ");");
		}

		/**
		 * Any version change drops the table and recreates it empty, so every stored favorite is
		 * lost.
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
