// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (Google Play services cloud messaging, not served on
// Maven Central): the push service can't be had here. It hands out a new registration id on each registration;
// nothing is ever pushed through it.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static GoogleCloudMessaging getInstance(final Context context) {
        // New each call; Play services reuses one.
        return new GoogleCloudMessaging();
    }

    /**
     * @return a registration id for the sender
     */
    public String register(final String senderId) throws IOException {
        return UUID.randomUUID().toString();
    }
}
