/*
 * Works with the order slots from the game screen's Orders button against a local server. Slots
 * are filled through CatalogActivity and SubcatalogActivity, and each step is reached with
 * Screens.open from the activity that launched it. The checks cover the slot's cell item, cash,
 * gems and the unlocked state. Four flows are tested: filling an empty slot, being refused an
 * order that matches the one just cancelled, unlocking a locked catalog with gems, and finishing
 * an order in progress with gems.
 */
package com.belratix.app.activity;

import static com.belratix.app.activity.Screens.named;
import static com.belratix.app.activity.Screens.open;
import static com.belratix.app.activity.Screens.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.app.view.CatalogItemView;
import com.belratix.app.view.OrderSlotView;
import com.belratix.app.view.SubcatalogItemView;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.view.FactoryActionsView;
import com.belratix.dolphin.view.MessageDialogView;
import com.belratix.dolphin.view.UnlockDialogView;
import com.belratix.host.Start;
import com.belratix.host.gl.ShadowGLView;
import com.belratix.host.server.GameServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowGLView.class)
public class OrderSlotActivityTest {
	@Test
	public void anEmptyOrderSlotIsFilledFromTheCatalogAtTheItemsCost() throws Exception {
		GameServer server = GameServer.start();
		try {
			GameActivity game = Start.launch(server);
			OrderSlotActivity slots = openOrders(game);
			// all five slots show whole in the strip
			List<OrderSlotView> all = views(slots, OrderSlotView.class);
			// The strip holds five slots, and the last one's right edge lies within the scroll
			// view's width.
			assertEquals(5, all.size());
			assertTrue(all.get(4).getRight() <= slots.findViewById(R.id.items_scrollview).getWidth());
			OrderSlotView empty = null;
			for (OrderSlotView view : all) {
				// Keeps the first empty slot only.
				if (empty == null && view.orderSlot.empty()) {
					empty = view;
				}
			}
			// The cell kept here lets the slot be found again in a fresh OrderSlotActivity.
			Cell slotCell = empty.orderSlot.attachedCell;

			empty.findViewById(R.id.item_button).performClick();
			CatalogActivity catalogs = open(slots, CatalogActivity.class);
			named(views(catalogs, CatalogItemView.class), "Basics").findViewById(R.id.item_button).performClick();
			SubcatalogActivity catalog = open(catalogs, SubcatalogActivity.class);
			UserInfo userInfo = GameContext.instance().userInfo;
			long cash = userInfo.cash;
			named(views(catalog, SubcatalogItemView.class), "Jeans").findViewById(R.id.order_button).performClick();

			// The jeans order puts item 602 on the slot's cell and costs 80 cash.
			assertEquals(602, slotCell.secondaryItemId);
			assertEquals(cash - 80, userInfo.cash);
			assertTrue(catalog.isFinishing());
			// the catalog closes to the order slots, where the slot shows the jeans
			OrderSlotActivity again = open(catalogs, OrderSlotActivity.class);
			List<String> shown = new ArrayList<String>();
			OrderSlotView shirts = null;
			for (OrderSlotView view : views(again, OrderSlotView.class)) {
				// Matches by the same Cell object, so the views of other slots are not counted.
				if (view.orderSlot.attachedCell == slotCell) {
					shown.add(((TextView) view.findViewById(R.id.item_name_label)).getText().toString());
				} else if (view.orderSlot.attachedCell != null && view.orderSlot.itemId() == 601) {
					shirts = view;
				}
			}
			// Exactly one view shows the slot, and it reads Jeans.
			assertEquals("[Jeans]", shown.toString());

			// the T-Shirts in progress cancelled for T-Shirts: the order slots shown next refuse it
			shirts.findViewById(R.id.item_button).performClick();
			// Cancelling the T-Shirts order opens the catalogs for a new order.
			views(again, FactoryActionsView.class).get(0).findViewById(R.id.cancel_dish_button).performClick();
			catalogs = open(again, CatalogActivity.class);
			named(views(catalogs, CatalogItemView.class), "Basics").findViewById(R.id.item_button).performClick();
			catalog = open(catalogs, SubcatalogActivity.class);
			named(views(catalog, SubcatalogItemView.class), "T-Shirts").findViewById(R.id.order_button).performClick();
			again = open(catalogs, OrderSlotActivity.class);
			// Ordering the same item that was just cancelled shows the
			// cancel_contract_identical_error message over the order slots.
			assertEquals(again.getString(R.string.cancel_contract_identical_error),
					((TextView) views(again, MessageDialogView.class).get(0).findViewById(R.id.description_label)).getText().toString());
		} finally {
			server.stop();
		}
	}

