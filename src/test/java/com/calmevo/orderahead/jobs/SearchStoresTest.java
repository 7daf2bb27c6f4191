/*
 * Drives the home screen's search form. typeQuery opens the form from the search menu item and
 * fills the query field, typeAddress fills the address dialog, submit presses go and waits for a
 * named store's row, and suggestionCount counts saved queries that match a text. The first test
 * submits a full search, cancels a second one with back and submits a third; the second test
 * checks that a blank query is not saved. A fresh stub server starts before each test.
 */
package com.calmevo.orderahead.jobs;

import android.app.*;
import android.database.*;
import android.widget.*;
import com.calmevo.orderahead.*;
import com.calmevo.orderahead.views.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.*;
import static com.calmevo.orderahead.jobs.Jobs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J2: searching stores from the search form (query, address, time, type), submitted and cancelled. */
@RunWith(RobolectricTestRunner.class)
public class SearchStoresTest {

	@Before
	public void setUp() throws Exception {
		TestHost.startServer();
	}

	/**
	 * The helpers rely on the form's children by position: 0 is the query field, 1 the address row
	 * and 2 the date row.
	 */
	static SearchSectionView form(StoreListActivity home) {
		return (SearchSectionView) home.findViewById(R.id.custom_search_section);
	}

	static void typeQuery(StoreListActivity home, String query) {
		shadowOf(home).clickMenuItem(R.id.search);
		TestHost.idle();
		((EditText) form(home).getChildAt(0)).setText(query);
	}

	/** Types the address into the form's address dialog. */
	static void typeAddress(StoreListActivity home, String address) {
		form(home).getChildAt(1).performClick();
		TestHost.idle();
		AlertDialog dialog = (AlertDialog) dialog(home).getDialog();
		((TextView) dialog.findViewById(R.id.address_field)).setText(address);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestHost.idle();
	}

	static void submit(StoreListActivity home, String name) throws Exception {
		shadowOf(home).clickMenuItem(R.id.menu_go);
		TestHost.waitFor(name, () -> rowFor(home, name) >= 0);
	}

	static int suggestionCount(String query) {
		try (Cursor c = TestHost.context().getContentResolver().query(StoreSearchProvider.getSuggestionsUri(),
				null, null, new String[] {query}, null)) {
			return c.getCount();
		}
	}

	@Test
	public void searchesByQueryAddressTimeAndTypeAndCancels() throws Exception {
		StoreListActivity home = openHome();
		typeQuery(home, "bakery");
		typeAddress(home, "120 Maple St, Harbor City, CA");
		// ready by tomorrow, through the date picker
		form(home).getChildAt(2).performClick();
		// The picker is taken as the most recently shown dialog, so no other dialog may open
		// between the tap and this line.
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		((Spinner) picker.findViewById(R.id.date_picker_spinner)).setSelection(2);
		TestHost.idle();
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// pickup only, in the draft
		((Spinner) home.findViewById(R.id.spinner)).setSelection(1);
		TestHost.idle();
		submit(home, "Maple Street Bakery");
		assertEquals(-1, rowFor(home, "Lotus Noodle House"));
		String screen = TestHost.screenText(home);
		// The screen text must start with the chosen order type and then list the query, the
		// address and a By date line.
		assertTrue(screen, screen.startsWith("Pickup\n") && screen.contains("bakery\n120 Maple St, Harbor City, CA\nBy "));
		assertEquals(1, suggestionCount("bakery"));

		// another query, cancelled with back: the shown search and list stay
		typeQuery(home, "noodle");
		home.onBackPressed();
		TestHost.idle();
		assertEquals("bakery", ((EditText) form(home).getChildAt(0)).getText().toString());
		assertTrue(rowFor(home, "Maple Street Bakery") >= 0);
		// The query cancelled with back was never saved, so it offers no suggestion.
		assertEquals(0, suggestionCount("noodle"));

		typeQuery(home, "pizza");
		submit(home, "Ridge Pizza");
		assertEquals(1, suggestionCount("pizza"));
	}

	@Test
	public void blankQueryIsNeitherSavedNorSearchedAsText() throws Exception {
		StoreListActivity home = openHome();
		typeQuery(home, "   ");
		shadowOf(home).clickMenuItem(R.id.menu_go);
		// A blank query is searched as no text at all, so both stores show.
		TestHost.waitFor("the full list", () -> rowFor(home, "Maple Street Bakery") >= 0
				&& rowFor(home, "Lotus Noodle House") >= 0);
		// With an empty filter, any saved query would be counted, so zero means nothing was saved.
		assertEquals(0, suggestionCount(""));
	}
}
