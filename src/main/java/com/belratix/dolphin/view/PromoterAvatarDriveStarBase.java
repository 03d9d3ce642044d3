/*
 * Avatar star that, after the base refresh has run, moves its status billboard to statusOffset(),
 * which is (0, 2, 0) unless a subclass overrides it.
 */
package com.belratix.dolphin.view;

import com.belratix.app.model.Avatar;
import com.belratix.app.view.AvatarDriveStar;
import com.belratix.dolphin.drive.geometry.Vertex;

/**
 * An avatar whose status indicator sits where statusOffset() says, relative to the avatar's spot.
 */
public class PromoterAvatarDriveStarBase extends AvatarDriveStar {
	public PromoterAvatarDriveStarBase(Avatar model) {
		super(model);
	}

	public Vertex statusOffset() {
		return Vertex.make(0, 2.0f, 0);
	}

	@Override
	public void refresh() {
		super.refresh();
		if (avatarStatusBillboard != null) {
			avatarStatusBillboard.setOffset(statusOffset());
		}
	}
}
