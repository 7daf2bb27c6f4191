/*
 * Binds the activity's map container field to the required view with id map_container, failing if
 * that view is absent, and sets the field back to null on unbind.
 */
package com.calmevo.orderahead;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

public class DeliveryAddressActivity$$ViewBinder<T extends DeliveryAddressActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.map_container, "field 'mapContainer'");
    target.mapContainer = finder.castView(view, R.id.map_container, "field 'mapContainer'");
  }

  @Override public void unbind(T target) {
    target.mapContainer = null;
  }
}
