/*
 * Drives the main game screen on top of GameActivityBase: it finds the header, rating, avatar and
 * order widgets in the content view and in a separately inflated market layout, then shows or
 * hides them as the base class changes display states and modes. setMarketTabMode shows the
 * currency header and tabs and schedules a repeating MarketTabView refresh on GameController's
 * game loop; hideMarketTabMode undoes those steps. Sell and store requests are checked so the last
 * host table, door, changing room or mirror stays on the board, with a MessageDialogView
 * explaining each refusal. A second repeating timer, added on first initialize and on resume and
 * removed on pause, scans order slots and switches the ready or expired icons.
 */
package com.belratix.app.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.controllers.helpers.FashionSelectionManager;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.app.model.OrderSlot;
import com.belratix.app.view.ItemModifyView;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.StoreManager;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.GameActivityBase;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.controllers.InputHandling.SelectionHelper;
import com.belratix.dolphin.controllers.helpers.GameLoopTimerSelector;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.Size;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.ProfileAvatar;
import com.belratix.dolphin.model.ProfileInfo;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.ImageUtilExtensions;
import com.belratix.dolphin.view.AvatarThumbDisplayView;
import com.belratix.dolphin.view.CashStoreView;
import com.belratix.dolphin.view.ChangeAvatarDialogView;
import com.belratix.dolphin.view.ConfirmSellDialogView;
import com.belratix.dolphin.view.CounterActionsView;
import com.belratix.dolphin.view.FactoryActionsView;
import com.belratix.dolphin.view.FactoryExpirationView;
import com.belratix.dolphin.view.GroundAndWallDriveStar;
import com.belratix.dolphin.view.MarketTabView;
import com.belratix.dolphin.view.MessageDialogView;

import java.util.List;
import java.util.Map;

//---------------------------------------------------------------------------------------------------------------------
public class GameActivity extends GameActivityBase {
    //---------------------------------------------------------------------------------------------------------------------
    public GameActivity() {
        super();
        
        // Hands this instance to CallCenter right after base construction, before any Android
        // lifecycle callback has run.
        CallCenter.registerGameActivity(this);
    }

    //---------------------------------------------------------------------------------------------------------------------
    /** Market Tab Views **/
    public MarketTabView marketTabView;
    protected View marketHeaderView;
    protected Button coinsAddButton;
    protected Button favorAddButton;
    protected View gemSaleOverlay;
    
    public Button orderButton;

    protected TextView visitorRatingLabel;
    protected ImageView avatarImageView;
    protected AvatarThumbDisplayView avatarDisplayView;
    
    protected Button ratingButton;
    /**
     * Holds the result of the last getRating call; getRating overwrites it every time it is
     * called.
     */
    protected int _rating;
    /**
     * Becomes true only in minimizeMarketTabs and is reset to false by showAllMarketTabs and
     * initializeContentView; dispatchKeyEvent reads it to decide whether the market tab receives
     * keys.
     */
    protected boolean marketTabMinimized;

    public Button customizeAvatarButton;

    public ImageView catalogArrowView;
    
    //---------------------------------------------------------------------------------------------------------------------
    protected View orderStatusDetailedNotificationView;
    protected TextView orderStatusDetailedNotificationLabel;
    protected ImageView orderReadyNotificationImage;
    protected ImageView orderExpiredNotificationImage;
    
