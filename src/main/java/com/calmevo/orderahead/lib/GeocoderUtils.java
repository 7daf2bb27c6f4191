/*
 * Turns text into addresses and coordinates into addresses, returning jdeferred promises. A
 * forward lookup tries the platform Geocoder in a background task first, and falls back to the
 * server geocode endpoint when that fails or finds nothing. A reverse lookup gets a fix from
 * LocationFinder and runs the Geocoder on it. Both Geocoder tasks sort results by distance when
 * given a reference point, and reject with GeocodingException when the query throws.
 * autocompletePlaces works separately and asks the Places autocomplete service for suggestion
 * strings.
 */
package com.calmevo.orderahead.lib;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import com.calmevo.orderahead.OrderAheadApp;
import com.calmevo.orderahead.app.ApiUrls;
import com.calmevo.orderahead.json.JsonObjectWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class GeocoderUtils
{
	public static class GeocodingException extends Exception { }

	public static boolean isGeocoderAvailable() {
		// Geocoder.isPresent exists only from API level 9, so the version test must come first to
		// short-circuit the call on older devices.
		return Build.VERSION.SDK_INT >= 9 && Geocoder.isPresent();
	}

	public static org.jdeferred.Promise<List<Address>, Exception, Number> geocodeAddress(String query) {
		return geocodeAddressNear(query, null, true);
	}

	public static org.jdeferred.Promise<List<Address>, Exception, Number> geocodeAddressNear(final String query,
			final Location location, final boolean fallbackToServer) {
		// Two deferreds are chained here. The task settles the inner one, whose callbacks either
		// pass a non-empty list on to result or start the server lookup, which then settles
		// result. The server fallback runs whether or not fallbackToServer is set; that flag
		// matters only when no Geocoder is present.
		if (isGeocoderAvailable()) {
			final org.jdeferred.Deferred<List<Address>, Exception, Number> result =
					new org.jdeferred.impl.DeferredObject<List<Address>, Exception, Number>();

			org.jdeferred.Deferred<List<Address>, Exception, Number> deferred =
					new org.jdeferred.impl.DeferredObject<List<Address>, Exception, Number>();

			final Runnable runnable = new Runnable() {
				public void run() {
					geocodeAddressViaServer(query).done(new org.jdeferred.DoneCallback<List<Address>>() {
						public void onDone(List<Address> addresses) { result.resolve(addresses); }
					}).fail(new org.jdeferred.FailCallback<Exception>() {
						public void onFail(Exception error) { result.reject(error); }
					});
				}
			};

			deferred.done(new org.jdeferred.DoneCallback<List<Address>>() {
				public void onDone(List<Address> addresses) {
					if (addresses.size() > 0) {
						result.resolve(addresses);
					} else {
						runnable.run();
					}
				}
			}).fail(new org.jdeferred.FailCallback<Exception>() {
				public void onFail(Exception error) {
					runnable.run();
				}
			});

			new ForwardGeocodeTask(deferred, location).execute(query);
			return result.promise();
		} else if (fallbackToServer) {
			return geocodeAddressViaServer(query);
		} else {
			return new org.jdeferred.impl.DeferredObject<List<Address>, Exception, Number>()
					.reject(new GeocodingException()).promise();
		}
	}

	public static org.jdeferred.Promise<List<String>, Exception, Number> autocompletePlaces(String query,
			Location location, boolean onlyAddresses) {
		// The orderahead.server system property can override the host. The query is URL-encoded,
		// types is address or geocode depending on onlyAddresses, and results are limited to the
		// US.
		String url = AppUtils.format(
				System.getProperty("orderahead.server", "https://maps.googleapis.com") + "/maps/api/place/autocomplete/json?input=%s&key=%s&types=%s&components=country:us",
				AppUtils.urlEncode(query), "YOUR_GOOGLE_MAPS_API_KEY", onlyAddresses ? "address" : "geocode");

		// When a location is known, the search is biased to a circle of 50 miles around it,
		// converted to meters for the radius parameter.
		if (location != null) {
			url = AppUtils.format("%s&sensor=true&location=%f,%f&radius=%f",
					url, location.getLatitude(), location.getLongitude(), AppUtils.milesToMeters(50));
		}

		final org.jdeferred.Deferred<List<String>, Exception, Number> result =
				new org.jdeferred.impl.DeferredObject<List<String>, Exception, Number>();

		ResultChecks.ion().load(url).asJsonObject()
				.setCallback(new com.koushikdutta.async.future.FutureCallback<com.google.gson.JsonObject>() { public  void onCompleted(Exception e, com.google.gson.JsonObject r) {
					// Only a status of OK resolves. Any other status, a transport error or a
					// missing body rejects with GeocodingException.
					if (e == null && r != null && r.get("status").getAsString().equals("OK")) {
						List<String> addresses = new ArrayList<String>();
						for (com.google.gson.JsonElement addressJson : r.getAsJsonArray("predictions")) {
							// The country suffix is removed, so a description ending in ", United
							// States" is shown without it.
							addresses.add(
									((com.google.gson.JsonObject) addressJson).get("description").getAsString().replace(", United States", ""));
						}
						result.resolve(addresses);
					} else {
						result.reject(new GeocodingException());
					}
				}});

		return result.promise();
	}

	/**
	 * A resolved list holds exactly one Address, built in Locale.US from the reply's address
	 * object. An error, a missing body, or a success flag that is absent or false rejects the
	 * promise.
	 */
	public static org.jdeferred.Promise<List<Address>, Exception, Number> geocodeAddressViaServer(String query) {
		AppUtils.debugLog(OrderAheadApp.getInstance(), "sending request: " + ApiUrls.geocodeUrl(query));
		final org.jdeferred.Deferred<List<Address>, Exception, Number> deferred =
				new org.jdeferred.impl.DeferredObject<List<Address>, Exception, Number>();

		ResultChecks.ion().load(ApiUrls.geocodeUrl(query)).asJsonObject()
				.setCallback(new com.koushikdutta.async.future.FutureCallback<com.google.gson.JsonObject>() { public  void onCompleted(Exception e, com.google.gson.JsonObject r) {
					boolean handled = false;

					if (e == null && r != null) {
						JsonObjectWrapper wrapper = new JsonObjectWrapper(r);
						if (wrapper.getBooleanOr("success", false)) {
							List<Address> addresses = new ArrayList<Address>();
							Address placeAddress = new Address(Locale.US);
							JsonObjectWrapper addressWrapper = wrapper.getObject("address");

							String addressLine = addressWrapper.getString("address");
							placeAddress.setAddressLine(0, addressLine);
							placeAddress.setThoroughfare(addressLine);
							placeAddress.setLatitude(addressWrapper.getDouble("latitude"));
							placeAddress.setLongitude(addressWrapper.getDouble("longitude"));
							placeAddress.setLocality(addressWrapper.getString("city"));
							placeAddress.setPostalCode(addressWrapper.getString("zip_code"));
							placeAddress.setAdminArea(addressWrapper.getString("state"));
							addresses.add(placeAddress);

							handled = true;
							deferred.resolve(addresses);
						}
					}

					if (!handled) {
						deferred.reject(new GeocodingException());
					}
				}});

		return deferred;
	}

	private static org.jdeferred.Promise<List<Address>, Exception, Number>
			reverseGeocodeCoordinates(double latitude, double longitude,
				org.jdeferred.Deferred<List<Address>, Exception, Number> deferred) {
		// The sort reference point is the looked-up coordinate itself, so results come back
		// nearest first to that point.
		new ReverseGeocodeTask(deferred, AppUtils.createLocation("lookupCoordinates", latitude, longitude))
				.execute(latitude, longitude);

		return deferred;
	}

	public static org.jdeferred.Promise<List<Address>, Exception, Number> reverseGeocodeLocation(LocationFinder locationFinder) {
		final org.jdeferred.Deferred<List<Address>, Exception, Number> result =
				new org.jdeferred.impl.DeferredObject<List<Address>, Exception, Number>();

		// Only a successful fix leads to a Geocoder query. When LocationFinder reports failure,
		// for example because it has no permission or no enabled provider, the promise rejects at
		// once.
		locationFinder.requestLocation(new ResultCallback() { public void onResult(boolean success, Object value) {
			if (success) {
				Location coordinates = (Location)value;

				reverseGeocodeCoordinates(coordinates.getLatitude(), coordinates.getLongitude(), result);
			} else {
				result.reject(new GeocodingException());
			}
		}});

		return result;
	}

	public static class ForwardGeocodeTask extends GeocodeTask<String> {
		public ForwardGeocodeTask(org.jdeferred.Deferred<List<Address>, Exception, Number> deferred, Location location) {
			super(deferred, location);
		}

		protected List<Address> queryAddresses(Geocoder geocoder, Object[] params) throws IOException {
			// The parameters are joined with spaces into one query, and at most 10 matches are
			// requested.
			return geocoder.getFromLocationName(TextUtils.join(" ", params), 10);
		}
	}

	public static class ReverseGeocodeTask extends GeocodeTask<Double> {
		public ReverseGeocodeTask(org.jdeferred.Deferred<List<Address>, Exception, Number> deferred, Location location) {
			super(deferred, location);
		}

		protected List<Address> queryAddresses(Geocoder geocoder, Object[] params) throws IOException {
			return geocoder.getFromLocation((Double)params[0], (Double)params[1], 10);
		}
	}

	public static abstract class GeocodeTask<T>
			extends AsyncTaskBase {
		private final org.jdeferred.Deferred<List<Address>, Exception, Number> deferred;
		protected final Location location;

		public GeocodeTask(org.jdeferred.Deferred<List<Address>, Exception, Number> deferred, Location location) {
			this.deferred = deferred;
			this.location = location;
		}

		protected abstract List<Address> queryAddresses(Geocoder geocoder, Object[] params) throws IOException;

		/**
		 * An IOException from the Geocoder leaves addresses null, and deliverAddresses turns that
		 * into a rejection.
		 */
		protected List<Address> geocodeInBackground(T... params) {
			List<Address> addresses = null;
			Geocoder geocoder = new Geocoder(OrderAheadApp.getAppContext(), Locale.US);

			try {
				// Fetch the list of matching locations.
				addresses = queryAddresses(geocoder, params);

				if (this.location != null) {
					// Sort them by distance to the current lat/lng.
					Collections.sort(addresses, new Comparator<Address>() {
						public int compare(Address address, Address otherAddress)
						{
							float[] distances = new float[1];
							float[] otherDistances = new float[1];

							Location.distanceBetween(address.getLatitude(), address.getLongitude(),
									location.getLatitude(), location.getLongitude(), distances);
							Location.distanceBetween(otherAddress.getLatitude(), otherAddress.getLongitude(),
									location.getLatitude(), location.getLongitude(), otherDistances);

							// Sorts in ascending order of distance in meters: an address 500 m
							// away gets -1 against one 2 km away and so comes first.
							return distances[0] > otherDistances[0] ? 1 : otherDistances[0] > distances[0] ? -1 : 0;
						}
					});
				}

			} catch (IOException e) {
			}

			return addresses;
		}

		/**
		 * An empty but non-null list still resolves; geocodeAddressNear then treats the empty list
		 * as a reason to ask the server.
		 */
		protected void deliverAddresses(List<Address> addresses) {
			if (addresses != null) {
				deferred.resolve(addresses);
			} else {
				deferred.reject(new GeocodingException());
			}
		}

		@Override
		protected List<Address> doInBackground(Object[] params) {
			return geocodeInBackground((T[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			deliverAddresses((List<Address>)result);
		}
	}
}
