/*
 * Records a purchase state change on a new background thread, so the caller returns at once. The
 * thread compares the incoming order with the single last order kept as JSON under "purchaseList"
 * in the "billing" preferences, then overwrites that entry. It then stores the purchase in
 * PurchaseDatabase. For PURCHASED it also sets the purchased flags and notifies the shared static
 * listener while holding the class lock. The comparison result decides whether the order counts as
 * new or changed.
 */
package com.teldelin.billing;

import android.content.Context;
import android.content.SharedPreferences;

import com.teldelin.util.Logger;

import org.json.JSONObject;

public class PurchaseTracker {

    /**
     * Shared by all threads started here; it is only read while holding the class lock.
     */
    static private PurchaseListener listener = null;

    public static void recordPurchase(final Context context,
                                      final Billing2.PurchaseState purchaseState,
                                      final String productId,
                                      final String orderId,
                                      final long purchaseTime, final String developerPayload) {
      new Thread(new Runnable() {
          @Override
            public void run() {
            // Stays true unless the stored entry has the same order id and the same state. For
            // example, order "A" stored as PURCHASED and reported as PURCHASED again gives false.
            boolean newOderState = true;
            SharedPreferences prefs = context.getSharedPreferences("billing", 0);
            SharedPreferences.Editor editor = prefs.edit();
            try {
                // Only the latest order is kept. An absent entry parses as "{}", so neither
                // previous field is set.
                String purchaseList = prefs.getString("purchaseList", "{}");
                JSONObject purchasedObjList = new JSONObject(purchaseList);
                String prevOrderId = "";
                // -1 marks that no state was stored, which keeps the valueOf comparison from
                // running.
                int prevPurchaseState = -1;
                if (purchasedObjList.has("orderId"))
                    prevOrderId = purchasedObjList.getString("orderId");
                if (purchasedObjList.has("purchaseState")) {
                    prevPurchaseState = purchasedObjList.getInt("purchaseState");
                    Logger.log("billing", "Persisted purchaseState is : " + prevPurchaseState);
                }
                if (prevOrderId != null && prevOrderId.equals(orderId) && (prevPurchaseState != -1) && (purchaseState == Billing2.PurchaseState.valueOf(prevPurchaseState))) {
                    newOderState = false;
                    Logger.log("billing", "newOderState is set to flase");
                } else {
                    Logger.log("billing", "newOderState is same as before");
                }

                // The stored entry is replaced even when the order is unchanged, and the
                // last-updated time is refreshed.
                JSONObject obj = new JSONObject();
                obj.put("orderId", orderId);
                obj.put("productId", productId);
                obj.put("purchaseState", purchaseState.ordinal());
                obj.put("purchaseTime", purchaseTime);
                obj.put("developerPayload", developerPayload);
                SharedPreferences prefs1 = context.getApplicationContext().getSharedPreferences("monitor", 0);
				obj.put("username", prefs1.getString("email", ""));
                editor.putString("purchaseList", obj.toString());
                editor.putLong("purchasedListLastUpdated", System.currentTimeMillis());
                // commit writes synchronously, which only blocks this background thread.
                editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The database row is written even if the preferences update above threw, and its
            // returned id is passed to the listener.
            PurchaseDatabase db = new PurchaseDatabase(context);
            int purchaseDatabaseId = db.recordPurchase(orderId, productId, purchaseState, purchaseTime, developerPayload);
            db.close();

            // If the purchase is successful, mark the user as purchased in the billing status.
            if (purchaseState == Billing2.PurchaseState.PURCHASED) {
                prefs = context.getSharedPreferences("billing", 0);
                editor = prefs.edit();

                try {
                    JSONObject obj = new JSONObject();
                    // billingStatus is stored as the JSON text {"isSub":true}.
                    obj.put("isSub", true);
                    editor.putBoolean("userPurchased", true);
                    editor.putString("billingStatus", obj.toString());
                    editor.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The listener is checked and called while holding the class lock, so the callback
                // runs on this background thread with that lock held.
                synchronized (PurchaseTracker.class) {
                    if (listener != null) {
                        listener.onPurchaseUpdate(productId, purchaseState,
                                orderId, purchaseDatabaseId, purchaseTime, developerPayload);
                    }
                }
            }
           // A reporter is created and the line is logged only for a new order or a changed state.
           if(newOderState){
    			PurchaseReporter pr = new PurchaseReporter(context);
    			Logger.log("billing", "New order or state is updated to server");
    		}               
        }
        }).start();
    }
    
 }
