/*
 * Wraps the market billing service, reached over a bound binder, and passes its results to
 * StoreManager. Each call becomes an IAPRequest. runRequest sends the request at once when bound;
 * otherwise it starts a bind and queues the request until onServiceConnected runs the queue. A
 * request the service answers with a non-negative request id stays in sentRequests until the
 * RESPONSE_CODE intent for that id arrives. Purchase-state broadcasts are acted on only when their
 * nonce was produced by generateNonce and not yet consumed. The connection, queues and nonces are
 * static, so every instance of this class shares them.
 */
package com.belratix.base.util;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.StormApi;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAPService extends Service implements ServiceConnection, StormApiRequestDelegate
{
	/**
	 * Null means not connected. It is set in onServiceConnected and cleared on disconnect or on a
	 * RemoteException.
	 */
	private static IMarketBillingService service = null;
	/**
	 * FIFO queue of requests waiting for a connection. It is drained head first by
	 * runPendingRequests.
	 */
	private static LinkedList<IAPRequest> pendingRequests = new LinkedList<IAPRequest>();
	/**
	 * Keyed by the request id the billing service returned. Each entry is removed when its
	 * response code arrives.
	 */
	private static HashMap<Long, IAPRequest> sentRequests = new HashMap<Long, IAPRequest>();
	
	private static final SecureRandom RANDOM = new SecureRandom();
	private static HashSet<Long> knownNonces = new HashSet<Long>();
	
	/**
	 * Gives an instance constructed directly, not started by the system, a base context, so that
	 * bindService and getPackageName work.
	 */
	public void setContext(Context context)
	{
		attachBaseContext(context);
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// Dispatches on the intent action. Unknown actions are ignored, and START_NOT_STICKY stops
		// the system from recreating the service after it is killed.
		String action = intent.getAction();
		if ("come.storm8.GET_PURCHASE_INFORMATION".equals(action))
		{
			String notifyId = intent.getStringExtra("notification_id");
			getPurchaseInformation(startId, new String[] { notifyId });
		}
		else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action))
		{
			String signedData = intent.getStringExtra("inapp_signed_data");
			String signature = intent.getStringExtra("inapp_signature");
			purchaseStateChanged(startId, signedData, signature);
		}
		else if ("com.android.vending.billing.RESPONSE_CODE".equals(action))
		{
			// A missing id gives -1. Only ids of zero or more are stored in sentRequests, so such
			// a response is dropped.
			long requestId = intent.getLongExtra("request_id", -1);
			int responseCodeIndex = intent.getIntExtra("response_code", IAPConsts.ResponseCode.RESULT_ERROR.ordinal());
			IAPConsts.ResponseCode responseCode = IAPConsts.ResponseCode.valueOf(responseCodeIndex);
			checkResponseCode(requestId, responseCode);
		}
		return START_NOT_STICKY;
	}
	
    private boolean bindToMarketBillingService()
    {
        try
        {
            // Returns true only when the bind was started. A SecurityException is logged and
            // reported as false.
            boolean bindResult = bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"), this, Context.BIND_AUTO_CREATE);
            if (bindResult)
            {
                return true;
            }
        }
        catch (SecurityException e)
        {
            Log.e("Storm8", "Security exception: " + e);
        }
        return false;
    }

	
	public boolean checkBillingSupported()
	{
	    return new CheckBillingSupported().runRequest();
	}
	
	public boolean requestPurchase(String productId, String developerPayload)
	{
		return new RequestPurchase(productId, developerPayload).runRequest();
	}	
	
	private boolean confirmNotifications(int startId, String[] notifyIds)
	{
		return new ConfirmNotifications(startId, notifyIds).runRequest();
	}
	
	private boolean getPurchaseInformation(int startId, String[] notifyIds) 
	{
		// Notifies the StoreManager delegate before the request is sent.
		StoreManager.instance().processTransaction();
		return new GetPurchaseInformation(startId, notifyIds).runRequest();
	}
	
	private void purchaseStateChanged(int startId, String signedData, String signature)
	{
		// These flags summarise all orders. If one order is PURCHASED and another CANCELED,
		// purchased wins and the server path is taken. Malformed JSON returns early, and nothing
		// is confirmed.
		boolean purchased = false;
		boolean canceled = false;
		ArrayList<String> notificationIds = new ArrayList<String>();
		long nonce = 0; 
		try
		{
		    String thisSignedData = signedData;
			JSONObject jObject = new JSONObject(thisSignedData);
			nonce = jObject.optLong("nonce");
			JSONArray orders = jObject.optJSONArray("orders");
			if (null != orders) 
			{
				int numOrders = orders.length();
				for (int i = 0; i < numOrders; ++i)
				{
					JSONObject order = orders.getJSONObject(i);
					IAPConsts.PurchaseState purchaseState = IAPConsts.PurchaseState.valueOf(order.getInt("purchaseState"));
					if (purchaseState == IAPConsts.PurchaseState.PURCHASED) {
						purchased = true;
					} else if (purchaseState == IAPConsts.PurchaseState.CANCELED) {
						canceled = true;
					}
					if (order.has("notificationId")) {
						String notifyId = order.getString("notificationId");
						notificationIds.add(notifyId);
					}
				}
			}
		}
		catch (JSONException e)
		{
			return;
		}
		
		// Only handle responses to nonces this service issued
		if (isNonceKnown(nonce))
		{
			// Consuming the nonce makes a repeated broadcast carrying it fail the check above.
			removeNonce(nonce);
			if (purchased)
			{
				// The signed data and signature go to the server. apiCalledWithResult receives the
				// outcome and confirms the notifications.
				StormApi.instance().processAndroidMarketTransactions(startId, signedData, signature, this);
			}
			else
			{
				if (!notificationIds.isEmpty())
				{
					String[] notifyIds = notificationIds.toArray(new String[notificationIds.size()]);
					confirmNotifications(startId, notifyIds);
				}
				// If any order was CANCELED this reports transactionCanceled(false). If no order
				// was CANCELED or PURCHASED, it reports true.
				StoreManager.instance().transactionCanceled(!canceled);
			}
		}
	}
	
	/**
	 * On success, confirms the notification ids returned by the server, using the result's "id" as
	 * the start id. The result is always passed to StoreManager, which then drops its delegate.
	 */
	public void apiCalledWithResult(StormHashMap callResult)
    { 
		if (callResult.getBoolean("success"))
		{
			int startId = callResult.getInt("id"); 
			List<?> notificationIds = callResult.getArray("notificationIds");
			if (null != notificationIds && !notificationIds.isEmpty())
			{
				String[] notifyIds = new String[notificationIds.size()];
				int i = 0;
				for (Object id : notificationIds) {
					notifyIds[i++] = id.toString();
				}
				
				confirmNotifications(startId, notifyIds);
			}
		}		
    	StoreManager.instance().processTransactionResponse(callResult);
    }
	
	private void checkResponseCode(long requestId, IAPConsts.ResponseCode responseCode)
	{
		// Removing the entry means each response code is handled at most once.
		IAPRequest request = sentRequests.remove(requestId);
		if (request != null) {
			request.responseCodeReceived(responseCode);
		}
	}
	
	/**
	 * Runs queued requests in order. At the first one that cannot run, it starts a rebind and
	 * returns, leaving that request at the head. Requests with start id -1 never raise maxStartId,
	 * so purchase and support checks do not stop the service. With start ids 3, -1 and 5 run, it
	 * calls stopSelf(5).
	 */
	private void runPendingRequests()
	{
		int maxStartId = -1;
		for (IAPRequest request;;) {
			request = pendingRequests.peek();
			if (request == null) {
				break;
			}
			
			if (request.runIfConnected())
			{
				pendingRequests.remove();
				if (maxStartId < request.getStartId())
				{
					maxStartId = request.getStartId();
				}
			} else {
				bindToMarketBillingService();
				return;
			}
		}
		
		if (maxStartId >= 0)
		{
			stopSelf(maxStartId);
		}
	}
	
	public void onServiceConnected(ComponentName name, IBinder boundService)
	{
		service = IMarketBillingService.Stub.asInterface(boundService);
		runPendingRequests();
	}
	
	public void onServiceDisconnected(ComponentName name)
	{
		service = null;
	}
	
	/**
	 * unbindService throws IllegalArgumentException when this service is not bound, so that case
	 * is ignored.
	 */
	public void unbind()
	{
		try
		{
			unbindService(this);
		}
		catch (IllegalArgumentException e)
		{
		}
	}
	
	/**
	 * Records a random 64-bit nonce. It is removed when a matching purchase broadcast is handled,
	 * or after a RemoteException in GetPurchaseInformation.
	 */
	public static long generateNonce()
	{
		long nonce = RANDOM.nextLong();
		knownNonces.add(nonce);
		return nonce;
	}

	public static void removeNonce(long nonce)
	{
		knownNonces.remove(nonce);
	}

	public static boolean isNonceKnown(long nonce)
	{
		return knownNonces.contains(nonce);
	}
	
	/**
	 * Base class for billing calls. A start id of -1 marks a request not tied to an onStartCommand
	 * call.
	 */
	abstract class IAPRequest
	{
		private final int startId;
		protected long requestId;
		
		public IAPRequest(int startId)
		{
			this.startId = startId;
		}
		
		public int getStartId()
		{
			return startId;
		}
	
		/**
		 * Returns false only when not connected and the bind cannot be started. A queued request
		 * counts as success.
		 */
		public boolean runRequest()
		{
	        if (runIfConnected())
	        {
	            return true;
	        }
	        else if (bindToMarketBillingService())
	        {
	            pendingRequests.add(this);
	            return true;
	        }
	        return false;
		}
		
		/**
		 * Returns true once run completes, even when no request id is tracked. On a
		 * RemoteException it clears the connection and returns false, so the next attempt rebinds.
		 */
		public boolean runIfConnected()
		{
		    if (service != null)
	        {
	            try
	            {
	                requestId = run();
	                if (requestId >= 0)
	                    sentRequests.put(requestId, this);
	                return true;
	            }
	            catch (RemoteException e)
	            {
	                onRemoteException(e);
	            }
	        }
	        return false;
		}
				
		protected void onRemoteException(RemoteException e)
		{
			service = null;
		}
		
		abstract protected long run() throws RemoteException;

		
		/**
		 * Any code other than RESULT_OK sends success=false to StoreManager. Only RESULT_ERROR and
		 * RESULT_SERVICE_UNAVAILABLE also attach a message dialog description.
		 */
		protected void responseCodeReceived(IAPConsts.ResponseCode responseCode)
		{
			if (responseCode != IAPConsts.ResponseCode.RESULT_OK) {
				StormHashMap callResult = new StormHashMap();
				callResult.put("success", false);
				
				StormHashMap dialogDict = new StormHashMap();
				dialogDict.put("dialogType", "MessageDialogView");
				dialogDict.put("headerImage", "header_failure.png");
				
				if (responseCode == IAPConsts.ResponseCode.RESULT_ERROR) {
					dialogDict.put("description", "Purchase failed. Please Try again.");
					callResult.put("dialogMessageDictionary", dialogDict);
				} else if (responseCode == IAPConsts.ResponseCode.RESULT_SERVICE_UNAVAILABLE) {
					dialogDict.put("description", "Service unavailable. Please check network connection.");
					callResult.put("dialogMessageDictionary", dialogDict);
				}
				
			    StoreManager.instance().processTransactionResponse(callResult);
			}
		}
		
		/**
		 * Every billing call carries its method name, API version 1 and this package's name.
		 */
		protected Bundle makeRequestBundle(String method)
		{
			Bundle request = new Bundle();
			request.putString("BILLING_REQUEST", method);
			request.putInt("API_VERSION", 1);
			request.putString("PACKAGE_NAME", getPackageName());
			return request;
		}

		protected void logResponseCode(String method, Bundle response) {
			IAPConsts.ResponseCode.valueOf(response.getInt("RESPONSE_CODE"));
		}
	}
	
	class RequestPurchase extends IAPRequest
	{
		public final String productId;
		public final String developerPayload;
		
		public RequestPurchase(String itemId)
		{
			this(itemId, null);
		}
		
		public RequestPurchase(String productId, String developerPayload)
		{
			super(-1);
			this.productId = productId;
			this.developerPayload = developerPayload;
		}
		
		@Override
		protected long run() throws RemoteException
		{
            Bundle request = makeRequestBundle("REQUEST_PURCHASE");
    		request.putString("ITEM_ID", productId);
    		if (developerPayload != null)
    		{
    			request.putString("DEVELOPER_PAYLOAD", developerPayload);
    		}
    		Bundle response = service.sendBillingRequest(request);
    		PendingIntent pendingIntent = response.getParcelable("PURCHASE_INTENT");
    		// Without a purchase intent, the invalid-request-id constant is returned and no
    		// purchase screen is shown.
    		if (null == pendingIntent)
    		{
    			Log.e("Storm8", "Error with requestPurchase");
    			return IAPConsts.BILLING_RESPONSE_INVALID_REQUEST_ID;
    		}
    		else
    		{
    			Intent intent = new Intent();
    			// Launches the purchase screen through StoreManager's activity, using an empty
    			// fill-in intent.
    			StoreManager.instance().startBuyActivity(pendingIntent, intent);
    			return response.getLong("REQUEST_ID",
    				IAPConsts.BILLING_RESPONSE_INVALID_REQUEST_ID);
    		}
		}
		
		/**
		 * A user cancel is reported through transactionCanceled(true) instead of a failure result.
		 */
		protected void responseCodeReceived(IAPConsts.ResponseCode responseCode)
		{
			if (responseCode == IAPConsts.ResponseCode.RESULT_USER_CANCELED) {
				StoreManager.instance().transactionCanceled(true);
			} else {
				super.responseCodeReceived(responseCode);
			}
		}
	}

    /**
     * Reads the response code synchronously and sets StoreManager.iapSupported to 1 for RESULT_OK,
     * otherwise 0. The later response code is ignored.
     */
    class CheckBillingSupported extends IAPRequest
    {
        public CheckBillingSupported()
        {
            super(-1);
        }

        @Override
        protected long run() throws RemoteException
        {
            Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
            Bundle response = service.sendBillingRequest(request);
            int responseCode = (int) response.getInt("RESPONSE_CODE");
            StoreManager.instance().iapSupported = (responseCode == IAPConsts.ResponseCode.RESULT_OK.ordinal()) ? 1 : 0;
            return IAPConsts.BILLING_RESPONSE_INVALID_REQUEST_ID;
        }

        @Override
        protected void responseCodeReceived(IAPConsts.ResponseCode responseCode)
        {
        }
    }

	/**
	 * Acknowledges notification ids to the billing service. Its asynchronous response code is
	 * ignored.
	 */
	class ConfirmNotifications extends IAPRequest
	{
		final String[] notifyIds;
		
		public ConfirmNotifications(int startId, String[] notifyIds)
		{
			super(startId);
			this.notifyIds = notifyIds;
		}

		@Override
		protected long run() throws RemoteException
		{
			Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
			request.putStringArray("NOTIFY_IDS", notifyIds);
			Bundle response = service.sendBillingRequest(request);
			logResponseCode("confirmNotifications", response);
			return response.getLong("REQUEST_ID",
					IAPConsts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}
		
		protected void responseCodeReceived(IAPConsts.ResponseCode responseCode)
		{
		}
	}
	
	/**
	 * Each run makes a fresh nonce, so a retry after a RemoteException sends a new one.
	 * onRemoteException discards the old one.
	 */
	class GetPurchaseInformation extends IAPRequest
	{
		long nonce;
		final String[] notifyIds;
		
		public GetPurchaseInformation(int startId, String[] notifyIds)
		{
			super(startId);
			this.notifyIds = notifyIds;
		}

		@Override
		protected long run() throws RemoteException
		{
			// The nonce is recorded before sending, so the purchase-state broadcast that answers
			// this request passes the nonce check.
			nonce = generateNonce();
			Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
			request.putLong("NONCE", nonce);
			request.putStringArray("NOTIFY_IDS", notifyIds);
			Bundle response = service.sendBillingRequest(request);
			logResponseCode("getPurchaseInformation", response);
			return response.getLong("REQUEST_ID",
					IAPConsts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		@Override
		protected void onRemoteException(RemoteException e)
		{
			super.onRemoteException(e);
			removeNonce(nonce);
		}
	}
}
