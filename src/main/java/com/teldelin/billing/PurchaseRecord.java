package com.teldelin.billing;

/** One stored purchase as the purchase screen reads it: the product and its state ("0" = purchased). */
public class PurchaseRecord {
	private String productId;
	private String purchaseState;

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getPurchaseState() {
		return purchaseState;
	}

	public void setPurchaseState(String purchaseState) {
		this.purchaseState = purchaseState;
	}
}
