/*
 * Runs market flows end to end against a locally started game server. One test unlocks a locked
 * item for gems and sees the unlock survive a fresh login. The other checks that the header and
 * the market bar follow the gem and coin balances through an unlock and a cash-store purchase.
 * Before each test, launch starts the server, launches the game and dismisses the welcome-back
 * view with back; stop shuts the server down afterwards. The find helpers search the view tree
 * depth first and skip anything not shown.
 */
package com.belratix.dolphin.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.activity.OrderSlotActivity;
import com.belratix.app.activity.Screens;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Item;
import com.belratix.app.view.OrderSlotView;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.host.Start;
import com.belratix.host.gl.ShadowGLView;
import com.belratix.host.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowGLView.class)
public class MarketDialogsTest {
	/**
	 * Set afresh in launch before every test and stopped in stop.
	 */
	private GameServer server;
	/**
	 * The launched game activity, whose window is where the header checks and the second test's
	 * lookups happen.
	 */
	private GameActivity game;

	@Before
	public void launch() throws Exception {
		server = GameServer.start();
		game = Start.launch(server);
		ViewUtil.handleBackPressed(); // the welcome back view
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void aLockedItemIsUnlockedForGemsAndTheServerKeepsIt() throws Exception {
		UserInfo userInfo = GameContext.instance().userInfo;
		// These values are set before the activity is built, so it opens on category 4,
		// subcategory 0, where the locked Gold Mannequin is expected.
		CallCenter.set("MarketActivity", "currentCategory", 4);
		CallCenter.set("MarketActivity", "currentSubcategory", 0);
		MarketActivity market = Robolectric.buildActivity(MarketActivity.class).setup().get();
		MarketLockedItemView locked = find(market, MarketLockedItemView.class);
		assertEquals("Gold Mannequin", ((TextView) locked.findViewById(R.id.name_label)).getText().toString());
		assertEquals(View.VISIBLE, locked.findViewById(R.id.unlock_view).getVisibility());

		int gems = userInfo.favorAmount;
		locked.findViewById(R.id.item_button).performClick();
		UnlockDialogView dialog = find(market, UnlockDialogView.class);
		assertNotNull(dialog);
		dialog.findViewById(R.id.early_unlock_button).performClick();
		// The early unlock costs 8 gems and takes effect at once: item 1402 is unlocked, its
		// locked view is gone, and the market now picks MarketItemView for it.
		assertEquals(gems - 8, userInfo.favorAmount);
		assertTrue(Item.loadById(1402).isUnlocked());
		assertNull(find(market, MarketLockedItemView.class));
		assertEquals(MarketItemView.class, market.getItemViewClass(Item.loadById(1402)));

		// the change reaches the server with the next save; the next login brings it back
		long deadline = System.currentTimeMillis() + 10000;
		// Waits up to ten seconds for the queued change events to go out, then runs the loop a
		// little longer before logging in again.
		while (GameContext.instance().hasChangeEvents() && System.currentTimeMillis() < deadline) {
			Start.runGameLoop(50);
		}
		Start.runGameLoop(500);
		AppBase.instance().login();
		// The login shows the processing indicator at once; once it clears, the balance and the
		// unlock are checked again on the reloaded state.
		assertTrue(ViewUtil.isProcessingShowing());
		deadline = System.currentTimeMillis() + 10000;
		while (ViewUtil.isProcessingShowing() && System.currentTimeMillis() < deadline) {
			Start.runGameLoop(50);
		}
		assertFalse(ViewUtil.isProcessingShowing());
		assertEquals(gems - 8, GameContext.instance().userInfo.favorAmount);
		assertTrue(Item.loadById(1402).isUnlocked());
	}

	/**
	 * The header and the market bar show the balances at once: gems spent on an unlock in the bar,
	 * coins bought in the cash store, which add their full amount to the customers' sales.
	 */
	@Test
	public void gemsSpentOnAnUnlockAndCoinsBoughtInTheCashStoreShowInTheHeaderAndTheMarketBar() throws Exception {
		UserInfo userInfo = GameContext.instance().userInfo;
		// the T-Shirts on order, finished for gems, go onto the display table; customers buy them
		// and their sales wait in the board's cache
		game.findViewById(R.id.order_button).performClick();
		OrderSlotActivity slots = Screens.open(game, OrderSlotActivity.class);
		// Only slots with an attached cell holding item 601 are used: each is opened, finished
		// through the factory actions view, and then its item button is pressed a second time.
		for (OrderSlotView slot : Screens.views(slots, OrderSlotView.class)) {
			if (slot.orderSlot.attachedCell != null && slot.orderSlot.itemId() == 601) {
				slot.findViewById(R.id.item_button).performClick();
				Screens.views(slots, FactoryActionsView.class).get(0).findViewById(R.id.finish_dish_button).performClick();
				slot.findViewById(R.id.item_button).performClick();
			}
		}
		// Tapping floor tile (2,3) puts the T-shirts there, which the next assert checks through
		// secondary item 601.
		Screens.tapFloor(game, 2, 3);
		assertEquals(601, Board.currentBoard().getCell(Vertex.make(2, 0, 3)).secondaryItemId);
		// Runs the loop for up to a minute in 100 ms steps, until customers' sales show as a
		// non-zero cached cash delta.
		long deadline = System.currentTimeMillis() + 60000;
		while (BoardManager.instance().cachedCashDelta() == 0 && System.currentTimeMillis() < deadline) {
			Start.runGameLoop(100);
		}
		game.findViewById(R.id.market_button).performClick();
		game.findViewById(R.id.button3).performClick(); // Decor
		// The mannequin cell's item button gets a raw down and up touch at (10,10), 50 ms apart,
		// instead of performClick.
		for (MarketTabItemView cell : Screens.views(game, MarketTabItemView.class)) {
			if (text(cell, R.id.item_name_label).equals("Gold Mannequins")) {
				long time = SystemClock.uptimeMillis();
				cell.itemButton.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
				cell.itemButton.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 10, 10, 0));
			}
		}
		int gems = userInfo.favorAmount;
		find(game, UnlockDialogView.class).findViewById(R.id.early_unlock_button).performClick();
		assertEquals(gems - 8, userInfo.favorAmount);
		// Checked right after the click with no game loop run, so the header and bar must update
		// synchronously.
		assertHeaderShows(userInfo);

