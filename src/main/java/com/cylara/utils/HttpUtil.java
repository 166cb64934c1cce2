/*
 * request opens a connection with open, reads the status and the whole body as UTF-8 into a
 * Response, and disconnects once opened, even on failure; open is shared with HttpUtils.fetch,
 * which adds its sign header before the response is read.
 */
package com.cylara.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A plain synchronous GET.
 */
public final class HttpUtil {
    private HttpUtil() {
    }

    public static final class Response {
        public String url;
        public int code;
        public String body;
    }

    /** Opens url with the timeout for connecting and reading, and the given request headers. */
    static HttpURLConnection open(String url, int timeout, Map<String, String> headers) throws IOException {
        // openConnection does not connect yet; the headers set here still apply because the
        // request is only sent by the first getResponseCode call.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                conn.setRequestProperty(h.getKey(), h.getValue());
            }
        }
        return conn;
    }

    public static Response request(String url, int timeout, Map<String, String> headers) throws IOException {
        HttpURLConnection conn = open(url, timeout, headers);
        try {
            Response response = new Response();
            response.url = url;
            response.code = conn.getResponseCode();
            // Codes of 400 and above come from the error stream, which can be null; then body
            // stays null, e.g. a 404 with no body gives code 404 and body null.
            InputStream in = response.code < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                FileUtils.copy(in, out);
                in.close();
                response.body = new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
            return response;
        } finally {
            conn.disconnect();
        }
    }
}
