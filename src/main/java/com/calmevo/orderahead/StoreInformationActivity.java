/*
 * Shows a store's hours, wait time, order limits, address and phone for its pickup and delivery
 * services, with a map header. onCreate reads the bag's store, collects the pickup and delivery
 * types, and hands them to loadSchedules, which loads each type's availability one after another;
 * only after the last load succeeds does populateServices build the list. The list is a
 * CompositeAdapter of one StoreInformationAdapter section per type, each holding StoreInfoRow data
 * objects. The first row of a section expands from today's hours to the week's hours, with
 * expansion state kept per position in the adapter.
 */
package com.calmevo.orderahead;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.calmevo.orderahead.activitywrappers.ListStateActivity;
import com.calmevo.orderahead.app.ActionBarTint;
import com.calmevo.orderahead.app.ActivityNavigator;
import com.calmevo.orderahead.app.AppEventTracker;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.app.ArgumentHolders;
import com.calmevo.orderahead.app.ViewRenderer;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.CompositeAdapter;
import com.calmevo.orderahead.lib.DateTimeUtils;
import com.calmevo.orderahead.lib.ViewAnimations;
import com.calmevo.orderahead.lib.ViewUtils;
import com.calmevo.orderahead.model.FulfillmentType;
import com.calmevo.orderahead.model.StoreMenu;
import com.calmevo.orderahead.model.Store;
import com.calmevo.orderahead.model.StoreHours;
import com.calmevo.orderahead.views.MapContainerLayout;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class StoreInformationActivity extends ListStateActivity {
	/**
	 * Set in onCreate only when a store exists; every builder, listener and tracking call below
	 * reads it.
	 */
	protected Store store;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When ActionBarTint.hasStore() is false the activity finishes without setting a layout or
		// loading anything.
		if (!ActionBarTint.hasStore()) {
			finish();
		} else {
			AppUtils.showPlayServicesErrorDialog(this);

			store = AppServices.getBag().getStore();

			setContentView(R.layout.activity_store_information);

			final ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setTitle(store.getDisplayName());
				actionBar.setDisplayShowHomeEnabled(false);

				// Update action bar if we don't have a store name yet
				if (!store.hasName()) {
					// The title is set twice: once now from getDisplayName, and again when
					// fetchAvailability resolves.
					store.fetchAvailability().done(new DoneCallback<StoreMenu>() {
						@Override
						public void onDone(final StoreMenu theMenu) {
							actionBar.setTitle(store.getDisplayName());
						}
					});
				}
			}

			ActionBarTint.styleActionBar(this);

			initListState();
			setViewState(0);


			// Only delivery and pickup are kept; populateServices applies the same filter. A new
			// list is required because loadSchedules removes from it.
			List<FulfillmentType> types = new ArrayList<>();

			for(FulfillmentType type: store.getPreparationTypes()) {
				if(type == FulfillmentType.OA_DELIVERY || type == FulfillmentType.PICKUP)
					types.add(type);
			}

			loadSchedules(types);
		}
	}


	/**
	 * Loads availability for one type at a time, consuming the list from the front, and recurses
	 * from each load callback; a failed load shows the failed state instead. The list is mutated
	 * and must not be shared. An empty list goes straight to building the view.
	 */
	private void loadSchedules(final List<FulfillmentType> types) {
		// Example: [PICKUP, OA_DELIVERY] removes PICKUP and loads it; its done callback recurses
		// with [OA_DELIVERY], then with [], which reaches populateServices. Loads therefore never
		// overlap, and one failure stops the chain.
		if(types.size() > 0) {
			final FulfillmentType type = types.remove(0);
			store.loadAvailability(type, null).whenLoaded()
					.done(new DoneCallback<StoreMenu>() {
						@Override
						public void onDone(StoreMenu theMenu) {
							// Recursive call to load next schedule
							loadSchedules(types);
						}
					})
					.fail(new FailCallback<Exception>() {
						@Override
						public void onFail(Exception error) {
							// A failed load shows the failed state, whose retry starts the screen again.
							setViewState(1);
						}
					});
		} else {
			// Now that store availability is loaded, populate this view.
			setViewState(0);
			populateServices();
		}
	}

	/**
	 * Otto subscriber for bag changes; it refreshes the options menu and the action bar tint.
	 */
	@Subscribe
	public void cartStatusChange(final ArgumentHolders.BagHolder theArg) {
		// Invalidate options to show the bag count properly
		supportInvalidateOptionsMenu();
		// Style action bar to reflect bag status
		ActionBarTint.styleActionBar(this);
	}

	/**
	 * Restarts the activity, so onCreate runs again and every schedule is reloaded from the start.
	 */
	public void refresh(View view) {
		recreate();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEventTracker.trackEvent("store_info_viewed", AppEventTracker.buildStoreProps(store));
	}

	/**
	 * Overridable source of the number that callStore dials.
	 */
	protected String getPhoneNumber() {
		return store.getPhoneNumber();
	}

	protected View.OnClickListener directionsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openMapApp(false);
		}
	};

	protected View.OnClickListener mapListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openMapApp(true);
		}
	};

	protected View.OnClickListener callListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			callStore();
		}
	};

	/**
	 * Subclasses can override this to change what tapping the map image does; here it opens the
	 * map app and logs the map event.
	 */
	protected void attachMapListener(final View mapView) {
		mapView.setOnClickListener(mapListener);
	}

	/**
	 * Only a store with delivery and a single zone gets an overlay. A circle is centred on the
	 * zone's min latitude and longitude, with its radius converted from miles to meters; a
	 * rectangle spans the min and max corners; a polygon is drawn as a route. Any other shape adds
	 * nothing.
	 */
	protected void applyDeliveryArea(final MapContainerLayout.MapOptionsBuilder optionsBuilder) {
		// Update the zone shape if the store supports delivery
		if (store.supportsDelivery() && store.hasSingleDeliveryZone()) {
			final Store.DeliveryZone deliveryZone = store.getDeliveryZone();

			if (deliveryZone.getShape() == Store.DeliveryZone.ZoneShape.CIRCLE) {
				optionsBuilder.addCircle(deliveryZone.getMinLatitude(), deliveryZone.getMinLongitude(),
						AppUtils.milesToMeters(deliveryZone.getRadius()));
			} else if (deliveryZone.getShape() == Store.DeliveryZone.ZoneShape.RECTANGLE) {
				optionsBuilder.addRectangle(deliveryZone.getMinLatitude(), deliveryZone.getMinLongitude(),
						deliveryZone.getMaxLatitude(), deliveryZone.getMaxLongitude());
			} else if (deliveryZone.getShape() == Store.DeliveryZone.ZoneShape.POLYGON) {
				optionsBuilder.addRoute(deliveryZone.getPolygonZone());
			}
		}
	}

	/**
	 * Adds the store marker and sets the title to a static map URL: with a last known location, a
	 * second user marker and a route URL from store to user; without one, a single-point URL. A
	 * tap calls directionsListener with a null view, which its onClick ignores.
	 */
	protected void showMap(final MapContainerLayout mapContainerLayout, final Location theLastLocation, final int width,
	                       final int height) {
		final MapContainerLayout.MapOptionsBuilder optionsBuilder = new MapContainerLayout.MapOptionsBuilder()
				.addPlace(store.getLatitude(), store.getLongitude(), MapContainerLayout.placeMarkerIcon(this))
				.setTapListener(new MapContainerLayout.MapTapListener() {
					@Override
					public void onMapTap() {
						directionsListener.onClick(null);
					}
				});

		if (theLastLocation != null) {
			optionsBuilder.addPlace(theLastLocation.getLatitude(), theLastLocation.getLongitude(),
					MapContainerLayout.userMarkerIcon(this));
			optionsBuilder.setTitle(AppUtils.staticMapUrlRoute(store.getLatitude(), store.getLongitude(),
					theLastLocation.getLatitude(), theLastLocation.getLongitude(), width, height));

		} else {
			optionsBuilder.setTitle(AppUtils.staticMapUrl(store.getLatitude(), store.getLongitude(), width, height));
		}

		// Update the zone shape if the store supports delivery
		applyDeliveryArea(optionsBuilder);

		mapContainerLayout.showMap(getSupportFragmentManager(), optionsBuilder);
	}

	protected void setupMapLayout(final View mapContainer) {
		// Views have no size before layout, so the static map dimensions are computed in a
		// one-shot global layout listener.
		final View mapReference = mapContainer.findViewById(R.id.map_image);

		// Configure fragment container layout after the size is determined
		mapReference.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Remove global layout listener since the layout has been achieved at least one time
				mapReference.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				final Location theLastLocation = AppServices.getSession().getLocation();

				// Crop the static map to 3/4 width and height then scale
				int newWidth = (int) (mapReference.getWidth() * .75);
				// Example: a 1000×400 map view gives 750×300 here; the downscale below computes
				// height from the old width first, 300*640/750 = 256 in integer math, giving
				// 640×256.
				int newHeight = (int) (mapReference.getHeight() * .75);

				// Downscale maps > 640
				if (newWidth > 640) {
					// Preserve aspect
					newHeight = (newHeight * 640) / newWidth;
					newWidth = 640;
				}

				// Add the map fragment to the view container
				final MapContainerLayout mapContainerLayout = (MapContainerLayout) mapContainer
						.findViewById(R.id.map_container);

				showMap(mapContainerLayout, theLastLocation, newWidth, newHeight);
			}
		});

		// The click listener is attached at once, independently of the layout pass that draws the
		// map.
		attachMapListener(mapReference);
	}

	/**
	 * Uses the current time; buildWeekHours compares the returned DaySchedule by reference to find
	 * today.
	 */
	private StoreHours.DaySchedule getTodayHours(final StoreHours theHours) {
		return theHours.dayOf(Calendar.getInstance());
	}

	/**
	 * Inflates a row showing a label and its hours text.
	 */
	private View createHourRow(final String theLabel, final String theHours, boolean isHighLighted) {
		View contentView = LayoutInflater.from(this).inflate(R.layout.custom_store_hour_row, null,
				false);
		TextView primaryText = ButterKnife.findById(contentView, R.id.primary_text);
		TextView secondaryText = ButterKnife.findById(contentView, R.id.secondary_text);

		// Highlighted rows keep the layout's own styling. Other rows get the secondary font color
		// and a normal typeface, and the label is restyled only when present, because continuation
		// rows pass a null label.
		if (!isHighLighted) {
			int defaultColor = ContextCompat.getColor(this, R.color.font_secondary_color);
			if (AppUtils.isNotEmpty(theLabel)) {
				primaryText.setTextColor(defaultColor);
				primaryText.setTypeface(null, Typeface.NORMAL);
			}
			secondaryText.setTextColor(defaultColor);
			secondaryText.setTypeface(null, Typeface.NORMAL);
		}

		// A null or empty label leaves the primary text as inflated, so later windows of a day
		// show only hours.
		if (AppUtils.isNotEmpty(theLabel)) {
			primaryText.setText(theLabel);
		}
		secondaryText.setText(theHours);
		return contentView;
	}

	/**
	 * Builds a consolidated schedule for today
	 *
	 * @return scheduleView which contains the view for today
	 */
	private View buildTodayHours(final StoreHours theHours) {
		// Example: two windows give a "today" row, a spacer, then an unlabeled row; no windows
		// give one "today" row reading closed. Every row is highlighted.
		LinearLayout container = new LinearLayout(this);
		container.setOrientation(LinearLayout.VERTICAL);

		final List<StoreHours.HoursWindow> windows = getTodayHours(theHours).getWindowsWithCarry();

		if (windows.size() > 0) {
			String label;
			for (int i = 0; i < windows.size(); i++) {
				label = (i == 0) ? getString(R.string.hours_today) : null;
				container.addView(createHourRow(label, windows.get(i).getLabel(), true));
				if (i != windows.size() - 1) {
					container.addView(LayoutInflater.from(this).inflate(R.layout.custom_spacer, container, false));
				}
			}
		} else {
			container.addView(createHourRow(getString(R.string.hours_today), getString(R.string.closed), true));
		}

		return container;
	}

	/**
	 * Builds a consolidated schedule for the week
	 *
	 * @return scheduleView which contains the view for this week
	 */
	private View buildWeekHours(StoreHours theHours) {
		LinearLayout container = new LinearLayout(this);
		container.setOrientation(LinearLayout.VERTICAL);

		final StoreHours.DaySchedule todayLabel = getTodayHours(theHours);

		// Fills a table indexed by DAY_OF_WEEK - 1 with the next seven days, starting today, so
		// each weekday slot holds its next date. Example: on a Wednesday (4), slot 3 is today,
		// slot 4 is Thursday, and slot 2 is next Tuesday.
		Calendar[] calendars = new Calendar[7];
		Calendar now = Calendar.getInstance();
		for (int cal = 0; cal < 7; cal++) {
			calendars[now.get(Calendar.DAY_OF_WEEK) - 1] = (Calendar) now.clone();
			now.add(Calendar.DAY_OF_MONTH, 1);
		}

		// Rows follow getDays order. Each schedule's weekday selects its dated calendar, and dayOf
		// for that date may return a custom schedule instead of the regular one; custom days add
		// an M/d date to the label.
		for (StoreHours.DaySchedule schedule : theHours.getDays()) {
			final Calendar calendar = calendars[schedule.weekday.calendarDay - 1];
			final StoreHours.DaySchedule calendarSchedule = theHours.dayOf(calendar);
			final List<StoreHours.HoursWindow> windows = calendarSchedule.getWindowsWithCarry();
			String label;

			// Detected by reference against the last element of getDays; it suppresses only the
			// spacer after the final row.
			final boolean lastDay = (schedule == theHours.getDays()[theHours.getDays().length - 1]);

			if (calendarSchedule.isCustom()) {
				label = AppUtils.format("%s (%s)", schedule.weekday.fullName,
						DateTimeUtils.formatCalendar(calendar, "M/d"));
			} else {
				label = schedule.weekday.fullName;
			}

			if (windows.size() > 0) {
				for (int i = 0; i < windows.size(); i++) {
					// Only a day's first window carries the label; later windows show hours alone.
					label = (i == 0) ? label : null;
					// Highlighting compares schedule objects by reference: the dated schedule in
					// both branches against today's schedule.
					container.addView(createHourRow(label, windows.get(i).getLabel(), (calendarSchedule == todayLabel)));
					// A spacer follows every window except the last window of the last day.
					if (!lastDay || i != windows.size() - 1) {
						container.addView(LayoutInflater.from(this).inflate(R.layout.custom_spacer, container, false));
					}
				}
			} else {
				container.addView(createHourRow(label, getString(R.string.closed), (calendarSchedule == todayLabel)));
				if (!lastDay) {
					container.addView(LayoutInflater.from(this).inflate(R.layout.custom_spacer, container, false));
				}
			}
		}

		return container;
	}


	/**
	 * Bottom padding with clipToPadding off lets the last row scroll clear of the padding. The map
	 * header is added before setAdapter, which older ListView versions require.
	 */
	private void populateServices() {
		setViewState(2);
		final ListView listView = (ListView) findViewById(R.id.shared_view_list);
		listView.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.oa_listview_vertical_padding));
		listView.setClipToPadding(false);

		final View mapView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.shared_large_store_map, listView, false);

		setupMapLayout(mapView);
		listView.addHeaderView(mapView);

		List<CompositeAdapter.SectionAdapter> sections = new ArrayList<>();


		for(FulfillmentType type: store.getPreparationTypes()) {
			List<StoreInfoRow> rows;

			if(type == FulfillmentType.OA_DELIVERY || type == FulfillmentType.PICKUP) {
				rows = new ArrayList<>();
				// The first row is expandable: today's hours as the collapsed header and the week
				// as the detail, each built as a separate view from the same hours.
				rows.add(new StoreInfoRow(buildTodayHours(store.getAvailability(type).getHours()),
						buildWeekHours(store.getAvailability(type).getHours()),
						R.drawable.ic_store_info_hours));

				// Direct-sale types also get a wait-time row: availability is loaded for the bag's
				// scheduled time and asked for the minutes that apply to this bag; the wait count
				// also chooses the pluralized form of min.
				if(type.isDirectSale()) {
					// Determine wait time
					int wait = store.loadAvailability(type, AppServices.getBag().getTimeSlot().getScheduledTime())
							.getWindowMinutesFor(AppServices.getBag());

					rows.add(new StoreInfoRow(AppUtils.format("%s in %d %s",
							AppUtils.capitalizeFirst(type.statusWord),
							wait,
							AppUtils.pluralize(wait, "min")), R.drawable.ic_store_info_preptime));
				}

				// Add min/max order amounts
				String orderLimitsText = store.getOrderLimitsText(type);
				// The limits row is added only when the store returns non-empty text for this
				// type.
				if (AppUtils.isNotEmpty(orderLimitsText)) {
					rows.add(new StoreInfoRow(orderLimitsText, R.drawable.ic_info_minmax));
				}

				if (type == FulfillmentType.PICKUP) {
					rows.add(new StoreInfoRow(
							store.getAddress(), store.getLocationLine(),
							R.drawable.ic_store_info_storeaddress, directionsListener,
							getString(R.string.store_info_map)));

				} else if(type == FulfillmentType.OA_DELIVERY) {
					Store.DeliveryZone activeZone = store.getActiveDeliveryZone();
					if (activeZone != null && activeZone.hasDescription()) {
						rows.add(new StoreInfoRow(activeZone.getDescriptionText(), R.drawable.ic_store_info_address));
					}
				}

				// Pickup always gets the call row. Delivery gets it only when the store does not
				// support pickup, so a store with both shows the number once, under pickup.
				if (type == FulfillmentType.PICKUP
						|| ((type == FulfillmentType.OA_DELIVERY) && !(store.supportsPreparationType(FulfillmentType.PICKUP)))) {
					rows.add(new StoreInfoRow(
							AppUtils.formatPhoneNumber(
							store.getPhoneNumber()),
							R.drawable.ic_store_info_phone, callListener,
							getString(R.string.store_info_call)));
				}

				// One section per kept type, in getPreparationTypes order; rows are fixed once the
				// adapter is built.
				sections.add(new StoreInformationAdapter(this, type, rows.toArray(new StoreInfoRow[rows.size()])));
			}
		}

		listView.setAdapter(new CompositeAdapter(sections.toArray(new CompositeAdapter.SectionAdapter[sections.size()])));
	}

	/**
	 * The map tap and the directions button open the same venue URL; only the tracked event name
	 * differs.
	 */
	protected void openMapApp(final boolean theMapAction) {
		ActivityNavigator.openUrl(this, AppUtils.venueMapUrl(store));
		AppEventTracker.trackEvent(theMapAction ? "store_info_map_clicked" : "store_info_directions_clicked",
				AppEventTracker.buildStoreProps(store));
	}

	protected void callStore() {
		// Formatting is stripped from the number before dialing.
		ActivityNavigator.dialNumber(this, AppUtils.digitsOnly(getPhoneNumber()));
		AppEventTracker.trackEvent("store_info_call_clicked",
				AppEventTracker.buildStoreProps(store));
	}

	/**
	 * Data class which represents a store info row. Rows may represent single or dual line actions.
	 * Rows may also represent an expandable row.
	 */
	protected static class StoreInfoRow {
		/**
		 * A row uses either the text fields, with an optional button, or the header and detail
		 * views; isExpandable decides which branch getView takes.
		 */
		private String primaryText;
		private String secondaryText;
		private String buttonText;
		private View.OnClickListener clickListener;

		private int iconRes;
		private View headerView;
		private View detailView;

		/**
		 * Constructs a single line info item
		 */
		public StoreInfoRow(final String thePrimaryText, final int theIconRes) {
			// A null listener means getView hides the button for this row.
			this(thePrimaryText, theIconRes, null, null);
		}

		/**
		 * Constructs a single line info item with a button
		 */
		public StoreInfoRow(final String thePrimaryText, final int theIconRes,
		                    final View.OnClickListener theActionListener, final String theButtonText) {
			this(thePrimaryText, null, theIconRes, theActionListener, theButtonText);
		}

		/**
		 * Constructs an expandable row item
		 */
		public StoreInfoRow(final View theHeaderView, final View theDetailView,
		                    final int theIconRes) {
			// Text fields stay null here; the expandable branch of getView never reads them.
			headerView = theHeaderView;
			detailView = theDetailView;
			iconRes = theIconRes;
		}

		/**
		 * Constructs a multiple line info item with a button
		 */
		public StoreInfoRow(final String thePrimaryText, final String theSecondaryText,
		                    final int theIconRes, final View.OnClickListener theActionListener,
		                    final String theButtonText) {
			// The shorter text constructors end here, with null for the secondary text, listener
			// or button text they omit.
			iconRes = theIconRes;
			primaryText = thePrimaryText;
			secondaryText = theSecondaryText;
			clickListener = theActionListener;
			buttonText = theButtonText;
		}

		public boolean isExpandable() {
			return ((headerView != null) && (detailView != null));
		}
	}

	/**
	 * Renders one section's rows under a header that names the service type. Expansion state lives
	 * in the adapter, not the row views, so it survives view recycling.
	 */
	protected static class StoreInformationAdapter extends CompositeAdapter.SectionAdapter {

		public static class StoreInfoItemHolder {
			@Bind(R.id.primary_text)
			TextView primaryText;
			@Bind(R.id.secondary_text)
			TextView secondaryText;
			@Bind(R.id.image_icon)
			ImageView icon;
			@Bind(R.id.inline_button)
			Button button;
			@Bind(R.id.store_info_chevron)
			View chevron;
			@Bind(R.id.store_info_view_container)
			FrameLayout viewContainer;

			public StoreInfoItemHolder(final View theContainer) {
				ButterKnife.bind(this, theContainer);
			}
		}

		private final Context context;
		private final StoreInfoRow[] rows;
		private final FulfillmentType serviceType;
		/**
		 * Keyed by row position; an entry is created as false the first time an expandable row is
		 * bound.
		 */
		private SparseArray<Boolean> expandedStates = new SparseArray<>();

		public StoreInformationAdapter(final Context theContext, final FulfillmentType type,
		                               final StoreInfoRow[] theStoreInfoRows) {
			context = theContext;
			rows = theStoreInfoRows;
			serviceType = type;
		}

		@Override
		public int getCount() {
			return rows.length;
		}

		@Override
		public Object getItem(final int thePosition) {
			return rows[thePosition];
		}

		@Override
		public long getItemId(final int thePosition) {
			return thePosition;
		}

		@Override
		public View getView(final int thePosition, View theContainer, final ViewGroup theParent) {
			final StoreInfoItemHolder holder;

			// Recycled containers already carry their holder as a tag, so views are found only
			// when a layout is inflated.
			if (theContainer == null) {
				theContainer = LayoutInflater.from(context)
						.inflate(R.layout.custom_store_info_item, theParent, false);
				holder = new StoreInfoItemHolder(theContainer);
				theContainer.setTag(holder);
			} else {
				holder = (StoreInfoItemHolder) theContainer.getTag();
			}

			final StoreInfoRow row = (StoreInfoRow) getItem(thePosition);
			holder.icon.setImageResource(row.iconRes);
			// Clears header and detail views left by an earlier bind. A View can have only one
			// parent, so re-adding them below would throw if they were still attached.
			holder.viewContainer.removeAllViews();

			final View chevron = holder.chevron;

			// Single or dual line row
			if (!row.isExpandable()) {
				holder.primaryText.setText(row.primaryText);
				if (row.secondaryText != null) {
					holder.secondaryText.setVisibility(View.VISIBLE);
					holder.secondaryText.setText(row.secondaryText);
				} else {
					holder.secondaryText.setVisibility(View.GONE);
				}

				// Add button if there is a listener
				if (row.clickListener != null) {
					holder.button.setText(row.buttonText);
					holder.button.setVisibility(View.VISIBLE);
					holder.button.setOnClickListener(row.clickListener);
				} else {
					holder.button.setVisibility(View.GONE);
				}

				chevron.setVisibility(View.GONE);
				// Removes any toggle listener a recycled expandable row left on the container.
				theContainer.setOnClickListener(null);
			} else {
				// Expandable header
				chevron.setVisibility(View.VISIBLE);

				// Add views to the container to prevent expansion/deflation onclick
				holder.viewContainer.addView(row.headerView);
				holder.viewContainer.addView(row.detailView);

				if (expandedStates.get(thePosition) == null) {
					expandedStates.put(thePosition, false);
				}

				// Visibility is restored straight from the stored state, so a rebound row shows
				// the right view without animating.
				row.headerView.setVisibility((expandedStates.get(thePosition)) ? View.GONE
						: View.VISIBLE);
				row.detailView.setVisibility((expandedStates.get(thePosition)) ? View.VISIBLE
						: View.GONE);

				// Captures thePosition, so each toggle reads and flips that row's stored state.
				// Expanded rows rotate the chevron back and fade the header in; collapsed rows
				// rotate it the other way and fade the detail in.
				theContainer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						if (expandedStates.get(thePosition)) {
							ViewAnimations.rotate(chevron, 300, 180, 0);
							fadeIn(row.headerView);
							fadeOut(row.detailView);
						} else {
							ViewAnimations.rotate(chevron, 300, 0, 180);
							fadeIn(row.detailView);
							fadeOut(row.headerView);
						}

						// Toggle expanded state
						expandedStates.put(thePosition, !expandedStates.get(thePosition));
					}
				});
			}

			return theContainer;
		}


		/**
		 * Cancels any running fade, makes the view visible at alpha 0, then animates to 1 over 300
		 * ms. setListener(null) drops the hide-on-end listener a previous fadeOut left on the
		 * view's animator, so the faded-in view is not hidden when it finishes.
		 */
		private void fadeIn(final View theView) {
			theView.animate().cancel();
			theView.setVisibility(View.VISIBLE);
			ViewUtils.setViewAlpha(theView, 0f);
			theView.animate()
					.alpha(1f)
					.setDuration(300)
					.setListener(null);
		}

		/**
		 * Fades from alpha 1 to 0 over 300 ms, then sets the view GONE when the animation ends.
		 */
		private void fadeOut(final View theView) {
			theView.animate().cancel();
			ViewUtils.setViewAlpha(theView, 1f);
			theView.animate()
					.alpha(0)
					.setDuration(300)
					.setListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(final Animator animation) {

						}

						@Override
						public void onAnimationEnd(final Animator animation) {
							// GONE rather than invisible, so the hidden view takes no space and
							// the row shrinks to the visible one.
							theView.setVisibility(View.GONE);
						}

						@Override
						public void onAnimationCancel(final Animator animation) {

						}

						@Override
						public void onAnimationRepeat(final Animator animation) {

						}
					});
		}

		@Override
		public View getHeaderView(View theContainer, final ViewGroup theParent) {
			// use same holder as regular header
			final ViewRenderer.HeaderHolder holder;
			if (theContainer == null) {
				theContainer = LayoutInflater.from(context)
						.inflate(R.layout.shared_view_group_header_padded, theParent, false);
				holder = new ViewRenderer.HeaderHolder(theContainer);
				theContainer.setTag(holder);
			} else {
				holder = (ViewRenderer.HeaderHolder) theContainer.getTag();
			}

			// The section title is the subheader string formatted with the service type's label.
			holder.txt1.setText(AppUtils.formatResource(R.string.store_info_subheader, serviceType.label));

			return theContainer;
		}

		@Override
		public Object getHeaderItem() {
			return serviceType;
		}

		@Override
		public int getHeaderViewType() {
			// Headers use type 0 and every row uses type 1, two types in all as getViewTypeCount
			// reports, so the two layouts are recycled separately.
			return 0;
		}

		@Override
		public int getItemViewType(final int thePosition) {
			return 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}
	}
}
