/*
 * Runs two store searches from the home screen's form and reads both suggestion providers back,
 * newest first. offered() queries a provider with one empty selection argument and collects the
 * query column of every row it returns.
 */
package com.calmevo.orderahead.jobs;

import android.app.*;
import android.database.*;
import android.net.*;
import android.widget.*;
import com.calmevo.orderahead.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import java.util.*;
import static com.calmevo.orderahead.jobs.Jobs.openHome;
import static com.calmevo.orderahead.jobs.SearchStoresTest.*;
import static org.junit.Assert.assertEquals;

/** J3: submitted queries and typed addresses are kept by the two providers and offered back. */
@RunWith(RobolectricTestRunner.class)
public class RecentSearchesTest {

	static List<String> offered(Uri uri) {
		List<String> out = new ArrayList<>();
		try (Cursor c = TestHost.context().getContentResolver().query(uri, null, null, new String[] {""}, null)) {
			while (c.moveToNext()) {
				out.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
			}
		}
		return out;
	}

	@Test
	public void queriesAndTypedAddressesAreOfferedBackNewestFirst() throws Exception {
		TestHost.startServer();
		StoreListActivity home = openHome();
		typeQuery(home, "bakery");
		typeAddress(home, "120 Maple St, Harbor City, CA");
		submit(home, "Maple Street Bakery");
		// Puts a gap in time between the two searches before their newest-first order is checked.
		Thread.sleep(5);
		typeQuery(home, "noodle");
		typeAddress(home, "250 Pine St, Harbor City, CA");
		submit(home, "Lotus Noodle House");

		assertEquals("[noodle, bakery]", offered(StoreSearchProvider.getSuggestionsUri()).toString());
		assertEquals("[250 Pine St, Harbor City, CA, 120 Maple St, Harbor City, CA]", offered(Uri.parse("content://"
				+ StoreAddressSearchProvider.getAuthority() + "/" + SearchManager.SUGGEST_URI_PATH_QUERY)).toString());

		// the search form offers the earlier queries while typing
		typeQuery(home, "");
		// The query field is the search form's first child.
		AutoCompleteTextView field = (AutoCompleteTextView) form(home).getChildAt(0);
		((CursorAdapter) field.getAdapter()).getFilter().filter("noo");
		// Of the saved queries, only noodle matches noo, so the adapter should settle at one row.
		TestHost.waitFor("the suggestions", () -> field.getAdapter().getCount() == 1);
		assertEquals("noodle", ((CursorAdapter) field.getAdapter()).convertToString((Cursor) field.getAdapter().getItem(0)));
	}
}
