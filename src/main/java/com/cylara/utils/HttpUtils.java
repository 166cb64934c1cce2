package com.cylara.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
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
        HttpURLConnection conn = HttpUtil.open(url, timeout, headers);
        try {
            if (secretKey != null) {
                conn.setRequestProperty("sign", CryptoUtils.sign(url + secretKey));
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + conn.getResponseCode() + " for " + url);
            }
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                FileUtils.copy(in, out);
            }
            return file;
        } finally {
            conn.disconnect();
        }
    }
}
