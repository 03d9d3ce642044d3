/*
 * Shows one order slot as a fixed-size tile and routes taps on it to the right next step. setup
 * stores an OrderSlot and calls refresh, which picks one of three looks: the ordered or gifted
 * item with its countdown, a buy panel with a favor price, or a tap-to-order panel. slotSelected
 * chooses by slot state between the catalog, an expiration overlay, an actions overlay and
 * placement mode. Placement mode is shared state: it stores this view in
 * FashionOrderSelectionHandler and sets the fade flags on the GameActivity, and clearPlaceState
 * resets all of them.
 */
package com.belratix.app.view;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.helpers.FashionOrderSelectionHandler;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Item;
import com.belratix.app.model.OrderSlot;
import com.belratix.base.Deallocable;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.ImageUtil;
import com.belratix.base.view.Refreshable;
import com.belratix.base.view.S8ImageView;
import com.belratix.base.view.Setupable;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserItem;
import com.belratix.dolphin.utilities.ImageUtilExtensions;
import com.belratix.dolphin.view.FactoryActionsView;
import com.belratix.dolphin.view.FactoryExpirationView;
import com.belratix.dolphin.view.ItemSelectedProtocol;

public class OrderSlotView extends RelativeLayout implements Setupable, Refreshable, Deallocable {

    /**
     * Callbacks the owner supplies; slotSelected and clearPlaceState call it on every tap, so it
     * must be set before the slot button is used.
     */
    public interface Delegate {
        void orderSlotFilledWithItemId(int itemId, OrderSlot orderSlot);
        void orderSlotSelected(OrderSlot orderSlot);
        void showInfoMessage( String mesage, int timeOut, int priority );
        void hideInfoMessage();
    }
    public OrderSlot orderSlot;
    public Delegate orderSlotDelegate;
    public Refreshable refreshDelegate;
    public ItemSelectedProtocol itemSelectedDelegate;

    public static final float ITEM_WIDTH = 80.0F;
    public static final float ITEM_HEIGHT = 88.0F;

    protected ImageButton itemButton;
    protected S8ImageView itemImage;
    protected TextView itemNameLabel;
    protected ImageView giftTagImageView;
    protected TextView timeToFinishLabel;
    protected ViewGroup buySlotView;
    protected ViewGroup tapOrderView;
    protected TextView buyAmountLabel;

    /**
     * Releases the two image views and drops every reference; refresh, setTimeToFinish and
     * slotSelected all use these fields, so call this only when the view is being discarded.
     */
    public void dealloc() {
        ImageUtil.deallocImageView(itemImage);
        itemImage = null;
        ImageUtil.deallocImageView(itemButton);
        itemButton = null;

        orderSlot = null;
        orderSlotDelegate = null;
        refreshDelegate = null;
        itemSelectedDelegate = null;
    }

    public OrderSlotView( Context context ) {
        super( context );

        LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.order_slot_view, this, true);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;

        // The casts truncate: on a screen with density 1.5 the 80 by 88 tile becomes 120 by 132
        // pixels.
        int width_in_pixels = (int)(density * ITEM_WIDTH);
        int height_in_pixels = (int)(density * ITEM_HEIGHT);

        this.setLayoutParams(new LayoutParams( width_in_pixels, height_in_pixels ));

