/*
 * Keeps a map of download records in step with the download rows in the database and starts the
 * pending ones on a shared fixed thread pool. Each start command records its startId and posts an
 * update request to a private HandlerThread. The callback there runs updateDownloads while holding
 * the lock on the downloads map. While work remains active it schedules a fallback pass five
 * minutes later; otherwise it stops the service for that startId. updateDownloads also sets a
 * one-shot RTC_WAKEUP alarm for the soonest positive retry delay, and a partial wake lock and a
 * Wi-Fi lock are taken in onCreate and released in onDestroy.
 */
package com.velrotor.reader.model.network;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;

import com.facebook.device.yearclass.YearClass;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.receivers.AutoDownloadReceiver;
import com.velrotor.reader.utilities.L;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class DownloadService extends Service {
    private static final String logTag = DownloadService.class.getSimpleName();

    /**
     * Three worker threads when the value returned by YearClass.get is 2012 or more, otherwise one. The
     * pool is static and shared by every instance of the service.
     */
    public static final int threadPoolSize = YearClass.get(Application.getAppContext()) >= 2012 ? 3 : 1;
    /**
     * Each DownloadInfo is handed this pool in startDownload. Its threads carry the default pool
     * thread names, which is what the final-pass logging in updateCallback matches with the "pool"
     * prefix.
     */
    public static final Executor downloadExecutor = Executors.newFixedThreadPool(threadPoolSize);

    /**
     * Action of the broadcast that wakes the service when the next download action is due.
     */
    private static final String WAKEUP_ACTION = "com.velrotor.intent.action.DOWNLOAD_WAKEUP";

    private AlarmManager alarmManager;

    /**
     * Download records keyed by the database id column. They are read and changed only inside
     * updateDownloads, which runs under synchronized(downloads) on the update thread.
     */
    private final Map<Long, DownloadInfo> downloads = new HashMap<Long, DownloadInfo>();

    /**
     * MSG_REQUEST_UPDATE is posted for each start command, and repeats are collapsed.
     * MSG_FINAL_UPDATE is the delayed fallback pass from scheduleUpdate.
     */
    private static final int MSG_REQUEST_UPDATE = 1;
    private static final int MSG_FINAL_UPDATE = 2;
    /**
     * Written on the main thread in onStartCommand and read on the update thread, hence volatile.
     * It travels in arg1, so stopSelfResult stops the service only if no newer start command has
     * arrived since the message was built.
     */
    private volatile int lastStartId;
    private HandlerThread updateThread;
    private Handler updateHandler;

    /** WakeLock used during downloads */
    private PowerManager.WakeLock wakeLock;

    /** WifiLock used during downloads */
    private WifiManager.WifiLock wifiLock;

    /** Runs the update passes on the update thread. */
    private Handler.Callback updateCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Each pass runs at background priority on the update thread, and the setting stays on
            // that looper thread for later passes.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            final int startId = msg.arg1;
            L.verbose(logTag, "Updating for startId " + startId);

            boolean isActive;
            synchronized(downloads) {
                isActive = updateDownloads();
            }
            // Reached only when no active pass has replaced the pending final message for five
            // minutes. The stacks of threads whose names start with "pool" are logged at debug
            // level before the warning.
            if (msg.what == MSG_FINAL_UPDATE) {
                for (final Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                    if (entry.getKey().getName().startsWith("pool")) {
                        L.debug(logTag, entry.getKey() + ": " + Arrays.toString(entry.getValue()));
                    }
                }
                L.warn(logTag, "Final update pass triggered, isActive=" + isActive
                        + "; someone didn't update correctly.");
            }

            if (isActive) {
                // Still doing useful work, keep service alive.

                // Enqueue delayed update message to make sure we eventually run
                // another pass even if someone missed it.
                scheduleUpdate();
            } else {
                // No active tasks, bump service down to idle state.
                if (stopSelfResult(startId)) {
                    L.verbose(logTag, "Nothing left; stopped");
                    // The update thread is quit only when stopSelfResult accepted this startId. If
                    // a newer start command arrived, the service and its thread keep running for
                    // that request's pass.
                    updateThread.quit();
                }
            }

            return true;
        }
    };

    private DownloadInfo processInserted(DownloadInfo.Reader reader, long now) {
        DownloadInfo info = reader.createInfo(this);
        downloads.put(info.downloadId, info);
        L.verbose(logTag, "processing inserted download " + info.downloadId);
        return info;
    }

    private void removeDownload(long downloadId) {
        downloads.remove(downloadId);
    }

    private void processUpdated(DownloadInfo.Reader reader, DownloadInfo info, long now) {
        reader.populate(info);
        L.verbose(logTag, "processing updated download " + info.downloadId +
                ", status: " + info.status);
    }

    /**
     * A catalog that is not found is skipped, and a failed delete is only logged. The caller
     * removes the download row either way.
     */
    private void deleteCatalog(String customer, int catalogNumber) {
        Catalog catalog = DatabaseHelper.getInstance().findCatalog(customer, catalogNumber);
        if (catalog != null) {
            if (!Catalog.deleteCatalog(catalog)) {
                L.debug(logTag, Application.getAppResources().getString(R.string.error_deleting_catalog, catalog.getTitle()));
            }
        }
    }

    /**
     * Replaces any pending final-update message with one due in 5 * 60 * 1000 = 300000 ms,
     * carrying the latest startId.
     */
    private void scheduleUpdate() {
        updateHandler.removeMessages(MSG_FINAL_UPDATE);
        Message msg = updateHandler.obtainMessage(MSG_FINAL_UPDATE, lastStartId, -1);
        updateHandler.sendMessageDelayed(msg, 5 * 60 * 1000);
    }

    /**
     * Updates {@link #downloads} from the database and starts the pending downloads.
     * @return Boolean indication if some downloads are active.
     */
    private boolean updateDownloads() {
        final long now = System.currentTimeMillis();
        boolean activeDownload = false;

        // Starts as every known id, and each id seen in the cursor is removed, leaving only
        // records whose rows are gone.
        final Set<Long> idsNoLongerInDatabase = new HashSet<Long>(downloads.keySet());

        DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        Cursor cursor = databaseHelper.queryDownloads();
        // Smallest retry delay seen across all rows; Long.MAX_VALUE means no row gave a smaller
        // one.
        long nextAction = Long.MAX_VALUE;
        try {
            final DownloadInfo.Reader reader = new DownloadInfo.Reader(cursor);
            final int idColumn = cursor.getColumnIndexOrThrow("id");

            while (cursor.moveToNext()) {
                final long id = cursor.getLong(idColumn);
                idsNoLongerInDatabase.remove(id);

                // Known ids are refreshed in place from the current row, while unseen ids get a
                // new record added to the map.
                DownloadInfo info = downloads.get(id);
                if (info != null) {
                    processUpdated(reader, info, now);
                } else {
                    info = processInserted(reader, now);
                }

                // Deleted rows have their catalog removed first and then their download row, and
                // they are not started. Their record stays in the map until a later pass no longer
                // finds the row.
                if (info.deleted) {
                    deleteCatalog(info.customer, info.catalogId);
                    databaseHelper.deleteDownload(info.downloadId);
                } else {
                    final boolean isActive = info.startDownload(downloadExecutor);
                    if (isActive) {
                        L.verbose(logTag, "Download " + info.downloadId + ": activeDownload=" + isActive);
                    }
                    // One active download is enough for the pass to report activity and keep the
                    // service alive.
                    activeDownload |= isActive;
                }
                final long nextRetry =info.getRetryDelay(now);
                if (nextRetry < nextAction) {
                    nextAction = nextRetry;
                }

            }
        } finally {
            // Closed in finally, so an error from getColumnIndexOrThrow or a row still releases
            // the cursor.
            cursor.close();
        }
        // Remove downloads no longer in the database
        for (Long id : idsNoLongerInDatabase) {
            removeDownload(id);
        }

        // Only a positive, finite delay sets an alarm. For example, a delay of 30000 ms at now =
        // 1000000 fires at wall time 1030000; a delay of zero or less sets none.
        if (nextAction > 0 && nextAction < Long.MAX_VALUE) {
            L.verbose(logTag, "scheduling start in "+nextAction+"ms");

            final Intent intent = new Intent(WAKEUP_ACTION);
            // The wakeup broadcast is aimed at DownloadReceiver by explicit class.
            intent.setClass(this, DownloadReceiver.class);
            alarmManager.set(AlarmManager.RTC_WAKEUP, nextAction + now, PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_ONE_SHOT));
        }
        return activeDownload;
    }

    /**
     * Requests an update for all downloads.
     */
    public void requestUpdate() {
        // updateHandler is null until onCreate has run, and a request made before then is dropped.
        // Removing a pending request first turns several quick requests into one pass.
        if (updateHandler != null) {
            updateHandler.removeMessages(MSG_REQUEST_UPDATE);
            Message msg = updateHandler.obtainMessage(MSG_REQUEST_UPDATE, lastStartId, -1);
            msg.sendToTarget();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is start-only; every bind attempt throws.
        throw new UnsupportedOperationException("Cannot bind to Download Manager Service");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // The thread must be started before its looper can back updateHandler.
        updateThread = new HandlerThread(logTag + "-UpdateThread");
        updateThread.start();
        updateHandler = new Handler(updateThread.getLooper(), updateCallback);
        final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, logTag);
        // The wake lock is held for at most one hour; the system releases it after that even if
        // onDestroy is not reached.
        wakeLock.acquire(TimeUnit.HOURS.toMillis(1));
        final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // WIFI_MODE_FULL_HIGH_PERF exists from HONEYCOMB_MR1 on, so older releases get
        // WIFI_MODE_FULL.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1)
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, logTag);
        else
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, logTag);
        wifiLock.acquire();
    }

    @Override
    public void onDestroy() {
        updateThread.quit();
        // isHeld guards the release, because the timed wake lock may already have lapsed, and
        // releasing an unheld lock throws.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
            wifiLock = null;
        }
        L.verbose(logTag, "Service onDestroy");
        super.onDestroy();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        L.verbose(logTag, "Service onStart");
        // Recorded before requestUpdate so that the posted message carries this startId.
        lastStartId = startId;
        requestUpdate();
        // Passes the intent back to AutoDownloadReceiver.completeWakefulIntent once the update
        // request is queued.
        AutoDownloadReceiver.completeWakefulIntent(intent);
        // With START_NOT_STICKY the system does not recreate the service with a null intent after
        // killing it.
        return Service.START_NOT_STICKY;
    }

}
