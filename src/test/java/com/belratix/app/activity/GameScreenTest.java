package com.belratix.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.S8ScrollView;
import com.belratix.dolphin.activity.GameActivityBase.GameDisplayState;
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
	public void sellingACellAsksFirstAndPaysItsPriceButTheLastFixturesStay() {
		Cell rack = cellAt(720, 720);
		long cash = userInfo.cash;
		game.sellCell(rack);
		overlay(ConfirmSellDialogView.class).findViewById(R.id.yes_button).performClick();
		assertFalse(Board.currentBoard().getCells().contains(rack));
		assertEquals(cash + rack.getItem().sellingPrice, userInfo.cash);

		// the standing mirror may go while the wall mirror remains, then the wall mirror is the last
		Cell mirror = cellAt(360, 720);
		game.sellCell(mirror);
		overlay(ConfirmSellDialogView.class).findViewById(R.id.yes_button).performClick();
		cash = userInfo.cash;
		assertRefused(cellAt(600, 120), R.string.error_last_host_table_cannot_be_sold);
		assertRefused(new Cell(Vertex.make(3, 0, 0), 1301), R.string.error_last_door_cannot_be_sold);
		assertRefused(cellAt(120, 720), R.string.error_last_changing_room_cannot_be_sold);
		assertRefused(new Cell(Vertex.make(0, 0, 1), 1302), R.string.error_last_mirror_cannot_be_sold);
		assertEquals(cash, userInfo.cash);
	}

	@Test
	public void storingACellPutsItIntoStorageButTheLastDoorStays() {
		Cell rack = cellAt(720, 720);
		assertNull(GameContext.instance().storedItems().get("1803"));
		game.getItemModifyView().update(rack);
		game.getItemModifyView().findViewById(R.id.storage_button).performClick();
		assertFalse(Board.currentBoard().getCells().contains(rack));
		assertEquals(1, GameContext.instance().storedItems().get("1803").count);

		game.storeCell(new Cell(Vertex.make(3, 0, 0), 1301));
		assertEquals(game.getString(R.string.error_last_door_cannot_be_stored), text(overlay(MessageDialogView.class), R.id.description_label));
		assertEquals(1, Board.currentBoard().doorCount());
	}

	@Test
	public void rotatingACellTurnsItIntoTheNextRotationOfItsItem() {
		Cell rack = cellAt(720, 720);
		game.getItemModifyView().update(rack);
		game.getItemModifyView().findViewById(R.id.rotate_button).performClick();
		assertEquals(1903, rack.itemId);
		game.getItemModifyView().findViewById(R.id.rotate_button).performClick();
		assertEquals(1803, rack.itemId);
		assertTrue(GameContext.instance().getChangeEvents().endsWith(",720,720,1903,720,720,1803"));
	}

	@Test
	public void clearingACounterEmptiesItWithoutStoringItsClothes() {
		Cell display = BoardManager.instance().serveItem(601, 6);
		game.showContractActions(display);
		CounterActionsView actions = overlay(CounterActionsView.class);
		assertEquals(game.getString(R.string.clear_counter), text(actions, R.id.clear_text_view));
		actions.findViewById(R.id.clear_counter_button).performClick();

		assertFalse(ViewUtil.showingOverlay(CounterActionsView.class));
		assertEquals(0, display.secondaryItemId);
		assertEquals(0, display.getState());
		assertNull(GameContext.instance().storedItems().get("601"));
		assertTrue(GameContext.instance().getChangeEvents().endsWith(",ccc," + display.x + "," + display.z + "," + display.itemId));
	}

	@Test
	public void aCustomerComesInShopsAtAStockedCounterAndPaysAtTheCashDesk() throws Exception {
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

	private void assertRefused(Cell cell, int message) {
		int cells = Board.currentBoard().getCells().size();
		game.sellCell(cell);
		MessageDialogView dialog = overlay(MessageDialogView.class);
		assertEquals(game.getString(message), text(dialog, R.id.description_label));
		assertFalse(ViewUtil.showingOverlay(ConfirmSellDialogView.class));
		ViewUtil.handleBackPressed();
		assertEquals(cells, Board.currentBoard().getCells().size());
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
