/*
 * Shows the current group order on three swipeable pages: the user's own cart, every member's
 * items under name headers, and group info with share link, preparation type, per-user limit and
 * participants. onCreate closes the screen at once when there is no current group. Otherwise it
 * shows a loading layout until the group's menu refresh resolves, and only then inflates the
 * pager, so any later lookup of the pager or its pages may find nothing. Otto bus events for cart,
 * membership and group changes find live pages again by their tag and rebind them in place.
 * Leaving the group goes through a confirmation, a progress dialog and a retry prompt on failure.
 */
package com.calmevo.orderahead;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.calmevo.orderahead.activitywrappers.CartStateActivity;
import com.calmevo.orderahead.app.ActionBarTint;
import com.calmevo.orderahead.app.ActivityNavigator;
import com.calmevo.orderahead.app.ApiUrls;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.app.ArgumentHolders.BagGroupHolder;
import com.calmevo.orderahead.app.ArgumentHolders.BagHolder;
import com.calmevo.orderahead.app.ArgumentHolders.ItemHolder;
import com.calmevo.orderahead.app.ViewRenderer;
import com.calmevo.orderahead.json.JsonArrayWrapper;
import com.calmevo.orderahead.json.JsonObjectWrapper;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.DialogUtils;
import com.calmevo.orderahead.lib.ViewUtils;
import com.calmevo.orderahead.model.Bag;
import com.calmevo.orderahead.model.BagGroup;
import com.calmevo.orderahead.model.CartItem;
import com.calmevo.orderahead.model.Group;
import com.calmevo.orderahead.views.PersistentBarView;
import com.calmevo.orderahead.views.RecyclerStateContainer;
import com.calmevo.orderahead.views.SlidingTabLayout;

public class GroupOrderActivity extends CartStateActivity {

    /**
     * Progress dialog shown while leaving; set in leaveGroup and cleared once dismissSafely
     * returns non-null.
     */
    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires super.onCreate before finish, so it is still called, with null so no
        // saved state is restored for a screen that closes right away.
        if (!ActionBarTint.hasCurrentGroup()) {
            super.onCreate(null);
            finish();
            return;
        }

