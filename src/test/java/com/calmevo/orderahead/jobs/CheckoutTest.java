/*
 * Robolectric checkout tests on a tall screen, run against the test server. BagSteps fills the bag
 * from the menu, taps checkout and follows each started activity in turn: the login screen when
 * signed out, then the card screen or the checkout, depending on the first unmet step. The main
 * test checks the price breakdown and totals, then compares them with the amounts recorded for the
 * placed order. The other tests check that an account without a card is sent to the card screen,
 * and that a delivery bag below the minimum disables the order button. signIn and signedInMenu are
 * the login helpers the tests share.
 */
package com.calmevo.orderahead.jobs;

import android.app.Activity;
import android.widget.EditText;

import com.calmevo.orderahead.AuthenticationActivity;
import com.calmevo.orderahead.CheckoutActivity;
import com.calmevo.orderahead.OrderInformationActivity;
import com.calmevo.orderahead.model.Order;
import com.calmevo.orderahead.R;
import com.calmevo.orderahead.TestHost;
import com.calmevo.orderahead.app.AppServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J9: check out from the menu, through the first unmet step, and place the order. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2000dp")
public class CheckoutTest {
    /**
     * Fills the login form, taps the button and waits for the server's answer. The caller must
     * still hand the login result back to the screen that started the login, as both callers do.
     */
    static void signIn(Activity login, String email, String password) throws Exception {
        assertTrue(login instanceof AuthenticationActivity);
        ((EditText) login.findViewById(R.id.authentication_email)).setText(email);
        ((EditText) login.findViewById(R.id.authentication_password)).setText(password);
        BagSteps.click(login.findViewById(R.id.authentication_button));
        BagSteps.waitForAnswer(login);
    }

    @Test
    public void placesAnOrderPricedLikeTheServer() throws Exception {
        TestHost.startServer();
        Activity menu = BagSteps.openStore("Maple Street Bakery");
        Activity coffee = BagSteps.openItem(menu, "Drinks", "Coffee");
        BagSteps.click(BagSteps.find(coffee, "Large"));
        BagSteps.click(coffee.findViewById(R.id.increment_button));
        BagSteps.click(coffee.findViewById(R.id.bottom_button));
        Activity bagel = BagSteps.openItem(menu, "Breakfast", "Bagel");
        BagSteps.click(BagSteps.find(bagel, "Cream cheese"));
        BagSteps.click(bagel.findViewById(R.id.bottom_button));

        BagSteps.click(menu.findViewById(R.id.checkout_button));
        Activity login = BagSteps.follow(menu);
        signIn(login, "alex@example.com", "secret12");
        // Handing the login result back lets the menu carry on with checkout, which starts the
        // next screen followed below.
        BagSteps.deliverResult(login, menu);
        Activity checkout = BagSteps.follow(menu);
        assertTrue(checkout instanceof CheckoutActivity);
        BagSteps.waitFor("the checkout", () -> BagSteps.find(checkout, "Place .* order.*") != null);
        String screen = TestHost.screenText(checkout);
        // 2 large coffees $7.00 + bagel with cream cheese $4.00; tax as the server rounds it,
        // 2% service fee, $5.00 credit
        assertTrue(screen, screen.contains("Subtotal\n$11.00 subtotal\nTax\n$0.95\nCredit\n-$5.00\nService fee\n$0.22\n"));
        assertTrue(screen, screen.contains("Pickup\n") && screen.contains("Visa ending in 4242"));
        // The total follows the breakdown: 11.00 + 0.95 tax + 0.22 fee − 5.00 credit = 7.17.
        assertEquals("Place Pickup order: $7.17 total", BagSteps.textOf(checkout, R.id.bottom_button));
        // a custom tip of $4.35
        BagSteps.find(checkout, "Now").performClick();
        BagSteps.click(checkout.findViewById(R.id.tip_custom));
        ((EditText) checkout.findViewById(R.id.tip_amount)).setText("4.35");
        // The custom tip is added to the total: 7.17 + 4.35 = 11.52.
        assertEquals("Place Pickup order: $11.52 total", BagSteps.textOf(checkout, R.id.bottom_button));

        BagSteps.click(checkout.findViewById(R.id.bottom_button));
        BagSteps.waitFor("the order", checkout::isFinishing);
        // A placed order finishes the checkout with result code 2 and empties the bag.
        assertEquals(2, org.robolectric.Shadows.shadowOf(checkout).getResultCode());
        assertEquals(0, AppServices.getBag().getItemCount());
        Activity status = BagSteps.follow(checkout);
        assertTrue(status instanceof OrderInformationActivity);
        String success = BagSteps.dialogText();
        assertTrue(success, success.contains("Pick up at the counter by the door."));
        // the server priced it the same: $16.52 of which $5.00 credit and $11.52 on the card
        Order order = (Order) status.getIntent().getParcelableExtra("com.calmevo.orderahead.PASTORDER_SELECTION");
        // Amounts are in cents: the user total of 1652 less the 500 credit leaves 1152 charged to
        // the card.
        assertEquals(1652, order.getUserTotal());
        assertEquals(1152, order.getChargeTotal());
    }

