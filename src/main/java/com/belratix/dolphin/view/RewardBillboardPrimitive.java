/*
 * Billboard for one collectible reward with two animations in turn. startRewardAnimation grows it
 * from nothing at the centre of fromRect out to its target point. startCollectAnimation flies it
 * from where it is to the on-screen counter. The flags mark the phases: rewarded is set once the
 * first animation ends and collected once the second starts, and canCollect and canRemove read
 * them.
 */
package com.belratix.dolphin.view;

import com.belratix.dolphin.controllers.InputHandling.InteractiveReward;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.Rect;
import com.belratix.dolphin.drive.geometry.Size;
import com.belratix.dolphin.drive.geometry.Vertex;

/**
 * A reward (coins, experience, ...) that pops out of a board area, lies next to it until tapped or
 * until the showing period is over, and then flies to its counter on the screen.
 */
public class RewardBillboardPrimitive extends AnimatedBillboardPrimitive {
	public InteractiveReward.RewardType rewardType;
	public int value;
	/** keeps the same size on the screen at any zoom */
	public boolean constantSize;
	/** the reward phase is over */
	public boolean rewarded;
	/** flying (or flown) to its counter */
	public boolean collected;
	public boolean visible = true;

	private final Rect fromRect;

	public RewardBillboardPrimitive(InteractiveRewardDriveStar owner, InteractiveReward.RewardType type, int value, Rect fromRect) {
		super(owner);
		this.rewardType = type;
		this.value = value;
		this.fromRect = fromRect;
		setTextureFile(InteractiveRewardDriveStar.texture(type, value));
		setLayer(800);
	}

	public void startRewardAnimation() {
		// The rect's x and y become world x and z at ground height; a rect at x 100, y 40, sized
		// 40 by 20, starts at (120, 0, 50).
		Vertex start = Vertex.make(fromRect.x + fromRect.width / 2, 0, fromRect.y + fromRect.height / 2);
		Size size = InteractiveRewardDriveStar.rewardTargetSize(rewardType);
		animate(start, InteractiveRewardDriveStar.rewardTargetPoint(rewardType, fromRect), new Size(0, 0), size,
				InteractiveRewardDriveStar.rewardAnimationDuration(rewardType), (long) InteractiveReward.rewardShowingPeriod());
	}

	public void startCollectAnimation() {
		if (collected) {
			return;
		}
		// Set before animating, so a second call returns early and the flight is not restarted.
		collected = true;
		animate(getPosition(), collectTarget(), getSize(), InteractiveRewardDriveStar.collectTargetSize(rewardType),
				InteractiveRewardDriveStar.collectAnimationDuration(rewardType), 0);
	}

	private Vertex collectTarget() {
		return DriveEngine.currentScene.worldPointFromScreenPoint(InteractiveRewardDriveStar.collectTargetPoint(rewardType), 0, 0, 0f);
	}

	/**
	 * Follows the counter when the board moved while the reward flies there.
	 */
	public void updateCollectionTarget() {
		if (collected && isAnimating()) {
			// Only the destination changes; the running animation carries on toward the counter's
			// new world point.
			to = collectTarget();
		}
	}

	public boolean canCollect() {
		return !collected && hasArrived();
	}

	public boolean canRemove() {
		return collected && !isAnimating();
	}

	@Override
	public void setHidden(boolean hidden) {
		super.setHidden(hidden);
		visible = !hidden;
	}

	@Override
	protected void animationFinished() {
		// The end of the collect flight leaves rewarded alone; only the first animation sets it.
		if (!collected) {
			rewarded = true;
		}
	}

	@Override
	protected void setSize(float width, float height) {
		// With constantSize and a zoom factor of 2, a requested 40 by 40 is stored as 20 by 20.
		float zoomFactor = constantSize ? DriveEngine.currentScene.zoomFactor() : 1;
		super.setSize(width / zoomFactor, height / zoomFactor);
	}
}
