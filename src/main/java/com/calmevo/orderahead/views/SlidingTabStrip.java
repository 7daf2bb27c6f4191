/*
 * Horizontal row of tab views that draws a colored underline beneath the selected tab and a bottom
 * border across its full width. The owner reports paging progress through setScrollPosition, and
 * onDraw slides and color-blends the underline from the selected tab toward the next one by that
 * offset. Indicator colors come from a custom TabColorSource when one is set and otherwise from
 * the built-in SimpleTabColorizer. Setting plain colors drops the custom source.
 */
package com.calmevo.orderahead.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

class SlidingTabStrip extends LinearLayout {

    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;

    private final int dividerColor;

    private final int selectedIndicatorThickness;
    private final Paint selectedIndicatorPaint;

    private final SimpleTabColorizer defaultTabColorizer;
    private SlidingTabLayout.TabColorSource customTabColorizer;

    private int selectedPosition;
    private float positionOffset;

    SlidingTabStrip(Context context) {
        this(context, null);
    }

    SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A LinearLayout skips onDraw by default; clearing the flag lets the indicator be painted.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground,
                outValue, true);
        // The divider color is the theme's foreground color with its alpha replaced: (byte)(255 *
        // 0.15) truncates 38.25 to 38.
        dividerColor = setColorAlpha(outValue.data, (byte) (255 * 0.15));

        defaultTabColorizer = new SimpleTabColorizer();
        defaultTabColorizer.setColors(0xFF33B5E5);

        bottomBorderThickness = (int) (0 * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(dividerColor);

        selectedIndicatorThickness = (int) (3 * density);
        selectedIndicatorPaint = new Paint();
    }

    void setCustomTabColorizer(SlidingTabLayout.TabColorSource tabColorizer) {
        customTabColorizer = tabColorizer;
        invalidate();
    }

    void setSelectedIndicatorColors(int... colors) {
        // Make sure that the custom colorizer is removed
        customTabColorizer = null;
        defaultTabColorizer.setColors(colors);
        invalidate();
    }

    void setScrollPosition(int position, float positionOffset) {
        this.selectedPosition = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        final SlidingTabLayout.TabColorSource tabColorizer = customTabColorizer != null
                ? customTabColorizer : defaultTabColorizer;

        // Thick colored underline below the current selection
        if (childCount > 0) {
            // selectedPosition must index an existing child, because getChildAt returns null past
            // the end.
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // Blending happens only mid-swipe and only when a next tab exists, so at the last tab
            // the underline stays on that tab.
            if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // blendColors weights nextColor by the offset, so at 0.25 the result is one
                    // quarter the next color and three quarters the current one.
                    color = blendColors(nextColor, color, positionOffset);
                }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                // The edges move linearly toward the next tab. For example, offset 0.25 with left
                // edges 0 and 200 gives 0.25 * 200 + 0.75 * 0 = 50.
                left = (int) (positionOffset * nextTitle.getLeft() +
                        (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getRight() +
                        (1.0f - positionOffset) * right);
            }

            selectedIndicatorPaint.setColor(color);

            canvas.drawRect(left, height - selectedIndicatorThickness, right,
                    height, selectedIndicatorPaint);
        }

        // Thin underline along the entire bottom edge
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);
    }


    /**
     * Set the alpha value of the {@code color} to be the given {@code alpha} value.
     */
    private static int setColorAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Blend {@code color1} and {@code color2} using the given ratio.
     *
     * @param ratio of which to blend. 1.0 will return {@code color1}, 0.5 will give an even blend,
     *              0.0 will return {@code color2}.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        // Each channel is blended separately and truncated to int. The result is fully opaque,
        // since Color.rgb sets alpha to 255.
        return Color.rgb((int) r, (int) g, (int) b);
    }

    private static class SimpleTabColorizer implements SlidingTabLayout.TabColorSource {
        private int[] colors;

        @Override
        public final int getIndicatorColor(int position) {
            // Colors repeat by position modulo the array length: with three colors, position 4
            // uses colors[1]. An empty array makes the modulo throw ArithmeticException.
            return colors[position % colors.length];
        }

        void setColors(int... colors) {
            this.colors = colors;
        }
    }
}
