/*
 * Shows the signed-in account's delivery addresses in a list, either for managing them or, when
 * opened from checkout, for choosing the cart's address. Loading starts in onCreate through
 * refresh, whose callback picks the loading, error, empty or list state and installs an adapter
 * built by buildAdapter; refreshAdapter rebuilds that adapter after the address editor returns a
 * changed address. The fromCheckout flag is set once from the starting intent and steers the whole
 * screen: it adds a leading section for the current or new address, turns on section headers, dims
 * addresses the store cannot deliver to, and makes a tap select an address instead of opening it
 * for editing.
 */
package com.calmevo.orderahead;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.calmevo.orderahead.model.AccountManager;
import com.calmevo.orderahead.model.Bag;
import com.calmevo.orderahead.model.DeliveryAddress;
import com.calmevo.orderahead.activitywrappers.ListStateActivity;
import com.calmevo.orderahead.app.ActionBarTint;
import com.calmevo.orderahead.app.AppEventTracker;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.app.ViewRenderer;
import com.calmevo.orderahead.lib.CompositeAdapter;
import com.calmevo.orderahead.lib.ResultCallback;
import com.calmevo.orderahead.lib.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeliveryListActivity extends ListStateActivity
{
	/**
	 * True only when the starting intent carried 23 in its REQUEST_CODE extra; it decides click
	 * behaviour, the leading checkout section and the extras sent to the address editor, and it is
	 * not changed after onCreate.
	 */
	private boolean fromCheckout;
	/**
	 * Assigned in onCreate from AppServices.getSession() before the first fetch; loadListener,
	 * refreshAdapter and onActivityResult all read it, so it must be set before refresh runs.
	 */
	private AccountManager addressBook;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// When not signed in, the activity finishes without a layout or an addressBook, so none of
		// the loading below happens.
		if(ActionBarTint.isSignedIn())
		{
			final ActionBar bar = getSupportActionBar();
			if(bar != null)
			{
				bar.setDisplayHomeAsUpEnabled(true);
				bar.setDisplayShowHomeEnabled(false);
			}

			setContentView(R.layout.activity_delivery_list);

			Intent callingIntent = getIntent();
			int requestCode = callingIntent.getIntExtra("com.calmevo.orderahead.REQUEST_CODE", -1);
			// Any other value, including the -1 default when the extra is absent, leaves the
			// screen in manage mode.
			fromCheckout = (requestCode == 23);

			addressBook = AppServices.getSession();
			// refresh ignores its View argument, so null is enough to start the first load.
			refresh(null);
		}
		else
			finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.delivery_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.menu_add_address:
				launchAddAddress();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume()
	{
		// The view event is sent on every resume, so coming back from the address editor counts
		// again; the logout check applies only once the list state (2) is showing.
		super.onResume();

		// Track if the user views their addresses
		AppEventTracker.trackEvent("delivery_list_viewed",
				new com.segment.analytics.Properties().putValue(fromCheckout ? "from_address" : "from_account", 1));

		// If the user is logged out when we turn to this screen, finish out immediately
		if(getViewState() == 2 && !addressBook.isLoggedIn())
			finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Checked first: at checkout, a successful add (request 21, result 4) closes this screen
		// instead of refreshing. Example: fromCheckout true with 21 and 4 finishes; the same
		// result with fromCheckout false reaches the refresh branch below, as does an edit (22).
		// Other result codes do nothing.
		if(fromCheckout && requestCode == 21 && resultCode == 4)
		{
			finish();
		}
		else if((requestCode == 21 || requestCode == 22) && resultCode == 4)
		{
			// An address was added or updated, refresh the list
			if(!addressBook.isLoggedIn())
				finish();
			else
				refreshAdapter();
		}
	}

	/**
	 * Opens the address editor with request code 21, which onActivityResult uses to tell an add
	 * from an edit (22); at checkout it also sends the cart flag and repeats 21 as the
	 * REQUEST_CODE extra.
	 */
	private void launchAddAddress()
	{
		Intent intent = new Intent(this, DeliveryAddressActivity.class);
		if(fromCheckout)
		{
			intent.putExtra("com.calmevo.orderahead.DELIVERY_CART", true);
			intent.putExtra("com.calmevo.orderahead.REQUEST_CODE", 21);
		}
		startActivityForResult(intent, 21);
	}

	/**
	 * Shows state 0 while fetchAddresses runs; loadListener then moves the screen to state 1, 2 or
	 * 3.
	 */
	public void refresh(View v)
	{
		setViewState(0);
		addressBook.fetchAddresses(loadListener);
	}

	/**
	 * Receives the fetchAddresses result: failure gives state 1, an empty address array gives
	 * state 3 with the empty message, and otherwise the list gets its padding, a fresh adapter and
	 * the click handler. The empty check also keeps buildAdapter from running on an empty array.
	 */
	private ResultCallback loadListener = new ResultCallback()
	{
		@Override
		public void onResult(boolean success, Object result)
		{
			if(success)
			{
				if(addressBook.getAddresses().length == 0)
				{
					setViewState(3);
					setEmptyMessage(getString(R.string.address_list_empty_title), getString(R.string.address_list_empty_text));
				}
				else
				{
					setViewState(2);
					final ListView listView = (ListView) findViewById(R.id.shared_view_list);
					applyListPadding(listView, hasAddressSections());
					listView.setAdapter(buildAdapter());
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id)
						{
							// The adapter is read at click time, so taps follow any adapter
							// installed later by refreshAdapter; a null item is the add-new
							// placeholder of the leading checkout section.
							DeliveryAddress address = (DeliveryAddress) listView.getAdapter().getItem(position);
							if(address != null)
							{
								if(fromCheckout)
								{
									// The leading row shows the bag's own address when it is new,
									// so choosing a new address closes the screen without changing
									// the bag.
									if(address.isNew())
										finish();
									else
									{
										// For delivery, show a toast if the address is too far away
										if(AppServices.getBag().getFulfillment().isDeliveryType() && !AppServices.getBag().getStore().deliversToAddress(address))
											Toast.makeText(DeliveryListActivity.this, getString(R.string.address_list_address_too_far), Toast.LENGTH_SHORT).show();
										else
										{
											// The bag stores the address's position in the account
											// list, found with indexOfAddress, not the address
											// object.
											AppServices.getBag().setAddressIndex(AppServices.getSession().indexOfAddress(address));
											finish();
										}
									}
								}
								else
								{
									Intent intent = new Intent(DeliveryListActivity.this, DeliveryAddressActivity.class);
									// Outside checkout a tap opens the editor for this address by
									// its account position, with request code 22 so a successful
									// result refreshes the list.
									intent.putExtra("com.calmevo.orderahead.DELIVERY_POSITION", AppServices.getSession().indexOfAddress(address));
									startActivityForResult(intent, 22);
								}
							}
							else
								// The "add new address" row was clicked
								launchAddAddress();
						}
					});
				}
			}
			else
				setViewState(1);
		}
	};

	/**
	 * Rebuilds when the list is showing (state 2) and still has addresses, and reloads when it has
	 * none left or the empty message is showing (state 3); in other states the next load builds it
	 * instead.
	 */
	private void refreshAdapter()
	{
		// The address count is checked because buildAdapter's section test reads the first address
		// and cannot run on an empty array; an account with no addresses left goes back through
		// refresh to reach state 3.
		if(getViewState() == 2 && !addressBook.hasNoAddresses())
		{
			ListView view = (ListView) findViewById(R.id.shared_view_list);
			applyListPadding(view, hasAddressSections());
			view.setAdapter(buildAdapter());
			view.invalidateViews();
		}
		else if(getViewState() == 2 || getViewState() == 3)
			refresh(null);
	}

	private boolean hasAddressSections()
	{
		DeliveryAddress[] addresses = addressBook.getAddresses();
		return needsSectionHeaders(addresses);
	}

	/**
	 * Counts sections the same way buildAdapter builds them: one for the addresses, one more when
	 * saved and recent are mixed, and one for the checkout row. Examples: outside checkout with
	 * only saved addresses gives 1 and no headers; the same addresses at checkout give 2; a mixed
	 * list outside checkout gives 2. The array must hold at least one address because the mixed
	 * test reads its first element, and at checkout the result is then always true.
	 */
	private boolean needsSectionHeaders(DeliveryAddress[] addresses)
	{
		// Check the number of sections we'll have
		int numSections = (addresses.length > 0) ? 1 : 0;
		if(hasMixedSavedAndRecent(addresses))
		{
			numSections++;
		}
		if(fromCheckout)
		{
			// For the current or new address row
			numSections++;
		}
		return numSections > 1;
	}

	/**
	 * Relies on saved addresses sorting before recent ones, so comparing the first and last
	 * entries tells whether both kinds are present; a single address gives false.
	 */
	private boolean hasMixedSavedAndRecent(DeliveryAddress[] addresses)
	{
		return addresses[0].isSaved() != addresses[addresses.length - 1].isSaved();
	}

	/**
	 * True only at checkout when the bag's address is new; that address then fills the leading
	 * section instead of the add-new placeholder.
	 */
	private boolean showsSelectedAddressRow()
	{
		return fromCheckout && AppServices.getBag().getDeliveryAddress().isNew();
	}

	/**
	 * Exactly one kind of padding is non-zero: sectioned lists get side insets only, and the plain
	 * list gets top and bottom padding only.
	 */
	private void applyListPadding(ListView listView, boolean hasSections)
	{
		// We inset the sides if we have sections, that's the only time we actively separate the sides
		int hPadding = 0;
		if(hasSections)
			hPadding = (int) getResources().getDimension(R.dimen.oa_activity_view_group_padding);
		int vPadding = 0;
		if(!hasSections)
			vPadding = (int) getResources().getDimension(R.dimen.oa_listview_vertical_padding);
		listView.setPadding(hPadding, vPadding, hPadding, vPadding);
	}

	/**
	 * With headers the result is a CompositeAdapter whose sections run in order: the optional
	 * leading checkout section (the bag's new address, or a single null drawn as the add-new row),
	 * then saved addresses, then recent ones. Without headers, which happens only outside
	 * checkout, one DeliveryAddressAdapter is returned and no header rows are drawn.
	 */
	private ListAdapter buildAdapter()
	{
		final DeliveryAddress[] addresses = addressBook.getAddresses();
		ListAdapter adapter;
		if(needsSectionHeaders(addresses))
		{
			List<CompositeAdapter.SectionAdapter> adapters = new ArrayList<CompositeAdapter.SectionAdapter>();

			// When selecting, the current address row (or the "add new address" row) comes first
			if(showsSelectedAddressRow())
			{
				adapters.add(new DeliveryAddressAdapter(DeliveryListActivity.this, new DeliveryAddress[]{ AppServices.getBag().getDeliveryAddress() }));
			}
			else if(fromCheckout)
			{
				adapters.add(new DeliveryAddressAdapter(DeliveryListActivity.this, new DeliveryAddress[] { null }));
			}

			// Saved addresses sort first, so split them from the recent ones
			if(hasMixedSavedAndRecent(addresses))
			{
				// If the first and last item have different IsSaved values, then we have at least one each
				int firstUnsaved = 0;
				// Finds where recent addresses start. Example: saved, saved, recent gives
				// firstUnsaved 2, so the sections are the first two addresses and the last one.
				for(int i = 0; i < addresses.length; i++)
				{
					if(!addresses[i].isSaved())
					{
						firstUnsaved = i;
						break;
					}
				}

				adapters.add(new DeliveryAddressAdapter(DeliveryListActivity.this, Arrays.copyOfRange(addresses, 0, firstUnsaved)));
				adapters.add(new DeliveryAddressAdapter(DeliveryListActivity.this, Arrays.copyOfRange(addresses, firstUnsaved, addresses.length)));
			}
			else
			{
				// Otherwise they can all just fit in one real section
				adapters.add(new DeliveryAddressAdapter(DeliveryListActivity.this, addresses));
			}

			adapter = new CompositeAdapter(adapters.toArray(new CompositeAdapter.SectionAdapter[]{}));
		}
		else
			adapter = new DeliveryAddressAdapter(DeliveryListActivity.this, addressBook.getAddresses());
		return adapter;
	}

	/**
	 * One section of rows backed by an array that may hold a single null for the add-new row; its
	 * header title comes from the first entry, which is why buildAdapter gives saved and recent
	 * addresses separate sections.
	 */
	private class DeliveryAddressAdapter extends CompositeAdapter.SectionAdapter
	{
		private final Context context;
		private DeliveryAddress[] addresses;

		@Override
		public Object getItem(int position)
		{
			return getAddress(position);
		}

		public DeliveryAddressAdapter(Context context, DeliveryAddress[] addresses)
		{
			this.context = context;
			this.addresses = addresses;
		}

		@Override
		public int getCount()
		{
			return addresses.length;
		}

		public DeliveryAddress getAddress(int position)
		{
			return addresses[position];
		}

		@Override
		public long getItemId(int position)
		{
			// The null placeholder gets id -1; other rows use the hash of the address id.
			return (addresses[position] != null) ? addresses[position].getId().hashCode() : -1;
		}

		private View createAddressRow(int position, View convertView, ViewGroup parent)
		{
			ViewRenderer.DeliveryAddressHolder holder;
			// A recycled view reuses the holder stored in its tag and skips inflation.
			if(convertView == null)
			{
				convertView = LayoutInflater.from(context).inflate(R.layout.custom_delivery_address_item, parent, false);
				holder = new ViewRenderer.DeliveryAddressHolder(convertView);
				convertView.setTag(holder);
			}
			else
				holder = (ViewRenderer.DeliveryAddressHolder) convertView.getTag();

			final DeliveryAddress address = getAddress(position);
			ViewRenderer.render(holder.primary, holder.secondary, holder.icon, address);

			// Checkout rows gain extras: for delivery fulfilment a row is dimmed when the store
			// does not deliver there, the bag's current address gets a checkmark (matched by
			// reference, not equality), and the edit button is shown for real addresses.
			if(fromCheckout)
			{
				final Bag bag = AppServices.getBag();
				if(address != null && bag.getFulfillment().isDeliveryType())
					setRowAvailability(convertView, address);

				if(address != null && bag.getDeliveryAddress() == address)
					holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_selectaddress_checkmark));

				// Handle click of the edit button
				holder.editButton.setVisibility((address == null) ? View.GONE : View.VISIBLE);
				holder.editButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						if(address != null)
						{
							Intent intent = new Intent(DeliveryListActivity.this, DeliveryAddressActivity.class);
							intent.putExtra("com.calmevo.orderahead.DELIVERY_CART", true);
							// A new address has no account position, so it passes 22 as the
							// REQUEST_CODE extra instead; either way request code 22 makes
							// onActivityResult refresh the list afterwards.
							if(address.isNew())
								intent.putExtra("com.calmevo.orderahead.REQUEST_CODE", 22);
							else
								intent.putExtra("com.calmevo.orderahead.DELIVERY_POSITION", AppServices.getSession().indexOfAddress(address));
							startActivityForResult(intent, 22);
						}
						else
							launchAddAddress();
					}
				});
			}
			return convertView;
		}

		private void setRowAvailability(View convertView, DeliveryAddress address)
		{
			if(fromCheckout && address != null)
			{
				Bag bag = AppServices.getBag();
				// Deliverable addresses stay fully opaque; others are drawn at 0.40 alpha.
				ViewUtils.setViewAlpha(convertView, bag.getStore().deliversToAddress(address) ? 1.0f : 0.40f);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			return createAddressRow(position, convertView, parent);
		}

		@Override
		public int getHeaderViewType()
		{
			return 0;
		}

		@Override
		public Object getHeaderItem()
		{
			return null;
		}

		@Override
		public View getHeaderView(View convertView, ViewGroup parent)
		{
			ViewRenderer.HeaderHolder holder;
			if(convertView == null)
			{
				convertView = LayoutInflater.from(context).inflate(R.layout.shared_view_group_header, parent, false);
				holder = new ViewRenderer.HeaderHolder(convertView);
				convertView.setTag(holder);
			}
			else
				holder = (ViewRenderer.HeaderHolder) convertView.getTag();

			int stringId;
			DeliveryAddress first = getAddress(0);
			// The title follows the section's first entry: the placeholder or a new address gives
			// the new-address title, otherwise isSaved picks the saved or recent title.
			if(first == null || first.isNew())
				stringId = R.string.address_list_new_title;
			else
				stringId = first.isSaved() ? R.string.address_list_saved_title : R.string.address_list_recent_title;
			holder.txt1.setText(stringId);

			return convertView;
		}

		@Override
		public int getItemViewType(int position)
		{
			return 0;
		}

		@Override
		public int getViewTypeCount()
		{
			return 1;
		}
	}
}
