/*
 * Turns server-supplied dialog descriptions and action strings into on-screen dialogs and app
 * navigation. Dialog view classes are registered by simple class name and built reflectively from
 * a map's "dialogType". The showDialog variants pick RedeemDialogView, CrateResultView or
 * MessageDialogView from a message dictionary, or fall back to a named entry in
 * GameContext.appResources. handleAction dispatches prefixed command strings to market purchases,
 * page jumps, URLs and the social screen. The insufficient-cash helpers size a purchase offer and
 * show it as a redeem dialog whose action uses the buyCash format handleAction parses.
 */
package com.belratix.dolphin.utilities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.ConstructableActivity;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.view.CrateResultView;
import com.belratix.dolphin.view.MessageDialogView;
import com.belratix.dolphin.view.RedeemDialogView;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class DialogManager {
	
	/**
	 * Created on the first call to instance() and reused afterwards.
	 */
	private static DialogManager instance = null;
	
	private DialogManager() {
	}
	
	public static DialogManager instance()
	{
		if (instance == null) {
			instance = new DialogManager();
		}
		return instance;
	}
	
	/**
	 * Keyed by simple class name, so two registered classes with the same simple name replace each
	 * other.
	 */
	private HashMap<String, Class<? extends DialogView>> registeredClasses = new HashMap<String, Class<? extends DialogView>>();
	
	public static void registerClass(Class<? extends DialogView> theClass) {
		// "a.b.MessageDialogView" splits to its last part, giving the key "MessageDialogView".
		String[] comps = theClass.getName().split("\\.");
		Log.d("Storm8", "register dialog " + comps[comps.length-1]);
		instance().registeredClasses.put(comps[comps.length-1], theClass);
	}
	
	public Class<? extends DialogView> getClassForKey(String key) {
		return registeredClasses.get(key);
	}
	
	/**
	 * Dynamically create an instance of the DialogView based on StormHashMap key.
	 * @param map The dictionary contains attributes needed for initializing an instance
	 */
		public DialogView getView(Context context, StormHashMap map) {
			// The class needs a public constructor taking only a Context; an unknown type gives
			// null, and any reflection or init failure is logged and also gives null.
			Class<? extends DialogView> theClass = getClassForKey(map.getString("dialogType"));
		
			if (theClass != null) {
				try {
					Constructor<? extends DialogView> theConstructor = theClass.getConstructor(Context.class);
					if (theConstructor != null) {
						DialogView instance = theConstructor.newInstance(context);
						instance.init(map);
						return instance;
					}
				} catch (Exception e) {
					Log.d("Storm8", "creating dialog \"" + map.getString("dialogType") + "\" error.");
				}
			}
			
			return null;
		}


    /**
     * Prefixes are tested in order and the first match wins; returns false after logging when none
     * match. Numeric parts must parse as int, because Integer.valueOf throws on anything else.
     */
    public boolean handleAction(Context context, String action) {

        if (action.startsWith("navigateToViewController:")) {
            // 25 is the length of "navigateToViewController:".
            String vc = action.substring(25);
            AppBase.jumpToPage(vc, R.anim.slide_out_from_right, R.anim.slide_left, AppBase.menuSlideOutSound);
        } else if (action.startsWith("StormApi:buyItem:")) {
            // 17 is the length of "StormApi:buyItem:"; an id of 0 is ignored.
            String indentifierString = action.substring(17);
            int itemId = Integer.valueOf(indentifierString);
            if (itemId != 0) {
                MarketActivity.buyItem(itemId);
            }
        } else if (action.startsWith("StormApi:buyCrate:")) {
            // 18 is the length of "StormApi:buyCrate:"; an id of 0 is ignored.
            String indentifierString = action.substring(18);
            int itemId = Integer.valueOf(indentifierString);
            if (itemId != 0) {
                MarketActivity.buyCrate(itemId);
            }
        } else if (action.startsWith("showOffers")) {
            MarketActivity.goToFPStore(null);
        } else if (action.startsWith("goToUrl:")) {
            String url = action.substring("goToUrl:".length());
			
			try {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				context.startActivity(i);
			} catch (Exception e) {
				Log.d("Storm8", "loading URL=" + url + " error", e);
			}
        } else if (action.startsWith("StormApi:buyCash:")) {
            String indentifierString = action.substring("StormApi:buyCash:".length());
            int cashAmount = Integer.valueOf(indentifierString);
            MarketActivity.buyCash(cashAmount);
        } else if (action.startsWith("navigateToMainMenuController")) {
            AppBase.jumpToPage("MainMenuActivity", R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
        } else if (action.startsWith("buyAllParts:")) {
            // "buyAllParts:12" gives comps[1] = "12"; parts are bought only when Item.loadById
            // finds that item.
            String[] comps = action.split(":");
            if (comps.length > 1) {
				int constructableItemId = Integer.valueOf(comps[1]);
                Item item = Item.loadById(constructableItemId);
				
				if (item != null) {
					ConstructableActivity.buyAllParts(constructableItemId);
				}
            }
        } else if (action.startsWith("showMarket:"))
		{
			// The format is "showMarket:cat,sub[,mode,value]"; a missing category or subcategory
			// stays 0, and mode is read only when all four parts exist. "showMarket:2,1,i,305"
			// sets category 2, subcategory 1 and goToPageForItemId 305 before the jump.
			String indexString = action.substring("showMarket:".length());
			
			String[] components = indexString.split(",");
			int catIndex = 0;
			int subCatIndex = 0;
			
			if (components.length > 0) {
				catIndex = Integer.valueOf(components[0]);
			}
			
			if (components.length > 1) {
				subCatIndex = Integer.valueOf(components[1]);
			}
			
			CallCenter.set("MarketActivity", "currentCategory", catIndex);
			CallCenter.set("MarketActivity", "currentSubcategory", subCatIndex);
			
			if (components.length > 3) {
				String mode = components[2];
				
				if (mode.equals("r")) {
					int itemRewardType = Integer.valueOf(components[3]);
					
					CallCenter.set("MarketActivity", "goToPageForItemRewardType", itemRewardType);
				} else if (mode.equals("i")) {
					int itemId = Integer.valueOf(components[3]);
					CallCenter.set("MarketActivity", "goToPageForItemId", itemId);
				}
			}
			
            AppBase.jumpToPage("MarketActivity", R.anim.slide_up, R.anim.slide_down, AppBase.menuSlideInSound);
        } else if (action.startsWith("inviteNeighbor")) {
            CallCenter.set("SocialActivity", "currentSection", "inviteFriend");
            AppBase.jumpToPage("SocialActivity", R.anim.slide_up, R.anim.slide_down, AppBase.menuSlideInSound);
        } else {
			Log.d("Storm8", String.format("Unrecognized dialog action: %s", action));
			return false;
        }
		
		return true;
	}
	
	/**
	 * Looks up appResources[keyName]["dialogMessageDictionary"] and returns false for a null or
	 * empty key, missing resources, a missing entry, or an empty dictionary.
	 */
	public boolean showDialog(Context context, String keyName) {
		if (keyName == null || keyName.length() == 0) {
			return false;
		}
		
        StormHashMap appResources = GameContext.instance().appResources;
		
		if (appResources == null) {
			return false;
		}
		
		StormHashMap appResource = appResources.getDictionary(keyName);
		
		if (appResource == null) {
			return false;
		}

        StormHashMap messageDictionary = appResource.getDictionary("dialogMessageDictionary");
		
        if ((messageDictionary == null) || (messageDictionary.isEmpty())) {
			return false;
		}
		
		// This key always uses MessageDialogView, whatever its dialogType says.
		if (keyName.equals("dialogInsufficientNeighbors")) {
			MessageDialogView.getView(context, messageDictionary).show();
        } else {
            String dialogType = messageDictionary.getString("dialogType");

            if ("RedeemDialogView".equals(dialogType)) {
                RedeemDialogView.getView(context, messageDictionary).show();
            } else {
                MessageDialogView.getView(context, messageDictionary).show();
            }
        }

		return true;
	}
	
	public boolean showDialog(Context context, StormHashMap result) {
		// Shows the dialog with no delegate.
		return showDialog(context, result, null);
	}
	
	
	/**
	 * Shows the dialog described by result, reporting user actions to the given delegate.
	 * Falls back to the dialog resource named by "dialogMessageResourceKey".
	 */
	public boolean showDialog(Context context, StormHashMap result, DialogView.Delegate dialog) {
		if (result == null) {
			return false;
		}
		
        StormHashMap messageDictionary = result.getDictionary("dialogMessageDictionary");
		
		
		// An inline message dictionary wins over the resource key; once any inline dialog is shown
		// the result is true.
		if (messageDictionary != null)
		{
			String viewType = messageDictionary.getString("dialogType");
			if ("RedeemDialogView".equals(viewType))
			{
				RedeemDialogView.getView(context, messageDictionary).show(dialog);
			}
			else if ("CrateResultView".equals(viewType))
			{
				CrateResultView view = CrateResultView.getView(context, messageDictionary);
				view.show(dialog);
				// Crate results and energyRefill successes both play the "fertilize_all" sound.
				AppBase.instance().playSound("fertilize_all");
			}
			else {
				String successType = messageDictionary.getString("successType");
				if ("energyRefill".equals(successType)) {
					AppBase.instance().playSound("fertilize_all");
				}
				MessageDialogView.getView(context, messageDictionary).show(dialog);
			}
			return true;
		}
		
		// A null or empty key makes the named lookup return false.
		return showDialog(context, result.getString("dialogMessageResourceKey"));
	}
	
	/**
	 * Reads appResources directly, so it must already be loaded. Bundles are rounded up:
	 * cashNeeded 2500 with 1000 per bundle gives 1 + 2499/1000 = 3 bundles, and 5 favors per
	 * bundle gives 15 favors. Returns false when the entry, its dictionary, or either bundle size
	 * is missing or not positive.
	 */
	public boolean showInsufficientCashDialogWithCashNeeded(Context context, int cashNeeded) {
		StormHashMap appResources = GameContext.instance().appResources;
		StormHashMap dialogInsufficientCash = appResources.getDictionary("dialogInsufficientCash");
		if (dialogInsufficientCash == null) {
			return false;
		}
		
		StormHashMap messageDictionary = dialogInsufficientCash.getDictionary("dialogMessageDictionary");
		
		if (messageDictionary != null) {
			StormHashMap customMessageDictionary = (StormHashMap)messageDictionary.clone();
			int cashPerFavorsBundle = messageDictionary.getInt("cashPerFavorsBundle");
			
			if (cashPerFavorsBundle > 0) {
				int numberOfBundlesNeeded = 1 + (cashNeeded - 1)/cashPerFavorsBundle;
				int favorsPerBundle = messageDictionary.getInt("favorsPerBundle");
				
				if (favorsPerBundle > 0) {
					int favorCount = numberOfBundlesNeeded * favorsPerBundle;
					
					if (favorCount > GameContext.instance().appConstants.maxFpSuggestion) {
						favorCount = GameContext.instance().appConstants.maxFpSuggestion;
						// Clamping rounds down to whole bundles, so favorCount stays a multiple of
						// favorsPerBundle: a limit of 12 with 5 per bundle gives 2 bundles, 10
						// favors and 2000 cash.
						numberOfBundlesNeeded = favorCount / favorsPerBundle;
						favorCount = numberOfBundlesNeeded * favorsPerBundle;
					}
					
					int cashToBePurchased = cashPerFavorsBundle * numberOfBundlesNeeded;
					String cashString = StringUtil.stringWithAmount(cashToBePurchased);
					customMessageDictionary.put("offerTitle", String.format("%s Coins", cashString));
					String favorsText = StringUtil.stringWithAmount(favorCount);
					customMessageDictionary.put("offerDescription", String.format("%s %s", favorsText, context.getString(R.string.favor_points)));
					// The buyCash command carries favorCount, the same number shown in
					// offerDescription.
					String pathText = String.format("StormApi:buyCash:%d", favorCount);
					customMessageDictionary.put("action", pathText);
					
					RedeemDialogView view = RedeemDialogView.getView(context, customMessageDictionary);
					ViewUtil.showOverlay(view);
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean showInsufficientCashDialog(Context context, int itemId) {
        Item item = Item.loadById(itemId);

        if (item == null) {
			return false;
		}
		
		int itemCost = (int)item.cost;
		// Both values are truncated to int before subtracting: cost 1200.0 and cash 450.7 give
		// 1200 - 450 = 750.
		int cashNeeded = itemCost - (int)GameContext.instance().userInfo.cash;
		return showInsufficientCashDialogWithCashNeeded(context, cashNeeded);
	}
}
