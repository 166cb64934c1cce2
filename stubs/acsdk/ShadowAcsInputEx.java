/*
 * Stand-in for the native engine's input channel (libacsplayer), used under Robolectric: every
 * input that reaches it (key, touch, mouse, sensor, joypad, text, raw bytes, reset) is recorded in
 * ShadowAcsPlayer.calls as a line, e.g. "key 0 4" or "text hello", for tests to read.
 */
package acsdk;

import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.core.AcsInput;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

@Implements(AcsInputEx.class)
public class ShadowAcsInputEx {
    @Implementation
    protected static void nativeHandleKeyEvent(AcsInput.KeySample s) {
        ShadowAcsPlayer.calls.add("key " + s.action + " " + s.keyCode);
    }

    @Implementation
    protected static void nativeHandleTouchEvent(AcsInput.TouchSample s) {
        ShadowAcsPlayer.calls.add("touch " + s.action + " " + s.pointerCount + " " + s.xs[0] + "," + s.ys[0]
                + " in " + s.viewWidth + "x" + s.viewHeight);
    }

    @Implementation
    protected static void nativeHandleSensorEvent(AcsInput.SensorSample s) {
        ShadowAcsPlayer.calls.add("sensor " + s.type + " " + Arrays.toString(Arrays.copyOf(s.values, s.count)));
    }

    @Implementation
    protected static void nativeHandleMouseEvent(AcsInput.MouseSample s) {
        ShadowAcsPlayer.calls.add("mouse " + s.action + " " + s.buttons + " " + s.x + "," + s.y);
    }

    @Implementation
    protected static void nativeHandleMouseEvent2(int action, int buttons, int reserved, float x, float y) {
        ShadowAcsPlayer.calls.add("mouse " + action + " " + buttons + " " + x + "," + y);
    }

    @Implementation
    protected static void nativeHandleJoypadEvent(int seq, int action, int px0, int py0, int px1, int py1, int p2x, int p2y, int vlt) {
        ShadowAcsPlayer.calls.add("joypad " + action + " " + px0 + "," + py0 + " " + px1 + "," + py1 + " " + p2x + "," + p2y + " " + vlt);
    }

    @Implementation
    protected static void nativeHandleInputEvent(byte[] data, int capi) {
        ShadowAcsPlayer.calls.add("bytes " + Arrays.toString(Arrays.copyOf(data, Math.min(capi, data.length))));
    }

    @Implementation
    protected static void nativeHandleTextInput(String text) {
        ShadowAcsPlayer.calls.add("text " + text);
    }

    @Implementation
    protected static void nativeReset(int major, int minor) {
        ShadowAcsPlayer.calls.add("reset " + major + "." + minor);
    }
}
