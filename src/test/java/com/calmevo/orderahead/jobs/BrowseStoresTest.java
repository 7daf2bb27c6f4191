package com.calmevo.orderahead.jobs;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.Spinner;

import com.calmevo.orderahead.R;
import com.calmevo.orderahead.StoreListActivity;
import com.calmevo.orderahead.StoreMenuActivity;
import com.calmevo.orderahead.TestHost;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.model.Group;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1: the home list near the device's location, its filter, refresh and the leave-group check. */
@RunWith(RobolectricTestRunner.class)
public class BrowseStoresTest {

    @Before
    public void setUp() throws Exception {
        TestHost.startServer();
    }

    static void placeDevice(double lat, double lon) {
        shadowOf(TestHost.context().getApplicationContext() instanceof android.app.Application
                ? (android.app.Application) TestHost.context() : null)
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) TestHost.context().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    static ListView storeList(StoreListActivity home) {
        return (ListView) home.findViewById(R.id.shared_view_list);
    }

    static int rowFor(ListView list, String name) {
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item != null && item.toString().contains("\"name\":\"" + name + "\"")) {
                return i;
            }
        }
        return -1;
    }

    static String rowText(ListView list, int position) {
        return viewText(list.getAdapter().getView(position, null, list));
    }

    static String viewText(android.view.View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(android.view.View view, StringBuilder out) {
        if (view instanceof android.widget.TextView) {
            out.append(((android.widget.TextView) view).getText()).append('\n');
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static StoreListActivity openHome() throws Exception {
        StoreListActivity home = TestHost.launch(TestHost.launcherIntent());
        try {
            TestHost.waitFor("the store list", () -> storeList(home) != null && storeList(home).getAdapter() != null
                    && rowFor(storeList(home), "Maple Street Bakery") >= 0);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; screen:\n" + TestHost.screenText(home));
        }
        return home;
    }

    @Test
    public void listsNearbyStoresWithDistancesFiltersAndRefreshes() throws Exception {
        placeDevice(37.7793, -122.4193);
        StoreListActivity home = openHome();
        String screen = TestHost.screenText(home);
        assertTrue(screen, screen.contains("Featured"));
        // distances from the device: the bakery is where the device is, the juice bar 0.9 mi away
        assertTrue(screen, screen.contains("Maple Street Bakery\n100 Maple St\n0.1"));
        assertTrue(screen, screen.contains("Harbor Juice Bar\n12 Wharf Rd\n0.9"));
        ListView list = storeList(home);
        TestHost.waitFor("the closed diner's row", () -> rowText(list, rowFor(list, "Night Owl Diner")).contains("Not accepting orders"));
        assertTrue(rowText(list, rowFor(list, "Lotus Noodle House")).matches("(?s).*(250 Pine St|Opens at [^\\n]*|Closed for the day)\\n0\\.7.*"));
        // delivery only: the pickup-only juice bar goes
        Spinner spinner = (Spinner) home.findViewById(R.id.spinner);
        spinner.setSelection(2);
        TestHost.waitFor("the delivery list", () -> rowFor(storeList(home), "Lotus Noodle House") >= 0);
        assertEquals(-1, rowFor(storeList(home), "Harbor Juice Bar"));

        // back to all, then refresh from the menu
        spinner.setSelection(0);
        TestHost.waitFor("all stores again", () -> rowFor(storeList(home), "Harbor Juice Bar") >= 0);
        shadowOf(home).clickMenuItem(R.id.refresh);
        TestHost.waitFor("the refreshed list", () -> rowFor(storeList(home), "Harbor Juice Bar") >= 0);
        String screen2 = TestHost.screenText(home);
        assertEquals(screen2, screen2.indexOf("Featured"), screen2.lastIndexOf("Featured"));
    }

    @Test
    public void withoutPermissionLoadsWithoutLocationAndTapOpensStore() throws Exception {
        StoreListActivity home = openHome();
        assertTrue(shadowOf(home).getNextStartedActivity().getAction().endsWith("REQUEST_PERMISSIONS"));
        ListView list = storeList(home);
        int row = rowFor(list, "Lotus Noodle House");
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        assertEquals(StoreMenuActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void groupMemberTappingAnotherStoreIsAskedAndCancelKeepsAll() throws Exception {
        Group group = new Group("5001");
        boolean[] joined = {false};
        group.fetch().done(g -> AppServices.getDataStore().joinGroup(group, "Pat").always((s, r, e) -> joined[0] = true));
        TestHost.waitFor("joining the group", () -> joined[0]);
        assertTrue(AppServices.getDataStore().isGroupMember());

        StoreListActivity home = openHome();
        while (shadowOf(home).getNextStartedActivity() != null) {
            // the location permission request
        }
        ListView list = storeList(home);
        int row = rowFor(list, "Lotus Noodle House");
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Lotus Noodle House"));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestHost.idle();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(AppServices.getDataStore().isGroupMember());
        assertFalse(dialog.isShowing());
    }
}
