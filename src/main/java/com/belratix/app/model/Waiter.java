/*
 * Keeps one shared instance, created lazily. Its only action lowers a counter's piece count by one
 * through BoardManager and ignores a null or empty counter.
 */
package com.belratix.app.model;

/**
 * Serves the customers who have paid: each paid order takes one piece off its counter.
 */
public class Waiter {
	private static Waiter instance;

	public static Waiter instance() {
		if (instance == null) {
			instance = new Waiter();
		}
		return instance;
	}

	/** Hands out one piece from the counter; BoardManager records the change. */
	public void orderFoodFromCounter(Cell counter) {
		if (counter != null && counter.getState() > 0) {
			BoardManager.instance().updateCounter(counter, counter.getState() - 1);
		}
	}
}
