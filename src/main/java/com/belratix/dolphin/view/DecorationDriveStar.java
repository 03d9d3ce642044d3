/*
 * Draws a decoration cell with a main billboard plus "ready" and water billboards, all created
 * lazily on first use. refresh() picks the texture frame, shows the ready marker for items whose
 * view sets "usesReady", updates the queued colour and the water state, and then runs the base
 * refresh. While the decoration is watered and waterAnimationEnabled is set, a non-zero refresh
 * frequency is set, and selfRefresh bobs the water billboard and calls refresh() again. Each
 * update keeps a showing value and only acts when the cell's state differs from it.
 */
package com.belratix.dolphin.view;

import com.belratix.app.model.Cell;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.activity.GameActivityBase;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.Color;
import com.belratix.dolphin.model.GameContext;

import java.util.List;

public class DecorationDriveStar  extends FarmDriveStar
{
	private FarmBillboardPrimitive billboard;
	private FarmBillboardPrimitive readyBillboard;
	private FarmBillboardPrimitive waterBillboard;
	/**
	 * frameId is -1 until the first refresh assigns a frame; haloTexture reads the same value.
	 */
	private int frameId=-1;
	private boolean showingReady, showingQueued, showingWater;
	public boolean waterAnimationEnabled;
	private float bounceAnimation;
	
	public DecorationDriveStar(DriveModel model)
	{
		super(model);
	}
	
	public void dealloc()
	{
		if(billboard!=null){billboard.dealloc(); billboard=null;}
		if(readyBillboard!=null){readyBillboard.dealloc(); readyBillboard=null;}
		if(waterBillboard!=null){waterBillboard.dealloc(); waterBillboard=null;}
		super.dealloc();
	}
	
	public FarmBillboardPrimitive billboard()
	{
		if(billboard==null)
		{
			billboard = new FarmBillboardPrimitive(this);
			StormHashMap itemView = cell().getItem().itemView;
			if (itemView==null)
				billboard.setTextureFile("empty");
			else {
				float offsetX = itemView.getFloat("offsetX");
				float offsetZ = itemView.getFloat("offsetZ");
				billboard.setOffset(Vertex.make(offsetX, 0f, offsetZ));
			}
			billboard.setLayer(100);
		}
		
		return billboard;
	}
	
	public FarmBillboardPrimitive readyBillboard()
	{
		if(readyBillboard==null)
		{
			// The size and texture come from the shared "ready" entry, and the offset comes from
			// the item view, so either one can be missing on its own.
			StormHashMap ready = ((StormHashMap)GameContext.instance().driveStarData.get("ready"));
			readyBillboard = new FarmBillboardPrimitive(this);

			if (itemView()!=null)
				readyBillboard.setOffset(Vertex.make(itemView().getFloat("readyOffsetX"),0f,itemView().getFloat("readyOffsetZ")));

			if (ready!=null) {
				readyBillboard.width=ready.getFloat("width");
				readyBillboard.height=ready.getFloat("height");
				readyBillboard.setTextureFile(ready.getString("texture"));
			}
			else
				readyBillboard.setTextureFile("empty");

			// Layer 150 draws the ready and water markers above the main billboard's layer 100.
			readyBillboard.setLayer(150);
		}
		
		return readyBillboard;
	}
	
	public void updateBillboard()
	{
		StormHashMap itemView = itemView();
		if (billboard()!=null && itemView != null) {

			List textures = itemView.getArray("textures");

			billboard.width=itemView.getFloat("width");
			billboard.height=itemView.getFloat("height");
		
			// items flagged 0x100 pick a random texture frame
			if ( textures != null && (cell().getItem().flags & 0x100) != 0 ) {
				// A random frame is picked once and then kept, since updateBillboard runs from
				// refresh().
				if (frameId < 0 || frameId >= textures.size())
					frameId = (int)(Math.random() * textures.size());
			}
			else {
				// Without the random flag, the frame follows the cell's own frame on every
				// refresh.
				frameId = cell().frameId();
			}


			// A frame outside the list, a missing list, or a null entry all show "empty".
			if ( textures != null && frameId >= 0 && frameId < textures.size() && textures.get(frameId) !=null) {
				billboard().setTextureFile(textures.get(frameId).toString());
			}
			else {
				billboard().setTextureFile("empty");
			}
		}
	}

