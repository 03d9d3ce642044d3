/*
 * Keeps a farm building's scene sprites in step with its cell: a main billboard whose texture
 * follows the cell's frame id, a status billboard for a dead, robbed, harvest-ready or rob-ready
 * marker, and a water billboard shown while the cell is watered. Each billboard is built lazily by
 * its accessor and released in dealloc. refresh runs updateFrame, updateStatus, updateWaterState
 * and updateColor before the superclass refresh. The flags isDead, canHarvest, canRob and isRobbed
 * remember which status look was last applied, so textures and sizes are set only on a change.
 * selfRefresh bobs the visible water and status billboards and marks the scene dirty.
 */
package com.belratix.dolphin.view;

import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.ScreenShotActivity;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.Color;
import com.belratix.dolphin.model.GameContext;

import java.util.List;

public class BuildingDriveStar extends FarmDriveStar {
	private FarmBillboardPrimitive billboard;
	private FarmBillboardPrimitive statusBillboard;
	private FarmBillboardPrimitive waterBillboard;
	/**
	 * Phase fed to cos in selfRefresh, seeded from cell.x + cell.z, so cells with different
	 * coordinate sums start at different points of the bob.
	 */
	private float waterBounceAnimation;
	/**
	 * Phase for the status bounce, seeded at random in [0, 6) when the status billboard is built
	 * and reset to 0 in selfRefresh once it passes 2π.
	 */
	private float statusBounceAnimation;

	protected boolean isDead = false;

	protected boolean canHarvest = false;

	private boolean canRob;
	private boolean isRobbed;
	
	protected boolean inQueue = false;

	/**
	 * Last cell frame id applied to the main billboard; -1 means none yet, which also makes
	 * haloTexture defer to the superclass.
	 */
	protected int frameId = -1;

	public BuildingDriveStar(DriveModel model) {
		super(model);
		setRefreshFrequency(15);
	}

	@Override
	public void dealloc() {
		// Each billboard is released and its field nulled, so a later accessor call would build a
		// new one; the superclass is released last.
		if (billboard != null) {
			billboard.dealloc();
			billboard = null;
		}

		if (statusBillboard != null) {
			statusBillboard.dealloc();
			statusBillboard = null;
		}
		
		if (waterBillboard != null) {
			waterBillboard.dealloc();
			waterBillboard = null;
		}
		
		super.dealloc();
	}

	// ----------------------------------------------------------------|
	// @ billboard
	// ----------------------------------------------------------------|
	public FarmBillboardPrimitive billboard() {
		// Built on first use from the item's itemView: the offset comes from offsetX/offsetZ with
		// y always 0, and width or height is replaced only by a positive value, so 0 or less keeps
		// the primitive's own size.
		if (billboard == null) {
			Cell cell = cell();
			billboard = new FarmBillboardPrimitive(this);
			StormHashMap itemView = cell.getItem().itemView;
			float offsetX = itemView.getFloat("offsetX");
			float offsetZ = itemView.getFloat("offsetZ");
			billboard.setOffset(Vertex.make(offsetX, 0.0f, offsetZ));
			float itemWidth = itemView.getFloat("width");
			if (itemWidth > 0) {
				billboard.width = itemWidth;
			}
			float itemHeight = itemView.getFloat("height");
			if (itemHeight > 0) {
				billboard.height = itemHeight;
			}
			billboard.setLayer(100);
			billboard.priority = 1;
		}

		return billboard;
	}
	
	// ----------------------------------------------------------------|
	// @ status
	// ----------------------------------------------------------------|
	public FarmBillboardPrimitive statusBillboard() {
		// Starts hidden and without a texture; checkIsDead, checkCanHarvest and checkCanRob later
		// give it a texture, size and offset, and updateStatus decides visibility. The item's own
		// "status" offset is applied only if that dictionary exists.
		if (statusBillboard == null) {
			Cell cell = this.cell();
			Item item = cell.getItem();
			StormHashMap itemView = item.itemView;
			StormHashMap status = itemView.getDictionary("status");

			statusBillboard = new FarmBillboardPrimitive(this);

			if (status != null) {
				float offsetX = status.getFloat("offsetX");
				float offsetZ = status.getFloat("offsetZ");
				statusBillboard.setOffset(Vertex.make(offsetX, 0.0f, offsetZ));
			}

			statusBillboard.setHidden(true);
			statusBillboard.setLayer(100);
			statusBillboard.priority = 10;

			this.statusBounceAnimation = (float) (Math.random() * 6);
		}

		return this.statusBillboard;
	}
	
