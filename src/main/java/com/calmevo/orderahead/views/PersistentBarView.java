/*
 * A bottom bar that swaps three layouts inside persistent_bar_container: a single action button, a
 * text message, and cart plus checkout buttons. It records the current layout in layoutResId, so
 * repeated calls for the same kind only update contents. updateBottomBar picks the layout from the
 * shared bag and sets active. After that, prep type, prep time, item and model events re-render
 * the bar from AppServices.getBag(), while bag status events only recolour the buttons. Outside
 * edit mode the view registers itself with its host OrderAheadActivity when constructed.
 */
package com.calmevo.orderahead.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.squareup.otto.Subscribe;
import com.calmevo.orderahead.R;
import com.calmevo.orderahead.activitywrappers.CartStateActivity;
import com.calmevo.orderahead.activitywrappers.OrderAheadActivity;
import com.calmevo.orderahead.app.ActivityNavigator;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.app.ArgumentHolders;
import com.calmevo.orderahead.app.ViewRenderer;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.model.Bag;
import com.calmevo.orderahead.model.StoreMenu;

/**
 * Provides appropriate bottom button when showing action buttons.
 * It listens to a number of different events and updates its UI
 * as a result of these events. These updates can be accomplished manually by running one of the update methods directly.
 */
public class PersistentBarView extends RelativeLayout {

    /**
     * Layout id currently inflated into the container; it is 0 before any show call. Each show
     * method compares against it to skip re-inflation.
     */
    private int layoutResId;

    /**
     * False until updateBottomBar first runs, so refreshButtons ignores earlier events. Nothing
     * here clears it, so later events re-render from the bag even after showActionButton or
     * setBottomText.
     */
    private boolean active = false;

