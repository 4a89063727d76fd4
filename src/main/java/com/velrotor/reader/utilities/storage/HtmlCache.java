package com.velrotor.reader.utilities.storage;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import androidx.collection.LruCache;

import com.jakewharton.disklrucache.DiskLruCache;
import com.velrotor.reader.utilities.L;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Cache for downloaded HTML pages, with support for disk caching and memory caching.
 */
public class HtmlCache {

	private LruCache<String, String> memoryCache;

	private DiskLruCache diskCache;

	private HtmlCacheParams params;

	private final Object lock = new Object();

	/**
	 * Starts true, so getHtmlFromDiskCache blocks until initDiskCache has run at least once. When
	 * initOnCreate is false, the owner must call initDiskCache.
	 */
	private boolean initializing = true;


	public HtmlCache(HtmlCacheParams cacheParams) {
		init(cacheParams);
	}

	/**
	 * Returns the usable space of the given path in bytes.
	 */
	@TargetApi(9)
	public static long getUsableSpace(File path) {
		return path.getUsableSpace();
	}


	public static class HtmlCacheParams {

		/**
		 * In kilobytes, because sizeOf returns kilobytes: 5 * 1024 = 5120 KB, which is 5 MB.
		 */
		public int memCacheSize = 5 * 1024;

		/**
		 * In bytes: 10 * 1024 * 1024 = 10,485,760.
		 */
		public int diskCacheSize = 10 * 1024 * 1024;

		public File cacheDir;

		public boolean memoryCacheEnabled = true;

		public boolean diskCacheEnabled = true;

		public boolean initOnCreate = false;

		/**
		 * Create a set of cache parameters that can be provided to
		 * {@link HtmlCache#getOrCreate(android.app.FragmentManager, HtmlCache.HtmlCacheParams)} or
		 * {@link HtmlCache#HtmlCache(HtmlCache.HtmlCacheParams) use on HtmlCache construct}.
		 *
		 * @param context A context to use.
		 * @param diskCacheDirectoryName The filecache where to cache files
		 */
		public HtmlCacheParams(Context context, String diskCacheDirectoryName) {
			cacheDir = getDiskCacheDir(context, diskCacheDirectoryName);
		}

		/**
		 * Sets the memory cache size based on a percentage of the max available VM memory.
		 * Eg. setting percent to 0.2 would set the memory cache to one fifth of the app's
		 * available memory. Throws {@link IllegalArgumentException} if percent is < 0.01
		 * or > .8.
		 * memCacheSize is stored in kilobytes instead of bytes as this will eventually be passed
		 * to construct a LruCache which takes an int in its constructor.
		 *
		 * @param percent Percent of app's memory to use for memory cache
		 */
		public void setMemCacheSizePercent(float percent) {
			if (percent < 0.01f || percent > 0.8f) {
				throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
						+ "between 0.01 and 0.8 (inclusive)");
			}
			// Converted to kilobytes. With a 64 MB heap (67,108,864 bytes) and percent 0.2:
			// 13,421,772.8 / 1024 rounds to 13107.
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}

	public static class RetainFragment extends Fragment {

		// store HtmlCache here.
		private Object retained;

		/**
		 * Get the stored HtmlCache to restore.
		 *
		 */
		public Object getRetained() {
			return retained;
		}

		/**
		 * Set the stored HtmlCache to restore.
		 *
		 */
		public void setRetained(Object handle) {
			this.retained = handle;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Remember variables across screen orientation changes
			setRetainInstance(true);
		}
	}


	private static RetainFragment getRetainFragment(FragmentManager fragmentManager) {

		// The tag must match the one used in add below, or every call creates a new fragment and a
		// new cache.
		RetainFragment mRetainFragment = (RetainFragment) fragmentManager.findFragmentByTag("HtmlCache");

		// If no retain fragment is found, create one.
		if (mRetainFragment == null) {
			mRetainFragment = new RetainFragment();
			// commitAllowingStateLoss lets this run after the activity has saved its state.
			fragmentManager.beginTransaction().add(mRetainFragment, "HtmlCache").commitAllowingStateLoss();
		}
		return mRetainFragment;
	}

	/**
	 * An instance already kept in the retained fragment is returned as is, and cacheParams is then
	 * ignored.
	 */
	public static HtmlCache getOrCreate(FragmentManager fragmentManager, HtmlCacheParams cacheParams) {

		HtmlCache htmlCache;

		RetainFragment mRetainFragment = getRetainFragment(fragmentManager);

		htmlCache = (HtmlCache) mRetainFragment.getRetained();

		if (htmlCache == null) {
			htmlCache = new HtmlCache(cacheParams);
			mRetainFragment.setRetained(htmlCache);

		}

		return htmlCache;
	}

	@TargetApi(8)
	public static File getExternalCacheDir(Context context) {
		return context.getExternalCacheDir();
	}

