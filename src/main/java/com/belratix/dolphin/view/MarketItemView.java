/*
 * Fills one purchasable market tile from an Item and turns a tap on it into a purchase or
 * placement request. setup first lets the base class store the item and set its name and
 * thumbnail, then applies tutorial gating and fills each label group in turn: harvest or type
 * badge, cost, XP, income, a single stat, neighbor requirement, time limit and sale background.
 * Each optional view is null-checked, so a layout that lacks a view still works. A tap first runs
 * canAffordItem, which may show a dialog, and only when that passes does it dispatch on the item's
 * reward type to MarketActivity.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserItemMastery;
import com.belratix.dolphin.utilities.DialogManager;

import java.util.List;

public class MarketItemView extends MarketItemViewBase {
	
	protected boolean isGift = false;
	/**
	 * Has no initializer, so it starts null and the sale code below skips it unless it is
	 * assigned.
	 */
	protected ImageView saleImageView;
	
	/**
	 * These stat views also have no initializer and start null; every use in setup is
	 * null-guarded.
	 */
	protected boolean hasPopulation = false;
	protected TextView populationLabel;
	protected ImageView populationImageView;
	protected boolean hasHappiness = false;
	protected TextView happinessLabel;
	protected ImageView happinessImageView;
	
	/**
	 * Instance initializers run after the base constructor has inflated getLayout(), so these
	 * lookups find the views; an id the layout lacks yields null.
	 */
	protected TextView harvestTime = (TextView)findViewById(R.id.harvest_time);
	protected TextView harvestTimeLabel = (TextView)findViewById(R.id.harvest_time_label);
	protected ImageView harvestTimeClock = (ImageView)findViewById(R.id.timer_image);
	protected TextView experienceLabel = (TextView)findViewById(R.id.experience_label);
	protected TextView extraInfoLabel = (TextView)findViewById(R.id.extra_info_label);
	protected TextView costLabel = (TextView)findViewById(R.id.cost_label);
	protected TextView incomeLabel = (TextView)findViewById(R.id.income_label);
	protected ImageView costImage = (ImageView) findViewById(R.id.cost_image);
	protected TextView timeLeftLabel = (TextView)findViewById(R.id.time_left_label);
	protected ImageView limitedTimeOverlay = (ImageView)findViewById(R.id.limited_time_overlay);
	protected ImageView incomeImage =  (ImageView)findViewById(R.id.income_image);
	protected View costView = findViewById(R.id.cost_view);
	
	public MarketItemView(Context context) {
		super(context);
	}

	@Override
	protected int getLayout() {
		return R.layout.market_item_view;
	}
	
	protected float getLeftPadding() {
		return 12;
	}
	
	/**
	 * Tiles are reused for different items, so most groups set visibility in both directions
	 * rather than only showing, otherwise the previous item's state would stay visible.
	 */
	@Override
	public void setup(Object itemObj) {
		super.setup(itemObj);
		
		// The base class leaves item null when handed a non-Item, so nothing below is filled in
		// that case.
		if (item==null) {
			return;
		}
		
		adaptButtonEnabledState();
		
		// Initial coin text only; the income block further down hides this label or rewrites it
		// with the mastery multiplier applied.
		if (incomeLabel != null) {
			incomeLabel.setText(String.format("+%s Coins", StringUtil.stringWithAmount(item.income)));
		}
		
		// Badge precedence: a timed item shows the timer and its maturity strings, else an item
		// with variations shows a palette, else one with parts shows a build icon, else the badge
		// is hidden.
		if (item.maturity>0) {
			if (harvestTime!=null) {
				harvestTime.setVisibility(View.VISIBLE);
			}
			if (harvestTimeClock!=null) {
				harvestTimeClock.setVisibility(View.VISIBLE);
			}
			if (harvestTimeLabel!=null) {
				harvestTimeLabel.setVisibility(View.VISIBLE);
			}
			// The first string is the value and the second its unit label, so the list must hold
			// at least two entries.
			List<String> timeStringList= item.maturityStrings();
			if (harvestTime!=null) {
				harvestTime.setText(timeStringList.get(0));
			}
			if (harvestTimeLabel!=null) {
				harvestTimeLabel.setText(timeStringList.get(1));
			}
			if (harvestTimeClock!=null) {
				harvestTimeClock.setImageResource(R.drawable.thumbnail_timer);
			}
		} else if (item.hasVariations()) {
			if (harvestTime!=null) {
				harvestTime.setVisibility(View.INVISIBLE);
			}
			if (harvestTimeClock!=null) {
				harvestTimeClock.setVisibility(View.VISIBLE);
			}
			if (harvestTimeLabel!=null) {
				harvestTimeLabel.setVisibility(View.INVISIBLE);
			}
			if (harvestTimeClock!=null) {
				harvestTimeClock.setImageResource(R.drawable.thumbnail_palette);
			}
		} else if (item.parts()!=null && ! item.parts().isEmpty()) {
			if (harvestTime!=null) {
				harvestTime.setVisibility(View.INVISIBLE);
			}
			if (harvestTimeClock!=null) {
				harvestTimeClock.setVisibility(View.VISIBLE);
			}
			if (harvestTimeLabel!=null) {
				harvestTimeLabel.setVisibility(View.INVISIBLE);
			}
			if (harvestTimeClock!=null) {
				harvestTimeClock.setImageResource(R.drawable.thumbnail_build);
			}
		} else {
			if (harvestTime!=null) {
				harvestTime.setVisibility(View.INVISIBLE);
			}
			if (harvestTimeClock!=null) {
				harvestTimeClock.setVisibility(View.INVISIBLE);
			}
			if (harvestTimeLabel!=null) {
				harvestTimeLabel.setVisibility(View.INVISIBLE);
			}
		}

		// The gem price wins over the coin price: favorCost 5 with cost 1000 shows the gem icon
		// and the amount 5.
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
		
		// Both XP sources are summed, e.g. 10 plus 5 shows +15 XP; a zero total removes the label
		// from layout with GONE.
		if (item.experience+item.harvestExperience>0) {
			if (experienceLabel!=null) {
				experienceLabel.setVisibility(View.VISIBLE);
				experienceLabel.setText(String.format("+%d XP", item.experience+item.harvestExperience));
			}
		} else {
			if (experienceLabel!=null) {
				experienceLabel.setVisibility(View.GONE);
			}
		}
		
		// Income is hidden when neither coins nor food are produced, and under CITY_STORY for
		// anything that is not a contract.
		if (item.income<=0 && item.food<=0) {
			if (incomeLabel!=null) {
				incomeLabel.setVisibility(View.GONE);
			}
			if (incomeImage !=null) {
				incomeImage.setVisibility(View.GONE);
			}	
		} else if (AppBase.CITY_STORY() && !item.isContract()){
			if (incomeLabel!=null) {
				incomeLabel.setVisibility(View.GONE);
			}
			if (incomeImage !=null) {
				incomeImage.setVisibility(View.GONE);
			}	
		
		} else {
			if (incomeLabel!=null) {
				incomeLabel.setVisibility(View.VISIBLE);
			}
			if (incomeImage !=null) {
				incomeImage.setVisibility(View.VISIBLE);
			}	
			
			// Shown amounts are the base value times the mastery multiplier, truncated by the long
			// cast: 1.5 times 101 gives 151.
			if (AppBase.BAKERY_STORY()) {
				if (incomeLabel!=null) {
					incomeLabel.setText(String.format("+%s", StringUtil.stringWithAmount((long)(UserItemMastery.incomeMultiplier(item.id)*item.income))));
				}	
			} else if (AppBase.ZOO_STORY()) {
				// Service buildings show no income or harvest time; the extra info label carries
				// their population instead, though the neighbor block below can overwrite that
				// text.
				if (item.isServiceBuilding()) {
					if (incomeLabel!=null) {
						incomeLabel.setVisibility(View.GONE);
					}
					if (incomeImage !=null) {
						incomeImage.setVisibility(View.GONE);
					}	
					if (harvestTimeLabel!=null) {
						harvestTimeLabel.setVisibility(View.GONE);
					}
					if (harvestTime!=null) {
						harvestTime.setVisibility(View.GONE);
					}
					if (harvestTimeClock!=null) {
						harvestTimeClock.setVisibility(View.GONE);
					}
					if (extraInfoLabel!=null) {
						extraInfoLabel.setVisibility(View.VISIBLE);
						extraInfoLabel.setText(String.format("+%s Animal\nExhibits Allowed", StringUtil.stringWithAmount(item.population)));
					}
				} else {
					// Crops and trees show their food yield with a food icon; other items show
					// coins with a coin icon.
					if (!item.isCrop() && !item.isTree()) {
						if (incomeLabel!=null) {
							incomeLabel.setText(String.format("+%s", StringUtil.stringWithAmount((long)(UserItemMastery.incomeMultiplier(item.id)*item.income))));
						}	
						if (incomeImage!=null) {
							incomeImage.setImageResource(R.drawable.coins_xsmall);
						}	
					} else {
						if (incomeLabel!=null) {
							incomeLabel.setText(String.format("+%s", StringUtil.stringWithAmount((long)(UserItemMastery.incomeMultiplier(item.id)*item.food))));
						}	
						if (incomeImage!=null) {
							incomeImage.setImageResource(R.drawable.food_xsmall);
						}	
					}
				}
			} else {
				if (incomeLabel!=null) {
					incomeLabel.setText(String.format("+%s Coins", StringUtil.stringWithAmount((long)(UserItemMastery.incomeMultiplier(item.id)*item.income))));
				}	
			}
		}
		
		// All four stat views are reset first so a reused tile drops the previous item's stat;
		// afterwards at most one stat is shown.
		if (populationLabel!=null) {
			populationLabel.setVisibility(View.INVISIBLE);
		}
		if (populationImageView!=null) {
			populationImageView.setVisibility(View.INVISIBLE);
		}
		if (happinessLabel!=null) {
			happinessLabel.setVisibility(View.INVISIBLE);
		}
		if (happinessImageView!=null) {
			happinessImageView.setVisibility(View.INVISIBLE);
		}
		
		// Precedence is population, then happiness, then energy; energy reuses the population
		// views with text such as +20 Max.
		if (item.population>0) {
			if (populationLabel!=null) {
				populationLabel.setText(StringUtil.stringWithAmount(item.population));
			}
			if (populationLabel!=null) {
				populationLabel.setVisibility(View.VISIBLE);
			}
			if (populationImageView!=null) {
				populationImageView.setVisibility(View.VISIBLE);
			}
		} else if (item.happiness>0) {
			if (happinessLabel!=null) {
				happinessLabel.setText(StringUtil.stringWithAmount(item.happiness));
			}
			if (happinessLabel!=null) {
				happinessLabel.setVisibility(View.VISIBLE);
			}
			if (happinessImageView!=null) {
				happinessImageView.setVisibility(View.VISIBLE);
			}
		} else if (item.energy>0) {
			if (populationLabel!=null) {
				populationLabel.setText(String.format("+%d Max", item.energy));
			}
			if (populationLabel!=null) {
				populationLabel.setVisibility(View.VISIBLE);
			}
			if (populationImageView!=null) {
				populationImageView.setVisibility(View.VISIBLE);
			}
		}

		if (extraInfoLabel!=null) {
			// minGroupSize counts the item itself, so 3 gives 2 neighbors required and 2 gives 1
			// neighbor required.
			if (item.minGroupSize>1) {
				extraInfoLabel.setVisibility(View.VISIBLE);
				int neighborCount=item.minGroupSize-1;
				extraInfoLabel.setText(new StringBuilder(String.valueOf(neighborCount)).append(neighborCount>1 ? " neighbors" : " neighbor").append(" required").toString());
			} else {
				extraInfoLabel.setVisibility(View.GONE);
				
				// Repeats the service building text because the GONE just above would otherwise
				// hide what the income block set.
				if (AppBase.ZOO_STORY() && item.isServiceBuilding()) {
					extraInfoLabel.setVisibility(View.VISIBLE);
					extraInfoLabel.setText(String.format("+%s Animal\nExhibits Allowed", StringUtil.stringWithAmount(item.population)));
				}
			}
		}

		// A positive expiryTime marks a limited-time item, shown with the overlay and the
		// remaining time.
		if (item.expiryTime>0) {
			if (limitedTimeOverlay!=null) {
				limitedTimeOverlay.setVisibility(View.VISIBLE);
			}
			if (timeLeftLabel!=null) {
				timeLeftLabel.setText(item.getTimeLeft());
				timeLeftLabel.setVisibility(View.VISIBLE);
			}
		} else {
			if (limitedTimeOverlay!=null) {
				limitedTimeOverlay.setVisibility(View.GONE);
			}
			if (timeLeftLabel!=null) {
				timeLeftLabel.setVisibility(View.GONE);
			}
		}
		// Subclasses can turn off sale handling through canBeOnSale, which leaves the button
		// background as it is.
		if (canBeOnSale()) {
			// Manage the sale state
			boolean onSale=false;
			
			GameContext gcontext = GameContext.instance();
			// Linear scan of the sale ids; the first match switches to the sale background and
			// ends the loop.
			for (Integer itemId : gcontext.saleItems()) {
				if (item.id != itemId) {
					continue;
				}
				itemButton.setBackgroundResource(R.drawable.thumbnail_backgr_sale);
				if (saleImageView!=null) {
					saleImageView.setVisibility(View.VISIBLE);
				}
				onSale=true;
				break;
			}
			
			// Not on sale: the default background is restored, since this tile may earlier have
			// shown a sale item.
			if (!onSale) {
				if (AppBase.ZOO_STORY()) {
					itemButton.setBackgroundResource(getBackgroundImageId());
				} else {
					itemButton.setBackgroundResource(getBackgroundImageId());
				}				
				if (saleImageView!=null) {
					saleImageView.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	/**
	 * Overridable background used whenever the item is not on sale.
	 */
	public int getBackgroundImageId() {
		return R.drawable.thumbnail_backgr;
	}

	public boolean canBeOnSale() {
		return true;
	}
	
	public void constructableInfoButtonPressed() {
		ViewUtil.showOverlay(MessageDialogView.getViewWithSuccessMessage(getContext(), String.format(getResources().getString(R.string.constructable_info_message), item.name)));
	}
	
	/**
	 * Checks run gems, then coins, then level, so a gem shortfall is reported before a coin
	 * shortfall; only the first failing check acts and returns false.
	 */
	public boolean canAffordItem() {
		GameContext gcontext = GameContext.instance();
		
		if (item.favorCost > gcontext.userInfo.favorAmount) {
    		DialogManager.instance().showDialog(getContext(), "dialogInsufficientFP");
    		return false;
		} else if (item.cost > gcontext.userInfo.cash) {
    		DialogManager.instance().showInsufficientCashDialog(getContext(), item.id);
    		return false;
		} else if (item.minLevel > gcontext.userInfo.getLevel() && !item.isUnlocked()) {
			Log.d("Storm8","Should be unreachable");
			return false;
		}
		return true;
	}

	/**
	 * Nothing happens, not even the tap sound, unless canAffordItem passes; the reward type checks
	 * come before the width check, so a zero-width item with one of those types takes the reward
	 * path.
	 */
	protected void itemButtonPressed(View sender) {
		if (canAffordItem()) {
			playTapSound();
			
			if (item.rewardType == 3) {
				MarketActivity.fertilizerSelected(item.favorCost);
			}
			else if (item.rewardType == 4) {
				MarketActivity.fertilizeAll();
			}
			else if (item.rewardType == 6) {
				// Both outcomes for reward type 6 call instance methods on the current activity
				// and do nothing when it is not a MarketActivity.
				if (item.id == GameContext.instance().appConstants.gatherAllAnimalsTreesItemId) {
					if (AppBase.instance().currentActivity() instanceof MarketActivity) {
						((MarketActivity)AppBase.instance().currentActivity()).gatherAllAnimalsTrees();
					}
				} else {
					if (AppBase.instance().currentActivity() instanceof MarketActivity) {
						((MarketActivity)AppBase.instance().currentActivity()).itemSelected(item.id);
					}
				}
			}
			else if (item.rewardType == 5) {
				MarketActivity.buyCrate(item.id);
			}
			else if (item.width == 0) {
				// A zero-width item is bought outright through the static buyItem; items with a
				// width go to itemSelected below.
				MarketActivity.buyItem(item.id);
			}
			else {
				if (AppBase.instance().currentActivity() instanceof MarketActivity) {
					((MarketActivity)AppBase.instance().currentActivity()).itemSelected(item.id);
				}
			}	
		}
    }
	
	/**
	 * Both the category and the item must pass the tutorial filter; otherwise the button is
	 * disabled and drawn at alpha 128, about half opacity.
	 */
	public void adaptButtonEnabledState() {
		if (TutorialParser.instance().categoryAllowed(item.category) && TutorialParser.instance().itemAllowed(item.id)) {
			// everything fine here - allowed
			itemButton.setEnabled(true);
			itemButton.setAlpha(255);
		} else {
			itemButton.setEnabled(false);
			itemButton.setAlpha(128);
		}
	}

}
