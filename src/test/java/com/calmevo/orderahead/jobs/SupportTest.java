/*
 * Checks the support screen reached from the home drawer's About item. Each row of its list either
 * starts an intent whose data or target class contains an expected fragment, or starts nothing for
 * header and footer rows. The drawer is opened and closed without animation, and SupportActivity
 * is launched by hand from the intent the home screen queued. Rows are clicked in order and the
 * started-activity queue is read after each click, so that queue must be empty before the loop
 * begins.
 */
package com.calmevo.orderahead.jobs;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calmevo.orderahead.R;
import com.calmevo.orderahead.StoreListActivity;
import com.calmevo.orderahead.SupportActivity;
import com.calmevo.orderahead.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J28: the support screen from the drawer's About; each row starts its intent. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    @Test
    public void rowsStartTheirIntentsAndHeadersDoNothing() throws Exception {
        TestHost.startServer();
        StoreListActivity home = TestHost.launch(TestHost.launcherIntent());
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        // Passing false skips the slide animation, so one idle leaves the drawer open.
        drawer.openDrawer(GravityCompat.START, false);
        TestHost.idle();
        home.findViewById(R.id.menu_item_about).performClick();
        drawer.closeDrawer(GravityCompat.START, false); // the end of the closing slide
        SupportActivity support = TestHost.launch(GroupOrderTest.started(home, SupportActivity.class));
        ListView list = (ListView) support.findViewById(R.id.support_list);
        // One entry per list position: null marks a row that must start nothing, and any other
        // string must appear in the started intent's data or short class name. The count check
        // below ties this table to the list's size.
        String[] expected = {null, "FAQActivity", "mailto:support@", "sms:5555550100", null, "mailto:feedback@",
                "https://twitter.com/", "https://www.facebook.com/", "https://play.google.com/store/apps/details?id=com.calmevo.orderahead",
                null, "/oa-terms", "/privacy", null};
        assertEquals(expected.length, list.getCount());
        while (shadowOf(support).getNextStartedActivity() != null) ; // the location permission request
        for (int i = 0; i < expected.length; i++) {
            // The row id is taken from the list itself, so the item click listener gets the same
            // id a real tap would pass.
            list.performItemClick(null, i, list.getItemIdAtPosition(i));
            Intent started = shadowOf(support).getNextStartedActivity();
            if (expected[i] == null) {
                assertNull("header or footer at " + i, started);
            } else {
                // Link, mail and phone rows carry a URI as data; the FAQ row has none, so its
                // short class name is matched instead.
                String where = started.getData() != null ? started.getData().toString() : started.getComponent().getShortClassName();
                assertTrue(i + ": " + where, where.contains(expected[i]));
                // Mail rows must prefill device details; the text is compared after Uri.decode so
                // percent escapes in the mailto URI do not hide the labels.
                if (where.startsWith("mailto:")) assertTrue(where, Uri.decode(where).contains("App version") && Uri.decode(where).contains("Phone model"));
            }
        }
        // The footer is the last position; its view is built through the adapter, and its
        // primary_text holds the version line.
        TextView footer = (TextView) list.getAdapter().getView(list.getCount() - 1, null, list).findViewById(R.id.primary_text);
        assertEquals("Order Ahead version 1.0", footer.getText().toString());
    }
}
