/*
 * Keeps six billboard arrows around an on-board expansion model in step with that model and the
 * board size. refresh builds the arrows when the list is empty, using the "onBoardExpansion"
 * dictionary of the drive-star data. It changes their hidden flag only when the model's
 * shouldShowArrows answer differs from the cached one. It moves them only when the board's allowed
 * size, divided by 120, changes. arrowsVisible, currentWidth and currentHeight hold the last
 * applied state, and dealloc releases the arrows before the base class.
 */
package com.belratix.dolphin.view;

import com.belratix.app.model.BoardManager;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.OnBoardExpansion;

import java.util.Vector;

/**
 * This class is the view for buy arrows.
 */
public class OnBoardExpansionDriveStar extends DriveStar {
	
	// instance variable
	protected Vector<BillboardPrimitive> arrows = new Vector<BillboardPrimitive>(6);
	/**
	 * Last visibility pushed to the arrows. refresh compares shouldShowArrows against it, so
	 * resetting it to false makes the next refresh re-apply a true answer.
	 */
	protected boolean arrowsVisible = false;
	/**
	 * The allowed board width and height divided by 120, as last used by updatePosition. They
	 * start at -1 so that, for non-negative board sizes, the first refresh positions the arrows.
	 */
	protected int currentWidth = -1;
	protected int currentHeight = -1;
	
	public OnBoardExpansionDriveStar(DriveModel model) {
		super(model);
	}
	
	@Override
	public void dealloc() {
		for (BillboardPrimitive arrow : arrows)
			if (arrow != null)
				arrow.dealloc();
		
		arrows.clear();
		
		super.dealloc();
	}
	
	/**
	 * Rebuilds all six arrows from scratch after deallocating any old ones. The new arrows start
	 * hidden, and arrowsVisible is reset to false to match.
	 */
	protected void setupArrows() {
		for (BillboardPrimitive arrow : arrows)
			arrow.dealloc();
		
		arrows.clear();
		
		StormHashMap itemView = GameContext.instance().driveStarData.getDictionary("onBoardExpansion");

		for (int i = 0; i < 6; i++) {
			BillboardPrimitive billboard = new BillboardPrimitive(this);
			
			// Indices 0 to 2 form the south row and 3 to 5 the east row, the same half split that
			// updatePosition uses.
			if (i < 3)
				billboard.setTextureFile(itemView.getString("southTexture"));
			else
				billboard.setTextureFile(itemView.getString("eastTexture"));
			

			billboard.width		= itemView.getFloat("width");
			billboard.height	= itemView.getFloat("height");
			billboard.setHidden(true);
			billboard.setLayer(150);
	 		
			arrows.add(billboard);
		}
		
		arrowsVisible = false;
	}
	
	protected void updatePosition() {
		// Example: allowed width 600 gives currentWidth 5, so the south arrows sit at x = 0, 2.5
		// and 5 with z = currentHeight + 1.2. The east arrows sit at x = 6.2, with z stepping by
		// half of currentHeight.
		currentWidth = BoardManager.instance().allowedWidth() / 120;
		currentHeight = BoardManager.instance().allowedHeight() / 120;
		
		for (int i = 0; i < arrows.size(); i++) {
			BillboardPrimitive arrow = arrows.get(i);
			if (i < arrows.size() / 2) {
				arrow.setPosition(Vertex.make(i % 3 * currentWidth / 2.0f, 0.0f, currentHeight + 1.2f));
			} else {
				arrow.setPosition(Vertex.make(currentWidth + 1.2f, 0.0f, i % 3 * currentHeight / 2.0f));
			}
		}
		
		// Moving the arrows never hides them; it unhides them only when arrowsVisible is already
		// true.
		if (arrowsVisible == true) {
			for (BillboardPrimitive primitive : arrows) {
				primitive.setHidden(false);
			}
		} else {
			return;
		}
	}

	/**
	 * Order matters: arrows must exist before visibility is applied. Visibility and position are
	 * each touched only when their inputs changed since the last call.
	 */
	public void refresh() {
		if (arrows == null || arrows.isEmpty())
			setupArrows();
	
		boolean shouldShow = ((OnBoardExpansion)getModel()).shouldShowArrows();
			
		if (shouldShow != arrowsVisible) {
			arrowsVisible = shouldShow;
			updateArrowsVisibility();
		}
		
		
		if ( (BoardManager.instance().allowedWidth() / 120 != currentWidth)
|| 	(BoardManager.instance().allowedHeight() / 120 != currentHeight) ) 
			updatePosition();
	}
	
	protected void updateArrowsVisibility() {
		for (BillboardPrimitive arrow : arrows)
			arrow.setHidden(!arrowsVisible);
	}
	
	@Override
	public BillboardPrimitive[] billboardList() {
		return arrows.toArray(new BillboardPrimitive[arrows.size()]);
	}
	
	/**
	 * Losing a billboard to a GL refresh drops the cached visibility, so the next refresh that
	 * sees shouldShowArrows true unhides the arrows again.
	 */
	@Override
	public void billboardClearedByGLRefresh(BillboardPrimitive billboard) {
		arrowsVisible = false;
	}
}
