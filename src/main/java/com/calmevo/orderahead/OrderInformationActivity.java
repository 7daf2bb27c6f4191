/*
 * Shows one past order on two swipeable pages: a live status page with a map and status history,
 * and an itemized receipt that is offered only when the order has last4 data. If the order arrives
 * without bag items, a loading layout is shown until fetch() completes. After that,
 * showOrderContent builds the information bar and pager, and an Otto subscriber repopulates the
 * status page whenever a fetched copy of this same order instance is announced. Tip, feedback,
 * reorder and cancel actions go through the options menu, the persistent bar or child activities.
 * Changes made there set orderChanged, so the updated order is returned to the caller when the
 * activity closes.
 */
package com.calmevo.orderahead;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import static butterknife.ButterKnife.findById;

import com.calmevo.orderahead.activitywrappers.OrderAheadActivity;
import com.calmevo.orderahead.app.ActivityNavigator;
import com.calmevo.orderahead.app.ApiUrls;
import com.calmevo.orderahead.app.AppEventTracker;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.app.ArgumentHolders;
import com.calmevo.orderahead.app.StateViews;
import com.calmevo.orderahead.app.SupportMessages;
import com.calmevo.orderahead.app.ViewRenderer;
import com.calmevo.orderahead.json.JsonArrayWrapper;
import com.calmevo.orderahead.json.JsonObjectWrapper;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.DateTimeUtils;
import com.calmevo.orderahead.lib.DelayedRunnable;
import com.calmevo.orderahead.lib.DialogUtils;
import com.calmevo.orderahead.lib.ViewUtils;
import com.calmevo.orderahead.model.DeliveryAddress;
import com.calmevo.orderahead.model.FulfillmentType;
import com.calmevo.orderahead.model.Order;
import com.calmevo.orderahead.model.PaymentSplit;
import com.calmevo.orderahead.model.Survey;
import com.calmevo.orderahead.views.MapContainerLayout;
import com.calmevo.orderahead.views.OrderInformationBar;
import com.calmevo.orderahead.views.PersistentBarView;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.segment.analytics.Properties;
import com.squareup.otto.Subscribe;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class OrderInformationActivity extends OrderAheadActivity {
    /**
     * Order passed in through the PASTORDER_SELECTION extra. Every page, the menu, the dialogs and
     * the returned result read from this one instance, and the fetch handler matches events
     * against it by reference.
     */
    private Order pastOrder;
    /**
     * Holds either the order-success alert or the cancel-progress ProgressDialog, whichever is
     * showing. onConfigurationChanged relies on the instanceof check to tell them apart.
     */
    private Dialog successDialog;

    /**
     * Each run calls pastOrder.fetch(), with 10000 passed as the DelayedRunnable delay. onResume
     * triggers it through runNow and onPause cancels it, so fetching is tied to the visible
     * lifecycle.
     */
    private DelayedRunnable refreshTimer = new DelayedRunnable(new Runnable() {
        @Override public void run() {
            pastOrder.fetch();
        }
    }, 10000);

    /**
     * Set when a tip, feedback or reorderability change alters pastOrder. finishWithResult then
     * sends the order back with result code 16.
     */
    private boolean orderChanged = false;

    /**
     * If the extra is missing, the activity finishes at once. Otherwise it either shows content
     * right away or waits on fetch() behind state_loading. The success alert depends only on the
     * FROM_ORDER_SUCCESS extra, so it can appear over the loading layout too.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        pastOrder = getIntent().getParcelableExtra("com.calmevo.orderahead.PASTORDER_SELECTION");
        if (pastOrder == null) {
            // Android requires super.onCreate on every path, even one that finishes straight away.
            // Passing null avoids restoring saved state for a screen that will never show.
            super.onCreate(null);
            finish();
        } else {
            super.onCreate(savedInstanceState);
            AppUtils.buildSupportInfo(OrderAheadApp.getInstance());

            setupActionBar();
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setElevation(0);
            }

            // An order without bag items cannot build a receipt or status pages yet. The title is
            // set from the requested index, and content is built only when the fetch promise is
            // done.
            if (pastOrder.hasBagItems()) {
                showOrderContent();
            } else {
                setTitleForStatus(getStartIndex());
                setContentView(R.layout.state_loading);
                pastOrder.fetch().done(new DoneCallback<Order>() {
                    @Override public void onDone(Order order) {
                        showOrderContent();
                    }
                });
            }

            if (getIntent().getBooleanExtra("com.calmevo.orderahead.FROM_ORDER_SUCCESS", false)) {
                showSuccessAlert();
            }
        }
    }

    /**
     * Shared by both onCreate paths, so it always runs once the order's data is present.
     * setContentView must come before the information bar and pager setup because both look up
     * views from activity_order_information.
     */
    private void showOrderContent() {
        setTitleForStatus(getStartIndex());
        // onCreateOptionsMenu inflates the menu only when hasLast4 is true. Invalidating here
        // rebuilds the menu after the order data that decides this has loaded.
        supportInvalidateOptionsMenu();

        setContentView(R.layout.activity_order_information);
        setupInformationBar();
        setupPager();
    }

    @Override public void onResume() {
        super.onResume();

        // The extra is removed after tracking, so a later onResume on the same intent does not log
        // reminder_viewed a second time.
        if (getIntent().getBooleanExtra("com.calmevo.orderahead.FROM_REMINDER_NOTIFICATION", false)) {
            AppEventTracker.trackEvent("reminder_viewed", new Properties().putValue("past_order", pastOrder.getId()));
            getIntent().removeExtra("com.calmevo.orderahead.FROM_REMINDER_NOTIFICATION");
        }

        // Refreshes the order every time the screen comes back to the foreground, instead of
        // waiting for the delay.
        refreshTimer.runNow();
    }

    @Override public void onPause() {
        super.onPause();
        // Stops any pending fetch while the screen is not visible.
        refreshTimer.cancel();
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The cancel ProgressDialog lacks the alert_order_success_wrapper_bottom view. Without the
        // instanceof check, findViewById would return null there and the setVisibility call would
        // throw.
        if (successDialog != null && !(successDialog instanceof ProgressDialog)) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                successDialog.findViewById(R.id.alert_order_success_wrapper_bottom).setVisibility(View.GONE);
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                successDialog.findViewById(R.id.alert_order_success_wrapper_bottom).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the success alert from alert_order_success, fills its time, title and message from
     * pastOrder and the intent, and shows it without a background. Tapping either wrapper or the
     * close view dismisses it, and so does a timer.
     */
    private void showSuccessAlert() {
        final View alertView = LayoutInflater.from(this).inflate(R.layout.alert_order_success, null, false);

        final ImageView checkView = findById(alertView, R.id.alert_order_success_check);
        // The runnable is handed to ViewUtils.ClickCounter together with the check image and a
        // count of 3. It hides the check, reveals the delivery_happiness view and sets both
        // wrapper heights to the oa_delivery_happiness_margin dimension.
        new ViewUtils.ClickCounter(checkView, new Runnable() {
            @Override public void run() {
                checkView.setVisibility(View.GONE);
                findById(alertView, R.id.alert_order_success_delivery_happiness).setVisibility(View.VISIBLE);
                int height = (int) getResources().getDimension(R.dimen.oa_delivery_happiness_margin);
                ViewUtils.setViewHeight(findById(alertView, R.id.alert_order_success_wrapper_top), height);
                ViewUtils.setViewHeight(findById(alertView, R.id.alert_order_success_wrapper_bottom), height);
            }
        }, 3);

        // When the ready time has changed, the delivery window's date label is shown; otherwise
        // its time label is used. The title below switches to the scheduled wording on the same
        // condition.
        ViewUtils.setTextByIdOptional(alertView, R.id.alert_order_success_time,
                (pastOrder.isReadyTimeChanged()) ?
                pastOrder.getDeliveryWindow().dateLabel() :
                pastOrder.getDeliveryWindow().timeLabel());
        ViewUtils.setTextByIdOptional(alertView, R.id.alert_order_success_title, AppUtils.formatResource((pastOrder.isReadyTimeChanged()) ? R.string.order_information_order_success_scheduled_title : R.string.order_information_order_success_title, pastOrder.getPreparationType().label.toUpperCase()));
        // Delivery-type orders get a message formatted with the session user's first name. Every
        // other type shows the PICKUP_INSTRUCTIONS extra as it was passed in.
        ViewUtils.setTextByIdOptional(alertView, R.id.alert_order_success_message, pastOrder.getPreparationType().isDeliveryType() ? AppUtils.formatResource(R.string.order_information_order_success_message, AppServices.getSession().getFirstName()) : getIntent().getStringExtra("com.calmevo.orderahead.PICKUP_INSTRUCTIONS"));

        successDialog = new AlertDialog.Builder(this).setView(alertView).create();
        DialogUtils.clearBackground(successDialog);
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override public void onClick(View v) {
                dismissSuccessAlert();
            }
        };
        findById(alertView, R.id.alert_order_success_wrapper_top).setOnClickListener(listener);
        findById(alertView, R.id.alert_order_success_wrapper_bottom).setOnClickListener(listener);
        findById(alertView, R.id.alert_order_success_close).setOnClickListener(listener);
        // Closes the alert automatically 3500 ms after it is built by invoking the same listener
        // with a null view. The listener ignores its view argument, so this behaves like a tap.
        alertView.postDelayed(new Runnable() {
            @Override public void run() {
                listener.onClick(null);
            }
        }, 3500);

        successDialog.show();
    }

    /**
     * Dismissal goes through DialogUtils.dismissSafely. The field is cleared only when that call
     * returns non-null.
     */
    private void dismissSuccessAlert() {
        if (DialogUtils.dismissSafely(successDialog) != null) {
            successDialog = null;
        }
    }

    /**
     * The intent's ORDER_INFORMATION_INDEX, defaulting to 0, is honoured when the receipt page can
     * exist (hasLast4) or when data is still loading. Example: hasLast4 false with bag items gives
     * 0, since getCount returns 1 and only the status page exists.
     */
    private int getStartIndex() {
        if (pastOrder.hasLast4() || !pastOrder.hasBagItems()) {
            return getIntent().getIntExtra("com.calmevo.orderahead.ORDER_INFORMATION_INDEX", 0);
        } else {
            return 0;
        }
    }

    /**
     * Index 0 gets the order status title; any other index gets the receipt title.
     */
    private void setTitleForStatus(int index) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setTitle((index == 0) ? R.string.order_information_order_status_title : R.string.order_information_receipt_title);
    }

    /**
     * The bar is given the order together with the same ViewPager that setupPager configures.
     */
    private void setupInformationBar() {
        ViewPager pager = findById(OrderInformationActivity.this, R.id.view_pager);
        OrderInformationBar informationBar = findById(OrderInformationActivity.this, R.id.order_information_bar);
        informationBar.initialize(pastOrder, pager);
    }

    private void setupPager() {
        ViewPager pager = findById(this, R.id.view_pager);

        OrderPagerAdapter adapter = new OrderPagerAdapter();
        pager.setAdapter(adapter);
        // Opens on the same index that showOrderContent already used for the title, so the title
        // and the first page agree.
        pager.setCurrentItem(getStartIndex());

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override public void onPageScrollStateChanged(int state) {}
            // Keeps the action bar title in step with the page the user swipes to.
            @Override public void onPageSelected(int position) {
                setTitleForStatus(position);
            }
        });


    }

    /**
     * Pages are plain inflated Views that also serve as their own keys, which is why
     * isViewFromObject compares them by identity. Each page is tagged with pageTag(position) so
     * other methods can find it inside the pager.
     */
    private class OrderPagerAdapter extends PagerAdapter {
        private final int[] pageLayouts = new int [] {
                R.layout.main_content_container,
                R.layout.custom_receipt
        };

        @Override public int getCount() {
            // Example: without last4 data, getCount returns 1, so only the status page (position
            // 0) ever exists.
            return pastOrder.hasLast4() ? pageLayouts.length : 1;
        }

        @Override public boolean isViewFromObject(View v, Object obj) {
            return v == obj;
        }
        @Override public Object instantiateItem(ViewGroup container, int position) {
            View view = getLayoutInflater().inflate(pageLayouts[position], container, false);
            container.addView(view);
            // These tags let PastOrderFetch and onActivityResult find a live page with
            // findViewWithTag.
            view.setTag(pageTag(position));

            // Position 0 becomes the status page; any other position is treated as the receipt
            // page.
            switch (position) {
                case 0:
                    return initStatusPage(view);
                default:
                    return initReceiptPage(view);
            }
        }

        @Override public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        // notifyDataSetChanged rebuilds the receipt page, so a tip or feedback that came back shows.
        @Override public int getItemPosition(Object object) {
            return pageTag(1).equals(((View) object).getTag()) ? POSITION_NONE : POSITION_UNCHANGED;
        }
    }

    /**
     * Builds the tag for a page index, for example "order-adapter-view-1" for the receipt page.
     */
    private String pageTag(int index) { return "order-adapter-view-" + index; }

    @Override public void onBackPressed() {
        // Routes Back through finishWithResult, so a changed order still reaches the caller.
        finishWithResult();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For request code 1, results 2 and 18 are forwarded unchanged to this activity's caller,
        // and the activity closes.
        if (resultCode == 2 && requestCode == 1) {
            setResult(2);
            finish();
        } else if (resultCode == 18 && requestCode == 1) {
            setResult(18);
            finish();
        } else if (resultCode == 15 && requestCode == 14) {
            // Request code 14 is the one used for both TipActivity and FeedbackActivity. Either
            // extra may be absent, and each present one is copied onto pastOrder.
            PaymentSplit tip = data.getParcelableExtra("com.calmevo.orderahead.TIP_SELECTION");
            if (tip != null) pastOrder.setTip(tip);

            Survey feedback = data.getParcelableExtra("com.calmevo.orderahead.FEEDBACK_SELECTION");
            if (feedback != null) pastOrder.setFeedback(feedback);

            // Only a real change marks the order as changed. notifyDataSetChanged then rebuilds
            // just the receipt page through getItemPosition, and the pager lookup is null-checked.
            if (tip != null || feedback != null) {
                orderChanged = true;
                ViewPager pager = findById(this, R.id.view_pager);
                if (pager != null) pager.getAdapter().notifyDataSetChanged();
            }
        } else if (resultCode == 17 && requestCode == 1) {
            // Marks the order as not reorderable with the closed-store message, then rebinds the
            // receipt's persistent bar so it shows that text instead of the action button.
            orderChanged = true;
            pastOrder.setReorderable(false, getString(R.string.receipt_cannot_reorder_closed));

            // The receipt page is found by the tag given in instantiateItem.
            View view = findViewById(R.id.view_pager).findViewWithTag(pageTag(1));
            bindPersistentBar(view);
        } else if (resultCode == 4 && requestCode == 3) {
            // Reorders directly. orderAgain does not use its view argument, so null is passed.
            orderAgain(null);
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // The tip, feedback and other actions exist only for orders with last4 data. Returning
        // true still displays an empty menu otherwise.
        if (pastOrder.hasLast4()) getMenuInflater().inflate(R.menu.order_information, menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.tip:
                // When tipping is not allowed, the toast explains why: a tip was already given, or
                // tips are not allowed for this order.
                if (pastOrder.canAddTip()) {
                    Intent intent = new Intent(this, TipActivity.class);
                    intent.putExtra("com.calmevo.orderahead.TIPS_FEEDBACK_SOURCE", 0);
                    intent.putExtra("com.calmevo.orderahead.PASTORDER_SELECTION", pastOrder);
                    startActivityForResult(intent, 14);
                } else {
                    Toast.makeText(this, (pastOrder.hasTip()) ? R.string.order_information_tip_already_given : R.string.order_information_tips_not_allowed, Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.feedback:
                Intent intent = new Intent(this, FeedbackActivity.class);
                intent.putExtra("com.calmevo.orderahead.TIPS_FEEDBACK_SOURCE", 0);
                intent.putExtra("com.calmevo.orderahead.PASTORDER_SELECTION", pastOrder);
                // Feedback uses request code 14 as well, so its result goes through the same
                // tip/feedback branch in onActivityResult.
                startActivityForResult(intent, 14);
                return true;
            case R.id.view_menu:
                openMenu(null);
                return true;
            case R.id.call_location:
                ActivityNavigator.callStore(this, pastOrder);
                return true;
            case R.id.directions:
                ActivityNavigator.openMapForOrder(this, pastOrder);
                return true;
            case R.id.cancel_order:
                confirmCancel();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Without changes no result is set, so the caller receives Android's default canceled result.
     */
    @Override public void finishWithResult() {
        if (orderChanged) {
            Intent result = new Intent();
            result.putExtra("com.calmevo.orderahead.PASTORDER_SELECTION", pastOrder);
            setResult(16, result);
        }

        finish();
    }

    /**
     * An already-cancelled order gets a toast, and an order past its send time gets an error
     * dialog. Only otherwise is a yes/no confirmation offered before calling cancel().
     */
    private void confirmCancel() {
        if (pastOrder.isCancelled()) {
            Toast.makeText(this, R.string.order_information_cancel_already_canceled, Toast.LENGTH_SHORT).show();
        } else if (pastOrder.isSendTimeReached()) {
            showCancelError(getString(R.string.order_information_cancel_already_sent));
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.order_information_cancel_title)
                    .setMessage(R.string.order_information_cancel_message)
                    .setNegativeButton(R.string.no, null)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            // Stored in successDialog so the always callback can dismiss it
                            // whichever way the cancel promise settles.
                            successDialog = ProgressDialog.show(OrderInformationActivity.this, "", getString(R.string.order_information_cancel_progress));
                            pastOrder.cancel()
                                    .always(new AlwaysCallback<String, Exception>() {
                                        @Override public void onAlways(Promise.State state, String result, Exception error) {
                                            // Registered before done and fail, so the progress
                                            // dialog is dismissed before the result toast or the
                                            // error dialog appears.
                                            successDialog = DialogUtils.dismissSafely(successDialog);
                                        }
                                    })
                                    .done(new DoneCallback<String>() {
                                        @Override public void onDone(String string) {
                                            Toast.makeText(OrderInformationActivity.this, string, Toast.LENGTH_SHORT).show();
                                        }
                                    })
                                    .fail(new FailCallback<Exception>() {
                                        @Override public void onFail(Exception ex) {
                                            // The exception's message becomes the body of the
                                            // error dialog.
                                            showCancelError(ex.getMessage());
                                        }
                                    });
                        }
                    })
                    .show();
        }
    }

    private void showCancelError(String message) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.order_information_cancel_error_title)
                .setPositiveButton(R.string.okay, null)
                .setMessage(message)
                .show();
    }

    /**
     * Public with a View parameter, so it can serve as a click handler. The view is ignored, and
     * the order is handed to reorderPastOrder.
     */
    public void openMenu(View view) {
        ActivityNavigator.reorderPastOrder(this, pastOrder);
    }

    public void orderAgain(View view) {
        AppUtils.debugLog(this, "Reordering");

        // Clears the current bag before checkout starts, so the reorder flow begins from an empty
        // bag rather than whatever was in it.
        AppServices.getBag().clearBag();
        Intent intent = new Intent(this, CheckoutActivity.class);
        intent.putExtra("com.calmevo.orderahead.PASTORDER_SELECTION", pastOrder);
        intent.putExtra("com.calmevo.orderahead.PASTORDER_REORDER", true);

        ActivityNavigator.startCheckoutFlow(this, intent, false);
    }

    /**
     * Inflates the generic info-window layout with the given drawable and renders it to a Bitmap
     * for use as a map marker.
     */
    private Bitmap createInfoWindowBitmap(int resId) {
        View infoView = LayoutInflater.from(this).inflate(R.layout.custom_status_info_window, null);
        ViewUtils.setImageResById(infoView, R.id.info_bubble_image, resId);
        return ViewUtils.viewToBitmap(infoView);
    }

    /**
     * Loads the store logo with Ion, then builds the map inside the callback. The map therefore
     * appears only after the load completes, with the logo as delivered.
     */
    private void showMapMarkers(final View container, final LayoutInflater inflater) {
        Ion.with(this).load(pastOrder.getStoreLogoUrl())
                .asBitmap()
                .setCallback(new FutureCallback<Bitmap>() {
                    @Override public void onCompleted(Exception ex, Bitmap logo) {
                        MapContainerLayout mapContainer = findById(container, R.id.map_container);

                        View infoView = inflater.inflate(R.layout.custom_status_info_window_store, null);
                        ((ImageView) findById(infoView, R.id.info_bubble_image)).setImageBitmap(logo);
                        // The store marker always goes first. The remaining markers depend on the
                        // fulfillment type.
                        MapContainerLayout.MapOptionsBuilder builder = new MapContainerLayout.MapOptionsBuilder()
                                .setAnimated(false)
                                .addPlace(pastOrder.getStoreLatitude(), pastOrder.getStoreLongitude(), new MapContainerLayout.MarkerIcon(ViewUtils.viewToBitmap(infoView), 0.5f, 1f));

                        // For delivery types, the address marker uses the work icon for WORK
                        // addresses and the home icon otherwise. It is added only when an address
                        // exists.
                        if (pastOrder.getPreparationType().isDeliveryType()) {
                            if (pastOrder.hasDeliveryAddress()) {
                                DeliveryAddress address = pastOrder.getDeliveryAddress();
                                int resId = (address.getType() == DeliveryAddress.AddressType.WORK) ? R.drawable.ic_userwork_orderstatus : R.drawable.ic_userhome_orderstatus;
                                builder.addPlace(address.getLatitude(), address.getLongitude(), new MapContainerLayout.MarkerIcon(createInfoWindowBitmap(resId), 0.5f, 1f));
                            }

                            // The runner marker uses the car icon when the vehicle is CAR and the
                            // bike icon for any other vehicle.
                            if (pastOrder.hasRunner()) {
                                int runnerResId = (pastOrder.getVehicle().equals(Order.Vehicle.CAR) ? R.drawable.ic_driver_orderstatus_map : R.drawable.ic_bike_orderstatus_map);
                                builder.addPlace(pastOrder.getRunnerLatitude(), pastOrder.getRunnerLongitude(), new MapContainerLayout.MarkerIcon(createInfoWindowBitmap(runnerResId), 0.5f, 1f));
                            }
                        } else {
                            // Non-delivery orders mark the user's session location instead, and
                            // only when that location is not null.
                            Location loc = AppServices.getSession().getLocation();
                            if (loc != null) builder.addPlace(loc.getLatitude(), loc.getLongitude(), MapContainerLayout.userMarkerIcon(OrderInformationActivity.this));
                        }

                        mapContainer.showMap(getSupportFragmentManager(), builder);
                    }
                });
    }

    /**
     * Fills the status page: map markers, the time heading and text, the current status title, the
     * status history rows and the support message. It runs after each fetch event for this order.
     */
    private void populateOrderStatus(View container) {
        LayoutInflater inflater = LayoutInflater.from(this);
        showMapMarkers(container, inflater);

        Order.Status currentStatus = pastOrder.getCurrentStatus();
        // Final statuses use the plain time wording, and other statuses use the estimated-time
        // wording. Both are formatted with the upper-cased preparation label.
        ViewUtils.setTextByIdOptional(container, R.id.order_time_title, AppUtils.formatResource(currentStatus.isFinal() ? R.string.order_information_order_status_time : R.string.order_information_order_status_estimated_time, pastOrder.getPreparationType().label.toUpperCase()));
        ViewUtils.setTextByIdOptional(container, R.id.order_time_text, (pastOrder.isReadyTimeChanged()) ? pastOrder.getEstimatedWindow().dateLabel() : pastOrder.getEstimatedWindow().timeLabel());
        ViewUtils.setTextByIdOptional(container, R.id.order_current_status, currentStatus.getTitle());
        if (!ViewUtils.isLollipop()) findById(container, R.id.shadow_divider).setVisibility(View.VISIBLE);

        // add all the status views
        LinearLayout statusContainer = findById(container, R.id.order_statuses_container);
        // Runs on every fetch event, so the old rows are cleared first; without this, each refresh
        // would append a duplicate history.
        statusContainer.removeAllViews();

        // Rows are added in the reverse of getStatuses() order. Arrays.asList is a view of that
        // array, so reverse acts on it directly.
        List<Order.Status> statusList = Arrays.asList(pastOrder.getStatuses());
        Collections.reverse(statusList);
        Order.Status[] statuses = statusList.toArray(new Order.Status[statusList.size()]);

        for (Order.Status status : statuses) {
            // The current status gets its own row layout; every other status uses the past layout.
            // ViewRenderer fills both.
            View row = inflater.inflate(status.isCurrent() ? R.layout.custom_order_status_current : R.layout.custom_order_status_past, statusContainer, false);
            ViewRenderer.bindStatusRow(this, row, status, pastOrder);
            statusContainer.addView(row);
        }

        // add the support message
        TextView supportMessage = findById(container, R.id.order_status_support_message);
        // Builds HTML from the support string, an SMS link and the display form of the same
        // number. LinkMovementMethod makes the link tappable.
        supportMessage.setText(Html.fromHtml(AppUtils.format(getString(R.string.order_information_order_status_support), ApiUrls.smsUrl("5555550100"), AppUtils.formatPhoneNumber("5555550100"))));
        supportMessage.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Handles OrderFetchedHolder events from Otto. It acts only when the event carries this very
     * Order instance and the status page is currently built in the pager.
     */
    @Subscribe public void PastOrderFetch(ArgumentHolders.OrderFetchedHolder holder) {
        if (holder.order == pastOrder) {
            ViewPager pager = findById(this, R.id.view_pager);
            if (pager != null) {
                View view = pager.findViewWithTag(pageTag(0));
                if (view != null) {
                    // The first matching event switches the status page from the state
                    // initStatusPage set (0) to state 2. The flag stops later events from
                    // switching it again.
                    if (!statusAttached) {
                        StateViews.showState((LinearLayout) view, statusViewFactory, 2);
                        statusAttached = true;
                    }
                    populateOrderStatus(view);
                }
            }
        }
    }

    /**
     * Like the default state views, except that its list view is inflated from
     * custom_order_status, the layout that populateOrderStatus fills.
     */
    private StateViews.StateViewFactory statusViewFactory = new StateViews.DefaultStateViews(this) {
        @Override public View getListView(ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.custom_order_status, parent, false);
        }
    };
    /**
     * Becomes true after the status page's first switch to state 2 in PastOrderFetch.
     */
    private boolean statusAttached = false;
    /**
     * Puts the page in state 0 and asks the order to fetch itself if stale. The page is only
     * filled in later, by PastOrderFetch.
     */
    private View initStatusPage(View view) {
        StateViews.showState((LinearLayout) view, statusViewFactory, 0);
        pastOrder.fetchIfStale(true);
        return view;
    }

    /**
     * The receipt list and the persistent bar are both built from pastOrder's current state. That
     * is why notifyDataSetChanged, by rebuilding this page, shows a new tip or feedback.
     */
    private View initReceiptPage(View view) {
        bindReceipt(view);
        bindPersistentBar(view);
        return view;
    }

    private void bindReceipt(View view) {
        ListView receiptList = findById(view, R.id.past_order_receipt);
        new ReceiptListBuilder(this, pastOrder, receiptList).populate();
    }

    /**
     * Shared by every persistent-bar binding, and passes the clicked view through to orderAgain.
     */
    private View.OnClickListener reorderListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            orderAgain(v);
        }
    };

    /**
     * A reorderable order gets an action button labelled with its reorderable text. Otherwise the
     * same text is shown as plain bottom text.
     */
    private void bindPersistentBar(View view) {
        PersistentBarView persistentBar = findById(view, R.id.persistent_bar);
        if (pastOrder.isReorderable()) {
            persistentBar.showActionButton(pastOrder.getReorderableText(), reorderListener);
        } else {
            persistentBar.setBottomText(pastOrder.getReorderableText());
        }
    }

    /**
     * Static so it holds no reference to the activity beyond the Context it is given. populate
     * adds header rows, sets the item adapter, then appends footer rows, and the ListView shows
     * them in that insertion order.
     */
    private static class ReceiptListBuilder {
        private LayoutInflater inflater;
        private Order pastOrder;
        private ListView listView;
        private Context context;

        private ReceiptListBuilder(Context con, Order order, ListView view) {
            inflater = LayoutInflater.from(con);
            pastOrder = order;
            listView = view;
            context  = con;
        }

        /**
         * Shorthand for context.getString.
         */
        private String $(int res) { return context.getString(res); }

        /**
         * Adds a non-selectable header row with the ready time, store name, order-placed time and,
         * when anything was refunded, the refund stamp.
         */
        private void addReceiptHeader() {
            View row = inflater.inflate(R.layout.custom_receipt_header, listView, false);

            // When the ready time changed, a newline and the "MMM d" ready date are appended to
            // the ready-time line. Otherwise the empty string leaves it as the label and time
            // only.
            String readyTimeDate = ((pastOrder.isReadyTimeChanged()) ? AppUtils.format("\n%s", DateTimeUtils.formatCalendar(pastOrder.getReadyTime(), "MMM d")) : "");
            ViewUtils.setTextByIdOptional(row, R.id.receipt_ready_time, AppUtils.formatResource(R.string.order_information_ready_time, pastOrder.getPreparationType().label, pastOrder.getDeliveryWindow().timeLabel(), readyTimeDate));
            ViewUtils.setTextByIdOptional(row, R.id.receipt_store_name, pastOrder.getStoreName());
            ViewUtils.setTextByIdOptional(row, R.id.three_point_five_text, AppUtils.formatResource(R.string.order_information_receipt_ordered_at, DateTimeUtils.formatCalendar(pastOrder.getCreatedTime(), "h:mm a 'on' E, MMM d")));

            // The stamp is shown only when getRefundTotal() is positive, the same condition that
            // chooses addRefundTotals later.
            if (pastOrder.getRefundTotal() > 0) {
                View refundView = row.findViewById(R.id.refund_stamp);
                refundView.setVisibility(View.VISIBLE);
            }

            listView.addHeaderView(row, null, false);
        }

        /**
         * Called only when hasDeliveryAddress is true. It adds the address as a second
         * non-selectable header row.
         */
        private void addDeliveryAddress() {
            DeliveryAddress address = pastOrder.getDeliveryAddress();
            View row = inflater.inflate(R.layout.custom_receipt_delivery_address, listView, false);
            ViewUtils.setTextByIdOptional(row, R.id.delivery_time, $(R.string.order_information_receipt_delivery_address));
            ViewUtils.setTextByIdOptional(row, R.id.address_primary, address.getAddress());
            ViewUtils.setTextByIdOptional(row, R.id.address_secondary, address.getCityStateZip());

            TextView tertiaryView = (TextView) row.findViewById(R.id.address_tertiary);
            // The instructions line is visible only for non-empty text. The null check keeps
            // setText from being called with null.
            tertiaryView.setVisibility(AppUtils.isNotEmpty(address.getInstructions()) ? View.VISIBLE : View.GONE);
            if (address.getInstructions() != null) tertiaryView.setText(address.getInstructions());

            listView.addHeaderView(row, null, false);
        }

        /**
         * The delivery support message appears only for FulfillmentType.OA_DELIVERY; other
         * delivery types hide it. The payment description is always set.
         */
        private void addReceiptFooter() {
            View row = inflater.inflate(R.layout.custom_receipt_footer, listView, false);

            TextView supportText = findById(row, R.id.support_text);
            if (pastOrder.getPreparationType() == FulfillmentType.OA_DELIVERY) {
                supportText.setVisibility(View.VISIBLE);
                supportText.setText(SupportMessages.getDeliverySupportMessage());
            } else {
                supportText.setVisibility(View.GONE);
            }

            ViewUtils.setTextByIdOptional(row, R.id.primary_text, pastOrder.getPaymentDescription());

            listView.addFooterView(row, null, false);
        }

        /**
         * A row for the fee total is added when it is positive. Then one row is added per entry in
         * the preparation fees array, using its name and amount fields.
         */
        private void addOrderBreakdown() {
            if (pastOrder.getFeeTotal() > 0) {
                addBreakdownRow(R.layout.custom_receipt_order_breakdown, pastOrder.getFeeDisplayName(), AppUtils.formatDollars(pastOrder.getFeeTotal()));
            }

            JsonArrayWrapper fees = pastOrder.getPreparationFees();
            // An empty fees array adds no rows.
            for (int i = 0; i < fees.size(); i++) {
                JsonObjectWrapper fee = fees.getJsonObject(i);
                addBreakdownRow(R.layout.custom_receipt_order_breakdown, fee.getString("name"), AppUtils.formatDollars(fee.getInt("amount")));
            }
        }

        /**
         * Used instead of addTotal when something was refunded. It shows the original charge, the
         * paid total as "+ " refunded, the remaining refund as credit when positive, and a green
         * updated total.
         */
        private void addRefundTotals() {
            addBreakdownRow(R.layout.custom_receipt_order_breakdown, $(R.string.receipt_original_total), AppUtils.formatDollars(pastOrder.getChargeTotal()));
            addBreakdownRow(R.layout.custom_receipt_order_breakdown, $(R.string.receipt_refunded), "+ " + AppUtils.formatDollars(pastOrder.getPaidTotal()));

            // Example: a refundRemaining of 0 skips the credit row, leaving only the original and
            // refunded rows above the updated total.
            int refundedCredit = pastOrder.getRefundRemaining();
            if (refundedCredit > 0) addBreakdownRow(R.layout.custom_receipt_order_breakdown, $(R.string.receipt_refunded_credit), "+ " + AppUtils.formatDollars(refundedCredit));

            // Uses the total layout so the updated total matches the plain total row, then colours
            // both texts green.
            View totalRow = inflater.inflate(R.layout.custom_receipt_order_total, listView, false);
            TextView primaryText = (TextView) totalRow.findViewById(R.id.primary_text);
            TextView secondaryText = (TextView) totalRow.findViewById(R.id.secondary_text);

            primaryText.setText($(R.string.receipt_updated_total));
            primaryText.setTextColor(ContextCompat.getColor(context, R.color.green));
            secondaryText.setText(AppUtils.formatDollars(pastOrder.getRemainingTotal()));
            secondaryText.setTextColor(ContextCompat.getColor(context, R.color.green));

            listView.addFooterView(totalRow, null, false);
        }

        /**
         * The total row shows getChargeTotal in the total layout.
         */
        private void addTotal() {
            addBreakdownRow(R.layout.custom_receipt_order_total, $(R.string.receipt_total), AppUtils.formatDollars(pastOrder.getChargeTotal()));
        }

        /**
         * Rows are appended in this order: subtotal, tax, fees, tip, credit, then totals. Because
         * each is a footer, that is also the order on screen. It is called only when the order has
         * a payment.
         */
        private void addSubtotalSection() {
            View subtotalView = addBreakdownRow(R.layout.custom_receipt_order_breakdown, $(R.string.receipt_subtotal), AppUtils.formatDollars(pastOrder.getAmount()));
            // Adds 20dp of top padding to the subtotal row only, keeping the other padding sides.
            subtotalView.setPadding(subtotalView.getPaddingLeft(), (int)AppUtils.dpToPx(20.0F), subtotalView.getPaddingRight(), subtotalView.getPaddingBottom());

            addBreakdownRow(R.layout.custom_receipt_order_breakdown, $(R.string.receipt_tax), AppUtils.formatDollars(pastOrder.getSalesTax()));
            addOrderBreakdown();

            // Delivery types label the tip as a driver tip, and other types use the plain tip
            // label.
            if (pastOrder.hasTip()) addBreakdownRow(R.layout.custom_receipt_order_breakdown, $((pastOrder.getPreparationType().isDeliveryType()) ? R.string.driver_tip : R.string.tip), AppUtils.formatDollars(pastOrder.getTip().getTotalAmount()));

            int userCredit = pastOrder.getTowardsUserCredit();
            // Credit is shown with a "- " prefix, and only when positive.
            if (userCredit > 0) addBreakdownRow(R.layout.custom_receipt_order_breakdown, $(R.string.receipt_credit), "- " + AppUtils.formatDollars(userCredit));

            // A positive refund total chooses the refund breakdown; zero or less chooses the
            // single total row.
            if (pastOrder.getRefundTotal() > 0) {
                addRefundTotals();
            } else {
                addTotal();
            }
        }

        /**
         * Inflates the layout, sets its primary and secondary text, and appends it as a
         * non-selectable footer. The row is returned so callers can adjust it, as
         * addSubtotalSection does with padding.
         */
        private View addBreakdownRow(int layout, String primary, String secondary) {
            View row = inflater.inflate(layout, listView, false);
            ViewUtils.setTextByIdOptional(row, R.id.primary_text, primary);
            ViewUtils.setTextByIdOptional(row, R.id.secondary_text, secondary);
            listView.addFooterView(row, null, false);
            return row;
        }

        /**
         * Inner, not static, so getView can read the enclosing builder's pastOrder. It lists the
         * bag items between the header and footer rows.
         */
        private class ReceiptItemAdapter extends BaseAdapter {
            private final Context context;
            private final JsonArrayWrapper items;

            public ReceiptItemAdapter(Context context, JsonArrayWrapper items) {
                this.context = context;
                this.items = items;
            }

            @Override public int getCount() {
                return items.size();
            }

            @Override public JsonObjectWrapper getItem(int position) {
                return items.getJsonObject(position);
            }

            @Override public long getItemId(int position) {
                // The id is the hash of each item's "id" string field.
                return getItem(position).getString("id").hashCode();
            }

            @Override public View getView(int position, View convertView, ViewGroup parent) {
                ViewRenderer.BagItemHolder holder;
                // A reused row keeps its BagItemHolder in the view tag, so views are looked up
                // only when a new row is inflated.
                if (convertView != null) {
                    holder = (ViewRenderer.BagItemHolder) convertView.getTag();
                } else {
                    convertView = LayoutInflater.from(context).inflate(R.layout.custom_receipt_items, parent, false);
                    holder = new ViewRenderer.BagItemHolder(convertView, pastOrder.hasQuantities());
                    convertView.setTag(holder);
                }

                JsonObjectWrapper item = getItem(position);
                // Payment visibility follows pastOrder.hasPayment(), matching whether
                // addSubtotalSection ran.
                ViewRenderer.bindBagItem(holder, item, pastOrder.hasPayment(), true, true);
                return convertView;
            }
        }

        /**
         * Header rows are added before setAdapter, and the subtotal section and footer after it.
         */
        private void populate() {
            addReceiptHeader();
            // The address header follows the receipt header, so it appears second.
            if (pastOrder.hasDeliveryAddress()) addDeliveryAddress();

            ReceiptItemAdapter adapter = new ReceiptItemAdapter(context, pastOrder.getBagItemsArray());
            listView.setAdapter(adapter);

            // Orders without a payment get no price rows; addReceiptFooter still runs for every
            // order.
            if (pastOrder.hasPayment()) addSubtotalSection();
            addReceiptFooter();
        }
    }

}
