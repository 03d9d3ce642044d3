/*
 * Drives the social screen against a locally started game server under Robolectric. It launches
 * the game, opens the neighbor list, accepts a pending invite and removes a neighbor. It then
 * checks that the list, the profile's neighbor count and the karma board all show the result.
 * After every click the game loop runs for a while before anything is asserted, so each check sees
 * the state after the loop has processed the request. The helpers read rows straight from the
 * ListView's children, so they see only the rows currently laid out.
 */
package com.belratix.dolphin.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.view.KarmaRowView;
import com.belratix.app.view.NeighborRequestRowView;
import com.belratix.app.view.NeighborRowView;
import com.belratix.dolphin.model.GameContext;
import com.belratix.host.Start;
import com.belratix.host.gl.ShadowGLView;
import com.belratix.host.server.GameServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowGLView.class)
public class SocialActivityTest {
	@Test
	public void acceptingAnInviteAndRemovingANeighborGoThroughTheServerToTheKarmaBoard() throws Exception {
		// The server is stopped in the finally block, so it shuts down even when an assertion
		// fails midway.
		GameServer server = GameServer.start();
		try {
			Start.launch(server);
			// The starting count of two matches the two accepted neighbors the list shows further
			// down.
			assertEquals("2", profileNeighbors());
			SocialActivity social = Robolectric.buildActivity(SocialActivity.class).setup().get();
			social.findViewById(R.id.my_neighbors_button).performClick();
			Start.runGameLoop(500);

			ListView list = (ListView) social.findViewById(R.id.neighbors_list_table);
			// Pending requests and accepted neighbors share one ListView and differ only in row
			// class, so the same list is filtered once per class.
			assertEquals("[Sara]", names(list, NeighborRequestRowView.class).toString());
			assertEquals("[Lena, Tom]", names(list, NeighborRowView.class).toString());

			// Accepting the invite: the server's answer brings the new group, and the list shows
			// Sara among the neighbors with no requests left.
			row(list, NeighborRequestRowView.class, "Sara").findViewById(R.id.accept_button).performClick();
			Start.runGameLoop(500);
			assertEquals(0, GameContext.instance().groupInvites.size());
			assertEquals("[]", names(list, NeighborRequestRowView.class).toString());
			assertEquals("[Lena, Tom, Sara]", names(list, NeighborRowView.class).toString());
			assertEquals("3", profileNeighbors());

			// Removing Tom; the karma board follows the server's group answers
			list.findViewById(R.id.edit_button).performClick();
			row(list, NeighborRowView.class, "Tom").findViewById(R.id.delete_button).performClick();
			Start.runGameLoop(500);
			assertEquals("[Lena, Sara]", names(list, NeighborRowView.class).toString());
			social.findViewById(R.id.karma_board_button).performClick();
			Start.runGameLoop(200);
			// The karma board holds an entry that never appears in the neighbor list, so its
			// contents cannot be a copy of that list.
			assertEquals("[Lena, Sara, Mia]", names((ListView) social.findViewById(R.id.list_view), KarmaRowView.class).toString());
		} finally {
			server.stop();
		}
	}

	/** The neighbour count on the player's profile (its profile tab); the profile is closed again. */
	private static String profileNeighbors() {
		// Builds a fresh ProfileActivity on every call and clicks invite_friends_button before
		// reading neighbor_label, so the label is read from that tab; closing it afterwards keeps
		// later steps from seeing a leftover profile.
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		profile.findViewById(R.id.invite_friends_button).performClick();
		String count = ((TextView) profile.findViewById(R.id.neighbor_label)).getText().toString();
		profile.findViewById(R.id.close_button).performClick();
		return count;
	}

	/**
	 * Collects the name_label text of every child that is an instance of rowClass, in child order;
	 * an empty list gives "[]", and rows the ListView has not laid out are not children and are
	 * missed.
	 */
	private static List<String> names(ListView list, Class<?> rowClass) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			if (rowClass.isInstance(child)) {
				names.add(((TextView) child.findViewById(R.id.name_label)).getText().toString());
			}
		}
		return names;
	}

	/**
	 * Returns the first child of rowClass whose name_label equals name exactly.
	 */
	private static View row(ListView list, Class<?> rowClass, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			if (rowClass.isInstance(child) && ((TextView) child.findViewById(R.id.name_label)).getText().toString().equals(name)) {
				return child;
			}
		}
		// A missing row fails the test with the name, instead of a NullPointerException on the
		// following click.
		throw new AssertionError(name + " is not listed");
	}
}
