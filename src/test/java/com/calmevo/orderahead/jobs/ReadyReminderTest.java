/*
 * Places croissant orders at the bakery with a pickup reminder chosen on the reminder screen, then
 * checks the alarms that follow. orderWithReminder drives the menu, bag, checkout and reminder
 * screens in that order, places the order and returns the scheduled alarms. The test fires the
 * first alarm to post the countdown notification, fires the repeating update alarm, and sends the
 * notification's tap intent to check that it opens the order's status screen.
 */
package com.calmevo.orderahead.jobs;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.calmevo.orderahead.NotificationTimeActivity;
import com.calmevo.orderahead.OrderInformationActivity;
import com.calmevo.orderahead.R;
import com.calmevo.orderahead.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J12: the reminder chosen at checkout sets the alarm whose receiver posts the countdown. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2000dp")
public class ReadyReminderTest {
    /** Orders a croissant with the reminder row set to the given choice; returns the alarms. */
    private static List<ShadowAlarmManager.ScheduledAlarm> orderWithReminder(Activity menu, String choice) throws Exception {
        Activity croissant = BagSteps.openItem(menu, "Breakfast", "Butter Croissant");
        BagSteps.click(croissant.findViewById(R.id.bottom_button));
        BagSteps.click(menu.findViewById(R.id.checkout_button));
        Activity checkout = BagSteps.follow(menu);
        BagSteps.waitFor("the checkout", () -> BagSteps.find(checkout, "Place .* order.*") != null);
        // The reminder row opens the reminder screen, the choice is saved by the done menu item,
        // and returnTo brings checkout back before the order button is pressed.
        BagSteps.click(checkout.findViewById(R.id.notification_row));
        Activity reminder = BagSteps.follow(checkout);
        assertTrue(reminder instanceof NotificationTimeActivity);
        BagSteps.click(BagSteps.find(reminder, choice));
        shadowOf(reminder).clickMenuItem(R.id.activity_done);
        BagSteps.returnTo(checkout);
        BagSteps.click(checkout.findViewById(R.id.bottom_button));
        BagSteps.waitFor("the order", checkout::isFinishing);
        BagSteps.follow(checkout);
        // These are all the alarms scheduled so far, not just this order's, so the counts in the
        // test also take in any earlier order.
        AlarmManager alarms = (AlarmManager) TestHost.context().getSystemService(Context.ALARM_SERVICE);
        return shadowOf(alarms).getScheduledAlarms();
    }

    @Test
    public void reminderPostsTheCountdownThatOpensTheOrder() throws Exception {
        TestHost.startServer();
        Activity menu = CheckoutTest.signedInMenu("alex@example.com", "secret12", "Maple Street Bakery");

        // the mistake: "None" places the order without an alarm
        assertEquals(0, orderWithReminder(menu, "None").size());

        // after an order the user starts again from the home screen
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = orderWithReminder(BagSteps.openStore("Maple Street Bakery"), "5 minutes before pickup");
        assertEquals(1, scheduled.size());
        // ready in 10 minutes, reminded 5 minutes before
        long inMinutes = (scheduled.get(0).triggerAtTime - System.currentTimeMillis()) / 60000;
        // Whole minutes until the alarm, truncated: 4 min 50 s reads as 4, so the range 3 to 5
        // allows for time spent placing the order.
        assertTrue("alarm in " + inMinutes, inMinutes >= 3 && inMinutes <= 5);

        // Sending the alarm's pending intent runs its receiver, which posts the notification; the
        // notification is polled for rather than read at once.
        scheduled.get(0).operation.send();
        NotificationManager notifications = (NotificationManager) TestHost.context().getSystemService(Context.NOTIFICATION_SERVICE);
        TestHost.waitFor("the notification", () -> shadowOf(notifications).getAllNotifications().size() > 0);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Your order at Maple Street Bakery", shadowOf(shown).getContentTitle().toString());
        assertTrue(shadowOf(shown).getContentText().toString(), shadowOf(shown).getContentText().toString().matches("Ready in \\d+ minutes?"));

        // updated each minute until ready: a repeating one-minute alarm rewrites it
        AlarmManager alarms = (AlarmManager) TestHost.context().getSystemService(Context.ALARM_SERVICE);
        // The next scheduled alarm is expected to be the one-minute repeating update; sending it
        // must rewrite the same notification, so the count stays at one.
        ShadowAlarmManager.ScheduledAlarm update = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(60000, update.interval);
        update.operation.send();
        TestHost.idle();
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // tapping it opens the order's status over the home screen
        shown.contentIntent.send();
        TestHost.idle();
        // The tap intent starts the status screen from the application, so the started intent is
        // read from the application's shadow, not from an activity's.
        Intent status = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OrderInformationActivity.class.getName(), status.getComponent().getClassName());
        assertTrue(status.getBooleanExtra("com.calmevo.orderahead.FROM_REMINDER_NOTIFICATION", false));
        Activity statusScreen = BagSteps.start(status);
        assertTrue(!statusScreen.isFinishing());
    }
}
