package com.belratix.app.activity;

import static com.belratix.app.activity.Screens.open;
import static com.belratix.app.activity.Screens.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Item;
import com.belratix.app.view.OrderSlotView;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.view.FactoryActionsView;
import com.belratix.host.Start;
import com.belratix.host.gl.ShadowGLView;
import com.belratix.host.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowGLView.class)
public class FinishOrderTest {
	@Test
	public void finishingAnOrderInProgressPaysItsGemsAndMakesItReady() throws Exception {
		GameServer server = GameServer.start();
		try {
			GameActivity game = Start.launch(server);
			game.findViewById(R.id.order_button).performClick();
			OrderSlotActivity slots = open(game, OrderSlotActivity.class);
			OrderSlotView shirts = null;
			for (OrderSlotView view : views(slots, OrderSlotView.class)) {
				if (view.orderSlot.attachedCell != null && view.orderSlot.itemId() == 601) {
					shirts = view;
				}
			}
			assertFalse(shirts.orderSlot.readyToCollect());

			shirts.findViewById(R.id.item_button).performClick();
			FactoryActionsView actions = views(slots, FactoryActionsView.class).get(0);
			int price = Item.loadById(601).completeFp;
			assertEquals(String.valueOf(price), actions.fertilizeCostLabel.getText().toString());
			UserInfo userInfo = GameContext.instance().userInfo;
			int gems = userInfo.favorAmount;
			actions.findViewById(R.id.finish_dish_button).performClick();

			assertEquals(gems - price, userInfo.favorAmount);
			assertTrue(shirts.orderSlot.readyToCollect());
			assertEquals("Ready", ((TextView) shirts.findViewById(R.id.time_to_finish_label)).getText().toString());
		} finally {
			server.stop();
		}
	}
}
