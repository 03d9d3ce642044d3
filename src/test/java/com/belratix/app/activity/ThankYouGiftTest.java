/*
 * Drives three social flows against a fresh server and game for each test: accepting a gift and
 * thanking the sender, sending a requested part that completes a quest, and deleting a wall
 * comment just before a tab switch. Setup clears all overlays and presses Back once, so every test
 * starts on the bare game screen. Replies from the server only take effect while the game loop
 * runs, so every wait goes through await, which runs the loop in 20 ms steps for up to 10 s.
 * Screens that one click starts are followed with open, which also checks which class was started.
 */
package com.belratix.app.activity;

import static com.belratix.app.activity.Screens.open;
import static com.belratix.app.activity.Screens.named;
import static com.belratix.app.activity.Screens.views;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.view.ProfileDetailsView;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.activity.GameActivityBase.GameDisplayState;
import com.belratix.dolphin.activity.GiftRecipientActivity;
import com.belratix.dolphin.activity.MessageCenterActivity;
import com.belratix.dolphin.activity.ProfileActivity;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.view.FoodGiftItemView;
import com.belratix.dolphin.view.MessageDialogView;
import com.belratix.dolphin.view.PartRequestRowView;
import com.belratix.dolphin.view.QuestMasteryDialogView;
import com.belratix.dolphin.view.QuestProgressDialogView;
import com.belratix.dolphin.view.ReceivedGiftRowView;
import com.belratix.dolphin.view.RecipientsRowView;
import com.belratix.dolphin.view.WallRowView;
import com.belratix.host.Start;
import com.belratix.host.gl.ShadowGLView;
import com.belratix.host.server.GameServer;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A gift accepted in the message center is thanked through the gift screen, whose Back leads back
 * there; a part sent there completes a quest as a gift does; the profile outlives a quick tab
 * switch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowGLView.class)
public class ThankYouGiftTest {
	private GameServer server;
	private GameActivity game;

