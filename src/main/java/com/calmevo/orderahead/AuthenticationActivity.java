/*
 * Collects either the login or the signup fields and checks them locally. It then calls the
 * session's login or signup, which return promises. The shared dismissProgress callback closes the
 * progress dialog on either outcome; success then goes to onAuthenticated and failure shows the
 * exception message in a dialog. The type field records which form is on screen and decides what
 * submit does. Only showForm assigns it, and it also writes the value back into the intent. The
 * signup id and key arrays are read side by side, so a new field needs an id and a key at the same
 * index.
 */
package com.calmevo.orderahead;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calmevo.orderahead.activitywrappers.OrderAheadActivity;
import com.calmevo.orderahead.app.ActivityNavigator;
import com.calmevo.orderahead.app.ApiUrls;
import com.calmevo.orderahead.app.AppEventTracker;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.json.JsonObjectWrapper;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.DialogUtils;
import com.calmevo.orderahead.lib.ViewUtils;
import com.calmevo.orderahead.model.AccountManager;

import java.util.List;

/**
 * Logs in (AUTHENTICATION_TYPE 0, the default) or signs up (1); the user can switch between the
 * two forms. With AUTHENTICATION_SHOW_HEADER the header explaining why an account is needed is
 * shown. Finishes with result 4 once the session holds a user.
 */
public class AuthenticationActivity extends OrderAheadActivity {
    /**
     * Any value other than TYPE_SIGN_UP behaves as login in showForm, submit and switchForm, so an
     * unknown extra opens the login form.
     */
    private static final int TYPE_LOG_IN = 0;
    private static final int TYPE_SIGN_UP = 1;

    /**
     * Parallel to signupFieldKeys, as in GroupSignupActivity: entry i is sent under key i.
     */
    private static final int[] signupFieldIds = {
        R.id.authentication_first_name,
        R.id.authentication_last_name,
        R.id.authentication_email,
        R.id.authentication_password,
        R.id.authentication_confirm_password,
    };
    /**
     * signup loops over signupFieldIds.length and reads signupFieldKeys[i], so this array must be
     * at least as long as the id array.
     */
    private static final String[] signupFieldKeys = {"first_name", "last_name", "email", "password", "password_confirmation"};

    /**
     * Views shown only by one of the two forms.
     */
    private static final int[] signupOnlyIds = {
        R.id.authentication_first_name,
        R.id.authentication_last_name,
        R.id.authentication_confirm_password,
        R.id.authentication_privacy_message,
    };
    /**
     * showForm sets the visibility of both lists on each call, so a view belongs in one of them,
     * or in neither if both forms use it, like the email field.
     */
    private static final int[] loginOnlyIds = {
        R.id.authentication_forgot_password,
    };

    /**
     * Form on screen, TYPE_LOG_IN or TYPE_SIGN_UP; read by submit and switchForm.
     */
    private int type;
    /**
     * Non-null while a login or signup request is pending; cleared by the dismissProgress
     * callback.
     */
    private Dialog progressDialog;
    /**
     * Set unconditionally in onCreate before any form is shown, since this screen has no signed-in
     * check.
     */
    private AccountManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = AppServices.getSession();
        setContentView(R.layout.activity_authentication);

        setupActionBar();

        // The header's visibility is set once here; switching forms does not change it.
        findViewById(R.id.authentication_header).setVisibility(
                getIntent().getBooleanExtra("com.calmevo.orderahead.AUTHENTICATION_SHOW_HEADER", false) ? View.VISIBLE : View.GONE);

        // The privacy message is listed in signupOnlyIds, so it is filled in here once but is only
        // visible in the signup form.
        TextView messageView = (TextView) findViewById(R.id.authentication_privacy_message);
        // Same message as the group signup form: privacy URL then terms URL, as HTML links.
        messageView.setText(Html.fromHtml(String.format(getString(R.string.signup_privacy_message), ApiUrls.privacyUrl(), ApiUrls.termsUrl())));
        // LinkMovementMethod makes the links produced by Html.fromHtml respond to taps; without it
        // they would show but not open.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());

