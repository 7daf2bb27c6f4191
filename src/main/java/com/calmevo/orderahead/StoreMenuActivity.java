/*
 * Shows one store's menu as a scrolling column made of a header card with a parallax image, a
 * banner, and a tabbed pager with one fragment page per fulfillment type. The store and order
 * state come from the shared bag in AppServices. loadMenuContent fetches availability, calls
 * showPage(2) once content is built and showPage(1) on failure. Bus events (@Subscribe methods)
 * reopen the progress dialog, refresh the open-hours header and store message, and update the rows
 * inside each page. Selecting a tab writes that fulfillment type into the bag, loads the matching
 * menu and, for delivery tabs, may resolve an address. The toolbar tint follows the scroll
 * position through getAlpha and getTargetView.
 */
package com.calmevo.orderahead;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.calmevo.orderahead.app.ActionBarTint;
import com.calmevo.orderahead.app.ActivityNavigator;
import com.calmevo.orderahead.app.AnnouncementDisplayer;
import com.calmevo.orderahead.app.AppEventTracker;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.app.ArgumentHolders;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.DateTimeUtils;
import com.calmevo.orderahead.lib.DialogUtils;
import com.calmevo.orderahead.lib.ViewAnimations;
import com.calmevo.orderahead.lib.ViewUtils;
import com.calmevo.orderahead.model.AccountManager;
import com.calmevo.orderahead.model.Bag;
import com.calmevo.orderahead.model.DeliveryAddress;
import com.calmevo.orderahead.model.FulfillmentType;
import com.calmevo.orderahead.model.StoreMenu;
import com.calmevo.orderahead.model.MenuCategory;
import com.calmevo.orderahead.model.OrderTiming;
import com.calmevo.orderahead.model.Store;
import com.calmevo.orderahead.model.StoreHours;
import com.calmevo.orderahead.views.AddDeliveryView;
import com.calmevo.orderahead.views.ListenedTextView;
import com.calmevo.orderahead.views.ObservableScrollView;
import com.calmevo.orderahead.views.PersistentBarView;
import com.calmevo.orderahead.views.SlidingTabLayout;
import com.calmevo.orderahead.views.WrapContentHeightViewPager;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.segment.analytics.Properties;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;

/**
 * Activity which lists store menu and information about ordering.
 */
public class StoreMenuActivity extends DeliverySearchActivity implements ActionBarTint.AlphaSource {
    /**
     * Taken from the bag in onCreate. Later code assumes it is non-null, which holds only when
     * ActionBarTint.hasStore() was true at creation.
     */
    Store store;
    /**
     * Assigned in buildScrollContent. It stays null until content is shown, and getAlpha returns 0
     * while it is null.
     */
    private ObservableScrollView scrollView;
    /**
     * The toolbar's internal title view, read by reflection in onCreate. It stays null if that
     * field cannot be read. getTargetView hands it out as the view whose tint follows getAlpha.
     */
    private View titleView;
    /**
     * Shown by showChangingProgress while a fulfillment or time change reloads the menu. Cleared
     * in refreshHeader when the matching change event arrives.
     */
    private Dialog changingProgressDialog;
    /**
     * Static, so every instance of this activity shares it. Each new expand or collapse cancels
     * the previous animator first, so at most one overlay animation runs through this field.
     */
    private static ValueAnimator overlayAnimator;
    private boolean deliverySearchShown = false;

    /**
     * Incremented on each onPageSelected call, including the explicit one at the end of
     * addPrepTypePager. reopenAddressSearch compares it against 1.
     */
    private int pageSelectionCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // With no store in the bag there is nothing to list. super.onCreate must still run before
        // finish. Passing null instead of the saved state keeps the framework from restoring pager
        // fragments whose store is gone.
        if (!ActionBarTint.hasStore()) {
            super.onCreate(null);
            finish();
            return;
        } else {
            super.onCreate(savedInstanceState);
        }

        // Captured once. If the bag later loses its store, cartStatusChange and onResume finish
        // the activity rather than reading a new one.
        store = AppServices.getBag().getStore();

        setContentView(R.layout.activity_store_menu);

        // Bottom bar
        PersistentBarView taskBar = (PersistentBarView) findViewById(R.id.persistent_bar);
        // Fills the bottom bar from the bag contents at creation time.
        taskBar.updateBottomBar(AppServices.getBag());

        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setTitle(store.getDisplayName());

            try {
                // Reads the Toolbar's private title TextView so the tint can be applied to it.
                // Both reflection failures are swallowed and leave titleView null.
                Field f = toolbar.getClass().getDeclaredField("mTitleTextView");
                f.setAccessible(true);
                titleView = (TextView) f.get(toolbar);
            } catch (NoSuchFieldException e) {

            } catch (IllegalAccessException e) {

            }

