/*
 * Abstract callback that receives one purchase update with product, state, order, quantity, time
 * and payload.
 */
package com.teldelin.billing;

/* 
 * Receives purchase state updates.
 */

public abstract class PurchaseListener {
	abstract void onPurchaseUpdate(String purchaseProductId, Billing2.PurchaseState purchaseState, String orderId, 
			int quantity,long purchaseTime, String developerPayload);
}
