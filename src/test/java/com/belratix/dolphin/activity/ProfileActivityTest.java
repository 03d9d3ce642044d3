/*
 * Drives the player's social screens on a game launched against a local GameServer. It sends a
 * gift to one neighbour, reads, posts and deletes comments on the player's own wall, and posts on
 * a visited neighbour's wall. It also saves avatar changes with and without buying the worn item.
 * Each server-backed step is followed by await, which runs the game loop until the expected rows,
 * overlays or toast appear. Lists are read by collecting row views of one type with Screens.views
 * and taking their labels.
 */
package com.belratix.dolphin.activity;

import static com.belratix.app.activity.Screens.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.GiftActivity;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.ProfileAvatar;
import com.belratix.dolphin.view.AvatarItemView;
import com.belratix.dolphin.view.ChangeAvatarDialogView;
import com.belratix.dolphin.view.FoodGiftItemView;
import com.belratix.dolphin.view.MessageDialogView;
import com.belratix.dolphin.view.RecipientsRowView;
import com.belratix.dolphin.view.WallRowView;
import com.belratix.host.Start;
import com.belratix.host.gl.ShadowGLView;
import com.belratix.host.server.GameServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The player's social screens: gifts, the profile's wall and news feed, a neighbour's wall, the avatar. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowGLView.class)
public class ProfileActivityTest {
	private GameServer server;

