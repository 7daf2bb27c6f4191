/*
 * Sends this device's push settings to the client-devices endpoint as a JSON body through
 * ResultChecks.ion(). registerClientToken sends the token plus the session's
 * isNotificationEnabled(2) flag, and setEnabled sends only the flag. The response is requested as
 * JSON but never read.
 */
package com.calmevo.orderahead.app;

import com.calmevo.orderahead.json.JsonObjectWrapper;
import com.calmevo.orderahead.lib.ResultChecks;

public class PushRegistrar {
    public static void registerClientToken(String token) {
        JsonObjectWrapper params = new JsonObjectWrapper();
        params.putString("client_token", token);
        params.putBoolean("enabled", AppServices.getSession().isNotificationEnabled(2));
        sendRequest(params.getJsonObject());
    }

    public static void setEnabled(boolean enabled) {
        JsonObjectWrapper params = new JsonObjectWrapper();
        params.putBoolean("enabled", enabled);
        sendRequest(params.getJsonObject());
    }

    private static void sendRequest(com.google.gson.JsonObject params) {
        String url = ApiUrls.clientDevicesUrl();
        com.koushikdutta.ion.builder.Builders.Any.B provider =
                ResultChecks.ion().load(url);
        com.koushikdutta.ion.builder.Builders.Any.F req = provider.setJsonObjectBody(params);
        req.asJsonObject();
    }
}
