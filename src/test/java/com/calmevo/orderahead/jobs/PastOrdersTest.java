package com.calmevo.orderahead.jobs;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.calmevo.orderahead.OrderInformationActivity;
import com.calmevo.orderahead.PastOrdersActivity;
import com.calmevo.orderahead.R;
import com.calmevo.orderahead.StoreListActivity;
import com.calmevo.orderahead.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J13: the drawer's past orders page through the orders by month; an order opens its receipt; one store's orders from its menu. */
@RunWith(RobolectricTestRunner.class)
public class PastOrdersTest {
    /** The texts of all rows the list's adapter gives, asking for each as scrolling would. */
    static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) out.append(TrackOrderTest.text(adapter.getView(i, null, list))).append("|");
        return out.toString();
    }

    static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void pagesByMonthAndOpensReceipts() throws Exception {
        TestHost.startServer();
        OrderSetup.signIn();
        OrderSetup.advanceServerClock(-40 * 24 * 60);
        OrderSetup.place(101, 30, 150, "11:2", "14:1");
        OrderSetup.advanceServerClock(40 * 24 * 60);
        for (int i = 0; i < 10; i++) OrderSetup.placePickup(30, "12:1");
        OrderSetup.place(105, 30, 0, "11:1");

        StoreListActivity home = TestHost.launch(TestHost.launcherIntent());
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ListView menu = (ListView) home.findViewById(R.id.left_drawer);
        int entry = 0;
        while (!home.getString(R.string.menu_past_orders).equals(TrackOrderTest.text(menu.getAdapter().getView(entry, null, menu)).trim())) entry++;
        menu.performItemClick(null, entry, entry);
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40 && drawer.isDrawerVisible(GravityCompat.START); i++) {
            TrackOrderTest.pass(0);
            Thread.sleep(20);
            home.getWindow().getDecorView().draw(canvas);
        }
        TrackOrderTest.pass(0);
        Intent open = shadowOf(home).getNextStartedActivity();
        if (open.getComponent() == null) open = shadowOf(home).getNextStartedActivity();
        assertEquals(PastOrdersActivity.class.getName(), open.getComponent().getClassName());

        PastOrdersActivity past = TestHost.launch(open);
        ListView list = (ListView) past.findViewById(R.id.shared_view_list);
        TestHost.waitFor("the first page", () -> list.getAdapter() != null);
        TestHost.waitFor("all pages", () -> count(rows(list), "$") == 12);
        String all = rows(list);
        assertTrue(all, all.startsWith("December 2026\n|Ridge Pizza"));
        assertEquals(all, 1, count(all, "December 2026"));
        assertTrue(all, all.contains("|November 2026\n|Maple Street Bakery\n11/8/26\n$8.34 for 2x Butter Croissant, 1x Orange Juice\n|"));

        int last = all.split("\\|").length - 1;
        list.performItemClick(null, last, list.getAdapter().getItemId(last));
        OrderInformationActivity receipt = TestHost.launch(shadowOf(past).getNextStartedActivity());
        TestHost.waitFor("the receipt", () -> TestHost.screenText(receipt).contains("Subtotal"));
        String text = rows((ListView) receipt.findViewById(R.id.past_order_receipt));
        for (String part : new String[]{"2 × Butter Croissant", "Orange Juice", "Subtotal\n$11.00", "Tax", "Service fee", "Tip\n$1.50", "Credit\n- $5.00"}) {
            assertTrue(part + " in\n" + text, text.contains(part));
        }

        ListView stores = (ListView) home.findViewById(R.id.shared_view_list);
        TestHost.waitFor("the stores", () -> rows(stores).contains("Maple Street Bakery"));
        int row = 0;
        while (!TrackOrderTest.text(stores.getAdapter().getView(row, null, stores)).contains("Maple Street Bakery")) row++;
        stores.performItemClick(null, row, stores.getAdapter().getItemId(row));
        Activity storeMenu = TestHost.launch(shadowOf(home).getNextStartedActivity());
        TestHost.waitFor("the menu", () -> TestHost.screenText(storeMenu).contains("Breakfast"));
        assertTrue(shadowOf(storeMenu).clickMenuItem(R.id.store_past_orders));
        PastOrdersActivity one = TestHost.launch(shadowOf(storeMenu).getNextStartedActivity());
        ListView mine = (ListView) one.findViewById(R.id.shared_view_list);
        TestHost.waitFor("the store's orders", () -> mine.getAdapter() != null && count(rows(mine), "$") == 11);
        assertFalse(rows(mine), rows(mine).contains("Margherita"));
    }

    @Test
    public void signedOutItCloses() throws Exception {
        TestHost.startServer();
        Activity past = Robolectric.buildActivity(PastOrdersActivity.class,
                new Intent(TestHost.context(), PastOrdersActivity.class)).create().get();
        assertTrue(past.isFinishing());
    }
}
