/*
 * Lets the field filter on any text, even empty text, once its threshold is 0. It also refilters
 * the current text when it gains focus, provided an adapter is set.
 */
package com.calmevo.orderahead.lib;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class InstantAutoComplete extends AutoCompleteTextView {

	private boolean instantMode = false;
	
    public InstantAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setThreshold(int threshold) {
    	super.setThreshold(threshold);
    	// Setting any other threshold turns instant mode off again and restores the normal length
    	// check.
    	instantMode = (threshold == 0);
    }
    
    public boolean enoughToFilter() {
    	return instantMode || super.enoughToFilter();
    }

    @Override protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
      super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
      if (gainFocus && instantMode && getAdapter() != null) {
        performFiltering(getText(), 0);
      }
    }
}
