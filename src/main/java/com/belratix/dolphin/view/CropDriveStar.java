/*
 * Draws a crop cell as a main billboard, an optional ground model and a lazily built water
 * billboard, all kept in step with the cell's state. refresh() runs the frame, water and colour
 * updates in that order and then the base refresh. Each update compares the cell against a cached
 * showing value, so textures and colours are only re-applied when something changes. The ground
 * model and billboard are created in the constructor, while the water billboard is created on
 * first use from the shared drive-star data. selfRefresh bobs the water billboard while it is
 * visible.
 */
package com.belratix.dolphin.view;

import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.model.Cell;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.ModelPrimitive;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.Color;
import com.belratix.dolphin.model.GameContext;

import java.util.List;

public class CropDriveStar extends FarmDriveStar
{
	private FarmBillboardPrimitive billboard;
	private FarmBillboardPrimitive waterBillboard;
	private ModelPrimitive modelPrimitive;
	private boolean showingWater, showingQueued;
	/**
	 * -1 means no frame is showing, so the first live frame always counts as a change.
	 */
	private int showingFrameId=-1;
	private boolean isDead=false;
	private float bounceAnimation;
	
	public CropDriveStar(DriveModel model)
	{
		super(model);
		// Both primitives are created here, so cell() and its item must already be available when
		// the constructor runs.
		modelPrimitive();
		billboard();
	}
	
	public void dealloc()
	{
		if(billboard!=null){billboard.dealloc(); billboard=null;}
		if(waterBillboard!=null){waterBillboard.dealloc(); waterBillboard=null;}
		if(modelPrimitive!=null) {modelPrimitive.dealloc(); modelPrimitive=null;}
		super.dealloc();
	}
	
	public void setPosition(Vertex p)
	{
		position = p;
		// Going through modelPrimitive() creates the ground model if needed, and passes the new
		// position on to it.
		if(modelPrimitive()!=null)modelPrimitive.setPosition(p);
		
	}
	
	public FarmBillboardPrimitive billboard()
	{
		if(billboard==null)
		{
			billboard = new FarmBillboardPrimitive(this);
			// With no item view the billboard gets the "empty" texture; otherwise only its offset
			// is set here, and size and texture are filled in by updateFrameState.
			StormHashMap itemView = cell().getItem().itemView;
			if (itemView==null)
				billboard.setTextureFile("empty");
			else {
				float offsetX = itemView.getFloat("offsetX");
				float offsetZ = itemView.getFloat("offsetZ");
				billboard.setOffset(Vertex.make(offsetX, 0.0f, offsetZ));
			}
			billboard.setLayer(100);
			billboard.priority=1;
		}
		
		return billboard;
	}

	public FarmBillboardPrimitive waterBillboard(){
		// Returns null while the shared drive-star data is absent, so callers check the result
		// before using it.
		if(waterBillboard==null && GameContext.instance().driveStarData!=null){
			StormHashMap watered = ((StormHashMap)GameContext.instance().driveStarData.get("watered"));
			waterBillboard = new FarmBillboardPrimitive(this);
			waterBillboard.setOffset(Vertex.make(watered.getFloat("offsetX"),0f,watered.getFloat("offsetZ")));
			waterBillboard.width=watered.getFloat("width");
			waterBillboard.height=watered.getFloat("height");
			String textureFile = watered.getString("texture");
			if (textureFile==null)
				textureFile="empty";
			waterBillboard.setTextureFile(textureFile);
			waterBillboard.setLayer(100);
			waterBillboard.priority=2;
			
			Cell cell = cell();
			// Seeding the phase with x+z starts neighbouring cells at different points of the bob;
			// for example, a cell at x=3, z=4 starts at 7.
			bounceAnimation = cell.x+cell.z;			
		}
		
		return waterBillboard;
	}
	
	public ModelPrimitive modelPrimitive()
	{
		if(modelPrimitive==null)
		{
			String groundTile = itemView().getString("groundModel");
			if(groundTile!=null && groundTile.length()>0)
			{
				modelPrimitive = new ModelPrimitive(groundTile);
				modelPrimitive.setHidden(false);
				modelPrimitive.owner=this;
				modelPrimitive.setPosition(position);
			}
		}
			
		return modelPrimitive;
	}
	
