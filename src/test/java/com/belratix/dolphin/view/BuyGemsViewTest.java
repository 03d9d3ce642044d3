/*
 * Tests the gem store's purchase flow against a local game server and billing service. A purchase
 * the billing service cancels changes nothing. A purchase it reports as paid is credited and
 * confirmed. Store subclasses BuyGemsView to record which callback ended each purchase while still
 * running the real handling.
 */
package com.belratix.dolphin.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belratix.app.activity.GameActivity;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.StoreManager;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.model.GameContext;
import com.belratix.host.Start;
import com.belratix.host.billing.BillingService;
import com.belratix.host.gl.ShadowGLView;
import com.belratix.host.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowGLView.class)
public class BuyGemsViewTest {
	/** The gem store, noting which of its store callbacks ends the purchase. */
	static class Store extends BuyGemsView {
		/**
		 * A Boolean rather than a boolean, so null means transactionCanceled was never called.
		 */
		Boolean canceledByUser;
		/**
		 * Null unless processTransactionResponse ran.
		 */
		StormHashMap response;

		Store(GameActivity game) {
			super(game);
		}

		@Override
		public void transactionCanceled(boolean isUserCanceled) {
			// Recorded before calling super, so the value is kept even if the superclass handling
			// throws.
			canceledByUser = isUserCanceled;
			super.transactionCanceled(isUserCanceled);
		}

		@Override
		public void processTransactionResponse(StormHashMap response) {
			this.response = response;
			super.processTransactionResponse(response);
		}
	}

	@Test
	public void onlyAPurchaseTheBillingServiceReportsIsCreditedAndConfirmed() throws Exception {
		GameServer server = GameServer.start();
		try {
			GameActivity game = Start.launch(server);
			assertTrue(StoreManager.instance().isIAPSupported());
			int gems = GameContext.instance().userInfo.favorAmount;

			// the billing service answers the purchase as cancelled by the user
			Store store = new Store(game);
			store.show();
			store.buyGems(10);
			Start.runGameLoop(500);
			assertEquals(Boolean.TRUE, store.canceledByUser);
			assertNull(store.response);
			// After the cancel, no processing indicator is left and the gem balance is unchanged.
			assertFalse(ViewUtil.isProcessingShowing());
			assertEquals(gems, GameContext.instance().userInfo.favorAmount);

			// this test's own call makes the billing service report the next purchase as paid
			BillingService billing = BillingService.instance();
			billing.payNextPurchase();
			store = new Store(game);
			store.show();
			store.buyGems(10);
			// The loop runs longer than for the cancel, giving the paid purchase's response time
			// to come back.
			Start.runGameLoop(2000);
			assertNull(store.canceledByUser);
			assertTrue(store.response.getBoolean("success"));
			assertEquals(gems + 10, GameContext.instance().userInfo.favorAmount);
			// Exactly one notification is confirmed, the paid one; the cancelled purchase adds
			// none.
			assertEquals(1, billing.getConfirmedNotifications().size());
		} finally {
			server.stop();
		}
	}
}
