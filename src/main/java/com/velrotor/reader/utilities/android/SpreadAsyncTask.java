package com.velrotor.reader.utilities.android;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * A background task with the hooks named for the spread view: decodeTile runs in the background,
 * onTileLoaded gets its result on the main thread. It runs on an android.os.AsyncTask.
 */
public abstract class SpreadAsyncTask<Params, Progress, Result> {

    /**
     * The pool the tiles of the spreads are decoded on.
     */
    public static final Executor EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;

    /**
     * One AsyncTask per instance. An AsyncTask runs only once, and a second executeOnExecutor
     * throws IllegalStateException.
     */
    private final AsyncTask<Params, Progress, Result> task = new AsyncTask<Params, Progress, Result>() {
        @SafeVarargs
        @Override
        protected final Result doInBackground(Params... params) {
            // Runs on an executor thread, so decodeTile must not touch views.
            return decodeTile(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            // Runs on the main thread after decodeTile has returned.
            onTileLoaded(result);
        }
    };

    protected abstract Result decodeTile(Params... params);

    protected void onTileLoaded(Result result) {
    }

    @SafeVarargs
    public final SpreadAsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, Params... params) {
        task.executeOnExecutor(executor, params);
        // Returns this so calls can be chained.
        return this;
    }
}
