// Stands in for Google Play services (no registry serves it): only what this app calls, real names and signatures.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    /** The scope of an instance ID token for sending messages to this app. */
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
