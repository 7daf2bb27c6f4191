/*
 * Draws the theme's listDivider between rows of a RecyclerView that uses a LinearLayoutManager.
 * getItemOffsets reserves a gap of the drawable's intrinsic size before each item after the first:
 * above it when vertical, left of it when horizontal. onDrawOver then paints the drawable into
 * those gaps, over the children. If the theme has no listDivider, neither method adds anything.
 */
package com.calmevo.orderahead.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable drawable;
    private boolean drawFirst = false;
    private boolean drawLast = false;

    public DividerItemDecoration(Context context, AttributeSet attrs) {
        // Reads android.R.attr.listDivider through the context's theme and attrs; recycle releases
        // the TypedArray once the drawable has been taken.
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        drawable = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
    }

	@Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if (drawable == null) {
            return;
        } else if (parent.getChildPosition(view) < 1) {
            return;
        }
        int orientation = getOrientation(parent);
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.top = drawable.getIntrinsicHeight();
        } else {
            outRect.left = drawable.getIntrinsicWidth();
        }
    }

	@Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (drawable == null) {
            super.onDrawOver(canvas, parent, state);
            return;
        }
        // Initialization needed to avoid a compiler error
        int left = 0, right = 0, top = 0, bottom = 0, size;
        int orientation = getOrientation(parent);
        int childCount = parent.getChildCount();

        if (orientation == LinearLayoutManager.VERTICAL) {
            size = drawable.getIntrinsicHeight();
            left = parent.getPaddingLeft();
            // In vertical mode the divider spans the width inside the padding; top and bottom are
            // set per child in the loop.
            right = parent.getWidth() - parent.getPaddingRight();
        } else { //horizontal
            size = drawable.getIntrinsicWidth();
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
        }

        // Loops over attached children, not adapter positions, and starts at child index 1 unless
        // drawFirst is true.
        for (int i = drawFirst ? 0 : 1; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == LinearLayoutManager.VERTICAL) {
                // The divider fills the gap reserved in getItemOffsets and ends at the child's top
                // margin edge. For example, a child at top 100 with topMargin 4 and a 2px divider
                // gets bounds 94 to 96.
                top = child.getTop() - params.topMargin - size;
                bottom = top + size;
            } else { //horizontal
                left = child.getLeft() - params.leftMargin - size;
                right = left + size;
            }
            drawable.setBounds(left, top, right, bottom);
            drawable.draw(canvas);
        }

        // show last divider
        if (drawLast && childCount > 0) {
            // Draws one more divider just past the last attached child's bottom or right margin;
            // getItemOffsets reserves no gap for it.
            View child = parent.getChildAt(childCount - 1);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == LinearLayoutManager.VERTICAL) {
                top = child.getBottom() + params.bottomMargin;
                bottom = top + size;
            } else { //horizontal
                left = child.getRight() + params.rightMargin;
                right = left + size;
            }
            drawable.setBounds(left, top, right, bottom);
            drawable.draw(canvas);
        }
    }

    /**
     * Any other layout manager throws IllegalStateException, from the first onDrawOver or from
     * getItemOffsets for position 1 onward.
     */
    private int getOrientation(RecyclerView parent) {
        if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            return layoutManager.getOrientation();
        } else {
            throw new IllegalStateException(
                    "DividerItemDecoration can only be used with a LinearLayoutManager.");
        }
    }
}
