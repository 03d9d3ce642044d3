/*
 * Moves a billboard along a straight line while changing its size, computed from the elapsed
 * uptime at each draw. animate stores the endpoints and the start time and places the billboard at
 * the start. draw steps it and keeps the scene dirty until duration plus hold has passed. It then
 * clears animating and calls animationFinished before telling the delegate.
 */
package com.belratix.dolphin.view;

import android.os.SystemClock;

import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.Size;
import com.belratix.dolphin.drive.geometry.Vertex;

/**
 * A billboard that moves from one point to another and changes size on the way; the frames drawn
 * move it on (on the GL thread). The delegate hears when an animation starts and when it has
 * ended, which is after its hold time at the end point (noticed at the next frame drawn).
 */
public class AnimatedBillboardPrimitive extends BillboardPrimitive {
	public interface Delegate {
		void animationStarted(AnimatedBillboardPrimitive bb);

		void animationEnded(AnimatedBillboardPrimitive bb);
	}

	public Delegate delegate;

	protected Vertex from;
	protected Vertex to;
	private Size fromSize;
	private Size toSize;
	private Size size = new Size(1, 1);
	private long startTime;
	private long duration;
	private long hold;
	private boolean animating;

	public AnimatedBillboardPrimitive(DriveStar owner) {
		super(owner);
	}

	/**
	 * Moves from from to to in duration ms, sized from fromSize to toSize, then stays hold ms.
	 */
	public void animate(Vertex from, Vertex to, Size fromSize, Size toSize, long duration, long hold) {
		this.from = Vertex.make(from);
		this.to = Vertex.make(to);
		this.fromSize = fromSize;
		this.toSize = toSize;
		// At least 1 ms, since step divides by duration.
		this.duration = Math.max(1, duration);
		this.hold = hold;
		// Uptime ignores wall-clock changes, so a clock adjustment cannot make the animation jump.
		startTime = SystemClock.uptimeMillis();
		animating = true;
		// Places the billboard at the start point and size before the first frame.
		step(0);
		if (delegate != null) {
			delegate.animationStarted(this);
		}
	}

	public boolean isAnimating() {
		return animating;
	}

	/**
	 * True once the move is done (also while holding, and after the end).
	 */
	public boolean hasArrived() {
		return !animating || SystemClock.uptimeMillis() - startTime >= duration;
	}

	private void step(long elapsed) {
		// f runs from 0 to 1 and stays at 1 while holding. Example: duration 400 and elapsed 100
		// give 0.25, so an x going from 0 to 4 is at 1.
		float f = Math.min(1.0f, (float) elapsed / duration);
		setPosition(Vertex.make(from.x + (to.x - from.x) * f, from.y + (to.y - from.y) * f, from.z + (to.z - from.z) * f));
		size = new Size(fromSize.width + (toSize.width - fromSize.width) * f, fromSize.height + (toSize.height - fromSize.height) * f);
		setSize(size.width, size.height);
	}

	/**
	 * The size the animation has reached.
	 */
	public Size getSize() {
		return size;
	}

	protected void setSize(float width, float height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Runs when an animation ends, before the delegate hears of it.
	 */
	protected void animationFinished() {
	}

	@Override
	public void draw() {
		if (animating) {
			long elapsed = SystemClock.uptimeMillis() - startTime;
			step(elapsed);
			// step has already placed the billboard at the end point, so the last frame shows the
			// final position and size.
			if (elapsed >= duration + hold) {
				animating = false;
				animationFinished();
				if (delegate != null) {
					delegate.animationEnded(this);
				}
			} else {
				DriveEngine.currentScene.dirtyScene();
			}
		}
		super.draw();
	}
}