	/**
	 * Get a usable cache directory (external if available, internal otherwise).
	 *
	 * @param context The context to use
	 * @param uniqueName The name of the cache subdirectory
	 *
	 * @return The cache dir
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		// Check if media is mounted or storage is built-in, if so, try and use external cache dir
		// otherwise use internal cache dir
		final String cachePath =
				(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
						|| !isExternalStorageRemovable())
						&& getExternalCacheDir(context) != null ? getExternalCacheDir(context).getPath() : context.getCacheDir()
						.getPath();

		// Uses the external cache dir when media is mounted or storage is built in and the dir
		// exists. Otherwise it uses the internal cache dir.
		return new File(cachePath + File.separator + uniqueName);
	}

	/**
	 * A hashing method that changes a string (like a URL) into a hash suitable for using as a
	 * disk filename.
	 *
	 * @param key The key used to store the file
	 */
	public static String hashKeyForDisk(String key) {
		String cacheKey;
		try {
			// key must not be null. MD5 gives 16 bytes, which become 32 hex characters. Without
			// MD5, the decimal hashCode is used instead, and it can start with "-".
			final MessageDigest mDigest = MessageDigest.getInstance("MD5");
			mDigest.update(key.getBytes());
			cacheKey = bytesToHex(mDigest.digest());
		}
		catch (NoSuchAlgorithmException e) {
			cacheKey = String.valueOf(key.hashCode());
		}
		return cacheKey;
	}

