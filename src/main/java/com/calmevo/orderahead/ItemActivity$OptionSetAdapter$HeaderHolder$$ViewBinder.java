/*
 * Binds a HeaderHolder's name and subtitle to the text views with ids left_aligned_text and
 * right_aligned_text inside the given source, and unbind clears both fields.
 */
package com.calmevo.orderahead;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

public class ItemActivity$OptionSetAdapter$HeaderHolder$$ViewBinder<T extends ItemActivity.OptionSetAdapter.HeaderHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted field description when the id is absent, so a layout
    // without these views stops binding here.
    view = finder.findRequiredView(source, R.id.left_aligned_text, "field 'name'");
    target.name = finder.castView(view, R.id.left_aligned_text, "field 'name'");
    view = finder.findRequiredView(source, R.id.right_aligned_text, "field 'subtitle'");
    target.subtitle = finder.castView(view, R.id.right_aligned_text, "field 'subtitle'");
  }

  @Override public void unbind(T target) {
    target.name = null;
    target.subtitle = null;
  }
}
