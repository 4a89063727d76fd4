/*
 * Turns every drawable handed to putDrawable into a reuse candidate while every lookup returns
 * null, so callers always decode again but may decode into memory collected here. The reusable set
 * is created in the constructor, clear empties it, and the lifecycle hooks do nothing.
 */
package com.velrotor.reader.utilities.image;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;

import java.util.Collections;
import java.util.HashSet;

/**
 * A cache that never returns stored images, it only collects bitmaps so they can be reused.
 */
public class ReusableOnlyCache extends SpreadCache {

    private static final String TAG = ReusableOnlyCache.class.getSimpleName();

    public ReusableOnlyCache() {
        super();

        initRecycledSet();
    }

    protected void initRecycledSet() {
        // Wrapped in a synchronized set so that adds and removals from different threads go
        // through one lock.
        reusableBitmaps = Collections.synchronizedSet(new HashSet<>());
    }

    @Override
    public void onResume() {}

    @Override
    public void onPause() {}

    @Override
    public void onStop() {}

    @Override
    public void onDestroy() {}

    @Override
    public void clear() {

        reusableBitmaps.clear();
    }

    @Override
    public BitmapDrawable getDrawable(String key) {
        return null;
    }

    @Override
    public void putDrawable(String key, BitmapDrawable value) {
        if (key == null || value == null) {
            // A null key or drawable is dropped, so nothing reaches the reusable set.
            return;
        }

        Bitmap bitmap = value.getBitmap();
        addReusableBitmap(bitmap);
    }

    @Override
    public Bitmap getBitmap(String key) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected boolean canReuse(Bitmap candidate, BitmapFactory.Options targetOptions) {
        // Every candidate is accepted, whatever its size compared with targetOptions.
        return true;
    }

}
