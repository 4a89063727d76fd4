package com.velrotor.reader.utilities;

import com.velrotor.reader.utilities.image.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamHandling {

    private static final String TAG = StreamHandling.class.getSimpleName();

    private StreamHandling() {
    }

    /**
     * Copies the contents of an input stream to an output stream. Both streams are closed.
     *
     * @param out where to stream data
     * @param from where to read the stream from
     * @return the total number of bytes read/writter.
     * @throws java.io.IOException
     */
    public static long copyStream(OutputStream out, InputStream from) throws IOException {

        long bytesCopied = 0;
        byte[] barray = new byte[8192];
        BufferedInputStream bin = new BufferedInputStream(from, 8192);
        try {
            int bytesRead = -1;
            while ((bytesRead = bin.read(barray)) != -1) {
                out.write(barray, 0, bytesRead);
                bytesCopied += bytesRead;
            }
            out.flush();
        } catch (IOException e) {
            L.error(TAG, "IOException: " + e.getMessage(), e);
            throw e;
        } finally {
            // Both streams are closed even on failure. After this call, the caller must not use
            // out or from again.
            bin.close();
            // Only out is null-checked. A null out would already have failed at write or flush.
            if (null != out) {
                out.close();
            }
        }
        return bytesCopied;
    }

    /**
     * Read input stream into a string. Stream closed.
     *
     * @param in the stream to read from
     * @return the read string
     */
    public static String readStreamToString(final InputStream in) throws IOException {

        String readString = null;

        if (in == null) {
            return null;
        }

        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int nRead;
            // Reads one byte per call. The stream is not wrapped in a buffer here.
            while ((nRead = in.read()) != -1) {
                buffer.write(nRead);
            }
            byte[] bytes = buffer.toByteArray();
            // Decoded with the platform default charset; an empty stream gives "".
            readString = new String(bytes);
        }
        finally {
            Utils.closeQuietly(in);
        }

        return readString;

    }

}
