/*
 * Adapts a dialog button click into a call to StoreMenuActivity.onDialogClick, passing along the
 * held activity, the dialog and the index of the clicked button.
 */
package com.calmevo.orderahead;

import android.content.DialogInterface;

final class DialogClickHandler implements DialogInterface.OnClickListener {
  private final StoreMenuActivity activity;

  private DialogClickHandler(StoreMenuActivity activity) {
    this.activity = activity;
  }

  public static DialogInterface.OnClickListener create(StoreMenuActivity activity) {
    return new DialogClickHandler(activity);
  }

  @Override public void onClick(DialogInterface dialog, int which) {
    StoreMenuActivity.onDialogClick(activity, dialog, which);
  }
}