            // Applies the first tint. scrollView is still null here, so getAlpha yields 0.
            ActionBarTint.styleActionBarWithAlpha(this, this);
        }

        // Announcements
        AnnouncementDisplayer.showAnnouncementsForStore(this,
                AppServices.getSession(), store);

        loadMenuContent();
    }

    @Subscribe
    public void cartStatusChange(ArgumentHolders.BagHolder store) {
        // If the bag no longer has a store this menu no longer applies, so the screen closes.
        // Otherwise the options items, the tint and the swipe permission are recomputed, because
        // the group role or the bag contents may have changed.
        if (!ActionBarTint.hasStore()) {
            finish();
        } else {
            supportInvalidateOptionsMenu();
            ActionBarTint.styleActionBarWithAlpha(this, this);
            updateSwipingState();
        }
    };

    @Subscribe
    public void menuChangeItemsRemoved(ArgumentHolders.ItemListHolder outOfStockItems) {
        // Shows the toast only when this screen is the current activity.
        if (!OrderAheadApp.isCurrentActivity(this)) return;

        Bag bag = AppServices.getBag();

        // Fills the message with the lowercased fulfillment label and the time slot's prep-time
        // message.
        Toast.makeText(this, AppUtils.format(getString(R.string.store_menu_items_removed_message),
                bag.getFulfillment().label.toLowerCase(),
                bag.getTimeSlot().prepTimeMessage()), Toast.LENGTH_SHORT).show();
    }

    @Subscribe
    public void prepTypeSet(ArgumentHolders.PreparationTypeSelectedHolder holder) {
        // A new fulfillment type may need a menu reload. The dialog opened here stays up until the
        // matching changed event reaches refreshHeader.
        showChangingProgress();
    }

    @Subscribe
    public void prepTimeSet(ArgumentHolders.TimeSlotSelectedHolder holder) {
        showChangingProgress();
    }

    @Subscribe
    public void prepTimeChange(ArgumentHolders.PrepTimeChangedHolder holder) {
        // A time change updates only the open-hours line. A type change also refreshes the store
        // message overlay.
        refreshHeader(false);
    }

    @Subscribe
    public void prepTypeChange(ArgumentHolders.PreparationTypeChangedHolder holder) {
        refreshHeader(true);
    }

    private void showChangingProgress() {
        StoreMenu menu = AppServices.getBag().getMenu();
        // Opens the dialog only when neither it nor the inherited progressDialog is showing, the
        // bag holds at least one item, and the current menu is not available. The count check
        // comes before menu.isAvailable().
        if (changingProgressDialog == null && progressDialog == null && AppServices.getBag().getTotalCount() > 0 && !menu.isAvailable()) {
            changingProgressDialog = ProgressDialog.show(this, null, getString(R.string.store_menu_changing_progress));
        }
    }

    private void refreshHeader(boolean refreshOverlay) {
        // Forgets the dialog when dismissSafely returns non-null, so a later showChangingProgress
        // can open a new one.
        if (DialogUtils.dismissSafely(changingProgressDialog) != null) {
            changingProgressDialog = null;
        }

        final StoreMenu menu = AppServices.getBag().getMenu();
        if (menu != null) {
            updateOpenHours(menu);

            if (refreshOverlay) {
                String message = menu.getMessage();
                // Falls back to the store's fee text when the menu carries no message. If both are
                // empty, showStoreMessage collapses the overlay.
                if (AppUtils.isEmpty(message)) {
                    message = menu.getStore().getFeeText(menu.getContext(),
                            AppServices.getSession());
                }
                showStoreMessage(message);
            }
        }
    }

    private void updateSwipingState() {
        // Both views exist only after buildScrollContent. Before that both lookups return null and
        // nothing changes.
        SlidingTabLayout tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        if (tabLayout != null) {
            tabLayout.setEnabled(canSwipePrepTypes());
        }

        WrapContentHeightViewPager pager = (WrapContentHeightViewPager)
                ButterKnife.findById(this, R.id.prep_type_pager);

        if (pager != null) {
            pager.setSwipingEnabled(canSwipePrepTypes());
        }
    }

    /**
     * Relaunches this screen with its own intent. overridePendingTransition(0, 0) after finish and
     * FLAG_ACTIVITY_NO_ANIMATION on the new start suppress the exit and entry animations, so the
     * change looks like a reload in place.
     */
    public void refresh(View view) {
        Intent intent = getIntent();
        finish();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    public void loadMenuContent() {
        // Clears earlier content so a repeated load does not stack a second header card, banner
        // and pager.
        LinearLayout layout = (LinearLayout) ButterKnife.findById(this, R.id.main_scroll_layout);
        if (layout != null) {
            layout.removeAllViews();
        }

        // A store that already has a thumbnail URL gets its content built right away. Otherwise
        // setPage(0) is shown until the fetch resolves.
        boolean wasLoaded = store.hasImageThumbUrl();
        final long fetchStart = System.currentTimeMillis();

        if (wasLoaded) {
            showMenuContent();
        } else {
            setPage(0);
        }

        // On success, content is built if it was not built already, then the title and options are
        // updated and the banner is filled. On failure, page 1 is shown. In both cases the load is
        // tracked with its elapsed time: a fetch started at 1000 ms and settled at 1450 ms reports
        // 450 along with whether the promise resolved.
        store.fetchAvailability()
                .done((StoreMenu menu) -> {
                    if (!wasLoaded) {
                        showMenuContent();
                    }
                    updateTitle();
                    showBannerCaviar();
                })
                .fail((Exception e) -> showPage(1))
                .always((state, menu, e) -> AppEventTracker.trackMenuLoad(store, AppServices.getSession(),
                        AppServices.getBag(),
                        getIntent().getStringExtra("com.calmevo.orderahead.STORE_SOURCE"),
                        System.currentTimeMillis() - fetchStart, state.equals(Promise.State.RESOLVED)));
    }

    final void showMenuContent() {
        // Switches to the content page and builds the scroll column. Within one loadMenuContent
        // call this runs once, either immediately or inside the fetch callback.
        showPage(2);
        buildScrollContent();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The bag may have lost its store while another screen was in front.
        if (!ActionBarTint.hasStore()) {
            finish();
            return;
        }

        ViewPager pager = (ViewPager) findViewById(R.id.prep_type_pager);
        Bag bag = AppServices.getBag();
        // Another screen may have changed the bag's fulfillment. The pager is moved back in step
        // only once it exists and has an adapter.
        if (pager != null && bag.indexOfFulfillment() != pager.getCurrentItem() && pager.getAdapter() != null) {
            pager.setCurrentItem(bag.indexOfFulfillment());
        }
    }

    @Override
    public View createScrollContainer(ViewGroup container) {
        // attachToRoot is false, so the inflated view is returned without being added to
        // container.
        return LayoutInflater.from(this).inflate(R.layout.custom_scroll_layout, container, false);
    }

    @Override
    public void showAddressSearch() {
        // Sets the inherited flag before the dialog opens.
        searchDialogShown = true;

        // A search address passed in the launch intent pre-fills the dialog once. Removing the
        // extra makes later reopenings start with an empty field.
        String address = getIntent().getStringExtra("com.calmevo.orderahead.STORE_SEARCH_ADDRESS");
        if (address == null) {
            address = "";
        } else {
            getIntent().removeExtra("com.calmevo.orderahead.STORE_SEARCH_ADDRESS");
        }

        // Records the view under the key from getAnalyticsSource ("from_menu") with the value 1.
        AppEventTracker.trackEvent("delivery_search_viewed",
                new Properties().putValue(getAnalyticsSource(), Integer.valueOf(1)));

        DialogUtils.showAddressSearchWithOptions(getSupportFragmentManager(),
                searchListener,
                getString(R.string.store_menu_delivery_search_title),
                getString(R.string.store_menu_delivery_search_search),
                getString(R.string.store_menu_delivery_search_later),
                address, false);
    }

    @Override
    protected void onAddressAlreadyChosen() {

    }

    @Override
    public void reopenAddressSearch() {
        // Acts only after more than one page selection, or when the store has a single fulfillment
        // type. For example, after the initial selection the count is 1, so a two-type store
        // ignores this until another tab is selected.
        if (pageSelectionCount > 1 || store.getPreparationTypes().length <= 1) {
            AccountManager session = AppServices.getSession();

            // Logged-in users with saved addresses and no preselected address first see a
            // top-aligned toast, keeping its default vertical offset, before the search opens
            // again.
            if (session.isLoggedIn() && session.getAddresses().length > 0
                    && !hasPreselectedAddress()) {
                Toast toast = Toast.makeText(this,
                        R.string.store_menu_delivery_search_none_in_range,
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, toast.getYOffset());
                toast.show();
            }

            showAddressSearch();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are inflated only for stores with menu hours. The method still returns true, so
        // the menu is shown, empty in that case.
        if (store != null && store.hasMenuHours()) {
            getMenuInflater().inflate(R.menu.activity_store_menu, menu);

            // Past orders needs a logged-in session and a store with past orders. Group order
            // needs group membership and menu hours on the bag's store.
            menu.findItem(R.id.store_past_orders).setVisible(
                    AppServices.getSession().isLoggedIn() && store.hasPastOrders());

            menu.findItem(R.id.store_group_order).setVisible(
                    AppServices.getBag().isGroupMember() && AppServices.getBag().getStore().hasMenuHours());
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean value = true;
        switch (item.getItemId()) {
            case R.id.store_group_order:
                ActivityNavigator.openGroupOrder(this);
                break;
            case R.id.store_past_orders:
                Intent intent = new Intent(this, PastOrdersActivity.class);

                intent.putExtra("com.calmevo.orderahead.STORE_ID", store.getId());
                intent.putExtra("com.calmevo.orderahead.STORE_NAME", store.getDisplayName());

                // Request code 9 is matched in onActivityResult for both the close (2) and resync
                // (18) results.
                startActivityForResult(intent, 9);

                break;
            case R.id.store_info:
                openStoreInfoClick(null);
                break;
            default:
                // Every other item, including the up button, goes to the base class.
                value = super.onOptionsItemSelected(item);
        }

        return value;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 2 from a category page (request 1, started by fragment rows) or from past orders
        // (9) is passed up and closes this screen. Result 4 for request 3 goes to checkout. Result
        // 18 from past orders moves the pager to the bag's fulfillment.
        if (resultCode == 2 &&
                (requestCode == 1 || requestCode == 9)) {
            setResult(2);
            finish();
        } else if (resultCode == 4 && requestCode == 3) {
            ActivityNavigator.startCheckoutDefault(this);
        } else if (resultCode == 18 && requestCode == 9) {
            ViewPager pager = (ViewPager) findViewById(R.id.prep_type_pager);
            if (pager != null) {
                pager.setCurrentItem(AppServices.getBag().indexOfFulfillment());
            }
        }
    }

    private void buildScrollContent() {
        // Called after showPage(2) in showMenuContent. The order of the three adds below fixes the
        // vertical order: header card, banner, then pager.
        scrollView = (ObservableScrollView) ButterKnife.findById(StoreMenuActivity.this,
                R.id.main_scroll_container);

        LayoutInflater inflater = LayoutInflater.from(this);

        // Every scroll recomputes the toolbar alpha from getAlpha.
        scrollView.addScrollListener((view, x, y, oldX, oldY) ->
                ActionBarTint.styleActionBarWithAlpha(this, this));

        addHeaderCard(inflater, scrollView);
        addBannerCaviar(inflater, scrollView);
        addPrepTypePager(inflater, scrollView);
    }

    /**
     * Called once the fetch resolves, so the title and the options that depend on menu hours
     * reflect the fetched store. It returns true in every case.
     */
    final boolean updateTitle() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(store.getDisplayName());
        }

        supportInvalidateOptionsMenu();
        return true;
    }

    /**
     * Does nothing unless the store has a merchant URL. The banner view comes from
     * addBannerCaviar. In loadMenuContent this runs only after showMenuContent has built it.
     */
    final void showBannerCaviar() {
        if (store.getCaviarMerchantUrl() != null) {
            TextView bannerTextView = (TextView)
                    ButterKnife.findById(this, R.id.banner_caviar);

            bannerTextView.setVisibility(View.VISIBLE);

            bannerTextView.setText(store.getCaviarMerchantUrlText());
            // Tapping the banner asks for confirmation first. Only the positive button opens the
            // merchant URL, and Cancel just closes the dialog.
            bannerTextView.setOnClickListener(v -> new AlertDialog.Builder(this)
                    .setTitle(AppUtils.format("Open \u2018%s\u2019 in Caviar?", store.getDisplayName()))
                    .setMessage(AppUtils.format("%s pickup is moving to the Caviar app.", store.getDisplayName()))
                    .setPositiveButton("Open Caviar", (dialog, which) ->
                            ActivityNavigator.openUrl(this, store.getCaviarMerchantUrl()))
                    .setNegativeButton("Cancel", null)
                    .show());
        }
    }

    /**
     * The view argument is unused, so onOptionsItemSelected can pass null.
     */
    public void openStoreInfoClick(View view) {
        startActivity(new Intent(this, StoreInformationActivity.class));
    }

    @Override
    public float getAlpha() {
        // Divides the scroll offset by the featured-image height and clamps the result to 0–1.
        // With a height of 200 px, a scroll of 50 gives 0.25, a scroll of 300 gives 1, and
        // overscroll below zero gives 0.
        return scrollView != null ?
                Math.max(Math.min(1, scrollView.getScrollY() /
                        getResources().getDimension(R.dimen.oa_featured_full_height)), 0) : 0;
    }

    @Override
    public View getTargetView() {
        return titleView;
    }

    private void addHeaderCard(LayoutInflater inflater, final ScrollView container) {
        final View view = inflater.inflate(R.layout.custom_store_menu_header, container, false);
        ViewUtils.setTextByIdOptional(view, R.id.primary_text, store.getDisplayName());
        ViewUtils.setTextByIdOptional(view, R.id.secondary_main_text, store.getAddress());
        // The distance shows only when the session has a location.
        if (AppServices.getSession().getLocation() != null) {
            ViewUtils.setTextByIdOptional(view, R.id.secondary_side_text,
                    AppUtils.format("%s mi", store.getDistanceFrom(AppServices.getSession())));
        }

        final ImageView featuredImage = ButterKnife.findById(view, R.id.store_featured_image);

        // The presence of a thumbnail URL decides between loading the large image and using the
        // stub drawable.
        if (store.getImageThumbUrl() != null) {
            Ion.with(featuredImage)
                    .load(store.getLargeImageUrl())
                    .setCallback(new FutureCallback<ImageView>() {
                        @Override
                        public void onCompleted(Exception ex, ImageView loaded) {
                            // The matrix needs the view's measured size, so it is computed in a
                            // global layout listener. The listener stays registered and recomputes
                            // on each layout pass.
                            featuredImage.getViewTreeObserver().addOnGlobalLayoutListener(new
                                      ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    Drawable drawable = featuredImage.getDrawable();
                                    // The load error is ignored. If no drawable was set, the image
                                    // is left untouched.
                                    if (drawable == null) return;
                                    Matrix matrix = new Matrix();

                                    // Scales the image so its height becomes the view width
                                    // divided by 1.45. For a 1450 px wide view and a drawable 500
                                    // px high, scale = 1450 / 1.45 / 500 = 2.
                                    float scale = 1.0f / 1.45f * featuredImage.getWidth() * 1.0f /
                                            drawable.getIntrinsicHeight();
                                    // Centers the scaled image. For the same numbers and an 800 px
                                    // wide drawable, the x offset is (1450 − 1600) × 0.5 = −75.
                                    // Because preScale is applied after setTranslate, points are
                                    // scaled first and then translated.
                                    matrix.setTranslate(
                                            (featuredImage.getWidth() - drawable.getIntrinsicWidth() * scale) * 0.5f,
                                            (featuredImage.getHeight() -
                                                    drawable.getIntrinsicHeight() * scale) * 0.5f);
                                    matrix.preScale(scale, scale);

                                    featuredImage.setImageMatrix(matrix);

                                    // Works because container is the ObservableScrollView passed
                                    // from buildScrollContent. Factor 0.5 is the parallax rate.
                                    ViewUtils.parallaxImage((ObservableScrollView) container, featuredImage, 0.5f);
                                }
                            });
                        }
                    });
        } else {
            featuredImage.setImageDrawable(
                    ContextCompat.getDrawable(this,
                            R.drawable.ui_feature_stub_image));
        }

        // Cards are appended to main_scroll_layout inside the scroll view, not to the scroll view
        // itself.
        LinearLayout topLayout = (LinearLayout) container.findViewById(R.id.main_scroll_layout);
        topLayout.addView(view);
    }

    private void addBannerCaviar(LayoutInflater inflater, ScrollView container) {
        // Only inflates and appends the banner here. Its text and click handling are set later by
        // showBannerCaviar.
        View view = inflater.inflate(R.layout.banner_caviar, container, false);
        LinearLayout topLayout = (LinearLayout) container.findViewById(R.id.main_scroll_layout);
        topLayout.addView(view);
    }

    private boolean hasMultiplePrepTypes() {
        return store.getPreparationTypes().length > 1;
    }

    private boolean canSwipePrepTypes() {
        // Swiping between types needs at least two types and a role other than group participant.
        return hasMultiplePrepTypes() &&
                AppServices.getBag().getGroupRole() != Bag.OrderType.GROUP_PARTICIPANT;
    }

    private void addPrepTypePager(LayoutInflater inflater, ScrollView container) {
        LinearLayout layout = (LinearLayout) inflater.inflate(
                R.layout.custom_store_menu_prep_container, container, false);

        WrapContentHeightViewPager pager = (WrapContentHeightViewPager)
                ButterKnife.findById(layout, R.id.prep_type_pager);
        // Pages come from the store's fulfillment types. The bag's fulfillment picks the first
        // visible page.
        pager.setAdapter(new PreparationTypePagerAdapter(
                getSupportFragmentManager(), store));
        // This runs before the change listener is attached, so it does not fire onPageSelected.
        // The explicit call at the end of this method covers that.
        pager.setCurrentItem(AppServices.getBag().indexOfFulfillment());
        // When availability arrives, the adapter is told to re-read the store's types, so the page
        // count and titles follow the fetched data.
        store.fetchAvailability().done((StoreMenu menu) -> pager.getAdapter().notifyDataSetChanged());

        SlidingTabLayout tabLayout = (SlidingTabLayout) layout.findViewById(R.id.sliding_tabs);
        tabLayout.setDistributeEvenly(true);

        int fontPrimaryColor = ContextCompat.getColor(this, R.color.font_primary_color);
        int indicatorColor = ContextCompat.getColor(this,
                hasMultiplePrepTypes() ? R.color.font_primary_color : R.color.off_white);

        tabLayout.setCustomTabColorizer(position -> indicatorColor);
        tabLayout.setCustomTextColorizer(position -> fontPrimaryColor);

        tabLayout.setViewPager(pager);
        tabLayout.setOnPageChangeListener(pageChangeListener);

        // When swiping is not allowed, tapping a tab other than the current page shows a toast
        // naming the bag's fulfillment.
        if (canSwipePrepTypes()) {
            tabLayout.setEnabled(true);
            pager.setSwipingEnabled(true);
        } else {
            tabLayout.setCustomTabClickListener((view, position) -> {
                if (pager.getCurrentItem() != position) {
                    Toast.makeText(this,
                            String.format(getString(R.string.group_order_set_for_toast),
                                    AppServices.getBag().getFulfillment().lowerLabel()),
                            Toast.LENGTH_SHORT).show();
                }
            });
        }

        LinearLayout topLayout = (LinearLayout) container.findViewById(R.id.main_scroll_layout);
        topLayout.addView(layout);

        // Records the initial page as a selection: it bumps pageSelectionCount, writes the
        // fulfillment to the bag and loads that menu.
        pageChangeListener.onPageSelected(pager.getCurrentItem());
    }

    private ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        // Index 0 marks a pickup tab as seen, index 1 a delivery tab.
        private boolean[] typesViewed = {false, false};

        private String viewedLabel() {
            // Both seen gives "pickup_and_delivery", only delivery gives "delivery", and anything
            // else gives "pickup".
            if (typesViewed[0] && typesViewed[1]) {
                return "pickup_and_delivery";
            } else {
                return typesViewed[1] ? "delivery" : "pickup";
            }
        }

        @Override
        public void onPageSelected(final int position) {
            pageSelectionCount++;

            // Positions index the store's types in the same order the adapter uses.
            final FulfillmentType type = store.getPreparationTypes()[position];
            typesViewed[type.isDeliveryType() ? 1 : 0] = true;

            Bag bag = AppServices.getBag();
            // The bag's fulfillment always follows the selected tab.
            bag.setFulfillment(type);

            AppEventTracker.trackEvent("store_menu_preparation_type_set",
                    AppEventTracker.buildStoreProps(store)
                            .putValue("preparation_type_id", Integer.valueOf(type.code)));

            AppEventTracker.trackEvent("preparation_type_viewed",
                    new Properties().putValue("preparation_types_viewed", viewedLabel()).
                            putValue("preparation_type_id", Integer.valueOf(type.code)));

            final StoreMenu menu = store.loadAvailability(type, bag.getTimeSlot().getScheduledTime());

            // Address resolution runs only for delivery tabs. It is skipped for group participants
            // and when the bag already holds a new delivery address.
            if (bag.getGroupRole() != Bag.OrderType.GROUP_PARTICIPANT
                    && !(bag.hasAddress() && bag.getDeliveryAddress().isNew()) &&
                    type.isDeliveryType()) {
                menu.resolve(bag).done(new DoneCallback<StoreMenu>() {
                    @Override
                    public void onDone(StoreMenu menu) {
                        ViewPager pager = (ViewPager) findViewById(R.id.prep_type_pager);

                        // The user may have moved to another tab before resolution finished. The
                        // initial address is applied only if this page is still current (or the
                        // store has one type) and that type can take orders.
                        if ((store.getPreparationTypes().length == 1 || pager.getCurrentItem() == position) &&
                                store.getAvailability(type).canOrder()) {
                            applyInitialAddress();
                        }
                    }
                });
            }

            menu.whenLoaded().done(new DoneCallback<StoreMenu>() {
                @Override
                public void onDone(StoreMenu menu2) {
                    // Once the menu has loaded, options are refreshed and the menu's items are
                    // reloaded.
                    supportInvalidateOptionsMenu();
                    menu.reloadItems();
                }
            });
        }
    };

    /**
     * One pager page, holding the menu for one fulfillment type at the bag's scheduled time. Bus
     * events and onResume either rebuild the page through showMenuLoading or only toggle its three
     * header rows.
     */
    public static class PreparationTypeFragment extends Fragment
        implements WrapContentHeightViewPager.PageTagProvider {

        StoreMenu menu;

        public static PreparationTypeFragment newInstance(FulfillmentType type) {
            // Only the type code goes into the arguments. onCreate turns it back into a type, and
            // getPageTag returns it.
            PreparationTypeFragment fragment = new PreparationTypeFragment();

            Bundle args = new Bundle();
            args.putInt("preparation_type", type.code);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Loads the menu for this page's type at the bag's scheduled time. The cast below
            // requires the host activity to be StoreMenuActivity.
            FulfillmentType prepType = FulfillmentType.fromCode(
                    getArguments().getInt("preparation_type"));
            menu = AppServices.getBag().getStore().
                    loadAvailability(prepType, AppServices.getBag().getTimeSlot().getScheduledTime());

            ((StoreMenuActivity) getActivity()).registerSubscriber(this);
        }

        @Subscribe
        public void prepTimeSet(ArgumentHolders.TimeSlotSelectedHolder time) {
            StoreMenu tmp = menu;
            // If the new time yields a different menu object, the page is rebuilt and the menu's
            // items are reloaded once it loads. If the same object comes back, only the rows are
            // updated.
            menu = menu.getStore().loadAvailability(menu.getContext(),
                    AppServices.getBag().getTimeSlot().getScheduledTime());
            if (menu != tmp) {
                refresh(true);
                menu.whenLoaded().done(new DoneCallback<StoreMenu>() {
                    @Override
                    public void onDone(StoreMenu value) {
                        menu.reloadItems();
                    }
                });
            } else {
                updateAllRows();
            }
        }

        @Subscribe
        public void deliveryAddressChange(ArgumentHolders.DeliveryAddressHolder address) {
            updateAllRows();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Updates the menu status before refresh decides whether the menu is stale enough to
            // rebuild.
            menu.updateStatus();
            refresh();
        }

        @Subscribe
        public void cartStatusChange(ArgumentHolders.BagHolder store) {
            // Skipped when the bag has lost its store, since the activity is finishing in that
            // case.
            if (ActionBarTint.hasStore()) refresh();
        }

        private boolean isOrderingBlocked() {
            // A delivery page counts as blocked while the bag's address is invalid.
            return menu.getContext().isDeliveryType() && !AppServices.getBag().isAddressValid();
        }

        private String getPreorderText() {
            String preorderText = "";

            // Text appears only for stores whose primary type is pickup and only when ordering is
            // not blocked. Otherwise it stays empty.
            if (menu.getStore().isPrimaryTypePickup() &&
                    !isOrderingBlocked()) {
                OrderTiming orderTiming = new OrderTiming(menu);

                if (!orderTiming.isPrepTimeNow()) {
                    // A preparation time that is not now shows the preorder label followed by the
                    // timing label.
                    preorderText = AppUtils.format("%s %s", getString(R.string.preorder),
                            orderTiming.timeLabel());
                } else {
                    Bag bag = AppServices.getBag();

                    // Otherwise it shows a minutes range. For example, 15 and 25 give 15, a dash,
                    // 25 and the unit pluralized for 25, while equal values show a single number.
                    int minMinutes = menu.getMinutesFor(bag.isAsap(), bag),
                            maxMinutes = menu.getTotalMinutes(bag.isAsap(), bag);

                    preorderText = minMinutes + " " + (maxMinutes != minMinutes ?
                            " - " + maxMinutes + " " : "") +
                            AppUtils.pluralize(maxMinutes, getString(R.string.min));
                }
            }

            return preorderText;
        }

        private String getStoreInformationText() {
            String infoText = AppUtils.formatResource(
                R.string.store_menu_information,
                menu.getContext().label);

            // Appends the busy label only when every one of these holds: pickup-primary store, not
            // blocked, can order, not refreshed as open-later, and schedulable.
            if (menu.getStore().isPrimaryTypePickup() && !isOrderingBlocked() && menu.canOrder() &&
                    !menu.isOpenLaterRefreshed() && menu.canSchedule()) {
                infoText = AppUtils.format("%s (%s)", infoText, getString(R.string.busy));
            }

            return infoText;
        }

        private void addMenuHeader(LayoutInflater inflater, LinearLayout container) {
            View view = inflater.inflate(R.layout.shared_view_group_header,
                    container, false);
            ViewUtils.setTextByIdOptional(view, R.id.left_aligned_text, getString(R.string.menu));
            container.addView(view);
        }

        /**
         * The three header rows are created by addHeaderRows. Until then they are null and the
         * update methods return early.
         */
        private View headerView;
        private View prepTimeRow;
        private AddDeliveryView addDeliveryView;

        final void addHeaderRows(LayoutInflater inflater, LinearLayout container) {
            // Each row is updated right after it is added, so its first visibility and text match
            // the current menu.
            headerView = inflater.inflate(R.layout.shared_view_group_header, container, false);
            container.addView(headerView);
            updateHeaderRow();

            prepTimeRow = inflater.inflate(R.layout.custom_prep_time_row, container, false);
            container.addView(prepTimeRow);
            updatePrepTimeRow();

            addDeliveryView = (AddDeliveryView) inflater.inflate(R.layout.add_delivery_view, container, false);
            container.addView(addDeliveryView);
            updateAddDeliveryRow();
        }

        public void showMenuLoading(LinearLayout layout, LayoutInflater inflater) {
            // Replaces whatever the page showed with a padded loading view until the menu settles.
            layout.removeAllViews();
            layout.setOrientation(LinearLayout.VERTICAL);

            View content = inflater.inflate(R.layout.state_loading, layout, false);

            int padding = (int) getResources().getDimension(R.dimen.oa_menu_loader_spacing);
            content.setPadding(padding, padding, padding, padding);
            layout.addView(content);

            menu.whenLoaded().
                    done((StoreMenu loaded) -> {
                        // The callback can arrive after the fragment is detached, when getActivity
                        // would no longer give the host. isAdded skips all view work in that case.
                        if (isAdded()) {
                            ((StoreMenuActivity) getActivity()).showPage(2);
                            layout.removeAllViews();

                            LinearLayout list = new LinearLayout(layout.getContext());
                            int listPadding = (int) layout.getContext().getResources()
                                    .getDimension(R.dimen.oa_listview_padding);
                            list.setPadding(listPadding, 0, listPadding,
                                    (int) layout.getContext().getResources()
                                            .getDimension(R.dimen.oa_listview_vertical_padding));
                            list.setClipToPadding(false);
                            list.setOrientation(LinearLayout.VERTICAL);
                            layout.addView(list);

                            // The rebuilt list holds the header rows, then the menu heading, then
                            // one row per category in menu order.
                            addHeaderRows(inflater, list);
                            addMenuHeader(inflater, list);

                            MenuCategory[] categories = menu.getItems();
                            for (int i = 0; i < categories.length; i++) {
                                View row = inflater.inflate(R.layout.item_text_only_1, list, false);
                                ViewUtils.setTextByIdOptional(row, R.id.primary_text, categories[i].getName());
                                // Copies the loop index into a final local for the click lambda.
                                // The category position travels as the extra. Starting from the
                                // activity with request 1 delivers the result to
                                // StoreMenuActivity.onActivityResult.
                                final int categoryIndex = i;
                                row.setOnClickListener(v -> {
                                    Intent intent = new Intent(getActivity(), MenuCategoryActivity.class);
                                    intent.putExtra("com.calmevo.orderahead.CATEGORY_SELECTION_ID", categoryIndex);
                                    getActivity().startActivityForResult(intent, 1);
                                });
                                list.addView(row);
                            }
                        }
                    }).
                    fail((Exception e) -> {
                        if (isAdded()) {
                            ((StoreMenuActivity) getActivity()).showPage(1);
                        }
                    });
        }

        public void refresh(View view) {
            refresh();
        }

        public void refresh() {
            refresh(false);
        }

        public void refresh(boolean invalidate) {
            LinearLayout layout;
            try {
                // The root is normally the LinearLayout from onCreateView. When the root is some
                // other ViewGroup, its first child is used instead.
                layout = (LinearLayout) getView();
            } catch (ClassCastException e) {
                layout = (LinearLayout) ((ViewGroup) getView()).getChildAt(0);
            }

            // Without a view there is nothing to refresh; onCreateView builds the page later.
            if (layout == null) return;

            // The page shows the loading state and rebuilds when a rebuild is forced, or when the
            // menu is stale and not being fetched. Otherwise only the visibility of the existing
            // rows is refreshed.
            if (invalidate || layout == null || menu != null &&
                    menu.isStale() && !menu.isFetching()) {
                showMenuLoading(layout, LayoutInflater.from(getActivity()));
            } else {
                updateAllRows();
            }
        }

        private boolean shouldShowHeaderRow() {
            // The header row shows when either the delivery promo or the preorder promo applies.
            return isDeliveryPromoVisible() || isPreorderPromoVisible();
        }

        private boolean isDeliveryPromoVisible() {
            // Needs an orderable menu, a delivery type and a bag that is not a group participant.
            return menu.canOrder() &&
                    menu.getContext().isDeliveryType() &&
                    AppServices.getBag().isNotGroupParticipant();
        }

        private boolean isPreorderPromoVisible() {
            // Needs an orderable menu and a bag that can still be changed.
            return menu.canOrder() && AppServices.getBag().canChangeBag();
        }

        private void updatePrepTimeRow() {
            if (prepTimeRow == null || menu == null) return;

            if (isPreorderPromoVisible()) {
                prepTimeRow.setVisibility(View.VISIBLE);
            } else {
                prepTimeRow.setVisibility(View.GONE);
            }
        }

        private void updateHeaderRow() {
            if (headerView == null || menu == null) return;

            if (shouldShowHeaderRow()) {
                headerView.setVisibility(View.VISIBLE);
                ViewUtils.setTextByIdOptional(headerView,
                        R.id.right_aligned_text, getPreorderText());
                ViewUtils.setTextByIdOptional(headerView, R.id.left_aligned_text,
                        getStoreInformationText());
            } else {
                headerView.setVisibility(View.GONE);
            }
        }

        private void updateAddDeliveryRow() {
            if (addDeliveryView == null || menu == null) return;

            if (isDeliveryPromoVisible()) {
                addDeliveryView.setVisibility(View.VISIBLE);
                addDeliveryView.bindDeliveryState(
                        AppServices.getBag(), menu.getContext());
            } else {
                addDeliveryView.setVisibility(View.GONE);
            }
        }

        private void updateAllRows() {
            // All three rows update from the current menu and bag without rebuilding the page.
            updateAddDeliveryRow();
            updatePrepTimeRow();
            updateHeaderRow();
        }

        @Override
        public Object getPageTag() {
            // The same type code is set as the root view's tag in onCreateView.
            return getArguments().getInt("preparation_type");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The page root is a bare LinearLayout. showMenuLoading fills it first with the
            // loading view and then with the menu list.
            LinearLayout view = new LinearLayout(container.getContext());
            view.setTag(getPageTag());
            showMenuLoading(view, LayoutInflater.from(getActivity()));

            return view;
        }
    }

    /**
     * getCount, getItem and getPageTitle all index the store's current type array, so pager
     * positions match the tabs and onPageSelected.
     */
    public class PreparationTypePagerAdapter extends FragmentStatePagerAdapter {
        Store store;

        public PreparationTypePagerAdapter(FragmentManager fm, Store store) {
            super(fm);
            this.store = store;
        }

        @Override
        public int getCount() {
            return store.getPreparationTypes().length;
        }

        @Override
        public Fragment getItem(int position) {
            return PreparationTypeFragment.newInstance(store.getPreparationTypes()[position]);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return store.getPreparationTypes()[position].label;
        }
    }

    @Override
    public String getAnalyticsSource() {
        return "from_menu";
    }

    @Override
    protected void showAddressSetToast() {
        // After the base toast, two events are logged: one recording whether the bag's address is
        // new or existing, and one with the delivery time bucket label for the bag.
        super.showAddressSetToast();

        AppEventTracker.trackEvent("store_menu_delivery_address_set",
                AppEventTracker.buildStoreProps(store).putValue(
                AppServices.getBag().getDeliveryAddress().isNew() ?
                        "new_address" : "existing_address",
                Integer.valueOf(1)));

        AppEventTracker.trackEvent("store_menu_new_delivery_time_viewed",
                new Properties().putValue("delivery_time_bucket",
                        store.getDeliveryRangeLabel(AppServices.getBag())));
    }

    @Override
    protected void showDistanceFailureDialog(Address address) {
        // Stores the rejected address in the bag before the base dialog is shown.
        AppServices.getBag().setDeliveryAddress(new DeliveryAddress(address));
        super.showDistanceFailureDialog(address);
    }

    private void animateOverlay(View view, int height) {
        // Cancels any running overlay animation before expanding to the new height, with duration
        // argument 300.
        if (overlayAnimator != null) {
            overlayAnimator.cancel();
        }

        overlayAnimator = ViewAnimations.expandToHeight(view, 300, height);
    }

    private void hideOverlay(View view) {
        // Cancels any running animation before collapsing, so expand and collapse never run at
        // once through this field.
        if (overlayAnimator != null) {
            overlayAnimator.cancel();
        }

        overlayAnimator = ViewAnimations.collapse(view, 300);
    }

    private void showStoreMessage(String message) {
        final TextView overlay = (TextView) ButterKnife.findById(this, R.id.store_message_overlay);
        final View overlayContainer = ButterKnife.findById(this, R.id.overlay_container);

        if (overlay != null && overlayContainer != null) {
            // An empty message collapses the overlay. Otherwise the text is measured first.
            if (AppUtils.isNotEmpty(message)) {
                final ListenedTextView measurement =
                        (ListenedTextView) ButterKnife.findById(this, R.id.store_message_overlay_measurement);

                // Measures the message in a separate view. After its next layout, the listener
                // removes itself, so the overlay text is set and the container is animated to the
                // measured height once per message.
                measurement.setText(message);
                measurement.setOnLayoutListener(new ListenedTextView.OnLayoutListener() {
                    @Override
                    public void onLayout(boolean b, int i, int i2, int i3, int i4) {
                        measurement.setOnLayoutListener(null);
                        overlay.setText(message);
                        animateOverlay(overlayContainer, measurement.getHeight());
                    }
                });
                measurement.requestLayout();
            } else {
                hideOverlay(overlayContainer);
            }
        }
    }

    private void updateOpenHours(final StoreMenu menu) {
        // Without an open-hours view nothing is updated. With no hours, the line is cleared.
        TextView openHours = (TextView) ButterKnife.findById(this, R.id.store_menu_open_hours);
        if (openHours != null) {
            StoreHours hours = menu.getOpenHours();
            CharSequence message = "";
            if (hours == null) {
                openHours.setText(message);
            } else {
                // A null scheduled time is replaced by the menu's current time.
                Calendar selectedTime = AppServices.getBag().getTimeSlot().getScheduledTime();
                if (selectedTime == null) {
                    selectedTime = menu.getCurrentTime();
                }
                int statusColor = R.color.font_red_color;
                int statusLabel;

                final StoreMenu.OrderStatus status = menu.getStatus();
                // Hours windows are consulted for every status except coming soon and not
                // accepting orders.
                boolean checkWindows =
                        status != StoreMenu.OrderStatus.COMING_SOON &&
                        status != StoreMenu.OrderStatus.NOT_ACCEPTING_ORDERS;

                StoreHours.HoursWindow window = checkWindows ?
                        hours.windowAt(selectedTime, menu.getWindowMinutes(AppServices.getBag().isAsap()), true) : null;

                String timePrefix = "";

                // Coming-soon stores get no prefix. Otherwise a named window gives "Name - ", and
                // failing that a multi-type store gives "Label - ".
                if (menu.getStore().isComingSoon()) {
                    timePrefix = "";
                } else if (window != null && hours.dayOf(selectedTime).getWindows().size() > 0 &&
                        window.hasDisplayName()) {
                    timePrefix = AppUtils.format("%s - ", window.getDisplayName());
                } else if (menu.getStore().getPreparationTypes().length > 1) {
                    timePrefix = AppUtils.format("%s - ", menu.getContext().label);
                }

                // Coming soon is blue, not accepting and closed keep the red default, open now is
                // green, and any other status uses the warning color with the open-later label.
                if (status == StoreMenu.OrderStatus.COMING_SOON) {
                    statusColor = R.color.font_blue_color;
                    statusLabel = R.string.store_menu_coming_soon;
                } else if (status == StoreMenu.OrderStatus.NOT_ACCEPTING_ORDERS) {
                    statusLabel = R.string.store_menu_not_accepting_orders;
                } else if (status == StoreMenu.OrderStatus.CLOSED) {
                    statusLabel = R.string.store_menu_closed;
                } else if (status == StoreMenu.OrderStatus.OPEN_NOW) {
                    statusColor = R.color.font_green_color;
                    statusLabel = R.string.store_menu_open;
                } else {
                    statusColor = R.color.oa_warning_border;
                    statusLabel = R.string.store_menu_open_later;
                }

                // If no window matched the selected time, the day's last window is shown instead.
                // For a day with 11–2 and 5–9 windows, the range shown is 5–9.
                if (window == null && checkWindows) {
                    List<StoreHours.HoursWindow> list = hours.dayOf(selectedTime).getWindows();
                    if (list.size() > 0) {
                        window = list.get(list.size() - 1);
                    }
                }

                // The time range gets a leading space. It is empty when the day has no window.
                String rangeName = window != null ?
                        AppUtils.format(" %s", DateTimeUtils.formatTimeRange(window.getOpenCalendar(), window.getCloseCalendar())) : "";
                // Prefix and range are white, and only the status label takes the status color.
                message = ViewUtils.buildColoredText(this, timePrefix, android.R.color.white,
                        getString(statusLabel), statusColor, rangeName, android.R.color.white);

                openHours.setText(message);
            }
        }
    }
}
