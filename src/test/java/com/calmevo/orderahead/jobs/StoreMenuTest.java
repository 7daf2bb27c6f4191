/*
 * Drives the store menu screen under Robolectric against the test server that setUp starts before
 * each test. Each test opens a store's menu through the shared Jobs helpers and reads the screen
 * as newline-joined text. It then checks both the views and the bag held by AppServices, which the
 * menu's tab choice writes to. In the group test, joinGroup runs before openMenu, so the menu
 * opens with the group already set.
 */
package com.calmevo.orderahead.jobs;

import android.content.*;
import android.support.v4.view.*;
import android.view.*;
import com.calmevo.orderahead.*;
import com.calmevo.orderahead.app.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.*;
import static com.calmevo.orderahead.jobs.Jobs.*;
import static org.junit.Assert.*;

/** J4: tapping a store opens its menu: tabs per fulfillment type, categories, items, header, bag bar. */
@RunWith(RobolectricTestRunner.class)
public class StoreMenuTest {

	@Before
	public void setUp() throws Exception {
		TestHost.startServer();
	}

	/**
	 * The sliding_tabs view's first child holds one view per fulfillment type, so in these tests
	 * index 0 is the pickup tab and 1 the delivery tab.
	 */
	static View tab(StoreMenuActivity menu, int index) {
		return ((ViewGroup) ((ViewGroup) menu.findViewById(R.id.sliding_tabs)).getChildAt(0)).getChildAt(index);
	}

	@Test
	public void menuWithTabsCategoriesItemsHeaderAndBagBar() throws Exception {
		StoreMenuActivity menu = openMenu("Maple Street Bakery");
		String screen = TestHost.screenText(menu);
		// The newline-separated screen text fixes the order of store name, address and the two tab
		// labels, not just their presence.
		assertTrue(screen, screen.contains("Pickup - Open ") && screen.contains("Maple Street Bakery\n100 Maple St\nPickup\nDelivery\n"));
		assertTrue(screen, screen.contains("Menu\nBreakfast\nDrinks\n") && screen.contains("Checkout"));
		// Opening the menu alone leaves the bag on pickup, the first tab.
		assertEquals("PICKUP", AppServices.getBag().getFulfillment().name());

		// a category opens its page with the items from the server
		((View) findText(menu.getWindow().getDecorView(), "Drinks").getParent()).performClick();
		// The click only queues the intent, since Robolectric starts no activity by itself, so the
		// category page is launched here by hand.
		Intent intent = nextStarted(menu);
		assertEquals(MenuCategoryActivity.class.getName(), intent.getComponent().getClassName());
		MenuCategoryActivity page = TestHost.launch(intent);
		// Items come from the server asynchronously, so waitFor polls until the price line shows.
		TestHost.waitFor("the category's items", () -> TestHost.screenText(page).contains("Orange Juice\n$4.00"));

		// the other tab switches the bag to delivery
		tab(menu, 1).performClick();
		// idle runs pending main-looper work, so the pager's page change is done before the
		// checks.
		TestHost.idle();
		assertEquals(1, ((ViewPager) menu.findViewById(R.id.prep_type_pager)).getCurrentItem());
		assertTrue(AppServices.getBag().getFulfillment().isDeliveryType());
	}

	@Test
	public void groupParticipantStaysOnTheGroupsTab() throws Exception {
		joinGroup();
		StoreMenuActivity menu = openMenu("Maple Street Bakery");
		tab(menu, 1).performClick();
		TestHost.idle();
		// For a group participant the delivery tap is refused: the pager stays on page 0 and a
		// toast gives the reason.
		assertEquals(0, ((ViewPager) menu.findViewById(R.id.prep_type_pager)).getCurrentItem());
		assertEquals("This group order is set for pickup.", ShadowToast.getTextOfLatestToast());
	}
}
