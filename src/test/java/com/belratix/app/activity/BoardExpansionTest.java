/*
 * End-to-end test against a local GameServer. Tapping the expansion arrow on an 8-wide store
 * offers 10x10, and buying it grows the scene and the ground to 10. The arrow then offers 12x12,
 * and a fresh login loads a new board that keeps the size.
 */
package com.belratix.app.activity;

import static com.belratix.app.activity.Screens.tapFloor;
import static com.belratix.app.activity.Screens.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Board;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.view.OnBoardExpansionDialogView;
import com.belratix.host.Start;
import com.belratix.host.gl.ShadowGLView;
import com.belratix.host.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowGLView.class)
public class BoardExpansionTest {
	@Test
	public void theArrowsExpansionGrowsTheStoreOnTheScreenAndForTheNextLogin() throws Exception {
		GameServer server = GameServer.start();
		try {
			GameActivity game = Start.launch(server);
			ViewUtil.handleBackPressed(); // the welcome back view
			// Lets the loaded store settle before the grid width is read.
			Start.runGameLoop(500);
			assertEquals(8, DriveEngine.currentScene.getGridWidth());
			tapFloor(game, -0.5f, 8.7f); // the arrow off the store's front corner
			assertEquals("Expand to 10x10!", offer(game));

			UserInfo userInfo = GameContext.instance().userInfo;
			views(game, OnBoardExpansionDialogView.class).get(0).findViewById(R.id.buy_button).performClick();
			// Waits up to 10 seconds for the purchase to replace the userInfo object, which the
			// test takes as the sign that the server answered.
			long deadline = System.currentTimeMillis() + 10000;
			while (GameContext.instance().userInfo == userInfo && System.currentTimeMillis() < deadline) {
				Start.runGameLoop(20);
			}
			ViewUtil.handleBackPressed(); // the server's word on it
			Start.runGameLoop(500);
			assertEquals(10, DriveEngine.currentScene.getGridWidth());
			assertEquals(10, DriveEngine.currentScene.getGridHeight());
			assertEquals(10, Board.currentBoard().getGround().getWidth());
			// the arrow has moved out with the edge and offers the next size
			tapFloor(game, -0.5f, 10.7f);
			assertEquals("Expand to 12x12!", offer(game));
			ViewUtil.handleBackPressed();

			// Kept so the test can show that the login loads a different Board object rather than
			// reusing this one.
			Board board = Board.currentBoard();
			AppBase.instance().login();
			deadline = System.currentTimeMillis() + 10000;
			// The login counts as over once the processing view is gone, or after 10 seconds.
			while (ViewUtil.isProcessingShowing() && System.currentTimeMillis() < deadline) {
				Start.runGameLoop(50);
			}
			assertNotSame(board, Board.currentBoard());
			assertEquals(1200, Board.currentBoard().width);
			assertEquals(1200, Board.currentBoard().height);
			assertEquals(10, DriveEngine.currentScene.getGridWidth());
		} finally {
			// Stopped even when an assertion fails, so the next test can start its own server.
			server.stop();
		}
	}

	/**
	 * Reads the description of the first expansion dialog on screen, the one the last tap opened.
	 */
	private static String offer(GameActivity game) {
		OnBoardExpansionDialogView dialog = views(game, OnBoardExpansionDialogView.class).get(0);
		return ((TextView) dialog.findViewById(R.id.description_label)).getText().toString();
	}
}
