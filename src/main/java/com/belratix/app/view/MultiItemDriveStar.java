/*
 * Renders one board cell's stack of billboards: a primary item, an optional secondary item placed
 * on it, a status icon for each, a halo around the secondary item when the cell is selected, and a
 * bobbing water marker. Billboards are built lazily by their getter methods from each item's
 * itemView dictionary and the shared driveStarData. refresh() then runs the update methods in a
 * fixed order, and each one compares against cached "showing" fields so textures and visibility
 * change only when the cell's state does. The water bob runs on a game loop timer, registered
 * while the cell is watered and animation is enabled, and removed by updateWaterState, clear or
 * dealloc.
 */
package com.belratix.app.view;

import com.belratix.app.controllers.GameController;
import com.belratix.app.model.Cell;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.controllers.helpers.GameLoopTimerSelector;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.Color;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.view.FarmBillboardPrimitive;
import com.belratix.dolphin.view.FarmDriveStar;

import java.util.List;

// TODO:  should this be merged with the FarmDriveStar class?
public class MultiItemDriveStar extends FarmDriveStar
{
    /**
     * Phase of the water bob in radians. It is seeded per cell in waterBillboard() and advanced by
     * 0.5 on each animateWater tick.
     */
    private float bounceAnimation;
    protected FarmBillboardPrimitive primaryItemBB;
	protected FarmBillboardPrimitive primaryStatusBB;   // the status icon shown when needed
	protected FarmBillboardPrimitive secondaryItemBB;
	protected FarmBillboardPrimitive secondaryStatusBB;   // the status icon shown when needed
	protected FarmBillboardPrimitive secondaryHalo;
	/**
	 * -1 means no frame has been shown yet, so the first halo update always runs; the value is
	 * later compared with secondaryFrameShowing to detect frame changes.
	 */
	protected int secondaryHaloFrameShowing = -1;
	/**
	 * Last secondary item id seen; a change resets secondaryFrameShowing, which forces a texture
	 * and layout reload.
	 */
	protected int secondaryId = -1;
	protected int secondaryFrameShowing = -1;
	protected int primaryFrameShowing = -1;
	/**
	 * Whether the secondary halo is currently unhidden; it is compared with the cell's selection
	 * state on each refresh.
	 */
	protected boolean secondaryHaloVisible;
	
    protected FarmBillboardPrimitive waterBillboard;

	/**
	 * Read on each updateWaterState call; turning it off stops and unregisters the bob timer on
	 * the next refresh.
	 */
	public boolean waterAnimationEnabled;
	private GameLoopTimerSelector waterAnimationTimerSelector;
	/**
	 * Cached visibility of the water billboard, so setHidden is only called when the watered state
	 * flips.
	 */
	protected boolean showingWater = false;
	/**
	 * Last queued flag applied by updateColor. It starts false, so a cell that is not queued gets
	 * no color change on the first call.
	 */
	private boolean showingQueued;
    
	public MultiItemDriveStar(DriveModel model)
	{
        super(model);
	}
	
	/**
	 * Releases every billboard this class created and nulls each field, so a later getter call
	 * would build a fresh one; the water timer is unregistered before the base class tears down.
	 */
	public void dealloc()
	{
		if (primaryItemBB != null)
		{
			primaryItemBB.dealloc();
			primaryItemBB = null;
		}
		
		if (primaryStatusBB != null)
		{
		    primaryStatusBB.dealloc();
		    primaryStatusBB = null;
		}
		
		if (secondaryItemBB != null)
		{
		    secondaryItemBB.dealloc();
		    secondaryItemBB = null;
		}
		
        if (secondaryStatusBB != null)
        {
            secondaryStatusBB.dealloc();
            secondaryStatusBB = null;
        }
        
        if (secondaryHalo != null)
        {
            secondaryHalo.dealloc();
            secondaryHalo = null;
        }
        
		if (waterBillboard != null)
		{
			waterBillboard.dealloc();
			waterBillboard = null;
		}
		
        // Stops the timer so animateWater, which uses waterBillboard, is not called after that
        // field was nulled above.
        clearWaterAnimationTimerSelector();

		super.dealloc();
	}
	
