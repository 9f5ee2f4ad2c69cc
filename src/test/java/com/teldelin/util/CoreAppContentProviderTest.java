package com.teldelin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider declared in the manifest, reached through the content resolver by its authority. */
@RunWith(RobolectricTestRunner.class)
public class CoreAppContentProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void insertedMessagesComeBackOldestFirst() {
        Uri second = resolver.insert(CoreAppContentProvider.tableUri, message(2000L, "second"));
        Uri first = resolver.insert(CoreAppContentProvider.tableUri, message(1000L, "first"));
        assertEquals(2L, ContentUris.parseId(first));
        assertEquals(1L, ContentUris.parseId(second));

        Cursor c = resolver.query(CoreAppContentProvider.tableUri, new String[] {"message"}, null, null, null);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("first", c.getString(0));
        c.close();

        c = resolver.query(CoreAppContentProvider.tableUri, new String[] {"message"}, "createAt>?", new String[] {"1500"}, null);
        c.moveToFirst();
        assertEquals("second", c.getString(0));
        c.close();
    }

    @Test
    public void aMessageWithoutTextIsRefusedAndOtherPathsAreUnknown() {
        ContentValues noText = new ContentValues();
        noText.put("createAt", 1000L);
        try {
            resolver.insert(CoreAppContentProvider.tableUri, noText);
            fail();
        } catch (SQLException expected) {
        }
        try {
            resolver.query(Uri.withAppendedPath(CoreAppContentProvider.authorityUri, "other"), null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    private static ContentValues message(long createAt, String text) {
        ContentValues values = new ContentValues();
        values.put("createAt", createAt);
        values.put("message", text);
        return values;
    }
}
