/*
 * Copies the two text views of an account setting row into a SettingHolder's name and value
 * fields, failing with the quoted field name if either view is absent, and clears both fields
 * again on unbind.
 */
package com.calmevo.orderahead;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

public class AccountActivity$AccountSectionAdapter$SettingHolder$$ViewBinder<T extends AccountActivity.AccountSectionAdapter.SettingHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.primary_text, "field 'name'");
    target.name = finder.castView(view, R.id.primary_text, "field 'name'");
    view = finder.findRequiredView(source, R.id.secondary_text, "field 'value'");
    target.value = finder.castView(view, R.id.secondary_text, "field 'value'");
  }

  @Override public void unbind(T target) {
    target.name = null;
    target.value = null;
  }
}
