/*
 * Checks the storage screen and placing an item from storage. It clears the stored-items timestamp
 * to force a fresh fetch and checks that the screen lists only clothing. Choosing item 1401 closes
 * the screen and puts the game into storage mode with that item. Two taps on a free tile place the
 * item and remove it from storage. A further placement with none left puts the game into move mode
 * and shows an info message.
 */
package com.belratix.app.activity;

import static com.belratix.app.activity.Screens.names;
import static com.belratix.app.activity.Screens.tapFloor;
import static com.belratix.app.activity.Screens.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Board;
import com.belratix.dolphin.controllers.helpers.GameMode;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.view.StorageItemView;
import com.belratix.host.Start;
import com.belratix.host.gl.ShadowGLView;
import com.belratix.host.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.Robolectric;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowGLView.class)
public class StorageActivityTest {
	@Test
	public void storageListsTheServersClothesAndAStoredItemIsPlacedFromStorageMode() throws Exception {
		GameServer server = GameServer.start();
		try {
			GameActivity game = Start.launch(server);
			// an outdated list is fetched again from the server
			GameContext.instance().removeTimestampForKey("storedItems");
			// The screen is built directly and not followed from an intent, so it starts without
			// extras.
			StorageActivity storage = Robolectric.buildActivity(StorageActivity.class).setup().get();
			// The loop has to run so that the server's answer to the refetch arrives before the
			// list is read.
			Start.runGameLoop(1500);
			// the palm and the table are stored too, but the screen lists clothes only
			assertEquals("[Leather Jackets]", names(views(storage, StorageItemView.class)).toString());

			storage.itemSelected(1401, false);
			// Selecting an item closes the screen right away, and the game takes over in storage
			// mode.
			assertTrue(storage.isFinishing());
			assertEquals(GameMode.GameModeStorage, game.mode);
			assertEquals(1401, game.getCurrentItemId());

			Vertex point = Vertex.make(2, 0, 1);
			// The tile is checked to be empty first, so the cell found later must come from this
			// placement.
			assertNull(Board.currentBoard().getCell(point));
			tapFloor(game, 2, 1);
			// The second tap on the same tile confirms the spot the first one suggested; one tap
			// alone is not expected to place anything.
			tapFloor(game, 2, 1);
			Start.runGameLoop(1500);
			assertEquals(1401, Board.currentBoard().getCell(point).itemId);
			// Once the single stored piece is on the floor, no entry is left under the key "1401"
			// at all, not even an entry with a count of zero.
			assertNull(GameContext.instance().storedItems().get("1401"));
			// with the only palm out of storage, the next placing leaves storage mode and says why
			tapFloor(game, 3, 1);
			tapFloor(game, 3, 1);
			Start.runGameLoop(1500);
			assertEquals(GameMode.GameModeMove, game.mode);
			assertEquals("You have no more in your inventory.",
					((TextView) game.findViewById(R.id.info_message_label)).getText().toString());
			// Tile (3, 1) stays empty, which shows that the refused placement left no cell behind.
			assertNull(Board.currentBoard().getCell(Vertex.make(3, 0, 1)));
		} finally {
			server.stop();
		}
	}
}
