/*
 * Plays the construction flow on a game launched against a local GameServer. Two taps on the
 * building under construction open ConstructableActivity. The test then uses its part rows,
 * request buttons, buy-all button and build button. Screens are opened by taking the intent an
 * activity started from its Robolectric shadow and building the target activity with it. The game
 * loop is advanced by hand, through Start.runGameLoop and a fired timed selector, both to deliver
 * touches and to let server answers take effect.
 */
package com.belratix.dolphin.activity;

import static com.belratix.app.activity.Screens.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.Board;
import com.belratix.app.model.Cell;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.view.MessageDialogView;
import com.belratix.dolphin.view.RecipientsRowView;
import com.belratix.host.Start;
import com.belratix.host.gl.ShadowGLView;
import com.belratix.host.server.GameServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The fountain under construction on the player's board: its parts, asked from neighbours or bought. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowGLView.class)
public class ConstructableActivityTest {
	private GameServer server;
	private GameActivity game;

	@Before
	public void launch() throws Exception {
		server = GameServer.start();
		game = Start.launch(server);
		// Lets the game loop run before every overlay shown at start is popped, so the touches
		// below reach the board.
		Start.runGameLoop(500);
		ViewUtil.popAllOverlays();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void tappingTheCellShowsTheMissingPartsAndAsksTwoNeighboursForOne() throws Exception {
		ConstructableActivity screen = tapConstructable();
		// 2 of 2 marble slabs and 1 of 3 brass pipes are stored
		assertEquals("Fountain needs all its parts before it can be used.", text(screen, R.id.name_label));
		// 3 pipes are needed and 1 is stored, so the row reads 2 missing. The complete slabs get
		// no row, so the list has one entry and building stays disabled.
		assertEquals("[2 x Brass Pipe missing]", rows(screen).toString());
		assertFalse(screen.findViewById(R.id.build_button).isEnabled());

		// The first button in the items layout belongs to the only missing row, the pipe.
		views(screen.findViewById(R.id.items_layout), Button.class).get(0).performClick();
		PartRequestActivity request = open(screen, PartRequestActivity.class);
		// 2202 is the pipe's item id, the same key the buy test reads from storage.
		assertEquals(2202, request.itemId);
		View list = request.findViewById(R.id.table_view);
		// The recipient rows fill in only once the server's neighbour list arrives, so the test
		// waits for two rows.
		await(() -> views(list, RecipientsRowView.class).size() == 2);
		UserInfo before = GameContext.instance().userInfo;
		// Both counters are read before sending, so the checks below can show that asking changed
		// neither.
		int gifts = before.totalSentGifts, giftQuestPart = before.questProgressForQuestId(2, 2);
		for (RecipientsRowView row : views(list, RecipientsRowView.class)) {
			row.findViewById(R.id.check_button).performClick();
		}
		request.findViewById(R.id.send_button).performClick();
		await(() -> ViewUtil.showingOverlay(MessageDialogView.class));
		assertEquals("You asked for Brass Pipe (2 neighbors).",
				text(views(request.getWindow().getDecorView(), MessageDialogView.class).get(0), R.id.description_label));
		// asking is no gift: the sent gifts and the quest's "Send a gift" part stay as they were
		assertEquals(gifts, GameContext.instance().userInfo.totalSentGifts);
		assertEquals(giftQuestPart, GameContext.instance().userInfo.questProgressForQuestId(2, 2));
		ViewUtil.handleBackPressed();
		// After the dialog is closed, the request screen must have started ConstructableActivity
		// again; open asserts the intent's target.
		open(request, ConstructableActivity.class);
	}

	@Test
	public void buyingAllPartsPaysGemsForTheMissingOnesAndTheBuildingIsFinished() throws Exception {
		ConstructableActivity screen = tapConstructable();
		UserInfo userInfo = GameContext.instance().userInfo;
		int gems = userInfo.favorAmount;
		screen.findViewById(R.id.buy_all_button).performClick();
		// two brass pipes at 2 gems each
		assertEquals(gems - 4, userInfo.favorAmount);
		assertEquals("[]", rows(screen).toString());
		// Buying fills storage up to the 3 pipes needed, from the 1 that was stored.
		assertEquals(3, GameContext.instance().storedItems().get("2202").count);

		screen.findViewById(R.id.build_button).performClick();
		// Vertex (1, 0, 1) is the fountain's cell; tapConstructable aims at its centre (1.5, 0,
		// 1.5).
		Cell fountain = Board.currentBoard().getCell(Vertex.make(1, 0, 1));
		assertFalse(fountain.isUnderConstruction());
		// Building consumes the stored parts, so the pipe entry is gone rather than left at zero.
		assertNull(GameContext.instance().storedItems().get("2202"));
		// Finishing the building sends the player back to GameActivity.
		assertEquals(GameActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// the server paid and used the parts too: the next login brings its gems and storage
		await(() -> !GameContext.instance().hasChangeEvents());
		Start.runGameLoop(500);
		AppBase.instance().login();
		// The login replaces the userInfo object instead of updating it, so a reference change
		// marks the answer's arrival.
		await(() -> GameContext.instance().userInfo != userInfo);
		assertEquals(gems - 4, GameContext.instance().userInfo.favorAmount);
		assertNull(GameContext.instance().storedItems().get("2202"));
		assertNull(GameContext.instance().storedItems().get("2201"));
	}

	/** Two taps on the fountain's floor tile (1, 1): the first selects it, the second confirms. */
	private ConstructableActivity tapConstructable() throws Exception {
		// Fails early if the board from the server has no building under construction at that
		// cell.
		assertTrue(Board.currentBoard().getCell(Vertex.make(1, 0, 1)).isUnderConstruction());
		for (int i = 0; i < 2; i++) {
			// Converts the tile centre from board coordinates to screen pixels through the current
			// scene.
			CGPoint point = DriveEngine.currentScene.screenCoordinatesForVertex(Vertex.make(1.5f, 0, 1.5f));
			long time = SystemClock.uptimeMillis();
			// A down event and an up event 80 ms apart at the same point make a tap, fed straight
			// to the GL view.
			game.getGLView().onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
			game.getGLView().onTouchEvent(MotionEvent.obtain(time, time + 80, MotionEvent.ACTION_UP, point.x, point.y, 0));
			// The input handler's timed selector is fired by hand, so the touches are processed
			// before the next tap and the second tap counts as the confirming one.
			GameController.instance().fireGameLoopTimedSelector("GameInputHandler.processInputQueue()");
		}
		return open(game, ConstructableActivity.class);
	}

	/**
	 * Takes the next started intent from the shadow, so each call consumes one intent. It asserts
	 * the target class, then builds and sets up that activity with the same intent so extras such
	 * as the item id reach it.
	 */
	private static <T extends Activity> T open(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static List<String> rows(ConstructableActivity screen) {
		List<String> rows = new ArrayList<String>();
		// Buttons are TextView subclasses, so they are skipped to leave only the part labels.
		for (TextView label : views(screen.findViewById(R.id.items_layout), TextView.class)) {
			if (!(label instanceof Button)) {
				rows.add(label.getText().toString());
			}
		}
		return rows;
	}

	/**
	 * Advances the game loop in 20 ms slices for up to ten seconds. On timeout it returns quietly
	 * and the next assertion reports the failure.
	 */
	private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
			Start.runGameLoop(20);
		}
	}

	private static String text(Object root, int id) {
		// Accepts either an activity or a view, since both offer findViewById but share no common
		// type.
		return ((TextView) (root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id)))
				.getText().toString();
	}
}
