/*
 * Picture formats of the engine's YUV library, named by their FOURCC codes.
 */
package com.cylara.acsdk.libyuv;

public final class LibYUV {
    public static final int FOURCC_I420 = fourcc('I', '4', '2', '0');
    public static final int FOURCC_NV12 = fourcc('N', 'V', '1', '2');
    public static final int FOURCC_NV21 = fourcc('N', 'V', '2', '1');

    private static int fourcc(char a, char b, char c, char d) {
        return a | (b << 8) | (c << 16) | (d << 24);
    }

    /**
     * The four letters of a FOURCC code, e.g. "NV21".
     */
    public static String formatName(int format) {
        char[] name = new char[4];
        for (int i = 0; i < 4; i++) {
            name[i] = (char) ((format >> (8 * i)) & 0xFF);
        }
        return new String(name);
    }
}
