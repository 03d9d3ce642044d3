/*
 * Moves an avatar along a path from a PathFinder: step() interpolates x and z between consecutive
 * path points and derives a facing from the segment direction. setPath must fill the path before
 * step() can walk it, and step() stays inert unless a subclass makes walking() return true. The
 * remaining methods turn or place the avatar relative to another avatar or a cell. Cell
 * coordinates are divided by 120 to get the avatar's tile units.
 */
package com.belratix.dolphin.model;

import com.belratix.app.model.Board;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.PathFinder;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.view.AvatarDriveStarBase;

import java.util.ArrayList;
import java.util.List;

public class AvatarBase extends DriveModel {
	private Board associatedBoard;
	/**
	 * The same Path object is refilled by findPath on every setPath call rather than being
	 * replaced.
	 */
	private PathFinder.Path path = new PathFinder.Path();
	/**
	 * Index of the path point being walked toward; the segment start is always the point before
	 * it.
	 */
	private int pathTarget;
	public boolean hide;
	
	protected boolean reachedDestination;
	/**
	 * Fraction, from 0 up to 1, of the way along the current segment.
	 */
	protected float stepProgress;
	public float x;
	public float z;
	public static final int ROTATION_SW = 0;
	public static final int ROTATION_SE = 1;
	public static final int ROTATION_NE = 2;
	public static final int ROTATION_NW = 3;
	public int avatarOrientation;
	/**
	 * A field initializer copies the constant once per avatar, so changing the constant later does
	 * not reach avatars that already exist.
	 */
	private float stepSize = GameContext.instance().appConstants.avatarStepSize;
	
	public enum AvatarEmotionState {
    	None,
    	Happy,
    	Unhappy,
    	Waiting,
    	WaitingForDrink,
    	Thinking,
    	NoMirror,
    	NoChangingRoom
    }
	public AvatarEmotionState emotionState = AvatarEmotionState.None;
	
		
	/**
	 * These defaults all return false; with walking() false, step() returns at once without
	 * moving.
	 */
	public boolean walking() { return false; }
	public boolean isActive() { return false; }
    public boolean act() { return false; }
    public boolean processActionAnimation() { return false; }
	/**
	 * Only the board link is cleared; path, position and reachedDestination keep their values.
	 */
	public void reset () { this.associatedBoard = null; } 
	public List<String> getTextures() { return new ArrayList<String>(); }
	
	public final Board associatedBoard() { return this.associatedBoard; }
	public final void setAssociatedBoard(Board newBoard) { this.associatedBoard = newBoard; }
	
	
	/**
	 * Advances one tick and returns whether the avatar moved. Progress grows by stepSize; below
	 * 1.0 the position is interpolated between the previous and target points, and at 1.0 it snaps
	 * onto the target and aims at the next point.
	 */
	public boolean step() {
		boolean madeStep = false;
		if (!walking() || reachedDestination) return madeStep;
		// An empty or one-point path has no segment to walk, so the avatar counts as arrived
		// without moving.
		if (path.points.size() < 2) {
			reachedDestination = true;
		} else {
			PathFinder.PathPoint P = path.get(pathTarget);
			
			PathFinder.PathPoint oldP = path.get(pathTarget-1);
			
			stepProgress += stepSize;
			// Snapping to P exactly keeps rounding errors from accumulating across segments.
			// Refetching P and oldP makes the facing below follow the upcoming segment; after the
			// last point it keeps the final segment's direction.
			if (stepProgress >= 1.0f) {
				stepProgress = 0.0f;
				pathTarget++;
				x = P.x;
				// Path points use y for the board's z axis.
				z = P.y;
				if (pathTarget < path.points.size()) {
					P = path.get(pathTarget);
					oldP = path.get(pathTarget-1);
				}
			} else {
				x = oldP.x + ((P.x - oldP.x) * stepProgress);
				z = oldP.y + ((P.y - oldP.y) * stepProgress);
			}
			madeStep = true;
			// The first rule that matches wins: +y faces SW, +x faces SE, -y faces NE, -x faces
			// NW. If both axes change by 0.5 or less, the previous facing is kept.
			if ((P.y - oldP.y) > 0.5) {
				avatarOrientation = ROTATION_SW;
			} else if ((P.x - oldP.x) > 0.5) {
				avatarOrientation = ROTATION_SE;
			} else if ((oldP.y - P.y) > 0.5) {
				avatarOrientation = ROTATION_NE;
			} else if ((oldP.x - P.x) > 0.5) {
				avatarOrientation = ROTATION_NW;
			}
			
			// pathTarget is clamped to the last index so later path.get calls stay in range. The
			// cast requires associatedView to be an AvatarDriveStarBase.
			if (pathTarget >= path.points.size()) {
				pathTarget = path.points.size()-1;
				reachedDestination = true;
				((AvatarDriveStarBase)associatedView).forceAvatarUpdate();
			}
		}
		return madeStep;
	}
	
