package com.velrotor.reader.utilities.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velrotor.reader.parsers.GlyphCache;
import com.velrotor.reader.utilities.L;

import java.io.FileDescriptor;

/**
 * Decodes page images sampled down to a requested size; subclasses turn the data of a spread into a bitmap in
 * processBitmap.
 */
public abstract class SpreadResizer {

    private static final String TAG = SpreadResizer.class.getSimpleName();

    protected int imageWidth;

    protected int imageHeight;

    private SpreadCache spreadCache;

    private GlyphCache glyphCache;

    /**
     * @param context a context to use
     * @param imageWidth the width images are decoded for
     * @param imageHeight the height images are decoded for
     */
    public SpreadResizer(final Context context, final int imageWidth, final int imageHeight) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    /**
     * @param context a context to use
     * @param imageSize the width and height images are decoded for
     */
    public SpreadResizer(final Context context, final int imageSize) {
        this(context, imageSize, imageSize);
    }

    /**
     * Makes the bitmap of a spread.
     *
     * @param data the page images of the spread
     * @param vectorUrl the vector data of the pages
     * @return the bitmap, or null
     */
    public abstract Bitmap processBitmap(Object data, Object vectorUrl);

    public SpreadCache getSpreadCache() {
        return spreadCache;
    }

    public GlyphCache getGlyphCache() {
        return glyphCache;
    }

    /**
     * Decodes an image file sampled down so that it is still at least the requested size times the scale. With a
     * cache, the decode goes into a pooled bitmap when one fits. options.inSampleSize holds the sampling afterwards.
     *
     * @param fileDescriptor the image file
     * @param options the options to decode with
     * @param reqWidth the requested width
     * @param reqHeight the requested height
     * @param scale the factor applied to the requested size
     * @param cache the cache whose pool the decode may reuse, may be null
     * @return the bitmap, or null if the file cannot be decoded
     */
    public static Bitmap decodeSampledBitmapFromDescriptor(final FileDescriptor fileDescriptor,
                                                           final BitmapFactory.Options options, final int reqWidth,
                                                           final int reqHeight, final float scale, final SpreadCache cache) {
        // First decode the bounds only
        options.inJustDecodeBounds = true;
        // The first call only reads the image bounds into outWidth and outHeight and allocates no
        // pixels, so the sample size can be chosen before the real decode.
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

        // The scale is applied before the cast, which truncates. For example, 300 × 1.5 gives a
        // target of 450. For a 2000×1500 image and a 450×450 target, the sample size is 2, which
        // decodes at 1000×750.
        options.inSampleSize = calculateInSampleSize(options, (int) (reqWidth * scale), (int) (reqHeight * scale));
        // This must be reset, or the second decode would again return only bounds and no bitmap.
        options.inJustDecodeBounds = false;
        // Mutable, as the vector text is drawn onto the decoded page.
        options.inMutable = true;

        // When the pool is asked, the options already hold the image bounds, the sample size and
        // the mutable flag.
        if (cache != null) {
            options.inBitmap = cache.getBitmapFromReusableSet(options);
        }
        // This is the second read of the same descriptor, now decoding the pixels at
        // options.inSampleSize.
        return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
    }

    /**
     * The largest power of 2 that keeps both sides of the image at least as large as requested.
     */
    private static int calculateInSampleSize(final BitmapFactory.Options options, final int reqWidth, final int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // If the bounds could not be read, outWidth and outHeight are -1, so this branch is
        // skipped and 1 is returned.
        if (reqWidth > 0 && reqHeight > 0 && (height > reqHeight || width > reqWidth)) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // The halves are tested, so the loop only doubles while the next sampling would still
            // leave both sides at or above the request. The decoder itself works in powers of 2.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
