package com.teldelin.bo;

/**
 * The billing status kept as JSON in billing/billingStatus; the field names are the JSON keys that
 * the readers of that status look up.
 */
public class Billing {
	private boolean isSub;
	private boolean isNewTrail;
	private boolean isTrail;
	private boolean isTrailExp;
	private String productId;
	private long purchaseTimeMillis;

	public void setIsSub(boolean isSub) {
		this.isSub = isSub;
	}

	public void setIsNewTrail(boolean isNewTrail) {
		this.isNewTrail = isNewTrail;
	}

	public void setIsTrail(boolean isTrail) {
		this.isTrail = isTrail;
	}

	public void setIsTrailExp(boolean isTrailExp) {
		this.isTrailExp = isTrailExp;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public void setPurchaseTimeMillis(long purchaseTimeMillis) {
		this.purchaseTimeMillis = purchaseTimeMillis;
	}
}
