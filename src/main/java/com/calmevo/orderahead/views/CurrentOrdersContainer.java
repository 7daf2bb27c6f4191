/*
 * Collapsible list of the session's current orders. The constructor registers the view for bus
 * events with its OrderAheadActivity and takes the session's orders loader. onFinishInflate binds
 * the child views, wires the header tap to the toggle and renders the first list.
 * currentOrdersChange rebuilds all rows, pastOrderFetch redraws one, and a delayed runnable set to
 * 60000 redraws each row's status while orders exist. Expanding and collapsing animate the wrapper
 * height and rotate the chevron, both guarded by wrapperState.
 */
package com.calmevo.orderahead.views;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.squareup.otto.Subscribe;
import com.calmevo.orderahead.R;
import com.calmevo.orderahead.activitywrappers.OrderAheadActivity;
import com.calmevo.orderahead.app.ActivityNavigator;
import com.calmevo.orderahead.app.ArgumentHolders;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.app.ViewRenderer;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.DelayedRunnable;
import com.calmevo.orderahead.lib.ViewAnimations;
import com.calmevo.orderahead.lib.ViewUtils;
import com.calmevo.orderahead.model.AccountManager;
import com.calmevo.orderahead.model.Order;

import java.util.HashMap;

public class CurrentOrdersContainer extends LinearLayout {
  public CurrentOrdersContainer(Context context, AttributeSet attrs) {
    super(context, attrs);
    if (!isInEditMode()) {
      bindToActivity();
    }
  }

  private void bindToActivity() {
    // The hosting context must be an OrderAheadActivity; this registers for the @Subscribe-annotated
    // events below.
    OrderAheadActivity attached = (OrderAheadActivity) getContext();
    attached.registerForEvents(this);
    ordersSource = AppServices.getSession().currentOrders;
  }

  private enum WrapperState {
    HIDDEN,
    SHOWN;
  }

  private AccountManager.CurrentOrdersLoader ordersSource;

  @Bind(R.id.current_orders_subheader)
  TextView headerText;

  @Bind(R.id.current_orders_container)
  LinearLayout ordersContainer;

  @Bind(R.id.current_orders_wrapper)
  LinearLayout ordersWrapper;

  @Bind(R.id.current_orders_chevron)
  ImageView moreButton;

  /**
   * Starts SHOWN, so the wrapper is first sized to its full height.
   */
  private WrapperState wrapperState = WrapperState.SHOWN;

  /**
   * Scheduled each time a non-empty list is rendered and cancelled when the list empties; its run
   * redraws existing rows without rebuilding them.
   */
  private DelayedRunnable refreshTimer = new DelayedRunnable(new Runnable() {
    @Override public void run() {
      refreshAllOrders();
    }
  }, 60000);

  /**
   * Computed once, when the class loads.
   */
  private static final float rowHeight = AppUtils.dpToPx(56);

  private void toggleOrders() {
    if (wrapperState == WrapperState.SHOWN) {
      collapseOrders();
    } else {
      expandOrders();
    }
  }

  /**
   * Guarded by the state, so a second expand has no effect; the chevron turns from 0 to 180 when
   * opening, and collapseOrders turns it back.
   */
  private void expandOrders() {
    if (wrapperState == WrapperState.HIDDEN) {
      wrapperState = WrapperState.SHOWN;
      ViewAnimations.rotate(moreButton, 300, 0, 180);
      ViewAnimations.expandToHeight(ordersWrapper, 300, getOrdersHeight());
    }
  }

