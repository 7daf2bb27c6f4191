package com.calmevo.orderahead.jobs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.calmevo.orderahead.AccountActivity;
import com.calmevo.orderahead.DeliveryAddressActivity;
import com.calmevo.orderahead.DeliveryListActivity;
import com.calmevo.orderahead.R;
import com.calmevo.orderahead.TestHost;
import com.calmevo.orderahead.app.AppServices;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18: saved and recent delivery addresses; add with autocomplete and geocoding, edit, remove after confirmation. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ManageAddressesTest {
    private ActivityController<DeliveryListActivity> list;

    private String listed() {
        return TestHost.screenText(list.get());
    }

    private DeliveryAddressActivity openAdd() throws Exception {
        shadowOf(list.get()).clickMenuItem(R.id.menu_add_address);
        return AccountSteps.<DeliveryAddressActivity>open(list.get()).get();
    }

    private static void type(DeliveryAddressActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void addressesAreListedAddedEditedAndRemoved() throws Exception {
        AccountSteps.startServer(seed -> {
            JsonObject recent = seed.getAsJsonArray("gazetteer").get(1).getAsJsonObject().deepCopy();
            recent.addProperty("id", 3002);
            recent.addProperty("saved", false);
            seed.getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("addresses").add(recent);
        });
        AccountSteps.logIn("alex@example.com", "secret12");
        AccountActivity account = TestHost.launch(new Intent(TestHost.context(), AccountActivity.class));
        AccountSteps.clickRow((ListView) account.findViewById(R.id.account_settings_list), "Home");
        list = AccountSteps.open(account);
        TestHost.waitFor("the addresses", () -> listed().contains("Recent addresses"));
        System.out.println("=== addresses ===\n" + listed());
        assertTrue(listed(), listed().matches("(?s).*Saved addresses\nHome\n120 Maple St.*Recent addresses\n300 Pine St.*"));

        // Add one: a suggestion is picked, geocoded, named and saved.
        DeliveryAddressActivity add = openAdd();
        assertFalse(add.findViewById(R.id.save_address_button).isEnabled());
        AutoCompleteTextView street = (AutoCompleteTextView) add.findViewById(R.id.address_main);
        street.setText("45 Oak");
        TestHost.waitFor("suggestions", () -> street.getAdapter().getCount() > 0);
        ListView suggestions = new ListView(add);
        suggestions.setAdapter(street.getAdapter());
        street.getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
        TestHost.waitFor("the geocoded address", () -> "94103".equals(((EditText) add.findViewById(R.id.address_zip)).getText().toString()));
        assertTrue(TestHost.screenText(add), TestHost.screenText(add).contains("Harbor City"));
        type(add, R.id.address_name, "Work");
        add.findViewById(R.id.save_address_button).performClick();
        AccountSteps.back(list, add);
        assertTrue(listed(), listed().contains("Work\n45 Oak Ave, Harbor City, CA 94103"));

        // Mistake: Save stays disabled until the four fields are filled; a blank zip shows the invalid-zip dialog.
        DeliveryAddressActivity bad = openAdd();
        type(bad, R.id.address_main, "8 Ridge Ave");
        type(bad, R.id.address_city, "Hill Town");
        type(bad, R.id.address_state, "CA");
        assertFalse(bad.findViewById(R.id.save_address_button).isEnabled());
        type(bad, R.id.address_zip, " ");
        assertTrue(bad.findViewById(R.id.save_address_button).isEnabled());
        bad.findViewById(R.id.save_address_button).performClick();
        AlertDialog zip = AccountSteps.dialog();
        assertTrue(AccountSteps.dialogText(zip), AccountSteps.dialogText(zip).contains(bad.getString(R.string.address_invalid_zip)));
        AccountSteps.press(zip, DialogInterface.BUTTON_POSITIVE);
        bad.finish();
        AccountSteps.back(list, bad);

        // Edit it: a new name.
        AccountSteps.clickRow((ListView) list.get().findViewById(R.id.shared_view_list), "Work");
        DeliveryAddressActivity edit = AccountSteps.<DeliveryAddressActivity>open(list.get()).get();
        type(edit, R.id.address_name, "Office");
        edit.findViewById(R.id.save_address_button).performClick();
        AccountSteps.back(list, edit);
        assertTrue(listed(), listed().contains("Office\n45 Oak Ave") && !listed().contains("Work"));

        // Remove it after confirming.
        AccountSteps.clickRow((ListView) list.get().findViewById(R.id.shared_view_list), "Office");
        DeliveryAddressActivity remove = AccountSteps.<DeliveryAddressActivity>open(list.get()).get();
        shadowOf(remove).clickMenuItem(R.id.remove);
        AccountSteps.press(AccountSteps.dialog(), DialogInterface.BUTTON_POSITIVE);
        AccountSteps.back(list, remove);
        assertTrue(listed(), !listed().contains("Office") && listed().contains("Home"));
        AppServices.getSession().fetchAddresses((ok, addresses) -> { });
        TestHost.waitFor("the server's addresses", () -> AppServices.getSession().getAddresses().length == 2);
    }
}