	@Test
	public void aLockedCatalogUnlocksOnlyTheClothesAboveThePlayersLevelForTheirGems() throws Exception {
		GameServer server = GameServer.start();
		try {
			GameActivity game = Start.launch(server);
			OrderSlotActivity slots = openOrders(game);
			for (OrderSlotView view : views(slots, OrderSlotView.class)) {
				// Opens the catalogs from the first empty slot only.
				if (view.orderSlot.empty()) {
					view.findViewById(R.id.item_button).performClick();
					break;
				}
			}
			CatalogActivity catalogs = open(slots, CatalogActivity.class);
			// at level 4 the Summer Dresses (level 3) are open, the Leather Jackets (level 5) locked
			named(views(catalogs, CatalogItemView.class), "Season").findViewById(R.id.item_button).performClick();
			UnlockDialogView dialog = views(catalogs, UnlockDialogView.class).get(0);
			// The early unlock costs 6 gems, taken from the balance when the button is pressed.
			assertEquals("Unlock now for 6 Gems", ((TextView) dialog.findViewById(R.id.unlock_cost_label)).getText().toString());
			UserInfo userInfo = GameContext.instance().userInfo;
			int gems = userInfo.favorAmount;
			dialog.findViewById(R.id.early_unlock_button).performClick();
			assertEquals(gems - 6, userInfo.favorAmount);
			// Item 604 reports unlocked, while 603 is not added to unlockedItemIds by the
			// purchase.
			assertTrue(Item.loadById(604).isUnlocked());
			assertFalse(userInfo.unlockedItemIds.contains(603));

			// After the unlock the same click leads to the SubcatalogActivity instead of the
			// dialog.
			named(views(catalogs, CatalogItemView.class), "Season").findViewById(R.id.item_button).performClick();
			open(catalogs, SubcatalogActivity.class);
		} finally {
			server.stop();
		}
	}

	@Test
	public void finishingAnOrderInProgressPaysItsGemsAndMakesItReady() throws Exception {
		GameServer server = GameServer.start();
		try {
			GameActivity game = Start.launch(server);
			OrderSlotActivity slots = openOrders(game);
			OrderSlotView shirts = null;
			for (OrderSlotView view : views(slots, OrderSlotView.class)) {
				// The T-Shirts order in progress, found as in the first test.
				if (view.orderSlot.attachedCell != null && view.orderSlot.itemId() == 601) {
					shirts = view;
				}
			}
			// The order must still be in progress before it is finished with gems.
			assertFalse(shirts.orderSlot.readyToCollect());

			shirts.findViewById(R.id.item_button).performClick();
			FactoryActionsView actions = views(slots, FactoryActionsView.class).get(0);
			// The finish price comes from the item's completeFp, and the actions view shows the
			// same number.
			int price = Item.loadById(601).completeFp;
			assertEquals(String.valueOf(price), actions.fertilizeCostLabel.getText().toString());
			UserInfo userInfo = GameContext.instance().userInfo;
			int gems = userInfo.favorAmount;
			actions.findViewById(R.id.finish_dish_button).performClick();

			// Finishing takes exactly that price in gems, marks the slot ready to collect and sets
			// its time label to "Ready".
			assertEquals(gems - price, userInfo.favorAmount);
			assertTrue(shirts.orderSlot.readyToCollect());
			assertEquals("Ready", ((TextView) shirts.findViewById(R.id.time_to_finish_label)).getText().toString());
		} finally {
			server.stop();
		}
	}

	/** The game screen's Orders button. */
	private static OrderSlotActivity openOrders(GameActivity game) {
		// The Orders button starts OrderSlotActivity, which open returns.
		game.findViewById(R.id.order_button).performClick();
		return open(game, OrderSlotActivity.class);
	}
}
