/*
 * Holds build switches, server and client identifiers, and a registry that maps model names to
 * model classes. Each flag and identifier is a static constant read directly by other code. init()
 * fills nameClassMap, which stays empty until init() is first called, so any lookup of a model
 * class by name depends on init() having run first.
 */
package com.belratix.app;

import android.os.Build;

import java.util.HashMap;

/**
 * Build-wide switches and identifiers read as static constants; only ENABLE_IAP, MARKET_SOURCE and
 * API_URL are non-final and can change at run time.
 */
public class AppConfig
{
	// Logging flags
	public static final String LOG_TAG = "Storm8";
	public static final boolean INFO_LOGGING = false;
	public static final boolean GL_LOGGING = false;
	public static final boolean INPUT_LOGGING = false;
	public static final boolean IAP_LOGGING = false;
	public static final boolean API_LOGGING = false;
	public static final boolean ACTION_LOGGING = false;
	public static final boolean C2DM_LOGGING = false;
	public static final boolean MEM_USAGE_LOGGING = false;
	public static final boolean ENABLE_TOAST = false;
	public static final boolean DISABLE_OFFLINE_CACHE = true;

    /**
     * Fixed identifier kept as a constant; its value is used as it stands.
     */
    public static final String EMULATOR_UDID = "200142d4efd4c87b";

	public static final boolean IS_QA = false;
	
	public static boolean ENABLE_IAP = true;
	public static final String BASE_HOST = "game-server.example";
	public static String API_URL = "https://api.example/api.php";
	public static final String CLIENT_VERSION = "1.2.3.5";
	public static final String CLIENT_CONTENT_CDN_VERSION = "1020";
	public static String MARKET_SOURCE = "androidmarket";
	public static final String OS_NAME = "Android";
	/**
	 * Joins the SDK level, padded to two digits, with the release string. For example, SDK_INT 9
	 * with release "2.3" gives "09_2.3". It is computed once, when the class is initialised.
	 */
	public static final String OS_VERSION = String.format("%02d_%s", Build.VERSION.SDK_INT, Build.VERSION.RELEASE);
	
	public static final boolean ARTIST_BUILD = false;

	//map of model names to their model classes
	public static final HashMap<String, Class<?>> nameClassMap = new HashMap<String, Class<?>>();

	/**
	 * Each key is the simple name of the class it maps to. A repeated call puts the same pairs
	 * again, so the map's contents stay the same. Model classes come from three packages, so the
	 * full class names are written out.
	 */
	public static void init()
	{
		nameClassMap.put("AppConstants", com.belratix.app.model.AppConstants.class);
		nameClassMap.put("AvatarMarketTab", com.belratix.dolphin.model.AvatarMarketTab.class);
		nameClassMap.put("Board", com.belratix.app.model.Board.class);
		nameClassMap.put("Catalog", com.belratix.app.model.Catalog.class);
		nameClassMap.put("CategorySlot", com.belratix.dolphin.model.CategorySlot.class);
		nameClassMap.put("GameAppDescription", com.belratix.dolphin.model.GameAppDescription.class);
		nameClassMap.put("GiftItem", com.belratix.dolphin.model.GiftItem.class);
		nameClassMap.put("Item", com.belratix.app.model.Item.class);
		nameClassMap.put("ItemMastery", com.belratix.dolphin.model.ItemMastery.class);
		nameClassMap.put("LoginInfo", com.belratix.dolphin.model.LoginInfo.class);
		nameClassMap.put("ProductInfo", com.belratix.base.util.ProductInfo.class);
		nameClassMap.put("ProfileInfo", com.belratix.dolphin.model.ProfileInfo.class);
		nameClassMap.put("MandatoryNotice",com.belratix.dolphin.model.MandatoryNotice.class);
		nameClassMap.put("MarketTab", com.belratix.dolphin.model.MarketTab.class);
		nameClassMap.put("OptionalNotice",com.belratix.dolphin.model.OptionalNotice.class);
		nameClassMap.put("Quest", com.belratix.dolphin.model.Quest.class);
		nameClassMap.put("QuestPart", com.belratix.dolphin.model.QuestPart.class);
		nameClassMap.put("ReceivedGiftItem", com.belratix.dolphin.model.ReceivedGiftItem.class);
		nameClassMap.put("UserInfo", com.belratix.dolphin.model.UserInfo.class);
		nameClassMap.put("UserItem", com.belratix.dolphin.model.UserItem.class);
		nameClassMap.put("UserItemMastery", com.belratix.dolphin.model.UserItemMastery.class);
	}
}
