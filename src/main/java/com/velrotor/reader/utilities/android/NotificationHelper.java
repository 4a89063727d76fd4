package com.velrotor.reader.utilities.android;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

/**
 * Builds the app's notifications.
 */
public final class NotificationHelper {

    private NotificationHelper() {
    }

    /**
     * A notification builder whose title and ticker are the given ticker text.
     *
     * @param largeIcon the large icon, may be null
     * @param contentIntent what a tap opens, may be null
     */
    public static NotificationCompat.Builder createBuilder(final Context context, final int smallIcon, final String ticker,
                                                           final String text, final Bitmap largeIcon, final long when,
                                                           final PendingIntent contentIntent) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(smallIcon)
                .setTicker(ticker)
                .setContentTitle(ticker)
                .setContentText(text)
                .setWhen(when)
                .setContentIntent(contentIntent);
        // Without a large icon, the builder keeps its default.
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        return builder;
    }
}
