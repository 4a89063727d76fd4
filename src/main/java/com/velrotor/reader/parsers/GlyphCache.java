/*
 * Keeps parsed glyph lists in an LruCache keyed by URL. The cache object lives in a headless
 * fragment that retains its instance, so the same cache survives recreation of the hosting
 * activity. Callers get it through getInstance. ensureLoaded then reads and parses the stored file
 * through PageParser when the URL is absent and caches the result, and getGlyphs reads from the
 * cache. Size is counted in entries, not bytes: each list costs one, so maxSize caps the number of
 * lists held.
 */
package com.velrotor.reader.parsers;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

import androidx.collection.LruCache;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class GlyphCache {

	private static final String tag = "GlyphCache";

	private LruCache<String, List<Glyph>> cache;
	private GlyphCacheParams params;

	public GlyphCache(GlyphCacheParams cacheParams) {
		initCache(cacheParams);
	}

	/**
	 * Looks up the fragment by its tag and adds a new one if none exists. commitAllowingStateLoss
	 * lets the add go through even after the activity's state has been saved, where commit would
	 * throw IllegalStateException.
	 */
	private static RetainFragment getRetainFragment(FragmentManager fm) {
		RetainFragment fragment = (RetainFragment) fm.findFragmentByTag("GlyphCache");
		if (fragment == null) {
			fragment = new RetainFragment();
			fm.beginTransaction().add(fragment, "GlyphCache").commitAllowingStateLoss();
		}
		return fragment;
	}

	/**
	 * cacheParams is only used when the fragment holds no cache yet. An existing cache is returned
	 * with the parameters it was first built with.
	 */
	public static GlyphCache getInstance(FragmentManager fm, GlyphCacheParams cacheParams) {
		final RetainFragment mRetainFragment = getRetainFragment(fm);
		GlyphCache glyphCache = (GlyphCache) mRetainFragment.getData();
		if (glyphCache == null) {
			glyphCache = new GlyphCache(cacheParams);
			mRetainFragment.setData(glyphCache);
		}
		return glyphCache;
	}

	/**
	 * A retained fragment keeps the same object, and so the same data field, across configuration
	 * changes.
	 */
	public static class RetainFragment extends Fragment {
		private Object data;

		public Object getData() {
			return data;
		}

		public void setData(Object data) {
			this.data = data;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Make sure this Fragment is retained over a configuration change
			setRetainInstance(true);
		}
	}

	public static class GlyphCacheParams {
		/**
		 * This is an entry count, because sizeOf charges 1 per list.
		 */
		public int maxSize = 6;
	}

	/**
	 * Reads the '!'-terminated header, parses its four '#'-separated numbers, then decodes the
	 * vector commands with an x shift of sizeInfo[2] * xOffset, which parseVectorGlyphs scales by
	 * 16 again. Locking on Glyph.class lets only one parse run at a time across all instances. The
	 * reader is always closed, and null is returned on any IOException, including a header with
	 * the wrong number of fields.
	 */
	private static List<Glyph> parseGlyphs(Reader inputReader, int xOffset) {
		synchronized (Glyph.class) {
			final ArrayList<Glyph> glyphs = new ArrayList<Glyph>();
			final int[] sizeInfo = new int[4];

			char[] buffer = new char[30];
			try {
				// Read header information
				String sizeString = PageParser.readSizeInfo(inputReader, buffer);
				// Parse header information
				try {
					PageParser.parseSizeInfo(sizeInfo, sizeString);
				} catch (NumberFormatException nfe) {
					L.error(tag, nfe.getMessage(), nfe);
				}

				long startTimeParsingVector = System.nanoTime();
				// The header length is passed as the count of characters already consumed, so byte
				// positions in error messages match the file.
				PageParser.parseVectorGlyphs(inputReader, glyphs, sizeString.length(), sizeInfo[2] * xOffset);
				// Elapsed nanoseconds are divided by this resource integer for the timing log
				// only.
				int nanoSeconds = Application.getAppResources().getInteger(R.integer.nano_seconds_in_milliseconds);
				L.info(tag, "time_parsing_vector_format " + ((System.nanoTime() - startTimeParsingVector) / nanoSeconds));
			} catch (IOException exception) {
				L.error(tag, "error_parsing_content " + exception.getMessage(), exception);
				return null;
			} finally {
				if (inputReader != null) {
					try {
						inputReader.close();
					} catch (IOException ioe) {
						L.info(GlyphCache.tag, ioe.getMessage(), ioe);
					}
				}
			}
			return glyphs;
		}
	}

	/**
	 * Create a cache with a certain amount of allocated space.
	 * 
	 * @param cacheParams parameters holding the maximum cache size
	 */
	private void initCache(GlyphCacheParams cacheParams) {
		params = cacheParams;
		// sizeOf returns 1 for each non-null list, so with the default maxSize of 6 the seventh
		// put evicts the least recently used list.
		cache = new LruCache<String, List<Glyph>>(params.maxSize) {
			@Override
			protected int sizeOf(String key, List<Glyph> value) {
				int glyphSize = 0;
				if (value != null)
					glyphSize = 1;
				return glyphSize;
			}

			@Override
			protected void entryRemoved(boolean evicted, String key, List<Glyph> oldValue, List<Glyph> newValue) {
				// LruCache calls this for evictions, replacements, explicit removals and evictAll
				// alike.
				L.debug(tag, "Removed glyphs for " + key);
			}
		};
	}

	/**
	 * Returns null when storage has no content for the URL or when parsing fails. An x offset of 0
	 * means coordinates are used as stored.
	 */
	public static List<Glyph> loadGlyphs(String url) {
		final Storage storage = Storage.getStorage();
		if (storage.hasContent(url)) {
			List<Glyph> glyphs = null;
			FileInputStream stream = null;
			try {
				// Open, read and parse the file
				stream = storage.openFile(url, false);
				glyphs = parseGlyphs(
						new BufferedReader(new InputStreamReader(stream), Application.getAppResources().getInteger(R.integer.buffer_size_2k)), 0);
			} finally {
				if (stream != null)
					try {
						stream.close();
					} catch (IOException e) {
					}
			}
			return glyphs;
		}
		return null;
	}

	public void evictAll() {
		if (cache != null) {
			cache.evictAll();
		}
	}

	/**
	 * Synchronizing on the instance makes the check-load-put sequence atomic among ensureLoaded
	 * calls, so two threads cannot both load the same URL through here.
	 */
	public synchronized void ensureLoaded(String url) {
		// Check if it is in the cache already
		List<Glyph> glyphs = getGlyphs(url);
		if (glyphs == null) {
			// Read the file from the storage
			glyphs = loadGlyphs(url);
			// A failed load is not cached, so the next call retries the file.
			if (glyphs != null) {
				// Add to cache
				putGlyphs(url, glyphs);
			}
		}
	}

	public void putGlyphs(String url, List<Glyph> glyphs) {
		// Null keys or values are ignored, because LruCache.put rejects them with an exception.
		if (url != null && glyphs != null) {
			// Add it to the cache
			if (cache != null) {
				cache.put(url, glyphs);
			}
		}
	}

	public List<Glyph> getGlyphs(String url) {
		// Check if it is in the cache already
		if (cache != null) {
			return cache.get(url);
		}
		return null;
	}
}
