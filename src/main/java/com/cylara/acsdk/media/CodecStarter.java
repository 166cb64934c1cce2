/*
 * Configures a MediaCodec from a track's MediaInfo and config: the MIME type comes from the
 * config's "mime" (else its "codec" id), the size or sample rate and channels from the MediaInfo.
 * Encoders also take the config's colorFormat and the MediaInfo's bitrate (bits per second) and
 * frame rate. A failed configure is logged and returns false. getCameraInfo describes the
 * device's cameras.
 */
package com.cylara.acsdk.media;

import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;

import com.cylara.acsdk.core.MediaInfo;
import com.cylara.utils.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CodecStarter {
    private static final String TAG = "CodecStarter";

    private CodecStarter() {
    }

    static MediaFormat createFormat(MediaInfo info, Bundle config) {
        String mime = config.getString("mime", BaseDecoder.getMime(config.getInt("codec")));
        if (mime != null && mime.startsWith("audio/")) {
            return MediaFormat.createAudioFormat(mime, info.sampleRate, info.channels);
        }
        return MediaFormat.createVideoFormat(mime, info.width, info.height);
    }

    private static boolean configure(MediaCodec codec, MediaFormat format, Surface surface, int flags) {
        try {
            Logger.info(TAG, "configure " + format);
            codec.configure(format, surface, null, flags);
            return true;
        } catch (Exception e) {
            Logger.error(TAG, "configure: " + e);
            return false;
        }
    }

    public static boolean configure(MediaCodec codec, MediaInfo info, Bundle config) {
        return configure(codec, createFormat(info, config), null, 0);
    }

    /** Without a surface, a video decoder is asked for flexible YUV buffers that renderers adapt. */
    public static boolean configureWithSurface(MediaCodec codec, Surface surface, MediaInfo info, Bundle config) {
        MediaFormat format = createFormat(info, config);
        String mime = format.getString(MediaFormat.KEY_MIME);
        if (surface == null && mime != null && mime.startsWith("video/")) {
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        }
        return configure(codec, format, surface, 0);
    }

    public static boolean configureEncoder(MediaCodec codec, MediaInfo info, Bundle config) {
        MediaFormat format = createFormat(info, config);
        if (config.containsKey("colorFormat")) {
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, config.getInt("colorFormat"));
        }
        format.setInteger(MediaFormat.KEY_BIT_RATE, info.bitrate > 0 ? info.bitrate : 2000000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, info.fps > 0 ? info.fps : 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        return configure(codec, format, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    /** {"cameras":[{"id","facing","orientation"}...]}, with facing 0 back and 1 front. */
    public static JSONObject getCameraInfo() {
        JSONObject result = new JSONObject();
        try {
            JSONArray cameras = new JSONArray();
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                cameras.put(new JSONObject().put("id", i).put("facing", info.facing)
                        .put("orientation", info.orientation));
            }
            result.put("cameras", cameras);
        } catch (Exception e) {
            Logger.error(TAG, "getCameraInfo: " + e);
        }
        return result;
    }
}
