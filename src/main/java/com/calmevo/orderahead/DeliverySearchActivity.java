package com.calmevo.orderahead;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.view.Gravity;
import android.widget.Toast;

import com.calmevo.orderahead.activitywrappers.CartStateActivity;
import com.calmevo.orderahead.app.AppEventTracker;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.DialogUtils;
import com.calmevo.orderahead.lib.GeocoderUtils;
import com.calmevo.orderahead.model.Bag;
import com.calmevo.orderahead.model.DeliveryAddress;
import com.calmevo.orderahead.views.DeliveryAddressDialog;
import com.segment.analytics.Properties;

import java.util.List;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

/**
 * Base for cart screens that need a delivery address, resolving one from intent, account, or a
 * geocoded search.
 */
public abstract class DeliverySearchActivity extends CartStateActivity
{
	protected Dialog progressDialog;

	// Set once the address search dialog has been shown
	protected volatile boolean searchDialogShown = false;

	/**
	 * Picks a delivery address for the cart, asking the user when none can be used
	 */
	protected void applyInitialAddress()
	{
		// Locked so two callers cannot both decide to resolve the address at the same time; once
		// the search dialog has shown, this never runs again.
		synchronized(this)
		{
			// If the search dialog is not shown - Check to see if there is no address set yet
			if(!searchDialogShown)
			{
				// See if we need a new address
				Bag bag = AppServices.getBag();
				if(!bag.hasAddress())
				{
					// Check to see if we already have an address passed in by a previous activity before showing the address search dialog
					DeliveryAddress preselectedAddress = getIntent().getParcelableExtra("com.calmevo.orderahead.STORE_SEARCH_DELIVERY_ADDRESS");
					if(preselectedAddress != null)
					{
						// A passed-in address is used only if it has coordinates and the store
						// delivers there; otherwise the user is asked to search.
						if(preselectedAddress.hasCoordinates() && bag.getStore().deliversToAddress(preselectedAddress))
						{
							bag.setDeliveryAddress(preselectedAddress);
							showAddressSetToast();
						}
						else
							reopenAddressSearch();
					}
					else
					{
						// See if one of the account's addresses can be used
						int bestWalletIndex = bag.getStore().getZoneIndex(AppServices.getSession(), bag.getFulfillment());
						// -1 means no account address fits the store and fulfillment.
						if(bestWalletIndex != -1)
						{
							bag.setAddressIndex(bestWalletIndex);
							showAddressSetToast();
						}
						else
							// We have no other addresses to fallback to, so search again
							reopenAddressSearch();
					}
				}
				else
					onAddressAlreadyChosen();
			}
		}
	}

	/**
	 * Does the Intent contain a preselected address to search against?
	 *
	 * @return True if a preselected address to search against is found
	 */
	public boolean hasPreselectedAddress()
	{
		return getIntent().hasExtra("com.calmevo.orderahead.STORE_SEARCH_DELIVERY_ADDRESS");
	}

	public void reopenAddressSearch()
	{
		showAddressSearch();
	}

	public void showAddressSearch()
	{
		searchDialogShown = true;

		// Show the dialog
		DialogUtils.showAddressSearch(getSupportFragmentManager(), searchListener);
	}

	protected String getLaterLabel()
	{
		return getString(R.string.enter_later);
	}

	protected void showCannotFindDialog()
	{
		DialogUtils.showDialogWithGravity(getSupportFragmentManager(), getString(R.string.address_cant_find_address_title), getString(R.string.address_cant_find_address_text),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showAddressSearch();
					}
				}, null, getString(R.string.try_again), getLaterLabel(), Gravity.TOP);
	}

	protected void showDistanceFailureDialog(Address address)
	{
		DialogUtils.showDialogWithGravity(getSupportFragmentManager(), getString(R.string.address_distance_failure_title), getString(R.string.address_distance_failure_text),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showAddressSearch();
					}
				}, null, getString(R.string.try_again), getLaterLabel(), Gravity.TOP);
	}

	protected DeliveryAddressDialog.DeliveryAddressListener searchListener = new DeliveryAddressDialog.DeliveryAddressListener()
	{
		@Override
		public void onAddressSelected(DeliveryAddress address)
		{
			// Not handled here
		}

		@Override
		public void onQuerySelected(String query)
		{
			AppEventTracker.trackEvent("delivery_search_attempt", new Properties()
					.putValue("delivery_address", query)
					.putValue(getAnalyticsSource(), 1));
			// Kept so the success event can report the same query after the asynchronous geocode
			// returns.
			searchQuery = query;
			progressDialog = ProgressDialog.show(DeliverySearchActivity.this, "", getString(R.string.address_search_progress));
			DialogUtils.showAtTop(progressDialog);
			GeocoderUtils.geocodeAddress(query)
					.always(geocodeDoneCallback)
					.done(geocodeSuccessCallback)
					.fail(geocodeErrorCallback);
		}
	};

	public String getAnalyticsSource()
	{
		return "from_address";
	}

	private String searchQuery;

	/**
	 * Runs once the geocode finishes either way, so the progress dialog closes on both success and
	 * error.
	 */
	private AlwaysCallback<List<Address>, Exception> geocodeDoneCallback = new AlwaysCallback<List<Address>, Exception>()
	{
		@Override
		public void onAlways(Promise.State stage, List<Address> result, Exception errorResult)
		{
			dismissProgress();
		}
	};

	private DoneCallback<List<Address>> geocodeSuccessCallback = new DoneCallback<List<Address>>()
	{
		@Override
		public void onDone(List<Address> result)
		{
			// An empty result is treated as "address not found", the same as an error.
			if(result.size() > 0)
			{
				AppEventTracker.trackEvent("delivery_search_success", new Properties()
						.putValue("delivery_address", searchQuery)
						.putValue(getAnalyticsSource(), 1));
				onGeocodeResults(result);
			}
			else
				showCannotFindDialog();
		}
	};

	private FailCallback<Exception> geocodeErrorCallback = new FailCallback<Exception>()
	{
		@Override
		public void onFail(Exception error)
		{
			onGeocodeError();
		}
	};

	protected void onAddressAlreadyChosen()
	{
		showAddressSetToast();
	}

	protected void showAddressSetToast()
	{
		Toast.makeText(this,
				AppUtils.formatResource(R.string.delivery_search_address_set, new Object[]{ AppServices.getBag().getDeliveryAddress().toString() }),
				Toast.LENGTH_SHORT).show();
	}

	protected void onGeocodeResults(List<Address> results)
	{
		Bag bag = AppServices.getBag();

		// Convert to our wrapper
		DeliveryAddress newAddress = new DeliveryAddress(results.get(0));
		if(!newAddress.hasCoordinates())
			showCannotFindDialog();
		else if(bag.isAddressAvailable(newAddress))
		{
			bag.setDeliveryAddress(newAddress);

			showAddressSetToast();
		}
		else
			showDistanceFailureDialog(results.get(0));
	}

	protected void onGeocodeError()
	{
		showCannotFindDialog();
	}

	protected void dismissProgress()
	{
		// The field is cleared only when the dismiss helper returns non-null.
		if(DialogUtils.dismissSafely(progressDialog) != null)
			progressDialog = null;
	}
}
