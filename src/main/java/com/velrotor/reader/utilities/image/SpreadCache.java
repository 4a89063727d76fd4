package com.velrotor.reader.utilities.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Environment;
import android.util.LruCache;

import com.jakewharton.disklrucache.DiskLruCache;
import com.velrotor.reader.utilities.L;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Cache for decoded spreads: a memory cache of drawables, an optional disk cache of compressed bitmaps, and a pool of
 * bitmaps that decoding can reuse (BitmapFactory.Options.inBitmap).
 */
public class SpreadCache {

    private static final String TAG = SpreadCache.class.getSimpleName();

    /**
     * The disk cache is opened with one value per entry, so index 0 is the only one.
     */
    private static final int DISK_CACHE_INDEX = 0;

    private LruCache<String, BitmapDrawable> memoryCache;

    private DiskLruCache diskCache;

    private ImageCacheParams params;

    private final Object diskCacheLock = new Object();

    /**
     * Bitmaps that left the memory cache or were handed in with addReusableBitmap, for decoding into.
     */
    protected Set<SoftReference<Bitmap>> reusableBitmaps;

    /**
     * A cache with no memory or disk cache, only the pool of reusable bitmaps.
     */
    public SpreadCache() {
        // Even a synchronized set must be locked by hand while it is iterated, as
        // getBitmapFromReusableSet does.
        reusableBitmaps = Collections.synchronizedSet(new HashSet<SoftReference<Bitmap>>());
    }

    public SpreadCache(final ImageCacheParams cacheParams) {
        this();
        params = cacheParams;
        if (params.memoryCacheEnabled) {
            memoryCache = new LruCache<String, BitmapDrawable>(params.memCacheSize) {

                @Override
                protected void entryRemoved(final boolean evicted, final String key, final BitmapDrawable oldValue,
                                            final BitmapDrawable newValue) {
                    // A bitmap that leaves the memory cache can be decoded into again.
                    addReusableBitmap(oldValue.getBitmap());
                }

                @Override
                protected int sizeOf(final String key, final BitmapDrawable value) {
                    // In kilobytes, at least 1
                    final int size = value.getBitmap().getByteCount() / 1024;
                    // At least 1, so even a tiny bitmap counts against the limit.
                    return size == 0 ? 1 : size;
                }
            };
        }
        if (params.diskCacheEnabled) {
            initDiskCache();
        }
    }

    /**
     * Parameters of a SpreadCache.
     */
    public static class ImageCacheParams {

        /**
         * In kilobytes: an eighth of the app's memory.
         */
        public int memCacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);

        /**
         * In bytes.
         */
        public int diskCacheSize = 50 * 1024 * 1024;

        public File diskCacheDir;

        public Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;

        public int compressQuality = 70;

        public boolean memoryCacheEnabled = true;

        public boolean diskCacheEnabled = false;

