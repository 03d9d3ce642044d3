/*
 * Holds the tutorial arrow's position and hidden flag and asks for a view refresh on each change.
 * ArrowDriveStar copies both onto its single billboard when it refreshes.
 */
package com.belratix.dolphin.model;

import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.Vertex;

/**
 * A pulsing arrow the tutorial points at a spot of the board with.
 */
public class TutorialArrowModel extends DriveModel {
	private Vertex position = Vertex.make();
	/**
	 * Starts true, so a refresh before setHidden(false) keeps the arrow hidden.
	 */
	private boolean hidden = true;

	public void setPosition(Vertex position) {
		// Copied so that later changes to the caller's vertex do not move the arrow.
		this.position = Vertex.make(position);
		refreshView();
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
		refreshView();
	}

	@Override
	public DriveStar driveStarInstanceForThisModel() {
		return new ArrowDriveStar(this);
	}

	static class ArrowDriveStar extends DriveStar {
		private BillboardPrimitive arrow;

		ArrowDriveStar(TutorialArrowModel model) {
			super(model);
			arrow = new BillboardPrimitive(this);
			arrow.setTextureFile("tutorialDownArrow.s8i");
			arrow.setOffset(Vertex.make(0.5f, 0.5f, 0.5f));
			arrow.setLayer(150);
			arrow.pulsing = true;
		}

		@Override
		public void refresh() {
			TutorialArrowModel model = (TutorialArrowModel)getModel();
			setPosition(model.position);
			arrow.setPosition(model.position);
			arrow.setHidden(model.hidden);
		}

		@Override
		public void dealloc() {
			arrow.dealloc();
			// Frees the billboard before the star's own teardown.
			super.dealloc();
		}
	}
}
