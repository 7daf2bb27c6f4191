/*
 * Shows the home list of stores and runs the store search around it. A SearchParams object holds
 * the shared search. While the search form is open (SEARCHING), edits go to the form's own search
 * and are copied back on submit or dropped on cancel. refresh resets the StoreLoader, then
 * startLoading resolves a location before the loader fetches pages whose URLs are built from the
 * shared search. The location comes from the typed address through the geocoder, or else from the
 * device. The page listener turns the first loaded page into a StoreAdapter on the list and later
 * pages into adapter refreshes, while drawer clicks queue their action in pendingDrawerAction
 * until the drawer has closed.
 */
package com.calmevo.orderahead;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.calmevo.orderahead.activitywrappers.ListStateActivity;
import com.calmevo.orderahead.app.ActivityNavigator;
import com.calmevo.orderahead.app.AnnouncementDisplayer;
import com.calmevo.orderahead.app.ApiUrls;
import com.calmevo.orderahead.app.AppEventTracker;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.app.ArgumentHolders;
import com.calmevo.orderahead.app.DeepLinkRouter;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.DateTimeUtils;
import com.calmevo.orderahead.lib.DialogUtils;
import com.calmevo.orderahead.lib.GeocoderUtils;
import com.calmevo.orderahead.lib.PagedAdapter;
import com.calmevo.orderahead.lib.PagedDataSource;
import com.calmevo.orderahead.lib.ViewUtils;
import com.calmevo.orderahead.model.AccountManager;
import com.calmevo.orderahead.model.Bag;
import com.calmevo.orderahead.model.DeliveryAddress;
import com.calmevo.orderahead.model.Store;
import com.calmevo.orderahead.views.DeliveryAddressDialog;
import com.calmevo.orderahead.views.SearchSectionView;
import com.koushikdutta.ion.Ion;
import com.segment.analytics.Properties;

import java.util.Calendar;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List states passed to ListStateActivity: refresh resets to 0, a reset or failed load sets 1
 * while no list is shown, showStores sets 2 for a shown list and showEmpty sets 3.
 */
public class StoreListActivity extends ListStateActivity {

	/**
	 * Paged source that also records whether the results begin with featured stores, so the list
	 * can get a featured header and a subheader before the first regular store.
	 */
	private class StoreLoader extends PagedDataSource {
		private boolean startsWithFeatured = false;
		private boolean subheaderAdded = false;

		public StoreLoader(PagedDataSource.PageUrlBuilder urlBuilder,
				PagedDataSource.PageListener listener, int pageSize,
				int pageCount) {
			super(urlBuilder, listener, pageSize, pageCount);
		}

		@Override
		protected void appendItems(JSONArray array) {
			// Decided once per loader run, from the first store of the first page; later pages
			// can't change it until reset.
			if (items.length() == 0 && array.length() > 0) {
				startsWithFeatured = Store.isFeatured(array.optJSONObject(0));
			}
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.optJSONObject(i);

				// Insert a subheader between the featured stores and the rest
				if (startsWithFeatured && !subheaderAdded
						&& !Store.isFeatured(object)) {
					// The flag is set before the put so later pages never add a second subheader;
					// e.g. a first page of [featured, featured, plain, plain] is stored as
					// [featured, featured, {subheader}, plain, plain].
					subheaderAdded = true;
					try {
						JSONObject subheader = new JSONObject();
						subheader.put("subheader", true);
						items.put(subheader);
					} catch (JSONException e) {
					}
				}

				items.put(object);
			}
		}

		@Override
		public void reset() {
			super.reset();
			// The flags are cleared along with the pages so a new search decides again whether it
			// starts with featured stores.
			startsWithFeatured = false;
			subheaderAdded = false;
		}

