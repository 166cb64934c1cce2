/*
 * Turns local input into samples and forwards them to the AcsAdapter singleton: keys, touches,
 * sensor readings, locations, cell data, raw bytes and text. Instances act as view touch and key
 * listeners and as sensor and location listeners. Their callbacks first check a per-instance
 * ignore flag, then call static handlers that all share one global controllable flag. Each handler
 * refills one preallocated static sample of its kind before forwarding it. Synthetic keys from
 * sendKey or sendKeyPress first become a KeyEvent and then follow the same path as real key
 * events.
 */
package com.cylara.acsdk.adapter;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.core.Clock;
import com.cylara.acsdk.widget.PlayerFragment;
import com.cylara.utils.LogRouter;

import org.json.JSONObject;

import ixdevia.ixdevia.sq.sensor.SensorControl;

public final class AcsInputEx extends AcsInput implements View.OnTouchListener, View.OnKeyListener, SensorEventListener, LocationListener {
    static native void nativeHandleKeyEvent(KeySample sample);
    static native void nativeHandleSensorEvent(SensorSample sample);
    static native void nativeHandleMouseEvent(MouseSample sample);
    static native void nativeHandleMouseEvent2(int action, int buttons, int reserved, float param1, float param2);
    static native void nativeHandleTouchEvent(TouchSample sample);
    static native void nativeHandleJoypadEvent(int seq, int action, int px0, int py0, int px1, int py1, int p2x, int p2y, int vlt);
    static native void nativeHandleInputEvent(byte[] data, int capi);
    static native void nativeHandleTextInput(String text);


    /**
     * Global gate checked on every sending path. While false, nothing is forwarded, no matter
     * which instance or static method received the input.
     */
    private static boolean mControllable = true;

    /**
     * Each sample is reused for every event of its kind. A receiver that keeps a reference will
     * see its fields overwritten by the next event.
     */
    private static final KeySample keySample = new KeySample();
    private static final TouchSample touchSample = new TouchSample();
    private static final MouseSample mouseSample = new MouseSample();
    private static final SensorSample sensorSample = new SensorSample();
    private static final SensorSample locationSample = new SensorSample();
    private static final SensorSample cellSample = new SensorSample();
    /**
     * Per-instance gate, checked only in the listener callbacks. mControllable, by contrast, also
     * blocks the static send methods.
     */
    private boolean mIgnoreEvents = false;
    public static native void nativeReset(int major, int minor);

    public static void sendText(String text) {
        if (mControllable) {
            AcsAdapter.getInstance().handleTextInput(text);
        }
    }

    /**
     * Splits the producer version on dots and resets with the first two parts, so a version of the
     * form major.minor.patch gives nativeReset(major, minor). If the JSON fails to parse, the
     * version has no dot or a part is not numeric, the exception is swallowed and no reset
     * happens.
     */
    public static void resetFromVersion() {
        try {
            JSONObject obj = new JSONObject(AcsConfigEx.nativeGetPushProducer());
            JSONObject general = obj.getJSONObject("producer").getJSONObject("general");
            String version = general.getString("version");
            String[] vers = version.split("\\.");
            nativeReset(Integer.valueOf(vers[0]), Integer.valueOf(vers[1]));
        } catch (Exception e) {}
    }

    public static void sendKey(int action, int keyCode) {
        dispatchKey(action, keyCode, 0);
    }

    public static void setControllable(boolean controllable) {
        mControllable = controllable;
        LogRouter.info("AcsInputEx","mControllable=" + mControllable);
    }

    public static void updateRotationLock(boolean lock) {
        // The lock is passed on only when it is requested and the activity does not auto-rotate.
        // In every other case false is passed.
        AcsInput.setRotationLock(lock && !PlayerFragment.activityAutoRotate());
    }

    /**
     * Down time and event time share one Clock.now() value, with repeat count 0, the virtual
     * keyboard device and the keyboard source, so each call produces a fresh single press event.
     */
    private static KeyEvent createKeyEvent(int action, int keyCode, int metaState) {
        long now = Clock.now();
        return new KeyEvent(now, now, action, keyCode,
            0, metaState, KeyCharacterMap.VIRTUAL_KEYBOARD,
            0, 0, InputDevice.SOURCE_KEYBOARD);
    }

