/*
 * Shows a market item that is still locked: the tile is dimmed and shows the required level, and
 * when the item has an unlock price it also shows that price plus either the maturity time or the
 * regular cost. A tap opens an unlock dialog, but only when the layout has an unlock view and the
 * current activity implements ItemUnlockedProtocol.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.util.StringUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.S8Activity;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.util.List;

public class MarketLockedItemView extends MarketItemViewBase {
	/**
	 * Captured once in the constructor so setup can restore it after an earlier item switched the
	 * name to the unlock price color.
	 */
	protected int defaultNameColor;
	/**
	 * Like the other fields, looked up after the base constructor has inflated the locked layout;
	 * views that layout lacks are null.
	 */
	protected TextView unlockLevelLabel = (TextView)findViewById(R.id.unlock_level_label); 
	
	protected View costView = findViewById(R.id.cost_view);
	protected ImageView costImage = (ImageView)findViewById(R.id.cost_image);
	protected TextView costLabel = (TextView)findViewById(R.id.cost_label);

	
	protected View unlockView = findViewById(R.id.unlock_view);
	protected TextView unlockCost = (TextView)findViewById(R.id.unlock_cost);

	
	protected View maturityView = findViewById(R.id.maturity_view);
	protected TextView maturityValueLabel = (TextView)findViewById(R.id.maturity_value_label);
	protected TextView maturityPeriodLabel = (TextView)findViewById(R.id.maturity_period_label);
	
	
	public MarketLockedItemView(Context context) {
		super(context);
		itemButton.setUsePrivateDrawable(true);
		defaultNameColor = itemNameLabel.getTextColors().getDefaultColor();

	}
	
	@Override
	protected int getLayout() {
		return R.layout.market_locked_item_view;
	}
	
	/**
	 * Early unlock is offered only when the layout contains an unlock view.
	 */
	protected boolean unlockSupported()
	{
		return unlockView != null;
	}

	@Override
	public void setup(Object view) {
		super.setup(view);
		
		if (item!=null) {
			// Alpha 127 dims the thumbnail to about half opacity.
			itemButton.setAlpha(127);
			
			if (unlockLevelLabel!=null) {
				unlockLevelLabel.setText("Level "+Integer.toString(item.minLevel));
			}
			
			itemNameLabel.setTextColor(defaultNameColor);
			// With no unlock price all three info panes are hidden, leaving only the level and the
			// name.
			if (item.unlockFp()==0) {
				if (unlockView!=null) {
					unlockView.setVisibility(View.INVISIBLE);
				}
				if (costView!=null) {
					costView.setVisibility(View.INVISIBLE);
				}
				if (maturityView!=null) {
					maturityView.setVisibility(View.INVISIBLE);
				}
			} else {
				if (unlockView!=null) {
					unlockView.setVisibility(View.VISIBLE);
				}
				
				if (costView!=null) {
					costView.setVisibility(View.INVISIBLE);
				}
				if (maturityView!=null) {
					maturityView.setVisibility(View.INVISIBLE);
				}
				if (unlockCost!=null) {
					unlockCost.setText(StringUtil.stringWithAmount(item.unlockFp()));
				}
				
				if (itemNameLabel!=null && unlockCost!=null) {
					// The name takes the unlock price color to mark the item as unlockable.
					itemNameLabel.setTextColor(unlockCost.getTextColors().getDefaultColor());
				}
				
				// Timed items show their maturity strings in place of the cost pane; others show
				// the dimmed cost.
				if (item.maturity>0) {
					if (maturityView!=null) {
						maturityView.setVisibility(View.VISIBLE);
					}
					List<String> timeStringList= item.maturityStrings();
					
					if (maturityValueLabel!=null) {
						maturityValueLabel.setText(timeStringList.get(0));
					}
					if (maturityPeriodLabel!=null) {
						maturityPeriodLabel.setText(timeStringList.get(1));
					}
				} else {
					if (costView!=null) {
						costView.setVisibility(View.VISIBLE);
					}
					if (costImage != null) {
						// mutate gives this view its own drawable state, so the alpha change does
						// not reach other views sharing the same resource drawable.
						costImage.getDrawable().mutate();
					}
					if (costImage != null) {
						costImage.getDrawable().setAlpha(127);
					}
					if (item.favorCost>0) {
						if (costImage!=null) {
							costImage.setImageResource(R.drawable.gem_xsmall);
						}
						if (costLabel!=null) {
							costLabel.setText(StringUtil.stringWithAmount(item.favorCost));
						}
					} else {
						if (costImage!=null) {
							costImage.setImageResource(R.drawable.coins_xsmall);
						}
						if (costLabel!=null) {
							costLabel.setText(StringUtil.stringWithAmount(item.cost));
						}
					}
				}
			}
			itemButton.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));
		}
	}
	
	
	/**
	 * Taps do nothing unless there is an unlock price, the layout supports unlocking and the
	 * current activity implements ItemUnlockedProtocol; that activity is then passed to the dialog
	 * as its client.
	 */
	@Override
	public void itemButtonPressed(View sender) {
		if (item.unlockFp()>0 && unlockSupported()) {
			ItemUnlockedProtocol unlockClient = null;
			S8Activity currentVC = AppBase.instance().currentActivity();
			if (currentVC instanceof ItemUnlockedProtocol) {
				unlockClient = (ItemUnlockedProtocol)currentVC;
				UnlockDialogView unlockDialog = new UnlockDialogView(getContext(), item, unlockClient);
				unlockDialog.show();
			}
		}
    }
	
	
}
