package com.calmevo.orderahead.activitywrappers;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.calmevo.orderahead.app.ActionBarTint;
import com.calmevo.orderahead.app.AppServices;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every screen. Keeps the objects that want bus events while the screen is in front: the
 * activity itself and whatever registered with it (views register from their constructors, so
 * during setContentView). They are registered with the event bus in onResume and unregistered in
 * onPause.
 */
public class OrderAheadActivity extends AppCompatActivity {

    private final List<Object> subscribers = new ArrayList<>();

    // True between onResume and onPause, while the subscribers are on the bus
    private boolean busRegistered = false;

    /**
     * Adds a subscriber for the bus. One added while the screen is in front is registered at once.
     */
    public void register(Object subscriber) {
        if (!subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
            if (busRegistered) {
                AppServices.getEventBus().register(subscriber);
            }
        }
    }

    public void registerForEvents(Object subscriber) {
        register(subscriber);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The bus throws on registering an object twice; screens may call onResume again
        // themselves (e.g. on a configuration change).
        if (!busRegistered) {
            busRegistered = true;
            AppServices.getEventBus().register(this);
            for (Object subscriber : subscribers) {
                AppServices.getEventBus().register(subscriber);
            }
        }
    }

    @Override
    protected void onPause() {
        // The bus throws on unregistering an object it does not hold, so only what onResume
        // registered is unregistered.
        if (busRegistered) {
            busRegistered = false;
            AppServices.getEventBus().unregister(this);
            for (Object subscriber : subscribers) {
                AppServices.getEventBus().unregister(subscriber);
            }
        }
        super.onPause();
    }

    /**
     * Shows the up arrow and tints the action bar for the current order mode.
     */
    public void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
        }
        ActionBarTint.styleActionBar(this);
    }

    /**
     * Closes the screen; screens that hand a result back override this.
     */
    public void finishWithResult() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finishWithResult();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
