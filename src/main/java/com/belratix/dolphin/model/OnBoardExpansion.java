/*
 * Finds the next board expansion and, when a tap hits its scene view, opens a dialog offering it.
 * nextExpansion scans expand-board items larger than the allowed board and returns a coin item id
 * and a gem item id; shouldShowArrows gates the feature on tutorial state, home board, market tab,
 * current activity and game mode; expandIfNeeded turns a tap into a camera ray and tests it
 * against the associated view. One shared instance serves every caller.
 */
package com.belratix.dolphin.model;

import android.graphics.Point;

import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.ScreenShotActivity;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.view.OnBoardExpansionDialogView;
import com.belratix.dolphin.view.OnBoardExpansionDriveStar;

public class OnBoardExpansion extends DriveModel {
	private static OnBoardExpansion instance;
	/**
	 * Created on the first call and reused afterward.
	 */
	public static OnBoardExpansion instance () {
		if (instance == null) {
			instance = new OnBoardExpansion();
		}
		return instance;
	}

	// return value 1 is for gem; return value 0 is for coin
	public int [] nextExpansion () {
		int nextExpansionId = 0;
		int nextGemsExpansionId = 0;
		int currentWidth = Integer.MAX_VALUE;
		int currentHeight = Integer.MAX_VALUE;
		
		Item item;	
		for(Object obj: GameContext.instance().items.values()) {
			item = (Item)obj;
			if (item.rewardType == ItemBase.ITEM_REWARD_TYPE_EXPAND_BOARD) {
				int newWidth = item.rewardValue;
				int newHeight = item.rewardValue2;
				// Skipped only when both sizes fit: on a 10x10 board a 10x12 item remains a
				// candidate.
				if (newWidth <= BoardManager.instance().allowedWidth() && 
						newHeight <= BoardManager.instance().allowedHeight()) {
					// skip current board is bigger than the current expansion
					continue;
				}

				// Example: after a 12x12 candidate, a 12x14 item fails the height test and is
				// ignored, while 11x12 replaces it.
				if (newWidth <= currentWidth && newHeight <= currentHeight) {
					// A positive coin cost marks a coin expansion; anything else counts as a gem
					// expansion.
					if (item.cost > 0) {
						// coins expansion
						nextExpansionId = item.id;
					} else {
						// gems expasion
						nextGemsExpansionId = item.id;
					}
					currentWidth = newWidth;
					currentHeight = newHeight;
				}
			}
		}
		int[] expansionResult = null;
		// Returns null unless a coin expansion was found and the user's level reaches the gem
		// item's minLevel.
		if( nextExpansionId !=0 && GameContext.instance().userInfo.getLevel() >= Item.loadById(nextGemsExpansionId).minLevel) {
			int [] result = {nextExpansionId, nextGemsExpansionId};
			expansionResult = result;
		}
		return expansionResult;
	}

	/**
	 * Each call runs nextExpansion, which rescans the whole catalog; modes 6, 8, 9 and 10 hide the
	 * arrows.
	 */
	public boolean shouldShowArrows() {
		GameActivity gvc = CallCenter.getGameActivity();
		return !TutorialParser.instance().isUserInTutorial() &&
				GameContext.instance().isCurrentBoardHome() &&
				nextExpansion() != null &&
				!gvc.isMarketTabMode() &&
		!(AppBase.instance().currentActivity() instanceof ScreenShotActivity) &&
		gvc.mode != 10 &&
		gvc.mode != 8 &&
		gvc.mode != 6 &&
		gvc.mode != 9;
	}

	// for drive
	@Override
	public DriveStar driveStarInstanceForThisModel () {
		return new OnBoardExpansionDriveStar(this);
	}

	public void expandIfNeeded (CGPoint tappedScreenPoint)	{

		// With scale at 1.0 the tap coordinates are only truncated to ints.
		float scale = 1.0f;
		Point scaledPoint = new Point((int)(tappedScreenPoint.x * scale), (int)(tappedScreenPoint.y * scale));
		Line cameraRay= DriveEngine.currentScene.getCameraRay(scaledPoint);
		Vertex intersectionPoint= Vertex.make();

		// The ray test runs only when arrows are shown, so taps in hidden states never open the
		// dialog.
		if (shouldShowArrows() &&
				associatedView().intersectsWithRay(cameraRay, intersectionPoint))	{
			// should show dialog
			int[] nextExpansion = nextExpansion();
			if (nextExpansion != null) {
				OnBoardExpansionDialogView dialog = new OnBoardExpansionDialogView(AppBase.instance().currentActivity(), nextExpansion);
				dialog.show();
			} 
		}
	}
}
