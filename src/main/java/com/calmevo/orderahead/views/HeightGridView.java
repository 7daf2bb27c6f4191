/*
 * Lets the grid grow to the full height of all its rows instead of scrolling inside its parent.
 */
package com.calmevo.orderahead.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class HeightGridView extends GridView {
  public HeightGridView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Shifted right by 2 because a MeasureSpec keeps its mode in the top two bits.
    heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
