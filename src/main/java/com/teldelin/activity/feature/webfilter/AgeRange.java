/*
 * Five age brackets as plain constants, with no data or behaviour attached.
 */
package com.teldelin.activity.feature.webfilter;

public enum AgeRange {
	UPTOFIVE,FIVETOTEN,ELEVENTOFOURTEEN,FIFTEENTOSEVENTEEN,EIGHTEENPLUS
}
