/*
 * Describes how a payment is divided between the store and an orderahead share, stored as JSON in
 * the inherited source field. A split is in one of three modes: new with a fixed total, new with a
 * total scaled from a subtotal by a multiplier, or existing, identified by an id, whose amounts
 * are read straight from the JSON. The calc methods derive amounts according to the mode, and
 * their get counterparts pass a subtotal of 0. Parceling writes only the JSON string, so the mode
 * is worked out again when the split is read back.
 */
package com.calmevo.orderahead.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.calmevo.orderahead.json.JsonObjectWrapper;
import com.calmevo.orderahead.lib.ResponseHolder;

public class PaymentSplit extends ResponseHolder implements Parcelable {
  private enum SplitMode {
    NEW_AMOUNT,
    NEW_PERCENTAGE,
    EXISTING
  }
  
  public static final Creator<PaymentSplit> CREATOR = new Creator<PaymentSplit>() {
    @Override
    public PaymentSplit createFromParcel(Parcel in) {
      return new PaymentSplit(in);
    }

    @Override
    public PaymentSplit[] newArray(int size) {
      return new PaymentSplit[size];
    }
  };
  
  private SplitMode mode;
  
  public PaymentSplit() {
    // The merchant share defaults to 50 percent.
    this(50);
  }
  
  public PaymentSplit(int merchantPercentage) {
    source = new JsonObjectWrapper();
    setMerchantPercentage(merchantPercentage);
    mode = SplitMode.NEW_AMOUNT;
  }
  
  public PaymentSplit(int merchantPercentage, int total) {
    this(merchantPercentage);
    setTotal(total);
    mode = SplitMode.NEW_AMOUNT;
  }
  
  public PaymentSplit(JsonObjectWrapper source) {
    this.source = source;
    // An id means an existing split; without one the JSON is treated as a fixed-total split even
    // if it holds a multiplier.
    resolveMode();
  }
  
  public PaymentSplit(int merchantPercentage, double multiplier) {
    source = new JsonObjectWrapper();
    source.putNumber("multiplier", multiplier);
    setMerchantPercentage(merchantPercentage);
    mode = SplitMode.NEW_PERCENTAGE;
  }
  
  public PaymentSplit(Parcel in) {
    source = new JsonObjectWrapper(in.readString());
    resolveMode();
    // resolveMode never picks NEW_PERCENTAGE, so a parceled split with a multiplier but no total
    // is restored as a percentage split, while one with both stays NEW_AMOUNT.
    if(mode == SplitMode.NEW_AMOUNT && source.has("multiplier") && !source.has("total")) {
      mode = SplitMode.NEW_PERCENTAGE;
    }
  }
  
  private void resolveMode() {
    if(source.hasValue("id")) {
      mode = SplitMode.EXISTING;
    } else {
      mode = SplitMode.NEW_AMOUNT;
    }
  }
  
  public void setMerchantPercentage(int value) {
    source.putNumber("merchant_percentage", value);
  }
  
  public void setTotal(int amount) {
    // Setting a total turns even a percentage split back into a fixed-total one.
    mode = SplitMode.NEW_AMOUNT;
    source.putNumber("total", amount);
  }
  
  private double getMultiplier() {
    return source.getDouble("multiplier");
  }
  
  private int computeTotal(int subtotal) {
    // A percentage split scales the subtotal, so multiplier 0.2 on 4500 gives 900; a fixed split
    // uses total, or 0 if it is unset. With the subtotal of 0 that the get methods pass, a
    // percentage split totals 0.
    return mode == SplitMode.NEW_PERCENTAGE ? (int) Math.round(getMultiplier() * subtotal) : (source.has("total") ? source.getInt("total") : 0);
  }
  
  public boolean isComplete() {
    // A new split is complete only once it has both a total and a merchant percentage; existing
    // splits never are.
    return isNew() && source.has("total") && source.has("merchant_percentage");
  }
  
  public boolean isNew() {
    return (mode == SplitMode.NEW_AMOUNT || mode == SplitMode.NEW_PERCENTAGE);
  }
  
  public boolean isPercentage() {
    return mode == SplitMode.NEW_PERCENTAGE;
  }
  
  public int getPercentage() {
    // A multiplier of 0.15 gives 15.
    return (int) Math.round(getMultiplier() * 100);
  }
  
  public int getTowardsUserCredit() {
    return source.getIntOr("towards_user_credit", 0);
  }
  
  public int getOrderAheadAmount() {
    return calcOrderAheadAmount(0);
  }
  
  /**
   * The orderahead share is whatever the merchant percentage leaves: a total of 1000 with merchant
   * 75 gives 250. With a total of 1 and merchant 50, both shares are 0.5; the offset rounds this
   * one to 0, while calcStoreAmount rounds its 0.5 up to 1, so the two still add up to 1.
   */
  public int calcOrderAheadAmount(int subtotal) {
    // Small offset so that exact halves round down
    return isNew() ? (int) Math.round((computeTotal(subtotal) * (getOrderAheadPercentage() / 100.0)) - 0.00000001) : source.getInt("orderahead_amount");
  }
  
  public int getStoreAmount() {
    return calcStoreAmount(0);
  }
  
  public int calcStoreAmount(int subtotal) {
    return isNew() ? (int) Math.round(computeTotal(subtotal) * (getStorePercentage() / 100.0)) : source.getInt("store_amount");
  }
  
  public int getTotalAmount() {
    return calcTotalAmount(0);
  }
  
  public int calcTotalAmount(int subtotal) {
    // Existing splits ignore the subtotal and add the stored amounts, so 250 and 750 give 1000.
    return isNew() ? computeTotal(subtotal) : (getOrderAheadAmount() + getStoreAmount());
  }
  
  public int getOrderAheadPercentage() {
    // For an existing split the percentage comes from stored amounts, so 250 of 1000 gives 25;
    // when both amounts are 0 the division gives NaN, which Math.round turns into 0.
    return isNew() ? (100 - getStorePercentage()) : (int) Math.round(getOrderAheadAmount() * 1.0 / getTotalAmount() * 100);
  }
  
  public int getStorePercentage() {
    return isNew() ? source.getInt("merchant_percentage") : (int) Math.round(getStoreAmount() * 1.0 / getTotalAmount() * 100);
  }
  
  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Only the JSON is written; the Parcel constructor works out the mode again from it.
    dest.writeString(source.toString());
  }
}
