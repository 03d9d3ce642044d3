// Stand-in for Google Play's Market billing service (in-app billing API version 1), which the
// game binds with "com.android.vending.billing.MarketBillingService.BIND". It runs in-process
// under Robolectric: billing is supported, and every purchase is answered RESULT_USER_CANCELED
// (nothing paid). Only a test's own call to payNextPurchase() makes the next purchase end as
// PURCHASED. Its later answers reach IAPService as start commands, the way the app's billing
// receiver passes the Market's broadcasts on. It cannot sign purchase data (no Market key), so the
// signature it sends is empty.
package com.belratix.host.billing;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.IMarketBillingService;
import com.belratix.base.util.IAPConsts;
import com.belratix.base.util.IAPService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingService extends IMarketBillingService.Stub {
	public static final String BIND_ACTION = "com.android.vending.billing.MarketBillingService.BIND";

	/** One stand-in for the whole run: IAPService keeps the binder it bound in a static field. */
	private static final BillingService instance = new BillingService();

	private boolean payNextPurchase;
	private long nextRequestId = 1;
	private int nextStartId = 1;
	private int nextNotificationId = 1;
	/** Paid purchases not yet confirmed: notification id to product id. */
	private final Map<String, String> pendingNotifications = new HashMap<String, String>();
	private final List<String> confirmedNotifications = new ArrayList<String>();

	/**
	 * Registers the stand-in for IAPService's bind intent with the Robolectric application, with
	 * no purchase paid or pending.
	 */
	public static BillingService register() {
		instance.payNextPurchase = false;
		instance.pendingNotifications.clear();
		instance.confirmedNotifications.clear();
		Application application = RuntimeEnvironment.getApplication();
		Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(BIND_ACTION).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "MarketBillingService"), instance);
		return instance;
	}

	public static BillingService instance() {
		return instance;
	}

	/** Test only: the next purchase request ends as PURCHASED instead of cancelled. */
	public void payNextPurchase() {
		payNextPurchase = true;
	}

	/** Notification ids the game has confirmed (CONFIRM_NOTIFICATIONS). */
	public List<String> getConfirmedNotifications() {
		return confirmedNotifications;
	}

	@Override
	public Bundle sendBillingRequest(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		Bundle response = new Bundle();
		if ("CHECK_BILLING_SUPPORTED".equals(method)) {
			response.putInt("RESPONSE_CODE", IAPConsts.ResponseCode.RESULT_OK.ordinal());
		} else if ("REQUEST_PURCHASE".equals(method)) {
			long requestId = answer(response);
			Application application = RuntimeEnvironment.getApplication();
			// The purchase intent only fills the reply. The outcome below is sent whether or not
			// the intent is ever started, whereas the Market sends its outcome only after its
			// checkout screen.
			response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(application, 0,
					new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
			if (payNextPurchase) {
				payNextPurchase = false;
				String notificationId = String.valueOf(nextNotificationId++);
				pendingNotifications.put(notificationId, request.getString("ITEM_ID"));
				deliverResponseCode(requestId, IAPConsts.ResponseCode.RESULT_OK);
				Intent notify = new Intent("come.storm8.GET_PURCHASE_INFORMATION");
				notify.putExtra("notification_id", notificationId);
				deliver(notify);
			} else {
				deliverResponseCode(requestId, IAPConsts.ResponseCode.RESULT_USER_CANCELED);
			}
		} else if ("GET_PURCHASE_INFORMATION".equals(method)) {
			long requestId = answer(response);
			deliverResponseCode(requestId, IAPConsts.ResponseCode.RESULT_OK);
			Intent changed = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
			changed.putExtra("inapp_signed_data", purchaseData(request.getLong("NONCE"), request.getStringArray("NOTIFY_IDS")));
			changed.putExtra("inapp_signature", "");
			deliver(changed);
		} else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
			long requestId = answer(response);
			for (String notificationId : request.getStringArray("NOTIFY_IDS")) {
				if (pendingNotifications.remove(notificationId) != null) {
					confirmedNotifications.add(notificationId);
				}
			}
			deliverResponseCode(requestId, IAPConsts.ResponseCode.RESULT_OK);
		} else {
			response.putInt("RESPONSE_CODE", IAPConsts.ResponseCode.RESULT_DEVELOPER_ERROR.ordinal());
		}
		return response;
	}

	private long answer(Bundle response) {
		long requestId = nextRequestId++;
		response.putInt("RESPONSE_CODE", IAPConsts.ResponseCode.RESULT_OK.ordinal());
		response.putLong("REQUEST_ID", requestId);
		return requestId;
	}

	/** The signed purchase data for the given notifications: each is a paid, unconfirmed order. */
	private String purchaseData(long nonce, String[] notificationIds) {
		try {
			JSONArray orders = new JSONArray();
			for (String notificationId : notificationIds) {
				String productId = pendingNotifications.get(notificationId);
				if (productId != null) {
					JSONObject order = new JSONObject();
					order.put("notificationId", notificationId);
					order.put("orderId", "order-" + notificationId);
					order.put("packageName", RuntimeEnvironment.getApplication().getPackageName());
					order.put("productId", productId);
					order.put("purchaseTime", System.currentTimeMillis());
					order.put("purchaseState", IAPConsts.PurchaseState.PURCHASED.ordinal());
					orders.put(order);
				}
			}
			JSONObject data = new JSONObject();
			data.put("nonce", nonce);
			data.put("orders", orders);
			return data.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private void deliverResponseCode(long requestId, IAPConsts.ResponseCode responseCode) {
		Intent intent = new Intent("com.android.vending.billing.RESPONSE_CODE");
		intent.putExtra("request_id", requestId);
		intent.putExtra("response_code", responseCode.ordinal());
		deliver(intent);
	}

	/** Runs the intent as a start command of IAPService once the current request has returned. */
	private void deliver(final Intent intent) {
		final int startId = nextStartId++;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Robolectric.buildService(IAPService.class, intent).create().startCommand(0, startId);
			}
		});
	}
}