	@Before
	public void launch() throws Exception {
		server = GameServer.start();
		Start.launch(server);
		ViewUtil.popAllOverlays(); // what the screens of an earlier test in this JVM left open
		ViewUtil.handleBackPressed(); // the welcome back view
		// Every test starts with no overlay at all, so any overlay asserted later is one the test
		// caused.
		assertFalse(ViewUtil.showingOverlay());
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void aGiftGoesToTheChosenNeighbourAndTheScreenCloses() throws Exception {
		GiftActivity gifts = Robolectric.buildActivity(GiftActivity.class).setup().get();
		// The gift item is found by its label, and its button starts the recipient screen with the
		// item in the intent.
		named(gifts.getWindow().getDecorView(), FoodGiftItemView.class, "Jeans").findViewById(R.id.item_button).performClick();
		Intent next = shadowOf(gifts).getNextStartedActivity();
		GiftRecipientActivity recipients = Robolectric.buildActivity(GiftRecipientActivity.class, next).setup().get();
		// 602 is the item id carried through the intent from the tapped gift.
		assertEquals(602, recipients.itemId);
		View list = recipients.findViewById(R.id.table_view);
		// Two recipient rows appear once the neighbour list has loaded.
		await(() -> views(list, RecipientsRowView.class).size() == 2);

		int sent = GameContext.instance().userInfo.totalSentGifts;
		// Only one neighbour is checked, so the sent-gifts count must rise by exactly one.
		named(list, RecipientsRowView.class, "Lena").findViewById(R.id.check_button).performClick();
		recipients.findViewById(R.id.send_button).performClick();
		await(() -> ViewUtil.showingOverlay(MessageDialogView.class));
		assertEquals(sent + 1, GameContext.instance().userInfo.totalSentGifts);
		ViewUtil.handleBackPressed();
		// Closing the confirmation also finishes the recipient screen.
		assertTrue(recipients.isFinishing());
	}

	@Test
	public void theWallShowsTheServersCommentsAndTakesNewOnesAndDeletions() throws Exception {
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		View list = profile.findViewById(R.id.list_view);
		await(() -> !messages(list).isEmpty());
		assertEquals("[Love the new jeans rack!, Thanks for the gift.]", messages(list).toString());

		EditText field = (EditText) list.findViewById(R.id.text);
		// The padding spaces are there to show that the posted text is trimmed.
		field.setText("  New scarves are in!  ");
		list.findViewById(R.id.post_comment_button).performClick();
		await(() -> messages(list).size() == 3);
		// The new comment is listed first, above the older ones, and the field is emptied after
		// posting.
		assertEquals("[New scarves are in!, Love the new jeans rack!, Thanks for the gift.]", messages(list).toString());
		assertEquals("", field.getText().toString());
		assertTrue(ViewUtil.showingOverlay(MessageDialogView.class));
		ViewUtil.handleBackPressed();

		// Removes the first row, which is the comment just posted.
		views(list, WallRowView.class).get(0).findViewById(R.id.remove_comment_button).performClick();
		// The dialog and the shorter list are waited for together, since the wait must not end on
		// only one of them.
		await(() -> ViewUtil.showingOverlay(MessageDialogView.class) && messages(list).size() == 2);
		assertEquals("[Love the new jeans rack!, Thanks for the gift.]", messages(list).toString());
	}

	@Test
	public void aCommentOnAVisitedNeighboursWallReachesTheirWall() throws Exception {
		// VisitingActivity is built only after foreignProfileInfo is filled, because its name
		// label and wall come from that visited profile.
		CallCenter.getGameActivity().gotoFriendsBoard("pb2x");
		await(() -> GameContext.instance().foreignProfileInfo != null);
		VisitingActivity visiting = Robolectric.buildActivity(VisitingActivity.class).setup().get();
		assertEquals("Lena's Wall", text(visiting.getWindow().getDecorView(), R.id.name_label));
		View list = visiting.findViewById(R.id.list_view);
		await(() -> !messages(list).isEmpty());
		assertEquals("[Your dresses look great.]", messages(list).toString());
		// only the player's own wall has delete buttons
		assertEquals(View.GONE, list.findViewById(R.id.remove_comment_button).getVisibility());

		((EditText) list.findViewById(R.id.text)).setText("See you at the sale!");
		list.findViewById(R.id.post_comment_button).performClick();
		// On the visited wall the new comment is also listed first.
		await(() -> messages(list).size() == 2);
		assertEquals("[See you at the sale!, Your dresses look great.]", messages(list).toString());
	}

	@Test
	public void theAvatarEditorsSaveStoresTheAvatarOnTheServerWithBoughtItemsOnly() throws Exception {
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		profile.findViewById(R.id.invite_friends_button).performClick();
		// The avatar string is kept so the test can show the refused save leaves it unchanged.
		String avatar = GameContext.instance().userInfo.avatar;

		// the Denim Jacket (120 coins) tried on but not bought: the server refuses, the avatar stays
		ChangeAvatarDialogView editor = editor(profile);
		// Trying on item 3204 does not buy it, so the server refuses the save and answers with a
		// message instead.
		wear(editor, "Tops", 3204);
		editor.findViewById(R.id.ok_button).performClick();
		await(() -> ViewUtil.showingOverlay(MessageDialogView.class));
		assertEquals("Buy the Denim Jacket before you wear it.",
				text(views(profile.getWindow().getDecorView(), MessageDialogView.class).get(0), R.id.description_label));
		assertEquals(avatar, GameContext.instance().userInfo.avatar);
		ViewUtil.handleBackPressed();

		// other hair and the jacket, bought in the editor: both are kept
		editor = editor(profile);
		wear(editor, "Hair", 3104);
		// wear returns the tapped cell, whose purchase button buys the jacket before the save.
		wear(editor, "Tops", 3204).findViewById(R.id.purchase_button).performClick();
		editor.findViewById(R.id.ok_button).performClick();
		// A successful save closes the editor at once; the server's answer arrives later as a
		// toast.
		assertFalse(ViewUtil.showingOverlay(ChangeAvatarDialogView.class));
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Your avatar was successfully changed!", ShadowToast.getTextOfLatestToast());
		// The stored avatar is JSON, and parsing it shows the hair_front and top slots hold the
		// chosen ids.
		ProfileAvatar saved = ProfileAvatar.profileAvatarFromJson(GameContext.instance().userInfo.avatar);
		assertEquals(3104, saved.items.get("hair_front").intValue());
		assertEquals(3204, saved.items.get("top").intValue());
	}

	private static ChangeAvatarDialogView editor(ProfileActivity profile) throws Exception {
		// Each call opens a new editor and lets the loop run briefly so it is shown before it is
		// looked up. get(0) assumes the earlier editor is closed.
		profile.findViewById(R.id.avatar_button).performClick();
		Start.runGameLoop(100);
		return views(profile.getWindow().getDecorView(), ChangeAvatarDialogView.class).get(0);
	}

	/** Taps the tab, then the item's cell (it is worn); the cell. */
	private static AvatarItemView wear(ChangeAvatarDialogView editor, String tab, int itemId) {
		// Tapping the tab whose label matches fills the grid with that category's items.
		for (Button button : views(editor, Button.class)) {
			if (button.getText().toString().equals(tab)) {
				button.performClick();
			}
		}
		for (AvatarItemView cell : views(editor, AvatarItemView.class)) {
			// Cells with no item are skipped; the first cell with the wanted id is tapped and
			// returned.
			if (cell.item != null && cell.item.id == itemId) {
				cell.findViewById(R.id.item_button).performClick();
				return cell;
			}
		}
		// Fails with both the item id and the tab name, so a missing item is easy to trace.
		throw new AssertionError(itemId + " is not in the " + tab + " tab");
	}

	private static List<String> messages(View list) {
		List<String> messages = new ArrayList<String>();
		for (WallRowView row : views(list, WallRowView.class)) {
			messages.add(text(row, R.id.message_label));
		}
		return messages;
	}

	/** Lets the game loop run until the server's answer has had its effect. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// After ten seconds it returns quietly, and the next assertion reports the failure.
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
			Start.runGameLoop(20);
		}
	}

	/**
	 * Returns the first view of the type whose name label matches, or fails. Every searched view
	 * needs a name_label, or text throws.
	 */
	private static <T extends View> T named(View root, Class<T> type, String name) {
		for (T view : views(root, type)) {
			if (text(view, R.id.name_label).equals(name)) {
				return view;
			}
		}
		throw new AssertionError(name + " is not listed");
	}

	private static String text(View root, int id) {
		// A missing id leaves the cast null, so getText throws NullPointerException.
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
