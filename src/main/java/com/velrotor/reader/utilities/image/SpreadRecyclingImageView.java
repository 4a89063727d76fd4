package com.velrotor.reader.utilities.image;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.AsyncTask;
import android.os.Handler;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewTreeObserver;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Enrichment;
import com.velrotor.reader.model.content.Word;
import com.velrotor.reader.model.content.WordBox;
import com.velrotor.reader.model.content.Zone;
import com.velrotor.reader.parsers.Glyph;
import com.velrotor.reader.parsers.GlyphCache;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.android.SpreadAsyncTask;
import com.velrotor.reader.utilities.android.SystemUtil;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import uk.co.senab.photoview.Compat;
import uk.co.senab.photoview.ForkedPhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Image view that handles showing a (split) BitmapRegionDecoder to support large PDF images.
 * <p/>
 * The view contains a grid of tiles, each tile is loaded in parallel as the user is panning/zooming the image.
 * This is done to get better control over when/what we load
 * <p/>
 * The view also supports scaling glyphs (path) from the PDF over the image
 */
public class SpreadRecyclingImageView extends ForkedPhotoView {
    private static final String logTag = SpreadRecyclingImageView.class.getSimpleName();

    private CountDownLatch displayMetricsLatch = new CountDownLatch(1);

    private List<Tile> tiles;
    private float[] imageScale = new float[]{1, 1};
    private float zoomScale = 1;
    private float firstPageWidth = -1;

    /**
     * Map over decoders connected to the image source.
     * Decoders sets in asynchronously so accessors must check for the ready state
     */
    private Map<Integer, BitmapRegionDecoder> decoders = new TreeMap<>();

    private GlyphCache glyphCache;
    private String[] imagePaths;
    private String[] vectorPaths;

    private boolean debug = Application.getAppResources().getBoolean(R.bool.spread_debug);

    /**
     * Tile configuration. Note that tiles are loaded by size and not drawn size
     */
    private static final int TILE_HEIGHT = 256;
    private static final int TILE_WIDTH = 256;

    private int tabThreshold;
    private Paint bitmapPaint;
    private Paint debugPaint;
    private boolean zooming;
    private Rect viewportRect;
    private float lastZoom = 1.0f;
    private LocalBroadcastManager localBroadcastManager;

    private Zone highlightZone; // Used when a zone is clicked

    private List<Zone> zones;
    private HashMap<Integer, List<Word>> words;

    private int zoneWidth;
    private int zoneHeight;

    private float zoneScale = -1;

    private boolean enrichmentBlinking = false;




    public SpreadRecyclingImageView(Context context) {
        super(context);
        init(context);
    }

    public SpreadRecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Converts a rect from PDF space to screen space
     *
     * @param rect  The rect to convert
     * @param scale Optional custom scale for the rect
     * @return The converted rect
     */
    private RectF toScaledRectF(Rect rect, float scale) {
        return scaleRect(toRectF(rect), scale);
    }

    private RectF toRectF(Rect rect) {
        return new RectF(rect.left, rect.top, rect.right, rect.bottom);
    }


    /**
     * Converts a PointF from PDF space to screen space
     *
     * @param point Point in PDF space
     * @param scale Scale to add to the base image scale
     * @return Point in View coordinate system
     */

    public final PointF pointToView(PointF point, float scale) {
        return toViewPoint(point.x, point.y, scale);

    }

    /**
     * Given coordinates in source bitmap coordinate system, compute where on the screen view
     * the point gets mapped.
     *
     * @param x     x in bitmap coordinate system.
     * @param y     y in bitmap coordinate system.
     * @param scale Scale to add to the base image scale.
     * @return Point in View coordinate system.
     */
    public final PointF toViewPoint(float x, float y, float scale) {
        // Positions are relative to the current display rect, so the result changes with every pan
        // or zoom and must be recomputed per draw.
        RectF displayRect = getDisplayRect();

        float left = displayRect.left;
        float top = displayRect.top;
        // The x offset shifts points drawn at a scale other than imageScale[0] so that second-page
        // content stays anchored; at scale == imageScale[0] it is zero. Example:
        // imageScale[0]=0.5, scale=0.4, firstPageWidth=1000, zoomScale=2 gives an offset of (0.1 *
        // 2000) = 200 px.
        float xOffset = ((imageScale[0] -scale) * (firstPageWidth * zoomScale));

        return new PointF(
                left + x * zoomScale * scale + xOffset,
                top + y * zoomScale * scale
        );
    }

    /**
     * Scale the rect from PDF space to scaled screen space
     *
     * @param from Rect in PDF space
     * @return Rect in scaled screen space
     */
    private RectF scaleRect(RectF from, float scale) {
        PointF topLeft = pointToView(new PointF(from.left, from.top), scale);
        PointF bottomRight = pointToView(new PointF(from.right, from.bottom), scale);

        return new RectF(topLeft.x,
                topLeft.y,
                bottomRight.x,
                bottomRight.y);
    }

