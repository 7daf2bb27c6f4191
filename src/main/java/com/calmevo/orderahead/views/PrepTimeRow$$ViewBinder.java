/*
 * Finds the required primary_text view in the source, casts it to the field's type and stores it
 * in PrepTimeRow.text, failing with the field name if it is missing. unbind clears the field.
 */
package com.calmevo.orderahead.views;

import butterknife.ButterKnife;

import com.calmevo.orderahead.R;

public class PrepTimeRow$$ViewBinder<T extends PrepTimeRow> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    target.text = finder.castView(finder.findRequiredView(source, R.id.primary_text, "field 'text'"), R.id.primary_text, "field 'text'");
  }

  @Override public void unbind(T target) {
    target.text = null;
  }
}
