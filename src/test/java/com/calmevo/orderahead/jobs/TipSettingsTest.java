package com.calmevo.orderahead.jobs;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.calmevo.orderahead.AccountActivity;
import com.calmevo.orderahead.R;
import com.calmevo.orderahead.TestHost;
import com.calmevo.orderahead.TipSettingsActivity;
import com.calmevo.orderahead.app.AccountNotifications.TipNotificationType;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.model.AccountManager;
import com.calmevo.orderahead.model.Bag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J22: the default tip (none, notification, percentage or custom, store share) is kept and applied to a new bag. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class TipSettingsTest {
    private ListView page;

    private void clickOption(int position) {
        page.performItemClick(page.getChildAt(position), position, position);
        TestHost.idle();
    }

    private TipSettingsActivity open(AccountActivity account) throws Exception {
        AccountSteps.clickRow((ListView) account.findViewById(R.id.account_settings_list), "Default tip");
        TipSettingsActivity settings = AccountSteps.follow(account);
        page = (ListView) ((ViewPager) settings.findViewById(R.id.tip_settings_pager)).findViewWithTag("tip-prep-types0");
        return settings;
    }

    @Test
    public void defaultTipIsKeptAndAppliedToTheBag() throws Exception {
        AccountSteps.signIn("alex@example.com", "secret12");
        AccountManager prefs = AppServices.getSession();
        AccountActivity account = TestHost.launch(new Intent(TestHost.context(), AccountActivity.class));
        TipSettingsActivity settings = open(account);

        clickOption(0);
        assertEquals(0, prefs.readPreference(TipNotificationType.PICKUP));
        clickOption(1);
        assertEquals(1, prefs.readPreference(TipNotificationType.PICKUP));
        page.findViewById(R.id.tip_twenty_percent).performClick();
        assertEquals(2, prefs.readPreference(TipNotificationType.PICKUP));
        assertEquals(20, prefs.readAltPreference(TipNotificationType.PICKUP));

        page.findViewById(R.id.tip_custom).performClick();
        EditText amount = (EditText) page.findViewById(R.id.tip_amount);
        assertEquals(View.VISIBLE, page.findViewById(R.id.tip_amount_container).getVisibility());
        amount.setText("18");
        ((SeekBar) page.findViewById(R.id.tip_split)).setProgress(8);
        assertEquals(18, prefs.readAltPreference(TipNotificationType.PICKUP));
        assertEquals(40, prefs.readOtherPreference(TipNotificationType.PICKUP));

        // Mistake: clearing the custom percentage and pressing Done refills the stored value.
        amount.setText("");
        amount.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestHost.idle();
        assertEquals("18", amount.getText().toString());
        assertEquals(18, prefs.readAltPreference(TipNotificationType.PICKUP));

        shadowOf(settings).clickMenuItem(R.id.activity_done);
        assertTrue(settings.isFinishing());

        // Kept: opened again, custom 18 % is chosen.
        open(account);
        assertTrue(((RadioButton) page.findViewById(R.id.tip_custom)).isChecked());
        assertEquals("18", ((EditText) page.findViewById(R.id.tip_amount)).getText().toString());

        // Applied: a pickup bag at a store that takes tips gets 18 %, 40 % of it to the store.
        ListView stores = (ListView) TestHost.launch(TestHost.launcherIntent()).findViewById(R.id.shared_view_list);
        TestHost.waitFor("the stores", () -> stores.getAdapter() != null && AccountSteps.texts(stores).contains("Maple Street Bakery"));
        AccountSteps.clickRow(stores, "Maple Street Bakery");
        AccountSteps.follow((android.app.Activity) stores.getContext());
        Bag bag = AppServices.getDataStore();
        TestHost.waitFor("the default tip on the bag", () -> bag.getTip() != null);
        assertEquals(18, bag.getTip().getPercentage());
        assertEquals(40, bag.getTip().getStorePercentage());
    }
}
