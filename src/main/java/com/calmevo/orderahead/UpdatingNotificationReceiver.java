/*
 * Shows and repeatedly refreshes notifications through alarm broadcasts. schedule posts a
 * notification, records its builder, callback and intents in a static map keyed by notification
 * id, and sets a repeating RTC_WAKEUP alarm. Each alarm broadcast reaches onReceive with action 0,
 * which lets the callback update the builder, reposts it, and cancels once the callback reports it
 * is finished. A tap sends action 2, which fires the stored open intent and cancels. A dismissal
 * sends action 1, which only cancels. The map lives only in process memory, so broadcasts for ids
 * it no longer holds are ignored.
 */
package com.calmevo.orderahead;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.SparseArray;

import com.calmevo.orderahead.lib.AppUtils;

import java.util.Calendar;

public class UpdatingNotificationReceiver extends BroadcastReceiver {
	/**
	 * What onReceive needs to rebuild or open one notification: the builder it keeps changing, the
	 * alarm intent used to stop the alarm, and the caller's open intent and callback.
	 */
	private static class PendingNotification {
		public PendingNotification(String tag, NotificationCompat.Builder builder, PendingIntent alarmIntent, PendingIntent openIntent, NotificationCallback callback) {
			this.builder = builder;
			this.alarmIntent = alarmIntent;
			this.openIntent = openIntent;
			this.tag = tag;
			this.callback = callback;
		}
		public PendingIntent alarmIntent;
		public NotificationCompat.Builder builder;
		public PendingIntent openIntent;
		public String tag;
		public NotificationCallback callback;
	}

	/**
	 * Shared by schedule, onReceive and cancel. A second schedule with the same id replaces the
	 * earlier entry.
	 */
	public static SparseArray<PendingNotification> pendingNotifications = new SparseArray<>();

	@Override
	public void onReceive(Context context, Intent intent) {
		int notificationId = intent.getIntExtra("com.calmevo.orderahead.ID", 0);
		// actions: 0 = update, 1 = cancel, 2 = open
		int action = intent.getIntExtra("com.calmevo.orderahead.ACTION", 1);

		PendingNotification notification = pendingNotifications.get(notificationId);

		if (notification != null) {
			boolean shouldCancel = action == 1 || action == 2;

			if (action == 0) {
				AppUtils.debugLog(this, "UPDATING NOTIFICATION: " + notificationId);
				// The callback changes the stored builder before it is rebuilt and posted again
				// under the same tag and id. setOnlyAlertOnce keeps these reposts from alerting
				// again.
				notification.callback.onNotificationBuilt(notification.builder);

				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.notify(notification.tag, notificationId, notification.builder.build());

				// The callback decides whether this update is the last one. Cancelling then stops
				// the alarm and drops the map entry.
				shouldCancel = notification.callback.isFinished();
			} else if (action == 2) {
				AppUtils.debugLog(this, "Opening NOTIFICATION: " + notificationId);
				try {
					// A cancelled open intent is ignored, and the entry is still cancelled
					// afterwards.
					notification.openIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// do nothing
				}
			}

			if (shouldCancel) {
				AppUtils.debugLog(this, "DELETING NOTIFICATION: " + notificationId);
				cancel(context, notificationId);
			}
		}
	}

	public static void schedule(Context context, int requestCode, String tag, int notificationId, NotificationCompat.Builder notification, PendingIntent openIntent, long delayInMilliseconds, NotificationCallback callback) {
		Calendar calendar = Calendar.getInstance();
		// The first alarm fires one delay from now and then repeats every delay. For example,
		// 300000 gives a first update in five minutes, then one every five minutes.
		calendar.add(Calendar.MILLISECOND, (int) delayInMilliseconds);

		PendingIntent alarmIntent = buildBroadcastIntent(
			context,
			0,
			notificationId,
			requestCode
		);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		int type = AlarmManager.RTC_WAKEUP;

		// Uses a PendingIntent built from the same extras and request code as alarmIntent, so it
		// matches alarmIntent and cancel can remove this alarm.
		alarmManager.setRepeating(
			type,
			calendar.getTimeInMillis(),
			delayInMilliseconds,
			buildBroadcastIntent(
				context,
				0,
				notificationId,
				requestCode
			)
		);

		// Stored before the first post, so a tap or dismissal arriving right after finds the
		// entry.
		pendingNotifications.put(notificationId, new PendingNotification(tag, notification, alarmIntent, openIntent, callback));

		// Open and delete use different request codes, 14 and 13, because PendingIntents that
		// differ only in extras count as the same. With FLAG_UPDATE_CURRENT, one would overwrite
		// the other's action extra.
		notification.setContentIntent(buildBroadcastIntent(
			context,
			2,
			notificationId,
			14
		));

		notification.setDeleteIntent(buildBroadcastIntent(
			context,
			1,
			notificationId,
			13
		));

		notification.setOnlyAlertOnce(true);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(tag, notificationId, notification.build());
	}

	/**
	 * Stops the alarm and forgets the entry. The posted notification itself is not removed here,
	 * and unknown ids do nothing.
	 */
	public static void cancel(Context context, int notificationId) {
		PendingNotification notification = pendingNotifications.get(notificationId);

		if (notification != null) {
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(notification.alarmIntent);

			pendingNotifications.remove(notificationId);
		}
	}

	private static PendingIntent buildBroadcastIntent(Context context, int action, int notificationId, int requestCode) {
		Intent intent = new Intent(context, UpdatingNotificationReceiver.class);
		intent.putExtra("com.calmevo.orderahead.ACTION", action);
		intent.putExtra("com.calmevo.orderahead.ID", notificationId);
		// The id is folded into the request code through AppUtils.concatInts, so notifications
		// with different ids get separate PendingIntents instead of replacing each other's extras.
		requestCode = AppUtils.concatInts(requestCode, notificationId);

		return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Implemented by the scheduling caller. onNotificationBuilt edits the builder before every
	 * repost, and isFinished ends the repeating updates.
	 */
	public interface NotificationCallback {
		public void onNotificationBuilt(NotificationCompat.Builder builder);
		public boolean isFinished();
	}
}