	public FarmBillboardPrimitive waterBillboard()
	{
		if(waterBillboard==null)
		{
			StormHashMap watered = GameContext.instance().driveStarData.getDictionary("watered");
			waterBillboard = new FarmBillboardPrimitive(this);

			if ( watered != null) {
				waterBillboard.setOffset(Vertex.make(watered.getFloat("offsetX"),0f,watered.getFloat("offsetZ")));
				waterBillboard.width=watered.getFloat("width");
				waterBillboard.height=watered.getFloat("height");
				waterBillboard.setTextureFile(watered.getString("texture"));
			}
			waterBillboard.priority=6;
			waterBillboard.setLayer(150);
			// The water billboard starts hidden; updateWaterState reveals it only on a change of
			// the watered state.
			waterBillboard.setHidden(true);
			
			Cell cell = cell();
			bounceAnimation = cell.x+cell.z;
		}
		
		return waterBillboard;
	}
	
	public void updateReadyState()
	{
		boolean cellIsReady=cell().canHarvest();
		
		// The ready flag is cached only once the billboard exists, so a missing billboard leaves
		// the next call to retry.
		if( (showingReady != cellIsReady) && readyBillboard()!=null) {
			readyBillboard.setHidden(!cellIsReady);
			showingReady = cellIsReady;
		}
	}

	private void updateWaterState()
	{
		boolean cellIsWatered = cell().isWatered();
		
		// In the Design display state, water is always treated as off, which hides the water
		// billboard.
		if(CallCenter.getGameActivity().displayState() == GameActivityBase.GameDisplayState.Design)
			cellIsWatered = false;
		
		if(showingWater!=cellIsWatered){
			waterBillboard().setHidden(!cellIsWatered);
			showingWater = cellIsWatered;
		}
		
		if (cellIsWatered && waterAnimationEnabled){
			// A frequency of 15 is set while watered and animated, and it is reset to 0 as soon as
			// either condition stops holding.
			if(refreshFrequency()==0)
				setRefreshFrequency(15);
		}
		else{
			if (refreshFrequency() > 0){
				setRefreshFrequency(0);
			}
		}
	}
	
	public void updateColor()
	{
		boolean cellQueued = cell().queued;
			
		if(showingQueued!=cellQueued)
		{
			Color c;
			
			if(cellQueued)
				c = new Color(150, 255, 150, 200);
			else
				c = new Color(255, 255, 255, 255);
			
			billboard().color = c;
				
			showingQueued=cellQueued;
		}
	}

	public String haloTexture()
	{
		// Returns null when there is no halo, not the "empty" string used by the crop star.
		String s=null;
		
		if ( cell().isUnderConstruction() ) {
			s = constructableScaffoldingItemView().getString("cornerScaffold");
			if( s != null )
				s = s.replaceAll("s8i", "s8h");
			
		}
		else {
			List textures = itemView() != null ? itemView().getArray("haloTextures") : null;
			
			if ( textures != null && textures.size() != 0 ) {
				// An out-of-range frame falls back to the first halo; for example, frameId -1 with
				// 3 halos uses index 0.
				int localFrameId = (frameId >= 0 && frameId < textures.size()) ? frameId : 0;
				s = textures.get(localFrameId).toString();
			}
		}
		
		return s;
	}
	
	public void refresh()
	{
		updateBillboard();
			
		if (itemView() != null && itemView().getBoolean("usesReady")){
			updateReadyState();
		}
		updateColor();
		updateWaterState();
		super.refresh();
	}
	
	public BillboardPrimitive[] billboardList()
	{
		BillboardPrimitive[] list = {billboard};
		
		return list;
	}	
	
	public void selfRefresh()
	{
		// The offset is rebuilt each tick from the shared "watered" data, with y = cos(phase)*0.1,
		// so the bob never drifts from the base offset.
		StormHashMap watered = GameContext.instance().driveStarData.getDictionary("watered");

		if ( watered != null) {
			float offsetx = watered.getFloat("offsetX");
			float offsetz = watered.getFloat("offsetZ");

			bounceAnimation+=.5f;
			waterBillboard().setOffset(Vertex.make(offsetx,(float)(Math.cos(bounceAnimation)*.1), offsetz));
			
		}
		
	
		// Calling refresh() here keeps the water and ready state current while the animation runs.
		refresh();
	}
}
