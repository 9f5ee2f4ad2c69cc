/*
 * Opens the webfilter_categories.db database at schema version 1 through SQLiteAssetHelper, which
 * copies the prebuilt file from the app's assets when it is first opened.
 */
package com.teldelin.activity.feature.webfilter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class WebFilterDatabaseHelper extends SQLiteAssetHelper
{
  public static String DATABASE_NAME = "webfilter_categories.db";

  public WebFilterDatabaseHelper(Context context)
  {
    super(context, DATABASE_NAME, null, 1);
  }

  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
  }
}
