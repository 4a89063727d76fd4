package com.velrotor.reader.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ZipUtilsTest {

    @Test
    public void unzipRecreatesTheTemplatePackageTree() throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("manifest"));
            zip.write("{\"sets\":[]}".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("sets/"));
            zip.putNextEntry(new ZipEntry("sets/article/template.html"));
            zip.write("<html/>".getBytes(StandardCharsets.UTF_8));
        }
        final File dest = new File(RuntimeEnvironment.getApplication().getFilesDir(), "templates/demo/dd");

        ZipUtils.unzip(new ByteArrayInputStream(bytes.toByteArray()), dest);

        assertEquals("{\"sets\":[]}", FileUtils.readFileToString(new File(dest, "manifest"), StandardCharsets.UTF_8));
        assertEquals("<html/>", FileUtils.readFileToString(new File(dest, "sets/article/template.html"), StandardCharsets.UTF_8));
        assertTrue(new File(dest, "sets").isDirectory());
    }
}
