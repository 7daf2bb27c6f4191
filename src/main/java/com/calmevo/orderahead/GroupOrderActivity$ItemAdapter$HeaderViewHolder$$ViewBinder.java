/*
 * Finds the header row's required left-aligned text view in the given source and assigns it to the
 * holder's text field. unbind sets that field back to null so the holder keeps no view reference.
 */
package com.calmevo.orderahead;

import android.view.View;

import butterknife.ButterKnife;

public class GroupOrderActivity$ItemAdapter$HeaderViewHolder$$ViewBinder<T extends GroupOrderActivity.ItemAdapter.HeaderViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.left_aligned_text, "field 'text'");
    target.text = finder.castView(view, R.id.left_aligned_text, "field 'text'");
  }

  @Override
  public void unbind(T target) {
    target.text = null;
  }
}
