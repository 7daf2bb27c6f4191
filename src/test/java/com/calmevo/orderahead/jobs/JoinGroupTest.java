/*
 * Drives the group-join link end to end under Robolectric against the stub server that TestHost
 * starts. A view intent for group 5001 opens the home screen, which then shows its dialogs one
 * after another, each asynchronously. To follow that chain, the helpers scan ShadowDialog's record
 * of shown dialogs for the newest showing alert that was not there before, so each step waits for
 * the dialog that follows the one it just answered. The first test takes a guest through a blank
 * name, the error and a named join, then checks the server's group and a fresh Bag. The second
 * signs in, leaves, rejoins after confirming, and merges a separate bag.
 */
package com.calmevo.orderahead.jobs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.calmevo.orderahead.GroupOrderActivity;
import com.calmevo.orderahead.R;
import com.calmevo.orderahead.StoreListActivity;
import com.calmevo.orderahead.TestHost;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.model.Bag;
import com.calmevo.orderahead.model.BagGroup;
import com.calmevo.orderahead.model.Group;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J24: the link group/{id} fetches the group; a guest joins under a name (after a blank one), or
 * signs in; a signed-in user confirms; a bag already there is replaced or added.
 */
@RunWith(RobolectricTestRunner.class)
public class JoinGroupTest {
    /** The newest shown alert other than previous (progress dialogs and announcements aside). */
    static AlertDialog latestAlert(AlertDialog previous) {
        // Wraps the single previous dialog in a list. With previous null the list holds one null,
        // which no shown dialog equals, so every showing alert counts.
        return latestAlert(Collections.singletonList((Dialog) previous));
    }

