/*
 * Runs one production purchase from start to finish against a locally started GameServer. It
 * selects an empty order slot cell, opens the market from it and follows the started intent to the
 * production screen. It then taps one product and runs the game loop until the queued contract has
 * been applied to the cell and the price has been charged. The server is stopped in the finally
 * block, so a failed assertion does not leave it running for the next test.
 */
package com.belratix.app.activity;

import static com.belratix.app.activity.Screens.named;
import static com.belratix.app.activity.Screens.names;
import static com.belratix.app.activity.Screens.open;
import static com.belratix.app.activity.Screens.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belratix.app.R;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.Board;
import com.belratix.app.model.Cell;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.view.MarketItemViewBase;
import com.belratix.host.Start;
import com.belratix.host.gl.ShadowGLView;
import com.belratix.host.server.GameServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowGLView.class)
public class ProductionActivityTest {
	@Test
	public void productionForAnOrderSlotQueuesTheContractAndTheGameLoopStartsIt() throws Exception {
		GameServer server = GameServer.start();
		try {
			GameActivity game = Start.launch(server);
			// the second order slot (at grid x -2) is empty
			Cell slotCell = Board.currentBoard().getExactCell(Vertex.make(-2, 0, 0));
			// Checking the slot before the click shows that the 603 asserted at the end comes from
			// this purchase and not from the login state.
			assertEquals(0, slotCell.secondaryItemId);
			GameController.instance().setSelectedCell(slotCell);
			game.showMarketFromPlowed();
			ProductionActivity production = open(game, ProductionActivity.class);
			List<MarketItemViewBase> items = views(production, MarketItemViewBase.class);
			// The names are compared as one string, so a missing product, an extra product or a
			// change in order all fail here.
			assertEquals("[T-Shirts, Jeans, Summer Dresses, Leather Jackets]", names(items).toString());

			UserInfo userInfo = GameContext.instance().userInfo;
			// Cash is read just before the click, so the final check measures only what this
			// purchase cost: 150.
			long cash = userInfo.cash;
			named(items, "Summer Dresses").findViewById(R.id.item_button).performClick();
			// The click finishes the production screen at once, but the slot and the cash are
			// checked only after 1500 ms of game loop, when the contract is expected to have
			// started.
			assertTrue(production.isFinishing());
			Start.runGameLoop(1500);
			assertEquals(603, slotCell.secondaryItemId);
			assertEquals(cash - 150, userInfo.cash);
		} finally {
			server.stop();
		}
	}
}
