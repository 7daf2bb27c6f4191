/*
 * Lets the user tip on a past order passed in the intent and submits the tip through the session.
 * onCreate fetches the order, picks its existing tip or a new PaymentSplit, then swaps in the tip
 * layout and calls updateLayout, which shows or hides the tip controls and wires the radio group,
 * the custom amount field and the split seek bar. Those listeners all write into the shared tip
 * field: preset percentages set its cents from the order total, typed amounts are parsed into
 * cents, and the seek bar sets the merchant share. Submit goes through the zero-tip check, posts
 * tip and feedback, returns the server's tip as the result, and finishTipFlow may chain into
 * FeedbackActivity.
 */
package com.calmevo.orderahead;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

import butterknife.ButterKnife;

import com.calmevo.orderahead.activitywrappers.TipModalActivity;
import com.calmevo.orderahead.app.AppEventTracker;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.json.JsonObjectWrapper;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.DecimalInputFilter;
import com.calmevo.orderahead.lib.DialogUtils;
import com.calmevo.orderahead.lib.ViewUtils;
import com.calmevo.orderahead.model.FulfillmentType;
import com.calmevo.orderahead.model.Order;
import com.calmevo.orderahead.model.PaymentSplit;
import com.calmevo.orderahead.views.PersistentBarView;
import com.calmevo.orderahead.views.TipSplitView;

public class TipActivity extends TipModalActivity {
    /**
     * The order from the intent; when it is missing, onCreate finishes before any layout is set.
     */
    private Order pastOrder;
    /**
     * The working tip, created only after the fetch succeeds; listeners change it and submit sends
     * it.
     */
    private PaymentSplit tip;
    /**
     * Kept in a field so the always callback can dismiss it whether the request succeeds or fails.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Order.clearNotificationState();

        pastOrder = getIntent().getParcelableExtra("com.calmevo.orderahead.PASTORDER_SELECTION");
        // With no order nothing can be shown, so the activity closes and skips the rest of setup.
        if (pastOrder == null) {
            finish();
            return;
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // A loading layout stands in until the fetch callback replaces it with the tip layout.
        if (!pastOrder.hasBagItems()) {
            setContentView(R.layout.state_loading);
            if (actionBar != null) {
                actionBar.setTitle("Tip");
            }
        }

        pastOrder.fetch().then(new DoneCallback<Order>() {

            @Override
            public void onDone(Order result) {
                // An existing tip is kept so the screen shows what was recorded; otherwise a new
                // split starts from the merchant percentage the session gives for this order.
                tip = pastOrder.hasTip() ? pastOrder.getTip() : new PaymentSplit(pastOrder.getMerchantPercentage(AppServices.getSession()));
                if (actionBar != null) {
                    actionBar.setTitle("Tip at " + pastOrder.getStoreName());
                }

                // Every findViewById below and in updateLayout depends on this layout being set
                // first.
                setContentView(R.layout.activity_tip);

                updateLayout();

                PersistentBarView bar = (PersistentBarView) findViewById(R.id.persistent_bar);
                bar.showActionButton(getString(R.string.submit), submitListener, false);

                onContentReady();
            }
        }).fail(new FailCallback<Exception>() {
            @Override
            public void onFail(Exception error) {
                // Uses the application context for the toast because the activity finishes right
                // after.
                Toast.makeText(getApplication(), getString(R.string.order_load_failure), Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    // The zero-tip prompt only applies to delivery orders with a custom tip of zero.
    @Override
    protected boolean shouldShowZeroTipModal() {
        if (pastOrder.canAddTip()) {
            boolean delivery = pastOrder.getPreparationType().isDeliveryType();
            if (delivery) {
                // getCheckedRadioButtonId gives -1 when nothing is checked, which never equals
                // tip_custom, so no selection means no prompt.
                int currentSelectionId = ((RadioGroup) findViewById(R.id.tip_percentage)).getCheckedRadioButtonId();
                boolean custom = currentSelectionId == R.id.tip_custom;
                // The amount is in cents, so a tip of even one cent skips the prompt.
                boolean zeroTip = tip.getTotalAmount() == 0;
                return custom && zeroTip;
            }
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches on every resume and logs the view event only once the fetch succeeds;
        // from_notification is 1 only when the feedback source extra is 1.
        pastOrder.fetch().then(new DoneCallback<Order>() {
            @Override
            public void onDone(Order result) {
                AppEventTracker.trackEvent("feedback_viewed", AppEventTracker.buildOrderProps(pastOrder)
                        .putValue("from_notification", fromNotification() ? 1 : 0));
            }
        });
    }

    @Override
    protected String getModalViewedEvent() {
        return "zero_tip_modal_feedback_viewed";
    }

    @Override
    protected String getModalAcceptedEvent() {
        return "zero_tip_modal_feedback_accepted";
    }

    private void updateMessage() {
        TextView tipsView;
        // The feedback message view is used when a tip exists or one can still be added and tips
        // are allowed; otherwise the separate no-tip view is revealed.
        if (pastOrder.hasTip() || (pastOrder.canAddTip() && pastOrder.areTipsAllowed())) {
            tipsView = (TextView) findViewById(R.id.tip_feedback_message);
        } else {
            tipsView = (TextView) findViewById(R.id.no_tip_message);
            tipsView.setVisibility(View.VISIBLE);
        }

        String message;
        // Branch order matters: an existing tip wins over every other state, so a recorded tip of
        // 0 shows the zero message even if tips are no longer allowed.
        if (pastOrder.hasTip() && pastOrder.getTip().getTotalAmount() > 0) {
            message = getString(R.string.tips_tip_already_give);
        } else if (pastOrder.hasTip()) {
            message = getString(R.string.tips_tip_given_zero);
        } else if (!pastOrder.areTipsAllowed()) {
            message = getString(R.string.tips_no_tips_allowed);
        } else if (!pastOrder.canAddTip()) {
            message = getString(R.string.tips_ran_out_of_time);
        } else if (pastOrder.getPreparationType() == FulfillmentType.OA_DELIVERY) {
            message = getString(R.string.tips_driver_tip);
        } else if (pastOrder.getPreparationType().isNotOaDelivery()) {
            // The store name replaces the literal placeholder inside the string resource.
            message = getString(R.string.tips_explain_split)
                        .replace("*|STORE_NAME|*", pastOrder.getStoreName());
        } else {
            message = getString(R.string.tips_feedback_no_split);
        }

        tipsView.setText(message);
    }

    private void updateLayout() {
        // The tip section is hidden only when the order has no tip and a tip can no longer be
        // added.
        boolean hideTipSection = !(pastOrder.hasTip() || pastOrder.canAddTip());
        findViewById(R.id.tips_section).setVisibility(hideTipSection ? View.GONE : View.VISIBLE);
        findViewById(R.id.receipt_top).setVisibility(hideTipSection ? View.GONE : View.VISIBLE);
        findViewById(R.id.receipt_bottom).setVisibility(hideTipSection ? View.GONE : View.VISIBLE);

        TextView questionView = ButterKnife.findById(this, R.id.tip_top_message);
        if (pastOrder.canAddTip()) {
            questionView.setVisibility(View.VISIBLE);
            int id = pastOrder.getPreparationType() == FulfillmentType.OA_DELIVERY ?
                    R.string.tips_oa_delivery_question : R.string.tips_pickup_question;
            questionView.setText(AppUtils.formatResource(id, new Object[]{pastOrder.getStoreName()}));
        } else {
            questionView.setVisibility(View.GONE);
        }

        // Tip widgets are wired only while visible, but the message is updated either way.
        if (!hideTipSection) {
            setupCustomAmountInput();
            updatePercentageVisibility();
            setupPercentageListeners();
            setupSplitSection();
        }
        updateMessage();
    }

    /**
     * Multiplies the order total by a fraction; the int cast truncates, so a total of 1999 at 0.15
     * gives 299.85 and returns 299.
     */
    private int tipCentsFor(double total) {
        return (int) (pastOrder.getTotal() * total);
    }

