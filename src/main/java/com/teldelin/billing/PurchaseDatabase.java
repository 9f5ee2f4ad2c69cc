/*
 * Keeps purchase records in a SQLite database with two tables: history, with one row per order id
 * holding product, state, time and payload, and purchased, with one count row per product.
 * recordPurchase writes the order into history, then recounts that product's history rows and
 * rewrites its purchased row. The constructor opens the database for writing, and it stays open
 * until close.
 */
package com.teldelin.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class PurchaseDatabase {
	/**
	 * Projection for history queries; recordPurchase reads state by position, index 2, so
	 * reordering this array changes what it reads.
	 */
	private static final String[] COLUMNS = new String[] { "_id",
			"productId", "state", "purchaseTime", "developerPayload" };
	private PurchaseDatabaseHelper helper;
	private SQLiteDatabase db;

	private class PurchaseDatabaseHelper extends SQLiteOpenHelper {
		public PurchaseDatabaseHelper(Context context) {
			// Database file purchase.db at schema version 1.
			super(context, "purchase.db", null, 1);
		}

		private void createTables(SQLiteDatabase db) {
			StringBuilder builder = new StringBuilder();
			builder.append("CREATE TABLE ");
			builder.append("history");
			builder.append("(");
			builder.append("_id");
			builder.append(" TEXT PRIMARY KEY, ");
			builder.append("state");
			builder.append(" INTEGER, ");
			builder.append("productId");
			builder.append(" TEXT, ");
			builder.append("developerPayload");
			builder.append(" TEXT, ");
			builder.append("purchaseTime");
			builder.append(" INTEGER");
			builder.append(")");
			db.execSQL(builder.toString());

			builder = new StringBuilder();
			builder.append("CREATE TABLE ");
			builder.append("purchased");
			builder.append("(");
			builder.append("_id");
			builder.append(" TEXT PRIMARY KEY, ");
			builder.append("quantity");
			builder.append(" INTEGER");
			builder.append(")");
			db.execSQL(builder.toString());
		}

		public void onCreate(SQLiteDatabase db) {
			createTables(db);
		}

		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// For any target version other than 1, both tables are dropped and recreated, losing
			// every stored row.
			if (newVersion != 1) {
				Log.w("PurchaseDatabase",
						"Database upgrade from old: " + oldVersion
								+ " to: " + newVersion);
				db.execSQL("DROP TABLE IF EXISTS " + "history");
				db.execSQL("DROP TABLE IF EXISTS " + "purchased");
				createTables(db);
			}
		}
	}

	public PurchaseDatabase(Context context) {
		helper = new PurchaseDatabaseHelper(context);
		db = helper.getWritableDatabase();
	}

	private void insertHistory(String orderId, String purchaseProductId,
			Billing2.PurchaseState state, long l, String developerPayload) {
		ContentValues values = new ContentValues();
		values.put("_id", orderId);
		values.put("productId", purchaseProductId);
		values.put("state", state.ordinal());
		values.put("purchaseTime", l);
		values.put("developerPayload", developerPayload);
		// replace overwrites any row with the same order id, so a repeated update for one order
		// changes its state instead of adding a row.
		db.replace("history", null, values);
	}

	public void close() {
		helper.close();
	}

	private void updatePurchased(String productId, int quantityDelta) {
		// A count of 0 removes the product's row; any other value is stored as the new quantity,
		// replacing the old one rather than adding to it.
		if (quantityDelta == 0) {
			db.delete("purchased", "_id=?", new String[] { productId });
		} else {
			ContentValues values = new ContentValues();
			values.put("_id", productId);
			values.put("quantity", quantityDelta);
			db.replace("purchased", null, values);
		}
	}
	
	/**
	 * Returns the number of purchased or refunded orders recorded for the product.
	 */
	public synchronized int recordPurchase(String orderId, String productId, Billing2.PurchaseState state, long purchaseTime, 
			String developerPayload) {
		// Example: history holds three rows for the product, two PURCHASED or REFUNDED and one in
		// another state, so the count is 2 and purchased stores 2.
		int totalQuantity = 0;

		// Insert the order into the database.
		insertHistory(orderId, productId, state, purchaseTime, developerPayload);

		// Update the count of purchased items.
		Cursor cursor = db.query("history", COLUMNS, "productId=?", new String[] { productId }, null, null, null, null);
		// With no cursor, the history row is already written, but purchased is left unchanged and
		// 0 is returned.
		if (cursor == null) {
			return totalQuantity;
		}
		try {
			while (cursor.moveToNext()) {
				state = Billing2.PurchaseState.fromOrdinal(cursor.getInt(2));
				if (state == Billing2.PurchaseState.PURCHASED || state == Billing2.PurchaseState.REFUNDED) {
					++totalQuantity;
				}
			}
			updatePurchased(productId, totalQuantity);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return totalQuantity;
	}
}
