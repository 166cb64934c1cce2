/*
 * Java side of the engine's GL renderer: it owns an EGL context that draws decoded pictures onto
 * the attached view surface, rotated as asked. The rendering itself is the engine's (native).
 */
package com.cylara.acsdk.gles;

import android.view.Surface;

import java.nio.ByteBuffer;

public final class EglRender {
    public static native void nativeClassInit();

    /**
     * The surface a decoder renders into: an external (OES) texture when oes is true, otherwise
     * null, and the decoder's output buffers are drawn with draw.
     */
    public native Surface getInputSurface(boolean oes);

    public native void attachSurface(Surface surface, int width, int height);

    public native void detachSurface();

    public native void setFrameType(int type);

    public native void setFrameSize(int width, int height, int planeWidth, int planeHeight);

    public native void draw(ByteBuffer frame, int rotation);

    public native void release();
}
