package com.calmevo.orderahead.jobs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.calmevo.orderahead.AccountActivity;
import com.calmevo.orderahead.AddCardActivity;
import com.calmevo.orderahead.CardActivity;
import com.calmevo.orderahead.CardListActivity;
import com.calmevo.orderahead.R;
import com.calmevo.orderahead.TestHost;
import com.calmevo.orderahead.app.AppServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J17: the account's cards: list, add, Personal/Business, default, remove after confirmation. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ManageCardsTest {
    private ActivityController<CardListActivity> list;

    private String listed() {
        return TestHost.screenText(list.get());
    }

    private ListView rows() {
        return (ListView) list.get().findViewById(R.id.shared_view_list);
    }

    @Test
    public void cardsAreAddedEditedMadeDefaultAndRemoved() throws Exception {
        AccountSteps.signIn("alex@example.com", "secret12");
        AccountActivity account = TestHost.launch(new Intent(TestHost.context(), AccountActivity.class));
        AccountSteps.clickRow((ListView) account.findViewById(R.id.account_settings_list), "Visa ending in 4242");
        list = AccountSteps.open(account);
        TestHost.waitFor("the cards", () -> listed().contains("Visa ending in 4242"));

        // Add a second card.
        shadowOf(list.get()).clickMenuItem(R.id.menu_add_card);
        ActivityController<AddCardActivity> add = AccountSteps.open(list.get());
        int[] ids = {R.id.add_card_number, R.id.add_card_expiration_month, R.id.add_card_expiration_year, R.id.add_card_cvc, R.id.add_card_zipcode};
        String[] values = {"5555 5555 5555 4444", "08", "2031", "123", "94110"};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) add.get().findViewById(ids[i])).setText(values[i]);
        }
        add.get().findViewById(R.id.add_card_button).performClick();
        AccountSteps.back(list, add.get());
        System.out.println("=== cards ===\n" + listed());
        assertTrue(listed(), listed().contains("Visa ending in 4242") && listed().contains("MasterCard ending in 4444"));

        // Open the Visa card, make it Business and save.
        AccountSteps.clickRow(rows(), "Visa ending in 4242");
        ActivityController<CardActivity> card = AccountSteps.open(list.get());
        card.get().findViewById(R.id.card_business).performClick();
        ((android.widget.Button) findByText(card.get(), "Save")).performClick();
        AccountSteps.back(list, card.get());
        System.out.println("=== cards ===\n" + listed());
        assertTrue(listed(), listed().contains("Business"));

        // Long press makes the Visa card the default: it comes first.
        rows().getOnItemLongClickListener().onItemLongClick(rows(), rows().getChildAt(1), 1, 0);
        TestHost.waitFor("the new default", () -> listed().startsWith("Visa ending in 4242\nDefault card"));
        assertEquals("4242", AppServices.getSession().getCurrentCard().getLast4());

        // Mistake: Remove asks to confirm, and Cancel changes nothing.
        AccountSteps.clickRow(rows(), "MasterCard ending in 4444");
        card = AccountSteps.open(list.get());
        shadowOf(card.get()).clickMenuItem(R.id.remove);
        AlertDialog confirm = AccountSteps.dialog();
        assertTrue(AccountSteps.dialogText(confirm), AccountSteps.dialogText(confirm).contains("ending 4444"));
        AccountSteps.press(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(!card.get().isFinishing());
        AppServices.getSession().fetchCards((ok, cards) -> { });
        TestHost.waitFor("the cards again", () -> AppServices.getSession().getCards().length == 2);

        // Remove, confirmed.
        shadowOf(card.get()).clickMenuItem(R.id.remove);
        AccountSteps.press(AccountSteps.dialog(), DialogInterface.BUTTON_POSITIVE);
        AccountSteps.back(list, card.get());
        assertTrue(listed(), !listed().contains("4444") && listed().contains("Visa ending in 4242"));
        assertEquals(1, AppServices.getSession().getCards().length);
    }

    static android.view.View findByText(android.app.Activity a, String text) {
        java.util.ArrayList<android.view.View> out = new java.util.ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(out, text, android.view.View.FIND_VIEWS_WITH_TEXT);
        return out.get(0);
    }
}
