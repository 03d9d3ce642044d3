package com.belratix.app.activity;

import static com.belratix.app.activity.Screens.names;
import static com.belratix.app.activity.Screens.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.belratix.app.AppConfig;
import com.belratix.app.R;
import com.belratix.app.model.Board;
import com.belratix.app.view.NeighborRequestRowView;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.GameActivityBase.GameDisplayState;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.view.PartRequestRowView;
import com.belratix.dolphin.view.ReceivedGiftRowView;
import com.belratix.host.Start;
import com.belratix.host.billing.BillingService;
import com.belratix.host.gl.ShadowGLView;
import com.belratix.host.server.GameServer;
import com.misavik.fashionstory.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowGLView.class)
public class GameActivityTest {
	@Test
	public void launchLogsInLoadsTheStoreAndShowsItsHeader() throws Exception {
		// no server yet: the login fails and offers to try again
		GameServer gone = GameServer.start();
		AppConfig.API_URL = gone.apiUrl();
		gone.stop();
		BillingService.register();
		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
		long deadline = System.currentTimeMillis() + 20000;
		while (!ViewUtil.isConnectionErrorShowing() && System.currentTimeMillis() < deadline) {
			Start.runGameLoop(20);
		}
		assertTrue(ViewUtil.isConnectionErrorShowing());
		assertFalse(AppBase.hasLoaded);

		GameServer server = GameServer.start();
		try {
			AppConfig.API_URL = server.apiUrl();
			ViewUtil.handleConfirmPressed(); // "try again"
			Start.awaitLoaded();
			Start.runGameLoop(1000);

			assertTrue(RuntimeEnvironment.getApplication() instanceof App);
			assertSame(game, CallCenter.getGameActivity());
			assertSame(game, AppBase.instance().currentActivity());
			assertEquals(GameDisplayState.Home, game.displayState());

			UserInfo userInfo = GameContext.instance().userInfo;
			View screen = game.getWindow().getDecorView();
			assertEquals(StringUtil.stringWithAmount(userInfo.cash), text(screen, R.id.coins_label));
			assertEquals(StringUtil.stringWithAmount(userInfo.favorAmount), text(screen, R.id.gems_label));
			assertEquals(String.valueOf(userInfo.getLevel()), text(screen, R.id.level_label));
			assertTrue(userInfo.cash > 0 && userInfo.getLevel() > 0);

			Board board = Board.currentBoard();
			assertSame(GameContext.instance().board, board);
			assertTrue(board.getCells().size() > 0);
			assertEquals(View.VISIBLE, screen.findViewById(R.id.tool_menu_view).getVisibility());

			// the message center opens at login with the player's new messages
			View messages = Start.messageCenter(game).findViewById(R.id.main_view);
			Start.runGameLoop(200);
			assertEquals("[Lena] [Tom] [Sara]", names(views(messages, ReceivedGiftRowView.class)) + " "
					+ names(views(messages, PartRequestRowView.class)) + " " + names(views(messages, NeighborRequestRowView.class)));
		} finally {
			server.stop();
		}
	}

	private static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
