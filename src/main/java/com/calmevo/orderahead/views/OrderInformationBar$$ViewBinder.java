/*
 * Looks up each of the bar's five views in the source by resource id and stores it in the matching
 * package-visible field of an OrderInformationBar, failing with the quoted field name if any view
 * is absent. unbind clears the same fields so the target stops holding the views.
 */
package com.calmevo.orderahead.views;

import butterknife.ButterKnife;

import com.calmevo.orderahead.R;

public class OrderInformationBar$$ViewBinder<T extends OrderInformationBar> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    target.infoContainer = finder.findRequiredView(source, R.id.order_information_title_container, "field 'infoContainer'");
    // castView converts the found View to the ImageView type of the field, using the same id and
    // field description for its error.
    target.moreButton = finder.castView(finder.findRequiredView(source, R.id.order_status_more_button, "field 'moreButton'"), R.id.order_status_more_button, "field 'moreButton'");
    target.buttonContainer = finder.findRequiredView(source, R.id.order_information_button_container, "field 'buttonContainer'");
    target.receiptButton = finder.findRequiredView(source, R.id.order_information_receipt, "field 'receiptButton'");
    target.statusButton = finder.findRequiredView(source, R.id.order_information_status, "field 'statusButton'");
  }

  @Override public void unbind(T target) {
    target.infoContainer = null;
    target.moreButton = null;
    target.buttonContainer = null;
    target.receiptButton = null;
    target.statusButton = null;
  }
}