	/**
	 * Built on first call from itemView(). Offsets come from offsetX and offsetZ with y fixed at
	 * 0, width and height replace the defaults only when nonzero, and the first "textures" entry
	 * becomes the initial texture.
	 */
	public FarmBillboardPrimitive primaryItemBB()
	{
		if (primaryItemBB == null)
		{
			StormHashMap config = itemView();
			
			primaryItemBB = new FarmBillboardPrimitive(this);
			
			float xOffset = config.getFloat("offsetX");
            float zOffset = config.getFloat("offsetZ");
            float width = config.getFloat("width");
            float height = config.getFloat("height");
            primaryItemBB.setOffset(Vertex.make(xOffset, 0, zOffset));
            if(width != 0)
            primaryItemBB.width = width;
            if(height != 0)
            primaryItemBB.height = height;
            primaryItemBB.setTextureFile(config.getArray("textures").get(0).toString());			
			
			// Priorities used in this class: halos 0, primary item 1, secondary item 2, primary
			// status 4, secondary status 5, water 6.
			primaryItemBB.priority = 1;
			primaryItemBB.setLayer(100);
		}
		
		return primaryItemBB;
	}

	/**
	 * Created once, with offsets taken from the item's optional "status" dictionary; without that
	 * dictionary it keeps the default offset. Texture and visibility are set later by
	 * updatePrimaryStatus.
	 */
	public FarmBillboardPrimitive primaryStatusBB () {
	    if (primaryStatusBB == null) {
	        StormHashMap config = itemView().getDictionary("status");
            primaryStatusBB = new FarmBillboardPrimitive(this);
            
            primaryStatusBB.priority = 4;
                
            if (config != null) {
                primaryStatusBB.setOffset(Vertex.make(config.getFloat("offsetX"), 0.0f, config.getFloat("offsetZ")));
            }
            primaryStatusBB.setLayer(100);
        }
        
        return primaryStatusBB;
	}
	
	/**
	 * Returns null while the cell has no secondary item, and is built from that item's itemView
	 * once one exists. Unlike the primary billboard, it also uses offsetY, and only positive width
	 * and height override the defaults.
	 */
	public FarmBillboardPrimitive secondaryItemBB()
	{
		if (secondaryItemBB == null && cell().getSecondaryItem() != null)
		{
		    StormHashMap config = cell().getSecondaryItem().itemView;
			
			secondaryItemBB = new FarmBillboardPrimitive(this);
			secondaryItemBB.priority = 2;
			
			float xOffset = config.getFloat("offsetX");
            float yOffset = config.getFloat("offsetY");
            float zOffset = config.getFloat("offsetZ");
            
            float width = config.getFloat("width");
            float height = config.getFloat("height");
            secondaryItemBB.horizontalFlip = this.secondaryItemHorizontalFlip();
            // A flipped secondary swaps the x and z offsets; for example, offsetX 0.2 and offsetZ
            // 0.5 become (0.5, y, 0.2).
            if(secondaryItemBB.horizontalFlip)
            {
                secondaryItemBB.setOffset(Vertex.make(zOffset, yOffset, xOffset));
            }
            else
            {
                secondaryItemBB.setOffset(Vertex.make(xOffset, yOffset, zOffset));
            }
            
            if(width > 0)
            {
                secondaryItemBB.width = width;
            }
            if(height > 0)
            {
                secondaryItemBB.height = height;
            }
            
			secondaryItemBB.setLayer(100);
		}
		
		return secondaryItemBB;
	}