    private void updatePageBar(float toScale) {
        if (toScale > 1) { // Hide navigation and page bar
            Intent intent = new Intent();
            intent.setAction("com.velrotor.reader.action.HIDE_PAGE_BAR");
            localBroadcastManager.sendBroadcast(intent);
        } else { // Show navigation and page bar
            Intent intent = new Intent();
            intent.setAction("com.velrotor.reader.action.SHOW_PAGE_BAR");
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Loads all tiles that intersect the parameter rect.
     * All tiles that are not visible are scrapped.
     * <br>
     * Only does anything if zoomed in sufficiently
     * Also leaves a progress trail of the currently loading tiles to be consumed by the render function
     *
     * @param rect The visible part of the image
     */
    private void updateTiles(RectF rect) {
        // Only load tiles if more than avg highres.
        if (tiles == null || (zoomScale <= 1.5f) || isScaling()) {
            return;
        }

        for (Tile tile : tiles) {
            if (isTileVisible(tile)) { // Only do anything if tile is visible
                // A tile that is already loading is skipped so a second task is never started for
                // it while panning.
                if (!tile.loading) { // Only acts if tile is not loaded or loading. Tile gets loaded if missing
                    if (tile.bitmap == null) {
                        // New tiles start transparent and are faded in by fadeIn on later draws.
                        tile.alpha = 0;
                        BitmapTileTask task = new BitmapTileTask(this, decoders.get(tile.page), tile, zoomScale * imageScale[tile.page]);
                        task.executeOnExecutor(SpreadAsyncTask.EXECUTOR);
                    }
                }
            } else { // Release bitmap memory. Tile is loaded again as soon as it's visible once more
                // Tiles that scroll out of view give their bitmap back immediately; they are
                // decoded again once visible.
                if (tile.bitmap != null) {
                    tile.bitmap.recycle();
                    tile.bitmap = null;
                }
            }
        }
    }

    /**
     * Broadcasts an zoom intent for the view and takes a snapshot of the visible screen space
     *
     * @param rect   Rect on screen that is visible
     * @param method Method that zoomed the view
     */
    private void broadcastZoom(RectF rect, AbstractTracker.ZoomMethod method) {
        if (rect == null) {
            return;
        }
        float rectWidth = rect.right - rect.left;
        float rectHeight = rect.bottom - rect.top;
        // Percentages describe the viewport relative to the displayed image. Example: image
        // displayed from x=-500 to 1500 and viewport 0..1000 gives top-left x 25 and bottom-right
        // x 75.
        int zoomPercentageTopLeftX = (int) ((viewportRect.left - rect.left) * 100f / rectWidth);
        int zoomPercentageTopLeftY = (int) ((viewportRect.top - rect.top) * 100f / rectHeight);
        int zoomPercentageBottomRightX = (int) ((viewportRect.right - rect.left) * 100f / rectWidth);
        int zoomPercentageBottomRightY = (int) ((viewportRect.bottom - rect.top) * 100f / rectHeight);

        // Need to limit the percentages to 0 and 100
        if (zoomPercentageTopLeftX < 0) {
            zoomPercentageTopLeftX = 0;
        }
        if (zoomPercentageTopLeftX > 100) {
            zoomPercentageTopLeftX = 100;
        }
        if (zoomPercentageTopLeftY < 0) {
            zoomPercentageTopLeftY = 0;
        }
        if (zoomPercentageTopLeftY > 100) {
            zoomPercentageTopLeftY = 100;
        }
        if (zoomPercentageBottomRightX < 0) {
            zoomPercentageBottomRightX = 0;
        }
        if (zoomPercentageBottomRightX > 100) {
            zoomPercentageBottomRightX = 100;
        }
        if (zoomPercentageBottomRightY < 0) {
            zoomPercentageBottomRightY = 0;
        }
        if (zoomPercentageBottomRightY > 100) {
            zoomPercentageBottomRightY = 100;
        }

        Intent intent = new Intent();
        intent.setAction("com.velrotor.reader.action.ZOOMED_SPREAD");
        intent.putExtra("extra_top_left_x_percentage", zoomPercentageTopLeftX);
        intent.putExtra("extra_top_left_y_percentage", zoomPercentageTopLeftY);
        intent.putExtra("extra_bottom_right_x_percentage", zoomPercentageBottomRightX);
        intent.putExtra("extra_bottom_right_y_percentage", zoomPercentageBottomRightY);
        // Zoom is sent as an integer percentage, so 1.5 becomes 150.
        intent.putExtra("extra_zoom_scale", (int) (zoomScale * 100));
        intent.putExtra("extra_zoom_method", method);
        intent.putExtra("extra_zoom_on_spread", imagePaths != null && imagePaths.length > 1);
        localBroadcastManager.sendBroadcast(intent);
    }


    private void refresh() {
        invalidate();
    }

    /**
     * Check if the tiles have be configured
     *
     * @param rects List of rect that represents the PDF pages
     */
    private synchronized void initTiles(List<Rect> rects) {
        // Ignore if tiles have already been assigned
        if (tiles != null) {
            return;
        }

        for (int i = 0; i < rects.size(); i++) {
            Rect imageRect = rects.get(i);

            // Figure out how many tiles that will be needed
            int columns = 1;
            // Counts how many 256 px columns cover the page width, with the last column taking the
            // remainder. Example: width 600 gives columns=3 (256, 512, then 600).
            for (int w = TILE_WIDTH; w < imageRect.right - imageRect.left; w = columns * TILE_WIDTH) {
                columns++;
            }
            int rows = 1;
            // Same ceiling division for rows; a height of exactly 512 gives rows=2 because the
            // loop stops once h is no longer below the height.
            for (int h = TILE_HEIGHT; h < imageRect.bottom - imageRect.top; h = rows * TILE_HEIGHT) {
                rows++;
            }

            // Create list if it's the first time it's initiated
            if (tiles == null) {
                // Capacity assumes every page needs the same grid as the first one; later pages
                // with more tiles only make the list grow.
                tiles = new ArrayList<>(columns * rows * rects.size());
            }
            // Create new tiles
            for (int x = 0; x < columns; x++) {
                for (int y = 0; y < rows; y++) {
                    Tile tile = new Tile();
                    tile.page = i;
                    // Bounds keep the absolute spread position, and xOffset is subtracted again in
                    // getOffsetBounds when decoding, so both must come from the same
                    // imageRect.left.
                    tile.xOffset = imageRect.left;
                    tile.bounds = new Rect(
                            x * TILE_WIDTH + imageRect.left, // left
                            y * TILE_HEIGHT + imageRect.top, // top
                            (x < columns - 1) ? ((x + 1) * TILE_WIDTH + imageRect.left) : imageRect.right, // right
                            (y < rows - 1) ? ((y + 1) * TILE_HEIGHT + imageRect.top) : imageRect.bottom // bottom
                    );
                    tiles.add(tile);
                }
            }
        }
    }

    private Rect toRect(RectF rectf) {
        return new Rect((int) rectf.left, (int) rectf.top, (int) rectf.right, (int) rectf.bottom);
    }

    /**
     * Calculate which tiles that can be gobbled up by the GC and which that can be retained
     *
     * @param scale     New zoom scale
     * @param px        Focus x
     * @param py        Focus y
     * @param doubleTap True if the zoom was caused by a double tap
     */
    private void onScaleEnded(float scale, float px, float py, boolean doubleTap) {
        L.debug(logTag, "Scale change ended: " + scale + " x:" + px + ", y:" + py);
        // zoomScale must be set before broadcasting and creating tasks, since both read it.
        zoomScale = scale;

        // Broadcast live zoom
        AbstractTracker.ZoomMethod method = doubleTap ? AbstractTracker.ZoomMethod.Doubletap : AbstractTracker.ZoomMethod.Pinch;
        broadcastZoom(getDisplayRect(), method);
        updatePageBar(scale);

        if (tiles != null) {
            for (Tile tile : tiles) {
                // Pending decodes were requested for the old scale and are cancelled before new
                // ones start.
                if (tile.task != null) { // Cancel loading
                    BitmapTileTask task = tile.task.get();
                    if (task != null) {
                        task.cancel();
                    }
                }

                // Only allow visible tiles to be loaded
                if (scale > 1.5f && isTileVisible(tile)) {
                    // Display cached image immediately if alpha=255
                    if (lastZoom < 1.5f)
                        tile.alpha = 0;
                    else
                        tile.alpha = 255;

                    // Decode bitmap in background
                    BitmapTileTask task = new BitmapTileTask(this, decoders.get(tile.page), tile, zoomScale * imageScale[tile.page]);
                    task.executeOnExecutor(SpreadAsyncTask.EXECUTOR);
                } else {
                    if (tile.bitmap != null) {
                        tile.bitmap.recycle();
                        tile.bitmap = null;
                    }
                }
            }
            invalidate();
        }

    }

    /**
     * Check if a tile is visible in the current viewport
     *
     * @param tile Tile to check
     * @return True if tile is (partially) visible on screen
     */
    private boolean isTileVisible(Tile tile) {
        // A tile is visible when its screen rect intersects the viewport; before the first measure
        // viewportRect is null and every tile counts as hidden.
        Rect dest = toRect(toScaledRectF(tile.bounds, imageScale[tile.page]));
        return viewportRect != null && dest.intersect(viewportRect);
    }

    private void setupListeners() {
        setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {
            @Override
            public void onMatrixChanged(RectF rect) {
                updateTiles(rect);
            }
        });

        setOnScaleListener(new ForkedPhotoView.OnScaleChangeListener() {
            @Override
            public void onScaleChange(float scale, float px, float py) {
                // The scale is stored during the gesture so drawing follows the pinch, but tile
                // loading waits until the gesture ends.
                SpreadRecyclingImageView.this.zoomScale = scale;

                // The page bar broadcast is sent once per gesture; the flag is reset in the scaled
                // listener.
                if (scale > 1.0f && !zooming) {
                    zooming = true;
                    updatePageBar(scale); // First zoom, update page bar
                }


                // Cancel loading on scaling
                if (tiles != null) {
                    for (Tile tile : tiles) {
                        if (tile.task != null) { // Cancel loading
                            BitmapTileTask task = tile.task.get();
                            if (task != null) {
                                task.cancel();
                            }
                        }
                    }
                }
            }

        });

        setOnScaledListener(new ForkedPhotoView.OnScaledListener() {
            @Override
            public void onScaled(float scale, float px, float py, boolean doubleTap) {
                zooming = false;
                onScaleEnded(scale, px, py, doubleTap);
                // lastZoom is updated only after onScaleEnded so that method still sees the zoom
                // before this gesture.
                lastZoom = scale;
            }
        });

        setOnPannedListener(new ForkedPhotoView.OnPannedListener() {
            @Override
            public void onPanned() {
                // Broadcast panning
                broadcastPan();
            }
        });

        setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                // Taps within tabThreshold pixels of either edge page through the spreads; taps in
                // the middle do nothing here.
                if (x <= tabThreshold) { // Send previous spread intent when clicked on left side
                    Intent intent = new Intent();
                    intent.setAction("com.velrotor.reader.action.PREVIOUS_SPREAD");
                    localBroadcastManager.sendBroadcast(intent);
                } else if (x >= view.getWidth() - tabThreshold) { // Send next spread intent when clicked on right side
                    Intent intent = new Intent();
                    intent.setAction("com.velrotor.reader.action.NEXT_SPREAD");
                    localBroadcastManager.sendBroadcast(intent);
                }
            }
        });
    }

    /**
     * Guard
     *
     * @return 1 if imagePaths are null or the number of imagePaths
     */
    private int getPageCount() {
        // With no image paths the view behaves as a single page, which keeps divisions by the page
        // count nonzero.
        return imagePaths != null ? imagePaths.length : 1;
    }


    /**
     * Creates rects representing the decoder sizes
     *
     * @return The rects representing the decoder sizes
     */
    private List<Rect> getRectsFromDecoders() {
        List<Rect> rects = new ArrayList<>(decoders.size());
        int offset = 0;
        // Decoders sit in a TreeMap, so pages are laid out left to right in index order and each
        // rect starts where the previous page ended. Example: widths 1000 and 1000 give rects
        // [0,1000) and [1000,2000).
        for (Integer key : decoders.keySet()) {
            BitmapRegionDecoder decoder = decoders.get(key);
            Rect rect = new Rect(offset, 0, offset + decoder.getWidth(), decoder.getHeight());
            rects.add(rect);
            offset += decoder.getWidth();
        }
        return rects;
    }

    private int getSearchOverlayAlpha() {
        // Overlay alpha falls with the square of the zoom. Example: zoomScale 1 gives 100,
        // zoomScale 2 gives 25.
        return (int) (100f * (1f / (zoomScale * zoomScale)));
    }

    /**
     * Broadcasts new viewport rect
     */
    private void broadcastPan() {
        broadcastZoom(getDisplayRect(), AbstractTracker.ZoomMethod.Pan);
    }

    private boolean hasDrawable() {
        return (getDrawable().getIntrinsicHeight() > 0) && (getDrawable().getIntrinsicWidth() > 0);
    }

    private boolean allDecodersReady() {
        // Decoders arrive asynchronously from BitmapInitTask; until one exists per page, tiles and
        // firstPageWidth cannot be computed.
        return decoders.size() >= getPageCount();
    }

    /**
     * Calculates a scale factor which can be used as zoneScale, zoomScale and imageScale[0] to get zones to scale with the image.
     *
     * @return float contaning the scale of the zones
     */

    private float calculateZoneScale() {
        RectF zoom = getDisplayRect();
        // Picks the factor that fits the zone coordinate space into the unzoomed display rect,
        // using the smaller of the width and height ratios so both fit.
        float scaleFactorZone = Math.min(zoom.width() / zoomScale / zoneWidth, zoom.height() / zoomScale / zoneHeight);
        L.verbose(logTag, "calculateZoneScale " + "zoneScale = " + scaleFactorZone );
        return scaleFactorZone;
    }

    private float computeInitialScale() {
        float scale = 1;
        if (Screen.isLandscape() && DebugPrefsUtil.isSpreadLandscapeSinglePageZoomed()) {
            // In landscape with zoom-to-width enabled, the scale makes the first page fill the
            // viewport width.
            scale = viewportRect.right / firstPageWidth / imageScale[0];
        }
        return scale;
    }

    /**
     * Recyclable tile container. Remaining alive by design
     */
    private static class Tile {
        private int page;
        private int xOffset; // Offset for second spread page
        private Bitmap bitmap;
        private WeakReference<BitmapTileTask> task;
        private Rect bounds;
        private int alpha;
        private boolean loading;

        public int getByteCount() {
            return bitmap != null ? bitmap.getRowBytes() * bitmap.getHeight() : 0;
        }

        /**
         * If the tile's parent is a tablet spread, the loader will
         * try to load an area outside of the actual source bitmap dimensions. This is done
         * since we want to be able to use the same conversion logic when drawing as for gathering
         * the viewport. If the tile took it's absolute position in the combined spread it would
         * have an offset to the viewport. If the tile is for the second page in the spread the
         * offset will reside in the x direction, e.g. (1024, 0) i/o (0, 0)
         *
         * @return The bounds relative to the tile's own page
         */
        public Rect getOffsetBounds() {
            // Decoders only know their own page, so the spread offset is removed before
            // decodeRegion. Example: bounds (1024,0,1280,256) with xOffset 1024 become
            // (0,0,256,256).
            return new Rect(
                    bounds.left - xOffset,
                    bounds.top,
                    bounds.right - xOffset,
                    bounds.bottom
            );
        }
    }


    /**
     * Bitmap decoding task
     */
    private static class BitmapTileTask extends SpreadAsyncTask<Void, Void, Bitmap> {

        private final WeakReference<SpreadRecyclingImageView> viewRef;
        private final WeakReference<BitmapRegionDecoder> decoderRef;
        private final WeakReference<Tile> tileRef;
        private final float scale;
        private final Matrix matrix;

        public BitmapTileTask(SpreadRecyclingImageView view, BitmapRegionDecoder decoder, Tile tile, float scale) {
            viewRef = new WeakReference<>(view);
            decoderRef = new WeakReference<>(decoder);
            tileRef = new WeakReference<>(tile);
            // The tile keeps only a weak reference to its task, and the task only weak references
            // to the tile, view and decoder, so neither keeps the other alive.
            tile.task = new WeakReference<>(this);
            // loading doubles as the cancellation flag; cancel() clears it and decodeTile checks
            // it between the expensive steps.
            tile.loading = true;
            this.scale = scale;
            matrix = new Matrix();
        }

        /**
         * Draws the glyph paths onto the tile bitmap
         *
         * @param bmp        Bitmap to draw on
         * @param bounds     Tile bounds in page coordinates
         * @param glyphs     Glyphs to draw
         * @param ratioWidth Ratio between the image width and the vector base width
         */
        private void drawGlyphs(Bitmap bmp, Rect bounds, List<Glyph> glyphs, float ratioWidth) {
            Canvas canvas = new Canvas(bmp);
            if (canvas != null && glyphs != null) {
                Path drawingPath = new Path();
                int quickRejected = 0;
                for (Glyph glyph : glyphs) {
                    if (glyph == null) {
                        continue;
                    }
                    // Reset matrix
                    matrix.setScale(0.0625f * scale * ratioWidth, 0.0625f * scale * ratioWidth);
                    matrix.preTranslate(
                            -bounds.left / 0.0625f / ratioWidth + (glyph.offset != null ? glyph.offset.x : 0),
                            -bounds.top / 0.0625f / ratioWidth + (glyph.offset != null ? glyph.offset.y : 0));
                    glyph.path.transform(matrix, drawingPath);
                    // quickReject may be unsupported, in which case the path is drawn anyway
                    try {
                        // Glyphs entirely outside the tile are skipped; when quickReject throws
                        // UnsupportedOperationException the path is drawn anyway.
                        if (!canvas.quickReject(drawingPath, Canvas.EdgeType.AA)) {
                            canvas.drawPath(drawingPath, glyph.paint);
                        } else {
                            quickRejected++;
                        }
                    } catch (UnsupportedOperationException e) {
                        canvas.drawPath(drawingPath, glyph.paint);
                    }
                }

            }
        }

        @Override
        protected Bitmap decodeTile(Void... params) {
            // Fail safe way of checking for life
            // And for recycled state
            try {
                if (decoderRef == null || tileRef == null || viewRef == null) {
                    return null;
                }
                BitmapRegionDecoder decoder = decoderRef.get();
                Tile tile = tileRef.get();
                SpreadRecyclingImageView view = viewRef.get();


                // The view, decoder or tile may be gone, or the task cancelled, by the time the
                // background work starts, so any of these ends the task with no bitmap.
                if (decoder == null || tile == null || !tile.loading || view == null || decoder.isRecycled()) {
                    if (tile != null) {
                        tile.loading = false;
                    }
                    return null;
                }

                // Load bitmap
                Bitmap bitmap;
                // Decoding locks on the decoder because tiles of the same page share one decoder
                // across executor threads.
                synchronized (decoder) {
                    // Load bitmap with 16 bit pixels to reduce memory footprint
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // RGB_565 halves the memory of each tile compared with ARGB_8888, at the cost
                    // of the alpha channel.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    bitmap = decoder.decodeRegion(tile.getOffsetBounds(), options);
                }

                // Check for null and tile state
                if (bitmap == null) {
                    L.logException(new RuntimeException("BitmapTileTask decodeRegion returned null"));
                    return null;
                } else if (!tile.loading) {
                    return null;
                }

                // Resample bitmap to match screen resolution
                bitmap = Bitmap.createScaledBitmap(
                        bitmap,
                        (int) (bitmap.getWidth() * scale),
                        (int) (bitmap.getHeight() * scale),
                        true);


                // Glyphs are drawn onto the bitmap through a Canvas, which needs a mutable bitmap.
                if (!bitmap.isMutable()) {
                    L.debug(logTag, "Scaled bitmap wasn't mutable, copying to mutable.");
                    bitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
                }

                // Quick check for cancelled state
                if (!tile.loading) {
                    return null;
                }

                // Draw glyps (optional)
                if (view.vectorPaths != null && view.vectorPaths.length > tile.page && view.vectorPaths[tile.page] != null) {
                    List<Glyph> glyphs = view.glyphCache.getGlyphs(view.vectorPaths[tile.page]);

                    // Glyphs may not be loaded yet if the cache evicted them; loading here blocks
                    // the background thread rather than the UI.
                    if (glyphs == null) {
                        view.glyphCache.ensureLoaded(view.vectorPaths[tile.page]);
                        glyphs = view.glyphCache.getGlyphs(view.vectorPaths[tile.page]);
                    }

                    // Vector pdfs based on an image resolution of 1024px
                    float ratioWidth = decoder.getWidth() / 1024f;
                    drawGlyphs(bitmap, tile.getOffsetBounds(), glyphs, ratioWidth);
                }
                return bitmap;
            } catch (Exception e) {
                L.error(logTag, "Failed to decode tile", e);
                L.logException(e);
            } catch (OutOfMemoryError e) {
                L.error(logTag, "Failed to decode tile, out of mem", e);
                L.logException(e);
            }
            return null;
        }

        @Override
        protected void onTileLoaded(Bitmap bitmap) {
            if (viewRef == null || tileRef == null) {
                return;
            }

            SpreadRecyclingImageView view = viewRef.get();
            Tile tile = tileRef.get();

            if (view != null && tile != null) {
                // The tile is marked idle even when the bitmap is null, so a later update can
                // retry it.
                tile.loading = false;
                tile.task = null;

                if (bitmap != null) {
                    tile.bitmap = bitmap;
                    view.refresh();
                }
            }
        }

        protected void cancel() {
            if (tileRef != null) {
                Tile tile = tileRef.get();
                if (tile != null) {
                    L.debug(logTag, "Canceling tile task " + tile.bounds);
                    tile.loading = false;
                }
                // Clearing the reference makes a later onTileLoaded ignore this task's result.
                tileRef.clear();
            }
        }
    }

    /**
     * Initialises the bitmap decoder in the background
     */
    private static class BitmapInitTask extends AsyncTask<Void, Void, int[]> {
        private final WeakReference<SpreadRecyclingImageView> viewRef;
        private final String source;
        private final String vectorPath;
        private BitmapRegionDecoder decoder;
        private final int index;

        public BitmapInitTask(SpreadRecyclingImageView view, String source, String vectorPath, int index) {
            viewRef = new WeakReference<>(view);
            this.source = source;
            this.vectorPath = vectorPath;
            this.index = index;
        }

        private InputStream openStream() {
            Storage storage = Storage.getStorage();
            FileInputStream stream = null;
            if (storage.hasContent(source)) {
                stream = storage.openFile(source, false);
            } else {
                L.error(logTag, "No input stream for image source " + source);
            }
            return stream;
        }

        private int[] initDecoder(InputStream stream, SpreadRecyclingImageView view) throws IOException, InterruptedException {
            decoder = BitmapRegionDecoder.newInstance(stream, true);

            // Load vectors
            if (vectorPath != null && vectorPath.length() > 0) {
                L.verbose(logTag, "Loading vectors for " + source);
                view.glyphCache.ensureLoaded(vectorPath);
            } else {
                L.debug(logTag, "No vector for " + source);
            }

            L.verbose(logTag, "Waiting for display metrics");
            // Latch on display metrics because they are needed to calculate image scale
            view.displayMetricsLatch.await(30, TimeUnit.SECONDS);

            L.verbose(logTag, "Done waiting for display metrics");

            // Result holds width, height and page index; onPostExecute only acts on an array of
            // exactly three values.
            return new int[]{decoder.getWidth(), decoder.getHeight(), index};
        }

        @Override
        protected void onPostExecute(int[] result) {
            if (decoder != null) {
                SpreadRecyclingImageView view = viewRef.get();
                if (view != null && decoder != null && result != null && result.length == 3) {
                    view.onDecoderReady(decoder, result[0], result[1], index);
                }
            }
        }

        @Override
        protected int[] doInBackground(Void... params) {
            SpreadRecyclingImageView view = viewRef.get();
            int[] ret = null;
            if (view != null) {
                InputStream stream = null;
                try {
                    L.debug(logTag, "BitmapInitTask loading " + source);

                    stream = openStream();
                    if (stream != null) {
                        ret = initDecoder(stream, view);
                    }

                } catch (IOException e) {
                    L.error(logTag, "Failed to initialise bitmap decoder", e);
                } catch (InterruptedException e) {
                    L.error(logTag, "Interrupted while waiting for display metrics", e);
                } finally {
                    // The stream is closed in every case, including when the decoder could not be
                    // built.
                    Utils.closeQuietly(stream);
                }
            }
            return ret;
        }
    }

    protected void initPaints() {
        if (bitmapPaint == null) {
            bitmapPaint = new Paint();
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setFilterBitmap(true);
            bitmapPaint.setDither(true);
        }

        if (debugPaint == null && debug) {
            debugPaint = new Paint();
            debugPaint.setTextSize(18);
            debugPaint.setColor(Color.MAGENTA);
            debugPaint.setStyle(Paint.Style.STROKE);
        }
    }

    /**
     * Call back for when a decoder is initialised and ready to be used
     *
     * @param decoder The decoder
     * @param width   Native source width
     * @param height  Native source height
     * @param index   Decoder index
     */
    protected void onDecoderReady(BitmapRegionDecoder decoder, int width, int height, int index) {
        // Add decoder to map for retrieval
        decoders.put(index, decoder);
        // Calculate image scale for this page of the spread

        if (viewportRect == null) { // Not measured yet, fall back to the display metrics
            // If the decoder is ready before the view is measured, the full display size stands in
            // for the viewport.
            viewportRect = new Rect(0, 0, Application.getAppResources().getDisplayMetrics().widthPixels, Application.getAppResources().getDisplayMetrics().heightPixels);
        }
        // Each page gets the largest scale that fits both its share of the viewport width and the
        // full height. Example: viewport 2000x1200, two pages of 1000x1500 give min(1200/1500,
        // 1000/1000) = 0.8.
        float decoderScaleToViewport = (float) viewportRect.right / getPageCount() / (width);
        float heightScaleToViewport = (float) viewportRect.bottom / (height);
        imageScale[index] = Math.min(heightScaleToViewport, decoderScaleToViewport);

        // Drawing only starts once every page has a decoder; earlier decoders just record their
        // scale.
        if (allDecodersReady()) {
            invalidate();
        }
    }

    protected void drawBlinkingZones(Canvas canvas) {

        if (enrichmentBlinking) {
            for (Zone zone : zones) {
                if (zone instanceof Enrichment && NetworksUtility.isNetworkConnected()) {
                    drawZone(canvas, zone);
                }
            }
            Handler handler = getHandler();
            if (handler != null) {
                int blinkDuration = getResources().getInteger(R.integer.show_enrichment_blink_ms);
                // A blink duration of zero or less falls back to 750 ms.
                if (blinkDuration <= 0) {
                    blinkDuration = 750;
                }
                // Each blinking draw posts blinkRunnable, which ends the blink and redraws without
                // the enrichments.
                handler.postDelayed(blinkRunnable, blinkDuration);
            }
        }
    }

    public void drawZone(Canvas canvas, Zone zone) {
        if(zone == null) {
            return;
        }

        Paint p = new Paint();
        p.setColor(Application.getAppResources().getColor(R.color.hit_zone_click));
        p.setAlpha(Application.getAppResources().getInteger(R.integer.alpha_hit_zone_overlay));
        int secondPage = 0;
        if (getPageCount() > 1) {
            // On a spread, odd page numbers are drawn on the right-hand page, shifted by
            // zoneWidth.
            secondPage = zone.getPage() % 2;
        }
        List<PointF> list = zone.getPolygon();
        if (list.size() != 0) {
            // Move to first point
            PointF point = list.get(0);
            // This changes the point in the zone's own polygon, so each call shifts it further to
            // the right.
            point.x = point.x + (secondPage > 0 ? zoneWidth : 0);
            PointF viewPoint = scalePoint(point.x, point.y, zoneScale);

            Path path = new Path();
            path.moveTo(viewPoint.x, viewPoint.y);

            // Continue with lines
            for (int i = 1; i < list.size(); i++) {
                point = list.get(i);
                point.x = point.x + (secondPage > 0 ? zoneWidth : 0);
                viewPoint = scalePoint(point.x, point.y, zoneScale);

                path.lineTo(viewPoint.x, viewPoint.y);

            }

            canvas.drawPath(path, p);
        }
    }

    public void setHighlightZone(Zone zone) {
        this.highlightZone = zone;
        invalidate();
    }

    protected void fadeIn(Tile tile) {
        if (tile.alpha < 255) {
            // Alpha grows by 12 per frame and is capped at 255, so a tile fades in over about 22
            // frames while redraws keep being posted.
            tile.alpha += 12;
            if (tile.alpha > 255) {
                tile.alpha = 255;
            }
            Compat.postOnAnimation(this, new Runnable() {
                @Override
                public void run() {
                    invalidate();
                }
            });
        }
    }

    public void setImageSources(final String images, final String vectors) {
        // Paths are joined with '+', one per page of the spread; a page without a vector path gets
        // null.
        imagePaths = images.split("\\+");
        vectorPaths = vectors.split("\\+");
        for (int i = 0; i < imagePaths.length; i++) {
            new BitmapInitTask(this, imagePaths[i], vectorPaths.length > i ? vectorPaths[i] : null, i).execute();
        }
    }

    public void setWords(final HashMap<Integer, List<Word>> words) {
        this.words = words;
        Handler h = getHandler();
        if (h != null) {
            h.post(new Runnable() {
                @Override
                public void run() {
                    // Without hardware clipPath support, a software layer is needed while search
                    // results are shown; onDraw skips drawing until the layer is set.
                    if (!SystemUtil.isClipPathAccelerated()) {
                        if (SpreadRecyclingImageView.this.words != null) {
                            setLayerType(View.LAYER_TYPE_SOFTWARE, null); // Software layer while search paths are drawn
                        } else {
                            setLayerType(View.LAYER_TYPE_NONE, null); // No layer when no paths are drawn
                        }
                    }
                    invalidate();
                }
            });
        }
    }

    public void setZones(List<Zone> zones, int zoneWidth, int zoneHeight) {
        this.zones = zones;
        this.zoneWidth = zoneWidth;
        this.zoneHeight = zoneHeight;
    }
