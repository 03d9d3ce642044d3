/*
 * Turns gestures into board actions in two steps. tapAt, dragFrom, dragEndedAt and pinch only add
 * an InputEvent to a ConcurrentLinkedQueue, and processInputQueue later drains it and runs the
 * matching handler, so the board changes only while the queue is drained. A drag is a run of DRAG
 * events whose first has began set, ended by DRAG_END; whether it moves the cursor's attached cell
 * is decided on that first event and kept in movingAttachedCell until the end. While a dragged
 * cell sits near a screen edge, a repeating game-loop step keyed by EDGE_SCROLL_SELECTOR scrolls
 * the scene; drag end, removePendingDragEvents and resetStateForDPad all remove it.
 */
package com.belratix.app.controllers.InputHandling;

import com.belratix.app.controllers.GameController;
import com.belratix.app.model.Cell;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.controllers.InputHandling.InteractiveReward;
import com.belratix.dolphin.controllers.InputHandling.SelectionHelper;
import com.belratix.dolphin.controllers.helpers.GameLoopTimerSelector;
import com.belratix.dolphin.controllers.helpers.GameMode;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.ScreenMetrics;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.view.RewardBillboardPrimitive;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Queues the gestures RawInputHandler recognises and applies them to the board on the game loop
 * (processInputQueue): taps select, drags move the cursor's cell or scroll, pinches zoom.
 */
public class GameInputHandler {
	/**
	 * Event type codes, compared only inside this class; processInputQueue ignores any other
	 * value.
	 */
	private static final int TAP = 0;
	private static final int DRAG = 1;
	private static final int DRAG_END = 2;
	private static final int PINCH = 3;

	/**
	 * The key under which the edge-scroll step is added to the game loop; every removal uses the
	 * same string, so it must match the one passed to addGameLoopTimerSelector.
	 */
	private static final String EDGE_SCROLL_SELECTOR = "GameInputHandler.scrollingSpriteFrom(float,float,boolean)";
	/** Part of the smaller screen side, from an edge, in which a dragged cell scrolls the scene. */
	private static final float EDGE_SCROLL_MARGIN = 0.1f;
	/** Screen pixels the scene scrolls per edge-scroll step. */
	private static final float EDGE_SCROLL_STEP = 8f;
	/** How far (in tiles) behind a wall a tap still counts as a tap on that wall. */
	private static final float WALL_REACH = 3f;

	/**
	 * One queued gesture. For taps, drag ends and pinches, from and to are the same point. scale
	 * carries the pinch factor for PINCH, 1 or 0 for whether a DRAG began, and 0 otherwise.
	 */
	private static class InputEvent {
		int type;
		CGPoint from;
		CGPoint to;
		float scale;

		InputEvent(int type, CGPoint from, CGPoint to, float scale) {
			this.type = type;
			this.from = from;
			this.to = to;
			this.scale = scale;
		}
	}

	/**
	 * Created lazily on the first instance() call, without locking.
	 */
	private static GameInputHandler instance = null;

	/** Screen point of the touch being processed; handlers read it to tell which wall was meant. */
	public CGPoint currentlyProcessingScreenTouchPoint;

	/**
	 * Concurrent queue, so adding events while processInputQueue polls, or removePendingDragEvents
	 * iterates, does not throw ConcurrentModificationException.
	 */
	private Queue<InputEvent> inputQueue = new ConcurrentLinkedQueue<InputEvent>();
	/** True while a drag that began on the cursor's attached cell moves that cell. */
	private boolean movingAttachedCell;

	public static GameInputHandler instance() {
		if (instance == null) {
			instance = new GameInputHandler();
		}
		return instance;
	}

	public void tapAt(CGPoint point) {
		inputQueue.add(new InputEvent(TAP, point, point, 0));
	}

	public void dragFrom(CGPoint from, CGPoint to, boolean began) {
		// The began flag is packed into the scale slot as 1 or 0, and processInputQueue turns it
		// back into a boolean with scale != 0.
		inputQueue.add(new InputEvent(DRAG, from, to, began ? 1 : 0));
	}

	public void dragEndedAt(CGPoint point) {
		inputQueue.add(new InputEvent(DRAG_END, point, point, 0));
	}

	public void pinch(float scale, CGPoint center) {
		inputQueue.add(new InputEvent(PINCH, center, center, scale));
	}

	public void processInputQueue() {
		InputEvent event;
		// poll keeps returning events added while this loop runs, so the loop ends only when the
		// queue is empty at the moment of a poll.
		while ((event = inputQueue.poll()) != null) {
			// Set before each handler runs, so code called from a handler sees the point of the
			// current event; for a drag this is the current finger point, not the start.
			currentlyProcessingScreenTouchPoint = event.to;
			switch (event.type) {
			case TAP:
				processTap(event.to);
				break;
			case DRAG:
				processDrag(event.from, event.to, event.scale != 0);
				break;
			case DRAG_END:
				processDragEnd();
				break;
			case PINCH:
				// The pinch centre is stored in to, and zoom gets the raw scale factor of the
				// event.
				DriveEngine.currentScene.zoom(event.scale, event.to);
				break;
			}
		}
	}

