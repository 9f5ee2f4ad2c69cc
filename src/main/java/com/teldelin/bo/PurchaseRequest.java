package com.teldelin.bo;

/** A purchase command from the server; its details are in "data". */
public class PurchaseRequest {
	private PurchaseRequestDetails data;

	public PurchaseRequestDetails getData() {
		return data;
	}
}
