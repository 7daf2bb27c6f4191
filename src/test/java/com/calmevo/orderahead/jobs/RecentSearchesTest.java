package com.calmevo.orderahead.jobs;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.calmevo.orderahead.StoreAddressSearchProvider;
import com.calmevo.orderahead.StoreListActivity;
import com.calmevo.orderahead.StoreSearchProvider;
import com.calmevo.orderahead.R;
import com.calmevo.orderahead.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.calmevo.orderahead.jobs.BrowseStoresTest.openHome;
import static com.calmevo.orderahead.jobs.SearchStoresTest.form;
import static com.calmevo.orderahead.jobs.SearchStoresTest.submit;
import static com.calmevo.orderahead.jobs.SearchStoresTest.typeQuery;
import static org.junit.Assert.assertEquals;

/** J3: submitted queries and typed addresses are kept by the two providers and offered back. */
@RunWith(RobolectricTestRunner.class)
public class RecentSearchesTest {

    static List<String> offered(Uri uri) {
        List<String> out = new ArrayList<>();
        Cursor c = TestHost.context().getContentResolver().query(uri, null, null, new String[] {""}, null);
        while (c.moveToNext()) {
            out.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
        }
        c.close();
        return out;
    }

    static void search(StoreListActivity home, String query, String address, String expected) throws Exception {
        typeQuery(home, query);
        form(home).getChildAt(1).performClick();
        TestHost.idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) home.getSupportFragmentManager()
                .findFragmentByTag("fragment_dialog")).getDialog();
        ((TextView) dialog.findViewById(R.id.address_field)).setText(address);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        submit(home, expected, expected);
    }

    @Test
    public void queriesAndTypedAddressesAreOfferedBackNewestFirst() throws Exception {
        TestHost.startServer();
        StoreListActivity home = openHome();
        search(home, "bakery", "120 Maple St, Harbor City, CA", "Maple Street Bakery");
        Thread.sleep(5);
        search(home, "noodle", "250 Pine St, Harbor City, CA", "Lotus Noodle House");

        Uri addresses = Uri.parse("content://" + StoreAddressSearchProvider.getAuthority()
                + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        assertEquals("[noodle, bakery]", offered(StoreSearchProvider.getSuggestionsUri()).toString());
        assertEquals("[250 Pine St, Harbor City, CA, 120 Maple St, Harbor City, CA]", offered(addresses).toString());

        // the search form offers the earlier queries while typing
        typeQuery(home, "");
        android.widget.AutoCompleteTextView field = (android.widget.AutoCompleteTextView) form(home).getChildAt(0);
        ((android.widget.Filterable) field.getAdapter()).getFilter().filter("noo");
        TestHost.waitFor("the suggestions", () -> field.getAdapter().getCount() == 1);
        assertEquals("noodle", ((android.widget.CursorAdapter) field.getAdapter())
                .convertToString((Cursor) field.getAdapter().getItem(0)).toString());
    }
}