	/**
	 * Also null while there is no secondary item. It is created hidden, so it only appears once
	 * updateSecondaryStatus finds an image for it.
	 */
	public FarmBillboardPrimitive secondaryStatusBB () {
		 if (secondaryStatusBB == null) {
			 Cell cell = cell();
			 
			 if (cell.getSecondaryItem() != null) {
				 secondaryStatusBB = new FarmBillboardPrimitive(this);
				 
				 secondaryStatusBB.priority = 5;
				 secondaryStatusBB.setHidden(true);
				 secondaryStatusBB.setLayer(100);
				 // this will be set dynamically, so doesn't need it.
				 if (cell.getSecondaryItem().id != 0) {
					 StormHashMap config = cell.getSecondaryItem().itemView.getDictionary("status");
					 
					 if (config != null) {
						 secondaryStatusBB.setOffset(Vertex.make(config.getFloat("offsetX"), 0.0f, config.getFloat("offsetZ")));
					 }
				 }
			 }
		 }
		 
		 return secondaryStatusBB;
	 }

	/**
	 * Action icons are suppressed in market tab mode and on a foreign board.
	 */
	protected boolean showActionIcon() {
		return !CallCenter.getGameActivity().isMarketTabMode() && !GameContext.instance().isCurrentBoardForeign();
	}
	
	/**
	 * Hides the icon first and shows it only if a branch below picked an image, so a cell that
	 * matches no case stays hidden.
	 */
	protected void updateSecondaryStatus() {
		secondaryStatusBB().setHidden(true);

		if (showActionIcon()) {
			String imagePath = null;
			
			Cell cell = cell();
			
			// For a live stove with a secondary item, the current stage image is shown before
			// preprocessing completes; after that, nothing is shown until percentCompleted reaches
			// 1.0.
			if (cell.getItem().isStove() && cell.secondaryItemId > 0 && !cell.isDead()) {
				if (!cell.isPreprocessingCompleted()) {
					imagePath = cell.getSecondaryItem().preparationStages.get(cell.getState()).getString("image");
				} else {
					// At completion, a ready-to-serve cell shows the shared contractReady texture;
					// otherwise the stage image is used only when getState() is a valid index into
					// preparationStages.
					if (cell.percentCompleted() >= 1.0f) {
						if (cell.readyToServe()) {
							imagePath = GameContext.instance().driveStarData.getDictionary("contractReady").getString("texture");
						} else {
							if (cell.getState() < cell.getSecondaryItem().preparationStages.size()) {
								imagePath = cell.getSecondaryItem().preparationStages.get(cell.getState()).getString("image");
							}
						}
					}
				}
			} else if (cell.getItem().isStove() && cell.isDead()) {
				// A dead stove shows contractExpired, whatever its secondary item is.
				imagePath = GameContext.instance().driveStarData.getDictionary("contractExpired").getString("texture"); 
			}
			
			if (imagePath != null) {
				secondaryStatusBB().setTextureFile(imagePath);
				secondaryStatusBB().setHidden(false);
			}
		}	 
	}
	
	/**
	 * The frame is always 0, and primaryFrameShowing starts at -1, so the texture is set on the
	 * first call only and later calls do nothing.
	 */
	protected void updatePrimaryFrame() {
		int frame = 0;

		// primary items will not have secondary frames
		if (frame != primaryFrameShowing) {
			primaryFrameShowing = frame;
			
			List<?> textures = cell().getItem().itemView.getArray("textures");
            primaryItemBB().setTextureFile(textures.get(frame).toString());
		}
	}
	
