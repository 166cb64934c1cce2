/*
 * Connects a native player session to Java callbacks. Static native methods drive the session:
 * launch, pause, profiles, room actions, camera and microphone, and streams. The protected
 * instance methods are entry points for media, status and control events, and they forward each
 * one to the registered play, record or control callback. Each entry point catches and logs
 * exceptions, so a failing callback never propagates back to its caller. Each instance allocates
 * its native handle in the constructor, and initNatives runs the class hooks for this class and
 * AcsArgs.
 */
package com.cylara.acsdk.adapter;

import android.os.Bundle;
import android.text.TextUtils;

import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.utils.LogRouter;

import org.json.JSONObject;

public final class AcsPlayer {
    /**
     * Receives playback events keyed by seq. statusCallback passes its idx through as code.
     */
    public interface PlayCallback {
        void onMediaInfo(int seq, MediaInfo mi);
        void onProcess(int seq, StreamSample sample);
        void onStreamReset(int seq);
        void onStatus(int seq, int code, AcsArgs args);
    }
    public interface RecordCallback {
        void onRecordStart(int seq, JSONObject info);
        void onRecordPrepare(int seq);
        void onRecordStop(int seq);
    }
    public interface CtrlCallback {
        void onKey(AcsInput.KeySample sample);
        void onTouch(AcsInput.TouchSample sample);
    }

    static native boolean nativePause(boolean pause);
    static native void nativeNotifyFirstFrame();
    static native void nativeQuit();
    static native int nativeSendStream(int type, StreamSample sample);
    static native void nativeSetInputIdle(int type);
    static native void nativeRequestIframe();
    static native Slot nativeSlotinfo();
    static native boolean nativeLaunch(Bundle params);
    static native void nativeReqProfile(int profile_index);
    static native void nativeRoomAcquireCtrl();
    static native void nativeRoomChatText(String text);
    static native void nativeRoomGrantCtrl(int[] roles);
    static native void nativeRoomKickOut(int[] roles);
    static native void nativeSetPlayTracks(int tracks);
    static native void nativeRoomTransferAdmin(boolean reset);
    static native int nativeMicrophoneOpen(MediaInfo mi, int camera_id);
    static native int nativeMicrophoneClose();
    static native int nativeCameraOpen(int type, MediaInfo mi, int camera_id);
    static native int nativeCameraClose();
    static native void nativeSetWndsize(int width, int height);
    static native int nativeSubmitFile(int idx, String name, String path, int startsec);
    private static native void nativeClassInit();
    public static native boolean nativeIs32bit();

    static native void nativeExtend2(String params);
    static native void nativeSetmtu(int mtu);
    static native void nativeStop(int reason, String msg);
    static native StreamSample nativeMakeFakeStream();

    public static native String nativeString(int flags);

    private native long nativeAlloc();
    native void nativeInit();
    native void nativeDeinit();
    private native void nativeFree();

    public static void initNatives() {
        nativeClassInit();
        AcsArgs.nativeClassInit();
    }

    static void requestProfile() {
        // Always requests profile index 3.
        nativeReqProfile(3);
    }

    public static void setMtu(int mtu) {
        // Values of 28 or less are dropped without notice: 1400 is forwarded, 20 is ignored.
        if (mtu > 28)
            nativeSetmtu(mtu);
    }
    static void extend(String params) {
        // Null or empty params are skipped.
        if (!TextUtils.isEmpty(params))
            nativeExtend2(params);
    }

    /**
     * Set through the package-private setters below. Only the record and control callbacks are
     * null-checked before use.
     */
    private PlayCallback playCallback;
    private RecordCallback recordCallback;
    private CtrlCallback ctrlCallback;

    void setPlayCallback(PlayCallback cb) {
        playCallback = cb;
    }

    void setRecordCallback(RecordCallback cb) {
        recordCallback = cb;
    }

    void setCtrlCallback(CtrlCallback cb) {
        ctrlCallback = cb;
    }

    /**
     * Without a control callback, the sample is discarded.
     */
    protected void onKeyEvent(AcsInput.KeySample sample) {
        if (ctrlCallback != null)
            ctrlCallback.onKey(sample);
    }

    protected void onTouchEvent(AcsInput.TouchSample sample) {
        if (ctrlCallback != null)
            ctrlCallback.onTouch(sample);
    }

    /**
     * Exceptions from the callback are logged with a stack trace and then swallowed.
     */
    protected void inmediaInit(int seq, MediaInfo mi) {
        try {
            playCallback.onMediaInfo(seq, mi);
        } catch (Exception e) {
            LogRouter.info("AcsPlayer",e.toString());
            e.printStackTrace();
        }
    }

    protected void inmediaProcess(int seq, StreamSample sample) {
        try {
            playCallback.onProcess(seq, sample);
        } catch (Exception e) {
            LogRouter.info("AcsPlayer", e.toString());
        e.printStackTrace();
        // A failed process call also records a performance event for this seq, with the sample's
        // perf data and code 5.
        AcsAdapter.getInstance().recordPerfEvent(seq, sample.perf, 5);
        }
    }

    protected void inmediaDeinit(int seq) {
        try {
            playCallback.onStreamReset(seq);
        } catch (Exception e) {
            LogRouter.info("AcsPlayer",e.toString());
            e.printStackTrace();
        }
    }

    protected void statusCallback(int seq, int idx, AcsArgs args) {
        // idx picks the log tag: 0 gives an empty tag, 1 gives "a" and 2 gives "v". It must stay
        // within 0..2, because the lookup runs outside the try and any other value throws.
        final String[] tags = {"", "a", "v"};
        LogRouter.infof("AcsPlayer","[%s], id:%d, args:%s", tags[idx], seq, args.toString());
        try {
            playCallback.onStatus(seq, idx, args);
        } catch (Exception e) {
            LogRouter.info("AcsPlayer",e.toString());
            e.printStackTrace();
        }
    }

    protected void outmediaInit(int seq, String fmt) {
        try {
            // fmt must be valid JSON. If parsing fails, the error is logged and onInit is not
            // called.
            if (recordCallback != null)
                recordCallback.onRecordStart(seq, new JSONObject(fmt));
        } catch (Exception e) {
            LogRouter.info("AcsPlayer",e.toString());
            e.printStackTrace();
        }
    }

    protected void outmediaStart(int seq) {
        try {
            if (recordCallback != null)
                recordCallback.onRecordPrepare(seq);
        } catch (Exception e) {
            LogRouter.info("AcsPlayer",e.toString());
            e.printStackTrace();
        }
    }

    protected void outmediaDeinit(int seq) {
        try {
            if (recordCallback != null)
                recordCallback.onRecordStop(seq);
        } catch (Exception e) {
            LogRouter.info("AcsPlayer",e.toString());
            e.printStackTrace();
        }
    }

    public static class AcsArgs {
        public int code;
        public int value;
        public Object data;
        public String msg;
        @Override public String toString() { return code + "," + value + "," + data + "," + msg; }
        /**
         * Shallow copy: data refers to the same object in both instances.
         */
        @Override public AcsArgs clone() {
            AcsArgs args = new AcsArgs();
            args.code = code;
            args.value = value;
            args.data = data;
            args.msg = msg;
            return args;
        }

        static native void nativeClassInit();
    }

    private final long mNativeHandle;//用于保存C++指针
    public native static int nativeSeqTaskSelfCheck(int code);

    /**
     * The field is final, so the handle from nativeAlloc stays fixed for the life of the instance.
     */
    AcsPlayer() {
        mNativeHandle = nativeAlloc();
    }
}
