/*
 * Holds one scheduled task with its due time in uptime milliseconds. The game loop calls
 * fireIfReady, which checks whether the time has come and moves the due time on; fire runs the
 * task and clears isValid for one-shot selectors.
 */
package com.belratix.dolphin.controllers.helpers;

import android.os.SystemClock;

/**
 * A named task that the game loop runs after a delay and then every interval seconds. An interval
 * of 0, or repeats set to false, makes it a one-shot task that becomes invalid once it has fired.
 * The times are kept on the selector's own clock (SystemClock), not on the loop's tick length.
 */
public class GameLoopTimerSelector {
	public String name;
	public boolean isValid;

	private Runnable task;
	private double interval;
	private boolean repeats;
	private long nextFireTime;

	public GameLoopTimerSelector(String name, Runnable task, double delay, double interval, boolean repeats) {
		this.name = name;
		this.task = task;
		this.interval = interval;
		this.repeats = repeats;
		this.isValid = true;
		// delay is in seconds: 0.25 gives a first firing 250 ms after construction.
		this.nextFireTime = SystemClock.uptimeMillis() + (long)(delay * 1000);
	}

	public static GameLoopTimerSelector timerSelector(String name, Runnable task, double delay, double interval, boolean repeats) {
		return new GameLoopTimerSelector(name, task, delay, interval, repeats);
	}

	/**
	 * Runs the task now. A one-shot selector is marked invalid first, so the task may add a new
	 * selector under the same name.
	 */
	public void fire() {
		if (!repeats || interval <= 0) {
			isValid = false;
		}
		task.run();
	}

	/**
	 * Fires when the due time has come; a repeating selector is then due one interval later, or
	 * one interval after now when the loop has fallen behind.
	 */
	public void fireIfReady() {
		long now = SystemClock.uptimeMillis();
		if (now >= nextFireTime) {
			nextFireTime += (long)(interval * 1000);
			// Missed firings are not replayed: with a 1 s interval due at 1000 and now at 3500,
			// 2000 is already past, so the next is set to 4500 and the task runs once. An interval
			// of 0 always lands here.
			if (nextFireTime <= now) {
				nextFireTime = now + (long)(interval * 1000);
			}
			fire();
		}
	}
}
