/*
 * Builds a bag through the real screens against the stub server: Orange Juice as is, and Bagel
 * with Jam. It checks that the cart lists rows with their options, prices and subtotal, then
 * removes each row through the item editor. The tall screen qualifier lets every row be laid out,
 * because BagSteps.find searches only views that are shown. After the first removal the cart stays
 * open at the bagel's price. After the second the bag is empty and the cart finishes.
 */
package com.calmevo.orderahead.jobs;

import android.app.Activity;

import com.calmevo.orderahead.CartActivity;
import com.calmevo.orderahead.ItemActivity;
import com.calmevo.orderahead.R;
import com.calmevo.orderahead.TestHost;
import com.calmevo.orderahead.app.AppServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J8: the bag lists its rows with options and prices and the subtotal; a row opens the editor. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2000dp")
public class BagReviewTest {
    @Test
    public void bagShowsRowsAndClosesOnceEmptied() throws Exception {
        TestHost.startServer();
        Activity menu = BagSteps.openStore("Maple Street Bakery");
        Activity juice = BagSteps.openItem(menu, "Drinks", "Orange Juice");
        // The item screen's bottom button adds the item as configured, here with no option chosen.
        BagSteps.click(juice.findViewById(R.id.bottom_button));
        Activity bagel = BagSteps.openItem(menu, "Breakfast", "Bagel");
        BagSteps.click(BagSteps.find(bagel, "Jam"));
        BagSteps.click(bagel.findViewById(R.id.bottom_button));

        Activity cart = BagSteps.openBag(menu);
        assertTrue(cart instanceof CartActivity);
        String screen = TestHost.screenText(cart);
        // Each row reads as quantity × name, then its options ("As is" when none), then its price.
        // The subtotal is $4.00 + $3.50 = $7.50.
        assertTrue(screen, screen.contains("1 × Orange Juice\nAs is\n$4.00\n1 × Bagel\nJam\n$3.50\n"));
        assertEquals("Checkout: $7.50 subtotal", BagSteps.textOf(cart, R.id.bottom_button));

        // the mistake: remove both rows in the editor; the bag screen closes on return
        for (String row : new String[] {"1 × Orange Juice", "1 × Bagel"}) {
            // find matches the whole trimmed text of a row, and click routes the tap through the
            // list, so the row's editor opens.
            BagSteps.click(BagSteps.find(cart, row));
            Activity editor = BagSteps.follow(cart);
            assertTrue(editor instanceof ItemActivity);
            shadowOf(editor).clickMenuItem(R.id.remove_item);
            TestHost.idle();
            // The confirm button's label is matched case-insensitively against several likely
            // words, since its exact text is not fixed here.
            BagSteps.dialogButton("(?i)ok|okay|remove|yes");
            assertTrue(editor.isFinishing());
            // Pausing and resuming the cart simulates returning to it after the editor closes,
            // which is when the cart updates or finishes.
            BagSteps.returnTo(cart);
            // The subtotal is checked only after the first removal, when just the $3.50 bagel
            // remains.
            if (AppServices.getBag().getItemCount() > 0) {
                assertFalse(cart.isFinishing());
                assertEquals("Checkout: $3.50 subtotal", BagSteps.textOf(cart, R.id.bottom_button));
            }
        }
        assertEquals(0, AppServices.getBag().getItemCount());
        assertTrue(cart.isFinishing());
    }
}
