/*
 * Checks that RootGameContext treats a key as valid only if its timestamp was updated within the
 * given number of seconds. It also checks the login-elapsed counter. The test writes _timestamps
 * and _lastLoginTime directly to age them, so it never waits.
 */
package com.belratix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RootGameContextTest {
	@Test
	public void keyIsValidOnlyWithinItsTimeoutAndUntilRemoved() {
		RootGameContext context = new RootGameContext();
		assertFalse(context.isKeyValid("groupMarker", 30));

		context.updateTimestampForKey("groupMarker");
		assertTrue(context.isKeyValid("groupMarker", 30));
		assertFalse(context.isKeyValid("news", 30));

		// 31 seconds is past the 30-second timeout but within 60, so the same key is invalid under
		// one and valid under the other.
		context._timestamps.put("groupMarker", System.currentTimeMillis() - 31000L);
		assertFalse(context.isKeyValid("groupMarker", 30));
		assertTrue(context.isKeyValid("groupMarker", 60));

		context.removeTimestampForKey("groupMarker");
		assertFalse(context.isKeyValid("groupMarker", 60));

		context.updateTimestampForKey("news");
		context.reset();
		assertFalse(context.isKeyValid("news", 60));
	}

	@Test
	public void secondsSinceLastLoginCountsFromTheLogin() {
		RootGameContext context = new RootGameContext();
		assertEquals(0, context.secondsSinceLastLogin());
		context._lastLoginTime = System.currentTimeMillis() - 5000L;
		// 5000 ms is reported as whole seconds, so the expected value is 5.
		assertEquals(5, context.secondsSinceLastLogin());
	}
}
