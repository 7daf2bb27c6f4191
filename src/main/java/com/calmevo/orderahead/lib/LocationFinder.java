/*
 * Gets the device location from the network and GPS providers and hands it once to the current
 * ResultCallback. requestLocationWithTimeout answers at once from the cache or the last known
 * network fix when permission or providers are missing or the cache counts as fresh. Otherwise it
 * registers listeners and answers on the first fix better than 1600 m or at the timeout, whichever
 * comes first; the listeners are removed after 16 s at the latest. Only one callback waits at a
 * time: a new request replaces it, and notifyCallback clears it after the first delivery.
 */
package com.calmevo.orderahead.lib;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class LocationFinder
{
	private LocationCache cache = new LocationCache();
	private ResultCallback callback;
	private final Context context;

	public LocationFinder(Context context) {
		this.context = context;
	}

	private boolean hasLocationPermission() {
		return android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PERMISSION_GRANTED;
	}

	private void requestLastKnownLocation() throws SecurityException {
		if (hasLocationPermission()) {
			LocationManager locationManager =
					(LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

			// The last known fix is stored with timestamp 0, so onNewLocation replaces it with any
			// new fix, because it always looks more than 30 s old.
			cache.store(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER), 0L);
		}
	}

	public Location getLocation() {
		if (cache.location == null) {
			requestLastKnownLocation();
		}

		return cache.location != null ? cache.location : null;
	}

	public boolean isCachedLocationFresh() {
		return cache.location != null && AppUtils.now() - cache.timestamp < 0;
	}

	private void onNewLocation(Location location) {
		long time = AppUtils.now();
		AppUtils.debugLogFormatted(this, "Found location of accuracy", location.getAccuracy() + " meters");

		// A new fix replaces the cache when there is no cached fix, when the new fix is less than
		// 100 m worse, or when the cache is over 30 s old. A cached 200 m fix is replaced by a new
		// 250 m one (250 < 300), while a cached 50 m fix is kept against a new 300 m one that
		// arrives 10 s later.
		if (cache.location == null || location.getAccuracy() < cache.location.getAccuracy() + 100
				|| time - cache.timestamp > 30000) {
			cache.store(location, time);
		}
	}

	private void notifyCallback() {
		if (callback != null) {
			// Success means the location is non-null. The callback is cleared right after, so the
			// timers and later fixes can't call it again.
			callback.onResult(getLocation() != null, getLocation());
			callback = null;
		}
	}

	private void removeListeners(LocationManager manager, LocationListener[] listeners)
			throws SecurityException {
		if (hasLocationPermission()) {
			for (LocationListener listener : listeners) {
				manager.removeUpdates(listener);
			}
		}
	}

	private void removeListenerPair(LocationManager manager, ListenerPair pair) {
		removeListeners(manager, new LocationListener[] { pair.gpsListener, pair.networkListener });
	}

	public void requestLocation(ResultCallback callback) {
		requestLocationWithTimeout(callback, 10000);
	}

	public void requestLocationWithTimeout(ResultCallback callback, long timeoutMilliseconds)
			throws SecurityException {
		this.callback = callback;

		final LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		if (!hasLocationPermission()
				|| !(manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
						|| manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
				|| isCachedLocationFresh()) {
			notifyCallback();
		} else {
			final ListenerPair pair = new ListenerPair();
			pair.networkListener = new LocationListener() {
				public void onLocationChanged(Location location)
				{
					onNewLocation(location);
					// A fix under 1600 m is enough to answer the caller, but the network listener
					// keeps refining until it gets a fix under 50 m or the 16 s cleanup runs.
					if (location.getAccuracy() < 1600) {
						notifyCallback();
					}

					if (location.getAccuracy() < 50) {
						removeListenerPair(manager, pair);
					}
				}

				public void onProviderDisabled(String provider) {}
				public void onProviderEnabled(String provider) {}
				public void onStatusChanged(String provider, int status, Bundle extras) {}
			};

			pair.gpsListener = new LocationListener() {
				public void onLocationChanged(Location location)
				{
					onNewLocation(location);
					if (location.getAccuracy() < 1600) {
						notifyCallback();
					}

					// The GPS listener unregisters itself after its first fix, whatever that fix's
					// accuracy.
					removeListeners(manager, new LocationListener[] { this });
				}

				public void onProviderDisabled(String provider) {}
				public void onProviderEnabled(String provider) {}
				public void onStatusChanged(String provider, int status, Bundle extras) {}
			};

			if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, pair.networkListener);
			}

			if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, pair.gpsListener);
			}

			// At the timeout the callback gets whatever is cached. That may be null, which is
			// reported as a failure, if no fix under 1600 m arrived in time.
			new DelayTask(timeoutMilliseconds, new DelayTask.Callback() {
				public void onFinished(DelayTask task) {
					notifyCallback();
				}
			}).execute();

			// This cleanup runs on its own fixed 16 s schedule, independent of
			// timeoutMilliseconds.
			new DelayTask(16000L, new DelayTask.Callback() {
				public void onFinished(DelayTask task) {
					removeListenerPair(manager, pair);
				}
			}).execute();
		}
	}

	private class LocationCache {
		private void store(Location location, long time) {
			this.location = location;
			this.timestamp = time;
		}

		private Location location;
		private long timestamp;
	}

	private class ListenerPair {
		private LocationListener gpsListener;
		private LocationListener networkListener;
	}
}
