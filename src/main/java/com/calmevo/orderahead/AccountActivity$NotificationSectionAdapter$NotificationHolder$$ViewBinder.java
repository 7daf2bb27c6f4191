/*
 * Looks up the label and the switch of a notification row by id and stores them in a
 * NotificationHolder's text and compound fields, reporting the quoted field name if a view is
 * missing or of the wrong type, and sets both back to null on unbind.
 */
package com.calmevo.orderahead;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.ButterKnife;

public class AccountActivity$NotificationSectionAdapter$NotificationHolder$$ViewBinder<T extends AccountActivity.NotificationSectionAdapter.NotificationHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.primary_text, "field 'text'");
    target.text = finder.castView(view, R.id.primary_text, "field 'text'");
    view = finder.findRequiredView(source, R.id.compound_button, "field 'compound'");
    target.compound = finder.castView(view, R.id.compound_button, "field 'compound'");
  }

  @Override public void unbind(T target) {
    target.text = null;
    target.compound = null;
  }
}