/**
     * Given coordinates inside of the zones, convert it to view coordinates.
     * @param x     x in the zone coordinate system.
     * @param y     y in the zone coordinate system.
     * @param scale The scale that makes the zone align with image and not for example 132x132 pixels instead of 1024x1024
     * @return Point in View coordinate system.
     */
    public final PointF scalePoint(float x, float y, float scale) {
        RectF displayRect = getDisplayRect();

        return new PointF(
                displayRect.left + x * zoomScale * scale,
                displayRect.top + y * zoomScale * scale
        );
    }

    protected void updateBlinkState() {
        enrichmentBlinking = getResources().getBoolean(R.bool.show_enrichment_blinks);
        invalidate();
    }

    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (enrichmentBlinking) {
                enrichmentBlinking = false;
                invalidate();
            }
        }
    };

    public void stopBlinking() {
        // getHandler() is null while the view is detached, so this must only be called while
        // attached.
        getHandler().removeCallbacks(blinkRunnable);
        updateBlinkState();
    }

    protected void init(Context context) {

        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener runs once; the first measured size becomes the viewport and
                // releases the decoder tasks waiting on the latch.
                getViewTreeObserver().removeOnPreDrawListener(this);
                int width = getMeasuredWidth();
                int height = getMeasuredHeight();
                viewportRect = new Rect(0, 0, width, height);
                L.verbose(logTag, "Got display metrics");
                displayMetricsLatch.countDown();
                return true;
            }
        });

        // 48 dp converted to pixels and rounded, e.g. 144 px at density 3.
        tabThreshold = (int) (48 * getResources().getDisplayMetrics().density + 0.5f);

        // Configure glyph cache
        if (context instanceof Activity) {
            GlyphCache.GlyphCacheParams cacheParams = new GlyphCache.GlyphCacheParams();
            // An Activity context shares the glyph cache it retains; any other context gets a
            // cache of the view's own.
            cacheParams.maxSize = 6;
            FragmentManager fm = ((Activity) context).getFragmentManager();
            glyphCache = GlyphCache.getInstance(fm, cacheParams);
        } else {
            glyphCache = new GlyphCache(new GlyphCache.GlyphCacheParams());
        }
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        setupListeners();
}

    /**
     * Draws search overlay and erases the cropped out item from it
     *
     * @param canvas Canvas to draw on
     */

    protected void drawSearchOverlay(Canvas canvas) {
        // Draw search results
        if (words != null) {
            // The corner radius grows with zoom so the highlighted boxes keep the same shape on
            // screen.
            float rounders = 3 * zoomScale; // Make the search results more visible when scaling
            // Making a path which is redrawn before each word 's drawn by clipping that path, making it transparent
            Path pathToCut = new Path();

            // First check if this page has got any words if not don't bother removing the search rects.
            if (words.size() > 0 && getDisplayRect() != null) {
                for (Integer page : words.keySet()) {
                    int secondPage = 0;
                    if (getPageCount() > 1) {
                        secondPage = page % 2;
                    }
                    List<Word> wordsOnPage = words.get(page);
                    for (Word word : wordsOnPage) {
                        // Let's add all the boxes for this word.
                        float widthRatio = (float) zoneWidth / (float) word.getPageWidth();
                        float heightRatio = (float) zoneHeight / (float) word.getPageHeight();
                        for (WordBox box : word.getBoxes()) {

                            // First point
                            PointF point1 = scalePoint(
                                    (box.getLeft() - 10) * widthRatio + (secondPage > 0 ? zoneWidth : 0.0f),
                                    (box.getTop() - 5) * heightRatio, // minus 5 to get it a bit higher and more in the middle
                                    zoneScale);
                            // Second point
                            PointF point2 = scalePoint(
                                    (secondPage > 0 ? zoneWidth : 0.0f) + (box.getRight() + 10) * widthRatio,
                                    (box.getBottom() + 5) * heightRatio,
                                    zoneScale);

                            pathToCut.addRoundRect(new RectF(point1.x, point1.y, point2.x, point2.y), rounders, rounders, Path.Direction.CW);
                        }
                    }
                }
            }
            // Make the path we've added transparent
            canvas.save();
            canvas.clipPath(pathToCut, Region.Op.DIFFERENCE);
            canvas.drawARGB(getSearchOverlayAlpha(), 0, 0, 0);
            canvas.restore();
        }
    }

    /**
     * Clears the canvas and redraws it
     *
     * @param canvas Canvas to draw on
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Skip drawing while search paths wait for a software layer
        if (!SystemUtil.isClipPathAccelerated() && getLayerType() != View.LAYER_TYPE_SOFTWARE) {
            if (words != null) {
                return;
            }
        }

        initPaints();

        // Guard, no need to draw if the decoders aren't ready
        if (!allDecodersReady() || getWidth() == 0 || getHeight() == 0) {
            drawSearchOverlay(canvas);
            return;
        }

        // Check that tiles are partitioned correctly
        if (tiles == null) {
            List<Rect> rects = getRectsFromDecoders();
            if (rects.size() > 0)
                firstPageWidth = rects.get(0).width();
            initTiles(rects);
            // Tiles built while zoomed in would otherwise stay empty until the next gesture.
            if (zoomScale > 1) {
                // Zoomed in, apply the current zoom to the new tiles
                onScaleEnded(zoomScale, 0, 0, true);
            }
        }

        // zoneScale stays negative until the drawable has a size, so it is computed once, on the
        // first draw where the image is known.
        if (zoneScale < 0 && hasDrawable()) {
            if (DebugPrefsUtil.isSpreadLandscapeSinglePageZoomed()) {
                zoomToInitial();
            }
            zoneScale = calculateZoneScale();
        }

        // Draw tiles
        drawTiles(canvas);

        // Draw a clicked zone
        if (Application.getAppResources().getBoolean(R.bool.show_hit_zone_click)) {
            drawZone(canvas, highlightZone);
            // The clicked zone is shown for a single frame only.
            highlightZone = null;
        }

        drawSearchOverlay(canvas);

        // Draw blinking enrichments
        drawBlinkingZones(canvas);

        // Draw all zones
        if (Application.getAppResources().getBoolean(R.bool.show_hit_zones) && zones != null) {
            for (Zone zone : zones) {
                drawZone(canvas, zone);
            }
        }
    }

    protected void drawTiles(Canvas canvas) {
        // Draw bitmaps and grid
        int numberOfTiles = 0;
        int numberOfBytesLoaded = 0;
        for (Tile tile : tiles) {
            if (tile.bitmap != null) {
                numberOfTiles++;
                // Byte and tile counts are only tallied and are not used further here.
                numberOfBytesLoaded += tile.getByteCount();
                // Fade in loaded tiles
                fadeIn(tile);

                // Draw bitmap with alpha (fade in effect)
                bitmapPaint.setAlpha(tile.alpha);

                Rect dst = toRect(toScaledRectF(tile.bounds, imageScale[tile.page]));
                canvas.drawBitmap(tile.bitmap, null, dst, bitmapPaint);

                if (debug) {
                    canvas.drawRect(dst, debugPaint);
                }
            } else if (tile.loading) {
                if (debug) { // Draw progress - if loading
                    Rect dst = toRect(toScaledRectF(tile.bounds, imageScale[tile.page]));
                    canvas.drawText("LOADING", dst.left + 5, dst.top + 35, debugPaint);
                }
            }

            if (debug) { // Draws coordinates and color of the tile
                if (tile.xOffset > 0) {
                    debugPaint.setColor(Color.YELLOW);
                } else {
                    debugPaint.setColor(Color.RED);
                }
                Rect dst = toRect(toScaledRectF(tile.bounds, imageScale[tile.page]));
                canvas.drawText(" RECT " + tile.bounds.left + "," + tile.bounds.top + "," + tile.bounds.right +
                        "," + tile.bounds.bottom, dst.left + 5, dst.top + 15, debugPaint);

            }
        }
    }

    public float[] getImageScale() {
        return imageScale;
    }

    public Pair<String[], String[]> getImageSource() {
        return new Pair<>(imagePaths, vectorPaths);
    }

    public int getTabThreshold() {
        return tabThreshold;
    }

    /**
     * Whether the image still reaches past the left (direction < 0) or right edge of the view, so a
     * drag that way pans it rather than paging.
     */
    public boolean canScrollImage(int direction) {
        RectF rect = getDisplayRect();
        if (rect == null) {
            return false;
        }
        return direction < 0 ? Math.round(rect.left) < 0 : Math.round(rect.right) > getWidth();
    }

    public void zoomToInitial(){
        float scale = computeInitialScale();
        onScaleEnded(scale, 0, 0, false);
    }

    public float getZoneScale() {
        return zoneScale;
    }

    /**
     * Super simple night mode implementation
     *
     * @param nightMode True=Night, False=Day
     */
    public void setNightMode(boolean nightMode) {
        if (nightMode) {
            initPaints();
            // Set saturation to grey
            ColorMatrix saturationMatrix = new ColorMatrix();
            saturationMatrix.setSaturation(0);
            // Combine it with an inverted brightness matrix
            saturationMatrix.postConcat(new ColorMatrix(new float[]{
                    -1.0f, 0.0f, 0.0f, 0.0f, 200.f,
                    0.0f, -1.0f, 0.0f, 0.0f, 10.f,
                    0.0f, 0.0f, -1.0f, 0.0f, 10.f,
                    0.0f, 0.0f, 0.0f, 1.0f, 0.f}));
            // Apply it
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(saturationMatrix);
            setColorFilter(filter);
            if (bitmapPaint != null) {
                bitmapPaint.setColorFilter(filter);
            }
        } else {
            setColorFilter(null);
            if (bitmapPaint != null) {
                bitmapPaint.setColorFilter(null);
            }
        }
    }


}
