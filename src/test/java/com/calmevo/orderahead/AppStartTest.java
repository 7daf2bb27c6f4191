package com.calmevo.orderahead;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertTrue;

/**
 * The start: the application class from the manifest, then the launcher activity, against the
 * replacement server. Prints what the home screen shows and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Test
    public void launcherShowsTheStoresTheServerFinds() throws Exception {
        TestHost.startServer(new File(System.getProperty("seed", "stubs/stubserver/seed.json")));
        assertTrue(TestHost.context() instanceof OrderAheadApp);

        StoreListActivity home = TestHost.launch(TestHost.launcherIntent());
        TestHost.waitFor("the store list", () -> {
            ListView list = (ListView) home.findViewById(R.id.shared_view_list);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
        });

        String screen = TestHost.screenText(home);
        System.out.println("=== The home screen shows ===\n" + screen + "=============================");
        TestHost.savePng(home, new File("target/start.png"));
        assertTrue(screen, screen.contains("Maple Street Bakery") || System.getProperty("seed") != null);
    }
}
