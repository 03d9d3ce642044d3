package com.belratix.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.app.view.ItemModifyView;
import com.belratix.app.view.WelcomeBackView;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.S8ScrollView;
import com.belratix.dolphin.activity.GameActivityBase.GameDisplayState;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.view.AvatarDisplayView;
import com.belratix.dolphin.view.AvatarItemView;
import com.belratix.dolphin.view.AvatarMarketTabView;
import com.belratix.dolphin.view.ChangeAvatarDialogView;
import com.belratix.dolphin.view.ConfirmSellDialogView;
import com.belratix.dolphin.view.CounterActionsView;
import com.belratix.dolphin.view.MessageDialogView;
import com.belratix.dolphin.view.QuestProgressDialogView;
import com.belratix.host.Start;
import com.belratix.host.gl.ShadowGLView;
import com.belratix.host.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The player's own store on the game screen: editing its cells, its customers, the quest progress
 * and the avatar editor.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowGLView.class)
public class GameScreenTest {
	private GameServer server;
	private GameActivity game;
	private UserInfo userInfo;

	@Before
	public void launch() throws Exception {
		server = GameServer.start();
		game = Start.launch(server);
		Start.runGameLoop(500);
		userInfo = GameContext.instance().userInfo;
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void thePlayerMovesRotatesStoresSellsAndClearsWhatStandsInTheStore() {
		// the back key closes the welcome-back view and the game goes on
		assertTrue(ViewUtil.showingOverlay(WelcomeBackView.class));
		pressBack();
		assertFalse(ViewUtil.showingOverlay(WelcomeBackView.class));
		assertFalse(game.isFinishing());

		// a rack with five jeans on it: a tap selects it and shows its pieces, a second tap offers
		// to clear it
		Cell rack = cellAt(720, 480);
		rack.secondaryItemId = 602;
		rack.setState(5);
		Screens.tapFloor(game, rack.x / 120, rack.z / 120);
		assertEquals("5 units", text(game.getItemDetailsView(), R.id.percentage_label));
		Screens.tapFloor(game, rack.x / 120, rack.z / 120);
		CounterActionsView actions = overlay(CounterActionsView.class);
		assertEquals("Clear Rack", text(actions, R.id.clear_text_view));
		assertEquals("Keep Jeans", text(actions, R.id.keep_text_view));
		actions.findViewById(R.id.clear_counter_button).performClick();
		assertEquals(0, rack.getState());
		assertEquals(0, rack.secondaryItemId);
		assertNull(GameContext.instance().storedItems().get("602"));

		// in the editor a drag picks up the other rack and puts it on a free tile
		game.findViewById(R.id.market_button).performClick();
		rack = cellAt(720, 720);
		drag(6, 6, 4, 5);
		assertEquals(480, rack.x);
		assertEquals(600, rack.z);
		// a tap shows its edit panel: rotate, rotate back, store
		Screens.tapFloor(game, 4, 5);
		GameController.instance().fireGameLoopTimedSelector("GameController.updateDetailsView()");
		ItemModifyView panel = game.getItemModifyView();
		assertEquals(View.VISIBLE, panel.getVisibility());
		panel.findViewById(R.id.rotate_button).performClick();
		assertEquals(1903, rack.itemId);
		panel.findViewById(R.id.rotate_button).performClick();
		assertEquals(1803, rack.itemId);
		panel.findViewById(R.id.storage_button).performClick();
		assertFalse(Board.currentBoard().getCells().contains(rack));
		assertEquals(1, GameContext.instance().storedItems().get("1803").count);

		Cell mirror = cellAt(360, 720);
		long cash = userInfo.cash;
		tapAndPress(3, 6, R.id.sell_button);
		overlay(ConfirmSellDialogView.class).findViewById(R.id.yes_button).performClick();
		assertFalse(Board.currentBoard().getCells().contains(mirror));
		assertEquals(cash + 75, userInfo.cash);

		// on the wall along z: the poster is sold, the wall mirror is now the last mirror
		tapAndPress(-0.8f, 5, R.id.sell_button);
		overlay(ConfirmSellDialogView.class).findViewById(R.id.yes_button).performClick();
		assertEquals(0, Board.currentBoard().getWallz().getDecorationItemId(5));
		assertRefused(-0.8f, 1, R.id.storage_button, R.string.error_last_mirror_cannot_be_stored);
		assertEquals(1302, Board.currentBoard().getWallz().getDecorationItemId(1));
	}

	@Test
	public void whileThePlayerWasAwayEachCustomerBoughtOnePiece() {
		// in the 600 s away, one changing room and a visit of about 64 s served 9 customers: they
		// bought from the three stocked counters alike, 3 pieces each
		long earned = 3 * (Item.loadById(601).getIncomePerUnit() + Item.loadById(602).getIncomePerUnit()
				+ Item.loadById(603).getIncomePerUnit());
		assertEquals(StringUtil.stringWithAmount(earned), text(overlay(WelcomeBackView.class), R.id.coins_earned_label));
	}

	@Test
	public void theLastDoorMirrorChangingRoomAndCashDeskStay() {
		game.findViewById(R.id.market_button).performClick();
		// a bare piece of wall may be tapped too: it holds nothing, so no edit panel opens
		Screens.tapFloor(game, -0.8f, 3);
		GameController.instance().fireGameLoopTimedSelector("GameController.updateDetailsView()");
		assertEquals(View.GONE, game.getItemModifyView().getVisibility());
		// the wall mirror goes into storage while the standing mirror remains, which is then the last
		tapAndPress(-0.8f, 1, R.id.storage_button);
		assertEquals(0, Board.currentBoard().getWallz().getDecorationItemId(1));
		assertEquals(1, GameContext.instance().storedItems().get("1302").count);

		int cells = Board.currentBoard().getCells().size();
		long cash = userInfo.cash;
		assertRefused(3, 6, R.id.sell_button, R.string.error_last_mirror_cannot_be_sold);
		assertRefused(3, -0.8f, R.id.sell_button, R.string.error_last_door_cannot_be_sold);
		assertRefused(3, -0.8f, R.id.storage_button, R.string.error_last_door_cannot_be_stored);
		assertRefused(1, 6, R.id.sell_button, R.string.error_last_changing_room_cannot_be_sold);
		assertRefused(5, 1, R.id.sell_button, R.string.error_last_host_table_cannot_be_sold);
		assertEquals(cells, Board.currentBoard().getCells().size());
		assertEquals(1301, Board.currentBoard().getWallx().getDecorationItemId(3));
		assertEquals(cash, userInfo.cash);

		// leaving the editor puts down the cash desk picked up last
		game.marketTabView.findViewById(R.id.button10).performClick();
		assertFalse(game.isMarketTabMode());
		assertNull(Cursor.instance().getAttachedCell());
	}

	@Test
	public void aCustomerComesInShopsAtAStockedCounterAndPaysAtTheCashDesk() throws Exception {
		// what the customers left while the player was away is cleared: they can shop only here
		for (Cell counter : BoardManager.instance().nonEmptyCounters()) {
			BoardManager.instance().clearCounter(counter);
		}
		Cell display = BoardManager.instance().serveItem(601, 6);
		long perPiece = display.getSecondaryItem().getIncomePerUnit();
		long cash = userInfo.cash;
		boolean shopping = false;
		long deadline = System.currentTimeMillis() + 90000;
		while (display.getState() == 6 && System.currentTimeMillis() < deadline) {
			Start.runGameLoop(200);
			shopping |= GameController.instance().pendingAvatarCash() > 0;
		}
		assertTrue(shopping);
		assertTrue(display.getState() < 6);
		assertEquals(cash + (6 - display.getState()) * perPiece, userInfo.cash);
	}

	@Test
	public void finishingQuestPartsWithGemsChargesThemAndCompletesTheQuest() {
		// the home state shows the quest buttons (a launch after the first in this JVM skips the
		// first login's set-up, which enters it)
		game.setDisplayState(GameDisplayState.Home);
		game.findViewById(R.id.quest_button1).performClick();
		QuestProgressDialogView dialog = overlay(QuestProgressDialogView.class);
		assertEquals("Good Neighbors", text(dialog, R.id.header_label));
		View visits = dialog.findViewById(R.id.quest_progress_row_view1);
		assertEquals("1 / 2", text(visits, R.id.quest_part_progress_label));
		assertEquals("2", text(visits, R.id.finish_with_fp_label));
		int gems = userInfo.favorAmount;
		visits.findViewById(R.id.finish_with_fp_button).performClick();
		assertEquals(gems - 2, userInfo.favorAmount);
		assertEquals(2, userInfo.questProgressForQuestId(2, 1));
		assertEquals(View.INVISIBLE, visits.findViewById(R.id.quest_part_progress_label).getVisibility());
		assertEquals(View.GONE, visits.findViewById(R.id.finish_with_fp_button).getVisibility());

		// the last open part completes the quest: its reward is paid and the dialog closes
		long cash = userInfo.cash;
		dialog.findViewById(R.id.quest_progress_row_view2).findViewById(R.id.finish_with_fp_button).performClick();
		assertEquals(gems - 2 - 2 + 1, userInfo.favorAmount);
		assertEquals(cash + 300, userInfo.cash);
		assertTrue(userInfo.isQuestCompleted(2));
		assertFalse(ViewUtil.showingOverlay(QuestProgressDialogView.class));
	}

	@Test
	public void theAvatarEditorTriesOnAnItemAndBuysIt() throws Exception {
		game.findViewById(R.id.customize_avatar_button).performClick();
		ChangeAvatarDialogView editor = overlay(ChangeAvatarDialogView.class);
		AvatarMarketTabView market = (AvatarMarketTabView) editor.findViewById(R.id.avatar_market_tab_view);
		((ViewGroup) market.findViewById(R.id.category_tabs)).getChildAt(1).performClick(); // tops
		Start.runGameLoop(300);
		AvatarItemView jacket = null;
		for (View cell : ((S8ScrollView) market.findViewById(R.id.items_scrollview)).getItemViews()) {
			if (((AvatarItemView) cell).item != null && ((AvatarItemView) cell).item.id == 3204) {
				jacket = (AvatarItemView) cell;
			}
		}
		AvatarDisplayView doll = (AvatarDisplayView) editor.findViewById(R.id.avatar_display_view);
		ImageView top = (ImageView) doll.findViewById(R.id.avatar_top_image_view);
		Drawable blouse = top.getDrawable();

		jacket.findViewById(R.id.item_button).performClick();
		assertEquals(3204, doll.getAvatar().items.get("top").intValue());
		for (int i = 0; i < 50 && (top.getDrawable() == null || top.getDrawable() == blouse); i++) {
			Start.runGameLoop(100); // the preview image loads
		}
		assertNotNull(top.getDrawable());
		assertNotSame(blouse, top.getDrawable());
		assertEquals(View.VISIBLE, jacket.findViewById(R.id.cost_view).getVisibility());

		long cash = userInfo.cash;
		jacket.findViewById(R.id.purchase_button).performClick();
		assertEquals(cash - 120, userInfo.cash);
		assertEquals(1, GameContext.instance().storedItems().get("3204").count);
		assertEquals(StringUtil.stringWithAmount(userInfo.cash), text(editor, R.id.coins_label));
		assertEquals(View.INVISIBLE, jacket.findViewById(R.id.cost_view).getVisibility());
	}

	/** A tap on the tile (x, z), then on a button of the edit panel that shows for what it picked. */
	private void tapAndPress(float x, float z, int button) {
		Screens.tapFloor(game, x, z);
		GameController.instance().fireGameLoopTimedSelector("GameController.updateDetailsView()");
		game.getItemModifyView().findViewById(button).performClick();
	}

	private void assertRefused(float x, float z, int button, int message) {
		tapAndPress(x, z, button);
		assertEquals(game.getString(message), text(overlay(MessageDialogView.class), R.id.description_label));
		assertFalse(ViewUtil.showingOverlay(ConfirmSellDialogView.class));
		pressBack();
	}

	private void pressBack() {
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** A finger put down on the middle of one floor tile and moved to another, then the input step. */
	private void drag(float x, float z, float toX, float toZ) {
		CGPoint from = DriveEngine.currentScene.screenCoordinatesForVertex(Vertex.make(x + 0.5f, 0, z + 0.5f));
		CGPoint to = DriveEngine.currentScene.screenCoordinatesForVertex(Vertex.make(toX + 0.5f, 0, toZ + 0.5f));
		long time = SystemClock.uptimeMillis();
		game.getGLView().onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from.x, from.y, 0));
		for (int i = 1; i <= 4; i++) {
			game.getGLView().onTouchEvent(MotionEvent.obtain(time, time + 20 * i, MotionEvent.ACTION_MOVE,
					from.x + (to.x - from.x) * i / 4, from.y + (to.y - from.y) * i / 4, 0));
		}
		game.getGLView().onTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, to.x, to.y, 0));
		GameController.instance().fireGameLoopTimedSelector("GameInputHandler.processInputQueue()");
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static Cell cellAt(int x, int z) {
		for (Cell cell : Board.currentBoard().getCells()) {
			if (cell.x == x && cell.z == z) {
				return cell;
			}
		}
		throw new AssertionError("no cell at " + x + "," + z);
	}

	/** The overlay of this type that the screen shows on top. */
	@SuppressWarnings("unchecked")
	private <T extends View> T overlay(Class<T> type) {
		ViewGroup content = (ViewGroup) game.findViewById(android.R.id.content);
		for (int i = content.getChildCount() - 1; i >= 0; i--) {
			if (type.isInstance(content.getChildAt(i))) {
				return (T) content.getChildAt(i);
			}
		}
		throw new AssertionError(type.getSimpleName() + " is not shown");
	}
}
