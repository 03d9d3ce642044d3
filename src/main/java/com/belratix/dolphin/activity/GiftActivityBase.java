/*
 * Keeps the game's gift items for the market screen it extends. When one is picked, it passes the
 * item, any pre-selected neighbour, and the page and animations for closing on to
 * GiftRecipientActivity through CallCenter, then flips to that screen. recipientAccountId holds
 * for one pick only. Going back or closing first asks ProfileActivity to open at its news feed
 * when that is the page returned to.
 */
package com.belratix.dolphin.activity;

import android.content.Intent;
import android.view.View;

import com.belratix.app.R;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.GiftItem;

import java.util.HashMap;
import java.util.Map;

/**
 * The free gifts a player can send: picking one does not buy it but hands it to
 * GiftRecipientActivity, where the neighbours to send it to are chosen.
 */
public class GiftActivityBase extends MarketActivityBase {
	protected Map<String, GiftItem> giftItems;
	/** Neighbour to pre-select as the recipient (0: none), e.g. when thanking a gift's sender. */
	public int recipientAccountId;

	@Override
	public int getLayout() {
		return R.layout.gift_activity;
	}

	@Override
	public void onCreate() {
		HashMap<String, GiftItem> gifts = GameContext.instance().giftItems;
		// A game context without gift items gives an empty map, so giftItems is never null; it is
		// set before super.onCreate runs.
		giftItems = gifts != null ? gifts : new HashMap<String, GiftItem>();
		super.onCreate();
	}

	@Override
	public void itemSelected(int itemId, boolean afterItemCustomizeDialog) {
		CallCenter.set("GiftRecipientActivity", "itemId", itemId);
		CallCenter.set("GiftRecipientActivity", "accountId", recipientAccountId);
		CallCenter.set("GiftRecipientActivity", "onClosePageName", onClosePageName);
		CallCenter.set("GiftRecipientActivity", "onCloseEnterAnimation", onCloseEnterAnimation);
		CallCenter.set("GiftRecipientActivity", "onCloseExitAnimation", onCloseExitAnimation);
		// Cleared once handed over, so a later pick does not pre-select the same neighbour again.
		recipientAccountId = 0;

		Intent intent = CallCenter.getActivityIntent(this, "GiftRecipientActivity");
		transitToActivity(intent, R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
	}

	/** Back leads to the screen where the thanked gift was used (not the market's categories). */
	@Override
	public void goBack(View sender) {
		// Called before super, so the section is already set when the screen is left.
		showNewsFeedOn(onBackPageName);
		super.goBack(sender);
	}

	@Override
	public void forceClose() {
		showNewsFeedOn(onClosePageName);
		super.forceClose();
	}

	/** As the recipients' close does, the profile opens at its news feed. */
	private static void showNewsFeedOn(String pageName) {
		if ("ProfileActivity".equals(pageName)) {
			CallCenter.set("ProfileActivity", "currentSection", ProfileActivity.NEWSFEED);
		}
	}
}
