/*
 * Exercises the default tip settings reached from the account screen. Choosing no tip, a reminder,
 * a preset or a custom percentage, and moving the store share slider, each write straight to the
 * account preferences, which the test reads back after every change. It then reopens the settings
 * to check the choice is shown again, and opens a store to check that a new bag takes the same
 * tip. The h1600dp qualifier gives a tall screen, so the whole settings list is laid out and its
 * rows can be found.
 */
package com.calmevo.orderahead.jobs;

import android.support.v4.view.ViewPager;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import com.calmevo.orderahead.*;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.model.AccountManager;
import com.calmevo.orderahead.model.Bag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;

import static com.calmevo.orderahead.app.AccountNotifications.TipNotificationType.PICKUP;
import static com.calmevo.orderahead.jobs.AccountSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J22: the default tip (none, notification, percentage or custom, store share) is kept and applied to a new bag. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class TipSettingsTest {
    /**
     * The list on the pickup page of the current settings screen; open sets it and tap reads it,
     * so it must be set again after each open.
     */
    private ListView page;

    /**
     * Clicks the account row, follows the started intent into a new settings screen and keeps that
     * screen's first page in the field.
     */
    private TipSettingsActivity open(AccountActivity account) throws Exception {
        clickRow((ListView) account.findViewById(R.id.account_settings_list), "Default tip");
        TipSettingsActivity settings = follow(account);
        page = (ListView) ((ViewPager) settings.findViewById(R.id.tip_settings_pager)).findViewWithTag("tip-prep-types0");
        return settings;
    }

    private void tap(int id) {
        page.findViewById(id).performClick();
    }

    @Test
    public void defaultTipIsKeptAndAppliedToTheBag() throws Exception {
        signIn("alex@example.com", "secret12");
        AccountManager prefs = AppServices.getSession();
        AccountActivity account = launch(AccountActivity.class);
        TipSettingsActivity settings = open(account);
        clickRow(page, "No default");
        // Option codes as read back here: 0 for no default, 1 for a reminder, 2 for a percentage.
        assertEquals(0, prefs.readTipOption(PICKUP));
        clickRow(page, "Remind me to tip");
        assertEquals(1, prefs.readTipOption(PICKUP));
        page.performItemClick(null, page.getCount() - 1, 0); // the closing paragraph is no choice
        assertEquals(1, prefs.readTipOption(PICKUP));
        tap(R.id.tip_twenty_percent);
        // One tap on a preset stores both option 2 and the 20 percent.
        assertEquals("2 20", prefs.readTipOption(PICKUP) + " " + prefs.readTipPercent(PICKUP));

        tap(R.id.tip_custom);
        assertEquals(View.VISIBLE, page.findViewById(R.id.tip_amount_container).getVisibility());
        EditText amount = (EditText) page.findViewById(R.id.tip_amount);
        // a whole percentage: the field takes no decimals, which would be cut when stored
        assertEquals(0, amount.getInputType() & android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The custom text is a percentage, not dollars: "18" is stored as 18.
        amount.setText("18");
        ((SeekBar) page.findViewById(R.id.tip_split)).setProgress(8);
        // Slider progress 8 reads back as a 40 percent store share.
        assertEquals("18 40", prefs.readTipPercent(PICKUP) + " " + prefs.readTipStorePercent(PICKUP));

        // Mistake: clearing the custom percentage and pressing Done refills the stored value.
        amount.setText("");
        amount.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // idle lets the Done handling run, so the refill has happened before the field is read.
        TestHost.idle();
        assertEquals("18", amount.getText().toString());
        // The stored value stays 18, so clearing the field saved nothing.
        assertEquals(18, prefs.readTipPercent(PICKUP));
        shadowOf(settings).clickMenuItem(R.id.activity_done);
        // The Done menu item finishes the settings screen.
        assertTrue(settings.isFinishing());

        // Kept: opened again, custom 18 % is chosen.
        open(account);
        // The reopened screen rebuilds its state from the preferences, so the custom choice must
        // come back checked.
        assertTrue(((RadioButton) page.findViewById(R.id.tip_custom)).isChecked());
        assertEquals("18", ((EditText) page.findViewById(R.id.tip_amount)).getText().toString());

        // Applied: a pickup bag at a store that takes tips gets 18 %, 40 % of it for the store.
        StoreListActivity home = TestHost.launch(TestHost.launcherIntent());
        ListView stores = (ListView) home.findViewById(R.id.shared_view_list);
        // Stores load from the server, so the list is awaited before its row is clicked.
        TestHost.waitFor("the stores", () -> texts(stores).contains("Maple Street Bakery"));
        clickRow(stores, "Maple Street Bakery");
        // follow launches the intent queued by the store row, which opens the store and prepares
        // the bag.
        follow(home);
        Bag bag = AppServices.getBag();
        // The bag's tip is set asynchronously after the store opens, hence the wait.
        TestHost.waitFor("the default tip on the bag", () -> bag.getTip() != null);
        assertEquals("18 40", bag.getTip().getPercentage() + " " + bag.getTip().getStorePercentage());
    }
}
