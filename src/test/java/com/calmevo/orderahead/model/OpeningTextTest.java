package com.calmevo.orderahead.model;

import static org.junit.Assert.assertEquals;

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
 * A pickup menu's opening text, as checkout reads it for an order that waits for the store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, sdk = 35)
public class OpeningTextTest {

    private Field appContext;

    @Before
    public void setUp() throws Exception {
        // The wait before a window reads the app's bag, which a never started app holds empty.
        appContext = OrderAheadApp.class.getDeclaredField("appContext");
        appContext.setAccessible(true);
        appContext.set(null, new OrderAheadApp());
    }

    @After
    public void tearDown() throws Exception {
        appContext.set(null, null);
    }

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
