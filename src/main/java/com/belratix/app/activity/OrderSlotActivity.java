/*
 * Shows the player's order slots as a paged row of OrderSlotView items over the game screen, and
 * turns slot picks into board orders. populateCurrentItemList builds the list from board slots,
 * stored contract items, generated empty slots and a trailing slot built from a favor cost.
 * setupView binds each view back to this activity as its delegate, and itemSelected routes catalog
 * picks through orderSlotFilledWithItemId to BoardManager. onResume registers game-loop timers and
 * a userInfo update delegate, which onPause removes by the same names, and it runs
 * tutorialCallbackOnResume once. Reward labels play through a pool of four AnimatedLabelView
 * objects used in turn.
 */
package com.belratix.app.activity;

import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.controllers.helpers.FashionOrderSelectionHandler;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Item;
import com.belratix.app.model.OrderSlot;
import com.belratix.app.view.OrderSlotView;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.MarketActivityBase;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.controllers.PostGameDataUpdateDelegate;
import com.belratix.dolphin.controllers.helpers.GameLoopTimerSelector;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.ScreenMetrics;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.model.UserItem;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.view.AnimatedLabelView;
import com.belratix.dolphin.view.CashStoreView;
import com.belratix.dolphin.view.MessageDialogView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Vector;

public class OrderSlotActivity extends MarketActivityBase implements OrderSlotView.Delegate, PostGameDataUpdateDelegate {
	
	protected Button coinsAddButton;
	protected Button favorAddButton;
	protected ViewGroup marketHeaderView;

	public List<AnimatedLabelView.AnimatedLabelViewInfo> animatedLabels;
	/**
	 * Lazily built pool of four label views that are reused round-robin, so at most four labels
	 * animate at once and a fifth reuses the oldest.
	 */
	private Queue<AnimatedLabelView> animatedLabelLoop;
	
	/**
	 * Slot last reported by orderSlotSelected; itemSelected fills it, and refresh uses it to
	 * decide whether to restore the page.
	 */
	private OrderSlot selectedOrderSlot;
	
	public ImageView tutorialArrowView;
	/**
	 * Run once by onResume and then cleared; orderSlotFilledWithItemId sets it through CallCenter
	 * to show a message once the screen is back.
	 */
	public Runnable tutorialCallbackOnResume;

    /**
     * Full-screen overlay created in onCreate that holds the animated labels; getAnimatedLabelLoop
     * adds its views here, so it must exist before any label is shown.
     */
    protected ViewGroup dynamicInfoView;

    public OrderSlotActivity() {
        // Page and animations used when going back from this activity
        onBackPageName = "GameActivity";
        onBackEnterAnimation = R.anim.slide_up;
        onBackExitAnimation  = R.anim.slide_down;
        // Page and animations used when closing this activity
        onClosePageName = "GameActivity";
        // Zero gives no enter animation when closing, unlike the back path.
        onCloseEnterAnimation = 0;
        onCloseExitAnimation  = R.anim.slide_down;
    }

