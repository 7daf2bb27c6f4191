/*
 * Shows the bag's store menu as swipeable tabs with one page per category. Each page shows a
 * loading view, loads its category in the background and then lists the category's items; tapping
 * an item opens it through ActivityNavigator. The menu field is taken from the bag in onCreate and
 * replaced in onResume when the bag's fulfillment no longer matches the menu's context, and each
 * replacement rebuilds the pager. onCreate, onResume and the Otto bag-change handler all finish
 * the activity when ActionBarTint.hasStore() is false. Results from launched screens are either
 * passed on to this activity's caller or lead to the cart.
 */
package com.calmevo.orderahead;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.calmevo.orderahead.model.Bag;
import com.calmevo.orderahead.model.StoreMenu;
import com.calmevo.orderahead.model.MenuCategory;
import com.calmevo.orderahead.activitywrappers.CartStateActivity;
import com.calmevo.orderahead.app.ActionBarTint;
import com.calmevo.orderahead.app.ActivityNavigator;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.app.ArgumentHolders;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.views.PersistentBarView;
import com.calmevo.orderahead.views.SlidingTabLayout;

public class MenuCategoryActivity extends CartStateActivity {

    /**
     * Menu whose categories back the pager; its getContext() is compared by reference with the
     * bag's fulfillment in onResume to detect a switch.
     */
    private StoreMenu menu;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked before the content view is set, so a finishing activity never reads the bag's
        // menu or builds the pager.
        if (!ActionBarTint.hasStore()) {

            finish();

            return;

        }

        this.menu = AppServices.getBag().getMenu();

        ActionBar actionBar = getSupportActionBar();

        if (null != actionBar) {

            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setDisplayShowHomeEnabled(false);

            actionBar.setTitle(menu.getStore().getDisplayName());

            actionBar.setElevation(0);

        }

        setContentView(R.layout.activity_menu_category);

        PersistentBarView view =
                (PersistentBarView) this.findViewById(R.id.persistent_bar);
        view.updateBottomBar(AppServices.getBag());

        // Must follow setContentView, because setupPager looks up the pager, the tab layout and
        // the content container by id.
        this.setupPager();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only four request/result pairs are acted on, matched as literal values; any other
        // combination is ignored and the activity stays open.
        if (2 == resultCode &&
                1 == requestCode) {

            // The result is set before finish() so that the same code reaches whichever screen
            // started this one; result 18 is passed on the same way below.
            this.setResult(2);
            finish();

        } else if (4 == resultCode &&
                3 == requestCode) {

            ActivityNavigator.openCart(this);

        } else if (20 == resultCode &&
                1 == requestCode) {

            ActivityNavigator.openCart(this);

        } else if (18 == resultCode &&
                1 == requestCode) {

            this.setResult(18);
            finish();

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Bag bag = AppServices.getBag();

        // The group-order action is only added for group members; cartStatusChange invalidates the
        // options menu, so this runs again when the bag changes.
        if (bag.isGroupMember()) {

            this.getMenuInflater().inflate(R.menu.group_order, menu);

        }

        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.store_group_order:

                ActivityNavigator.openGroupOrder(this);

                return true;

        }

        // Any item not handled here, including the up arrow, goes to the superclass.
        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onResume() {

        super.onResume();

        // Repeated on resume, because the check can turn false while the activity is in the
        // background.
        if (!ActionBarTint.hasStore()) {

            finish();

            return;

        }

        Bag bag = AppServices.getBag();
        // The open state is refreshed before the fulfillment comparison below.
        bag.refreshOpenState();

        // On a mismatch, a new adapter is installed for the new menu, which throws away every
        // existing page and its loaded list.
        if (bag.getFulfillment() != this.menu.getContext()) {

            this.menu = bag.getMenu();

            this.setupPager();

        }


    }