    public PersistentBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor the context is not an OrderAheadActivity, so registration is
        // skipped; at runtime the cast requires the host to be one.
        if (!isInEditMode()) {
            ((OrderAheadActivity) getContext()).register(this);
        }
    }

    /**
     * A bag status change only recolours the current button and does not re-render the bar.
     */
    @Subscribe
    public void cartStatusChange(ArgumentHolders.BagHolder bagHolder) {
        updateButtonColor();
    }

    @Subscribe
    public void prepTypeChange(ArgumentHolders.PreparationTypeChangedHolder holder) {
        refreshButtons();
    }

    @Subscribe
    public void prepTimeChange(ArgumentHolders.PrepTimeChangedHolder holder) {
        refreshButtons();
    }

    @Subscribe
    public void cartChange(ArgumentHolders.ItemHolder holder) {
        refreshButtons();
    }

    @Subscribe
    public void cartOrderableChange(ArgumentHolders.ModelHolder holder) {
        refreshButtons();
    }

    /**
     * Re-reads the shared bag rather than any event payload.
     */
    private void refreshButtons() {
        if (active) {
            updateBottomBar(AppServices.getBag());
        }
    }

    /**
     * The green background applies only inside a CartStateActivity, and only to the button of the
     * layout now shown. The text layout has no button, so it is left unchanged.
     */
    private void updateButtonColor() {
        if (isInCartActivity()) {
            if (layoutResId == R.layout.persistent_bottom_button) {
                ViewRenderer.setBackgroundRes((Button) findViewById(R.id.bottom_button), R.drawable.button_green_custom);
            } else if (layoutResId == R.layout.persistent_bottom_checkout) {
                ViewRenderer.setBackgroundRes((Button) findViewById(R.id.checkout_button), R.drawable.button_green_custom);
            }
        }
    }

    private boolean isInCartActivity() {
        return getContext() instanceof CartStateActivity;
    }

    /**
     * Show the actual button using the appropriate XML and render an arbitrary button with arbitrary text and defined listener.
     *
     * @param enable True to enable button. False to disable button
     */
    public void showActionButton(String text, View.OnClickListener listener, boolean enable) {
        // Delegating first guarantees bottom_button exists before its enabled flag is set.
        showActionButton(text, listener);
        findViewById(R.id.bottom_button).setEnabled(enable);
    }

    /**
     * Show the actual button using the appropriate XML and render an arbitrary button with arbitrary text and defined listener.
     */
    public void showActionButton(String text, View.OnClickListener listener) {
        /*
        If current layout is the action button, just replace txt and click listener.
         */
        if (layoutResId != R.layout.persistent_bottom_button) {
            // Visibility is set only when the layout switches. If the same layout is already
            // present and a caller has hidden the bar, it stays hidden.
            setVisibility(VISIBLE);
            RelativeLayout container = (RelativeLayout) findViewById(R.id.persistent_bar_container);
            // Removing the old layout leaves a single inflated layout, so the id lookups below
            // find views from the new one.
            container.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.persistent_bottom_button, container);
            layoutResId = R.layout.persistent_bottom_button;
        }

        Button actionButton = (Button) findViewById(R.id.bottom_button);
        // A null text or listener keeps the previous value, letting callers update just one of
        // them.
        if (text != null) actionButton.setText(text);
        if (listener != null) actionButton.setOnClickListener(listener);

        // Recolours after any re-inflation, because the new button starts with its layout's
        // background.
        updateButtonColor();
    }

    /**
     * Render textual bottom view. If there's text, replace text.
     */
    public void setBottomText(String value) {
        if (layoutResId != R.layout.persistent_bottom_text) {
            setVisibility(VISIBLE);
            RelativeLayout container = (RelativeLayout) findViewById(R.id.persistent_bar_container);
            container.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.persistent_bottom_text, container);
            layoutResId = R.layout.persistent_bottom_text;
        }

        // A null value keeps the text from the layout or from the previous call.
        if(value != null) {
            ((TextView)ButterKnife.findById(this, R.id.bottom_text)).setText(value);
        }
    }

    public void showCheckout() {
        if (layoutResId != R.layout.persistent_bottom_checkout) {
            setVisibility(VISIBLE);
            RelativeLayout container = (RelativeLayout) findViewById(R.id.persistent_bar_container);
            container.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.persistent_bottom_checkout, container);
            layoutResId = R.layout.persistent_bottom_checkout;
            // Listeners are attached only when the checkout layout is freshly inflated; they stay
            // in place across later showCheckout calls.
            bindCartButtons();
        }
        // Button contents are refreshed on every call, even without re-inflation.
        setCartButtons(AppServices.getBag());
    }


    /********************************************** Render Function ****************************************************************/

    /**
     * Renders the bottom bar from the given bag: the checkout buttons when it can be ordered,
     * otherwise a closed or unavailable message. From then on the bar also refreshes on events.
     */
    public void updateBottomBar(Bag holder) {
        // Marks the bar as driven by the bag so the subscribed events refresh it from now on.
        active = true;
        // Bags where the tip can be edited get the checkout layout. Otherwise the message depends
        // on the menu: no menu shows closed; CLOSED shows closed_message with the fulfillment
        // label; COMING_SOON shows its own message; any other status shows not-accepting with the
        // label.
        if (holder.canEditTip()) {
            showCheckout();
        } else {
            if(holder.getMenu() == null) {
                setBottomText(getContext().getString(R.string.closed));
            } else if (holder.getMenu().getStatus() == StoreMenu.OrderStatus.CLOSED) {
                setBottomText(AppUtils.formatResource(R.string.closed_message, holder.getFulfillment().lowerLabel()));
            } else if (holder.getMenu().getStatus() == StoreMenu.OrderStatus.COMING_SOON) {
                setBottomText(getContext().getString(R.string.coming_soon_message));
            } else {
                setBottomText(AppUtils.formatResource(R.string.currently_not_accepting_orders_message, holder.getFulfillment().lowerLabel()));
            }
        }
    }


    private void bindCartButtons() {
        findViewById(R.id.cart_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityNavigator.openCart((Activity) getContext());
            }
        });
        findViewById(R.id.checkout_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityNavigator.startCheckoutDefault((Activity) getContext());
            }
        });
    }

    private void setCartButtons(Bag holder) {
        // Enabled only when the bag has at least one item; zero items disables both the cart and
        // checkout buttons.
        boolean enabled = holder.getItemCount() != 0;
        Button cart = (Button) findViewById(R.id.cart_button);
        cart.setEnabled(enabled);
        if (enabled && holder.getMenu().isOpenNow()) {
            cart.setPadding(0,0,0,0);
            cart.setText(String.valueOf(holder.getTotalCount()));
            cart.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            cart.setPadding(0, (int) (9 * getContext().getResources().getDisplayMetrics().density), 0, 0);
            cart.setText("");
            // A disabled bag gets the disabled cart icon.
            cart.setCompoundDrawablesWithIntrinsicBounds(null, getContext().getResources().getDrawable(enabled ? R.drawable.ic_button_cart : R.drawable.ic_button_cart_disabled), null, null);
        }

        Button checkout = (Button) findViewById(R.id.checkout_button);
        checkout.setEnabled(enabled);
        // Group participants see done instead of checkout.
        checkout.setText(holder.getGroupRole() != Bag.OrderType.GROUP_PARTICIPANT ? R.string.checkout : R.string.done);

        TextView tv = (TextView)ButterKnife.findById(this, R.id.current_total);
        // An open menu shows the payable text. Otherwise the row shows the item count followed by
        // the item word as pluralized by AppUtils for that count.
        tv.setText(holder.getMenu().isOpenNow() ? holder.getPayableText() : holder.getItemCount() + " " + AppUtils.pluralize(holder.getItemCount(), getContext().getString(R.string.item)));

        TextView secondary = (TextView) ButterKnife.findById(this, R.id.persistent_bar_checkout_secondary);
        // When the group has an order limit, the total is bold in the primary colour while
        // enabled, and a second line shows the formatted limit. Otherwise the total has normal
        // weight in the secondary colour and the second line is hidden.
        if(holder.getGroup() != null && holder.getGroup().hasOrderLimit()) {
            tv.setTypeface(null, enabled ? Typeface.BOLD : Typeface.NORMAL);
            tv.setTextColor(ContextCompat.getColor(getContext(), enabled ? R.color.font_primary_color : R.color.font_disabled_color));
            secondary.setVisibility(VISIBLE);
            secondary.setText(AppUtils.formatResource(R.string.persistent_bar_checkout_group_limit, AppUtils.formatPrice(holder.getGroup().getOrderLimit())));
        } else {
            tv.setTypeface(null, Typeface.NORMAL);
            tv.setTextColor(ContextCompat.getColor(getContext(), enabled ? R.color.font_secondary_color : R.color.font_disabled_color));
            secondary.setVisibility(GONE);
        }

        // Recolours the checkout button when hosted in the cart activity.
        updateButtonColor();
    }

}
