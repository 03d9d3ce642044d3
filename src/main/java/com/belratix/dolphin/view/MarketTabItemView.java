/*
 * A market tile that shows one purchasable `Item` and turns touches on it into buying, tapping or
 * dragging onto the board. `setup` binds the item and `refreshState` redraws cost, lock, neighbor,
 * inventory and "new" indicators from `GameContext` and `BoardManager`. Touches on the item button
 * are forwarded to `onTouchEvent`, which dispatches to `touchDown`, `onDrag` and `touchUp` and
 * feeds `RawInputHandler` for draggable items. The fields `clickPossible` and `lastTouch` carry
 * state between those calls: `touchDown` arms `clickPossible`, and the first real drag or the
 * release clears it. A release either runs the reward/buy path, drops a dragged phantom cell, or
 * arms tap-to-place mode.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.controllers.InputHandling.GameInputHandler;
import com.belratix.app.controllers.helpers.ActionTransitions;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.Refreshable;
import com.belratix.base.view.S8ImageView;
import com.belratix.base.view.Setupable;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.controllers.InputHandling.RawInputHandler;
import com.belratix.dolphin.controllers.helpers.ActionWrapper;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public class MarketTabItemView extends RelativeLayout implements Setupable, ItemUnlockedProtocol, Refreshable {

	/**
	 * Tile width in the same units as the label measurement in `setup`; only ITEM_WIDTH − 14 = 66
	 * is used there, as the shrink threshold.
	 */
	public static final float ITEM_WIDTH = 80;
	public static final float ITEM_HEIGHT = 90;

	/**
	 * Set to false once a drag onto the board begins.
	 */
	public boolean allowScrolling;

	public ImageButton itemButton;
	public TextView itemNameLabel;
    public View itemInventoryView;
    public TextView itemInventoryLabel;
	public TextView costLabel;
	public ImageView costImage;
	public ImageView newImageView;
	public S8ImageView itemImage;
	/**
	 * True from a permitted touch-down until either a drag starts or the release is handled. In
	 * `touchUp`, it being false while the cursor holds a cell is what marks a real drop.
	 */
	public boolean clickPossible;
	/**
	 * Raw screen position of the last touch-down or the last move that passed the 15px threshold.
	 * It is null after release, so moves without a prior down are ignored.
	 */
	protected CGPoint lastTouch = null;
	public TextView neighborLabel;
	public View unlockView;
	public TextView unlockCostLabel;
	public ImageButton leftInfoButton;
	public ImageButton infoButton;
	public ImageButton constructableInfoButton;
	/**
	 * Count of this item in board storage, refreshed in `refreshState`. A positive count skips the
	 * cost checks in `checkItemUsable`.
	 */
	public int numberInStorage;

	public Item item;
	
	public MarketTabItemView(Context context) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates `getLayout()` into this view, so a subclass that overrides `getLayout` gets its
		// own layout bound here.
		inflater.inflate(getLayout(), this, true);
		
		itemButton = (ImageButton) findViewById(R.id.item_button);
		itemNameLabel = (TextView) findViewById(R.id.item_name_label);
        itemInventoryView = findViewById(R.id.item_inventory_view);
        itemInventoryLabel = (TextView) findViewById(R.id.item_inventory_label);
		costLabel = (TextView) findViewById(R.id.cost_label);
		costImage = (ImageView) findViewById(R.id.cost_image);
		newImageView = (ImageView) findViewById(R.id.new_image_view);
		itemImage = (S8ImageView) findViewById(R.id.item_image);
		leftInfoButton = (ImageButton) findViewById(R.id.left_info_button);
		infoButton = (ImageButton) findViewById(R.id.info_button);
		constructableInfoButton = (ImageButton) findViewById(R.id.constructable_Info_button);
		neighborLabel = (TextView) findViewById(R.id.neighbor_label);
		
		unlockView = findViewById(R.id.unlock_view);
		unlockCostLabel = (TextView) findViewById(R.id.unlock_cost_label);
		
        itemButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                MarketTabItemView.this.onTouchEvent(event);
                // Returning false lets the button still run its own press handling after this view
                // has seen the event.
                return false;
            }
        });

        leftInfoButton.setOnClickListener(new OnClickListener() {
			public void onClick(View button) {
				showInfo();
			}
		});
        
        infoButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showCrateInfo();
			}
		});
        
        // The null check lets layouts without a constructable info button work.
        if (constructableInfoButton != null) {
	        constructableInfoButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showConstructableInfo();
				}
			});
        }
    }
	
	protected int getLayout() {
		return R.layout.market_tab_item_view;
	}
	
	public void setup(Object newItem) {
		// Anything that is not an `Item` is ignored and leaves the tile unchanged.
		if (newItem instanceof Item) {
	        this.item = (Item)newItem;

			itemNameLabel.setTextSize(10);
			itemNameLabel.setPadding(0, 0, 0, 0);
			itemNameLabel.setText(item.namePlural);
						
			itemImage.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));
			
			Paint paint = new Paint();
			paint.setTextSize(10);
			// `Paint.setTextSize` is in raw pixels while `TextView.setTextSize` is in sp, so this
			// measurement only approximates the label's on-screen width.
			float width = paint.measureText(itemNameLabel.getText().toString());
			
			// shrink the label text when the name doesn't fit
			float widthToCheck = ITEM_WIDTH - 14;
			// Example: a name measuring 70 is at least 66, so the label drops to 8 and gets a 3dp
			// top pad, which is 6 px at density 2.0.
			if (width >= widthToCheck) {
				itemNameLabel.setTextSize(8);
				float density = this.getResources().getDisplayMetrics().density;
				itemNameLabel.setPadding(0, (int)(3*density), 0, 0);
			}
			
			// crate rewards get an info button
			if (item.rewardType == 5) {
				// Reward type 5 is the crate; only crates get this button, which opens
				// `showCrateInfo`.
				infoButton.setVisibility(View.VISIBLE);
			} else {
				infoButton.setVisibility(View.INVISIBLE);
			}
			
			adaptButtonEnabledState();
			refreshState();
		}
	}
	
	public void refresh() {
		refreshState();
	}
	
	public void refreshState() {
		// `setNumberInStorage` may show the inventory badge, but the next line hides it again. The
		// badge is only reshown in its "x" form further down, when the lock branch doesn't apply.
		this.setNumberInStorage( BoardManager.instance().numberOfItemsInStorage(item.getUnrotatedItemId()));

        // Everything is reset to its default first, so indicators from an earlier item or an
        // earlier state don't linger.
        itemInventoryView.setVisibility(View.INVISIBLE);
		newImageView.setVisibility(View.INVISIBLE);
		itemImage.setAlpha(255);
		itemButton.setAlpha(255);
		itemButton.setEnabled(true);
		costImage.setVisibility(View.VISIBLE);
		costLabel.setVisibility(View.VISIBLE);
		
		neighborLabel.setVisibility(View.INVISIBLE);
		unlockView.setVisibility(View.INVISIBLE);
		// A neighbor requirement takes the place of the price. Because the count excludes the
		// player, a minGroupSize of 3 reads "2 neighbors".
		if (item.minGroupSize > GameContext.instance().userInfo.groupSize) {
			neighborLabel.setText(String.format("%d neighbors", item.minGroupSize-1));
			neighborLabel.setVisibility(View.VISIBLE);
			costImage.setVisibility(View.INVISIBLE);
			costLabel.setVisibility(View.INVISIBLE);
		} else if (item.favorCost > 0) {
			costImage.setImageResource(R.drawable.gem_xsmall);
			costLabel.setText(StringUtil.stringWithAmount(item.favorCost));
		} else {
			costImage.setImageResource(R.drawable.coins_xsmall);
			costLabel.setText(StringUtil.stringWithAmount(item.cost));
		}
		
		if (item.helpText != null && item.helpText.length() > 0) {
			leftInfoButton.setVisibility(View.VISIBLE);
		} else {
			leftInfoButton.setVisibility(View.INVISIBLE);
		}
		
		if (AppBase.FASHION_STORY()) {
			int greyValue = 20;
			itemNameLabel.setTextColor(Color.argb(255, greyValue, greyValue, greyValue));
			costLabel.setTextColor(Color.argb(255, greyValue, greyValue, greyValue));
		}

		// The level lock overrides both the price and the neighbor text, and it takes precedence
		// over the inventory and "new" badges below.
		if (item.minLevel > GameContext.instance().userInfo.getLevel() && !item.isUnlocked()) {
			costImage.setImageResource(R.drawable.thumbnail_lock_small);
			costLabel.setText(String.format("Level %d", item.minLevel));
			if (AppBase.FASHION_STORY()) {
				itemImage.setAlpha(191);
				itemButton.setAlpha(216); /* 85% */
			} else {
				itemImage.setAlpha(191); /* 75% */
				itemButton.setAlpha(153); /* 60% */
			}

			costLabel.setVisibility(View.VISIBLE);
			costImage.setVisibility(View.VISIBLE);
			neighborLabel.setVisibility(View.INVISIBLE);
			// Items that can be unlocked early with gems stay tappable and show the unlock price.
			// Others are disabled outright.
			if (item.unlockFp() > 0) {
				unlockView.setVisibility(View.VISIBLE);
				unlockCostLabel.setText(String.valueOf(item.unlockFp()));
				leftInfoButton.setVisibility(View.INVISIBLE);
			} else {
				itemButton.setEnabled(false);	
				if (AppBase.FASHION_STORY()) {
					itemNameLabel.setTextColor(Color.argb(255, 255, 255, 255));
					costLabel.setTextColor(Color.argb(255, 255, 255, 255));
				}
			}
		}
		else if (numberInStorage > 0)
		{
		    // Stored items show an "x" count in place of the "new" badge.
		    itemInventoryLabel.setText(String.format("x%d", numberInStorage));
            itemInventoryView.setVisibility(View.VISIBLE);
		}
		else if (this.item.featured) {
			newImageView.setVisibility(View.VISIBLE);
		}
		
		// Stored items never show the constructable info button, even if they are constructable.
		if (constructableInfoButton != null) {
	        if (numberInStorage > 0)
	        {
	        	constructableInfoButton.setVisibility(View.INVISIBLE);
	        }
	        else if(item.isConstructable())
	        {
	        	constructableInfoButton.setVisibility(View.VISIBLE);
	        }
	        else
	        {
	        	constructableInfoButton.setVisibility(View.INVISIBLE);
	        }
		}
	}
	
	public void showInfo() {
		StormHashMap dict = new StormHashMap();
		dict.put("headerImage", "header_success.png");
		// The item's help text is passed through as the dialog body.
		dict.put("description", this.item.helpText);

		MessageDialogView dialogView = MessageDialogView.getView(getContext(), dict); 
		dialogView.show();
	}
	
	public void showCrateInfo() {
		StormHashMap infoDictionary = new StormHashMap();
		infoDictionary.put("crateId", item.id);
		
		CrateInfoView dialogView = CrateInfoView.getView_2(getContext(), infoDictionary);
		dialogView.show();
	}
	
	public void showConstructableInfo() {
		
		// The item's singular name is formatted into the string resource.
		String message = String.format(getResources().getString(R.string.constructable_info_message), item.name);
		
		MessageDialogView dialogView = MessageDialogView.getViewWithSuccessMessage(getContext(), message);
		dialogView.show();
	}
	
	public void setNumberInStorage(int newNumberInStorage) {
	    numberInStorage = newNumberInStorage;
	    // A count of 0 or below leaves the badge as it was; it never hides it.
	    if(numberInStorage > 0)
	    {
    	    itemInventoryLabel.setText(String.format("%d",numberInStorage));
            itemInventoryView.setVisibility(View.VISIBLE);
		}
	}
	
	public void playTapSound() {
		AppBase.instance().playTapSound();
	}
	
	/**
	 * Checks apply only when none are in storage, because stored items are placed rather than
	 * bought. The order is neighbors, then cash, then gems; the first failure shows its dialog and
	 * returns false.
	 */
	public boolean checkItemUsable() {
        if (numberInStorage == 0)
        {
            if (this.item.minGroupSize > GameContext.instance().userInfo.groupSize) {
                DialogManager.instance().showDialog(getContext(), "dialogInsufficientNeighbors");            
                return false;
            }
            
            if (this.item.cost > GameContext.instance().userInfo.cash) {
                DialogManager.instance().showDialog(getContext(), "dialogInsufficientCash");            
                return false;
            }
            
            if (this.item.favorCost > GameContext.instance().userInfo.favorAmount) {
                DialogManager.instance().showDialog(getContext(), "dialogInsufficientFP");            
                return false;
            }
        }

        return true;
    }
	
	
	/**
	 * Handles a tap on a non-draggable tile. Neighbors, gems, cash and level lock are checked in
	 * that order, each with its own dialog, before the purchase is dispatched by reward type. Cash
	 * shortfall passes the item id to the dialog.
	 */
	public void handleRewardPressed() {
		if (this.item.minGroupSize > GameContext.instance().userInfo.groupSize) {
			DialogManager.instance().showDialog(getContext(), "dialogInsufficientNeighbors");
		} else if (this.item.favorCost > GameContext.instance().userInfo.favorAmount) {
			DialogManager.instance().showDialog(getContext(), "dialogInsufficientFP");
		} else if (this.item.cost > GameContext.instance().userInfo.cash) {
            DialogManager.instance().showInsufficientCashDialog(getContext(), this.item.id);
		} else if (this.item.minLevel > GameContext.instance().userInfo.getLevel() && !this.item.isUnlocked()) {
			if (this.item.unlockFp() > 0) {
				UnlockDialogView unlockView = new UnlockDialogView(getContext(), this.item, (ItemUnlockedProtocol) this);
				unlockView.show();
			} else {
				// Locked items without a gem unlock price are disabled in `refreshState`, so their
				// taps don't arrive here.
				Log.d("Storm8", "Should be unreachable");
			}
		} else {
            // reward types: 3 fertilize, 4 fertilize all, 5 crate
            if (this.item.rewardType == 3) {
				// Fertilizer passes its gem cost along.
				MarketActivity.fertilizerSelected(this.item.favorCost);
			} else if (this.item.rewardType == 4) {
				MarketActivity.fertilizeAll();
			} else if (this.item.rewardType == 5) {
				MarketActivity.buyCrate(this.item.id);
			} else if (this.item.width == 0) {
				// Only items with zero width are bought directly here. Any other non-crate,
				// non-fertilizer type falls through to just the tab refresh below.
				buyItem(this.item.id);
			}			
			// Runs after every purchase branch, including when no reward type matched.
			CallCenter.getGameActivity().refreshMarketTabMode();
        }
	}
	
	public void receiveBuyItemResponse(StormHashMap callResult) {
		// Clears the busy state that `buyItem` set before the request, whatever the outcome.
		ViewUtil.setProcessing(false);

		DialogManager.instance().showDialog(getContext(), callResult);
		boolean success = callResult.getBoolean("success");
		if (success) {
			// On success the whole market tab is refreshed, not just this tile.
			CallCenter.getGameActivity().marketTabView.refresh();
		}
	}
	
	public void buyItem(final int itemId) {
		// The busy state stays on until the response arrives in `receiveBuyItemResponse`.
		ViewUtil.setProcessing(true);
		
		Item item = Item.loadById(itemId);
		// Cash changes cached locally are flushed first if they would leave too little for the
		// purchase. Example: cash 500, cached delta 100, cost 450 → 450 > 400, so the flush runs
		// before the request.
		if (item.cost > (GameContext.instance().userInfo.cash - BoardManager.instance().cachedCashDelta())) {
			BoardManager.instance().flushCachedQuantityChanges();
		}
		
		StormApi.instance().buyItem(itemId, new StormApiRequestDelegate() {
			public void apiCalledWithResult(StormHashMap callResult) {
				receiveBuyItemResponse(callResult);
			}
		});
	}
	
	public void adaptButtonEnabledState() {
		// Outside the tutorial the button's enabled state is left alone.
		if (TutorialParser.instance().isUserInTutorial()) {
			itemButton.setEnabled(TutorialParser.instance().categoryAllowed(item.id));
		}
	}
	
	public boolean isDraggable() {
		// only normal items (reward type 0) can be dragged onto the board
		return this.item.rewardType == 0;
	}
	
	/**
	 * A touch-down arms `clickPossible` only for tutorial-permitted items. For draggable ground,
	 * wall and wall-decoration items it also tells the game activity what kind of placement is
	 * starting.
	 */
	public void touchDown() {
		if (TutorialParser.instance().categoryAllowed(this.item.id)) {
			clickPossible = true;
			if (this.isDraggable()) {
				if (this.item.isGroundTile()) {
					(CallCenter.getGameActivity()).setPlacingGroundTile(true);
				}
				if (this.item.isWallDecoration() || this.item.isWallTile()) {					
					(CallCenter.getGameActivity()).setPlacingWallItems(true);
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// `touchDown` runs before the raw input handler hears the touch, so `clickPossible` and
		// the placement flags are set first.
		if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
			touchDown();
			
			if (isDraggable()) {
				RawInputHandler.instance().touchesBegan(event.getRawX(), event.getRawY());
			}
			
			lastTouch = new CGPoint(event.getRawX(), event.getRawY());
		} else if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
			// `touchUp` builds the drop action before the raw handler is told the touch has ended.
			touchUp(event);
			
			if (isDraggable()) {
				RawInputHandler.instance().touchesEnded(event.getRawX(), event.getRawY());
			}
			lastTouch = null;
		} else if (event.getAction() == android.view.MotionEvent.ACTION_MOVE) {
			if (lastTouch != null) {
				CGPoint newPoint = new CGPoint(event.getRawX(), event.getRawY());
				float distanceBetweenTouches = distanceBetweenTouches(lastTouch, newPoint);
				// Moves within 15px of the last accepted point are ignored. Example: (100,100) to
				// (109,112) is exactly 15 and does not count as a drag.
				if (distanceBetweenTouches > 15) {
					onDrag(event);
					// Moves go to the raw handler only once `onDrag` has attached a cell to the
					// cursor.
					if (isDraggable() && Cursor.instance().getAttachedCell() != null) {
						RawInputHandler.instance().touchesMoved(event.getRawX(), event.getRawY());
					}
					lastTouch = new CGPoint(event.getRawX(), event.getRawY());
				}
			}
		}
		// Every event is consumed.
		return true;
	}
	
	public void onDrag(MotionEvent event) {
		// Dragging does nothing during the tutorial, and `clickPossible` stays set, so the release
		// is handled as a tap.
		if (TutorialParser.instance().isUserInTutorial()) {
			return;
		}
		
		GameController.instance().removeGameLoopTimerSelector("GameInputHandler.scrollingSpriteFrom(float,float,boolean)");
		
		// Only the first qualifying move starts a drag; `clickPossible` is cleared at the end, so
		// later moves skip this block.
		if (isDraggable() && clickPossible) {
			// this is when the drag has started
			if (checkItemUsable()) {
				if (this.item.minLevel <= GameContext.instance().userInfo.getLevel() || this.item.isUnlocked()) {
					allowScrolling = false;
					
					(CallCenter.getGameActivity()).minimizeMarketTabs();
					
					Vertex pt=null;
					try{
						// A screen point that can't be mapped to the world, by exception or null,
						// aborts this move without clearing `clickPossible`, so the next move
						// tries again.
						pt = DriveEngine.currentScene.worldPointFromScreenPoint(new CGPoint(event.getRawX(), event.getRawY()));
					}catch (IllegalArgumentException e){
					}
					if(pt == null){
						return;
					}
					
					(CallCenter.getGameActivity()).setCurrentItemId(item.id);
					
					// attach a phantom cell for the dragged item to the cursor
					Cell phantomCell = new Cell(pt, item.id);
					// The cell is marked phantom, and the cursor is allowed outside the board
					// while the item is dragged. Mode 6 is suggested with that cell attached.
					phantomCell.phantom = true;
					Cursor.instance().setAllowedOutside(true);
					Cursor.instance().setAttachedCell(phantomCell);
					ConfirmModel.instance().setSuggestedMode(6);
					ConfirmModel.instance().setAttachedCell(phantomCell);
				}
			}
			clickPossible = false;
		}
	}
	
	public void touchUp(MotionEvent event) {
		GameController.instance().removeGameLoopTimerSelector("GameInputHandler.scrollingSpriteFrom(float,float,boolean)");
    	
		// A touch-down on a non-draggable item that was never consumed by a drag counts as a tap
		// and goes to the purchase path.
		if (!isDraggable() && clickPossible) {
			if (this.item.isGroundTile()) {
				(CallCenter.getGameActivity()).setPlacingGroundTile(false);
			}
			handleRewardPressed();
			clickPossible = false;
		} else {
			Cell attachedCell = Cursor.instance().getAttachedCell();
			
			// `clickPossible` false with a cell on the cursor means `onDrag` started a drag, so
			// this release is a drop.
			if (!clickPossible && attachedCell != null) {
				// ignore queued pending drag events
				GameInputHandler.instance().removePendingDragEvents();

				// The drop position is the attached cell's point.
				Vertex gridPoint = attachedCell.getPoint();
				
				ConfirmModel.instance().removeSuggestion();
				
				if (TutorialParser.instance().isUserInTutorial()) {
					TutorialParser.instance().tapThatDidNotConfirm();
				}

				int itemId = item.id;
				// The returned id replaces the dragged item's id for the rest of the drop. Placing
				// a chair beside a table can yield a different id from the one dragged.
				int passedInItemOfChange = BoardManager.instance().alignChairWithTable(gridPoint, itemId);
				// add item action
				int action = 7;
				// Action 7 adds an item at the grid point.
				ActionWrapper wrapper = ActionWrapper.wrapperWithAction(action, gridPoint, passedInItemOfChange);
                if (item.isWallDecoration()) {
                    Cell targetCell = Cursor.instance().getAttachedCell();
                    // A wall decoration takes its rotation from the wall piece it is over, when
                    // the cell's view is a `GroundAndWallDriveStar`.
                    if (targetCell.associatedView() instanceof GroundAndWallDriveStar) {
                        GroundAndWallDriveStar targetGroundAndWallDriveStar = (GroundAndWallDriveStar) targetCell.associatedView();
                        int itemOrientation = targetGroundAndWallDriveStar.getItemOrientation();
                        wrapper.itemRotation = itemOrientation;
                    }
                }
				// The current item and the cursor cell are switched to the aligned id only when
				// the action is valid at that point.
				if (ActionTransitions.isValidAction(wrapper)) {
					// we made a drop
					(CallCenter.getGameActivity()).setCurrentItemId(passedInItemOfChange);
					Cursor.instance().getAttachedCell().setItemId(passedInItemOfChange);
				}
				
			} else {
				// Any other release, for example a draggable item tapped without moving far enough
				// to start a drag, opens the unlock dialog for a gem-unlockable locked item.
				// Otherwise it arms tap-to-place mode 6.
				clickPossible = false;
				if (checkItemUsable()) {
					if (this.item.minLevel > GameContext.instance().userInfo.getLevel() && !this.item.isUnlocked() && this.item.unlockFp() > 0) {
						UnlockDialogView unlockView = new UnlockDialogView(getContext(), this.item, (ItemUnlockedProtocol) this);
						unlockView.show();
					} else {
						GameActivity gameActivity = CallCenter.getGameActivity();
						gameActivity.mode = 6;
						gameActivity.setCurrentItemId(this.item.id);
						gameActivity.minimizeMarketTabs();
						gameActivity.showInfoMessage("Tap on an empty space to place this item", 0, 3);
						TutorialParser.instance().marketSelectedItem(this.item.id);
					}
				}
			}
		}
	}
	
	protected float distanceBetweenTouches(CGPoint a, CGPoint b) {
		// Straight-line distance between two points, for example (0,0) to (3,4) gives 5.
		return (float) Math.sqrt((b.x - a.x) * (b.x - a.x) + (b.y - a.y) * (b.y - a.y));
	}

	@Override
	public void itemWasUnlocked(Item item) {
		// Called back once the item is unlocked, so the lock indicators are cleared and the button
		// is re-enabled.
		refreshState();
	};

}
