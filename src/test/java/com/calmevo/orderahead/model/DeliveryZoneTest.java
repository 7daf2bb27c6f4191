/*
 * Checks Store.DeliveryZone shapes and how Store combines its own zones with the region zone. A
 * zone is built from JSON: a point with a radius forms a circle, a second corner forms a
 * rectangle, and a polygon string lists vertices. Addresses carry only latitude and longitude.
 * deliversToAddressFor takes a fulfillment type, so pickup can skip zones, while deliversToAddress
 * takes none.
 */
package com.calmevo.orderahead.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Delivery zones (circle in miles, inclusive rectangle, polygon) and how a store combines its own
 * zones with the region zone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, sdk = 35)
public class DeliveryZoneTest {

    private static DeliveryAddress address(double latitude, double longitude) throws Exception {
        return new DeliveryAddress(new JSONObject().put("latitude", latitude).put("longitude", longitude));
    }

    private static Store.DeliveryZone zone(String json) throws Exception {
        return new Store.DeliveryZone(new JSONObject(json));
    }

    private static final String CIRCLE = "{\"latitude\":40.0,\"longitude\":-74.0,\"radius\":1}";
    private static final String RECTANGLE = "{\"latitude\":40.0,\"longitude\":-74.0,\"latitude_2\":41.0,\"longitude_2\":-73.0}";
    /**
     * The polygon is a JSON array stored as a string, a 10 by 10 square with one corner at 0,0.
     */
    private static final String SQUARE = "{\"polygon\":\"[[0,0],[0,10],[10,10],[10,0]]\"}";

    @Test
    public void circleContainsPointsWithinItsRadiusInMiles() throws Exception {
        // 0.005 degrees of latitude is about 0.35 miles, 0.03 about 2 miles.
        assertTrue(zone(CIRCLE).containsAddress(address(40.005, -74.0)));
        // 40.03 is about 2 miles north, outside the 1 mile radius.
        assertFalse(zone(CIRCLE).containsAddress(address(40.03, -74.0)));
    }

    @Test
    public void rectangleIncludesItsEdges() throws Exception {
        // The corner itself counts as inside, so the bounds are inclusive.
        assertTrue(zone(RECTANGLE).containsAddress(address(40.0, -74.0)));
        assertTrue(zone(RECTANGLE).containsAddress(address(40.5, -73.5)));
        // 41.1 is past the northern bound of 41.0.
        assertFalse(zone(RECTANGLE).containsAddress(address(41.1, -73.5)));
    }

    @Test
    public void polygonContainsInnerPointsOnly() throws Exception {
        assertTrue(zone(SQUARE).containsAddress(address(5, 5)));
        assertFalse(zone(SQUARE).containsAddress(address(15, 5)));
        // -1 falls outside along the other axis.
        assertFalse(zone(SQUARE).containsAddress(address(5, -1)));
    }

    @Test
    public void concavePolygonExcludesItsNotch() throws Exception {
        // A U shape: the notch between x 4..6 above y 3 is outside.
        Store.DeliveryZone u = zone("{\"polygon\":\"[[0,0],[10,0],[10,10],[6,10],[6,3],[4,3],[4,10],[0,10]]\"}");
        // The point lies in the left arm of the U.
        assertTrue(u.containsAddress(address(2, 8)));
        // The point lies below the notch, in the base of the U.
        assertTrue(u.containsAddress(address(5, 1)));
        // The point sits in the notch, enclosed on three sides but outside the shape.
        assertFalse(u.containsAddress(address(5, 8)));
    }

    @Test
    public void homeDeliveryNeedsAStoreZoneAndTheRegion() throws Exception {
        // The region rectangle ends at 40.004 north, inside the circle's reach, so some points are
        // in the circle but not the region.
        Store store = new Store(new JSONObject("{\"id\":\"s1\",\"store_delivery_zones\":[" + CIRCLE + "],"
                + "\"region_delivery_zone\":{\"latitude\":40.0,\"longitude\":-74.0,\"latitude_2\":40.004,\"longitude_2\":-73.0}}"));
        // 40.002 is in both the circle and the region, so OA_DELIVERY accepts it just as DELIVERY
        // would.
        assertTrue(store.deliversToAddressFor(address(40.002, -74.0), FulfillmentType.OA_DELIVERY));
        // In the circle but north of the region.
        assertFalse(store.deliversToAddressFor(address(40.006, -74.0), FulfillmentType.DELIVERY));
        // A null address is refused rather than throwing.
        assertFalse(store.deliversToAddressFor(null, FulfillmentType.DELIVERY));
        // Pickup ignores zones.
        assertTrue(store.deliversToAddressFor(address(50, 50), FulfillmentType.PICKUP));
    }

    @Test
    public void withoutStoreZonesOnlyTheRegionDecides() throws Exception {
        // A store with neither store zones nor a region delivers nowhere.
        assertFalse(new Store(new JSONObject("{\"id\":\"s1\"}")).deliversToAddress(address(40.0, -74.0)));
        // An empty store zone list leaves the region alone to decide.
        Store store = new Store(new JSONObject("{\"id\":\"s1\",\"store_delivery_zones\":[],\"region_delivery_zone\":" + RECTANGLE + "}"));
        assertTrue(store.deliversToAddress(address(40.5, -73.5)));
        assertFalse(store.deliversToAddress(address(42, -73.5)));
    }
}
