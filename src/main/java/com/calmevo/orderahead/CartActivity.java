/*
 * Shows the bag's items as a list with a checkout bar. onCreate closes the screen when the bag has
 * no items, otherwise it builds the list with the inherited CartItemAdapter and row click
 * listener. refreshDisplay, which the base class calls on resume, redraws the rows and the
 * checkout label. onResume also closes the screen when the bag's menu is not available and
 * otherwise logs a "cart_success" event. onActivityResult turns result 2 for request 1 into
 * closing with result 2, and result 4 for request 3 into opening checkout.
 */
package com.calmevo.orderahead;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ListView;

import com.calmevo.orderahead.app.ActionBarTint;
import com.calmevo.orderahead.app.ActivityNavigator;
import com.calmevo.orderahead.app.AppEventTracker;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.model.CartItem;
import com.calmevo.orderahead.views.PersistentBarView;

public class CartActivity extends CartDisplayActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Checked before setContentView, so an empty bag never inflates the layout.
		if (!ActionBarTint.hasCartItems()) {
			finish();
			return;
		}
		setContentView(R.layout.activity_cart);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);
		}
		setupCartList();
	}

	@Override
	protected int getListMode() {
		return 2;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume returns after finish, so the event below is not tracked as the screen
		// closes.
		if (!cart.getMenu().isAvailable()) {
			finish();
			return;
		}
		AppEventTracker.trackEvent("cart_success", AppEventTracker.buildStoreProps(cart.getStore()));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
			// Result 2 counts only for request 1; the same result is passed back to whoever opened
			// this screen.
			case 2:
				switch (requestCode) {
					case 1:
						setResult(2);
						finish();
						break;
				}
				break;
			// Result 4 counts only for request 3, and opens checkout straight away.
			case 4:
				switch (requestCode) {
					case 3:
						ActivityNavigator.startCheckoutDefault(this);
						break;
				}
				break;
		}
	}

	private void setupCartList() {
		ListView cartList = (ListView)findViewById(R.id.cart_items);
		cartList.setAdapter(new CartItemAdapter(this, cart));
		cartList.setOnItemClickListener(itemClickListener);
	}

	@Override
	public void refreshDisplay() {
		ListView cartList = (ListView)findViewById(R.id.cart_items);
		// Redraws the visible rows from the same adapter, then recomputes the checkout label,
		// whose subtotal can change with the items.
		cartList.invalidateViews();
		updateCheckoutBar();
	}

	@Override
	protected void onCartItemClicked(CartItem item) {
		AppEventTracker.trackEvent("cart_item_clicked", AppEventTracker.buildOrderItemProps(item));
	}

	private void updateCheckoutBar() {
		PersistentBarView persistentBarView = (PersistentBarView)findViewById(R.id.persistent_bar);
		String displayText = "Checkout";
		// The subtotal is added only when the store shows prices; otherwise the label is just
		// "Checkout".
		if (cart.getStore().showsPrices()) {
			displayText = "Checkout" + ": " + AppUtils.formatDollars(cart.getTotalPrice()) + " subtotal";
		}
		persistentBarView.showActionButton(displayText, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.startCheckoutDefault(CartActivity.this);
			}
		});
	}
}
