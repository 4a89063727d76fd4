/*
 * Tests two URLHelper calls. buildUrl fills the brace placeholders of a URL template. executeUrl
 * reports an HTTP error status by throwing HttpException instead of returning the response. That
 * second case runs a local JDK HttpServer that answers every path with 404.
 */
package com.velrotor.reader.model.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.velrotor.reader.exception.HttpException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class URLHelperTest {

    @Test
    public void buildUrlFillsTheTemplateWithTheAppsValues() {
        final String url = URLHelper.buildUrl("http://127.0.0.1/{CUSTOMER}/{PLATFORM}/{DEVICE_TYPE}?v={VERSION}&{USER_DATA}");

        // {USER_DATA} is filled with nothing here, which leaves the trailing ampersand.
        assertEquals("http://127.0.0.1/reader/android/phone?v=1.0&", url);
    }

    @Test
    public void executeUrlTurnsAnErrorStatusIntoAnHttpException() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress().getPort() reads back below.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            URLHelper.executeUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/missing").close();
            fail("a 404 must not be returned as a response");
        } catch (HttpException e) {
            assertEquals(404, e.getStatusCode());
        } finally {
            // stop(0) shuts the server at once, whether the call threw, returned or failed the
            // test.
            server.stop(0);
        }
    }
}
