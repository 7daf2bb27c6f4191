/*
 * Binds the six view fields of a store-info row holder to views looked up by id inside a source
 * view, and nulls them again on unbind. ButterKnife.bind on the holder reaches this binder through
 * ButterKnife's generated-class naming.
 */
package com.calmevo.orderahead;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

public class StoreInformationActivity$StoreInformationAdapter$StoreInfoItemHolder$$ViewBinder<T extends StoreInformationActivity.StoreInformationAdapter.StoreInfoItemHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Every lookup is required: findRequiredView throws when the id is absent, with the quoted
    // field description in the message, so a row layout missing any of these ids fails at bind
    // time rather than later.
    view = finder.findRequiredView(source, R.id.primary_text, "field 'primaryText'");
    target.primaryText = finder.castView(view, R.id.primary_text, "field 'primaryText'");
    view = finder.findRequiredView(source, R.id.secondary_text, "field 'secondaryText'");
    target.secondaryText = finder.castView(view, R.id.secondary_text, "field 'secondaryText'");
    view = finder.findRequiredView(source, R.id.image_icon, "field 'icon'");
    target.icon = finder.castView(view, R.id.image_icon, "field 'icon'");
    view = finder.findRequiredView(source, R.id.inline_button, "field 'button'");
    target.button = finder.castView(view, R.id.inline_button, "field 'button'");
    view = finder.findRequiredView(source, R.id.store_info_chevron, "field 'chevron'");
    // The chevron field is declared as a plain View, so the found view is assigned without
    // castView.
    target.chevron = view;
    view = finder.findRequiredView(source, R.id.store_info_view_container, "field 'viewContainer'");
    target.viewContainer = finder.castView(view, R.id.store_info_view_container, "field 'viewContainer'");
  }

  /**
   * Clears every field set by bind so the holder stops referencing the row's views.
   */
  @Override public void unbind(final T target) {
    target.primaryText = null;
    target.secondaryText = null;
    target.icon = null;
    target.button = null;
    target.chevron = null;
    target.viewContainer = null;
  }
}
