/*
 * Checks that the app wires session, bag and bus together, and that current orders are polled only
 * while a screen is visible. OrderCounter registers on the app's Otto bus and counts each posted
 * OrderArrayHolder as one poll. minutePasses moves the main looper's clock past one minute, then
 * gives background replies about a second of real time to post back. The test signs in, opens
 * home, stops it and starts it again, comparing the poll count before and after each simulated
 * minute.
 */
package com.calmevo.orderahead.jobs;

import android.os.*;
import com.calmevo.orderahead.*;
import com.calmevo.orderahead.app.*;
import com.calmevo.orderahead.json.*;
import com.squareup.otto.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import java.time.*;
import java.util.concurrent.atomic.*;
import static com.calmevo.orderahead.jobs.Jobs.rowFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J34: the process starts with session, bag and bus, and polls current orders only while a screen shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStartJobTest {

	/**
	 * Each OrderArrayHolder delivered by the bus adds one to polls, whether it comes from a
	 * sign-in reload or a timed poll.
	 */
	public static class OrderCounter {
		final AtomicInteger polls = new AtomicInteger();

		@Subscribe
		public void currentOrders(ArgumentHolders.OrderArrayHolder holder) {
			polls.incrementAndGet();
		}
	}

	static void minutePasses() throws Exception {
		// 61 s of looper time is just over a minute, so a once-a-minute task is due. The 50 rounds
		// of 20 ms sleep and idle give about 1 s of real time for a reply to arrive and run on the
		// main looper.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			TestHost.idle();
		}
	}

	@Test
	public void startsTheSessionAndPollsCurrentOrdersWhileAScreenShows() throws Exception {
		TestHost.startServer();
		OrderAheadApp app = (OrderAheadApp) TestHost.context();
		assertNotNull(AppServices.getSession());
		assertNotNull(AppServices.getBag());
		// The service locator and the app must hand out the same bus instance.
		assertTrue(AppServices.getEventBus() == app.getBus());

		OrderCounter counter = new OrderCounter();
		app.getBus().register(counter);
		JsonObjectWrapper fields = new JsonObjectWrapper();
		fields.putString("email", "alex@example.com");
		fields.putString("password", "secret12");
		boolean[] done = {false};
		// always() sets the flag on success or failure. Sign-in is then asserted separately, so a
		// failed login shows as a failed assertion rather than a timeout.
		AppServices.getSession().login(fields).always((s, r, e) -> done[0] = true);
		TestHost.waitFor("signing in", () -> done[0]);
		assertTrue(AppServices.getSession().isLoggedIn());

		// signing in clears the current orders, then reloads them
		TestHost.waitFor("the sign-in's reload", () -> counter.polls.get() == 2);

		ActivityController<StoreListActivity> home = Robolectric.buildActivity(StoreListActivity.class,
				TestHost.launcherIntent()).setup();
		TestHost.waitFor("the home list", () -> rowFor(home.get(), "Maple Street Bakery") >= 0);
		assertTrue(app.isActivityVisible());
		// Baseline taken after home has loaded, so only polls from the simulated minute raise the
		// count.
		int before = counter.polls.get();
		minutePasses();
		TestHost.waitFor("a poll of the current orders", () -> counter.polls.get() > before);

		// nothing shown: a minute passes without a poll
		home.pause().stop();
		assertFalse(app.isActivityVisible());
		int stopped = counter.polls.get();
		minutePasses();
		// With the only screen stopped, the count must not change over a full minute.
		assertEquals(stopped, counter.polls.get());

		home.start().resume();
		minutePasses();
		// The count is compared with its value at stop, so any poll after resuming satisfies the
		// wait.
		TestHost.waitFor("polling again", () -> counter.polls.get() > stopped);
	}
}
