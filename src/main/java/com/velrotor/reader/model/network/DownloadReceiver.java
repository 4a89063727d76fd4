package com.velrotor.reader.model.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the download service's retry alarm and starts the service again.
 */
public class DownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The intent's action and extras are not read, so any broadcast delivered here starts the
        // service again.
        context.startService(new Intent(context, DownloadService.class));
    }
}
