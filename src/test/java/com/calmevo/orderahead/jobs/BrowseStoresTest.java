/*
 * Robolectric tests of the store list screen, each run against a test server started in setUp. The
 * first test places the device, checks distances and closed states in the list, switches the
 * filter spinner and refreshes. The second runs without location permission and checks that
 * tapping a store still starts the menu screen. The third joins a group first and checks that
 * cancelling the leave-group prompt changes nothing. Screen checks match the activity's whole
 * text, joined with newlines, so row order and label order matter.
 */
package com.calmevo.orderahead.jobs;

import android.app.*;
import android.widget.*;
import com.calmevo.orderahead.*;
import com.calmevo.orderahead.app.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.*;
import static com.calmevo.orderahead.jobs.Jobs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J1: the home list near the device's location, its filter, refresh and the leave-group check. */
@RunWith(RobolectricTestRunner.class)
public class BrowseStoresTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each test starts against a freshly started server.
		TestHost.startServer();
	}

	@Test
	public void listsNearbyStoresWithDistancesFiltersAndRefreshes() throws Exception {
		placeDevice(37.7793, -122.4193);
		StoreListActivity home = openHome();
		String screen = TestHost.screenText(home);
		// featured header; distances from the device (the bakery is where the device is)
		assertTrue(screen, screen.contains("Featured\nMaple Street Bakery\n100 Maple St\n0.1"));
		assertTrue(screen, screen.contains("Harbor Juice Bar\n12 Wharf Rd\n0.9\nOther places"));
		TestHost.waitFor("the closed diner's row", () -> rowText(home, "Night Owl Diner").contains("Not accepting orders"));
		// Depending on the clock, the noodle house row may show its address, an opening time or a
		// closed notice, so the regex accepts any of the three before the 0.7 distance; (?s) lets
		// .* cross line breaks.
		assertTrue(rowText(home, "Lotus Noodle House").matches("(?s).*(250 Pine St|Opens at [^\\n]*|Closed for the day)\\n0\\.7.*"));

		// delivery only: the pickup-only juice bar goes
		Spinner spinner = (Spinner) home.findViewById(R.id.spinner);
		spinner.setSelection(2);
		// Changing the filter reloads the list asynchronously, so the test waits for a delivery
		// row before it checks that the juice bar is gone.
		TestHost.waitFor("the delivery list", () -> rowFor(home, "Lotus Noodle House") >= 0);
		assertEquals(-1, rowFor(home, "Harbor Juice Bar"));
		spinner.setSelection(0);
		TestHost.waitFor("all stores again", () -> rowFor(home, "Harbor Juice Bar") >= 0);
		shadowOf(home).clickMenuItem(R.id.refresh);
		TestHost.waitFor("the refreshed list", () -> rowFor(home, "Harbor Juice Bar") >= 0);
		screen = TestHost.screenText(home);
		// The first and last index are equal only if "Featured" appears once, so the refresh must
		// not have added a second header.
		assertEquals(screen, screen.indexOf("Featured"), screen.lastIndexOf("Featured"));
	}

	@Test
	public void withoutPermissionLoadsWithoutLocationAndTapOpensStore() throws Exception {
		StoreListActivity home = openHome();
		// No location permission was granted, so the first intent started is the permission
		// request and not a screen.
		assertTrue(nextStarted(home).getAction().endsWith("REQUEST_PERMISSIONS"));
		tapStore(home, "Lotus Noodle House");
		assertEquals(StoreMenuActivity.class.getName(), nextStarted(home).getComponent().getClassName());
	}

	@Test
	public void groupMemberTappingAnotherStoreIsAskedAndCancelKeepsAll() throws Exception {
		joinGroup();
		StoreListActivity home = openHome();
		tapStore(home, "Lotus Noodle House");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Lotus Noodle House"));
		// The negative button must leave everything as it was: the dialog closed, no activity
		// started and the group membership kept.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestHost.idle();
		assertFalse(dialog.isShowing());
		assertNull(nextStarted(home));
		assertTrue(AppServices.getBag().isGroupMember());
	}
}