	protected void updateFrameState()
	{
		boolean cellIsDead=false;
		int cellFrameId=-1;
	
		Cell cell = cell();
		cellIsDead = cell.isDead();
		
		// Width and height are copied from the item view on every refresh, not only when the frame
		// changes.
		billboard().width = itemView().getFloat("width");
		billboard().height = itemView().getFloat("height");

		if (cellIsDead) {
			// Withered textures are applied only on the live-to-dead transition, and cellFrameId
			// stays -1 here.
			if ( cellIsDead != isDead ) {
				//force update
				billboard().setTextureFile(itemView().getString("witheredTexture"));
				ModelPrimitive p = modelPrimitive();
				if (p != null)
					p.setTextureFile(itemView().getString("groundTexture"));
			}
		}
		else {
			cellFrameId = cell.frameId();
			// Because a dead cell leaves showingFrameId at -1, the first live frame after revival
			// always differs and reloads the textures.
			if (showingFrameId != cellFrameId) {
				if (modelPrimitive()!=null) {
					// Frame 0 shows the seed texture on the ground model, and every later frame
					// shows the plain ground texture.
					if (cellFrameId == 0)
						modelPrimitive.setTextureFile(itemView().getString("seedGroupTexture"));
					else
						modelPrimitive.setTextureFile(itemView().getString("groundTexture"));
				}
				List textures = itemView().getArray("textures");

				// A frame index outside the "textures" list, or a missing list, falls back to
				// "empty".
				if (billboard()!=null && textures!=null && cellFrameId >= 0 && cellFrameId < textures.size()) {
					billboard.setTextureFile(textures.get(cellFrameId).toString());
				}
				else {
					billboard.setTextureFile("empty");
				}
			}
		}

		isDead = cellIsDead;
		showingFrameId = cellFrameId;
	}

	protected void updateWaterState()
	{
		boolean cellIsWatered = cell().isWatered();
		
		// The water billboard is only hidden or shown, never rebuilt, and nothing is done while
		// the drive-star data is absent.
		if(waterBillboard()!=null)
			waterBillboard.setHidden(!cellIsWatered);
		showingWater = cellIsWatered;
	}

	protected void updateColor()
	{
		boolean cellQueued = cell().queued;
		// The queued colour and the default colour are applied to both the billboard and the
		// ground model, but only on a change of the queued flag.
		if(showingQueued!=cellQueued)
		{
			Color c;
			if (cellQueued)
				c = new Color(150,255,150,200);
			else
				c = new Color(255,255,255,255);

			billboard().color=c;
			
			if(modelPrimitive()!=null)
				modelPrimitive.setColor(c);
			
			showingQueued = cellQueued;
		}
	}

	public String haloTexture()
	{
		String s = "empty";
		Cell cell = cell();
		// While this cell is attached to the cursor, its halo stays "empty".
		if( Cursor.instance().getAttachedCell() == cell ) {
		}
		else if ( cell.isUnderConstruction() ) {
			s = constructableScaffoldingItemView().getString("cornerScaffold");
			// The scaffold name has every "s8i" replaced by "s8h"; a missing name falls back to
			// "empty".
			if( s != null )
				s = s.replaceAll("s8i", "s8h");
			else
				s="empty";
			
		}
		else if ( cell.isDead() ) {
			return itemView().getString("witheredHaloTexture");
		}
		else {
			List textures = itemView().getArray("haloTextures");
			// Out-of-range or missing frame textures fall back to "empty", like the billboard path.
			if (textures!=null && showingFrameId >= 0 && showingFrameId < textures.size())
				s = textures.get(showingFrameId).toString();
		}
		return s;
	}

	public void refresh()
	{
		updateFrameState();
		updateWaterState();
		updateColor();
		
		super.refresh();
	}
	
	public BillboardPrimitive[] billboardList()
	{
		// Only the main billboard is listed; the water billboard is left out.
		BillboardPrimitive[] list = {billboard()};
		return list;
	}	
	
	public void selfRefresh()
	{
		if (waterBillboard!=null && !waterBillboard.isHidden()){
			Vertex offset = waterBillboard.originalOffset();			
			// Each tick moves the phase by 0.5, and y is cos(phase)*0.1, so it stays within ±0.1;
			// from 7 the next tick gives cos(7.5)*0.1 ≈ 0.035.
			bounceAnimation+=.5f;
			offset.y=(float)(Math.cos(bounceAnimation)*.1);
			waterBillboard.setOffset(offset);
		}
	}
}
