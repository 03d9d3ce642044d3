/*
 * Robolectric test of GameActivity against a local GameServer. It first launches with the address
 * of a server that is already stopped, so the login fails. It then starts a real server, uses Try
 * Again to log in, and checks the header, the board and the message center. Finally it points the
 * app back at the dead address, changes a setting and places a shelf, and checks that both changes
 * survive failed saves until the server returns and a new login brings them back.
 */
package com.belratix.app.activity;

import static com.belratix.app.activity.Screens.names;
import static com.belratix.app.activity.Screens.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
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
import com.belratix.dolphin.activity.MainMenuActivity;
import com.belratix.dolphin.activity.MessageCenterActivity;
import com.belratix.dolphin.activity.SettingsActivity;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.view.ConnectionErrorDialogView;
import com.belratix.dolphin.view.MarketTabItemView;
import com.belratix.dolphin.view.PartRequestRowView;
import com.belratix.dolphin.view.ReceivedGiftRowView;
import com.belratix.host.Start;
import com.belratix.host.billing.BillingService;
import com.belratix.host.gl.ShadowGLView;
import com.belratix.host.server.GameServer;
import com.misavik.fashionstory.App;

import java.util.function.BooleanSupplier;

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
	public void launchLogsInShowsTheHeaderAndTryAgainRepeatsWhatFailedWithoutTheServer() throws Exception {
		// no server yet: the login fails and offers to try again
		GameServer gone = GameServer.start();
		// Starting and then stopping a server leaves an address with nothing listening, used as
		// the offline server throughout the test.
		AppConfig.API_URL = gone.apiUrl();
		gone.stop();
		BillingService.register();
		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
		View tryAgain = tryAgain(game);
		// The first login has failed, so the app is not marked as loaded.
		assertFalse(AppBase.hasLoaded);

		GameServer server = GameServer.start();
		try {
			AppConfig.API_URL = server.apiUrl();
			// Try Again retries the login against the address set just above.
			tryAgain.performClick();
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
			MessageCenterActivity center = Start.messageCenter(game);
			View messages = center.findViewById(R.id.main_view);
			Start.runGameLoop(200);
			// Names of the gift, part request and neighbor request rows, joined in that order.
			assertEquals("[Lena] [Tom] [Sara]", names(views(messages, ReceivedGiftRowView.class)) + " "
					+ names(views(messages, PartRequestRowView.class)) + " " + names(views(messages, NeighborRequestRowView.class)));
			center.findViewById(R.id.close_button).performClick();

			// the server goes away again: the sound effects switched off and a shelf placed are
			// kept through the failed save and a Try Again without the server
			ViewUtil.handleBackPressed(); // the welcome back view
			// From here on, saves go to the dead address until it is switched back.
			AppConfig.API_URL = gone.apiUrl();
			game.findViewById(R.id.main_menu_button).performClick();
			MainMenuActivity menu = Screens.open(game, MainMenuActivity.class);
			for (Button button : Screens.views(menu, Button.class)) {
				if (button.getText().toString().equals("Settings")) {
					button.performClick();
				}
			}
			SettingsActivity settings = Screens.open(menu, SettingsActivity.class);
			settings.findViewById(R.id.effects_switch).performClick();
			Screens.views(settings, ImageButton.class).get(1).performClick(); // close
			game.findViewById(R.id.market_button).performClick();
			for (MarketTabItemView cell : Screens.views(game, MarketTabItemView.class)) {
				if (((TextView) cell.findViewById(R.id.item_name_label)).getText().toString().equals("Narrow Shelves")) {
					long time = SystemClock.uptimeMillis();
					// A down and an up on the item button, 50 ms apart at the same point, pick the
					// shelf as a tap would.
					cell.itemButton.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
					cell.itemButton.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 10, 10, 0));
				}
			}
			// Two taps on floor cell (2, 1), the cell the final check reads back as (2, 0, 1).
			Screens.tapFloor(game, 2, 1);
			Screens.tapFloor(game, 2, 1);
			// The first Try Again dismisses the dialog at once, then fails again without the
			// server, so the dialog is waited for a second time.
			tryAgain(game).performClick();
			assertFalse(ViewUtil.isConnectionErrorShowing());
			tryAgain = tryAgain(game);
			await(() -> GameContext.instance().hasChangeEvents()); // given back, no call under way

			// with the server back, Try Again sends both, and the next login has them
			AppConfig.API_URL = server.apiUrl();
			// Both pending changes are sent, and the wait ends when no change events remain.
			tryAgain.performClick();
			await(() -> !GameContext.instance().hasChangeEvents());
			// The userInfo object from before the login, so the wait below can tell when the login
			// has replaced it.
			UserInfo saved = GameContext.instance().userInfo;
			AppBase.instance().login();
			await(() -> GameContext.instance().userInfo != saved);
			assertFalse(GameContext.instance().userInfo.isEffectsSoundEnabled);
			// The reloaded changeEventVersion equals the one held after sending, so the server's
			// copy and the client's agree.
			assertEquals(saved.changeEventVersion, GameContext.instance().userInfo.changeEventVersion);
			assertEquals("Narrow Shelf", Board.currentBoard().getCell(Vertex.make(2, 0, 1)).getItem().name);
			assertFalse(ViewUtil.isConnectionErrorShowing());
		} finally {
			server.stop();
		}
	}

	/** Lets the game run until the connection error dialog shows; its Try Again button. */
	private static View tryAgain(GameActivity game) throws InterruptedException {
		await(() -> ViewUtil.isConnectionErrorShowing());
		// Uses the first ConnectionErrorDialogView on screen, whose ok_button is the Try Again.
		return Screens.views(game, ConnectionErrorDialogView.class).get(0).findViewById(R.id.ok_button);
	}

	/**
	 * Runs the game loop in 20 ms steps for up to 20 seconds until done is true, then fails the
	 * test if it still is not.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
			Start.runGameLoop(20);
		}
		assertTrue(done.getAsBoolean());
	}

	private static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
