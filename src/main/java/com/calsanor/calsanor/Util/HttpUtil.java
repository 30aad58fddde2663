/*
 * Runs blocking OkHttp calls through one shared client. post sends JSON text and returns the reply
 * body as a string; download fetches a URL with GET and returns the raw bytes. Both turn any
 * non-2xx status into an IOException carrying the code, and both close the response through
 * try-with-resources once the body has been read.
 */
package com.calsanor.calsanor.Util;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Blocking HTTP calls for worker threads.
 */
public abstract class HttpUtil {
    /**
     * Connecting and writing time out after 6 seconds and reading after 60, which leaves room for
     * slow server replies. Sharing one client lets calls reuse connections and threads.
     */
    public static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS).writeTimeout(6, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS).build();

    /**
     * Posts body as JSON text and returns the reply's text; a reply other than 2xx throws.
     */
    public static String post(String url, String body) throws IOException {
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(body, MediaType.get("application/json; charset=utf-8"))).build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            // string() reads the whole body into memory and decodes it with the response's
            // charset, defaulting to UTF-8.
            return response.body().string();
        }
    }

    public static byte[] download(String url) throws IOException {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            return response.body().bytes();
        }
    }
}
