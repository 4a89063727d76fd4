/*
 * Decodes a text vector format into Glyph objects. A header that ends in '!' holds four
 * '#'-separated integers. The body is a stream of one-letter commands: S sets a paint from six hex
 * digits, B starts a path, M, L and C add segments from packed 8-hex-digit coordinates, F finishes
 * the path as a glyph, and G reuses an earlier path with a new size. byteCount follows the reader
 * position so that path offsets recorded at B match the offsets G refers to, and so errors report
 * where they occurred.
 */
package com.velrotor.reader.parsers;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.Log;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class PageParser {

    private static final String tag = PageParser.class.getSimpleName();

    private static final Path scratchPath = new Path();

    private PageParser() {

    }

    /**
     * Parsing char array into int.
     *
     * @param content array to parse into int.
     * @param radix   the radix used ie. 16 for hex.
     * @return the int value based on a negatively summing algorithm.
     */
    private static int parseRadixDigits(char[] content, int radix) {
        // Accumulates negatively and negates at the end, so wrap-around still yields the 32-bit
        // pattern. For example, "0001000A" gives 65546, which the callers split into x=1 and y=10.
        int value = 0;
        int len = content.length;
        for (int i = 0; i < len; i++) {
            value = value * radix - Character.digit(content[i], radix);
        }
        return -value;
    }

    /**
     * Reads one character at a time until '!' or end of stream, and returns the text before the
     * terminator with the terminator consumed. End of stream is detected because read() returns
     * -1, which casts to the char compared here.
     */
    public static String readSizeInfo(Reader reader, char[] headerBuffer) throws IOException {
        // Read header information
        int charBufferSize = headerBuffer.length;
        int i = 0;
        while (i < charBufferSize) {
            headerBuffer[i] = (char) reader.read();
            if (headerBuffer[i] == '!' || headerBuffer[i] == (char) -1)
                break;
            i++;
        }

        // i only reaches the buffer length when the buffer filled without a terminator, which is
        // 30 characters for the current callers.
        if (i < charBufferSize) {
            return new String(headerBuffer, 0, i);
        } else {
            throw new IOException("Error reading size information");
        }
    }

    /**
     * bytesRead is the header length, and the +1 accounts for the '!', so byteCount starts at the
     * offset of the first body character. Each case then adds the characters it consumed.
     */
    public static void parseVectorGlyphs(Reader reader, List<Glyph> glyphs, int bytesRead, int xOffset) throws IOException {
        int byteCount = bytesRead + 1;
        // Finished paths are stored under the offset of their B command, which is the number a
        // later G names in its first field.
        Map<Integer, Path> paths = new TreeMap<Integer, Path>();
        Path path = null;
        Paint paint = null;
        int nextChar;
        int x, y, x2, y2, x3, y3;

        int currentByte = 0;

        char[] vectorColorBuffer = new char[6];
        char[] vectorCoordinateBuffer = new char[8];
        char[] vectorBuffer = new char[30];
        int[] size = new int[4];

        // The caller already multiplied by the header's third field. For example, 100 * 1 becomes
        // 1600 here and is added to every x.
        xOffset *= 16;
        while ((nextChar = reader.read()) != -1) {
            switch ((char) nextChar) {
                case 'S':
                    // The six characters become "#RRGGBB" for Color.parseColor. An invalid color
                    // makes it throw IllegalArgumentException, which is not an IOException. 7
                    // counts the S plus six digits.
                    reader.read(vectorColorBuffer);
                    paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                    paint.setAntiAlias(true);
                    paint.setColor(Color.parseColor("#" + new String(vectorColorBuffer)));
                    byteCount += 7;
                    break;
                case 'B': // BEGIN PATH
                    // currentByte records the offset of this B before the counter moves past it.
                    // M, L, C and F all need a preceding B, because path starts out null.
                    path = new Path();
                    currentByte = byteCount++;
                    break;
                case 'M': // MOVE_TO
                    reader.read(vectorCoordinateBuffer);
                    int moveToInfo = parseRadixDigits(vectorCoordinateBuffer, 16);
                    // The arithmetic shift keeps the sign, so the high four digits are a signed
                    // 16-bit x (FFFF gives -1), while the mask makes the low four an unsigned y
                    // from 0 to 65535.
                    x = (moveToInfo >> 16);
                    y = moveToInfo & 0xFFFF;
                    x += xOffset;
                    path.moveTo(x, y);
                    byteCount += 9;
                    break;
                case 'L': // LINE_TO
                    reader.read(vectorCoordinateBuffer);
                    int lineToInfo = parseRadixDigits(vectorCoordinateBuffer, 16);
                    x2 = (lineToInfo >> 16);
                    y2 = lineToInfo & 0xFFFF;
                    x2 += xOffset;
                    path.lineTo(x2, y2);
                    byteCount += 9;
                    break;
                case 'C': // CUBIC_TO
                    reader.read(vectorCoordinateBuffer);
                    int cubCoordinateOne = parseRadixDigits(vectorCoordinateBuffer, 16);
                    x = (cubCoordinateOne >> 16);
                    y = cubCoordinateOne & 0xFFFF;

                    reader.read(vectorCoordinateBuffer);
                    int cubCoordinateTwo = parseRadixDigits(vectorCoordinateBuffer, 16);
                    x2 = (cubCoordinateTwo >> 16);
                    y2 = cubCoordinateTwo & 0xFFFF;
                    reader.read(vectorCoordinateBuffer);

                    int cubCoordinateThree = parseRadixDigits(vectorCoordinateBuffer, 16);
                    x3 = (cubCoordinateThree >> 16);
                    y3 = cubCoordinateThree & 0xFFFF;
                    // 25 is the C plus three 8-digit coordinates.
                    byteCount += 25;

                    x += xOffset;
                    x2 += xOffset;
                    x3 += xOffset;
                    path.cubicTo(x, y, x2, y2, x3, y3);
                    break;
                case 'F': // FILL
                    // The glyph takes the current paint, which is shared by every glyph until the
                    // next S.
                    paths.put(currentByte, path);
                    Glyph vectorGlyph = new Glyph(path, paint);
                    glyphs.add(vectorGlyph);
                    byteCount++;
                    break;
                case 'G': // GET_GLYPH
                    // Read the size info
                    String sizeString = readSizeInfo(reader, vectorBuffer);
                    parseSizeInfo(size, sizeString);

                    Path vecPath = paths.get(size[0]);
                    float width = size[2], height = size[3];
                    PointF dimension = new PointF(width, height);

                    Glyph vectorGlyphFromCache = new Glyph(vecPath, dimension, paint);
                    glyphs.add(vectorGlyphFromCache);
                    // +1 for the G and +1 for the ! in the end of the letter
                    byteCount += sizeString.length() + 1 + 1;
                    break;
                default:
                    // Any other character ends parsing, including whitespace or newlines between
                    // commands.
                    throw new IOException("Error parsing content read '" + (char) nextChar + "', at byte " + byteCount);
            }
        }
    }

    /**
     * Expects exactly three '#' separators, and the fourth field runs to the end of the string.
     * For example, "5#0#120#80" fills [5, 0, 120, 80]. Fewer separators, or a fourth one, throw
     * IOException. A field that is not a number is logged, and its slot is left unchanged.
     */
    public static void parseSizeInfo(int[] sizeInfo, String sizeString) throws IOException {
        int pos = 0;
        boolean parsing = true;
        int parsedParameters = 0;

        /*
        * If we didn't get anything there is no information to parse. Throw an error
        * since there is no way to know the size and offset of glyphs in the file.
        */
        if (sizeString == null) {
            throw new IOException("Size information string is null");
        }

        // Stops at a fourth separator, which the check below then throws for.
        while (parsing && parsedParameters < 4) {
            int endPos = sizeString.indexOf('#', pos);
            if (endPos == -1) {
                // No more '#' separators
                parsing = false;
            } else {
                // Get child string
                String childString = sizeString.substring(pos, endPos);
                try {
                    sizeInfo[parsedParameters] = Integer.parseInt(childString);
                } catch (NumberFormatException nfe) {
                    Log.w(tag, "Unable to parse number: " + childString);
                }

                parsedParameters++;
                pos = endPos + 1;
            }
        }

        if (parsedParameters == 3) {
            int endPos = sizeString.length();
            // A trailing '#' as in "1#2#3#" makes this field empty, so it is logged and the fourth
            // slot stays unchanged.
            String childString = sizeString.substring(pos, endPos);
            try {
                sizeInfo[parsedParameters] = Integer.parseInt(childString);
            } catch (NumberFormatException nfe) {
                Log.w(tag, "Unable to parse number: " + childString);
            }
        } else {
            throw new IOException("Size information string is to short");
        }
    }
}
