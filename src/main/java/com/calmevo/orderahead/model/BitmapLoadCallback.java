/*
 * Finishes an Announcement image load: a non-null bitmap with no error is stored on the
 * announcement and reported as success, while an error or a null result reports failure and leaves
 * the image as it was. Both paths pass the same announcement to the callback.
 */
package com.calmevo.orderahead.model;

import android.graphics.Bitmap;

import com.calmevo.orderahead.lib.ResultCallback;

final class BitmapLoadCallback implements com.koushikdutta.async.future.FutureCallback {
  private final Announcement announcement;
  private final ResultCallback callback;

  private BitmapLoadCallback(Announcement announcement, ResultCallback callback) {
    this.announcement = announcement;
    this.callback = callback;
  }

  public static com.koushikdutta.async.future.FutureCallback create(Announcement announcement, ResultCallback callback) {
    return new BitmapLoadCallback(announcement, callback);
  }

  @Override public void onCompleted(Exception error, Object result) {
    Bitmap newResult = (Bitmap) result;
    if (error == null && newResult != null) {
      announcement.image = newResult;
      callback.onResult(true, announcement);
    } else {
      callback.onResult(false, announcement);
    }
  }
}
