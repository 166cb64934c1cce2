/*
 * Converts (and rotates) camera pictures into the layout an encoder takes. The source and target
 * format and size are set first; the conversion itself is the engine's YUV library (native).
 */
package com.cylara.acsdk.libyuv;

import android.media.MediaCodecInfo;

import java.nio.ByteBuffer;

public final class YuvConverter {
    private int srcFormat, srcWidth, srcHeight;
    private int dstFormat, dstWidth, dstHeight;

    /**
     * The FOURCC of a MediaCodec colour format: planar 4:2:0 is I420, semi-planar is NV12, and
     * formats the library does not take give 0.
     */
    public static int fromColorFormat(int colorFormat) {
        switch (colorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible:
                return LibYUV.FOURCC_I420;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                return LibYUV.FOURCC_NV12;
            default:
                return 0;
        }
    }

    public void setSource(int format, int width, int height) {
        srcFormat = format;
        srcWidth = width;
        srcHeight = height;
    }

    public void setTarget(int format, int width, int height) {
        dstFormat = format;
        dstWidth = width;
        dstHeight = height;
    }

    /**
     * Converts src into dst (from its position), rotated by rotation degrees.
     */
    public native void convert(ByteBuffer src, ByteBuffer dst, int rotation);
}