    @Override
	public void onCreate() {
		super.onCreate();
		initializeContentView();

        // Added after initializeContentView so it sits above the inflated layout.
        dynamicInfoView = new RelativeLayout(this);
        addContentView(dynamicInfoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                                                                   ViewGroup.LayoutParams.FILL_PARENT));
	}
	
	public int getLayout() {
		return R.layout.order_slot_activity;
	}
	
	protected void initializeContentView() {
		marketHeaderView = (ViewGroup) this.findViewById(R.id.market_header_view);
		// Kept hidden until the delayed timer set in onResume reveals it.
		marketHeaderView.setVisibility(View.INVISIBLE);
		
		coinsAddButton = (Button) this.findViewById(R.id.cash_button);
		coinsAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToCashStore(v);
			}
		});
		
		favorAddButton = (Button) this.findViewById(R.id.favor_button);
		favorAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToFPStore(v);
			}
		});
		
		// Grab info message and tutorial views into instance variables
		infoMessageView 	= findViewById(R.id.info_message_view);
		infoMessageLabel 	= (TextView) findViewById(R.id.info_message_label);
		infoMessageView.setVisibility(View.GONE);
		
		tutorialView 	= findViewById(R.id.tutorial_view);
		tutorialLabel 	= (TextView) findViewById(R.id.tutorial_label);
		tutorialView.setVisibility(View.INVISIBLE);
		
		tutorialArrow	= (ImageView) findViewById(R.id.tutorial_arrow);
		tutorialArrow.setVisibility(View.INVISIBLE);

		// Paging is driven only by the arrow buttons below.
		scrollView.scrollingEnabled = false;
		
		// set up scroller arrows...
		leftScrollArrow.setTag("1");
		leftScrollArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePage(v);
			}
		});
		
		rightScrollArrow.setTag("2");
		rightScrollArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePage(v);
			}
		});
	}
	
	/**
	 * Touches are handed to the game activity's GL view rather than handled here, so the board
	 * beneath stays interactive.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		GameActivity ga = CallCenter.getGameActivity();
		return ga.getGLView().onTouchEvent(event);
	}
		
	private Queue<AnimatedLabelView> getAnimatedLabelLoop() {
		if (animatedLabelLoop == null) {
			animatedLabelLoop = new LinkedList<AnimatedLabelView>();
			animatedLabelLoop.add(new AnimatedLabelView(this));
			animatedLabelLoop.add(new AnimatedLabelView(this));
			animatedLabelLoop.add(new AnimatedLabelView(this));
			animatedLabelLoop.add(new AnimatedLabelView(this));

			// Attaching to dynamicInfoView requires onCreate to have run first.
			for (AnimatedLabelView label : animatedLabelLoop) {
                dynamicInfoView.addView(label);
            }
		}

		return animatedLabelLoop;
	}
	
	@Override
	public void setupCategories(int categoryId) {
		// Order slots have no categories
	}
	
	public void loadOrderSlots() {
		populateCurrentItemList(0, 0);
	}

	@Override
	public void populateCurrentItemList(int category, int subcategory) {
		Map<Integer, OrderSlot> orderSlotMap = Board.currentBoard().orderSlotMap;
		int numFullOrderSlot = 0;
		for(OrderSlot slot : orderSlotMap.values())
		{
			currentItemList.add(slot);
			// Assumes every slot in the board map has an attached cell.
			Item itemRepresentingSlot = slot.attachedCell.getItem();
			
			if(itemRepresentingSlot != null &&
					(itemRepresentingSlot.favorCost == 0)){
				numFullOrderSlot++;
			}				
		}
			
		// Stored user items become slots only when their item loads and is a contract.
		for (UserItem userItem : GameContext.instance().storedItems().values()) {
			Item i = Item.loadById(userItem.itemId);
			if(i != null && i.isContract()){
				currentItemList.add(new OrderSlot(userItem));
			}
		}
		
		int orderSlotsNeeded = 0;
		int orderId = 1;
		BoardManager boardManager = BoardManager.instance();
		int maxNumOrderSlots = GameContext.instance().userInfo.maxFactories();
		for(orderSlotsNeeded = numFullOrderSlot; orderSlotsNeeded < maxNumOrderSlots; orderSlotsNeeded++)
		{
			// orderId persists across iterations, so each generated slot is given an id that is
			// not yet in orderSlotMap and is past the one before it.
			do {
				orderId++;
			}
			while(orderSlotMap.get(orderId)!= null);
			OrderSlot anotherFreeOrderSlot = boardManager.addEmptyOrderSlot(orderId, false);
			if(anotherFreeOrderSlot != null)
				currentItemList.add(anotherFreeOrderSlot);
		}
		
		// Sorting happens before the last slot is appended, so that slot always stays at the end
		// of the list.
		OrderSlot.sortById(this.currentItemList);

        int itemId = GameContext.instance().appConstants.orderSlotItemIdCostingFp;
        Item item = Item.loadById(itemId);
		// The trailing slot carries the favor cost of the configured item, read from appConstants.
		currentItemList.add(new OrderSlot(item.favorCost));
	}
	
	@Override
	public Class<? extends View> getItemViewClass(Object category) {
		return OrderSlotView.class;
	}
	
	@Override
	public void setupView(int index, View v) {
		OrderSlotView itemView = (OrderSlotView) v;
		OrderSlot orderSlot = (OrderSlot) currentItemList.get(index);
		itemView.setup(orderSlot);
		itemView.orderSlotDelegate = this;
		itemView.itemSelectedDelegate = this;
        itemView.refreshDelegate = this;
		
		// During the tutorial only the enabled order slot is usable
		TutorialParser tutorial = TutorialParser.instance();
		if (tutorial.isUserInTutorial()) {
			// Only the view whose index equals the tutorial's enabled index accepts input; outside
			// the tutorial, views keep their default enabled state.
			int enabledIndex = tutorial.enabledOrderSlotIndex();
			itemView.setEnabled(enabledIndex == index);
		}
	}

	/*
	 * An item id of 0 or less adds a new empty order slot, otherwise the
	 * item is ordered into the selected slot.
	 */
	@Override
	public void orderSlotFilledWithItemId(int itemId, OrderSlot selectedSlot) {
		if (itemId <= 0) {
			// Counts list entries with an attached cell; every entry is cast to OrderSlot, so the
			// list must hold only slots.
			int curOrderSlotCount = 0;
			for (Object item : currentItemList) {
				OrderSlot os = (OrderSlot)item;
				if (os.attachedCell != null) {
					curOrderSlotCount++;
				}
			}
			
			GameContext gc = GameContext.instance();
			UserInfo userInfo = gc.userInfo;
			int maxNumOrderSlots = userInfo.maxFactories();
			// At or above the limit the new slot costs favor, e.g. with maxFactories 3 and three
			// attached slots needFp is true.
			boolean needFp = curOrderSlotCount >= maxNumOrderSlots;
			if (needFp) {
                int itemId1 = gc.appConstants.orderSlotItemIdCostingFp;
                Item item = Item.loadById(itemId1);
				if (item.favorCost > userInfo.favorAmount) {
					DialogManager.instance().showDialog(this, "dialogInsufficientFP");
					// Returning here skips the refresh at the end, so the list stays unchanged.
					return;
				}
			}
			
			int orderId = 0;
			Map<Integer, OrderSlot> orderSlotMap = Board.currentBoard().orderSlotMap;
			// Starts at 1 and picks the lowest id not already in orderSlotMap.
			do {
				orderId++;
			}
			while(orderSlotMap.get(orderId) != null);
			
			BoardManager boardManager = BoardManager.instance();
			boardManager.addEmptyOrderSlot(orderId, needFp);
		}
		else if (selectedSlot.empty()) {
			BoardManager boardManager = BoardManager.instance();
			if (boardManager.addOrder(itemId, selectedSlot)) {
				showStartOrderAnimation(selectedSlot);
			}
		}
		else if (itemId != selectedSlot.itemId()) {
			BoardManager boardManager = BoardManager.instance();
			if (boardManager.replaceOrder(itemId, selectedSlot)) {
				showStartOrderAnimation(selectedSlot);
			}
		}
		else {
			// Picking the item already in the slot changes nothing; only an error dialog is
			// queued.
			final StormHashMap dict = new StormHashMap();
			dict.put("headerImage", "header_failure.png");
			dict.put("description", this.getResources().getString(R.string.cancel_contract_identical_error));
			// The catalogs closed this screen: the order slots they return to show the refusal.
			CallCenter.set("OrderSlotActivity", "tutorialCallbackOnResume", new Runnable() {
				public void run() {
					ViewUtil.showOverlay(MessageDialogView.getView(AppBase.instance().currentActivity(), dict));
				}
			});
		}
		
		// Runs on every path except the insufficient-favor return.
		this.refresh();
	}
	
	/**
	 * Called each second by the game-loop timer registered in onResume; every item view must be an
	 * OrderSlotView.
	 */
	public void refreshRemainingTime() {
		for (View view : scrollView.getItemViews()) {
			((OrderSlotView) view).setTimeToFinish();
		}
	}

	public void goToCashStore(View view) {
		GameContext gc = GameContext.instance();
		UserInfo userInfo = gc.userInfo;
		// The cash store stays closed below level 3, during the tutorial, or when no cash store
		// category is configured.
		if ((userInfo.getLevel() < 3)
		|| TutorialParser.instance().isUserInTutorial()) {
			return;
		}
		
		AppConstants appConstants = gc.appConstants;		
		if (appConstants.cashStoreCategory == 0) {
			return;
		}
		
		CashStoreView csView = new CashStoreView(this);
		csView.refresh();
		csView.show();
	}

	public List<Object> currentOrderSlots(){
		return currentItemList;
	}
	
	public void dismissed(View v) {
		// During the tutorial the screen cannot be dismissed, so back and the menu key do nothing
		// here.
		if (!TutorialParser.instance().isUserInTutorial()) {
	        marketHeaderView.setVisibility(View.INVISIBLE);
	        this.selectedOrderSlot = null;
	        this.hideInfoMessageInstantly();
			super.dismissed(v);
			
			FashionOrderSelectionHandler fsh = FashionOrderSelectionHandler.instance();
			fsh.currentOrderSlotView = null;
			
			GameActivity ga = CallCenter.getGameActivity();
			// Clears the game screen's fade flags and updates its counters, since it is visible
			// again.
			ga.fadeAllButDisplays = false;
			ga.fadeAllButRacks = false;
			ga.refreshCounters();
			ga.hideInfoMessage();
			this.hideAnimatedLabels();
		}
	}

	public void goBack(View v) {
		this.dismissed(v);
	}
	
	public OrderSlotView orderSlotViewAtIndex(int orderSlot) {
		List<View> views = scrollView.getItemViews();
		// Returns null for any index outside the current item views instead of throwing.
		if (orderSlot >= views.size() || orderSlot < 0) {
			return null;
		}
		
		View v = views.get(orderSlot);
		return (OrderSlotView)v;
	}
	
	public void orderSlotSelected(OrderSlot selectedSlot) {
		this.selectedOrderSlot = selectedSlot;
	}

    @Override
    public void itemSelected(int itemId, boolean fromCustomize) {
        this.orderSlotFilledWithItemId(itemId, this.selectedOrderSlot);
    }

    /**
     * Builds the label data from the item's experience and a fixed value, then appends mastery
     * points and a second fixed value only once the user reaches the mastery level and the item
     * has mastery. The label is queued, not shown, and is played by showQueuedAnimatedLabels on
     * the next onResume.
     */
    private void showStartOrderAnimation(OrderSlot selectedSlot){
		GameContext gc = GameContext.instance();
		AppConstants appConstants = gc.appConstants;
        int minMasteryLevel = appConstants.minimumLevelForItemMastery;
        Long iconId = null;
		Long xpPoints = null;		
		if ((gc.userInfo.getLevel() >= minMasteryLevel) &&
                (selectedSlot != null) &&
                selectedSlot.getItem().hasItemMastery()) {
			iconId = 2130838360L;
			xpPoints = (long) appConstants.masteryPointsForPlantingItem;
		}
		
		Vector<Long> array = new Vector<Long>(4);
		array.add(Long.valueOf(selectedSlot.getItem().experience));
		array.add(Long.valueOf(2130837756L));
		if (xpPoints != null) {
			array.add(xpPoints);
			array.add(iconId);
		}
				
		int index = currentItemList.indexOf(selectedSlot);
		if (index >= 0) {
			int numItemPerPage = this.itemsPerPage();
			// Position within the visible page. For example, index 7 with 5 items per page and a
			// 400 px wide scroll view gives index 2, widthPerSlot 80 and x 200 plus the view's
			// screen x.
			index = index % numItemPerPage;
			int[] screenXY = new int[2];
			this.scrollView.getLocationOnScreen(screenXY);
			
			int widthPerSlot = scrollView.getWidth()/numItemPerPage;

			CGPoint centerPointOfSlot = new CGPoint();
			centerPointOfSlot.x = widthPerSlot * index + widthPerSlot/2;
			centerPointOfSlot.y = scrollView.getHeight()/2;
						
			centerPointOfSlot.x += screenXY[0];
			centerPointOfSlot.y += screenXY[1];
			
			this.queueAnimatedLabel(array, centerPointOfSlot);
		}
	}

    public void updateViews() {
        int enabledIndex;
        TutorialParser tutorial = TutorialParser.instance();
        // The counter advances even for null views, so i keeps matching each view's position in
        // the row.
        if (tutorial.isUserInTutorial()) {
            enabledIndex = tutorial.enabledOrderSlotIndex();
            int i = 0;
            for (View baseView : this.scrollView.getItemViews()) {
                if (baseView != null) {
                    OrderSlotView view = (OrderSlotView)baseView;
                    view.refresh();
                    view.setEnabled(enabledIndex == i);
                }
                ++i;
            }
        }
        else {
            OrderSlotView view;
            for (View baseView : this.scrollView.getItemViews()) {
                view = (OrderSlotView)baseView;
                view.refresh();
            }
        }
    }

	public void refreshCashAndFpLabel(View view) {
		UserInfo userInfo = GameContext.instance().userInfo;
		// Either button may be null; the labels update only for the ones present.
		if (userInfo == null) return;
		if (coinsAddButton != null)
			coinsAddButton.setText(StringUtil.stringWithAmount(userInfo.cash));
		
		if (favorAddButton != null)
			favorAddButton.setText(StringUtil.stringWithAmount(userInfo.favorAmount));
	}
	
	protected void onResume() {
		super.onResume();
        if (dynamicInfoView != null) dynamicInfoView.setEnabled(true);
        showQueuedAnimatedLabels();
		this.showTutorial();
		// A step that names an order slot may have begun before this screen opened: its arrow is placed here.
		if (TutorialParser.instance().isUserInTutorial()) TutorialParser.instance().showArrows();

        // Clears any cell the board cursor or selection still holds, so the board does not keep a
        // selection while this screen is open.
        Cursor.instance().setAttachedCell(null);
        ConfirmModel.instance().removeSuggestion();

		GameController controller = GameController.instance();
		controller.setSelectedCell(null);
		controller.registerPostGameDataUpdateDelegate("userInfo", this);

		GameLoopTimerSelector timerSelector = GameLoopTimerSelector.timerSelector("OrderSlotActivity.refreshRemainingTime",
				new Runnable() {
					public void run() {
						refreshRemainingTime();
					}
		}, 1.0, 1.0, true);
		controller.addGameLoopTimerSelector(timerSelector);
		// Runs before tutorialCallbackOnResume, so a callback sees the screen fully set up.
		controller.setUpdateRate(30);
		
		// Show the market header after a short delay
		timerSelector = GameLoopTimerSelector.timerSelector("OrderSlotActivity.unhideButton",
				new Runnable() {
					public void run() {
						marketHeaderView.setVisibility(View.VISIBLE);
					}
		}, 0.7, 0.0, true);
		controller.addGameLoopTimerSelector(timerSelector);
		
		if (tutorialCallbackOnResume != null) {
			tutorialCallbackOnResume.run();
			
			// Clear so it runs exactly once
			tutorialCallbackOnResume = null;
		}
	}
	
	protected void onPause() {
		GameController controller = GameController.instance();
		controller.unregisterPostGameDataUpdateDelegate("userInfo", this);
		controller.removeGameLoopTimerSelector("OrderSlotActivity.refreshRemainingTime");
		controller.removeGameLoopTimerSelector("OrderSlotActivity.unhideButton");
		
        if (dynamicInfoView != null) dynamicInfoView.setEnabled(false);
		// Hidden again so the delayed reveal in onResume repeats on the next resume.
		marketHeaderView.setVisibility(View.INVISIBLE);
		this.hideTutorial();
		
		// Clear any lingering state from the view
		Cursor.instance().setAttachedCell(null);
		ConfirmModel.instance().removeSuggestion();
		controller.setSelectedCell(null);
		
		// Drops any labels queued but not yet played by showQueuedAnimatedLabels.
		if ( animatedLabels != null ) {
			animatedLabels.clear();
		}
		super.onPause();
	}
	
	public void refresh()
	{
		// super.refresh may change currentPage. When a slot is selected, the old page is restored
		// without animation so the user stays on the slot being filled.
		int currentPageNum = currentPage;
		super.refresh();
		if(selectedOrderSlot != null && currentPageNum != currentPage)
        {
			scrollView.scrollToPage(currentPageNum, false);
		}
	}

	public void showTutorial() {
		if (!TutorialParser.instance().isUserInTutorial()) {
			hideTutorial();
		}
		else if (tutorialView.getVisibility() == View.INVISIBLE) {
			tutorialView.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideTutorial() {
		tutorialView.setVisibility(View.INVISIBLE);
	}
	
	public final TextView tutorialLabel() { return tutorialLabel; }

	public final View tutorialView() { return tutorialView; }

	///////////////////////////////////////////////////////////////////////////////
	//
	// PUBLIC INTERFACES
	//
	///////////////////////////////////////////////////////////////////////////////

	public void showTutorialArrow(int orderSlotIndex, int flashCount) {
		// Places the arrow over slot orderSlotIndex of a 408 dp row centered on screen. At density
		// 2 the arrow is 92 x 132 px and the row 816 px; with nativeWidth 1280, x starts at 232,
		// each slot is 163 px, and index 1 gives 232 + 163 + (163 - 92) / 2 = 430. Integer
		// division truncates each step.
		float density = getResources().getDisplayMetrics().density;
		
		int actualArrowWidth = (int)(46.0f * density);
		int actualArrowHeight = (int)(66f * density);
		
		int orderSlotScrollViewWidth = (int)(408f * density);
		
		int x = ScreenMetrics.nativeWidth / 2
				- (int)(orderSlotScrollViewWidth / 2.0f);
		
		int orderSlotWidth = orderSlotScrollViewWidth / itemsPerRow();
		x = x	
			+ orderSlotIndex * orderSlotWidth 
			+ (orderSlotWidth - actualArrowWidth)/2;
		// The arrow's bottom edge sits 91 dp above the screen bottom.
		int y = ScreenMetrics.nativeHeight 
				- (int)(91f * density) 
				- actualArrowHeight
				;

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)tutorialArrow.getLayoutParams();
		params.setMargins(x, y, 0, 0);
		tutorialArrow.setLayoutParams(params);
		
		TutorialParser.flashArrow(tutorialArrow, flashCount);
	}
	
	
	///////////////////////////////////////////////////////////////////////////////
	//
	// INTERFACES - AnimatedLabels
	//
	///////////////////////////////////////////////////////////////////////////////
	
	private void queueAnimatedLabel(List<Long> data, CGPoint screenPoint) {
		// Null data or point is ignored. The list is also published through CallCenter under this
		// activity's name.
		if (data == null || screenPoint == null) {
			return;
		}
		
		if (animatedLabels == null) {
			animatedLabels = new ArrayList<AnimatedLabelView.AnimatedLabelViewInfo>();
		}
		AnimatedLabelView.AnimatedLabelViewInfo info = new AnimatedLabelView.AnimatedLabelViewInfo(data, screenPoint);
		animatedLabels.add(info);
		CallCenter.set("OrderSlotActivity", "animatedLabels", animatedLabels);
	}
	
	public void showAnimatedLabel(List<Long> data, Vertex point) {
		// Polling and re-offering rotates the pool, so consecutive calls use different views.
		AnimatedLabelView animatedLabel = getAnimatedLabelLoop().poll();
		getAnimatedLabelLoop().offer(animatedLabel);
		
		animatedLabel.setupAnimatedLabel(data, point);
		animatedLabel.animate_2();
	}

	public void showAnimatedLabel(List<Long> data, CGPoint screenPoint) {
		
		AnimatedLabelView animatedLabel = getAnimatedLabelLoop().poll();
		getAnimatedLabelLoop().offer(animatedLabel);

		animatedLabel.setupAnimatedLabel(data, screenPoint);	
		animatedLabel.animate_2();
	}
	
	public void showAnimatedLabel(long coins, long gems, long exp, long karma, Vertex point) {
		this.showAnimatedLabel(coins, gems, exp, karma, 0, point);
	}
	
	/**
     * Show an animated label indicating the change in coins, gems, exp (experience),
     * karma and/or water.
     * <p>
     * The point is snapped to the grid before it is converted to screen coordinates.
     */
	public void showAnimatedLabel(long coins, long gems, long exp, long karma, long water, Vertex point) {
		
		AnimatedLabelView animatedLabel = getAnimatedLabelLoop().poll();
		getAnimatedLabelLoop().offer(animatedLabel);
		
		// Resets the reused view so values from its last use do not carry over.
		animatedLabel.initialize();

		// Zero amounts are left out. The format adds an explicit sign and grouping, e.g. 1500
		// gives "+1,500" and -20 gives "-20" in an English locale.
		if (coins != 0)
			animatedLabel.setCoins(String.format("%+,d", coins));
		if (gems != 0)
			animatedLabel.setGems(String.format("%+,d", gems));
		if (exp != 0)
			animatedLabel.setExperience(String.format("%+,d", exp));
		if (karma != 0)
			animatedLabel.setKarma(String.format("%+,d", karma));
		if (water != 0)
			animatedLabel.setWater(String.format("%+,d", water));
		
		// Mutates the caller's vertex: after snapping, x and z are each reduced by 0.25 before
		// projection.
		point.snapToGrid();
		float offsetX = 0.25f;
		float offsetZ = 0.25f;
		point.x -= offsetX;
		point.z -= offsetZ;
		CGPoint center = DriveEngine.currentScene.screenCoordinatesForVertex(point);
		animatedLabel.setCenter((int)center.x, (int)center.y);
		animatedLabel.animate_2();	
	}
	
	///////////////////////////
	// options menu implementation
	
    public boolean onCreateOptionsMenu(Menu menu) {
    	//
    	// Jump to main menu, but not while disconnected or while the tutorial is running
    	//
    	if((AppBase.isNetworkAlive) && (!TutorialParser.instance().isUserInTutorial())) {
	        dismissed(null);
	        AppBase.jumpToPage("MainMenuActivity", R.anim.slide_right, R.anim.slide_down, AppBase.menuSlideInSound);
		}
    	// Always returns false, so the menu never opens; the key only jumps to the main menu, and
    	// only when the network is alive and no tutorial is running.
    	return false; // don't show the menu
	}
	
	/////////////////////
	// layout constants
	
	@Override
	public float getItemWidth() {
		// Layout values read by the market base class; itemsPerRow of 5 also sets the slot width
		// used by showTutorialArrow.
		return 80f;
	}
	@Override
	public float getItemHeight() {
		return 88f;
	}
	
	@Override
	public float getHorizontalSpacing() {
		return 2.0f;
	}
	
	@Override
	public float getContentPaddingLeft() {
		return 0;
	}
	
	@Override
	public float getContentPaddingTop() {
		return 0;
	}
	
	@Override
	public int itemsPerRow() {
		return 5;
	}

	///////////////////////
	//	PostGameDataUpdateDelegate
	
	@Override
	public void gameDataDidUpdate(String updatedDataName) {
		// The update name is ignored; any registered update refreshes both labels.
		refreshCashAndFpLabel(null);
	}
	
    private void hideAnimatedLabels() {
        for (AnimatedLabelView view : getAnimatedLabelLoop()) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    private void showAnimatedLabels() {
        for (AnimatedLabelView view : getAnimatedLabelLoop()) {
            view.setVisibility(View.VISIBLE);
        }
    }

    private void showQueuedAnimatedLabels() {
        // Plays every queued label through the pool, then empties the queue so each one plays only
        // once.
        if ((animatedLabels == null) || (animatedLabels.size() <= 0)) {
            return;
        }
        AnimatedLabelView animatedLabel;
		for (AnimatedLabelView.AnimatedLabelViewInfo info : this.animatedLabels) {
			animatedLabel = getAnimatedLabelLoop().poll();
			getAnimatedLabelLoop().offer(animatedLabel);
			
			animatedLabel.setupAnimatedLabel(info.data, info.center);	
			animatedLabel.animate_2();
		}
		
		animatedLabels.clear();
    }
}