	private void processTap(CGPoint point) {
		// a floating reward under the finger is collected and takes the tap
		RewardBillboardPrimitive reward = InteractiveReward.instance().interactiveRewardDriveStar().selectRewardAtScreenPoint(point);
		if (reward != null) {
			reward.startCollectAnimation();
			return;
		}
		// May be null when nothing is under the point; pickUp ignores null, and tappedCell still
		// gets the tap with the null cell.
		Cell cell = DriveEngine.selectAtScreenPoint(point);
		pickUp(cell);
		SelectionHelper.instance().tappedCell(cell, point);
	}

	/**
	 * In edit mode (GameModeMove) the cursor takes a placed item that can move when it is tapped or
	 * dragged: the edit panel shows for it, and a drag moves it.
	 */
	private void pickUp(Cell cell) {
		// Every condition must hold: a real (non-phantom) cell, not already on the cursor, movable
		// (order slots are not), move mode active, and the home board shown. Otherwise the
		// attached cell stays as it was.
		if (cell != null && !cell.phantom && cell != Cursor.instance().getAttachedCell() && cell.canMove()
				&& CallCenter.getGameActivity().mode == GameMode.GameModeMove
				&& GameContext.instance().isCurrentBoardHome()) {
			Cursor.instance().setAttachedCell(cell);
		}
	}

	private void processDrag(CGPoint from, CGPoint to, boolean began) {
		Cursor cursor = Cursor.instance();
		if (began) {
			// The attached cell is dragged when the drag starts on it; a drag from the market tab
			// reaches the board on the phantom cell made at that point, which stays on the cursor.
			Cell attachedCell = cursor.getAttachedCell();
			// A phantom cell already on the cursor is never replaced by whatever lies under the
			// drag start; any other case may pick up the cell under the start point.
			if (attachedCell == null || !attachedCell.phantom) {
				pickUp(DriveEngine.selectAtScreenPoint(from));
				attachedCell = cursor.getAttachedCell();
			}
			// Decided once per drag. The drag moves the cell if either the start or the current
			// point hits the attached cell; otherwise the whole drag scrolls the scene.
			movingAttachedCell = attachedCell != null
					&& (DriveEngine.selectAtScreenPoint(from) == attachedCell
						|| DriveEngine.selectAtScreenPoint(to) == attachedCell);
		}
		// Checking the attached cell again covers the case where it was detached between events of
		// the same drag.
		if (movingAttachedCell && cursor.getAttachedCell() != null) {
			cursor.moveCursorTo(to);
			// Every move runs the edge check again with the new point, so the scroll step is
			// reinstalled with fresh coordinates or removed once the cell leaves the margin.
			scrollingSpriteFrom(to.x, to.y, true);
		} else {
			DriveEngine.currentScene.scrollFromScreenPoint(from, to);
		}
	}

	private void processDragEnd() {
		// Edge scrolling stops on every drag end, even one that only scrolled the scene.
		GameController.instance().removeGameLoopTimerSelector(EDGE_SCROLL_SELECTOR);
		Cursor cursor = Cursor.instance();
		if (movingAttachedCell && cursor.getAttachedCell() != null) {
			if (cursor.getAttachedCell().phantom) {
				// a phantom cell stays attached until its placement is confirmed by a tap
				cursor.currentlyMoving = false;
			} else {
				cursor.doneMovingCell();
			}
		}
		// Cleared whatever happened, so the next drag must again start on the cell to move it.
		movingAttachedCell = false;
	}

	/**
	 * With startScrolling, checks whether the dragged cell at (x, y) is near a screen edge and
	 * installs (or removes) the repeating step that scrolls the scene towards that edge. Each step
	 * (startScrolling false) scrolls a little and keeps the cell under the finger.
	 */
	public void scrollingSpriteFrom(final float x, final float y, boolean startScrolling) {
		// Example on a 1280×720 screen: the margin is 0.1 × 720 = 72. x = 30 gives dirX −1, x =
		// 1250 (above 1280 − 72 = 1208) gives dirX 1, and y = 400 gives dirY 0.
		float margin = EDGE_SCROLL_MARGIN * Math.min(ScreenMetrics.nativeWidth, ScreenMetrics.nativeHeight);
		float dirX = (x < margin) ? -1 : (x > ScreenMetrics.nativeWidth - margin) ? 1 : 0;
		float dirY = (y < margin) ? -1 : (y > ScreenMetrics.nativeHeight - margin) ? 1 : 0;
		if (startScrolling) {
			if (dirX == 0 && dirY == 0) {
				GameController.instance().removeGameLoopTimerSelector(EDGE_SCROLL_SELECTOR);
			} else {
				// The Runnable captures this x and y, so every repeat works on the same point
				// until the next drag event installs a step with new coordinates.
				GameController.instance().addGameLoopTimerSelector(GameLoopTimerSelector.timerSelector(EDGE_SCROLL_SELECTOR,
						new Runnable() {
							public void run() {
								scrollingSpriteFrom(x, y, false);
							}
						}, 0.05, 0.05, true));
			}
		} else if (Cursor.instance().getAttachedCell() != null) {
			CGPoint point = new CGPoint(x, y);
			// Example: at (30, 400) with dirX −1 and dirY 0, the scene scrolls from (30, 400) to
			// (38, 400). The cursor is then put back on (30, 400) so the cell stays under the
			// finger while the scene moves.
			DriveEngine.currentScene.scrollFromScreenPoint(point,
					new CGPoint(x - dirX * EDGE_SCROLL_STEP, y - dirY * EDGE_SCROLL_STEP));
			Cursor.instance().moveCursorTo(point);
		}
	}

