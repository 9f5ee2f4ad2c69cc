/*
 * Keeps visited pages in a SQLite table named history, created by a private SQLiteOpenHelper that
 * drops and recreates the table when the schema version changes. Callers must call open() before
 * any query, insert, update or trim, because the database handle is only assigned there, and
 * close() when done. The two readers map each cursor row to a HistoryItem with the newest
 * date_time_viewed first. insert returns the built item or null, and update reports whether a row
 * changed.
 */
package com.teldelin.safebrowser;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

/**
 * 
 * The basic DAO for this database.
 *
 */
public class ParentHistoryDatabase {

    private HistoryOpenHelper dbHelper;
    private SQLiteDatabase database;
 
    private final Context context;
    
    /**
     * Constructor.
     * 
     * @param context
     */
    public ParentHistoryDatabase(Context context) {
        this.context = context;
    }
 
    /**
     * Closes the connection to database.
     */
    public void close() {   
        if (dbHelper != null) {
        	dbHelper.close();
        }
    }
     
    /**
     * Opens connection to database.
     * 
     * @return reference this
     */
    public ParentHistoryDatabase open() {
    	    
    	if (dbHelper == null) {
    		// The lock is the string literal "DB_LOCK"; identical literals are the same object in
    		// the process, so every block synchronizing on that literal shares this monitor.
    		synchronized("DB_LOCK") {
		    	dbHelper = new HistoryOpenHelper(context);
    		}
    	}
    	
    	// Also reopens a handle closed by an earlier close(), since closing the helper closes its
    	// database, so the same instance can be opened again.
    	if ((database == null) || !database.isOpen()) {
    		synchronized("DB_LOCK") {
    			database = dbHelper.getWritableDatabase();
    		}
    	}
    	
        return this;
    }

    /**
     * Keeps only the chunkSize rows with the latest date_time_viewed and deletes the rest; for
     * example, with 150 rows and chunkSize 100, the 50 oldest are removed.
     */
    public void trimHistory(int chunkSize) {
    	
    	String q = "(SELECT _id FROM history ORDER BY date_time_viewed DESC LIMIT " + chunkSize + ");";

    	// trim the history to chunkSize number of entries
    	database.execSQL("DELETE FROM history WHERE _id NOT IN " + q);
    	
    }

    /**
     * Exact url match, newest first, at most resultMax rows; an empty list, not null, is returned
     * when nothing matches.
     */
    public ArrayList<HistoryItem> findByUrl(String url, int resultMax) {

    	ArrayList<HistoryItem> history = new ArrayList<HistoryItem>();
    	
		String q = "SELECT * FROM history WHERE url =? ORDER BY date_time_viewed DESC LIMIT " + resultMax;
    	Cursor cursor = database.rawQuery(q, new String[] { String.valueOf(url) });
    	
		// The empty case skips moveToFirst; the cursor is closed in both branches.
		if (cursor.getCount() > 0) {
			
			cursor.moveToFirst();
	    	while (!cursor.isAfterLast()) {

				HistoryItem historyItem = new HistoryItem(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));				
				historyItem.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
				historyItem.setUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
				historyItem.setDate(cursor.getLong(cursor.getColumnIndexOrThrow("date_time_viewed")));
				historyItem.setSiteWasBlocked(cursor.getInt(cursor.getColumnIndexOrThrow("site_was_blocked")));

				history.add(historyItem);
                cursor.moveToNext();
			}
		}
		
		cursor.close();

        return history;
		
    }
    
	/**
	 * Same row mapping as findByUrl but across every url, with the limit passed as the query's
	 * limit string.
	 */
	public ArrayList<HistoryItem> getRecent(int resultMax) {

		String[] lookupColumns = { "_id", "title", "url", "date_time_viewed", "site_was_blocked" };

		ArrayList<HistoryItem> history = new ArrayList<HistoryItem>();
		
		Cursor cursor = database.query("history", lookupColumns, null, null, null, null, "date_time_viewed DESC", String.valueOf(resultMax));
		if (cursor.getCount() > 0) {
			
			cursor.moveToFirst();
	    	while (!cursor.isAfterLast()) {

					HistoryItem historyItem = new HistoryItem(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));				
					historyItem.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
					historyItem.setUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
					historyItem.setDate(cursor.getLong(cursor.getColumnIndexOrThrow("date_time_viewed")));
					historyItem.setSiteWasBlocked(cursor.getInt(cursor.getColumnIndexOrThrow("site_was_blocked")));
					history.add(historyItem);
				
 				cursor.moveToNext();
			}
			
		}
		
		cursor.close();

        return history;
        
    }
	
	/**
	 * A null title or url, or a dateTime of zero or less, skips the database entirely and yields
	 * null.
	 */
	public HistoryItem insert(String title, String url, long dateTime, int sitewasblocked) {
    
		Long id = Long.valueOf(-1);
		
		HistoryItem historyItem = null; 
		
		if (title != null && (url != null) && dateTime > 0) {
		
			ContentValues initialValues = new ContentValues();
	
	        initialValues.put("title", title);
	        initialValues.put("url", url);
	        initialValues.put("date_time_viewed", dateTime);
	        initialValues.put("site_was_blocked", sitewasblocked);
	        
	        id = database.insert("history", null, initialValues);
        
	        historyItem = new HistoryItem(Long.valueOf(id));				
			historyItem.setTitle(title);
			historyItem.setUrl(url);
			historyItem.setDate(dateTime);
			historyItem.setSiteWasBlocked(sitewasblocked);
	        
		}
		
		// id stays -1 both when validation failed and when SQLiteDatabase.insert reported failure,
		// so either case returns null.
		if (id != -1) {
			return historyItem;
		}
		else {
			return null;
		}         
        
    }
 
    public boolean update(HistoryItem historyItem) {
        
    	ContentValues updateValues = new ContentValues();

        updateValues.put("title", historyItem.getTitle());
        updateValues.put("url", historyItem.getUrl());
        updateValues.put("date_time_viewed", historyItem.getDate());
        updateValues.put("site_was_blocked", historyItem.getSiteWasBlocked());
        
        // Rows are matched by _id alone; an id with no row changes nothing and gives false.
        int result = database.update("history", updateValues, "_id=" + historyItem.getId(), null);
        
        boolean sucess = (result > 0);
        
        return sucess;
        
    }
    
    /**
     * 
     * Handles creation and upgrades against SQLite version changes.
     *
     */
    private static class HistoryOpenHelper extends SQLiteOpenHelper {
    	
        HistoryOpenHelper(Context context) {
            // Database file name and schema version 3; a different stored version triggers
            // onUpgrade.
            super(context, "safebrowser_parent_db_history", null, 3);
        }
 
        @Override
        public void onCreate(SQLiteDatabase db) {
        	
        	Log.d("SB::ParentHistDBAdapter", "Database Fist Time Creation");
        	
            db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT,title TEXT NOT NULL,url TEXT NOT NULL,date_time_viewed INTEGER,site_was_blocked INTEGER);");
            
        }
 
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	
			Log.w("SB::ParentHistDBAdapter", "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// Any version change discards all stored history rather than migrating it.
			db.execSQL("DROP TABLE IF EXISTS history");
			onCreate(db);
        	
        }

    }
    
}
