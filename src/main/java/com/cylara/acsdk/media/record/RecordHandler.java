/*
 * Camera capture of a record chain. Once configured and started it opens the camera ("cameraId",
 * default 0) on its own thread with the config's width and height (default 640x480) as preview
 * size, shows the preview on the view given by "bindCameraView" (a SurfaceView or TextureView) and
 * passes each NV21 preview frame to a McVideoEncoder, whose samples go to the node after it.
 * Release closes the camera and the encoder.
 */
package com.cylara.acsdk.media.record;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.cylara.acsdk.libyuv.LibYUV;
import com.cylara.acsdk.media.ChainEntry;
import com.cylara.acsdk.media.ChainNode;
import com.cylara.acsdk.media.ValueListener;
import com.cylara.acsdk.media.codec.McVideoEncoder;
import com.cylara.utils.Logger;

import java.nio.ByteBuffer;

import zennorio.client.core.player.RecordListener;

/**
 * Turns camera preview frames into encoded video samples for the next node, and does all camera
 * work on the node's handler thread. applyConfig must come before start: openCamera returns early
 * while config is null. start starts the encoder and then queues openCamera on the node's thread,
 * where it runs after onStart. Binding a view also runs on that thread, so the camera and its
 * preview target only change there. A camera that fails to open is closed again and reported to
 * the record listener with track 2.
 */
public class RecordHandler extends ChainEntry implements Camera.PreviewCallback {
    /**
     * Built with the same next node, so the encoder, not this node, passes the encoded samples on.
     */
    private final McVideoEncoder encoder;
    private Camera camera;
    private View preview;
    RecordListener recordListener;

    public RecordHandler(ChainNode next) {
        this("RecordHandler", next);
    }

    protected RecordHandler(String tag, ChainNode next) {
        super(tag, 2, next);
        encoder = new McVideoEncoder(next);
        commands.put("setRecordCallback", new ValueListener() {
            @Override
            public void accept(Object value) {
                recordListener = value instanceof RecordListener ? (RecordListener) value : null;
            }
        });
        commands.put("bindCameraView", new ValueListener() {
            @Override
            public void accept(final Object value) {
                // Posted so the preview target is set on the node's thread; if the camera is not
                // open yet, attachPreview returns and openCamera attaches the view later.
                post(new Runnable() {
                    @Override
                    public void run() {
                        preview = value instanceof View ? (View) value : null;
                        attachPreview();
                    }
                });
            }
        });
    }

    @Override
    public void applyConfig(Bundle config) {
        super.applyConfig(config);
        // A copy, so the src_ keys meant for the encoder stay out of this node's own config.
        Bundle encoding = new Bundle(this.config);
        encoding.putInt("src_format", LibYUV.FOURCC_NV21);
        encoding.putInt("src_width", this.config.getInt("width", 640));
        encoding.putInt("src_height", this.config.getInt("height", 480));
        encoder.applyConfig(encoding);
    }

    @Override
    public void start() {
        encoder.start();
        post(new Runnable() {
            @Override
            public void run() {
                openCamera();
            }
        });
    }

    private void openCamera() {
        // Covers a repeated start, a start before applyConfig, and an open that was queued before
        // release.
        if (camera != null || config == null || released) {
            return;
        }
        try {
            camera = Camera.open(config.getInt("cameraId", 0));
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(config.getInt("width", 640), config.getInt("height", 480));
            camera.setParameters(parameters);
            camera.setPreviewCallback(this);
            // The preview target is attached before startPreview.
            attachPreview();
            camera.startPreview();
            Logger.info(tag, "camera preview started");
        } catch (Exception e) {
            Logger.error(tag, "camera: " + e);
            closeCamera();
            if (recordListener != null) recordListener.onRecordStopped(trackId);
        }
    }

    private void attachPreview() {
        if (camera == null) return;
        try {
            if (preview instanceof SurfaceView) {
                camera.setPreviewDisplay(((SurfaceView) preview).getHolder());
            } else if (preview instanceof TextureView) {
                camera.setPreviewTexture(((TextureView) preview).getSurfaceTexture());
            }
        } catch (Exception e) {
            Logger.error(tag, "preview: " + e);
        }
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is cleared first so that no more frames reach the encoder once the
            // camera stops.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (data != null && !stopped && !released) {
            // wrap does not copy, so the encoder gets the camera's own array; frames are dropped
            // while the node is paused or released.
            encoder.accept(ByteBuffer.wrap(data));
        }
    }

    @Override
    protected void onRelease() {
        closeCamera();
        // The encoder is released only after the camera is closed and its frame callback cleared.
        encoder.release();
    }
}