    private void setupPager() {

        ViewPager pager = (ViewPager) ButterKnife.findById(this, R.id.menu_category_pager);

        Intent intent = this.getIntent();
        // Index of the tab to open first; without the extra it is 0. For example, an extra of 5 on
        // a menu with 3 categories fails the check below, so the pager opens at 0.
        int displayCategory = intent.getIntExtra(
                "com.calmevo.orderahead.CATEGORY_SELECTION_ID",
                0
        );

        pager.setAdapter(new CategoryPagerAdapter(this.menu));
        pager.setCurrentItem(
                displayCategory < pager.getAdapter().getCount()
                        ? displayCategory
                        : 0
        );

        SlidingTabLayout tabLayout = (SlidingTabLayout) this.findViewById(R.id.sliding_tabs);

        // One colour serves as both the indicator colour and the text colour of every tab; it is
        // final so the anonymous sources can capture it.
        final int color = android.support.v4.content.ContextCompat.getColor(this, R.color.font_primary_color);
        tabLayout.setCustomTabColorizer(
                new SlidingTabLayout.TabColorSource() {

                    @Override
                    public int getIndicatorColor(int position) {
                        return color;
                    }

                });
        tabLayout.setCustomTextColorizer(
                new SlidingTabLayout.TabTextColorSource() {

                    @Override
                    public int getTextColor(int position) {
                        return color;
                    }

                });

        // Attached after setAdapter, so the tab strip is bound to a pager that already holds this
        // menu's adapter.
        tabLayout.setViewPager(pager);

        if (Build.VERSION.SDK_INT < /* Lollipop */ 21) {

            // Older devices get a divider below the tabs
            LinearLayout container = (LinearLayout) ButterKnife.findById(
                    this, R.id.main_content_view
            );

            // After an insertion the child count grows by one, and the next child examined is the
            // new divider, which is not the tab layout, so the loop adds only one divider.
            for (int index = 0; index < container.getChildCount(); index += 1) {

                View child = container.getChildAt(index);

                if (child == tabLayout) {

                    // A divider added by an earlier rebuild is kept rather than added again.
                    View next = container.getChildAt(index + 1);

                    // getChildAt returns null when the tab layout is the last child, and a divider
                    // is then appended after it.
                    if (null == next || !"tab_divider".equals(next.getTag())) {

                        View divider = LayoutInflater.from(this).inflate(
                                R.layout.shared_divider,
                                container,
                                false
                        );

                        // This tag is how a later rebuild from onResume recognises the divider it
                        // must not add twice.
                        divider.setTag("tab_divider");

                        container.addView(
                                divider,
                                index+1
                        );

                    }

                }

            }

        }

    }

    /**
     * Receives bag-change events from the Otto bus; the holder itself is not read. It rebuilds the
     * options menu and restyles the action bar, or finishes if the store check fails.
     */
    @com.squareup.otto.Subscribe
    public void cartStatusChange(ArgumentHolders.BagHolder holder) {

        if (!ActionBarTint.hasStore()) {

            finish();

            return;

        }

        this.supportInvalidateOptionsMenu();

        ActionBarTint.styleActionBar(this);

    }

    /**
     * Row adapter for one category; it is static, so it holds only the context it is given and not
     * the activity.
     */
    private static class ItemAdapter extends BaseAdapter {

        private final Context context;
        private final MenuCategory category;

        private boolean showPrices;

        public ItemAdapter(Context context, MenuCategory category) {

            this.context = context;
            this.category = category;

            // Read once per adapter, so a later change to the store's price setting only shows on
            // pages built afterwards.
            showPrices = AppServices.getBag().getStore().showsPrices();

        }

        @Override
        public int getCount() {

            return this.category.getItems().length;

        }

        @Override
        public Object getItem(int index) {

            return this.category.getItem(index);

        }

