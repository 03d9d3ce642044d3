/*
 * Draws a rack cell in the 3D scene as a set of billboards: an endcap sprite and a touch billboard
 * built from the item's itemView settings, a pulsing down arrow, and the item and status
 * billboards inherited from MultiItemDriveStar. Each billboard of its own is created lazily on
 * first access and released in dealloc. Visibility follows the shared GameActivity placement flags
 * set by the order slot view: the arrow appears only while racks are the placement target, and the
 * billboard list is withheld while displays are.
 */
package com.belratix.app.view;

import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.Color;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.view.FarmBillboardPrimitive;

import java.util.List;

public class RackDriveStar extends MultiItemDriveStar {

    protected FarmBillboardPrimitive endcapBB;
    protected FarmBillboardPrimitive arrowBB;
    protected FarmBillboardPrimitive touchBB;

    public RackDriveStar( DriveModel model) {
        super(model);
    }

    /**
     * Releases only the billboards that were created, then lets the parent release its own.
     */
    public void dealloc() {
        if ( endcapBB != null ) {
            endcapBB.dealloc();
            endcapBB = null;
        }
        if ( arrowBB != null ) {
            arrowBB.dealloc();
            arrowBB = null;
        }
        if ( touchBB != null ) {
            touchBB.dealloc();
            touchBB = null;
        }
        super.dealloc();
    }

    public void refresh() {
        // Force the creation of the endcapBB:
        this.endcapBB();

        // The arrow shows only in rack placement mode, outside the tutorial, and on a rack whose
        // secondary slot is empty or already holds the current order slot item.
        Cell cell = this.cell();
        this.arrowBB().setHidden( !CallCenter.getGameActivity().fadeAllButRacks ||
                ( cell.secondaryItemId > 0 && !cell.secondaryItemIsCurrentOrderSlotItem() ) ||
                TutorialParser.instance().isUserInTutorial() );

        super.refresh();
    }

    /**
     * Built once from the item's itemView: offsetX and offsetZ place it, width and height override
     * the defaults only when positive, and the texture is the second entry of textures; with fewer
     * than two entries the endcap stays hidden.
     */
    public FarmBillboardPrimitive endcapBB(){
        if (endcapBB == null) {
            Item item = this.cell().getItem();

            StormHashMap userDict = item.itemView;

            endcapBB = new FarmBillboardPrimitive(this);
            float offsetX = userDict.getFloat("offsetX");
            float offsetZ = userDict.getFloat("offsetZ");
            float w = userDict.getFloat("width");
            float h = userDict.getFloat("height");
            endcapBB.setOffset(Vertex.make(offsetX, 0, offsetZ));

            if ( w > 0 ) endcapBB.width = w;
            if ( h > 0 ) endcapBB.height = h;

            List textures = userDict.getArray("textures");
            if (textures.size() < 2) {
                endcapBB.setHidden(true);
            } else {
                endcapBB.setTextureFile(textures.get(1).toString());
            }
            endcapBB.priority = 3;
            endcapBB.setLayer(100);
        }
        return endcapBB;
    }

    /**
     * A fixed 1 by 1 pulsing arrow at offset (-2, 0, -2) on layer 150, higher than the 100 used by
     * the endcap and touch billboards.
     */
    public FarmBillboardPrimitive arrowBB() {
        if( this.arrowBB == null ) {
            this.arrowBB = new FarmBillboardPrimitive( this );
            this.arrowBB.width = 1.0f;
            this.arrowBB.height = 1.0f;
            this.arrowBB.setLayer(150);
            this.arrowBB.pulsing = true;
            this.arrowBB.setOffset( Vertex.make(-2, 0, -2 ));
            this.arrowBB.setTextureFile("tutorialDownArrow.s8i");
        }
        return this.arrowBB;
    }

    /**
     * A 0.7 by 1.5 billboard shifted half a unit from the item's offsets, textured black1x1 and
     * given a color whose fourth component is 0; its priority 1 is lower than the endcap's 3.
     */
    public FarmBillboardPrimitive touchBB() {
        if( touchBB == null ) {
            Item item = this.cell().getItem();

            StormHashMap userDict = item.itemView;

            touchBB = new FarmBillboardPrimitive(this);
            float offsetX = userDict.getFloat("offsetX");
            float offsetZ = userDict.getFloat("offsetZ");
            touchBB.setOffset(Vertex.make(offsetX + 0.5f, 0, offsetZ + 0.5f));

            touchBB.width = 0.7f;
            touchBB.height = 1.5f;
            touchBB.setTextureFile("black1x1.s8i");
            touchBB.priority = 1;
            touchBB.color = new Color(0xFF, 0xFF, 0xFF, 0 );
            touchBB.setLayer(100);
        }
        return touchBB;
    }

    /**
     * Returns null while displays are the placement target, on a foreign board when the secondary
     * item id is 0, or while a ground tile is being placed. Otherwise the five-slot array holds
     * the touch, primary and secondary item billboards, and the two status billboards only when
     * they exist and are not hidden, leaving those slots null.
     */
    public BillboardPrimitive[] billboardList() {
        // Don't show stuff if displays are being shown.
        if( CallCenter.getGameActivity().fadeAllButDisplays ) {
            return null;
        }

        if( GameContext.instance().isCurrentBoardForeign() && this.cell().getSecondaryItem().id == 0 ) {
            return null;
        }
        CallCenter.instance();
        if (CallCenter.getGameActivity().isPlacingGroundTile()) {
            return null;
        }

        BillboardPrimitive bbList[] = new BillboardPrimitive[5];
        bbList[0] = this.touchBB();
        bbList[1] = this.primaryItemBB();
        bbList[2] = this.secondaryItemBB();

        if( this.primaryStatusBB() != null && !this.primaryStatusBB().isHidden() ) {
            bbList[3] = this.primaryStatusBB();
        }
        if( this.secondaryStatusBB() != null && !this.secondaryStatusBB().isHidden() ) {
            bbList[4] = this.secondaryStatusBB();
        }
        return bbList;
    }

    // Flip the secondary item horizontally for rotations 3 and 0.
    public boolean secondaryItemHorizontalFlip() {
        Item item = this.cell().getItem();
        return ( item.getRotation() == 3 ) || ( item.getRotation() == 0 );
    }

    /**
     * Calling endcapBB() creates the endcap if needed, so the tint reaches it too.
     */
    public void updateBillboardsInQueue( Color color ) {
        super.updateBillboardsInQueue(color);
        this.endcapBB().color = color;
    }
}
