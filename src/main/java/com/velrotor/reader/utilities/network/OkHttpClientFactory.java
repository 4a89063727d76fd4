package com.velrotor.reader.utilities.network;

import a.aa;
import a.c_2;
import a.t;
import a.v;
import a.y;

import android.os.Build;

import com.velrotor.reader.Application;
import com.velrotor.reader.utilities.L;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class OkHttpClientFactory {

    private static v client;

    private final static String tag = OkHttpClientFactory.class.getSimpleName();

    // Marks YouTube playlist item responses as cacheable for five minutes
    private final static t cacheHeaderInterceptor = new t() {

        @Override
        public aa a(final a_2 chain) throws IOException {

            aa response =  chain.a(chain.a());
            if (response.a().a().toString().startsWith("https://www.googleapis.com/youtube/v3/playlistItems")) {
                return response.i()
                        .a("Cache-Control", "public, max-age=300")
                        .a();
            }
            return response;
        }
    };

    public static v getClient() {
        if (OkHttpClientFactory.client == null) {
            final v.a_2
                    okHttpClientBuilder = new v.a_2();

            okHttpClientBuilder.a(30L, TimeUnit.SECONDS);
            okHttpClientBuilder.c(30L, TimeUnit.SECONDS);
            okHttpClientBuilder.b(30L, TimeUnit.SECONDS);
            okHttpClientBuilder.a(new UserAgentInterceptor("Dalvik/" + Build.VERSION.SDK_INT + "/"));
            okHttpClientBuilder.a(new VelrotorHeaderInterceptor());
            okHttpClientBuilder.a(cacheHeaderInterceptor);
            if (Application.isLoggingEnabled()) {
                okHttpClientBuilder.a(new LoggingInterceptor());
            }

            configureCache(okHttpClientBuilder, "com.velrotor.okhttp.cache");

            OkHttpClientFactory.client = okHttpClientBuilder.a();
        }
        return OkHttpClientFactory.client;
    }

    private static void configureCache(v.a_2 okHttpClientBuilder, String name) {

        try {
            final File httpCacheDir = new File(Application.getAppContext().getCacheDir().getAbsolutePath(), name);
            final c_2 cache = new c_2(httpCacheDir, 1024L * 1024 * 32); // 32M
            okHttpClientBuilder.a(cache);
        } catch (Exception e) {
            L.debug(tag, "Unable to set http cache", e);
        }
    }

    private static class UserAgentInterceptor implements t {
        private final String userAgentPrefix;

        public UserAgentInterceptor(final String userAgentPrefix) {
            this.userAgentPrefix = userAgentPrefix;
        }

        @Override
        public aa a(final t.a_2 chain) throws IOException {
            final y originalRequest = chain.a();
            final String userAgentHeaderValue = originalRequest.a("User-Agent");
            final String modifiedUserAgentHeaderValue = this.userAgentPrefix + userAgentHeaderValue;
            final y modifiedRequest = originalRequest.e()
                    .b("User-Agent")
                    .b("User-Agent", modifiedUserAgentHeaderValue)
                    .a();
            return chain.a(modifiedRequest);
        }
    }

    private static class VelrotorHeaderInterceptor implements t {
        @Override
        public aa a(final t.a_2 chain) throws IOException {
            final y.a_2 builder = chain.a().e();
            final String app_version = Application.getVersionName();
            final int app_build = Application.getVersionCode();
            builder.b("X-VL-App", Application.getAppContext().getPackageName() + " " + app_build + " " + app_version);
            builder.b("X-VL-Base", "v2.16.09-1-g13cd188");
            builder.b("X-VL-Device", Build.MODEL);
            builder.b("X-VL-OS", "Android " + Build.VERSION.SDK_INT);
            if (Application.isDebugMode()) {
                builder.b("X-VL-Debug", "true");
            }
            return chain.a(builder.a());
        }
    }

    private static class LoggingInterceptor implements t {
        @Override
        public aa a(t.a_2 chain) throws IOException {
            final y request = chain.a();

            final long t1 = System.nanoTime();
            L.info(tag, String.format("Sending request %s", request.a()));

            final aa response = chain.a(request);

            final long t2 = System.nanoTime();
            L.info(tag, String.format("Received response for %s in %.1fms%n", response.a().a(), (t2 - t1) / 1e6d));

            return response;
        }
    }
}
