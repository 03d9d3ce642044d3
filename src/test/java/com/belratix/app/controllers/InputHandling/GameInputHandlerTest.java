/*
 * Checks how the game input handler treats taps on the board. At home, a tap on bare floor
 * attaches no cursor and queues no action. In put-in-world mode with an item chosen, the first tap
 * attaches a phantom cell to the cursor and to ConfirmModel as a suggestion. A second tap on the
 * same screen point turns that suggestion into a queued PutInWorld action and detaches the cursor.
 * Each tap is a touch down and up followed by one run of the input step.
 */
package com.belratix.app.controllers.InputHandling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.helpers.ActionQueue;
import com.belratix.app.model.Board;
import com.belratix.app.model.Cell;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.controllers.helpers.ActionWrapper;
import com.belratix.dolphin.controllers.helpers.GameMode;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.host.Start;
import com.belratix.host.gl.ShadowGLView;
import com.belratix.host.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowGLView.class)
public class GameInputHandlerTest {
	@Test
	public void aTapSuggestsThePlacementAndATapOnTheSuggestedCellQueuesIt() throws Exception {
		GameServer server = GameServer.start();
		try {
			GameActivity game = Start.launch(server);
			// at home a plain tap on the bare floor suggests and queues nothing
			tap(game, DriveEngine.currentScene.screenCoordinatesForVertex(Vertex.make(5.5f, 0, 5.5f)));
			assertNull(Cursor.instance().getAttachedCell());
			assertNull(ActionQueue.instance().getCurrentWrapper());

			// The item and the mode are set before any tap, so the first tap is read as a
			// put-in-world suggestion.
			game.setCurrentItemId(1401);
			game.setMode(GameMode.GameModePutInWorld);
			Vertex point = Vertex.make(2, 0, 1);
			// The target tile is checked to be empty, so the cells asserted below come from the
			// taps.
			assertNull(Board.currentBoard().getCell(point));
			// the middle of the floor tile at that point
			CGPoint screenPoint = DriveEngine.currentScene.screenCoordinatesForVertex(Vertex.make(2.5f, 0, 1.5f));

			tap(game, screenPoint);
			Cell ghost = Cursor.instance().getAttachedCell();
			assertTrue(ghost.phantom);
			// The tap aimed at (2.5, 0, 1.5), but the phantom cell sits at the tile's corner point
			// (2, 0, 1).
			assertEquals(point, ghost.getPoint());
			assertSame(ghost, ConfirmModel.instance().getAttachedCell());
			assertEquals(GameMode.GameModePutInWorld, ConfirmModel.instance().suggestedMode);
			// A suggestion alone queues nothing; the action waits for the confirming tap.
			assertNull(ActionQueue.instance().getCurrentWrapper());

			// The same screen point is used, so the tap lands on the suggested cell and confirms
			// it.
			tap(game, screenPoint);
			ActionWrapper queued = ActionQueue.instance().getCurrentWrapper();
			// The suggested mode GameModePutInWorld becomes the action GameActionPutInWorld, with
			// the same item and target point.
			assertEquals(GameMode.GameActionPutInWorld, queued.action);
			assertEquals(1401, queued.itemId);
			assertEquals(point, queued.targetPoint);
			// The cursor is released once the action is queued.
			assertNull(Cursor.instance().getAttachedCell());
		} finally {
			server.stop();
		}
	}

	/** A finger down and up on the board view, then the game loop's input step. */
	private static void tap(GameActivity game, CGPoint point) {
		// This tap takes a screen point directly instead of a tile, so one projected point can be
		// reused for both taps.
		long time = SystemClock.uptimeMillis();
		game.getGLView().onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
		game.getGLView().onTouchEvent(MotionEvent.obtain(time, time + 80, MotionEvent.ACTION_UP, point.x, point.y, 0));
		// The touch events are only queued; this selector processes them, so their effects can be
		// checked as soon as it returns.
		GameController.instance().fireGameLoopTimedSelector("GameInputHandler.processInputQueue()");
	}
}
