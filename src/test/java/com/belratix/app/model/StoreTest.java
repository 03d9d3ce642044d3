/*
 * Runs against a launched game and checks two store rules. First, counter stock changes are held
 * back and then sent as one net change event together with a cash delta. Second, a customer who
 * finds no clothing lowers the happiness rating by noItemRating, but never below baseRating. Each
 * test gets its own server and login through the @Before and @After methods.
 */
package com.belratix.app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belratix.dolphin.model.GameContext;
import com.belratix.host.Start;
import com.belratix.host.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Counters and customers of the store the game server stand-in hands out at login. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StoreTest {
	private GameServer server;

	@Before
	public void launch() throws Exception {
		server = GameServer.start();
		Start.launch(server);
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void counterSalesAreCachedUntilFlushedAsOneChange() {
		GameContext context = GameContext.instance();
		BoardManager boardManager = BoardManager.instance();
		// A fresh counter is served and then flushed, and the change events are reset, so only the
		// updates below are measured.
		Cell counter = boardManager.serveItem(601, 6);
		boardManager.flushCachedQuantityChanges();
		context.resetChangeEvents();
		int stock = counter.getState();
		long perPiece = counter.getSecondaryItem().getIncomePerUnit();
		String where = ",msc," + counter.x + "," + counter.z + "," + counter.itemId + ",";

		assertTrue(boardManager.updateCounter(counter, stock - 2));
		assertTrue(boardManager.updateCounter(counter, stock - 1));
		// A negative count is rejected and leaves the stock as it was.
		assertFalse(boardManager.updateCounter(counter, -1));
		assertEquals(stock - 1, counter.getState());
		assertEquals(0, context.getNumberOfChangeEvents());
		// With a stock of 6, the counts go 6 to 4 to 5, which is a net sale of one piece. No event
		// is written yet, and the held cash is one piece's income.
		assertEquals(perPiece, boardManager.cachedCashDelta());

		int version = context.userInfo.changeEventVersion;
		boardManager.flushCachedQuantityChanges();
		assertEquals(0, boardManager.cachedCashDelta());
		String sent = context.getChangeEvents();
		// The flush sends a single event under the next version, carrying the net change -1 at the
		// counter's position and item.
		assertTrue(sent, sent.startsWith((version + 1) + ",") && sent.endsWith(where + "-1"));

		assertTrue(boardManager.updateCounter(counter, 0));
		assertEquals(0, counter.secondaryItemId);
		// Setting the count to 0 empties the counter, and the event carries 0 minus the remaining
		// count. For a stock of 6, that is 0 - 5 = -5, which is 1 - 6.
		assertTrue(context.getChangeEvents().endsWith(where + (1 - stock)));
		// Once a counter is empty it cannot be filled again with a count of 3.
		assertFalse(boardManager.updateCounter(counter, 3));
	}

	@Test
	public void customersFindingNoClothesLowerTheRatingButNotBelowTheBase() {
		GameContext context = GameContext.instance();
		// Every counter is emptied, so a customer who is waiting finds nothing.
		for (Cell counter : BoardManager.instance().nonEmptyCounters()) {
			BoardManager.instance().updateCounter(counter, 0);
		}
		Avatar customer = new Avatar();
		customer.setAssociatedBoard(Board.currentBoard());
		int base = context.appConstants.baseRating;

		context.userInfo.happiness = base + 20;
		waitTooLong(customer);
		assertEquals(Avatar.AvatarState.Leaving, customer.state);
		// noItemRating is added to happiness, so a negative value lowers the rating from base +
		// 20.
		assertEquals(base + 20 + context.appConstants.noItemRating, context.userInfo.happiness);

		context.userInfo.happiness = base + 1;
		waitTooLong(customer);
		// From base + 1, the same drop would go below the base, so happiness is held at base.
		assertEquals(base, context.userInfo.happiness);
	}

	private static void waitTooLong(Avatar customer) {
		customer.state = Avatar.AvatarState.WaitingForCounter;
		// Setting the state change one second further back than maxAvatarWaitTime makes act() see
		// the wait as exceeded.
		customer.timeStateChanged = GameContext.instance().nowAsDouble() - GameContext.instance().appConstants.maxAvatarWaitTime - 1;
		customer.act();
	}
}