	/**
	 * Shows the secondary item only when the cell has one and market tab mode is off. A
	 * narrow-display primary uses frame 1 and any other uses frame 0; for example, a narrow
	 * primary whose secondary has a single texture gets "empty".
	 */
	protected void updateSecondaryFrame() {
		Cell cell = cell();
		
		// if the secondary build has changed, then we need to force it to reconsider the frame
		if (secondaryId != cell.secondaryItemId) {
			secondaryId = cell.secondaryItemId;
			secondaryFrameShowing = -1;
		}
		
		if (cell.secondaryItemId > 0 && !CallCenter.getGameActivity().isMarketTabMode()) {
			secondaryItemBB().setHidden(false);
			
			int frame = 0;
			
			if (cell.getItem().isNarrowDisplay()) {
				frame = 1;
			}
			
			// On a frame change the offsets, flip and size are reapplied as well, because the
			// billboard may have been built for a previous secondary item.
			if (frame != secondaryFrameShowing) {
				secondaryFrameShowing = frame;
				
				StormHashMap config = cell.getSecondaryItem().itemView;
				
				List<?> textures = config.getArray("textures");
				
				if (textures == null || frame >= textures.size()) {
				    secondaryItemBB().setTextureFile("empty");
				} else {
					secondaryItemBB().setTextureFile(textures.get(frame).toString());
					
					float xOffset = config.getFloat("offsetX");
		            float yOffset = config.getFloat("offsetY");
		            float zOffset = config.getFloat("offsetZ");
		            
		            float width = config.getFloat("width");
		            float height = config.getFloat("height");
		            secondaryItemBB.horizontalFlip = this.secondaryItemHorizontalFlip();
		            if(secondaryItemBB.horizontalFlip)
		            {
		                secondaryItemBB.setOffset(Vertex.make(zOffset, yOffset, xOffset));
		            }
		            else
		            {
		                secondaryItemBB.setOffset(Vertex.make(xOffset, yOffset, zOffset));
		            }
		            
		            if(width > 0)
		            {
		                secondaryItemBB.width = width;
		            }
		            if(height > 0)
		            {
		                secondaryItemBB.height = height;
		            }					
				}
			}
		} else {
			secondaryItemBB().setHidden(true);
		}
	}
	
	/**
	 * Shows the factoryReady texture on a stove whose secondary item has id 0; any other cell
	 * leaves the icon hidden.
	 */
	protected void updatePrimaryStatus() {
	    primaryStatusBB().setHidden(true);

        if (showActionIcon()) {
            Cell cell = cell();
        
            if (cell.getItem().isStove() && cell.getSecondaryItem().id == 0) {
                primaryStatusBB().setHidden(false);
            
                String imagePath = GameContext.instance().driveStarData.getDictionary("factoryReady").getString("texture");
            
                primaryStatusBB().setTextureFile(imagePath);
            }
        }
	}
	
	/**
	 * Uses the first "haloTextures" entry, or "empty" when the list is missing or empty. It also
	 * sets the base halo's priority to 0 on each call.
	 */
	@Override
	public String haloTexture() {
		List<?> textures = cell().getItem().itemView.getArray("haloTextures");
		
		halo().priority = 0;
		
		if (textures == null || textures.size() == 0) {
			return "empty";
		} else {
			return textures.get(0).toString();
		}
	}
	
	/**
	 * Built once from the secondary item's itemView with the same flip rule as secondaryItemBB,
	 * and scaled by 1.1 in x and y so it extends past the item. Its color, priority and layer are
	 * set even when there is no config.
	 */
	public FarmBillboardPrimitive secondaryHalo() {
		if (secondaryHalo == null) {
			secondaryHalo = new FarmBillboardPrimitive(this);
			
			StormHashMap config = cell().getSecondaryItem().itemView;
			
			if (config != null) {
				float xOffset = config.getFloat("offsetX");
	            float yOffset = config.getFloat("offsetY");
	            float zOffset = config.getFloat("offsetZ");

	            secondaryHalo.width = config.getFloat("width");
		        secondaryHalo.height = config.getFloat("height");
		        secondaryHalo.horizontalFlip = this.secondaryItemHorizontalFlip();
		        if(secondaryHalo.horizontalFlip)
		        {
		            secondaryHalo.setOffset(Vertex.make(zOffset,yOffset, xOffset));
		        }
		        else
		        {
		            secondaryHalo.setOffset(Vertex.make(xOffset, yOffset, zOffset));
		        }       
		        
		        secondaryHalo.setScale(Vertex.make(1.1f, 1.1f, 0.0f));
			}
            
            secondaryHalo.color = new Color(255, 215, 0, 255);
            secondaryHalo.priority = 0;
            secondaryHalo.setLayer(100);
		}
		
		return secondaryHalo;
	}
	
