/*
 * Picks a scheduled ready time an hour ahead from the bakery menu header, checks that it shows
 * there and at checkout, then tries a next-day time when the store is closed. The server is seeded
 * so pickup hours cover only the weekdays of now and of the chosen time. pick() taps a row, sets
 * the DateTimeView in the dialog that opens, presses Select and lets the looper run.
 */
package com.calmevo.orderahead.jobs;

import android.app.Activity;
import android.view.View;

import com.calmevo.orderahead.CheckoutActivity;
import com.calmevo.orderahead.R;
import com.calmevo.orderahead.TestHost;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.views.DateTimeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J6: a scheduled ready time from the picker, on the menu header and at checkout. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2000dp")
public class ReadyTimeTest {
    private static void pick(Activity screen, View row, Calendar time) throws Exception {
        BagSteps.click(row);
        DateTimeView picker = BagSteps.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), DateTimeView.class);
        picker.setTime(time);
        BagSteps.dialogButton("Select");
        TestHost.idle();
    }

    /**
     * Adds the minutes, then rounds down to a five-minute mark: 14:37 plus 60 gives 15:37, which
     * becomes 15:35.
     */
    private static Calendar minutesFromNow(int minutes) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, minutes);
        time.set(Calendar.MINUTE, time.get(Calendar.MINUTE) / 5 * 5);
        return time;
    }

    @Test
    public void scheduledTimeShowsOnMenuAndCheckout() throws Exception {
        // the bakery's pickup counter opens only today (and on the day of the chosen time)
        Calendar now = Calendar.getInstance();
        Calendar later = minutesFromNow(60);
        // Joins the three-letter US day names of now and of the chosen time, for example MonMon,
        // or MonTue when the hour crosses midnight; open 0 to close 1440 spans the whole day in
        // minutes.
        String days = new SimpleDateFormat("EEE", Locale.US).format(now.getTime()) + new SimpleDateFormat("EEE", Locale.US).format(later.getTime());
        TestHost.startServer(BagSteps.seedWith(seed -> BagSteps.store(seed, 101).getAsJsonObject("hours").add("0",
                com.google.gson.JsonParser.parseString("[{\"days\": \"" + days + "\", \"open\": 0, \"close\": 1440}]"))));
        Activity menu = CheckoutTest.signedInMenu("alex@example.com", "secret12", "Maple Street Bakery");

        pick(menu, BagSteps.find(menu, "Ready in .*"), later);
        String shown = new SimpleDateFormat("h:mm a", Locale.US).format(later.getTime());
        // The header should read Today at, followed by the chosen time in the same US h:mm a
        // format.
        BagSteps.waitFor("the time row", () -> BagSteps.find(menu, "Today at " + shown) != null);
        assertTrue(AppServices.getBag().getTimeSlot().hasScheduled());

        Activity croissant = BagSteps.openItem(menu, "Breakfast", "Butter Croissant");
        BagSteps.click(croissant.findViewById(R.id.bottom_button));
        BagSteps.click(menu.findViewById(R.id.checkout_button));
        Activity checkout = BagSteps.follow(menu);
        assertTrue(checkout instanceof CheckoutActivity);
        BagSteps.waitFor("the checkout", () -> BagSteps.find(checkout, "Place .* order.*") != null);
        android.view.View timeRow = BagSteps.find(checkout, ".*" + shown + ".*");
        assertTrue(TestHost.screenText(checkout), timeRow != null);

        // the mistake: a time on the next day, when the counter is closed
        Calendar closed = (Calendar) later.clone();
        // One day after the chosen time, at noon; that weekday is not among the seeded days, so
        // the store counts as closed then.
        closed.add(Calendar.DATE, 1);
        closed.set(Calendar.HOUR_OF_DAY, 12);
        closed.set(Calendar.MINUTE, 0);
        pick(checkout, timeRow, closed);
        BagSteps.waitFor("the notice", () -> BagSteps.dialogText().contains("The store is not open at that time."));
        BagSteps.dialogButton("OK");
        // After the refused pick, the bag keeps the earlier time and the checkout row still shows
        // it.
        assertEquals(shown, new SimpleDateFormat("h:mm a", Locale.US).format(AppServices.getBag().getTimeSlot().getScheduledTime().getTime()));
        assertTrue(BagSteps.find(checkout, ".*" + shown + ".*") != null);
    }
}