        // GO on the last field of either form submits it.
        TextView.OnEditorActionListener submitOnGo = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only GO submits. Other actions return false and get the default handling, so
                // NEXT on the password field in the signup form moves on to the confirmation
                // field.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    submit(v);
                    return true;
                }
                return false;
            }
        };
        ((EditText) findViewById(R.id.authentication_password)).setOnEditorActionListener(submitOnGo);
        ((EditText) findViewById(R.id.authentication_confirm_password)).setOnEditorActionListener(submitOnGo);

        // The chosen form is kept in the intent, so a recreated screen shows the same one.
        showForm(getIntent().getIntExtra("com.calmevo.orderahead.AUTHENTICATION_TYPE", TYPE_LOG_IN));
    }

    /**
     * Applies a form type to every view that depends on it: visibility, the password field's IME
     * action, button and switch labels, action bar title and focus. It runs on creation and on
     * each switch, so any form-specific view state belongs here rather than in onCreate.
     */
    private void showForm(int type) {
        this.type = type;
        getIntent().putExtra("com.calmevo.orderahead.AUTHENTICATION_TYPE", type);
        boolean signup = type == TYPE_SIGN_UP;

        for (int id : signupOnlyIds)
            findViewById(id).setVisibility(signup ? View.VISIBLE : View.GONE);
        for (int id : loginOnlyIds)
            findViewById(id).setVisibility(signup ? View.GONE : View.VISIBLE);

        // In the login form the password is the last field; in the signup form its confirmation is.
        ((EditText) findViewById(R.id.authentication_password)).setImeOptions(signup ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_GO);
        ((Button) findViewById(R.id.authentication_button)).setText(signup ? R.string.signup_button : R.string.login_button);
        // The switch offers the other form.
        ((TextView) findViewById(R.id.authentication_switch)).setText(signup ? R.string.authentication_sign_in : R.string.authentication_sign_up);

        // getSupportActionBar can return null when the theme has no action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(signup ? R.string.title_activity_signup : R.string.title_activity_authentication);
        }

        // The login form passes only email and password, since the other signup fields are hidden
        // there.
        ViewUtils.focusFirstEmpty(signup ? getSignupFields() : new EditText[]{
                (EditText) findViewById(R.id.authentication_email),
                (EditText) findViewById(R.id.authentication_password)});
    }

    /**
     * Layout click handler of the link to the other form.
     */
    public void switchForm(View view) {
        // Text already typed in fields both forms share, such as email and password, is kept,
        // because showForm changes only visibility, labels and focus.
        showForm(type == TYPE_SIGN_UP ? TYPE_LOG_IN : TYPE_SIGN_UP);
    }

    /**
     * Layout click handler: the password reset page opens in the browser.
     */
    public void forgotPassword(View view) {
        ActivityNavigator.openUrl(this, ApiUrls.forgotPasswordUrl());
    }

    /**
     * Layout click handler of the submit button; also run by GO on the last field.
     */
    public void submit(View view) {
        if (type == TYPE_SIGN_UP) {
            signup();
        } else {
            login();
        }
    }

    private void login() {
        // Trimmed like the group sign-in dialog.
        String email = ViewUtils.getTextById(this, R.id.authentication_email).trim();
        String password = ViewUtils.getTextById(this, R.id.authentication_password).trim();

        // The email only needs an @ ("a@b" passes, "ab" fails), and the password only needs some
        // text after trimming. Only the first failing check is shown.
        if (!email.contains("@")) {
            showError(R.string.login_failure_title, getString(R.string.login_invalid_email));
        } else if (password.length() == 0) {
            showError(R.string.login_failure_title, getString(R.string.login_password_short));
        } else {
            AppUtils.hideKeyboard(this, (EditText) findViewById(R.id.authentication_password));
            progressDialog = ProgressDialog.show(this, "", getString(R.string.login_progress));

            // Only email and password are sent. The promise resolves with the account, or fails
            // with an exception whose message is shown.
            JsonObjectWrapper params = new JsonObjectWrapper();
            params.putString("email", email);
            params.putString("password", password);

            // dismissProgress is attached as the always callback, so the dialog closes on both
            // outcomes; done and fail only handle the result.
            session.login(params)
                .always(dismissProgress())
                .done(new org.jdeferred.DoneCallback<AccountManager>() {
                    @Override
                    public void onDone(AccountManager account) {
                        onAuthenticated();
                    }
                })
                .fail(new org.jdeferred.FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception error) {
                        showError(R.string.login_failure_title, error.getMessage());
                    }
                });
        }
    }

    private void signup() {
        JsonObjectWrapper payload = new JsonObjectWrapper();
        for (int i = 0; i < signupFieldIds.length; i++) {
            // Every value is trimmed, passwords included, so a password typed with trailing spaces
            // is validated and sent without them.
            payload.putString(signupFieldKeys[i], ViewUtils.getTextById(this, signupFieldIds[i]).trim());
        }

        // The same payload is validated and then sent, so the keys checked are the keys the server
        // receives.
        List<String> errors = session.validateFields(payload);
        // Only the first validation error is shown, as in the group signup form.
        if (errors.size() > 0) {
            showError(R.string.signup_failure_title, errors.get(0));
        } else {
            AppUtils.hideKeyboard(this, (EditText) findViewById(R.id.authentication_confirm_password));
            progressDialog = ProgressDialog.show(this, "", getString(R.string.signup_progress));

            session.signup(payload)
                .always(dismissProgress())
                .done(new org.jdeferred.DoneCallback<AccountManager>() {
                    @Override
                    public void onDone(AccountManager account) {
                        // A welcome message from the server replaces the default text.
                        String message = account.hasMessage() ? account.getMessage() : "";
                        Toast.makeText(AuthenticationActivity.this,
                                AppUtils.isNotEmpty(message) ? message : getString(R.string.signup_toast_success),
                                Toast.LENGTH_SHORT).show();
                        onAuthenticated();
                    }
                })
                .fail(new org.jdeferred.FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception error) {
                        showError(R.string.signup_failure_title, error.getMessage());
                    }
                });
        }
    }

    /**
     * A new callback object is built for each request, but it closes the shared progressDialog
     * field. The field is cleared only when dismissSafely returns non-null.
     */
    private org.jdeferred.AlwaysCallback<AccountManager, Exception> dismissProgress() {
        return new org.jdeferred.AlwaysCallback<AccountManager, Exception>() {
            @Override
            public void onAlways(org.jdeferred.Promise.State state, AccountManager account, Exception error) {
                if (DialogUtils.dismissSafely(progressDialog) != null) {
                    progressDialog = null;
                }
            }
        };
    }

    /**
     * Runs only from the done callbacks, after the session's promise has resolved with the
     * account. The tracker is updated before the screen finishes.
     */
    private void onAuthenticated() {
        AppEventTracker.identifyUser();
        setResult(4);
        finish();
    }

    /**
     * Every error dialog has the same OK button; the title tells login failures from signup
     * failures.
     */
    private void showError(int title, String message) {
        DialogUtils.showMessage(getSupportFragmentManager(), getString(title), message, getString(R.string.okay));
    }

    /**
     * Follows the order of signupFieldIds, so focusFirstEmpty looks at the first name first.
     */
    private EditText[] getSignupFields() {
        EditText[] fields = new EditText[signupFieldIds.length];
        for (int i = 0; i < fields.length; i++)
            fields[i] = (EditText) findViewById(signupFieldIds[i]);
        return fields;
    }
}
