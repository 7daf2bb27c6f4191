/*
 * Base for screens that show the bag. onCreate ignores saved state and takes the shared Bag from
 * AppServices. On resume, once list state is 2, the screen closes when the bag has no items or the
 * subclass redraws through refreshDisplay. Row clicks use the row id, which CartItemAdapter sets
 * to the row position, to call the subclass hook and open the item editor with the item, its index
 * and the checkout flag. CartItemAdapter inflates the checkout layout when the host is a
 * CheckoutActivity and the cart layout otherwise.
 */
package com.calmevo.orderahead;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.calmevo.orderahead.app.ActionBarTint;
import com.calmevo.orderahead.app.ActivityNavigator;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.app.ViewRenderer;
import com.calmevo.orderahead.model.Bag;
import com.calmevo.orderahead.model.CartItem;

public abstract class CartDisplayActivity extends DeliverySearchActivity {

	/**
	 * Shared bag set in onCreate; subclasses and the adapter read items, prices and the store from
	 * it.
	 */
	protected Bag cart;

	public abstract void refreshDisplay();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(null);
		cart = AppServices.getBag();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshIfActive();
	}

	private void refreshIfActive() {
		// Before state 2 is reached nothing is checked or redrawn on resume.
		if (getListState() == 2) {
			if (!ActionBarTint.hasCartItems()) {
				finish();
			} else {
				refreshDisplay();
			}
		}
	}

	protected AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Row ids equal positions, so only ids from 0 to itemCount-1 are handled; with 3
			// items, ids 0 to 2 open the editor and any other id is ignored.
			if (id < cart.getItemCount() && id >= 0) {
				onCartItemClicked(cart.getItem((int)id));
				ActivityNavigator.openItemEditor(CartDisplayActivity.this, cart.getItem((int)id), (int)id, isCheckoutMode());
			}
		}
	};

	/**
	 * Hook called before the editor opens; does nothing by default.
	 */
	protected void onCartItemClicked(CartItem item) {
	}

	/**
	 * Passed to the item editor; false here.
	 */
	protected boolean isCheckoutMode() {
		return false;
	}

	public class CartItemAdapter extends BaseAdapter {
		private final Context context;
		private final Bag cart;

		@Override
		public Object getItem(int position) {
			return getItemAt(position);
		}

		public CartItemAdapter(Context context, Bag cart) {
			this.context = context;
			this.cart = cart;
		}

		@Override
		public int getCount() {
			return cart.getItemCount();
		}

		public CartItem getItemAt(int position) {
			return cart.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the position, which the click listener depends on to index the bag.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewRenderer.BagItemHolder viewHolder;
			if (convertView != null) {
				viewHolder = (ViewRenderer.BagItemHolder)convertView.getTag();
			} else {
				// The layout depends on whether the host is a CheckoutActivity, so rows look
				// different at checkout.
				int layout = CartDisplayActivity.this instanceof CheckoutActivity ? R.layout.checkout_order_item : R.layout.cart_order_item;
				convertView = LayoutInflater.from(context).inflate(layout, parent, false);
				// cart.isEnabled() is read only when the row is inflated; recycled rows keep the
				// value they were built with.
				viewHolder = new ViewRenderer.BagItemHolder(convertView, cart.isEnabled());
				convertView.setTag(viewHolder);
			}
			CartItem item = getItemAt(position);
			ViewRenderer.bindBagItem(viewHolder, item, cart.getStore().showsPrices(), true, true);
			return convertView;
		}
	}
}
