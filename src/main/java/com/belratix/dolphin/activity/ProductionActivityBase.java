package com.belratix.dolphin.activity;

import android.view.View;

import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.controllers.helpers.ActionQueue;
import com.belratix.app.controllers.helpers.ActionTransitions;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.view.S8ImageButton;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.controllers.helpers.ActionWrapper;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.utilities.ImageUtilExtensions;
import com.belratix.dolphin.view.FactoryItemView;
import com.belratix.dolphin.view.MessageDialogView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class ProductionActivityBase extends MarketActivity
{
    public Cell factoryCell;

    @Override
    public int getLayout() {
        return R.layout.production_activity;
    }

    public void setFactoryCell(Cell cell) {
        if (factoryCell != cell) {
            if (factoryCell == null || cell == null) {
                currentPage = 0;
            }
            else {
                Item oldFactoryItem = factoryCell.getItem();
                Item newFactoryItem = cell.getItem();
                if (oldFactoryItem == null || newFactoryItem == null
                        || oldFactoryItem.category != newFactoryItem.category
                        || oldFactoryItem.subcategory != newFactoryItem.subcategory) {
                    currentPage = 0;
                }
            }
            factoryCell = cell;
        }
    }

    @Override
    public float getItemWidth() {
        return 133;
    }
    @Override
    public float getContentPaddingLeft() {
        return 2;
    }
    @Override
    public float getHorizontalSpacing() {
        return 4;
    }

    @Override
    protected Class<? extends View> getDefaultItemViewClass() {
        return FactoryItemView.class;
    }

    @Override
    public void setupCategories(int categoryId) {
        ArrayList<Object> subcategories = GameContext.instance().contractCategories;

        int subcatNum = 0;
        int subCount = 1;
        String imagePath = null;
        S8ImageButton button = null;
        while (subCount <= 4) {
            if ((subCount - 1) < subcategories.size()) {
                subcatNum = Integer.parseInt(subcategories.get(subCount - 1).toString());
            }
            else {
                subcatNum = 0;
            }
            imagePath = String.format("category%d-%d_button.png", categoryId, subcatNum);

            if (subCount == 1) {
                button = subcategory1Button;
            }
            else if (subCount == 2) {
                button = subcategory2Button;
            }
            else if (subCount == 3) {
                button = subcategory3Button;
            }
            else if (subCount == 4) {
                button = subcategory4Button;
            }

            if (subcatNum != 0) {
                button.setTag(new Integer(subcatNum));
                button.setEnabled(true);
                button.setImageUrl(ImageUtilExtensions.itemCategoryImageUrlWithFileName(imagePath));
            }
            else {
                button.setEnabled(false);
                button.setImageDrawable(null);
            }
            subCount += 1;
        }
    }

    @Override
    public void itemSelected(int itemId, boolean fromCustomize) {
        Item item = Item.loadById(itemId);
        if (checkIfUserCanBuyItem(item, 1, true)) {
            if (factoryCell != null && factoryCell.getItem().isFactory()) {
                if (factoryCell.secondaryItemId == item.id) {
                    if (TutorialParser.instance().isUserInTutorial()) {
                        TutorialParser.instance().marketClosedNoSelection();
                        forceClose();
                    }
                    else {
                        MessageDialogView.getView(
                                this,
                                "header_failure.png",
                                getResources().getString(R.string.error_cancel_contract_identical),
                                null, null, null).show();
                    }
                    return;
                }

                BoardManager.instance().cancelContract(factoryCell);
            }
            if (factoryCell != null) {
                ActionWrapper startContractWrapper = new ActionWrapper(5, factoryCell.getPoint(), item.id);
                ActionQueue.instance().enqueueWrapper(startContractWrapper);
                if (TutorialParser.instance().isUserInTutorial()) {
                    ActionTransitions.playActionSound(startContractWrapper);
                }
            }
            updateViewsForSelectedItemId(item.id);
            forceClose();
            fromActionMenu = true;
            if (TutorialParser.instance().isUserInTutorial()) {
                TutorialParser.instance().marketSelectedItem(itemId);
            }
        }
    }

    @Override
    public void updateViewsForSelectedItemId(int itemId) {
    }

    @Override
    public void populateCurrentItemList(int categoryId, int subcategoryId) {
        Collection<Item> all_items = GameContext.instance().items.values();
        for (Item item : all_items) {
            if ((item.flags & 4) != 0)
                continue;
            if (item.isContract() && item.category == categoryId && (item.subcategory == subcategoryId || subcategoryId == 0) && isItemVisible(item)) {
                currentItemList.add(item);
            }
        }
        Collections.sort(currentItemList, new Comparator<Object>() {
            public int compare(Object item1, Object item2) {
                int result = 0;
                if (item1 instanceof Item && item2 instanceof Item) {
                    int o1o = ((Item)item1).displayOrder;
                    int o2o = ((Item)item2).displayOrder;
                    result = (o1o == o2o) ? 0 : (o1o < o2o) ? -1 : 1;
                }
                return result;
            }
        });
    }

    public void goToCashStore(View view) {
        if (GameContext.instance().userInfo.getLevel() < 3)
        {
            return;
        }

        if (TutorialParser.instance().isUserInTutorial())
        {
            return;
        }

        AppConstants appConstants = GameContext.instance().appConstants;
        if (appConstants.cashStoreCategory == 0)
        {
            return;
        }

        CallCenter.set("MarketActivity", "currentCategory", appConstants.cashStoreCategory);
        CallCenter.set("MarketActivity", "currentSubcategory", appConstants.cashStoreSubcategory);
        CallCenter.set("MarketActivity", "requestScrollToCashItems", true);

        CallCenter.set("MarketActivity", "onBackEnterAnimation", R.anim.flip_show);
        CallCenter.set("MarketActivity", "onBackExitAnimation", R.anim.flip_hide);
        CallCenter.set("MarketActivity", "onBackPageName", "ProductionActivity");
        AppBase.jumpToPage("MarketActivity", R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
    }
}
