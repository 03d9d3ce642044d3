package com.belratix.base.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.belratix.app.AppConfig;
import com.belratix.base.StormHashMap;

/**
 * @class   StoreManager
 * @brief   Entry point for in-app purchases. Forwards purchase requests to the
 *          {@link IAPService} and reports transaction results to a {@link Delegate}.
 **/
public class StoreManager {
	
	/**
	 * @class Delegate 
	 * @brief Receives the results of a purchase started with buyItem.
	 **/
	public interface Delegate
	{
		/**
		 * processTransaction may be called with no purchase in progress; the other two end a
		 * purchase.
		 */
		public void processTransaction ();
		public void processTransactionResponse(StormHashMap callResult);
		public void transactionCanceled(boolean isUserCanceled);
	}	
	
	private static StoreManager instance = null;
	protected IAPService	iapService;
	
	protected Activity activity;
	protected Delegate delegate;
	protected int iapSupported;	
	/**
	 * Whether there are any products on sale.
	 */
	private boolean hasProductsOnSale;
	
	protected StoreManager ()
	{
		activity = null;
		delegate = null;
		iapService = null;
		iapSupported = 0;
		setHasProductsOnSale(false);
	}
	
	public static StoreManager instance ()
	{
		if (null == instance)
			instance = new StoreManager ();
		return instance;
	}
	
	/**
	 * @brief Required to set the Context so that async calls can execute.
	 * @param context The Activity used to start purchase flows
	 **/
	public void setContext (Activity context)
	{
		activity = context;
		if(AppConfig.ENABLE_IAP) {
			iapService = new IAPService();
			iapService.setContext(context);
		}
	}
	
	public void processTransaction ()
	{
	    if (delegate != null)
	    {
	        delegate.processTransaction();
	    }
	}
	
	/**
	 * The delegate is cleared after the first result, so each buyItem gets at most one result or
	 * cancel callback.
	 */
	public void processTransactionResponse (StormHashMap callResult)
	{
	    if (delegate != null)
	    {
    	    delegate.processTransactionResponse(callResult);
    	    delegate = null;
	    }
	}	

	public void transactionCanceled (boolean isUserCanceled)
	{
	    if (delegate != null)
	    {
    	    delegate.transactionCanceled(isUserCanceled);
    	    delegate = null;
	    }
	}
	
	public void resetIAPSupported ()
	{
	    if(AppConfig.ENABLE_IAP) {
            if (iapService != null) {
                iapService.checkBillingSupported();
            }
	    }
	}

	
	/**
	 * @brief Whether in-app billing is enabled and supported.
	 */
	public boolean isIAPSupported ()
	{
		if(AppConfig.ENABLE_IAP)		
		    return iapSupported > 0;
		else 
		    return false;
	}
	
	
	/**
	 * @brief Purchase a product.
	 * @param productId The product id.
	 * @param delegate A delegate to call when the product transaction is done.
	 * @return boolean True means the request was made OK.
	 **/
	public boolean buyItem (String productId, int quantity, Delegate delegate)
	{	
		// The delegate is stored even when no service exists, in which case it is never called.
		this.delegate = delegate;
		if (iapService != null) {
			return iapService.requestPurchase(productId, null);
		} else {
			return false;
		}
	}

	/**
	 * Any failure to launch the purchase UI is ignored and no callback follows.
	 */
	protected void startBuyActivity(PendingIntent pendingIntent, Intent bundle)
	{
		try
		{
			activity.startIntentSender(pendingIntent.getIntentSender(), bundle, 0, 0, 0);
		}
		catch (Exception e)
		{
		}
	}

	public void setHasProductsOnSale(boolean hasProductsOnSale) {
		this.hasProductsOnSale = hasProductsOnSale;
	}

	public boolean hasProductsOnSale() {
		return hasProductsOnSale;
	}

}
