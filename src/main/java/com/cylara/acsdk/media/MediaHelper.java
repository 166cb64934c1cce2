/*
 * Format helpers of the media layer: the rotation and view transform that fit a stream's picture to
 * the surface it is shown on, and the ADTS header that raw AAC frames need for hardware playback.
 */
package com.cylara.acsdk.media;

import android.graphics.Matrix;

import com.cylara.acsdk.core.MediaInfo;

public final class MediaHelper {
    private static final int[] ADTS_SAMPLE_RATES = {
            96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    public static native void nativeClassInit();

    /**
     * The ADTS sampling-frequency index of a sample rate (44100 gives 4), 15 (explicit) for a rate
     * the table lacks.
     */
    public static int convertSampleRate(int sampleRate) {
        for (int i = 0; i < ADTS_SAMPLE_RATES.length; i++) {
            if (ADTS_SAMPLE_RATES[i] == sampleRate) {
                return i;
            }
        }
        return 15;
    }

    /**
     * Writes the 7-byte ADTS header (no CRC) of an AAC frame of frameLength bytes, header
     * included; profile is the audio object type less one (1 is AAC LC).
     */
    public static void writeHeader(byte[] header, int profile, int freqIndex, int channels, int frameLength) {
        header[0] = (byte) 0xFF;
        header[1] = (byte) 0xF1;
        header[2] = (byte) (((profile & 0x3) << 6) | ((freqIndex & 0xF) << 2) | ((channels >> 2) & 0x1));
        header[3] = (byte) (((channels & 0x3) << 6) | ((frameLength >> 11) & 0x3));
        header[4] = (byte) ((frameLength >> 3) & 0xFF);
        header[5] = (byte) (((frameLength & 0x7) << 5) | 0x1F);
        header[6] = (byte) 0xFC;
    }

    /**
     * Degrees to turn the picture so it stands like the surface: 0 when the frame's shape (its
     * frameOrientation, else the stream's orientation; 1 portrait, 2 landscape) matches the
     * surface's, 90 when it does not.
     */
    public static int computeRotation(MediaInfo info, int surfaceWidth, int surfaceHeight) {
        int frame = info.frameOrientation > 0 ? info.frameOrientation : info.orientation;
        if (frame <= 0 || surfaceWidth <= 0 || surfaceHeight <= 0) {
            return 0;
        }
        int surface = surfaceWidth > surfaceHeight ? 2 : 1;
        return frame == surface ? 0 : 90;
    }

    /**
     * The transform of a TextureView of width x height: a landscape stream in a view that does not
     * rotate with it is turned 90 degrees about the centre and scaled back into the view; anything
     * else is shown as it is.
     */
    public static Matrix getTransformMatrix(MediaInfo info, boolean autoRotate, int width, int height) {
        Matrix matrix = new Matrix();
        if (!autoRotate && info != null && info.orientation == 2 && width > 0 && height > 0) {
            float cx = width / 2f, cy = height / 2f;
            matrix.postRotate(90, cx, cy);
            matrix.postScale((float) width / height, (float) height / width, cx, cy);
        }
        return matrix;
    }
}
