package com.cylara.acsdk.rtmp;

import android.os.Message;

import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.BasePlayer;
import com.cylara.utils.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * rtmp拉流播放器
 * 1.需要指定参数：rtmp_pull_url
 * 2.需要从onSample接口中获得音视频数据，见StreamSample定义
 */
public abstract class RtmpPullPlayer extends BasePlayer {
    private final RTMP.Packet packet = new RTMP.Packet();

    private final ByteBuffer buffer = ByteBuffer.allocateDirect(2*1024*1024);
    private final StreamSample sample = new StreamSample();
    private RTMP connection;

    public RtmpPullPlayer() {
        super("RtmpPlay", 0, null);
    }

    @Override
    public void start() {
        String rtmpPullUrl = params.getString("rtmp_pull_url");
        if (rtmpPullUrl==null || rtmpPullUrl.isEmpty()) {
            Logger.warn(tag, "@rtmp_pull_url is empty");
        }
        else {
            connection = new RTMP(rtmpPullUrl);
            sendMessage(100);
        }
    }

    @Override
    protected void onRelease() {
        if (connection != null) {
            connection.close();
            onDisconnected();
        }
    }

    private void connect() {
        if (!connection.isConnected()) {
            try {
                connection.close();
                Logger.info(tag, connection+"1-open");
                connection.open(200);
                Logger.info(tag, connection+"2-open, isConnected() = "+connection.isConnected());
            }
            catch (Exception e) {
                // 连接结果在finally中统一处理
            }
            finally {
                if (connection.isConnected()) {
                    onConnected(connection.url);
                    sendMessage(101);
                }
                else {
                    sendMessageDelayed(100, 2000);
                }
            }
        }
    }

    private void readLoop() {
        if (!stopped && connection.isConnected()) {
            try {
                if (connection.poll(200)) {
                    RTMP.Packet packet = connection.read(this.packet);
                    if (packet!=null && packet.m_body!=null) {
                        if (packet.m_packetType==8) {
                            buffer.clear();
                            packet.m_body.order(ByteOrder.BIG_ENDIAN);
                            writeAudioTag(packet);
                        }
                        else
                        if (packet.m_packetType==9) {
                            buffer.clear();
                            packet.m_body.order(ByteOrder.BIG_ENDIAN);
                            writeVideoTag(packet);
                        }

                        packet.nativeFree();
                    }
                }

                sendMessageDelayed(101, 2);
            }
            catch (Exception exx) {
                Logger.error(tag, exx.toString());
                exx.printStackTrace();

                onDisconnected();
                sendMessage(100);
            }
        }
        else if (!stopped) {
            // The source closed the connection: reported and reconnected as after a read error.
            onDisconnected();
            sendMessage(100);
        }
    }

    public abstract void onSample(StreamSample sample);
    public abstract void onDisconnected();
    public abstract void onConnected(String url);

    private StreamSample buildSample(RTMP.Packet packet, int subtype, ByteBuffer bb) {
        sample.trackId = packet.m_packetType==8 ? 1 : 2;
        sample.subtype = subtype;
        sample.data = bb;
        sample.perf.reset();
        sample.perf.ticks[0] =
        sample.perf.ticks[1] =
        sample.perf.ticks[2] = packet.m_nTimeStamp;

        return sample;
    }

    private static void copyBytes(ByteBuffer toBb, ByteBuffer fromBb, int offset, int size) {
        int oldPos = fromBb.position();
        int oldLimit = fromBb.limit();
        int otoPos = toBb.position();
        int otoLimit = toBb.limit();
        fromBb.position(offset).limit(offset+size);
        toBb.limit(otoPos+size);
        toBb.put(fromBb).limit(otoLimit);
        fromBb.position(oldPos).limit(oldLimit);
    }

    @Override
    public boolean onData(Object message) { return false; }

    private void writeAudioTag(RTMP.Packet packet) {
        boolean isRawData = packet.m_body.get(1) != 0;
        if (isRawData)
        {
            copyBytes(buffer, packet.m_body, 2, this.packet.m_nBodySize-2);
            buffer.flip();
            onSample(buildSample(packet, 0, buffer));
            return;
        }

        byte codeId = packet.m_body.get(0);
        int format = (codeId&0xF0) >> 4;
        if (format == 10)
        {
            copyBytes(buffer, packet.m_body, 2, 2);
            buffer.flip();
            onSample(buildSample(packet, 3, buffer));
        }
        else
        if (format == 11)
            throw new RuntimeException("Unsupported operation");
    }

    private void writeVideoTag(RTMP.Packet packet) {
        byte codeId = packet.m_body.get(0);
        int keyframe = (codeId == 23) ? 1 : 0;

        boolean isAvccPkg = packet.m_body.get(1) == 0;
        if (isAvccPkg)
        {
            int offset = 11;

            // sps
            int sps = (packet.m_body.get(10) & 0x1f);
            for (int i=0; i<sps; i++) {//sps
                buffer.put((byte) 0x0).put((byte) 0x0).put((byte) 0x0).put((byte) 0x1);
                short spsLen = packet.m_body.getShort(offset);
                offset += 2;
                copyBytes(buffer, packet.m_body, offset, spsLen);
                offset += spsLen;
            }

            // pps
            int pps = (packet.m_body.get(offset) & 0x1f);
            offset ++;
            for (int i=0; i<pps; i++) {//pps
                buffer.put((byte) 0x0).put((byte) 0x0).put((byte) 0x0).put((byte) 0x1);
                short ppsLen = packet.m_body.getShort(offset);
                offset += 2;
                copyBytes(buffer, packet.m_body, offset, ppsLen);
                offset += ppsLen;
            }
            buffer.flip();
            onSample(buildSample(packet, 3, buffer));
        }
        else {
            // A tag may hold several NAL units (e.g. an SEI before the slice), each after its length.
            for (int offset = 5; offset + 4 <= packet.m_nBodySize; ) {
                buffer.put((byte) 0x0).put((byte) 0x0).put((byte) 0x0).put((byte) 0x1);
                int nalUnit = packet.m_body.getInt(offset);
                copyBytes(buffer, packet.m_body, offset + 4, nalUnit);
                offset += 4 + nalUnit;
            }
            buffer.flip();

            onSample(buildSample(packet, keyframe, buffer));
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 100:
            connect();
            break;

            case 101:
            readLoop();
            break;
        }

        return true;
    }

    @Override
    protected void onPrepare() {}

    @Override
    public String toString() {
        return connection!=null && connection.url!=null ? connection.url : super.toString();
    }
}
