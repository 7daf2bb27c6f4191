package com.calmevo.orderahead;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calmevo.orderahead.activitywrappers.OrderAheadActivity;
import com.calmevo.orderahead.app.ActionBarTint;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.lib.DialogUtils;
import com.calmevo.orderahead.lib.RequiredFieldsWatcher;
import com.calmevo.orderahead.lib.ResultCallback;
import com.calmevo.orderahead.lib.ViewUtils;
import com.calmevo.orderahead.model.AccountManager;
import com.calmevo.orderahead.model.PaymentCard;

import org.json.JSONObject;

import java.util.List;

/**
 * Adds a payment card from its number, expiration month and year, security code and ZIP code;
 * finishes with result 4 once the card is saved and the card list fetched again. Opened as part
 * of account setup (ADD_CARD_SIGNUP) the step can be skipped.
 */
public class AddCardActivity extends OrderAheadActivity {
    private static final int[] fieldIds = {
        R.id.add_card_number,
        R.id.add_card_expiration_month,
        R.id.add_card_expiration_year,
        R.id.add_card_cvc,
        R.id.add_card_zipcode,
    };

    private AccountManager session;
    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cards belong to a signed-in user; otherwise the screen closes before any layout is set.
        if (!ActionBarTint.isSignedIn()) {
            finish();
            return;
        }
        session = AppServices.getSession();
        setContentView(R.layout.activity_add_card);

        setupActionBar();

        // The brand icon follows the number as it is typed.
        ((EditText) findViewById(R.id.add_card_number)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            public void afterTextChanged(Editable s) {
                String number = s.toString().replaceAll("\\s+", "");
                ((ImageView) findViewById(R.id.add_card_type_image)).setImageDrawable(
                        ContextCompat.getDrawable(AddCardActivity.this, PaymentCard.getCardIconIndex(number)));
            }
        });
        ((ImageView) findViewById(R.id.add_card_type_image)).setImageDrawable(
                ContextCompat.getDrawable(this, PaymentCard.getCardIconIndex("")));

        ((EditText) findViewById(R.id.add_card_zipcode)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    addCard(v);
                    return true;
                }
                return false;
            }
        });

        EditText[] fields = getFormFields();
        RequiredFieldsWatcher.watch(fields, (Button) findViewById(R.id.add_card_button));
        ViewUtils.focusFirstEmpty(fields);
    }

    private boolean isSignupFlow() {
        return getIntent().getBooleanExtra("com.calmevo.orderahead.ADD_CARD_SIGNUP", false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // During account setup the card can be left for later.
        if (isSignupFlow()) {
            getMenuInflater().inflate(R.menu.skip_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.skip) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Layout click handler of the add button; also run by GO on the ZIP code field.
     */
    public void addCard(View view) {
        // A new card starts active, so it becomes the default, and as a personal card.
        PaymentCard card = new PaymentCard();
        card.setCardNumber(ViewUtils.getTextById(this, R.id.add_card_number));
        card.setExpirationMonth(ViewUtils.getTextById(this, R.id.add_card_expiration_month).trim());
        card.setExpirationYear(ViewUtils.getTextById(this, R.id.add_card_expiration_year).trim());
        card.setCvc(ViewUtils.getTextById(this, R.id.add_card_cvc).trim());
        card.setZipCode(ViewUtils.getTextById(this, R.id.add_card_zipcode).trim());

        List<String> errors = card.validate();
        if (errors.size() > 0) {
            showError(errors.get(0));
        } else {
            progressDialog = ProgressDialog.show(this, "", getString(R.string.add_card_progress));
            session.addCard(card, addCallback);
        }
    }

    private ResultCallback addCallback = new ResultCallback() {
        @Override
        public void onResult(boolean success, Object data) {
            if (success) {
                // The card list is fetched again so the card screens show the new card; the result
                // of that fetch is not looked at.
                session.fetchCards(addDoneCallback);
            } else {
                dismissProgress();
                // A refused card comes back as the raw response with the message at
                // response.error.message; without one the generic text is shown.
                JSONObject resp = data instanceof JSONObject ? (JSONObject) data : null;
                JSONObject error = resp != null && resp.optJSONObject("response") != null ? resp.optJSONObject("response").optJSONObject("error") : null;
                showError(error != null && error.has("message") ? error.optString("message") : getString(R.string.add_card_failure));
            }
        }
    };

    private ResultCallback addDoneCallback = new ResultCallback() {
        @Override
        public void onResult(boolean success, Object data) {
            dismissProgress();
            Toast.makeText(getApplicationContext(), getString(R.string.add_card_success), Toast.LENGTH_SHORT).show();
            setResult(4);
            finish();
        }
    };

    private void dismissProgress() {
        if (DialogUtils.dismissSafely(progressDialog) != null) {
            progressDialog = null;
        }
    }

    private void showError(String message) {
        DialogUtils.showMessage(getSupportFragmentManager(), getString(R.string.add_card_failure_title), message, getString(R.string.okay));
    }

    private EditText[] getFormFields() {
        EditText[] fields = new EditText[fieldIds.length];
        for (int i = 0; i < fields.length; i++)
            fields[i] = (EditText) findViewById(fieldIds[i]);
        return fields;
    }
}
