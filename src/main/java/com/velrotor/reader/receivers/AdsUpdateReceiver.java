/*
 * Keeps the ad list fresh by pointing a repeating alarm back at this same receiver, which then
 * downloads the list from AdUtility's source on a pool thread. register() and unregister() build
 * equal PendingIntents, so the cancel matches the alarm that was set.
 */
package com.velrotor.reader.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.velrotor.reader.Application;
import com.velrotor.reader.utilities.AdUtility;
import com.velrotor.reader.utilities.L;

import java.io.IOException;

/**
 * Keeps the ad list up to date while an activity is in front: register() sets an alarm that fires
 * at once and then every hour, unregister() cancels it.
 */
public class AdsUpdateReceiver extends BroadcastReceiver {

    private static final String TAG = AdsUpdateReceiver.class.getSimpleName();

    public static void register() {
        final Context context = Application.getAppContext();
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake a sleeping device, and the first trigger time is now, so
        // the first update comes soon after register().
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), AlarmManager.INTERVAL_HOUR,
                createAlarmIntent(context));
    }

    public static void unregister() {
        final Context context = Application.getAppContext();
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(createAlarmIntent(context));
    }

    private static PendingIntent createAlarmIntent(final Context context) {
        final Intent intent = new Intent(context, AdsUpdateReceiver.class);
        intent.setAction("com.velrotor.reader.UPDATE_ADS");
        // Same component, action and request code 0 on each call, so the intent matches the
        // earlier one; FLAG_UPDATE_CURRENT reuses it instead of adding a second alarm target.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // goAsync keeps the broadcast alive after onReceive returns, until finish(), so the
        // blocking download can run off the main thread.
        final PendingResult result = goAsync();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Holding the AdUtility class lock makes overlapping alarms download one after
                    // the other.
                    synchronized (AdUtility.class) {
                        AdUtility.download(AdUtility.getAdSource());
                    }
                } catch (IOException e) {
                    L.error(TAG, "Error updating ads: " + e.getMessage(), e);
                } finally {
                    // In finally, so the broadcast is released even when the download fails.
                    result.finish();
                }
            }
        });
    }
}
