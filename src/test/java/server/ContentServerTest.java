package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The stand-in's own rules, over plain HTTP: what the app's parsers read is tested through the
 * app's classes elsewhere.
 */
public class ContentServerTest {

    @BeforeClass
    public static void startServer() {
        ContentServer.start();
    }

    private static String get(final String path) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(ContentServer.BASE + path).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    private static int status(final String path) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(ContentServer.BASE + path).openConnection();
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    @Test
    public void unknownAndAnonymousUsersGetOnlyFreeEditions() throws IOException {
        assertTrue(get("/authenticate?customer=reader&catalog=1003&user=nobody@example.org&password=harbour42").contains("\"error\""));
        assertTrue(get("/authenticate?customer=reader&catalog=1003&user=&password=").contains("\"error\""));
        assertFalse(get("/authenticate?customer=reader&catalog=1001&user=&password=").contains("\"error\""));
    }

    @Test
    public void pageFilesExistForThePagesOfAKnownEdition() throws IOException {
        assertEquals(200, status("/pages/reader/2002/page/4.png"));
        assertEquals(200, status("/pages/reader/2002/vector/1.vec"));
        assertEquals(404, status("/pages/reader/2002/thumb/5.png"));
        assertEquals(404, status("/pages/reader/9999/thumb/1.png"));
    }

    @Test
    public void searchFindsArticlesHoldingEveryWord() throws IOException {
        final String results = get("/search?q=Harbour%20bridge&customers=reader");
        assertTrue(results.contains("<results>1</results>"));
        assertTrue(results.contains("<catalog>1003</catalog><page>1</page>"));
        assertTrue(get("/search?q=zebra").contains("<results>0</results>"));
    }

    @Test
    public void shareTokensAreNewEachTimeAndOpenTheSharedPage() throws IOException {
        final String token = get("/share/token?customer=reader&article=7&key=k");
        assertFalse(token.equals(get("/share/token?customer=reader&article=7&key=k")));
        assertEquals(200, status("/share/reader/1003/7?token=" + token));
        assertEquals(404, status("/share/reader/1003/8?token=" + token));
    }

    @Test
    public void everyUrlResourceUsesTheServersPort() throws IOException {
        final String urls = new String(Files.readAllBytes(Paths.get("src/main/res/values/urls.xml")), StandardCharsets.UTF_8);
        final String host = "127.0.0.1:" + ContentServer.PORT;
        final int all = urls.split("http://", -1).length - 1;
        final int ours = urls.split("http://" + Pattern.quote(host) + "/", -1).length - 1;
        // the share link takes its host from share_hostname
        assertEquals(all - 1, ours);
        assertTrue(urls.contains("http://%1$s/") && urls.contains("\"share_hostname\">" + host + "<"));
        assertTrue(ours > 10);
    }
}