	public void updateSecondaryHalo() {
	    Cell cell = cell();
			
		// The halo is hidden whenever there is no cell, the secondary item id is 0, or market tab
		// mode is on.
		if (cell == null || cell.getSecondaryItem().id == 0 || CallCenter.getGameActivity().isMarketTabMode()) {
			secondaryHalo().setHidden(true);
			secondaryHaloVisible = false;
		} else {
			Cell selectedCell = GameController.instance().selectedCell;
			boolean isSelected = (selectedCell != null && cell == selectedCell);
		
			// Work is done only when the selection or the secondary frame has changed. The halo
			// texture is picked by the item's frame index, so frame 1 uses haloTextures[1],
			// falling back to "empty" if that index is missing.
			if (isSelected != secondaryHaloVisible || secondaryHaloFrameShowing != secondaryFrameShowing) {
				secondaryHalo().setHidden(!isSelected);
				secondaryHaloVisible = isSelected;
				secondaryHaloFrameShowing = secondaryFrameShowing;
				
				if (isSelected) {
				    List<?> textures = cell.getSecondaryItem().itemView.getArray("haloTextures");
					
					if (textures == null || secondaryHaloFrameShowing >= textures.size()) {
						secondaryHalo().setTextureFile("empty");
					} else {
						secondaryHalo().setTextureFile(textures.get(secondaryHaloFrameShowing).toString());
					}
				} else {
					secondaryHalo().setTextureFile("empty");
				}
			}
		}
	}

    /**
     * Built once, hidden, at a fixed 0.4 by 0.4 size, with offset and texture from the shared
     * "watered" dictionary.
     */
    protected FarmBillboardPrimitive waterBillboard()
	{
		if (waterBillboard == null)
		{
			waterBillboard = new FarmBillboardPrimitive(this);
			waterBillboard.priority = 6;
			waterBillboard.setHidden(true);
			waterBillboard.setLayer(100);
			
			{
				StormHashMap config = GameContext.instance().driveStarData.getDictionary("watered");

				if (config != null) {
					float xOffset = config.getFloat("offsetX");
					float zOffset = config.getFloat("offsetZ");
				
					waterBillboard.setOffset(Vertex.make(xOffset, 0.0f, zOffset));
					waterBillboard.width = 0.4f;
					waterBillboard.height = 0.4f;
					waterBillboard.setTextureFile(config.getString("texture"));
				}
			}
			
			// offset the animation phase per cell
			Cell cell = cell();
			// Seeds the bob phase from the cell coordinates; a cell at x 3, z 4 starts at 7, so
			// neighbouring cells bob out of step.
			bounceAnimation = cell.x + cell.z;
		}
		
		return waterBillboard;
	}

	/**
	 * Market tab mode always counts as not watered, so both the water marker and its timer go away
	 * there.
	 */
	protected void updateWaterState()
	{
		boolean isWatered = cell().isWatered();

		if (CallCenter.getGameActivity().isMarketTabMode())
		{
			isWatered = false;
		}
		
		if (showingWater != isWatered)
		{		
			waterBillboard().setHidden(!isWatered);
			showingWater = isWatered;
		}
		
		if(!isWatered || !this.waterAnimationEnabled)
		{
		    if (waterAnimationTimerSelector != null) {
		        clearWaterAnimationTimerSelector();
		    }
		} else if (isWatered && this.waterAnimationEnabled) {
            if (waterAnimationTimerSelector == null) {
                // The name includes this star's hash code so each star gets its own timer;
                // clearWaterAnimationTimerSelector removes it by that same name.
                waterAnimationTimerSelector = new GameLoopTimerSelector("WaterTimer_" + String.valueOf(this.hashCode()),
                                                                        new Runnable() {
                            
                  @Override
                  public void run()
                  {
                  	MultiItemDriveStar.this.animateWater();
                  }
  
              }, 1.0f/15.0f, 1.0f/15.0f, true);
             
              GameController.instance().addGameLoopTimerSelector(waterAnimationTimerSelector, true);
            }
        }
	}