        super.onCreate(savedInstanceState);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setElevation(0.0F);
        }

        final Group group = AppServices.getBag().getGroup();

        // The loading layout stays until the menu refresh resolves; if it never resolves, the
        // pager and persistent bar are never created.
        setContentView(R.layout.state_loading);
        group.getMenu()
            .refresh()
            .done(new org.jdeferred.DoneCallback<com.calmevo.orderahead.model.StoreMenu>() {
                @Override
                public void onDone(com.calmevo.orderahead.model.StoreMenu _) {
                    setContentView(R.layout.activity_group_order);
                    final ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
                    viewPager.setAdapter(new GroupOrderPagerAdapter(group));
                    // Without the extra, the pager opens on page 2, the group info page.
                    viewPager.setCurrentItem(getIntent().getIntExtra("com.calmevo.orderahead.GROUP_ACTIVITY_PAGE", 2));

                    SlidingTabLayout tabs = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
                    tabs.setDistributeEvenly(true);

                    final int textColor = ContextCompat.getColor(GroupOrderActivity.this, R.color.font_primary_color);
                    // Both colorizers ignore the tab index and return the same primary font color
                    // for every tab's indicator and text.
                    tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorSource() {
                        @Override
                        public int getIndicatorColor(int i) {
                            return textColor;
                        }
                    });
                    tabs.setCustomTextColorizer(new SlidingTabLayout.TabTextColorSource() {
                        @Override
                        public int getTextColor(int i) {
                            return textColor;
                        }
                    });
                    tabs.setViewPager(viewPager);

                    // Called here because the persistent bar exists only in the layout just set.
                    refreshPersistentBar();
                }
            });
    }

    /**
     * Done-button listener that starts checkout with the default options.
     */
    private View.OnClickListener checkoutListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ActivityNavigator.startCheckoutDefault(GroupOrderActivity.this);
        }
    };

    /**
     * Shows the done button with the checkout listener, passing whether the bag's total count is
     * above zero as its flag; a count of 0 passes false.
     */
    private void refreshPersistentBar() {
        PersistentBarView persistentBarView = ButterKnife.findById(GroupOrderActivity.this, R.id.persistent_bar);
        // Null while the loading layout is still showing, so nothing is done then.
        if (persistentBarView != null) {
            persistentBarView.showActionButton(
                getString(R.string.im_done),
                checkoutListener,
                AppServices.getBag().getTotalCount() > 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result codes 2 and 18 returned for request 1 are passed on unchanged to this activity's
        // caller and the screen closes; any other result leaves it open.
        if (resultCode == 2 && requestCode == 1) {
            setResult(2);
            finish();
        } else if (resultCode == 18 && requestCode == 1) {
            setResult(18);
            finish();
        }
    }

    @com.squareup.otto.Subscribe
    public void cartStatusChange(BagHolder _) {
        supportInvalidateOptionsMenu();

        if (AppServices.getBag().isGroupMember() == false) {
            finish();
        } else {
            ActionBarTint.styleActionBar(this);
        }
    }

    @com.squareup.otto.Subscribe
    public void cartChange(ItemHolder _) {
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        // The pager is null before the menu load finishes, and the tag lookup finds a page only
        // while the pager holds it, so the cart page may be skipped here and gets its state when
        // next created.
        View tabView = viewPager == null ? null : viewPager.findViewWithTag("group-activity-fragment-0");

        if (tabView != null) {
            RecyclerStateContainer container = (RecyclerStateContainer) tabView;
            updateCartEmptyState(container);

            // The cart adapter reads the bag on every bind, so a full refresh shows the change and
            // also rebinds the positions captured by click listeners.
            container.getRecylerView().getAdapter().notifyDataSetChanged();
        }
        refreshPersistentBar();
    }

    @com.squareup.otto.Subscribe
    public void groupChange(BagGroupHolder holder) {
        AppUtils.debugLog(this, "GROUPCHANGING");
        ViewPager viewPager = ButterKnife.findById(this, R.id.view_pager);
        if (viewPager == null) {
            return;
        }

        View groupTabView = viewPager.findViewWithTag("group-activity-fragment-1");
        if (groupTabView != null) {
            RecyclerStateContainer container = (RecyclerStateContainer) groupTabView;
            RecyclerView recyclerView = (RecyclerView) container.findViewById(R.id.recycler_view);
            GroupItemAdapter adapter = (GroupItemAdapter) recyclerView.getAdapter();
            // The adapter holds a cached array, so it must reload from the group before the
            // notify, or the list would keep showing the old entries.
            adapter.refreshItems();
            adapter.notifyDataSetChanged();

            Group group = AppServices.getBag().getGroup();
            // The empty state reads the group from the bag, while the info page below is bound
            // from the event's bagGroup.
            updateGroupEmptyState(container, group);
        }

        View groupInfoTabView = viewPager.findViewWithTag("group-activity-fragment-2");
        if (groupInfoTabView != null) {
            bindGroupInfo(groupInfoTabView, holder.bagGroup);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_group_order, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Shows a progress dialog, then asks the bag to close with false; on success the activity
     * finishes, on failure the user can retry, cancel or leave anyway.
     */
    private void leaveGroup() {
        progressDialog = ProgressDialog.show(
            GroupOrderActivity.this,
            getString(R.string.group_order_dialog_title),
            getString(R.string.group_order_leave_progress));

        AppServices.getBag().closeBag(false)
            .always(new org.jdeferred.AlwaysCallback<BagGroup, Exception>() {
                @Override
                public void onAlways(org.jdeferred.Promise.State promiseStage, BagGroup bagGroup, Exception e) {
                    // The field is cleared only when dismissSafely returns non-null.
                    if (DialogUtils.dismissSafely(progressDialog) != null) {
                        progressDialog = null;
                    }
                }
            })
            .done(new org.jdeferred.DoneCallback<BagGroup>() {
                @Override
                public void onDone(BagGroup _) {
                    GroupOrderActivity.this.finish();
                }
            })
            .fail(new org.jdeferred.FailCallback<Exception>() {
                @Override
                public void onFail(Exception _) {
                    // "Try again" starts the whole flow over with a new progress dialog. "Leave
                    // anyways" calls closeBag(true) and closes without waiting for its result.
                    new AlertDialog.Builder(GroupOrderActivity.this)
                        .setTitle(R.string.group_order_dialog_title)
                        .setMessage(R.string.group_order_leave_failure_message)
                        .setPositiveButton(R.string.try_again, new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface _, int __) {
                                leaveGroup();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .setNeutralButton(R.string.leave_anyways, new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface _, int __) {
                                AppServices.getBag().closeBag(true);
                                GroupOrderActivity.this.finish();
                            }
                        })
                        .show();
                }
            });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.leave:
                // Leaving needs confirmation first; cancel only dismisses the dialog.
                new AlertDialog.Builder(this)
                    .setTitle(R.string.group_order_dialog_title)
                    .setMessage(R.string.group_order_leave_message)
                    .setPositiveButton(R.string.leave, new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface _, int __) {
                            leaveGroup();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
                handled = true;
                break;
            default:
                // Other items, such as the home-as-up button, go to the superclass.
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * A null group counts as empty, the same as a group without items.
     */
    private void updateGroupEmptyState(RecyclerStateContainer container, Group group) {
        if (group == null || group.hasItems() == false) {
            container.showEmpty(
                getString(R.string.group_order_group_empty_title),
                getString(R.string.group_order_group_empty_message));
        } else {
            container.showContent();
        }
    }

    private void updateCartEmptyState(RecyclerStateContainer container) {
        // A total of zero or less shows the empty state whose button runs finishListener and
        // closes this screen.
        if (AppServices.getBag().getTotalCount() <= 0) {
            container.showEmptyWithButton(
                getString(R.string.group_order_cart_empty_title),
                getString(R.string.group_order_cart_empty_message),
                getString(R.string.group_order_cart_empty_button),
                finishListener);
        } else {
            container.showContent();
        }
    }

    private void setupLayoutManager(RecyclerView recyclerView) {
        // Each list gets its own LinearLayoutManager, built on the base context rather than the
        // activity.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getBaseContext());
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Used by the empty cart page's button.
     */
    private View.OnClickListener finishListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    /**
     * Sets the empty state before attaching the adapter; both read the group passed in from the
     * pager adapter.
     */
    private void setupGroupFragment(View tabView, Group group) {
        RecyclerStateContainer container = (RecyclerStateContainer) tabView;
        updateGroupEmptyState(container, group);

        RecyclerView recyclerView = container.getRecylerView();

        setupLayoutManager(recyclerView);
        recyclerView.setAdapter(new GroupItemAdapter(group));
    }

    private void setupCartFragment(View tabView) {
        RecyclerStateContainer container = (RecyclerStateContainer) tabView;
        container.styleButton();
        updateCartEmptyState(container);

        RecyclerView recyclerView = container.getRecylerView();
        setupLayoutManager(recyclerView);
        // The adapter keeps a reference to the bag and reads it on each bind, so it needs no
        // reload, only notifyDataSetChanged.
        recyclerView.setAdapter(new CartItemAdapter(AppServices.getBag()));
    }

    /**
     * Fills the info page from the group; it runs when the page is created and again on each group
     * change, so each part overwrites earlier contents instead of adding to them.
     */
    private void bindGroupInfo(View tabView, final Group group) {
        LayoutInflater inflater = LayoutInflater.from(this);
        ViewRenderer.renderMenu(tabView, group.getStore());

        ViewUtils.setTextByIdOptional(tabView.findViewById(R.id.group_order_subheader), R.id.left_aligned_text, getString(R.string.group_order_group_order_info));

        // share link setup
        View shareView = tabView.findViewById(R.id.group_order_share_link);
        // The row shows and copies the bag group path, while the share button sends the web URL
        // instead.
        ViewUtils.setTextByIdOptional(shareView, R.id.primary_text, ApiUrls.bagGroupPath(group));
        ImageButton shareButton = (ImageButton) ButterKnife.findById(shareView, R.id.primary_button);
        shareButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_share_groupinfo));
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shares a subject naming the store and a body naming the organizer, the store and
                // the group's web URL.
                ActivityNavigator.shareText(
                    GroupOrderActivity.this,
                    String.format("You're invited to order at %s on TableTap", group.getStoreName()),
                    String.format("Join %s's group order at %s.\n\r\n\r%s", group.getOwnerName(), group.getStoreName(), ApiUrls.bagGroupWebUrl(group)));
            }
        });

        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.copyToClipboard("group order", ApiUrls.bagGroupPath(group));
                Toast.makeText(GroupOrderActivity.this, "Share link copied to clipboard", Toast.LENGTH_SHORT).show();
            }
        });


        // prep type
        View prepTypeView = tabView.findViewById(R.id.group_order_prep_type);
        // Joins the preparation type label and the ready time label with a space after the words
        // Ordering for.
        ViewUtils.setTextByIdOptional(prepTypeView, R.id.primary_text, String.format("Ordering for %s %s", group.getPreparationType().label, group.getReadyTimeLabel()));
        prepTypeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(
                    GroupOrderActivity.this,
                    AppUtils.format("The organizer has set this group order to be a %s order %s", new Object[]{group.getPreparationType().label, group.getReadyTimeLabel()}),
                    Toast.LENGTH_SHORT).show();
            }
        });

        // limit setup
        if (group.hasOrderLimit()) {
            // The limit views are looked up in the whole activity, not in tabView; with a limit
            // the container is shown and filled with the limit formatted as a price, without one
            // it is hidden.
            ButterKnife.findById(this, R.id.group_order_user_limit_container).setVisibility(View.VISIBLE);
            ViewUtils.setTextByIdOptional(
                ButterKnife.findById(this, R.id.group_order_user_limit_subheader),
                R.id.left_aligned_text,
                getString(R.string.group_order_per_user_limit)
            );
            ViewUtils.setTextByIdOptional(
                ButterKnife.findById(this, R.id.group_order_user_limit_amount),
                R.id.primary_text,
                AppUtils.formatPrice(group.getOrderLimit())
            );
        } else {
            ButterKnife.findById(this, R.id.group_order_user_limit_container).setVisibility(View.GONE);
        }

        // group setup
        ViewUtils.setTextByIdOptional(tabView.findViewById(R.id.group_order_people), R.id.left_aligned_text, getString(R.string.group_order_participants));

        LinearLayout groupContainer = ButterKnife.findById(tabView, R.id.group_order_participant_container);
        // Clearing first keeps a rebind from appending a second copy of every participant row.
        groupContainer.removeAllViews();

        JsonArrayWrapper users = group.getBags();

        // One row per entry of the group's bags, in array order; three bags give three rows.
        for (int i = 0; i < users.size(); ++i) {
            JsonObjectWrapper user = users.getJsonObject(i);
            View item = inflater.inflate(R.layout.item_icon_one_line_short, groupContainer, false);

            ViewUtils.setTextByIdOptional(
                item,
                R.id.primary_text, BagGroup.readUserName(user));

            // Entries for which readEditable is true get the your-info icon, the rest get the done
            // check mark.
            int imageRes = BagGroup.readEditable(user)
                ? R.drawable.ic_yourinfo_groupinfo
                : R.drawable.ic_check_done;

            ViewUtils.setImageResById(item, R.id.image_icon, imageRes);

            groupContainer.addView(item);
        }
    }

    /**
     * Builds the three pages as plain views rather than fragments; each page view is also its own
     * key object.
     */
    private class GroupOrderPagerAdapter extends PagerAdapter {
        /**
         * titles and layouts are parallel arrays indexed by page position; getCount uses titles,
         * so both must keep the same length.
         */
        private final int[] titles = new int[] {
            R.string.group_order_your_order,
            R.string.group_order_group_order,
            R.string.group_order_group_info,
        };

        private final int[] layouts = new int[] {
            R.layout.recycler_state_container,
            R.layout.recycler_state_container,
            R.layout.custom_group_info,
        };

        private final Group group;

        public GroupOrderPagerAdapter(Group group) {
            this.group = group;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the view itself as the key, so identity is the match.
            return o == view;
        }

        @Override
        public CharSequence getPageTitle(int i) {
            return getString(titles[i]);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Position 0 is the cart list, 1 the group list, and any other position the info page.
            View view = getLayoutInflater().inflate(layouts[position], container, false);
            container.addView(view);

            if (position == 0) {
                setupCartFragment(view);
            } else if (position == 1) {
                setupGroupFragment(view, group);
            } else {
                bindGroupInfo(view, group);
            }

            // The tag is how the bus handlers find a live page; changing the prefix or the
            // positions breaks those lookups.
            view.setTag("group-activity-fragment-" + position);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Once removed, the view and its tag leave the hierarchy, so later tag lookups return
            // null for that page.
            container.removeView((View) object);
        }
    }

    // view type 0 is a header row, every other type is an item row
    public abstract class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Subclasses choose types in getItemViewType; type 0 must mean a header row there, because
         * the holder created here has to match the cast in onBindViewHolder.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                viewType == 0 ? R.layout.shared_lined_view_list_header : R.layout.cart_order_item,
                parent,
                false);

            return (viewType == 0) ? new HeaderViewHolder(view) : new ViewRenderer.ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Dispatches on the same view type used at creation, so the cast to each holder type
            // holds.
            if (getItemViewType(position) == 0) {
                bindHeader((HeaderViewHolder) holder, position);
            } else {
                bindItem((ViewRenderer.ItemViewHolder) holder, position);
            }
        }

        /**
         * Returns the element at an adapter position; what it holds depends on the subclass.
         */
        protected abstract Object getItem(int index);
        protected abstract void bindHeader(HeaderViewHolder holder, int position);
        protected abstract void bindItem(ViewRenderer.ItemViewHolder holder, int position);

        /**
         * Header row holder whose text view ButterKnife binds from left_aligned_text.
         */
        public class HeaderViewHolder extends RecyclerView.ViewHolder {
            @Bind(R.id.left_aligned_text) TextView text;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
            }
        }
    }

    /**
     * Lists every member's entries as one flat array in which header users and cart items share
     * positions.
     */
    public class GroupItemAdapter extends ItemAdapter {
        private final Group group;
        /**
         * Cached snapshot of the group's entries; count, types and binding all read it, and it
         * changes only through refreshItems.
         */
        private Object[] items;

        public Object[] getItems() {
            // Each call asks the group again, unlike items, which holds the last result.
            return group.getBagEntries();
        }

        public void refreshItems() {
            items = getItems();
        }

        public GroupItemAdapter(Group group) {
            this.group = group;
            refreshItems();
        }

        @Override
        protected void bindHeader(ItemAdapter.HeaderViewHolder holder, int position) {
            // Header entries are JsonObjectWrapper users, shown by their user name.
            JsonObjectWrapper user = (JsonObjectWrapper) getItem(position);
            holder.text.setText(BagGroup.readUserName(user));
        }

        @Override
        protected void bindItem(ViewRenderer.ItemViewHolder viewHolder, int position) {
            final CartItem item = (CartItem) getItem(position);
            // Passes true for all three flags, unlike the cart list, which takes the first from
            // whether the store shows prices.
            ViewRenderer.bindCartItem(viewHolder, item, true, true, true);

            // Tapping another member's item asks for confirmation, then opens a copy of it for the
            // user's own order.
            viewHolder.clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(GroupOrderActivity.this)
                        .setTitle(R.string.group_order_copy_item_title)
                        .setMessage(
                            String.format(
                                getString(R.string.group_order_copy_item_message),
                                item.getMenuItemName()))
                        .setPositiveButton(R.string.order, new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface _, int __) {
                                ActivityNavigator.openItemCopy(GroupOrderActivity.this, item);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                }
            };
        }

        @Override
        public int getItemCount() {
            return items.length;
        }

        @Override
        protected Object getItem(int index) {
            return items[index];
        }

        @Override
        public int getItemViewType(int position) {
            Object item = getItem(position);

            // Any JsonObjectWrapper is a header; anything else is an item and is cast to CartItem
            // in bindItem, so entries user, item, item, user, item give types 0, 1, 1, 0, 1.
            return item instanceof JsonObjectWrapper ? 0 : 1;
        }
    }

    public class CartItemAdapter extends ItemAdapter {
        /**
         * The bag whose items are listed below a single header row.
         */
        private Bag cart;

        @Override
        protected Object getItem(int index) {
            return getCartItem(index);
        }

        public CartItemAdapter(Bag cart) {
            this.cart = cart;
        }

        public int getCartIndex(int adapterPosition) {
            // Position 0 is the header, so positions shift down by one: position 3 is cart index
            // 2.
            return adapterPosition - 1;
        }

        @Override
        public int getItemCount() {
            // One extra row for the header; an empty cart gives a count of 1 with only the header.
            return cart.getItemCount() + 1;
        }

        @Override
        protected void bindHeader(ItemAdapter.HeaderViewHolder holder, int position) {
            // The header shows the session's display name.
            holder.text.setText(AppServices.getSession().getDisplayName());
        }

        /**
         * position is captured at bind time, so the editor gets the cart index of the row as last
         * bound; the notifyDataSetChanged in cartChange rebinds it.
         */
        @Override
        protected void bindItem(ViewRenderer.ItemViewHolder viewHolder, final int position) {
            final CartItem item = getCartItem(position);
            ViewRenderer.bindCartItem(viewHolder, item, cart.getStore().showsPrices(), true, true);
            viewHolder.clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityNavigator.openItemEditor(GroupOrderActivity.this, item, getCartIndex(position), false);
                }
            };
        }

        protected CartItem getCartItem(int position) {
            // Returns null for the header row without reading the cart.
            return position == 0 ? null : cart.getItem(getCartIndex(position));
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 is a header, unlike the group list, where headers can appear at any
            // position.
            return position == 0 ? 0 : 1;
        }
    }
}
