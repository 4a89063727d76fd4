/*
 * Builds one OkHttp client the first time it is asked for and hands back that same instance
 * afterwards. Each request passes through network interceptors that prefix the User-Agent, add app
 * and device headers, and mark playlist item responses as cacheable. When logging is on at build
 * time, another interceptor logs each call with its duration. Responses go to a 32 MB disk cache
 * in the app cache directory, and the client is still built without a cache if that cache cannot
 * be set up.
 */
package com.velrotor.reader.utilities.network;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.os.Build;

import com.velrotor.reader.Application;
import com.velrotor.reader.utilities.L;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class OkHttpClientFactory {

    /**
     * Stays null until getClient first runs, and every later caller gets this instance.
     */
    private static OkHttpClient client;

    private final static String tag = OkHttpClientFactory.class.getSimpleName();

    // Marks YouTube playlist item responses as cacheable for five minutes
    private final static Interceptor cacheHeaderInterceptor = new Interceptor() {

        @Override
        public Response intercept(final Chain chain) throws IOException {

            // As a network interceptor this rewrites the response before OkHttp's cache stores it,
            // so the cache uses this max-age instead of the server's Cache-Control header;
            // responses for any other URL pass through unchanged.
            Response response =  chain.proceed(chain.request());
            if (response.request().url().toString().startsWith("https://www.googleapis.com/youtube/v3/playlistItems")) {
                return response.newBuilder()
                        .header("Cache-Control", "public, max-age=300")
                        .build();
            }
            return response;
        }
    };

    public static OkHttpClient getClient() {
        if (OkHttpClientFactory.client == null) {
            final OkHttpClient.Builder
                    okHttpClientBuilder = new OkHttpClient.Builder();

            okHttpClientBuilder.connectTimeout(30L, TimeUnit.SECONDS);
            okHttpClientBuilder.writeTimeout(30L, TimeUnit.SECONDS);
            okHttpClientBuilder.readTimeout(30L, TimeUnit.SECONDS);
            okHttpClientBuilder.addNetworkInterceptor(new UserAgentInterceptor("Dalvik/" + Build.VERSION.SDK_INT + "/"));
            okHttpClientBuilder.addNetworkInterceptor(new VelrotorHeaderInterceptor());
            okHttpClientBuilder.addNetworkInterceptor(cacheHeaderInterceptor);
            // The flag is read only while the client is being built, so turning logging on
            // afterwards adds no logging interceptor to the existing client.
            if (Application.isLoggingEnabled()) {
                okHttpClientBuilder.addNetworkInterceptor(new LoggingInterceptor());
            }

            configureCache(okHttpClientBuilder, "com.velrotor.okhttp.cache");

            OkHttpClientFactory.client = okHttpClientBuilder.build();
        }
        return OkHttpClientFactory.client;
    }

    private static void configureCache(OkHttpClient.Builder okHttpClientBuilder, String name) {

        try {
            final File httpCacheDir = new File(Application.getAppContext().getCacheDir().getAbsolutePath(), name);
            // 1024 * 1024 * 32 = 33,554,432 bytes; the long literal keeps the multiplication in
            // long arithmetic. The name becomes a subfolder of the app cache directory.
            final Cache cache = new Cache(httpCacheDir, 1024L * 1024 * 32); // 32M
            okHttpClientBuilder.cache(cache);
        } catch (Exception e) {
            L.debug(tag, "Unable to set http cache", e);
        }
    }

    private static class UserAgentInterceptor implements Interceptor {
        private final String userAgentPrefix;

        public UserAgentInterceptor(final String userAgentPrefix) {
            this.userAgentPrefix = userAgentPrefix;
        }

        @Override
        public Response intercept(final Interceptor.Chain chain) throws IOException {
            final Request originalRequest = chain.request();
            final String userAgentHeaderValue = originalRequest.header("User-Agent");
            // The prefix goes in front of the current value, so on SDK 30 a value V becomes
            // "Dalvik/30/V"; removing before adding leaves exactly one User-Agent header.
            final String modifiedUserAgentHeaderValue = this.userAgentPrefix + userAgentHeaderValue;
            final Request modifiedRequest = originalRequest.newBuilder()
                    .removeHeader("User-Agent")
                    .addHeader("User-Agent", modifiedUserAgentHeaderValue)
                    .build();
            return chain.proceed(modifiedRequest);
        }
    }

    private static class VelrotorHeaderInterceptor implements Interceptor {
        @Override
        public Response intercept(final Interceptor.Chain chain) throws IOException {
            final Request.Builder builder = chain.request().newBuilder();
            final String app_version = Application.getVersionName();
            final int app_build = Application.getVersionCode();
            // Joins the package name, build number and version name with single spaces in that
            // order, e.g. build 57 and version 3.1 give "<package> 57 3.1".
            builder.addHeader("X-VL-App", Application.getAppContext().getPackageName() + " " + app_build + " " + app_version);
            builder.addHeader("X-VL-Base", "v2.16.09-1-g13cd188");
            builder.addHeader("X-VL-Device", Build.MODEL);
            builder.addHeader("X-VL-OS", "Android " + Build.VERSION.SDK_INT);
            // The debug header is sent only in debug mode; otherwise it is left out entirely, not
            // sent as false.
            if (Application.isDebugMode()) {
                builder.addHeader("X-VL-Debug", "true");
            }
            return chain.proceed(builder.build());
        }
    }

    private static class LoggingInterceptor implements Interceptor {
        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            final Request request = chain.request();

            final long t1 = System.nanoTime();
            L.info(tag, String.format("Sending request %s", request.url()));

            final Response response = chain.proceed(request);

            final long t2 = System.nanoTime();
            // The nanoTime difference divided by 1e6 gives milliseconds, e.g. 12,345,678 ns logs
            // as 12.3ms; nanoTime is used because it is monotonic, unlike wall-clock time.
            L.info(tag, String.format("Received response for %s in %.1fms%n", response.request().url(), (t2 - t1) / 1e6d));

            return response;
        }
    }
}
