/*
 * Stores bookmarks in one SQLite table through a nested open helper, and offers insert, update,
 * delete and a listing sorted by title. Callers must call open() first, because it creates the
 * helper and fetches the writable database that every data method uses through the database field.
 * close() closes the helper, and a later open() fetches the database again because it checks
 * isOpen().
 */
package com.teldelin.safebrowser;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class BookmarksDatabase {
	private static class DbHelper extends SQLiteOpenHelper {

		DbHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(TAG, "Database Fist Time Creation");
			// The id column autoincrements, so ids of deleted rows are not handed out again; title
			// and URL are NOT NULL, so an insert or update that leaves either one null is
			// rejected.
			db.execSQL("CREATE TABLE " + DATABASE_TABLE + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_TITLE + " TEXT NOT NULL," + KEY_URL + " TEXT NOT NULL);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the table and creates it again empty, so raising
			// DATABASE_VERSION throws away every stored bookmark.
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(db);
		}
	}

	private static final int DATABASE_VERSION = 1;

	private static final String TAG = "SB::BookmarksDBHelper";

	private static final String DATABASE_NAME = "safebrowser_db_bookmarks";

	private static final String DATABASE_TABLE = "bookmarks";
	public static final String KEY_ID = "_id";

	public static final String KEY_TITLE = "title";

	public static final String KEY_URL = "url";
	private DbHelper dbHelper;
	private final Context context;

	private SQLiteDatabase database;

	public BookmarksDatabase(Context ctx) {
		this.context = ctx;

	}

	public void close() {
		if (dbHelper != null) {
			dbHelper.close();
		}
	}

	public void deleteAll() {
		database.delete(DATABASE_TABLE, null, null);
	}

	public ArrayList<Bookmark> getAll() {
		ArrayList<Bookmark> entries = new ArrayList<Bookmark>();
		// Rows come back sorted by title, ascending; the column reads below look columns up by
		// name, so the order of the projection does not matter.
		Cursor c = database.query(DATABASE_TABLE, new String[] { KEY_ID, KEY_TITLE, KEY_URL }, null, null, null, null, KEY_TITLE + " ASC");
		// On an empty table, moveToFirst leaves the cursor after the last row, so the loop never
		// runs and an empty list is returned.
		c.moveToFirst();
		while (!c.isAfterLast()) {
			Bookmark bm = new Bookmark(c.getLong(c.getColumnIndexOrThrow(KEY_ID)));
			bm.setTitle(c.getString(c.getColumnIndexOrThrow(KEY_TITLE)));
			bm.setUrl(c.getString(c.getColumnIndexOrThrow(KEY_URL)));
			entries.add(bm);
			c.moveToNext();
		}
		c.close();
		return entries;
	}

	public BookmarksDatabase open() {
		if (dbHelper == null) {
			synchronized ("DB_LOCK") {
				dbHelper = new DbHelper(context);
			}
		}
		// Fetches the database again when it was never fetched or close() has closed it, so open()
		// can be called more than once.
		if (database == null || !database.isOpen()) {
			synchronized ("DB_LOCK") {
				database = dbHelper.getWritableDatabase();
			}
		}
		return this;
	}

	public Bookmark addBookmark(String title, String url) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_TITLE, title);
		cv.put(KEY_URL, url);
		// insert returns the new row id, or -1 when the insert fails, for example when title or
		// url is null under the NOT NULL columns.
		Long id = database.insert(DATABASE_TABLE, null, cv);
		Bookmark bm = new Bookmark(id);
		bm.setTitle(title);
		bm.setUrl(url);
		if (id == -1) {
			return null;
		}
		return bm;
	}

	public boolean deleteBookmark(long rowId) {
		Log.d("SB::BookmarksDBHelper", "Deleted from database, id= " + rowId);
		// True only when a row with that id existed and was removed.
		return database.delete(DATABASE_TABLE, KEY_ID + "=" + rowId, null) > 0;
	}

	public boolean updateBookmark(long rowId, String title, String url) {
		ContentValues args = new ContentValues();
		args.put(KEY_TITLE, title);
		args.put(KEY_URL, url);
		// False when no row has that id, so nothing was changed.
		return database.update(DATABASE_TABLE, args, KEY_ID + "=" + rowId, null) > 0;
	}

}
