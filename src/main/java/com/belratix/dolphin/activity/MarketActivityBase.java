/*
 * Runs a paged market screen: it filters the global item table into currentItemList for one
 * category and subcategory, then serves that list to a paging scroll view as its adapter and picks
 * a view class for each item. On every resume, once onCreate has found the views, refresh updates
 * the cash labels and the tutorial overlay, then rebuilds the list through refreshForCategory.
 * That rebuild also uses up any one-shot page request and sets up the subcategory buttons. Static
 * helpers send buy requests through StormApi and route each response to receiveBuyItemResponse,
 * which refreshes whichever market activity is on top. D-pad and shoulder keys page through items
 * and switch subcategories.
 */
package com.belratix.dolphin.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Item;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.StoreManager;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.Refreshable;
import com.belratix.base.view.S8ImageButton;
import com.belratix.base.view.S8ImageView;
import com.belratix.base.view.S8PageControl;
import com.belratix.base.view.S8ScrollView;
import com.belratix.base.view.Setupable;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.model.CategorySlot;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.ItemBase;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.utilities.ImageUtilExtensions;
import com.belratix.dolphin.view.BuyGemsView;
import com.belratix.dolphin.view.CrateItemView;
import com.belratix.dolphin.view.ItemSelectedProtocol;
import com.belratix.dolphin.view.ItemUnlockedProtocol;
import com.belratix.dolphin.view.MarketItemView;
import com.belratix.dolphin.view.MarketLockedItemView;
import com.belratix.dolphin.view.MarketMasteryItemView;
import com.belratix.dolphin.view.MarketOfferItemView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own scroll view adapter and page listener. The scroll view asks back for item count,
 * cell metrics and per-item view classes, and reports page changes to onCurrentPageChanged and
 * onNumberOfPageChanged.
 */
public class MarketActivityBase extends S8Activity implements S8ScrollView.Adapter, S8ScrollView.PageChangeListener, Refreshable, ItemSelectedProtocol, ItemUnlockedProtocol {
   protected S8ImageView titleImageView;
   protected Button cashLabel;
   protected Button favorCashLabel;
   protected S8ScrollView scrollView;
   protected S8PageControl pageControl;
   protected ImageView leftScrollArrow;
   protected ImageView rightScrollArrow;
   protected TextView limitExceededLabel;
   protected Button cashButton;
   protected View limitExceededOverlay;
   protected View tutorialOverlay;
   protected View tutorialTopLevelView;
   protected View tutorialView;
   protected View gemSaleOverlay;
   protected S8ImageButton subcategoryAllButton;
   protected S8ImageButton subcategory1Button;
   protected S8ImageButton subcategory2Button;
   protected S8ImageButton subcategory3Button;
   protected S8ImageButton subcategory4Button;
   public ImageView tutorialArrow;
   protected ImageView tutorialSlot1Unlocked;
   protected ImageView tutorialSlot3Unlocked;
   protected ImageView tutorialSlotContractUnlocked;
   protected TextView tutorialLabel;
   /**
    * currentCategory, currentSubcategory and currentPage are the shared selection state that
    * refreshForCategoryHelper reads and rewrites on every rebuild.
    */
   public int currentCategory = 0;
   /**
    * Starts at -1, and refresh raises it to 0 before the first rebuild; subcategory 0 matches
    * every subcategory of the category in populateCurrentItemList.
    */
   public int currentSubcategory = -1;
   public int currentPage = 0;
   public boolean fromActionMenu = false;
   /**
    * One-shot request: refreshForCategoryHelper moves to the page of the first rewardType 2 item
    * and then clears the flag, so later refreshes keep the user's page.
    */
   public boolean requestScrollToCashItems;
   public int goToPageForItemRewardType;
   public int goToPageForItemId;
   protected BuyGemsView buyGemsView;
   /**
    * Backing list for the adapter; it is rebuilt from scratch on each refreshForCategoryHelper
    * call and its entries are cast to Item wherever they are read.
    */
   protected List<Object> currentItemList = new ArrayList();
   /**
    * Page names are resolved to intents by CallCenter.getActivityIntent in goBack and forceClose;
    * an empty or null close name makes forceClose just finish instead.
    */
   public String onBackPageName = "CategoryActivity";
   public int onBackEnterAnimation;
   public int onBackExitAnimation;
   public String onClosePageName = "GameActivity";
   public int onCloseEnterAnimation;
   public int onCloseExitAnimation;
   public String currentSection;
   /**
    * Set by changePage, including the arrow presses made from dispatchKeyEvent.
    */
   boolean pageControlUsed;
   /**
    * Guards refresh: it stays false until onCreate has looked up the views, so a refresh before
    * that does nothing.
    */
   protected boolean viewIsReady;

   /**
    * Default transitions, flip for going back and slide for closing; the public fields can be
    * overwritten before navigation to change them.
    */
   public MarketActivityBase() {
      this.onBackEnterAnimation = R.anim.flip_show;
      this.onBackExitAnimation = R.anim.flip_hide;
      this.onCloseEnterAnimation = R.anim.slide_up;
      this.onCloseExitAnimation = R.anim.slide_down;
   }

