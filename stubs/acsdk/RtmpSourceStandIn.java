/*
 * Stand-in for an RTMP server that a stream is pulled from (a live source), for ShadowRTMP: it
 * listens on a loopback port and sends the first client that connects the packets it is given, in
 * a plain framing (type byte, int timestamp, int body size, body) instead of RTMP's chunk stream.
 */
package acsdk;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class RtmpSourceStandIn implements Closeable {
    private final ServerSocket server;
    private Socket client;
    private DataOutputStream out;

    public RtmpSourceStandIn() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // a client that never comes fails send() instead of holding the source (and close()) for ever
        server.setSoTimeout(20_000);
    }

    /** The pull URL of a stream of this source, e.g. rtmp://localhost:40123/live/test. */
    public String url(String path) {
        return "rtmp://localhost:" + server.getLocalPort() + "/" + path;
    }

    /** Sends a packet (8 audio, 9 video), waiting first for the client to connect. */
    public synchronized void send(int type, int timestamp, byte[] body) throws IOException {
        if (client == null) {
            client = server.accept();
            out = new DataOutputStream(client.getOutputStream());
        }
        out.writeByte(type);
        out.writeInt(timestamp);
        out.writeInt(body.length);
        out.write(body);
        out.flush();
    }

    /** Ends the stream: the client is disconnected. */
    @Override
    public synchronized void close() throws IOException {
        if (client != null) client.close();
        server.close();
    }
}
