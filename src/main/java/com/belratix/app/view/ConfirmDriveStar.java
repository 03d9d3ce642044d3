/*
 * Picks the texture for the confirm billboard from an integer mode. A few modes look at the
 * attached cell or the player's stored items to choose between two textures. The static list
 * gathers confirm texture file names in one array, and textureForMode returns one of those names
 * or "empty" for modes it does not map.
 */
package com.belratix.app.view;

import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.model.Cell;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserItem;
import com.belratix.dolphin.view.ConfirmDriveStarBase;

public class ConfirmDriveStar extends ConfirmDriveStarBase
{
    public ConfirmDriveStar(DriveModel driveModel)
    {
        super(driveModel);
    }

    /**
     * Builds a new array on every call, so a caller can change the result without affecting later
     * calls.
     */
    public static String[] getListOfConfirmTextures()
    {
        return new String[]
                {
                        "confirmActionClear.s8i",
                        "confirmModePlow.s8i",
                        "confirmModeHarvest.s8i",
                        "confirmActionMarket.s8i",
                        "confirmActionDelete.s8i",
                        "confirmModePlant.s8i",
                        "confirmActionPlaceDecoration.s8i",
                        "confirmActionBuyAnimal.s8i",
                        "confirmModeWater.s8i",
                        "confirmActionMarket.s8i",
                        "confirmActionClean.s8i",
                        "confirmActionServe.s8i",
                        "confirmActionPrepare.s8i"
                };
    }

    @Override
    public String textureForMode(int mode)
    {
        // Modes 10 and 11, negative values and values above 13 reach default and return "empty",
        // the same as mode 0.
        switch (mode) {
            case 0:
                return "empty";
            case 1:
            case 13:
				// Modes 1 and 13 share this branch; the market texture replaces the plow texture
				// only when the inherited attached category equals 7.
				if(getAttachedCategory() == 7) {
                	return "confirmActionMarket.s8i";
                }
                return "confirmModePlow.s8i";
            case 2:
                return "confirmModePlant.s8i";
            case 3:
            {
                // Reads the cell from ConfirmModel rather than Cursor, unlike mode 6, so the two
                // cases can look at different cells.
                Cell cell = ConfirmModel.instance().getAttachedCell();
				if(cell.getItem().isFactory()){
                	return "confirmActionServe.s8i";
                }
                return "confirmActionHarvest.s8i";
            }
            case 4:
                return "confirmModePlow.s8i";
			case 5:
                return "confirmActionPrepare.s8i"; 
            case 6:
            {
                // show an option to place inventory item if they have one
                // otherwise show an option to buy one
                Cell attachedCell = Cursor.instance().getAttachedCell();
                if (attachedCell != null) {
                    // Stored items are keyed by the unrotated item id as a string, so rotated
                    // copies of one item share an entry; a missing entry or a count of zero falls
                    // through to the plant texture.
                    UserItem ui = GameContext.instance().storedItems().get(String.valueOf(attachedCell.getItem().getUnrotatedItemId()));
                    if (ui != null && ui.count > 0) {
                        return "confirmActionPlaceDecoration.s8i";
                    }
                }

                return "confirmModePlant.s8i";
            }
            case 7:
                return "confirmActionClean.s8i";
            case 8:
                return "confirmActionDelete.s8i";
            case 9:
                return "confirmActionPlaceDecoration.s8i";
            case 12:
                return "confirmModeWater.s8i";
            default:
                return "empty";
        }
    }
}
