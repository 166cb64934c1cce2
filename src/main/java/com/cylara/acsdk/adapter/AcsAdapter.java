/*
 * Abstract facade over the SDK's player operations, with two lazily created singleton
 * implementations. setFeature chooses the active one: 0 selects DefaultAcsAdapter, 1 selects
 * EmptyAcsAdapter, and any other value throws. The same currentFeature value also decides which
 * numeric feature codes applyAudioSettings and applyVideoSettings pass to FilterManager.
 * initAll and deinitAll run on both implementations whatever feature is active, so both are
 * created once either is called.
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
import com.cylara.acsdk.media.FilterManager;

import acs.client.device.adapter.EmptyAcsAdapter;

import org.json.JSONObject;

/**
 * Base adapter; {@link #setFeature(int)} selects the active implementation.
 */

public abstract class AcsAdapter {
    /**
     * Assigned before validation, so after a rejected setFeature(5), getFeature returns 5 while
     * getInstance returns null.
     */
    private static int currentFeature;
    private static AcsAdapter instance;

    public static void applyAudioSettings() {
        // Sets both the audio record and camera record features. Feature 1 gives 203 and 204; any
        // other value, including 0, gives 200 and 201.
        FilterManager.setAudioRecordFeature(currentFeature == 1 ? 203 : 200);
        FilterManager.setCameraRecordFeature(currentFeature == 1 ? 204 : 201);
    }

    public static void applyVideoSettings() {
        // Feature 1 gives 108 for audio play; any other value gives 100.
        FilterManager.setAudioPlayFeature(currentFeature == 1 ? 108 : 100);
    }

    public final static synchronized void deinitAll() {
        // Touching each holder creates that adapter if it does not exist yet. Both methods lock on
        // the AcsAdapter class, so an initAll and a deinitAll never overlap.
        DefaultAdapterHolder.instance.deinit();
        EmptyAdapterHolder.instance.deinit();
    }

    public final static int getFeature() {
        return currentFeature;
    }

    /**
     * Returns null until setFeature has succeeded, and again after an invalid feature.
     */
    public final static AcsAdapter getInstance() {
        return instance;
    }

    public final static synchronized void initAll() {
        DefaultAdapterHolder.instance.init();
        EmptyAdapterHolder.instance.init();
    }

    public final static void setFeature(int feature) {
        currentFeature = feature;
        switch (feature) {
            case 0:
                instance = DefaultAdapterHolder.instance;
                break;
            case 1:
                instance = EmptyAdapterHolder.instance;
                break;
            default:
                // The instance is cleared before throwing, so callers of getInstance get null
                // rather than the previously selected adapter.
                instance = null;
                throw new RuntimeException("Invalid Feature");
        }
    }

    public abstract void acquireRoomControl();

    public abstract void applyConfigJson(JSONObject config);

    protected abstract void deinit();

    public abstract boolean launch(Bundle data, Handler handler);

    public abstract void notifyFirstFrame();

    public abstract int openCamera(int cid, MediaInfo mediaInfo);

    public abstract int openMicrophone(MediaInfo mediaInfo);

    public abstract void grantRoomControl(int[] uids);

    public abstract void kickOutRoomUsers(int[] uids);

    public abstract void finishPerfEvent(int type, AcsStatistic.AcsPerf perf, int code);

    public abstract void recordPerfEvent(int type, AcsStatistic.AcsPerf perf, int code);

    public abstract void reportPerf(AcsStatistic.AcsPerf perf, int code);

    public abstract boolean pause(boolean pause);

    public abstract void prepare();

    protected abstract void init();

    public abstract Object getConfig(String key);

    public abstract void setParam(String key, Object value);

    public abstract void handleKeyEvent(AcsInput.KeySample keySample);

    public abstract void handleInputEvent(byte[] event, int len);

    public abstract void handleSensorEvent(AcsInput.SensorSample sensorSample);

    public abstract void handleTouchEvent(AcsInput.TouchSample touchSample);

    public abstract void handleTextInput(String text);

    public abstract MediaInfo readProfile(int profileId);

    public abstract void quit();

    public abstract void requestIframe();

    public abstract void requestProfile(int reason);

    public abstract int sendFrame(int media, FrameSample frame);

    public abstract int sendStream(int media, StreamSample stream);

    public abstract void setCtrlCallback(AcsPlayer.CtrlCallback callback);

    public abstract boolean setProfileGroup(int profileGroup);

    public abstract void setPlayCallback(AcsPlayer.PlayCallback callback);

    public abstract void setRecordCallback(AcsPlayer.RecordCallback callback);

    public abstract void setWndSize(int width, int height);

    public abstract void transferRoomAdmin(boolean mixmode);

    public abstract int submitFile(int did, String url, String filename, int times);

    public abstract Slot getSlotInfo();

    /**
     * Holder classes are loaded only on first access, so an adapter is built only when first
     * selected or when initAll or deinitAll run.
     */
    static class EmptyAdapterHolder {
        static final AcsAdapter instance = new EmptyAcsAdapter();
    }

    static class DefaultAdapterHolder {
        static final AcsAdapter instance = new DefaultAcsAdapter();
    }

    public abstract void stop(int flag, String reason);

}
