package com.belratix.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.view.CashStoreView;
import com.belratix.dolphin.view.MessageDialogView;
import com.belratix.host.Start;
import com.belratix.host.gl.ShadowGLView;
import com.belratix.host.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The game screen's header and the market bar show the player's balances as soon as they change. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowGLView.class)
public class GameHeaderTest {
	private GameServer server;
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
	public void coinsBoughtWithGemsInTheCashStoreShowInTheHeaderAndTheMarketBar() throws Exception {
		UserInfo userInfo = GameContext.instance().userInfo;
		game.findViewById(R.id.market_button).performClick();
		View coinsAdd = game.findViewById(R.id.coins_add_button);
		assertTrue(coinsAdd.isShown());
		// below level 3 there is no cash store
		int experience = userInfo.experience;
		userInfo.setExperience(0);
		coinsAdd.performClick();
		assertFalse(ViewUtil.showingOverlay(CashStoreView.class));
		userInfo.setExperience(experience);

		coinsAdd.performClick();
		CashStoreView store = Screens.views(game, CashStoreView.class).get(0);
		View pouch = store.findViewById(R.id.item_view1);
		assertEquals("Coin Pouch", text(pouch, R.id.points_label));
		assertEquals(View.INVISIBLE, store.findViewById(R.id.item_view3).getVisibility());

		long cash = userInfo.cash;
		int gems = userInfo.favorAmount;
		pouch.findViewById(R.id.buy_button).performClick();
		long deadline = System.currentTimeMillis() + 10000;
		while (ViewUtil.isProcessingShowing() && System.currentTimeMillis() < deadline) {
			Start.runGameLoop(20);
		}
		assertTrue(ViewUtil.showingOverlay(MessageDialogView.class));
		userInfo = GameContext.instance().userInfo;
		assertEquals(gems - 5, userInfo.favorAmount);
		assertTrue(userInfo.cash > cash);
		View screen = game.getWindow().getDecorView();
		String coins = StringUtil.stringWithAmount(userInfo.cash);
		String gemsText = StringUtil.stringWithAmount(userInfo.favorAmount);
		assertEquals(coins, text(screen, R.id.coins_label));
		assertEquals(gemsText, text(screen, R.id.gems_label));
		assertEquals(StringUtil.stringWithAmount(userInfo.displayExperience), text(screen, R.id.experience_label));
		assertEquals(coins, text(screen, R.id.coins_add_button));
		assertEquals(gemsText, text(screen, R.id.favor_add_button));
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
