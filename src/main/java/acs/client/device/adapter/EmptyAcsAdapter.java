/*
 * Implements the AcsAdapter contract with no behaviour, for places that need an adapter
 * object when nothing should reach a device or peer. Every input handler, send, lifecycle call,
 * callback setter and room command returns with no side effects. No state is kept, so callbacks
 * passed in are never stored or invoked. Queries give a fixed neutral answer: null for objects,
 * false for booleans and 0 for counts or ids.
 */
package acs.client.device.adapter;

import android.os.Bundle;
import android.os.Handler;

import com.cylara.acsdk.adapter.AcsAdapter;
import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.core.AcsStatistic;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.core.StreamSample;

import org.json.JSONObject;

/**
 * 空的公共服务实现
 */
public final class EmptyAcsAdapter extends AcsAdapter {

    @Override
    public void handleTextInput(String displayString) {
    }

    @Override
    public void handleSensorEvent(AcsInput.SensorSample sample) {
    }

    @Override
    public void handleKeyEvent(AcsInput.KeySample sample) {
    }

    @Override
    public void handleTouchEvent(AcsInput.TouchSample sample) {
    }

    @Override
    public void handleInputEvent(byte[] buffer, int size) {
    }

    @Override
    protected void init() {
    }

    @Override
    protected void deinit() {
    }

    @Override
    public void applyConfigJson(JSONObject config) {
    }

    @Override
    public MediaInfo readProfile(int profile) {
        // No profile is ever available, so callers must handle a null MediaInfo for any profile
        // number.
        return null;
    }

    @Override
    public boolean setProfileGroup(int group) {
        // Returns false for every group, and nothing is switched.
        return false;
    }

    @Override
    public void requestProfile(int minProfile) {
    }

    @Override
    public void requestIframe() {

    }

    @Override
    public void notifyFirstFrame() {
    }

    public void mutePlayer(boolean mute) {
    }

    @Override
    public void prepare() {
    }

    @Override
    public boolean pause(boolean inBg) {
        // Returns false whether or not inBg is set, since there is no playback state to pause.
        return false;
    }

    @Override
    public void stop(int code, String description) {

    }

    @Override
    public int openCamera(int reqId, MediaInfo config) {
        // Returns 0 without opening a camera. The microphone, frame, stream and file methods below
        // also return 0 and do nothing.
        return 0;
    }

    @Override
    public int openMicrophone(MediaInfo config) {
        return 0;
    }

    @Override
    public int sendFrame(int portId, FrameSample packet) {
        return 0;
    }

    @Override
    public int sendStream(int portId, StreamSample stream) {
        return 0;
    }

    @Override
    public int submitFile(int pathId, String remotePath, String localPath, int dataSize) {
        return 0;
    }

    @Override
    public void recordPerfEvent(int type, AcsStatistic.AcsPerf perf, int code) {
    }

    @Override
    public void finishPerfEvent(int type, AcsStatistic.AcsPerf perf, int code) {
    }

    @Override
    public void reportPerf(AcsStatistic.AcsPerf perf, int code) {
    }

    // ----------------------------------------------------------------

    @Override
    public void setRecordCallback(AcsPlayer.RecordCallback listener) {
    }

    @Override
    public void setPlayCallback(AcsPlayer.PlayCallback player) {
    }

    @Override
    public void setCtrlCallback(AcsPlayer.CtrlCallback controller) {
    }

    @Override
    public boolean launch(Bundle options, Handler handler) {
        // Returns false and ignores both the options and the handler, so nothing is launched.
        return false;
    }

    @Override
    public void quit() {
    }

    @Override
    public Object getConfig(String key) {
        // Every key gives null, since setParam stores nothing.
        return null;
    }

    @Override
    public void setParam(String key, Object value) {
    }

    @Override
    public void setWndSize(int width, int height) {
    }

    @Override
    public void grantRoomControl(int[] userIds) {
    }

    @Override
    public void kickOutRoomUsers(int[] kickedUsers) {
    }

    @Override
    public void acquireRoomControl() {
    }

    @Override
    public void transferRoomAdmin(boolean mixmode) {
    }

    @Override
    public Slot getSlotInfo() {
        // No slot is ever described, so callers get null.
        return null;
    }
}
