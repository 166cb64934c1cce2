/*
 * Turns a game controller's buttons and sticks into input reports for the cloud device; the
 * player screen offers it every key and motion event first. Events of other devices are left
 * alone (false). A report goes to the Callback as bytes and their length:
 *   button: [1, action, keyCode >> 8, keyCode & 0xff]
 *   sticks: [2, then X, Y, Z, RZ, LTRIGGER, RTRIGGER, HAT_X, HAT_Y as big-endian floats]
 */
package com.ixdevia.client.playerextra.gamepad;

import android.content.Context;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.nio.ByteBuffer;

public class GamepadHandler {

    public interface Callback {
        void onInputEvent(byte[] bytes, int length);
    }

    private static final int[] AXES = {
            MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
            MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y};

    private final Context context;
    private final String pkgName;
    private final Callback callback;

    public GamepadHandler(Context context, String pkgName, Callback callback) {
        this.context = context;
        this.pkgName = pkgName;
        this.callback = callback;
    }

    private static boolean isGamepad(int source) {
        return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        if (!isGamepad(event.getSource()) || !KeyEvent.isGamepadButton(event.getKeyCode())) {
            return false;
        }
        int keyCode = event.getKeyCode();
        byte[] report = {1, (byte) event.getAction(), (byte) (keyCode >> 8), (byte) keyCode};
        callback.onInputEvent(report, report.length);
        return true;
    }

    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (!isGamepad(event.getSource()) || event.getActionMasked() != MotionEvent.ACTION_MOVE) {
            return false;
        }
        ByteBuffer report = ByteBuffer.allocate(1 + AXES.length * 4);
        report.put((byte) 2);
        for (int axis : AXES) {
            report.putFloat(event.getAxisValue(axis));
        }
        callback.onInputEvent(report.array(), report.capacity());
        return true;
    }
}
