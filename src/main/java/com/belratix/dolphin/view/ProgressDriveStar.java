/*
 * Draws a progress bar of two billboards, a background and a foreground, for the current action
 * wrapper of the model's ActionQueue. Each refresh first moves both bars to the item's offset when
 * the wrapper's item id changes. It then snaps the star's position to the wrapper's target point.
 * Finally it hides both bars when progress is -1, or otherwise shrinks and shifts the foreground
 * inside the camera-facing quad to match progress. Both billboards are created on first access.
 */
package com.belratix.dolphin.view;

import com.belratix.app.controllers.helpers.ActionQueue;
import com.belratix.app.model.Item;
import com.belratix.dolphin.controllers.helpers.ActionWrapper;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Quad;
import com.belratix.dolphin.drive.geometry.Vertex;

/**
 * This class is the view for the progress bar of the current queued action.
 */
public class ProgressDriveStar extends DriveStar {
	/**
	 * Item id whose offset the bars last took. It starts at -1, so the first wrapper with any
	 * other id applies its item's offset.
	 */
	private int currentAttachedItemId = 0;
	
	private FarmBillboardPrimitive foreground = null;
	private FarmBillboardPrimitive background = null;
	
	public ProgressDriveStar(DriveModel model) {
		super(model);
		currentAttachedItemId = -1;
	}
	
	public ActionQueue queue() {
		return (ActionQueue)getModel();
	}
	
	public FarmBillboardPrimitive getBackground() {
		if (this.background == null) {
			this.background = new FarmBillboardPrimitive(this);
			this.background.setTextureFile("progressBg.s8i");
			this.background.width	= 1.0f;
			this.background.height	= 0.25f;
			// The background sits on layer 1000 and the foreground on 1001, adjacent layers with
			// the foreground above.
			this.background.setLayer(1000);
		}
		return this.background;
	}
	
	public FarmBillboardPrimitive getForeground() {
		if (this.foreground == null) {
			this.foreground = new FarmBillboardPrimitive(this);
			this.foreground.setTextureFile("progressFg.s8i");
			this.foreground.width	= 1.0f;
			this.foreground.height	= 0.25f;
			
			this.foreground.setLayer(1001);
		}
		return this.foreground;
	}
	
	public void updateOffset() {
		ActionWrapper wrapper = queue().getCurrentWrapper();
		if (wrapper != null) {			
			// Item.loadById runs only when the item id changes, not on every refresh.
			if (currentAttachedItemId != wrapper.itemId) {
				Item item = Item.loadById(wrapper.itemId);
				getForeground().setOffset(item.getOffset());
				getBackground().setOffset(item.getOffset());
				currentAttachedItemId = wrapper.itemId;
			}
		}
	}
	
	public void updatePosition() {
		ActionWrapper wrapper = queue().getCurrentWrapper();
		if (wrapper != null) {
			Vertex clickPosition = wrapper.getTargetPoint();
			// x and z are shifted by a fixed offset before snapToGrid; y passes through. position
			// is replaced only when the snapped vertex differs.
			Vertex vertexPosition = Vertex.make(clickPosition.x / 60.0f * 60.0f + 0.35355338f,
												clickPosition.y,
												clickPosition.z / 60.0f * 60.0f + 0.35355338f);
			vertexPosition.snapToGrid();
			if (position.equals(vertexPosition)) {
				return;
			}
			position = vertexPosition;
		}
	}
	
	public void updateProgress() {
		ActionQueue queue = queue();
		float progress = queue.currentProgress();
		// A progress of exactly -1 hides both bars. Any other value is used as a fraction: 0.5
		// gives a foreground half as wide as the background.
		if (progress == -1) {
			this.getBackground().setHidden(true);
			this.getForeground().setHidden(true);
		}
		else {
			this.getBackground().setHidden(false);
			this.getForeground().setHidden(false);
			Quad quad = Quad.sharedQuad;
			DriveEngine.currentScene.cameraFacingQuad(new CGPoint(this.getBackground().width, this.getBackground().height), position, quad);
			// xDV runs from quad vertex 3 to 2 and yDV from vertex 3 to 0, for a quad sized like
			// the background at position.
			Vertex xDV = quad.vertex[2].subtract(quad.vertex[3]);
			Vertex yDV = quad.vertex[0].subtract(quad.vertex[3]);
			Vertex xOffset = xDV.multiply((1 - progress) * 0.1f);
			// The offset is the background's, plus half of (progress·xDV − 0.1·(1−progress)·xDV),
			// minus half of xDV, plus half of yDV. Example: progress 1 gives the background offset
			// + yDV/2, and progress 0 gives the background offset − 0.55·xDV + yDV/2.
			this.getForeground().setOffset(this.getBackground().getOffset().add(xDV.multiply(progress).subtract(xOffset).multiply(0.5f)).subtract(xDV.multiply(0.5f)).add(yDV.multiply(0.5f)));
			Vertex bgScale = this.getBackground().getScale();
			this.getForeground().setScale(Vertex.make(bgScale.x * progress, bgScale.y, bgScale.z));
			// u1 takes the same fraction as the x scale.
			this.getForeground().u1 = progress;
			// The shared quad written by cameraFacingQuad is reset after use.
			quad.reset();
			DriveEngine.currentScene.dirtyScene();
		}
	}
	
	/**
	 * Order matters: offset and position must be current before updateProgress builds its quad
	 * from position.
	 */
	@Override
	public void refresh() {		
		this.updateOffset();
		this.updatePosition();
		this.updateProgress();
		super.refresh();
	}
}
