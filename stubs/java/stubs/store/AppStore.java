/*
 * Stand-in for the app store's purchase flow (in-app billing's launchPurchaseFlow), which cannot be
 * had here. The home screen hands it the SKU that PurchaseFragment's launchPurchase asks for. It
 * answers unpaid (no purchase) unless a test's own call set it paid: then each launch is a bought
 * order with its own order id, token and time, and the store keeps the orders it sold.
 */
package stubs.store;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AppStore {

    /** A bought order, as the store hands it back to the app. */
    public static class Purchase {
        public final String orderId, productId, itemType, developerPayload, token;
        public final long purchaseTime;

        Purchase(String orderId, String productId, String itemType, String developerPayload, String token, long purchaseTime) {
            this.orderId = orderId;
            this.productId = productId;
            this.itemType = itemType;
            this.developerPayload = developerPayload;
            this.token = token;
            this.purchaseTime = purchaseTime;
        }
    }

    private static boolean paid;
    private static final List<Purchase> sold = new ArrayList<>();

    /** Only a test calls this: true makes the next launches bought orders. */
    public static synchronized void setPaid(boolean isPaid) { paid = isPaid; }

    /** The buyer's purchase of a SKU ("inapp" or "subs"): the bought order, or null when the buyer did not pay. */
    public static synchronized Purchase launchPurchase(String sku, String itemType, String developerPayload) {
        if (!paid || sku == null || sku.isEmpty()) return null;
        Purchase p = new Purchase("GPA." + (1000 + sold.size()), sku, itemType, developerPayload,
                UUID.randomUUID().toString(), System.currentTimeMillis());
        sold.add(p);
        return p;
    }

    public static synchronized List<Purchase> sold() { return new ArrayList<>(sold); }
}