    /**
     * Does nothing when no timer is registered, so dealloc, clear and updateWaterState can all
     * call it.
     */
    protected void clearWaterAnimationTimerSelector()
    {
        if (waterAnimationTimerSelector != null)
        {
            GameController.instance().removeGameLoopTimerSelector(waterAnimationTimerSelector.name);
            waterAnimationTimerSelector = null;
        }
    }
	
	/**
	 * Order matters: updateSecondaryFrame runs before updateSecondaryHalo because the halo reuses
	 * secondaryFrameShowing, and the base refresh runs last.
	 */
	public void refresh()
	{
		updatePrimaryFrame();
		updateSecondaryFrame();
		
		updateSecondaryHalo();
		
		updatePrimaryStatus();
		
		updateSecondaryStatus();
		
		updateWaterState();
		super.refresh();
	}
	
	/**
	 * Returns four slots: the primary item, the secondary item (null without a secondary item),
	 * then each status icon only while it is unhidden, leaving null otherwise. Calling it creates
	 * any status billboard not yet built. Water and halo billboards are not included.
	 */
	@Override
	public BillboardPrimitive[] billboardList()
	{	
	    BillboardPrimitive[] items = new BillboardPrimitive[4];

	    items[0] = primaryItemBB();
        items[1] = secondaryItemBB();
        
        if (primaryStatusBB() != null && !primaryStatusBB().isHidden()) {
            items[2] = primaryStatusBB();
        }
        
        if (secondaryStatusBB() != null && !secondaryStatusBB().isHidden()) {
            items[3] = secondaryStatusBB();
        }
        
        return items;
	}	
	
	/**
	 * Returns false here; a subclass can override it to mirror the secondary item and its halo.
	 */
	public boolean secondaryItemHorizontalFlip()
	{
	    return false;
	}
	
	/**
	 * Recolors only when the cell's queued flag changes, using one color for a queued cell and
	 * another for a cell that is not queued.
	 */
	public void updateColor()
	{
		boolean queued = cell().queued;
		
		if (showingQueued != queued) {
			Color color;
			
			if (queued) {
				color = new Color(128, 128, 128, 128);
			} else {
				color = new Color(255, 255, 255, 255);
			}
			
			updateBillboardsInQueue(color);
			
			showingQueued  = queued;
		}
	}
	
	/**
	 * Applies the color to the item billboards only; the status, halo and water billboards keep
	 * their own colors.
	 */
	public void updateBillboardsInQueue(Color color) {
		primaryItemBB.color = color;

		if (secondaryItemBB != null) {
			secondaryItemBB.color = color;
		}
	}
	
	/**
	 * Runs on each timer tick. It advances the phase by 0.5 radians and sets the height to
	 * cos(phase) times 0.1, which keeps it between -0.1 and 0.1; for example, phase 7.5 gives
	 * about 0.035.
	 */
	private void animateWater()
	{
		StormHashMap config = GameContext.instance().driveStarData.getDictionary("watered");
		
		float xOffset = config.getFloat("offsetX");
		float zOffset = config.getFloat("offsetZ");
		
		float bounceHeight = 0.1f; // bounce up and down henceforth!
		float bounceSpeed = 0.5f;  // bounces up and down more than once per second
		bounceAnimation += bounceSpeed;
	
		waterBillboard.setOffset(Vertex.make(xOffset, 
	                                         (float) Math.cos(bounceAnimation) * bounceHeight,
	                                         zOffset));		

		// Marks the scene dirty so the moved offset gets drawn.
		DriveEngine.currentScene.dirtyScene();
	}	
	
	/**
	 * Stops the water timer after the base clear has run.
	 */
	@Override
	public void clear() {
	    super.clear();
	    
        clearWaterAnimationTimerSelector();
	}

}
