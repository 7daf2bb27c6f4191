package com.calmevo.orderahead.jobs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.calmevo.orderahead.R;
import com.calmevo.orderahead.TestHost;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Steps a user takes on the way to the bag: the screens are started by the app's own intents. */
final class BagSteps {
    private BagSteps() {
    }

    /** A copy of the seed with the given change, for inputs the seed lacks. */
    static java.io.File seedWith(java.util.function.Consumer<com.google.gson.JsonObject> change) throws Exception {
        com.google.gson.JsonObject seed = com.google.gson.JsonParser.parseString(new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get("stubs/stubserver/seed.json")), "UTF-8")).getAsJsonObject();
        change.accept(seed);
        java.io.File file = java.io.File.createTempFile("seed", ".json");
        file.deleteOnExit();
        java.nio.file.Files.write(file.toPath(), seed.toString().getBytes("UTF-8"));
        return file;
    }

    /** The store of the seed with the given id. */
    static com.google.gson.JsonObject store(com.google.gson.JsonObject seed, int id) {
        for (com.google.gson.JsonElement e : seed.getAsJsonArray("stores")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError("no store " + id);
    }

    /** Home screen, then the store row with that name, then its menu once loaded. */
    static Activity openStore(String storeName) throws Exception {
        Activity home = home();
        ListView list = (ListView) home.findViewById(R.id.shared_view_list);
        TestHost.waitFor("the store list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0
                && TestHost.screenText(home).contains(storeName));
        clickRow(list, storeName);
        Activity menu = follow(home);
        TestHost.waitFor("the menu", () -> find(menu, "Breakfast|Noodles|Juices|Pizza") != null);
        return menu;
    }

    /** The launcher screen once it lists stores. */
    static Activity home() throws Exception {
        Activity home = start(TestHost.launcherIntent());
        ListView list = (ListView) home.findViewById(R.id.shared_view_list);
        TestHost.waitFor("the store list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return home;
    }

    /** Menu → category → item: returns the item screen. */
    static Activity openItem(Activity menu, String category, String item) throws Exception {
        click(find(menu, category));
        Activity categoryScreen = follow(menu);
        TestHost.waitFor("the items of " + category + " on\n" + TestHost.screenText(categoryScreen), () -> find(categoryScreen, item) != null);
        click(find(categoryScreen, item));
        return follow(categoryScreen);
    }

    /** The bag screen from the cart button of the screen's bottom bar. */
    static Activity openBag(Activity screen) throws Exception {
        click(screen.findViewById(R.id.cart_button));
        return follow(screen);
    }

    static String textOf(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Starts the activity the given screen last started, as the system would. */
    @SuppressWarnings("unchecked")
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

    /** Starts the screen the intent names and keeps its controller for returnTo(). */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent next) throws Exception {
        Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<T> controller = org.robolectric.Robolectric.buildActivity(type, next).setup();
        CONTROLLERS.put(controller.get(), controller);
        TestHost.idle();
        return controller.get();
    }

    private static final java.util.Map<Activity, org.robolectric.android.controller.ActivityController<?>> CONTROLLERS = new java.util.WeakHashMap<>();

    /**
     * The finished screen hands its result to the screen that started it (through follow()),
     * which then resumes.
     */
    static void deliverResult(Activity finished, Activity caller) {
        if (!finished.isFinishing()) {
            throw new AssertionError(finished.getClass().getSimpleName() + " is still open:\n" + TestHost.screenText(finished));
        }
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        if (CONTROLLERS.containsKey(caller)) {
            returnTo(caller);
        }
        TestHost.idle();
    }

    /** Opens the home screen's drawer entry with that title and runs its action as the drawer closes. */
    static void drawerEntry(Activity home, String title) throws Exception {
        android.support.v4.widget.DrawerLayout drawer = find(home.getWindow().getDecorView(), android.support.v4.widget.DrawerLayout.class);
        drawer.openDrawer(android.view.Gravity.LEFT, false);
        TestHost.idle();
        clickRow((ListView) home.findViewById(R.id.left_drawer), title);
        drawer.closeDrawer(android.view.Gravity.LEFT, false); // the close animation settles
        TestHost.idle();
    }

    @SuppressWarnings("unchecked")
    static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return (V) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Comes back to a screen started through follow(): it pauses and resumes, as when the screen above it closes. */
    static void returnTo(Activity activity) {
        CONTROLLERS.get(activity).pause().resume();
        TestHost.idle();
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        TestHost.waitFor(what, condition);
    }

    /** The shown text view whose text matches the pattern exactly. */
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
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), regex);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view: a list row through its list, else the nearest clickable view. */
    static void click(View view) {
        if (view == null) {
            throw new AssertionError("nothing to tap");
        }
        View child = view;
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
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
            child = v;
        }
        throw new AssertionError("not tappable: " + ((TextView) view).getText());
    }

    /** The text of the dialog shown last, or "" when none is showing. */
    static String dialogText() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    /** Waits until the screen closes or shows a dialog other than a progress one. */
    static void waitForAnswer(Activity screen) throws Exception {
        TestHost.waitFor("an answer on " + screen.getClass().getSimpleName(), () -> {
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            return screen.isFinishing() || dialog != null && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog);
        });
    }

    /** Taps the button of the dialog shown last that reads the given text. */
    static void dialogButton(String text) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        for (int id : new int[] {android.R.id.button1, android.R.id.button2, android.R.id.button3}) {
            android.widget.Button button = (android.widget.Button) dialog.findViewById(id);
            if (button != null && button.getVisibility() == View.VISIBLE && button.getText().toString().matches(text)) {
                click(button);
                return;
            }
        }
        throw new AssertionError("no button " + text + " in\n" + dialogText());
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static void clickRow(ListView list, String text) {
        click(find(list, text));
    }
}
