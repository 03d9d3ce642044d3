/*
 * Shows one Item's name and favor cost with a buy button. setItem stores the item and redraws both
 * labels. A click shows the insufficient-favor dialog when the cost exceeds the user's favor
 * amount; otherwise it buys the item through MarketActivity and then refreshes the market tab if
 * that mode is active.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.utilities.DialogManager;

public class CashStoreItemView extends RelativeLayout
{
    protected TextView pointsLabel;
    protected TextView priceLabel;
    protected Item item;

    public
    CashStoreItemView(Context context)
    {
        super(context);
        init();
    }

    public
    CashStoreItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    /**
     * Both constructors inflate the same layout, so the view works whether built in code or from
     * XML.
     */
    protected void
    init()
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.cash_store_item_view, this, true);

        pointsLabel = (TextView) findViewById(R.id.points_label);
        priceLabel = (TextView) findViewById(R.id.price_label);

        // buyButton
        findViewById(R.id.buy_button).setOnClickListener(new OnClickListener() {
            public void
            onClick(View v) {
                buttonClicked();
            }
        });
    }

    public void
    setItem(Item item) {
        this.item = item;
        refresh();
    }

    /**
     * Reads item, so setItem must come before refresh or any click.
     */
    public void
    refresh() {
        pointsLabel.setText(item.name);
        priceLabel.setText(String.valueOf(item.favorCost));
    }

    public void
    playTapSound() {
        AppBase.instance().playTapSound();
    }

    protected void
    buttonClicked() {
        // A cost exactly equal to the favor amount is allowed.
        if (item.favorCost > GameContext.instance().userInfo.favorAmount) {
            DialogManager.instance().showDialog(getContext(), "dialogInsufficientFP");
        }
        else {
            MarketActivity.buyItem(item.id);

            // Refresh the market tab if it is shown
            if (CallCenter.getGameActivity().isMarketTabMode()) {
                CallCenter.getGameActivity().refreshMarketTabMode();
            }
        }
    }
}
