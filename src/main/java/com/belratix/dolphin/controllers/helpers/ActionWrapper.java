/*
 * Plain data holder for one queued board action; the constructors fill action, point, item and
 * info, leaving itemRotation 0 and cell null.
 */
package com.belratix.dolphin.controllers.helpers;

import com.belratix.app.model.Cell;
import com.belratix.dolphin.drive.geometry.Vertex;

/**
 * One board action waiting in the action queue: what to do, where, with which item. The queue
 * sets cell to the (possibly phantom) cell that shows the point as busy.
 */
public class ActionWrapper {
	public int action;
	public Vertex targetPoint;
	public int itemId;
	public int itemRotation;
	public String info;
	public Cell cell;

	public ActionWrapper(int action, Vertex targetPoint, int itemId) {
		// The three-argument form never leaves info null.
		this(action, targetPoint, itemId, "");
	}

	public ActionWrapper(int action, Vertex targetPoint, int itemId, String info) {
		this.action = action;
		this.targetPoint = Vertex.make(targetPoint);
		this.itemId = itemId;
		this.info = info;
	}

	/**
	 * Static factory form of the three-argument constructor.
	 */
	public static ActionWrapper wrapperWithAction(int action, Vertex targetPoint, int itemId) {
		return new ActionWrapper(action, targetPoint, itemId);
	}

	public Vertex getTargetPoint() {
		return targetPoint;
	}
}
