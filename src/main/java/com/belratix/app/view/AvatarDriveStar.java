/*
 * Adds nothing to AvatarDriveStarBase; it gives the avatar view a type of this game's own.
 */
package com.belratix.app.view;

import com.belratix.app.model.Avatar;
import com.belratix.dolphin.view.AvatarDriveStarBase;

/**
 * The view of a customer avatar of this game.
 */
public class AvatarDriveStar extends AvatarDriveStarBase {
	public AvatarDriveStar(Avatar avatar) {
		super(avatar);
	}
}
