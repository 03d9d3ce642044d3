/*
 * Checks that timed selectors fire on the game loop after their delay and stop once removed. Each
 * tick advances Robolectric's clock and calls updateGameState with the same step, so the clock and
 * the game always move by equal milliseconds. Three counters record firings of a repeating
 * selector, a one-shot selector, and two selectors added side by side under one name.
 */
package com.belratix.dolphin.controllers.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belratix.app.controllers.GameController;
import com.belratix.host.Start;
import com.belratix.host.gl.ShadowGLView;
import com.belratix.host.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowGLView.class)
public class GameLoopTimerSelectorTest {
	@Test
	public void selectorsFireOnTheGameLoopAfterTheirDelayUntilRemoved() throws Exception {
		GameServer server = GameServer.start();
		try {
			Start.launch(server);
			GameController controller = GameController.instance();
			final int[] fired = new int[3];
			controller.addGameLoopTimerSelector(GameLoopTimerSelector.timerSelector("test.repeat", () -> fired[0]++, 0.5, 1.0, true));
			controller.addGameLoopTimerSelector(GameLoopTimerSelector.timerSelector("test.once", () -> fired[1]++, 0.3, 0, true));
			// two selectors under one name, kept side by side
			controller.addGameLoopTimerSelector(new GameLoopTimerSelector("test.group", () -> fired[2]++, 0.2, 0.2, true), true);
			controller.addGameLoopTimerSelector(new GameLoopTimerSelector("test.group", () -> fired[2]++, 0.2, 0.2, true), true);

			// At 100 ms in total none of the selectors is due.
			tick(controller, 100);
			assertArrayEquals(new int[] {0, 0, 0}, fired);
			// At 300 ms the one-shot (0.3) has fired once and each group selector (0.2) once,
			// giving 2; the repeater (0.5) is not due yet, and the one-shot is gone afterwards.
			tick(controller, 200);
			assertArrayEquals(new int[] {0, 1, 2}, fired);
			assertFalse(controller.isInGameLoopTimedSelector("test.once"));
			// At 500 ms the repeater fires for the first time and each group selector fires again,
			// taking the shared counter to 4.
			tick(controller, 200);
			assertArrayEquals(new int[] {1, 1, 4}, fired);

			// Removal by name does not take effect at once: the group still reports as present
			// until the next update. After 1500 ms the repeater has fired a second time, while the
			// removed group has added nothing.
			controller.removeGameLoopTimerSelector("test.group");
			assertTrue(controller.isInGameLoopTimedSelector("test.group"));
			tick(controller, 1000);
			assertArrayEquals(new int[] {2, 1, 4}, fired);
			assertFalse(controller.isInGameLoopTimedSelector("test.group"));
			assertTrue(controller.isInGameLoopTimedSelector("test.repeat"));
		} finally {
			server.stop();
		}
	}

	/**
	 * Moving the shadow clock and the game state by the same millis keeps the time the selectors
	 * see equal to the delta passed in.
	 */
	private static void tick(GameController controller, long millis) {
		ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
		controller.updateGameState(millis);
	}
}
