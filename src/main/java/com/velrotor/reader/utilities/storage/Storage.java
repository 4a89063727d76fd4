package com.velrotor.reader.utilities.storage;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StatFs;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.exception.HttpException;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.image.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;

import org.apache.commons.io.FileUtils;

/**
 * Abstract class for both internal and external datastorage.
 */
public abstract class Storage {

	private static final String TAG = Storage.class.getSimpleName();

	private static Storage instance = null;

	private static String storageLocation = null;

    protected Storage()
    {
    }

    public static Storage createStorage(String location)
    {
        // Any unknown or null location falls back to the primary external directory, the same as
        // "EXTERNAL".
        if ("SD_CARD".equals(location)) {
			return new ExternalStorage(1);
        } else if ("EXTERNAL".equals(location)) {
			return new ExternalStorage(0);
		} else if ("INTERNAL".equals(location)) {
            return new InternalStorage();
        } else {
			return new ExternalStorage(0);
		}
    }

    /**
     * Returns current storage instance
     *
     * @return the storage for the location stored in the preferences
     */
    public static Storage getStorage() {
        SharedPreferences prefs = Application.getAppContext().getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);
        // The instance is rebuilt whenever the stored location differs from the one it was built
        // with, so a preference change takes effect on the next call.
        String preferencesLocation = prefs.getString("storage_location", "EXTERNAL");

