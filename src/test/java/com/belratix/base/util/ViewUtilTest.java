/*
 * Drives ViewUtil's back and confirm handling against a real game launched on a local GameServer.
 * It shows dialog overlays one at a time and checks which overlay each key acts on and what that
 * key does to it. The server is stopped in finally, so it is released even when an assertion
 * fails.
 */
package com.belratix.base.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.belratix.app.activity.GameActivity;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.view.ConnectionErrorDialogView;
import com.belratix.dolphin.view.MessageDialogView;
import com.belratix.host.Start;
import com.belratix.host.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ViewUtilTest {
	@Test
	public void backAndConfirmActOnTheTopmostOverlay() throws Exception {
		GameServer server = GameServer.start();
		try {
			GameActivity game = Start.launch(server);
			// A one-element array lets the lambda, which can capture only effectively final
			// locals, record which view the close delegate received.
			final View[] closed = new View[1];
			MessageDialogView message = MessageDialogView.getViewWithSuccessMessage(game, "Saved");
			message.show(view -> closed[0] = view);

			// while processing shows, back is taken but nothing closes
			ViewUtil.setProcessing(true);
			// With the processing indicator on top, the key is still reported as handled, and the
			// message beneath it stays attached.
			assertTrue(ViewUtil.handleBackPressed());
			assertTrue(ViewUtil.isProcessingShowing());
			assertTrue(message.getParent() != null);
			ViewUtil.setProcessing(false);

			// back closes the dialog beneath and tells its delegate
			assertTrue(ViewUtil.handleBackPressed());
			assertNull(message.getParent());
			assertSame(message, closed[0]);

			// confirm presses a message's button
			MessageDialogView other = MessageDialogView.getViewWithFailureMessage(game, "Failed");
			other.show();
			assertTrue(ViewUtil.handleConfirmPressed());
			assertFalse(ViewUtil.showingOverlay(MessageDialogView.class));

			// confirm on a connection error tries again: it stays until the network is back
			ConnectionErrorDialogView error = ConnectionErrorDialogView.getView(game, "");
			error.show();
			// The static AppBase.isNetworkAlive flag decides whether confirm dismisses the error.
			// It is set back to true before the second press so the dialog can go.
			AppBase.isNetworkAlive = false;
			ViewUtil.handleConfirmPressed();
			assertTrue(ViewUtil.isConnectionErrorShowing());
			AppBase.isNetworkAlive = true;
			ViewUtil.handleConfirmPressed();
			assertFalse(ViewUtil.isConnectionErrorShowing());

			// back on a connection error leaves the game
			error = ConnectionErrorDialogView.getView(game, "");
			error.show();
			// Back on the connection error returns true and finishes the GameActivity instead of
			// closing only the dialog.
			assertTrue(ViewUtil.handleBackPressed());
			assertTrue(game.isFinishing());
			// ViewUtil keeps its overlays in static state, so the error is removed here to keep it
			// from lingering after the activity finishes.
			ViewUtil.hideOverlay(error);
		} finally {
			server.stop();
		}
	}
}
