package com.calmevo.orderahead.jobs;

import android.content.Intent;

import com.calmevo.orderahead.OAInstanceIDListenerService;
import com.calmevo.orderahead.R;
import com.calmevo.orderahead.RegistrationIntentService;
import com.calmevo.orderahead.TestHost;
import com.calmevo.orderahead.app.AppServices;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J32: the app's start and a token refresh register the instance-id token with the server's client devices. */
@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {
    @SuppressWarnings("unchecked")
    static Map<String, JsonObject> devices() throws Exception {
        Field f = StubServer.class.getDeclaredField("devices");
        f.setAccessible(true);
        return (Map<String, JsonObject>) f.get(null);
    }

    static String token() throws Exception {
        return InstanceID.getInstance(TestHost.context()).getToken(TestHost.context().getString(R.string.gcm_defaultSenderId),
                GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
    }

    /** Runs the registration service the app asked for, as the system would. */
    static void runNextService(Class<?> expected) throws Exception {
        Intent started = shadowOf((android.app.Application) TestHost.context()).getNextStartedService();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        Robolectric.buildService(RegistrationIntentService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void startAndRefreshRegisterTheToken() throws Exception {
        TestHost.startServer();
        runNextService(RegistrationIntentService.class);
        TestHost.waitFor("the device registered", () -> devices().size() == 1 && devices().values().iterator().next().has("client_token"));
        JsonObject device = devices().values().iterator().next();
        assertEquals(token(), device.get("client_token").getAsString());
        assertEquals(AppServices.getSession().isNotificationEnabled(2), device.get("enabled").getAsBoolean());

        String old = token();
        InstanceID.getInstance(TestHost.context()).deleteToken(TestHost.context().getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE);
        Robolectric.buildService(OAInstanceIDListenerService.class, new Intent("com.google.android.gms.iid.InstanceID")).create().startCommand(0, 1);
        runNextService(RegistrationIntentService.class);
        TestHost.waitFor("the new token registered", () -> !old.equals(devices().values().iterator().next().get("client_token").getAsString()));
        assertEquals(token(), devices().values().iterator().next().get("client_token").getAsString());
        assertEquals(1, devices().size());
    }
}
