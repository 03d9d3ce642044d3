/*
 * Plays a visitor who helps at neighbours' counters, using a local server. It moves through
 * MainMenuActivity and SocialActivity to a neighbour's store. There a double tap on a counter
 * spends one water and pays cash and karma, and the counter turns watered. After the helps reach
 * the server, it checks that a helped counter is refused, that the karma board shows the player's
 * new total and that Lena's store loads again with the help kept. visit and neighbors go back home
 * first when the board shown is foreign.
 */
package com.belratix.app.activity;

import static com.belratix.app.activity.Screens.open;
import static com.belratix.app.activity.Screens.tapFloor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Board;
import com.belratix.app.view.KarmaRowView;
import com.belratix.app.view.NeighborRowView;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.activity.MainMenuActivity;
import com.belratix.dolphin.activity.SocialActivity;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.host.Start;
import com.belratix.host.gl.ShadowGLView;
import com.belratix.host.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A visitor helps at a neighbour's counters: Menu, Neighbors, Visit, then taps on the board. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowGLView.class)
public class NeighborHelpTest {
	@Test
	public void tappingAStockedCounterTwiceHelpsItOnceAndUsesTheNeighboursWater() throws Exception {
		GameServer server = GameServer.start();
		try {
			GameActivity game = Start.launch(server);
			// Closes the welcome back view so the game screen's buttons can be reached.
			ViewUtil.handleBackPressed(); // the welcome back view
			UserInfo user = GameContext.instance().userInfo;
			TextView water = (TextView) game.findViewById(R.id.watering_label);

			visit(game, "Lena");
			// The watering label at Lena's store reads 3 before any help.
			assertEquals("3", water.getText().toString());
			long cash = user.cash;
			int karma = user.karmaAmount;
			// The double tap in help gives one help and spends one water.
			help(game, 2, 2); // her display table
			assertEquals("2", water.getText().toString());
			// One help pays 10 cash and 1 karma.
			assertEquals(cash + 10, user.cash);
			assertEquals(karma + 1, user.karmaAmount);
			assertTrue(Board.currentBoard().getCell(Vertex.make(2, 0, 2)).isWatered());

			// a helped counter is refused (once the help's reward has flown home)
			Start.runGameLoop(3000);
			tapFloor(game, 2, 2);
			Start.runGameLoop(1000);
			// The refused tap spends no water, and the info label names the counter.
			assertEquals("2", water.getText().toString());
			assertEquals("Display Table was already helped today.",
					((TextView) game.findViewById(R.id.info_message_label)).getText().toString());

			visit(game, "Tom");
			// The label still reads 2 at Tom's store, and his help brings it to 1.
			assertEquals("2", water.getText().toString());
			help(game, 2, 3); // his rack
			assertEquals("1", water.getText().toString());
			assertEquals(karma + 2, user.karmaAmount);

			// the karma board asks again for group data half a minute old: the player's row has both helps
			Start.runGameLoop(3000); // the helps reach the server
			// Polls until the group key is no longer valid for 30, so the Social screen opened
			// next fetches group data again.
			while (GameContext.instance().isKeyValid("groupMarker", 30)) {
				Start.runGameLoop(500);
			}
			SocialActivity social = neighbors(game);
			Start.runGameLoop(1000);
			// The player's row, "Mia", must show both helps: with 5 karma before, "7 Karma".
			assertEquals((karma + 2) + " Karma", ((TextView) Screens.named(Screens.views(social, KarmaRowView.class), "Mia")
					.findViewById(R.id.karma_label)).getText().toString());
			social.findViewById(R.id.close_button).performClick();

			// the server took both helps: Lena's store comes back with less water, her table helped
			visit(game, "Lena");
			// Lena's label now reads 2, one less than the 3 seen on the first visit.
			assertEquals("2", water.getText().toString());
			assertTrue(Board.currentBoard().getCell(Vertex.make(2, 0, 2)).isWatered());
		} finally {
			server.stop();
		}
	}

	/**
	 * Two taps on the tile, then 1500 of game loop for the help to be applied.
	 */
	private static void help(GameActivity game, float x, float z) throws InterruptedException {
		tapFloor(game, x, z);
		tapFloor(game, x, z);
		Start.runGameLoop(1500);
	}

	/** From the game screen (home or a neighbour's store): Menu, Neighbors, the neighbour's Visit. */
	private static void visit(GameActivity game, String name) throws Exception {
		SocialActivity social = neighbors(game);
		social.findViewById(R.id.my_neighbors_button).performClick();
		// Lets the neighbour list fill in before the row is looked up by name.
		Start.runGameLoop(500);
		Screens.named(Screens.views(social, NeighborRowView.class), name).findViewById(R.id.visit_button).performClick();
		// Gives the neighbour's store time to load.
		Start.runGameLoop(1500);
	}

	/** From the game screen (home or a neighbour's store): Menu, Neighbors. */
	private static SocialActivity neighbors(GameActivity game) throws Exception {
		// On a neighbour's board the home button is pressed first and the loop run, so the own
		// store is back before the menu opens.
		if (GameContext.instance().isCurrentBoardForeign()) {
			game.findViewById(R.id.visitor_home_button).performClick();
			Start.runGameLoop(1000);
		}
		game.findViewById(R.id.main_menu_button).performClick();
		MainMenuActivity menu = open(game, MainMenuActivity.class);
		// Clicks each menu button whose text is "Neighbors".
		for (Button button : Screens.views(menu, Button.class)) {
			if (button.getText().toString().equals("Neighbors")) {
				button.performClick();
			}
		}
		return open(menu, SocialActivity.class);
	}
}
