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
            db.execSQL("CREATE TABLE urls (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL, "
                    + "allowed INTEGER NOT NULL DEFAULT 0, blocked INTEGER NOT NULL DEFAULT 0, typedUrl INTEGER NOT NULL DEFAULT 0)");

            // Browser log

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    // Locks

    // Apps and time restrictions

    // URL rules
    // A rule is a CategorySelection: name = the address, enabled = allowed, locked = blocked,
    // hasSubCategories = typed by the parent (false: chosen from the child's history). The boolean
    // of hasUrlStatus, clearUntypedFlags and deleteTypedUrls picks the allowed (true) or blocked list.

    private static android.content.ContentValues urlValues(com.teldelin.activity.feature.webfilter.CategorySelection rule) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("url", rule.getName());
        values.put("allowed", rule.isEnabled() ? 1 : 0);
        values.put("blocked", rule.isLocked() ? 1 : 0);
        values.put("typedUrl", rule.hasSubCategories() ? 1 : 0);
        return values;
    }

    private static java.util.List<com.teldelin.activity.feature.webfilter.CategorySelection> readUrls(android.database.Cursor cursor) {
        java.util.List<com.teldelin.activity.feature.webfilter.CategorySelection> rules = new java.util.ArrayList<>();
        while (cursor.moveToNext()) {
            com.teldelin.activity.feature.webfilter.CategorySelection rule = new com.teldelin.activity.feature.webfilter.CategorySelection();
            rule.setName(cursor.getString(cursor.getColumnIndexOrThrow("url")));
            rule.setEnabled(cursor.getInt(cursor.getColumnIndexOrThrow("allowed")) == 1);
            rule.setLocked(cursor.getInt(cursor.getColumnIndexOrThrow("blocked")) == 1);
            rule.setHasSubCategories(cursor.getInt(cursor.getColumnIndexOrThrow("typedUrl")) == 1);
            rules.add(rule);
        }
        cursor.close();
        return rules;
    }

    /** Adds a rule the parent typed. */
    public long insertUrl(com.teldelin.activity.feature.webfilter.CategorySelection rule) {
        return db.insert("urls", null, urlValues(rule));
    }

    /** Adds a rule chosen from the child's history. */
    public long addUrl(com.teldelin.activity.feature.webfilter.CategorySelection rule) {
        return insertUrl(rule);
    }

    /** Writes the rule's allowed and blocked flags over the stored rule of the same address and kind. */
    public int overwriteUrl(com.teldelin.activity.feature.webfilter.CategorySelection rule) {
        android.content.ContentValues values = urlValues(rule);
        return db.update("urls", values, "url=? AND typedUrl=?",
                new String[] { rule.getName(), values.getAsString("typedUrl") });
    }

    public int deleteUrl(com.teldelin.activity.feature.webfilter.CategorySelection rule) {
        return db.delete("urls", "url=? AND typedUrl=?",
                new String[] { String.valueOf(rule.getName()), rule.hasSubCategories() ? "1" : "0" });
    }

    /** True when the address has an allowed rule (allowed true) or a blocked rule (allowed false). */
    public boolean hasUrlStatus(String url, boolean allowed) {
        android.database.Cursor cursor = db.query("urls", new String[] { "_id" },
                "url=? AND " + (allowed ? "allowed" : "blocked") + "=1", new String[] { url }, null, null, null);
        boolean found = cursor.getCount() > 0;
        cursor.close();
        return found;
    }

    /** Every rule that allows or blocks, in the order they were made. */
    public java.util.List<com.teldelin.activity.feature.webfilter.CategorySelection> getAllowedOrBlockedUrls() {
        return readUrls(db.query("urls", null, "allowed=1 OR blocked=1", null, null, null, "_id"));
    }

    /** The rules whose columns (the keys) hold the given values. */
    public java.util.List<com.teldelin.activity.feature.webfilter.CategorySelection> searchUrls(java.util.HashMap<String, String> columnValues) {
        StringBuilder where = new StringBuilder();
        for (String column : columnValues.keySet()) {
            where.append(where.length() == 0 ? "" : " AND ").append(column).append("=?");
        }
        return readUrls(db.query("urls", null, where.length() == 0 ? null : where.toString(),
                columnValues.values().toArray(new String[0]), null, null, "_id"));
    }

    /** Clears the allowed (true) or blocked (false) flag of the rules chosen from the history. */
    public int clearUntypedFlags(boolean allowed) {
        String column = allowed ? "allowed" : "blocked";
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(column, 0);
        return db.update("urls", values, "typedUrl=0 AND " + column + "=1", null);
    }

    /** Deletes the typed rules that allow (true) or block (false). */
    public int deleteTypedUrls(boolean allowed) {
        return db.delete("urls", "typedUrl=1 AND " + (allowed ? "allowed" : "blocked") + "=1", null);
    }

    /** Deletes the rules that neither allow nor block. */
    public int deleteUnusedUrls() {
        return db.delete("urls", "allowed=0 AND blocked=0", null);
    }

    // Browser log
}
