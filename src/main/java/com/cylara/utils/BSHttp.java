package com.cylara.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.net.ssl.HostnameVerifier;

public final class BSHttp {
    // post/get
    private static final String[] kHttpMethods = new String[]{
            "GET",
            "PUT",
            "POST"
    };

    public static final HostnameVerifier TRUST_ALL_HOSTNAMES = new TrustAllHostnameVerifier();

    // Don't remove this field, it's accessed by Jni.
    private long mNativeHandle = 0;

    private java.net.HttpURLConnection connection = null;

    private String host = null;
    private int port = 80;
    private boolean secure = false;

    private int bytesRead = 0;
    private byte[] buffer = null;

    @SuppressWarnings("unused")
    protected void close() {
        if (connection != null) {
            connection.disconnect();
        }
        connection = null;

        host = null;

        buffer = null;
    }

    @SuppressWarnings("unused")
    protected int flush(byte[] content, int timeoutsMs) {
        int status = -1;
        try {
            connection.setConnectTimeout(timeoutsMs);

            // write content
            if (null != content) {
                connection.setFixedLengthStreamingMode(content.length);
                OutputStream os = connection.getOutputStream();
                os.write(content);
                os.close();
            }

            status = connection.getResponseCode();
            if (status > 0) {
                bytesRead = 0;

                byte[] buf = this.buffer;

                try (InputStream stream = connection.getInputStream()) {
                    // A body cut short by a failed read is no answer: the status is given back
                    // only once the whole body has been read.
                    int answered = status;
                    status = -1;
                    do {
                        int bytesLeft = buf.length - bytesRead;
                        int bytesCount = stream.read(buf, bytesRead, bytesLeft);
                        if (bytesCount <= 0) {
                            break;
                        }

                        bytesRead += bytesCount;
                        if (bytesRead == buf.length) {
                            byte[] extBuf = new byte[buf.length + 1024];
                            System.arraycopy(buf, 0, extBuf, 0, bytesRead);

                            this.buffer = buf = extBuf;
                        }

                    } while (true);
                    status = answered;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return status;
    }

    @SuppressWarnings("unused")
    protected void open(String host, int port, int schemeIsHttps) {
        mNativeHandle = 0;
        connection = null;

        this.buffer = new byte[1024];

        this.host = new String(host);
        this.port = port;
        this.secure = schemeIsHttps == 1;
    }

    protected byte[] readContent() {
        return connection != null && bytesRead > 0 ? buffer : null;
    }

    protected int readContentLength() {
        return connection != null ? bytesRead : -1;
    }

    protected String readDescription() {
        String description = null;
        if (connection != null) {
            try {
                description = connection.getResponseMessage();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return description;
    }

    protected String readHeader(String name) {
        String value = null;
        if (connection != null) {
            try {
                value = connection.getHeaderField(name);
            } catch (java.lang.IllegalStateException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    protected void request(int emHttpMethod, String path) {
        try {
            String url = String.format("%s://%s:%d%s",
                    secure ? "https" : "http",
                    host,
                    port, path);
            if (connection != null) {
                connection.disconnect();
                // A request that fails below leaves no connection, not the last one's answer.
                connection = null;
            }

            java.net.URL realUrl = new java.net.URL(url);

            Logger.debug("BSHttp", realUrl.toString());

            bytesRead = 0;
            connection = (java.net.HttpURLConnection) realUrl.openConnection();

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            connection.setRequestMethod(kHttpMethods[emHttpMethod]);

        } catch (java.net.MalformedURLException e) {
            e.printStackTrace();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }

    protected void writeHeader(String name, String value) {
        if (connection != null) {
            try {
                connection.setRequestProperty(name, value);
            } catch (java.lang.IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }
}
