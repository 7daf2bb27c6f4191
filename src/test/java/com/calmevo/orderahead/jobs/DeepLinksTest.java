package com.calmevo.orderahead.jobs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.calmevo.orderahead.FAQActivity;
import com.calmevo.orderahead.FeedbackActivity;
import com.calmevo.orderahead.OrderInformationActivity;
import com.calmevo.orderahead.R;
import com.calmevo.orderahead.StoreInformationActivity;
import com.calmevo.orderahead.StoreListActivity;
import com.calmevo.orderahead.StoreMenuActivity;
import com.calmevo.orderahead.TestHost;
import com.calmevo.orderahead.TipActivity;
import com.calmevo.orderahead.app.AppServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.calmevo.orderahead.jobs.BrowseStoresTest.rowFor;
import static com.calmevo.orderahead.jobs.BrowseStoresTest.storeList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J33: each deep-link path, as a VIEW intent the system hands to the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinksTest {

    @Before
    public void setUp() throws Exception {
        TestHost.startServer();
    }

    static StoreListActivity open(String link) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setPackage(TestHost.context().getPackageName());
        ResolveInfo info = TestHost.context().getPackageManager().resolveActivity(intent, 0);
        assertNotNull(link, info);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        return TestHost.launch(intent);
    }

    /** The screens the home activity started, leaving out the permission request. */
    static List<Intent> started(StoreListActivity home) {
        List<Intent> out = new ArrayList<>();
        for (Intent i; (i = shadowOf(home).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null) {
                out.add(0, i);
            }
        }
        return out;
    }

    static String screens(StoreListActivity home) {
        StringBuilder out = new StringBuilder();
        for (Intent i : started(home)) {
            out.append(i.getComponent().getShortClassName()).append(' ');
            if (i.hasExtra("com.calmevo.orderahead.ORDER_INFORMATION_INDEX")) {
                out.append(i.getIntExtra("com.calmevo.orderahead.ORDER_INFORMATION_INDEX", -1)).append(' ');
            }
        }
        return out.toString().trim();
    }

    @Test
    public void eachPathOpensItsScreen() throws Exception {
        String web = "http://www.mealpickup.example/";
        StoreListActivity home = open(web + "places/maple-street-bakery");
        List<Intent> intents = started(home);
        assertEquals(StoreMenuActivity.class.getName(), intents.get(0).getComponent().getClassName());
        StoreMenuActivity menu = TestHost.launch(intents.get(0));
        TestHost.waitFor("the store's menu", () -> TestHost.screenText(menu).contains("Maple Street Bakery"));

        assertEquals(".StoreMenuActivity", screens(open("https://mealpickup.example/places/lotus-noodle-house/preparation_type/1")));
        assertEquals("lotus-noodle-house", AppServices.getDataStore().getStore().getKey());

        assertEquals(".StoreMenuActivity .StoreInformationActivity", screens(open(web + "places/ridge-pizza/info")));
        assertEquals(".FAQActivity", screens(open(web + "faq")));
        assertEquals(".FAQActivity", screens(open(web + "support")));
        assertEquals(".OrderInformationActivity 0", screens(open(web + "order/abc/status")));
        assertEquals(".OrderInformationActivity 1", screens(open(web + "order/abc/receipt")));
        assertEquals(".TipActivity", screens(open(web + "order/abc/receipt?m=tip")));
        assertEquals(".FeedbackActivity", screens(open(web + "order/abc/receipt?m=feedback")));

        StoreListActivity group = open(web + "group/5001");
        TestHost.waitFor("the join dialog", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && !(d instanceof ProgressDialog);
        });
    }

    @Test
    public void searchLinkSetsTheSearch() throws Exception {
        StoreListActivity home = open("http://www.mealpickup.example/search?q=noodle&loc=120+Maple+St%2C+Harbor+City%2C+CA"
                + "&pickup_at=true&ready_time=2030-01-02T12%3A00%3A00-08%3A00");
        TestHost.waitFor("the search results", () -> rowFor(storeList(home), "Lotus Noodle House") >= 0);
        assertEquals(-1, rowFor(storeList(home), "Maple Street Bakery"));
        String screen = TestHost.screenText(home);
        assertTrue(screen, screen.contains("noodle\n120 Maple St, Harbor City, CA\nBy ") && screen.startsWith("Pickup\n"));
    }

    @Test
    public void unknownPathOpensOnlyTheHomeList() throws Exception {
        StoreListActivity home = open("http://www.mealpickup.example/menus/42");
        TestHost.waitFor("the home list", () -> rowFor(storeList(home), "Maple Street Bakery") >= 0);
        assertEquals("", screens(home));
    }
}
