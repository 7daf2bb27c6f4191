/*
 * ViewPager that fits its height to the content of the current page and can have swiping turned
 * off. When the current page's view can be found by its tag, onMeasure measures again with that
 * content's height; otherwise the standard measurement stands.
 */
package com.calmevo.orderahead.views;

import android.content.Context;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class WrapContentHeightViewPager extends ViewPager {
    private boolean swipingEnabled = true;

    public WrapContentHeightViewPager(Context context) {
        super(context);
    }

    public WrapContentHeightViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass sets the measured width, which the child measure specs below reuse.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int h = 0;

        // Size the pager to the summed height of the current page's children.
        FragmentStatePagerAdapter fSPA = (FragmentStatePagerAdapter)getAdapter();
        if (fSPA == null) {
            return;
        }
        // The adapter must be a FragmentStatePagerAdapter that returns a PageTagProvider; any other type throws a
        // ClassCastException.
        PageTagProvider page = (PageTagProvider)fSPA.getItem(getCurrentItem());
        if (page != null) {
            // The page's root is looked up by the tag the page provides and must be a
            // LinearLayout. Only its direct children's heights are summed, without the layout's
            // own padding; for example, children of 40 and 60 px give an exact height of 100.
            LinearLayout view = (LinearLayout)findViewWithTag(page.getPageTag());
            if (view != null) {
                int parentWidthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
                int parentHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                for (int i = 0; i < view.getChildCount(); i++) {
                    View childView = view.getChildAt(i);
                    childView.measure(parentWidthSpec, parentHeightSpec);
                    h += childView.getMeasuredHeight();
                }

                h = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
                super.onMeasure(widthMeasureSpec, h);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With swiping off, both methods return false without calling super, so the pager neither
        // intercepts nor handles touches, and its children still receive them.
        return this.swipingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return this.swipingEnabled && super.onInterceptTouchEvent(event);
    }

    public void setSwipingEnabled(boolean swipingEnabled){
        this.swipingEnabled = swipingEnabled;
    }

    public interface PageTagProvider {
        Object getPageTag();
    }
}
