/*
 * Checks how an OptionGroup built from JSON rules tracks selections, reports errors and summaries,
 * and prices its chosen options. Each test gets a fresh Store holding three pickup items, which
 * the group's option ids resolve against. selectOption takes a position in the group's option
 * list, and getSelectedNames, getTotalPrice, isSatisfied and getErrors reflect the selections made
 * so far.
 */
package com.calmevo.orderahead.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Arrays;

import com.calmevo.orderahead.json.JsonArrayWrapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Choice rules of an option set: minimum and maximum selections, included options and the price
 * of additional ones. Options: 1 Cheese 50, 2 Bacon 100, 3 Avocado 200.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, sdk = 35)
public class OptionGroupRulesTest {

    /**
     * Rebuilt before every test, so selections and prices never carry over between tests.
     */
    private Store store;

    @Before
    public void setUp() throws Exception {
        store = new Store("s1");
        // The items are stored under PICKUP because every group here is built for PICKUP, and
        // option ids are looked up for that fulfillment type.
        store.putItems(FulfillmentType.PICKUP, new JSONArray("[{\"id\":1,\"name\":\"Cheese\",\"price\":50},"
                + "{\"id\":2,\"name\":\"Bacon\",\"price\":100},{\"id\":3,\"name\":\"Avocado\",\"price\":200}]"));
    }

    /**
     * Splices the rule members into a Toppings group listing options 1, 2 and 3, so selectOption
     * index 0 is Cheese, 1 is Bacon and 2 is Avocado.
     */
    private OptionGroup group(String rules) throws Exception {
        return new OptionGroup(new JSONObject("{\"id\":10,\"name\":\"Toppings\",\"menu_item_option_ids\":[1,2,3]," + rules + "}"),
                store, FulfillmentType.PICKUP);
    }

    @Test
    public void minimumIsPreselectedAndCannotBeDeselected() throws Exception {
        OptionGroup toppings = group("\"min_selections\":1,\"max_selections\":2");
        // A minimum of 1 selects the first option up front.
        assertEquals(Arrays.asList("Cheese"), toppings.getSelectedNames());
        // The deselect is ignored because it would drop the group below its minimum.
        toppings.selectOption(0, false);
        assertEquals(Arrays.asList("Cheese"), toppings.getSelectedNames());
        assertTrue(toppings.getErrors().isEmpty());
    }

    @Test
    public void selectingPastTheMaximumDropsTheOldestChoice() throws Exception {
        OptionGroup toppings = group("\"min_selections\":1,\"max_selections\":2");
        // Cheese is already chosen, so adding Bacon reaches the maximum of 2; adding Avocado then
        // pushes out Cheese, the earliest choice.
        toppings.selectOption(1, true);
        toppings.selectOption(2, true);
        assertEquals(Arrays.asList("Bacon", "Avocado"), toppings.getSelectedNames());
    }

    @Test
    public void aChoiceSavedWithTheItemIsTheOneAMaximumDrops() throws Exception {
        OptionGroup size = group("\"min_selections\":1,\"max_selections\":1");
        // Avocado comes in through applySelections rather than selectOption, yet it is still the
        // choice the maximum of 1 removes.
        size.applySelections(new JsonArrayWrapper("[{\"id\":3}]")); // as a bag item read back from the server has it
        size.selectOption(1, true);
        assertEquals(Arrays.asList("Bacon"), size.getSelectedNames());
    }

    @Test
    public void noMaximumAllowsEveryOption() throws Exception {
        // Without max_selections, no selection is dropped for exceeding a limit.
        OptionGroup toppings = group("\"min_selections\":0");
        toppings.selectOption(0, true);
        toppings.selectOption(1, true);
        toppings.selectOption(2, true);
        assertEquals(3, toppings.getSelectedNames().size());
        toppings.selectOption(1, false);
        assertEquals(Arrays.asList("Cheese", "Avocado"), toppings.getSelectedNames());
    }

    @Test
    public void tooFewChoicesGiveAnError() throws Exception {
        OptionGroup sauces = new OptionGroup(new JSONObject("{\"id\":11,\"name\":\"Sauces\",\"menu_item_option_ids\":[1],"
                + "\"min_selections\":2}"), store, FulfillmentType.PICKUP);
        // The minimum is 2 but only one option is listed, and the message asks for 1, not 2.
        assertEquals(Arrays.asList("Please choose 1 for Sauces."), sauces.getErrors());
    }

    @Test
    public void includedOptionsCostTheirPriceAndLaterOnesAtLeastThePricePerAdditional() throws Exception {
        OptionGroup toppings = group("\"min_selections\":0,\"included_count\":1,\"price_per_additional\":150");
        // Bacon is picked before Cheese, so the price below shows that inclusion goes by price,
        // not by selection order.
        toppings.selectOption(1, true);
        toppings.selectOption(0, true);
        // Cheapest first: Cheese 50 is included, Bacon costs max(100, 150).
        assertEquals(200, toppings.getTotalPrice());
        toppings.selectOption(2, true);
        // Avocado costs its own 200, which is above 150.
        assertEquals(400, toppings.getTotalPrice());
    }

    @Test
    public void satisfiedOnceTheIncludedCountIsChosen() throws Exception {
        // With included_count 2, isSatisfied stays false until two options are chosen, even though
        // the minimum is 0.
        OptionGroup toppings = group("\"min_selections\":0,\"included_count\":2");
        toppings.selectOption(0, true);
        assertFalse(toppings.isSatisfied());
        toppings.selectOption(1, true);
        assertTrue(toppings.isSatisfied());
    }

    @Test
    public void summaryDescribesTheRule() throws Exception {
        // Both bounds give a range; only a maximum gives "up to"; only a minimum gives "at least".
        assertEquals("Choose 1-2", group("\"min_selections\":1,\"max_selections\":2").getSummary());
        assertEquals("Choose up to 2", group("\"min_selections\":0,\"max_selections\":2").getSummary());
        assertEquals("Choose at least 1", group("\"min_selections\":1").getSummary());
        // With a minimum of 0 and no maximum, the included count sets the summary.
        assertEquals("1 Included", group("\"min_selections\":0,\"included_count\":1").getSummary());
    }
}
