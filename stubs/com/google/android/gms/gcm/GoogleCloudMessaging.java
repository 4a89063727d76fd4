// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (Google Play services cloud messaging, not served on
// Maven Central): the push service can't be had here. It hands out one registration id per sender and app install,
// kept in the app's private preferences; nothing is ever pushed through it.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(final Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(final Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * @return the registration id of this install for the sender
     */
    public String register(final String senderId) throws IOException {
        synchronized (GoogleCloudMessaging.class) {
            final SharedPreferences preferences = context.getSharedPreferences("push_service", Context.MODE_PRIVATE);
            String registrationId = preferences.getString(senderId, null);
            if (registrationId == null) {
                registrationId = UUID.randomUUID().toString();
                preferences.edit().putString(senderId, registrationId).apply();
            }
            return registrationId;
        }
    }
}
