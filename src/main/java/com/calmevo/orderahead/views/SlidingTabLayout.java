/*
 * Builds one bold, all-caps TextView tab per page of the attached ViewPager's adapter inside a
 * SlidingTabStrip, then keeps the strip's position, the tabs' selected state and this view's
 * horizontal scroll in step with the pager. Pager events reach InternalViewPagerListener, which
 * updates the strip and the scroll and then forwards each event to the listener given to
 * setOnPageChangeListener. Taps reach TabClickListener, which finds the tapped tab's index and
 * either calls the custom callback or moves the pager. setDistributeEvenly must be called before
 * setViewPager to affect the tabs it builds.
 */
package com.calmevo.orderahead.views;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Row of tab titles for a ViewPager, with the selected-tab indicator drawn by SlidingTabStrip.
 * Scrolls horizontally when the titles do not fit.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Indicator color of the tab at a position.
     */
    public interface TabColorSource {
        int getIndicatorColor(int position);
    }

    /**
     * Title text color of the tab at a position.
     */
    public interface TabTextColorSource {
        int getTextColor(int position);
    }

    /**
     * Called when a tab is tapped.
     */
    public interface TabClickCallback {
        void onTabClick(View tabView, int position);
    }

    /**
     * The dip values are scaled by screen density where they are used, and the sp value goes to
     * setTextSize as sp; at density 2.0, TITLE_OFFSET_DIPS becomes 48 pixels.
     */
    private static final int TITLE_OFFSET_DIPS = 24;
    private static final int TAB_VIEW_PADDING_DIPS = 16;
    private static final int TAB_VIEW_TEXT_SIZE_SP = 12;

    private final int titleOffset;
    private final SlidingTabStrip tabStrip;

    /**
     * Only populateTabStrip reads this, so changing it after setViewPager leaves the built tabs
     * unchanged.
     */
    private boolean distributeEvenly;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener viewPagerPageChangeListener;
    private TabTextColorSource customTextColorizer;
    /**
     * While this is set, a tap never changes the pager's page by itself.
     */
    private TabClickCallback customTabClickListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setHorizontalScrollBarEnabled(false);
        // The strip fills the width when the tabs are narrower than the layout
        setFillViewport(true);

        // The cast truncates, so at density 1.5 this is 36 pixels.
        titleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);

        tabStrip = new SlidingTabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabColorizer(TabColorSource tabColorizer) {
        tabStrip.setCustomTabColorizer(tabColorizer);
    }

    public void setCustomTextColorizer(TabTextColorSource textColorizer) {
        customTextColorizer = textColorizer;
        // Recolors tabs that already exist; tabs built later are colored at the end of
        // populateTabStrip.
        applyTextColors();
    }

    /**
     * A tab click is passed to this callback instead of selecting the tab's page.
     */
    public void setCustomTabClickListener(TabClickCallback clickListener) {
        customTabClickListener = clickListener;
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * The listener gets the pager's page changes through this layout.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        viewPagerPageChangeListener = listener;
    }

    /**
     * Builds one tab per page of the pager's adapter and follows the pager.
     */
    public void setViewPager(ViewPager viewPager) {
        // Old tabs are removed even when the new pager is null, which leaves the strip empty.
        tabStrip.removeAllViews();

        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    private TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setAllCaps(true);

        TypedValue outValue = new TypedValue();
        // Passing true resolves references, so resourceId names the theme's selectable background
        // drawable and each tab shows pressed feedback.
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground,
                outValue, true);
        textView.setBackgroundResource(outValue.resourceId);

        int padding = (int) (TAB_VIEW_PADDING_DIPS * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);

        return textView;
    }

    private void populateTabStrip() {
        // The pager must already have an adapter; a null adapter throws at getCount below.
        final PagerAdapter adapter = viewPager.getAdapter();
        final View.OnClickListener tabClickListener = new TabClickListener();

        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tabView = createDefaultTabView(getContext());

            if (distributeEvenly) {
                // A width of 0 with weight 1 splits the strip width equally among the tabs;
                // without it, addView gives the strip's default layout params.
                tabView.setLayoutParams(new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            }

            CharSequence title = adapter.getPageTitle(i);
            tabView.setText(title);
            tabView.setOnClickListener(tabClickListener);

            tabStrip.addView(tabView);
            // Only the tab of the pager's current page starts out selected.
            if (i == viewPager.getCurrentItem()) {
                tabView.setSelected(true);
            }
        }
        // Offset 0 places the strip exactly at the current page.
        tabStrip.setScrollPosition(viewPager.getCurrentItem(), 0f);
        applyTextColors();
    }

    private void applyTextColors() {
        if (customTextColorizer != null) {
            // Child index i is used as the page position, which holds because tabs are added in
            // page order.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                View child = tabStrip.getChildAt(i);
                if (child instanceof TextView) {
                    ((TextView) child).setTextColor(customTextColorizer.getTextColor(i));
                }
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (viewPager != null) {
            // Brings the current page's tab into view when the layout is attached; with no pager
            // nothing scrolls.
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        // An index outside the built tabs is ignored, as happens before any tabs exist.
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            // For a tab whose left edge is at 300 with an offset of 50 and a titleOffset of 48,
            // the scroll goes to 302; the first tab at rest skips the subtraction and stays at the
            // start.
            int targetScrollX = selectedChild.getLeft() + positionOffset;

            if (tabIndex > 0 || positionOffset > 0) {
                // Keep part of the previous tab in sight
                targetScrollX -= titleOffset;
            }

            scrollTo(targetScrollX, 0);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = tabStrip.getChildCount();
            if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
                return;
            }

            tabStrip.setScrollPosition(position, positionOffset);

            View selectedTitle = tabStrip.getChildAt(position);
            // positionOffset is the fraction of the swipe, so 0.25 across a 200 pixel tab adds 50
            // pixels and the scroll follows the drag.
            int extraOffset = (selectedTitle != null)
                    ? (int) (positionOffset * selectedTitle.getWidth())
                    : 0;
            scrollToTab(position, extraOffset);

            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageScrolled(position, positionOffset,
                        positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Kept so onPageSelected can tell whether a drag or settle is under way.
            scrollState = state;

            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // While idle, no scroll callbacks are moving the strip, so it jumps straight to the
            // new page here; during a drag, onPageScrolled already moves it.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.setScrollPosition(position, 0f);
                scrollToTab(position, 0);
            }
            // Runs in every scroll state, so after each selection only the selected page's tab is
            // marked selected.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(position == i);
            }
            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageSelected(position);
            }
        }
    }

    private class TabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The tab's index is found by comparing view identity against each child; a view that
            // is not in the strip is ignored.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (v == tabStrip.getChildAt(i)) {
                    if (customTabClickListener != null) {
                        customTabClickListener.onTabClick(v, i);
                    } else if (isEnabled()) {
                        viewPager.setCurrentItem(i);
                    }
                    return;
                }
            }
        }
    }
}
