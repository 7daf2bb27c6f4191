/*
 * Takes a guest who joined group 5001 as Robin Lee through checkout's Get notified row to the
 * sign-up screen. The test waits for the group's menu to load before opening item 12 by id and
 * adding it, then starts checkout through the navigator. On sign-up the guest's name fills the
 * first and last name fields as Robin and Lee. The button stays disabled until every field, the
 * confirmation included, is filled. Success logs the user in and gives the bag the new user's id.
 */
package com.calmevo.orderahead.jobs;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calmevo.orderahead.CheckoutActivity;
import com.calmevo.orderahead.GroupSignupActivity;
import com.calmevo.orderahead.ItemActivity;
import com.calmevo.orderahead.R;
import com.calmevo.orderahead.StoreListActivity;
import com.calmevo.orderahead.TestHost;
import com.calmevo.orderahead.app.ActivityNavigator;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.model.Bag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J26: a guest in a group signs up from checkout's "Get notified" row. */
@RunWith(RobolectricTestRunner.class)
public class GroupSignupTest {
    @Test
    public void guestSignsUpFromCheckout() throws Exception {
        TestHost.startServer();
        StoreListActivity home = TestHost.launch(TestHost.launcherIntent());
        Bag bag = GroupOrderTest.join("Robin Lee");
        // A one-element array lets the callback set the flag, since a captured local must be
        // effectively final.
        boolean[] menu = {false};
        bag.getMenu().refresh().done(m -> menu[0] = true);
        TestHost.waitFor("the group's menu", () -> menu[0]);
        ItemActivity bagel = TestHost.launch(new Intent(home, ItemActivity.class).putExtra("com.calmevo.orderahead.ITEM_SELECTION_ID", "12"));
        bagel.findViewById(R.id.bottom_button).performClick();
        TestHost.waitFor("a bagel in the bag", () -> bag.getTotalCount() == 1);
        ActivityNavigator.startCheckoutDefault(home);
        CheckoutActivity checkout = TestHost.launch(GroupOrderTest.started(home, CheckoutActivity.class));
        TestHost.waitFor("the checkout rows", () -> checkout.findViewById(R.id.notification_row) != null);
        // The label is a TextView without its own listener, so the code climbs through its parents
        // until one has a click listener, and that view is the row to tap.
        View notify = find(checkout.findViewById(R.id.shared_view_group), "Get notified on checkout");
        while (!notify.hasOnClickListeners()) notify = (View) notify.getParent();
        notify.performClick();
        GroupSignupActivity signup = TestHost.launch(GroupOrderTest.started(checkout, GroupSignupActivity.class));
        Button button = (Button) signup.findViewById(R.id.signup_button);
        assertEquals("Robin", ((EditText) signup.findViewById(R.id.signup_first_name)).getText().toString());
        assertEquals("Lee", ((EditText) signup.findViewById(R.id.signup_last_name)).getText().toString());
        assertFalse(button.isEnabled());
        ((EditText) signup.findViewById(R.id.signup_email)).setText("robin@example.com");
        ((EditText) signup.findViewById(R.id.signup_password)).setText("secret56");
        // Idling between typing and checking gives the screen time to update the button's state.
        TestHost.idle();
        assertFalse("disabled until all fields are filled", button.isEnabled());
        ((EditText) signup.findViewById(R.id.signup_confirm_password)).setText("secret56");
        TestHost.idle();
        assertTrue(button.isEnabled());
        button.performClick();
        TestHost.waitFor("the sign-up", signup::isFinishing);
        assertTrue(AppServices.getSession().isLoggedIn());
        assertEquals(AppServices.getSession().getUserId(), bag.getUserId());
        assertEquals(signup.getString(R.string.signup_toast_success), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Searches depth first, children in order, and returns the first TextView whose whole text
     * equals the given text, a Button included since it is a TextView; null if there is none.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
