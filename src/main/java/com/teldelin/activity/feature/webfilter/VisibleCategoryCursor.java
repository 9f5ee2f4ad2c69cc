/*
 * Wraps a cursor and presents only the rows whose HIDE_UI column is not 1, renumbered from 0. The
 * constructor scans the wrapped cursor once into a table of underlying row indexes. Every move
 * method goes through moveToPosition, which translates a visible position into the wrapped one.
 */
package com.teldelin.activity.feature.webfilter;

import android.database.Cursor;
import android.database.CursorWrapper;

public class VisibleCategoryCursor extends CursorWrapper {
	private int position = 0;
	private int visibleCount = 0;
	/**
	 * Sized to the full row count, but only the first visibleCount entries are filled; for HIDE_UI
	 * values 0, 1, 0 it holds 0 and 2, and the count is 2.
	 */
	private int[] visibleRows;
	private boolean filtered = true;
	
	public VisibleCategoryCursor(Cursor cursor) {
		super(cursor);
				
		if ( filtered ) {
			int temp_count = 0;
			
			visibleCount = super.getCount();
			visibleRows = new int[visibleCount];
			
			// collect the underlying rows that are not hidden
			for ( int i = 0; i < visibleCount; i++ ) {
				super.moveToPosition(i);
				if ( getInt(getColumnIndexOrThrow("HIDE_UI") ) != 1 ) {
					visibleRows[temp_count++] = i;
	            }
			}
			visibleCount = temp_count;
			this.position = -1;
			super.moveToPosition(-1);
		} else {
			visibleCount = super.getCount();
			visibleRows = new int[visibleCount];
			
			for ( int i = 0; i < visibleCount; i++ ) {
				visibleRows[i] = i; 
			}
		}
	}
	
	public int getCount() {
		return this.visibleCount;
	}
	
	public int getPosition() {
		return this.position;
	}
	
	public boolean move(int offset) {
		return moveToPosition(this.position + offset);
	}
	
	public boolean moveToFirst() {
		return moveToPosition(0);
	}
	
	public boolean moveToLast() {
		return moveToPosition(this.visibleCount - 1);
	}
	
	public boolean moveToNext() {
		return moveToPosition(this.position + 1);
	}
	
	/**
	 * An out-of-range position returns false and places both the visible and the underlying
	 * positions before the first or after the last row.
	 */
	public boolean moveToPosition(int pos) {
		if ( pos >= this.visibleCount || pos < 0 ) {
			this.position = pos < 0 ? -1 : this.visibleCount;
			// Parking the wrapped cursor before its first row or after its last row keeps the
			// inherited isBeforeFirst and isAfterLast answers in step with the visible position.
			super.moveToPosition(pos < 0 ? -1 : super.getCount());
			return false;
		}
		this.position = pos;
		return super.moveToPosition(this.visibleRows[pos]);
	}
	
	public boolean moveToPrevious() {
		return moveToPosition(this.position - 1);
	}
}
