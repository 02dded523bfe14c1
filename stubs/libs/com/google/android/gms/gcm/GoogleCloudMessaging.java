// Stand-in for Google Cloud Messaging (Play services can't run here): only the token scope name.
package com.google.android.gms.gcm;

public final class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {}
}
