package com.calmevo.orderahead.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.calmevo.orderahead.TestHost;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.json.JsonObjectWrapper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** Steps of the account jobs: sign in against the replacement server, follow screens, answer dialogs. */
final class AccountSteps {
    private AccountSteps() {
    }

    /** Starts the server from the seed and signs in with the app's session, as the sign-in screen does. */
    static void signIn(String email, String password) throws Exception {
        TestHost.startServer();
        logIn(email, password);
    }

    static void logIn(String email, String password) throws Exception {
        JsonObjectWrapper fields = new JsonObjectWrapper();
        fields.putString("email", email);
        fields.putString("password", password);
        AppServices.getSession().login(fields);
        TestHost.waitFor("sign-in", () -> AppServices.getSession().isLoggedIn());
    }

    /** Starts the server from a copy of the seed that the edit changed. */
    static void startServer(java.util.function.Consumer<com.google.gson.JsonObject> edit) throws Exception {
        java.io.File seedFile = new java.io.File("stubs/stubserver/seed.json"), copy = new java.io.File("target/seed-" + System.nanoTime() + ".json");
        com.google.gson.JsonObject seed = com.google.gson.JsonParser.parseString(new String(java.nio.file.Files.readAllBytes(seedFile.toPath()),
                java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
        edit.accept(seed);
        java.nio.file.Files.write(copy.toPath(), seed.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        TestHost.startServer(copy);
    }

    /** Starts the activity the given screen last started, as the system would. */
    static <T extends Activity> T follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started nothing:\n" + TestHost.screenText(from));
        }
        return TestHost.launch(next);
    }

    /** Starts the activity the given screen last started and keeps its lifecycle at hand. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> open(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started nothing:\n" + TestHost.screenText(from));
        }
        ActivityController<T> controller = Robolectric.buildActivity((Class<T>) Class.forName(next.getComponent().getClassName()), next).setup();
        TestHost.idle();
        return controller;
    }

    /** The user comes back to the screen once the screen it started has closed with its result. */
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

    /** Taps the row of the list that shows the given text. */
    static void clickRow(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (texts(row).contains(text)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                TestHost.idle();
                return;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** The dialog shown last, once it is showing. */
    static AlertDialog dialog() throws Exception {
        TestHost.waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String dialogText(AlertDialog dialog) {
        return texts(dialog.getWindow().getDecorView());
    }

    static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /** Presses a button of the dialog (BUTTON_POSITIVE, BUTTON_NEGATIVE) and lets the screen react. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        TestHost.idle();
    }
}