	// ----------------------------------------------------------------|
	// @ water state
	// ----------------------------------------------------------------|
	public FarmBillboardPrimitive waterBillboard() {
		// Every water billboard takes its look from the shared "watered" entry of driveStarData;
		// unlike the status dictionary it is not null-checked, so that entry is required.
		if (waterBillboard == null) {
			GameContext context = GameContext.instance();
			StormHashMap data = context.driveStarData.getDictionary("watered");
			
			waterBillboard = new FarmBillboardPrimitive(this);
			waterBillboard.setOffset(Vertex.make(data.getFloat("offsetX"), 0.0f, data.getFloat("offsetZ")));
			waterBillboard.width = data.getFloat("width");
			waterBillboard.height = data.getFloat("height");
			waterBillboard.setTextureFile(data.getString("texture"));
			
			waterBillboard.setHidden(true);
			waterBillboard.setLayer(100);
			waterBillboard.priority = 9;
			
			Cell cell = this.cell();
			this.waterBounceAnimation = (float) (cell.x + cell.z);
		}
		
		return this.waterBillboard;
	}
	
	// ----------------------------------------------------------------|
	// @ update sub components
	// ----------------------------------------------------------------|
	public void updateFrame() {
		Cell cell = cell();
		// The texture is swapped only when the cell's frame id changes. An id past the end of
		// "textures" clamps to the last entry: frame 4 with 3 textures uses index 2. frameId is
		// updated even when there is no texture list.
		int currentId = cell.frameId();
		if (currentId != frameId) {
			frameId = currentId;

			List<?> textures = cell.getItem().itemView.getArray("textures");

			if (textures != null) {
				int count = textures.size();
				if (frameId < count) {
					this.billboard().setTextureFile(textures.get(frameId)
							.toString());
				} else {
					this.billboard().setTextureFile(
							textures.get(count - 1).toString());
				}
			}
		}
	}

	/**
	 * In the RPG build, boards other than home and foreign hide the marker. Modes 10, 8 and 6, a
	 * cell under construction or the screenshot activity also hide it. On a foreign board it shows
	 * only in the RPG build when the cell can be robbed; on the home board it always shows.
	 */
	public boolean showStatus() {
		GameContext gc = GameContext.instance();
        if(AppBase.RPG_STORY() && !gc.isCurrentBoardHome() && !gc.isCurrentBoardForeign()){
        	return false;
        }

		GameActivity gvc = CallCenter.getGameActivity();
		if(gvc.mode == 10 ||
		   gvc.mode == 8 ||
		   gvc.mode == 6 ||
		   cell().isUnderConstruction() || AppBase.instance().currentActivity() instanceof ScreenShotActivity) {
			return false;
		}

		if (gc.isCurrentBoardForeign()) {
	        if(AppBase.RPG_STORY()){
 	            return cell().canRob();
	        }
	        return false;
		} if(gc.isCurrentBoardHome()){
			return true;
		}

		return false;
	}

	/**
	 * While the cell is dead the status billboard is shown; the "contractExpired" look is applied
	 * only on entering the dead state, and isDead clears as soon as the cell recovers, so the look
	 * is applied again on the next death.
	 */
	public boolean checkIsDead() {
		Cell cell = cell();

		if (cell.isDead()) {
			BillboardPrimitive billboard = statusBillboard();
			if (!isDead) {
				isDead = true;
				GameContext gc = GameContext.instance();
				StormHashMap status = gc.driveStarData.getDictionary("contractExpired");
				if (status != null) {
					String texture = status.getString("texture");
					billboard.width = status.getFloat("width");
					billboard.height = status.getFloat("height");
					float offsetX = status.getFloat("offsetX");
					float offsetZ = status.getFloat("offsetZ");
					billboard.setOffset(Vertex.make(offsetX, 0.0f, offsetZ));
					billboard.setTextureFile(texture);
				}
			}
			billboard.setHidden(false);
		} else {
			isDead = false;
		}

		return isDead;
	}

