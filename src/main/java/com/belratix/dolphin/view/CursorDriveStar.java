/*
 * Draws the placement cursor as one billboard that follows the cell attached to the Cursor model.
 * refresh() moves the billboard to that cell, switches it between shown and "empty" when a cell is
 * attached or detached, reloads its size and texture when the item changes, and recolours it by
 * mode and validity. Finally it asks the attached cell to refresh its own view, so that cell can
 * react to being under the cursor.
 */
package com.belratix.dolphin.view;

import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.Color;

public class CursorDriveStar extends DriveStar
{
	private FarmBillboardPrimitive billboard;
	private boolean showingCursor;
	private int showingItemId;
	
	public CursorDriveStar(DriveModel model_)
	{
		super(model_);
		billboard = null;
		showingCursor = false;
		showingItemId = 0;
	}
	
	/**
	 * Returns null for any other model type, but the update methods use the result without a null
	 * check, so this star's model must be a Cursor.
	 */
	public Cursor cursor()
	{
		return (getModel()instanceof Cursor) ? (Cursor)getModel() : null;
	}
	
	public FarmBillboardPrimitive billboard()
	{
		if(billboard==null)
		{
			billboard = new FarmBillboardPrimitive(this);
			// Layer 699 places the cursor above the cell billboards, which use layers 100 and 150.
			billboard.setLayer(699);
			billboard.setTextureFile("empty");
		}
		return billboard;
	}
	
	public void setupBillboardWithCursorKey(String key)
	{
		String texture="empty";
		// An unknown key keeps these defaults: the "empty" texture, size 1.1 and no offset. Sizes
		// scale at 1.1 per cell unit, for example "2x2" gives 2.2 and "2x4" gives 4.4. The key
		// must not be null.
		float width=1.1f, height = 1.1f;
		float offsetX=0.00f, offsetZ=0.00f;
		
		if (key.equals("1x1")) {
			texture = "select1x1.s8i";
		}
		else if (key.equals("0_5x0_5")) {
			texture = "select0_5x0_5.s8i";
			offsetX=-0.1f;
			offsetZ=-0.09f;
			
			width = 0.55f;
			height = 0.55f;


		}
		else if (key.equals("0_5x1")) {
			texture = "select0_5x1.s8i";
			offsetZ=-0.03f;
		}
		else if (key.equals("1x0_5")) {
			texture = "select1x0_5.s8i";
			offsetX=-0.04f;
		}
		else if (key.equals("2x2")) {
			texture = "select2x2.s8i";
		
			width = 2.2f;
			height = 2.2f;
		}
		else if (key.equals("1_5x0_5")){
			texture = "select1_5x0_5.s8i";
			offsetX=0.65f;
			offsetZ=0.15f;
		}
		else if (key.equals("0_5x1_5")){
			texture = "select0_5x1_5.s8i";
			offsetX=0.15f;
			offsetZ=0.65f;
		}
		else if (key.equals("2x4")){
			texture = "select2x4.s8i";
			offsetX=-1.1f;
			offsetZ=0.12f;
			width = 4.4f;
			height = 4.4f;
		}
		else if (key.equals("4x2")) {
			texture = "select4x2.s8i";
			offsetZ=-0.9f;
			width = 4.4f;
			height = 4.4f;
		}
		
		
		
		billboard().setTextureFile(texture);
		billboard.setOffset(Vertex.make(offsetX, 0.0f, offsetZ));
		billboard.width = width;
		billboard.height = height;
	}
	
	public void updateVisibility()
	{
		boolean b=cursor().getAttachedCell()!=null;
		// This acts only on attach and detach transitions; a change of item while a cell stays
		// attached is handled by updateTexture.
		if(showingCursor!=b)
		{
			if(b)
			{
				Item item = cursor().getAttachedCell().getItem();
				showingItemId = item.id;
				setupBillboardWithCursorKey(item.cursorKey());
			}
			else
			{
				billboard().setTextureFile("empty");
			}
			showingCursor = b;
		}
	}
	
	public void updateTexture()
	{
		Item item;
		if(cursor().getAttachedCell()==null)
			item = new Item();
		else 
			item = cursor().getAttachedCell().getItem();
				
		if(showingItemId != item.id)
		{
			setupBillboardWithCursorKey(item.cursorKey());
			showingItemId = item.id;
		}
	}
	
	public void updatePosition()
	{
		Cell cell = cursor().getAttachedCell();
		if(cell!=null)
		{
			// Cell coordinates are divided by 120 to get world units, for example x=240 gives 2.0.
			Vertex p = Vertex.make(cell.x/120f, 0, cell.z/120f);
			if(!position.equals(p))
			{
				position = p;
			}
		}
	}
	
	public void refresh()
	{
		updatePosition();
		updateVisibility();
		updateTexture();
		updateColor();

		// The attached cell refreshes its own view last, after the cursor's position, texture and
		// colour are settled.
		if(cursor().getAttachedCell()!=null)
			cursor().getAttachedCell().refreshView();

	}
	
	public BillboardPrimitive[] billboardList()
	{
		BillboardPrimitive[] list = {billboard};
		
		return list;
	}
	
	public void updateColor()
	{
		Item item;

		if(cursor().getAttachedCell()==null)
			item = new Item();
		else
			item = cursor().getAttachedCell().getItem();
		
		// The checks run in order. The first branch gives the default colour, the second makes the
		// billboard fully transparent for ground tiles in the market tab, and otherwise the colour
		// is green where the cursor is valid and red where it is not.
		if((CallCenter.getGameActivity().mode == 10 && !cursor().currentlyMoving) || (item.id == 2 && cursor().cursorValidAtCurrentPoint())){
			billboard().color = new Color(255,255,255,255);
		}
		else if (item.isGroundTile() && CallCenter.getGameActivity().isMarketTabMode()){
			billboard().color = new Color(0,0,0,0);
		}
		else {
			if(cursor().cursorValidAtCurrentPoint())
				billboard().color = new Color(0,255,0,255);
			else
				billboard().color = new Color(255,0,0,255);
		}
	}
}
