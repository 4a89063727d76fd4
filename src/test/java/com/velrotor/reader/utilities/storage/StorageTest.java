/*
 * Runs Robolectric tests that check how Storage.getStorage chooses internal or external storage
 * from the "storage_location" value in the "reader_preferences" shared preferences, and how files
 * are written, replaced, read, counted, removed and deleted below that storage. Before each test,
 * reflection clears Storage's static instance and storageLocation fields, so each test chooses its
 * storage again. The helpers set the preference, wrap a string as a UTF-8 stream, and read a
 * stream back into a string and close it.
 */
package com.velrotor.reader.utilities.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Before
    public void forgetStorageOfEarlierTests() throws Exception {
        // The chosen storage is kept in statics, which outlive each test's app directories
        for (String name : new String[] { "instance", "storageLocation" }) {
            Field field = Storage.class.getDeclaredField(name);
            field.setAccessible(true);
            // Passing null as the target works only because both fields are static.
            field.set(null, null);
        }
    }

    private static void setLocation(final String location) {
        RuntimeEnvironment.getApplication().getSharedPreferences("reader_preferences", Context.MODE_PRIVATE)
                .edit().putString("storage_location", location).commit();
    }

    private static InputStream text(final String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(final InputStream in) throws IOException {
        try {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    @Test
    public void writesReplacesAndReadsFilesInExternalStorageByDefault() throws IOException {
        final Storage storage = Storage.getStorage();
        assertTrue(storage instanceof ExternalStorage);

        // writeStream returns the number of bytes written: "first" is 5 UTF-8 bytes and "second"
        // is 6, and the second call replaces the file at the same path.
        assertEquals(5, storage.writeStream(text("first"), "demo/1234/info.json"));
        assertEquals(6, storage.writeStream(text("second"), "demo/1234/info.json"));

        assertTrue(storage.hasContent("demo/1234/info.json"));
        // The write leaves no "info.json.temp" file beside the target.
        assertFalse(storage.getFile("demo/1234/info.json.temp").exists());
        assertEquals("second", read(storage.openFile("demo/1234/info.json", false)));
        // A ".nomedia" file is expected at the storage root once something has been written.
        assertTrue(storage.getFile(".nomedia").exists());
    }

    @Test
    public void emptyStreamKeepsTheStoredFileAndMissingFilesGiveNothing() throws IOException {
        final Storage storage = Storage.getStorage();
        storage.writeStream(text("kept"), "a/page.png");

        // An empty stream gives -1, and the file keeps its earlier "kept" content.
        assertEquals(-1, storage.writeStream(text(""), "a/page.png"));
        assertEquals("kept", read(storage.openFile("a/page.png", false)));
        assertFalse(storage.hasContent("a/missing.png"));
        // A missing file gives null from openFile rather than an exception.
        assertNull(storage.openFile("a/missing.png", false));
    }

    @Test
    public void internalLocationStoresInTheFilesDirAndFollowsThePreference() throws IOException {
        setLocation("INTERNAL");
        final Storage internal = Storage.getStorage();
        assertTrue(internal instanceof InternalStorage);
        // getFile(null) gives the storage root itself, which for INTERNAL is the app's files dir.
        assertEquals(RuntimeEnvironment.getApplication().getFilesDir(), internal.getFile(null));

        internal.writeStream(text("x"), "templates/manifest");
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "templates/manifest").isFile());

        // getStorage is asked again after the preference changes, and it must follow the new value
        // rather than keep the internal store it returned before.
        setLocation("EXTERNAL");
        assertTrue(Storage.getStorage() instanceof ExternalStorage);
    }

    @Test
    public void countsRemovesAndDeletesFolders() throws IOException {
        // Here the location name goes straight to createStorage rather than through the
        // preference.
        final Storage storage = Storage.createStorage("INTERNAL");
        storage.writeStream(text("1"), "demo/1234/p1.png");
        storage.writeStream(text("2"), "demo/1234/p2.png");
        storage.writeStream(text("3"), "demo/1234/sub/p3.png");

        // Regular files only: the sub folder does not count
        assertEquals(2, storage.countFiles("demo/1234"));

        assertTrue(storage.removeFile("demo/1234/p1.png"));
        // Removing a file that is already gone still returns true.
        assertTrue(storage.removeFile("demo/1234/p1.png"));
        assertEquals(1, storage.countFiles("demo/1234"));

        final File folder = storage.getFile("demo/1234");
        assertTrue(storage.deleteRecursively(folder));
        assertFalse(folder.exists());
        // Once the folder is deleted, counting it gives 0.
        assertEquals(0, storage.countFiles("demo/1234"));
    }
}