        @Override
        public long getItemId(int index) {

            // The position doubles as the row id.
            return index;

        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {

            View v = convertView;

            ComposeViewHolder holder;

            if (null == v) {

                LayoutInflater inflater = (LayoutInflater) this.context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                v = inflater.inflate(R.layout.item_text_only_3, parent, false);

                holder = new ComposeViewHolder();

                holder.primaryText = (TextView) v.findViewById(R.id.primary_text);
                holder.rightText = (TextView) v.findViewById(R.id.right_aligned_text);

                // The price view is hidden only when a row is inflated; this holds because
                // showPrices does not change during the adapter's life, so recycled rows keep the
                // right visibility.
                if (!showPrices) {
                    holder.rightText.setVisibility(View.GONE);
                }

                holder.secondaryText = (TextView) v.findViewById(R.id.secondary_text);

                v.setTag(holder);

            } else {

                holder = (ComposeViewHolder) v.getTag();

            }

            com.calmevo.orderahead.model.MenuItem item =
                    (com.calmevo.orderahead.model.MenuItem) this.getItem(index);

            holder.primaryText.setText(item.getName());

            if(showPrices)
                holder.rightText.setText(item.getFormattedPrice());
            // Visibility is set on every bind because a recycled row may come from an item whose
            // description state differs.
            holder.secondaryText.setVisibility(
                    item.hasDescription()
                            ? View.VISIBLE
                            : View.GONE
            );
            if (item.hasDescription()) {

                holder.secondaryText.setText(item.getDescription());

            }

            return v;

        }

        private class ComposeViewHolder {

            private TextView primaryText;
            private TextView rightText;
            private TextView secondaryText;

        }

    }

    /**
     * Pages are built lazily by the ViewPager; the class is an inner class so that pages use the
     * activity's inflater and item taps can start navigation from the activity.
     */
    public class CategoryPagerAdapter extends PagerAdapter {

        private final com.calmevo.orderahead.model.StoreMenu menu;

        public CategoryPagerAdapter(com.calmevo.orderahead.model.StoreMenu menu) {

            this.menu = menu;

        }

        @Override
        public int getCount() {

            return this.menu.getItemCount();

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            // instantiateItem returns the page view itself as the key, so identity comparison is
            // enough here.
            return object == view;

        }

        @Override
        public CharSequence getPageTitle(int position) {

            return this.menu.getItem(position).getName();

        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                           Object object) {

            container.removeView((View) object);

        }

        @Override
        public Object instantiateItem(final ViewGroup container, int position) {

            final LayoutInflater inflater = MenuCategoryActivity.this.getLayoutInflater();

            final ViewGroup page = (ViewGroup) inflater.inflate(
                    R.layout.main_content_container,
                    container,
                    false
            );

            // The loading layout stays on the page until the category's load resolves; if the load
            // never resolves, the page keeps showing it.
            page.addView(
                    inflater.inflate(
                            R.layout.state_loading,
                            page,
                            false
                    )
            );

            container.addView(page);

            final MenuCategory category = this.menu.getItem(position);
            category.load().done(new org.jdeferred.DoneCallback<MenuCategory>() {

                        @Override
                        public void onDone(MenuCategory result) {

                            // Clears the loading view before the list is added, so the page holds
                            // only the list.
                            page.removeAllViews();

                            ListView list = (ListView) inflater.inflate(
                                    R.layout.shared_padded_view_list,
                                    container,
                                    false
                            );

                            page.addView(list);


                            // The adapter is built with the category captured when the page was
                            // created, not the callback's result object.
                            list.setAdapter(new ItemAdapter(container.getContext(), category));

                            list.setOnItemClickListener(createItemClickListener(category));

                        }

                    });

            return page;

        }

        private AdapterView.OnItemClickListener createItemClickListener(
                final com.calmevo.orderahead.model.MenuCategory category) {

            return new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    AppUtils.debugLog(
                            this,
                            "Item selected: " + category.getItem(position).getName()
                    );

                    // The list position indexes straight into the category's items, the same way
                    // ItemAdapter.getItem does.
                    ActivityNavigator.openItemFromSummary(MenuCategoryActivity.this, category.getItem(position));

                }

            };

        }

    }

}
