/*
 * Exercises the account's card screens against the stub server with a tall screen so that all rows
 * are laid out. The list controller holds the card list opened from the account screen, and
 * openCard taps a row by its label and returns the started card screen. The test adds a
 * MasterCard, marks the Visa as Business, then makes the Visa the default with a long press. It
 * removes the MasterCard only after a cancelled first attempt, checking the server's card count
 * after each removal attempt.
 */
package com.calmevo.orderahead.jobs;

import android.widget.*;

import com.calmevo.orderahead.*;
import com.calmevo.orderahead.app.AppServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.calmevo.orderahead.jobs.AccountSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J17: the account's cards: list, add, Personal/Business, default, remove after confirmation. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ManageCardsTest {
    /**
     * Set once the test opens the list; rows and openCard read it.
     */
    private ActivityController<CardListActivity> list;

    private ListView rows() {
        return (ListView) list.get().findViewById(R.id.shared_view_list);
    }

    private CardActivity openCard(String label) throws Exception {
        clickRow(rows(), label);
        return follow(list.get());
    }

    @Test
    public void cardsAreAddedEditedMadeDefaultAndRemoved() throws Exception {
        signIn("alex@example.com", "secret12");
        AccountActivity account = launch(AccountActivity.class);
        // The account row is labelled by the current card, so tapping it opens the card list.
        clickRow((ListView) account.findViewById(R.id.account_settings_list), "Visa ending in 4242");
        list = open(account);
        TestHost.waitFor("the cards", () -> text(list.get()).contains("Visa ending in 4242"));

        shadowOf(list.get()).clickMenuItem(R.id.menu_add_card);
        AddCardActivity add = follow(list.get());
        fillCard(add);
        back(list, add);
        // A new card starts active, so the server makes it the default: it comes first.
        assertTrue(text(list.get()), text(list.get()).startsWith("MasterCard ending in 4444\nDefault card\nVisa ending in 4242\nPersonal"));

        CardActivity visa = openCard("Visa ending in 4242");
        visa.findViewById(R.id.card_business).performClick();
        clickText(visa, "Save");
        back(list, visa);
        assertTrue(text(list.get()), text(list.get()).contains("Visa ending in 4242\nBusiness"));

        // Long press makes the Visa card the default.
        rows().getOnItemLongClickListener().onItemLongClick(rows(), rows().getChildAt(1), 1, 0);
        TestHost.waitFor("the new default", () -> text(list.get()).startsWith("Visa ending in 4242\nDefault card"));

        // Mistake: Remove asks to confirm, and Cancel changes nothing.
        CardActivity master = openCard("MasterCard ending in 4444");
        shadowOf(master).clickMenuItem(R.id.remove);
        assertTrue(dialogText(), dialogText().contains("ending 4444"));
        press(BUTTON_NEGATIVE);
        // Cancel leaves the card screen open, and the server still holds both cards.
        assertFalse(master.isFinishing());
        AppServices.getSession().fetchCards((ok, cards) -> { });
        TestHost.waitFor("the server's cards", () -> AppServices.getSession().getCards().length == 2);

        shadowOf(master).clickMenuItem(R.id.remove);
        press(BUTTON_POSITIVE);
        back(list, master);
        assertTrue(text(list.get()), !text(list.get()).contains("4444") && text(list.get()).contains("Visa ending in 4242"));
        // After confirming, the session holds one card.
        assertEquals(1, AppServices.getSession().getCards().length);
    }
}
