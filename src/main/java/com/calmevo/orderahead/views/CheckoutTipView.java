/*
 * Checkout tip picker: a row whose button area is swapped among four state layouts (set, options,
 * amounts, later), with every tip choice written straight into the shared Bag from AppServices.
 * Clicks reach setCheckoutTip and radio changes reach optionsListener. Both move the view through
 * applyState, which refills the button container, updates the header text and rebinds the amount
 * field. When isNotOaDelivery holds, a split slider section below is measured on first layout,
 * then animated open or shut depending on whether a positive tip is set. Typed amounts are stored
 * as cents and pushed to the hosting CheckoutActivity, which the code requires as its context.
 */
package com.calmevo.orderahead.views;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.segment.analytics.Properties;
import com.calmevo.orderahead.CheckoutActivity;
import com.calmevo.orderahead.OrderAheadApp;
import com.calmevo.orderahead.R;
import com.calmevo.orderahead.app.AppEventTracker;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.DecimalInputFilter;
import com.calmevo.orderahead.lib.ViewAnimations;
import com.calmevo.orderahead.lib.ViewUtils;
import com.calmevo.orderahead.model.Bag;
import com.calmevo.orderahead.model.PaymentSplit;

public class CheckoutTipView extends LinearLayout {
    public CheckoutTipView(Context context) {
        super(context);
        init();
    }

    public CheckoutTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Shared by every instance and applied to the amount field each time it is bound in the SET
     * state.
     */
    private static InputFilter[] amountFilters = new InputFilter[] {new DecimalInputFilter(3, 2)};

    private enum TipState {SET, OPTIONS, AMOUNTS, LATER}

