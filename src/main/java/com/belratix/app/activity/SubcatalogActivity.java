/*
 * Shows one Catalog: its name, its maturity, and up to four item slots, each with a timer.
 * onCreate binds the views and setup() stores the catalog, and refresh() only draws once both are
 * present, so either may come first. A tapped item is forwarded to orderItemDelegate and the
 * screen closes. While resumed, it listens for "userInfo" updates to refresh the cash label, and
 * onDestroy releases the catalog and the slot views.
 */
package com.belratix.app.activity;

import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.Catalog;
import com.belratix.app.model.Item;
import com.belratix.app.view.SubcatalogItemView;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.view.Setupable;
import com.belratix.dolphin.activity.MarketActivityBase;
import com.belratix.dolphin.controllers.PostGameDataUpdateDelegate;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.view.CashStoreView;
import com.belratix.dolphin.view.ItemSelectedProtocol;

import java.util.List;

public class SubcatalogActivity extends MarketActivityBase implements Setupable, PostGameDataUpdateDelegate {
    /**
     * Null until setup(); refresh() does nothing while it is null.
     */
    public Catalog catalog;
    /**
     * Receives every item selection, so it must be set before any item is tapped.
     */
    public ItemSelectedProtocol orderItemDelegate;

    /**
     * All view fields stay null until onCreate binds them from the layout.
     */
    protected TextView catalogName;
    protected TextView maturityLabel;
    protected TextView maturityUnitLabel;
    protected SubcatalogItemView subcatalogItemView1;
    protected SubcatalogItemView subcatalogItemView2;
    protected SubcatalogItemView subcatalogItemView3;
    protected SubcatalogItemView subcatalogItemView4;
    
    /**
     * Timer view i belongs to item slot i and shares its visibility.
     */
    protected View timerView1;
    protected View timerView2;
    protected View timerView3;
    protected View timerView4;
    
    protected TextView timerNumberLabel1;
    protected TextView timerNumberLabel2;
    protected TextView timerNumberLabel3;
    protected TextView timerNumberLabel4;
    
    protected TextView timerDurationLabel1;
    protected TextView timerDurationLabel2;
    protected TextView timerDurationLabel3;
    protected TextView timerDurationLabel4;
    
    @Override
    public void onCreate() {
        super.onCreate();

        catalogName = (TextView) findViewById(R.id.name_label);
        maturityLabel = (TextView) findViewById(R.id.maturity_label);
        maturityUnitLabel = (TextView) findViewById(R.id.maturity_unit_label);
        subcatalogItemView1 = (SubcatalogItemView) findViewById(R.id.subcatalog_item_view1);
        subcatalogItemView2 = (SubcatalogItemView) findViewById(R.id.subcatalog_item_view2);
        subcatalogItemView3 = (SubcatalogItemView) findViewById(R.id.subcatalog_item_view3);
        subcatalogItemView4 = (SubcatalogItemView) findViewById(R.id.subcatalog_item_view4);
        timerView1 = findViewById(R.id.timer_view1);
        timerView2 = findViewById(R.id.timer_view2);
        timerView3 = findViewById(R.id.timer_view3);
        timerView4 = findViewById(R.id.timer_view4);
        timerNumberLabel1 = (TextView) findViewById(R.id.timer_number_label1);
        timerNumberLabel2 = (TextView) findViewById(R.id.timer_number_label2);
        timerNumberLabel3 = (TextView) findViewById(R.id.timer_number_label3);
        timerNumberLabel4 = (TextView) findViewById(R.id.timer_number_label4);
        timerDurationLabel1 = (TextView) findViewById(R.id.timer_duration_label1);
        timerDurationLabel2 = (TextView) findViewById(R.id.timer_duration_label2);
        timerDurationLabel3 = (TextView) findViewById(R.id.timer_duration_label3);
        timerDurationLabel4 = (TextView) findViewById(R.id.timer_duration_label4);
    }
    
    public int getLayout() {
        return R.layout.subcatalog_activity;
    }
    
    public void setup(Object object) {
        catalog = (Catalog)object;
        refresh();
    }
    