		/**
		 * Read by showStores to decide whether to add the featured header above the list.
		 */
		public boolean hasFeatured() {
			return startsWithFeatured;
		}
	}

	// Page size grows with the screen size, capped at 50.
	protected static final int loaderSize = AppUtils.getScreenWidthPx() > 800 ? Math.min(
			AppUtils.roundUpTo(5.0f * (AppUtils.getScreenWidthPx() * 1.0f / 800.0f), 5), 50) : 5;

	/**
	 * Created at the end of onCreate; handleIntent runs before that with resetAndLoad false, so no
	 * refresh reaches it while it is still null.
	 */
	private StoreLoader storeLoader;

	/**
	 * Replaced by showStores each time a first page arrives; later pages only call its refresh.
	 */
	private StoreAdapter storeAdapter;

	/**
	 * The search that every load uses; while the form is open, edits go to the form's own search
	 * instead (see getEditableSearch).
	 */
	SearchParams searchParams = new SearchParams();

	/**
	 * Search state read by the URL builder, the store rows and the store screen; changes to the
	 * ready time and the address are posted on the app event bus.
	 */
	public static class SearchParams {
		public Object place;
		public Location location;
		public String query = "", address = "";
		public boolean delivery = false, pickup = false, openNow = false;
		public Calendar readyTime = null;

		/**
		 * Minute of the day used for open/closed checks; -1 means it has not been computed yet.
		 */
		int cachedMinuteOfDay = -1;

		public SearchParams() {
		}

		/**
		 * Only the plain values are copied, and the new object starts with a null place and
		 * location, so the copy always ends without them; copyFrom carries them over.
		 */
		public SearchParams(SearchParams other) {
			set(other.query, other.address, other.readyTime, other.delivery,
					other.pickup, other.openNow);
		}

		/**
		 * Set the search to the given values. The resolved location of the
		 * previous search is kept only if the address is unchanged.
		 */
		public void set(String query, String address, Calendar readyTime,
				boolean delivery, boolean pickup, boolean openNow) {
			// The same address text as before keeps the resolved place and location, so no new
			// geocoding is needed; a changed address drops them, and startLoading then resolves
			// the address again.
			boolean sameAddress = this.address.equals(address);

			set(query, address, sameAddress ? this.place : null,
					sameAddress ? this.location : null, readyTime, delivery,
					pickup, openNow);
		}

		/**
		 * Resets every field; setReadyTime also clears the cached minute and posts the
		 * time-changed event.
		 */
		public void clear() {
			openNow = false;
			delivery = false;
			pickup = false;
			query = "";
			address = "";
			place = null;
			location = null;
			setReadyTime((Calendar) null);
		}

		/**
		 * Set the search to the given values.
		 */
		public void set(String query, String address, Object place,
				Location location, Calendar readyTime, boolean delivery,
				boolean pickup, boolean openNow) {
			this.query = query;
			this.address = address;
			this.place = place;
			this.location = location;
			this.openNow = openNow;

			this.delivery = delivery;
			this.pickup = pickup;

			// Called last so the time-changed event is posted after every other field has been
			// updated.
			setReadyTime(readyTime);
		}

		public void setReadyTime(Calendar readyTime) {
			this.readyTime = readyTime;
			// Reset cached minutes
			cachedMinuteOfDay = -1;
			// Posted on each call, including from the constructors and clear, so listeners see
			// every change of the search time.
			AppServices.getEventBus().post(
					new ArgumentHolders.SearchTimeChangedHolder(this));
		}

		public int getMinuteOfDay() {
			// With no ready time, the current time is read once and cached, so rows keep using
			// that same minute until setReadyTime runs again.
			if (cachedMinuteOfDay < 0) {
				cachedMinuteOfDay = DateTimeUtils.minutesOfDay(readyTime != null ? readyTime : Calendar
						.getInstance());
			}
			return cachedMinuteOfDay;
		}

		/**
		 * Unlike the copy constructor, this carries place and location over, so a submitted search
		 * keeps the address the form resolved.
		 */
		public void copyFrom(SearchParams other) {
			set(other.query, other.address, other.place, other.location,
					other.readyTime, other.delivery, other.pickup,
					other.openNow);
		}

		/**
		 * The address text is left as it was; getAddressOr shows the saved address's own text
		 * because place now holds a DeliveryAddress.
		 */
		public void setDeliveryAddress(DeliveryAddress deliveryAddress) {
			this.place = deliveryAddress;
			this.location = deliveryAddress.toLocation();
			AppServices.getEventBus().post(
					new ArgumentHolders.SearchAddressChangedHolder(this));
		}

		public void setAddress(String address) {
			setAddress(address, false);
		}

		public void setAddress(String address, boolean geocode) {
			this.address = address;
			// Location and place are dropped so that startLoading resolves the new text, unless
			// the geocoding below fills them in first.
			this.location = null;
			this.place = null;
			// Geocode the address in the background if asked
			if (geocode) {
				GeocoderUtils.geocodeAddress(this.address).done(
						new DoneCallback<List<Address>>() {
							@Override
							public void onDone(List<Address> list) {
								// Only accept an unambiguous result
								if (list.size() == 1) {
									// Filled in later without a second event; the address-changed
									// event below has already gone out with a null location.
									setGeocodedAddress(list.get(0));
								}
							}
						});
			}

			// Announce the address change
			AppServices.getEventBus().post(
					new ArgumentHolders.SearchAddressChangedHolder(this));
		}

		/**
		 * Keeps the geocoder match as the place and builds the search location from its
		 * coordinates; no event is posted.
		 */
		public void setGeocodedAddress(Address geocoded) {
			this.place = geocoded;
			this.location = AppUtils.createLocation("address_search", geocoded.getLatitude(),
					geocoded.getLongitude());
		}

		private boolean hasSavedAddress() {
			return place != null && place instanceof DeliveryAddress;
		}

		/**
		 * Returns the saved address as it is, wraps a geocoded Address in a new DeliveryAddress,
		 * or returns null when nothing is resolved.
		 */
		public DeliveryAddress getDeliveryAddress() {
			return place == null ? null : hasSavedAddress() ? (DeliveryAddress) place
					: new DeliveryAddress((Address) place);
		}

		public boolean hasFilters() {
			// Any one of the open-now, pickup, delivery or ready-time settings counts as a filter.
			return openNow || delivery || pickup || readyTime != null;
		}

		public boolean hasSearchTerms() {
			// True when the query or the address text is non-empty; choosing a saved address does
			// not set the address text, so on its own it doesn't count.
			return !(query.length() == 0 && address.length() == 0);
		}

		public boolean hasQueryText() {
			return AppUtils.isNotEmpty(query);
		}

		public boolean isEmpty() {
			// Empty means neither terms nor filters; isFeatured uses this to tell the home listing
			// from a search.
			return !hasSearchTerms() && !hasFilters();
		}

		/**
		 * Featured stores are asked for only on the plain home listing (no terms, no filters).
		 */
		public boolean isFeatured() {
			return isEmpty();
		}

		public String getAddressHint() {
			// Falls back to the current-location hint when no address is set.
			return getAddressOr(AppServices
					.getStringById(R.string.search_section_current_location_hint));
		}

		public String getAddressText() {
			return getAddressOr("");
		}

		/**
		 * A saved address's own text wins over the typed address, and the fallback is used only
		 * when both are missing.
		 */
		private String getAddressOr(String fallback) {
			if (hasSavedAddress()) {
				fallback = place.toString();
			} else if (AppUtils.isNotEmpty(address)) {
				fallback = address;
			}
			return fallback;
		}

		public boolean isSavedAddress() {
			return place != null && place instanceof DeliveryAddress;
		}
	}

	/**
	 * CLEAN means no search terms are applied, SEARCHING means the form is open with edits kept
	 * apart, and SEARCHED means terms are applied to the list.
	 */
	private static enum SearchState {
		CLEAN, SEARCHING, SEARCHED;
	}

	/**
	 * Turns loader items into rows of five view types: 0 is the loader row or a missing item, 1 a
	 * store taking orders, 2 a store not taking orders, 3 a featured_go row and 4 a subheader.
	 */
	private class StoreAdapter extends PagedAdapter implements ViewUtils.TagFactory {
		private final Context context;

		public StoreAdapter(Context context, PagedDataSource dataSource) {
			super(dataSource);
			this.context = context;
		}

		@Override
		public Object getItem(int position) {
			return getDataSource().getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows of stores that don't accept orders are shown dimmed.
		 */
		public boolean isInactiveType(int viewType) {
			return viewType == 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView;
			int needsUpdate;

			int itemViewType = getItemViewType(position);

			// Reaching a row past the current page limit expands the limit before the row is
			// built.
			if (position >= getPageItemCount()) {
				expandPageLimit();
			}

			// The view type may change once the page limit is expanded; don't
			// reuse the old row then.
			if (itemViewType != getItemViewType(position)) {
				convertView = null;
			}

			// Rows past the loaded items show a loading row once the data source has items; with
			// an empty source the normal branch runs.
			if (getDataSource().getItemCount() > 0 && position >= getPageItemCount()) {
				rowView = LayoutInflater.from(context).inflate(
						R.layout.loader_row, parent, false);
			} else {
				int currentViewType = getItemViewType(position);
				if (currentViewType == 3) {
					rowView = LayoutInflater.from(context).inflate(
							R.layout.custom_store_list_view_more, parent, false);
				} else if (currentViewType == 4) {
					rowView = LayoutInflater.from(context).inflate(
							R.layout.custom_store_list_subheader, parent, false);
				} else {
					JSONObject item = (JSONObject) getItem(position);
					int itemTypeIndex = getItemViewType(position);

					// Store rows of types 1 and 2 share the featured row layout;
					// ViewUtils.inflateWithTag reuses convertView or inflates a row and attaches
					// the StoreRowHolder from createTag.
					rowView = ViewUtils.inflateWithTag(context, this, convertView, parent,
							R.layout.custom_store_list_featured_row);
					StoreRowHolder holder = (StoreRowHolder) rowView.getTag();

					// Dimming is applied only when a row is first inflated; ListView recycles rows
					// per view type, so a type 2 row only gets back a dimmed view and a type 1 row
					// an undimmed one.
					if (convertView == null) {
						if (isInactiveType(itemTypeIndex)) {
							// setLayerType exists from API 11 on; a hardware layer lets the 0.4
							// alpha be drawn without redrawing the whole row each frame.
							if (Build.VERSION.SDK_INT >= 11) {
								rowView.setLayerType(View.LAYER_TYPE_HARDWARE,
										null);
							}
							ViewUtils.setViewAlpha(rowView, .4f);
							needsUpdate = 1;
						} else {
							needsUpdate = 1;
						}
					} else if (holder.position == position) {
						// The same view already bound to this position is left as it is, which
						// skips setting text and loading images.
						needsUpdate = 0;
					} else {
						needsUpdate = 1;
					}
					holder.position = position;

					if (needsUpdate != 0) {
						holder.name.setText(item.optString("name", ""));
						// Every row uses the search's cached minute, so the status text agrees
						// with getItemViewType on whether the store is open.
						int minuteOfDay = searchParams.getMinuteOfDay();
						Store.StoreState storeState = Store.getStoreState(item, minuteOfDay);
						JSONObject timeBlock = Store.getStoreStateTimeBlock(
								item, minuteOfDay);
						switch (storeState) {
						case NOT_ACCEPTING_ORDERS:
							holder.status.setText(R.string.store_list_not_accepting_orders);
							holder.statusIcon.setImageResource(R.drawable.ic_store_list_warning);
							break;
						case PRE_ORDER:
							// Pre-order rows show the time_open value of the current time block,
							// turned into a time of day and formatted with the h:mm aa pattern.
							holder.status.setText(AppUtils.format("%s %s",
									StoreListActivity.this.getString(R.string.opens_at),
									DateTimeUtils
											.formatCalendar(DateTimeUtils
													.createTimeOfDay(timeBlock
															.optInt("time_open")),
													"h:mm aa")));
							holder.statusIcon.setImageResource(R.drawable.ic_store_list_preorder);
							break;
						case CLOSED:
							holder.status.setText(R.string.store_list_closed_for_the_day);
							holder.statusIcon.setImageResource(R.drawable.ic_store_list_warning);
							break;
						default:
							// Stores that take orders normally show their street address instead
							// of a status.
							holder.status.setText(item.optString("address", ""));
							holder.statusIcon.setImageResource(R.drawable.ic_store_list_location);
							break;
						}

						int pickupRes = Store.hasPickupType(item) ? R.drawable.ic_store_list_pickup
								: R.drawable.ic_store_list_pickup_disabled;
						int deliveryRes = Store.hasDeliveryType(item) ? R.drawable.ic_store_list_delivery
								: R.drawable.ic_store_list_delivery_disabled;

						holder.pickupIcon.setImageDrawable(ContextCompat.getDrawable(context, pickupRes));
						holder.deliveryIcon.setImageDrawable(ContextCompat.getDrawable(context, deliveryRes));

						// Distance is shown through AppUtils.roundToTenth rather than as the raw
						// value.
						holder.mileage.setText(String.valueOf(AppUtils.roundToTenth(Store
								.readDistance(item))));

						// Ion loads the thumbnail into the logo view and shows the placeholder
						// while loading and on error.
						Ion.with(holder.logo)
								.placeholder(
										R.drawable.background_placeholder)
								.error(
										R.drawable.background_placeholder)
								.load(item.optString("image_thumb_url"));
					}
				}
			}
			return rowView;
		}

		@Override
		public int getItemViewType(int position) {
			// Same rule as getView: positions past the loaded rows are the loader row type.
			if (getDataSource().getItemCount() > 0
					&& position >= getPageItemCount()) {
				return 0;
			}
			JSONObject item = (JSONObject) getItem(position);

			// Checked in order: a missing item gives 0, a subheader 4, featured_go 3, and a store
			// 1 or 2 by whether it accepts orders at the search minute.
			return item == null ? 0
					: isSubheader(item) ? 4 : isFeaturedGo(item) ? 3
							: Store.getStoreState(item,
											searchParams.getMinuteOfDay())
									.isAcceptingOrders() ? 1
									: 2;
		}

		@Override
		public boolean isEnabled(int position) {
			// Subheaders can't be clicked; every other row can.
			return getItemViewType(position) != 4;
		}

		@Override
		public int getViewTypeCount() {
			// Must cover the types 0 to 4 returned by getItemViewType.
			return 5;
		}

		private class StoreRowHolder {
			private TextView name, status;
            private ImageView logo, statusIcon;
            private TextView mileage;
            /**
             * Position the row was last bound to, which getView compares to skip rebinding.
             */
            private int position;
            private ImageView deliveryIcon, pickupIcon;
		}

		@Override
		public Object createTag(View view) {
			// Looks up each child view once per inflated row; getView reads them back from the
			// tag.
			StoreRowHolder holder = new StoreRowHolder();
			holder.name = (TextView) view.findViewById(R.id.primary_text);
			holder.status = (TextView) view.findViewById(R.id.secondary_text);
			holder.logo = (ImageView) view.findViewById(R.id.logo_image);
			holder.statusIcon = (ImageView) view.findViewById(R.id.inline_icon);
			holder.mileage = (TextView) view.findViewById(R.id.store_mileage);
			holder.deliveryIcon = (ImageView) view.findViewById(R.id.delivery_icon);

			holder.pickupIcon = (ImageView) view.findViewById(R.id.pickup_icon);
			return holder;
		}
	}

	private AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// Positions follow the spinner items built in setUpDrawer: 0 is pickup and delivery
			// (no filter), 1 pickup only, 2 delivery only.
			SearchParams params = getEditableSearch();
			switch (position) {
			case 0:
				params.pickup = false;
				params.delivery = false;
				break;
			case 1:
				params.pickup = true;
				params.delivery = false;
				break;
			case 2:
				params.pickup = false;
				params.delivery = true;
				break;
			}

			// While the form is open the choice waits for submit; otherwise the form is refreshed
			// without touching the spinner, which would re-enter this listener, and the list
			// reloads.
			if (searchState != SearchState.SEARCHING) {
				reloadSearchForm(false);
				refresh(null);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	private SearchSectionView searchSection;

	private long loadStartTime; // start time of the current load

	/**
	 * Action queued by drawer clicks and startSearch and run once by onDrawerClosed after the
	 * drawer has closed.
	 */
	private Runnable pendingDrawerAction = null;

	private ActionBarDrawerToggle drawerToggle;

	/**
	 * A drawer row; iconRes stays 0 when the two-argument constructor is used.
	 */
	private class MenuEntry {
		public int iconRes;
		public final String title;
		public final Runnable action;

		public MenuEntry(String title, Runnable action) {
			this.title = title;
			this.action = action;
		}

		public MenuEntry(String title, int iconRes, Runnable action) {
			this(title, action);
			this.iconRes = iconRes;
		}
	}

	/**
	 * Shows one of the two cached MenuEntry arrays; updateDrawerMenu compares entries by identity
	 * to know which one is shown.
	 */
	private class DrawerAdapter extends BaseAdapter {
		private MenuEntry[] entries;
		private LayoutInflater inflater;

		@Override
		public Object getItem(int position) {
			return getEntry(position);
		}

		public DrawerAdapter(Context context, MenuEntry[] entries) {
			this.entries = entries;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getCount() {
			return entries.length;
		}

		public MenuEntry getEntry(int position) {
			return entries[position];
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			RelativeLayout relativeLayout;
			if (view == null) {
				relativeLayout = (RelativeLayout) inflater.inflate(
						R.layout.spinner_list_item, parent, false);
			} else {
				relativeLayout = (RelativeLayout) view;
			}
			((TextView) relativeLayout.findViewById(R.id.primary_text))
					.setText(getEntry(position).title);
			((ImageView) relativeLayout.findViewById(R.id.icon))
					.setImageResource(getEntry(position).iconRes);
			// The notifier dot appears only on the credit entry, found by its title text, while
			// the session has credit left.
			if ((AppServices.getSession().getCreditRemaining() > 0)
					&& getEntry(position).title.equals(StoreListActivity.this.getString(R.string.menu_credit))) {

				relativeLayout.findViewById(R.id.notifier).setVisibility(
						View.VISIBLE);
			} else {
				relativeLayout.findViewById(R.id.notifier).setVisibility(
						View.GONE);
			}
			return relativeLayout;
		}

	}

	private PagedDataSource.PageListener pageListener = new PagedDataSource.PageListener() {

		@Override
		public boolean isPageValid(JSONObject object) {
			// Only responses that have a stores key count as valid pages.
			return object.has("stores");
		}

		@Override
		public void onReset() {
			// Leave the list alone while it is already shown
			if (getListState() != 2) {
				setListState(1);
				// Records a load with load_success false and the time since startLoading.
				trackLoad(false);
			}
		}

		@Override
		public void onPageLoaded(JSONObject latestPage) {
			// Only build the list if it isn't shown yet
			if (getListState() != 2) {
				// The first page builds the adapter through showStores; each page after it only
				// refreshes the existing adapter.
				showStores();
			} else {
				storeAdapter.refresh();
			}
		}

		@Override
		public void onPageFailed(JSONObject latestPage) {
			// Leave the list alone while it is already shown
			if (getListState() != 2) {
				setListState(1);
				trackLoad(false);
			}
		}

		@Override
		public JSONArray extractItems(JSONObject latestPage) {
			// optJSONArray gives null when the key does not hold an array; isPageValid only checks
			// that the key exists.
			return latestPage.optJSONArray("stores");
		}

	};

	private AdapterView.OnItemClickListener storeClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position,
				long id) {

			// getItemAtPosition returns null for the featured header added in showStores, so a
			// click on the header is ignored below.
			final JSONObject item = (JSONObject) adapterView.getItemAtPosition(position);
			if (item != null) {
				if (isFeaturedGo(item)) {
					// A featured_go row turns on the delivery filter and reloads instead of
					// opening a store.
					searchParams.delivery = true;
					searchSection.setSearch(searchParams);
					refresh(null);
				} else {
					final Store store = new Store(item);
					final Bag bag = AppServices.getBag();

					final Runnable runnable = new Runnable() {
						@Override
						public void run() {
							// Source for the log: a featured store comes first, then any search
							// terms or filters, else nearby.
							String source;
							if (Store.isFeatured(item)) {
								source = "featured";
							} else if (searchParams.hasFilters() || searchParams.hasSearchTerms()) {
								source = "search";
							} else {
								source = "nearby";
							}
							AppUtils.debugLogFormatted(this, "Store selected: %s from %s", store
									.getDisplayName(), source);
							ActivityNavigator.openStoreWithSearch(StoreListActivity.this,
									store, searchParams, null, source);
						}
					};

					// Opens at once unless the bag belongs to a group order for a different store,
					// in which case the user must first confirm leaving it.
					if (!bag.isGroupMember()
							|| bag.getGroup().getStore()
									.isSameStore(store)) {
						runnable.run();
					} else {
						new AlertDialog.Builder(StoreListActivity.this)
								.setTitle(
										R.string.store_list_dialog_leave_group_title)
								.setMessage(
										String.format(getString(R.string.store_list_dialog_leave_group_text), store.getDisplayName()))
								.setNegativeButton(R.string.cancel, null)
								.setPositiveButton(R.string.continue_,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												runnable.run();
											}
										}).show();
					}
				}
			}
		}

	};

	/**
	 * Each array is built once on first use and reused, so the identity checks in updateDrawerMenu
	 * work.
	 */
	private MenuEntry[] loggedInMenu, loggedOutMenu;

	/**
	 * Keeps track of whether we have already displayed a set of
	 * announcements.
	 */
	private boolean announcementsShown = false;
	/**
	 * Set on the first non-null location result so the session saves a location only once per
	 * activity.
	 */
	boolean locationObtained = false;
	private DrawerLayout drawerLayout;
	private SearchState searchState = SearchState.CLEAN;
	private DrawerAdapter drawerAdapter;

	/**
	 * Clears the shared search back to the home listing, resyncs the spinner and form, and
	 * reloads; used by the explore entries and by result code 2.
	 */
	private Runnable resetSearchAction = new Runnable() {
		@Override
		public void run() {
			searchParams.clear();
			searchState = SearchState.CLEAN;
			reloadSearchForm(true);
			refresh(null);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Saved state is dropped, so super.onCreate and the views start as on a fresh launch.
		savedInstanceState = null;

		super.onCreate(savedInstanceState);

		// A launcher start of an activity that isn't the task root finishes at once, so the
		// existing task is shown instead of a second store list.
		if (!isTaskRoot()) {
			final Intent intent = this.getIntent();
			final String intentAction = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
					&& intentAction != null
					&& intentAction.equals(Intent.ACTION_MAIN)) {
				finish();
				return;
			}
		}

		AppServices.getSession().currentOrders
				.resetOrders();

		setContentView(R.layout.activity_store_list);

		ButterKnife.bind(this);

		// Activity menu
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setUpDrawer(toolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setTitle(R.string.app_name);
		}

		// Called with resetAndLoad false because storeLoader doesn't exist yet; no load starts
		// here.
		handleIntent(getIntent(), false);

		// Each page URL comes from buildStoresUrl, which reads searchParams when that page is
		// requested.
		storeLoader = new StoreLoader(new PagedDataSource.PageUrlBuilder() {
			@Override
			public String buildUrl(int page) {
				return buildStoresUrl(page);
			}
		}, pageListener, loaderSize, 3);

		// Start ad tracking
		AppEventTracker.startAdTracking(this);
	}

	private void setUpDrawer(Toolbar toolbar) {
		// Drawer view
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
				R.string.abc_action_bar_home_description,
				R.string.abc_action_bar_up_description) {

			/** Called when a drawer has settled in a completely closed state. */
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);

				// Actions run only after the drawer has settled closed, so the next screen or the
				// search form doesn't open under a closing drawer.
				if (pendingDrawerAction != null) {
					pendingDrawerAction.run();
					pendingDrawerAction = null;
				}
			}
		};
		// The navigation button reaches this listener only while the drawer indicator is off, as
		// showBackIndicator sets it during search, so here it backs out of the search.
		drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelSearch();
			}
		});

		drawerLayout.setDrawerListener(drawerToggle);

		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		setUpDrawerMenu();

		// Custom search view
		searchSection = (SearchSectionView) findViewById(R.id.custom_search_section);
		searchSection.setSearchData(searchParams);
		registerStateView(searchSection);

		// Overlay to catch any click event on the activity that should bring
		// down the search interface
		findViewById(R.id.store_list_overlay).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						cancelSearch();
					}
				});
		// The item order sets the positions that spinnerListener and updateSpinner use.
		Spinner spinner = ButterKnife.findById(this, R.id.spinner);
		spinner.setAdapter(new ArrayAdapter<String>(
				getSupportActionBar().getThemedContext(),
				R.layout.action_bar_spinner_item, new String[] {
						getString(R.string.pickup_and_delivery),
						getString(R.string.pickup),
						getString(R.string.delivery) }));
		// The selection is set before the listener is attached so the initial value doesn't
		// trigger a reload.
		spinner.setSelection(0, false);
		spinner.setOnItemSelectedListener(spinnerListener);
	}

	public void openDatePicker(View view) {
		// The picker starts from the shared search's ready time and open-now flag even while the
		// form is open; the result goes to whichever search is editable.
		DialogUtils.openDatePicker(this,
				searchParams.readyTime, null, searchParams.openNow, new DialogUtils.DateSelectedListener() {
					@Override
					public void onDateSelected(Calendar calendar, boolean openNow) {
						SearchParams params = getEditableSearch();
						params.setReadyTime(calendar);
						params.openNow = openNow;

						// Outside of search editing the new time applies to the list at once.
						if (searchState != SearchState.SEARCHING) {
							refresh(null);
						}
					}
				});
	}

	/**
	 * Returns the search being edited while searching, the shared search
	 * otherwise.
	 */
	private SearchParams getEditableSearch() {
		return searchState == SearchState.SEARCHING ? searchSection.getProtoTypeSearchData()
				: searchParams;
	}

	/**
	 * Shows the address search dialog.
	 */
	public void openAddressSearch(View view) {
		DialogUtils.showAddressSearchWithOptions(getSupportFragmentManager(),
				new DeliveryAddressDialog.DeliveryAddressListener() {
					@Override
					public void onQuerySelected(String address) {
						// Typed text isn't geocoded here; setAddress clears the location, so
						// startLoading resolves the text later.
						getEditableSearch().setAddress(address);

						if (searchState != SearchState.SEARCHING) {
							refresh(null);
						}
					}

					@Override
					public void onAddressSelected(DeliveryAddress address) {
						// A saved address brings its own location, so loading skips geocoding.
						getEditableSearch().setDeliveryAddress(address);

						if (searchState != SearchState.SEARCHING) {
							refresh(null);
						}
					}
				}, AppServices.getStringById(R.string.address_search_dialog_title),
				AppServices.getStringById(R.string.address_search_dialog_positive),
				AppServices.getStringById(R.string.close), searchParams.getAddressText(),
				true);
	}

	private void setUpDrawerMenu() {
		// Hook up the drawer list; the items run their action once the drawer
		// has closed.
		ListView drawerList = ButterKnife.findById(this,
				R.id.left_drawer);
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {

				MenuEntry entry = ((MenuEntry) ((ListView) adapterView).getAdapter()
						.getItem(position));
				// Entries without an action still close the drawer.
				if (entry != null) {
					if (entry.action != null) {
						pendingDrawerAction = entry.action;
					}
					drawerLayout.closeDrawers();
				}
			}
		});

		View aboutItem = findViewById(R.id.menu_item_about);
		ViewUtils.setTextByIdOptional(aboutItem, R.id.primary_text,
				getString(R.string.menu_about));
		ViewUtils.setImageResById(aboutItem, R.id.icon, R.drawable.ic_menu_about);
		ButterKnife.findById(aboutItem, R.id.notifier).setVisibility(
				View.GONE);
		aboutItem.setBackgroundResource(R.drawable.oa_ab_selectable_background);
		// The about row sits outside the list but queues its action the same way.
		aboutItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pendingDrawerAction = new Runnable() {
					@Override
					public void run() {
						startActivity(new Intent(StoreListActivity.this,
								SupportActivity.class));
					}
				};
				drawerLayout.closeDrawers();
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the drawer indicator after onRestoreInstanceState has
		// occurred.
		drawerToggle.syncState();
	}

	/**
	 * Sets the search data on the search form control.
	 */
	private void updateSearchSection() {
		searchSection.setSearch(searchParams);
	}

	/**
	 * Reloads the search form with the shared search and invalidates the action
	 * bar.
	 */
	private void reloadSearchForm(boolean addressesChanged) {
		// Only resync the spinner if asked.
		if (addressesChanged) {
			updateSpinner();
		}
		updateSearchSection();

		// The options menu is rebuilt because SEARCHING uses a different menu from the other
		// states.
		supportInvalidateOptionsMenu();
	}

	private void loadSearchFromIntent(Intent intent) {
		// The search comes from the link's query parameters q, loc, open_now, delivers_to,
		// pickup_at and ready_time; missing text values become empty strings.
		final Uri data = intent.getData();
		String query = AppUtils.nullToEmpty(data.getQueryParameter("q"));
		String location = AppUtils.nullToEmpty(data
				.getQueryParameter("loc"));
		boolean openNow = AppUtils.parseBoolean(data
				.getQueryParameter("open_now"));
		boolean delivers = AppUtils.parseBoolean(data
				.getQueryParameter("delivers_to"));
		boolean pickup = AppUtils.parseBoolean(data
				.getQueryParameter("pickup_at"));
		String readyTimeText = AppUtils.nullToEmpty(data.getQueryParameter("ready_time"));
		// ready_time is parsed with the yyyy-MM-dd'T'HH:mm:ssZZZZZ pattern, a time with its zone
		// offset; an empty value means no ready time.
		Calendar readyTime = AppUtils.isNotEmpty(readyTimeText) ? DateTimeUtils
				.parseDateTime(readyTimeText, "yyyy-MM-dd'T'HH:mm:ssZZZZZ") : null;

		searchParams.set(query, location, readyTime, delivers, pickup, openNow);

		// Unlike submitSearch, only a query marks the search as SEARCHED; an address alone leaves
		// it CLEAN.
		searchState = AppUtils.isNotEmpty(query) ? SearchState.SEARCHED
				: SearchState.CLEAN;

		reloadSearchForm(true);
	}

	private void handleIntent(Intent intent, boolean resetAndLoad) {
	    DeepLinkRouter.DeepLinkTarget deepLink = DeepLinkRouter.resolve(this, intent);
	    // Only links resolved to SEARCH change the search; any other target leaves it as it is.
	    if(deepLink == DeepLinkRouter.DeepLinkTarget.SEARCH) {
	        loadSearchFromIntent(intent);
	        
	        // Refresh so that search is also set
            if (resetAndLoad) {
                refresh(null);
            }
	    }
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A new intent for the running activity loads the linked search at once.
		handleIntent(intent, true);
	}

	private MenuEntry[] getLoggedInMenu() {
		if (loggedInMenu == null) {
			// The past orders entry starts its screen with request code 9, which onActivityResult
			// checks.
			loggedInMenu = new MenuEntry[] {
					new MenuEntry(getString(R.string.menu_explore_places),
							R.drawable.ic_menu_logo, resetSearchAction),
					new MenuEntry(getString(R.string.menu_past_orders),
							R.drawable.ic_menu_pastorders, new Runnable() {
								@Override
								public void run() {
									startActivityForResult(new Intent(
											StoreListActivity.this,
											PastOrdersActivity.class), 9);
								}
							}),
					new MenuEntry(getString(R.string.menu_credit),
							R.drawable.ic_menu_promotions, new Runnable() {
								@Override
								public void run() {

									Intent intent = new Intent(
											StoreListActivity.this,
											CreditActivity.class);

									intent.putExtra("com.calmevo.orderahead.OPEN_PROMO", true);

									startActivity(intent);
								}
							}),
					new MenuEntry(getString(R.string.menu_account),
							R.drawable.ic_menu_account, new Runnable() {
								@Override
								public void run() {
									ActivityNavigator.openAccountPage(StoreListActivity.this);
								}
							}) };
		}
		return loggedInMenu;
	}

	private MenuEntry[] getLoggedOutMenu() {
		if (loggedOutMenu == null) {
			// The log-in and sign-up entries open the same authentication screen and differ only
			// in the AUTHENTICATION_TYPE extra, 0 for log in and 1 for sign up.
			loggedOutMenu = new MenuEntry[] {
					new MenuEntry(getString(R.string.menu_explore_places),
							R.drawable.ic_menu_logo, resetSearchAction),
					new MenuEntry(getString(R.string.menu_log_in),
							R.drawable.ic_menu_signin, new Runnable() {

								@Override
								public void run() {
									Intent intent = new Intent(
											StoreListActivity.this,
											AuthenticationActivity.class);
									intent.putExtra(
											"com.calmevo.orderahead.AUTHENTICATION_TYPE",
											0);
									startActivity(intent);
								}
							}),
					new MenuEntry(getString(R.string.menu_sign_up),
							R.drawable.ic_menu_signup, new Runnable() {
								@Override
								public void run() {
									Intent intent = new Intent(
											StoreListActivity.this,
											AuthenticationActivity.class);
									intent.putExtra(
											"com.calmevo.orderahead.AUTHENTICATION_TYPE",
											1);
									startActivity(intent);
								}
							}) };
		}
		return loggedOutMenu;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Stop ad tracking
		AppEventTracker.stopAdTracking();

		// Reapply the menu entries if the user's logged in / out status has
		// changed
		updateDrawerMenu();

		AccountManager session = AppServices.getSession();

		// Refresh the list if it's more than 15 minutes old, or if the
		// company IDs were updated since it was last loaded.
		if ((System.currentTimeMillis() - storeLoader
				.getLastLoadTime()) > (1000 * 60 * 15))
		{
			// 15 minutes is 900,000 ms; e.g. returning after 20 minutes reloads, while after 10
			// minutes only newer company IDs cause a reload.
			refresh(null);
		}
		else if (session.hasCompanyIds()
				&& session.getLastUpdated() > storeLoader.getLastLoadTime()) {
			refresh(null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result 4 from request 5 opens the account page and result 4 from any other request
		// refreshes the drawer for a changed login, so the first branch must stay ahead of the
		// second. Result 18 from request 1 or 9 opens the store menu, result 19 from request 6
		// reloads, and result 2 resets the search.
		if (resultCode == 4 && requestCode == 5) {
			ActivityNavigator.openAccountPage(StoreListActivity.this);
		} else if (resultCode == 4) {
			updateDrawerMenu();
		} else if (resultCode == 18
				&& (requestCode == 1 || requestCode == 9)) {
			ActivityNavigator.openStoreMenu(this);
		} else if (requestCode == 6
				&& resultCode == 19) {
			refresh(null);
		} else if (resultCode == 2) {
			resetSearchAction.run();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass the configuration change to the drawer toggle
		drawerToggle.onConfigurationChanged(newConfig);
		onResume();
	}

	public void refresh(View view) {
		// Clears the loaded pages and featured flags, puts the list back in state 0, then resolves
		// a location if needed before fetching.
		storeLoader.reset();

		resetListState(0);

		startLoading();
	}

	private void updateDrawerMenu() {
		boolean doUpdate = false;
		ListView view = (ListView) findViewById(R.id.left_drawer);
		// The drawer is rebuilt only when the login state no longer matches the shown array,
		// compared by identity with the cached arrays.
		if (AppServices.getSession().isLoggedIn()
				&& (drawerAdapter == null || drawerAdapter.entries == loggedOutMenu)) {
			// The user has logged in since the drawer items were set, change
			// the menu entries.
			drawerAdapter = new DrawerAdapter(this, getLoggedInMenu());
			doUpdate = true;
		} else if ((!AppServices.getSession().isLoggedIn())
				&& ((drawerAdapter == null || drawerAdapter.entries == loggedInMenu))) {
			// The user has logged out since the drawer items were set, change
			// the menu entries
			drawerAdapter = new DrawerAdapter(this, getLoggedOutMenu());
			doUpdate = true;
		}
		if (doUpdate) {
			view.setAdapter(drawerAdapter);
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Called when the user finishes a search.
	 */
	public void submitSearch() {
		// Save the latest data into the shared params
		searchParams.copyFrom(searchSection.getEnteredSearch());

		// Blank queries are neither saved to recent suggestions nor tracked.
		if (TextUtils.getTrimmedLength(searchParams.query) > 0) {
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
					this, StoreSearchProvider.getAuthority(),
					StoreSearchProvider.DATABASE_MODE_QUERIES);
			suggestions.saveRecentQuery(searchParams.query, null);

			AppEventTracker.trackEvent("searched_for_store", new Properties().putValue("query",
					searchParams.query));
		}

		// Only typed addresses go to the address history; a saved address already has its own
		// list.
		if (TextUtils.getTrimmedLength(searchParams.address) > 0 && !searchParams.isSavedAddress()) {
			ContentValues values = new ContentValues();
			values.put("display1", searchParams.address);
			values.put("query", searchParams.address);
			values.put("date", System.currentTimeMillis());

			getContentResolver().insert(StoreAddressSearchProvider.getContentUri(),
					values);
		}

		// A submit with filters but no terms goes back to CLEAN.
		searchState = searchParams.hasSearchTerms() ? SearchState.SEARCHED
				: SearchState.CLEAN;

		supportInvalidateOptionsMenu();
		refresh(null);

		findViewById(R.id.store_list_overlay).setVisibility(View.GONE);

		showDrawerIndicator();
	}

	private void updateSpinner() {
		Spinner view = ButterKnife.findById(this,
				R.id.spinner);
		// The listener is detached while the selection is set, so syncing the spinner doesn't
		// count as a user choice and trigger a reload.
		view.setOnItemSelectedListener(null);
		// Delivery only gives 2, pickup only gives 1, and both or neither give 0.
		view.setSelection(
				(searchParams.delivery && !searchParams.pickup) ? 2 : ((!searchParams.delivery && searchParams.pickup) ? 1
						: 0), false);
		view.setOnItemSelectedListener(spinnerListener);
	}

	public void cancelSearch() {
		// The state is set from the shared search, and the form is restored from it, which drops
		// any edits made while searching.
		searchState = searchParams.hasSearchTerms() ? SearchState.SEARCHED
				: SearchState.CLEAN;

		searchSection.restoreSearch(searchParams);

		updateSpinner();

		supportInvalidateOptionsMenu();

		findViewById(R.id.store_list_overlay).setVisibility(View.GONE);

		showDrawerIndicator();
	}

	public void startSearch() {
		if (searchState != SearchState.SEARCHING) {
			Runnable run = new Runnable() {
				@Override
				public void run() {
					searchState = SearchState.SEARCHING;

					supportInvalidateOptionsMenu();

					// The form starts editing from the shared search; the list isn't reloaded
					// until submit.
					searchSection.startEditing(searchParams);

					findViewById(R.id.store_list_overlay).setVisibility(
							View.VISIBLE);

					showBackIndicator();
				}
			};

			// With the drawer open, entering search waits through pendingDrawerAction until the
			// drawer has closed.
			if (drawerLayout.isDrawerOpen(Gravity.START)) {
				drawerLayout.closeDrawers();
				pendingDrawerAction = run;
			} else {
				run.run();
			}
		}
	}

	protected String buildStoresUrl(int page) {
		AppUtils.debugLogFormatted(this,
				"Loading stores: %s", ApiUrls.storeSearchUrl(searchParams, page, loaderSize));
		// The page size sent to the API is loaderSize, the same size the loader was created with.
		return ApiUrls.storeSearchUrl(searchParams, page,
				loaderSize);
	}

	private void startLoading() {
		// trackLoad reads this start time to report load_time.
		loadStartTime = System.currentTimeMillis();

		// Without a location, one is resolved first; a saved address, a geocoded address or an
		// earlier device lookup sets it.
		if (searchParams.location == null) {
			resolveLocation();
		} else {
			loadStores();
		}
	}

	protected void loadStores() {
		storeLoader.refresh();
	}

	private void showAnnouncements(AccountManager session) {
		// Announcements show at most once per activity instance, however many loads run.
		if (!announcementsShown) {
			announcementsShown = true;
			AnnouncementDisplayer.showAnnouncements(this, session);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 0: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == 0) {
				// A grant code of 0 is PERMISSION_GRANTED; reloading now reaches the device
				// location branch.
				refresh(null);
			}
			break;
		}
		default:
			break;
		}
	}

	private void loadWithCurrentLocation() {
		final AccountManager session = AppServices.getSession();

		// Without the location permission (0 is PERMISSION_GRANTED) the stores load at once with
		// no location, and the permission is requested with code 0, which
		// onRequestPermissionsResult answers; no request is made when a rationale should be shown.
		if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != 0) {
			loadStores();

			showAnnouncements(session);

			if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.ACCESS_FINE_LOCATION")) {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { "android.permission.ACCESS_FINE_LOCATION" },
						0);
			}
		} else {
			session.requestLocation((found, result) -> {
				// This runs for every result; searchParams.location takes the session's location
				// even when this lookup found nothing.
				if (!locationObtained && result != null) {
					locationObtained = true;
					session.saveLocation();
				}
				searchParams.location = session.getLocation();
				loadStores();
				showAnnouncements(session);
			}, 500L);
		}
	}

	private void resolveLocation() {
		// A typed address is geocoded and the first match is taken, unlike setAddress, which needs
		// exactly one match; no match or a failure falls back to the device location.
		if (searchParams.address != null && searchParams.address.length() != 0) {
			GeocoderUtils
					.geocodeAddress(searchParams.address)
					.done(new DoneCallback<List<Address>>() {
						@Override
						public void onDone(List<Address> list) {
							if (list.size() > 0) {
								searchParams.setGeocodedAddress(list.get(0));
								loadStores();
							}
							// If we couldn't geocode the address, fall back to
							// current location
							else {
								loadWithCurrentLocation();
							}
						}
					}).fail(new FailCallback<Exception>() {
						@Override
						public void onFail(Exception e) {
							// If we couldn't geocode the address, fall back to
							// current location
							loadWithCurrentLocation();
						}
					});
		} else {
			loadWithCurrentLocation();
		}
	}

	protected void showEmpty() {
		setListState(3);

		setEmptyText(getString(R.string.store_list_empty_title), getString(R.string.store_list_empty_search_subtitle));
	}

	private void trackLoad(boolean success) {
		Properties properties = new Properties().putValue("load_success", success).putValue(
				"load_time", System.currentTimeMillis() - loadStartTime);

		// Loads of the home listing are tracked as home_page_viewed, while searches add the result
		// count, the query and the page size.
		if (!(searchParams.hasSearchTerms() || searchParams.hasFilters())) {
			AppEventTracker.trackEvent("home_page_viewed", properties);
		} else {
			AppEventTracker.trackEvent("store_search_success", properties.putValue(
					"result_count", storeLoader.getItemCount()).putValue("query", searchParams.query)
					.putValue("page_size", loaderSize));
		}
	}

	private void showStores() {
		trackLoad(true);

		// With zero items the empty state shows instead of the list.
		if (storeLoader.getItemCount() <= 0) {
			showEmpty();
		} else {
			setListState(2);

			ListView view = (ListView) findViewById(R.id.shared_view_list);

			storeAdapter = new StoreAdapter(this, storeLoader);

			// The header carries null data and can't be selected, so it shifts row positions but a
			// click on it finds no item.
			if (storeLoader.hasFeatured()) {
				view.addHeaderView(LayoutInflater.from(this).inflate(
						R.layout.custom_featured_header, view, false), null,
						false);
			}

			view.setAdapter(storeAdapter);
			view.setOnItemClickListener(storeClickListener);
		}
	}

	public void showBackIndicator() {
		drawerToggle.setDrawerIndicatorEnabled(false);
		// The drawer is locked closed while the back arrow shows, so it can't open during search
		// editing.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		drawerToggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
	}

	public void showDrawerIndicator() {
		drawerToggle.setDrawerIndicatorEnabled(true);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		drawerToggle.setHomeAsUpIndicator(null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// This runs again on each supportInvalidateOptionsMenu, so every change of search state
		// swaps the menu.
		int menuID = searchState == SearchState.SEARCHING ? R.menu.store_list_searching
				: R.menu.store_list_home;

		this.getMenuInflater().inflate(menuID, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onSearchRequested() {
		// Avoid another activity using search
		startSearch();
		// Returning false keeps the system search UI from starting; the in-list search form opens
		// instead.
		return false;
	}

	@Override
	public void onBackPressed() {
		if (searchState == SearchState.SEARCHING) {
			cancelSearch();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean success = true;

		// While searching, the toggle is skipped so the home button cancels the search; otherwise
		// the toggle gets the first chance and opens or closes the drawer.
		if (searchState == SearchState.SEARCHING || !drawerToggle.onOptionsItemSelected(item)) {
			switch (item.getItemId()) {
			case android.R.id.home:
				cancelSearch();
				break;
			case R.id.search:
				startSearch();
				break;
			case R.id.refresh:
				refresh(null);
				break;
			case R.id.menu_go:
				submitSearch();
				break;
			default:
				success = super.onOptionsItemSelected(item);
				break;
			}
		}

		return success;
	}

	/**
	 * Is this a "featured_go" item?
	 */
	private static boolean isFeaturedGo(JSONObject object) {
		// optBoolean gives false when the key is missing.
		return object.optBoolean("featured_go");
	}

	/**
	 * Is this a subheader (for example for featured items)?
	 */
	private static boolean isSubheader(JSONObject object) {
		return object.optBoolean("subheader");
	}
	
}
