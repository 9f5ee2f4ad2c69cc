package com.teldelin.bo;

/** The "data" of a purchase command: the product, its state ("0" = purchased) and when it was bought. */
public class PurchaseRequestDetails {
	private String productId;
	private String purchaseState;
	private long purchaseTimeMillis;

	public String getProductId() {
		return productId;
	}

	public String getPurchaseState() {
		return purchaseState;
	}

	public long getPurchaseTimeMillis() {
		return purchaseTimeMillis;
	}
}