    public void refresh() {
        // Guards both call orders: setup() before onCreate, or refresh() before any catalog is
        // set.
        if(catalog == null || catalogName == null) {
            return;
        }
        
        catalogName.setText(catalog.name);

        // Index 0 is used as the maturity value and index 1 as its unit, so the list needs at
        // least two entries.
        List<String> maturityStrings = Item.maturityStrings(catalog.maturity());
        maturityLabel.setText(maturityStrings.get(0));
        maturityUnitLabel.setText(maturityStrings.get(1));
        

        SubcatalogItemView[] itemViews = new SubcatalogItemView[] { subcatalogItemView1, subcatalogItemView2, subcatalogItemView3, subcatalogItemView4 };
        View[] timerViews = new View[] { timerView1, timerView2, timerView3, timerView4 };
        TextView[] timerNumberLabels = new TextView[] { timerNumberLabel1, timerNumberLabel2, timerNumberLabel3, timerNumberLabel4 };
        TextView[] timerDurationLabels = new TextView[] { timerDurationLabel1, timerDurationLabel2, timerDurationLabel3, timerDurationLabel4 };
        List<Item> items = catalog.items();
        // With 6 items only 4 slots fill; with 2 items, slots 1 and 2 fill and slots 3 and 4 hide.
        int numPopulatedViews = Math.min(items.size(), itemViews.length);
        for(int i=0; i<numPopulatedViews; i++) {
            SubcatalogItemView itemView = itemViews[i];
            itemView.orderItemDelegate = this;
            itemView.setup(items.get(i));
            itemView.setVisibility(View.VISIBLE);
            
            timerViews[i].setVisibility(View.VISIBLE);
            // Every timer shows the catalog-wide maturity, not a per-item one.
            timerNumberLabels[i].setText(maturityStrings.get(0));
            timerDurationLabels[i].setText(maturityStrings.get(1));
        }
        
        // Spare slots are INVISIBLE rather than GONE, so they keep their layout space. They still
        // get the delegate.
        for(int i=numPopulatedViews, l=itemViews.length; i<l; i++) {
            SubcatalogItemView itemView = itemViews[i];
            itemView.orderItemDelegate = this;
            itemView.setVisibility(View.INVISIBLE);
            timerViews[i].setVisibility(View.INVISIBLE);
        }
     
        // The base refresh runs last, after the slots are filled.
        super.refresh();
    }
    
    /**
     * Left empty because items come from the catalog in refresh(), not from the base list.
     */
    @Override
    public void populateCurrentItemList(int category, int subcategory) {   
    }
    
    public void itemSelected(int itemId, boolean showPurchaseSlider) {
    	orderItemDelegate.itemSelected(itemId, showPurchaseSlider);
        // Opened from "CatalogActivity", it simply finishes. Otherwise it goes through
        // dismissed(), which is blocked during the tutorial.
        if ("CatalogActivity".equals(onBackPageName)) {
            finish();
        }
        else {
            dismissed(null);
        }
    }
    
    public void goToCashStore(View v) {
    	if(GameContext.instance().userInfo.getLevel() >= 3 && !TutorialParser.instance().isUserInTutorial()) {
    		AppConstants appConstants = GameContext.instance().appConstants;
    		if (appConstants.cashStoreCategory != 0){
    			CashStoreView csView = new CashStoreView(this);
    			csView.refresh();
    			csView.show();
    		}
    	}
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Updates are received only between onResume and onPause, which keeps the registration
        // paired.
        GameController.instance().registerPostGameDataUpdateDelegate("userInfo", this);
    }
    
    @Override
    protected void onPause() {
    	GameController.instance().unregisterPostGameDataUpdateDelegate("userInfo", this);
        super.onPause();
    }

	public float getItemWidth() {
		return 180;
	}

	public float getItemHeight() {
		return 100;
	}

	public void gameDataDidUpdate(String dataType) {
		// The update type is ignored; only "userInfo" is registered, and each update redraws the
		// cash label.
		refreshCashAndFpLabel(null);
	}
    
    @Override
    protected void onDestroy() {
    	// Releases references before the base teardown runs.
    	dealloc();
		super.onDestroy();
    }

    public void dealloc(){
    	// With the catalog null, any later refresh() returns early.
    	catalog = null;
    	
    	SubcatalogItemView[] itemViews = new SubcatalogItemView[] { subcatalogItemView1, subcatalogItemView2, subcatalogItemView3, subcatalogItemView4 };
    	for (SubcatalogItemView itemView : itemViews){
    		itemView.dealloc();
    	}
    }

    /* clears the delegate held by CallCenter if it is still this activity's delegate */
    @Override
	public void finalize() throws Throwable {
        // The key is the runtime simple class name, so a subclass checks its own entry. The
        // comparison is by identity.
        String clazzName = this.getClass().getSimpleName();
        String fieldName = "orderItemDelegate";
        Object existingObject = CallCenter.get(clazzName, fieldName);
        if(existingObject == orderItemDelegate) {
            CallCenter.set(clazzName, fieldName, null);
        }
        orderItemDelegate = null;
        super.finalize();
    }

	public void dismissed(View v) {
		// While the user is in the tutorial, close requests are ignored, including those from
		// goBack() and itemSelected().
		if (!TutorialParser.instance().isUserInTutorial()) {
			super.dismissed(v);
		}
	}

	public void goBack(View v) {
		dismissed(v);
	}
	
}
