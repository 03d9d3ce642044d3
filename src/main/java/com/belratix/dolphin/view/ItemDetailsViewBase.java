/*
 * A FrameLayout that inflates the item details layout and shows a cell's item name and a progress
 * line, placed over the cell's projected screen position. update stores the cell and the
 * details-only flag, then runs refresh. refresh fills the labels and moves the view when
 * detailsShouldShow allows, and otherwise hides it. canSeeMe mirrors the visibility set by show
 * and hide, so repeated calls do nothing.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Cell;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.StringUtil;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GameContext;

public class ItemDetailsViewBase extends FrameLayout{
	protected TextView nameLabel;
	protected TextView visitorNameLabel;
	protected TextView percentLabel;
	protected Cell cell;
	/**
	 * Wall-clock seconds of the last refresh that showed data; it is 0 until then.
	 */
	protected int lastUpdated;
	protected boolean canSeeMe;
	protected boolean onlyDetails;
	
	public ItemDetailsViewBase(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.item_details_view, this, true);		
		
		this.nameLabel = (TextView)findViewById(R.id.name_label);
		this.visitorNameLabel = (TextView)findViewById(R.id.visitor_name_label);
		this.percentLabel = (TextView)findViewById(R.id.percentage_label);
	}

	/**
	 * Unscaled layout size used by updatePosition to centre the view, so overriding it changes the
	 * centring.
	 */
	protected int getLayoutWidth(){
		return 146;
	}
	protected int getLayoutHeight(){
		return 51;
	}
	
	protected void updatePosition(){
		Vertex raiseOffset = Vertex.make(0, cell.getItem().getOffsetDetail(),0);
		
		float displayDensity = getResources().getDisplayMetrics().density;
		// The anchor is the cell's point, raised on the vertical axis by the item's detail offset
		// and moved by the item's own offset, then projected to the screen.
		CGPoint screenPoint = DriveEngine.currentScene.screenCoordinatesForVertex(cell.getPoint().add(raiseOffset).add(cell.getItem().getOffset()));
				
		// center the view on the point
		screenPoint.x -= getLayoutWidth()*displayDensity/2;
		screenPoint.y -= getLayoutHeight()*displayDensity/2;

		// move self to here
	    RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    // The position is applied as left and top margins, truncated to int.
	    relParams.setMargins((int)screenPoint.x, (int)screenPoint.y, 0,0);
	    setLayoutParams(relParams);
	}
	
	public void update(Cell cell){
		update(cell,false);
	}
	
	public void update(Cell cell, boolean onlyDetails){
		this.cell = cell;
		this.onlyDetails = onlyDetails;
		refresh();
	}
	
	protected boolean detailsShouldShow(){
		if (cell == null){
			return false;
		}
	
		// On a visited board, details hide for cells that can be watered while the visited profile
		// has water left, and for item ids 2 and 3. On the own board, && binds tighter than ||, so
		// a dead cell hides only in activity mode 7. A cell with a secondary item shows only while
		// preprocessing is complete, it is below 1 completed, and it is not dead.
		if (GameContext.instance().isCurrentBoardForeign()){
			if (cell.canWater() && GameContext.instance().foreignProfileInfo.water > 0){
				return false;
			}

			if (cell.itemId == 2 || cell.itemId == 3){
				return false;
			}
		} else if (cell.itemId == 2 || cell.itemId == 3 || cell.canHarvest() ||
				(cell.secondaryItemId != 0 && !(cell.isPreprocessingCompleted() && cell.percentCompleted() < 1 && !cell.isDead())) || 
				cell.isDead() &&  CallCenter.getGameActivity().mode == 7 ||
				ConfirmModel.instance().getAttachedCell() != null ){
			return false;
		} 
		

		return true;
	}
	
	protected void refreshData(){
		// data
		String progressText; 
		// Order matters: a cell at or above 1 reads as ready even if dead, and the construction
		// text needs flag bit 8 and less than 30 seconds since start.
		if (cell.percentCompleted() >= 1){
			progressText = "Ready to Harvest";
		} else if (cell.isDead()){
			progressText = "Withered";
		} else if ( cell.getItem().showsConstruction()  && (cell.flags & 8) !=0 && cell.secondsSinceStart() < 30){
			progressText = "Under construction";
		} else if (cell.getItem().maturity > 0){
			progressText = StringUtil.shortTimeRemainingString(cell.secondsToMaturity());
		} else if (cell.getItem().category == 4) {
			progressText = "Decoration";
		} else {
			progressText = "";
		} 
			
		// view state
		if (onlyDetails){
			visitorNameLabel.setVisibility(View.VISIBLE);
			nameLabel.setVisibility(View.INVISIBLE);
			percentLabel.setVisibility(View.INVISIBLE);
		} else {
			visitorNameLabel.setVisibility(View.INVISIBLE);
			nameLabel.setVisibility(View.VISIBLE);
			percentLabel.setVisibility(View.VISIBLE);
		}
		
		// text
		nameLabel.setText(cell.getItem().name);
		visitorNameLabel.setText(cell.getItem().name);
		percentLabel.setText(progressText);
	}
	
	public void refresh(){
		
		// default implementation ... refresh text
		if (cell != null){
			// check if we need to refresh viewImpl
			boolean showUs = detailsShouldShow();
			if (showUs){
				refreshData();
				
				lastUpdated =  (int)(System.currentTimeMillis()/1000);
				
				// position
				updatePosition();
			} else {
				// refresh never makes the view visible; only show does, so a hidden view stays
				// hidden until show is called.
				this.hide();
			}
		} else {
			this.hide();
		}
		
	}
	
	public int timeSinceLastUpdate(){
		// Before the first shown refresh lastUpdated is 0, so this returns the whole
		// seconds-since-epoch count.
		return (int)(System.currentTimeMillis()/1000 - lastUpdated);
	}
	
	public void show(){
		// show rechecks detailsShouldShow and acts only when the view is not already shown.
		if (!canSeeMe && detailsShouldShow()){
			if (this.cell != null){
				// show yo self
				setVisibility(View.VISIBLE);
				canSeeMe = true;
			}
		}
	}
	public void hide(){
		if (canSeeMe){
			setVisibility(View.GONE);
			canSeeMe = false;
		}
	}
}
