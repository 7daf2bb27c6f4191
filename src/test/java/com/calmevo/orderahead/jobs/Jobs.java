/*
 * Helpers the job tests share to set up the device and reach the home screen. placeDevice grants
 * fine location and sets a network fix at the given point. openHome launches the app and waits
 * until the store list holds Maple Street Bakery; tapStore and openMenu go on from there to a
 * store's menu. rowFor finds a store by the JSON text of its adapter item, while viewText,
 * findText and dialog read what screens show.
 */
package com.calmevo.orderahead.jobs;

import android.app.Application;
import android.content.*;
import android.location.*;
import android.support.v4.app.*;
import android.support.v7.app.*;
import android.view.*;
import android.widget.*;
import com.calmevo.orderahead.*;
import com.calmevo.orderahead.app.*;
import com.calmevo.orderahead.model.*;
import static org.robolectric.Shadows.shadowOf;

/** Steps the job tests share: the device's place, the home list, its rows, texts and dialogs. */
final class Jobs {
	private Jobs() {
	}

	/**
	 * The shadow returns this network fix, accurate to 20 metres, as the last known location, so
	 * the app finds the device there without waiting for a live update.
	 */
	static void placeDevice(double lat, double lon) {
		shadowOf((Application) TestHost.context()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager manager = (LocationManager) TestHost.context().getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(20);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
	}

	static void joinGroup() throws Exception {
		Group group = new Group("5001");
		boolean[] joined = {false};
		// The bag joins only after the group's first fetch completes. The flag is set whether the
		// join succeeds or fails, so the wait ends either way.
		group.fetch().done(g -> AppServices.getBag().joinGroup(group, "Pat").always((s, r, e) -> joined[0] = true));
		TestHost.waitFor("joining the group", () -> joined[0]);
	}

	static ListView storeList(StoreListActivity home) {
		return (ListView) home.findViewById(R.id.shared_view_list);
	}

	/** The adapter position of the store's row, or -1. */
	static int rowFor(StoreListActivity home, String name) {
		ListView list = storeList(home);
		// The match relies on the item's toString giving the store's JSON, so the name must equal
		// the JSON field exactly; a missing list or adapter gives -1.
		for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item != null && item.toString().contains("\"name\":\"" + name + "\"")) {
				return i;
			}
		}
		return -1;
	}

	static String rowText(StoreListActivity home, String name) {
		ListView list = storeList(home);
		// The row is built anew from the adapter, so the store need not be on screen.
		return viewText(list.getAdapter().getView(rowFor(home, name), null, list));
	}

	static StoreListActivity openHome() throws Exception {
		StoreListActivity home = TestHost.launch(TestHost.launcherIntent());
		TestHost.waitFor("the store list", () -> rowFor(home, "Maple Street Bakery") >= 0);
		return home;
	}

	/** Taps the store's row; the permission request the home screen started is passed over. */
	static void tapStore(StoreListActivity home, String name) {
		// Empties the started-activity queue so that the next getNextStartedActivity after the tap
		// returns the store's menu.
		while (shadowOf(home).getNextStartedActivity() != null) {
		}
		ListView list = storeList(home);
		int row = rowFor(home, name);
		// getChildAt takes an index among the laid-out children, so the store's row must be among
		// the rows laid out from the top of the list.
		list.performItemClick(list.getChildAt(row), row, row);
	}

	static StoreMenuActivity openMenu(String name) throws Exception {
		StoreListActivity home = openHome();
		tapStore(home, name);
		StoreMenuActivity menu = TestHost.launch(shadowOf(home).getNextStartedActivity());
		TestHost.waitFor("the menu", () -> TestHost.screenText(menu).contains("Breakfast"));
		return menu;
	}

	static Intent nextStarted(AppCompatActivity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	static DialogFragment dialog(AppCompatActivity activity) {
		// Only a dialog shown under the tag fragment_dialog is found; otherwise the result is
		// null.
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_dialog");
	}

	static String viewText(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	/**
	 * Texts are joined one per line in depth-first order; a TextView's text ends the descent,
	 * since a TextView is not a ViewGroup.
	 */
	private static void collect(View view, StringBuilder out) {
		if (view instanceof TextView) {
			out.append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/**
	 * The whole text must match exactly, and the first match in depth-first order wins.
	 */
	static View findText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = findText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
