/*
 * Fills the name and phone fields from the session and validates the trimmed values with the
 * session's validateFields. If they pass, it sends them with updateNameAndPhone. saveCallback then
 * closes the progress dialog and either reports success and finishes, or shows the server's error.
 * GO on the phone field runs the same save as the button, and RequiredFieldsWatcher ties the
 * button to the three fields.
 */
package com.calmevo.orderahead;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calmevo.orderahead.activitywrappers.OrderAheadActivity;
import com.calmevo.orderahead.app.ActionBarTint;
import com.calmevo.orderahead.app.AppEventTracker;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.json.JsonObjectWrapper;
import com.calmevo.orderahead.lib.DialogUtils;
import com.calmevo.orderahead.lib.RequiredFieldsWatcher;
import com.calmevo.orderahead.lib.ResultCallback;
import com.calmevo.orderahead.lib.ViewUtils;
import com.calmevo.orderahead.model.AccountManager;

import org.json.JSONObject;

import java.util.List;

/**
 * Completes the account with first name, last name and phone number; finishes with result 4 once
 * the server has saved them.
 */
public class ProfileActivity extends OrderAheadActivity {
    /**
     * Order in which focusFirstEmpty and the required-fields watcher receive the fields.
     */
    private static final int[] fieldIds = {
        R.id.profile_first_name,
        R.id.profile_last_name,
        R.id.profile_phone,
    };

    private AccountManager session;
    /**
     * Set while the update is pending; saveCallback clears it once dismissSafely returns non-null.
     */
    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The profile belongs to a signed-in user; otherwise the screen closes before any layout is set.
        if (!ActionBarTint.isSignedIn()) {
            finish();
            return;
        }
        // Assigned only after the signed-in check, so session stays null on a screen that finished
        // early.
        session = AppServices.getSession();
        setContentView(R.layout.activity_profile);

        setupActionBar();

        // Whatever the account already holds is filled in.
        ViewUtils.setActivityTextById(this, R.id.profile_first_name, session.getFirstName());
        ViewUtils.setActivityTextById(this, R.id.profile_last_name, session.getLastName());
        ViewUtils.setActivityTextById(this, R.id.profile_phone, session.getPhoneNumber());

        ((EditText) findViewById(R.id.profile_phone)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    saveProfile(v);
                    return true;
                }
                return false;
            }
        });

        EditText[] fields = getFormFields();
        RequiredFieldsWatcher.watchEmptyFields(fields, (Button) findViewById(R.id.profile_save_button));
        ViewUtils.focusFirstEmpty(fields);
    }

    /**
     * Layout click handler of the save button; also run by GO on the phone field.
     */
    public void saveProfile(View view) {
        String firstName = ViewUtils.getTextById(this, R.id.profile_first_name).trim();
        String lastName = ViewUtils.getTextById(this, R.id.profile_last_name).trim();
        // Values are trimmed, so " Ann " is validated and saved as "Ann".
        String phone = ViewUtils.getTextById(this, R.id.profile_phone).trim();

        JsonObjectWrapper attrs = new JsonObjectWrapper();
        attrs.putString("first_name", firstName);
        attrs.putString("last_name", lastName);
        attrs.putString("phone_number", phone);
        // Uses the same validateFields check as the signup form; only the first message is shown.
        List<String> errors = session.validateFields(attrs);
        if (errors.size() > 0) {
            showError(errors.get(0));
        } else {
            progressDialog = ProgressDialog.show(this, "", getString(R.string.profile_progress));
            // The trimmed strings are passed directly; attrs is used only for validation.
            session.updateNameAndPhone(firstName, lastName, phone, saveCallback);
        }
    }

    private ResultCallback saveCallback = new ResultCallback() {
        @Override
        public void onResult(boolean success, Object payload) {
            // The dialog closes on both outcomes, before the toast or the error dialog appears.
            if (DialogUtils.dismissSafely(progressDialog) != null) {
                progressDialog = null;
            }

            if (success) {
                Toast.makeText(getApplication(), getString(R.string.profile_save_success), Toast.LENGTH_SHORT).show();
                // The tracker is updated after the name and phone change, as after login.
                AppEventTracker.identifyUser();
                setResult(4);
                finish();
            } else {
                // A failed update carries its message at response.error.message, as on the account
                // screen; without one the generic text is shown.
                JSONObject resp = (JSONObject) payload;
                // A missing payload, or one with no response or error object, leaves error null
                // and falls through to the generic failure text.
                JSONObject error = resp != null && resp.optJSONObject("response") != null ? resp.optJSONObject("response").optJSONObject("error") : null;
                showError(error != null && error.has("message") ? error.optString("message") : getString(R.string.profile_failure));
            }
        }
    };

    /**
     * Validation errors and server errors share one title.
     */
    private void showError(String message) {
        DialogUtils.showMessage(getSupportFragmentManager(), getString(R.string.profile_failure_title), message, getString(R.string.okay));
    }

    private EditText[] getFormFields() {
        EditText[] fields = new EditText[fieldIds.length];
        for (int i = 0; i < fields.length; i++)
            fields[i] = (EditText) findViewById(fieldIds[i]);
        return fields;
    }
}
