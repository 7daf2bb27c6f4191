package com.calmevo.orderahead.jobs;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.calmevo.orderahead.MenuCategoryActivity;
import com.calmevo.orderahead.R;
import com.calmevo.orderahead.StoreListActivity;
import com.calmevo.orderahead.StoreMenuActivity;
import com.calmevo.orderahead.TestHost;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.model.Group;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.calmevo.orderahead.jobs.BrowseStoresTest.openHome;
import static com.calmevo.orderahead.jobs.BrowseStoresTest.rowFor;
import static com.calmevo.orderahead.jobs.BrowseStoresTest.storeList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J4: tapping a store opens its menu: tabs per fulfillment type, categories, items, header, bag bar. */
@RunWith(RobolectricTestRunner.class)
public class StoreMenuTest {

    @Before
    public void setUp() throws Exception {
        TestHost.startServer();
    }

    static StoreMenuActivity openMenu(String name) throws Exception {
        StoreListActivity home = openHome();
        while (shadowOf(home).getNextStartedActivity() != null) {
            // the location permission request
        }
        ListView list = storeList(home);
        int row = rowFor(list, name);
        list.performItemClick(list.getChildAt(row), row, row);
        StoreMenuActivity menu = TestHost.launch(shadowOf(home).getNextStartedActivity());
        TestHost.waitFor("the menu", () -> TestHost.screenText(menu).contains("Breakfast"));
        return menu;
    }

    @Test
    public void menuWithTabsCategoriesItemsHeaderAndBagBar() throws Exception {
        StoreMenuActivity menu = openMenu("Maple Street Bakery");
        String screen = TestHost.screenText(menu);
        assertTrue(screen, screen.contains("Maple Street Bakery"));
        assertTrue(screen, screen.contains("Breakfast") && screen.contains("Drinks"));
        assertTrue(screen, screen.contains("Pickup - Open "));
        assertTrue(screen, screen.contains("Pickup\nDelivery\n") && screen.contains("Checkout"));

        // a category opens its page
        assertEquals("PICKUP", AppServices.getDataStore().getFulfillment().name());
        View category = findText(menu.getWindow().getDecorView(), "Drinks");
        ((View) category.getParent()).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(MenuCategoryActivity.class.getName(), intent.getComponent().getClassName());
        MenuCategoryActivity page = TestHost.launch(intent);
        TestHost.waitFor("the category's items", () -> TestHost.screenText(page).contains("Orange Juice"));

        // the other tab switches the bag to delivery
        ViewPager pager = (ViewPager) menu.findViewById(R.id.prep_type_pager);
        ViewGroup tabs = (ViewGroup) ((ViewGroup) menu.findViewById(R.id.sliding_tabs)).getChildAt(0);
        assertEquals(2, tabs.getChildCount());
        tabs.getChildAt(1).performClick();
        TestHost.idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(AppServices.getDataStore().getFulfillment().isDeliveryType());
    }

    @Test
    public void groupParticipantStaysOnTheGroupsTab() throws Exception {
        Group group = new Group("5001");
        boolean[] joined = {false};
        group.fetch().done(g -> AppServices.getDataStore().joinGroup(group, "Pat").always((s, r, e) -> joined[0] = true));
        TestHost.waitFor("joining the group", () -> joined[0]);
        StoreMenuActivity menu = openMenu("Maple Street Bakery");
        ViewPager pager = (ViewPager) menu.findViewById(R.id.prep_type_pager);
        ViewGroup tabs = (ViewGroup) ((ViewGroup) menu.findViewById(R.id.sliding_tabs)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        TestHost.idle();
        assertEquals(0, pager.getCurrentItem());
        assertEquals("This group order is set for pickup.", ShadowToast.getTextOfLatestToast());
    }

    static View findText(View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
