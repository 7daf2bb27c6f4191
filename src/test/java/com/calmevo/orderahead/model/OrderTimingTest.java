package com.calmevo.orderahead.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.calmevo.orderahead.OrderAheadApp;

import java.lang.reflect.Field;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Pickup timing against the app's bag while no store is chosen: the device clock is the store
 * clock and the prep time is the 20 minute default.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, sdk = 35)
public class OrderTimingTest {

    private Field appContext;

    @Before
    public void setUp() throws Exception {
        // OrderTiming reads the bag through AppServices; an OrderAheadApp that was never started
        // holds an empty bag without a store.
        appContext = OrderAheadApp.class.getDeclaredField("appContext");
        appContext.setAccessible(true);
        appContext.set(null, new OrderAheadApp());
    }

    @After
    public void tearDown() throws Exception {
        appContext.set(null, null);
    }

    private static Calendar minutesFromNow(int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, minutes);
        calendar.add(Calendar.SECOND, 30);
        return calendar;
    }

    @Test
    public void asapIsReadyAfterThePrepTime() {
        OrderTiming asap = new OrderTiming();
        assertFalse(asap.hasScheduled());
        assertFalse(asap.isDeferred());
        assertEquals(20, asap.minutesUntil());
    }

    @Test
    public void scheduledTimeCountsMinutesFromNow() {
        OrderTiming later = new OrderTiming(minutesFromNow(45));
        assertTrue(later.isDeferred());
        assertEquals(45, later.minutesUntil());
    }

    @Test
    public void windowEndsAfterItsLength() {
        Calendar start = minutesFromNow(60);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.MINUTE, 30);
        OrderTiming window = new OrderTiming(start, end);
        assertEquals(end.getTimeInMillis(), window.getEffectiveTime().getTimeInMillis());
        // The window keeps its own copy of the start.
        start.add(Calendar.HOUR, 1);
        assertEquals(end.getTimeInMillis(), window.getEffectiveTime().getTimeInMillis());
    }

    @Test
    public void scheduledTimingsMatchByHourAndMinute() {
        Calendar time = minutesFromNow(90);
        time.set(Calendar.SECOND, 0);
        Calendar sameMinute = (Calendar) time.clone();
        sameMinute.add(Calendar.SECOND, 10);
        assertEquals(new OrderTiming(time), new OrderTiming(sameMinute));
        assertNotEquals(new OrderTiming(time), new OrderTiming(minutesFromNow(120)));
        assertNotEquals(new OrderTiming(time), new OrderTiming());
    }

    @Test
    public void bagWaitFollowsItsTimeSlot() {
        Bag bag = new Bag();
        assertEquals(20, bag.getWaitMinutes());
        assertTrue(bag.isAsap());
        bag.applyTimeSlot(new OrderTiming(minutesFromNow(50)));
        assertEquals(50, bag.getWaitMinutes());
        // One reward point per full 5 minutes of wait.
        assertEquals(10, bag.getFiveMinuteSteps());
    }

    /** A store's opening text, as checkout reads it for an order that waits for the store. */
    @Test
    public void anOrderLateOnSundayOpensTomorrowAndKeepsItsTime() throws Exception {
        Store store = new Store(new JSONObject("{\"id\":\"s1\",\"supported_preparation_types\":[0],\"default_prep_duration\":20,\"all_menu_hours\":[],"
                + "\"week_store_hours\":{\"0\":[{\"id\":1,\"day_name_short\":\"Mon\",\"time_open\":600,\"time_close\":1200}]}}"));
        // ready 20 minutes after 23:50 on Sunday falls on Monday
        Calendar sunday = Calendar.getInstance();
        sunday.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        sunday.set(Calendar.HOUR_OF_DAY, 23);
        sunday.set(Calendar.MINUTE, 50);
        long asked = sunday.getTimeInMillis();
        StoreMenu menu = store.loadAvailability(FulfillmentType.PICKUP, sunday);
        assertEquals("tomorrow at 10:00 AM", menu.getOpeningText());
        assertEquals("tomorrow at 10:00 AM", menu.getOpeningText());
        assertEquals(asked, menu.getRequestedTime().getTimeInMillis());
    }
}
