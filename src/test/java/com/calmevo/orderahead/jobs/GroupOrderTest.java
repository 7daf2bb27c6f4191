/*
 * Plays a guest's part in group 5001 against the stub server; the organizer's side is changed
 * directly in the server's stored records. join attaches a polling Group as a service, waits for
 * its first bag list, joins the app's bag under a name and waits for the bag to be saved. started
 * drains an activity's started intents to find one of a given class. serverRecord reads the stub
 * server's static maps by reflection, and serverBag fetches the group anew to find a bag by user
 * name. The first test copies an item, finishes and leaves; the second edits records between polls
 * to raise the removed and placed dialogs.
 */
package com.calmevo.orderahead.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calmevo.orderahead.CheckoutActivity;
import com.calmevo.orderahead.GroupOrderActivity;
import com.calmevo.orderahead.ItemActivity;
import com.calmevo.orderahead.OrderAheadApp;
import com.calmevo.orderahead.R;
import com.calmevo.orderahead.StoreListActivity;
import com.calmevo.orderahead.StoreMenuActivity;
import com.calmevo.orderahead.TestHost;
import com.calmevo.orderahead.app.ActivityNavigator;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.json.JsonObjectWrapper;
import com.calmevo.orderahead.model.Bag;
import com.calmevo.orderahead.model.BagGroup;
import com.calmevo.orderahead.model.Group;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J25: a guest in group 5001 sees the tabs, copies an item of the group, is done, leaves; then,
 * joined again with the menu open, is told of being removed and of the order being placed.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupOrderTest {
    /**
     * Earlier intents of other classes are consumed while searching, so a later call for the same
     * class needs a new start; when none are left the call fails.
     */
    static Intent started(Activity from, Class<?> type) {
        TestHost.idle();
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) return i;
        }
        throw new AssertionError("nothing started " + type.getSimpleName());
    }

    static Bag join(String name) throws Exception {
        // The group ticks (its first poll at once) before the bag joins, so no poll crosses the
        // bag's save: one that does may tell of a removal (the race the README leaves in the app).
        Group group = new Group("5001");
        OrderAheadApp.getInstance().attachService(group);
        TestHost.waitFor("the group", () -> group.getBags() != null);
        Bag bag = AppServices.getBag();
        bag.joinGroup(group, name);
        TestHost.waitFor("the saved bag", () -> !bag.isNew());
        return bag;
    }

    /** The server's own record (the organizer's side is outside the app). */
    @SuppressWarnings("unchecked")
    static JsonObject serverRecord(String map, String id) throws Exception {
        // The class is reached by name through reflection, and the field is static, hence
        // get(null); the result is null if no record has that id.
        java.lang.reflect.Field f = Class.forName("stubserver.Orders").getDeclaredField(map);
        f.setAccessible(true);
        return ((Map<String, JsonObject>) f.get(null)).get(id);
    }

    static JsonObjectWrapper serverBag(String name) throws Exception {
        // A new Group is fetched each time, so the answer reflects the server now and not the
        // joined bag's polling copy; null means no bag has that user name.
        Group g = new Group("5001");
        g.fetch();
        TestHost.waitFor("the group again", () -> g.getBags() != null);
        for (int i = 0; i < g.getBags().size(); i++) {
            if (name.equals(BagGroup.readUserName(g.getBags().getJsonObject(i)))) return g.getBags().getJsonObject(i);
        }
        return null;
    }

    @Test
    public void takePartCopyAnItemFinishAndLeave() throws Exception {
        TestHost.startServer();
        StoreListActivity home = TestHost.launch(TestHost.launcherIntent());
        Bag bag = join("Robin");
        ActivityNavigator.openGroupSummary(home, bag.getGroup());
        GroupOrderActivity screen = TestHost.launch(started(home, GroupOrderActivity.class));
        TestHost.waitFor("the tabs", () -> screen.findViewById(R.id.view_pager) != null);
        String info = TestHost.screenText(screen);
        // The first tab's text must hold the group link, $25 and Sam, all from the seed.
        assertTrue(info, info.contains("mealpickup.example/group/5001") && info.contains("$25") && info.contains("Sam"));
        View done = screen.findViewById(R.id.bottom_button);
        assertFalse("I'm done with an empty bag", done.isEnabled());

        ViewPager pager = (ViewPager) screen.findViewById(R.id.view_pager);
        pager.setCurrentItem(1);
        TestHost.idle();
        // Pager fragments are found by tag. The list is measured and laid out by hand at 480 by
        // 800 so that it has child views to click; child 1 is the row whose copy question names
        // Butter Croissant.
        RecyclerView groupItems = (RecyclerView) pager.findViewWithTag("group-activity-fragment-1").findViewById(R.id.recycler_view);
        groupItems.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        groupItems.layout(0, 0, 480, 800);
        groupItems.getChildAt(1).performClick();
        AlertDialog copy = JoinGroupTest.waitForDialog("the copy question", null);
        assertTrue(String.valueOf(shadowOf(copy).getMessage()).contains("Butter Croissant"));
        copy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ItemActivity item = TestHost.launch(started(screen, ItemActivity.class));
        item.findViewById(R.id.bottom_button).performClick();
        // The count is the bag's total quantity and not its number of lines: it reaches two here,
        // while the server bag later holds one line.
        TestHost.waitFor("two croissants in the bag", () -> bag.getTotalCount() == 2);
        assertTrue("I'm done with items", done.isEnabled());

        // "Edit order" on the home screen's group bar leaves the bag open, so "I'm done" sends it
        View edit = home.findViewById(R.id.edit_order_button);
        TestHost.waitFor("the group bar", edit::hasOnClickListeners);
        edit.performClick();
        done.performClick();
        TestHost.launch(started(screen, CheckoutActivity.class));
        TestHost.waitFor("the bag marked done", () -> !bag.isEditable());
        JsonObjectWrapper mine = serverBag("Robin");
        assertFalse(BagGroup.readEditable(mine));
        assertEquals(1, BagGroup.findBagItems(mine).size());

        shadowOf(screen).clickMenuItem(R.id.leave);
        AlertDialog leave = JoinGroupTest.waitForDialog("the leave question", copy);
        leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor("the screen closed", screen::isFinishing);
        assertFalse(bag.isGroupMember());
        assertNull(serverBag("Robin"));
    }

    @Test
    public void removedThenPlacedShowTheirDialogs() throws Exception {
        TestHost.startServer();
        StoreListActivity home = TestHost.launch(TestHost.launcherIntent());
        Bag bag = join("Robin");
        // Clearing bag_group_id on the server's record plays the organizer removing this bag; ten
        // seconds of main-looper time let the group's poll run and see it.
        serverRecord("bags", bag.getId()).add("bag_group_id", JsonNull.INSTANCE);
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        AlertDialog removed = JoinGroupTest.waitForDialog("the removed dialog", null);
        assertEquals(home.getString(R.string.group_done_kicked_text), String.valueOf(shadowOf(removed).getMessage()));
        removed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertFalse(bag.isGroupMember());

        join("Robin");
        TestHost.waitFor("Robin's bag back in the group", () -> serverBag("Robin") != null);
        // The menu is opened so that the test can check that the placed dialog closes it.
        ActivityNavigator.openStore(home, bag.getStore());
        StoreMenuActivity menu = TestHost.launch(started(home, StoreMenuActivity.class));
        TestHost.waitFor("the menu", () -> TestHost.screenText(menu).contains("Breakfast"));
        // An order object on the group record marks the group as placed. The dialog's message is
        // formatted with Sam, and confirming it leaves the group, clears the bag's store and
        // finishes the menu.
        serverRecord("groups", "5001").add("order", new JsonObject());
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        AlertDialog placed = JoinGroupTest.waitForDialog("the placed dialog", removed);
        assertEquals(String.format(home.getString(R.string.group_done_placed_text_empty), "Sam"), String.valueOf(shadowOf(placed).getMessage()));
        placed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertFalse(bag.isGroupMember());
        assertNull(bag.getStore());
        assertTrue("the open menu closes", menu.isFinishing());
    }
}
