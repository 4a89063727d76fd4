/*
 * Stand-in for the publisher's content server (content folder part): the files it ships under
 * stubs/server/content/, read as they are or, for text files, with the placeholders {BASE} (the
 * server's own address) and {DAY0}, {DAY1}, {DAY2} (today, yesterday, the day before, yyyy-MM-dd)
 * filled in, so that editions and feeds are always current.
 */
package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;

final class Content {

    private final File root;
    private final String base;

    Content(final File root, final String base) {
        this.root = root;
        this.base = base;
    }

    File root() {
        return root;
    }

    /**
     * A file below the content folder, or null when it is missing.
     */
    File file(final String relativePath) throws IOException {
        final File file = new File(root, relativePath);
        return file.isFile() ? file : null;
    }

    byte[] bytes(final String relativePath) throws IOException {
        final File file = file(relativePath);
        if (file == null) {
            throw new IOException("No such content: " + relativePath);
        }
        return Files.readAllBytes(file.toPath());
    }

    String text(final String relativePath) throws IOException {
        return fill(new String(bytes(relativePath), StandardCharsets.UTF_8));
    }

    String fill(final String text) {
        final LocalDate today = LocalDate.now();
        return text.replace("{BASE}", base)
                .replace("{DAY0}", today.toString())
                .replace("{DAY1}", today.minusDays(1).toString())
                .replace("{DAY2}", today.minusDays(2).toString());
    }
}
