/*
 * Base for players that decode video into a GL renderer instead of straight onto the view. onStart
 * creates the EglRender and asks the subclass to attach any surface its view already has. View
 * callbacks post 105 to attach a surface at a given size and 106 to detach it, both handled in
 * handleMessage. Each output buffer is drawn with a rotation computed from orientation, frame
 * orientation and surface size, and onStop releases the renderer.
 */
package com.cylara.acsdk.media.render;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Message;
import android.view.Surface;

import com.cylara.acsdk.adapter.AcsAdapter;
import com.cylara.acsdk.core.AcsStatistic;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.gles.EglRender;
import com.cylara.acsdk.media.ChainNode;
import com.cylara.acsdk.media.MediaHelper;
import com.cylara.acsdk.media.PerfPool;
import com.cylara.acsdk.media.codec.SurfaceVideoPlayer;
import com.cylara.utils.Logger;

import java.nio.ByteBuffer;

abstract class GlPlayerBase extends SurfaceVideoPlayer {
    private int rotation;
    protected int surfaceWidth;
    protected int surfaceHeight;
    /**
     * Null before onStart; created there and released in onStop.
     */
    private EglRender glRender;

    abstract void attachExistingSurface();

    public GlPlayerBase(String name, ChainNode next) {
        super(name, next);
        registerOrientation();
    }

    private void registerOrientation() {
        commands.put("setOrientation", new GlOrientationCallback(this));
    }

    @Override
    protected void onStart() {
        super.onStart();
        glRender = new EglRender();
        attachExistingSurface();
    }

    @Override
    protected void onStop() {
        glRender.release();
        super.onStop();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 105:
                // A failing attach or detach resets the codec instead of propagating, and the
                // message still counts as handled.
                try {
                    applySurface((Surface) msg.obj, msg.arg1, msg.arg2);
                } catch (Exception e) {
                    Logger.error(tag, e.toString());
                    e.printStackTrace();
                    resetCodec();
                }
                return true;
            case 106:
                try {
                    releaseRender();
                } catch (Exception e) {
                    Logger.error(tag, e.toString());
                    e.printStackTrace();
                    resetCodec();
                }
                return true;
        }
        return super.handleMessage(msg);
    }

    @Override
    protected Surface getSurface() {
        // The config's width and height are reordered for the current orientation before the input
        // surface is requested, and the flag passed is true when GLESYuv is false.
        applyOrientation(config, orientation);
        return glRender.getInputSurface(!config.getBoolean("GLESYuv"));
    }

    protected void releaseRender() {
        if (glRender != null) {
            glRender.detachSurface();
        }
    }

    protected void updateRotation() {
        MediaInfo mediaInfo = new MediaInfo();
        mediaInfo.orientation = orientation;
        mediaInfo.frameOrientation = frameOrientation;
        rotation = MediaHelper.computeRotation(mediaInfo, surfaceWidth, surfaceHeight);
        Logger.info(tag, "Surface=" + surfaceWidth + "," + surfaceHeight
                + ", curOrientation=" + orientation
                + ", frameOrientation=" + frameOrientation
                + ", mRotation=" + rotation);
    }

    /**
     * Size and rotation are updated even when no renderer exists or the surface is invalid, so the
     * next draw uses the latest values.
     */
    protected void applySurface(Surface surface, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        updateRotation();
        if (glRender != null && surface.isValid()) {
            glRender.attachSurface(surface, surfaceWidth, surfaceHeight);
        }
    }

    @Override
    protected void onOutputFrame(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        // A queued perf record is reported with codes 6 and 7 before drawing, recorded with 8
        // after, and then recycled; frames without one are only drawn.
        AcsStatistic.AcsPerf perf = perfQueue.poll();
        if (perf != null) {
            AcsAdapter.getInstance().reportPerf(perf, 6);
            AcsAdapter.getInstance().reportPerf(perf, 7);
            if (drawable) {
                glRender.draw(buffer, rotation);
            }
            AcsAdapter.getInstance().recordPerfEvent(trackId, perf, 8);
            PerfPool.recycle(perf);
            if (outputCount == 1)
                AcsAdapter.getInstance().notifyFirstFrame();
        } else if (drawable) {
            glRender.draw(buffer, rotation);
        }
    }

    @Override
    protected void onFormatChanged(MediaFormat mediaFormat) {
        super.onFormatChanged(mediaFormat);

        // Without GLESYuv, the frame type is forced to 109 before the renderer is given it.
        if (!config.getBoolean("GLESYuv")) {
            outputFrame.type = 109;
        }
        glRender.setFrameType(outputFrame.type);

        // A FrameSample filled from outputFrame is adapted to the codec's color format, and its
        // frame and plane sizes go to the renderer.
        FrameSample frame = new FrameSample();
        frame.copyFrom(outputFrame);
        frame.nativeTexAdaptColorFormat(mediaFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT));
        glRender.setFrameSize(frame.width, frame.height, frame.planeWidth, frame.planeHeight);
    }

    // swap width and height so they match orientation 2 (long side first) or 1 (short side first)
    private static void applyOrientation(Bundle format, int orientation) {
        // For example, 720x1280 becomes 1280x720 for orientation 2 and stays 720x1280 for 1. A
        // zero or negative orientation leaves the bundle untouched, and any other value only
        // stores the orientation.
        if (orientation > 0 && format != null) {
            format.putInt("orientation", orientation);
            int w = format.getInt("width");
            int h = format.getInt("height");
            if (orientation == 2) {
                format.putInt("width", Math.max(w, h));
                format.putInt("height", Math.min(w, h));
            } else if (orientation == 1) {
                format.putInt("width", Math.min(w, h));
                format.putInt("height", Math.max(w, h));
            }
        }
    }
}
