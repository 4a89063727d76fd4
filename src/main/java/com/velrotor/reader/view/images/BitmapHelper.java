/*
 * Decodes image streams into bitmaps held through soft or weak references, and closes each stream
 * after decoding. Ad images are opened from storage or downloaded first, then decoded at full
 * size. The weak-reference path can subsample while decoding, then rescales with a matrix to
 * exactly the requested width. It recycles intermediate bitmaps so that only the returned one
 * stays alive.
 */
package com.velrotor.reader.view.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.AdSource;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

public final class BitmapHelper {
    private static final String logTag = BitmapHelper.class.getSimpleName();

    private BitmapHelper() {
    }

    public static Bitmap loadAdBitmap(AdSource adSource) {
        Storage storage = Storage.getStorage();
        String paperAdsUrl = adSource.getPaperAdsUrl();
        InputStream ad = storage.openOrDownload(adSource.getSource(), paperAdsUrl, Application.getAppResources().getBoolean(R.bool.debug));
        // The returned bitmap is null when decoding fails, because the reference then wraps null.
        return decodeSoftBitmap(ad).get();
    }

    public static SoftReference<Bitmap> decodeSoftBitmap(InputStream input) {
        return BitmapHelper.decodeSoftBitmapSampled(input, null, 1);
    }

    public static SoftReference<Bitmap> decodeSoftBitmapSampled(InputStream input,
                                                                byte[] inTempStorage, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (inTempStorage != null) {
            options.inTempStorage = inTempStorage;
        }
        // A sample size of 1 decodes at full size; a size of 4 gives a quarter of the width and
        // height.
        options.inSampleSize = sampleSize;
        // RGB_565 uses two bytes per pixel and drops the alpha channel.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // Turning density scaling off keeps the decoded dimensions equal to the source's.
        options.inScaled = false;

        try {
            return new SoftReference<Bitmap>(BitmapFactory.decodeStream(input,
                    null, options));
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    L.error(logTag,
                            "Exception caught while closing input stream");
                }
            }
        }

    }

    public static WeakReference<Bitmap> decodeWeakBitmap(InputStream input, Context context,
                                                         int maxImageWidth) {

        return decodeScaledWeakBitmap(input, context, maxImageWidth,
                Bitmap.Config.RGB_565, false, 0);

    }

    public static WeakReference<Bitmap> decodeScaledWeakBitmap(InputStream input, Context context,
                                                               int maxImageWidth, Bitmap.Config config, boolean mutable, int scaleFrom) {
        WeakReference<Bitmap> wrf;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            options.inMutable = mutable;
        }
        // The subsampling cap is read from resources on every call.
        final int maxScale = Application.getAppResources().getInteger(R.integer.thumbnail_max_sample_size);
        // Subsampling runs only when the caller passes the source width in scaleFrom and the cap
        // is above 1. For example, scaleFrom 2000 with maxImageWidth 300 gives 2000 / 300 = 6 by
        // integer division, which is then limited to the cap.
        if (scaleFrom != 0 && maxScale > 1) {
            options.inScaled = true;
            options.inSampleSize = scaleFrom / maxImageWidth;
            if (options.inSampleSize > maxScale)
                options.inSampleSize = maxScale;
        }
        options.inPreferredConfig = config;
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(input, null, options);
        } catch (OutOfMemoryError e) {
            // a failed decode leaves bitmap null and yields an empty reference below
        } finally {
            // The stream is closed once decoded, whatever the result.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    L.error(logTag,
                            "Exception caught while closing input stream");
                }
            }
        }


        // Whatever size the decoder produced, the result is rescaled to maxImageWidth unless it
        // already matches.
        if (bitmap == null) {
            wrf = new WeakReference<Bitmap>(null);
        } else if (bitmap.getWidth() == maxImageWidth) {
            wrf = new WeakReference<Bitmap>(bitmap);
        } else {
            // A decoded width of 500 with a target of 300 gives a scale of 0.6. The same factor is
            // applied to the height, so the aspect ratio is kept.
            float newScale = (float) maxImageWidth / bitmap.getWidth();
            Matrix scaler = new Matrix();
            scaler.setScale(newScale, newScale);
            try {
                Bitmap sbmp = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), scaler, true);
                // The output of createBitmap is not necessarily mutable, so a mutable copy in the
                // requested config is made, and the scaled intermediate is recycled either way.
                if (mutable) {
                    try {
                        wrf = (new WeakReference<Bitmap>(sbmp.copy(config,
                                true)));
                    } finally {
                        sbmp.recycle();
                    }
                } else {
                    wrf = new WeakReference<Bitmap>(sbmp);
                }

            } catch (OutOfMemoryError e) {
                // Running out of memory while scaling also yields an empty reference.
                L.logException(logTag, e.getMessage(), e);
                wrf = new WeakReference<Bitmap>(null);
            } finally {
                // The decoded source bitmap is recycled in every outcome, so callers only ever
                // receive the scaled bitmap.
                bitmap.recycle();
            }

        }
        return wrf;
    }

}