	@Before
	public void launch() throws Exception {
		server = GameServer.start();
		game = Start.launch(server);
		// Overlays are removed before Back is pressed, so the Back press reaches the view named in
		// the comment and not an overlay.
		ViewUtil.popAllOverlays();
		ViewUtil.handleBackPressed(); // the welcome back view
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void theThankYouButtonSendsTheSenderAGift() throws Exception {
		MessageCenterActivity messages = Robolectric.buildActivity(MessageCenterActivity.class).setup().get();
		View list = messages.findViewById(R.id.main_view);
		// The rows only exist after the server's message list has been processed, so the test
		// waits for at least one before it looks for Lena's row.
		await(() -> !views(list, ReceivedGiftRowView.class).isEmpty());
		named(views(list, ReceivedGiftRowView.class), "Lena").findViewById(R.id.use_gift_button).performClick();
		await(() -> ViewUtil.showingOverlay(MessageDialogView.class));
		// Accepting the gift puts one piece of item 602 into storage, which the test reads from
		// the stored items.
		assertEquals(1, GameContext.instance().storedItems().get("602").count);
		// the accepted gift's row loses its buttons
		assertEquals(View.GONE, named(views(list, ReceivedGiftRowView.class), "Lena").findViewById(R.id.use_gift_button).getVisibility());
		// The dialog's main button starts the gift screen, which open then follows and checks.
		views(messages, MessageDialogView.class).get(0).findViewById(R.id.main_button).performClick();
		GiftActivity gifts = open(messages, GiftActivity.class);
		named(views(gifts, FoodGiftItemView.class), "Jeans").findViewById(R.id.item_button).performClick();
		GiftRecipientActivity recipients = open(gifts, GiftRecipientActivity.class);
		// The wait lasts until both neighbors are listed, so the checkbox images below are read
		// from complete rows.
		await(() -> views(recipients, RecipientsRowView.class).size() == 2);
		List<RecipientsRowView> rows = views(recipients, RecipientsRowView.class);
		// The sender of the accepted gift is checked in advance and the other neighbor is not. The
		// images are compared by the drawable resource they were created from.
		assertEquals(R.drawable.dialog_checkbutton_selected, checkImage(named(rows, "Lena")));
		assertEquals(R.drawable.dialog_checkbutton, checkImage(named(rows, "Tom")));

		recipients.findViewById(R.id.send_button).performClick();
		await(() -> ViewUtil.showingOverlay(MessageDialogView.class));
		// "(1 neighbor)" counts only the recipient who was checked, so Tom's unchecked row did not
		// receive a gift.
		assertEquals("You sent Jeans (1 neighbor).", text(views(recipients, MessageDialogView.class).get(0), R.id.description_label));

		// Back on the recipients, then on the gift screen, lead to the message center where the gift was used
		recipients.findViewById(R.id.back_button).performClick();
		// Back on the recipient screen starts a new gift screen rather than only closing, and open
		// checks the class of that new intent.
		GiftActivity again = open(recipients, GiftActivity.class);
		again.findViewById(R.id.back_button).performClick();
		// Only the class check inside open matters here; the built message center is not used.
		open(again, MessageCenterActivity.class);
	}

	@Test
	public void aPartSentFromTheMessagesCompletesTheQuestWithItsDialog() throws Exception {
		// the visits of "Good Neighbors" finished with gems, so that it needs only a gift
		game.setDisplayState(GameDisplayState.Home);
		game.findViewById(R.id.quest_button1).performClick();
		views(game, QuestProgressDialogView.class).get(0).findViewById(R.id.quest_progress_row_view1)
				.findViewById(R.id.finish_with_fp_button).performClick();
		// Clearing the quest dialogs means the later wait for a MessageDialogView cannot be met by
		// a dialog left over from this step.
		ViewUtil.popAllOverlays();

		MessageCenterActivity messages = Robolectric.buildActivity(MessageCenterActivity.class).setup().get();
		View list = messages.findViewById(R.id.main_view);
		await(() -> !views(list, PartRequestRowView.class).isEmpty());
		named(views(list, PartRequestRowView.class), "Tom").findViewById(R.id.send_button).performClick();
		await(() -> ViewUtil.showingOverlay(MessageDialogView.class));
		// The mastery dialog is looked up in the game's window, not the message center's, because
		// that is where the test expects it to open.
		assertEquals("Good Neighbors", text(views(game, QuestMasteryDialogView.class).get(0), R.id.name_label));
		assertEquals(4, GameContext.instance().userInfo.totalSentGifts);
		ViewUtil.popAllOverlays();
		game.findViewById(R.id.quest_button1).performClick();
		// The last QuestProgressDialogView in layout order is the one this click opened, because
		// views lists nested views in screen order.
		List<QuestProgressDialogView> opened = views(game, QuestProgressDialogView.class);
		assertEquals("Denim Days", text(opened.get(opened.size() - 1), R.id.header_label));
	}

	@Test
	public void aCommentDeletedJustBeforeATabSwitchLeavesTheProfileRunning() throws Exception {
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		View list = profile.findViewById(R.id.list_view);
		await(() -> !views(list, WallRowView.class).isEmpty());
		views(list, WallRowView.class).get(0).findViewById(R.id.remove_comment_button).performClick();
		// The tab switch happens before any game loop runs, so the server's reply to the delete is
		// handled only after the switch, as the inline comment describes.
		profile.findViewById(R.id.invite_friends_button).performClick();
		// the answer comes after the switch
		await(() -> ViewUtil.showingOverlay(MessageDialogView.class));
		assertEquals("The comment was deleted.", text(views(profile, MessageDialogView.class).get(0), R.id.description_label));
		// Exactly one ProfileDetailsView after the reply shows the profile was neither lost nor
		// built twice by the switch.
		assertEquals(1, views(profile, ProfileDetailsView.class).size());
	}

	private static int checkImage(View row) {
		// The shadow records which resource the drawable was loaded from, which can be compared
		// with R.drawable ids because Drawable objects cannot be compared directly.
		return shadowOf(((ImageView) row.findViewById(R.id.check_button)).getDrawable()).getCreatedFromResId();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Lets the game loop run until the server's answer has had its effect. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
			Start.runGameLoop(20);
		}
	}
}
