/*
 * Builds the dialog for an item whose mastery level has risen, from the user's mastery record and
 * that level's definition. The constructor inflates the layout into itself, looks the item up by
 * id for its name and thumbnail, and puts the level's recurring reward percent into the
 * description. It then lights the leaf icons through the static helper, which other views can call
 * with their own four image views and icon size. OK only dismisses, so any follow-up belongs to a
 * delegate passed to show(Delegate).
 */
package com.belratix.app.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.model.Item;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.ImageUtil;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.model.ItemMastery;
import com.belratix.dolphin.model.UserItemMastery;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

/**
 * Tells that an item reached a new mastery level: its leaves and the extra income it now earns.
 */
public class ItemMasteryDialogView extends DialogView {

	public ItemMasteryDialogView(GameActivity activity, UserItemMastery userItemMastery, ItemMastery itemMastery) {
		super(activity);
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.item_mastery_dialog_view, this, true);

		// A missing item leaves the name and image as the layout has them; the description and
		// leaves are still filled.
		Item item = Item.loadById(userItemMastery.itemId);
		if (item != null) {
			((TextView) findViewById(R.id.name_label)).setText(item.name);
			((S8ImageView) findViewById(R.id.item_image_view))
					.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));
		}
		((TextView) findViewById(R.id.description_label))
				.setText(getResources().getString(R.string.item_mastery_more_coins, itemMastery.rewardRecurringPercent));
		// With "_large" the helper looks up leaf_mastery_large_active.png and
		// leaf_mastery_large_inactive.png.
		updateMasteryRatingIcons(userItemMastery.masteryLevel, (ImageView) findViewById(R.id.level1_mastery_image_view),
				(ImageView) findViewById(R.id.level2_mastery_image_view), (ImageView) findViewById(R.id.level3_mastery_image_view),
				(ImageView) findViewById(R.id.level4_mastery_image_view), "_large");
		findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * Lights the first masteryRating leaves and dims the others; iconSize is "" or "_large"
	 * (drawables leaf_mastery[_large]_active / _inactive).
	 */
	public static void updateMasteryRatingIcons(int masteryRating, ImageView level1ImageView, ImageView level2ImageView,
			ImageView level3ImageView, ImageView level4ImageView, String iconSize) {
		Context context = level1ImageView.getContext();
		// Both ids are looked up once per call, before the loop sets any view.
		int active = ImageUtil.getResourceIdByName(context, "leaf_mastery" + iconSize + "_active.png");
		int inactive = ImageUtil.getResourceIdByName(context, "leaf_mastery" + iconSize + "_inactive.png");
		ImageView[] views = { level1ImageView, level2ImageView, level3ImageView, level4ImageView };
		for (int i = 0; i < views.length; i++) {
			// Example: rating 2 lights views 0 and 1 and dims 2 and 3 to alpha 127; a rating of 0
			// or less dims all four, and 4 or more lights all four.
			boolean lit = i < masteryRating;
			views[i].setImageResource(lit ? active : inactive);
			views[i].setAlpha(lit ? 255 : 127);
		}
	}
}
