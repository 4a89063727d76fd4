package com.velrotor.reader.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import com.velrotor.reader.Application;

/**
 * Network utilities.
 */
public final class NetworksUtility {

    private static final String TAG = NetworksUtility.class.getSimpleName();

    private NetworksUtility() {
    }

    /**
     * Returns true if connected to any network.
     *
     * @return is the device connected to a wifi or mobile network.
     */
    public static boolean isNetworkConnected() {
        // getActiveNetworkInfo returns null when there is no active network, which is why it is
        // null-checked before isConnected.
        ConnectivityManager connMgr = (ConnectivityManager) Application.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Returns true if not connected to any network.
     *
     * @return is the device disconnected from wifi and mobile networks.
     */
    public static boolean isOffline() {
        return !isNetworkConnected();
    }

    /**
     * Try up to 10 times to get a WiFi connection, waiting the given time between tries.
     *
     * @return true if ok, otherwise false
     */
    public static boolean waitForWifi(final int millisPerTry) {
        int maxTries = 10;
        // WiFi is checked before each sleep, so an existing connection returns at once without
        // waiting.
        while ((maxTries > 0) && !isWifiConnected()) {
            try {
                Thread.sleep(millisPerTry);
            } catch (InterruptedException e) {
                // An interrupt ends the wait and keeps the thread's interrupt flag for the caller.
                L.error(TAG, e.getMessage(), e);
                Thread.currentThread().interrupt();
                break;
            }
            maxTries--;
        }
        // Checked once more after the last wait. With a 2000 ms wait per try, all 10 tries take
        // about 20 seconds.
        return isWifiConnected();
    }

    /**
     * Verify that there is a WiFi connection.
     *
     * @param context the context to use
     * @return true if WiFi connection is found, otherwise false
     */
    public static boolean ensureWifiConnection(final Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on so WiFi can come up while
        // the method blocks.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
        try {
            // Wake the device up if needed
            wakeLock.acquire();
            if (waitForWifi(2000)) {
                return true;
            } else {
                // Not ok
                L.warn(TAG, "No WiFi connection!");
                return false;
            }
        } finally {
            // The isHeld check keeps release() from throwing if acquire never happened or the lock
            // was already released.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    /**
     * Gets active network type.
     *
     * @return the type that is currently active, or -1
     */
    public static int getActiveNetworkType() {
        ConnectivityManager connMgr = (ConnectivityManager) Application.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        int ret = -1;
        if (networkInfo != null && networkInfo.isConnected()) {
            // The value is a ConnectivityManager TYPE_ constant, or -1 when the device is offline.
            ret = networkInfo.getType();
        }
        return ret;
    }

    /**
     * Returns true if connected to a wifi network.
     *
     * @return is the devicce currently connected to a wifi network.
     */
    public static boolean isWifiConnected() {
        return getActiveNetworkType() == ConnectivityManager.TYPE_WIFI;
    }
}
