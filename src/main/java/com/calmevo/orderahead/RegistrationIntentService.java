package com.calmevo.orderahead;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.calmevo.orderahead.app.PushRegistrar;
import com.calmevo.orderahead.lib.AppUtils;

/**
 * Gets the push token for this install and registers it with the server, together with the
 * messages notification setting. Started at app start and whenever the token is refreshed.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            AppUtils.debugLog((Object) TAG, "GCM Registration Token: " + token);
            PushRegistrar.registerClientToken(token);
        } catch (Exception e) {
            // Without a token nothing is registered; the next refresh or app start tries again.
            AppUtils.debugLog((Object) TAG, "Failed to complete token refresh: " + e);
        }
    }
}
