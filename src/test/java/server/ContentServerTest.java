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
import java.time.LocalDate;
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
    public void kioskListsTheFolderNewestFirstWithCurrentDates() throws IOException {
        final String today = LocalDate.now().toString();
        final String yesterday = LocalDate.now().minusDays(1).toString();
        final String north = get("/kiosk.xml?customer=reader&folder=north");
        assertEquals(3, north.split("<item>").length - 1);
        assertTrue(north.indexOf("<published>" + today) < north.indexOf("<published>" + yesterday));
        assertFalse(north.contains("<folder>south"));

        final String ofYesterday = get("/kiosk.xml?customer=reader&date=" + yesterday + "&bias=EMPTY");
        assertEquals(2, ofYesterday.split("<item>").length - 1);
        assertFalse(ofYesterday.contains(today));
        assertEquals(3, get("/kiosk.xml?customer=reader&date=" + today + "&bias=past").split("<item>").length - 1);
    }

    @Test
    public void authenticationChecksTheUsersFileAndFreeEditions() throws IOException {
        final String granted = get("/authenticate?customer=reader&catalog=1003&user=reader@example.org&password=harbour42");
        assertFalse(granted.contains("\"error\""));
        assertTrue(granted.contains("/pages/reader/1003/vector/%d.vec"));
        assertTrue(get("/authenticate?customer=reader&catalog=1003&user=reader@example.org&password=wrong").contains("\"error\""));
        assertTrue(get("/authenticate?customer=reader&catalog=1003&user=nobody@example.org&password=harbour42").contains("\"error\""));
        assertTrue(get("/authenticate?customer=reader&catalog=1003&user=&password=").contains("\"error\""));
        assertFalse(get("/authenticate?customer=reader&catalog=1001&user=&password=").contains("\"error\""));

        assertTrue(get("/validate?user=tv%40example.org&password=valley7").contains("\"access_granted\":true"));
        assertTrue(get("/validate?user=tv%40example.org&password=valley8").contains("\"access_granted\":false"));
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