	/**
	 * Drops drag events not processed yet, so a drop already handled is not moved afterwards.
	 */
	public void removePendingDragEvents() {
		// Only DRAG events are dropped; taps, pinches and DRAG_END stay queued in order, so a
		// pending drag end still resets movingAttachedCell.
		Iterator<InputEvent> iter = inputQueue.iterator();
		while (iter.hasNext()) {
			if (iter.next().type == DRAG) {
				iter.remove();
			}
		}
		GameController.instance().removeGameLoopTimerSelector(EDGE_SCROLL_SELECTOR);
	}

	/**
	 * Forgets pending input and any drag in progress, as when another board is shown.
	 */
	public void resetStateForDPad() {
		// Pending DRAG_END events are dropped too, which is why the drag flag and edge scrolling
		// are reset here by hand.
		inputQueue.clear();
		movingAttachedCell = false;
		GameController.instance().removeGameLoopTimerSelector(EDGE_SCROLL_SELECTOR);
	}

	/**
	 * Wall type (1: the wall along x, 2: the wall along z) whose direction on screen, seen from the
	 * corner where the walls meet, lies closer to the touch.
	 */
	public static int wallTypeForWallIntersectionAt(CGPoint screenPoint) {
		// Projects the origin and one step along x and along z to the screen, giving the two wall
		// directions as screen vectors from the corner.
		CGPoint corner = DriveEngine.currentScene.screenCoordinatesForVertex(Vertex.make(0, 0, 0));
		CGPoint alongX = DriveEngine.currentScene.screenCoordinatesForVertex(Vertex.make(1, 0, 0));
		CGPoint alongZ = DriveEngine.currentScene.screenCoordinatesForVertex(Vertex.make(0, 0, 1));
		float tx = screenPoint.x - corner.x;
		float ty = screenPoint.y - corner.y;
		float ax = alongX.x - corner.x, ay = alongX.y - corner.y;
		float zx = alongZ.x - corner.x, zy = alongZ.y - corner.y;
		// Length of the touch vector projected on each wall direction. Example: corner (100, 100),
		// alongX (120, 110), alongZ (80, 110), touch (140, 120). This gives towardsX = (800 + 200)
		// / 22.36 ≈ 44.7 and towardsZ = (−800 + 200) / 22.36 ≈ −26.8, so the result is 1. A tie
		// also gives 1.
		float towardsX = (tx * ax + ty * ay) / (float)Math.sqrt(ax * ax + ay * ay);
		float towardsZ = (tx * zx + ty * zy) / (float)Math.sqrt(zx * zx + zy * zy);
		return (towardsX >= towardsZ) ? 1 : 2;
	}

	/**
	 * A touch on a wall meets the ground behind it (a negative x or z). Returns the screen point
	 * of the ground at the foot of that wall, or the same point when the touch is not on a wall.
	 */
	public static CGPoint pointForGroundNextToWallAt(CGPoint screenPoint) {
		Vertex world = DriveEngine.currentScene.worldPointFromScreenPoint(screenPoint, 0, 0, 0f);
		// Unchanged when the point lies more than WALL_REACH behind either wall, or in front of
		// both. Example: world (−4, 0, 2) returns a copy, while world (−1.5, 0, 4) is moved.
		if (world.x < -WALL_REACH || world.z < -WALL_REACH || (world.x >= 0 && world.z >= 0)) {
			return new CGPoint(screenPoint);
		}
		// Negative coordinates are clamped to 0, which puts the point on the foot of the wall.
		// Example: (−1.5, 0, 4) becomes (0, 0, 4), projected back to the screen.
		Vertex ground = Vertex.make(Math.max(world.x, 0), 0, Math.max(world.z, 0));
		return DriveEngine.currentScene.screenCoordinatesForVertex(ground);
	}
}
