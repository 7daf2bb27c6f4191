/*
 * Drives the order confirmation screen. It resolves the cart's menu pricing, then builds a
 * ListView whose headers hold the store or group banner, the order-information rows, the payment
 * card and the item count, and whose footer holds the totals. onCreate and refresh start each load
 * and hand the resolved StoreMenu to populateOrderList; refreshSections and the Otto @Subscribe
 * handlers keep the rows and bottom bar in step with later cart changes. Fulfillment and prep-time
 * changes are wrapped in a PendingChange and run through runChange, handleChangeResult and
 * refreshAfterDelay, which re-resolve availability, warn about affected items and reload the
 * screen. Checkout results arrive through promise callbacks: success may schedule a reminder alarm
 * and opens the order information screen, while server error codes choose between treating the
 * order as placed, asking for confirmation, reloading prep times and showing an error dialog.
 */
package com.calmevo.orderahead;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.koushikdutta.ion.Ion;
import com.calmevo.orderahead.app.ActionBarTint;
import com.calmevo.orderahead.app.AppEventTracker;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.app.ViewRenderer;
import com.calmevo.orderahead.app.ErrorTypes.ItemListException;
import com.calmevo.orderahead.app.ArgumentHolders.BagHolder;
import com.calmevo.orderahead.app.ArgumentHolders.ItemHolder;
import com.calmevo.orderahead.app.ArgumentHolders.OrderPlacedHolder;
import com.calmevo.orderahead.app.ArgumentHolders.LoginStateChangedHolder;
import com.calmevo.orderahead.json.JsonObjectWrapper;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.DateTimeUtils;
import com.calmevo.orderahead.lib.DialogUtils;
import com.calmevo.orderahead.lib.ResultCallback;
import com.calmevo.orderahead.lib.ViewUtils;
import com.calmevo.orderahead.model.Bag;
import com.calmevo.orderahead.model.BagGroup;
import com.calmevo.orderahead.model.CartItem;
import com.calmevo.orderahead.model.FulfillmentType;
import com.calmevo.orderahead.model.StoreMenu;
import com.calmevo.orderahead.model.Order;
import com.calmevo.orderahead.model.OrderTiming;
import com.calmevo.orderahead.model.Store;
import com.calmevo.orderahead.views.AddDeliveryView;
import com.calmevo.orderahead.views.CheckoutTipView;
import com.calmevo.orderahead.views.CheckoutTotalsView;
import com.calmevo.orderahead.views.PersistentBarView;
import com.calmevo.orderahead.views.PrepTimeRow;
import com.segment.analytics.Properties;
import com.squareup.otto.Subscribe;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

import java.util.Calendar;
import java.util.List;

/**
 * Relies on CartDisplayActivity for the cart and progressDialog fields, the item adapter and the
 * item click listener; this subclass adds the checkout-only rows, the bottom action and order
 * placement.
 */