    //---------------------------------------------------------------------------------------------------------------------
    protected void initializeContentView() {
        // The base class must set up contentView first, because every lookup below reads from it.
        super.initializeContentView();
        
        ratingButton = (Button) contentView.findViewById(R.id.rating_button);
        
        // create view hierachies
        avatarImageView = (ImageView) contentView.findViewById(R.id.avatar_image_view);
        avatarDisplayView = (AvatarThumbDisplayView) contentView.findViewById(R.id.avatar_display_view);
        visitorRatingLabel = (TextView) contentView.findViewById(R.id.visitor_rating_label);
        
        // The market widgets come from their own layout, inflated with no parent, so their lookups
        // use marketView instead of contentView.
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        marketView = (ViewGroup) inflater.inflate(R.layout.game_activity_market, null, false);
        
        marketTabView = (MarketTabView) marketView.findViewById(R.id.market_tab_view);
        marketHeaderView = marketView.findViewById(R.id.market_header_view);
        
        favorAddButton = (Button) marketView.findViewById(R.id.favor_add_button);
        favorAddButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                goToFPStore();
            }
        });
        
        gemSaleOverlay = marketView.findViewById(R.id.gem_sale_overlay);
        
        coinsAddButton = (Button) marketView.findViewById(R.id.coins_add_button);
        coinsAddButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                goToCashStore();
            }
        });
        // Both the header and the tabs start hidden; setMarketTabMode and
        // displayStateShowCashFpStore are what make them visible.
        marketHeaderView.setVisibility(View.INVISIBLE);
        
        marketTabView.setVisibility(View.INVISIBLE);
        marketTabMinimized = false;
        
        orderButton = (Button) contentView.findViewById(R.id.order_button);
        customizeAvatarButton = (Button) contentView.findViewById(R.id.customize_avatar_button);
        
        orderStatusDetailedNotificationView = contentView.findViewById(R.id.order_status_detailed_notification_view);
        orderStatusDetailedNotificationLabel
                = (TextView) contentView.findViewById(R.id.order_status_detailed_notification_label);
        orderReadyNotificationImage = (ImageView) contentView.findViewById(R.id.order_ready_notification_image);
        orderExpiredNotificationImage = (ImageView) contentView.findViewById(R.id.order_expired_notification_image);
        // Runs after the three notification views are looked up, so the order status badges start
        // hidden until the first checkOrderSlots pass decides otherwise.
        clearOrderStatusNotifications();
        
        catalogArrowView = (ImageView) contentView.findViewById(R.id.catalog_arrow_view);
        // The catalog arrow is optional in the layout, so it is only hidden when the lookup finds
        // it; hideTutotialArrow checks for null in the same way.
        if (catalogArrowView != null) {
            catalogArrowView.setVisibility(View.INVISIBLE);
        }
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    public void showToolMenu() {
    }

    //---------------------------------------------------------------------------------------------------------------------
    public void hideToolMenu() {
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    protected void setUpDelegate() {
        // Makes FashionSelectionManager the delegate that SelectionHelper calls for selection
        // handling.
        SelectionHelper.instance().managerDelegate = FashionSelectionManager.instance();
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    /** tutorial for rating button **/
    public ImageView tutorialRatingArrow;
    public void setUpArrowHidden(boolean hidden) {
        int state = hidden ? View.INVISIBLE : View.VISIBLE;
        // Skips the call when the arrow is absent or already in the requested state, so a repeated
        // call does not touch the view again.
        if (tutorialRatingArrow != null && tutorialRatingArrow.getVisibility() != state) {
            tutorialRatingArrow.setVisibility(state);
        }
    }

    //---------------------------------------------------------------------------------------------------------------------
    public void refreshHeader() {
        UserInfo info = GameContext.instance().userInfo;
        
        // The currency buttons are refreshed only while the market header is showing; a hidden
        // header gets fresh amounts again when setMarketTabMode or displayStateShowCashFpStore
        // makes it visible.
        if (marketHeaderView.getVisibility() == View.VISIBLE) {
            favorAddButton.setText(StringUtil.stringWithAmount(info.favorAmount));
            coinsAddButton.setText(StringUtil.stringWithAmount(info.cash));
        }
        
        // The rating is refreshed on every call, whether or not the header is visible.
        refreshRating();
        super.refreshHeader();
    }
    
    
    //---------------------------------------------------------------------------------------------------------------------
    public void coinsAnimation() {
        super.coinsAnimation();
        // After the base animation starts, the coins button shows oldCashValue, the amount from
        // before the change, and not the current cash.
        coinsAddButton.setText(StringUtil.stringWithAmount(oldCashValue));
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    public void refreshRating() {        
        // Uses the clamped value from getRating, so the button never shows a happiness value
        // outside the configured rating range.
        ratingButton.setText(String.format("%d", getRating()));
    }

    //---------------------------------------------------------------------------------------------------------------------
    public int getRating() {
        GameContext context = GameContext.instance();
        
        // Clamps happiness to the range from baseRating to maxRating. Example: with baseRating 1
        // and maxRating 5, happiness 0 gives 1, happiness 3 stays 3, and happiness 7 gives 5.
        _rating = context.userInfo.happiness;
        if (_rating < context.appConstants.baseRating) {
            _rating = context.appConstants.baseRating;
        }
        else if (_rating > context.appConstants.maxRating) {
            _rating = context.appConstants.maxRating;
        }

        return _rating;
    }

    //---------------------------------------------------------------------------------------------------------------------
    public void showContractMarket() {
        // Nothing happens unless TutorialParser allows category 10. While the user is in the
        // tutorial, the tutorial is told the market was opened before ProductionActivity starts.
        if (TutorialParser.instance().categoryAllowed(10)) {
            if (TutorialParser.instance().isUserInTutorial()) {
                TutorialParser.instance().marketOpenedFromPlow();
            }
            
            Intent intent = CallCenter.getActivityIntent(this,"ProductionActivity");
            startActivity(intent, R.anim.slide_up, AppBase.menuSlideOutSound);
        }
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    public void setMarketMode() {
        // Mode 6 is set before the base class switches to market mode, so the base code already
        // sees the new mode.
        setMode(6);
        
        super.setMarketMode();
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    public void setMarketTabMode() {
        super.setMarketTabMode();
        
        //set the max bounds modifier
        float maxBoundsModifier = (Board.currentBoard().width + Board.currentBoard().height) / 120 / 3.85f;
        DriveEngine.currentScene.setMaxBoundsModifier(maxBoundsModifier);

        UserInfo info = GameContext.instance().userInfo;
        
        marketHeaderView.setVisibility(View.VISIBLE);
        
        coinsAddButton.setText(StringUtil.stringWithAmount(info.cash));
        favorAddButton.setText(StringUtil.stringWithAmount(info.favorAmount));
        
        // While in the tutorial the two store buttons are hidden, and so is the sale overlay, even
        // when StoreManager has products on sale.
        boolean tutorialVisibility = TutorialParser.instance().isUserInTutorial();
        coinsAddButton.setVisibility(tutorialVisibility ? View.INVISIBLE : View.VISIBLE);
        favorAddButton.setVisibility(tutorialVisibility ? View.INVISIBLE : View.VISIBLE);
        gemSaleOverlay.setVisibility(!tutorialVisibility && StoreManager.instance().hasProductsOnSale() ? View.VISIBLE : View.INVISIBLE);
        
        // The order button and its status badges are hidden while the market tabs are open;
        // hideMarketTabMode shows the button again.
        orderButton.setVisibility(View.INVISIBLE);
        
        clearOrderStatusNotifications();

        // The refresh timer is registered under a fixed name only when that name is not already
        // present, so opening the market tab repeatedly keeps a single registration.
        // hideMarketTabMode removes it by the same name.
        if (!GameController.instance().isInGameLoopTimedSelector("MarketTabView.updateInfoView()")) {
            GameLoopTimerSelector timerSelector = GameLoopTimerSelector.timerSelector("MarketTabView.updateInfoView()", new Runnable() {
                @Override
                public void run() {
                    marketTabView.updateInfoView();
                }
            }, 0.0, 0.25, true);
            GameController.instance().addGameLoopTimerSelector(timerSelector);
        }
        
        // Avatars are reset and the board's doors are closed before the tabs appear.
        GameController.instance().resetAvatars();
        Board.currentBoard().closeDoors();
        
        showAllMarketTabs();
        marketTabView.refresh();
        
        // Called whether or not the user is in the tutorial; TutorialParser decides whether it
        // matters.
        TutorialParser.instance().marketOpenedFromPlow();
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    public void refreshMarketTabMode() {
        super.refreshMarketTabMode();
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    public void hideMarketTabMode() {
        // Reverses setMarketTabMode step by step: bounds modifier, header, order button, tabs, and
        // then the refresh timer.
        DriveEngine.currentScene.setMaxBoundsModifier(0.0f);
        
        marketHeaderView.setVisibility(View.INVISIBLE);
        
        orderButton.setVisibility(View.VISIBLE);
        
        hideAllMarketTabs();
        setPlacingGroundTile(false);
        setPlacingWallItems(false);
        // an item picked up in the editor is put down where it stands
        Cursor.instance().setAttachedCell(null);
        
        // Pathfinding is rebuilt after editing ends, because items may have been moved, placed or
        // removed while the tabs were open.
        Board.currentBoard().refreshPathFindingInfoWithWarning(true);
        
        GameController.instance().removeGameLoopTimerSelector("MarketTabView.updateInfoView()");

        // The base class runs last, after this class has torn down its own market state.
        super.hideMarketTabMode();
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    public boolean marketTabVisible() {
        return marketTabView.getVisibility() == View.VISIBLE;
    }

    //---------------------------------------------------------------------------------------------------------------------
    public void rotateChair(Cell cell) {
    	// Deal with chair rotation issue
    	int newItemId = BoardManager.instance().alignChairWithTable(cell.getPoint(), cell.itemId); 
    	if (newItemId != cell.itemId && BoardManager.instance().canMoveCell(cell, cell.getPoint(), newItemId)) {
    		BoardManager.instance().moveCell(cell, cell.getPoint(), newItemId);
    	}
    }
    //---------------------------------------------------------------------------------------------------------------------
    public void sellCell(Cell cell) {
        // The checks run in order and the first one that matches wins: the last host table, door,
        // changing room or mirror on the board cannot be sold. Anything else goes to a
        // confirmation dialog instead of being sold at once.
        if (cell.getItem().isHostTable() && GameContext.instance().board.hostTableCount() == 1) {
            MessageDialogView.getView(this, R.drawable.header_failure, AppBase.instance().getResources().getString(R.string.error_last_host_table_cannot_be_sold), "", 0, "").show();
        }
        else if (cell.getItem().isDoor() && GameContext.instance().board.doorCount() == 1) {
            MessageDialogView.getView(this, R.drawable.header_failure, AppBase.instance().getResources().getString(R.string.error_last_door_cannot_be_sold), "", 0, "").show();
        }
        else if (cell.getItem().isChangingRoom() && GameContext.instance().board.changingRoomCount() == 1) {
            MessageDialogView.getView(this, R.drawable.header_failure, AppBase.instance().getResources().getString(R.string.error_last_changing_room_cannot_be_sold), "", 0, "").show();
        }
        else if (cell.getItem().isMirror() && GameContext.instance().board.mirrorCount() == 1) {
            MessageDialogView.getView(this, R.drawable.header_failure, AppBase.instance().getResources().getString(R.string.error_last_mirror_cannot_be_sold), "", 0, "").show();
        }
        else {
            ConfirmSellDialogView view = new ConfirmSellDialogView(this,cell);
            view.show();
        }
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    public void confirmedSellCell(Cell cell) {
        // The base class does the actual sale. Afterwards a wall decoration is also detached from
        // the cursor.
        super.confirmedSellCell(cell);
        
        if (cell.getItem().isWallDecoration()) {
            Cursor.instance().setAttachedCell(null);
        }
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    public void storeCell(Cell cell) {
        // Wall decorations are stored through BoardManager here and do not reach the base
        // storeCell. Only a last door is refused on this path.
        if (cell.getItem().isWallDecoration()) {
            if (cell.getItem().isDoor() && GameContext.instance().board.doorCount() == 1) {
                MessageDialogView.getView(this, R.drawable.header_failure, AppBase.instance().getResources().getString(R.string.error_last_door_cannot_be_stored), "", 0, "").show();
                return;
            }
            
            // The item's orientation, read from its view, chooses the wall. Wall type 1 stores by
            // the cell's x coordinate; any other type stores by z, each divided by 120.
            int rotation = ((GroundAndWallDriveStar)cell.associatedView()).getItemOrientation();
            int wallType = BoardManager.instance().wallTypeForItemRotation(rotation);
            if (wallType == 1) {
                BoardManager.instance().storeWallDecorationAtX(cell.x / 120, 1);
            }
            else {
                BoardManager.instance().storeWallDecorationAtX(cell.z / 120, 2);
            }

            // After a wall item is stored, every place that still points at it is cleared: the
            // cursor, the modify view, the confirm suggestion and the controller's selection.
            Cursor.instance().setAttachedCell(null);
            ItemModifyView.instance().hide();
            ConfirmModel.instance().removeSuggestion();
            GameController.instance().setSelectedCell(null);
            AppBase.instance().playSound("delete_item");
        }
        else {
            // Ground items are refused only when they are the last host table; otherwise the base
            // class stores them.
            if (cell.getItem().isHostTable() && GameContext.instance().board.hostTableCount() == 1) {
                MessageDialogView.getView(this, R.drawable.header_failure, AppBase.instance().getResources().getString(R.string.error_last_host_table_cannot_be_stored), "", 0, "").show();
                return;
            }

            super.storeCell(cell);
        }
        
        // Reached after either successful path, but not after a refusal, which returns early. It
        // updates the market tab's item views so they reflect the stored item.
        marketTabView.updateItemViews();
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    public void showMarketFromPlowed() {
        GameActivity gameActivity = this;
        
        Cell cell = GameController.instance().selectedCell;
        Item factoryItem = cell.getItem();
        
        if (factoryItem != null && factoryItem.isFactory()) {
            // The factory cell is handed to ProductionActivity through CallCenter before the
            // intent is started, so that activity can read it. Cells holding no factory item open
            // nothing.
            CallCenter.set("ProductionActivity", "factoryCell", cell);
            gameActivity.showContractMarket();
        }
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    public void gotoMyFarm(View view) {
        // Avatars are reset before the base class switches boards, and the simulation state is
        // checked after the switch.
        GameController.instance().resetAvatars();
        
        super.gotoMyFarm(null);
        
        GameController.instance().checkSimulationState();
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    public void goToFPStore() {
        // The FP store opens only from level 3 and outside the tutorial. Example: a level 2 user
        // taps and nothing happens.
        if (GameContext.instance().userInfo.getLevel() >= 3 && !TutorialParser.instance().isUserInTutorial()) {
            MarketActivity.goToFPStore(null);
        }
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    public void goToCashStore() {
        // The cash store has the same level and tutorial gate, and it also needs a positive
        // cashStoreCategory in the app constants.
        if (GameContext.instance().userInfo.getLevel() >= 3
                && !TutorialParser.instance().isUserInTutorial()
                && GameContext.instance().appConstants.cashStoreCategory > 0) {
            CashStoreView view = new CashStoreView(this);
            view.refresh();

            ViewUtil.showOverlay(view);
        }
    }

    //---------------------------------------------------------------------------------------------------------------------
    public void showCategory(View view) {
        setMarketTabMode();
    }

    
    //---------------------------------------------------------------------------------------------------------------------
    public void setPlantMode() {
        setMode(6);
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    public void showContractActions(Cell cell) {
        // While the user is in the tutorial, nothing here runs at all, including
        // showConstructableActionsIfNeeded.
        if (!TutorialParser.instance().isUserInTutorial()) {
            showConstructableActionsIfNeeded(cell);
            // Counters with a positive state get a CounterActionsView. Its header image and first
            // text depend on rack versus counter, and the second text formats keep_item with the
            // name of the secondary item on the counter.
            if (cell.getItem().isCounter() && cell.getState() > 0) {
                CounterActionsView cav = new CounterActionsView(AppBase.instance().currentActivity(), cell);
                int imageResourceId = 0;
                int selectedTextId1 = 0;
                int selectedTextId2 = 0;

                if (cell.getItem().isRack()) {
                    imageResourceId = R.drawable.header_manage_rack;
                }
                else {
                    imageResourceId = R.drawable.header_manage_counter;
                }
                
                if (cell.getItem().isRack()) {
                    selectedTextId1 = R.string.clear_rack;
                } else {
                    selectedTextId1 = R.string.clear_counter;
                }
                
                selectedTextId2 = R.string.keep_item;

                String t1 = getString(selectedTextId1);
                String t2 = getString(selectedTextId2, cell.getSecondaryItem().name);

                cav.overrideHeader(imageResourceId, t1, t2);
                ViewUtil.showOverlay(cav);
            }
            
            if (cell.getItem().isStove()) {
                // A stove gets the actions view only while strictly in progress (for example 0.5
                // complete). If it is not in progress and is dead, it gets the expiration view. At
                // exactly 0 or 1 and not dead, no stove view appears.
                if (cell.percentCompleted() > 0.0f && cell.percentCompleted() < 1.0f) {
                    FactoryActionsView fav = new FactoryActionsView(this, cell);

                    ViewUtil.showOverlay(fav);
                }
                else if (cell.isDead()) {
                    FactoryExpirationView fev = new FactoryExpirationView(this, cell);
                    
                    ViewUtil.showOverlay(fev);
                }
                
            }
            
        }
    }
    
    
    //---------------------------------------------------------------------------------------------------------------------
    public void marketViewDidClose() {
        // Reacts only in mode 6, the mode set by setMarketMode and setPlantMode: it replays the
        // market touch and then shows the market menu again.
        if (mode == 6) {
            SelectionHelper.instance().marketReplayTouch();
            
            showMarketMenu();
        }
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    public boolean fadeAllButRacks = false;
    public boolean fadeAllButDisplays = false;
    
    //---------------------------------------------------------------------------------------------------------------------
    public void hideMarketItemButton() {
        super.hideMarketItemButton();
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    public void showMarketMenu() {
        super.showMarketMenu();
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    public void showFriendMenu() {
        ProfileInfo profile = GameContext.instance().foreignProfileInfo;
        
        // The thumbnail image is optional in the layout, so it is set only when the view exists.
        if (avatarImageView != null) {
            avatarImageView.setImageResource(ImageUtilExtensions.avatarThumbnailImageWithAvatar(profile.avatar));
        }

        visitorRatingLabel.setText(String.format("%d", profile.rating));
        
        super.showFriendMenu();
    }

    //---------------------------------------------------------------------------------------------------------------------
    public float getMessageWidth() {
        return 200.0f;
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    public float getMessageHeight() {
        return 60.0f;
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    public void showAllMarketTabs() {
        // Switches to mode 10 and clears every attached or placing state before showing the tabs,
        // so no item stays attached while browsing.
        setMode(10);
        
        Cursor.instance().setAttachedCell(null);
        ConfirmModel.instance().setAttachedCell(null);
        
        ItemModifyView.instance().hide();
        
        setPlacingWallItems(false);
        setPlacingGroundTile(false);
        
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)(marketTabView.getLayoutParams());
        // A bottom margin of 0 undoes the negative margin set by minimizeMarketTabs.
        params.bottomMargin = 0;
        marketTabView.setLayoutParams(params);
        
        marketTabView.setVisibility(View.VISIBLE);
        marketTabMinimized = false;
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    public void minimizeMarketTabs() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) marketTabView.getLayoutParams();
        // Converts -90 dp to pixels to push most of the tab below its normal position while it
        // stays VISIBLE. Example: density 2.0 gives a margin of -180 px.
        params.bottomMargin = (int)(-90.0f * getResources().getDisplayMetrics().density);
        marketTabView.setLayoutParams(params);
        
        marketTabMinimized = true;
    }

    //---------------------------------------------------------------------------------------------------------------------
    public void hideAllMarketTabs() {
        // Only visibility changes here; marketTabMinimized and the bottom margin are kept as they
        // are.
        marketTabView.setVisibility(View.INVISIBLE);
    }
    
    
    //---------------------------------------------------------------------------------------------------------------------
    protected void displayStateHideAll() {
        // The views this class adds are hidden before the base class hides its own.
        marketHeaderView.setVisibility(View.INVISIBLE);
        marketTabView.setVisibility(View.INVISIBLE);
        customizeAvatarButton.setVisibility(View.INVISIBLE);
        
        super.displayStateHideAll();
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    public void setDisplayState(GameDisplayState displayState) {
        // The base class handles every state first; only CashFpStore gets extra work here.
        super.setDisplayState(displayState);

        switch (displayState) {
            case CashFpStore: {
                displayStateShowCashFpStore();
            } break;
        }
    }

    //---------------------------------------------------------------------------------------------------------------------
    public void displayStateShowFriendMenu() {
        super.displayStateShowFriendMenu();
        
        ProfileInfo friendProfile = GameContext.instance().foreignProfileInfo;
        // The friend's avatar is parsed from its JSON form into a ProfileAvatar. When no foreign
        // profile is loaded, the display view is left unchanged.
        if (friendProfile != null) {
            ProfileAvatar profileAvatar = ProfileAvatar.profileAvatarFromJson(friendProfile.avatar);
            avatarDisplayView.setupWithAvatar(profileAvatar);
        }
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    private void displayStateShowCashFpStore() {
        GameContext context = GameContext.instance();
        UserInfo info = context.userInfo;
                
        // Repeats the header setup from setMarketTabMode, including the tutorial rule, without
        // entering market tab mode.
        marketHeaderView.setVisibility(View.VISIBLE);
        
        coinsAddButton.setText(StringUtil.stringWithAmount(info.cash));
        favorAddButton.setText(StringUtil.stringWithAmount(info.favorAmount));
        
        boolean tutorialVisibility = TutorialParser.instance().isUserInTutorial();
        coinsAddButton.setVisibility(tutorialVisibility ? View.INVISIBLE : View.VISIBLE);
        favorAddButton.setVisibility(tutorialVisibility ? View.INVISIBLE : View.VISIBLE);
        gemSaleOverlay.setVisibility(StoreManager.instance().hasProductsOnSale() && !tutorialVisibility ? View.VISIBLE : View.INVISIBLE);
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The market tab gets the key first only when the activity is initialized, in market tab
        // mode and not minimized. If it consumes the event, the base class never sees it.
        if (initialized && isMarketTabMode() && !marketTabMinimized) {
            if (marketTabView.dispatchKeyEvent(event)) {
                return true;
            }
        }
        
        return super.dispatchKeyEvent(event);
    }

    
    //---------------------------------------------------------------------------------------------------------------------
    public void showOrderSlots(View view) {
        // After the jump starts, a Runnable is stored for OrderSlotActivity under
        // tutorialCallbackOnResume; when run, it reports a catalog tap to TutorialParser.
        AppBase.jumpToPage("OrderSlotActivity", R.anim.slide_up, R.anim.slide_down, AppBase.menuSlideInSound);
        CallCenter.set("OrderSlotActivity", "tutorialCallbackOnResume", new Runnable() {
            @Override
            public void run() {
                TutorialParser.instance().tappedOnCatalog();

            }
        });
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    public void refreshCounters() {
        List<Cell> counters = BoardManager.instance().counters();
        for (Cell counter : counters) {
            counter.refreshView();
        }
    }

    //---------------------------------------------------------------------------------------------------------------------
    public int getNumberOfFreeRacksForItem(int itemId) {
        int count = 0;
        List<Cell> counters = BoardManager.instance().counters();
        for (Cell counter : counters) {
            // A rack counts as free for an item when it holds nothing (secondary item id 0 or
            // less) or already holds that same item. Example: racks holding ids 0, 7 and 9, asked
            // for 7, give 2.
            if (counter.getItem().isRack() && (counter.secondaryItemId <= 0 || counter.secondaryItemId == itemId)) {
                count += 1;
            }
        }
        
        return count;
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    public int getNumberOfFreeDisplaysForItem(int itemId) {
        int count = 0;
        List<Cell> counters = BoardManager.instance().counters();
        for (Cell counter : counters) {
            // Same rule as the rack count, applied to displays.
            if (counter.getItem().isDisplay() && (counter.secondaryItemId <= 0 || counter.secondaryItemId == itemId)) {
                count += 1;
            }
        }
        
        return count;
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    private void clearOrderStatusNotifications() {
        // Each view is null-checked, so this is safe to call from initializeContentView and
        // onPause even when a layout lacks one of them.
        if (orderStatusDetailedNotificationView != null) {
            orderStatusDetailedNotificationView.setVisibility(View.INVISIBLE);
        }
        
        if (orderReadyNotificationImage != null) {
            orderReadyNotificationImage.setVisibility(View.INVISIBLE);
        }
        
        if (orderExpiredNotificationImage != null) {
            orderExpiredNotificationImage.setVisibility(View.INVISIBLE);
        }
    }

    //---------------------------------------------------------------------------------------------------------------------
    public void showCustomizeAvatarDialog(View sender) {
        // Hides the game UI, shows the avatar dialog, lowers the controller's update rate to 6.0
        // and stops GL rendering while the dialog is up.
        displayStateHideAll();
        
        ChangeAvatarDialogView changeAvatarDialogView = ChangeAvatarDialogView.dialog(this);
        changeAvatarDialogView.refresh();
        changeAvatarDialogView.show();
        
        float t = 6.0f;
        
        GameController.instance().setUpdateRate(t);
        getGLView().stopRendering();
        
        AppBase.instance().playSound(AppBase.menuSlideOutSound);
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    public void displayStateShowHome() {
        super.displayStateShowHome();
        
        customizeAvatarButton.setVisibility(View.VISIBLE);
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    private void checkOrderSlots() {
        // Runs only outside market tab mode, on the home board and outside the tutorial; in every
        // other case the badges are left as they are.
        if (!marketTabMode) {
            GameContext gameContext = GameContext.instance();
            if (gameContext.isCurrentBoardHome() && !TutorialParser.instance().isUserInTutorial()) {
                boolean newItemReady = false;
                boolean newItemExpired = false;
                for (Map.Entry<Integer, OrderSlot> orderSlotMapEntry : Board.currentBoard().orderSlotMap.entrySet()) {
                    OrderSlot orderSlot = orderSlotMapEntry.getValue();
                    int id = orderSlot.id();
                    // Slots with an id of 0 or less are skipped as empty.
                    if (id <= 0) {
                        continue;
                    }
                    
                    // An expired slot ends the scan at once, so expired takes priority over ready.
                    // Example: slots ready, expired, ready give the expired badge only.
                    if (orderSlot.expired()) {
                        newItemExpired = true;

                        break;
                    }

                    if (orderSlot.readyToCollect()) {
                        newItemReady = true;
                    }
                }

                Resources resources = getResources();

                if (newItemExpired) {
                    orderStatusDetailedNotificationLabel.setText(resources.getString(R.string.orderslot_detailed_notification_expired));
                    orderReadyNotificationImage.setVisibility(View.INVISIBLE);
                    orderExpiredNotificationImage.setVisibility(View.VISIBLE);
                }
                else if (newItemReady) {
                    orderStatusDetailedNotificationLabel.setText(resources.getString(R.string.orderslot_detailed_notification_ready));
                    orderReadyNotificationImage.setVisibility(View.VISIBLE);
                    orderExpiredNotificationImage.setVisibility(View.INVISIBLE);
                }

                if (newItemReady || newItemExpired) {
                    // The detailed label is shown only when simpleOrderSlotNotificationMinLevel is
                    // positive and the user's level is at or below it. Example: with minimum 5,
                    // level 3 shows it and level 6 hides it; with minimum 0 it is never shown.
                    final int simpleOrderSlotNotificationMinLevel = gameContext.appConstants.simpleOrderSlotNotificationMinLevel; 
                    if (simpleOrderSlotNotificationMinLevel > 0 && gameContext.userInfo.getLevel() <= simpleOrderSlotNotificationMinLevel) {
                        orderStatusDetailedNotificationView.setVisibility(View.VISIBLE);
                    } else {
                        orderStatusDetailedNotificationView.setVisibility(View.INVISIBLE);
                    }                    
                } else {
                    // With nothing ready or expired, every order badge is hidden.
                    orderStatusDetailedNotificationView.setVisibility(View.INVISIBLE);
                    orderReadyNotificationImage.setVisibility(View.INVISIBLE);
                    orderExpiredNotificationImage.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    public void initialize() {
        // isInitialized is read before the base call so that the order-slot timer is started only
        // on the first initialization.
        boolean initializedBefore = isInitialized();
        
        super.initialize();
        
        if (!initializedBefore) {
            startCheckOrderSlotsTimer();
        }
    }

    //---------------------------------------------------------------------------------------------------------------------
    protected void onResume() {
        super.onResume();
        
        // When resuming an already initialized activity, the order-slot timer that onPause removed
        // is added again. Outside the tutorial, the catalog arrow is also hidden.
        if (isInitialized()) {
            startCheckOrderSlotsTimer();
            if (!TutorialParser.instance().isUserInTutorial()) {
            	hideTutotialArrow();
            }
        }
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    protected void onPause() {
        // The timer is removed and the badges are cleared before the base pause, so no check runs
        // while the activity is paused.
        stopCheckOrderSlotsTimer();
        clearOrderStatusNotifications();
        
        super.onPause();
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    private void startCheckOrderSlotsTimer() {
        // Calls checkOrderSlots through the game loop with arguments 0.0, 1.0 and true.
        // stopCheckOrderSlotsTimer removes it by the same name.
        GameLoopTimerSelector timerSelector = GameLoopTimerSelector.timerSelector("GameActivity.checkOrderSlots", new Runnable() {
            @Override
            public void run() {
                checkOrderSlots();
            }
        }, 0.0, 1.0, true);
        GameController.instance().addGameLoopTimerSelector(timerSelector);
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    private void stopCheckOrderSlotsTimer() {
        GameController.instance().removeGameLoopTimerSelector("GameActivity.checkOrderSlots");
    }
    
    /**
     * Places visitorHomeArrowView above the picked view, centred horizontally, using padding
     * instead of layout params, then flashes it flashTimes times.
     */
    public void showTutorialArrow(View picked, int flashTimes) {
    	int []xy = new int[2];
    	picked.getLocationOnScreen(xy);
    	
    	Rect rect = new Rect();

    	this.visitorHomeArrowView.getDrawingRect(rect);
    	// Example: a picked view at x 100 and 80 wide, with a 40-wide arrow, gives x 120. At y 500
    	// with a 60-high arrow, the result is y 440.
    	int n = (picked.getWidth() - rect.width())/2;
    	xy[0] += n;
        xy[1] -= rect.height();
    	this.visitorHomeArrowView.setPadding(xy[0], xy[1], 0,0);
    	visitorHomeArrowView.setVisibility(View.VISIBLE);

    	TutorialParser.flashArrow(visitorHomeArrowView, flashTimes);
    }
    
    protected void hideTutotialArrow(){
    	if(catalogArrowView != null){
    		
    		// Any running animation is cancelled first so it does not keep the arrow showing after
    		// the visibility change.
    		Animation aniamtion = catalogArrowView.getAnimation();
    		if(aniamtion != null){
    			aniamtion.cancel();
    		}
    		catalogArrowView.setVisibility(View.INVISIBLE);
    	}
    }

	@Override
	public Size cashRewardSize() {
		// Cash, experience and karma rewards are all drawn at 0.75 in both dimensions.
		return new Size(0.75f,0.75f);
	}

	@Override
	public Size expRewardSize() {
		return new Size(0.75f,0.75f);
	}

	@Override
	public Size karmaRewardSize() {
		return new Size(0.75f,0.75f);
	}
}
