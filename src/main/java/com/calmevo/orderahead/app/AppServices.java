/*
 * Static accessors for app-wide objects: each casts the application from
 * OrderAheadApp.getInstance() to OrderAheadApp and returns its session manager, bag or event bus.
 * The string helpers find a string resource id by field name through reflection on
 * ResourceIds.StringIds and load its text, giving an empty string whenever the lookup yields 0.
 */
package com.calmevo.orderahead.app;

import android.app.Application;
import android.content.Context;

import com.calmevo.orderahead.OrderAheadApp;
import com.calmevo.orderahead.ResourceIds;
import com.calmevo.orderahead.model.AccountManager;
import com.calmevo.orderahead.model.Bag;

public class AppServices {
    public static Application application() {
        return OrderAheadApp.getInstance();
    }

    public static AccountManager getSession() {
        return (((OrderAheadApp) application()).getSessionManager());
    }

    public static Bag getBag() {
        return (((OrderAheadApp) application()).getBag());
    }

    public static com.squareup.otto.Bus getEventBus() {
        return (((OrderAheadApp) application()).getBus());
    }

    public static int getIdByName(String type) {
        int id = 0;
        try {
            // getField finds only public fields, and get ignores its argument for a static field,
            // so 0 is just a placeholder receiver; the boxed value is unboxed into id.
            id = (Integer) (ResourceIds.StringIds.class.getField(type).get(0));
        } catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException exception) {
            // an unknown name resolves to 0
            id = 0;
        }
        return id;
    }

    public static String getStringByName(String type) {
        int id = getIdByName(type);
        return getStringById(id);
    }

    public static String getStringById(int id) {
        // Id 0 never reaches getString, so a missing name gives "" rather than a resource lookup
        // for id 0.
        return id != 0 ? getContext().getString(id) : "";
    }

    public static Context getContext() {
        return OrderAheadApp.getAppContext();
    }
}
