/*
 * Runs in-app billing requests as an Android service. handleCommand2 routes each start intent by
 * action: it starts a request, verifies and records signed purchase data, or delivers a response
 * code to an earlier request. Each request is a BillingRequest subclass whose runOrBind tries to
 * send at once; failing that, it binds to the Market billing service and waits in the static
 * pendingRequests queue until onServiceConnected drains it. Requests whose send returns a
 * non-negative id stay in the static requestsById map until a RESPONSE_CODE intent with that id
 * arrives. After a drain the service stops itself with the highest start id it handled.
 */
package com.teldelin.billing;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.teldelin.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class BillingService extends Service implements ServiceConnection {
	/**
	 * Static, so it is shared by every instance; holds requests that could not be sent, in arrival
	 * order, until the billing service connects.
	 */
	private static LinkedList<BillingRequest> pendingRequests = new LinkedList<BillingRequest>();
	/**
	 * Maps the id returned by sendRequest to its request so handleResponse can deliver the result;
	 * an entry stays until a response for that id arrives.
	 */
	private static HashMap<Long, BillingRequest> requestsById = new HashMap<Long, BillingRequest>();

	/**
	 * Returns true when the confirmation was sent or queued behind a bind, and false only when
	 * both sending and binding failed.
	 */
	private boolean confirmNotifications(int startId, String[] notificationIds) {
		return new ConfirmNotificationsRequest(startId, notificationIds).runOrBind();
	}
	
	/*  This is where purchaseState is set */
	private void purchaseStateChanged2(int startId, String signedData, String signature) {
		// A null result means verification failed; nothing is recorded or confirmed then.
		ArrayList<Security.PurchaseData> purchases = Security.verifyPurchase(signedData, signature);
		// Security Check
		if (purchases == null) {
			Logger.log("billing", "BillingService: purchaseStateChanged(): purchase security is NOT verified");
			return;
		}
		else {
			ArrayList<String> notifyList = new ArrayList<String>();
			// Every verified purchase is recorded, but only those carrying a notification id are
			// confirmed, all together in one request under the same startId.
			for (Security.PurchaseData pd : purchases) {
				String notificationId = pd.notificationId;
				if (notificationId != null) {
					notifyList.add(notificationId);
				}
				PurchaseTracker.recordPurchase(this, pd.purchaseState, pd.productId, pd.orderId, pd.purchaseTime, pd.developerPayload);
			}
			if (!notifyList.isEmpty()) {
				String[] notifyArray = new String[notifyList.size()];
				notifyList.toArray(notifyArray);
				confirmNotifications(startId, notifyArray);
			}
		}
	}
	
	/**
	 * A true result only means the system accepted the bind; the connection arrives later through
	 * onServiceConnected. A SecurityException is logged and counts as failure.
	 */
	private boolean bindBillingService() {
		try {
			Log.i("billing", "binding to Market billing service");
			boolean bindResult = bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND"), this, Context.BIND_AUTO_CREATE);

			if (bindResult) {
				return true;
			} else {
				Log.e("billing", "Could not bind to service.");
			}
		} catch (SecurityException e) {
			Log.e("billing", "Security exception: " + e);
		}
		return false;
	}

	/**
	 * Sends queued requests from the head. A request is removed only after run succeeds; on
	 * failure it stays at the head, a new bind is started and the method returns without stopping
	 * the service, so the next connection retries it.
	 */
	private void drainPendingRequests() {
		int maxStartId = -1;
		for (;;) {
			BillingRequest request = pendingRequests.peek();
			if (request == null) {
				break;
			}
			if (!request.run()) {
				bindBillingService();
				return;
			}
			pendingRequests.remove();
			// Tracks the largest start id handled, e.g. requests with start ids 3 and 5 lead to
			// stopSelf(5); stopSelf(int) stops the service only if that id is the most recent
			// start, so a later start keeps it running.
			if (maxStartId < request.getStartId()) {
				maxStartId = request.getStartId();
			}
		}
		// The value stays -1 when nothing was sent, and then the service is not stopped.
		if (maxStartId >= 0) {
			Log.i("billing", "stopping service, startId: " + maxStartId);
			stopSelf(maxStartId);
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Logger.log("billing", "Billing service connected");
		drainPendingRequests();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.w("billing", "Billing service disconnected");
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		// Every start command goes through handleCommand2.
		handleCommand2(intent, startId);
	}
	
	private boolean getPurchaseInformation(int startId, String[] notificationIds) {
		return new GetPurchaseInfoRequest(startId, notificationIds).runOrBind();
	}
	
	public void handleCommand2(Intent intent, int startId) {

		// A null intent, which the system can pass when it restarts a service, is ignored, as is
		// any action not listed here.
		if (intent != null) {
			String action = intent.getAction();
			Log.i("billing", "handleCommand() action: " + action);
			if ("com.example.dungeons.CONFIRM_NOTIFICATION".equals(action)) {
				String[] notifyIds = intent.getStringArrayExtra("notification_id");
				confirmNotifications(startId, notifyIds);
			} else if ("com.example.dungeons.GET_PURCHASE_INFORMATION".equals(action)) {
				String notifyId = intent.getStringExtra("notification_id");
				// The single id is wrapped in an array because the request takes a list.
				getPurchaseInformation(startId, new String[] { notifyId });
			} else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
				String signedData = intent.getStringExtra("inapp_signed_data");
				String signature = intent.getStringExtra("inapp_signature");
				purchaseStateChanged2(startId, signedData, signature);
			} else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
				// A missing request id becomes -1, which run never registers, and a missing
				// response code becomes RESULT_ERROR.
				long requestId = intent.getLongExtra("request_id", -1);
				int responseCodeIndex = intent.getIntExtra("response_code", Billing2.ResponseCode.RESULT_ERROR.ordinal());
				Billing2.ResponseCode responseCode = Billing2.ResponseCode.fromOrdinal(responseCodeIndex);
				handleResponse(requestId, responseCode);
			}
		}
	}
	
	/**
	 * Delivers the response to the request registered under requestId and then drops the entry, so
	 * each id gets at most one result; an unknown id does nothing.
	 */
	private void handleResponse(long requestId, Billing2.ResponseCode response) {
		BillingRequest request = requestsById.get(requestId);
		if (request != null) {
			Logger.log("billing", request.getClass().getSimpleName() + ": " + response);
			request.onResult(response);
		}
		requestsById.remove(requestId);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service is driven only by start
		// intents.
		return null;
	}
	
	/**
	 * Request that acknowledges the given notification ids, using the shared bundle fields from
	 * newRequestBundle.
	 */
	class ConfirmNotificationsRequest extends BillingRequest {
		final String[] notificationIds;

		public ConfirmNotificationsRequest(int startId, String[] notificationIds) {
			super(startId);
			this.notificationIds = notificationIds;
		}

		@Override
		protected long sendRequest() {
			Bundle request = newRequestBundle("CONFIRM_NOTIFICATIONS");
			request.putStringArray("NOTIFY_IDS", notificationIds);
			Bundle response = new Bundle();
			logResponse("confirmNotifications", response);
			// Gives REQUEST_ID from the response bundle, or Billing2.DEFAULT_REQUEST_ID when the
			// key is absent; run registers only a non-negative value.
			return response.getLong("REQUEST_ID", Billing2.DEFAULT_REQUEST_ID);
		}
	}
	
	class GetPurchaseInfoRequest extends BillingRequest {
		/**
		 * Nonce from the latest sendRequest, kept so a RemoteException can withdraw it from
		 * Security.
		 */
		long requestId2;
		final String[] notificationIds;

		public GetPurchaseInfoRequest(int startId, String[] notifyIds) {
			super(startId);
			this.notificationIds = notifyIds;
		}

		@Override
		protected void onRemoteException(RemoteException e) {
			super.onRemoteException(e);
			Security.removeNonce(requestId2);
		}

		@Override
		protected long sendRequest() {
			// A fresh nonce is made for each send and stored before anything else, so
			// onRemoteException can remove it.
			requestId2 = Security.generateNonce();
			Bundle request = newRequestBundle("GET_PURCHASE_INFORMATION");
			request.putLong("NONCE", requestId2);
			request.putStringArray("NOTIFY_IDS", notificationIds);

			Bundle response = new Bundle();
			logResponse("getPurchaseInformation", response);
			return response.getLong("REQUEST_ID", Billing2.DEFAULT_REQUEST_ID);
		}
	}
	
	/**
	 * Base for billing requests. run sends once and registers the returned id, and runOrBind adds
	 * the bind-and-queue fallback. Subclasses supply sendRequest and may override
	 * onRemoteException and onResult.
	 */
	abstract class BillingRequest {
		/**
		 * Start id of the service command that created the request; drainPendingRequests uses it
		 * to choose the stopSelf id.
		 */
		private final int startId;
		protected long requestId;

		public BillingRequest(int startId) {
			this.startId = startId;
		}

		public int getStartId() {
			return startId;
		}

		/**
		 * Returns true once sendRequest returns, whatever id it gave, and false only on a
		 * RemoteException, after onRemoteException has run.
		 */
		public boolean run() {
			Logger.log("billing", this.getClass().getSimpleName());
			try {
				requestId = sendRequest();
				Logger.log("billing", "request id: " + requestId);
				if (requestId >= 0) {
					requestsById.put(requestId, this);
				}
				return true;
			} catch (RemoteException e) {
				onRemoteException(e);
			}
			return false;
		}

		public boolean runOrBind() {
			if (run()) {
				return true;
			}
			// When sending failed, the request is queued only if the bind was accepted.
			if (bindBillingService()) {
				pendingRequests.add(this);
				return true;
			}
			return false;
		}

		protected void onRemoteException(RemoteException e) {
			Log.w("billing", "remote billing service crashed");
		}

		protected abstract long sendRequest() throws RemoteException;

		protected Bundle newRequestBundle(String requestType) {
			Bundle request = new Bundle();
			request.putString("BILLING_REQUEST", requestType);
			// Every request carries its type, API version 2 and this app's package name.
			request.putInt("API_VERSION", 2);
			request.putString("PACKAGE_NAME", getPackageName());
			return request;
		}

		protected void logResponse(String requestId, Bundle response) {
			// Bundle.getInt gives 0 for a missing RESPONSE_CODE, which fromOrdinal then maps; the
			// first argument is used only as text in the log line.
			Billing2.ResponseCode responseCode = Billing2.ResponseCode.fromOrdinal(response.getInt("RESPONSE_CODE"));
			Log.e("billing", requestId + " received " + responseCode.toString());
		}

		/**
		 * Does nothing by default; handleResponse calls it with the response code for this
		 * request's id.
		 */
		protected void onResult(Billing2.ResponseCode response) {
		}
	}

}
