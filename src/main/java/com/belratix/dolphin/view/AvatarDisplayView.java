/*
 * Draws a layered doll from a ProfileAvatar. Each refresh looks up the item worn at every location
 * in LOCATIONS and sets the matching image layer to that item's preview URL, to the default body
 * drawable, or to nothing. The avatar is held by reference, so editors that change
 * getAvatar().items must call refresh to show the change.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.belratix.app.R;
import com.belratix.app.model.Item;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.model.ProfileAvatar;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

/**
 * The player's doll: one image layer per body location of ProfileAvatar.items, back to front,
 * each showing the preview image of the avatar item worn there. Without a body item the default
 * body is shown.
 */
public class AvatarDisplayView extends RelativeLayout {
	/** Location names, back to front; layer i has the id avatar_<location>_image_view. */
	public static final String[] LOCATIONS = { "hair_back", "body", "shoes", "bottom", "top", "upper_accessory",
			"eyes", "mouth", "hair_front", "face_accessory", "left_accessory", "right_accessory" };
	/**
	 * Must list the same locations as LOCATIONS, index by index, because refresh and the
	 * constructor pair them by position.
	 */
	protected static final int[] LAYER_IDS = { R.id.avatar_hair_back_image_view, R.id.avatar_body_image_view,
			R.id.avatar_shoes_image_view, R.id.avatar_bottom_image_view, R.id.avatar_top_image_view,
			R.id.avatar_upper_accessory_image_view, R.id.avatar_eyes_image_view, R.id.avatar_mouth_image_view,
			R.id.avatar_hair_front_image_view, R.id.avatar_face_accessory_image_view,
			R.id.avatar_left_accessory_image_view, R.id.avatar_right_accessory_image_view };

	protected ProfileAvatar avatar = new ProfileAvatar();
	protected S8ImageView[] layers = new S8ImageView[LAYER_IDS.length];

	public AvatarDisplayView(Context context) {
		this(context, null);
	}

	public AvatarDisplayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Called from the constructor, so an override of getLayout must not rely on its own
		// class's fields, and its layout must still hold every LAYER_IDS view.
		inflater.inflate(getLayout(), this, true);
		for (int i = 0; i < LAYER_IDS.length; i++) {
			layers[i] = (S8ImageView) findViewById(LAYER_IDS[i]);
		}
	}

	protected int getLayout() {
		return R.layout.avatar_display_view;
	}

	public ProfileAvatar getAvatar() {
		return avatar;
	}

	public void setupWithAvatar(ProfileAvatar profileAvatar) {
		// Keeps the caller's object, not a copy, so later edits made through getAvatar change it
		// too.
		avatar = profileAvatar;
		refresh();
	}

	public void refresh() {
		for (int i = 0; i < LOCATIONS.length; i++) {
			Integer itemId = avatar.items.get(LOCATIONS[i]);
			Item item = (itemId == null) ? null : Item.loadById(itemId);
			if (item != null) {
				layers[i].setImageUrl(ImageUtilExtensions.itemPreviewImageUrlWithFileName(item.previewImagePath));
			} else if (LOCATIONS[i].equals("body")) {
				layers[i].setImageResource(R.drawable.avatar_doll_body_default);
			} else {
				layers[i].setImageUrl(null);
			}
		}
	}
}
