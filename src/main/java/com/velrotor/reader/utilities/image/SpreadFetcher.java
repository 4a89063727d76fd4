/*
 * Builds one spread bitmap from '+'-joined image paths and optional '+'-joined glyph paths.
 * processBitmap splits the paths and calls loadBitmaps, which calls loadBitmap once per page;
 * loadBitmap decodes the page and draws its glyphs onto it with drawGlyphs. combineBitmaps then
 * draws the pages left to right onto one output bitmap. The spread cache is shared across these
 * steps: it supplies a reusable output bitmap and takes back the source pages once they are drawn.
 * Out-of-memory failures are retried at half scale, once while loading and once while combining.
 * Both constructors run init, which sets up the storage, debug flag and paint that the later steps
 * use.
 */
package com.velrotor.reader.utilities.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.parsers.Glyph;
import com.velrotor.reader.parsers.GlyphCache;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

/**
 * A fetcher which will fetch images, draw their vector data on them and combine them
 * side by side into a spread.
 */
public class SpreadFetcher extends SpreadResizer {

    private final static String TAG = SpreadFetcher.class.getSimpleName();

    // Passed to the storage when opening image files
    private boolean debugMode;

    private Context context;

    // Used for drawing the bitmaps into the spread
    private Paint paint;

    // Storage manager
    private Storage storage;

    public SpreadFetcher(Context context, int imageSize) {
        super(context, imageSize);
        init(context);
    }

    public SpreadFetcher(Context context, int imageWidth, int imageHeight) {
        super(context, imageWidth, imageHeight);
        init(context);
    }

    @Override
    public Bitmap processBitmap(Object data, Object vectorUrl) {
        String url = String.valueOf(data);
        String vector = String.valueOf(vectorUrl);
        L.debug(TAG, "processBitmap - " + url + " + " + vector);
        Bitmap spreadBitmap = null;
        if (url == null || url.length() == 0) {
            return spreadBitmap;
        }
        // Pages are joined with '+', so "a.jpg+b.jpg" gives two pages, and vectorData, when
        // present, follows the same order.
        String[] urls = url.split("\\+");
        String[] vectorData = null;
        // String.valueOf turns a null vectorUrl into the text "null", which is why that literal is
        // excluded as well.
        if (vector != null && (!"null".equals(vector))) {
            vectorData = vector.split("\\+");
        }
        Bitmap[] bitmaps = null;
        try {
            // First try loading at full scale
            float scale = 1.0f;
            // If this throws OutOfMemoryError, loadBitmaps has freed its pages and bitmaps is
            // still null, so recycleBitmaps below receives null and does nothing.
            bitmaps = loadBitmaps(urls, vectorData, scale);
        } catch (OutOfMemoryError e) {
            recycleBitmaps(bitmaps);
            // Then try again at smaller scale
            float scale = 1.0f;
            // The retry runs at 0.5, which loadBitmaps passes to each page decode; a second
            // OutOfMemoryError is not caught here and leaves processBitmap.
            scale /= 2.0f;
            L.warn(TAG, "Loading bitmaps with reduced scale of " + scale);
            bitmaps = loadBitmaps(urls, vectorData, scale);
        }
        // If any of the bitmaps failed to load, return null
        int combinedWidth = 0;
        // One missing page, from a file not found or a failed decode, makes the whole spread null;
        // otherwise widths are summed, e.g. 800 + 800 gives 1600.
        for (int i = 0; i < bitmaps.length; i++) {
            if (bitmaps[i] == null) {
                return spreadBitmap;
            } else {
                combinedWidth += bitmaps[i].getWidth();
            }
        }
        // A single page is returned as decoded: it is not copied and not handed to the cache.
        if (bitmaps.length == 1) {
            spreadBitmap = bitmaps[0];
        } else {
            float scale = 1.0f;
            // Combining starts at full scale, and combineBitmaps drops to 0.5 on its own if memory
            // runs out.
            spreadBitmap = combineBitmaps(bitmaps, combinedWidth, scale);
        }
        return spreadBitmap;
    }

    /**
     * Loads a list of bitmaps using {@link SpreadFetcher#loadBitmap(String, String, float)}.
     */
    private Bitmap[] loadBitmaps(String[] urls, String[] vectorUrls, float scale) {
        Bitmap[] bitmaps = new Bitmap[urls.length];
        for (int i = 0; i < urls.length; i++) {
            String glyphsPath = null;
            if (vectorUrls != null) {
                // When vectorUrls is not null it needs at least as many entries as urls, or
                // indexing here throws ArrayIndexOutOfBoundsException.
                glyphsPath = vectorUrls[i];
            }
            try {
                bitmaps[i] = loadBitmap(urls[i], glyphsPath, scale);
            } catch (OutOfMemoryError e) {
                // The pages decoded so far are freed before the caller retries at a smaller scale.
                recycleBitmaps(bitmaps);
                // Rethrown so that the catch in processBitmap runs the half-scale retry.
                throw e;
            }
        }
        return bitmaps;
    }

