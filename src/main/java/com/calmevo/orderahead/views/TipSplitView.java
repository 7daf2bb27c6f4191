/*
 * Slider that splits a tip between two parties shown as two thumbnails, each with a logo and a
 * percentage overlay. Each setup method runs configureSlider, which binds the overlay text views,
 * positions the slider and wires listeners, and then sets the merchant logo from a resource or a
 * URL. The slider has 20 steps of five percent. The merchant thumbnail's overlay shows the
 * percentage and the other shows 100 minus it. Overlays fade in while the thumb is dragged and
 * fade out one second after release or after a thumbnail tap.
 */
package com.calmevo.orderahead.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.calmevo.orderahead.R;

public class TipSplitView extends RelativeLayout {
    private TextView oaPercentageText;
    private TextView vendorPercentageText;

    public TipSplitView(Context context) {
        super(context);
    }

    public TipSplitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private AlphaAnimation getRemoveAlphaAnimation() {
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        // Waits 1000 ms, then fades over 500 ms; fill-after keeps the overlay transparent once the
        // fade ends.
        fadeOut.setStartOffset(1000);
        fadeOut.setDuration(500);
        fadeOut.setFillAfter(true);
        return fadeOut;
    }

    private AlphaAnimation getShowAlphaAnimation() {
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(100);
        fadeIn.setFillAfter(true);
        return fadeIn;
    }

    private void updateSplit(SeekBar tipSplitBar, int percentage) {
        // The slider position is percentage / 5 with integer division, while the text uses the raw
        // percentage. For example, 37 puts the thumb on step 7 but shows 63% and 37%.
        tipSplitBar.setProgress(progressToPercent(percentage));
        setPercentageText(percentage);
        fadeOutOverlays();
    }

    private void setPercentageText(int percentage) {
        oaPercentageText.setText((100 - percentage) + "%");
        vendorPercentageText.setText(percentage + "%");
    }

    private void showOverlays() {
        // The bound fields are already the percentage_overlay views. findViewById on a view whose
        // own id matches returns that view, so the animation runs on the text view itself.
        oaPercentageText.findViewById(R.id.percentage_overlay)
                .startAnimation(getShowAlphaAnimation());
        vendorPercentageText.findViewById(R.id.percentage_overlay)
                .startAnimation(getShowAlphaAnimation());
    }

    private void hideOverlays() {
        oaPercentageText.findViewById(R.id.percentage_overlay)
                .startAnimation(getRemoveAlphaAnimation());
        vendorPercentageText.findViewById(R.id.percentage_overlay)
                .startAnimation(getRemoveAlphaAnimation());
    }

    private void fadeOutOverlays() {
        oaPercentageText.findViewById(R.id.percentage_overlay)
                .startAnimation(getRemoveAlphaAnimation());
        vendorPercentageText.findViewById(R.id.percentage_overlay)
                .startAnimation(getRemoveAlphaAnimation());
    }

    private void bindPercentageViews() {
        // Must run before any text or overlay method, since those methods dereference these
        // fields; configureSlider calls it before updateSplit.
        oaPercentageText = (TextView) findViewById(R.id.oa_thumbnail)
                .findViewById(R.id.percentage_overlay);
        vendorPercentageText = (TextView) findViewById(R.id.merchant_thumbnail)
                .findViewById(R.id.percentage_overlay);
    }

    public void setupWithLogoResource(final boolean enabled, final boolean showUser, final int percent, final SeekBar.OnSeekBarChangeListener listener, int logoResource) {
        configureSlider(enabled, showUser, percent, listener);
        ImageView merchantLogo = (ImageView) findViewById(R.id.merchant_thumbnail)
                .findViewById(R.id.logo_image);
        merchantLogo.setImageDrawable(getResources().getDrawable(logoResource));
    }

    public void setupWithLogoUrl(final boolean enabled, final boolean showUser, final int percent, final SeekBar.OnSeekBarChangeListener listener, String logoUrl) {
        configureSlider(enabled, showUser, percent, listener);
        ImageView merchantLogo = (ImageView) findViewById(R.id.merchant_thumbnail)
                .findViewById(R.id.logo_image);
        // Loads the merchant logo from the URL into the image view through the image library.
        Ion.with(merchantLogo)
                .load(logoUrl);
    }

    private void configureSlider(final boolean enabled, final boolean showUser, final int percent,
                                 final SeekBar.OnSeekBarChangeListener listener) {
        final SeekBar tipSplitBar = (SeekBar) findViewById(R.id.tip_split);
        tipSplitBar.setProgressDrawable(getResources().getDrawable(R.drawable.slider_bar_enabled));
        tipSplitBar.setThumb(getResources().getDrawable(R.drawable.slider_enabled));

        bindPercentageViews();
        // The maximum progress is 100 / 5 = 20 steps.
        tipSplitBar.setMax(progressToPercent(100));
        // The initial position is applied before the change listener is set, so the caller's
        // listener is not notified for it.
        updateSplit(tipSplitBar, percent);
        if (enabled) {
            tipSplitBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    listener.onProgressChanged(seekBar, progress, fromUser);
                    // The text follows the thumb as progress * 5; for example, step 7 shows 35% on
                    // the merchant side and 65% on the other.
                    setPercentageText(percentToProgress(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // The caller's onStartTrackingTouch is notified when tracking starts.
                    listener.onStartTrackingTouch(seekBar);
                    showOverlays();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    listener.onStopTrackingTouch(seekBar);
                    hideOverlays();
                }
            });
        }
        // showUser locks the slider and removes thumbnail taps even when enabled is true. When
        // both enabled and showUser are false, the slider's enabled state and the tap handlers are
        // left as they were.
        if (showUser) {
            tipSplitBar.setEnabled(false);
            findViewById(R.id.merchant_thumbnail).setOnClickListener(null);
            findViewById(R.id.oa_thumbnail).setOnClickListener(null);
        } else if (enabled) {
            tipSplitBar.setEnabled(true);
            // Tapping a thumbnail jumps to 100 for the merchant or 0 for the other side. When the
            // step changes, the SeekBar fires the change listener set above with fromUser false.
            findViewById(R.id.merchant_thumbnail).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) { updateSplit(tipSplitBar, 100); }
            });
            findViewById(R.id.oa_thumbnail).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) { updateSplit(tipSplitBar, 0); }
            });
        }
        ImageView oaLogo = (ImageView) findViewById(R.id.oa_thumbnail)
                .findViewById(R.id.logo_image);
        oaLogo.setImageDrawable(getResources().getDrawable(R.drawable.oa_logo_base));
    }

    // Each slider step stands for five percent.
    public int progressToPercent(int percent) {
        return percent / 5;
    }

    public int percentToProgress(int percent) {
        return percent * 5;
    }
}
