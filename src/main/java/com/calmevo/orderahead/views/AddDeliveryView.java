/*
 * Renders the delivery part of a cart as one of two inflated contents: a prompt for an address
 * with a warning line, or an address section with a link for extra details. bindCart or
 * bindDeliveryState picks the content from the fulfillment type and whether the address is valid.
 * layoutId remembers which content is inflated, so rebinding the same kind reuses its views. The
 * static click listeners take the host Activity from the clicked view's context and start screens
 * for result with request codes 21 and 23.
 */
package com.calmevo.orderahead.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmevo.orderahead.DeliveryAddressActivity;
import com.calmevo.orderahead.DeliveryListActivity;
import com.calmevo.orderahead.DeliverySearchActivity;
import com.calmevo.orderahead.R;
import com.calmevo.orderahead.app.ActivityNavigator;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.model.Bag;
import com.calmevo.orderahead.model.DeliveryAddress;
import com.calmevo.orderahead.model.FulfillmentType;

public class AddDeliveryView extends RelativeLayout {
	
	/**
	 * Inside DeliverySearchActivity the search screen handles address entry itself. Elsewhere
	 * DeliveryAddressActivity opens for result 21, with the code also copied into an extra and the
	 * DELIVERY_CART flag set.
	 */
	private static View.OnClickListener	addressClickListener			= new View.OnClickListener() {
																			
																			@Override
																			public void onClick(View v) {
																				Activity a = (Activity) v.getContext();
																				if (a instanceof DeliverySearchActivity) {
																					((DeliverySearchActivity) a).showAddressSearch();
																				} else {
																					Intent i = new Intent(a,
																							DeliveryAddressActivity.class);
																					i.putExtra(
																							"com.calmevo.orderahead.REQUEST_CODE",
																							21);
																					i.putExtra("com.calmevo.orderahead.DELIVERY_CART", true);
																					a.startActivityForResult(
																							i,
																							21);
																				}
																			}
																		};
	/**
	 * Signed-in users go to DeliveryListActivity under request code 23, and guests fall through to
	 * the additional-info action. additionalInfoClickListener is read only when a click happens,
	 * after all static fields are set, so its later declaration works.
	 */
	private static View.OnClickListener	deliveryListClickListener		= new View.OnClickListener() {
																			
																			@Override
																			public void onClick(View v) {
																				if (AppServices.getSession().isLoggedIn()) {
																					Intent i = new Intent(v.getContext(),
																							DeliveryListActivity.class);
																					i.putExtra(
																							"com.calmevo.orderahead.REQUEST_CODE",
																							23);
																					((Activity) v.getContext())
																							.startActivityForResult(
																									i,
																									23);
																				} else {
																					additionalInfoClickListener
																							.onClick(v);
																				}
																			}
																		};
	private static View.OnClickListener	additionalInfoClickListener		= new View.OnClickListener() {
																			
																			@Override
																			public void onClick(View v) {
																				ActivityNavigator
																						.openDeliveryAddressForCart((Activity) v
																								.getContext());
																			}
																		};
	/**
	 * Marker for the content last inflated into this view, zero before the first bind; a different
	 * marker clears the children and inflates afresh.
	 */
	private int							layoutId;
	
	public AddDeliveryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void bindCart(Bag bag) {
		bindDeliveryState(bag, bag.getFulfillment());
	}
	
	/**
	 * Non-delivery fulfillment always gets the address section; a delivery type gets it only when
	 * the bag's address is valid. E.g. a delivery bag with an address that is not valid lands in
	 * bindAddPrompt and shows the too-far warning.
	 */
	public void bindDeliveryState(Bag bag, FulfillmentType type) {
		if (!type.isDeliveryType()) {
			bindAddressView(bag, type);
		} else if (!bag.isAddressValid()) {
			bindAddPrompt(bag);
		} else {
			bindAddressView(bag, type);
		}
	}
	
	/** Shows the prompt to pick a delivery address, with a warning */
	private void bindAddPrompt(Bag bag) {
		View viewRoll;
		if (layoutId != R.layout.item_icon_one_line_text) {
			layoutId = R.layout.item_icon_one_line_text;
			removeAllViews();
			viewRoll = LayoutInflater.from(getContext()).inflate(R.layout.add_delivery_view_add, this, false);
			addView(viewRoll);
			viewRoll.setOnClickListener(addressClickListener);
		} else {
			viewRoll = findViewById(R.id.delivery_line);
		}
		
		String textRoll = null;
		if (bag.hasAddress()) {
			textRoll = bag.getDeliveryAddress().toString();
		} else {
			textRoll = getContext().getString(R.string.add_delivery_view_select_address);
		}
		
		((TextView) viewRoll.findViewById(R.id.primary_text)).setText(textRoll);
		int textId;
		// An address that is present gets the too-far string. Otherwise a signed-in user with at
		// least one session address gets the invalid-addresses string, unless the host is a
		// DeliverySearchActivity with a preselected address. All other cases get the no-address
		// string.
		if (bag.hasAddress()) {
			textId = R.string.add_delivery_view_warning_too_far;
		} else if (AppServices.getSession().isLoggedIn() && AppServices.getSession().getAddresses().length > 0
				&& !(getContext() instanceof DeliverySearchActivity
						&& ((DeliverySearchActivity) getContext()).hasPreselectedAddress())) {
			textId = R.string.add_delivery_view_warning_invalid_addresses;
		} else {
			textId = R.string.add_delivery_view_warning_no_address;
		}
		((TextView) viewRoll.findViewById(R.id.warning_text)).setText(textId);
	}
	
	/** Binds the address section */
	private void bindAddressView(Bag bag, FulfillmentType fulfillment) {
		DeliveryAddress address = bag.getDeliveryAddress();
		View addRoll;
		if (layoutId != R.layout.add_delivery_view_address) {
			layoutId = R.layout.add_delivery_view_address;
			removeAllViews();
			addRoll = LayoutInflater.from(getContext()).inflate(R.layout.add_delivery_view_address, this, false);
			addRoll.findViewById(R.id.delivery_section_info).setOnClickListener(deliveryListClickListener);
			addRoll.findViewById(R.id.delivery_section_additional).setOnClickListener(additionalInfoClickListener);
			addView(addRoll);
		} else {
			addRoll = findViewById(R.id.delivery_section);
		}
		
		TextView addressLine1 = (TextView) addRoll.findViewById(R.id.address_text_line_1);
		// The additional-details row shows only for a delivery address that is valid and has no
		// instructions. For non-delivery fulfillment the address is never read, so it may be null
		// there.
		boolean show = false;
		if (fulfillment.isDeliveryType()) {
			addressLine1.setVisibility(View.VISIBLE);
			addressLine1.setText(address.toString());
			show = address.isValid() && AppUtils.isEmpty(address.getInstructions());
		} else {
			addressLine1.setVisibility(View.GONE);
		}
		
		addRoll.findViewById(R.id.delivery_section_additional).setVisibility(show ? View.VISIBLE : View.GONE);
	}
}
