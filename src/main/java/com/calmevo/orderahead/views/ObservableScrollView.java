/*
 * A ScrollView that passes every scroll-position change to each added listener, in the order the
 * listeners were added.
 */
package com.calmevo.orderahead.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class ObservableScrollView extends ScrollView {

  private List<OnScrollListener> scrollListeners;

  public interface OnScrollListener {
    void onScroll(ObservableScrollView view, int x, int y, int oldx, int oldy);
  }

  public ObservableScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);

    // This is the only constructor, so the list exists before addScrollListener can be called.
    scrollListeners = new ArrayList<>();
  }

  /**
   * Listeners cannot be removed, and a listener added twice is called twice per change.
   */
  public void addScrollListener(OnScrollListener listener) {
    scrollListeners.add(listener);
  }

  @Override
  protected void onScrollChanged(int x, int y, int oldx, int oldy) {
    super.onScrollChanged(x, y, oldx, oldy);

    for (OnScrollListener listener : scrollListeners) {
      listener.onScroll(this, x, y, oldx, oldy);
    }
  }
}
