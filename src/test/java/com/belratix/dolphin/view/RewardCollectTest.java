/*
 * Checks that buying and placing a lamp adds its experience to userInfo.experience at once.
 * displayExperience and the header's experience_label catch up only when the experience billboard
 * left on the board is collected, either by a tap on it or by itself when left alone. buyLampAt
 * picks the Floor Lamp in a built MarketActivity and places it with two taps. tap projects a board
 * point to the screen and runs the input step. rewards and awaitDisplayed read and wait on
 * InteractiveReward's experience billboards. The game advances only while Start.runGameLoop runs,
 * so every wait is a loop with a deadline.
 */
package com.belratix.dolphin.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.activity.Screens;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.Board;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.controllers.InputHandling.InteractiveReward;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.host.Start;
import com.belratix.host.gl.ShadowGLView;
import com.belratix.host.server.GameServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowGLView.class)
public class RewardCollectTest {
	@Test
	public void aPlacedPurchaseLeavesExperienceOnTheBoardThatATapCollects() throws Exception {
		GameServer server = GameServer.start();
		try {
			GameActivity game = Start.launch(server);
			ViewUtil.handleBackPressed(); // the welcome back view
			UserInfo userInfo = GameContext.instance().userInfo;
			TextView label = (TextView) game.findViewById(R.id.experience_label);
			int experience = userInfo.experience;

			// the lamp's experience lands by it and waits there for a tap
			buyLampAt(game, 2, 1);
			assertEquals(experience + 1, userInfo.experience);
			RewardBillboardPrimitive reward = rewards().get(0);
			long deadline = System.currentTimeMillis() + 3000;
			// canCollect turns true only after some loop time, so the loop runs for up to 3 s, and
			// the assertTrue after it catches a timeout.
			while (!reward.canCollect() && System.currentTimeMillis() < deadline) {
				Start.runGameLoop(20);
			}
			assertTrue(reward.canCollect());
			// The header lags here: displayExperience still holds the old amount while experience
			// already includes the lamp's point.
			assertEquals(experience, userInfo.displayExperience);
			tap(game, reward.getPosition().add(reward.getOffset()));
			awaitDisplayed(userInfo);
			assertEquals(experience + 1, userInfo.displayExperience);
			assertEquals(StringUtil.stringWithAmount(experience + 1), label.getText().toString());

			// left alone, the next one flies to the header by itself
			buyLampAt(game, 3, 1);
			assertEquals(experience + 1, userInfo.displayExperience);
			awaitDisplayed(userInfo);
			assertEquals(experience + 2, userInfo.displayExperience);
			assertEquals(StringUtil.stringWithAmount(experience + 2), label.getText().toString());
			assertTrue(rewards().isEmpty());
		} finally {
			server.stop();
		}
	}

	@SuppressWarnings("unchecked")
	private static List<RewardBillboardPrimitive> rewards() {
		return (List<RewardBillboardPrimitive>) InteractiveReward.instance().interactiveRewardDriveStar().rewardBillboards
				.getArray(InteractiveReward.RewardType.Experience.toString());
	}

	private static void awaitDisplayed(UserInfo userInfo) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		// Waits until displayExperience reaches experience and no experience billboard is left, or
		// until 10 s pass. A timeout returns quietly and leaves the callers' assertions to fail.
		while ((userInfo.displayExperience < userInfo.experience || !rewards().isEmpty()) && System.currentTimeMillis() < deadline) {
			Start.runGameLoop(20);
		}
	}

	/** The floor lamp chosen in the market screen and put on the tile by two taps. */
	private static void buyLampAt(GameActivity game, int x, int z) throws InterruptedException {
		// These are set before MarketActivity is built, so the screen lists category 4,
		// subcategory 0, where the loop below looks for the Floor Lamp cell.
		CallCenter.set("MarketActivity", "currentCategory", 4);
		CallCenter.set("MarketActivity", "currentSubcategory", 0);
		MarketActivity market = Robolectric.buildActivity(MarketActivity.class).setup().get();
		for (MarketItemViewBase cell : Screens.views(market.getWindow().getDecorView(), MarketItemViewBase.class)) {
			if (((TextView) cell.findViewById(R.id.name_label)).getText().toString().equals("Floor Lamp")) {
				cell.findViewById(R.id.item_button).performClick();
			}
		}
		// This is the tile's centre: for (2, 1) the point is (2.5, 0, 1.5). The two taps on it
		// place the chosen lamp, after which the board cell turns up at the corner vertex (2, 0,
		// 1).
		Vertex tile = Vertex.make(x + 0.5f, 0, z + 0.5f);
		tap(game, tile);
		tap(game, tile);
		long deadline = System.currentTimeMillis() + 5000;
		while (Board.currentBoard().getCell(Vertex.make(x, 0, z)) == null && System.currentTimeMillis() < deadline) {
			Start.runGameLoop(20);
		}
	}

	/** A tap on the screen where that point of the board is, then the game loop's input step. */
	private static void tap(GameActivity game, Vertex point) {
		CGPoint screen = DriveEngine.currentScene.screenCoordinatesForVertex(point);
		long time = SystemClock.uptimeMillis();
		game.getGLView().onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, screen.x, screen.y, 0));
		game.getGLView().onTouchEvent(MotionEvent.obtain(time, time + 80, MotionEvent.ACTION_UP, screen.x, screen.y, 0));
		// Firing the input step directly makes the touch take effect without waiting for the game
		// loop.
		GameController.instance().fireGameLoopTimedSelector("GameInputHandler.processInputQueue()");
	}
}
