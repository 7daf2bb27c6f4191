// Stands in for Google Play services (no registry serves it): only what this app calls, real names and signatures.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Receives downstream messages. With no Play services on the device, a message arrives as a
 * started-service intent (action com.google.android.c2dm.intent.RECEIVE, sender in "from", data in
 * the extras) and is handed to onMessageReceived on a background thread.
 */
public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    public void onDeletedMessages() {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (intent != null && "com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
                        Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
                        String from = data.getString("from");
                        data.remove("from");
                        if ("deleted_messages".equals(data.getString("message_type"))) {
                            onDeletedMessages();
                        } else {
                            onMessageReceived(from, data);
                        }
                    }
                } finally {
                    stopSelf(startId);
                }
            }
        }).start();
        return START_NOT_STICKY;
    }
}