  private void collapseOrders() {
    if (wrapperState == WrapperState.SHOWN) {
      wrapperState = WrapperState.HIDDEN;
      ViewAnimations.rotate(moreButton, 300, 180, 0);
      ViewAnimations.collapse(ordersWrapper, 300);
    }
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();
    if (!isInEditMode()) {
      // Must run before the fields below are used, since it fills them from the layout.
      ButterKnife.bind(CurrentOrdersContainer.this);
      ButterKnife.findById(this, R.id.current_orders_subheader_container)
          .setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
              toggleOrders();
            }
          });
      ViewUtils.addDivider(ordersWrapper);
      // The first render uses whatever the loader already holds, without waiting for an event.
      currentOrdersChange(new ArgumentHolders.OrderArrayHolder(ordersSource.getOrders()));
    }
  }

  private boolean wasLaidOut = false;

  /**
   * On the first layout with a nonzero height, the chevron is turned to 180 once, matching the
   * initial SHOWN state.
   */
  @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    if (!wasLaidOut && getHeight() > 0) {
      wasLaidOut = true;
      ViewAnimations.rotate(moreButton, 300, 0, 180);
    }
  }

  /**
   * Shows at most two and a half rows plus a divider. With 1 order the height is 56 dp plus the
   * divider. With 4 orders it is 2.5 times 56, or 140 dp, plus the divider. When hidden it returns
   * 0, so a rebuild keeps the wrapper closed.
   */
  private int getOrdersHeight() {
    return (wrapperState == WrapperState.SHOWN) ? (int) (Math.min(ordersSource.getOrders().length, 2.5f) * rowHeight
        + getResources().getDimension(R.dimen.oa_divider_height)) : 0;
  }

  /**
   * Maps order id to its rendered row; cleared and refilled with each rebuild, so lookups only
   * find current rows.
   */
  private HashMap<String, View> orderViews = new HashMap<>();

  /**
   * Orders with no row in the map are ignored.
   */
  private void refreshOrderView(Order order) {
    View orderView = orderViews.get(order.getId());
    if (orderView != null) {
      ViewRenderer.renderOrderStatus(orderView, order);
    }
  }

  private void refreshAllOrders() {
    Order[] orders = ordersSource.getOrders();
    for (Order o : orders) {
      refreshOrderView(o);
    }
  }

  /**
   * Reads the list from the loader rather than from the event's holder. A non-empty list rebuilds
   * every row and the id map, resizes the wrapper and restarts the refresh timer. An empty list
   * hides the whole view and stops the timer.
   */
  @Subscribe
  public void currentOrdersChange(ArgumentHolders.OrderArrayHolder ordersHolder) {
    Order[] orders = ordersSource.getOrders();
    if (orders.length > 0) {
      // The header gets the count plus an S suffix unless the count is 1; for example, 1 gives an
      // empty suffix and 3 gives S.
      String header =
          AppUtils.formatResource(R.string.store_list_current_orders_subtitle, orders.length, orders.length != 1 ? "S" : "");
      headerText.setText(header);
      ordersContainer.removeAllViews();
      orderViews.clear();
      LayoutInflater inflater = LayoutInflater.from(getContext());
      for (final Order o : orders) {
        View orderView = inflater.inflate(R.layout.custom_order_status_home, ordersContainer, false);
        ViewUtils.setBackgroundCompat(orderView,
            ContextCompat.getDrawable(getContext(), R.drawable.oa_list_item_selector_background));
        ViewRenderer.renderOrderStatus(orderView, o);
        orderViews.put(o.getId(), orderView);
        // Each click opens that order's past order info, which needs the context to be an
        // Activity.
        orderView.setOnClickListener(new OnClickListener() {
          @Override public void onClick(View view) {
            ActivityNavigator.openPastOrderInfo((Activity) getContext(), o);
          }
        });
        ordersContainer.addView(orderView);
      }
      ViewUtils.setViewHeight(ordersWrapper, getOrdersHeight());
      setVisibility(View.VISIBLE);
      refreshTimer.schedule();
    } else {
      setVisibility(View.GONE);
      refreshTimer.cancel();
    }
  }

  /**
   * Redraws only the fetched order's row, if it has one.
   */
  @Subscribe
  public void pastOrderFetch(ArgumentHolders.OrderFetchedHolder orderHolder) {
    refreshOrderView(orderHolder.order);
  }
}
