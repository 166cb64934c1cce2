package com.cylara.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.FutureTask;

/**
 * Background downloads. A download signs its url with the secret key, when one is set, in a
 * "sign" header (MD5 of url + key).
 */
public final class HttpUtils {
    private static volatile String secretKey;

    private HttpUtils() {
    }

    public static void setSecretKey(String key) {
        secretKey = key;
    }

    /** A download in progress: get() gives the file, or throws the failure. */
    public static final class DownloadTask extends FutureTask<File> {
        DownloadTask(String url, int timeout, File file, Map<String, String> headers) {
            super(() -> fetch(url, timeout, file, headers));
        }
    }

    public static DownloadTask download(String url, int timeout, File file, Map<String, String> headers) {
        DownloadTask task = new DownloadTask(url, timeout, file, headers);
        BackgroundExecutor.getInstance().execute(task);
        return task;
    }

    private static File fetch(String url, int timeout, File file, Map<String, String> headers) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            if (secretKey != null) {
                conn.setRequestProperty("sign", CryptoUtils.sign(url + secretKey));
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + conn.getResponseCode() + " for " + url);
            }
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            return file;
        } finally {
            conn.disconnect();
        }
    }
}