        //Create a new storage object if none exists or the stored location has changed
        if(!preferencesLocation.equals(storageLocation) || instance == null) {
            //Create instance
			instance = createStorage(preferencesLocation);

            //Store location that instance was made with
            storageLocation = preferencesLocation;
        }
		return instance;
    }


	/**
	 * Returns availbleBytes on SDK >= 18, else returns -1
	 *
	 * @param stat
	 * @return availbleBytes on SDK >= 18, else returns -1
	 */
	@TargetApi(18)
	public static long getAvailableBytes(StatFs stat)
	{
		// -1 means unknown below API 18, not zero bytes free.
		long bytesAvailable = -1;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{ // Check if API level is 18+
			bytesAvailable = stat.getAvailableBytes();
		}

		return bytesAvailable;
	}



	/**
	 * Gets the File from read directory
	 *
	 * @param path
	 *            The location of the (sub)directory
	 * @return A File to read from. The file could potentially be null if the root didn't exist
	 */
	public abstract File getFile(final String path);

	/**
	 * Write the stream to the path
	 *
	 * @param inputStream
	 * @param path
	 * @return num of bytes written to path
	 * @throws IOException
	 */
	public long writeStream(final InputStream inputStream, final String path) throws IOException
	{
		// -1 signals nothing was stored: storage not writable, zero bytes copied, or rename
		// failed.
		long totalWritten = -1;

		try
		{
			boolean isEnabled = isWritable();
			// Cannot proceed when the storage is not writable
			if (!isEnabled)
			{
				return totalWritten;
			}

			// Data goes to path + ".temp" first (for example "a/b.pdf.temp") and is renamed
			// afterwards. A failed copy therefore never replaces the existing file at path.
			File tempFile = null;
			try
			{
				// We write to a temp file first and then rename tempfile
				tempFile = getFile(path + ".temp");

				// Make sure we can write this down
				File parent = getParentFile(path);
				if (parent != null && !parent.exists() && !parent.mkdirs())
				{
					String errorMsg = Application.getAppResources().getString(R.string.log_error_creating_directory,
							parent.getAbsolutePath());
					L.error(TAG, errorMsg);
					throw new IOException(errorMsg);
				}

				// Delete any temporary file present
				if (tempFile.exists())
				{
					tempFile.delete();
				}

				// Do the write
				totalWritten = StreamHandling.copyStream(FileUtils.openOutputStream(tempFile), inputStream);

				// Make sure anything was written
				if (totalWritten <= 0)
				{
					// A zero-byte copy counts as failure, and the existing file at path stays
					// untouched.
					L.error(TAG, "No bytes written to temp file");
					return -1;
				}

				File writtenFile = getFile(path);

				// Delete old file
				if (writtenFile.exists())
				{
					// The old file is deleted before renaming because File.renameTo onto an
					// existing file is platform dependent. Between delete and rename, path has no
					// file.
					writtenFile.delete();
				}

				// Do the rename
				if (tempFile.renameTo(writtenFile))
				{
					// Good so far
				}
				else
				{
					L.error(TAG, "Error renaming temp file to " + path);
					// The old file was already deleted, so path is now empty.
					totalWritten = -1;
				}

			}
			catch (IOException e)
			{
				tempFile.delete();
				L.error(TAG, "error_writing_data_to_file " + tempFile);
				L.error(TAG, e.getMessage(), e);
				// The temp file is removed before rethrowing, so no partial .temp remains from
				// this attempt.
				throw e;
			}
		}
		finally
		{
			// The input stream is always closed, even on the early return when storage is not
			// writable. Callers must not reuse it.
			Utils.closeQuietly(inputStream);
		}

		return totalWritten;
	}

	/**
	 * Write the inputstream to the targeted path and return the inputstream represented as a FileInputStream
	 *
	 * @param inputStream
	 * @param path
	 * @param debug
	 * @return an inputstream representing the file at the given path
	 */
	public FileInputStream writeAndOpen(final InputStream inputStream, final String path, boolean debug)
	{
		if (inputStream != null)
		{
			try
			{
				// A failed write is only logged. The file at path is still opened, which may be
				// older content or give null.
				writeStream(inputStream, path);
			}
			catch (IOException e)
			{
				L.error(TAG, "IOException: " + e.getMessage(), e);
			}
		}

		return openFile(path, debug);
	}

	/**
	 * Return the file at the given path as a FileInputStream, downloading it from the url first
	 * if the path has no content in local storage.
	 * @return An inputstream representing the file
	 */
	public FileInputStream openOrDownload(final String url, final String path,	boolean debug) {
		FileInputStream result = null;
		if (url != null && path != null) {
			// Empty and missing files both count as having no content, so a zero-length file is
			// downloaded again.
			if (!hasContent(path)) {
				if (debug) {
					String log = Application.getAppResources().getString(R.string.log_debug_write_and_load_file, url);
					L.debug(TAG, log);
				}
				Response response = null;
				try {
					response = URLHelper.executeUrl(url);
					InputStream inputStream = response.body().byteStream();
					L.debug(TAG, "File " + path + " will load and be written to local storage");
					result = writeAndOpen(inputStream, path, debug);
				}
				catch (HttpException e) {
					// A 404 is expected for absent files and is not logged. result stays null.
					if (e.getStatusCode() != 404) {
						L.error(TAG, "HttpException: " + e.getMessage(), e);
					}
				}
				catch (IOException e) {
					L.error(TAG, "IOException: " + e.getMessage(), e);
				}
				finally {
					// The returned stream reads the local file, so closing the response here does
					// not affect it.
					Utils.closeQuietly(response);
				}
			} else {
				L.debug(TAG, "File " + path + " found in local storage");
				result = openFile(path, debug);
			}
		}
		return result;
	}

	/**
	 * Return the given path as a FileInputStream
	 *
	 * @return An inputstream representing the file or null if not found
	 */
	public FileInputStream openFile(final String path, final boolean debug)
	{
		// Returns null when storage is not readable or the file is missing. The caller owns the
		// returned stream and must close it.
		FileInputStream result = null;
		boolean enabled = isReadable();

		if (enabled)
		{
			try
			{
				result = new FileInputStream(getFile(path));
			}
			catch (FileNotFoundException e)
			{
				if (debug)
				{
					L.error(TAG, "error_file_not_found " + path);
				}
			}
		}

		return result;
	}

	/**
	 * Write a .nomedia file, prevents the content of that directory/subdirectories to be shown in galleries etc.
	 *
	 * @param context
	 */
	protected void createNoMediaFile(Context context)
	{
		// Create a nomedia file to make sure this content is not found
		File noMediaFile = getFile(".nomedia");
		File parent = getParentFile(".nomedia");
		// getFile returns null when the base directory is unavailable, and then nothing is
		// written.
		if (noMediaFile != null)
		{
			try
			{
				if (!noMediaFile.exists() && parent != null && this.isWritable())
				{
					if (parent.exists() || parent.mkdirs())
					{
						if (!noMediaFile.createNewFile())
						{
							L.warn(TAG, context.getString(R.string.log_warn_nomedia_file_not_written));
						}
					}
				}
			}
			catch (IOException e)
			{
				L.error(TAG, "error_writing_data_to_file " + noMediaFile);
			}
		}
	}

	/**
	 * Download url and write data to the storage based on path
	 *
	 * @param url
	 * @param path
	 */
	public void downloadToFile(final String url, final String path) {
		if (url == null || path == null)
			return;

		InputStream inputStream = null;
		Response response = null;
		try {
			response = URLHelper.executeUrl(url);
			inputStream = response.body().byteStream();
			L.debug(TAG, "File " + path + " will be written to local storage");
			// A null stream is skipped without error.
			if (inputStream != null) {
				try {
					writeStream(inputStream, path);
				}
				catch (IOException e) {
					L.error(TAG, "IOException: " + e.getMessage(), e);
				}
			}
		}
		catch (IOException e) {
			L.error(TAG, "IOException on URL: " + url);
			L.error(TAG, "IOException: " + e.getMessage(), e);
		}
		finally {
			// writeStream already closed the stream when it ran. This covers paths that fail
			// before reaching it.
			Utils.closeQuietly(inputStream);
			Utils.closeQuietly(response);
		}
	}


	/**
	 * Deletes the given file or directory, retrying once if the first attempt fails.
	 *
	 * @param fileOrDirectory
	 *            The File to delete
	 * @return true if the deletion succeeded
	 */
	public boolean deleteRecursively(final File fileOrDirectory) {
		if (this.isWritable())
		{
			try
			{
				FileUtils.forceDelete(fileOrDirectory);
			}
			catch (IOException e)
			{
				L.debug(TAG, e.getMessage(), e);
				try
				{
					// One retry only. true is returned only after an attempt succeeded, and false
					// when storage is not writable.
					FileUtils.forceDelete(fileOrDirectory);

				}
				catch (IOException e2)
				{
					L.error(TAG, e2.getMessage(), e2);
					return false;
				}
			}

			return true;
		}
		return false;
	}

	public abstract boolean isWritable();

	/**
	 * Returns the parent directory of the given path
	 * @param path
	 *            The location to the (sub)directory
	 * @return The (sub)directory, or null if {@code this} does not have a parent.
	 */
	protected File getParentFile(String path)
	{
		File fileObj = getFile(path);
		return fileObj == null ? null : fileObj.getParentFile();
	}

	/**
	 * Checks if the path has non-zero metadata.
	 *
	 * @param path
	 *            The location to the (sub)directory
	 * @return True if path has content, false otherwise
	 */
	public boolean hasContent(String path)
	{
		// A missing file also has length 0, so missing and empty both give false.
		return isReadable() && getFile(path).length() != 0;
	}

	protected abstract boolean isReadable();

	/**
	 * Get external storage root paths for access to non-primary SD card
	 *
	 * @return Array of root paths for the supported external storages
	 */
	public File[] getExternalDirs()
	{
		File[] dirs = null;
		boolean extSdCardAvailable;

		// Add external directroies depending on Android version
		// Run only if SDK is above 18
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			dirs = Application.getAppContext().getExternalFilesDirs(null);
		}
		else
		{
			boolean hasExtSdCard = new File("/storage/extSdCard/Android/data").exists() && new File("/storage/extSdCard/Android/data").canWrite();
			if (hasExtSdCard)
			{
				// Slot 1 is filled only when the fixed path exists as a directory or could be
				// created. Otherwise it stays null.
				dirs = new File[2];
				// This path is not permanent
				File mypath = new File("/storage/extSdCard/Android/data/" + Application.getAppContext().getPackageName() + "/files");

				// Add it if the storage was writable
				if (mypath != null && (!mypath.mkdirs() && !mypath.isDirectory()))
				{
					extSdCardAvailable = false;
				}
				else
				{
					extSdCardAvailable = true;
				}
				dirs[1] = extSdCardAvailable ? mypath : null;
			}
			if (dirs == null)
			{
				dirs = new File[1];
			}
			// The primary dir can be null when external storage is unavailable. The array has
			// length 1 or 2.
			dirs[0] = Application.getAppContext().getExternalFilesDir(null);
		}

		return dirs;
	}

	/**
	 * Counts the number of files in a path
	 *
	 * @param absolutePath
	 * 			The path which to get the numbers from
	 * @return The number of files
	 */
	public int countFiles(String absolutePath)
	{
		int files = 0;

		if (this.isReadable())
		{
			File folder = getFile(absolutePath);

			// listFiles is null when the path is missing or not a directory, giving 0.
			if (folder.listFiles() != null && folder.listFiles().length > 0) {
				for (File f : folder.listFiles()) {
					// Only regular files directly in the folder are counted. Subdirectories and
					// their contents are not.
					if (f.isFile()) {
						files++;
					}
				}
			}
		}
		else
		{
			// -1 distinguishes unreadable storage from an empty folder.
			files = -1;
		}

		return files;
	}

	/**
	 * Deletes file at path
	 * @param path
	 * @return true if the file doesn't exist or if .delete() was successful
	 */
	public boolean removeFile(String path) {
		File file = getFile(path);
		// An already absent file counts as removed. false is returned when the base directory is
		// unavailable or delete fails.
		return file != null && (!file.exists() || file.delete());
	}

}
