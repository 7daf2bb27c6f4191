/*
 * Runs the home screen and a store's menu against the stub server's seeded announcements. It reads
 * the announcement dialog through Jobs.dialog, whose getDialog() is the shown window. The first
 * test follows one session: the banner and dialog on home, the dialog's action leaving it open,
 * the banner closed and kept closed across a refresh, then the menu. The second test recreates the
 * menu through BagSteps.turn. The third test edits a copy of the seed so that only a persistent
 * banner remains.
 */
package com.calmevo.orderahead.jobs;

import android.os.*;
import android.support.v7.app.AppCompatActivity;
import android.view.*;
import com.calmevo.orderahead.*;
import com.google.gson.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import java.io.*;
import java.nio.file.*;
import java.time.*;
import static com.calmevo.orderahead.jobs.Jobs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J27: the server's announcements as banner and dialog on the home screen and a store's menu. */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementsTest {

	/**
	 * Collects the texts of the dialog window in view-tree order, one per line.
	 */
	static String dialogText(StoreListActivity home) {
		return viewText(dialog(home).getDialog().getWindow().getDecorView());
	}

	@Test
	public void bannerAndDialogOnHomeThenOnTheStoreMenu() throws Exception {
		TestHost.startServer();
		placeDevice(37.7793, -122.4193);
		StoreListActivity home = openHome();
		// dialog(home) can be null, so it is checked before getDialog() is called.
		TestHost.waitFor("the dialog", () -> dialog(home) != null && dialog(home).getDialog() != null);
		// The expected text pins the banner's message followed directly by "X", the next shown
		// text in tree order.
		assertTrue(TestHost.screenText(home).contains("Your first delivery from Maple Street Bakery is on us.\nX\n"));
		assertTrue(dialogText(home), dialogText(home).contains("New: group orders\nShare a link and order together."));
		// the dialog's announcement is persistent: its button leaves it open
		dialog(home).getDialog().findViewById(R.id.announcement_action).performClick();
		TestHost.idle();
		// Because the announcement is persistent, the dialog must still be showing after its
		// action button is pressed. A back press then dismisses it.
		assertTrue(dialog(home).getDialog().isShowing());
		dialog(home).getDialog().onBackPressed();

		// Visibility is checked on the text view's parent, the banner container.
		View banner = (View) home.findViewById(R.id.announcement_banner_text).getParent();
		home.findViewById(R.id.announcement_banner_close).performClick();
		// idleFor advances the looper clock by 400 ms, which runs posted work that is delayed. A
		// plain idle() would run only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		// Closing the banner leaves it INVISIBLE, not GONE, so it keeps its place in the layout.
		assertEquals(View.INVISIBLE, banner.getVisibility());
		// once per screen: a refresh does not bring it back
		shadowOf(home).clickMenuItem(R.id.refresh);
		TestHost.waitFor("the list", () -> rowFor(home, "Maple Street Bakery") >= 0);
		assertEquals(View.INVISIBLE, banner.getVisibility());

		// the store's menu: the persistent dialog again, the banner already seen not
		tapStore(home, "Maple Street Bakery");
		// Opens the intent that tapping the store row queued on home.
		StoreMenuActivity menu = TestHost.launch(nextStarted(home));
		TestHost.waitFor("the menu's dialog", () -> dialog(menu) != null && dialog(menu).getDialog() != null);
		assertTrue(viewText(dialog(menu).getDialog().getWindow().getDecorView()).contains("New: group orders"));
		// The banner already closed on home does not show on the menu.
		assertFalse(TestHost.screenText(menu).contains("Your first delivery"));
	}

	@Test
	public void aTurnedMenuShowsTheDialogAgain() throws Exception {
		TestHost.startServer();
		AppCompatActivity menu = (AppCompatActivity) BagSteps.openStore("Maple Street Bakery");
		TestHost.waitFor("the dialog", () -> dialog(menu) != null && dialog(menu).getDialog() != null);
		// turn() recreates the activity from its saved state and returns the new instance. The
		// dialog must then appear and show on that new instance.
		AppCompatActivity turned = BagSteps.turn(menu);
		TestHost.waitFor("the dialog again", () -> dialog(turned) != null && dialog(turned).getDialog() != null
				&& dialog(turned).getDialog().isShowing());
		assertTrue(viewText(dialog(turned).getDialog().getWindow().getDecorView()).contains("New: group orders"));
	}

	@Test
	public void aPersistentBannerHasNoCloseControl() throws Exception {
		File file = new File("stubs/stubserver/seed.json");
		JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), "UTF-8")).getAsJsonObject();
		// Marks the first announcement persistent and removes the second, so no dialog
		// announcement remains. That is why dialog(home) is expected to be null below.
		seed.getAsJsonArray("announcements").get(0).getAsJsonObject().addProperty("persistent", true);
		seed.getAsJsonArray("announcements").remove(1);
		file = File.createTempFile("seed", ".json");
		Files.write(file.toPath(), seed.toString().getBytes("UTF-8"));
		TestHost.startServer(file);
		placeDevice(37.7793, -122.4193);
		StoreListActivity home = openHome();
		TestHost.waitFor("the banner", () -> TestHost.screenText(home).contains("Your first delivery"));
		// A persistent banner hides its close container entirely (GONE).
		assertEquals(View.GONE, home.findViewById(R.id.announcement_banner_close_container).getVisibility());
		assertNull(dialog(home));
	}
}
