package com.calmevo.orderahead.jobs;

import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;

import com.calmevo.orderahead.R;
import com.calmevo.orderahead.StoreListActivity;
import com.calmevo.orderahead.StoreMenuActivity;
import com.calmevo.orderahead.TestHost;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static com.calmevo.orderahead.jobs.BrowseStoresTest.openHome;
import static com.calmevo.orderahead.jobs.BrowseStoresTest.placeDevice;
import static com.calmevo.orderahead.jobs.BrowseStoresTest.rowFor;
import static com.calmevo.orderahead.jobs.BrowseStoresTest.storeList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J27: the server's announcements as banner and dialog on the home screen and a store's menu. */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementsTest {

    static View banner(AppCompatActivity activity) {
        return (View) activity.findViewById(R.id.announcement_banner_text).getParent();
    }

    static DialogFragment dialog(AppCompatActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_dialog");
    }

    @Test
    public void bannerAndDialogOnHomeThenOnTheStoreMenu() throws Exception {
        TestHost.startServer();
        placeDevice(37.7793, -122.4193);
        StoreListActivity home = openHome();
        TestHost.waitFor("the dialog", () -> dialog(home) != null && dialog(home).getDialog() != null);
        String text = TestHost.screenText(home);
        assertTrue(text, text.contains("Your first delivery from Maple Street Bakery is on us."));
        assertEquals(View.VISIBLE, home.findViewById(R.id.announcement_banner_close_container).getVisibility());
        String dialogText = BrowseStoresTest.viewText(dialog(home).getDialog().getWindow().getDecorView());
        assertTrue(dialogText, dialogText.contains("New: group orders") && dialogText.contains("Share a link and order together."));
        dialog(home).getDialog().findViewById(R.id.announcement_action).performClick();
        TestHost.idle();
        // persistent: its button does not close it
        assertTrue(dialog(home).getDialog().isShowing());
        dialog(home).getDialog().onBackPressed();
        TestHost.idle();

        // closing the banner
        home.findViewById(R.id.announcement_banner_close).performClick();
        Thread.sleep(350);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        assertEquals(View.INVISIBLE, banner(home).getVisibility());

        // a refresh of the list does not show them again on this screen
        shadowOf(home).clickMenuItem(R.id.refresh);
        TestHost.waitFor("the list", () -> rowFor(storeList(home), "Maple Street Bakery") >= 0);
        assertEquals(View.INVISIBLE, banner(home).getVisibility());

        // the store's menu: the persistent dialog again, the seen banner not
        while (shadowOf(home).getNextStartedActivity() != null) {
        }
        ListView list = storeList(home);
        int row = rowFor(list, "Maple Street Bakery");
        list.performItemClick(list.getChildAt(row), row, row);
        StoreMenuActivity menu = TestHost.launch(shadowOf(home).getNextStartedActivity());
        TestHost.waitFor("the menu's dialog", () -> dialog(menu) != null && dialog(menu).getDialog() != null);
        assertTrue(BrowseStoresTest.viewText(dialog(menu).getDialog().getWindow().getDecorView()).contains("New: group orders"));
        assertFalse(TestHost.screenText(menu).contains("Your first delivery"));
    }

    @Test
    public void aPersistentBannerHasNoCloseControl() throws Exception {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(
                new File("stubs/stubserver/seed.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject first = seed.getAsJsonArray("announcements").get(0).getAsJsonObject();
        first.addProperty("persistent", true);
        seed.getAsJsonArray("announcements").remove(1);
        File file = File.createTempFile("seed", ".json");
        Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        TestHost.startServer(file);
        placeDevice(37.7793, -122.4193);
        StoreListActivity home = openHome();
        TestHost.waitFor("the banner", () -> TestHost.screenText(home).contains("Your first delivery"));
        assertEquals(View.GONE, home.findViewById(R.id.announcement_banner_close_container).getVisibility());
        assertNull(dialog(home));
    }
}
