/*
 * Places orders through the server's API and checks how the drawer's past-orders screen lists
 * them: by month, newest first, with every page loaded. It then opens an order's receipt and
 * checks its amounts. Last, it opens one store's past orders from that store's menu. One order is
 * placed 40 days back by moving the server clock, so it falls under its own month header. The
 * second test checks that the screen closes when no one is signed in.
 */
package com.calmevo.orderahead.jobs;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;
import com.calmevo.orderahead.*;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import static com.calmevo.orderahead.jobs.OrderFlows.indexOf;
import static com.calmevo.orderahead.jobs.OrderFlows.rows;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J13: the drawer's past orders page through the orders by month; an order opens its receipt; one store's orders from its menu. */
@RunWith(RobolectricTestRunner.class)
public class PastOrdersTest {
    static int prices(String text) {
        // Counts dollar signs, since the limit of -1 keeps trailing empty pieces. Each listed
        // order shows one price, so this counts orders: 1 + 10 + 1 = 12 here.
        return text.split("\\$", -1).length - 1;
    }

    @Test
    public void pagesByMonthAndOpensReceipts() throws Exception {
        TestHost.startServer();
        OrderFlows.signIn();
        // 40 × 24 × 60 = 57600 minutes back, so this order is dated 40 days ago; the clock is set
        // forward again right after.
        OrderFlows.advanceServerClock(-40 * 24 * 60);
        // Store 101 with a 150-cent tip, which the receipt later shows as $1.50.
        OrderFlows.place(101, 30, 150, "11:2", "14:1");
        OrderFlows.advanceServerClock(40 * 24 * 60);
        for (int i = 0; i < 10; i++) OrderFlows.placePickup(30, "12:1");
        // The only order at store 105 is the newest, so the listing starts with it.
        OrderFlows.place(105, 30, 0, "11:1");

        StoreListActivity home = TestHost.launch(TestHost.launcherIntent());
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ListView menu = (ListView) home.findViewById(R.id.left_drawer);
        // Finds the drawer entry by its label instead of a fixed position.
        int entry = indexOf(menu, home.getString(R.string.menu_past_orders));
        menu.performItemClick(null, entry, entry);
        drawer.closeDrawer(GravityCompat.START, false); // the close animation the tap started, ended at once
        // Zero seconds still runs the main looper's pending tasks.
        OrderFlows.pass(0);
        Intent open = shadowOf(home).getNextStartedActivity(); // the location permission request comes first
        if (open.getComponent() == null) open = shadowOf(home).getNextStartedActivity();
        assertEquals(PastOrdersActivity.class.getName(), open.getComponent().getClassName());

        PastOrdersActivity past = TestHost.launch(open);
        // Waits until all 12 priced rows are present, which requires every page to have been
        // loaded.
        TestHost.waitFor("all pages", () -> past.findViewById(R.id.shared_view_list) != null
                && prices(rows((ListView) past.findViewById(R.id.shared_view_list))) == 12);
        ListView list = (ListView) past.findViewById(R.id.shared_view_list);
        String all = rows(list);
        while (shadowOf(past).getNextStartedActivity() != null) ; // the location permission request
        list.performItemClick(null, 0, list.getAdapter().getItemId(0)); // a month header opens nothing
        assertNull(shadowOf(past).getNextStartedActivity());
        Calendar then = Calendar.getInstance();
        SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM yyyy");
        String month = monthFormat.format(then.getTime());
        then.add(Calendar.DAY_OF_YEAR, -40);
        assertTrue(all, all.startsWith(month + "\n|Ridge Pizza"));
        // The current month's header appears exactly once, above all eleven recent orders.
        assertEquals(all, 1, all.split(month).length - 1);
        assertTrue(all, all.contains("|" + monthFormat.format(then.getTime()) + "\n|Maple Street Bakery\n"
                + new SimpleDateFormat("M/d/yy").format(then.getTime()) + "\n$8.34 for 2x Butter Croissant, 1x Orange Juice\n|"));

        int last = indexOf(list, "Orange Juice");
        list.performItemClick(null, last, list.getAdapter().getItemId(last));
        Activity receipt = TestHost.launch(shadowOf(past).getNextStartedActivity());
        TestHost.waitFor("the receipt", () -> TestHost.screenText(receipt).contains("Subtotal"));
        String text = rows((ListView) receipt.findViewById(R.id.past_order_receipt));
        // The croissants are 2 × $3.50 = $7.00 and the juice $4.00, so $11.00. Then $11.00 + $0.62
        // + $0.22 + $1.50 − $5.00 gives the $8.34 listed.
        for (String part : new String[]{"2 × Butter Croissant\n\n$7.00", "Orange Juice", "Subtotal\n$11.00", "Tax\n$0.62", "Service fee\n$0.22", "Tip\n$1.50", "Credit\n- $5.00"}) {
            assertTrue(part + " in\n" + text, text.contains(part));
        }

        ListView stores = (ListView) home.findViewById(R.id.shared_view_list);
        // Back on the home screen's store list, the bakery row opens its menu.
        TestHost.waitFor("the stores", () -> rows(stores).contains("Maple Street Bakery"));
        int row = indexOf(stores, "Maple Street Bakery");
        stores.performItemClick(null, row, stores.getAdapter().getItemId(row));
        Activity storeMenu = TestHost.launch(shadowOf(home).getNextStartedActivity());
        TestHost.waitFor("the menu", () -> TestHost.screenText(storeMenu).contains("Breakfast"));
        assertTrue(shadowOf(storeMenu).clickMenuItem(R.id.store_past_orders));
        PastOrdersActivity one = TestHost.launch(shadowOf(storeMenu).getNextStartedActivity());
        // Only the orders at store 101 remain: 1 + 10 = 11.
        TestHost.waitFor("the store's orders", () -> one.findViewById(R.id.shared_view_list) != null
                && prices(rows((ListView) one.findViewById(R.id.shared_view_list))) == 11);
        ListView mine = (ListView) one.findViewById(R.id.shared_view_list);
        // The order at the other store must not be listed.
        assertFalse(rows(mine), rows(mine).contains("Margherita"));
    }

    @Test
    public void signedOutItCloses() throws Exception {
        TestHost.startServer();
        // Without signing in, the screen finishes during create.
        assertTrue(Robolectric.buildActivity(PastOrdersActivity.class,
                new Intent(TestHost.context(), PastOrdersActivity.class)).create().get().isFinishing());
    }
}