        this.itemButton = (ImageButton)this.findViewById(R.id.item_button);
        this.itemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderSlotView.this.slotSelected(v);
            }
        });

        this.itemImage = (S8ImageView)this.findViewById(R.id.item_image);
        this.itemNameLabel = (TextView)this.findViewById(R.id.item_name_label);
        this.giftTagImageView = (ImageView)this.findViewById(R.id.gift_tag_image);
        this.timeToFinishLabel = (TextView)this.findViewById(R.id.time_to_finish_label);
        this.buySlotView = (ViewGroup)this.findViewById(R.id.buy_slot_view);
        this.tapOrderView = (ViewGroup)this.findViewById(R.id.tap_order_view);
        this.buyAmountLabel = (TextView)this.findViewById(R.id.buy_amount_label);
    }

    public void playTapSound() {

    }

    /**
     * Anything but an OrderSlot clears the slot, which turns later refresh calls into no-ops
     * instead of drawing a stale slot.
     */
    public void setup(Object setupObject) {
        if (setupObject instanceof OrderSlot) {
            this.orderSlot = (OrderSlot)setupObject;
            this.refresh();
        } else {
            Log.d("Storm8", getClass().getName() + " INVALID order slot");
            this.orderSlot = null;
        }
    }

    public void refresh() {
        if( this.orderSlot == null ) {
            return;
        }
        OrderSlot item = this.orderSlot;
        // Make the content hidden:
        this.tapOrderView.setVisibility(INVISIBLE);
        this.buySlotView.setVisibility(INVISIBLE);
        this.giftTagImageView.setVisibility(INVISIBLE);
        // Re-enables the button on each refresh, so a slot disabled earlier becomes tappable
        // again.
        this.setEnabled(true);
        this.itemButton.setAlpha(this.isEnabled() ? 0xFF : 0x80);
        UserItem gift = item.userItem;
        // A gift or a positive item id means the slot holds something; the gift takes precedence,
        // its item is looked up by id and the gift tag is shown.
        if (gift != null || item.itemId() > 0) {
            this.showSlotDetails(true);
            Item slotItem;
            if (gift != null) {
                slotItem = Item.loadById(gift.itemId);
                this.giftTagImageView.setVisibility(VISIBLE);
            } else {
                slotItem = item.getItem();
            }

            this.itemNameLabel.setText(slotItem.namePlural);
            this.itemImage.setImageUrl( ImageUtilExtensions.itemThumbnailImageUrlWithFileName(slotItem.imagePath) );
            this.setTimeToFinish();
        } else {
            // Empty slot: with no attached cell it is offered for purchase at its favor cost,
            // otherwise it invites the player to tap and order.
            this.showSlotDetails(false);
            if (this.isBuyNewSlot()) {
                this.buySlotView.setVisibility(VISIBLE);
                this.buyAmountLabel.setText(Integer.toString(item.favorCostToBuy));
            } else {
                this.tapOrderView.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Toggles the item image, name and countdown together; INVISIBLE keeps their space in the
     * layout, unlike GONE.
     */
    private void showSlotDetails(boolean shouldShow) {
        int v = shouldShow ? VISIBLE : INVISIBLE;
        this.itemImage.setVisibility(v);
        this.itemNameLabel.setVisibility(v);
        this.timeToFinishLabel.setVisibility(v);
    }

    /**
     * A slot with no attached cell, or no slot at all, counts as one still to be bought.
     */
    public boolean isBuyNewSlot() {
        return this.orderSlot == null || this.orderSlot.attachedCell == null;
    }

    /**
     * Sets the countdown text and button background from the slot state, checked in order: nothing
     * ordered, expired, still in progress, then ready. Any slot holding a gift skips the first
     * three branches and shows the gift's name on the ready background.
     */
    public void setTimeToFinish() {
        OrderSlot item = this.orderSlot;
        UserItem gift = item.userItem;
        Item slotItem = item.getItem();

        if (gift == null && (slotItem == null || slotItem.id <= 0)) {
            this.itemButton.setImageResource(R.drawable.thumbnail_backgr);
        } else if (gift == null && item.expired()) {
            this.timeToFinishLabel.setVisibility(VISIBLE);
            this.timeToFinishLabel.setText("Expired");
            this.itemButton.setImageResource(R.drawable.thumbnail_backgr_expired);
        } else if (gift == null && !item.readyToCollect()) {
            this.timeToFinishLabel.setVisibility(VISIBLE);
            int now  = GameContext.instance().now();
            // Seconds left is maturity minus the time already elapsed; for example maturity 7200
            // ordered 1800 seconds ago leaves 5400, which splits into 0 days, 1 hour, 30 minutes
            // and 0 seconds and reads 1 hr 30 min.
            int time = slotItem.maturity - (now - item.timeOrdered());

            int days = time/86400;
            int hours = (time % 86400)/3600;
            int minutes = (time % 3600)/60;
            int seconds = time % 60;

            // Only the two largest units are shown, starting from the first non-zero one; under a
            // minute only seconds remain.
            if (days > 0) {
                this.timeToFinishLabel.setText(String.format("%d day %d hr", days, hours));
            } else if (hours > 0) {
                this.timeToFinishLabel.setText(String.format("%d hr %d min", hours, minutes));
            } else if (minutes > 0) {
                this.timeToFinishLabel.setText(String.format("%d min %d sec", minutes, seconds));
            } else {
                this.timeToFinishLabel.setText(String.format("%d sec", seconds));
            }
            this.itemButton.setImageResource(R.drawable.thumbnail_backgr);
        } else {
            if (gift != null) {
                this.timeToFinishLabel.setText(gift.giftName);
            } else {
                this.timeToFinishLabel.setText("Ready");
            }
            this.itemButton.setImageResource(R.drawable.thumbnail_backgr_ready);
        }
    }

    /**
     * Decides what a tap does, in this order: a slot not yet bought clears the item selection, an
     * empty one opens the catalog, an expired one shows the expiration overlay, a ready one enters
     * placement mode, and any other slot shows the factory actions overlay. The delegate is told
     * about the selection and the tutorial about the tap before any branch runs.
     */
    public void slotSelected(View clickedButton) {
        OrderSlot orderSlot = this.orderSlot;
        this.orderSlotDelegate.orderSlotSelected(orderSlot);
        UserItem userItem = orderSlot.userItem;

        // Check for tutorial
        final TutorialParser tutorial = TutorialParser.instance();
        tutorial.tappedOnOrderSlot();

        if ((userItem == null) && (orderSlot.attachedCell == null)) {
            // Passes -1 and false to the item-selected delegate before leaving placement mode.
            this.itemSelectedDelegate.itemSelected(-1, false);
            this.clearPlaceState();
        } else if (orderSlot.empty()) {
            this.clearPlaceState();
            // Catalog View should bind to the OrderSlot.
            CallCenter.set("CatalogActivity", "itemSelectedDelegate", this.orderSlotDelegate);
            CallCenter.set("CatalogActivity", "onBackPageName", "OrderSlotActivity"); // If tapped back.
            CallCenter.set("CatalogActivity", "onClosePageName", "OrderSlotActivity");
            AppBase.jumpToPage("CatalogActivity", R.anim.slide_up, R.anim.slide_down, AppBase.menuSlideInSound);
        } else if (orderSlot.expired()) {
            this.clearPlaceState();
            FactoryExpirationView factoryExpirationView = new FactoryExpirationView(this.getContext(), orderSlot.attachedCell);
            // The expiration overlay reports back to refreshDelegate, while the actions overlay
            // further down reports to orderSlotDelegate.
            factoryExpirationView.caller = this.refreshDelegate;
            ViewUtil.showOverlay(factoryExpirationView);
        } else if (orderSlot.readyToCollect()) {
            // Make sure this item can be placed:
            ConfirmModel.instance().setAttachedCell(null);
            // A ready item that targets displays or racks is refused with a message when the game
            // reports no free one for its id; the display check runs first.
            Item slotItem = orderSlot.getItem();
            GameActivity ga = CallCenter.getGameActivity();
            if( slotItem != null && slotItem.isTargetDisplay() && ga.getNumberOfFreeDisplaysForItem(slotItem.id) <= 0 ) { // No free displays.
                this.clearPlaceState();
                this.orderSlotDelegate.showInfoMessage(this.getResources().getString(R.string.orderslot_insu_display), 0, 3);
            } else if( slotItem != null && slotItem.isTargetRack() && ga.getNumberOfFreeRacksForItem(slotItem.id) <= 0 ) {
                this.clearPlaceState();
                this.orderSlotDelegate.showInfoMessage(this.getResources().getString(R.string.orderslot_insu_rack), 0, 3);
            } else {
                // Placement mode: this view becomes the current order slot view and exactly one
                // fade flag is set, displays for display items and racks for everything else,
                // including a null item. RackDriveStar reads these flags to show its arrow and to
                // hide its billboards. Neither flag is cleared here; clearPlaceState resets them.
                FashionOrderSelectionHandler.instance().currentOrderSlotView = this;
                if (slotItem != null && slotItem.isTargetDisplay()) {
                    ga.fadeAllButDisplays = true;
                    ga.fadeAllButRacks = false;
                    this.orderSlotDelegate.showInfoMessage(this.getResources().getString(R.string.orderslot_place_display), 0, 3);
                } else {
                    ga.fadeAllButDisplays = false;
                    ga.fadeAllButRacks = true;
                    this.orderSlotDelegate.showInfoMessage(this.getResources().getString(R.string.orderslot_place_rack), 0, 3);
                }
            }
            // Runs for both the refused and the accepted case, so the counters follow the flags
            // just set.
            ga.refreshCounters();
        } else {
            this.clearPlaceState();
            FactoryActionsView factoryActionsView = new FactoryActionsView(this.getContext(), orderSlot.attachedCell);
            factoryActionsView.caller = this.orderSlotDelegate;
            ViewUtil.showOverlay(factoryActionsView);
        }
    }

    /**
     * Leaves placement mode: drops the stored view, clears both fade flags, refreshes the counters
     * and hides the info message; every branch of slotSelected except an accepted placement calls
     * it.
     */
    private void clearPlaceState () {
        FashionOrderSelectionHandler.instance().currentOrderSlotView = null;
        GameActivity ga = CallCenter.getGameActivity();
        ga.fadeAllButDisplays = false;
        ga.fadeAllButRacks = false;
        ga.refreshCounters();
        this.orderSlotDelegate.hideInfoMessage();
    }

    /**
     * Only the button is enabled or dimmed, not this layout; disabled uses alpha 127, since 0xFF
     * times 0.5 is 127.5 and the cast truncates.
     */
    public void setEnabled(boolean enabled) {
        this.itemButton.setEnabled(enabled);
        this.itemButton.setAlpha(enabled ? 0xFF : (int)(0xFF * 0.5f));
    }
}