        /**
         * @param context a context to use
         * @param diskCacheDirectoryName the name of the cache directory
         */
        public ImageCacheParams(final Context context, final String diskCacheDirectoryName) {
            diskCacheDir = getDiskCacheDir(context, diskCacheDirectoryName);
        }
    }

    /**
     * Opens the disk cache if it is enabled and not open yet.
     */
    public void initDiskCache() {
        synchronized (diskCacheLock) {
            // Returns without changes when the cache is already open, so onResume can call this
            // every time.
            if (params == null || !params.diskCacheEnabled || (diskCache != null && !diskCache.isClosed())) {
                return;
            }
            final File diskCacheDir = params.diskCacheDir;
            // If the folder cannot be created, there is no disk cache and nothing is logged.
            if (diskCacheDir != null && (diskCacheDir.exists() || diskCacheDir.mkdirs())) {
                try {
                    // App version 1 and one value per entry, which matches DISK_CACHE_INDEX.
                    diskCache = DiskLruCache.open(diskCacheDir, 1, 1, params.diskCacheSize);
                } catch (IOException e) {
                    // With the folder set to null, later calls skip opening instead of failing
                    // again.
                    params.diskCacheDir = null;
                    L.error(TAG, "initDiskCache - " + e.getMessage(), e);
                }
            }
        }
    }

    public void onResume() {
        initDiskCache();
    }

    public void onPause() {
        flush();
    }

    public void onStop() {
        // Evicting the memory cache hands its bitmaps to the reusable pool through entryRemoved.
        clear();
    }

    public void onDestroy() {
        close();
    }

    /**
     * Empties the memory cache.
     */
    public void clear() {
        if (memoryCache != null) {
            memoryCache.evictAll();
        }
    }

    /**
     * @return the drawable kept in memory for the key, or null
     */
    public BitmapDrawable getDrawable(final String key) {
        if (memoryCache == null || key == null) {
            return null;
        }
        return memoryCache.get(key);
    }

    /**
     * Keeps the drawable in memory and, if the disk cache is enabled and has no entry for the key, writes it to disk.
     */
    public void putDrawable(final String key, final BitmapDrawable value) {
        if (key == null || value == null) {
            return;
        }
        if (memoryCache != null) {
            // Replacing a key sends the old drawable's bitmap to the reusable pool.
            memoryCache.put(key, value);
        }
        synchronized (diskCacheLock) {
            if (diskCache == null) {
                return;
            }
            final String diskKey = hashKeyForDisk(key);
            OutputStream out = null;
            try {
                // An entry that is already on disk is kept, not rewritten.
                final DiskLruCache.Snapshot snapshot = diskCache.get(diskKey);
                if (snapshot == null) {
                    // edit returns null while another edit of the same key is open, and then
                    // nothing is written.
                    final DiskLruCache.Editor editor = diskCache.edit(diskKey);
                    if (editor != null) {
                        out = editor.newOutputStream(DISK_CACHE_INDEX);
                        value.getBitmap().compress(params.compressFormat, params.compressQuality, out);
                        editor.commit();
                        out.close();
                    }
                } else {
                    // Only closes the snapshot's stream; the stored entry is left as it is.
                    snapshot.getInputStream(DISK_CACHE_INDEX).close();
                }
            } catch (IOException e) {
                L.error(TAG, "putDrawable - " + e.getMessage(), e);
            } finally {
                Utils.closeQuietly(out);
            }
        }
    }

    /**
     * @return the bitmap stored on disk for the key, or null
     */
    public Bitmap getBitmap(final String key) {
        synchronized (diskCacheLock) {
            if (diskCache == null || key == null) {
                return null;
            }
            InputStream inputStream = null;
            try {
                final DiskLruCache.Snapshot snapshot = diskCache.get(hashKeyForDisk(key));
                if (snapshot != null) {
                    inputStream = snapshot.getInputStream(DISK_CACHE_INDEX);
                    if (inputStream != null) {
                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        // Mutable, so that addReusableBitmap accepts the bitmap later.
                        options.inMutable = true;
                        return BitmapFactory.decodeStream(inputStream, null, options);
                    }
                }
            } catch (IOException e) {
                L.error(TAG, "getBitmap - " + e.getMessage(), e);
            } finally {
                Utils.closeQuietly(inputStream);
            }
            return null;
        }
    }

    /**
     * Puts a mutable bitmap into the pool that decoding can reuse.
     */
    public void addReusableBitmap(final Bitmap bitmap) {
        // BitmapFactory can decode only into a mutable bitmap, so other bitmaps are not pooled.
        if (bitmap != null && bitmap.isMutable() && !bitmap.isRecycled()) {
            reusableBitmaps.add(new SoftReference<>(bitmap));
        }
    }

    /**
     * Takes a bitmap that can be decoded into with the given options out of the pool.
     *
     * @param options the options whose outWidth, outHeight and inSampleSize describe the decode
     * @return a bitmap to use as inBitmap, or null if none fits
     */
    public Bitmap getBitmapFromReusableSet(final BitmapFactory.Options options) {
        Bitmap bitmap = null;
        // A quick check before the lock. The loop below handles a set that changes in between.
        if (reusableBitmaps != null && !reusableBitmaps.isEmpty()) {
            // Iterating a synchronized set requires holding its lock.
            synchronized (reusableBitmaps) {
                final Iterator<SoftReference<Bitmap>> iterator = reusableBitmaps.iterator();
                while (iterator.hasNext()) {
                    final Bitmap item = iterator.next().get();
                    if (item != null && item.isMutable() && !item.isRecycled()) {
                        if (canReuse(item, options)) {
                            bitmap = item;
                            // Removed so that the same bitmap is never handed to two decodes.
                            iterator.remove();
                            break;
                        }
                    } else {
                        // Cleared by the garbage collector, or no longer usable
                        iterator.remove();
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * From KitKat on a bitmap can be reused if it has at least as many bytes as the decode needs; before, only a bitmap
     * of exactly the same size, decoded without sampling.
     */
    protected boolean canReuse(final Bitmap candidate, final BitmapFactory.Options targetOptions) {
        // An inSampleSize of 0 counts as 1.
        final int sampleSize = Math.max(1, targetOptions.inSampleSize);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return candidate.getWidth() == targetOptions.outWidth && candidate.getHeight() == targetOptions.outHeight
                    && sampleSize == 1;
        }
        // For example, 2000×1500 at sample size 2 decodes to 1000×750. With ARGB_8888 that is
        // 3,000,000 bytes, and the candidate must allocate at least that.
        final int width = targetOptions.outWidth / sampleSize;
        final int height = targetOptions.outHeight / sampleSize;
        final int byteCount = width * height * getBytesPerPixel(candidate.getConfig());
        return byteCount <= candidate.getAllocationByteCount();
    }

    private static int getBytesPerPixel(final Bitmap.Config config) {
        if (config == Bitmap.Config.ARGB_8888) {
            return 4;
        } else if (config == Bitmap.Config.RGB_565 || config == Bitmap.Config.ARGB_4444) {
            return 2;
        }
        // Any other config, or none, counts as 1 byte per pixel.
        return 1;
    }

    /**
     * Empties the memory cache and deletes the disk cache.
     */
    public void clearCache() {
        clear();
        synchronized (diskCacheLock) {
            if (diskCache != null && !diskCache.isClosed()) {
                try {
                    // DiskLruCache.delete closes the cache and removes its stored values.
                    diskCache.delete();
                } catch (IOException e) {
                    L.error(TAG, "clearCache - " + e.getMessage(), e);
                }
                // With the field null, the next initDiskCache opens a fresh cache while params
                // still enable it.
                diskCache = null;
            }
        }
    }

    public void flush() {
        synchronized (diskCacheLock) {
            if (diskCache != null) {
                try {
                    diskCache.flush();
                } catch (IOException e) {
                    L.error(TAG, "flush - " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Closes the disk cache; the memory cache stays.
     */
    public void close() {
        synchronized (diskCacheLock) {
            if (diskCache != null) {
                try {
                    if (!diskCache.isClosed()) {
                        diskCache.close();
                    }
                } catch (IOException e) {
                    L.error(TAG, "close - " + e.getMessage(), e);
                }
                // Set to null so that initDiskCache, for example through onResume, opens the cache
                // again.
                diskCache = null;
            }
        }
    }

    /**
     * The MD5 of the key in hex, usable as a disk cache file name; the key's hash code if MD5 is not available.
     */
    private static String hashKeyForDisk(final String key) {
        try {
            // The key is encoded with the platform's default charset. MD5 gives 16 bytes, which
            // become 32 lowercase hex characters.
            final byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes());
            final StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // The mask turns a negative byte into 0-255, so each byte gives exactly two
                // digits; -1 gives "ff".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(key.hashCode());
        }
    }

    /**
     * The external cache directory if external storage is mounted or built in, else the internal one.
     */
    public static File getDiskCacheDir(final Context context, final String uniqueName) {
        File cacheDir = null;
        // External storage is used when it is mounted, or when it is built in and not removable.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            cacheDir = context.getExternalCacheDir();
        }
        if (cacheDir == null) {
            // getExternalCacheDir can return null, for example when the storage is unavailable,
            // and then the internal cache is used.
            cacheDir = context.getCacheDir();
        }
        return new File(cacheDir, uniqueName);
    }
}
