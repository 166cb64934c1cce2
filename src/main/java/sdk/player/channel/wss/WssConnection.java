/*
 * One WebSocket channel to the cloud device (OkHttp). connect opens the url with the given
 * parameters as its query, over TLS with the certificate set before; subclasses get the channel's
 * events through the hooks onStart, onMessage (JSON text frames), onBinary and onClose, and send
 * with send and sendBytes.
 */
package sdk.player.channel.wss;

import android.net.Uri;

import com.cylara.utils.Logger;

import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.json.JSONObject;

public class WssConnection {

    public final String tag;
    private KeyStore keyStore;
    private String password;
    private volatile WebSocket socket;
    private volatile boolean connected;
    private boolean ended;

    public WssConnection(String tag) {
        this.tag = tag;
    }

    public void setCertificate(KeyStore keyStore, String password) {
        this.keyStore = keyStore;
        this.password = password;
    }

    public void connect(String url, Map<String, String> params) {
        Uri.Builder uri = Uri.parse(url).buildUpon();
        if (params != null) {
            for (Map.Entry<String, String> it : params.entrySet()) {
                uri.appendQueryParameter(it.getKey(), it.getValue());
            }
        }
        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS);
            if (keyStore != null) {
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keyStore, password != null ? password.toCharArray() : null);
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(keyStore);
                TrustManager[] trustManagers = tmf.getTrustManagers();
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), trustManagers, null);
                builder.sslSocketFactory(ssl.getSocketFactory(), (X509TrustManager) trustManagers[0]);
            }
            ended = false;
            Request request = new Request.Builder().url(uri.build().toString()).build();
            socket = builder.build().newWebSocket(request, new Listener(this));
        } catch (Exception e) {
            Logger.error(tag, "connect: " + e);
            onClose(-1, e.toString());
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Closes normally and waits at most timeoutMs for the peer to end the channel.
     */
    public void close(long timeoutMs) {
        WebSocket ws = socket;
        if (ws != null) {
            ws.close(1000, "close");
            long end = System.currentTimeMillis() + timeoutMs;
            synchronized (this) {
                while (connected && System.currentTimeMillis() < end) {
                    try {
                        wait(Math.max(1, end - System.currentTimeMillis()));
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }
    }

    public boolean send(String text) {
        WebSocket ws = socket;
        return ws != null && ws.send(text);
    }

    public boolean sendBytes(ByteBuffer bytes) {
        WebSocket ws = socket;
        return ws != null && ws.send(ByteString.of(bytes));
    }

    protected void onStart() {
    }

    protected void onMessage(JSONObject obj) {
        Logger.info(tag, "onMessage: " + obj);
    }

    protected void onBinary(ByteBuffer bytes) {
    }

    protected void onClose(int code, String reason) {
        Logger.info(tag, "onClose: " + code + ", " + reason);
    }

    private void closed(int code, String reason) {
        synchronized (this) {
            if (ended) {
                return;
            }
            ended = true;
            connected = false;
            notifyAll();
        }
        onClose(code, reason);
    }

    private static final class Listener extends WebSocketListener {
        private final WssConnection owner;

        Listener(WssConnection owner) {
            this.owner = owner;
        }

        @Override
        public void onOpen(WebSocket webSocket, okhttp3.Response response) {
            owner.connected = true;
            owner.onStart();
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                owner.onMessage(new JSONObject(text));
            } catch (Exception e) {
                Logger.error(owner.tag, "onMessage: " + e);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            owner.onBinary(ByteBuffer.wrap(bytes.toByteArray()));
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(code, reason);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            owner.closed(code, reason);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, okhttp3.Response response) {
            Logger.error(owner.tag, "onFailure: " + t);
            owner.closed(-1, t.toString());
        }
    }
}
