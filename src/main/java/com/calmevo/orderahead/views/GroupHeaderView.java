/*
 * Shows or hides the child with id header_divider depending on whether this header comes first. On
 * attach, being child 0 of its parent marks it first and hides the divider.
 */
package com.calmevo.orderahead.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calmevo.orderahead.R;

public class GroupHeaderView extends RelativeLayout {

    public GroupHeaderView(Context context) {
        super(context);
    }

    public GroupHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A header at any other index keeps its current divider visibility unless
        // setIsFirstHeader(false) is called.
        if (((ViewGroup)getParent()).getChildAt(0) == this) {
            setIsFirstHeader(true);
        }
    }

    public void setIsFirstHeader(boolean isFirstHeader) {
        View divider = findViewById(R.id.header_divider);
        if (divider != null) {
            divider.setVisibility(isFirstHeader ? View.GONE : View.VISIBLE);
        }
    }
}
