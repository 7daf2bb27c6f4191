/*
 * ButterKnife binder for CurrentOrdersContainer. bind looks up the subheader text, orders
 * container, wrapper and chevron by id in the source and casts each into the target's
 * package-visible field; unbind nulls all four. The description strings name the field in the
 * error ButterKnife raises when a required view is missing or has the wrong type.
 */
package com.calmevo.orderahead.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.calmevo.orderahead.R;

public class CurrentOrdersContainer$$ViewBinder<T extends CurrentOrdersContainer> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Every lookup is required, so a layout lacking one of these ids fails at bind time rather
    // than leaving a null field.
    view = finder.findRequiredView(source, R.id.current_orders_subheader, "field 'headerText'");
    target.headerText = finder.castView(view, R.id.current_orders_subheader, "field 'headerText'");
    view = finder.findRequiredView(source, R.id.current_orders_container, "field 'ordersContainer'");
    target.ordersContainer = finder.castView(view, R.id.current_orders_container, "field 'ordersContainer'");
    view = finder.findRequiredView(source, R.id.current_orders_wrapper, "field 'ordersWrapper'");
    target.ordersWrapper = finder.castView(view, R.id.current_orders_wrapper, "field 'ordersWrapper'");
    view = finder.findRequiredView(source, R.id.current_orders_chevron, "field 'moreButton'");
    target.moreButton = finder.castView(view, R.id.current_orders_chevron, "field 'moreButton'");
  }

  @Override
  public void unbind(T target) {
    target.headerText = null;
    target.ordersContainer = null;
    target.ordersWrapper = null;
    target.moreButton = null;
  }
}
