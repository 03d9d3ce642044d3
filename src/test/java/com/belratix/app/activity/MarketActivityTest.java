package com.belratix.app.activity;

import static com.belratix.app.activity.Screens.named;
import static com.belratix.app.activity.Screens.tapFloor;
import static com.belratix.app.activity.Screens.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belratix.app.R;
import com.belratix.app.model.Board;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.controllers.helpers.GameMode;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.view.MarketItemViewBase;
import com.belratix.host.Start;
import com.belratix.host.gl.ShadowGLView;
import com.belratix.host.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.Robolectric;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowGLView.class)
public class MarketActivityTest {
	@Test
	public void anItemChosenInTheMarketIsPlacedOnFreeFloorForItsCost() throws Exception {
		GameServer server = GameServer.start();
		try {
			GameActivity game = Start.launch(server);
			// the decor category, as the category screen opens it
			CallCenter.set("MarketActivity", "currentCategory", 4);
			CallCenter.set("MarketActivity", "currentSubcategory", 0);
			MarketActivity market = Robolectric.buildActivity(MarketActivity.class).setup().get();
			named(views(market, MarketItemViewBase.class), "Floor Lamp").findViewById(R.id.item_button).performClick();
			assertTrue(market.isFinishing());
			assertEquals(GameMode.GameModePutInWorld, game.mode);
			assertEquals(1404, game.getCurrentItemId());

			UserInfo userInfo = GameContext.instance().userInfo;
			long cash = userInfo.cash;
			Vertex point = Vertex.make(2, 0, 1);
			assertNull(Board.currentBoard().getCell(point));
			tapFloor(game, 2, 1);
			tapFloor(game, 2, 1);
			Start.runGameLoop(1500);
			assertEquals(1404, Board.currentBoard().getCell(point).itemId);
			assertEquals(cash - 90, userInfo.cash);
		} finally {
			server.stop();
		}
	}
}
