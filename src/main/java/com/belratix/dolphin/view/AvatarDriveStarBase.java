/*
 * Drives an avatar's on-screen sprites from its model: a main billboard that cycles through the
 * avatar's texture list, and a status billboard that shows an emotion icon configured by the
 * "statusIndicator" dictionary. While the avatar is active, selfRefresh asks the model to act,
 * step and animate, then either resets the animation counters through forceAvatarUpdate or just
 * calls refresh. refresh updates the main billboard before the status billboard, because the
 * status billboard copies the main billboard's layer, and then passes on to the superclass. Both
 * billboards are created on first use and released in dealloc.
 */
package com.belratix.dolphin.view;

import com.belratix.base.StormHashMap;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.AvatarBase;
import com.belratix.dolphin.model.GameContext;

import java.util.List;

public class AvatarDriveStarBase extends SelfRefreshDriveStar
{
    public AvatarBase avatar;
    /**
     * Counts refreshes of a visible avatar that has textures; the texture advances only when this
     * is a multiple of stateRefreshModulo().
     */
    protected int avatarAdvanceStateCounter;
    /**
     * Index into the texture list, wrapped by the list size; it is incremented before use, so
     * after a reset to 0 the first texture shown is index 1 whenever the list has more than one
     * entry.
     */
    protected int avatarStateIndex;
    public FarmBillboardPrimitive avatarBillboard;
    public FarmBillboardPrimitive avatarStatusBillboard;
    
    public AvatarDriveStarBase(AvatarBase avatar_)
    {
        super(avatar_, GameContext.instance().appConstants.avatarStepFrequency);
        avatar = avatar_; 
    }
    
    /**
     * Releases both billboards before the superclass and nulls them, so a later refresh would
     * create fresh ones.
     */
    public void dealloc()
    {
        if (avatarBillboard != null)
        {
            avatarBillboard.dealloc();
            avatarBillboard = null;   
        }
        if (avatarStatusBillboard != null)
        {
            avatarStatusBillboard.dealloc();
            avatarStatusBillboard = null;   
        }
        super.dealloc();
    }
    
    /**
     * One unit wide and two tall, priority 20, layer 100; the status billboard later copies this
     * layer.
     */
    public FarmBillboardPrimitive createAvatarBillboard()
    {
        FarmBillboardPrimitive bb = new FarmBillboardPrimitive(this);
        bb.setModelIsAvatar();
        bb.width = 1.0f;
        bb.height = 2.0f;
        bb.priority = 20;
        bb.setLayer(100);
        return bb;
    }
    
    /**
     * With 4 the texture changes when the counter is 0, 4, 8 and so on, so each frame is held for
     * four refreshes; overriding this changes the animation speed.
     */
    public int stateRefreshModulo()
    {
        return 4;
    }
    
    public void updateAvatarBillboard()
    {
        // Create the billboard primitive if necessary
        if (avatarBillboard == null) 
        {
            avatarBillboard = createAvatarBillboard();
        }
        // While hidden only visibility changes and the counters stay put, so the animation resumes
        // where it stopped; with a null texture list nothing is touched.
        if (!avatar.hide)
        {
            List<?> textures = avatar.getTextures();
            if (textures != null)
            {
                // Update the presentation of the avatar
                avatarBillboard.setHidden(false);
                // Orientations 0 and 3 mirror the sprite.
                avatarBillboard.horizontalFlip = (avatar.avatarOrientation == 0 || avatar.avatarOrientation == 3);
                
                // Change texture of the model to match the current texture file
                if ((avatarAdvanceStateCounter % stateRefreshModulo()) == 0)
                {
                    avatarStateIndex++;
                    // Elements must be Strings. Example: with 3 textures and avatarStateIndex 5,
                    // texture 2 is used.
                    String textureFile = (String) textures.get(avatarStateIndex % textures.size());
                    avatarBillboard.setTextureFile(textureFile);
                    // Hook for subclasses, called after each texture change; empty here.
                    textureWasUpdated(textureFile);
                }
                avatarAdvanceStateCounter++;
                
                // Update the presentation of the billboard
                Vertex billboardPosition = Vertex.make(position);
                // Starts from a copy of this star's position, then takes x and z from the model
                // and pins y to 0.
                billboardPosition.x = avatar.x;
                billboardPosition.z = avatar.z;
                // align bottoms of all sprites
                billboardPosition.y = 0;

                avatarBillboard.setPosition(billboardPosition);
            }    
        }
        else
        {
            avatarBillboard.setHidden(true);
        }
    }
    