    /** Signs in from the home drawer, then opens the store. */
    static Activity signedInMenu(String email, String password, String store) throws Exception {
        Activity home = BagSteps.home();
        BagSteps.drawerEntry(home, "Log in");
        Activity login = BagSteps.follow(home);
        signIn(login, email, password);
        BagSteps.deliverResult(login, home);
        BagSteps.click(BagSteps.find(home, store));
        Activity menu = BagSteps.follow(home);
        // Waiting for a category label makes sure the menu has loaded before callers open items
        // from it.
        BagSteps.waitFor("the menu", () -> BagSteps.find(menu, "Breakfast") != null);
        return menu;
    }

    @Test
    public void opensOnlyTheFirstUnmetStep() throws Exception {
        TestHost.startServer();
        Activity menu = signedInMenu("jamie@example.com", "secret34", "Maple Street Bakery");
        Activity croissant = BagSteps.openItem(menu, "Breakfast", "Butter Croissant");
        BagSteps.click(croissant.findViewById(R.id.bottom_button));
        BagSteps.click(menu.findViewById(R.id.checkout_button));
        // signed in with a name but no card: the card screen, not the checkout
        Activity next = BagSteps.follow(menu);
        // The class name is the failure message, so a failure shows which screen opened instead.
        assertTrue(next.getClass().getName(), next instanceof com.calmevo.orderahead.AddCardActivity);
    }

    @Test
    public void belowTheMinimumTheOrderButtonIsDisabled() throws Exception {
        TestHost.startServer();
        Activity menu = signedInMenu("alex@example.com", "secret12", "Maple Street Bakery");
        BagSteps.click(BagSteps.find(menu, "Delivery"));
        // the saved address is in the zone and is used
        BagSteps.waitFor("the saved address", () -> AppServices.getBag().isAddressValid());
        Activity croissant = BagSteps.openItem(menu, "Breakfast", "Butter Croissant");
        BagSteps.click(croissant.findViewById(R.id.bottom_button));
        BagSteps.click(menu.findViewById(R.id.checkout_button));
        Activity checkout = BagSteps.follow(menu);
        assertTrue(checkout instanceof CheckoutActivity);
        // Only a croissant is in the bag, so the bottom button shows the delivery minimum instead
        // of the place-order text.
        BagSteps.waitFor("the button", () -> BagSteps.find(checkout, ".*minimum") != null);
        assertTrue(TestHost.screenText(checkout).contains("120 Maple St"));
        assertEquals("$10.00 delivery minimum", BagSteps.textOf(checkout, R.id.bottom_button));
        assertTrue(!checkout.findViewById(R.id.bottom_button).isEnabled());
    }
}
