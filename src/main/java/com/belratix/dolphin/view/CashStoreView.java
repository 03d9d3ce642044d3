/*
 * Dialog showing up to three cash-store items in fixed slots from its layout. refresh collects
 * items with category 99 and reward type 2, orders them with Item.sortByDisplayOrder, fills the
 * slots in that order and makes the rest invisible. Dismissing refreshes the hosting activity,
 * which is cast to S8Activity, before closing.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.belratix.app.R;
import com.belratix.app.model.Item;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.S8Activity;
import com.belratix.dolphin.model.GameContext;

import java.util.ArrayList;
import java.util.List;

public class CashStoreView extends DialogView
{
    protected CashStoreItemView[] itemViews;

    public
    CashStoreView(Context context)
    {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.cash_store_view, this, true);

        // The three slots come from the layout, so matching items beyond the third are not shown.
        itemViews = new CashStoreItemView[3];
        itemViews[0] = (CashStoreItemView) findViewById(R.id.item_view1);
        itemViews[1] = (CashStoreItemView) findViewById(R.id.item_view2);
        itemViews[2] = (CashStoreItemView) findViewById(R.id.item_view3);

        // backButton
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            public void
            onClick(View v) {
                dismiss();
            }
        });

        // closeButton
        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            public void
            onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * The context is cast to S8Activity, so this dialog works only inside one.
     */
    public void
    dismiss() {
        ((S8Activity) getContext()).refresh();
        super.dismiss();
    }

    public void
    refresh()
    {
        List<Object> cashItems = new ArrayList<Object>();
        for (Item item : GameContext.instance().items.values()) {
        	if (item.category == 99 && item.rewardType == 2) {
                cashItems.add(item);
            }
        }
        Item.sortByDisplayOrder(cashItems);

        int i = 0;
        // The second loop carries on from where the first stopped. With one matching item, slot 0
        // is shown and slots 1 and 2 become INVISIBLE, keeping their layout space.
        for (; i < itemViews.length && i < cashItems.size(); ++i) {
            itemViews[i].setVisibility(View.VISIBLE);
            itemViews[i].setItem((Item) cashItems.get(i));

        }
        for (; i < itemViews.length; ++i) {
            itemViews[i].setVisibility(View.INVISIBLE);
        }
    }

    public void
    playTapSound() {
        AppBase.instance().playTapSound();
    }
}
