package com.calmevo.orderahead.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.view.*;
import android.widget.*;

import com.calmevo.orderahead.*;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.json.JsonObjectWrapper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/** Steps of the account jobs: server and sign-in, screens started as the system would, rows and dialogs. */
final class AccountSteps {
    private AccountSteps() {
    }

    static void signIn(String email, String password) throws Exception {
        TestHost.startServer();
        logIn(email, password);
    }

    /** Signs in with the app's session, as the sign-in screen does. */
    static void logIn(String email, String password) throws Exception {
        JsonObjectWrapper fields = new JsonObjectWrapper();
        fields.putString("email", email);
        fields.putString("password", password);
        AppServices.getSession().login(fields);
        TestHost.waitFor("sign-in", () -> AppServices.getSession().isLoggedIn());
    }

    /** Starts the server from a copy of the seed that the edit changed. */
    static void startServer(Consumer<JsonObject> edit) throws Exception {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(new File("stubs/stubserver/seed.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        edit.accept(seed);
        File copy = new File("target/seed-" + System.nanoTime() + ".json");
        Files.write(copy.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        TestHost.startServer(copy);
    }

    /** What the replacement server holds under the field (devices, invitations), as text. */
    static String serverState(String field) throws Exception {
        java.lang.reflect.Field f = stubserver.StubServer.class.getDeclaredField(field);
        f.setAccessible(true);
        synchronized (stubserver.StubServer.class) {
            return String.valueOf(f.get(null));
        }
    }

    /** Enters a card on the add-card screen and adds it. */
    static void fillCard(Activity add) {
        int[] ids = {R.id.add_card_number, R.id.add_card_expiration_month, R.id.add_card_expiration_year, R.id.add_card_cvc, R.id.add_card_zipcode};
        String[] values = {"5555 5555 5555 4444", "08", "2031", "123", "94110"};
        for (int i = 0; i < ids.length; i++) {
            type(add, ids[i], values[i]);
        }
        add.findViewById(R.id.add_card_button).performClick();
    }

    static <T extends Activity> T launch(Class<T> type) throws Exception {
        return TestHost.launch(new Intent(TestHost.context(), type));
    }

    /** Starts what the screen last started; the controller drives its lifecycle. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> open(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertNotNull(from + " started nothing", next);
        ActivityController<T> c = Robolectric.buildActivity((Class<T>) Class.forName(next.getComponent().getClassName()), next).setup();
        TestHost.idle();
        return c;
    }

    static <T extends Activity> T follow(Activity from) throws Exception {
        return AccountSteps.<T>open(from).get();
    }

    /** Back to the screen once the one it started has closed, with its result. */
    static void back(ActivityController<?> to, Activity from) throws Exception {
        TestHost.waitFor(from.getClass().getSimpleName() + " to close", from::isFinishing);
        to.pause();
        try {
            shadowOf(to.get()).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        } catch (RuntimeException startedWithoutResult) {
            // startActivity: no result goes back
        }
        to.resume();
        TestHost.idle();
    }

    /** Taps the list row that shows the text. */
    static void clickRow(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                TestHost.idle();
                return;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Clicks the view that shows the text, such as a button without an id. */
    static void clickText(Activity activity, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        TestHost.idle();
    }

    static String texts(View view) {
        StringBuilder out = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    static String text(Activity activity) {
        return TestHost.screenText(activity);
    }

    static void type(Object screen, int id, String text) {
        ((EditText) (screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((AlertDialog) screen).findViewById(id))).setText(text);
    }

    /** The dialog shown last, once it shows. */
    static AlertDialog dialog() throws Exception {
        TestHost.waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String dialogText() throws Exception {
        return texts(dialog().getWindow().getDecorView());
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog shown last. */
    static void press(int which) throws Exception {
        dialog().getButton(which).performClick();
        TestHost.idle();
    }
}