    private int getFeedbackSource() {
        // Returns -1 when the extra is absent.
        return getIntent().getIntExtra("com.calmevo.orderahead.TIPS_FEEDBACK_SOURCE", -1);
    }

    private boolean hasFeedbackSource() {
        // Any value other than 0 counts, including the -1 default when the extra is missing.
        return getFeedbackSource() != 0;
    }

    private boolean fromNotification() {
        return getFeedbackSource() == 1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // pastOrder is null when onCreate finished early; delivery orders never get the skip menu.
        if ((pastOrder == null) || (pastOrder.getPreparationType().isDeliveryType())) {
            return true;
        }

        // The skip menu is only shown when a feedback source is set.
        if (hasFeedbackSource()) {
            getMenuInflater().inflate(R.menu.tip, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.action_skip:
                AppEventTracker.trackEvent("tip_skip_clicked", AppEventTracker.buildOrderProps(pastOrder));
                finishTipFlow();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void finishTipFlow() {
        // The tip screen finishes before the feedback screen starts, so it is not left beneath it.
        finish();
        // The feedback screen is skipped when the order already has pending feedback.
        if (hasFeedbackSource() && !pastOrder.hasPendingFeedback()) {
            Intent feedbackIntent = new Intent(TipActivity.this, FeedbackActivity.class);
            feedbackIntent.putExtra("com.calmevo.orderahead.PASTORDER_SELECTION", pastOrder);
            // The source is forwarded only if it was present, so FeedbackActivity sees the same
            // missing extra otherwise.
            if (getIntent().hasExtra("com.calmevo.orderahead.TIPS_FEEDBACK_SOURCE")) {
                feedbackIntent.putExtra("com.calmevo.orderahead.TIPS_FEEDBACK_SOURCE",
                        getIntent().getIntExtra("com.calmevo.orderahead.TIPS_FEEDBACK_SOURCE", -1));
            }
            startActivity(feedbackIntent);
        }
    }

    private void updateTotalText() {
        // Both amounts are cents; an order of 2000 with a tip of 300 is formatted from 2300.
        ViewUtils.setActivityTextById(this, R.id.order_total_text,
                AppUtils.format("Total %s", new Object[]{AppUtils.formatDollars(pastOrder.getTotal() + tip.getTotalAmount())}));
    }

    private void applyTipPercent(final double percent) {
        int cents = tipCentsFor(percent);
        // Focus is cleared before setText so the text watcher's focus check does not switch the
        // selection to custom.
        findViewById(R.id.tip_amount).clearFocus();
        AppUtils.hideKeyboard(TipActivity.this, (EditText) findViewById(R.id.tip_amount));
        String text = AppUtils.formatCents(cents);
        ((EditText) findViewById(R.id.tip_amount)).setText(text);
        // Set after setText, so the computed cents replace whatever the text watcher parsed from
        // the formatted text.
        tip.setTotal(cents);
        updateTotalText();
    }

    private void updateTipFromInput() {
        double amount;
        boolean valid;
        boolean hasSelection = pastOrder.canAddTip() && (((RadioGroup) findViewById(R.id.tip_percentage))
                .getCheckedRadioButtonId() != -1);
        // With a selection, the field is parsed; a failure such as an empty field keeps the amount
        // at 0 but marks the input invalid.
        if (hasSelection) {
            valid = false;
            try {
                amount = Double.parseDouble(ViewUtils.getTextById(TipActivity.this, R.id.tip_amount));
                valid = true;
            } catch (NumberFormatException e) {
                amount = 0.0;
            }
        } else {
            amount = 0.0;
            valid = true;
        }
        // Dollars become cents rounded to the nearest cent, for example 4.35 gives 435.
        tip.setTotal((int) Math.round(100 * amount));
        ((PersistentBarView) findViewById(R.id.persistent_bar)).showActionButton(null, null, valid);
    }

    private View.OnClickListener submitListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The request only starts once the zero-tip check runs this runnable.
            runAfterZeroTipCheck(new Runnable() {
                @Override
                public void run() {
                    progressDialog = ProgressDialog.show(TipActivity.this, "",
                            TipActivity.this.getString(R.string.tips_progress));

                    // Tracked in dollars, so 435 cents is logged as 4.35.
                    AppEventTracker.trackEvent("feedback_attempt", AppEventTracker.buildOrderProps(pastOrder)
                            .putValue("total", tip.getTotalAmount() / 100.0));

                    AppServices.getSession().submitTipAndFeedback(pastOrder, tip, null)
                            .always(new AlwaysCallback<JsonObjectWrapper, Exception>() { // Perform this even on error
                                @Override
                                public void onAlways(Promise.State stage, JsonObjectWrapper result, Exception t) {
                                    // The field is cleared only when dismissSafely returns
                                    // non-null.
                                    if (DialogUtils.dismissSafely(progressDialog) != null) {
                                        progressDialog = null;
                                    }
                                }
                            })
                            .then(new DoneCallback<JsonObjectWrapper>() {
                                @Override
                                public void onDone(JsonObjectWrapper result) {
                                    AppEventTracker.trackEvent("feedback_success", AppEventTracker.buildOrderProps(pastOrder)
                                            .putValue("total", tip.getTotalAmount() / 100.0)
                                            .putValue("revenue", tip.getTotalAmount() / 100.0));

                                    AppUtils.debugLogFormatted(this, "returned", new Object[]{result.toString()});
                                    // A non-empty server message is preferred over the default
                                    // success text.
                                    String message = result.getString("message");
                                    if (AppUtils.isEmpty(message)) {
                                        message = getString(R.string.tips_success_message);
                                    }
                                    Toast.makeText(getApplication(), message, Toast.LENGTH_SHORT).show();
                                    Intent i = new Intent();
                                    // The server's tip replaces the local one and is returned
                                    // under TIP_SELECTION; result code 15 is set even when no tip
                                    // comes back.
                                    if (result.has("tip")) {
                                        tip = new PaymentSplit(result.getObject("tip"));
                                        i.putExtra("com.calmevo.orderahead.TIP_SELECTION", tip);
                                    }
                                    setResult(15, i);

                                    finishTipFlow();
                                }
                            })
                            // On error, just stay in the view
                            .fail(new FailCallback<Exception>() {
                                @Override
                                public void onFail(Exception e) {
                                    String message = AppUtils.isNotEmpty(e.getMessage()) ?
                                            e.getMessage() : getString(R.string.tips_failure_message);
                                    new AlertDialog.Builder(TipActivity.this)
                                            .setTitle(R.string.tips_failure_title)
                                            .setMessage(message)
                                            .setPositiveButton(R.string.okay, null)
                                            .show();
                                    // Rebuilds the layout from the order's state so the view stays
                                    // usable after the error dialog.
                                    updateLayout();
                                }
                            });
                }
            });
        }
    };

    private final RadioGroup.OnCheckedChangeListener percentageListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Runs for every change first, so the tip follows the typed text, or zero without a
            // selection, before a preset overrides it.
            updateTipFromInput();

            if (checkedId != R.id.tip_custom) {
                findViewById(R.id.tip_amount).clearFocus();

                double percent = 0.0;
                // An unmatched id leaves percent at 0.0, which applies a zero tip.
                switch (checkedId) {
                    case R.id.tip_twenty_five_percent:
                        percent = .25;
                        break;
                    case R.id.tip_twenty_percent:
                        percent = .20;
                        break;
                    case R.id.tip_fifteen_percent:
                        percent = .15;
                        break;
                    case R.id.tip_ten_percent:
                        percent = .10;
                        break;
                }

                applyTipPercent(percent);
            }
        }
    };

    private final View.OnClickListener customAmountListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EditText tipAmountText = (EditText) findViewById(R.id.tip_amount);
            if (!tipAmountText.hasFocus()) {
                tipAmountText.requestFocus();
            }
            // Focus is taken first so the keyboard opens on the amount field.
            AppUtils.showKeyboard(TipActivity.this, (EditText) findViewById(R.id.tip_amount));
        }
    };

    private int getSplitAmount(int splitProgress) {
        TipSplitView split = (TipSplitView) findViewById(R.id.tip_split_section);
        // The seek progress passes through TipSplitView.percentToProgress, and the result becomes
        // the merchant percentage.
        return split.percentToProgress(splitProgress);
    }

    private final SeekBar.OnSeekBarChangeListener splitSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            tip.setMerchantPercentage(getSplitAmount(progress));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    private void setupSplitSection() {
        TipSplitView split = (TipSplitView) findViewById(R.id.tip_split_section);

        // The split control is set up only when isNotOaDelivery is true and is hidden otherwise.
        if (pastOrder.getPreparationType().isNotOaDelivery()) {
            split.setupWithLogoUrl(pastOrder.canAddTip(),
                    pastOrder.hasTip(),
                    tip.getStorePercentage(),
                    splitSeekListener,
                    pastOrder.getStoreLogoUrl());
        } else {
            split.setVisibility(View.GONE);
        }
    }

    private void setupPercentageListeners() {
        RadioGroup percentageGroup = (RadioGroup) findViewById(R.id.tip_percentage);
        percentageGroup.setOnCheckedChangeListener(percentageListener);
        // Clicking the custom radio also focuses the amount field and shows the keyboard.
        findViewById(R.id.tip_custom).setOnClickListener(customAmountListener);
    }

    private void setupCustomAmountInput() {
        if (pastOrder.canAddTip()) {
            final EditText amountText = (EditText) findViewById(R.id.tip_amount);
            amountText.setFilters(new InputFilter[]{new DecimalInputFilter(3, 2)});
            amountText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    updateTipFromInput();
                    RadioButton customTipRadio = (RadioButton) findViewById(R.id.tip_custom);
                    // Typing into the focused field switches to the custom radio; performClick
                    // also fires customAmountListener and the group's change listener, which
                    // reparses the text.
                    if (amountText.hasFocus() && !customTipRadio.isChecked()) {
                        customTipRadio.performClick();
                    }
                    updateTotalText();
                }
            });
            amountText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only key-down events, or a null event from a soft keyboard action, go on;
                    // other key events are consumed so one press is not handled twice.
                    if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) return true;
                    Runnable action = new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.hideKeyboard(TipActivity.this, amountText);
                            amountText.clearFocus();
                            findViewById(R.id.main_layout).requestFocus();
                        }
                    };
                    // Closing the keyboard waits for the zero-tip check, so a zero custom tip can
                    // prompt first.
                    runAfterZeroTipCheck(action);
                    return true;
                }
            });
            updateTotalText();
        } else if (pastOrder.hasTip()) {
            EditText tipAmount = (EditText) findViewById(R.id.tip_amount);
            tipAmount.setEnabled(false);
            tipAmount.setText(AppUtils.formatCents(tip.getTotalAmount()));
            updateTotalText();
        }
    }

    private void updatePercentageVisibility() {
        // Preset percentages are hidden once a tip can no longer be added.
        findViewById(R.id.tip_percentage).setVisibility(pastOrder.canAddTip() ? View.VISIBLE : View.GONE);
    }
}
