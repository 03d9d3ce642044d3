/*
 * Customises the shared application base for this game through two hooks. loadSound queues this
 * app's sound names, then lets the base class load its own. registerActivities runs the base
 * registrations first, then adds every screen class this app uses to CallCenter. The same order of
 * super calls should be kept when adding sounds or screens.
 */
package com.misavik.fashionstory;

import com.belratix.app.activity.CatalogActivity;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.activity.GiftActivity;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.activity.OrderSlotActivity;
import com.belratix.app.activity.ProductionActivity;
import com.belratix.app.activity.StorageActivity;
import com.belratix.app.activity.SubcatalogActivity;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.CategoryActivity;
import com.belratix.dolphin.activity.GiftRecipientActivity;
import com.belratix.dolphin.activity.HelpActivity;
import com.belratix.dolphin.activity.InviteActivity;
import com.belratix.dolphin.activity.MainMenuActivity;
import com.belratix.dolphin.activity.MessageCenterActivity;
import com.belratix.dolphin.activity.ProfileActivity;
import com.belratix.dolphin.activity.ScreenShotActivity;
import com.belratix.dolphin.activity.SettingsActivity;
import com.belratix.dolphin.activity.SocialActivity;
import com.belratix.dolphin.activity.VisitingActivity;

public class App extends AppBase {
	@Override
	public void onCreate() {
		// Adds nothing to the base startup; the sound and activity hooks are overridden
		// separately.
		super.onCreate();
	}

	@Override
	protected void loadSound() {
		// Each name goes to the base class's single-name loader; the same call adds any new sound.
		loadSound("camera_snap");
		loadSound("cash");
		loadSound("delete_item");
		loadSound("fertilize_all");
		loadSound("found_cash");
		loadSound("level_up");
		loadSound("main_menu_clicked");
		loadSound("market_category_change");
		loadSound("plant_crop");
		loadSound("plant_decoration");
		loadSound("plow_land");
		loadSound("put_on_display");
		loadSound("put_on_rack");
		
		// Called after this app's names, so these load before the base class's sounds.
		super.loadSound();
	}
	
	@Override
	protected void registerActivities() {
		// Base registrations come first, so the classes below are registered after them.
		super.registerActivities();
		
		// Screens come from both the app package and the shared dolphin package.
		CallCenter.registerActivityClass(CatalogActivity.class);
		CallCenter.registerActivityClass(CategoryActivity.class);
		CallCenter.registerActivityClass(GiftActivity.class);
		CallCenter.registerActivityClass(GiftRecipientActivity.class);
		CallCenter.registerActivityClass(HelpActivity.class);
		CallCenter.registerActivityClass(InviteActivity.class);
		CallCenter.registerActivityClass(MainMenuActivity.class);
		CallCenter.registerActivityClass(MarketActivity.class);
		CallCenter.registerActivityClass(MessageCenterActivity.class);
		CallCenter.registerActivityClass(GameActivity.class);
		CallCenter.registerActivityClass(OrderSlotActivity.class);
		CallCenter.registerActivityClass(ProductionActivity.class);
		CallCenter.registerActivityClass(ProfileActivity.class);
		CallCenter.registerActivityClass(ScreenShotActivity.class);
		CallCenter.registerActivityClass(SettingsActivity.class);
		CallCenter.registerActivityClass(SocialActivity.class);
		CallCenter.registerActivityClass(StorageActivity.class);
		CallCenter.registerActivityClass(SubcatalogActivity.class);
		CallCenter.registerActivityClass(VisitingActivity.class);
	}
}
