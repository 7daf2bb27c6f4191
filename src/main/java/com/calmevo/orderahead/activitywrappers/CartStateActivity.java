package com.calmevo.orderahead.activitywrappers;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.calmevo.orderahead.app.ArgumentHolders;
import com.squareup.otto.Subscribe;

/**
 * Screen working on the cart: states 0 loading, 1 failed, 2 content, with hooks run when the cart
 * or its delivery address changes.
 */
public class CartStateActivity extends ListStateActivity {

    /**
     * The bus only finds @Subscribe methods declared on the registered object's own class, so the
     * cart events are taken by this object instead of the activity.
     */
    private final Object cartListener = new Object() {
        @Subscribe
        public void cartChange(ArgumentHolders.ItemHolder event) {
            onCartUpdated();
        }

        @Subscribe
        public void itemsRemoved(ArgumentHolders.ItemListHolder event) {
            onCartUpdated();
        }

        @Subscribe
        public void cartStatusChange(ArgumentHolders.BagHolder event) {
            onCartUpdated();
        }

        @Subscribe
        public void deliveryChange(ArgumentHolders.DeliveryAddressHolder event) {
            onDeliveryChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listState = getListMode();
        register(cartListener);
    }

    /**
     * State the screen starts in; -1 shows nothing until a state is set.
     */
    protected int getListMode() {
        return -1;
    }

    public void setDisplayState(int state) {
        setListState(state);
    }

    public int getDisplayState() {
        return getListState();
    }

    public void showPage(int state) {
        setListState(state);
    }

    public void setPage(int state) {
        setListState(state);
    }

    @Override
    public View createListView(ViewGroup parent) {
        return createContentView(parent);
    }

    /**
     * View of the content state (2).
     */
    public View createContentView(ViewGroup parent) {
        return createScrollContainer(parent);
    }

    public View createScrollContainer(ViewGroup parent) {
        return super.createListView(parent);
    }

    /**
     * Runs when items are added, changed or removed, or the cart status changes.
     */
    protected void onCartUpdated() {
    }

    /**
     * Runs when the cart's delivery address changes.
     */
    protected void onDeliveryChanged() {
    }

    public void registerSubscriber(Object subscriber) {
        register(subscriber);
    }
}
