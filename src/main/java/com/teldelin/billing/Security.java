package com.teldelin.billing;

import android.text.TextUtils;

import com.teldelin.billing.util.Base64;
import com.teldelin.util.Logger;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks the market's signed purchase data against the app's public key and keeps the nonces of
 * the requests in flight. The app ships no public key, so no purchase data verifies.
 */
public class Security {

	/** The app's public key (Base64 of its X.509 encoding); none is shipped. */
	private static final String PUBLIC_KEY = "";

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final HashSet<Long> knownNonces = new HashSet<Long>();

	/** One order of verified purchase data. */
	public static class PurchaseData {
		public final Billing2.PurchaseState purchaseState;
		public final String notificationId;
		public final String productId;
		public final String orderId;
		public final long purchaseTime;
		public final String developerPayload;

		public PurchaseData(Billing2.PurchaseState purchaseState, String notificationId, String productId,
				String orderId, long purchaseTime, String developerPayload) {
			this.purchaseState = purchaseState;
			this.notificationId = notificationId;
			this.productId = productId;
			this.orderId = orderId;
			this.purchaseTime = purchaseTime;
			this.developerPayload = developerPayload;
		}
	}

	public static long generateNonce() {
		long nonce = RANDOM.nextLong();
		synchronized (knownNonces) {
			knownNonces.add(nonce);
		}
		return nonce;
	}

	public static void removeNonce(long nonce) {
		synchronized (knownNonces) {
			knownNonces.remove(nonce);
		}
	}

	/** The orders in the signed data, or null when the signature or the nonce does not verify. */
	public static ArrayList<PurchaseData> verifyPurchase(String signedData, String signature) {
		if (signedData == null || !verify(signedData, signature)) {
			Logger.log("billing", "Security: purchase data not verified");
			return null;
		}
		ArrayList<PurchaseData> purchases = new ArrayList<PurchaseData>();
		try {
			JSONObject json = new JSONObject(signedData);
			long nonce = json.optLong("nonce");
			synchronized (knownNonces) {
				if (!knownNonces.remove(nonce)) {
					Logger.log("billing", "Security: unknown nonce " + nonce);
					return null;
				}
			}
			JSONArray orders = json.optJSONArray("orders");
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				purchases.add(new PurchaseData(Billing2.PurchaseState.fromOrdinal(order.getInt("purchaseState")),
						order.has("notificationId") ? order.getString("notificationId") : null,
						order.getString("productId"), order.optString("orderId", ""),
						order.getLong("purchaseTime"), order.optString("developerPayload", null)));
			}
		} catch (Exception e) {
			Logger.log("billing", "Security: bad purchase data: " + e.getMessage());
			return null;
		}
		return purchases;
	}

	private static boolean verify(String signedData, String signature) {
		if (TextUtils.isEmpty(PUBLIC_KEY) || TextUtils.isEmpty(signature)) {
			Logger.log("billing", "Security: no public key or no signature");
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature));
		} catch (Exception e) {
			Logger.log("billing", "Security: signature check failed: " + e.getMessage());
			return false;
		}
	}
}
