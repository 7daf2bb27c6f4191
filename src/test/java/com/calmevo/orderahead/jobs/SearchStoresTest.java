package com.calmevo.orderahead.jobs;

import android.app.AlertDialog;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calmevo.orderahead.R;
import com.calmevo.orderahead.StoreListActivity;
import com.calmevo.orderahead.StoreSearchProvider;
import com.calmevo.orderahead.TestHost;
import com.calmevo.orderahead.views.SearchSectionView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.calmevo.orderahead.jobs.BrowseStoresTest.openHome;
import static com.calmevo.orderahead.jobs.BrowseStoresTest.rowFor;
import static com.calmevo.orderahead.jobs.BrowseStoresTest.storeList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2: searching stores from the search form (query, address, time, type), submitted and cancelled. */
@RunWith(RobolectricTestRunner.class)
public class SearchStoresTest {

    @Before
    public void setUp() throws Exception {
        TestHost.startServer();
    }

    static SearchSectionView form(StoreListActivity home) {
        return (SearchSectionView) home.findViewById(R.id.custom_search_section);
    }

    static void typeQuery(StoreListActivity home, String query) {
        shadowOf(home).clickMenuItem(R.id.search);
        TestHost.idle();
        ((EditText) form(home).getChildAt(0)).setText(query);
    }

    static void submit(StoreListActivity home, String waitingFor, String name) throws Exception {
        shadowOf(home).clickMenuItem(R.id.menu_go);
        TestHost.waitFor(waitingFor, () -> rowFor(storeList(home), name) >= 0);
    }

    static int suggestionCount(String query) {
        Cursor c = TestHost.context().getContentResolver().query(StoreSearchProvider.getSuggestionsUri(),
                null, null, new String[] {query}, null);
        int n = c == null ? 0 : c.getCount();
        if (c != null) c.close();
        return n;
    }

    @Test
    public void searchesByQueryAddressTimeAndTypeAndCancels() throws Exception {
        StoreListActivity home = openHome();

        typeQuery(home, "bakery");
        // address through the address dialog
        form(home).getChildAt(1).performClick();
        TestHost.idle();
        DialogFragment addressDialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("fragment_dialog");
        AlertDialog dialog = (AlertDialog) addressDialog.getDialog();
        ((TextView) dialog.findViewById(R.id.address_field)).setText("120 Maple St, Harbor City, CA");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        // ready time through the date picker
        form(home).getChildAt(2).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) picker.findViewById(R.id.date_picker_spinner)).setSelection(2);
        TestHost.idle();
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        // pickup only, in the draft
        ((Spinner) home.findViewById(R.id.spinner)).setSelection(1);
        TestHost.idle();
        submit(home, "the bakery", "Maple Street Bakery");
        assertEquals(-1, rowFor(storeList(home), "Lotus Noodle House"));
        String screen = TestHost.screenText(home);
        assertTrue(screen, screen.contains("bakery\n120 Maple St, Harbor City, CA\nBy "));
        assertTrue(screen, screen.contains("Pickup\n"));
        assertEquals(1, suggestionCount("bakery"));

        // a second query, cancelled with back: the shown search and list stay
        typeQuery(home, "noodle");
        home.onBackPressed();
        TestHost.idle();
        assertEquals("bakery", ((EditText) form(home).getChildAt(0)).getText().toString());
        assertTrue(rowFor(storeList(home), "Maple Street Bakery") >= 0);
        assertEquals(0, suggestionCount("noodle"));

        // a second submitted query
        typeQuery(home, "pizza");
        submit(home, "the pizza place", "Ridge Pizza");
        assertEquals(1, suggestionCount("pizza"));
    }

    @Test
    public void blankQueryIsNeitherSavedNorSearchedAsText() throws Exception {
        StoreListActivity home = openHome();
        typeQuery(home, "   ");
        shadowOf(home).clickMenuItem(R.id.menu_go);
        TestHost.waitFor("the full list", () -> rowFor(storeList(home), "Maple Street Bakery") >= 0
                && rowFor(storeList(home), "Lotus Noodle House") >= 0);
        assertEquals(0, suggestionCount(""));
    }
}
