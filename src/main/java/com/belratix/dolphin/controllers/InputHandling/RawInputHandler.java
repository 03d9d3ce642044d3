/*
 * Keeps one shared state machine for the current touch. touchesBegan records the start,
 * touchesMoved turns movement past TAP_SLOP into drag steps, a second finger switches to pinching,
 * and touchesEnded or touchesCancelled reports the end and resets the flags. Callers share the
 * instance from instance(), and each touch is expected to arrive as begin, moves, then end or
 * cancel.
 */
package com.belratix.dolphin.controllers.InputHandling;

import android.view.MotionEvent;

import com.belratix.app.controllers.InputHandling.GameInputHandler;
import com.belratix.dolphin.drive.geometry.CGPoint;

/**
 * Turns the raw touches of the board view (and of market items dragged onto it) into taps, drags
 * and pinches for GameInputHandler.
 */
public class RawInputHandler {
	/** Screen pixels a finger may move before a touch counts as a drag rather than a tap. */
	private static final float TAP_SLOP = 10f;

	private static RawInputHandler instance = null;

	/** Orientation of the screen the board is shown in (screen shots are taken in it). */
	public int orientation;

	private boolean touchDetected;
	private boolean dragging;
	private boolean multiTouch;
	/** False for a touch that began off the board (a market item dragged onto it): it never taps. */
	private boolean boardTouch;
	private CGPoint touchStart;
	private CGPoint lastPoint;
	private float pinchDistance;

	public static RawInputHandler instance() {
		if (instance == null) {
			instance = new RawInputHandler();
		}
		return instance;
	}

	/** True while a finger is down on the board. */
	public boolean getTouchDetected() {
		return touchDetected;
	}

	public void touchesBegan(MotionEvent event) {
		// The float overload resets boardTouch to false, so it must run before boardTouch is set
		// here.
		touchesBegan(event.getX(), event.getY());
		boardTouch = true;
	}

	public void touchesBegan(float x, float y) {
		touchDetected = true;
		boardTouch = false;
		dragging = false;
		multiTouch = false;
		touchStart = new CGPoint(x, y);
		lastPoint = touchStart;
	}

	/**
	 * A second finger turns the touch into a pinch; a drag in progress ends where it is.
	 */
	public void multiTouchBegan(MotionEvent event) {
		if (dragging) {
			GameInputHandler.instance().dragEndedAt(lastPoint);
			dragging = false;
		}
		multiTouch = true;
		pinchDistance = pointerDistance(event);
	}

	public void touchesMoved(MotionEvent event) {
		if (multiTouch) {
			if (event.getPointerCount() >= 2) {
				float distance = pointerDistance(event);
				// Each step scales by the ratio to the previous event's spread, not to the pinch
				// start: fingers moving from 200 to 220 pixels apart give pinch(1.1, midpoint). A
				// zero spread is skipped so nothing is divided by it.
				if (pinchDistance > 0 && distance > 0) {
					CGPoint center = new CGPoint((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
					GameInputHandler.instance().pinch(distance / pinchDistance, center);
				}
				pinchDistance = distance;
			}
		} else {
			touchesMoved(event.getX(), event.getY());
		}
	}

	public void touchesMoved(float x, float y) {
		if (!touchDetected || multiTouch) {
			return;
		}
		CGPoint point = new CGPoint(x, y);
		// Nothing happens until the finger leaves a 10-pixel circle round the start: from
		// (100,100), a move to (105,105) is about 7.1 away and ignored, while one to (108,108) is
		// about 11.3 away and starts the drag.
		if (!dragging && distance(touchStart, point) < TAP_SLOP) {
			return;
		}
		// The first step runs from touchStart, since lastPoint is still there, and is flagged by
		// !dragging being true.
		GameInputHandler.instance().dragFrom(lastPoint, point, !dragging);
		dragging = true;
		lastPoint = point;
	}

	public void touchesEnded(MotionEvent event) {
		touchesEnded(event.getX(), event.getY());
	}

	/**
	 * The last finger up: a board touch that never moved is a tap where it began, a drag ends;
	 * the end of a pinch does nothing more.
	 */
	public void touchesEnded(float x, float y) {
		if (touchDetected && !multiTouch) {
			if (dragging) {
				GameInputHandler.instance().dragEndedAt(new CGPoint(x, y));
			} else if (boardTouch) {
				GameInputHandler.instance().tapAt(touchStart);
			}
		}
		touchDetected = false;
		dragging = false;
		multiTouch = false;
	}

	public void touchesCancelled(MotionEvent event) {
		// A cancelled touch never taps; a drag ends at the last point reported, since the cancel's
		// own position is not used.
		if (dragging) {
			GameInputHandler.instance().dragEndedAt(lastPoint);
		}
		touchDetected = false;
		dragging = false;
		multiTouch = false;
	}

	private static float pointerDistance(MotionEvent event) {
		if (event.getPointerCount() < 2) {
			return 0;
		}
		return distance(new CGPoint(event.getX(0), event.getY(0)), new CGPoint(event.getX(1), event.getY(1)));
	}

	private static float distance(CGPoint a, CGPoint b) {
		float dx = a.x - b.x;
		float dy = a.y - b.y;
		return (float)Math.sqrt(dx * dx + dy * dy);
	}
}