public class CheckoutActivity extends CartDisplayActivity {
    private TextView itemCountView;
    /**
     * Captured once in onCreate. It is true when the cart was already a set zero-tip delivery
     * order on entry, and in that case runAfterZeroTipCheck never shows the no-tip prompt.
     */
    private boolean zeroTipEligible = false;
    /**
     * Set the first time the no-tip prompt appears, so the prompt shows at most once per activity
     * instance, even if the user declines and taps checkout again.
     */
    private boolean zeroTipShown = false;
    /**
     * Runs after the cart's StoreMenu resolves. When the cart cannot check out yet,
     * applyInitialAddress runs first, so the list and bottom bar are built against the updated
     * address state.
     */
    private DoneCallback<StoreMenu> cartLoadedCallback = new DoneCallback<StoreMenu>() {
        @Override
        public void onDone(StoreMenu pricing) {
            if(!CheckoutActivity.this.cart.canCheckout()) {
                CheckoutActivity.this.applyInitialAddress();
            }

            CheckoutActivity.this.populateOrderList();
        }
    };
    /**
     * Any load failure, including a failed re-add of a past order, switches to display state 1
     * instead of building the list.
     */
    private FailCallback<Exception> cartErrorCallback = new FailCallback<Exception>() {
        @Override
        public void onFail(Exception error) {
            CheckoutActivity.this.setDisplayState(1);
        }
    };
    /**
     * Checkout button handler. showConfirmDialog also calls it with a null view to retry. The
     * zero-tip check gates it; after that the progress dialog opens and the session's checkout
     * promise fans out to three callbacks.
     */
    private View.OnClickListener checkoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CheckoutActivity.this.runAfterZeroTipCheck(new Runnable() {
                @Override
                public void run() {
                    AppEventTracker.trackEvent("checkout_attempt", AppEventTracker.buildOrderTotalProps(CheckoutActivity.this.cart));
                    AppUtils.debugLog(this, "Checking out");
                    CheckoutActivity.this.progressDialog = ProgressDialog.show(CheckoutActivity.this, "", CheckoutActivity.this.getString(R.string.checkout_progress));
                    // dismissProgressCallback is attached first as an always-callback, so the
                    // progress dialog closes on both outcomes; done and fail then route to
                    // orderPlacedCallback or orderFailedCallback.
                    AppServices.getSession().checkout(CheckoutActivity.this.cart).always(CheckoutActivity.this.dismissProgressCallback).done(CheckoutActivity.this.orderPlacedCallback).fail(CheckoutActivity.this.orderFailedCallback);
                }
            });
        }
    };
    /**
     * Reacts only when the picked type differs from the cart's current fulfillment. This filters
     * out the selection event that follows setSelection in addPrepTypeRow, and the reset made by a
     * cancelled change.
     */
    private AdapterView.OnItemSelectedListener prepTypeSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            FulfillmentType type = (FulfillmentType) parent.getAdapter().getItem(position);
            if(type != CheckoutActivity.this.cart.getFulfillment()) {
                CheckoutActivity.this.changePrepType(parent, type);
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    /**
     * Dismisses the dialog that the checkout listener opened, whatever the promise state.
     */
    private AlwaysCallback<Order, JsonObjectWrapper> dismissProgressCallback = new AlwaysCallback<Order, JsonObjectWrapper>() {
        @Override
        public void onAlways(Promise.State state, Order order, JsonObjectWrapper response) {
            CheckoutActivity.this.dismissProgress();
        }
    };
    /**
     * Shared by the normal success path and by the 1001 error path in orderFailedCallback, which
     * builds the Order from the failure response.
     */
    private DoneCallback<Order> orderPlacedCallback = new DoneCallback<Order>() {
        @Override
        public void onDone(Order order) {
            AppServices.getEventBus().post(new OrderPlacedHolder(order));
            AppEventTracker.trackOrderPlaced(CheckoutActivity.this.cart, order);
            // A reminder is scheduled only when the notification time is not -2 and the cart is
            // enabled. Example: a 30-minute wait with a notification time of 10 sets the alarm for
            // 20 minutes from now.
            if(CheckoutActivity.this.cart.getNotificationTime() != -2 && CheckoutActivity.this.cart.isEnabled()) {
                AppUtils.debugLog(this, "Sending reminder notification for " + (CheckoutActivity.this.cart.getWaitMinutes() - CheckoutActivity.this.cart.getNotificationTime()) + " minutes from now.");
                AppEventTracker.trackEvent("reminder_notification_scheduled", (new Properties()).putValue("order_id", order.getId()).putValue("time_before_pickup", Integer.valueOf(CheckoutActivity.this.cart.getNotificationTime())));
                Intent reminderIntent = new Intent(CheckoutActivity.this, OrderNotificationReceiver.class);
                reminderIntent.putExtra("com.calmevo.orderahead.PASTORDER_SELECTION", order);
                CheckoutActivity.this.scheduleReminder(reminderIntent, CheckoutActivity.this.cart.getWaitMinutes() - CheckoutActivity.this.cart.getNotificationTime(), 12, AppUtils.parseCheckCode(order.getId()));
            }

            // Clears the session's order callback before this screen goes away.
            AppServices.getSession().setOrderCallback((ResultCallback) null);
            Intent infoIntent = new Intent(CheckoutActivity.this, OrderInformationActivity.class);
            infoIntent.putExtra("com.calmevo.orderahead.PASTORDER_SELECTION", order);
            infoIntent.putExtra("com.calmevo.orderahead.FROM_ORDER_SUCCESS", true);
            infoIntent.putExtra("com.calmevo.orderahead.ORDER_INFORMATION_INDEX", 0);
            // Pickup instructions are read from the cart's store here, before clearCart runs below
            // and empties the cart.
            infoIntent.putExtra("com.calmevo.orderahead.PICKUP_INSTRUCTIONS", CheckoutActivity.this.cart.getStore().getPickupInstructions());
            CheckoutActivity.this.cart.clearCart();
            // The result is set and the activity finished before the information screen starts, so
            // back navigation from that screen does not come back to this checkout.
            CheckoutActivity.this.setResult(2);
            CheckoutActivity.this.finish();
            CheckoutActivity.this.startActivity(infoIntent);
        }
    };
    /**
     * Reads the code of the first entry in errors.oa_errors from the server response and uses it
     * to pick a recovery path.
     */
    private FailCallback<JsonObjectWrapper> orderFailedCallback = new FailCallback<JsonObjectWrapper>() {
        @Override
        public void onFail(JsonObjectWrapper response) {
            Integer errorCode = null;

            try {
                // If response is null, or any step of this chain throws NullPointerException,
                // errorCode stays null and buildFailureMessage falls back to its own handling.
                errorCode = response.getObject("errors").getArray("oa_errors").getJsonObject(0).getInt("code");
                // Code 1001 is handled as a placed order carried in the response
                if(errorCode.intValue() == 1001) {
                    CheckoutActivity.this.orderPlacedCallback.onDone(new Order(response.getObject("order")));
                    return;
                }

                // Codes 1002 and 1004 do not return. After the confirm dialog or the prep-time
                // reload starts, control still reaches the failure dialog below, and any other
                // code gets only that dialog.
                if(errorCode.intValue() == 1002) {
                    CheckoutActivity.this.showConfirmDialog();
                } else if(errorCode.intValue() == 1004) {
                    CheckoutActivity.this.handlePrepTimeChange();
                }
            } catch (NullPointerException e) {
                // Missing error details fall through to the generic failure message
            }

            // buildFailureMessage also logs a checkout_failure event, with the code when one was
            // parsed.
            CheckoutActivity.this.showFailureDialog(CheckoutActivity.this.buildFailureMessage(response, errorCode));
        }
    };

    /**
     * If the cart cannot set a fulfillment, the activity finishes before any layout is set.
     * Otherwise zeroTipEligible is captured from the cart state on entry, before any user edit,
     * and refresh starts the first load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(!this.cart.canSetFulfillment()) {
            this.finish();
        } else {
            this.setContentView(R.layout.activity_checkout);
            ActionBar actionBar = this.getSupportActionBar();
            if(actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setTitle(R.string.confirm_order);
            }

            this.zeroTipEligible = this.isZeroTipDelivery();
            this.refresh((View) null);
        }
    }

    /**
     * Bag events end the screen with result 2 once the user is no longer a group member. Otherwise
     * the action bar tint and the group header are rebound, so the header's icon and text follow
     * the current group lock state.
     */
    @Subscribe
    public void cartStatusChange(BagHolder event) {
        if(!AppServices.getBag().isGroupMember()) {
            this.setResult(2);
            this.finish();
        } else {
            ActionBarTint.styleActionBar(this);
            this.bindGroupHeader((View) ButterKnife.findById(this, R.id.group_confirmed_header));
        }

    }

    /**
     * Also called directly with a null event from refreshDisplay and populateOrderList.
     * itemCountView stays null until populateOrderList builds the order header, so earlier events
     * do nothing. Example: 3 items give "3" followed by the item word from pluralize.
     */
    @Subscribe
    public void cartChange(ItemHolder event) {
        if(this.itemCountView != null) {
            this.itemCountView.setText(AppUtils.format("%d %s", new Object[]{Integer.valueOf(this.cart.getTotalCount()), AppUtils.pluralize(this.cart.getTotalCount(), this.getString(R.string._item))}));
        }

    }

    /**
     * A login change reloads the whole screen, because the name row and the group-notify row
     * depend on isLoggedIn.
     */
    @Subscribe
    public void loginStateChange(LoginStateChangedHolder event) {
        this.refresh((View) null);
    }

    /**
     * True only when all three conditions hold: tip mode SET, tip amount 0, and a delivery-type
     * fulfillment.
     */
    private boolean isZeroTipDelivery() {
        return this.cart.getTipType() == Bag.TipMode.SET && this.cart.getTipAmount() == 0 && this.cart.getFulfillment().isDeliveryType();
    }

    /**
     * Prompts only if the cart has become a zero-tip delivery since the screen opened and the
     * prompt has not yet been shown. Yes runs the action. No closes the dialog without running it,
     * and because zeroTipShown is already set, the next tap goes straight to checkout.
     */
    public void runAfterZeroTipCheck(final Runnable action) {
        if(!this.zeroTipEligible && this.isZeroTipDelivery() && !this.zeroTipShown) {
            this.zeroTipShown = true;
            AppEventTracker.trackEvent("zero_tip_modal_checkout_viewed");

            (new AlertDialog.Builder(this)).setTitle(R.string.no_delivery_tip_dialog_title).setMessage(R.string.no_delivery_tip_dialog_message).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppEventTracker.trackEvent("zero_tip_modal_checkout_accepted");
                    action.run();
                }
            }).setNegativeButton(R.string.no, (DialogInterface.OnClickListener) null).show();
        } else {
            action.run();
        }

    }

    /**
     * The checks run in order. A missing store finishes with no result set. An address that can no
     * longer be edited finishes with result 20. Otherwise the header message is refreshed, but
     * only when the store has menu hours.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(!ActionBarTint.hasStore()) {
            this.finish();
        } else if(!this.cart.canEditAddress()) {
            this.setResult(20);
            this.finish();
        } else if(this.cart.getStore().hasMenuHours()) {
            this.updateCheckoutMessage();
        }

    }

    @Override
    protected boolean isCheckoutMode() {
        return true;
    }

    /**
     * Called with a null view from onCreate, the login handler, handlePrepTimeChange and the
     * change flows. It shows the loading state, then either rebuilds the cart from a past order
     * passed in the intent or resolves the current cart's menu.
     */
    public void refresh(View view) {
        Intent intent = this.getIntent();
        final Order pastOrder = (Order) intent.getParcelableExtra("com.calmevo.orderahead.PASTORDER_SELECTION");
        // The extra is removed after it is read, so later refreshes of this activity do not add
        // the past order's items again.
        intent.removeExtra("com.calmevo.orderahead.PASTORDER_SELECTION");
        this.setDisplayState(0);
        if(pastOrder != null) {
            // On success, the price-change toast compares the past order with the rebuilt cart,
            // delivery orders take the past order's address, and the normal loaded path runs. On
            // failure the error state is shown.
            this.cart.addItem(pastOrder, new ResultCallback<Order>() {
                @Override
                public void onResult(boolean success, Order order) {
                    if(success) {
                        CheckoutActivity.this.showPriceChangeToast(pastOrder);
                        if(CheckoutActivity.this.cart.isDeliveryOrder()) {
                            CheckoutActivity.this.applyPastOrder(pastOrder);
                        }

                        CheckoutActivity.this.cartLoadedCallback.onDone(CheckoutActivity.this.cart.getMenu());
                    } else {
                        CheckoutActivity.this.cartErrorCallback.onFail(new Exception());
                    }

                }
            });
            AppEventTracker.trackEvent("created_bag_from_past_order", (new Properties()).putValue("price", Double.valueOf(pastOrder.getTotal() / 100.0D)).putValue("past_order", pastOrder.getId()).putValue("store_id", pastOrder.getStoreId()).putValue("store", pastOrder.getStoreName()));
        } else {
            // With no past order and no cart items there is nothing to confirm, so the screen
            // closes.
            if(!ActionBarTint.hasCartItems()) {
                this.finish();
                return;
            }

            // An unlocked group participant is marked as submitted on entry. The menu resolve
            // below runs either way. If submission fails, the dialog's OK button closes the bag
            // and finishes the screen.
            if(this.cart.getGroupRole() == Bag.OrderType.GROUP_PARTICIPANT && !this.cart.isGroupLocked()) {
                this.progressDialog = ProgressDialog.show(this, this.getString(R.string.checkout_group_dialog_title), this.getString(R.string.checkout_group_dialog_progress));
                this.cart.setGroupSubmitted(true).always(new AlwaysCallback<BagGroup, Exception>() {
                    @Override
                    public void onAlways(Promise.State state, BagGroup group, Exception error) {
                        // progressDialog is cleared only when dismissSafely returns a non-null
                        // value.
                        if(DialogUtils.dismissSafely(CheckoutActivity.this.progressDialog) != null) {
                            CheckoutActivity.this.progressDialog = null;
                        }
                    }
                }).fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception error) {
                        (new android.app.AlertDialog.Builder(CheckoutActivity.this)).setTitle(R.string.checkout_group_dialog_title).setMessage(R.string.checkout_group_done_error).setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppServices.getBag().closeBag(true);
                                CheckoutActivity.this.finish();
                            }
                        }).show();
                    }
                });
            }

            // Resolves the cart's menu against the cart. Success builds the list through
            // cartLoadedCallback, and failure shows the error state.
            this.cart.getMenu().resolve(this.cart).done(this.cartLoadedCallback).fail(this.cartErrorCallback);
        }

    }

    /**
     * Compares the past order's amount with the cart's total price. Any difference, up or down,
     * shows a short toast (length 0); a null order shows nothing.
     */
    private void showPriceChangeToast(Order order) {
        if(order != null && order.getAmount() != this.cart.getTotalPrice()) {
            Toast.makeText(this, this.getString(R.string.checkout_past_order_price_change), 0).show();
        }

    }

    /**
     * When selectOrderAddress returns -1, nothing is rebound. Any other value triggers
     * onCartUpdated, which refreshes the delivery view and the bottom bar.
     */
    public void applyPastOrder(Order order) {
        if(this.cart.selectOrderAddress(order, AppServices.getSession()) != -1) {
            this.onCartUpdated();
        }

    }

    /**
     * Acts only in display state 2, which populateOrderList sets, so the ListView and its header
     * rows exist before they are touched.
     */
    @Override
    public void refreshDisplay() {
        if(this.getDisplayState() == 2) {
            ((ListView) this.findViewById(R.id.shared_view_group)).invalidateViews();
            this.refreshSections();
            this.cartChange((ItemHolder) null);
        }

    }

    /**
     * Supplies the ListView that populateOrderList fills later. It is inflated without attaching,
     * so placement is left to the caller.
     */
    @Override
    public View createContentView(ViewGroup parent) {
        return LayoutInflater.from(this).inflate(R.layout.shared_view_group, parent, false);
    }

    /**
     * Shows the given message view (visibility 0 is VISIBLE) and hides the header divider (8 is
     * GONE). Either view may be missing from the layout, and is then skipped.
     */
    private void setHeaderText(int textViewId, String message) {
        TextView textView = (TextView) this.findViewById(textViewId);
        if(textView != null) {
            textView.setVisibility(0);
            textView.setText(message);
        }

        View divider = this.findViewById(R.id.header_divider_view);
        if(divider != null) {
            divider.setVisibility(8);
        }

    }

    /**
     * Shows at most one message, in priority order: preorder opening time, pay-later store, long
     * delivery prep, scaling prep time, busy store. Only the first matching case is shown, even
     * when later ones also hold.
     */
    private void updateCheckoutMessage() {
        StoreMenu pricing = this.cart.getMenu();
        if(pricing.isOpenLater()) {
            String preorderTime = pricing.getOpeningText();
            // An open-later menu with empty opening text shows nothing, and the later cases are
            // not tried.
            if(preorderTime.length() > 0) {
                this.setHeaderText(R.id.custom_checkout_message, AppUtils.formatResource(R.string.checkout_preorder_message, new Object[]{this.cart.getFulfillment().label, preorderTime}));
            }
        } else if(this.cart.getStore().getSupportedPaymentType() == 1) {
            this.setHeaderText(R.id.custom_checkout_message, this.getString(R.string.checkout_payment_later));
        } else if(this.cart.getStore().hasLongPrepDuration() && this.cart.getFulfillment().isDeliveryType()) {
            // Example: a remote driver pickup prep duration of 45 fills the busy message with 45
            // and the minute word from pluralize.
            int prepMinutes = this.cart.getStore().getRemoteDriverPickupPrepDuration();
            this.setHeaderText(R.id.custom_notification_message, String.format(this.getString(R.string.checkout_delivery_busy_message), new Object[]{Integer.valueOf(prepMinutes), AppUtils.pluralize(prepMinutes, this.getString(R.string.minute))}));
        } else if(this.cart.hasScalingPrepTime()) {
            this.setHeaderText(R.id.custom_notification_message, this.getString(R.string.checkout_large_order_warning));
        } else if(this.cart.getStore().isBusyNow()) {
            this.setHeaderText(R.id.custom_notification_message, this.getString(R.string.busy_message));
        }

    }

    /**
     * Does nothing unless the role read from AppServices.getBag() is GROUP_PARTICIPANT and the
     * header exists. A locked group gets the green checkmark and the items-added text; an open
     * group gets the blue edit icon and the open-order text.
     */
    private void bindGroupHeader(View header) {
        if(AppServices.getBag().getGroupRole() == Bag.OrderType.GROUP_PARTICIPANT && header != null) {
            TextView primaryText = (TextView) ButterKnife.findById(header, R.id.primary_text);
            if(AppServices.getBag().isGroupLocked()) {
                ViewUtils.setImageResById(header, R.id.success_icon, R.drawable.ic_checkmark_success);
                primaryText.setText(R.string.checkout_group_items_successfully_added);
                primaryText.setTextColor(ContextCompat.getColor(this, R.color.button_green_fill));
                ViewUtils.setTextByIdOptional(header, R.id.secondary_text, this.getString(R.string.checkout_group_items_added_messsage));
            } else {
                ViewUtils.setImageResById(header, R.id.success_icon, R.drawable.ic_edit_success);
                primaryText.setText(R.string.checkout_group_order_open_title);
                primaryText.setTextColor(ContextCompat.getColor(this, R.color.button_blue_fill));
                ViewUtils.setTextByIdOptional(header, R.id.secondary_text, this.getString(R.string.checkout_group_order_open_message));
            }
        }

    }

    /**
     * Fills the store banner with the name and the address, plus the distance with a "mi" suffix
     * when the session has a location. The featured image is either loaded with Ion or set to the
     * stub drawable. The header is added as a selectable row.
     */
    private void addStoreHeader(LayoutInflater inflater, ListView listView) {
        Store store = this.cart.getStore();
        View header = inflater.inflate(R.layout.custom_store_menu_header, listView, false);
        ViewUtils.setTextByIdOptional(header, R.id.primary_text, store.getDisplayName());
        ViewUtils.setTextByIdOptional(header, R.id.secondary_main_text, store.getAddress());
        ((View) ButterKnife.findById(header, R.id.front_container)).setMinimumHeight((int) this.getResources().getDimension(R.dimen.oa_featured_full_height));
        if(AppServices.getSession().getLocation() != null) {
            ViewUtils.setTextByIdOptional(header, R.id.secondary_side_text, AppUtils.format("%s mi", new Object[]{Double.valueOf(store.getDistanceFrom(AppServices.getSession()))}));
        }

        ImageView featuredImage = (ImageView) ButterKnife.findById(header, R.id.store_featured_image);
        featuredImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if(store.getImageThumbUrl() != null) {
            Ion.with(featuredImage).load(store.getLargeImageUrl());
        } else {
            featuredImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ui_feature_stub_image));
        }

        listView.addHeaderView(header);
    }

    /**
     * Builds the list from top to bottom: group or store header, order-information rows, the
     * optional payment section, the "your order" header with the item count, the cart items from
     * CartItemAdapter and, when prices are shown, a totals footer. refreshSections and
     * updateCheckoutMessage then fill views that they look up by id.
     */
    private void populateOrderList() {
        this.setDisplayState(2);
        ListView listView = (ListView) this.findViewById(R.id.shared_view_group);
        listView.setPadding(0, 0, 0, (int) this.getResources().getDimension(R.dimen.oa_activity_view_padding));
        LayoutInflater inflater = LayoutInflater.from(this);
        if(this.cart.getGroupRole() == Bag.OrderType.GROUP_PARTICIPANT) {
            View groupHeader = inflater.inflate(R.layout.group_confirmed_header, listView, false);
            this.bindGroupHeader(groupHeader);
            // Passing false makes this header non-selectable. Rows added with the one-argument
            // addHeaderView stay clickable.
            listView.addHeaderView(groupHeader, (Object) null, false);
        } else {
            this.addStoreHeader(inflater, listView);
        }

        this.addOrderInfoHeaders(inflater, listView);
        // The payment section depends on hasTipOption. Its card row opens CardListActivity, and
        // updatePaymentCard later binds the session's current card into it.
        if(this.cart.hasTipOption()) {
            View cardsHeader = inflater.inflate(R.layout.custom_store_menu_group_header, listView, false);
            ViewUtils.setTextByIdOptional(cardsHeader, R.id.left_aligned_text, this.getString(R.string.payment_cards_header));
            listView.addHeaderView(cardsHeader, (Object) null, false);
            if(this.cart.hasTipOption()) {
                View cardRow = inflater.inflate(R.layout.custom_checkout_payment_card, listView, false);
                cardRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(CheckoutActivity.this, CardListActivity.class);
                        CheckoutActivity.this.startActivity(intent);
                    }
                });
                listView.addHeaderView(cardRow, (Object) null, false);
            }
        }

        RelativeLayout orderHeader = (RelativeLayout) inflater.inflate(R.layout.custom_store_menu_group_header, listView, false);
        ViewUtils.setTextByIdOptional(orderHeader, R.id.left_aligned_text, this.getString(R.string.checkout_your_order));
        // Kept in a field so that cartChange can update the count on later item events.
        this.itemCountView = (TextView) ButterKnife.findById(orderHeader, R.id.right_aligned_text);
        this.cartChange((ItemHolder) null);
        listView.addHeaderView(orderHeader, (Object) null, false);
        if(this.cart.getStore().showsPrices()) {
            CheckoutTotalsView totalsView = (CheckoutTotalsView) inflater.inflate(R.layout.checkout_order_breakdown, listView, false);
            totalsView.bindTotals();
            listView.addFooterView(totalsView, (Object) null, false);
        }

        listView.setAdapter(new CartDisplayActivity.CartItemAdapter(this, this.cart));
        listView.setOnItemClickListener(this.itemClickListener);
        this.refreshSections();
        this.updateCheckoutMessage();
    }

    /**
     * Runs once the list is built and again from refreshDisplay. The delivery, reminder, totals
     * and payment helpers check the same cart conditions that decided whether their rows were
     * added.
     */
    private void refreshSections() {
        this.updateDeliveryView();
        this.updateReminderRow();
        this.updateTotalsView();
        this.updateBottomBar();
        this.updatePaymentCard();
    }

    /**
     * View handler: passes the tapped view to the tip view, then recomputes the totals and the
     * bottom bar, whose button text includes the payable amount.
     */
    public void setCheckoutTip(View view) {
        ((CheckoutTipView) this.findViewById(R.id.checkout_tip_view)).setCheckoutTip(view);
        this.setFinalTotal(view);
    }

    /**
     * The breakdown footer is absent when the store hides prices, so the lookup may return null.
     */
    public void setFinalTotal(View view) {
        CheckoutTotalsView totalsView = (CheckoutTotalsView) ButterKnife.findById(this, R.id.checkout_order_breakdown);
        if(totalsView != null) {
            totalsView.refresh();
        }

        this.updateBottomBar();
    }

    private void updatePaymentCard() {
        if(this.cart.hasTipOption()) {
            ViewRenderer.bindPaymentCard(this.findViewById(R.id.shared_payment_card_item), AppServices.getSession().getCurrentCard());
        }

    }

    private void updateTotalsView() {
        if(this.cart.getStore().showsPrices()) {
            ((CheckoutTotalsView) this.findViewById(R.id.checkout_order_breakdown)).bindTotals();
        }

    }

    /**
     * Chooses one bar state in order. Group participants get a Close button that toasts and
     * finishes with result 2. A closed menu shows the closed text. A met minimum with a ready
     * address shows the enabled order button. A ready address below the minimum shows a disabled
     * minimum notice. Anything else shows a disabled address prompt.
     */
    private void updateBottomBar() {
        PersistentBarView bar = (PersistentBarView) this.findViewById(R.id.persistent_bar);
        if(this.cart.getGroupRole() == Bag.OrderType.GROUP_PARTICIPANT) {
            bar.showActionButton(this.getString(R.string.close), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(CheckoutActivity.this.getApplicationContext(), String.format(CheckoutActivity.this.getString(R.string.checkout_participant_success), new Object[]{CheckoutActivity.this.cart.getUserName()}), 0).show();
                    CheckoutActivity.this.setResult(2);
                    CheckoutActivity.this.finish();
                }
            });
        } else if(this.cart.getMenu().getStatus() == StoreMenu.OrderStatus.CLOSED) {
            bar.setBottomText(AppUtils.formatResource(R.string.closed_message, new Object[]{this.cart.getFulfillment().lowerLabel()}));
        } else if(this.cart.meetsOrderMinimum() && this.cart.isAddressReady()) {
            // The button text is checkout_button_order formatted with the fulfillment label. Only
            // for the store's default payment type is it followed by ": ", the payable text and
            // the total word.
            bar.showActionButton(AppUtils.format("%s%s", new Object[]{AppUtils.format(this.getResources().getString(R.string.checkout_button_order), new Object[]{this.cart.getFulfillment().label}), this.cart.getStore().isDefaultPaymentType() ? ": " + this.cart.getPayableText() + " " + this.getResources().getString(R.string.checkout_button_total) : ""}), this.checkoutClickListener, true);
        } else if(this.cart.isAddressReady()) {
            // Example: a pickup order under the minimum shows the formatDollars amount of that
            // minimum, then "pickup minimum", with no click listener.
            bar.showActionButton(AppUtils.format("%s %s minimum", new Object[]{AppUtils.formatDollars(this.cart.getStore().getOrderDollarMinimum(this.cart.getFulfillment())), this.cart.getFulfillment().label.toLowerCase()}), (View.OnClickListener) null, false);
        } else {
            bar.showActionButton(this.getString(R.string.checkout_input_address_warning), (View.OnClickListener) null, false);
        }

    }

    /**
     * With a positive delay, the order change is awaited and refresh is then posted after the
     * delay on a new Handler; a failed change refreshes at once. With zero delay, the change is
     * started and refresh runs immediately, without waiting on its promise.
     */
    private void refreshAfterDelay(PendingChange change, final long delay) {
        this.setDisplayState(0);
        if(delay > 0L) {
            change.applyOrderChange().done(new DoneCallback<StoreMenu>() {
                @Override
                public void onDone(StoreMenu pricing) {
                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CheckoutActivity.this.refresh((View) null);
                        }
                    }, delay);
                }
            }).fail(new FailCallback<Exception>() {
                @Override
                public void onFail(Exception error) {
                    CheckoutActivity.this.refresh((View) null);
                }
            });
        } else {
            change.applyOrderChange();
            this.refresh((View) null);
        }

    }

    /**
     * delay tells whether runChange showed a progress dialog: true maps to no wait, false to 150
     * ms before refreshing. If the resolved availability is not open now, only the invalid-change
     * message appears, with the cancel listener passed as its button listener.
     */
    private void handleChangeResult(final PendingChange change, final boolean delay) {
        StoreMenu changedOrder = change.getChangedOrder();
        final DialogInterface.OnClickListener cancelListener = change.getCancelListener();
        if(!changedOrder.isOpenNowRefreshed()) {
            DialogUtils.showMessageWithListener(this.getSupportFragmentManager(), this.getString(R.string.notice), change.getInvalidMessage(), this.getString(R.string.okay), cancelListener);
        } else {
            // applyFulfillmentChange only checks the change. The cart change itself is applied
            // later, in refreshAfterDelay.
            change.applyFulfillmentChange().done(new DoneCallback<Bag>() {
                @Override
                public void onDone(Bag bag) {
                    CheckoutActivity.this.refreshAfterDelay(change, delay ? 0L : 150L);
                }
            }).fail(new FailCallback<ItemListException>() {
                @Override
                public void onFail(ItemListException error) {
                    // Items carried by the ItemListException are joined by menu item name, for
                    // example "Latte, Bagel", into a two-button dialog. Confirming applies the
                    // change with no delay; the other button runs the cancel listener. Without an
                    // item list, the change is cancelled directly.
                    List items = error.items;
                    if(items != null) {
                        String itemNames = AppUtils.joinWith(", ", items, new AppUtils.Stringifier<CartItem>() {
                            @Override
                            public String stringify(CartItem item) {
                                return item.getMenuItemName();
                            }
                        });
                        DialogUtils.showTwoButtonDialog(CheckoutActivity.this.getSupportFragmentManager(), CheckoutActivity.this.getString(R.string.notice), change.buildItemsMessage(itemNames), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CheckoutActivity.this.refreshAfterDelay(change, 0L);
                            }
                        }, cancelListener);
                    } else if(cancelListener != null) {
                        // Called with a null dialog and 0, because no dialog exists here. The
                        // prep-type cancel listener ignores both arguments.
                        cancelListener.onClick((DialogInterface) null, 0);
                    }

                }
            });
        }

    }

    /**
     * Resolves the changed availability, then hands off to handleChangeResult. Example: fresh
     * availability that can fulfill the cart shows no dialog, and later gets the 150 ms refresh
     * delay.
     */
    private void runChange(final PendingChange change) {
        StoreMenu changedOrder = change.getChangedOrder();
        // A progress dialog is shown only when the changed order has to be resolved first
        boolean showProgress = changedOrder.isStale() || !changedOrder.canFulfill(this.cart);
        if(showProgress) {
            this.progressDialog = ProgressDialog.show(this, change.getTitle(), change.getMessage());
        }

        // Copied into a final local so the anonymous callbacks can read it.
        final boolean progressShown = showProgress;
        // A failed resolve closes any progress dialog and cancels the change.
        changedOrder.resolve(this.cart).done(new DoneCallback<StoreMenu>() {
            @Override
            public void onDone(StoreMenu pricing) {
                if(progressShown) {
                    CheckoutActivity.this.dismissProgress();
                }

                CheckoutActivity.this.handleChangeResult(change, progressShown);
            }
        }).fail(new FailCallback<Exception>() {
            @Override
            public void onFail(Exception error) {
                if(progressShown) {
                    CheckoutActivity.this.dismissProgress();
                }

                DialogInterface.OnClickListener cancelListener = change.getCancelListener();
                if(cancelListener != null) {
                    cancelListener.onClick((DialogInterface) null, 0);
                }
            }
        });
    }

    /**
     * Wraps a new fulfillment type at the cart's current time slot. Its cancel listener moves the
     * spinner back to the cart's current fulfillment index, and prepTypeSelectedListener then
     * ignores that selection as unchanged.
     */
    private void changePrepType(final AdapterView<?> view, final FulfillmentType type) {
        this.runChange(new PendingChange() {
            @Override
            public StoreMenu getChangedOrder() {
                return CheckoutActivity.this.cart.getStore().getAvailabilityForSchedule(type, CheckoutActivity.this.cart.getTimeSlot());
            }

            @Override
            public String getTitle() {
                return CheckoutActivity.this.getString(R.string.checkout_change_prep_type_title);
            }

            @Override
            public String getMessage() {
                return AppUtils.format(CheckoutActivity.this.getString(R.string.checkout_change_prep_type_text), new Object[]{type.lowerLabel()});
            }

            @Override
            public String buildItemsMessage(String itemNames) {
                return AppUtils.format(CheckoutActivity.this.getString(R.string.checkout_change_prep_type_items), new Object[]{type.lowerLabel(), itemNames});
            }

            @Override
            public Promise<Bag, ItemListException, Number> applyFulfillmentChange() {
                return CheckoutActivity.this.cart.checkFulfillment(type);
            }

            @Override
            public Promise<StoreMenu, Exception, Number> applyOrderChange() {
                return CheckoutActivity.this.cart.setFulfillment(type);
            }

            @Override
            public String getInvalidMessage() {
                return AppUtils.formatResource(R.string.checkout_change_prep_type_invalid, new Object[]{type.lowerLabel()});
            }

            @Override
            public DialogInterface.OnClickListener getCancelListener() {
                return new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        view.setSelection(CheckoutActivity.this.cart.indexOfFulfillment());
                    }
                };
            }
        });
    }

    /**
     * Same flow for a new time at the current fulfillment. The cancel listener is null, so a
     * rejected or cancelled time change reverts nothing, and the explicit null checks in
     * handleChangeResult and runChange skip it.
     */
    private void changePrepTime(final OrderTiming timing) {
        this.runChange(new PendingChange() {
            @Override
            public StoreMenu getChangedOrder() {
                return CheckoutActivity.this.cart.getStore().getAvailabilityForSchedule(CheckoutActivity.this.cart.getFulfillment(), timing);
            }

            @Override
            public String getTitle() {
                return CheckoutActivity.this.getString(R.string.checkout_change_prep_type_title);
            }

            @Override
            public String getMessage() {
                return AppUtils.formatResource(R.string.checkout_change_prep_time_text, new Object[]{CheckoutActivity.this.cart.getFulfillment().label.toLowerCase(), timing.prepTimeMessage()});
            }

            @Override
            public String buildItemsMessage(String itemNames) {
                return AppUtils.format(CheckoutActivity.this.getString(R.string.checkout_change_prep_time_items), new Object[]{itemNames});
            }

            @Override
            public Promise<Bag, ItemListException, Number> applyFulfillmentChange() {
                return CheckoutActivity.this.cart.checkTime(timing);
            }

            @Override
            public Promise<StoreMenu, Exception, Number> applyOrderChange() {
                return CheckoutActivity.this.cart.applyTimeSlot(timing);
            }

            @Override
            public String getInvalidMessage() {
                return CheckoutActivity.this.getString(R.string.checkout_change_prep_time_invalid);
            }

            @Override
            public DialogInterface.OnClickListener getCancelListener() {
                return null;
            }
        });
    }

    /**
     * Row order: section header, then the prep type spinner. Non-participants get the prep time
     * row and, for delivery, the address row. Participants get the name row and, when logged out,
     * the group-notify row. The reminder row comes last when the cart is enabled, which matches
     * the check in updateReminderRow.
     */
    private void addOrderInfoHeaders(LayoutInflater inflater, ListView listView) {
        RelativeLayout header = (RelativeLayout) inflater.inflate(R.layout.custom_store_menu_group_header, listView, false);
        ViewUtils.setTextByIdOptional(header, R.id.left_aligned_text, this.getString(R.string.checkout_order_information));
        listView.addHeaderView(header, (Object) null, false);
        this.addPrepTypeRow(inflater, listView);
        if(this.cart.getGroupRole() != Bag.OrderType.GROUP_PARTICIPANT) {
            this.addPrepTimeRow(inflater, listView);
            if(this.cart.getFulfillment().isDeliveryType()) {
                this.addDeliveryRow(inflater, listView);
            }
        } else {
            this.addNameRow(inflater, listView);
            if(!AppServices.getSession().isLoggedIn()) {
                this.addGroupNotifyRow(inflater, listView);
            }
        }

        if(this.cart.isEnabled()) {
            this.addReminderRow(inflater, listView);
        }

    }

    /**
     * A picked date becomes an OrderTiming and goes through changePrepTime. The selected flag is
     * not read.
     */
    private void addPrepTimeRow(LayoutInflater inflater, ListView listView) {
        PrepTimeRow row = (PrepTimeRow) inflater.inflate(R.layout.custom_prep_time_row, listView, false);
        row.setPadding((int) this.getResources().getDimension(R.dimen.oa_listview_icon_padding), 0, (int) this.getResources().getDimension(R.dimen.oa_listview_group_side_padding), 0);
        row.setOnDateTimeSelectedListener(new DialogUtils.DateSelectedListener() {
            @Override
            public void onDateSelected(Calendar calendar, boolean selected) {
                CheckoutActivity.this.changePrepTime(new OrderTiming(calendar));
            }
        });
        listView.addHeaderView(row);
    }

    /**
     * The add_delivery_view layout holds the view that updateDeliveryView finds by id and binds to
     * the cart.
     */
    private void addDeliveryRow(LayoutInflater inflater, ListView listView) {
        View row = inflater.inflate(R.layout.add_delivery_view, listView, false);
        int padding = (int) this.getResources().getDimension(R.dimen.oa_listview_padding);
        row.setPadding(padding, 0, padding, 0);
        listView.addHeaderView(row, (Object) null, false);
    }

    /**
     * Generic row builder. Each null argument skips its step, and only rows with a listener get
     * the selector background. rowId lets later code find the row, as updateReminderRow does with
     * notification_row.
     */
    private void addIconRow(LayoutInflater inflater, ListView listView, Integer rowId, Integer iconRes, String text, View.OnClickListener listener) {
        View row = inflater.inflate(R.layout.item_icon_one_line_text_group, listView, false);
        if(rowId != null) {
            row.setId(rowId.intValue());
        }

        if(iconRes != null) {
            ViewUtils.setImageResById(row, R.id.image_icon, iconRes.intValue());
        }

        if(text != null) {
            ViewUtils.setTextByIdOptional(row, R.id.primary_text, text);
        }

        if(listener != null) {
            row.setOnClickListener(listener);
            AppUtils.setBackgroundCompat(row, ContextCompat.getDrawable(this, R.drawable.oa_list_item_selector_background));
        }

        listView.addHeaderView(row);
    }

    /**
     * Shows the cart's user name, or a set-name prompt when there is none. Logged-out users edit
     * the name in a dialog that saves the cart on Set; logged-in users only get a toast with the
     * current name.
     */
    private void addNameRow(LayoutInflater inflater, ListView listView) {
        final View row = inflater.inflate(R.layout.item_icon_one_line_text_group, listView, false);
        ViewUtils.setImageResById(row, R.id.image_icon, R.drawable.ic_yourinfo_groupinfo);
        final TextView nameText = (TextView) ButterKnife.findById(row, R.id.primary_text);
        nameText.setText(this.cart.hasUserName() ? this.cart.getUserName() : this.getString(R.string.checkout_set_name_text));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!AppServices.getSession().isLoggedIn()) {
                    View dialogView = LayoutInflater.from(CheckoutActivity.this).inflate(R.layout.alert_edit_name, (ViewGroup) null, false);
                    final EditText nameEdit = (EditText) ButterKnife.findById(dialogView, R.id.text_edit1);
                    if(CheckoutActivity.this.cart.hasUserName()) {
                        nameEdit.setText(CheckoutActivity.this.cart.getUserName());
                    }

                    (new android.app.AlertDialog.Builder(CheckoutActivity.this)).setTitle(R.string.checkout_set_name_title).setView(dialogView).setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CheckoutActivity.this.cart.setUserName(nameEdit.getText().toString());
                            nameText.setText(CheckoutActivity.this.cart.getUserName());
                            Toast.makeText(CheckoutActivity.this, String.format(CheckoutActivity.this.getString(R.string.checkout_set_name_toast), new Object[]{CheckoutActivity.this.cart.getUserName()}), 0).show();
                            CheckoutActivity.this.cart.save();
                        }
                    }).setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null).show();
                    // Focus and keyboard are requested right after show, so the name field is
                    // ready for typing.
                    AppUtils.focusAndShowKeyboard(nameEdit.getContext(), nameEdit);
                } else {
                    Toast.makeText(CheckoutActivity.this, String.format(CheckoutActivity.this.getString(R.string.checkout_name_press_toast), new Object[]{CheckoutActivity.this.cart.getUserName()}), 0).show();
                }

            }
        });
        AppUtils.setBackgroundCompat(row, ContextCompat.getDrawable(this, R.drawable.oa_list_item_selector_background));
        listView.addHeaderView(row);
    }

    private void addReminderRow(LayoutInflater inflater, ListView listView) {
        this.addIconRow(inflater, listView, Integer.valueOf(R.id.notification_row), Integer.valueOf(R.drawable.ic_checkout_reminder), (String) null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckoutActivity.this.setNotificationTime(view);
            }
        });
    }

    private void addGroupNotifyRow(LayoutInflater inflater, ListView listView) {
        this.addIconRow(inflater, listView, (Integer) null, Integer.valueOf(R.drawable.ic_checkout_reminder), "Get notified on checkout", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckoutActivity.this.startActivity(new Intent(CheckoutActivity.this, GroupSignupActivity.class));
            }
        });
    }

    /**
     * The spinner starts at the cart's fulfillment index. For a store with exactly one type, or
     * for a group participant, a touch listener returns true for every event, so the dropdown
     * never opens, and a toast on finger-up (action 1) explains why. Only in the other case is the
     * selection listener attached.
     */
    private void addPrepTypeRow(LayoutInflater inflater, ListView listView) {
        View row = inflater.inflate(R.layout.custom_prep_type_spinner, listView, false);
        Spinner spinner = (Spinner) ButterKnife.findById(row, R.id.prep_type_spinner);
        spinner.setAdapter(new CheckoutActivity.PrepTypeAdapter(this.cart.getStore()));
        spinner.setSelection(this.cart.indexOfFulfillment());
        if(this.cart.getStore().getPreparationTypes().length == 1) {
            spinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if(event.getAction() == 1) {
                        Toast.makeText(CheckoutActivity.this, String.format("Sorry, this merchant only offers %s", new Object[]{CheckoutActivity.this.cart.getFulfillment().lowerLabel()}), 0).show();
                    }

                    return true;
                }
            });
        } else if(this.cart.getGroupRole() == Bag.OrderType.GROUP_PARTICIPANT) {
            spinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if(event.getAction() == 1) {
                        Toast.makeText(CheckoutActivity.this, String.format(CheckoutActivity.this.getString(R.string.group_order_set_for_toast), new Object[]{CheckoutActivity.this.cart.getFulfillment().lowerLabel()}), 0).show();
                    }

                    return true;
                }
            });
        } else {
            spinner.setOnItemSelectedListener(this.prepTypeSelectedListener);
        }

        listView.addHeaderView(row);
    }

    @Override
    public void showAddressSearch() {
        AppEventTracker.trackEvent("delivery_search_viewed", (new Properties()).putValue(this.getAnalyticsSource(), Integer.valueOf(1)));
        super.showAddressSearch();
    }

    /**
     * After the base class handles the update, the delivery view and the bottom bar are rebound,
     * because address readiness decides the order button.
     */
    @Override
    protected void onCartUpdated() {
        super.onCartUpdated();
        this.updateDeliveryView();
        this.updateBottomBar();
    }

    @Override
    protected void onDeliveryChanged() {
        this.updateDeliveryView();
    }

    private void updateDeliveryView() {
        AddDeliveryView deliveryView = (AddDeliveryView) this.findViewById(R.id.add_delivery_view);
        if(deliveryView != null) {
            deliveryView.bindCart(this.cart);
        }

    }

    /**
     * A value of -2 shows the set-reminder prompt; it is the same value for which
     * orderPlacedCallback schedules nothing. Example: 15 on a pickup order reads "15" plus the
     * minute word from pluralize plus "before ready time"; delivery orders say "delivery" instead.
     */
    private void updateReminderRow() {
        if(this.cart.isEnabled()) {
            TextView reminderText = (TextView) this.findViewById(R.id.notification_row).findViewById(R.id.primary_text);
            if(this.cart.getNotificationTime() == -2) {
                reminderText.setText(R.string.checkout_set_reminder_time);
            } else {
                String eventName = this.cart.getFulfillment().isDeliveryType() ? "delivery" : "ready";
                reminderText.setText(this.cart.getNotificationTime() + " " + AppUtils.pluralize(this.cart.getNotificationTime(), "minute") + " before " + eventName + " time");
            }
        }

    }

    /**
     * Modify order logs an edit event only for non-group carts, marks the group as not submitted,
     * and finishes through openMenu with result 18.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
        case R.id.menu_modify_order:
            if(!this.cart.isGroupMember()) {
                AppEventTracker.trackEvent("past_order_edit_clicked", (new Properties()).putValue("store_id", this.cart.getStore().getId()).putValue("store", this.cart.getStore().getDisplayName()).putValue("past_order", this.cart.getBagId()));
            }

            this.cart.setGroupSubmitted(false);
            this.openMenu();
            handled = true;
            break;
        default:
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.activity_checkout, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public void setNotificationTime(View view) {
        this.startActivity(new Intent(this, NotificationTimeActivity.class));
    }

    @Override
    protected void onCartItemClicked(CartItem item) {
        AppEventTracker.trackEvent("checkout_item_clicked", AppEventTracker.buildOrderItemProps(item));
    }

    private boolean showFailureDialog(String message) {
        DialogUtils.showMessage(this.getSupportFragmentManager(), this.getString(R.string.checkout_failure_title), message, "Okay");
        return false;
    }

    /**
     * Marks the cart as confirmed before asking. Confirming re-runs the checkout listener with a
     * null view, so the zero-tip check runs again; by then it was either passed or already shown.
     */
    private void showConfirmDialog() {
        this.cart.setConfirmed();
        DialogUtils.showConfirm(this.getSupportFragmentManager(), this.getString(R.string.checkout_confirm_title), this.getString(R.string.checkout_confirm_message), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CheckoutActivity.this.checkoutClickListener.onClick((View) null);
            }
        });
    }

    /**
     * Waits for the menu to be ready, whatever the outcome, then refreshes the open state and
     * reloads. The prep-time failure dialog is shown right away, while the reload is in progress.
     */
    private void handlePrepTimeChange() {
        this.setDisplayState(0);
        this.cart.getMenu().ready().always(new AlwaysCallback<StoreMenu, Exception>() {
            @Override
            public void onAlways(Promise.State state, StoreMenu pricing, Exception error) {
                CheckoutActivity.this.cart.refreshOpenState();
                CheckoutActivity.this.refresh((View) null);
            }
        });
        this.showFailureDialog(String.format(this.getString(R.string.checkout_prep_time_change), new Object[]{this.cart.getFulfillment().lowerLabel()}));
    }

    private void openMenu() {
        this.setResult(18);
        this.finish();
    }

    /**
     * The trigger is the current time with seconds and milliseconds cleared, plus minutesFromNow
     * (field 12 is Calendar.MINUTE). Example: 20 minutes at 12:03:41 gives 12:23:00. The request
     * code comes from AppUtils.concatInts. Flag 134217728 is FLAG_UPDATE_CURRENT, so a later
     * broadcast with the same code replaces the extras. Alarm type 0 is RTC_WAKEUP.
     */
    private void scheduleReminder(Intent intent, int minutesFromNow, int requestPrefix, int requestSuffix) {
        Calendar triggerTime = DateTimeUtils.clearSecondsAndMillis(Calendar.getInstance());
        triggerTime.add(12, minutesFromNow);
        PendingIntent broadcast = PendingIntent.getBroadcast(this, AppUtils.concatInts(requestPrefix, requestSuffix), intent, 134217728);
        AlarmManager alarmManager = (AlarmManager) this.getSystemService("alarm");
        alarmManager.set(0, triggerTime.getTimeInMillis(), broadcast);
    }

    /**
     * Uses the response's message field, or the generic checkout_failure_message when response is
     * null. It logs checkout_failure with the cart totals, the message and, when parsed, the error
     * code.
     */
    private String buildFailureMessage(JsonObjectWrapper response, Integer errorCode) {
        String message;
        if(response != null) {
            message = response.getString("message");
        } else {
            message = this.getString(R.string.checkout_failure_message);
        }

        Properties properties = AppEventTracker.buildOrderTotalProps(this.cart);
        properties.putValue("error_message", message);
        if(errorCode != null) {
            properties.putValue("error_code", errorCode);
        }

        AppEventTracker.trackEvent("checkout_failure", properties);
        return message;
    }

    /**
     * Also used as the property key in the delivery_search_viewed event sent by showAddressSearch.
     */
    @Override
    public String getAnalyticsSource() {
        return "from_checkout";
    }

    /**
     * Spinner adapter over the store's preparation types, position by position. getItem returns
     * FulfillmentType values, which prepTypeSelectedListener casts. The adapter also serves as the
     * TagFactory that ViewUtils.inflateWithTag uses to attach a ViewHolder.
     */
    private class PrepTypeAdapter extends BaseAdapter implements ViewUtils.TagFactory {
        private final Store store;

        public PrepTypeAdapter(Store store) {
            this.store = store;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Drop-down rows reuse getView. Background and padding are applied only when no
            // convertView was passed in, so recycled rows are not styled again.
            View view = this.getView(position, convertView, parent);
            if(convertView == null) {
                view.setBackgroundResource(R.drawable.oa_list_item_background);
                view.setPadding((int) CheckoutActivity.this.getResources().getDimension(R.dimen.oa_activity_view_list_item_padding), 0, (int) CheckoutActivity.this.getResources().getDimension(R.dimen.oa_activity_view_list_item_padding), 0);
            }

            return view;
        }

        @Override
        public int getCount() {
            return this.store.getPreparationTypes().length;
        }

        @Override
        public Object getItem(int position) {
            return this.store.getPreparationTypes()[position];
        }

        @Override
        public long getItemId(int position) {
            return (long) position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The holder comes from the view's tag, which createTag below supplies; text and icon
            // are then set from the fulfillment type at this position.
            View view = ViewUtils.inflateWithTag(CheckoutActivity.this, this, convertView, parent, R.layout.item_icon_one_line_text);
            CheckoutActivity.PrepTypeAdapter.ViewHolder holder = (CheckoutActivity.PrepTypeAdapter.ViewHolder) view.getTag();
            FulfillmentType type = (FulfillmentType) this.getItem(position);
            holder.primaryText.setText(type.label);
            holder.icon.setImageResource(type.isDeliveryType() ? R.drawable.ic_delivery_checkout : R.drawable.ic_pickup_checkout);
            return view;
        }

        /**
         * A single row layout, so there is one view type.
         */
        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public Object createTag(View view) {
            CheckoutActivity.PrepTypeAdapter.ViewHolder holder = new CheckoutActivity.PrepTypeAdapter.ViewHolder();
            holder.primaryText = (TextView) view.findViewById(R.id.primary_text);
            holder.icon = (ImageView) view.findViewById(R.id.image_icon);
            return holder;
        }

        private class ViewHolder {
            private TextView primaryText;
            private ImageView icon;
        }
    }

    /**
     * Contract for a checkout change. getChangedOrder supplies the availability to resolve,
     * getTitle and getMessage label the progress dialog, applyFulfillmentChange checks the change
     * and may fail with the affected items, applyOrderChange commits it, and the message and
     * cancel methods drive the dialogs. runChange, handleChangeResult and refreshAfterDelay call
     * these in that order.
     */
    private interface PendingChange {
        StoreMenu getChangedOrder();

        String buildItemsMessage(String itemNames);

        String getTitle();

        String getMessage();

        Promise<Bag, ItemListException, Number> applyFulfillmentChange();

        Promise<StoreMenu, Exception, Number> applyOrderChange();

        String getInvalidMessage();

        DialogInterface.OnClickListener getCancelListener();
    }
}
