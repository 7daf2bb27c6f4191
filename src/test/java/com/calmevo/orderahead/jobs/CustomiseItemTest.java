/*
 * Tests item customisation against the test server on a tall screen. The first test adds a coffee
 * with size, milk, instructions and quantity, then a bagel, and checks the bag's counts, names and
 * total. It then edits the coffee from the bag screen and removes the bagel through its editor's
 * menu and a confirmation dialog. The second test seeds an option group that can't be satisfied
 * and checks that adding shows a prompt, keeps the item screen open and leaves the bag empty.
 */
package com.calmevo.orderahead.jobs;

import android.app.Activity;
import android.widget.EditText;

import com.calmevo.orderahead.R;
import com.calmevo.orderahead.TestHost;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.model.Bag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J7: customise an item (options, instructions, quantity), add it, edit it and remove it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2000dp")
public class CustomiseItemTest {
    @Test
    public void addsEditsAndRemovesACustomisedItem() throws Exception {
        TestHost.startServer();
        Activity menu = BagSteps.openStore("Maple Street Bakery");
        // The bag comes from AppServices, so it reflects additions and edits made in every item
        // screen.
        Bag bag = AppServices.getBag();

        Activity item = BagSteps.openItem(menu, "Drinks", "Coffee");
        BagSteps.click(BagSteps.find(item, "Large"));
        BagSteps.click(BagSteps.find(item, "Oat milk"));
        ((EditText) item.findViewById(R.id.special_instructions_edit_text)).setText("Extra hot");
        BagSteps.click(item.findViewById(R.id.increment_button));
        String bar = BagSteps.textOf(item, R.id.bottom_button);
        assertEquals("Add to order: $8.20", bar);
        BagSteps.click(item.findViewById(R.id.bottom_button));
        assertTrue(item.isFinishing());
        assertEquals("Item added: Coffee", ShadowToast.getTextOfLatestToast());

        Activity bagel = BagSteps.openItem(menu, "Breakfast", "Bagel");
        BagSteps.click(BagSteps.find(bagel, "Cream cheese"));
        BagSteps.click(BagSteps.find(bagel, "Jam"));
        BagSteps.click(bagel.findViewById(R.id.bottom_button));
        assertEquals(2, bag.getItemCount());
        // The bag holds two lines but three units: two coffees plus one bagel.
        assertEquals(3, bag.getTotalCount());
        assertEquals("Large, Oat milk", bag.getItem(0).getSelectedOptionNames());
        assertEquals("Extra hot", bag.getItem(0).getSpecialInstructions());
        // 820 cents for the two coffees plus 450 cents for the bagel with both toppings.
        assertEquals(820 + 450, bag.getTotalPrice());

        // edit: the bag row opens the editor, one coffee less

        Activity cart = BagSteps.openBag(menu);

        // The bag row label carries the quantity, so the rows are found as "2 × Coffee" and "1 ×
        // Bagel".
        BagSteps.click(BagSteps.find(cart, "2 × Coffee"));
        Activity editor = BagSteps.follow(cart);
        BagSteps.click(editor.findViewById(R.id.decrement_button));
        BagSteps.click(editor.findViewById(R.id.bottom_button));
        assertEquals("Item modified: Coffee", ShadowToast.getTextOfLatestToast());
        // Decrementing from 2 leaves 1, and the chosen options survive the edit.
        assertEquals(1, bag.getItem(0).getQuantity());
        assertEquals("Large, Oat milk", bag.getItem(0).getSelectedOptionNames());

        // remove the bagel from its editor's menu
        BagSteps.click(BagSteps.find(cart, "1 × Bagel"));
        Activity bagelEditor = BagSteps.follow(cart);
        org.robolectric.Shadows.shadowOf(bagelEditor).clickMenuItem(R.id.remove_item);
        TestHost.idle();
        // The confirmation button is matched loosely, on any of several words in any case.
        BagSteps.dialogButton("(?i)remove|ok|okay|yes");
        assertEquals(1, bag.getItemCount());
        assertEquals("Coffee", bag.getItem(0).getMenuItemName());
    }

    @Test
    public void addWithoutARequiredOptionAddsNothing() throws Exception {
        // Required groups start with their first options chosen, so the group here asks for two
        // sizes out of the one it offers.
        TestHost.startServer(BagSteps.seedWith(seed -> {
            // Index 1 of store 101's option sets is the group the prompt below calls Size.
            com.google.gson.JsonObject size = BagSteps.store(seed, 101).getAsJsonArray("option_sets").get(1).getAsJsonObject();
            size.addProperty("min_selections", 2);
            size.addProperty("max_selections", 2);
            // With only option 35 left, a minimum of 2 can't be met; since one option starts
            // chosen, the prompt asks for 1 more.
            size.add("menu_item_option_ids", com.google.gson.JsonParser.parseString("[35]"));
        }));
        Activity menu = BagSteps.openStore("Maple Street Bakery");
        Activity item = BagSteps.openItem(menu, "Drinks", "Coffee");
        BagSteps.click(item.findViewById(R.id.bottom_button));
        String dialog = BagSteps.dialogText();
        assertTrue(dialog, dialog.contains("Please choose 1 for Size."));
        // A failed add must keep the item screen open.
        assertTrue(!item.isFinishing());
        assertEquals(0, AppServices.getBag().getItemCount());
    }
}
