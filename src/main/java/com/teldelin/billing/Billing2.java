package com.teldelin.billing;

/** Constants of the market billing service: its response codes, the purchase states and the request id it returns on error. */
public class Billing2 {

	/** Response codes, in the order of their numbers. */
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		/** An unknown number is RESULT_ERROR. */
		public static ResponseCode fromOrdinal(int ordinal) {
			ResponseCode[] values = ResponseCode.values();
			if (ordinal < 0 || ordinal >= values.length) {
				return RESULT_ERROR;
			}
			return values[ordinal];
		}
	}

	/** Purchase states, in the order of their numbers (0 = purchased). */
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;

		/** An unknown number is CANCELED. */
		public static PurchaseState fromOrdinal(int ordinal) {
			PurchaseState[] values = PurchaseState.values();
			if (ordinal < 0 || ordinal >= values.length) {
				return CANCELED;
			}
			return values[ordinal];
		}

		public static PurchaseState valueOf(int ordinal) {
			return fromOrdinal(ordinal);
		}
	}

	/** The request id of a request that the billing service did not accept. */
	public static final long DEFAULT_REQUEST_ID = -1;
}
