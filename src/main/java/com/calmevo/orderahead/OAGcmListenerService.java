/*
 * Receives GCM push messages and decides from the "action" value whether to show anything: "tip"
 * always qualifies, and any other action only when the session reports notification setting 3 as
 * enabled. For a qualifying message that has an order_id, it records the notification state,
 * fetches the order and then posts a system notification whose tap opens the activity class chosen
 * by Order.getActivityClass(action), with the order and a feedback-source value as extras. If the
 * fetch is rejected, it waits for the app's stopped deferred and opens the past-order page
 * directly, but only if notification state is still recorded.
 */
package com.calmevo.orderahead;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.gms.gcm.GcmListenerService;
import com.calmevo.orderahead.app.ActivityNavigator;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.ResultChecks;
import com.calmevo.orderahead.lib.ViewUtils;
import com.calmevo.orderahead.model.Order;

public class OAGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String title = data.getString("title");

        // The title is read here only for logging; the notification reads it from the bundle
        // again.
        AppUtils.debugLog((Object) "MyGcmListenerService", "From: " + from);
        AppUtils.debugLog((Object) "MyGcmListenerService", "Message: " + title);

        this.handleAction(data);
    }

    private void handleAction(Bundle data) {

        // Defaults to an empty string, so a message without an action can still be compared safely
        // below.
        String action = data.getString("action", "");

        if(this.shouldNotify(action))
            this.showOrderNotification(data, Order.getActivityClass(action));

    }

    private boolean shouldNotify(String action) {

        // "tip" passes without consulting the session setting.
        return action.equals("tip") ||
              AppServices.getSession().isNotificationEnabled(3);

    }

    private boolean isOrderIdMissing(Bundle data) {

        String orderId = data.getString("order_id", "");
        // A missing or empty order_id means no notification is shown.
        return orderId.length() == 0;

    }

    private void showOrderNotification(final Bundle data, final Class theClass){
        if(this.isOrderIdMissing(data))
            return;

        // A non-numeric order_id makes Integer.valueOf throw here before anything is fetched.
        final Order order = new Order(Integer.valueOf(data.getString("order_id")));
        // Recorded before the fetch, so the rejection path below can check
        // Order.hasNotificationState().
        Order.setNotificationState(order.getId(), data.getString("action", ""));


        final Context context = this;
        order.fetch().done(new org.jdeferred.DoneCallback<Order>() {

                    @Override
                    public void onDone(Order i) {

                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                        Intent it = new Intent(context, theClass);

                        it.putExtra("com.calmevo.orderahead.PASTORDER_SELECTION", order);
                        it.putExtra("com.calmevo.orderahead.TIPS_FEEDBACK_SOURCE", 1);


                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                        stackBuilder.addNextIntent(it);
                        // The request code and the notify id both come from parseCheckCode on the
                        // order id, so a later message for the same order replaces its
                        // notification, and FLAG_UPDATE_CURRENT puts the new extras into the
                        // existing pending intent.
                        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                                AppUtils.parseCheckCode(order.getId()),
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );
                        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                        builder.setSmallIcon(R.drawable.ic_launcher)
                                .setDefaults(Notification.DEFAULT_ALL);
                        builder.setContentTitle(data.getString("title"))
                                .setContentText(data.getString("body"))
                                .setContentIntent(resultPendingIntent)
                                .setAutoCancel(true);

                        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                        // The notification is posted in this callback whether or not the image
                        // loads; on failure the result is null and it goes out without a large
                        // icon.
                        ResultChecks.ion()
                                .load(data.getString("image"))
                                .asBitmap().setCallback(new com.koushikdutta.async.future.FutureCallback<Bitmap>() {

                            @Override
                            public void onCompleted(Exception e, Bitmap result) {

                                if (result != null) {
                                    builder.setLargeIcon(ViewUtils.scaleBitmapForNotification(context, result));
                                }
                                notificationManager.notify("ORDER",
                                        AppUtils.parseCheckCode(order.getId()),
                                        builder.build());

                            }

                        });
                    }

                }

        ).always(new org.jdeferred.AlwaysCallback<Order, Exception>() {

                @Override
                public void onAlways(org.jdeferred.Promise.State stage, Order p1, Exception p2) {
                    // Only a rejected fetch continues here; resolved fetches have already posted
                    // their notification above.
                    if(stage != org.jdeferred.Promise.State.REJECTED)
                        return;

                    OrderAheadApp.getInstance().getStoppedDeferred().done(new org.jdeferred.DoneCallback<OrderAheadApp>() {
                        @Override
                        public void onDone(OrderAheadApp i) {
                            if(Order.hasNotificationState()) {
                                ActivityNavigator.openPastOrderPage(OrderAheadApp.currentActivity, order, theClass);
                            }
                        }

                    });


                }
                });
    }
}
