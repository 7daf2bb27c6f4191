/*
 * An expandable bar for a placed order. initialize binds the views, loads the store logo and fills
 * in the store name and address. When the order has last-4, it also wires a toggle that animates a
 * row of buttons open and closed, and buttons that switch the supplied ViewPager between the
 * status page (0) and the receipt page (1). The SHOWN/HIDDEN state is shared by expand, collapse
 * and the click handlers, and each handler collapses the row before acting. initialize must run
 * before bindOrder or updateButtonVisibility, because both read the bound views and the stored
 * pager.
 */
package com.calmevo.orderahead.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.koushikdutta.ion.Ion;
import com.calmevo.orderahead.R;
import com.calmevo.orderahead.activitywrappers.OrderAheadActivity;
import com.calmevo.orderahead.app.ActivityNavigator;
import com.calmevo.orderahead.lib.ViewAnimations;
import com.calmevo.orderahead.lib.ViewUtils;
import com.calmevo.orderahead.model.Order;

public class OrderInformationBar extends LinearLayout {

    @Bind(R.id.order_information_title_container)
    View infoContainer;

    @Bind(R.id.order_status_more_button)
    ImageView moreButton;

    @Bind(R.id.order_information_button_container)
    View buttonContainer;

    @Bind(R.id.order_information_receipt)
    View receiptButton;

    @Bind(R.id.order_information_status)
    View statusButton;

    private enum BarState {HIDDEN, SHOWN}

    /**
     * Starts HIDDEN to match the collapsed button row; it is the only guard that keeps the open
     * and close animations from repeating.
     */
    private BarState state = BarState.HIDDEN;

    /**
     * Set in initialize; until then it is null, so updateButtonVisibility would fail if called
     * earlier.
     */
    private ViewPager viewPager;

    private void toggleExpanded() {
        if (state == BarState.SHOWN) {
            collapse();
        } else {
            expand();
        }
    }

    /**
     * The guard makes expand a no-op while SHOWN. Otherwise the arrow turns from 0 to 180 degrees
     * over 300 ms while the button row grows.
     */
    private void expand() {
        if (state == BarState.HIDDEN) {
            state = BarState.SHOWN;
            ViewAnimations.rotate(moreButton, 300, 0f, 180f);
            // The row opens to the current height of the title container, so that container must
            // already be laid out; before layout its height is 0.
            ViewAnimations.expandToHeight(buttonContainer, 300, infoContainer.getHeight());
        }
    }

    /**
     * A no-op when already hidden, which lets every click handler call it unconditionally.
     */
    private void collapse() {
        if (state == BarState.SHOWN) {
            state = BarState.HIDDEN;
            ViewAnimations.rotate(moreButton, 300, 180f, 0f);
            ViewAnimations.collapse(buttonContainer, 300);
        }
    }

    /**
     * Exactly one of the two buttons is shown. On page 0 (status) the receipt button is visible so
     * the user can jump to page 1. On any other page, for example item 1, receipt is GONE and
     * status is VISIBLE.
     */
    public void updateButtonVisibility() {
        receiptButton.setVisibility(viewPager.getCurrentItem() == 0 ? VISIBLE : GONE);
        statusButton.setVisibility(viewPager.getCurrentItem() != 0 ? VISIBLE : GONE);
    }

    /**
     * Takes in an order and binds each of the view components with the internal elements of the order.
     * The status page is page 0 of the pager, the receipt page is page 1.
     */
    public void bindOrder(final Order order) {
        // Matches the buttons to the pager's current page right away; later page changes reach
        // updateButtonVisibility through the listener added in initialize.
        updateButtonVisibility();

        receiptButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                collapse();
                // Animated switch to the receipt page; the page-change listener then swaps which
                // button is visible.
                viewPager.setCurrentItem(1, true);
            }
        });

        statusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                collapse();
                viewPager.setCurrentItem(0, true);
            }
        });

        // For delivery orders the directions button is hidden and gets no click listener.
        View directionsButton = ButterKnife.findById(this, R.id.order_information_directions);
        if (order.getPreparationType().isDeliveryType()) {
            directionsButton.setVisibility(GONE);
        } else {
            directionsButton.setVisibility(VISIBLE);
            directionsButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    collapse();
                    // The context cast requires the bar to sit inside an OrderAheadActivity.
                    ActivityNavigator.openMapForOrder((OrderAheadActivity) getContext(), order);
                }
            });
        }

        ButterKnife.findById(this, R.id.order_information_call_support).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                collapse();
                ActivityNavigator.callStore((OrderAheadActivity) getContext(), order);
            }
        });
    }

    /**
     * Populates the information bar with the order's store info. The expandable
     * order buttons are only offered when {@link Order#hasLast4()} is true.
     * @param order Order we're targeting
     * @param viewPager pager holding the status and receipt pages
     */
    public void initialize(final Order order, final ViewPager viewPager) {
        // Must run first: the @Bind fields stay null until binding.
        ButterKnife.bind(this);
        this.viewPager = viewPager;
        ImageView logo = (ImageView) findViewById(R.id.logo_image);
        // Ion loads the logo URL into the image view asynchronously.
        Ion.with(logo).load(order.getStoreLogoUrl());
        logo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The logo reorders whether or not the order has last-4.
                ActivityNavigator.reorderPastOrder((OrderAheadActivity) getContext(), order);
            }
        });

        ViewUtils.setTextByIdOptional(this, R.id.store_name, order.getStoreName());
        ViewUtils.setTextByIdOptional(this, R.id.store_address, order.getStoreAddress());

        // Without last-4 the more-button container is hidden and bindOrder is never called, so the
        // receipt, status, directions and support buttons get no listeners.
        if (order.hasLast4()) {
            ButterKnife.findById(this, R.id.order_status_more_button_container).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleExpanded();
                }
            });
            // Keeps the receipt/status buttons matched to the page after both swipes and
            // setCurrentItem calls.
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageSelected(int position) {
                    updateButtonVisibility();
                }
            });
            bindOrder(order);
        } else {
            ButterKnife.findById(this, R.id.order_status_more_button_container).setVisibility(GONE);
        }
    }

    public OrderInformationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