	/**
	 * On a foreign board with a robbable cell, applies the "readyToRobStatus" look once and sets
	 * canHarvest too. It returns true whenever that condition holds, whether or not the look was
	 * applied on this call.
	 */
	private boolean checkCanRob() {
        GameContext gc = GameContext.instance();
        if (gc.isCurrentBoardForeign() && cell().canRob()) {
            if (!canRob) {
       			canHarvest = true;
                canRob = true;
    			StormHashMap status = gc.driveStarData.getDictionary("readyToRobStatus");
    			if (status != null) {
                    BillboardPrimitive billboard = statusBillboard();
    				String texture = status.getString("texture");
    				billboard.width = status.getFloat("width");
    				billboard.height = status.getFloat("height");
    				float offsetX = status.getFloat("offsetX");
    				float offsetZ = status.getFloat("offsetZ");
    				billboard.setOffset(Vertex.make(offsetX, 0.0f, offsetZ));
    				billboard.setTextureFile(texture);
    			}
            }
			
            return true;
        }
        
        return false;
	}

	public boolean checkCanHarvest() {
        GameContext gc = GameContext.instance();
        // Off the home board it returns false at once and leaves every flag as it was.
        if (!gc.isCurrentBoardHome()) {
            return false;
        }
		Cell cell = cell();

		if (cell.canHarvest()) {
			BillboardPrimitive billboard = statusBillboard();
			// A robbed cell takes the "robbedStatus" look; isRobbed is cleared when the cell stops
			// being harvestable, so it is applied once per harvest cycle.
			if (cell.amountRobbed() > 0) {
				if(!isRobbed){
					canHarvest = true;
					isRobbed = true;					
					StormHashMap status = gc.driveStarData.getDictionary("robbedStatus");
					if (status != null) {
						String texture = status.getString("texture");
						billboard.width = status.getFloat("width");
						billboard.height = status.getFloat("height");
						float offsetX = status.getFloat("offsetX");
						float offsetZ = status.getFloat("offsetZ");
						billboard.setOffset(Vertex.make(offsetX, 0.0f, offsetZ));
						billboard.setTextureFile(texture);
					}
				}
			} else {
				if (!canHarvest) {
					canHarvest = true;
					StormHashMap status = gc.driveStarData.getDictionary("statusHarvest");
					if (status != null) {
						String texture = status.getString("texture");
						
						billboard.width = status.getFloat("width");
						billboard.height = status.getFloat("height");
						// In the zoo build the size comes from "statusHarvest" but the offset from
						// the item's own "status"; if that is absent, the "statusHarvest" offset is used.
						if (AppBase.ZOO_STORY()
								){
							Item item = cell.getItem();
							StormHashMap itemView = item.itemView;
							StormHashMap itemStatus = itemView.getDictionary("status");
							if (itemStatus != null) {
								status = itemStatus;
							}
						}
						float offsetX = status.getFloat("offsetX");
						float offsetZ = status.getFloat("offsetZ");
						billboard.setOffset(Vertex.make(offsetX, 0.0f, offsetZ));
						billboard.setTextureFile(texture);
					}
				}
			}
			// Shown here; updateStatus may hide it again through showStatus.
			billboard.setHidden(false);
		} else {
			canHarvest = false;
			isRobbed = false;
		}

		return canHarvest;
	}

	/**
	 * Precedence is dead, then harvestable, then robbable. A dead cell short-circuits the harvest
	 * check, so its flags keep their earlier values. If nothing holds, the status billboard gets
	 * the "empty" texture but its hidden state is left alone; otherwise visibility follows
	 * showStatus.
	 */
	public void updateStatus() {
		if (!checkIsDead() && !checkCanHarvest()) {
            if (!checkCanRob()) {
    			statusBillboard().setTextureFile("empty");
            } else {
    			statusBillboard().setHidden(!showStatus());                
            }
		} else {
			statusBillboard().setHidden(!showStatus());
		}
	}
	
	public void updateWaterState() {
		Cell cell = this.cell();
		// The water billboard is created only when it is to be shown, never just to be hidden.
		if (cell.isWatered() && this.showWater()) {
			waterBillboard().setHidden(false);
		} else {
			if (waterBillboard != null) {
				waterBillboard.setHidden(true);
			}
		}
	}
	
	/**
	 * Changes the main billboard's colour only when the cell's queued flag flips:
	 * (150,255,150,200) while queued, (255,255,255,255) otherwise. inQueue starts false, so a cell
	 * that is never queued never has its colour set here.
	 */
	public void updateColor()
	{
		boolean queued = cell().queued;
		if ( queued!=inQueue )
		{
			inQueue = queued;
			Color color;
			if ( inQueue )
			{
				color = new Color(150,255,150,200);
			}else
			{
				color = new Color(255,255,255,255);
			}
			billboard().color = color;
		}
	}

