package com.calmevo.orderahead.jobs;

import android.app.Activity;
import android.widget.AutoCompleteTextView;

import com.calmevo.orderahead.R;
import com.calmevo.orderahead.TestHost;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.model.Bag;
import com.calmevo.orderahead.model.FulfillmentType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J5: choosing delivery asks for an address, geocoded by the server, and sets it on the bag. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2000dp")
public class DeliveryAddressTest {
    private static void searchAddress(Activity menu, String typed) throws Exception {
        AutoCompleteTextView field = (AutoCompleteTextView) ShadowDialog.getLatestDialog().findViewById(R.id.address_field);
        field.setText(typed);
        BagSteps.dialogButton("Search");
        TestHost.waitFor("the geocode", () -> !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing()));
    }

    @Test
    public void deliveryAsksForAnAddressInTheZone() throws Exception {
        TestHost.startServer();
        Activity menu = BagSteps.openStore("Maple Street Bakery");
        Bag bag = AppServices.getBag();
        BagSteps.click(BagSteps.find(menu, "Delivery"));
        TestHost.waitFor("the address dialog", () -> BagSteps.dialogText().contains("Where should we deliver?"));
        assertEquals(FulfillmentType.OA_DELIVERY, bag.getFulfillment());
        // turned while asked, the menu drops the dialog that could no longer take the address;
        // choosing delivery again asks again
        Activity turned = BagSteps.turn(menu);
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown.isShowing() && Jobs.viewText(shown.getWindow().getDecorView()).contains("Where should we deliver?"));
        }
        BagSteps.click(BagSteps.find(turned, "Pickup"));
        TestHost.idle();
        BagSteps.click(BagSteps.find(turned, "Delivery"));
        TestHost.waitFor("the address dialog", () -> BagSteps.dialogText().contains("Where should we deliver?"));
        menu = turned;

        // the mistake: an address outside the zone
        searchAddress(menu, "77 Cliff Rd, Harbor City, CA 94121");
        TestHost.waitFor("the distance dialog", () -> BagSteps.dialogText().contains("This address is too far away for delivery."));
        // the menu keeps what was typed to show it as too far; the bag has no address it can deliver to
        assertFalse(bag.isAddressValid());
        BagSteps.dialogButton("Try again");
        TestHost.waitFor("the address dialog again", () -> BagSteps.dialogText().contains("Where should we deliver?"));

        // the places autocomplete offers the street as it is typed
        AutoCompleteTextView field = (AutoCompleteTextView) ShadowDialog.getLatestDialog().findViewById(R.id.address_field);
        field.requestFocus();
        field.setText("120 Maple");
        TestHost.waitFor("suggestions", () -> field.getAdapter().getCount() > 0);
        String suggestion = String.valueOf(field.getAdapter().getItem(0));
        assertTrue(suggestion, suggestion.startsWith("120 Maple St"));
        searchAddress(menu, suggestion);
        TestHost.waitFor("the address", bag::isAddressValid);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Delivering to 120 Maple St"));
        assertEquals("Harbor City", bag.getDeliveryAddress().getCity());
    }
}
