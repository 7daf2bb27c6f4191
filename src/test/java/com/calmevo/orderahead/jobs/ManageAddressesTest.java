/*
 * Exercises the delivery-address screens against the stub server, with a tall screen so that every
 * list row is laid out. Each test reaches the address list from the account screen and keeps it in
 * the list controller. openRow opens the add form or an existing row and returns the started
 * address screen, which back closes to return to the list. The first test seeds an extra recent
 * address, then adds, rejects a bad zip, edits, survives a rotation while confirming, and removes.
 * It then checks both the stored copy and the server. The second empties the list and adds one
 * again.
 */
package com.calmevo.orderahead.jobs;

import android.widget.*;

import com.calmevo.orderahead.*;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.model.AccountManager;
import com.calmevo.orderahead.model.DeliveryAddress;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.calmevo.orderahead.jobs.AccountSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J18: saved and recent delivery addresses; add with autocomplete and geocoding, edit, remove after confirmation. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ManageAddressesTest {
    /**
     * Set by each test after opening the list from the account screen; listed and openRow need it
     * set first.
     */
    private ActivityController<DeliveryListActivity> list;

    private String listed() {
        return text(list.get());
    }

    /**
     * A null shown opens the add menu for a new address; otherwise the row whose text contains
     * shown is tapped.
     */
    private DeliveryAddressActivity openRow(String shown) throws Exception {
        if (shown == null) {
            shadowOf(list.get()).clickMenuItem(R.id.menu_add_address);
        } else {
            clickRow((ListView) list.get().findViewById(R.id.shared_view_list), shown);
        }
        return follow(list.get());
    }

    /** Types into the new address's street, picks the first suggestion and waits for it geocoded. */
    private static void pickSuggestion(DeliveryAddressActivity add, String typed) throws Exception {
        AutoCompleteTextView street = (AutoCompleteTextView) add.findViewById(R.id.address_main);
        street.setText(typed);
        TestHost.waitFor("suggestions", () -> street.getAdapter().getCount() > 0);
        // A throwaway ListView supplies the AdapterView argument the listener takes, so position 0
        // is picked as if the popup had been tapped.
        ListView suggestions = new ListView(add);
        suggestions.setAdapter(street.getAdapter());
        street.getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
        // The 94103 zip shows up only once the picked suggestion has been geocoded.
        TestHost.waitFor("the geocoded address", () -> text(add).contains("94103"));
    }

    private static boolean saveEnabled(DeliveryAddressActivity screen) {
        return screen.findViewById(R.id.save_address_button).isEnabled();
    }

    @Test
    public void addressesAreListedAddedEditedAndRemoved() throws Exception {
        startServer(seed -> {
            // Copies the second gazetteer entry, gives it id 3002 and saved false, and appends it
            // to the first user's addresses, so it is listed under Recent addresses.
            JsonObject recent = seed.getAsJsonArray("gazetteer").get(1).getAsJsonObject().deepCopy();
            recent.addProperty("id", 3002);
            recent.addProperty("saved", false);
            seed.getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("addresses").add(recent);
        });
        logIn("alex@example.com", "secret12");
        AccountActivity account = launch(AccountActivity.class);
        clickRow((ListView) account.findViewById(R.id.account_settings_list), "Home");
        list = open(account);
        TestHost.waitFor("the addresses", () -> listed().contains("Recent addresses"));
        // (?s) lets .* span lines. The order checked is the Saved header, Home, its street line,
        // the Recent header, then 300 Pine St.
        assertTrue(listed(), listed().matches("(?s)Saved addresses\nHome\n120 Maple St[^\n]*\nRecent addresses\n300 Pine St.*"));

        // Add: a suggestion is picked, geocoded, named and saved.
        DeliveryAddressActivity add = openRow(null);
        assertFalse(saveEnabled(add));
        pickSuggestion(add, "45 Oak");
        assertTrue(text(add), text(add).contains("Harbor City"));
        type(add, R.id.address_name, "Work");
        add.findViewById(R.id.save_address_button).performClick();
        back(list, add);
        assertTrue(listed(), listed().contains("Work\n45 Oak Ave, Harbor City, CA 94103"));

        // Mistake: Save stays disabled until the four fields are filled; a blank zip shows the invalid-zip dialog.
        DeliveryAddressActivity bad = openRow(null);
        type(bad, R.id.address_main, "8 Ridge Ave");
        type(bad, R.id.address_city, "Hill Town");
        type(bad, R.id.address_state, "CA");
        // Three of the four fields are filled, so Save stays disabled.
        assertFalse(saveEnabled(bad));
        // A single space counts as filled, which enables Save, but the zip is rejected once Save
        // is pressed.
        type(bad, R.id.address_zip, " ");
        assertTrue(saveEnabled(bad));
        bad.findViewById(R.id.save_address_button).performClick();
        assertTrue(dialogText(), dialogText().contains("Please enter a valid ZIP code."));
        press(BUTTON_POSITIVE);
        // The invalid form is closed by hand, since it was never saved.
        bad.finish();
        back(list, bad);

        DeliveryAddressActivity edit = openRow("Work");
        type(edit, R.id.address_name, "Office");
        edit.findViewById(R.id.save_address_button).performClick();
        back(list, edit);
        assertTrue(listed(), listed().contains("Office\n45 Oak Ave") && !listed().contains("Work"));

        clickRow((ListView) list.get().findViewById(R.id.shared_view_list), "Office");
        // Opened through a controller rather than follow so that the screen can be recreated
        // below.
        ActivityController<DeliveryAddressActivity> removing = open(list.get());
        shadowOf(removing.get()).clickMenuItem(R.id.remove);
        TestHost.idle();
        // turned while asked, the screen drops the question whose OK could no longer remove; asked again, it removes
        removing.recreate();
        TestHost.idle();
        DeliveryAddressActivity remove = removing.get();
        // After recreation no confirmation fragment remains, so the removal must be asked for
        // again.
        assertNull(remove.getSupportFragmentManager().findFragmentByTag("fragment_dialog"));
        shadowOf(remove).clickMenuItem(R.id.remove);
        press(BUTTON_POSITIVE);
        back(list, remove);
        assertTrue(listed(), !listed().contains("Office") && listed().contains("Home"));
        StringBuilder stored = new StringBuilder(); // what the next start reads before it fetches
        // A new AccountManager on the test context reads the locally stored addresses, which must
        // have Home first and no Office.
        for (DeliveryAddress kept : new AccountManager(TestHost.context()).getAddresses()) stored.append(kept.getDisplayName()).append('|');
        assertTrue(stored.toString(), stored.toString().startsWith("Home|") && !stored.toString().contains("Office"));
        AppServices.getSession().fetchAddresses((ok, addresses) -> { });
        // Two are left on the server: the seeded Home and the recent address 3002.
        TestHost.waitFor("the server's addresses", () -> AppServices.getSession().getAddresses().length == 2);
    }

    @Test
    public void theLastAddressRemovedLeavesTheEmptyListThatTakesANewOne() throws Exception {
        // An unchanged seed leaves Home as the only address, so removing it empties the list.
        startServer(seed -> { });
        logIn("alex@example.com", "secret12");
        AccountActivity account = launch(AccountActivity.class);
        clickRow((ListView) account.findViewById(R.id.account_settings_list), "Home");
        list = open(account);
        TestHost.waitFor("the address", () -> listed().contains("Home"));
        DeliveryAddressActivity remove = openRow("Home");
        shadowOf(remove).clickMenuItem(R.id.remove);
        press(BUTTON_POSITIVE);
        back(list, remove);
        TestHost.waitFor("the empty list", () -> listed().contains("No addresses"));

        DeliveryAddressActivity add = openRow(null);
        pickSuggestion(add, "45 Oak");
        // Saved without a name, the address is found in the list by its street.
        add.findViewById(R.id.save_address_button).performClick();
        back(list, add);
        TestHost.waitFor("the new address", () -> listed().contains("45 Oak Ave"));
    }
}
