/*
 * Opens a store's information screen and checks its rows, its call button, its retry after a
 * failed load, and that it closes when there is nothing to show. The first test lays the screen
 * out tall, reads its text for both order types and dials the phone. The second stops the server
 * before the screen loads, restarts it and presses refresh. The third starts the screen with no
 * store in the bag.
 */
package com.calmevo.orderahead.jobs;

import android.content.*;
import android.view.*;
import com.calmevo.orderahead.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import static com.calmevo.orderahead.jobs.Jobs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J30: a store's information screen, opened from its menu. */
@RunWith(RobolectricTestRunner.class)
public class StoreInformationTest {

	@Test
	public void showsHoursWaitLimitsAddressZoneAndPhonePerType() throws Exception {
		TestHost.startServer();
		StoreMenuActivity menu = openMenu("Maple Street Bakery");
		shadowOf(menu).clickMenuItem(R.id.store_info);
		StoreInformationActivity info = TestHost.launch(nextStarted(menu));
		TestHost.waitFor("the store's information", () -> TestHost.screenText(info).contains("Open 24 Hours"));
		// a tall window, so that every row of the list is laid out
		View root = info.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 5000);
		String screen = TestHost.screenText(info);
		assertTrue(screen, screen.contains("Pickup information\nToday\nOpen 24 Hours\nPrepared in 10 mins\n$200 order maximum\n"
				+ "100 Maple St\nHarbor City, CA 94102\nMap\n(555) 555-0101\nCall\n"));
		assertTrue(screen, screen.contains("Delivery information\nToday\nOpen 24 Hours\nDelivered in 35 mins\n"
				+ "$10 order minimum\n$100 order maximum\nWithin 3 miles\n"));

		// Climbs from the phone number's text up through its parents to the row that holds the
		// inline Call button.
		View row = findText(root, "(555) 555-0101");
		while (row.findViewById(R.id.inline_button) == null) {
			row = (View) row.getParent();
		}
		row.findViewById(R.id.inline_button).performClick();
		Intent dial = nextStarted(info);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The number shown as (555) 555-0101 is dialed as digits only.
		assertEquals("tel:5555550101", dial.getDataString());
	}

	@Test
	public void offlineItShowsTheFailureAndItsRetryLoads() throws Exception {
		TestHost.startServer();
		StoreListActivity home = openHome();
		// The server stops after the home list has loaded, so the store information request made
		// later fails.
		stubserver.StubServer.stop();
		tapStore(home, "Maple Street Bakery");
		StoreMenuActivity menu = TestHost.launch(nextStarted(home));
		shadowOf(menu).clickMenuItem(R.id.store_info);
		// Built through a controller with setup() so that the activity runs its lifecycle and
		// stays reachable through get() inside the waits.
		ActivityController<StoreInformationActivity> info = Robolectric.buildActivity(StoreInformationActivity.class, nextStarted(menu)).setup();
		TestHost.waitFor("the failed state", () -> info.get().findViewById(R.id.no_activity_refresh_button) != null);
		TestHost.startServer();
		info.get().findViewById(R.id.no_activity_refresh_button).performClick();
		TestHost.waitFor("the store's information", () -> TestHost.screenText(info.get()).contains("Pickup information"));
	}

	@Test
	public void closesWithNoStoreInTheBag() {
		// Created with no intent and no store in the bag, the screen is already finishing once
		// creation ends.
		assertTrue(Robolectric.buildActivity(StoreInformationActivity.class).create().get().isFinishing());
	}
}
