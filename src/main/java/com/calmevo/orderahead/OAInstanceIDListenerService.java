/*
 * Starts RegistrationIntentService each time the instance ID service reports that the token has
 * been refreshed.
 */
package com.calmevo.orderahead;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class OAInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
