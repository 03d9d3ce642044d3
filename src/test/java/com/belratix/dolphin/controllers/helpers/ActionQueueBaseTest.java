/*
 * Checks that a start-contract action queued on an order slot waits before it takes effect.
 * Queuing marks the slot as queued. The first pass over the action queue only makes the action
 * current and leaves the slot empty. After a real 900 ms sleep, a second pass finishes it: the
 * slot's secondary item becomes 601, 50 cash is taken and no action is current.
 */
package com.belratix.dolphin.controllers.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.helpers.ActionQueue;
import com.belratix.app.model.Board;
import com.belratix.app.model.Cell;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GameContext;
import com.belratix.host.Start;
import com.belratix.host.gl.ShadowGLView;
import com.belratix.host.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowGLView.class)
public class ActionQueueBaseTest {
	@Test
	public void aQueuedContractStartsOnlyOnceItsWaitIsOver() throws Exception {
		GameServer server = GameServer.start();
		try {
			Start.launch(server);
			// The cell at (-2, 0, 0) is expected to be an empty order slot, which the next assert
			// confirms.
			Cell orderSlot = Board.currentBoard().getCell(Vertex.make(-2, 0, 0));
			assertEquals(0, orderSlot.secondaryItemId);
			long cash = GameContext.instance().userInfo.cash;

			ActionWrapper startContract = new ActionWrapper(GameMode.GameActionStartContract, orderSlot.getPoint(), 601);
			ActionQueue.instance().enqueueWrapper(startContract);
			assertTrue(orderSlot.queued);
			handleActionQueue();
			assertSame(startContract, ActionQueue.instance().getCurrentWrapper());
			assertEquals(0, orderSlot.secondaryItemId);

			// A wall-clock sleep, not a shadow-clock shift, lets the wait run out before the
			// second pass.
			Thread.sleep(900);
			handleActionQueue();
			assertNull(ActionQueue.instance().getCurrentWrapper());
			assertEquals(601, orderSlot.secondaryItemId);
			assertEquals(cash - 50, GameContext.instance().userInfo.cash);
		} finally {
			server.stop();
		}
	}

	/**
	 * Fires only the queue handler, by its selector name, so the test decides exactly when the
	 * queue is processed instead of running the whole game loop.
	 */
	private static void handleActionQueue() {
		GameController.instance().fireGameLoopTimedSelector("GameController.handleActionQueue()");
	}
}
