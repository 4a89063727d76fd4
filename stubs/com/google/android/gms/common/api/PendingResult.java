// Stand-in for com.google.android.gms.common.api.PendingResult (Google Play services base, not served on Maven
// Central): a result that is already known, handed to the callback on the main thread, as Play services does.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(final R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }

    public void setResultCallback(final ResultCallback<? super R> callback, final long maxTime, final TimeUnit timeUnit) {
        // The time limit is ignored, unlike Play services.
        setResultCallback(callback);
    }
}
