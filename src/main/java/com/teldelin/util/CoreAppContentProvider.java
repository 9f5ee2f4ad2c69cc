/*
 * Exposes a single SQLite table of timestamped messages through a ContentProvider. onCreate opens
 * the database through the helper and stores the handle that query, insert, update and delete all
 * share, so those calls depend on onCreate having run first. Each write notifies the content
 * resolver for the affected URI, and query registers its cursor against the requested URI, so
 * observers see the changes. The table URI and a URI with a row id appended both resolve to the
 * same match code.
 */
package com.teldelin.util;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.HashMap;

public class CoreAppContentProvider extends ContentProvider {
    public static final Uri authorityUri = Uri.parse("content://com.teldelin.content.provider.CoreAppContentProvider");
    public static final Uri tableUri = Uri.parse("content://com.teldelin.content.provider.CoreAppContentProvider/contentProviderTable");
    /**
     * -1 is the code UriMatcher returns for any URI not added below; those fall into the default
     * branches and throw IllegalArgumentException.
     */
    static final UriMatcher uriMatcher = new UriMatcher(-1);
    private static HashMap<String, String> projectionMap;
    static {
        uriMatcher.addURI("com.teldelin.content.provider.CoreAppContentProvider", "contentProviderTable", 1);
        // A URI with an appended row id maps to the same code; query treats it as the whole
        // table, while delete and update add the id segment to the selection.
        uriMatcher.addURI("com.teldelin.content.provider.CoreAppContentProvider", "contentProviderTable/*", 1);
    }
    private SQLiteDatabase database;

    private static class MessagesDbHelper extends SQLiteOpenHelper {
        MessagesDbHelper(Context context) {
            // Database file name and schema version 1; raising the version number makes the
            // platform call onUpgrade on existing installs.
            super(context, "messagesDatabase", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // createAt and message are both NOT NULL, so an insert missing either column fails;
            // _id is assigned by SQLite.
            db.execSQL("create table if not exists contentProviderTable (_id INTEGER PRIMARY KEY AUTOINCREMENT, createAt long  not null,message text not null )");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrading discards every stored message and recreates the table empty.
            db.execSQL("DROP TABLE IF EXISTS contentProviderTable");
            onCreate(db);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        switch (uriMatcher.match(uri)) {
            case 1:
                // A second path segment is read as a row id, e.g. contentProviderTable/5 adds
                // "_id=?" with "5", ANDed onto any caller selection.
                if (uri.getPathSegments().size() > 1) {
                    selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
                    selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
                }
                count = database.delete("contentProviderTable", selection, selectionArgs);
                // Observers are notified even when no row matched and count is 0.
                getContext().getContentResolver().notifyChange(uri, null);
                return count;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1:
                // The same directory MIME type is returned for both the table URI and a URI with a
                // row id.
                return new StringBuilder().append("vnd.android.cursor.dir/").append("vnd.com.teldelin.content.provider.CoreAppContentProvider/contentProviderTable").toString();
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The incoming URI is not passed through the matcher; values always go into
        // contentProviderTable, and the URI appears only in the failure message.
        long rowID = database.insert("contentProviderTable", "", values);
        // SQLiteDatabase.insert returns -1 on failure; a positive id becomes the returned row URI,
        // e.g. id 7 gives .../contentProviderTable/7.
        if (rowID > 0) {
            Uri _uri = ContentUris.withAppendedId(tableUri, rowID);
            getContext().getContentResolver().notifyChange(_uri, null);
            Logger.log("contentProvider"," Inserted a record with ID: " + rowID + "with path: " + _uri.getPath());
            return _uri;
        }
        throw new SQLException("Failed to add a record into " + uri);
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        MessagesDbHelper dbHelper = new MessagesDbHelper(context);
        database = dbHelper.getWritableDatabase();
        // Returning false tells the system the provider could not be loaded.
        return (database == null)?false:true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables("contentProviderTable");
        switch (uriMatcher.match(uri)) {
            case 1:
                sqLiteQueryBuilder.setProjectionMap(projectionMap);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // A null or empty sort order falls back to createAt, which SQLite sorts ascending.
        if (sortOrder == null || sortOrder.isEmpty()) {
            // By default sort on creation time
            sortOrder = "createAt";
        }
        Cursor c = sqLiteQueryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
        // The cursor is refreshed by notifyChange calls on this URI or its descendants, such as
        // the row URIs produced by insert.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        switch (uriMatcher.match(uri)) {
            case 1:
                // Same row-id narrowing as in delete: the last path segment is bound as the _id
                // value.
                if (uri.getPathSegments().size() > 1) {
                    selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
                    selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
                }
                count = database.update("contentProviderTable", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                return count;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }
}
