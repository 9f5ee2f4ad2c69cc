package com.teldelin.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.teldelin.activity.feature.TimeRestrictionBO;
import com.teldelin.activity.feature.app.AppControlSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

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
            db.execSQL("CREATE TABLE apps (package_name TEXT PRIMARY KEY, label TEXT, delimiter TEXT, notes TEXT, "
                    + "enabled INTEGER, hidden INTEGER, locked INTEGER, always_blocked INTEGER, time_limited INTEGER, "
                    + "timed_blocked INTEGER, weekday_limit INTEGER, weekend_limit INTEGER)");
            db.execSQL("CREATE TABLE time_restriction (_id INTEGER PRIMARY KEY AUTOINCREMENT, group_name TEXT, "
                    + "sub_group_name TEXT, sub_group INTEGER, start_time INTEGER, end_time INTEGER, pattern INTEGER, "
                    + "status INTEGER, sequence INTEGER, sequence_no INTEGER, min INTEGER)");

            // URL rules
            db.execSQL("CREATE TABLE urls (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL, "
                    + "allowed INTEGER NOT NULL DEFAULT 0, blocked INTEGER NOT NULL DEFAULT 0, typedUrl INTEGER NOT NULL DEFAULT 0)");

            // Browser log
            db.execSQL("CREATE TABLE browser_log (_id INTEGER PRIMARY KEY AUTOINCREMENT, access_url TEXT, begin_at INTEGER, "
                    + "total_time INTEGER, site_name TEXT, domain_name TEXT, blocked_url INTEGER)");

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

    /**
     * All apps with their control settings. Launchable apps installed on the device that have no row yet
     * get one first (allowed, no limits), so the list shows every app the package manager knows.
     */
    public List<AppControlSetting> getAllApps() {
        List<AppControlSetting> apps = new ArrayList<AppControlSetting>();
        Set<String> known = new HashSet<String>();
        Cursor c = db.query("apps", null, null, null, null, null, null);
        while (c.moveToNext()) {
            AppControlSetting app = new AppControlSetting();
            app.setPackageName(c.getString(c.getColumnIndexOrThrow("package_name")));
            app.setLabel(c.getString(c.getColumnIndexOrThrow("label")));
            app.setDelimiter(c.getString(c.getColumnIndexOrThrow("delimiter")));
            app.setNotes(c.getString(c.getColumnIndexOrThrow("notes")));
            app.setEnabled(c.getInt(c.getColumnIndexOrThrow("enabled")) == 1);
            app.setHidden(c.getInt(c.getColumnIndexOrThrow("hidden")) == 1);
            app.setLocked(c.getInt(c.getColumnIndexOrThrow("locked")) == 1);
            app.setAlwaysBlocked(c.getInt(c.getColumnIndexOrThrow("always_blocked")) == 1);
            app.setTimeLimited(c.getInt(c.getColumnIndexOrThrow("time_limited")) == 1);
            app.setTimedBlocked(c.getInt(c.getColumnIndexOrThrow("timed_blocked")) == 1);
            app.setWeekdayLimit(c.getInt(c.getColumnIndexOrThrow("weekday_limit")));
            app.setWeekendLimit(c.getInt(c.getColumnIndexOrThrow("weekend_limit")));
            apps.add(app);
            known.add(app.getPackageName());
        }
        c.close();

        PackageManager pm = context.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            String packageName = info.activityInfo.packageName;
            if (known.add(packageName)) {
                AppControlSetting app = new AppControlSetting();
                app.setPackageName(packageName);
                app.setLabel(info.activityInfo.applicationInfo.loadLabel(pm).toString());
                upsertApp(app);
                apps.add(app);
            }
        }
        return apps;
    }

    /** Writes the app's row, keyed by package name; a null label keeps the stored one. */
    public void upsertApp(AppControlSetting app) {
        ContentValues values = new ContentValues();
        values.put("package_name", app.getPackageName());
        if (app.getLabel() != null) {
            values.put("label", app.getLabel());
        }
        values.put("delimiter", app.getDelimiter());
        values.put("notes", app.getNotes());
        values.put("enabled", app.isEnabled() ? 1 : 0);
        values.put("hidden", app.isHidden() ? 1 : 0);
        values.put("locked", app.isLocked() ? 1 : 0);
        values.put("always_blocked", app.isAlwaysBlocked() ? 1 : 0);
        values.put("time_limited", app.isTimeLimited() ? 1 : 0);
        values.put("timed_blocked", app.isTimedBlocked() ? 1 : 0);
        values.put("weekday_limit", app.getWeekdayLimit());
        values.put("weekend_limit", app.getWeekendLimit());
        if (db.update("apps", values, "package_name = ?", new String[] {app.getPackageName()}) == 0) {
            db.insert("apps", null, values);
        }
    }

    public void updateApps(ArrayList<AppControlSetting> apps) {
        for (AppControlSetting app : apps) {
            upsertApp(app);
        }
    }

    public void insertTimeRestriction(TimeRestrictionBO bo) {
        ContentValues values = new ContentValues();
        values.put("group_name", bo.getGroupName());
        values.put("sub_group_name", bo.getSubGroupName());
        values.put("sub_group", bo.getSubGroup());
        values.put("start_time", bo.getStartTime());
        values.put("end_time", bo.getEndTime());
        values.put("pattern", bo.getPattern());
        values.put("status", bo.getStatus());
        values.put("sequence", bo.getSequence());
        values.put("sequence_no", bo.getSequenceNo());
        values.put("min", bo.getMin());
        db.insert("time_restriction", null, values);
    }

    /** Deletes the whole schedule the entry belongs to: every day row of its group, subgroup and sequence. */
    public void deleteTimeRestriction(TimeRestrictionBO bo) {
        db.delete("time_restriction", "group_name = ? AND sub_group_name = ? AND sequence = ?",
                new String[] {bo.getGroupName(), bo.getSubGroupName(), String.valueOf(bo.getSequence())});
    }

    /** The schedules of a subgroup, each sequence's day rows together, in sequence order. */
    public HashMap<Integer, List<TimeRestrictionBO>> getSubgroupRestrictionsBySeq(String groupName, String subGroupName) {
        LinkedHashMap<Integer, List<TimeRestrictionBO>> bySeq = new LinkedHashMap<Integer, List<TimeRestrictionBO>>();
        for (TimeRestrictionBO bo : getSubgroupRestrictions(groupName, subGroupName)) {
            List<TimeRestrictionBO> days = bySeq.get(bo.getSequence());
            if (days == null) {
                days = new ArrayList<TimeRestrictionBO>();
                bySeq.put(bo.getSequence(), days);
            }
            days.add(bo);
        }
        return bySeq;
    }

    /** The highest sequence used in a subgroup, 0 when it has none. */
    public Integer getMaxSubgroupSeq(String groupName, String subGroupName) {
        Cursor c = db.rawQuery("SELECT MAX(sequence) FROM time_restriction WHERE group_name = ? AND sub_group_name = ?",
                new String[] {groupName, subGroupName});
        int max = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return max;
    }

    public List<TimeRestrictionBO> getSubgroupRestrictions(String groupName, String subGroupName) {
        return queryTimeRestrictions("group_name = ? AND sub_group_name = ?", new String[] {groupName, subGroupName});
    }

    public List<TimeRestrictionBO> getTimeRestrictions(String groupName) {
        return queryTimeRestrictions("group_name = ?", new String[] {groupName});
    }

    public void deleteSubgroup(String subGroupName) {
        db.delete("time_restriction", "sub_group_name = ?", new String[] {subGroupName});
    }

    private List<TimeRestrictionBO> queryTimeRestrictions(String selection, String[] args) {
        List<TimeRestrictionBO> list = new ArrayList<TimeRestrictionBO>();
        Cursor c = db.query("time_restriction", null, selection, args, null, null, "sequence, sequence_no");
        while (c.moveToNext()) {
            TimeRestrictionBO bo = new TimeRestrictionBO();
            bo.setGroupName(c.getString(c.getColumnIndexOrThrow("group_name")));
            bo.setSubGroupName(c.getString(c.getColumnIndexOrThrow("sub_group_name")));
            if (!c.isNull(c.getColumnIndexOrThrow("sub_group"))) {
                bo.setSubGroup(c.getInt(c.getColumnIndexOrThrow("sub_group")));
            }
            bo.setStartTime(c.getLong(c.getColumnIndexOrThrow("start_time")));
            bo.setEndTime(c.getLong(c.getColumnIndexOrThrow("end_time")));
            bo.setPattern(c.getInt(c.getColumnIndexOrThrow("pattern")));
            bo.setStatus(c.getInt(c.getColumnIndexOrThrow("status")));
            bo.setSequence(c.getInt(c.getColumnIndexOrThrow("sequence")));
            bo.setSequenceNo(c.getInt(c.getColumnIndexOrThrow("sequence_no")));
            if (!c.isNull(c.getColumnIndexOrThrow("min"))) {
                bo.setMin(c.getInt(c.getColumnIndexOrThrow("min")));
            }
            list.add(bo);
        }
        c.close();
        return list;
    }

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

    // Other screens

    /** The browser log rows that began after since, oldest first; with blockedOnly the blocked pages only. */
    public List<com.teldelin.bo.BrowserLogBO> getBrowserLogs(boolean blockedOnly, long since) {
        List<com.teldelin.bo.BrowserLogBO> logs = new ArrayList<>();
        Cursor c = db.query("browser_log", null, blockedOnly ? "begin_at>? AND blocked_url=1" : "begin_at>?",
                new String[] {Long.toString(since)}, null, null, "begin_at");
        while (c.moveToNext()) {
            com.teldelin.bo.BrowserLogBO log = new com.teldelin.bo.BrowserLogBO();
            log.setAccessUrl(c.getString(c.getColumnIndex("access_url")));
            log.setBeginAt(c.getLong(c.getColumnIndex("begin_at")));
            log.setTotalTime(c.getInt(c.getColumnIndex("total_time")));
            log.setSiteName(c.getString(c.getColumnIndex("site_name")));
            log.setDomainName(c.getString(c.getColumnIndex("domain_name")));
            log.setBlockedUrl(c.getInt(c.getColumnIndex("blocked_url")) == 1);
            logs.add(log);
        }
        c.close();
        return logs;
    }

    /** The begin time of the newest browser log row, 0 when there is none. */
    public long getLatestBeginAt() {
        Cursor c = db.rawQuery("SELECT MAX(begin_at) FROM browser_log", null);
        long latest = c.moveToFirst() ? c.getLong(0) : 0L;
        c.close();
        return latest;
    }

    /** Deletes the given logs (matched by address and begin time); logs saved after they were read stay. */
    public void clearBrowserLogs(List<com.teldelin.bo.BrowserLogBO> logs) {
        for (com.teldelin.bo.BrowserLogBO log : logs) {
            db.delete("browser_log", "access_url=? AND begin_at=?", new String[] {log.getAccessUrl(), Long.toString(log.getBeginAt())});
        }
    }
}
