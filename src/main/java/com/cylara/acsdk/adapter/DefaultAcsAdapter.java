/*
 * The active, native-backed AcsAdapter. Each call is forwarded to static entry points on
 * AcsPlayer, AcsConfigEx, AcsInputEx or AcsStatistic, with a few values adjusted on the way. The
 * AcsPlayer instance is used only for init, deinit and registering callbacks; every other
 * operation goes through static methods. launch resets input state, enables control and sets
 * socket types from the SDK's perf flags before starting the native launch.
 */
package com.cylara.acsdk.adapter;

import android.os.Bundle;
import android.os.Handler;

import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.core.AcsStatistic;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.core.StreamSample;

import ixdevia.player.MediaState;
import ixdevia.player.SdkContext;

import org.json.JSONObject;

final class DefaultAcsAdapter extends AcsAdapter {

    /**
     * Created when DefaultAdapterHolder is first touched, which happens through setFeature(0),
     * initAll or deinitAll.
     */
    private final AcsPlayer player = new AcsPlayer();

    @Override
    protected void deinit() {
        player.nativeDeinit();
    }

    @Override
    public MediaInfo readProfile(int profileId) {
        return AcsConfigEx.nativeReadProfile(profileId);
    }

    @Override
    protected void init() {
        player.nativeInit();
    }

    @Override
    public void requestProfile(int reason) {
        AcsPlayer.nativeReqProfile(reason);
    }

    @Override
    public void notifyFirstFrame() {
        AcsPlayer.nativeNotifyFirstFrame();
    }

    @Override
    public void prepare() {
        // Uses AcsPlayer's static requestProfile, unlike requestProfile(int), which goes straight
        // to nativeReqProfile with a reason.
        AcsPlayer.requestProfile();
    }

    @Override
    public Object getConfig(String key) {
        return AcsConfigEx.getConfig(key);
    }

    @Override
    public void quit() {
        AcsPlayer.nativeQuit();
    }

    @Override
    public void requestIframe() {
        AcsPlayer.nativeRequestIframe();
    }

    @Override
    public boolean setProfileGroup(int profileGroup) {
        return AcsConfigEx.nativeSetProfileGroup(profileGroup);
    }

    @Override
    public void acquireRoomControl() {
        AcsPlayer.nativeRoomAcquireCtrl();
    }

    @Override
    public Slot getSlotInfo() {
        return AcsPlayer.nativeSlotinfo();
    }

    @Override
    public void transferRoomAdmin(boolean mixmode) {
        AcsPlayer.nativeRoomTransferAdmin(mixmode);
    }

    @Override
    public int sendFrame(int media, FrameSample frame) {
        // Does not forward anything and always returns 0. Media data goes through sendStream in
        // this adapter.
        return 0;
    }

    @Override
    public boolean launch(Bundle params, Handler handler) {
        // Input state is reset and control is enabled before the socket types are set and the
        // native launch runs.
        AcsInputEx.nativeReset(0, 0);
        AcsInputEx.setControllable(true);
        MediaState.PerfFlags perfFlags = SdkContext.getPerfConfig().getPerfFlags();
        // Non-positive perf values fall back to defaults. For socket 1, networkPerf 0 gives 1 and
        // networkPerf 3 gives 3.
        AcsConfigEx.setSockType(1, perfFlags.networkPerf > 0 ? perfFlags.networkPerf : 1);
        // For socket 2, renderPerf 0 or less gives 6; a positive value is used as given.
        AcsConfigEx.setSockType(2, perfFlags.renderPerf > 0 ? perfFlags.renderPerf : 6);
        return AcsPlayer.nativeLaunch(params);
    }

    @Override
    public int openCamera(int cid, MediaInfo mediaInfo) {
        // The camera flags are read from the current perf config on every open, not cached.
        return AcsPlayer.nativeCameraOpen(cid, mediaInfo, SdkContext.getPerfConfig().getCameraState().exposure);
    }

    @Override
    public int sendStream(int media, StreamSample stream) {
        return AcsPlayer.nativeSendStream(media, stream);
    }

    @Override
    public void setCtrlCallback(AcsPlayer.CtrlCallback callback) {
        player.setCtrlCallback(callback);
    }

    @Override
    public void setWndSize(int width, int height) {
        AcsPlayer.nativeSetWndsize(width, height);
    }

    @Override
    public void grantRoomControl(int[] uids) {
        AcsPlayer.nativeRoomGrantCtrl(uids);
    }

    @Override
    public void handleTextInput(String text) {
        // Text longer than 512 chars is cut to its first 512; for example, a 600-char string sends
        // chars 0 to 511. A null text throws before the native call.
        AcsInputEx.nativeHandleTextInput(text.length() > 512 ? text.substring(0, 512) : text);
    }

    @Override
    public void applyConfigJson(JSONObject json) {
        // The JSON is passed to native code as its string form.
        AcsPlayer.extend(json.toString());
    }

    @Override
    public void stop(int flag, String reason) {
        AcsPlayer.nativeStop(flag, reason);
    }

    @Override
    public void setPlayCallback(AcsPlayer.PlayCallback callback) {
        player.setPlayCallback(callback);
    }

    @Override
    public void kickOutRoomUsers(int[] uids) {
        AcsPlayer.nativeRoomKickOut(uids);
    }

    @Override
    public boolean pause(boolean pause) {
        return AcsPlayer.nativePause(pause);
    }

    @Override
    public void setRecordCallback(AcsPlayer.RecordCallback callback) {
        player.setRecordCallback(callback);
    }

    @Override
    public void handleInputEvent(byte[] event, int len) {
        AcsInputEx.nativeHandleInputEvent(event, len);
    }

    @Override
    public void recordPerfEvent(int type, AcsStatistic.AcsPerf perf, int code) {
        AcsStatistic.recordPerf(type, perf, code);
    }

    @Override
    public void finishPerfEvent(int type, AcsStatistic.AcsPerf perf, int code) {
        AcsStatistic.logPerf(type, perf, code);
    }

    @Override
    public void handleKeyEvent(AcsInput.KeySample keySample) {
        AcsInputEx.nativeHandleKeyEvent(keySample);
    }

    @Override
    public void handleTouchEvent(AcsInput.TouchSample touchSample) {
        AcsInputEx.nativeHandleTouchEvent(touchSample);
    }

    @Override
    public void handleSensorEvent(AcsInput.SensorSample sensorSample) {
        AcsInputEx.nativeHandleSensorEvent(sensorSample);
    }

    @Override
    public void reportPerf(AcsStatistic.AcsPerf perf, int code) {
        AcsStatistic.reportPerf(perf, code);
    }

    @Override
    public void setParam(String key, Object value) {
        // Only "inputIdle$I" has its own native setter. Every other key, with its type suffix
        // still attached, goes to AcsConfigEx.setConfig.
        switch (key) {
            case "inputIdle$I":
                // The value must be an Integer, or the unboxing cast throws.
                AcsPlayer.nativeSetInputIdle((int)value);
                break;
            default:
                AcsConfigEx.setConfig(key, value);
                break;
        }
    }

    @Override
    public int submitFile(int did, String path, String message, int repeat) {
        return AcsPlayer.nativeSubmitFile(did, path, message, repeat);
    }

    @Override
    public int openMicrophone(MediaInfo mediaInfo) {
        return AcsPlayer.nativeMicrophoneOpen(mediaInfo, SdkContext.getPerfConfig().getMicrophoneState().perfLevel);
    }
}
