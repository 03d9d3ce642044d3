/*
 * Exercises StormApi end to end against a local GameServer: login, a refused call, a call to a
 * stopped server, and change events sent along with a regular call. Each call reports through a
 * StormApiRequestDelegate. The Answer helper stores the result and pumps the Robolectric main
 * looper until it arrives. GameContext is a singleton shared across tests, so setup points the
 * static API_URL at the server and sets the board type, and teardown restores Home.
 */
package com.belratix.dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belratix.app.AppConfig;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.Board;
import com.belratix.app.model.Item;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.CurrentBoardType;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.host.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StormApiTest {
	private GameServer server;

	/** Keeps the answer a call's delegate got. */
	static class Answer implements StormApiRequestDelegate {
		/**
		 * Stays null until the delegate is called, which is what await polls for.
		 */
		StormHashMap result;

		public void apiCalledWithResult(StormHashMap result) {
			this.result = result;
		}

		/** Lets the main looper run the delivered results until this call's answer is in. */
		StormHashMap await() throws InterruptedException {
			// Idles the main looper before each sleep so results already posted are delivered at
			// once. After 15 seconds it stops, and assertNotNull fails instead of the test
			// hanging.
			for (long end = System.currentTimeMillis() + 15000; result == null && System.currentTimeMillis() < end;) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			assertNotNull("no answer", result);
			return result;
		}
	}

	@Before
	public void startServer() throws Exception {
		server = GameServer.start();
		// API_URL is static, so every StormApi call goes to this server until it is overwritten.
		AppConfig.API_URL = server.apiUrl();
		// No game screen here: with no current board the data update switches no board.
		GameContext.instance().setBoardType(CurrentBoardType.RpgArea);
	}

	@After
	public void stopServer() {
		server.stop();
		GameContext.instance().setBoardType(CurrentBoardType.Home);
	}

	/**
	 * Every test logs in first, so the session and user info are in GameContext before any other
	 * call.
	 */
	private StormHashMap login() throws InterruptedException {
		Answer answer = new Answer();
		StormApi.instance().login(answer);
		return answer.await();
	}

	@Test
	public void loginFillsTheGameContextWithModelObjects() throws Exception {
		assertTrue(login().getBoolean("success"));

		GameContext context = GameContext.instance();
		// The session token must be non-empty after a successful login.
		assertTrue(context.session.getString("token").length() > 0);
		UserInfo userInfo = context.userInfo;
		assertEquals("Mia", userInfo.name);
		assertEquals(2500, userInfo.cash);
		assertEquals(4, userInfo.getLevel());
		assertTrue(context.appConstants instanceof AppConstants);
		assertEquals(1100, context.appConstants.groundTileItemIdOffset);
		Board board = context.board;
		assertEquals(960, board.width);
		assertEquals(11, board.getCells().size());
		Item rack = Item.loadById(1803);
		assertTrue(rack.isRack());
		assertEquals(2, context.groupMembers.size());
	}

	@Test
	public void refusedAndUnansweredCallsReachTheDelegateAsFailures() throws Exception {
		login();
		// The hash covers the comment as written; Latin-1 sends the euro sign as '?', so the
		// server's hash differs and it refuses the call, and the change event it carried is not
		// sent again.
		ChangeEvent.UserInfo musicOff = new ChangeEvent.UserInfo();
		musicOff.setting = "isMusicSoundEnabled";
		musicOff.value = "0";
		GameContext.instance().addChangeEvent(musicOff);
		Answer refused = new Answer();
		StormApi.instance().postComment("Nice \u20ac prices", "me", refused);
		assertFalse(refused.await().getBoolean("success"));
		// callSucceeded must agree with the false success flag of a refused result.
		assertFalse(StormApi.callSucceeded(refused.result));
		// The queued event was taken off the queue with the refused call and is not kept for a
		// retry.
		assertFalse(GameContext.instance().hasChangeEvents());

		// Starting a second server and stopping it at once leaves a URL with nothing listening
		// behind it, so the next call cannot connect.
		GameServer gone = GameServer.start();
		AppConfig.API_URL = gone.apiUrl();
		gone.stop();
		Answer unanswered = new Answer();
		StormApi.instance().getNewsFeed(unanswered);
		assertFalse(unanswered.await().getBoolean("success"));
		// A failure to connect carries connectionError as well as success false, which tells it
		// apart from the refusal above.
		assertTrue(unanswered.result.getBoolean("connectionError"));
	}

	@Test
	public void changeEventsRideOnTheNextCallAndAreAcknowledged() throws Exception {
		login();
		GameContext context = GameContext.instance();
		ChangeEvent.UserInfo musicOff = new ChangeEvent.UserInfo();
		// The event is stamped with the game context's own clock rather than system time.
		musicOff.time = context.now();
		musicOff.setting = "isMusicSoundEnabled";
		musicOff.value = "0";
		context.addChangeEvent(musicOff);

		Answer bought = new Answer();
		StormApi.instance().buyItem(991, bought);
		StormHashMap result = bought.await();

		assertTrue(result.getBoolean("success"));
		assertFalse(context.hasChangeEvents());
		// The acknowledged version is checked both in the raw result and in userInfo, which the
		// answer updates too.
		assertEquals(musicOff.version, result.getInt("changeEventVersion"));
		assertEquals(musicOff.version, context.userInfo.changeEventVersion);
		assertFalse(context.userInfo.isMusicSoundEnabled);
		// After login, cash is 2500 (see the first test); the buy's answer is expected to leave it
		// at 5000.
		assertEquals(5000, context.userInfo.cash);
	}
}
