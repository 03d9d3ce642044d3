/*
 * Plays the new-player tutorial from the first order to the first paying customer. The
 * world.player property is set before the server starts and is cleared in the finally block, so
 * other tests get the default player. The test checks tutorialState at each step: 0 at the start,
 * 4 after the order, 5 after the delivery, 10000 at the end. It also checks that only the control
 * a step names is enabled and that the tutorial arrow sits over the right slot. The final phase
 * runs the game loop in 200 ms steps for up to 120 s until a customer ends the tutorial.
 */
package com.belratix.app.activity;

import static com.belratix.app.activity.Screens.named;
import static com.belratix.app.activity.Screens.open;
import static com.belratix.app.activity.Screens.tapFloor;
import static com.belratix.app.activity.Screens.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.belratix.app.R;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Board;
import com.belratix.app.view.CatalogItemView;
import com.belratix.app.view.OrderSlotView;
import com.belratix.app.view.SubcatalogItemView;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.host.Start;
import com.belratix.host.gl.ShadowGLView;
import com.belratix.host.server.GameServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowGLView.class)
public class TutorialRunTest {
	@Test
	public void aNewPlayerIsLedFromTheFirstOrderToTheFirstCustomer() throws Exception {
		System.setProperty("world.player", "newPlayer"); // as the README's new-player start
		GameServer server = GameServer.start();
		try {
			GameActivity game = Start.launch(server);
			UserInfo userInfo = GameContext.instance().userInfo;
			assertEquals(0, userInfo.tutorialState);
			assertEquals(View.VISIBLE, game.findViewById(R.id.tutorial_view).getVisibility());
			// The market stays locked during the tutorial and is unlocked only after the tutorial
			// has ended.
			assertFalse(game.marketButton.isEnabled());

			// orders, an empty slot, the Basics catalog, T-shirts: only what each step names is open
			game.findViewById(R.id.order_button).performClick();
			OrderSlotActivity slots = open(game, OrderSlotActivity.class);
			List<OrderSlotView> slotViews = views(slots, OrderSlotView.class);
			// The first slot is disabled while the empty second slot is the step's target, so the
			// player cannot leave the path.
			assertFalse(slotViews.get(0).findViewById(R.id.item_button).isEnabled());
			assertArrowOver(slots, slotViews.get(1));
			slotViews.get(1).findViewById(R.id.item_button).performClick();
			CatalogActivity catalogs = open(slots, CatalogActivity.class);
			assertFalse(named(views(catalogs, CatalogItemView.class), "Season").findViewById(R.id.item_button).isEnabled());
			named(views(catalogs, CatalogItemView.class), "Basics").findViewById(R.id.item_button).performClick();
			SubcatalogActivity catalog = open(catalogs, SubcatalogActivity.class);
			assertFalse(named(views(catalog, SubcatalogItemView.class), "Jeans").findViewById(R.id.order_button).isEnabled());
			named(views(catalog, SubcatalogItemView.class), "T-Shirts").findViewById(R.id.order_button).performClick();
			// Ordering T-shirts moves the tutorial straight to state 4 without any server wait.
			assertEquals(4, userInfo.tutorialState);

			// the delivery that has arrived goes onto the display table
			OrderSlotActivity again = open(catalogs, OrderSlotActivity.class);
			// The tutorial text must end above the back button, so it never covers the button.
			assertTrue(again.findViewById(R.id.tutorial_view).getBottom() <= again.findViewById(R.id.back_button).getTop());
			assertArrowOver(again, views(again, OrderSlotView.class).get(0));
			views(again, OrderSlotView.class).get(0).findViewById(R.id.item_button).performClick();
			// A single tap places the delivery here. This differs from storage placement, where
			// the second tap confirms the spot.
			tapFloor(game, 2, 3);
			assertEquals(601, Board.currentBoard().getCell(Vertex.make(2, 0, 3)).secondaryItemId);
			assertEquals(5, userInfo.tutorialState);

			// the first customer who leaves ends the tutorial, having paid for the T-shirts
			long cash = userInfo.cash;
			long deadline = System.currentTimeMillis() + 120000;
			// The loop stops as soon as the tutorial ends or after 120 s of wall-clock time. A
			// timeout is reported by the assertion that follows the loop.
			while (TutorialParser.instance().isUserInTutorial() && System.currentTimeMillis() < deadline) {
				Start.runGameLoop(200);
			}
			assertFalse(TutorialParser.instance().isUserInTutorial());
			assertEquals(10000, userInfo.tutorialState);
			// Any rise in cash is accepted, because the amount the first customer pays is not
			// fixed by this test.
			assertTrue(userInfo.cash > cash);
			assertTrue(game.marketButton.isEnabled());
			assertEquals(View.INVISIBLE, game.findViewById(R.id.tutorial_view).getVisibility());
		} finally {
			server.stop();
			System.clearProperty("world.player");
		}
	}

	/** The Orders screen's tutorial arrow shows above the slot, within its width, below the tutorial text. */
	private static void assertArrowOver(OrderSlotActivity slots, View slot) {
		// The arrow is compared with the slot in window coordinates, so the two views can have
		// different parents.
		View arrow = slots.findViewById(R.id.tutorial_arrow);
		int[] at = new int[2];
		int[] slotAt = new int[2];
		arrow.getLocationInWindow(at);
		slot.getLocationInWindow(slotAt);
		assertEquals(View.VISIBLE, arrow.getVisibility());
		// The arrow must fit within the slot's width. For a slot at x 100 that is 200 wide, an
		// arrow at x 150 that is 40 wide passes, because its span from 150 to 190 lies inside 100
		// to 300.
		assertTrue(at[0] >= slotAt[0] && at[0] + arrow.getWidth() <= slotAt[0] + slot.getWidth());
		// Vertically, the arrow's top must not be above the bottom of the tutorial text, and its
		// bottom must not be below the middle of the slot.
		assertTrue(at[1] >= slots.findViewById(R.id.tutorial_view).getBottom() && at[1] + arrow.getHeight() <= slotAt[1] + slot.getHeight() / 2);
	}
}
