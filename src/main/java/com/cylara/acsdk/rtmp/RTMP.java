/*
 * Java side of the maker's native RTMP client (a librtmp-style reader). A connection is made for
 * one rtmp:// URL; open connects and starts playing it within the timeout, poll waits for data,
 * read fills the given Packet with the next whole message (type 8 audio, 9 video; body, size and
 * timestamp), and nativeFree returns the packet's body to the native side.
 */
package com.cylara.acsdk.rtmp;

import java.nio.ByteBuffer;

public final class RTMP {
    public final String url;

    public RTMP(String url) {
        this.url = url;
    }

    public native void open(int timeoutMs);

    public native void close();

    public native boolean isConnected();

    public native boolean poll(int timeoutMs);

    public native Packet read(Packet packet);

    @Override
    public String toString() {
        return "RTMP(" + url + ")";
    }

    /** One RTMP message; the field names are those of librtmp's RTMPPacket. */
    public static final class Packet {
        public int m_packetType;
        public int m_nBodySize;
        public int m_nTimeStamp;
        public ByteBuffer m_body;

        public native void nativeFree();
    }
}
