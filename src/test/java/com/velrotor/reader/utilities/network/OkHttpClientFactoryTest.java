/*
 * Starts a JDK HttpServer on a loopback port, sends one request through the client from
 * OkHttpClientFactory, and records the request headers. It then checks the User-Agent and the two
 * X-VL headers that the client adds.
 */
package com.velrotor.reader.utilities.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class OkHttpClientFactoryTest {

    @Test
    public void requestsCarryTheAppHeadersAndTheDalvikUserAgent() throws Exception {
        // Carries the headers from the server's handler thread to the test thread.
        final AtomicReference<com.sun.net.httpserver.Headers> received = new AtomicReference<>();
        // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.set(exchange.getRequestHeaders());
            // The declared length of 2 matches the two bytes of "ok" written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        try {
            final Request request = new Request.Builder()
                    .url("http://127.0.0.1:" + server.getAddress().getPort() + "/").build();
            // try-with-resources closes the response and its body once it has been read.
            try (Response response = OkHttpClientFactory.getClient().newCall(request).execute()) {
                assertEquals("ok", response.body().string());
            }
        } finally {
            // Stops at once, without waiting for open exchanges.
            server.stop(0);
        }

        // For SDK 28, for example, the agent must begin with "Dalvik/28/okhttp/".
        assertTrue(received.get().getFirst("User-Agent").startsWith("Dalvik/" + Build.VERSION.SDK_INT + "/okhttp/"));
        assertEquals("com.velrotor.reader 1 1.0", received.get().getFirst("X-VL-App"));
        assertEquals("Android " + Build.VERSION.SDK_INT, received.get().getFirst("X-VL-OS"));
    }
}
