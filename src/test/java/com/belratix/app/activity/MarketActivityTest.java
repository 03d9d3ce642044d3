/*
 * Buys coins with gems through the market's coin offer, then buys an item from a market category
 * and places it on the floor. The cash is first set to 10, so buying a shelf from the market bar
 * brings up the redeem dialog. That dialog leads to the coins MarketActivity; then the chain goes
 * back through CategoryActivity to the chosen category. Tapping a free tile twice places the item
 * and takes its cost from cash. The test runs this twice, for two categories, with one launch.
 */
package com.belratix.app.activity;

import static com.belratix.app.activity.Screens.named;
import static com.belratix.app.activity.Screens.names;
import static com.belratix.app.activity.Screens.open;
import static com.belratix.app.activity.Screens.tapFloor;
import static com.belratix.app.activity.Screens.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Board;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.activity.CategoryActivity;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.view.MarketItemViewBase;
import com.belratix.dolphin.view.MarketTabItemView;
import com.belratix.dolphin.view.RedeemDialogView;
import com.belratix.host.Start;
import com.belratix.host.gl.ShadowGLView;
import com.belratix.host.server.GameServer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowGLView.class)
public class MarketActivityTest {
	@Test
	public void theCoinOfferLeadsToTheMarketWhereChosenItemsArePlacedOnFreeFloorForTheirCost() throws Exception {
		GameServer server = GameServer.start();
		try {
			GameActivity game = Start.launch(server);
			// Closes the welcome back view so the market bar can be reached.
			ViewUtil.handleBackPressed(); // the welcome back view
			placeFromTheMarket(game, 4, "Floor Lamp", 2, 1, 90);
			placeFromTheMarket(game, 5, "Standing Mirror", 4, 2, 150);
		} finally {
			server.stop();
		}
	}

	/**
	 * Short of coins for a shelf in the market bar, the player takes the server's coin offer to the
	 * market's coins category, buys coins with gems, goes back to the categories and places the item.
	 */
	private static void placeFromTheMarket(GameActivity game, int category, String name, int x, int z, int cost)
			throws Exception {
		UserInfo userInfo = GameContext.instance().userInfo;
		// 10 cash is too little for the shelf, so the press below brings up the coin offer.
		userInfo.cash = 10;
		game.findViewById(R.id.market_button).performClick();
		for (MarketTabItemView cell : views(game, MarketTabItemView.class)) {
			if (((TextView) cell.findViewById(R.id.item_name_label)).getText().toString().equals("Narrow Shelves")) {
				long time = SystemClock.uptimeMillis();
				// The press is sent as a raw touch down and up 50 ms apart inside the item button.
				cell.itemButton.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
				cell.itemButton.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 10, 10, 0));
			}
		}
		views(game, RedeemDialogView.class).get(0).findViewById(R.id.buy_button).performClick();
		MarketActivity coins = open(game, MarketActivity.class);
		// The coins category holds exactly these two items, in this order.
		assertEquals(Arrays.asList("Coin Pouch", "Coin Chest"), names(views(coins, MarketItemViewBase.class)));
		int gems = userInfo.favorAmount;
		named(views(coins, MarketItemViewBase.class), "Coin Pouch").findViewById(R.id.item_button).performClick();
		long deadline = System.currentTimeMillis() + 10000;
		// Runs the loop until the context holds a new UserInfo after the purchase, for at most 10
		// seconds.
		while (GameContext.instance().userInfo == userInfo && System.currentTimeMillis() < deadline) {
			Start.runGameLoop(20);
		}
		// The new object carries the balance after the purchase, so later checks must read it.
		userInfo = GameContext.instance().userInfo;
		// The Coin Pouch costs 5 gems.
		assertEquals(gems - 5, userInfo.favorAmount);
		ViewUtil.handleBackPressed(); // the server's word on the purchase

		coins.findViewById(R.id.back_button).performClick();
		CategoryActivity categories = open(coins, CategoryActivity.class);
		ViewGroup buttons = (ViewGroup) categories.findViewById(R.id.category_tabs);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			View button = buttons.getChildAt(i);
			// The tag is compared with the boxed category number, so it must be an Integer of
			// equal value.
			if (button.getTag().equals(category)) {
				button.performClick();
			}
		}
		MarketActivity market = open(categories, MarketActivity.class);
		named(views(market, MarketItemViewBase.class), name).findViewById(R.id.item_button).performClick();
		// Choosing an item closes the market and returns to the game screen for placement.
		assertTrue(market.isFinishing());

		long cash = userInfo.cash;
		Vertex point = Vertex.make(x, 0, z);
		// The target tile must be free before placing.
		assertNull(Board.currentBoard().getCell(point));
		tapFloor(game, x, z);
		tapFloor(game, x, z);
		// Gives the placement time to land before the board and cash are checked.
		Start.runGameLoop(1500);
		assertEquals(name, Board.currentBoard().getCell(point).getItem().name);
		assertEquals(cash - cost, userInfo.cash);
	}
}
