/*
 * Checks bag totals and limits on one store built in setUp, with menus put under pickup. The item
 * helper wraps a pickup menu entry in a cart item with a quantity. Amounts are in cents.
 * addCartItem returns false when a limit refuses the item, and the exceeds checks take the index
 * of the entry being replaced, or -1 for a new one. JUnit builds a new instance per test, so each
 * test starts from an empty bag.
 */
package com.calmevo.orderahead.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Bag totals (subtotal, tax, store fees) and the store's order limits, on a pickup store with a
 * 10% tax, a $1 flat fee, a $20 order limit, a 3 item limit and a $5 minimum.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, sdk = 35)
public class BagTotalsTest {

    private Store store;
    private Bag bag;

    @Before
    public void setUp() throws Exception {
        store = new Store(new JSONObject("{\"id\":\"s1\",\"supported_preparation_types\":[0],"
                + "\"sales_tax_percentage\":10,\"order_limit\":2000,\"order_item_limit\":3,"
                + "\"store_order_limits\":[{\"preparation_type_id\":0,\"order_dollar_minimum\":500}],"
                + "\"fees\":[{\"fee_type\":0,\"amount\":100,\"display_name\":\"Service\",\"percentage\":\"0\"}]}"));
        // Water is marked untaxed, so only the bagels count toward tax.
        store.putMenus(FulfillmentType.PICKUP, new JSONArray(
                "[{\"id\":\"m1\",\"name\":\"Bagel\",\"price\":450,\"option_set_ids\":[]},"
                + "{\"id\":\"m2\",\"name\":\"Water\",\"price\":100,\"option_set_ids\":[],\"is_taxed\":false}]"));
        bag = new Bag();
        bag.setStore(store);
    }

    private CartItem item(String id, int quantity) {
        // The menu entry is looked up by id under pickup, the only menu put in setUp.
        CartItem item = new CartItem(store.getMenu(FulfillmentType.PICKUP, id));
        item.setQuantity(quantity);
        return item;
    }

    @Test
    public void subtotalIsUnitPriceTimesQuantity() {
        bag.addCartItem(item("m1", 2), false);
        bag.addCartItem(item("m2", 1), false);
        // 2 × 450 + 1 × 100 = 1000; the count sums quantities, giving 3.
        assertEquals(1000, bag.getTotalPrice());
        assertEquals(3, bag.getTotalCount());
    }

    @Test
    public void grossAddsTaxOnTaxedItemsAndStoreFees() {
        bag.addCartItem(item("m1", 2), false);
        bag.addCartItem(item("m2", 1), false);
        // 1000 subtotal + 10% of the taxed 900 + the $1 flat fee.
        assertEquals(100, bag.getFeeTotal());
        assertEquals(1000 + 90 + 100, bag.getGrossTotal());
    }

    @Test
    public void itemOverTheDollarLimitIsNotAdded() {
        bag.addCartItem(item("m1", 2), false);
        // 900 + 3 × 450 = 2250 is over 2000, so nothing is added and the bag keeps one entry; 2
        // more give 1800, which fits.
        assertFalse(bag.addCartItem(item("m1", 3), false));
        assertEquals(1, bag.getItemCount());
        assertTrue(bag.addCartItem(item("m1", 2), false));
    }

    @Test
    public void editingAnItemCountsOnlyTheDifference() {
        bag.addCartItem(item("m1", 2), false);
        // Replacing 2 bagels by 4 gives 1800, within the 2000 limit; 5 would give 2250.
        assertFalse(bag.exceedsPriceLimit(0, item("m1", 4)));
        assertTrue(bag.exceedsPriceLimit(0, item("m1", 5)));
    }

    @Test
    public void itemLimitCountsQuantities() {
        bag.addCartItem(item("m1", 2), false);
        assertFalse(bag.exceedsItemLimit(-1, item("m2", 1)));
        // 2 bagels plus 2 waters make 4 items, over the 3 item limit; one water makes 3 and fits.
        assertTrue(bag.exceedsItemLimit(-1, item("m2", 2)));
    }

    @Test
    public void maxQuantityFitsTheRemainingDollarLimit() {
        bag.addCartItem(item("m1", 2), false);
        // (2000 - 900) / 450 = 2.4, so 2 more fit; never less than 1.
        assertEquals(2, bag.maxQuantityFor(item("m1", 1)));
        bag.addCartItem(item("m1", 2), false);
        // After 4 bagels the 200 cents left are less than one bagel, yet the result stays 1.
        assertEquals(1, bag.maxQuantityFor(item("m1", 1)));
    }

    @Test
    public void orderMinimumIsReachedAtTheMinimumAmount() {
        // An empty bag is under the 500 minimum; 4 waters make 400, still short, and the fifth
        // reaches exactly 500, which counts as met.
        assertFalse(bag.meetsOrderMinimum());
        bag.addCartItem(item("m2", 4), false);
        assertFalse(bag.meetsOrderMinimum());
        bag.addCartItem(item("m2", 1), false);
        assertTrue(bag.meetsOrderMinimum());
    }
}