    private void init(Context context) {
        this.context = context;
        this.storage = Storage.getStorage();
        debugMode = Application.getAppResources().getBoolean(R.bool.debug);
        // The paint turns on anti-aliasing and bitmap filtering, so pages drawn at a reduced scale
        // are smoothed.
        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
        }
    }

    /**
     * Takes an array of bitmaps and combines them into one.
     */
    private Bitmap combineBitmaps(Bitmap[] bitmaps, int combinedWidth, float scale) {
        Bitmap output = null;
        try {
            // Height is taken from the first page only, so pages are expected to share a height;
            // at scale 0.5 a 1600x1200 spread becomes 800x600.
            int height = (int) (bitmaps[0].getHeight() * scale);
            int width = (int) (combinedWidth * scale);
            SpreadCache spreadCache = getSpreadCache();
            if (spreadCache != null) {
                // The options carry the wanted output size for the reuse lookup, with no
                // subsampling.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.outWidth = width;
                options.outHeight = height;
                options.inSampleSize = 1;
                output = spreadCache.getBitmapFromReusableSet(options);
            }

            // A reused bitmap is kept only if its size matches exactly; otherwise a new RGB_565
            // bitmap is allocated, with no alpha and 2 bytes per pixel.
            if (output == null || output.getWidth() != width || output.getHeight() != height) {
                output = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            }

            Canvas canvas = new Canvas(output);
            int nextX = 0;

            for (int i = 0; i < bitmaps.length; i++) {
                Matrix matrix = new Matrix();
                if (scale < 1) {
                    matrix.setScale(scale, scale);
                }
                // The translate is applied before the scale, so nextX is counted in unscaled
                // pixels; at 0.5 the second page, with nextX 800, lands at x = 400.
                matrix.preTranslate(nextX, 0);
                canvas.drawBitmap(bitmaps[i], matrix, paint);
                nextX += bitmaps[i].getWidth();
                if (spreadCache != null) {
                    // Each source page is offered to the cache after it is drawn and is not
                    // recycled here.
                    spreadCache.addReusableBitmap(bitmaps[i]);
                }
            }

        } catch (OutOfMemoryError e) {
            // Handle out of memory exception, try again with half scale if possible
            L.debug(TAG, "OutOfMemoryError in combining bitmaps: " + e.getMessage(), e);
            L.logException(e);
            // Only one retry happens: the 0.5 call has a scale below 1, so a second failure
            // returns null.
            if (scale >= 1) {
                return combineBitmaps(bitmaps, combinedWidth, 0.5f);
            }
            return null;
        }
        return output;
    }

    private Bitmap loadBitmap(String url, String vectorUrl, float scale) {
        FileInputStream fis = null;
        Bitmap bitmap = null;
        
        long specificProcessStartedTime = System.currentTimeMillis();
        // The factor stays 1 if the file is missing or the open throws.
        float decodingScaleFactor = 1;

        try {
            BitmapFactory.Options decodingOptions = new BitmapFactory.Options();
            
                     
            fis = storage.openFile(url, debugMode);
            if (fis != null) {
                bitmap = decodeSampledBitmapFromDescriptor(fis.getFD(), decodingOptions, imageWidth, imageHeight,
                        scale, getSpreadCache());
                // The factor is the inverse of the decoder's subsampling, e.g. an inSampleSize of
                // 2 gives 0.5.
                decodingScaleFactor = 1f / decodingOptions.inSampleSize;
                L.debug(TAG, "Decoding options.outWidth: " + decodingOptions.outWidth);
            } else {
                L.error(TAG, "File not found for image " + url);
                return null;
            }
        } catch (IOException e) {
            L.error(TAG, "processBitmap - " + e.getMessage(), e);

        } finally {
            // The stream is closed whether the decode succeeded or threw IOException.
            Utils.closeQuietly(fis);
        }
        if (bitmap == null) {
            L.error(TAG, "Bitmap from decodeSampledBitmapFromDescriptor was null");
        } else {
            L.debug(TAG, "Scaled bitmap size: " + bitmap.getHeight() + ", " + bitmap.getWidth());

            // Decoding vector data and transforming
            if (vectorUrl != null) {
                List<Glyph> glyphs = null;
                GlyphCache glyphCache = getGlyphCache();
                if (glyphCache != null) {
                    // With a cache, the glyphs are loaded into it before they are read; without
                    // one, they are loaded directly each time.
                    glyphCache.ensureLoaded(vectorUrl);
                    glyphs = glyphCache.getGlyphs(vectorUrl);
                } else {
                    glyphs = GlyphCache.loadGlyphs(vectorUrl);
                }
                // Dividing by the factor gives the width before subsampling, so a 512-wide bitmap
                // at factor 0.5 gives 1024 / 1024 = 1.0.
                float vectorToBackdropRatio = (float) bitmap.getWidth() / decodingScaleFactor / 1024f;
                L.debug(TAG, "Vector to backdrop ratio: " + vectorToBackdropRatio);
                L.debug(TAG, "Decoding scale factor: " + decodingScaleFactor);
                if (glyphs != null && glyphs.size() > 0) {
                    long startTime = System.currentTimeMillis();
                    // Ratio times factor equals the decoded width over 1024, e.g. 1.0 × 0.5 = 0.5
                    // for that 512-wide page.
                    drawGlyphs(bitmap, glyphs, vectorToBackdropRatio * decodingScaleFactor);
                    long endTime = System.currentTimeMillis();
                    L.debug(TAG, "Time for drawing glyphs: " + (endTime - startTime) + " ms");
                } else {
                    L.info(TAG, "No vector data in " + vectorUrl);
                    L.info(TAG, "No vector data, bitmap: " + bitmap + ", glyphs: " + glyphs + ", glyphs.size(): "
                            + (glyphs != null ? glyphs.size() : "null"));
                }
            } else {
                L.info(TAG, "No vector data");
            }

            L.info(TAG, "Loaded " + url + " with size " + bitmap.getRowBytes() * bitmap.getHeight() / 1024 + " KB in "
                    + (System.currentTimeMillis() - specificProcessStartedTime) + " ms");
        }
        return bitmap;
    }

    /**
     * Draws vector data on top of a bitmap
     * 
     * @param backdrop The bitmap to draw on
     * @param glyphs The glyphs to draw
     * @param combinedRatio The ratio between the scale of the vector data and the bitmap to draw on
     */
    private void drawGlyphs(Bitmap backdrop, List<Glyph> glyphs, float combinedRatio) {
        try {
            // The total glyph scale is combinedRatio / 16, e.g. a ratio of 0.5 gives 1/32.
            final float scale = 1f / 16.0f;
            int rejectedGlyphs = 0;
            // One scratch path is reused for every glyph; offset and transform write into it, so
            // each glyph's own path is left unchanged.
            Path glyphScaleReuse = new Path();
            Canvas canvas = new Canvas(backdrop);
            Matrix scaleMatrix = new Matrix();
            scaleMatrix.setScale(scale * combinedRatio, scale * combinedRatio);
            if (canvas != null) {
                for (Glyph glyph : glyphs) {
                    if (glyph != null) {
                        if (glyph.offset != null) {
                            // The offset is applied before scaling, so it is given in the same
                            // units as the glyph path.
                            glyph.path.offset(glyph.offset.x, glyph.offset.y, glyphScaleReuse);
                            glyphScaleReuse.transform(scaleMatrix);
                        } else {
                            glyph.path.transform(scaleMatrix, glyphScaleReuse);
                        }
                        try {
                            // Glyphs lying wholly outside the canvas clip are skipped and counted
                            // instead of drawn.
                            if (!canvas.quickReject(glyphScaleReuse, Canvas.EdgeType.AA)) {
                                canvas.drawPath(glyphScaleReuse, glyph.paint);
                            } else {
                                rejectedGlyphs++;
                            }

                        } catch (UnsupportedOperationException e) {
                            // quickReject may be unsupported, so draw the glyph anyway
                            L.error(TAG, "UnsupportedOperationException " + e.getMessage(), e);
                            L.logException(e);
                            canvas.drawPath(glyphScaleReuse, glyph.paint);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any other exception stops the remaining glyphs, and the bitmap is returned with only
            // the glyphs drawn before it.
            L.error(TAG, e.getMessage());
        }
    }

    private void recycleBitmaps(Bitmap[] bitmaps) {
        if (bitmaps != null) {
            for (int i = 0; i < bitmaps.length; i++) {
                // Null entries and already recycled entries are skipped, so calling this twice on
                // the same array is harmless.
                if (bitmaps[i] != null && !bitmaps[i].isRecycled()) {
                    bitmaps[i].recycle();
                }
            }
        }
    }
}