	// ----------------------------------------------------------------|
	// @ Halo Item Managing
	// ----------------------------------------------------------------|
	@Override
	public String haloTexture() {
		// A cell attached to the cursor has no halo. A cell under construction uses the shared
		// "cornerScaffold" texture with its name rewritten, or "empty" if absent. Otherwise, once
		// a frame was applied, "haloTextures" is indexed by frameId, clamped to the last entry,
		// with an absent or empty list giving "empty"; before any frame the superclass decides.
		Cell cell = this.cell();

		Cursor cursor = Cursor.instance();
		if (cursor.getAttachedCell() == cell) {
			return "empty";
		} else if (cell.isUnderConstruction()) {
			GameContext gc = GameContext.instance();
			StormHashMap itemView = gc.driveStarData
					.getDictionary("constructableScaffolds");

			// Set on every call while under construction, even when no scaffold texture is found.
			halo().priority = 3;

			if (itemView != null) {
				String scaffold = itemView.getString("cornerScaffold");
				if (scaffold != null) {
					return scaffold.replaceAll("s8i", "s8h");
				}
			}
			return "empty";
		} else {
			if (frameId >= 0) {
				Item item = cell.getItem();
				StormHashMap itemView = item.itemView;

				List<?> textures = itemView.getArray("haloTextures");

				if (textures == null || textures.size() == 0) {
					return "empty";
				} else {
					int count = textures.size();
					if (frameId < count) {
						return textures.get(frameId).toString();
					} else {
						return textures.get(count - 1).toString();
					}
				}
			} else {
				return super.haloTexture();
			}
		}
	}
	
	// ----------------------------------------------------------------|
	// @ show water
	// ----------------------------------------------------------------|
	public boolean showWater() {
		// Water is hidden in modes 10, 8, 6 and 9; mode 9 hides water but not the status marker.
		GameActivity gvc = CallCenter.getGameActivity();
		return (gvc.mode != 10 
				&& gvc.mode != 8 
				&& gvc.mode != 6
				&& gvc.mode != 9);
	}

	@Override
	public void refresh() {
		// updateFrame runs first so the main billboard exists and frameId is current before the
		// others; the superclass refresh runs last.
		updateFrame();
		updateStatus();
		updateWaterState();
		updateColor();
		super.refresh();
	}

	@Override
	public BillboardPrimitive[] billboardList() {
		// Fixed three slots filled from the front: the main billboard if built, then status and
		// water only when built and visible. Slots left over stay null.
		BillboardPrimitive[] list = new BillboardPrimitive[3];
		int index=0;
		if (billboard != null) {
			list[index++] = billboard;
		}

		if (statusBillboard != null && !statusBillboard.isHidden() ) {
			list[index++] = statusBillboard;
		}
		
		if (waterBillboard != null && !waterBillboard.isHidden()) {
			list[index++] = waterBillboard;
		}
		

		return list;
	}

	@Override
	public void selfRefresh() {
		if (waterBillboard != null && !waterBillboard.isHidden()) {
			Vertex offset = waterBillboard.originalOffset();
			// The phase grows by 0.5 per call and y = 0.1·cos(phase) is set on the offset from
			// originalOffset(), so the marker swings between -0.1 and +0.1.
			waterBounceAnimation += .5f;
			offset.y = (float) (.1 * Math.cos(waterBounceAnimation));
			waterBillboard.setOffset(offset);
			
			// The scene is marked dirty on each call while a marker bobs, so the motion is
			// redrawn.
			DriveEngine.currentScene.dirtyScene();
		}

		if (statusBillboard != null && !statusBillboard.isHidden()) {
			Vertex offset = statusBillboard.originalOffset();
			// The phase grows by 15% plus 0.09 per call. Past π it is cut by 10%, and past 2π it
			// restarts at 0. From 3.0: 3.0 + 0.45 + 0.09 = 3.54, which is past π, minus 0.354
			// gives 3.186. The amplitude is 0.03.
			statusBounceAnimation += (statusBounceAnimation * .15f + .09f);
			if (statusBounceAnimation > Math.PI) {
				statusBounceAnimation -= statusBounceAnimation * .10f;
				if (statusBounceAnimation > Math.PI * 2) {
					statusBounceAnimation = 0f;
				}
			}
			offset.y = (float) (.03 * Math.cos(statusBounceAnimation));
			statusBillboard.setOffset(offset);

			DriveEngine.currentScene.dirtyScene();
		}
	}
}
