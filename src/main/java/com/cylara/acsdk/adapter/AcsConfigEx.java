/*
 * Reads and writes SDK settings through native calls, naming each setting by a numeric group and a
 * string key. getNetwork and getPerformance each build a new holder object, pass it to a native
 * read and return it. getConfig and setConfig turn public key names into group-and-key pairs;
 * setConfig keys carry a type suffix after '$' that sets how the value is cast. requestEntry
 * fetches an entry document over HTTP and stores some of its fields with nativeCacheSet.
 * getVersionInfo parses the producer JSON that nativeGetPushProducer returns.
 */
package com.cylara.acsdk.adapter;

import android.os.Build;
import android.text.TextUtils;

import com.cylara.acsdk.core.AcsConfig;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.utils.HttpUtil;
import com.cylara.utils.LogRouter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class AcsConfigEx extends AcsConfig {
    /**
     * Holder that nativeReadNetwork fills and nativeWriteNetwork accepts. Its constructor is
     * package-private, so only this package can create one, and getNetwork is the path that also
     * sets the string sock-type fields.
     */
    public static class AcsCfgNetwork {
        public String address = "";

        /**
         * Text form of audioSockType. getNetwork derives it with nativeIsockType after the native
         * read has filled the integer.
         */
        public String aSockType = "";
        public int audioSockType = 0;
        /**
         * 音频接音频的连接端口
         */
        public int audioPort = 0;
        /**
         * 音频接音频的连接端口
         */
        public int audioExternalPort = 0;
        public String vSockType = "";
        public int videoSockType = 0;
        /**
         * 视频接视频的连接port
         */
        public int videoPort = 0;
        /**
         * 视频接视频的连接port
         */
        public int videoExternalPort = 0;
        /**
         * 连接使用的mtu.
         */
        public int mtu = 0;

        AcsCfgNetwork() {}
        static native void nativeClassInit();
    }

    private static native void nativeClassInit();
    /**
     * Runs the class-init hook of the outer class first, then the hooks of both nested holder
     * classes. A new nested class with its own hook must be added here, or its hook never runs.
     */
    static void initNatives() {
        nativeClassInit();
        AcsCfgNetwork.nativeClassInit();
        AcsCfgPerformance.nativeClassInit();
    }

    /**
     * Every field starts at -1, so getPerformance returns -1 for any field that
     * nativeReadPerformance leaves unchanged.
     */
    public static class AcsCfgPerformance {
        /**
         * 视频最多缓存多少帧
         */
        public int maxCacheFrameCount = -1;
        /**
         * 最多缓存的控制消息数
         */
        public int maxCacheCtrlCount = -1;
        /**
         * 音频丢帧的直接反馈时阈值
         */
        public int aDirectDropThreshold = -1;
        /**
         * 音频定时器丢帧时间间距
         */
        public int aPeriodicDropInterval = -1;
        /**
         * 音频定时器丢帧的阈值
         */
        public int aPeriodicDropThreshold = -1;
        /**
         * 视频丢帧阈值
         */
        public int vDirectDropThreshold = -1;

        static native void nativeClassInit();
    }

    public static native void nativeShadowVersion();
    private static native void nativeReadNetwork(AcsCfgNetwork cfgNetwork);
    public static native void nativeWriteNetwork(AcsCfgNetwork cfgNetwork);
    private static native void nativeReadPerformance(AcsCfgPerformance performance);
    static native boolean nativeSetProfileGroup(int sid);
    public static native void nativeSetProxyGroup(short[] hosts, short[] ports);

    /**
     * Get Profile Levels.
     * @return Profile levels.
     */
    public static native int nativeGetProfileLevels();
    public static native int nativeGetProfileInfo(int index, MediaInfo info);
    public static native String nativeGetPushProducer();
    public static native String nativeMakeConsumer();
    public static native void nativeReloadProfileJson(String json);
    public static native void nativeSetEncodeType(int media, String type);
    public static native void nativeSetDecodeType(int media, String type);
    public static native void nativeSetRecordType(int media, String type);
    public static native void nativeSetRenderType(int media, String type);
    static native void nativeRunAsGuest(boolean lock);
    public static native void nativeSetFixedProfile(int width, int height, int framerate, int bitrate);

    /**
     * Writes to group 11 under the key vdecOptimize. The same group also holds autoPlay, vencType
     * and playTracks.
     */
    public static void setVdecOptimize(int vdecOptimize) {
        nativeWriteInt(11, "vdecOptimize", vdecOptimize);
    }

    /**
     * Returns a new instance on each call, so a caller can keep or change it without affecting
     * later reads.
     */
    public static AcsCfgPerformance getPerformance() {
        AcsCfgPerformance performance = new AcsCfgPerformance();
        nativeReadPerformance(performance);
        return performance;
    }

    /**
     * Reads producer.general.version from the push-producer JSON and appends the SDK version:
     * version A with SDK version B gives "A, B". Any parse failure or missing key is swallowed,
     * and the method returns null.
     */
    public static String getVersionInfo() {
        String version = null;
        try {
            JSONObject obj = new JSONObject(nativeGetPushProducer());
            JSONObject general = obj.getJSONObject("producer").getJSONObject("general");
            version = general.getString("version") + ", " + AcsConfig.getSdkVersion();
        } catch (Exception e) {}
        return version;
    }

    /**
     * The native read must run first, because the two text fields are derived from the integer
     * sock types it fills. For example, audioSockType is passed to nativeIsockType, and the
     * returned string becomes aSockType.
     */
    public static AcsCfgNetwork getNetwork() {
        AcsCfgNetwork network = new AcsCfgNetwork();
        nativeReadNetwork(network);
        network.aSockType = nativeIsockType(network.audioSockType);
        network.vSockType = nativeIsockType(network.videoSockType);
        return network;
    }

    /**
     * appName, sdkVersion and boxid read strings from group 0. The two perf keys are renamed to
     * enableAudioPerformance and enableVideoPerformance in group 5. Any key not listed falls
     * through to null. The result type depends on the key, so callers must cast to match.
     */
    public static Object getConfig(String key) {
        switch (key) {
        case "networkType":
            return nativeReadInt(6, key);
        case "appName":
        case "sdkVersion":
        case "boxid":
            return nativeReadString(0, key);
        case "enableAudioPerf":
            return nativeReadInt(5, "enableAudioPerformance");
        case "enableVideoPerf":
            return nativeReadInt(5, "enableVideoPerformance");
        case "vencType":
            return nativeReadInt(11, key);
        case "playTracks":
            return nativeReadInt(11, key);
        }
        return null;
    }

    public static void setAutoPlay(boolean auto) {
        // Stored as 1 for true and 0 for false.
        nativeWriteInt(11, "autoPlay", auto ? 1 : 0);
    }
    /**
     * type 1 selects the audio sock type and type 2 the video one. Any other type is ignored
     * without notice.
     */
    public static void setSockType(int type, int value) {
        if (type == 1) {
            nativeWriteInt(3, "audioSockType", value);
        } else if (type == 2) {
            nativeWriteInt(3, "videoSockType", value);
        }
    }
    private static native String nativeIsockType(int value);

    /**
     * One line on the current connection for the debug panel: address, then the audio and video
     * sock types with their ports, then the mtu.
     */
    public static String getConnectionInfo() {
        AcsCfgNetwork network = getNetwork();
        return network.address + " a:" + network.aSockType + "/" + network.audioPort
                + " v:" + network.vSockType + "/" + network.videoPort + " mtu:" + network.mtu;
    }

    public static String getAddress() {
        return nativeReadString(3, "address");
    }

    /**
     * host needs at least two entries: index 0 is written as the internal address and index 1 as
     * the external one. A one-element array throws on the second write, after the first value has
     * already been stored.
     */
    public static void setAddress(String[] host) {
        nativeWriteString(3, "internalAddr", host[0]);
        nativeWriteString(3, "externalAddr", host[1]);
    }

    /**
     * Returns true only for an HTTP 200 with a body whose data object has string fields platform
     * and env. Every failure, including an empty url, is logged and becomes false.
     */
    public static boolean requestEntry(String url, int timeout) {
        try {
            if (TextUtils.isEmpty(url))
                throw new RuntimeException("@entryUrl not found");
            Map<String,String> headers = new HashMap<>();
            // The device serial is the only request header sent.
            headers.put("serial", Build.SERIAL);
            HttpUtil.Response response = HttpUtil.request(url, timeout, headers);

            if (response.code == 200 && response.body != null) {
                LogRouter.info("AcsConfigEx","[" + response.url + "]" + response.body);
                JSONObject json = new JSONObject(response.body);
                JSONObject data = json.getJSONObject("data");
                // platform is cached before env is read. A response that lacks env therefore still
                // leaves platform cached, even though the method returns false.
                nativeCacheSet("platform", data.getString("platform"));
                nativeCacheSet("env", data.getString("env"));
                // resUrl is optional and is cached only when it is present and non-empty.
                String res = data.optString("resUrl");
                if (!TextUtils.isEmpty(res)) {
                    nativeCacheSet("resUrl", res);
                }
                return true;
            }
        } catch (Exception e) {
            LogRouter.info("AcsConfigEx",e.toString());
        }
        return false;
    }

    /**
     * Each key is a setting name plus a type suffix after '$': String, Z (cast to Boolean), I
     * (cast to Integer) or JSONObject. The value must match that type, or the cast throws
     * ClassCastException. A null Boolean or Integer throws NullPointerException when unboxed. Keys
     * not listed are ignored.
     */
    public static void setConfig(String key, Object value) {
        switch (key) {
        case "boxid$String":
            nativeWriteString(0, "boxid", (String)value);
            break;
        case "devType$String":
            nativeWriteString(0, "devType", (String)value);
            break;
        case "useHEVC$Z":
            // true writes 32 and false writes 31 to vcodec in group 1.
            nativeWriteInt(1, "vcodec", (Boolean)value ? 32 : 31);
            break;
        case "playTracks$I":
            nativeWriteInt(11, "playTracks", (Integer)value);
            break;
        case "vencType$I":
            nativeWriteInt(11, "vencType", (Integer)value);
            break;
        case "enableAudioPerf$I":
            nativeWriteInt(5, "enableAudioPerformance", (Integer)value);
            break;
        case "enableVideoPerf$I":
            nativeWriteInt(5, "enableVideoPerformance", (Integer)value);
            break;
        case "networkType$I":
            nativeWriteInt(6, "networkType", (Integer)value);
            break;
        case "extraUserAgent$JSONObject":
            // The object is stored as its string form under userAgent in group 0.
            nativeWriteString(0, "userAgent", value.toString());
            break;
        case "defaultProfileGroup$I":
            nativeWriteInt(5, "defaultProfileGroup", (Integer)value);
            break;
        case "frameAspect$I":
            nativeWriteInt(4, "frameAspect", (Integer)value);
            break;
        case "vBuffering$Z":
            // Stored as 1 for true and 0 for false.
            nativeWriteInt(4, "vBuffering", (Boolean)value ? 1 : 0);
            break;
        }
    }
};
