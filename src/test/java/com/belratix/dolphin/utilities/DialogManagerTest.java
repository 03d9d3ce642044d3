/*
 * Checks that the result the server returns for a market purchase decides which overlay dialog
 * appears: a crate result, a plain message, or the coin offer. Every purchase goes to a locally
 * started game server. assertShows both waits for the dialog and closes it with back, so each
 * purchase starts with no overlay showing.
 */
package com.belratix.dolphin.utilities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belratix.app.activity.MarketActivity;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.view.CrateResultView;
import com.belratix.dolphin.view.MessageDialogView;
import com.belratix.dolphin.view.RedeemDialogView;
import com.belratix.host.Start;
import com.belratix.host.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class DialogManagerTest {
	@Test
	public void theServerResultPicksTheDialog() throws Exception {
		GameServer server = GameServer.start();
		try {
			Start.launch(server);

			// a crate's result names its own dialog
			MarketActivity.buyCrate(901);
			assertShows(CrateResultView.class);

			// a plain result is a message
			MarketActivity.buyItem(1401);
			assertShows(MessageDialogView.class);

			// without a dialog of its own, the result's resource key picks the coin offer
			MarketActivity.buyItem(1401, 100000);
			assertShows(RedeemDialogView.class);
		} finally {
			server.stop();
		}
	}

	private static void assertShows(Class<?> dialogClass) throws InterruptedException {
		// Runs the game loop in 20 ms steps until the overlay shows or ten seconds of wall time
		// pass; a timeout then fails on the assert that follows.
		long deadline = System.currentTimeMillis() + 10000;
		while (!ViewUtil.showingOverlay(dialogClass) && System.currentTimeMillis() < deadline) {
			Start.runGameLoop(20);
		}
		assertTrue(ViewUtil.showingOverlay(dialogClass));
		// Back must close the dialog, or the next check could pass on an overlay left over from
		// this one.
		ViewUtil.handleBackPressed();
		assertFalse(ViewUtil.showingOverlay(dialogClass));
	}
}
