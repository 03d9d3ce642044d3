/*
 * One callback per call; each StormApi method takes one and hands it the result map.
 */
package com.belratix.base;

/** Receives the result of one server call. */
public interface StormApiRequestDelegate {
	void apiCalledWithResult(StormHashMap result);
}