    /**
     * Starts null, so the first applyState call always differs from it and always builds a layout.
     */
    private TipState state;
    /**
     * Filled in init unless in edit mode; every handler below reads and writes the tip on this
     * shared bag.
     */
    private Bag order;

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        // Edit mode has no bag, so all setup that reads the order is skipped there. initSplitView
        // comes first so the split container and its height marker exist before states and
        // listeners can touch them.
        if (!isInEditMode()) {
            initSplitView();
            initState();
            setupSplitSection();
        }
    }

    /**
     * Restores the view from the tip already stored on the bag, passing immediate as true so no
     * split animation runs during inflation. LATER and NONE both land on OPTIONS, and
     * checkLaterOption then selects the later radio only for LATER.
     */
    private void initState() {
        switch (order.getTipType()) {
            case SET:
                applyState(TipState.SET, true);
                break;
            case LATER:
            case NONE:
                applyState(TipState.OPTIONS, true);
                checkLaterOption();
                break;
            default:
                applyState(TipState.OPTIONS, true);
                break;
        }
    }

    /**
     * Starts the slider at the stored tip's store percentage when a tip is already SET, otherwise
     * at the fulfillment's merchant percentage for the current session.
     */
    private void setupSplitSection() {
        final TipSplitView split = (TipSplitView) findViewById(R.id.tip_split_section);
        split.setupWithLogoUrl(true, false,
                order.getTipType() == Bag.TipMode.SET ? order.getTip().getStorePercentage() :
                        order.getFulfillment().merchantPercentageFor(OrderAheadApp.getInstance().getSessionManager()),
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Every progress step is written to the tip right away, so the bag holds
                        // the slider's latest position.
                        order.getTip().setMerchantPercentage(split.percentToProgress(progress));
                        // Changes not made by the user are tracked here with an icon value of 1.
                        // User drags are tracked once, in onStopTrackingTouch, instead of on every
                        // step.
                        if (!fromUser) {
                            AppEventTracker.trackEvent("tips_checkout_distribution_set",
                                    new Properties().putValue("percent_to_store",
                                            split.percentToProgress(seekBar.getProgress())).putValue("icon", Integer.valueOf(1)));
                        }
                    }

                    @Override public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override public void onStopTrackingTouch(SeekBar seekBar) {
                        AppEventTracker.trackEvent("tips_checkout_distribution_set",
                                new Properties().putValue("percent_to_store",
                                        split.percentToProgress(seekBar.getProgress())));
                    }
                }, order.getStore().getLogoThumbUrl());
    }

    /**
     * In the SET state the header shows the bag's tip label; in every other state it shows the tip
     * display text.
     */
    private void updatePrimaryText() {
        ViewUtils.setTextByIdOptional(this, R.id.primary_text,
                (state == TipState.SET ? order.getTipLabel() : order.getTipDisplayText()));
    }

    /**
     * Runs from both constructors, before inflation finishes, so order is ready when
     * onFinishInflate uses it.
     */
    public void init() {
        if (!isInEditMode()) {
            order = AppServices.getBag();
        }
    }

    /**
     * Dispatches on the clicked view's id, and ids not listed do nothing. The preset buttons store
     * a percentage tip. Custom clears the tip, so the SET state opens a focused field instead of
     * filling it. Cancel hides the keyboard and returns to the options. Later shows a toast, then
     * moves to the LATER layout.
     */
    public void setCheckoutTip(View button) {
        switch (button.getId()) {
            case R.id.tip_ten_percent:
                setTipToPercentage(.1d);
                setState(TipState.SET);
                break;
            case R.id.tip_fifteen_percent:
                setTipToPercentage(.15d);
                setState(TipState.SET);
                break;
            case R.id.tip_twenty_percent:
                setTipToPercentage(.2d);
                setState(TipState.SET);
                break;
            case R.id.tip_custom:
                markCustom();
                setState(TipState.SET);
                break;
            case R.id.tip_cancel:
                AppUtils.hideKeyboardFromWindow(getContext(), getWindowToken());
                markLater();
                setState(TipState.OPTIONS);
                break;
            case R.id.tip_later:
                showLaterToast();
                markLater();
                setState(TipState.LATER);
                break;
            case R.id.tip_add:
                setState(TipState.AMOUNTS);
                break;
            case R.id.tip_amount_container:
                AppUtils.focusAndShowKeyboard(getContext(), (EditText) findViewById(R.id.tip_amount));
                break;
        }
    }

    /**
     * Stores a later tip on the bag and records it; used by the later choice, by cancel and by the
     * add radio.
     */
    private void markLater() {
        order.setLaterTip();
        AppEventTracker.trackEvent("tips_checkout_set", new Properties().putValue("later", 1));
    }

    /**
     * Builds a split from the session's merchant percentage and the chosen fraction, then stores
     * it. It logs the amount, then the percentage as a whole number; for example, 0.15 times 100
     * rounds to 15.
     */
    private void setTipToPercentage(double percentage) {
        PaymentSplit tip = new PaymentSplit(order.getFulfillment().merchantPercentageFor(OrderAheadApp.getInstance().getSessionManager()), percentage);
        order.setTip(tip);
        trackAmountSet();
        AppEventTracker.trackEvent("tips_checkout_set", new Properties().putValue("percentage", Math.round(percentage * 100)));
    }

    private void markCustom() {
        order.clearTip();
        AppEventTracker.trackEvent("tips_checkout_set", new Properties().putValue("custom", 1));
    }

    /**
     * Listens on the options radio group. Choosing add first marks the tip as later, then opens
     * the amounts layout. Choosing later shows the toast and marks it, leaving the state at
     * OPTIONS.
     */
    private RadioGroup.OnCheckedChangeListener optionsListener = new RadioGroup.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(RadioGroup radioGroup, int id) {
            switch (id) {
                case R.id.tip_add:
                    markLater();
                    setState(TipState.AMOUNTS);
                    break;
                case R.id.tip_later:
                    showLaterToast();
                    markLater();
                    break;
            }
        }
    };

    /**
     * Runs on every edit of the amount field and keeps the bag's tip total in cents in step with
     * the text.
     */
    private TextWatcher amountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override public void afterTextChanged(Editable editable) {
            double amount;
            // Captured before setTipTotal so the check sees the tip as it was before this edit;
            // the header is refreshed only when the edit replaced a percentage tip.
            boolean wasPercentage = order.getTip() != null && order.getTip().isPercentage();
            try {
                amount = Double.parseDouble(editable.toString());
            } catch (NumberFormatException e) {
                // Text that does not parse, such as an empty field or a lone decimal point, counts
                // as zero.
                amount = 0;
            }
            // Dollars to cents rounded to the nearest cent, e.g. 4.35 becomes 435.
            order.setTipTotal((int) Math.round(amount * 100d));
            ((CheckoutActivity) getContext()).setFinalTotal(findViewById(R.id.tip_amount));
            // For split-capable orders, typing any amount opens the split section; expandSplit
            // does nothing if it is already open.
            if (order.getFulfillment().isNotOaDelivery()) {
                expandSplit();
            }
            if (wasPercentage) {
                updatePrimaryText();
            }
        }
    };

    /**
     * Handles the keyboard's action key. Key events other than ACTION_DOWN are consumed with no
     * effect, so a hardware press submits once rather than on both down and up. A null event, as
     * soft-keyboard actions send, goes straight to the submit.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override public boolean onEditorAction(final TextView textView, int i, KeyEvent keyEvent) {
            if (keyEvent != null && keyEvent.getAction() != KeyEvent.ACTION_DOWN) return true;
            // Rewrites the field with the stored cents formatted, so the text matches what the bag
            // holds, then hides the keyboard, drops focus and logs the amount; the activity
            // decides when to run it through runAfterZeroTipCheck.
            Runnable submitAmount = new Runnable() {
                @Override public void run() {
                    textView.setText(AppUtils.formatCents(order.getTipAmount()));
                    AppUtils.hideKeyboard(getContext(), (EditText) textView);
                    textView.clearFocus();
                    trackAmountSet();
                }
            };
            ((CheckoutActivity) getContext()).runAfterZeroTipCheck(submitAmount);
            return true; // consume the event
        }
    };

    private void trackAmountSet() {
        AppEventTracker.trackEvent("tips_checkout_amount_set", new Properties().putValue("amount", order.getTipAmount()));
    }

    /**
     * Animated path used by user actions; only initState passes immediate as true.
     */
    private void setState(TipState toState) {
        applyState(toState, false);
    }

    /**
     * Does nothing when the view is already in toState. Otherwise it empties the button container
     * and refills it with that state's layout. AMOUNTS gives the buttons the spare width; every
     * other state gives it to the header.
     */
    private void applyState(TipState toState, boolean immediate) {
        if (state != toState) {
            state = toState;
            int layoutId;
            LinearLayout layout = (LinearLayout) findViewById(R.id.button_container);
            layout.removeAllViews();
            switch (toState) {
                case AMOUNTS:
                    layoutForAmountsState();
                    layoutId = R.layout.checkout_tip_view_amounts;
                    break;
                case OPTIONS:
                    layoutForSetState();
                    layoutId = R.layout.checkout_tip_view_options;
                    break;
                case LATER:
                    layoutForSetState();
                    layoutId = R.layout.checkout_tip_view_later;
                    break;
                default:
                    layoutForSetState();
                    layoutId = R.layout.checkout_tip_view_set;
            }
            // Skipped for immediate changes because no layout has run yet during inflation;
            // onLayout then sets the first split height through resetSplitHeight.
            if (order.getFulfillment().isNotOaDelivery() && !immediate) {
                updateSplitVisibility();
            }
            // Runs after state is assigned, so the header text matches the new state.
            updatePrimaryText();
            LayoutInflater.from(getContext()).inflate(layoutId, layout, true);

            // Must follow inflation, since the field and radio group it binds live in the layout
            // just inflated.
            bindAmountField();
        }
    }

    /**
     * Open only in SET with a positive tip in cents; a zero tip or any other state closes the
     * section.
     */
    private void updateSplitVisibility() {
        if (state == TipState.SET && order.getTipAmount() > 0) {
            expandSplit();
        } else {
            collapseSplit();
        }
    }

    /**
     * Whether the split container is at full height; expandSplit and collapseSplit check it so an
     * open section is not animated open again, nor a closed one closed.
     */
    private boolean splitExpanded; // default gets compile time 0 / false

    /**
     * Called once, after the split height is first measured. It sets the flag from the current
     * state and tip. If closed, it shrinks the container to zero on a posted runnable, which runs
     * after the current layout pass.
     */
    private void resetSplitHeight() {
        splitExpanded = state == TipState.SET && order.getTipAmount() > 0;
        if (!splitExpanded) {
            splitContainer.post(new Runnable() {
                @Override
                public void run() {
                    ViewUtils.setViewHeight(splitContainer, 0);
                }
            });
        }
    }

    /**
     * Set only when the order has a split section.
     */
    private View splitContainer;
    /**
     * 0 means not yet measured, -1 means no split section, and a positive value is the container's
     * natural height, used as the animation target.
     */
    private int splitHeight = 0;

    private void initSplitView() {
        if (order.getFulfillment().isNotOaDelivery()) {
            splitContainer = findViewById(R.id.tip_split_container);
        } else {
            // no split section: mark the height as known so onLayout skips measuring it
            splitHeight = -1;
            findViewById(R.id.tip_split_container).setVisibility(GONE);
        }
    }

    /**
     * Measures the split container on the first layout that sees splitHeight at 0, reading its
     * full height before resetSplitHeight may collapse it.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (splitHeight == 0) {
            splitHeight = splitContainer.getHeight();
            resetSplitHeight();
        }
    }

    /**
     * Animates from zero up to the measured height; the flag is set at once, so repeated calls
     * during the animation are ignored.
     */
    private void expandSplit() {
        if (!splitExpanded) {
            ViewAnimations.animateHeightWithOvershoot(splitContainer, 0, splitHeight, 300, 3);
            splitExpanded = true;
        }
    }

    /**
     * Animates from the measured height down to zero, with the same guard as expandSplit.
     */
    private void collapseSplit() {
        if (splitExpanded) {
            ViewAnimations.animateHeightWithOvershoot(splitContainer, splitHeight, 0, 300, 3);
            splitExpanded = false;
        }
    }

    /**
     * Detaches the listener while checking the later radio, so the programmatic check does not
     * rerun markLater and the toast, then attaches it again.
     */
    private void checkLaterOption() {
        RadioGroup options = (RadioGroup) findViewById(R.id.tip_options);
        options.setOnCheckedChangeListener(null);
        if (order.getTipType() == Bag.TipMode.LATER) {
            options.check(R.id.tip_later);
        }
        options.setOnCheckedChangeListener(optionsListener);
    }

    /**
     * Also called by CheckoutTotalsView when totals are rebound. In SET the watcher is removed
     * while the text is set, so a stored tip's formatted cents is not parsed back as an edit. With
     * no stored SET tip the field is focused for typing instead. OPTIONS only reattaches the radio
     * listener.
     */
    public void bindAmountField() {
        if (state == TipState.SET) {
            EditText field = (EditText) findViewById(R.id.tip_amount);
            field.removeTextChangedListener(amountWatcher);
            if (order.getTipType() == Bag.TipMode.SET) {
                field.setText(AppUtils.formatCents(order.getTipAmount()));
            } else {
                AppUtils.focusAndShowKeyboard(getContext(), field);
            }
            field.setFilters(amountFilters);
            field.addTextChangedListener(amountWatcher);
            field.setOnEditorActionListener(editorActionListener);
        } else if (state == TipState.OPTIONS) {
            ((RadioGroup) findViewById(R.id.tip_options)).setOnCheckedChangeListener(
                    optionsListener);
        }
    }

    /**
     * The toast wording differs for delivery and pickup, and it is built with the application
     * context rather than the view's.
     */
    private void showLaterToast() {
        int messageId = order.getFulfillment().isDeliveryType() ? R.string.checkout_tip_later_toast_delivery : R.string.checkout_tip_later_toast_pickup;
        Toast.makeText(OrderAheadApp.getAppContext(), messageId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Makes the view size to its content and take none of the spare width.
     */
    private void setViewWrapContent(View v) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v
                .getLayoutParams();
        params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        params.weight = 0;
        v.setLayoutParams(params);
    }

    /**
     * Zero width with weight 1 makes the view fill whatever width the row has left.
     */
    private void setViewExpandWidth(View v) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v
                .getLayoutParams();
        params.width = 0;
        params.weight = 1;
        v.setLayoutParams(params);
    }

    /**
     * In SET, OPTIONS and LATER the header takes the spare width and the buttons wrap;
     * layoutForAmountsState reverses this.
     */
    private void layoutForSetState() {
        setViewExpandWidth(findViewById(R.id.primary_text));
        setViewWrapContent(findViewById(R.id.button_container));
    }

    private void layoutForAmountsState() {
        setViewExpandWidth(findViewById(R.id.button_container));
        setViewWrapContent(findViewById(R.id.primary_text));
    }
}
