/*
 * Two hooks per result let a listener prepare before the call's delegate acts, and react after.
 */
package com.belratix.base;

/** Hears every call result, before and after the call's own delegate gets it. */
public interface StormApiDelegate {
	void willReceiveResult(StormHashMap callResult);

	void didReceiveResult(StormHashMap callResult);
}
