/*
 * Taps one MarketItemView's buy button in a game launched against a local GameServer, in three
 * states set in the shared GameContext userInfo: enough gems for item 991 (given zero width), too
 * few gems for that item, and too few coins for item 1401. Each state expects its own dialog, and
 * the cases run in order on the one cell.
 */
package com.belratix.dolphin.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.model.Item;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.model.GameContext;
import com.belratix.host.Start;
import com.belratix.host.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class MarketItemViewTest {
	@Test
	public void tapBuysWhatThePlayerCanAffordAndOtherwiseShowsTheShortfall() throws Exception {
		GameServer server = GameServer.start();
		try {
			GameActivity game = Start.launch(server);
			ViewUtil.handleBackPressed(); // the welcome back view
			Item pouch = Item.loadById(991);
			// a pouch of coins takes no room on the board: a tap buys it at once
			pouch.width = 0;
			MarketItemView cell = new MarketItemView(game);
			cell.setup(pouch);

			// 5 gems for a pouch of coins: the server takes the gems and says so
			int favors = GameContext.instance().userInfo.favorAmount;
			cell.findViewById(R.id.item_button).performClick();
			long deadline = System.currentTimeMillis() + 10000;
			// The charge arrives only as the server's answer, which the game loop applies. The
			// loop therefore runs in 20 ms steps until favorAmount changes or 10 s pass, and a
			// timeout simply falls through to the assertEquals below.
			while (GameContext.instance().userInfo.favorAmount == favors && System.currentTimeMillis() < deadline) {
				Start.runGameLoop(20);
			}
			assertEquals(favors - 5, GameContext.instance().userInfo.favorAmount);
			assertTrue(ViewUtil.showingOverlay(MessageDialogView.class));
			ViewUtil.handleBackPressed();
			assertFalse(ViewUtil.showingOverlay());

			// too few gems: the shortfall dialog, and nothing is asked of the server (whose answer
			// would set the gems)
			GameContext.instance().userInfo.favorAmount = 4;
			cell.findViewById(R.id.item_button).performClick();
			// There is no change to wait for here, so a fixed 300 ms of loop gives a reply time to
			// reset the 4, if a request had gone out.
			Start.runGameLoop(300);
			assertTrue(ViewUtil.showingOverlay(MessageDialogView.class));
			assertEquals(4, GameContext.instance().userInfo.favorAmount);

			// too few coins for a palm: the offer of coins for gems
			cell.setup(Item.loadById(1401));
			GameContext.instance().userInfo.cash = 10;
			cell.findViewById(R.id.item_button).performClick();
			assertTrue(ViewUtil.showingOverlay(RedeemDialogView.class));
		} finally {
			server.stop();
		}
	}
}
