/*
 * Fills in the mastery strip of a market tile: a progress bar and four leaf icons showing how far
 * the player has mastered the item. `setup` first lets the parent class bind the item. It then
 * reads the player's level, the mastery definitions and the player's own mastery record from the
 * shared `GameContext` singleton, all keyed by the item id as a string. It sizes the bar from
 * those values and passes the level to the static `updateMasteryRatingIcons`, which other views
 * can call with their own four image views.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belratix.app.R;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.ItemMastery;
import com.belratix.dolphin.model.UserItemMastery;

import java.util.ArrayList;

public class MarketMasteryItemView extends MarketItemView {
	protected ImageView backgroundImageView;
	protected ImageView foregroundImageView;
	protected View itemMasteryView;
	protected ImageView level1MasteryImageView;
	protected ImageView level2MasteryImageView;
	protected ImageView level3MasteryImageView;
	protected ImageView level4MasteryImageView;
	protected ImageView masteryProgress;
	
	public MarketMasteryItemView(Context context) {
		super(context);
		
        // These lookups run after `super(context)`, so they only find views if the parent
        // constructor has already inflated the layout returned by `getLayout`.
        itemMasteryView = findViewById(R.id.item_mastery_view);
        level1MasteryImageView = (ImageView) findViewById(R.id.level1_mastery_image);
        level2MasteryImageView = (ImageView) findViewById(R.id.level2_mastery_image);
        level3MasteryImageView = (ImageView) findViewById(R.id.level3_mastery_image);
        level4MasteryImageView = (ImageView) findViewById(R.id.level4_mastery_image);
        masteryProgress = (ImageView) findViewById(R.id.progress_bar);
	}
	
	/**
	 * Overrides the parent's layout choice so the tile's layout carries the mastery views bound in
	 * the constructor.
	 */
	protected int getLayout() {
		return R.layout.market_mastery_item_view;
	}
	
	@Override
	public void setup(Object object) {
		super.setup(object);
		
		// The strip is set to INVISIBLE rather than GONE when mastery doesn't apply, so the tile
		// keeps its size either way.
		if (item != null) {
            int visibility = View.INVISIBLE;
            // Mastery is shown only when the player has reached the configured minimum level and
            // the item has at least one mastery definition.
            if ((GameContext.instance().userInfo.getLevel() >= GameContext.instance().appConstants.minimumLevelForItemMastery) && GameContext.instance().itemMastery.get(String.valueOf(item.id)) != null) {
                // The bar starts at a 10% floor, so a player with no record or no matching
                // definition still sees a sliver.
                float percent = 0.1F;
                int masteryLevel = 0;
                UserItemMastery userItemMastery = GameContext.instance().userItemMastery != null ? GameContext.instance().userItemMastery.get(String.valueOf(item.id)) : null;
                if (userItemMastery != null) {
                    // Any level above 3 counts as fully mastered: full bar and all four leaves.
                    if (userItemMastery.masteryLevel > 3) {
                        percent = 1.0F;
                        masteryLevel = 4;
                    }
                    else {
                        masteryLevel = userItemMastery.masteryLevel;
                        ArrayList<ItemMastery> itemMasteryArray = GameContext.instance().itemMastery.get(String.valueOf(item.id));
                        
                        ItemMastery itemMastery = null;
                        // A level equal to or past the number of definitions leaves `itemMastery`
                        // null, and the bar stays at the 10% floor.
                        if (userItemMastery.masteryLevel < itemMasteryArray.size()) {
                            // make sure we don't go out of the array bounds
                            itemMastery = itemMasteryArray.get(userItemMastery.masteryLevel);
                        }
                        
                        if (itemMastery != null) {
                            // Progress fills the other 90% of the bar. Negative progress counts as
                            // 0, a threshold below 1 counts as 1, and the ratio is capped at 1.
                            // Example: progress 30 with threshold 100 gives 0.1 + 0.3 × 0.9 =
                            // 0.37.
                            percent += Math.min((0.0F + Math.max(userItemMastery.masteryProgress, 0)) / Math.max(itemMastery.masteryThreshold, 1), 1.0F) * 9.0F / 10.0F;
                        }
                    }
                }
                
                RelativeLayout.LayoutParams fgParams = (RelativeLayout.LayoutParams) masteryProgress.getLayoutParams();
                // The full bar is 70dp wide, scaled by screen density. At density 2.0 and percent
                // 0.37, the width is (int)(140 × 0.37) = 51 px.
                fgParams.width = (int)(70.0F * this.getResources().getDisplayMetrics().density * percent);
                masteryProgress.setLayoutParams(fgParams);
                
                updateMasteryRatingIcons(masteryLevel, level1MasteryImageView, level2MasteryImageView, level3MasteryImageView, level4MasteryImageView, false);
                visibility = View.VISIBLE;
            }
            itemMasteryView.setVisibility(visibility);
        }
	}
	
	/**
	 * Lights the first masteryRating leaves and dims the rest to alpha 127. Ratings above 3 light
	 * all four and ratings of 0 or below light none. Alpha is first reset to 255 on all four
	 * leaves.
	 */
	public static void updateMasteryRatingIcons(int masteryRating, ImageView level1ImageView, ImageView level2ImageView, ImageView level3ImageView, ImageView level4ImageView, boolean useLargeIcons) {
        // `useLargeIcons` only swaps which pair of drawables is used; the alpha rules are the same
        // for both sizes.
        int leafMasteryActive = useLargeIcons ? R.drawable.leaf_mastery_large_active: R.drawable.leaf_mastery_active;
        int leafMasteryInactive = useLargeIcons ? R.drawable.leaf_mastery_large_inactive : R.drawable.leaf_mastery_inactive;
        level1ImageView.setAlpha(255);
        level2ImageView.setAlpha(255);
        level3ImageView.setAlpha(255);
        level4ImageView.setAlpha(255);
        if (masteryRating > 3) {
            level1ImageView.setImageResource(leafMasteryActive);
            level2ImageView.setImageResource(leafMasteryActive);
            level3ImageView.setImageResource(leafMasteryActive);
            level4ImageView.setImageResource(leafMasteryActive);
        }
        else if (masteryRating > 2) {
            level1ImageView.setImageResource(leafMasteryActive);
            level2ImageView.setImageResource(leafMasteryActive);
            level3ImageView.setImageResource(leafMasteryActive);
            level4ImageView.setImageResource(leafMasteryInactive);
            level4ImageView.setAlpha(127);
        }
        else if (masteryRating > 1) {
            level1ImageView.setImageResource(leafMasteryActive);
            level2ImageView.setImageResource(leafMasteryActive);
            level3ImageView.setImageResource(leafMasteryInactive);
            level4ImageView.setImageResource(leafMasteryInactive);
            level3ImageView.setAlpha(127);
            level4ImageView.setAlpha(127);
        }
        else if (masteryRating > 0) {
            level1ImageView.setImageResource(leafMasteryActive);
            level2ImageView.setImageResource(leafMasteryInactive);
            level3ImageView.setImageResource(leafMasteryInactive);
            level4ImageView.setImageResource(leafMasteryInactive);
            level2ImageView.setAlpha(127);
            level3ImageView.setAlpha(127);
            level4ImageView.setAlpha(127);
        }
        else {
            level1ImageView.setImageResource(leafMasteryInactive);
            level2ImageView.setImageResource(leafMasteryInactive);
            level3ImageView.setImageResource(leafMasteryInactive);
            level4ImageView.setImageResource(leafMasteryInactive);
            level1ImageView.setAlpha(127);
            level2ImageView.setAlpha(127);
            level3ImageView.setAlpha(127);
            level4ImageView.setAlpha(127);
        }
    }
	
}