		View coinsAdd = game.findViewById(R.id.coins_add_button);
		assertTrue(coinsAdd.isShown());
		// below level 3 there is no cash store
		int experience = userInfo.experience;
		// Experience is set to 0 to fall below the store's level, then restored before the next
		// click so the store can open.
		userInfo.setExperience(0);
		coinsAdd.performClick();
		assertFalse(ViewUtil.showingOverlay(CashStoreView.class));
		userInfo.setExperience(experience);

		coinsAdd.performClick();
		CashStoreView store = find(game, CashStoreView.class);
		View pouch = store.findViewById(R.id.item_view1);
		assertEquals("Coin Pouch", text(pouch, R.id.points_label));
		// Only the first offer is checked by name; the third slot must stay invisible.
		assertEquals(View.INVISIBLE, store.findViewById(R.id.item_view3).getVisibility());

		// Sales are still cached, not yet counted in cash, when the pouch is bought; the expected
		// cash below is the old cash plus 2500 only.
		assertTrue(BoardManager.instance().cachedCashDelta() > 0);
		long cash = userInfo.cash;
		gems = userInfo.favorAmount;
		pouch.findViewById(R.id.buy_button).performClick();
		deadline = System.currentTimeMillis() + 10000;
		while (ViewUtil.isProcessingShowing() && System.currentTimeMillis() < deadline) {
			Start.runGameLoop(20);
		}
		assertTrue(ViewUtil.showingOverlay(MessageDialogView.class));
		// Re-read from the context after the purchase rather than reused; the pouch trades 5 gems
		// for 2500 coins.
		userInfo = GameContext.instance().userInfo;
		assertEquals(gems - 5, userInfo.favorAmount);
		assertEquals(cash + 2500, userInfo.cash);
		assertHeaderShows(userInfo);
	}

	/**
	 * Each label is compared with StringUtil.stringWithAmount of the model value, so both sides
	 * share one format; the bar's coin and gem add buttons must carry the same text as the header.
	 */
	private void assertHeaderShows(UserInfo userInfo) {
		View screen = game.getWindow().getDecorView();
		String coins = StringUtil.stringWithAmount(userInfo.cash);
		String gemsText = StringUtil.stringWithAmount(userInfo.favorAmount);
		assertEquals(coins, text(screen, R.id.coins_label));
		assertEquals(gemsText, text(screen, R.id.gems_label));
		assertEquals(StringUtil.stringWithAmount(userInfo.displayExperience), text(screen, R.id.experience_label));
		assertEquals(coins, text(screen, R.id.coins_add_button));
		assertEquals(gemsText, text(screen, R.id.favor_add_button));
	}

	/**
	 * Searches the activity's whole window, decor included, not just its content view.
	 */
	private static <T> T find(Activity activity, Class<T> type) {
		return find(activity.getWindow().getDecorView(), type);
	}

	/**
	 * Depth first, returning the first instance that is shown; a view that is hidden or sits
	 * inside a hidden parent is skipped, and null means none is shown.
	 */
	private static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view) && view.isShown()) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Casts without a check, so an id whose view is not a TextView fails with ClassCastException.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