    public void textureWasUpdated(String textureFile)
    {
    }
    
    private void updateAvatarStatusBillboard()
    {
        // Looked up on every refresh; without the dictionary the status billboard is neither
        // created nor updated.
        StormHashMap indicator = GameContext.instance().driveStarData.getDictionary("statusIndicator");
        
        if (indicator != null) 
        {        
            if (avatarStatusBillboard == null)
            {
                avatarStatusBillboard = new FarmBillboardPrimitive(this);
                avatarStatusBillboard.setModelIsAvatar();
                // Size is read only when the billboard is created.
                avatarStatusBillboard.width = indicator.getFloat("width");
                avatarStatusBillboard.height = indicator.getFloat("height");
                avatarStatusBillboard.setLayer(100);
            }
            
            if (!avatar.hide)
            {
                avatarStatusBillboard.setHidden(false);
                
                switch (avatar.emotionState) 
                {
                    case Happy:
                        avatarStatusBillboard.setTextureFile(indicator.getString("happyTexture"));
                        break;
                    case Unhappy:
                        avatarStatusBillboard.setTextureFile(indicator.getString("unhappyTexture"));
                        break;
                    case Waiting:
                        avatarStatusBillboard.setTextureFile(indicator.getString("waitingTexture"));
                        break;
                    case WaitingForDrink:
                        avatarStatusBillboard.setTextureFile(indicator.getString("waitingForDrinkTexture"));
                        break;
                    case Thinking:
                        avatarStatusBillboard.setTextureFile(indicator.getString("thinkingTexture"));
                        break;
                    case NoMirror:
                        avatarStatusBillboard.setTextureFile(indicator.getString("noMirrorTexture"));
                        break;
                    case NoChangingRoom:
                        avatarStatusBillboard.setTextureFile(indicator.getString("noChangingRoomTexture"));
                        break;
                    // Any other emotion state hides the icon and returns early, skipping the
                    // position and offset update.
                    default:
                        avatarStatusBillboard.setHidden(true);
                        return;
                }
                
                // Update the presentation of the billboard
                Vertex billboardPosition = Vertex.make(position);
                billboardPosition.x = avatar.x;
                billboardPosition.z = avatar.z;
                // align bottoms of all sprites
                billboardPosition.y = 0;
                
                avatarStatusBillboard.setPosition(billboardPosition);
                // Dictionary offsets, with y raised by 1.3 to sit above the avatar; offsetY 0.2
                // gives 1.5.
                avatarStatusBillboard.setOffset(Vertex.make(indicator.getFloat("offsetX"), 1.3f + indicator.getFloat("offsetY"), indicator.getFloat("offsetZ")));
                avatarStatusBillboard.priority = 1;
                // avatarBillboard is non-null here because refresh always runs
                // updateAvatarBillboard first.
                avatarStatusBillboard.setLayer(avatarBillboard.getLayer()); // same layer as the avatar billboard
            }
            else
            {
                avatarStatusBillboard.setHidden(true);
            }
        }
    }
    
    /**
     * Resetting the counter to 0 makes the next refresh change the texture at once, starting from
     * index 1.
     */
    public void forceAvatarUpdate()
    {
        avatarAdvanceStateCounter = 0;
        avatarStateIndex = 0;
        refresh();  
    }
    
    @Override
    public void refresh()
    {
        updateAvatarBillboard();

        updateAvatarStatusBillboard();

        super.refresh();
    }
    
    @Override
    protected void selfRefresh()
    {
        if (avatar.isActive())
        {
            // All three model calls run on every active tick before their results are combined.
            boolean needForceUpdate = avatar.act();
            boolean madeStep = avatar.step();
            boolean tmpNeedForceUpdate = avatar.processActionAnimation();
            if (needForceUpdate || tmpNeedForceUpdate)
            {
                needForceUpdate = true;
            }
            else
            {
                needForceUpdate = false;
            }
            if (needForceUpdate)
            {
                forceAvatarUpdate();
            }
            else
            {
               refresh(); 
            }
            // Only a real step changes depth order, so the scene's billboard sort is marked dirty
            // just then.
            if (madeStep)
                DriveEngine.currentScene.dirtyBillboardSort();
        }
    }
}