   /**
    * Fixed cell metrics reported to the scroll view; subclasses override these getters to change
    * the grid.
    */
   public float getItemWidth() {
      return 150.0F;
   }

   public float getItemHeight() {
      return 170.0F;
   }

   public float getHorizontalSpacing() {
      return 0.0F;
   }

   public float getVerticalSpacing() {
      return 0.0F;
   }

   public float getContentPaddingLeft() {
      return 0.0F;
   }

   public float getContentPaddingRight() {
      return 20.0F;
   }

   public float getContentPaddingTop() {
      return 0.0F;
   }

   public float getContentPaddingBottom() {
      return 0.0F;
   }

   public int getNumberOfItems() {
      return this.currentItemList.size();
   }

   /**
    * The page count is pushed into the page control by onNumberOfPageChanged and read back here,
    * so it is only correct after the scroll view has reported it.
    */
   public int getNumberOfPages() {
      return this.pageControl.getNumberOfPages();
   }

   public Class<? extends View> getItemViewClass(int index) {
      Object item = this.currentItemList.get(index);
      return this.getItemViewClass(item);
   }

   /**
    * The checks run in a fixed order and the first match wins. An offer-category item (98) is
    * always an offer view. A level-locked item that is not unlocked shows as locked, even when it
    * is a crate (rewardType 5). Only after those does the crate view apply, and the mastery view
    * needs both the user's level and item mastery. For example, a crate with minLevel 12 seen by a
    * level 8 user gets MarketLockedItemView.
    */
   public Class<? extends View> getItemViewClass(Object item) {
      Item i = (Item)item;
      UserInfo userInfo = GameContext.instance().userInfo;
      if (i.category == 98) {
         return MarketOfferItemView.class;
      } else if (i.minLevel > userInfo.getLevel() && !i.isUnlocked()) {
         return MarketLockedItemView.class;
      } else if (i.rewardType == 5) {
         return CrateItemView.class;
      } else {
         return userInfo.getLevel() >= GameContext.instance().appConstants.minimumLevelForItemMastery && i.hasItemMastery() ? MarketMasteryItemView.class : this.getDefaultItemViewClass();
      }
   }

   /**
    * Only views that implement Setupable receive their item; other view classes are left as
    * created.
    */
   public void setupView(int index, View view) {
      if (view instanceof Setupable) {
         Setupable instance = (Setupable)view;
         instance.setup(this.currentItemList.get(index));
      }

   }

   public void onNumberOfPageChanged(int newNumberOfPage) {
      this.pageControl.setNumberOfPages(newNumberOfPage);
   }

   /**
    * The arrows mark whether more pages lie in each direction. With 4 pages, page 0 hides the left
    * arrow and page 3 hides the right one. With a single page, both are hidden.
    */
   public void onCurrentPageChanged(int newCurrentPage) {
      this.currentPage = newCurrentPage;
      this.pageControl.setCurrentPage(newCurrentPage);
      if (this.leftScrollArrow != null) {
         if (this.pageControl.getCurrentPage() == 0) {
            this.leftScrollArrow.setVisibility(View.INVISIBLE);
         } else {
            this.leftScrollArrow.setVisibility(View.VISIBLE);
         }
      }

      if (this.rightScrollArrow != null) {
         if (this.pageControl.getCurrentPage() == this.pageControl.getNumberOfPages() - 1) {
            this.rightScrollArrow.setVisibility(View.INVISIBLE);
         } else {
            this.rightScrollArrow.setVisibility(View.VISIBLE);
         }
      }

   }

   public void refreshItemView(View view) {
   }

   public void timedGatherAllWateredBuildings() {
   }

   public void gatherAllWateredBuildings() {
   }

   public int getLayout() {
      return R.layout.market_activity;
   }

