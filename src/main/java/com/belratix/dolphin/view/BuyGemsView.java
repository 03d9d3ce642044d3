/*
 * Dialog that lists gem packages as BuyGemsItemView tiles and starts in-app purchases for them.
 * initGemViews builds the tiles from the store's product list, or, when IAP is off or no products
 * are loaded, from the configured point packages sorted by point count. A tile click goes through
 * buyGems, which hands the product id to StoreManager with this view as delegate; the delegate
 * callbacks switch the processing indicator and show the outcome. A sale countdown shows while a
 * sale end time lies ahead and there are fewer than six packages, and dismiss cleans the timer up.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.belratix.app.AppConfig;
import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.ProductInfo;
import com.belratix.base.util.StoreManager;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.utilities.DialogManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class BuyGemsView extends DialogView implements StoreManager.Delegate {
    private static final int ITEMS_PER_COLUMN = 3;
    private BuyGemsItemView[] buyGemsViews;
    private RelativeLayout buyGemsLayout;
    private RelativeLayout webViewHolder;
    private TimerView timerView;

    public BuyGemsView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.buy_gems_view, this, true);

        buyGemsLayout = (RelativeLayout) findViewById(R.id.buy_gems_layout);
        webViewHolder = (RelativeLayout) findViewById(R.id.webview_holder);
        timerView = (TimerView) findViewById(R.id.timer_view);

        webViewHolder.setVisibility(View.GONE);

        findViewById(R.id.close_button).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        dismiss();
                    }
                });

        findViewById(R.id.back_button).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        dismiss();
                    }
                });

        initGemViews();

        if (timerView != null) {
            // initGemViews must run before this check, since it reads buyGemsViews.length.
            if ((GameContext.instance().appConstants.saleEndTime > GameContext
                    .instance().now())
                    && (buyGemsViews.length < 6)) {
                timerView.setVisibility(View.VISIBLE);
                timerView
                        .setExpiredTime(GameContext.instance().appConstants.saleEndTime);
            } else {
                timerView.setVisibility(View.GONE);
            }
        }
        
    }

    public void initGemViews() {
        ArrayList<ProductInfo> productInfos = GameContext.instance().androidMarketProductInfos;
        // Fallback path: the package keys are point counts held as strings and map to prices. They
        // are sorted numerically, so "100", "25", "50" become 25, 50, 100. Each key yields a
        // ProductInfo with points and price; no id is set here.
        if (!AppConfig.ENABLE_IAP || (productInfos == null) || productInfos.isEmpty()) {
            productInfos = new ArrayList<ProductInfo>();
            StormHashMap packages = GameContext.instance().androidPointPackages;
            Object[] pointsSorted = packages.keySet().toArray();
            Arrays.sort(pointsSorted, new Comparator<Object>() {

                @Override
                public int compare(Object object1, Object object2) {
                    return Integer.parseInt(object1.toString())
                            - Integer.parseInt(object2.toString());
                }
            });

            for (int i = 0; i < pointsSorted.length; i++) {
                ProductInfo productInfo = new ProductInfo();
                productInfo.points = Integer.parseInt(pointsSorted[i]
                        .toString());
                productInfo.price = packages.getFloat(pointsSorted[i]
                        .toString());
                productInfos.add(productInfo);
            }
        }

        buyGemsViews = new BuyGemsItemView[productInfos.size()];

        // Tile size and margins are in dp and are turned into pixels by the display density.
        final float scale = getResources().getDisplayMetrics().density;

        int i = 0;
        for (ProductInfo productInfo : productInfos) {
            BuyGemsItemView buyGemsItemView = new BuyGemsItemView(getContext());
            buyGemsViews[i] = buyGemsItemView;

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    (int) (218 * scale), (int) (57 * scale));
            // Indexes 0 to 2 go in column 0 and every later index in column 1, with row i % 3.
            // Index 4 is column 1, row 1, at left 10 + 240 = 250 and top 80 + 72 = 152, both times
            // the density.
            int column = (i >= ITEMS_PER_COLUMN) ? 1 : 0;
            int row = i % ITEMS_PER_COLUMN;
            layoutParams.leftMargin = (int) ((10 + column * 240) * scale);
            layoutParams.topMargin = (int) ((80 + row * 72) * scale);
            buyGemsLayout.addView(buyGemsItemView, layoutParams);

            buyGemsItemView.setup(productInfo);
            buyGemsItemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    BuyGemsItemView itemView = (BuyGemsItemView) v;
                    buyGems(itemView);
                }
            });
            ++i;
        }
    }

    /**
     * Buys through the first tile whose points equal numOfGems; if no tile matches, nothing
     * happens.
     */
    public void buyGems(int numOfGems) {
        for (int i = 0; i < buyGemsViews.length; ++i) {
            BuyGemsItemView buyGemsItmeView = buyGemsViews[i];
            if (numOfGems == buyGemsItmeView.getProductInfo().points) {
                buyGems(buyGemsItmeView);
                return;
            }
        }
    }

    public void buyGems(BuyGemsItemView buyGemsView) {
        ArrayList<ProductInfo> productInfos = GameContext.instance().androidMarketProductInfos;

        // Checks the global market product list, not the tile's source, and the store's IAP
        // support; either failing shows a message and stops.
        if ((productInfos == null) || productInfos.isEmpty()
                || !StoreManager.instance().isIAPSupported()) {
            MessageDialogView.getViewWithFailureMessage(
                    getContext(), "Your device does not support in-app purchases.").show();
            return;
        }

        String productId = buyGemsView.getProductInfo().id;
        int quantity = 1;
        boolean accepted = StoreManager.instance().buyItem(productId, quantity,
                this);

        // When the store does not accept the request, the processing indicator is cleared here.
        if (!accepted) {
            ViewUtil.setProcessing(false);
        }
    }

    /**
     * Delegate callback: shows the processing indicator while the transaction runs.
     */
    public void processTransaction() {
        ViewUtil.setProcessing(true);
    }

    /**
     * Clears the indicator, lets DialogManager present the store response, and refreshes the
     * market activity if it is the current one.
     */
    public void processTransactionResponse(StormHashMap response) {
        ViewUtil.setProcessing(false);

        DialogManager.instance().showDialog(getContext(), response);

        if ((AppBase.instance().currentActivity() instanceof MarketActivity)) {
            ((MarketActivity) AppBase.instance().currentActivity()).refresh();
        }
    }

    public void transactionCanceled(boolean isUserCanceled) {
        ViewUtil.setProcessing(false);

        // A cancel by the user stays silent; any other cancel shows a failure dialog.
        if (!isUserCanceled) {
            MessageDialogView
                    .getView(getContext(),
                            "header_failure.png",
                            "Purchase failed. Please try again.", null, null,
                            null).show();
        }
    }

    @Override
    public void dismiss() {
        // The timer is cleaned up before closing; timerView is null when the layout has no view
        // with that id.
        if (timerView != null) {
            timerView.cleanup();
        }
        super.dismiss();
    }
}
