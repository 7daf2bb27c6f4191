package com.calmevo.orderahead.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calmevo.orderahead.R;
import com.calmevo.orderahead.TestHost;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/** What a user does on the way to the bag and checkout, through the screens the app starts. */
final class BagSteps {
    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new WeakHashMap<>();

    private BagSteps() {
    }

    /** A copy of the seed with the given change, for inputs the seed lacks. */
    static File seedWith(Consumer<JsonObject> change) throws Exception {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/stubserver/seed.json")), "UTF-8")).getAsJsonObject();
        change.accept(seed);
        File file = File.createTempFile("seed", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), seed.toString().getBytes("UTF-8"));
        return file;
    }

    static JsonObject store(JsonObject seed, int id) {
        for (JsonElement e : seed.getAsJsonArray("stores")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError("no store " + id);
    }

    /** The launcher screen once it lists stores. */
    static Activity home() throws Exception {
        Activity home = start(TestHost.launcherIntent());
        ListView list = (ListView) home.findViewById(R.id.shared_view_list);
        waitFor("the store list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return home;
    }

    /** Home, then the store row, then its menu once loaded. */
    static Activity openStore(String storeName) throws Exception {
        Activity home = home();
        waitFor(storeName, () -> find(home, storeName) != null);
        click(find(home, storeName));
        Activity menu = follow(home);
        waitFor("the menu", () -> find(menu, "Breakfast") != null);
        return menu;
    }

    /** Menu, category, item: the item screen. */
    static Activity openItem(Activity menu, String category, String item) throws Exception {
        click(find(menu, category));
        Activity categoryScreen = follow(menu);
        waitFor("the items of " + category + " on\n" + TestHost.screenText(categoryScreen), () -> find(categoryScreen, item) != null);
        click(find(categoryScreen, item));
        return follow(categoryScreen);
    }

    static Activity openBag(Activity screen) throws Exception {
        click(screen.findViewById(R.id.cart_button));
        return follow(screen);
    }

    /** The drawer entry's action runs once the drawer has closed. */
    static void drawerEntry(Activity home, String title) {
        DrawerLayout drawer = find(home.getWindow().getDecorView(), DrawerLayout.class);
        drawer.openDrawer(Gravity.LEFT, false);
        TestHost.idle();
        click(find(home.findViewById(R.id.left_drawer), title));
        drawer.closeDrawer(Gravity.LEFT, false);
        TestHost.idle();
    }

    /** Starts the screen the given one started last, as the system would. */
    static <T extends Activity> T follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        while (next != null && next.getComponent() == null) {
            next = shadowOf(from).getNextStartedActivity(); // e.g. the permission request
        }
        if (next == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started nothing:\n" + TestHost.screenText(from));
        }
        return start(next);
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        TestHost.idle();
        return controller.get();
    }

    /** Back on a screen: it pauses and resumes as when the one above it closes. */
    static void returnTo(Activity activity) {
        CONTROLLERS.get(activity).pause().resume();
        TestHost.idle();
    }

    /** The device turned: the screen is made again from its saved state, as on rotation. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T turn(T activity) {
        ActivityController<T> controller = (ActivityController<T>) CONTROLLERS.remove(activity);
        controller.recreate();
        CONTROLLERS.put(controller.get(), controller);
        TestHost.idle();
        return controller.get();
    }

    /** The closed screen's result goes to the screen that started it, which resumes. */
    static void deliverResult(Activity finished, Activity caller) {
        if (!finished.isFinishing()) {
            throw new AssertionError(finished.getClass().getSimpleName() + " is still open:\n" + TestHost.screenText(finished));
        }
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        returnTo(caller);
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        TestHost.waitFor(what, condition);
    }

    /** Until the screen closes or shows a dialog other than a progress one. */
    static void waitForAnswer(Activity screen) throws Exception {
        waitFor("an answer", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return screen.isFinishing() || dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
        });
    }

    static String textOf(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The first shown text view whose whole text matches. */
    static View find(Activity activity, String regex) {
        return find(activity.getWindow().getDecorView(), regex);
    }

    static View find(View view, String regex) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().matches(regex)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), regex);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return (V) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the view: a list row through its list, else the nearest view that takes clicks. */
    static void click(View view) {
        View child = view;
        for (View v = view; v != null; child = v, v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.hasOnClickListeners()) {
                v.performClick();
                TestHost.idle();
                return;
            }
            if (v instanceof AdapterView && child != v) {
                AdapterView<?> list = (AdapterView<?>) v;
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                TestHost.idle();
                return;
            }
        }
        throw new AssertionError("nothing to tap: " + view);
    }

    /** The texts of the dialog shown last, or "" when it is closed. */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view.getVisibility() == View.VISIBLE && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Taps the button of the dialog shown last whose label matches. */
    static void dialogButton(String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int id : new int[] {android.R.id.button1, android.R.id.button2, android.R.id.button3}) {
            Button button = (Button) dialog.findViewById(id);
            if (button != null && button.getVisibility() == View.VISIBLE && button.getText().toString().matches(label)) {
                click(button);
                return;
            }
        }
        throw new AssertionError("no button " + label + " in\n" + dialogText());
    }
}
