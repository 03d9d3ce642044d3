/*
 * Applies tutorial rules from TutorialParserBase to this game's screens. It reads the base's
 * allowed map and arrow list to enable or disable HUD buttons, place arrows on either the game
 * screen or the order-slot screen, and show messages on the screen that is open. The tappedOn
 * methods report named actions to actionPerformed, but only while the user is in the tutorial.
 * Outside the tutorial the query methods return -1, false or true so that normal play is not
 * limited. A single lazily created instance is shared.
 */
package com.belratix.app.controllers.helpers;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.activity.OrderSlotActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.S8Activity;
import com.belratix.dolphin.controllers.helpers.TutorialParserBase;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.TutorialArrowModel;

import java.util.ArrayList;

public class TutorialParser extends TutorialParserBase {
  
  /**
   * Added to both arrow coordinates; with 0 the server coordinates pass through unchanged.
   */
  private final int RESTAURANT_TUTORIAL_PARSER_ARROW_OFFSET = 0;
  
  private static final String TAP_ON_COLLECTION_ITEM_ACTION = "tapOnCollectionItem";
  private static final String TAP_ON_COLLECTION_ACTION = "tapOnCollection";
  private static final String TAP_ON_ORDER_SLOT_ACTION = "tapOnOrderSlot";
  private static final String TAP_ON_CATALOG_ACTION = "tapOnCatalog";

  private static TutorialParser instance = null;
  public static TutorialParser instance() {
    if(instance == null)
      instance = new TutorialParser();
    return instance;
  }

  @Override
  public void refreshViews() {
    GameActivity activity = CallCenter.getGameActivity();

    if (navigationAllowed()) {
      activity.showNavigationView();
    } else {
      activity.hideNavigationView();
    }

    // The order button follows toolsAllowed, while the menu, market and avatar buttons stay
    // disabled for the whole tutorial.
    setViewEnabled(activity.orderButton, toolsAllowed());
    setViewEnabled(activity.mainMenuButton, !isUserInTutorial());
    setViewEnabled(activity.marketButton, !isUserInTutorial());
    setViewEnabled(activity.customizeAvatarButton, !isUserInTutorial());
    setViewEnabled(activity.visitorHomeButton, homeButtonAllowed());
    CallCenter.getGameActivity().marketTabView.buttons[9].setEnabled(doneButtonAllowed());

    S8Activity currentActivity = AppBase.instance().currentActivity();
    // When the order list is allowed, an open order-slot screen is refreshed, or else it is
    // opened. When the list is not allowed and no catalog is enabled, an open order-slot screen is
    // closed back to GameActivity.
    if (orderListAllowed()) {
      if (currentActivity instanceof OrderSlotActivity) {
        OrderSlotActivity orderSlotActivity = (OrderSlotActivity)currentActivity;
        orderSlotActivity.updateViews();
      } else  {
        activity.showOrderSlots(null);
      }
    } else {
      if (currentActivity instanceof OrderSlotActivity && enabledCatalogId() == -1) {
        AppBase.jumpToPage("GameActivity", 0, R.anim.slide_down, AppBase.menuSlideInSound);
      }
    }
  }

  /**
   * The view is always made visible; a disabled view is drawn at half alpha (0x80 out of 0xff)
   * instead of being hidden.
   */
  private static void setViewEnabled(View view, boolean enabled) {
    view.setVisibility(View.VISIBLE);
    view.setEnabled(enabled);
    view.getBackground().setAlpha(enabled?0xff:0x80);
  }

