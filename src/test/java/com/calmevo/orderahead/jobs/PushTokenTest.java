/*
 * Checks that the instance-id token reaches the stub server when the app starts and again after a
 * token refresh. register() takes the registration service the app has asked for, runs it by hand,
 * and polls registered() until the server's one device holds the token that token() reads from
 * InstanceID. The test registers once, deletes the token, runs the refresh listener and registers
 * again. Each register() call consumes the next started service, so each call must follow a fresh
 * request from the app.
 */
package com.calmevo.orderahead.jobs;

import android.app.Application;
import android.content.Intent;
import com.calmevo.orderahead.*;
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
    /** The devices the server keeps (checked to be one) and the token it holds. */
    static String registered() throws Exception {
        // The device map is a private static field of the stub server, so it is read by reflection
        // with a null target; a second device fails the size check below.
        Field f = StubServer.class.getDeclaredField("devices");
        f.setAccessible(true);
        Map<?, ?> devices = (Map<?, ?>) f.get(null);
        assertEquals(1, devices.size());
        JsonObject device = (JsonObject) devices.values().iterator().next();
        assertEquals(AppServices.getSession().isNotificationEnabled(2), device.get("enabled").getAsBoolean());
        return device.get("client_token").getAsString();
    }

    static String token() throws Exception {
        return InstanceID.getInstance(TestHost.context()).getToken(TestHost.context().getString(R.string.gcm_defaultSenderId),
                GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
    }

    /** Runs the registration service the app asked for, as the system would, until the server holds the token. */
    static void register() throws Exception {
        Intent started = shadowOf((Application) TestHost.context()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(RegistrationIntentService.class, started).create().startCommand(0, 1);
        String token = token();
        // registered() asserts, and those assertions fail while the server has not stored the
        // device yet, so any throwable becomes false and the wait keeps polling.
        TestHost.waitFor("the token registered", () -> { try { return token.equals(registered()); } catch (Throwable e) { return false; } });
    }

    @Test
    public void startAndRefreshRegisterTheToken() throws Exception {
        TestHost.startServer();
        register();
        String old = token();
        InstanceID.getInstance(TestHost.context()).deleteToken(TestHost.context().getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE);
        Robolectric.buildService(OAInstanceIDListenerService.class, new Intent("com.google.android.gms.iid.InstanceID")).create().startCommand(0, 1);
        register();
        // The server must now hold a token other than the one read before the delete, which shows
        // the refresh replaced it.
        assertEquals(false, old.equals(registered()));
    }
}
