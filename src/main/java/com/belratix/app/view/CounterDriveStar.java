/*
 * Draws a counter with two extra billboards on top of the base ones: a copy of the add-on's
 * texture one cell along the long side of rectangular counters, and a pulsing tutorial arrow. Both
 * are created lazily by their getters, updated from refresh and released in dealloc before the
 * base class. billboardList can suppress the whole counter, and updateBillboardsInQueue passes the
 * tint on to the add-on copy.
 */
package com.belratix.app.view;

import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.TextureManager;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.Color;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.view.FarmBillboardPrimitive;

public class CounterDriveStar extends MultiItemDriveStar
{
    protected FarmBillboardPrimitive longSecondaryItemBB;
    protected FarmBillboardPrimitive arrowBB;

    public CounterDriveStar(DriveModel model)
    {
        super(model);
    }

    public FarmBillboardPrimitive longSecondaryItemBB()
    {
        // A square item returns null before anything is cached, and a counter without an add-on
        // also leaves the field null, so the check runs again on later calls and the copy appears
        // once an add-on is set.
        if (longSecondaryItemBB == null)
        {
            Cell cell = this.cell();
            Item item = cell.getItem();

            if (item.width == item.height)
                return longSecondaryItemBB; // looks like the add ons for items should only be added to rectangular shaped items

            if (cell.secondaryItemId > 0)
            {
                StormHashMap itemView = cell.getSecondaryItem().itemView;
                longSecondaryItemBB = new FarmBillboardPrimitive(this);
                longSecondaryItemBB.priority = 2;

                float offsetX = itemView.getFloat("offsetX");
                float offsetZ = itemView.getFloat("offsetZ");

                // The copy goes one cell further along the longer axis: a 2x1 counter shifts
                // offsetX by 1 and flips, a 1x2 counter shifts offsetZ by 1 without flipping.
                if (item.width > item.height)
                {
                    offsetX += 1.0f;
                    longSecondaryItemBB.horizontalFlip = true;
                }
                else
                {
                    offsetZ += 1.0f;
                    longSecondaryItemBB.horizontalFlip = false;
                }
                longSecondaryItemBB.setOffset(Vertex.make(offsetX, 0.0f, offsetZ));
                longSecondaryItemBB.setLayer(100);
                // Takes the texture key of the main secondary billboard so both show the same
                // add-on image.
                longSecondaryItemBB.setTextureFile(TextureManager.instance.texFile(this.secondaryItemBB().texKey));
            }
        }

        return longSecondaryItemBB;
    }

    public void updateLongSecondaryFrame()
    {
        FarmBillboardPrimitive billboard = this.longSecondaryItemBB();
        if (billboard != null)
        {
            // Hides the copy when the add-on is gone or the market tab is open; the texture is
            // re-applied only while visible and only when its key no longer matches the secondary
            // billboard's.
            boolean hidden = (this.cell().secondaryItemId <= 0 || CallCenter.getGameActivity().isMarketTabMode());
            billboard.setHidden(hidden);
            if (!billboard.isHidden()) {
                if (billboard.texKey != this.secondaryItemBB().texKey)
                    billboard.setTextureFile(TextureManager.instance.texFile(this.secondaryItemBB().texKey));
            }
        }
    }

    public FarmBillboardPrimitive arrowBB()
    {
        if (arrowBB == null)
        {
            arrowBB = new FarmBillboardPrimitive(this);
            arrowBB.width = 1.0f;
            arrowBB.height = 1.0f;
            arrowBB.setLayer(150);
            arrowBB.pulsing = true;

            arrowBB.setOffset(Vertex.make(-2.0f, 0.0f, -2.0f));
            arrowBB.setTextureFile("tutorialDownArrow.s8i");
        }
        return arrowBB;
    }

    @Override
    public void refresh()
    {
        super.refresh();
        
        Cell cell = this.cell();
        // The arrow shows only when fadeAllButDisplays is on, the counter has no add-on or its
        // add-on is the current order slot item, and the user is not in a tutorial.
        this.arrowBB().setHidden(
                (CallCenter.getGameActivity().fadeAllButDisplays == false)
                || (cell.secondaryItemId > 0 && cell.secondaryItemIsCurrentOrderSlotItem() == false)
                || TutorialParser.instance().isUserInTutorial()
        );
        this.updateLongSecondaryFrame();
    }

    @Override
    public void dealloc()
    {
        if (longSecondaryItemBB != null)
        {
            longSecondaryItemBB.dealloc();
            longSecondaryItemBB = null;
        }

        if (arrowBB != null)
        {
            arrowBB.dealloc();
            arrowBB = null;
        }

        super.dealloc();
    }

  @Override
    public boolean secondaryItemHorizontalFlip()
    {
        Item item = cell().getItem();
        // Square counters decide the flip from rotation and flip for rotations 1 and 2;
        // rectangular ones flip when wider than tall, the same rule longSecondaryItemBB uses.
        return item.width == item.height ? item.getRotation() == 2 || item.getRotation() == 1 : item.width > item.height;
    }

    @Override
    public BillboardPrimitive[] billboardList()
    {
        // Returning null leaves the counter with no billboards; this happens while only racks are
        // highlighted, on a foreign board when the counter has no add-on, and while a ground tile
        // is being placed.
        if (CallCenter.getGameActivity().fadeAllButRacks)
            return null;

        if (GameContext.instance().isCurrentBoardForeign() && cell().getSecondaryItem() == null)
            return null; // hide counter without add-on on foreign boards

        CallCenter.instance();
        if (CallCenter.getGameActivity().isPlacingGroundTile())
            return null;

        return super.billboardList();
    }

    @Override
    public void updateBillboardsInQueue(Color color)
    {
        super.updateBillboardsInQueue(color);
        FarmBillboardPrimitive billboard = longSecondaryItemBB();
        if (billboard != null)
            billboard.color = color;
    }
}
