/*
 * Gives a promoter avatar's status a fixed offset of (-0.1, 2.6, -0.25); all other behaviour comes
 * from PromoterAvatarDriveStarBase.
 */
package com.belratix.app.view;

import com.belratix.app.model.Avatar;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.view.PromoterAvatarDriveStarBase;

public class PromoterAvatarDriveStar extends PromoterAvatarDriveStarBase {
    public PromoterAvatarDriveStar(Avatar model) {
        super(model);
    }

    @Override
    public Vertex statusOffset() {
        return Vertex.make(-0.1f, 2.6f, -0.25f);
    }
}
