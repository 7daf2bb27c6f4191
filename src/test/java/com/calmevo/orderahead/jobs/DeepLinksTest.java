/*
 * Tests deep links by building a browsable VIEW intent for each link, resolving which activity of
 * the app handles it and launching that activity. The test server runs before each test. screens
 * drains the intents the launched home list started and builds a string of their short class
 * names, adding the index extra when an intent has one. Intents without a component, such as the
 * permission request, are skipped.
 */
package com.calmevo.orderahead.jobs;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.net.*;
import com.calmevo.orderahead.*;
import com.calmevo.orderahead.app.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.*;
import static com.calmevo.orderahead.jobs.Jobs.*;
import static org.junit.Assert.*;

/** J33: each deep-link path, as a VIEW intent the system hands to the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinksTest {
	static final String WEB = "http://www.mealpickup.example/";

	@Before
	public void setUp() throws Exception {
		TestHost.startServer();
	}

	static StoreListActivity open(String link) throws Exception {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
				.setPackage(TestHost.context().getPackageName());
		// Resolving through the package manager checks that the manifest's filters accept the
		// link; if none does, info is null and the launch fails.
		ResolveInfo info = TestHost.context().getPackageManager().resolveActivity(intent, 0);
		return TestHost.launch(intent.setClassName(info.activityInfo.packageName, info.activityInfo.name));
	}

	/** The screens the link started, in order (the permission request left out), with the order page. */
	static String screens(StoreListActivity home) {
		String out = "";
		for (Intent i; (i = nextStarted(home)) != null; ) {
			if (i.getComponent() != null) {
				// Each new name goes in front of those already collected, and an intent carrying
				// the order-information index also adds that number.
				out = i.getComponent().getShortClassName() + " "
						+ (i.hasExtra("com.calmevo.orderahead.ORDER_INFORMATION_INDEX")
						? i.getIntExtra("com.calmevo.orderahead.ORDER_INFORMATION_INDEX", -1) + " " : "") + out;
			}
		}
		return out.trim();
	}

	@Test
	public void eachPathOpensItsScreen() throws Exception {
		StoreListActivity home = open(WEB + "places/maple-street-bakery");
		Intent started;
		// The loop condition does the draining and skips intents without a component until the
		// menu's intent comes.
		while ((started = nextStarted(home)).getComponent() == null) {
		}
		// Started intents are only recorded, so the menu is launched by hand to check that it
		// loads the store.
		StoreMenuActivity menu = TestHost.launch(started);
		TestHost.waitFor("the store's menu", () -> TestHost.screenText(menu).contains("Maple Street Bakery"));

		assertEquals(".StoreMenuActivity", screens(open("https://mealpickup.example/places/lotus-noodle-house/preparation_type/1")));
		// An https link on the bare host works too, and it sets the bag's store to the slug from
		// the path.
		assertEquals("lotus-noodle-house", AppServices.getBag().getStore().getKey());
		assertEquals(".StoreMenuActivity .StoreInformationActivity", screens(open(WEB + "places/ridge-pizza/info")));
		assertEquals(".FAQActivity", screens(open(WEB + "faq")));
		assertEquals(".FAQActivity", screens(open(WEB + "support")));
		// The number is the ORDER_INFORMATION_INDEX extra: the status path gives 0 and the receipt
		// path gives 1.
		assertEquals(".OrderInformationActivity 0", screens(open(WEB + "order/abc/status")));
		assertEquals(".OrderInformationActivity 1", screens(open(WEB + "order/abc/receipt")));
		assertEquals(".TipActivity", screens(open(WEB + "order/abc/receipt?m=tip")));
		assertEquals(".FeedbackActivity", screens(open(WEB + "order/abc/receipt?m=feedback")));

		open(WEB + "group/5001");
		TestHost.waitFor("the join dialog", () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// Progress dialogs are excluded, so only the join prompt satisfies the wait.
			return d != null && d.isShowing() && !(d instanceof ProgressDialog);
		});
	}

	@Test
	public void searchLinkSetsTheSearch() throws Exception {
		StoreListActivity home = open(WEB + "search?q=noodle&loc=120+Maple+St%2C+Harbor+City%2C+CA"
				+ "&pickup_at=true&ready_time=2030-01-02T12%3A00%3A00-0800");
		TestHost.waitFor("the search results", () -> rowFor(home, "Lotus Noodle House") >= 0);
		assertEquals(-1, rowFor(home, "Maple Street Bakery"));
		String screen = TestHost.screenText(home);
		// The pickup mode, the query, the decoded location and a "By" time label all appear in the
		// search header.
		assertTrue(screen, screen.startsWith("Pickup\n") && screen.contains("noodle\n120 Maple St, Harbor City, CA\nBy "));
	}

	@Test
	public void unknownPathOpensOnlyTheHomeList() throws Exception {
		StoreListActivity home = open(WEB + "menus/42");
		TestHost.waitFor("the home list", () -> rowFor(home, "Maple Street Bakery") >= 0);
		// An empty string means the link started no activity with a component.
		assertEquals("", screens(home));
	}
}