    /** The newest shown alert that is none of before. */
    static AlertDialog latestAlert(List<Dialog> before) {
        // The loop overwrites found on each match, so the last match in shown order, the most
        // recently shown one, is returned; null when nothing matches.
        AlertDialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // ProgressDialog is excluded because it extends AlertDialog, and isShowing drops
            // dialogs that have already been dismissed.
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && !before.contains(d) && d.isShowing()) {
                found = (AlertDialog) d;
            }
        }
        return found;
    }

    /**
     * Polls until a new alert exists, then looks it up again. The second lookup can return a newer
     * alert if another one appeared in between.
     */
    static AlertDialog waitForDialog(String what, AlertDialog previous) throws Exception {
        TestHost.waitFor(what, () -> latestAlert(previous) != null);
        return latestAlert(previous);
    }

    /**
     * Like waitForDialog, but excludes a whole snapshot, for when more than one earlier dialog may
     * still be showing.
     */
    static AlertDialog waitForDialogAfter(String what, List<Dialog> before) throws Exception {
        TestHost.waitFor(what, () -> latestAlert(before) != null);
        return latestAlert(before);
    }

    /** The dialogs shown so far: a group poll that crossed a join's save may have shown one. */
    static List<Dialog> shownDialogs() {
        // Copies the shadow's list at this moment, so the snapshot stays the same if that list
        // changes later.
        return new ArrayList<>(ShadowDialog.getShownDialogs());
    }

    static String message(AlertDialog d) {
        // String.valueOf turns a null message into "null", so the contains and equals checks never
        // throw.
        return String.valueOf(shadowOf(d).getMessage());
    }

    @Test
    public void guestJoinsByLinkAfterABlankName() throws Exception {
        TestHost.startServer();
        StoreListActivity home = openLink();

        // With previous null, any showing alert qualifies, which here is the first dialog the link
        // produces.
        AlertDialog name = waitForDialog("the name dialog", null);
        assertTrue(message(name), message(name).contains("Sam"));
        // Pressing OK with the name field still empty is what produces the no-name error.
        click(name, DialogInterface.BUTTON_POSITIVE);
        AlertDialog error = waitForDialog("the no-name error", name);
        assertEquals(home.getString(R.string.join_group_error_no_name), message(error));
        click(error, DialogInterface.BUTTON_POSITIVE);
        // Excluding error, not name, lets the reshown name dialog count as new.
        AlertDialog again = waitForDialog("the name dialog again", error);
        assertTrue(message(again), message(again).contains("Sam"));

        ((EditText) again.findViewById(R.id.text_edit1)).setText("Robin");
        click(again, DialogInterface.BUTTON_POSITIVE);
        // Peeks at the next started activity. An intent with no component is consumed and polling
        // goes on; the wait ends only when the next start is GroupOrderActivity.
        TestHost.waitFor("the group screen", () -> {
            Intent next = shadowOf(home).peekNextStartedActivity();
            if (next != null && next.getComponent() == null) { // the location permission request
                shadowOf(home).getNextStartedActivity();
                return false;
            }
            return next != null && GroupOrderActivity.class.getName().equals(next.getComponent().getClassName());
        });
        assertNotNull(AppServices.getBag().getGroup());
        assertEquals("5001", AppServices.getBag().getGroup().getId());
        Group onServer = new Group("5001");
        onServer.fetch();
        // Size 2 means Sam's bag plus the one joined here, so Robin's name is read from index 1.
        TestHost.waitFor("Robin's bag in the group", () -> onServer.getBags() != null && onServer.getBags().size() == 2
                && "Robin".equals(BagGroup.readUserName(onServer.getBags().getJsonObject(1))));

        // the next start takes Robin's bag up again
        String robins = AppServices.getBag().getId();
        // A new Bag attached to the same session stands for the next app start. It must find the
        // group bag again under Robin's id, not start a new one.
        Bag restarted = new Bag();
        restarted.attachSession(AppServices.getSession());
        TestHost.waitFor("the bag taken up again", () -> restarted.isGroupMember() && !restarted.isNew());
        assertEquals(robins, restarted.getId());
    }

    static StoreListActivity openLink() throws Exception {
        // The path ends in group id 5001, the id asserted on the joined group.
        return TestHost.launch(TestHost.launcherIntent().setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("http://www.mealpickup.example/group/5001")));
    }

    static void click(AlertDialog d, int which) {
        // Idling after the click lets the work the click posted run before the next wait.
        d.getButton(which).performClick();
        TestHost.idle();
    }

    @Test
    public void signInConfirmAndReplaceOrAdd() throws Exception {
        TestHost.startServer();
        // Taken before the link opens so every later wait watches the same Bag instance the join
        // updates.
        Bag bag = AppServices.getBag();
        StoreListActivity home = openLink();
        AlertDialog name = waitForDialog("the name dialog", null);
        name.findViewById(R.id.sign_in_link).performClick();
        AlertDialog signIn = waitForDialog("the sign-in dialog", name);
        ((EditText) signIn.findViewById(R.id.alert_sign_in_email)).setText("alex@example.com");
        ((EditText) signIn.findViewById(R.id.alert_sign_in_password)).setText("secret12");
        click(signIn, DialogInterface.BUTTON_POSITIVE);
        // isGroupMember together with !isNew means the join both happened and was saved.
        TestHost.waitFor("alex in the group", () -> bag.isGroupMember() && !bag.isNew());
        assertEquals("1", bag.getUserId());
        AlertDialog asked = latestAlert(signIn); // a group poll that crossed the save may show its own dialog
        assertTrue("a fresh sign-in joins without asking", asked == null || !message(asked).contains("Join"));
        Group group = bag.getGroup();
        // The group is fetched so the wait below can see alex's bag listed in it.
        group.fetchIfStale(true);
        TestHost.waitFor("the group with alex's bag", () -> group.hasBagFor(bag.getId()));
        // The bag leaves the group, so the next link open asks to join instead of joining at once.
        bag.closeBag(false);
        TestHost.waitFor("left", () -> !bag.isGroupMember());

        // Snapshotting first lets the wait ignore every dialog shown before this open, not just
        // the last one.
        List<Dialog> before = shownDialogs();
        home = openLink();
        AlertDialog confirm = waitForDialogAfter("the join question", before);
        assertEquals("Join Sam's group order at Maple Street Bakery?", message(confirm));
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        TestHost.waitFor("alex in the group again", () -> bag.isGroupMember() && !bag.isNew());
        // A one-element array gives the lambda a value it can set.
        boolean[] menu = {false};
        bag.getMenu().refresh().done(m -> menu[0] = true);
        TestHost.waitFor("the group's menu", () -> menu[0]);
        addItem(home, "11");
        // Both the local count and the saved data must show one item, so the add reached the
        // server's copy.
        TestHost.waitFor("a croissant in alex's group bag", () -> bag.getTotalCount() == 1 && BagGroup.findBagItems(bag.copyData()).size() == 1);
        bag.leaveGroup(); // as on another phone: alex's bag stays in the group, the bag here is apart
        addItem(home, "12");
        // The local bag, now apart, holds items 11 and 12, so its count is 2.
        assertEquals(2, bag.getTotalCount());

        before = shownDialogs();
        home = openLink();
        AlertDialog merge = waitForDialogAfter("replace or add", before);
        assertEquals(home.getString(R.string.join_group_merge_bag_message), message(merge));
        // The negative button adds rather than replaces: the 2 local items plus the 1 croissant in
        // alex's group bag give the 3 checked next.
        click(merge, DialogInterface.BUTTON_NEGATIVE);
        TestHost.waitFor("the merged bag", () -> bag.isGroupMember() && bag.getTotalCount() == 3);
        TestHost.waitFor("the merged bag saved", () -> BagGroup.findBagItems(bag.copyData()).size() == 3);
    }

    static void addItem(android.app.Activity from, String id) throws Exception {
        // Opens the item screen for the given menu item id and taps its bottom button, then idles
        // so the add is processed.
        android.app.Activity item = TestHost.launch(new Intent(from, com.calmevo.orderahead.ItemActivity.class)
                .putExtra("com.calmevo.orderahead.ITEM_SELECTION_ID", id));
        item.findViewById(R.id.bottom_button).performClick();
        TestHost.idle();
    }
}