    /**
     * Sends a down and then an up for the same key code. Each event gets its own timestamp and no
     * meta state.
     */
    public static void sendKeyPress(int keyCode) {
        sendKey(KeyEvent.ACTION_DOWN, keyCode);
        sendKey(KeyEvent.ACTION_UP, keyCode);
    }

    public static void dispatchKey(int action, int keyCode, int metaState) {
        handleKey(createKeyEvent(action, keyCode, metaState));
    }

    /**
     * Every key path ends here, both the synthetic ones and the view listener.
     */
    private static void handleKey(KeyEvent event) {
        if (mControllable) {
            KeySample sample = keySample;
            sample.set(event);
            AcsAdapter.getInstance().handleKeyEvent(sample);
        }
    }

    private static void handleTouch(MotionEvent event) {
        if (mControllable) {
            TouchSample sample = touchSample;
            sample.set(event);
            // a cancelled gesture is sent on as a release
            if (sample.action == MotionEvent.ACTION_CANCEL) {
                sample.action = MotionEvent.ACTION_UP;
            }
            AcsAdapter.getInstance().handleTouchEvent(packTouch(sample));
        }
    }
    /**
     * Forwards the raw bytes and the capi value unchanged.
     */
    public static void handleInput(byte[] data, int capi) {
        if (mControllable) {
            AcsAdapter.getInstance().handleInputEvent(data, capi);
        }
    }

    public static void handleCellInfo(float[] data) {
        // Accepts only arrays of exactly five values; other lengths are dropped without logging.
        // The values are logged as integers in the order cell_type, mcc, mnc, lac, cid.
        if (mControllable && data.length == 5) {
            LogRouter.info("AcsInputEx", String.format("cell_type=%d:mcc=%d:mnc=%d:lac=%d:cid=%d",
                    (int)data[0], (int)data[1], (int)data[2], (int)data[3], (int)data[4]));
            SensorSample sample = cellSample;
            // Sent with sensor type 101 in its own shared sample, so it never overwrites the
            // location or sensor samples.
            sample.set(101, data);
            AcsAdapter.getInstance().handleSensorEvent(sample);
        }
    }

    private static void handleLocation(Location location) {
        if (mControllable) {
            SensorSample sample = locationSample;
            // Uses type 100 and its own shared sample. The log then reads the first six entries of
            // the values that set filled from the Location.
            sample.set(100, location);
            LogRouter.infof("AcsInputEx", "Location = %.2f, %.2f, %.2f, %.2f, %.2f, %.2f",
                sample.values[0], sample.values[1], sample.values[2], sample.values[3], sample.values[4], sample.values[5]);
            AcsAdapter.getInstance().handleSensorEvent(sample);
        }
    }

    private static void handleSensor(SensorEvent event) {
        // SensorControl.shouldAccept filters events first. The sample type is the Android sensor
        // type of the event.
        if (mControllable && SensorControl.shouldAccept(event)) {
            SensorSample sample = sensorSample;
            sample.set(event.sensor.getType(), event);
            AcsAdapter.getInstance().handleSensorEvent(sample);
        }
    }

    public void setIgnoreEvents(boolean ignore) {
        mIgnoreEvents = ignore;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        LogRouter.infof("AcsInputEx", "sensor=%d, accuracy=%d", sensor.getType(), accuracy);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (!mIgnoreEvents) {
            if (location != null) {
                handleLocation(location);
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        LogRouter.info("AcsInputEx",provider + " OFF");
    }

    @Override
    public void onProviderEnabled(String provider) {
        LogRouter.info("AcsInputEx",provider + " ON");
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!mIgnoreEvents) {
            // Null events are skipped before they reach the static handler.
            if (event != null) {
                handleSensor(event);
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        LogRouter.info("AcsInputEx","status = " + status);
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (!mIgnoreEvents) {
            handleKey(event);
        }
        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (!mIgnoreEvents) {
            handleTouch(event);
        }
        return true;
    }
}
