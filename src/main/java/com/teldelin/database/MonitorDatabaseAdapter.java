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
            db.execSQL("CREATE TABLE locks (id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, pattern INTEGER,"
                    + " start_time INTEGER, end_time INTEGER, created INTEGER, status INTEGER)");

            // Apps and time restrictions

            // URL rules

            // Browser log

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    // Locks

    public void deleteLocks(Integer type, Integer pattern) {
        db.delete("locks", "type=? AND pattern=?", new String[] {String.valueOf(type), String.valueOf(pattern)});
    }

    public void insertLocks(java.util.List<com.teldelin.bo.LockBO> locks) {
        for (com.teldelin.bo.LockBO lock : locks) {
            insertLock(lock);
        }
    }

    public void insertLock(com.teldelin.bo.LockBO lock) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("type", lock.getType());
        values.put("pattern", lock.getPattern());
        values.put("start_time", lock.getStartTime());
        values.put("end_time", lock.getEndTime());
        values.put("created", lock.getCreated());
        values.put("status", lock.getStatus());
        lock.setId(db.insert("locks", null, values));
    }

    /** The first lock (by start time) with the given status, or null. */
    public com.teldelin.bo.LockBO getLockByStatus(int status) {
        java.util.List<com.teldelin.bo.LockBO> locks = queryLocks("status=?", new String[] {String.valueOf(status)}, "start_time");
        return locks.isEmpty() ? null : locks.get(0);
    }

    public void updateLockStatus(com.teldelin.bo.LockBO lock) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("status", lock.getStatus());
        db.update("locks", values, "id=?", new String[] {String.valueOf(lock.getId())});
    }

    /** Deletes the one-time (-1) and default (0) locks that have ended; they do not repeat. */
    public void clearLocks() {
        db.delete("locks", "pattern<=0 AND end_time<=?", new String[] {String.valueOf(System.currentTimeMillis())});
    }

    /** Drops the armed and running marks, so the lock that takes precedence now is chosen afresh. */
    public void reprioritizeLocks() {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("status", 0);
        db.update("locks", values, "status=1 OR status=2", null);
    }

    /**
     * Moves each repeating lock that has ended to its next time: patterns 5..11 (one weekday) by a
     * week, pattern 2 to the next Monday to Friday, the others by a day. It becomes new again.
     */
    public void rescheduleLocks() {
        long now = System.currentTimeMillis();
        for (com.teldelin.bo.LockBO lock : queryLocks("pattern>0 AND end_time<=?", new String[] {String.valueOf(now)}, null)) {
            int pattern = lock.getPattern();
            java.util.Calendar start = java.util.Calendar.getInstance();
            start.setTimeInMillis(lock.getStartTime());
            java.util.Calendar end = java.util.Calendar.getInstance();
            end.setTimeInMillis(lock.getEndTime());
            int step = pattern >= 5 && pattern <= 11 ? 7 : 1;
            do {
                start.add(java.util.Calendar.DAY_OF_MONTH, step);
                end.add(java.util.Calendar.DAY_OF_MONTH, step);
            } while (end.getTimeInMillis() <= now || (pattern == 2
                    && (start.get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.SATURDAY || start.get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.SUNDAY)));
            android.content.ContentValues values = new android.content.ContentValues();
            values.put("start_time", start.getTimeInMillis());
            values.put("end_time", end.getTimeInMillis());
            values.put("status", 0);
            db.update("locks", values, "id=?", new String[] {String.valueOf(lock.getId())});
        }
    }

    /** Locks whose time has come and not ended, the newest command first: it takes precedence. */
    public java.util.List<com.teldelin.bo.LockBO> getStartedLocks() {
        String now = String.valueOf(System.currentTimeMillis());
        return queryLocks("start_time<=? AND end_time>? AND status<>3", new String[] {now, now}, "created DESC, id DESC");
    }

    /** Locks still to start, the soonest first. */
    public java.util.List<com.teldelin.bo.LockBO> getUpcomingLocks() {
        return queryLocks("start_time>? AND status<>3", new String[] {String.valueOf(System.currentTimeMillis())}, "start_time");
    }

    private java.util.List<com.teldelin.bo.LockBO> queryLocks(String where, String[] args, String orderBy) {
        java.util.List<com.teldelin.bo.LockBO> locks = new java.util.ArrayList<com.teldelin.bo.LockBO>();
        android.database.Cursor c = db.query("locks", null, where, args, null, null, orderBy);
        while (c.moveToNext()) {
            com.teldelin.bo.LockBO lock = new com.teldelin.bo.LockBO();
            lock.setId(c.getLong(c.getColumnIndexOrThrow("id")));
            lock.setType(c.getInt(c.getColumnIndexOrThrow("type")));
            lock.setPattern(c.getInt(c.getColumnIndexOrThrow("pattern")));
            lock.setStartTime(c.getLong(c.getColumnIndexOrThrow("start_time")));
            lock.setEndTime(c.getLong(c.getColumnIndexOrThrow("end_time")));
            lock.setCreated(c.getLong(c.getColumnIndexOrThrow("created")));
            lock.setStatus(c.getInt(c.getColumnIndexOrThrow("status")));
            locks.add(lock);
        }
        c.close();
        return locks;
    }

    // Apps and time restrictions

    // URL rules

    // Browser log
}