	private static String bytesToHex(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			final String hex = Integer.toHexString(0xFF & bytes[i]);
			// Pads single-digit values so every byte takes two characters: byte 0x0A gives "a",
			// written as "0a".
			if (hex.length() == 1) {
				builder.append('0');
			}
			builder.append(hex);
		}
		return builder.toString();
	}

	/**
	 * Check if external storage is built-in or removable.
	 *
	 * @return True if external storage is removable (like an SD card), false
	 *         otherwise.
	 */
	@TargetApi(9)
	public static boolean isExternalStorageRemovable() {
		return Environment.isExternalStorageRemovable();
	}

	private void init(HtmlCacheParams cacheParams) {
		params = cacheParams;
		if (params.memoryCacheEnabled) {
			memoryCache = new LruCache<String,String>(params.memCacheSize) {
				/**
				 * Measure item size in kilobytes rather than units which is more
				 * practical for a HTML cache
				 */
				@Override
				protected int sizeOf(String key, String html) {
					// Size is measured in whole kilobytes with integer division, matching
					// memCacheSize. A 3000-byte page counts as 2, and pages under 1024 bytes count
					// as 0, so they never push anything out.
					return html.getBytes().length  / 1024;
				}
			};
		}
		if (cacheParams.initOnCreate) {
			initDiskCache();
		}
	}


	/**
	 * Convert InputStream to String
	 * @param stream The inputstream to read
	 * @return The content of the inputstream, "" if the file was empty
	 */
	public String readStream(InputStream stream) {
		String html = null;
		try {
			// available() only reports bytes readable without blocking, and zero here yields "".
			if (stream.available() > 0) {
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				byte[] buffer = new byte[stream.available()];
				int read;
				while ((read = stream.read(buffer)) != -1) {
					content.write(buffer, 0, read);
				}
				stream.close();
				html = new String(content.toByteArray());
			}
		}
		catch (IOException e) {
			L.error("HtmlCache","IOException: " + e.getMessage(), e);
		}
		// Never returns null: both an empty stream and an IOException give "".
		return html == null ? "" : html;
	}


	/**
	 * Initialize the disk cache
	 */
	public void initDiskCache() {
		synchronized (lock) {
			if (diskCache == null
					|| diskCache.isClosed()) {
					File diskCacheDir = params.cacheDir;
					if (params.diskCacheEnabled && diskCacheDir != null) {
						if (!diskCacheDir.exists()) {
							diskCacheDir.mkdirs();
						}
						// The disk cache is only created when free space exceeds diskCacheSize.
						// Otherwise it stays null and only the memory cache is used.
						if (HtmlCache.getUsableSpace(diskCacheDir) > params.diskCacheSize) {
							try {
								diskCache = DiskLruCache.open(diskCacheDir, 1, 1, params.diskCacheSize);
							}
							catch (IOException e) {
								// Clearing cacheDir makes later initDiskCache calls skip disk
								// creation for this params object.
								params.cacheDir = null;
								L.error("HtmlCache","initDiskCache - " + e);
							}
						}
					}
			}
			// Cleared and waiters woken even when no disk cache was created, so blocked readers
			// continue and find diskCache null.
			initializing = false;
			lock.notifyAll();
		}
	}

	/**
	 * Removes the html from cache
	 * @param key The url that's used as a key
	 */
	public void remove(String key) {
		if (key != null) {

			// Memory removal happens outside the lock; only disk access is guarded by it.
			if (memoryCache != null) {
				memoryCache.remove(key);
			}

			synchronized (lock) {
				if (diskCache != null) {
					String hash = hashKeyForDisk(key);
					try {
						diskCache.remove(hash);
					}
					catch (IOException e) {
						L.error("HtmlCache","removeHtmlFromCache - " + e);
					}
					catch (Exception e) {
						L.error("HtmlCache","removeHtmlFromCache - " + e);
					}
				}
			}
		}
	}

	/**
	 * Adds html to the given cache
	 *
	 * @param url The key used for storing the data
	 * @param html The webpage
	 */
	public void addHtmlToCache(String url, String html) {
		// Null url or html is ignored, and nothing is cached.
		if (url == null || html == null)
			return;

		if (memoryCache != null) {
			memoryCache.put(url, html);
		}

		synchronized (lock) {
			if (diskCache != null) {

				String key = hashKeyForDisk(url);
				OutputStream out = null;
				DiskLruCache.Editor editor = null;
				try {
					DiskLruCache.Snapshot snapshot = diskCache.get(key);
					// An existing disk entry is left unchanged. Only the memory cache receives the
					// new html for that url.
					if (snapshot == null) {
						editor = diskCache.edit(key);
						if (editor != null) {
							out = editor.newOutputStream(0);
							out.write(html.getBytes());

							editor.commit();
							out.close();
						}
					}
					else {
						// Only the stream from the snapshot is closed here.
						snapshot.getInputStream(0).close();
					}
				}
				catch (IOException e) {
					L.error("HtmlCache","addHtmlToCache - " + e);

				}
				catch (Exception e) {
					L.error("HtmlCache","addHtmlToCache - " + e);
				}
				finally {
					try {
						if (out != null) {
							// Covers the path where write throws before the close in the try
							// block.
							out.close();
						}
					}
					catch (IOException e) {}
					// A failed write leaves the entry free for later edits of that key.
					if (editor != null) {
						editor.abortUnlessCommitted();
					}
				}

			}
		}
	}

	/**
	 * Get the cached html, if it exists, return it.
	 */
	public String getFromMemoryCache(String url) {
		String cacheHtml = null;
		if (memoryCache != null) {
			cacheHtml = memoryCache.get(url);
		}
		if (cacheHtml != null) {
			L.info("HtmlCache", "Memory cache hit on " + url);
		}
		return cacheHtml;
	}

	/**
	 * Clears all the cache
	 */
	public void clearCache() {
		if (memoryCache != null) {
			memoryCache.evictAll();
		}

		synchronized (lock) {
			if (diskCache != null && !diskCache.isClosed()) {
				// Readers arriving from here on block until initDiskCache clears the flag again.
				initializing = true;

				try {
					diskCache.delete();
				}
				catch (IOException e) {
					L.error("HtmlCache","clearCache - " + e);
				}
				diskCache = null;
				// Recreates an empty disk cache in the same directory and wakes any readers
				// blocked in getHtmlFromDiskCache.
				initDiskCache();
			}
		}
	}

	/**
	 * Gets html from diskCache
	 * @param url The url to the webpage
	 * @return The webpage
	 */
	public String getHtmlFromDiskCache(String url) {

		String html = null;
		String key = hashKeyForDisk(url);
		synchronized (lock) {
			// Wait until the disk cache has been initialized
			while (initializing) {
				try {
					// wait releases the lock so initDiskCache can enter. The loop rechecks the
					// flag after every wakeup, and an interrupt does not end the wait.
					lock.wait();
				}
				catch (InterruptedException e) {}
			}

			if (diskCache != null) {
				InputStream inputStream = null;
				try {
					DiskLruCache.Snapshot snapshot = diskCache.get(key);
					if (snapshot != null) {
						inputStream = snapshot.getInputStream(0);

						if (inputStream != null) {
							html = readStream(inputStream);
						}
					}
				}
				catch (IOException e) {
					L.error("HtmlCache","getHtmlFromDiskCache - " + e);
				}
				finally {
					try {
						if (inputStream != null) {
							inputStream.close();
						}
					}
					catch (IOException e) {}
				}
			}
		}

		return html;
	}

	/**
	 * Flushes the disk cache associated with this HtmlCache object
	 */
	public void flush() {
		synchronized (lock) {
			if (diskCache != null) {
				try {
					diskCache.flush();
				}
				catch (IOException e) {
					L.error("HtmlCache","flush - " + e);
				}
			}
		}
	}

	/**
	 * Closes the disk cache associated with this HtmlCache object.
	 */
	public void close() {
		synchronized (lock) {
			if (diskCache != null) {
				try {
					if (!diskCache.isClosed()) {
						diskCache.close();
						// Once nulled, later disk reads return null and writes skip the disk.
						diskCache = null;
					}
				}
				catch (IOException e) {
					L.error("HtmlCache","close - " +e);
				}
			}
		}
	}

}