   /**
    * Looks up every optional view by id and tolerates a layout that lacks some of them, since
    * later code null-checks each one; subclasses can supply another layout through getLayout.
    */
   public void onCreate() {
      super.onCreate();
      this.setContentView(this.getLayout());
      this.titleImageView = (S8ImageView)this.findViewById(R.id.header_image);
      this.scrollView = (S8ScrollView)this.findViewById(R.id.items_scrollview);
      if (this.scrollView != null) {
         this.scrollView.setHorizontalScrollBarEnabled(false);
         this.scrollView.setPageChangeListener(this);
      }

      this.leftScrollArrow = (ImageView)this.findViewById(R.id.left_scroll_button);
      this.rightScrollArrow = (ImageView)this.findViewById(R.id.right_scroll_button);
      this.pageControl = (S8PageControl)this.findViewById(R.id.items_pagecontrol);
      this.cashLabel = (Button)this.findViewById(R.id.cash_button);
      this.favorCashLabel = (Button)this.findViewById(R.id.favor_cash_button);
      if (this.favorCashLabel != null) {
         this.favorCashLabel.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View view) {
               MarketActivityBase.goToFPStore(view);
            }
         });
      }

      this.gemSaleOverlay = this.findViewById(R.id.gem_sale_overlay);
      this.subcategoryAllButton = (S8ImageButton)this.findViewById(R.id.subcategory_all_button);
      this.subcategory1Button = (S8ImageButton)this.findViewById(R.id.subcategory_1_button);
      this.subcategory2Button = (S8ImageButton)this.findViewById(R.id.subcategory_2_button);
      this.subcategory3Button = (S8ImageButton)this.findViewById(R.id.subcategory_3_button);
      this.subcategory4Button = (S8ImageButton)this.findViewById(R.id.subcategory_4_button);
      this.tutorialLabel = (TextView)this.findViewById(R.id.tutorial_overlay_label);
      this.tutorialArrow = (ImageView)this.findViewById(R.id.tutorial_market_arrow);
      // Set last so that refresh only runs once all view fields have been assigned.
      this.viewIsReady = true;
   }

   protected void onResume() {
      super.onResume();
      // Each return to this activity rebuilds the item list and labels, so purchases or level
      // changes made elsewhere show up.
      this.refresh();
   }

   public void onBackPressed() {
      // A back press first goes to ViewUtil.handleBackPressed; only when that does not consume it
      // does the market try to go back a page.
      if (!ViewUtil.handleBackPressed()) {
         this.goBack((View)null);
      }

   }

   public void hideBackButton() {
      View backButton = this.findViewById(R.id.back_button);
      if (backButton != null) {
         backButton.setVisibility(View.INVISIBLE);
      }

   }

   public void showBackButton() {
      View backButton = this.findViewById(R.id.back_button);
      if (backButton != null) {
         backButton.setVisibility(View.VISIBLE);
      }

   }

   public void setToCropCategory() {
      this.currentCategory = 1;
      this.currentSubcategory = 0;
   }

   protected Class<? extends View> getDefaultItemViewClass() {
      return MarketItemView.class;
   }

   public void refresh() {
      // Tutorial handling runs only if the layout has a tutorial overlay view; the rebuild below
      // runs either way.
      if (this.viewIsReady) {
         this.refreshCashAndFpLabel((View)null);
         View tutorialOverlayView = this.findViewById(R.id.tutorial_overlay_view);
         if (tutorialOverlayView != null) {
            // While the user is in the tutorial, these subcategory buttons and page arrows stop
            // taking clicks. Single-item mode additionally disables scrolling and shows the
            // overlay.
            ImageView[] enableButtonsForTutorial = new ImageView[]{this.subcategory1Button, this.subcategory2Button, this.subcategory3Button, this.subcategory4Button, this.leftScrollArrow, this.rightScrollArrow};
            if (TutorialParser.instance().isMarketInSingleItemMode()) {
               if (this.scrollView != null) {
                  this.scrollView.setEnabled(false);
               }

               tutorialOverlayView.setVisibility(View.VISIBLE);
            } else {
               if (this.scrollView != null) {
                  this.scrollView.setEnabled(true);
               }

               tutorialOverlayView.setVisibility(View.INVISIBLE);
            }

            for (ImageView button : enableButtonsForTutorial) {
               if (button != null) {
                  button.setClickable(!TutorialParser.instance().isUserInTutorial());
               }
            }

            if (this.tutorialArrow != null) {
               TutorialParser.flashArrow(this.tutorialArrow, 10);
            }

            String tutorialLabelText = TutorialParser.instance().currentMarketLabel();
            if (this.tutorialLabel != null && tutorialLabelText != null) {
               this.tutorialLabel.setText(tutorialLabelText);
            }
         }

         // Raising the initial -1 to 0 here selects all subcategories.
         if (this.currentSubcategory < 0) {
            this.currentSubcategory = 0;
         }

         this.refreshForCategory(this.currentCategory, this.currentSubcategory);
         if (this.gemSaleOverlay != null) {
            // The values 0 and 4 are View.VISIBLE and View.INVISIBLE, so the sale overlay shows
            // only while the store reports products on sale.
            this.gemSaleOverlay.setVisibility(StoreManager.instance().hasProductsOnSale() ? 0 : 4);
         }
      }

   }

   /**
    * Takes a View so it can be wired as a click handler; the argument is not read. It does nothing
    * while userInfo is null.
    */
   public void refreshCashAndFpLabel(View view) {
      UserInfo userInfo = GameContext.instance().userInfo;
      if (userInfo != null) {
         if (this.cashLabel != null) {
            this.cashLabel.setText(StringUtil.stringWithAmount(userInfo.cash));
         }

         if (this.favorCashLabel != null) {
            this.favorCashLabel.setText(StringUtil.stringWithAmount(userInfo.favorAmount));
         }
      }

   }

   void fadeInArrow() {
   }

   void fadeOutArrow() {
   }

   void playTapSound() {
      AppBase.instance().playTapSound();
   }

   /**
    * Decides visibility by reward type first. The group rule only applies to items whose reward
    * type is neither 1 nor 2.
    */
   public static boolean staticIsItemVisible(Item item) {
      UserInfo userInfo = GameContext.instance().userInfo;
      boolean isItemVisible = true;
      if (item.rewardType == 1) {
         Board board = Board.currentBoard();
         // Compares rewardValue and rewardValue2 to the current board's width and height, width
         // first. On a 10x10 board, an item of 12x5 or 10x12 is visible, while 10x10 and 9x20 are
         // not.
         isItemVisible = item.rewardValue > board.width || item.rewardValue == board.width && item.rewardValue2 > board.height;
      } else if (item.rewardType == 2) {
         isItemVisible = userInfo.getLevel() >= item.minLevel;
      } else if (item.group != 0 && item.id != item.group) {
         isItemVisible = false;
      }

      return isItemVisible;
   }

   public boolean isItemVisible(Item item) {
      return staticIsItemVisible(item);
   }

   public void refreshForCategory(int categoryId, int subcatId) {
      this.refreshForCategoryHelper(categoryId, subcatId);
   }

   /**
    * Appends without clearing, so the caller must clear currentItemList first. Items with flag bit
    * 4 set are always skipped, and subcatId 0 accepts any subcategory or, for category 97, any
    * featured category. Survivors must also pass isItemVisible, which subclasses can override, and
    * are then sorted by display order.
    */
   public void populateCurrentItemList(int categoryId, int subcatId) {
      Collection<Item> items = GameContext.instance().items.values();

      for (Item item : items) {
         // category 97 lists featured items, filtered by their category instead of their subcategory
         if ((item.flags & 4) == 0 && (categoryId == 97 && item.featured && (item.category == subcatId || subcatId == 0) || item.category == categoryId && (item.subcategory == subcatId || subcatId == 0)) && this.isItemVisible(item)) {
            this.currentItemList.add(item);
         }
      }

      ItemBase.sortByDisplayOrder(this.currentItemList);
   }

   public void refreshForCategoryHelper(int categoryId, int subcatId) {
      // The slide direction comes from comparing the new subcategory with the old one, so this
      // must run before currentSubcategory is overwritten. Going from 1 to 3 slides up, from 3 to
      // 1 slides down, and an equal id gives 0 and no animation.
      int transactionAnimation = 0;
      if (subcatId > this.currentSubcategory) {
         transactionAnimation = R.anim.slide_up;
      } else if (subcatId < this.currentSubcategory) {
         transactionAnimation = R.anim.slide_down_in;
      }

      this.currentCategory = categoryId;
      this.currentSubcategory = subcatId;
      CategorySlot cat = CategorySlot.loadById(categoryId);
      this.setTitleImage(this.titleImageView, cat);
      // The list is cleared before populate because populateCurrentItemList only appends.
      this.currentItemList.clear();
      this.populateCurrentItemList(categoryId, subcatId);
      int page;
      int i;
      if (this.requestScrollToCashItems) {
         page = 0;

         for(i = 0; i < this.currentItemList.size(); ++i) {
            Item item = (Item)this.currentItemList.get(i);
            if (item.rewardType == 2) {
               // Page index is the item index divided by items per row. With the default 3 per
               // row, the first rewardType 2 item at index 7 lands on page 2.
               page = i / this.itemsPerRow();
               break;
            }
         }

         this.currentPage = page;
         this.requestScrollToCashItems = false;
      }

      // A server dialog's "showMarket" action names the item or reward type to show.
      if (this.goToPageForItemRewardType != 0 || this.goToPageForItemId != 0) {
         for(i = 0; i < this.currentItemList.size(); ++i) {
            Item item = (Item)this.currentItemList.get(i);
            // An item id, when set, takes precedence over the reward type. If nothing matches,
            // currentPage stays as it was.
            if ((this.goToPageForItemId != 0) ? (item.id == this.goToPageForItemId)
                  : (item.rewardType == this.goToPageForItemRewardType)) {
               this.currentPage = i / this.itemsPerRow();
               break;
            }
         }

         // Both requests are reset even when no item matched, so they act at most once.
         this.goToPageForItemRewardType = 0;
         this.goToPageForItemId = 0;
      }

      this.setupCategories(categoryId);
      if (this.scrollView != null) {
         this.scrollView.setAdapter(this, this.currentPage, transactionAnimation);
      }

   }

   /**
    * Searches the slots under the string keys "1" up to the map size, capped at 12, and stops at
    * the first slot whose id equals categoryId. If none matches, the subcategory buttons keep
    * their previous state.
    */
   public void setupCategories(int categoryId) {
      HashMap<String, CategorySlot> allCategories = GameContext.instance().categorySlots;
      CategorySlot cs = null;

      for(int i = 1; i < 13; ++i) {
         if (i <= allCategories.size()) {
            CategorySlot candidate = allCategories.get(String.valueOf(i));
            if (candidate.id == categoryId) {
               cs = candidate;
               break;
            }
         }
      }

      if (cs != null) {
         // Subcategory slots "1" to "4" map one to one onto the four subcategory buttons; the
         // all-subcategories button is not changed here.
         for(int i = 1; i <= 4; ++i) {
            StormHashMap hm = (StormHashMap)cs.subcategories.get(String.valueOf(i));
            S8ImageButton b = null;
            if (i == 1) {
               b = this.subcategory1Button;
            } else if (i == 2) {
               b = this.subcategory2Button;
            } else if (i == 3) {
               b = this.subcategory3Button;
            } else if (i == 4) {
               b = this.subcategory4Button;
            }

            Object id = null;
            Object imagePath = null;
            if (hm != null) {
               id = hm.get("id");
               imagePath = hm.get("imagePath");
            }

            // A slot with no id disables and hides its button. A slot with an id enables and
            // shows it again.
            if (b != null) {
               if (id != null) {
                  // The tag carries the subcategory id as a string, which categoryButtonPressed
                  // and the shoulder-key handling parse back into an int.
                  b.setTag(String.valueOf(id.toString()));
                  b.setEnabled(true);
                  b.setVisibility(View.VISIBLE);
                  if (imagePath != null) {
                     b.setImageUrl(ImageUtilExtensions.itemCategoryImageUrlWithFileName(imagePath.toString()));
                  }
               } else {
                  b.setEnabled(false);
                  b.setVisibility(View.INVISIBLE);
               }
            }
         }
      }

   }

   /**
    * Prefers the slot's header image. Without a slot, a nonzero category falls back to a name such
    * as "header5.png" for category 5. With no slot and category 0, the file name stays null.
    */
   public void setTitleImage(S8ImageView image, CategorySlot cs) {
      if (image != null) {
         String imageFileName = null;
         if (cs != null) {
            imageFileName = cs.headerImagePath;
         } else if (this.currentCategory != 0) {
            imageFileName = "header" + this.currentCategory + ".png";
         }

         image.setImageUrl(ImageUtilExtensions.itemCategoryImageUrlWithFileName(imageFileName));
      }

   }

   public int rowsPerPage() {
      return 1;
   }

   public int itemsPerRow() {
      return 3;
   }

   public S8ScrollView.FillingOrder getScrollViewFillingOrder() {
      return S8ScrollView.FillingOrder.ColumnFirst;
   }

   /**
    * With the defaults of 1 row and 3 per row, a page holds 3 items.
    */
   public int itemsPerPage() {
      return this.rowsPerPage() * this.itemsPerRow();
   }

   /**
    * Navigation is held back only when the user is in the tutorial and the tutorial allows the
    * market; in every other case it returns to onBackPageName.
    */
   public void goBack(View sender) {
      if (!TutorialParser.instance().isUserInTutorial() || !TutorialParser.instance().marketAllowed()) {
         Intent intent = CallCenter.getActivityIntent(this, this.onBackPageName);
         this.transitToActivity(intent, this.onBackEnterAnimation, this.onBackExitAnimation, AppBase.menuFlipOverSound);
      }

   }

   /**
    * Tells the tutorial that the market closed without a selection, then leaves for
    * onClosePageName. If no activity matches that page, it just finishes with the close animation.
    */
   public void forceClose() {
      if (TutorialParser.instance().isUserInTutorial()) {
         TutorialParser.instance().marketClosedNoSelection();
      }

      if (this.onClosePageName != null && this.onClosePageName.length() != 0) {
         try {
            Intent intent = CallCenter.getActivityIntent(this, this.onClosePageName);
            this.transitToActivity(intent, this.onCloseEnterAnimation, this.onCloseExitAnimation, AppBase.menuSlideInSound);
         } catch (ActivityNotFoundException e) {
            this.finish(this.onCloseExitAnimation, AppBase.menuSlideInSound);
         }
      } else {
         this.finish(this.onCloseExitAnimation, AppBase.menuSlideInSound);
      }

      // This reset to mode 0 and the Home display state happens only when closing toward the game
      // activity (or to no named page), the current board is home, and the game's current item id
      // is below 1000.
      if ((this.onClosePageName == null || this.onClosePageName.length() == 0 || this.onClosePageName.equals("GameActivity")) && GameContext.instance().isCurrentBoardHome() && CallCenter.getGameActivity().getCurrentItemId() < 1000) {
         GameActivity gameActivity = CallCenter.getGameActivity();
         gameActivity.setMode(0);
         gameActivity.setDisplayState(GameActivityBase.GameDisplayState.Home);
      }

   }

   /**
    * Closing is gated like goBack: it is skipped while the user is in the tutorial and the
    * tutorial allows the market.
    */
   public void dismissed(View sender) {
      if (!TutorialParser.instance().isUserInTutorial() || !TutorialParser.instance().marketAllowed()) {
         this.forceClose();
      }

   }

   /**
    * Static because the response can arrive after the screen has changed; it acts on whatever
    * activity is current then. The server's dialog is shown whether or not the purchase succeeded.
    */
   public static void receiveBuyItemResponse(StormHashMap results) {
      // Ends the processing state that each buy helper turns on before its request.
      ViewUtil.setProcessing(false);
      DialogManager.instance().showDialog(AppBase.instance().currentActivity(), results);
      boolean success = results.getBoolean("success");
      if (success) {
         CallCenter.getGameActivity().refreshHeader();
         Activity currentActivity = AppBase.instance().currentActivity();
         // On success, a market that is still on top goes back to page 0 and rebuilds, so its list
         // and labels reflect the purchase.
         if (currentActivity instanceof MarketActivityBase) {
            MarketActivityBase ma = (MarketActivityBase)currentActivity;
            ma.currentPage = 0;
            ma.refresh();
         }
      }

   }

   public static void buyItem(int itemId) {
      buyItem(itemId, 1);
   }

   /**
    * Marks the UI as processing, then sends the request; the delegate hands the result to
    * receiveBuyItemResponse, as buyCash and buyCrate also do.
    */
   public static void buyItem(int itemId, int count) {
      ViewUtil.setProcessing(true);
      StormApi.instance().buyItem(itemId, count, new StormApiRequestDelegate() {
         public void apiCalledWithResult(StormHashMap results) {
            MarketActivityBase.receiveBuyItemResponse(results);
         }
      });
   }

   public static void buyCash(int amount) {
      ViewUtil.setProcessing(true);
      StormApi.instance().buyCash(amount, new StormApiRequestDelegate() {
         public void apiCalledWithResult(StormHashMap results) {
            MarketActivityBase.receiveBuyItemResponse(results);
         }
      });
   }

   public static void buyCrate(int itemId) {
      ViewUtil.setProcessing(true);
      StormApi.instance().buyCrate(itemId, new StormApiRequestDelegate() {
         public void apiCalledWithResult(StormHashMap results) {
            MarketActivityBase.receiveBuyItemResponse(results);
         }
      });
   }

   public void itemSelected(int itemId) {
      this.itemSelected(itemId, false);
   }

   public void updateViewsForSelectedItemId(int itemId) {
   }

   /**
    * An item with a nonzero color goes through the customize dialog first, and that dialog calls
    * back with afterItemCustomizeDialog true to finish the purchase path.
    */
   public void itemSelected(int itemId, boolean afterItemCustomizeDialog) {
      Item item = Item.loadById(itemId);
      if (item.color == 0 || afterItemCustomizeDialog) {
         // The check shows its own alert, so a failed check simply stops here with the market
         // still open.
         if (!this.checkIfUserCanBuyItem(item, 1, true)) {
            return;
         }
         this.updateViewsForSelectedItemId(itemId);
         if (TutorialParser.instance().isUserInTutorial()) {
            TutorialParser.instance().marketSelectedItem(itemId);
         }

         CallCenter.getGameActivity().marketViewDidClose();
         // The tutorial is told about the selection and the game activity is notified before the
         // market closes.
         this.forceClose();
         this.fromActionMenu = true;
      } else {
         // the customize dialog is optional, so it is looked up at runtime
         try {
            Class<?> cls = Class.forName("com.belratix.dolphin.view.CustomizeDialogView");
            // The dialog class must offer a public (Context, Item) constructor and a public
            // no-argument refresh method; any failure in this lookup is only logged, and nothing
            // is shown.
            Constructor<?> cons = cls.getConstructor(Context.class, Item.class);
            View customizeItemView = (View)cons.newInstance(this, item);
            ViewUtil.showOverlay(customizeItemView);
            Method refreshMethod = cls.getMethod("refresh");
            refreshMethod.invoke(customizeItemView);
         } catch (Exception e) {
            Log.e("GameApp", "MarketActivityBase: Override itemSelected in subclass of MarketActivityBase or add CustomizeDialogView in build path.", e);
         }
      }

   }

   /**
    * Checks group size, then cash, then favor, and only the first failing check alerts. For
    * example, cost 50 times count 3 is 150, more than cash 120, so the insufficient-cash dialog
    * shows even if favor is also short. Nothing is deducted here.
    */
   public static boolean checkIfUserCanBuyItem(Object uncastedItem, int count, boolean alertIfNotEnough, Context context) {
      Item item = (Item)uncastedItem;
      boolean canBuyItem = true;
      UserInfo userInfo = GameContext.instance().userInfo;
      if (item.minGroupSize > userInfo.groupSize) {
         if (alertIfNotEnough) {
            DialogManager.instance().showDialog(context, "dialogInsufficientNeighbors");
         }

         canBuyItem = false;
      } else if (count * item.cost > userInfo.cash) {
         if (alertIfNotEnough) {
            DialogManager.instance().showInsufficientCashDialog(context, item.id);
         }

         canBuyItem = false;
      } else if (item.favorCost * count > userInfo.favorAmount) {
         if (alertIfNotEnough) {
            DialogManager.instance().showDialog(context, "dialogInsufficientFP");
         }

         canBuyItem = false;
      }

      return canBuyItem;
   }

   public boolean checkIfUserCanBuyItem(Object uncastedItem, int count, boolean alertIfNotEnough) {
      return checkIfUserCanBuyItem(uncastedItem, count, alertIfNotEnough, this);
   }

   /**
    * The view's tag must hold an Integer item id, which is unboxed into itemSelected(int).
    */
   public void itemSelected(View view) {
      Integer itemTag = (Integer)view.getTag();
      this.itemSelected(itemTag);
   }

   /**
    * Only compares fpCost with the favor amount and does not deduct it. Fertilize mode is entered
    * only when the board manager reports something to fertilize, and the market closes if it is on
    * top.
    */
   public static void fertilizerSelected(int fpCost) {
      if (GameContext.instance().userInfo.favorAmount < fpCost) {
         DialogManager.instance().showDialog(AppBase.instance().currentActivity(), "dialogInsufficientFP");
      } else if (BoardManager.instance().existsSomethingToFertilize()) {
         CallCenter.getGameActivity().setFertilizeMode();
         if (AppBase.instance().currentActivity() instanceof MarketActivityBase) {
            ((MarketActivityBase)AppBase.instance().currentActivity()).dismissed((View)null);
         }
      } else {
         CallCenter.getGameActivity().showInfoMessage("You do not have anything to fertilize.", 1, 3);
      }

   }

   /**
    * The market is dismissed before the result is shown. Result 1 plays a sound with a success
    * message, 2 shows the insufficient-favor dialog, 3 reports nothing to revitalize, and any
    * other value shows nothing.
    */
   public static void fertilizeAll() {
      int result = BoardManager.instance().fertilizeAll();
      GameActivity gameActivity = CallCenter.getGameActivity();
      if (AppBase.instance().currentActivity() instanceof MarketActivityBase) {
         ((MarketActivityBase)AppBase.instance().currentActivity()).dismissed((View)null);
      }

      if (result == 1) {
         AppBase.instance().playSound("fertilize_all");
         gameActivity.showInfoMessage(gameActivity.getResources().getString(R.string.fertilize_all_message), 1, 3);
      } else if (result == 2) {
         DialogManager.instance().showDialog(AppBase.instance().currentActivity(), "dialogInsufficientFP");
      } else if (result == 3) {
         gameActivity.showInfoMessage(gameActivity.getResources().getString(R.string.fertilize_nothing_to_revitalize), 1, 3);
      }

   }

   public void gatherAllAnimalsTrees() {
      this.timedGatherAllAnimalsTrees();
   }

   /**
    * Uses the same result codes as fertilizeAll, but only result 3 closes the market; on 1 or 2
    * the market stays open.
    */
   public void timedGatherAllAnimalsTrees() {
      int result = BoardManager.instance().gatherAllAnimalsTrees();
      if (result == 1) {
         AppBase.instance().playSound("fertilize_all");
         CallCenter.getGameActivity().showInfoMessage("All of your animals and trees have been gathered!", 1, 3);
      } else if (result == 2) {
         DialogManager.instance().showDialog(this, "dialogInsufficientFP");
      } else if (result == 3) {
         this.dismissed((View)null);
         CallCenter.getGameActivity().showInfoMessage("You do not have any animals and trees to gather.", 1, 3);
      }

   }

   /**
    * Only plays the category change sound, and stays silent in single-item tutorial mode; it does
    * not change the category itself.
    */
   public void transitionToCategory(int currentCategory, int newCategory) {
      if (!TutorialParser.instance().isMarketInSingleItemMode()) {
         AppBase.instance().playSound("market_category_change");
      }

   }

   /**
    * Re-pressing the current subcategory does nothing. Switching resets to page 0 before the
    * rebuild, and the rebuild picks the slide direction from the old and new ids.
    */
   public void categoryButtonPressed(View sender) {
      int subcatId = Integer.parseInt(sender.getTag().toString());
      if (subcatId != this.currentSubcategory) {
         this.currentPage = 0;
         this.refreshForCategory(this.currentCategory, subcatId);
      }

   }

   public static void goToFPStore(View sender) {
      GameContext c = GameContext.instance();
      // The gem store opens only from level 3, outside the tutorial, and when at least one of the
      // two product lists is non-empty; otherwise the tap is ignored.
      if (c.userInfo.getLevel() >= 3 && !TutorialParser.instance().isUserInTutorial() && (c.androidPointPackages != null && !c.androidPointPackages.isEmpty() || c.androidMarketProductInfos != null && !c.androidMarketProductInfos.isEmpty())) {
         BuyGemsView bgv = new BuyGemsView(AppBase.instance().currentActivity());
         bgv.show();
      }

   }

   /**
    * Does nothing below level 3, during the tutorial, or when no cash store category is configured
    * (0). Otherwise it switches to that category and subcategory.
    */
   public void goToCashStore(View sender) {
      UserInfo userInfo = GameContext.instance().userInfo;
      if (userInfo.getLevel() >= 3) {
         if (TutorialParser.instance().isUserInTutorial()) {
            return;
         }

         AppConstants constants = GameContext.instance().appConstants;
         if (constants.cashStoreCategory == 0) {
            return;
         }

         // Set before the rebuild, which consumes it and scrolls to the first cash item.
         this.requestScrollToCashItems = true;
         this.refreshForCategory(constants.cashStoreCategory, constants.cashStoreSubcategory);
      }

   }

   public void changePage(View sender) {
      if (sender instanceof ImageView) {
         Object tag = sender.getTag();
         if (tag != null) {
            int value = Integer.valueOf(tag.toString());
            // An arrow tagged 1 pages backward; any other numeric tag pages forward.
            if (value == 1) {
               this.scrollView.scrollToPrevPage(true);
            } else {
               this.scrollView.scrollToNextPage(true);
            }
         }
      }

      // Recorded even when the sender is not an ImageView and no page was turned.
      this.pageControlUsed = true;
   }

   /**
    * Only key-up events are handled, so each press acts once. The D-pad center key is swallowed
    * here and passed on to the superclass unchanged.
    */
   public boolean dispatchKeyEvent(KeyEvent event) {
      if (event.getAction() == KeyEvent.ACTION_UP) {
         int kcode = event.getKeyCode();
         switch(kcode) {
         case KeyEvent.KEYCODE_DPAD_LEFT:
            if (this.scrollView != null && this.leftScrollArrow != null) {
               this.changePage(this.leftScrollArrow);
               return true;
            }
            // without a usable left arrow the key is handled like the right key
         case KeyEvent.KEYCODE_DPAD_RIGHT:
            if (this.scrollView != null && this.rightScrollArrow != null) {
               this.changePage(this.rightScrollArrow);
               return true;
            }
            break;
         case KeyEvent.KEYCODE_DPAD_CENTER:
            break;
         default:
            // shoulder buttons switch subcategories; their key codes are looked up by name
            try {
               int nextSubCatId = -1;
               // getField throws if a constant is absent, and the empty catch then lets the key
               // fall through to the superclass.
               Field slField = KeyEvent.class.getField("KEYCODE_BUTTON_L1");
               Field srField = KeyEvent.class.getField("KEYCODE_BUTTON_R1");
               if (slField != null && slField.getInt((Object)null) == kcode) {
                  S8ImageButton[] subCategories = new S8ImageButton[]{this.subcategoryAllButton, this.subcategory1Button, this.subcategory2Button, this.subcategory3Button, this.subcategory4Button};
                  int i;

                  // Finds the index of the button whose tag equals the current subcategory. If
                  // none matches, i ends at the array length and no switch happens.
                  for(i = 0; i < subCategories.length; ++i) {
                     View subCatButton = subCategories[i];
                     if (subCatButton != null) {
                        nextSubCatId = Integer.parseInt(subCatButton.getTag().toString());
                        if (this.currentSubcategory == nextSubCatId) {
                           break;
                        }
                     }
                  }

                  // Presses the nearest existing button before the current one; at the first
                  // button nothing is pressed and the key goes to the superclass.
                  if (i < subCategories.length) {
                     for(i = i - 1; i >= 0; --i) {
                        View subCatButton = subCategories[i];
                        if (subCatButton != null) {
                           this.categoryButtonPressed(subCatButton);
                           return true;
                        }
                     }
                  }
               } else if (srField != null && srField.getInt((Object)null) == kcode) {
                  S8ImageButton[] subCategories = new S8ImageButton[]{this.subcategoryAllButton, this.subcategory1Button, this.subcategory2Button, this.subcategory3Button, this.subcategory4Button};
                  int i;

                  for(i = 0; i < subCategories.length; ++i) {
                     View subCatButton = subCategories[i];
                     if (subCatButton != null) {
                        nextSubCatId = Integer.parseInt(subCatButton.getTag().toString());
                        if (this.currentSubcategory == nextSubCatId) {
                           break;
                        }
                     }
                  }

                  // Mirrors the L1 case: presses the nearest existing button after the current
                  // one, or falls through at the last.
                  if (i < subCategories.length) {
                     ++i;

                     while(i < subCategories.length) {
                        View subCatButton = subCategories[i];
                        if (subCatButton != null) {
                           this.categoryButtonPressed(subCatButton);
                           return true;
                        }

                        ++i;
                     }
                  }
               }
            } catch (Exception e) {
            }
         }
      }

      return super.dispatchKeyEvent(event);
   }

   /**
    * After an unlock, the visible item views are rebuilt so the unlocked item leaves its locked
    * view, and the favor label shows the updated amount.
    */
   public void itemWasUnlocked(Item unlockedItem) {
      this.scrollView.updateViews(true);
      this.favorCashLabel.setText(StringUtil.stringWithAmount(GameContext.instance().userInfo.favorAmount));
   }
}
