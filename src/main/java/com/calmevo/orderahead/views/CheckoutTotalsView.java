/*
 * Checkout price breakdown built from the shared Bag: fixed rows for subtotal, tax, credit, fees
 * and total, plus one generated row per tier fee and a tip section added on demand. TotalRow
 * objects pair a visibility test with a label and a value, and bindHighlightedRow shows and fills
 * the matching row or hides it. bindTotals rebinds everything, while refresh calls setCheckoutTip
 * and then rebinds only the credit and total rows.
 */
package com.calmevo.orderahead.views;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.calmevo.orderahead.R;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.model.Bag;
import com.calmevo.orderahead.model.TierFee;

import java.util.ArrayList;

public class CheckoutTotalsView extends LinearLayout {
  public CheckoutTotalsView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initOrder();
  }

  private Bag order;

  /**
   * Supplies one row's content; isVisible decides whether the row is shown at all, and the getters
   * are read only when it is.
   */
  private interface TotalRow {
    boolean isVisible();

    String getLabel();

    String getValue();
  }

  private TotalRow tipRow = new TotalRow() {
    @Override
    public boolean isVisible() {
      return order.hasEditableTip();
    }

    @Override
    public String getLabel() {
      return order.getTipLabel();
    }

    @Override
    public String getValue() {
      return AppUtils.formatDollars(order.getTipAmount());
    }
  };

  /**
   * Sets the blue font color; used for the credit row and for tier fee discount rows.
   */
  private void setHighlightedText(TextView field, String text) {
    field.setTextColor(ContextCompat.getColor(getContext(), R.color.font_blue_color));
    field.setText(text);
  }

  /**
   * Group participants get no tier fee rows and no tip section, only the shared rows and the
   * total.
   */
  public void bindTotals() {
    bindTextRowById(R.id.checkout_subtotal, getContext().getString(R.string.checkout_subtotal), order.getSubtotalText());
    bindTextRowById(R.id.checkout_tax, getContext().getString(R.string.checkout_tax), order.getDiscountText());
    bindCredit();
    bindFees();
    if (order.getGroupRole() != Bag.OrderType.GROUP_PARTICIPANT) {
      ArrayList<TierFee> fees = order.getTierFees();
      boolean forceNohsq = order.isDeliveryFeeCharged();
      LinearLayout container = (LinearLayout) findViewById(R.id.checkout_preparation_type_fees);
      // Cleared on every call, so repeated binds replace the tier fee rows instead of adding to
      // them.
      container.removeAllViews();
      LayoutInflater inflater = LayoutInflater.from(getContext());
      if (fees.size() > 0) {
        for (TierFee fee : fees) {
          int feePrice = order.getTierAmount(fee);
          View row =
              inflater.inflate(R.layout.checkout_order_breakdown_row, container, false);
          container.addView(bindTextRow(row, order.getTierLabel(fee), AppUtils.formatDollars(feePrice)));
          // Unless the delivery fee is charged, a waivable fee gets a second, highlighted row
          // labelled with the tier label plus the discount string. For a fee of 250 cents, the
          // rows show the formatted amount and the same text with a leading minus.
          if (!forceNohsq && fee.isWaivable()) {
            row =
                inflater.inflate(R.layout.checkout_order_breakdown_row, container, false);
            container.addView(fillTextRow(row,
                AppUtils.format("%s %s", order.getTierLabel(fee), getContext().getString(R.string.discount)),
                AppUtils.format("-%s", AppUtils.formatDollars(feePrice)), true));
          }
        }
      }

      if (order.getMenu().tipsAllowed()) {
        // the tip section is inflated once and rebound on later calls
        if (findViewById(R.id.checkout_tip_view) == null) {
          // Padded 8 dp top and bottom and by the item gutter dimension on both sides; the header
          // is restyled to the secondary font color in normal weight.
          View tipContainer = inflater.inflate(R.layout.checkout_tip_view, this, false);
          int padding = (int) AppUtils.dpToPx(8);
          int gutter = (int) getResources().getDimension(R.dimen.oa_activity_view_group_item_padding);
          tipContainer.setPadding(gutter, padding, gutter, padding);
          TextView header = ButterKnife.findById(tipContainer, R.id.primary_text);
          header.setTextColor(ContextCompat.getColor(getContext(), R.color.font_secondary_color));
          header.setTypeface(null, Typeface.NORMAL);
          // Both views are inserted just before the last child, so the tip section ends up
          // directly above its divider and both sit above the final child.
          addView(tipContainer, getChildCount() - 1);
          addView(inflater.inflate(R.layout.shared_divider, this, false), getChildCount() - 1);
        } else {
          ((CheckoutTipView) findViewById(R.id.checkout_tip_view)).bindAmountField();
        }
      }
      setCheckoutTip();
    }
    bindTotal();
  }

  public void refresh() {
    setCheckoutTip();
    bindCredit();
    bindTotal();
  }

  public void bindTotal() {
    bindTextRowById(R.id.checkout_total, getContext().getString(R.string.checkout_total), order.getPayableText());
  }

  public void setCheckoutTip() {
  }

  private TotalRow creditRow = new TotalRow() {
    @Override
    public boolean isVisible() {
      return order.hasDiscount();
    }

    @Override
    public String getLabel() {
      return getContext().getString(R.string.checkout_credit);
    }

    @Override
    public String getValue() {
      return order.getCreditText();
    }
  };

  public void bindCredit() {
    bindHighlightedRow(R.id.checkout_credit, creditRow, true);
  }

  private TotalRow feesRow = new TotalRow() {
    @Override
    public boolean isVisible() {
      return order.hasFeeTotal();
    }

    @Override
    public String getLabel() {
      return order.getStore().getFeeLineItemLabel();
    }

    @Override
    public String getValue() {
      return order.getFeeText();
    }
  };

  public void bindFees() {
    bindRow(R.id.checkout_fees, feesRow);
  }

  private View bindRow(int id, TotalRow totalRow) {
    return bindHighlightedRow(id, totalRow, false);
  }

  /**
   * Expects a LinearLayout with the given id; a hidden row keeps its old text, since only visible
   * rows are filled.
   */
  private View bindHighlightedRow(int id, TotalRow totalRow, boolean highlight) {
    LinearLayout row = ButterKnife.findById(this, id);
    if (totalRow.isVisible()) {
      row.setVisibility(View.VISIBLE);
      fillTextRow(row, totalRow.getLabel(), totalRow.getValue(), highlight);
    } else {
      row.setVisibility(View.GONE);
    }
    return row;
  }

  private View bindTextRowById(int id, String label, String value) {
    return bindTextRow(ButterKnife.findById(this, id), label, value);
  }

  private View bindTextRow(View row, String label, String value) {
    return fillTextRow(row, label, value, false);
  }

  /**
   * The row must contain primary_text and secondary_text views for the label and the value.
   */
  private View fillTextRow(View row, String label, String value, boolean useHighlight) {
    TextView labelTv = ButterKnife.findById(row, R.id.primary_text);
    TextView valueTv = ButterKnife.findById(row, R.id.secondary_text);
    if (useHighlight) {
      setHighlightedText(labelTv, label);
      setHighlightedText(valueTv, value);
    } else {
      labelTv.setText(label);
      valueTv.setText(value);
    }
    return row;
  }

  /**
   * Called from the constructor, so the order is set before any bind method runs.
   */
  public void initOrder() {
    order = AppServices.getBag();
  }
}
