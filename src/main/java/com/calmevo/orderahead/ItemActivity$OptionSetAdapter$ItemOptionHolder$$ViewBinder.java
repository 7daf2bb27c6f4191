/*
 * Binds an ItemOptionHolder's name, price and checked fields to the primary_text, secondary_text
 * and check_box views inside the given source, and unbind nulls all three. ItemOptionHolder's
 * constructor runs this through ButterKnife.bind, and OptionSetAdapter.getView then uses the
 * holder for each option row.
 */
package com.calmevo.orderahead;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.ButterKnife;

public class ItemActivity$OptionSetAdapter$ItemOptionHolder$$ViewBinder<T extends ItemActivity.OptionSetAdapter.ItemOptionHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.primary_text, "field 'name'");
    target.name = finder.castView(view, R.id.primary_text, "field 'name'");
    view = finder.findRequiredView(source, R.id.secondary_text, "field 'price'");
    target.price = finder.castView(view, R.id.secondary_text, "field 'price'");
    view = finder.findRequiredView(source, R.id.check_box, "field 'checked'");
    target.checked = finder.castView(view, R.id.check_box, "field 'checked'");
  }

  /**
   * Clearing the fields drops the holder's references to the row views.
   */
  @Override public void unbind(T target) {
    target.name = null;
    target.price = null;
    target.checked = null;
  }
}