  @Override
  public void showArrows() {
    ImageView tutorialArrowView = CallCenter.getGameActivity().catalogArrowView;
    if (AppBase.instance().currentActivity() instanceof OrderSlotActivity) {
      tutorialArrowView = ((OrderSlotActivity)AppBase.instance().currentActivity()).tutorialArrow;
    }

    // The arrow is hidden first and shown again only if some entry names a UI arrow target.
    tutorialArrowView.setVisibility(View.INVISIBLE);

    // Views of the previous arrows are cleared before the list is replaced, so old arrows do not
    // linger on the board.
    if(arrowsInPlay != null) {
      for(TutorialArrowModel arrow : arrowsInPlay) {
        arrow.clearAssociatedView();
      }
    }

    arrowsInPlay = new ArrayList<TutorialArrowModel>();

    if(this.arrows == null || this.arrows.isEmpty())
      return;

    for(final StormHashMap arrowDict: this.arrows) {
      String tutorialArrowStr = arrowDict.getString("tutorialArrow");
      // A non-empty tutorialArrow names a UI target. Otherwise the entry must carry board
      // coordinates, and entries without them are skipped.
      if(tutorialArrowStr.length() > 0) {
        tutorialArrowView.setVisibility(View.VISIBLE);
        int repeat = arrowDict.getInt("repeatCount");

        if (tutorialArrowStr.equals("orderButton")) {
          flashArrow(tutorialArrowView, repeat);
        } else if(tutorialArrowStr.equals("orderSlot")) {
          final int orderIndex = arrowDict.getInt("index");

          S8Activity currentActivity = AppBase.instance().currentActivity();
          if (currentActivity instanceof OrderSlotActivity) {
            ((OrderSlotActivity)currentActivity).showTutorialArrow(orderIndex, repeat);
          }
        }
      } else {
        StormHashMap coordsDict = arrowDict.getDictionary("coordinates");
        if (coordsDict == null || coordsDict.isEmpty())
          continue;

        // The server's z value becomes the second coordinate passed to serverPointToVertex.
        int x = coordsDict.getInt("x") + RESTAURANT_TUTORIAL_PARSER_ARROW_OFFSET;
        int y = coordsDict.getInt("z") + RESTAURANT_TUTORIAL_PARSER_ARROW_OFFSET;
        TutorialArrowModel newArrow = new TutorialArrowModel();
        newArrow.setPosition(Vertex.serverPointToVertex(x, y));
        newArrow.setHidden(false);
        arrowsInPlay.add(newArrow);
      }
    }
  }

  @Override
  public boolean marketAllowed()
  {
    // During the tutorial the market is closed unless allowed has a market entry. Category 10
    // further requires that the selected cell's item is a stove.
    if(!isUserInTutorial())
      return true;

    if(allowed == null)
      return false;

    StormHashMap marketDict = allowed.getDictionary("market");
    if (marketDict == null)
      return false;

    if (marketDict instanceof StormHashMap) {
      int catalogId = marketDict.getInt("categoryId");
      if  (catalogId == 10) {  //category 10 only allows stoves
        return GameController.instance().selectedCell.getItem().isStove();
      }
    }

    return true;
  }

  public void tappedOnCatalog()
  {
    if(isUserInTutorial()) {
      actionPerformed(TAP_ON_CATALOG_ACTION);
    }
  }
  
  public void tappedOnOrderSlot()
  {
    if(isUserInTutorial()) {
      actionPerformed(TAP_ON_ORDER_SLOT_ACTION);
    }
  }

  public void tappedOnCollection()
  {
    if(isUserInTutorial()) {
      actionPerformed(TAP_ON_COLLECTION_ACTION);
    }
  }

  public void tappedOnCollectionItem()
  {
    if(isUserInTutorial()) {
      actionPerformed(TAP_ON_COLLECTION_ITEM_ACTION);
    }
  }

  /**
   * Returns the orderSlot value from allowed during the tutorial, or -1 otherwise.
   */
  public int enabledOrderSlotIndex() {
    if(isUserInTutorial())
      return allowed.getInt("orderSlot");
    else
      return -1;
  }

  /**
   * Returns -1 when outside the tutorial, when allowed is null, or when allowed has no market
   * entry.
   */
  public int enabledCatalogId() {
    if(isUserInTutorial() && allowed != null) {
      StormHashMap marketDict = allowed.getDictionary("market");
      if(marketDict != null)
        return marketDict.getInt("catalogId");
    }

    return -1;
  }

  public int enabledCatalogItemId() {
    if(isUserInTutorial()) {
      StormHashMap marketDict = allowed.getDictionary("market");
      if(marketDict != null)
        return marketDict.getInt("itemId");
    }

    return -1;
  }

  public boolean orderListAllowed() {
    // All three conditions must hold, so the order list is never allowed outside the tutorial.
    return (isUserInTutorial() && allowed != null && allowed.getBoolean("orderSlotList"));
  }

  protected void showMessage(String message) {
    S8Activity currentActivity = AppBase.instance().currentActivity();
    if (currentActivity instanceof OrderSlotActivity) {
      OrderSlotActivity orderSlotActivity = (OrderSlotActivity) currentActivity;
      TextView tutorialLabel = orderSlotActivity.tutorialLabel();

      // The label is changed only for a non-null message that differs from the current text. The
      // tutorial panel is shown again only if it is already visible; on other screens the base
      // class handles the message.
      if (message != null && !message.equals(tutorialLabel.getText())) {
        tutorialLabel.setText(message);

        View tutorialView = orderSlotActivity.tutorialView();
        if (tutorialView.getVisibility() == View.VISIBLE) {
          orderSlotActivity.showTutorial();
        }
      }
    } else {
      super.showMessage(message);
    }
  }
}
