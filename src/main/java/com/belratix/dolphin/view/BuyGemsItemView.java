/*
 * The constructor inflates the row layout into the view once, and setup then fills the two labels
 * from a ProductInfo. setup also keeps that ProductInfo so the tap handler can read it back
 * through getProductInfo.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.util.ProductInfo;

/**
 * One package of the gem store: its points and price. BuyGemsView handles the tap.
 */
public class BuyGemsItemView extends RelativeLayout
{
    protected TextView pointsLabel;
    protected TextView priceLabel;
    /**
     * Null until setup runs; it is kept only so the chosen package can be read back after a tap.
     */
    protected ProductInfo productInfo;

    public
    BuyGemsItemView(Context context)
    {
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root with attach true makes the inflated views children of this
        // RelativeLayout, which is why the findViewById calls below find them.
        inflater.inflate(R.layout.buy_gems_item_view, this, true);

        pointsLabel = (TextView) findViewById(R.id.points_label);
        priceLabel = (TextView) findViewById(R.id.price_label);
    }

    public void
    setup(ProductInfo productInfo) {
        this.productInfo = productInfo;
        pointsLabel.setText(productInfo.points + " Gems");
        // Two decimals, for example a price of 4.5 shows as "$4.50"; the decimal separator follows
        // the default locale of String.format.
        priceLabel.setText(String.format("$%.2f", productInfo.price));
    }

    public ProductInfo
    getProductInfo() {
        return productInfo;
    }
}
