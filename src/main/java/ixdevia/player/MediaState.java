/*
 * Mutable holder for camera, microphone, stream and performance-tuning state;
 * SdkContext.getPerfConfig keeps the one shared instance. Each nested class is a plain record of
 * public fields that callers read and write directly, and the getters hand out the same nested
 * objects every time. applyPerfBundle copies four tuning values from a Bundle into that shared
 * instance, with -1 standing for a value that was not supplied.
 */
package ixdevia.player;

import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;

public final class MediaState {

    public final boolean isCameraActive() {
        return this.cameraState.active;
    }

    public final boolean isCameraFlipped() {
        return this.cameraState.flipped;
    }

    /**
     * When set, view touches skip the engine's input path (SurfaceViewInput, TextureViewInput).
     */
    public final boolean isTouchDisabled() {
        return this.touchDisabled;
    }

    public final boolean isProgressBarDisabled() {
        return this.progressBarDisabled;
    }

    public final CameraState getCameraState() {
        return this.cameraState;
    }

    public final StreamConfig getStreamConfig() {
        return streamConfig;
    }

    public final AudioConfig getMicrophoneState() {
        return microphoneState;
    }

    /**
     * Static, and writes into the SdkContext instance rather than any particular MediaState. A key
     * missing from the bundle yields -1, the same default the constructors set, so absent keys
     * reset their field. For example, a bundle holding only enableVideoPerf=1 sets videoPerf to 1
     * and sets audioPerf, exposure and perfLevel to -1. The camera value lands in
     * CameraState.exposure.
     */
    public static void applyPerfBundle(Bundle bundle) {
        SdkContext.getPerfConfig().getPerfFlags().audioPerf = bundle.getInt("enableAudioPerf", -1);
        SdkContext.getPerfConfig().getPerfFlags().videoPerf = bundle.getInt("enableVideoPerf", -1);
        SdkContext.getPerfConfig().getCameraState().exposure = bundle.getInt("enableCameraPerf", -1);
        SdkContext.getPerfConfig().getMicrophoneState().perfLevel = bundle.getInt("enableMicrophonePerf", -1);
    }

    public final PerfFlags getPerfFlags() {
        return perfFlags;
    }

    private final AudioConfig microphoneState = new AudioConfig();

    private final CameraState cameraState = new CameraState();

    private final StreamConfig streamConfig = new StreamConfig();

    private final PerfFlags perfFlags = new PerfFlags();

    private boolean touchDisabled;

    private boolean progressBarDisabled;

    public static class AudioConfig {
        public int sampleRate;
        public int channels;
        public int bitDepth;
        /**
         * Stays -1 until applyPerfBundle supplies enableMicrophonePerf.
         */
        public int perfLevel = -1;
    }

    public static class CameraState {
        public boolean active;
        public boolean mirrored;
        public boolean paused;
        public int previewWidth;
        public int previewHeight;
        public int rotation;
        public boolean flipped;
        /**
         * These Points are final, so callers update their x and y in place rather than replacing
         * them.
         */
        public final Point viewSize = new Point();
        public final Point sensorSize = new Point();
        public int exposure;

        /**
         * exposure starts at -1, the same unset marker applyPerfBundle uses for a missing
         * enableCameraPerf.
         */
        public CameraState() {
            this.exposure = -1;
        }
    }

    public static class StreamConfig {
        public String codecName;
        public int width;
        public int height;
        public int frameRate;
        public boolean lowLatency;
        public int bitrate;
        /**
         * Lets PlayerFragment transform a TextureView to the stream's orientation.
         */
        public boolean transformEnabled;
    }

    public static class PerfFlags {
        public boolean useLegacyAudio;
        public boolean useLegacyVideo;
        public int videoPerf;
        public boolean hardwareDecode;
        public int networkPerf;
        public int audioPerf;
        public int renderPerf;

        /**
         * The legacy paths are chosen from the running API level. On API 22, for example,
         * useLegacyAudio is false and useLegacyVideo is true. All perf levels start at -1, meaning
         * unset.
         */
        public PerfFlags() {
            useLegacyAudio = Build.VERSION.SDK_INT < 21;
            useLegacyVideo = Build.VERSION.SDK_INT < 23;
            audioPerf = -1;
            videoPerf = -1;
            networkPerf = -1;
            renderPerf = -1;
        }
    }
}
