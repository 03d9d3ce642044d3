/*
 * Drive star that can register a repeating game loop timer that calls selfRefresh, a no-op left
 * for subclasses to fill in. The timer is keyed by a per-instance name, so setting a frequency of
 * 0 or calling dealloc removes it by that name.
 */
package com.belratix.dolphin.view;

import com.belratix.app.controllers.GameController;
import com.belratix.dolphin.controllers.helpers.GameLoopTimerSelector;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;

/**
 * A drive star that the game loop calls back every refreshFrequency ticks (30 a second) through
 * selfRefresh; a frequency of 0 means never.
 */
public class SelfRefreshDriveStar extends DriveStar {
	private static final double TICKS_PER_SECOND = 30.0;

	private int refreshFrequency;
	private final String timerName = "SelfRefreshDriveStar@" + System.identityHashCode(this);

	public SelfRefreshDriveStar(DriveModel m) {
		super(m);
	}

	public SelfRefreshDriveStar(DriveModel m, int refreshFrequency) {
		super(m);
		setRefreshFrequency(refreshFrequency);
	}

	public int refreshFrequency() {
		return refreshFrequency;
	}

	public void setRefreshFrequency(int frequency) {
		refreshFrequency = frequency;
		GameController controller = GameController.instance();
		if (frequency > 0) {
			// The frequency counts ticks: 15 gives 0.5 seconds and 30 gives one second, used for
			// both interval arguments of the timer.
			double interval = frequency / TICKS_PER_SECOND;
			controller.addGameLoopTimerSelector(GameLoopTimerSelector.timerSelector(timerName, new Runnable() {
				public void run() {
					selfRefresh();
				}
			}, interval, interval, true));
		} else {
			controller.removeGameLoopTimerSelector(timerName);
		}
	}

	protected void selfRefresh() {
	}

	@Override
	public void dealloc() {
		// Only a running timer needs removing, and super.dealloc runs after it is gone.
		if (refreshFrequency > 0) {
			setRefreshFrequency(0);
		}
		super.dealloc();
	}
}
