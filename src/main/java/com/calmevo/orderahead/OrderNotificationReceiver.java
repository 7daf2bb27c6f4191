/*
 * Posts a reminder notification for the order parcel carried in the broadcast intent; tapping it
 * opens that order's details on top of the store list. The notification is handed to
 * UpdatingNotificationReceiver with a one-minute interval, which rewrites the minutes-left
 * subtitle on each build until the ready time is reached.
 */
package com.calmevo.orderahead;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.calmevo.orderahead.app.AppEventTracker;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.DateTimeUtils;
import com.calmevo.orderahead.lib.ViewUtils;
import com.calmevo.orderahead.model.Order;

import java.util.Calendar;

public class OrderNotificationReceiver extends BroadcastReceiver {
    private int minutesUntil(Order order){
        Calendar orderTime = DateTimeUtils.clearSecondsAndMillis(DateTimeUtils.parseDateTime(order.getReadyTimeText(), "yyyy-MM-dd'T'HH:mm:ssZZZZZ"));
        Calendar currentTime = DateTimeUtils.clearSecondsAndMillis(Calendar.getInstance());

        // Both times have their seconds and milliseconds cleared, so the difference is a whole
        // number of minutes and the division is exact. For example, ready at 12:30:45 with now at
        // 12:10:20 gives 20, and a ready time in the past gives zero or a negative number.
        return (int)Math.ceil((orderTime.getTimeInMillis() - currentTime.getTimeInMillis()) / (1000 * 60));
    }

    private String buildSubtitle(Context context, Order order){
        int minutesLeft = minutesUntil(order);
        // Only a positive count becomes a countdown such as "1 minute" or "5 minutes"; zero or
        // less switches to the done text.
        return (minutesLeft > 0) ?
                String.format(context.getString(R.string.notification_order_subtitle), String.format("%d %s", minutesLeft, AppUtils.pluralize(minutesLeft, "minute"))) :
                context.getString(R.string.notification_order_subtitle_done);
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onReceive(final Context context, Intent intent) {
        final Order order = intent.getParcelableExtra("com.calmevo.orderahead.PASTORDER_SELECTION");
        AppEventTracker.trackEvent("reminder_notification_created", new com.segment.analytics.Properties().putValue("past_order", order.getId()));

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // The store list is added first, so pressing back from the order details lands on it.
        stackBuilder.addNextIntent(new Intent(context, StoreListActivity.class));

        Intent resultIntent = new Intent(context, OrderInformationActivity.class);
        resultIntent.putExtra("com.calmevo.orderahead.PASTORDER_SELECTION", order);
        resultIntent.putExtra("com.calmevo.orderahead.FROM_REMINDER_NOTIFICATION", true);
        stackBuilder.addNextIntent(resultIntent);

        // Derived from the order id with a leading 15. Because of FLAG_UPDATE_CURRENT, a later
        // reminder with the same code replaces the extras of the existing PendingIntent.
        int requestCode = AppUtils.concatInts(15, AppUtils.parseCheckCode(order.getId()));
        final PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentTitle(String.format(context.getString(R.string.notification_order_title), order.getStoreName()))
                .setContentText(buildSubtitle(context, order))
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true);


        com.koushikdutta.ion.Ion.with(context).load(order.getStoreLogoUrl()).asBitmap().setCallback(new com.koushikdutta.async.future.FutureCallback<Bitmap>() {
            @Override
            public void onCompleted(Exception e, Bitmap bitmap) {
                // The large icon is set only when there is no error and a bitmap arrived. The
                // scheduling below runs either way inside this callback, so posting waits for it.
                if(e == null & bitmap != null)
                    builder.setLargeIcon(ViewUtils.scaleBitmapForNotification(context, bitmap));

                UpdatingNotificationReceiver.schedule(context, 12, "ORDER", AppUtils.parseCheckCode(order.getId()),
                        builder, resultPendingIntent, 1000 * 60, new UpdatingNotificationReceiver.NotificationCallback() {
                            @Override
                            public void onNotificationBuilt(NotificationCompat.Builder builder) {
                                builder.setContentText(buildSubtitle(context, order));
                            }

                            @Override
                            public boolean isFinished() {
                                return minutesUntil(order) <= 0;
                            }
                        });
            }
        });
    }
}
