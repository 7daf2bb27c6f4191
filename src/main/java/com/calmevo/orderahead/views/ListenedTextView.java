/*
 * A TextView that reports each layout pass to one optional listener, so a caller can act once the
 * view's final bounds are known.
 */
package com.calmevo.orderahead.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ListenedTextView extends TextView {

  private OnLayoutListener layoutListener;

  public interface OnLayoutListener {
    void onLayout(boolean changed, int left, int top, int right, int bottom);
  }

  public ListenedTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ListenedTextView(Context context) {
    super(context);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // Called after super so the listener sees the bounds and text layout that were just computed.
    super.onLayout(changed, left, top, right, bottom);

    if (layoutListener != null) {
      layoutListener.onLayout(changed, left, top, right, bottom);
    }
  }

  /**
   * Replaces any earlier listener; passing null stops the callbacks.
   */
  public void setOnLayoutListener(OnLayoutListener layoutListener) {
    this.layoutListener = layoutListener;
  }
}
