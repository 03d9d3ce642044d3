/*
 * Builds and caches the drawable tiles of a Ground model: one ModelPrimitive per cell of each
 * drawn ground block, textured from that cell's item. The constructor builds the list at once, and
 * later modelPrimitives() calls return the cached list. dealloc() releases every primitive and
 * clears the cache, so the next call rebuilds it.
 */
package com.belratix.app.view;

import com.belratix.app.model.Ground;
import com.belratix.app.model.Item;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.ModelPrimitive;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GroundBase;

import java.util.ArrayList;
import java.util.List;

public class GroundDriveStar extends DriveStar {
    private List<ModelPrimitive> modelPrimitives;
    private Ground ground;

    public GroundDriveStar(DriveModel model) {
        super(model);
        // The model must be a Ground, or this cast fails before any tiles are built.
        this.ground = (Ground) model;
        modelPrimitives();
    }


    @Override
    public void dealloc() {
        if (this.modelPrimitives != null) {
            for (ModelPrimitive mp : this.modelPrimitives) {
                mp.dealloc();
            }
            this.modelPrimitives = null;
        }
    }

    public List<ModelPrimitive> modelPrimitives() {
        if (this.modelPrimitives == null) {
            this.modelPrimitives = new ArrayList();
            for (GroundBase.GroundBlock groundBlock : this.ground.groundBlocks) {
                // Blocks of an unfinished expansion are not drawn
                if (!groundBlock.isBlockExpansion() || this.ground.parentBoard().userExpansion(groundBlock.expansionId()).isComplete()) {
                    // Each block covers width × height cells from its (x, z) origin. A block at
                    // (3, 5) with width 2 and height 1 yields tiles at (3, 5) and (4, 5).
                    for (int i = 0; i < groundBlock.width(); i++) {
                        for (int n = 0; n < groundBlock.height(); n++) {
                            ModelPrimitive modelPrimitive = new ModelPrimitive("ground.obj");
                            modelPrimitive.setOwner(this);
                            Vertex position = getPosition();
                            position.x = (float) (groundBlock.x() + i);
                            // Every tile sits at the same height, 0.005, just above y = 0.
                            position.y = 0.005f;
                            position.z = (float) (groundBlock.z() + n);
                            modelPrimitive.setPosition(position);
                            Item item = Item.loadById(groundBlock.itemId(i, n));
                            // A tile is kept only when its item's textures array has a first
                            // entry. A null array drops the tile, and so does an exception from a
                            // missing item or an empty array, which is swallowed here.
                            try {
                                List<String> textures = (List)item.itemView.getArray("textures");
                                if(textures != null) {
                                    String textureFile = textures.get(0);
                                    modelPrimitive.setTextureFile(textureFile);
                                    this.modelPrimitives.add(modelPrimitive);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }

        }
        return this.modelPrimitives;
    }


    public void updateItemId(int x, int z) {
    }

}
