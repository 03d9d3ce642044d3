/*
 * Checks how queued change events are numbered and serialized. Starting from changeEventVersion 7,
 * reading the events gives each the next version and clears the queue. Each event is a
 * comma-separated record, and records are joined by semicolons. After the version is moved back,
 * validateChangeEvents drops the events the server has already acknowledged and renumbers the
 * rest.
 */
package com.belratix.dolphin.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameContextTest {
	@Test
	public void changeEventsAreSentAsCsvWithConsecutiveVersions() throws Exception {
		UserInfoTest.load("{'userInfo':{'type':'UserInfo','changeEventVersion':7}}");
		GameContext context = GameContext.instance();
		// Clears any events left from loading, so only this test's events are serialized.
		context.resetChangeEvents();

		ChangeEvent.AddCell add = new ChangeEvent.AddCell();
		add.time = 100;
		add.x = 240;
		add.z = 360;
		add.itemId = 801;
		ChangeEvent.ModifyStateCell sold = new ChangeEvent.ModifyStateCell();
		sold.time = 101;
		sold.x = 240;
		sold.z = 360;
		sold.itemId = 801;
		sold.delta = -3;
		context.addChangeEvent(add);
		context.addChangeEvent(sold);

		// Version 7 plus one per event gives 8 for the cell add and 9 for the state change; the
		// time follows the version, and the type tag comes before the coordinates, item and delta.
		assertEquals("8,100,a,240,360,801;9,101,msc,240,360,801,-3", context.getChangeEvents());
		assertEquals(9, context.userInfo.changeEventVersion);
		assertFalse(context.hasChangeEvents());
		assertEquals("", context.getChangeEvents());

		// after a failed save the sent events come back; the server acknowledged up to version 8
		ChangeEvent.UnlockItem unsent = new ChangeEvent.UnlockItem();
		context.addChangeEvent(add);
		context.addChangeEvent(sold);
		context.addChangeEvent(unsent);
		// With version 8 acknowledged, one of the three re-queued events is dropped and numbering
		// restarts at 9; the unset unlock event is written with time 0 and a 0 field.
		context.userInfo.changeEventVersion = 8;
		context.validateChangeEvents();
		assertEquals(2, context.getNumberOfChangeEvents());
		assertEquals("9,101,msc,240,360,801,-3;10,0,ui,0", context.getChangeEvents());
	}
}
