package com.teldelin.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The monitor's own database: locks, apps and their schedules, URL rules and the browser log. */
public class MonitorDatabaseAdapter {

    private static final String DATABASE_NAME = "monitor.db";
    private static final int DATABASE_VERSION = 1;

    private final Context context;
    private DatabaseHelper helper;
    protected SQLiteDatabase db;

    public MonitorDatabaseAdapter(Context context) {
        this.context = context;
    }

    public MonitorDatabaseAdapter open() {
        helper = new DatabaseHelper(context);
        db = helper.getWritableDatabase();
        return this;
    }

    public void close() {
        if (helper != null) {
            helper.close();
        }
    }

    /** Closes the database; the callers that are done with it call this name. */
    public void noOp() {
        close();
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Locks

            // Apps and time restrictions

            // URL rules

            // Browser log
            db.execSQL("CREATE TABLE browser_log (_id INTEGER PRIMARY KEY AUTOINCREMENT, access_url TEXT, begin_at INTEGER, "
                    + "total_time INTEGER, site_name TEXT, domain_name TEXT, blocked_url INTEGER)");

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    // Locks

    // Apps and time restrictions

    // URL rules

    // Browser log

    public long saveBrowserLog(com.teldelin.bo.BrowserLogBO log) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("access_url", log.getAccessUrl());
        values.put("begin_at", log.getBeginAt());
        values.put("total_time", log.getTotalTime());
        values.put("site_name", log.getSiteName());
        values.put("domain_name", log.getDomainName());
        values.put("blocked_url", log.isBlockedUrl() ? 1 : 0);
        return db.insert("browser_log", null, values);
    }
}
