/*
 * Stand-in for the maker's native RTMP client (librtmp-like, in the engine's libraries), used under
 * Robolectric. It speaks no RTMP: open connects a plain socket to the rtmp:// URL's host and port
 * (1935 when none), and read takes the next packet in the plain framing that RtmpSourceStandIn
 * sends (type, timestamp, body size, body).
 */
package acsdk;

import com.cylara.acsdk.rtmp.RTMP;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;

@Implements(RTMP.class)
public class ShadowRTMP {
    @RealObject RTMP real;
    private Socket socket;
    private DataInputStream in;

    @Implementation
    protected void open(int timeoutMs) {
        try {
            URI uri = URI.create(real.url);
            Socket s = new Socket();
            s.connect(new InetSocketAddress(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 1935), timeoutMs);
            in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            socket = s;
        } catch (Exception e) {
            close();
        }
    }

    @Implementation
    protected void close() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        socket = null;
    }

    @Implementation
    protected boolean isConnected() {
        return socket != null;
    }

    /** True when a packet is waiting; the source closing the connection disconnects. */
    @Implementation
    protected boolean poll(int timeoutMs) {
        try {
            socket.setSoTimeout(timeoutMs);
            in.mark(1);
            if (in.read() < 0) {
                close();
                return false;
            }
            in.reset();
            return true;
        } catch (SocketTimeoutException e) {
            return false;
        } catch (Exception e) {
            close();
            return false;
        }
    }

    @Implementation
    protected RTMP.Packet read(RTMP.Packet packet) {
        try {
            packet.m_packetType = in.readUnsignedByte();
            packet.m_nTimeStamp = in.readInt();
            packet.m_nBodySize = in.readInt();
            byte[] body = new byte[packet.m_nBodySize];
            in.readFully(body);
            packet.m_body = ByteBuffer.wrap(body);
            return packet;
        } catch (Exception e) {
            close();
            return null;
        }
    }
}
