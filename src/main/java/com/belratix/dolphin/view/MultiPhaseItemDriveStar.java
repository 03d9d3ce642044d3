/*
 * Drives the billboard, status badge and halo of a board cell whose item moves through preparation
 * stages. It extends the building behaviour with stage-aware textures. updateFrame picks the
 * cell's body texture from the item view, and checkIsInPreparation sets up the status billboard
 * when the stage changes. updateStatus and haloTexture combine these with the inherited dead and
 * harvest checks. checkIsInPreparation writes the preparationStage field and updateFrame compares
 * against it, so the body only redraws once the frame id or that recorded stage differs.
 */
package com.belratix.dolphin.view;

import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GameContext;

import java.util.List;

public class MultiPhaseItemDriveStar extends BuildingDriveStar {

    /**
     * Last stage applied to the status billboard; -1 means the cell is not preparing.
     */
    protected int preparationStage;

    public MultiPhaseItemDriveStar(DriveModel model) {
        super(model);
        this.preparationStage = -1;
    }


    @Override
    public void updateFrame() {

        Cell cell = cell();
        int newPreparationStage = cell.currentPreparationStage();
        int newFrameId = cell.frameId();
        // Nothing changed since the last redraw, so the current texture stays.
        if (newPreparationStage == preparationStage && newFrameId == frameId) {
            return;
        }
        // Stored before the texture lookup, so an item with no textures still records the frame
        // and is not looked up again until the frame or stage changes.
        frameId = newFrameId;

        List<?> textures = null;
        Item item = cell.getItem();
        // A preparing cell uses its own texture list when the item view has one, and falls back to
        // the regular list otherwise.
        if (newPreparationStage >= 0) {
            textures = item.itemView.getArray("preparationTextures");
        }
        if (textures == null) {
            textures = item.itemView.getArray("textures");
        }

        if (textures == null || textures.size() == 0) {
            return;
        }
        int count = textures.size();
        // Frames past the end of the list hold on the last texture: with 3 textures and frameId 5,
        // index 2 is used.
        if (frameId < count) {
            billboard().setTextureFile(textures.get(frameId).toString());
        } else {
            billboard().setTextureFile(textures.get(count - 1).toString());
        }
    }

    public boolean checkIsInPreparation() {
        Cell cell = cell();
        int newPreparationStage = cell.currentPreparationStage();

        if (newPreparationStage >= 0) {
            BillboardPrimitive sb = statusBillboard();

            // The badge is rebuilt only on a stage change; otherwise the earlier settings stay and
            // the badge is just unhidden.
            if (preparationStage != newPreparationStage) {
                preparationStage = newPreparationStage;

                // Without the shared statusPrepare dictionary the stage is still recorded, but the
                // badge keeps its previous look.
                StormHashMap prepareData = GameContext.instance().driveStarData.getDictionary("statusPrepare");

                if (prepareData != null) {
                    // Each stage entry of the item may name its own image; a null or "empty" image
                    // falls back to the shared default texture.
                    String texture = cell.getItem().preparationStages.get(preparationStage).getString("image");

                    if (texture == null || texture.equals("empty")) {
                        texture = prepareData.getString("texture");
                    }

                    sb.width = prepareData.getFloat("width");
                    sb.height = prepareData.getFloat("height");

                    float offsetX = prepareData.getFloat("offsetX");
                    float offsetZ = prepareData.getFloat("offsetZ");

                    // Offsets in the item's own status view override the shared defaults, each key
                    // on its own.
                    StormHashMap statusView = cell.getItem().itemView.getDictionary("status");

                    if (statusView != null) {
                        if (statusView.get("prepareOffsetX") != null) {
                            offsetX = statusView.getFloat("prepareOffsetX");
                        }
                        if (statusView.get("prepareOffsetZ") != null) {
                            offsetZ = statusView.getFloat("prepareOffsetZ");
                        }
                    }

                    Vertex offset = Vertex.make(offsetX, 0, offsetZ);
                    sb.setOffset(offset);
                    sb.setTextureFile(texture);
                }

            }

            sb.setHidden(false);
        } else {
            preparationStage = -1;
        }
        // True exactly when the cell is in a preparation stage.
        return preparationStage >= 0;
    }

    @Override
    public void updateStatus() {
        // The && chain short-circuits, so checkIsInPreparation runs only for a cell that is not
        // dead, and checkCanHarvest runs only when the cell is also not preparing; if none of the
        // three applies, the badge texture is cleared to "empty".
        if (!checkIsDead() && !checkIsInPreparation() && !checkCanHarvest()) {
            statusBillboard().setTextureFile("empty");
        } else {
            statusBillboard().setHidden(!showStatus());
        }
    }

    @Override
    public String haloTexture() {
        Cell cell = cell();

        // A cell being dragged by the cursor shows no halo.
        if (Cursor.instance().getAttachedCell() == cell) {
            return "empty";
        }
        if (cell.isUnderConstruction()) {
            StormHashMap constructabledView = GameContext.instance().driveStarData.getDictionary("constructableScaffolds");

            halo().priority = 3;

            String cornerScaffold = null;
            if (constructabledView != null) {
                cornerScaffold = constructabledView.getString("cornerScaffold");
            }
            if (cornerScaffold != null) {
                // Returns the configured corner scaffold with each "s8i" replaced by "s8h", or
                // null when no scaffold is configured.
                return cornerScaffold.replaceAll("s8i", "s8h");
            }
            return null;
        } else if (frameId >= 0) {

            List<?> textures = null;
            Item item = cell.getItem();
            int newPreparationStage = cell.currentPreparationStage();
            // Same choice as updateFrame: a preparation-specific list first, then the regular halo
            // list.
            if (newPreparationStage >= 0) {
                textures = item.itemView.getArray("preparationHaloTextures");
            }
            if (textures == null) {
                textures = item.itemView.getArray("haloTextures");
            }
            if (textures == null || textures.size() == 0) {
                return "empty";
            }
            // Clamps the frameId field itself, so later updateFrame calls compare against the
            // clamped value; with 2 halo textures and frameId 4, frameId becomes 1.
            if (frameId >= textures.size()) {
                frameId = textures.size() - 1;
            }
            return textures.get(frameId).toString();
        } else {
            return super.haloTexture();
        }
    }
}
