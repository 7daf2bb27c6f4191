/*
 * Shows a signup form for a user who is part of a group order but not logged in, and closes itself
 * once either condition no longer holds. onCreate leaves early in that case, otherwise setupViews
 * prefills names from the bag, wires the keyboard Go action and the privacy text, and hands the
 * form fields and button to RequiredFieldsWatcher. signup gathers trimmed values into a JSON
 * payload, checks them with the session, then sends them to the session's signup promise. On
 * success it toasts and finishes; on failure it shows an alert. A bus subscription closes the
 * screen when the group goes away.
 */
package com.calmevo.orderahead;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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

import butterknife.ButterKnife;

import com.calmevo.orderahead.activitywrappers.CartStateActivity;
import com.calmevo.orderahead.app.ActionBarTint;
import com.calmevo.orderahead.app.ApiUrls;
import com.calmevo.orderahead.app.ArgumentHolders;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.json.JsonObjectWrapper;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.DialogUtils;
import com.calmevo.orderahead.lib.RequiredFieldsWatcher;
import com.calmevo.orderahead.lib.ViewUtils;
import com.calmevo.orderahead.model.AccountManager;
import com.calmevo.orderahead.model.Bag;

import java.util.List;

public class GroupSignupActivity extends CartStateActivity {
    /**
     * Parallel to fieldKeys: index i pairs a form view with its JSON key, so both arrays must keep
     * the same order and length, because collectFormData walks fieldIds and indexes fieldKeys with
     * the same i.
     */
    private static final int[] fieldIds  = {
        R.id.signup_first_name,
        R.id.signup_last_name,
        R.id.signup_email,
        R.id.signup_password,
        R.id.signup_confirm_password,
    };
    private static final String[] fieldKeys       = {"first_name", "last_name", "email", "password", "password_confirmation"};
    /**
     * Set while a signup request is in flight and cleared by the request's always callback.
     */
    private Dialog                progressDialog;
    private AccountManager                session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = AppServices.getSession();

        // Checked before setContentView, so a finished activity never inflates its layout.
        if ( !ActionBarTint.hasCurrentGroup() || session.isLoggedIn()) {
            finish();
            return;
        }

        setContentView(R.layout.activity_group_signup);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        setupViews();
    }

    /**
     * Called through the Otto bus on bag changes; if the current group has gone the form is
     * closed, otherwise the action bar is restyled.
     */
    @com.squareup.otto.Subscribe
    public void cartStatusChange(ArgumentHolders.BagHolder holder) {
        if ( !ActionBarTint.hasCurrentGroup()) {
            finish();
        } else {
            ActionBarTint.styleActionBar(this);
        }
    }

    private void setupViews() {
        ((EditText) findViewById(R.id.signup_confirm_password)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // True is returned for every action, so all of them are consumed, but only Go
                // submits the form.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    signup(v);
                }
                return true;
            }
        });

        Bag bag = AppServices.getBag();
        if (bag.hasUserName()) {
            // "Ana Maria Lopez" splits into three words: the first name becomes Ana, the last name
            // Lopez, the middle word is dropped and focus goes to email. "Ana" alone fills only
            // the first name and focuses the last name field.
            String[] names = bag.getUserName().split("\\s+");
            if (names.length == 1) {
                ViewUtils.setActivityTextById(this, R.id.signup_first_name, names[0]);
                AppUtils.focusAndShowKeyboard(this, (EditText) findViewById(R.id.signup_last_name));
            } else if (names.length > 1) {
                ViewUtils.setActivityTextById(this, R.id.signup_first_name, names[0]);
                ViewUtils.setActivityTextById(this, R.id.signup_last_name, names[names.length - 1]);
                AppUtils.focusAndShowKeyboard(this, (EditText) findViewById(R.id.signup_email));
            }
        } else {
            AppUtils.focusAndShowKeyboard(this, (EditText) findViewById(R.id.signup_first_name));
        }

        TextView messageView = (TextView) ButterKnife.findById(this, R.id.signup_privacy_message);
        // The string resource takes the privacy and terms URLs as format arguments, and the result
        // is parsed as HTML; the movement method makes its links tappable.
        messageView.setText(Html.fromHtml(String.format(getString(R.string.signup_privacy_message), ApiUrls.privacyUrl(), ApiUrls.termsUrl())));
        messageView.setMovementMethod(LinkMovementMethod.getInstance());

        RequiredFieldsWatcher.watchEmptyFields(getFormFields(),
            (Button) ButterKnife.findById(this, R.id.signup_button));
    }

    private JsonObjectWrapper collectFormData() {
        JsonObjectWrapper payload = new JsonObjectWrapper();
        for (int i = 0; i < fieldIds.length; i++) {
            // Every value is trimmed, passwords included, before it goes into the payload.
            payload.putString(fieldKeys[i], ViewUtils.getTextById(this, fieldIds[i]).trim());
        }
        return payload;
    }

    public void signup(View view) {
        final JsonObjectWrapper payload = collectFormData();
        List<String> errors = session.validateFields(payload);
        // Only the first validation error is shown, and no request is sent while any error
        // remains.
        if (errors.size() > 0) {
            showError(errors.get(0));
        } else {
            AppUtils.showKeyboardThenFocus(this, (EditText) findViewById(R.id.signup_confirm_password), findViewById(R.id.main_view));
            // Kept in the field so the always callback, which runs on success or failure, can
            // dismiss it.
            progressDialog = ProgressDialog.show(this, "", getString(R.string.signup_progress));
            AppServices.getSession().signup(payload)
                .always(new org.jdeferred.AlwaysCallback<AccountManager, Exception>() {
                    @Override
                    public void onAlways(org.jdeferred.Promise.State _1, AccountManager _2, Exception _3) {
                        // The field is cleared only when dismissSafely returns non-null.
                        if (DialogUtils.dismissSafely(progressDialog) != null) {
                            progressDialog = null;
                        }
                    }
                }).done(new org.jdeferred.DoneCallback<AccountManager>() {
                    @Override
                    public void onDone(AccountManager account) {
                        Toast.makeText(GroupSignupActivity.this, R.string.signup_toast_success, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                })
                .fail(new org.jdeferred.FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception error) {
                        // The exception's message is shown as-is in the failure alert.
                        showError(error.getMessage());
                    }
                });
        }
    }

    private void showError(String message) {
        new AlertDialog.Builder(this)
            .setTitle(getString(R.string.signup_failure_title))
            .setMessage(message)
            .setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Pressing OK always moves focus to the email field and shows the keyboard,
                    // whichever field caused the error.
                    AppUtils.focusAndShowKeyboard(GroupSignupActivity.this, (EditText)findViewById(R.id.signup_email));
                }
            })
            .show();
    }

    private EditText[] getFormFields() {
        // The array follows fieldIds order, so it lines up with fieldKeys.
        EditText[] fields = new EditText[fieldIds.length];
        for (int i = 0; i < fields.length; i++)
            fields[i] = (EditText) ButterKnife.findById(this, fieldIds[i]);
        return fields;
    }
}
