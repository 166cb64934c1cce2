/*
 * Input samples as the engine takes them (keys, touches, sensors, mouse), and the input state they
 * are packed with: the size of the view the user touches and whether the remote screen's rotation
 * is locked. AcsInputEx fills the samples from Android events and hands them to the engine.
 */
package com.cylara.acsdk.core;

import android.hardware.SensorEvent;
import android.location.Location;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class AcsInput {
    private static int viewWidth;
    private static int viewHeight;
    private static boolean rotationLock;

    public static native void nativeClassInit();

    public static void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public static void setRotationLock(boolean lock) {
        rotationLock = lock;
    }

    /**
     * Clears the rotation lock a previous session left; the view size stays with the view.
     */
    public static void resetInput() {
        rotationLock = false;
    }

    /**
     * Adds the touched view's size and the rotation lock, against which the engine maps the
     * sample's coordinates onto the remote screen.
     */
    protected static TouchSample packTouch(TouchSample sample) {
        sample.viewWidth = viewWidth;
        sample.viewHeight = viewHeight;
        sample.rotationLock = rotationLock;
        return sample;
    }

    public static class KeySample {
        public int action;
        public int keyCode;
        public int metaState;
        public int repeatCount;
        public int scanCode;
        public int deviceId;
        public int flags;
        public int source;
        public long downTime;
        public long eventTime;

        public void set(KeyEvent event) {
            action = event.getAction();
            keyCode = event.getKeyCode();
            metaState = event.getMetaState();
            repeatCount = event.getRepeatCount();
            scanCode = event.getScanCode();
            deviceId = event.getDeviceId();
            flags = event.getFlags();
            source = event.getSource();
            downTime = event.getDownTime();
            eventTime = event.getEventTime();
        }

        public KeyEvent toKeyEvent() {
            return new KeyEvent(downTime, eventTime, action, keyCode, repeatCount, metaState, deviceId, scanCode, flags, source);
        }
    }

    public static class TouchSample {
        public static final int MAX_POINTERS = 10;
        /**
         * Masked action (MotionEvent.ACTION_DOWN, ACTION_POINTER_UP, ...) and the pointer it concerns.
         */
        public int action;
        public int actionIndex;
        public int pointerCount;
        public final int[] ids = new int[MAX_POINTERS];
        public final float[] xs = new float[MAX_POINTERS];
        public final float[] ys = new float[MAX_POINTERS];
        public final float[] pressures = new float[MAX_POINTERS];
        public int metaState;
        public int buttonState;
        public int source;
        public long downTime;
        public long eventTime;
        public int viewWidth;
        public int viewHeight;
        public boolean rotationLock;

        public void set(MotionEvent event) {
            action = event.getActionMasked();
            actionIndex = event.getActionIndex();
            pointerCount = Math.min(event.getPointerCount(), MAX_POINTERS);
            for (int i = 0; i < pointerCount; i++) {
                ids[i] = event.getPointerId(i);
                xs[i] = event.getX(i);
                ys[i] = event.getY(i);
                pressures[i] = event.getPressure(i);
            }
            metaState = event.getMetaState();
            buttonState = event.getButtonState();
            source = event.getSource();
            downTime = event.getDownTime();
            eventTime = event.getEventTime();
        }

        public MotionEvent toMotionEvent() {
            MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointerCount];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointerCount];
            for (int i = 0; i < pointerCount; i++) {
                props[i] = new MotionEvent.PointerProperties();
                props[i].id = ids[i];
                props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
                coords[i] = new MotionEvent.PointerCoords();
                coords[i].x = xs[i];
                coords[i].y = ys[i];
                coords[i].pressure = pressures[i];
                coords[i].size = 1f;
            }
            int fullAction = action | (actionIndex << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            return MotionEvent.obtain(downTime, eventTime, fullAction, pointerCount, props, coords,
                    metaState, buttonState, 1f, 1f, 0, 0, source, 0);
        }
    }

    /**
     * A sensor reading. type is the Android sensor type, or 100 for a location (values: latitude,
     * longitude, altitude, accuracy, speed, bearing) and 101 for cell data.
     */
    public static class SensorSample {
        public int type;
        public int count;
        public final float[] values = new float[16];
        public int accuracy;
        public long timestamp;

        public void set(int type, float[] data) {
            this.type = type;
            count = Math.min(data.length, values.length);
            System.arraycopy(data, 0, values, 0, count);
            accuracy = 0;
            timestamp = Clock.now();
        }

        public void set(int type, SensorEvent event) {
            set(type, event.values);
            accuracy = event.accuracy;
            timestamp = event.timestamp;
        }

        public void set(int type, Location location) {
            set(type, new float[]{(float) location.getLatitude(), (float) location.getLongitude(),
                    (float) location.getAltitude(), location.getAccuracy(), location.getSpeed(), location.getBearing()});
            timestamp = location.getTime();
        }
    }

    public static class MouseSample {
        public int action;
        public int buttons;
        public float x;
        public float y;
    }
}
