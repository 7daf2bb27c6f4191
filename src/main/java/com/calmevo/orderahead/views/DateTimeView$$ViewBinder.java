/*
 * Looks up each view that DateTimeView reads by its resource id in the given source, casts it and
 * stores it in the matching package-visible field of the target. unbind sets those same five
 * fields back to null, so the target stops holding the views.
 */
package com.calmevo.orderahead.views;

import android.view.View;
import android.widget.Spinner;

import butterknife.ButterKnife;

import com.calmevo.orderahead.R;

public class DateTimeView$$ViewBinder<T extends DateTimeView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // A required lookup reports the quoted field description if the id is absent, so every listed
    // id must exist in the inflated layout.
    view = finder.findRequiredView(source, R.id.date_picker_spinner, "field 'datePickerSpinner'");
    target.datePickerSpinner = finder.castView(view, R.id.date_picker_spinner, "field 'datePickerSpinner'");
    view = finder.findRequiredView(source, R.id.hour_picker_spinner, "field 'hourPickerSpinner'");
    target.hourPickerSpinner = finder.castView(view, R.id.hour_picker_spinner, "field 'hourPickerSpinner'");
    view = finder.findRequiredView(source, R.id.minute_picker_spinner, "field 'minutePickerSpinner'");
    target.minutePickerSpinner = finder.castView(view, R.id.minute_picker_spinner, "field 'minutePickerSpinner'");
    view = finder.findRequiredView(source, R.id.ampm_picker_spinner, "field 'ampmPickerSpinner'");
    target.ampmPickerSpinner = finder.castView(view, R.id.ampm_picker_spinner, "field 'ampmPickerSpinner'");
    view = finder.findRequiredView(source, R.id.date_time_open_now, "field 'openNowRow'");
    target.openNowRow = finder.castView(view, R.id.date_time_open_now, "field 'openNowRow'");
  }

  /**
   * This only clears the fields and leaves the views themselves untouched.
   */
  @Override public void unbind(T target) {
    target.datePickerSpinner = null;
    target.hourPickerSpinner = null;
    target.minutePickerSpinner = null;
    target.ampmPickerSpinner = null;
    target.openNowRow = null;
  }
}