	/**
	 * Clears the solid flag on the start and end tiles for the search, so a path can begin or end
	 * on an occupied tile, then restores both flags. Coordinates are truncated to int.
	 * stepProgress and reachedDestination are not reset here.
	 */
	public boolean setPath(Vertex point1, Vertex point2, PathFinder pathfinder) {
		boolean oldSolid1 = pathfinder.getMap((int)point1.x, (int)point1.z);
		boolean oldSolid2 = pathfinder.getMap((int)point2.x, (int)point2.z);
		pathfinder.setMap((int) point1.x, (int) point1.z, false);
		pathfinder.setMap((int) point2.x, (int) point2.z, false);
		
		// This is set even when findPath fails.
		pathTarget = 1;
		boolean ret = true;
		if (!pathfinder.findPath((int) point1.x, (int) point1.z, (int) point2.x, (int) point2.z, path)) {
			ret = false;
		}
		
		pathfinder.setMap((int) point1.x, (int) point1.z, oldSolid1);
		pathfinder.setMap((int) point2.x, (int) point2.z, oldSolid2);
		
		return ret;
	}
	
	/**
	 * Picks a facing from the relative position of the other avatar. For example, this at (2,3)
	 * and the other at (5,1) gives x less and z greater, so NE; identical positions give SW.
	 */
	public void turnToAvatar(AvatarBase other) {
		if (this.x < other.x) {
			if (this.z <= other.z) {
				avatarOrientation = ROTATION_SE;
			} else {
				avatarOrientation = ROTATION_NE;
			}
		} else if (this.x == other.x) {
			if (this.z <= other.z) {
				avatarOrientation = ROTATION_SW;
			} else {
				avatarOrientation = ROTATION_NE;
			}
		} else {
			if (this.z < other.z) {
				avatarOrientation = ROTATION_SW;
			} else {
				avatarOrientation = ROTATION_NW;
			}
		}
	}
	
	/**
	 * cell.x/120 is integer division, so 250 gives 2. The checks run in order: left of the cell
	 * gives SE, else a smaller z gives SW, else at or past the cell's right edge (x plus item
	 * width) gives NW, otherwise NE.
	 */
	public void turnToCell(CellBase cell) {
		if (this.x < cell.x/120) {
			avatarOrientation = ROTATION_SE;
		} else if (this.z < cell.z/120) {
		avatarOrientation = ROTATION_SW;
		}  else if (this.x >= (cell.x + cell.getItem().width)/120) {
			avatarOrientation = ROTATION_NW;
		} else {
			avatarOrientation = ROTATION_NE;
		}	
	}
	
	/**
	 * Rotations 0 to 3 put the avatar one tile off the cell's origin: z+1, x+1, z-1 and x-1. Cell
	 * (240,360) with rotation 0 gives tile (2,4) facing NE; any other rotation changes nothing.
	 */
	public void setLocationToFaceCell(CellBase cell) {
		//place the avatar on the tile in front of the cell (by the item's rotation),
		//turned so that it faces the cell
		
		switch(cell.getItem().getRotation()) {
		case 0:
			this.x = cell.x/120;
			this.z = (cell.z)/120 + 1;
			this.avatarOrientation = ROTATION_NE;
			break;
		case 1:
			this.x = (cell.x)/120 + 1;
			this.z = (cell.z)/120;
			this.avatarOrientation = ROTATION_NW;
			break;
		case 2:
			this.x = cell.x/120;
			this.z = (cell.z)/120 - 1;
			this.avatarOrientation = ROTATION_SW;
			break;
		case 3:
			this.x = (cell.x)/120 - 1;
			this.z = (cell.z)/120;
			this.avatarOrientation = ROTATION_SE;
			break;
		}		
	}
	
	/**
	 * Uses the same offsets as setLocationToFaceCell without touching any avatar. A rotation
	 * outside 0 to 3 yields (0,0,0), and y is always 0.
	 */
	public static Vertex locationToFaceCell(CellBase cell) {
		int x = 0;
		int z = 0;
		
		switch(cell.getItem().getRotation()) {
		case 0:
			x = cell.x/120;
			z = (cell.z)/120 + 1;
			break;
		case 1:
			x = (cell.x)/120 + 1;
			z = (cell.z)/120;
			break;
		case 2:
			x = cell.x/120;
			z = (cell.z)/120 - 1;
			break;
		case 3:
			x = (cell.x)/120 - 1;
			z = (cell.z)/120;
			break;
		}
		
		return Vertex.make(x, 0, z);
	}
	 
}
