/*
 * Stand-in for the native streaming engine's session (libacsplayer), used under Robolectric: it
 * decodes nothing and opens no socket. nativeLaunch checks that the launch bundle holds what a
 * connection needs (address, aport, accessToken), keeps the device's boxid, and answers through
 * AcsPlayer's statusCallback upcall: 13 initialized, 5 connected, 32 first key frame received, 15 first frame shown; -993 for a
 * missing address or port and 1006 for a missing token. nativeStop and nativeQuit end the session
 * with 14 (terminated). The session's commands (pause, profile, room, extend...) are recorded in
 * calls, together with the input that ShadowAcsInputEx records, so that tests can read what reached
 * the engine.
 */
package acsdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.core.Slot;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(AcsPlayer.class)
public class ShadowAcsPlayer {
    /** What reached the engine, oldest first, e.g. "launch", "pause true", "key 0 4". */
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    /** The player whose upcalls the engine calls: the last one made (AcsPlayer is one per adapter). */
    private static AcsPlayer player;
    private static Slot slot;
    private static int seq;
    private static boolean running;

    @RealObject AcsPlayer real;

    @Resetter
    public static void reset() {
        calls.clear();
        slot = null;
        running = false;
    }

    @Implementation
    protected long nativeAlloc() {
        player = real;
        return 1;
    }

    @Implementation
    protected void nativeInit() {
        calls.add("init");
    }

    @Implementation
    protected void nativeDeinit() {
        calls.add("deinit");
    }

    @Implementation
    protected static boolean nativeLaunch(Bundle params) {
        calls.add("launch");
        seq++;
        if (TextUtils.isEmpty(params.getString("address")) || params.getInt("aport") <= 0) {
            status(0, -993, 0, "no address or port");
            return true;
        }
        String token = params.getString("accessToken");
        if (TextUtils.isEmpty(token)) {
            status(0, 1006, 0, "no token");
            return true;
        }
        // the engine learns the device's box id as it connects (the SDK reads it as getBoxId)
        if (!TextUtils.isEmpty(params.getString("boxid"))) {
            ShadowAcsConfig.nativeWriteString(0, "boxid", params.getString("boxid"));
        }
        slot = new Slot();
        slot.uid = params.getString("userId", "");
        slot.token = token;
        slot.admin = true;
        slot.admin_id = 0;
        slot.perm_control = 1;
        running = true;
        status(0, 13, 0, null);
        status(0, 5, 0, null);
        status(2, 32, 0, null);
        status(2, 15, 0, null);
        return true;
    }

    static void status(int idx, int code, int value, String msg) {
        AcsPlayer.AcsArgs args = new AcsPlayer.AcsArgs();
        args.code = code;
        args.value = value;
        args.msg = msg;
        ReflectionHelpers.callInstanceMethod(player, "statusCallback", ClassParameter.from(int.class, seq),
                ClassParameter.from(int.class, idx), ClassParameter.from(AcsPlayer.AcsArgs.class, args));
    }

    private static void end(String what) {
        calls.add(what);
        if (running) {
            running = false;
            status(0, 14, 0, null);
        }
    }

    @Implementation
    protected static void nativeStop(int reason, String msg) {
        end("stop " + reason);
    }

    @Implementation
    protected static void nativeQuit() {
        end("quit");
    }

    /** Pauses or resumes a running session; false when there is none. */
    @Implementation
    protected static boolean nativePause(boolean pause) {
        calls.add(pause ? "pause" : "resume");
        return running;
    }

    @Implementation
    protected static Slot nativeSlotinfo() {
        return slot;
    }

    @Implementation
    protected static void nativeReqProfile(int index) {
        calls.add("profile " + index);
    }

    @Implementation
    protected static void nativeRequestIframe() {
        calls.add("iframe");
    }

    @Implementation
    protected static void nativeExtend2(String params) {
        calls.add("extend " + params);
    }

    @Implementation
    protected static void nativeRoomAcquireCtrl() {
        calls.add("acquire");
        if (slot != null) slot.perm_control = 1;
    }

    @Implementation
    protected static void nativeRoomGrantCtrl(int[] uids) {
        calls.add("grant " + Arrays.toString(uids));
    }

    @Implementation
    protected static void nativeRoomKickOut(int[] uids) {
        calls.add("kick " + Arrays.toString(uids));
    }

    /** The local user hands the room's administration on and is admin no more. */
    @Implementation
    protected static void nativeRoomTransferAdmin(boolean mixmode) {
        calls.add("transfer " + mixmode);
        if (slot != null) slot.admin = false;
    }

    @Implementation
    protected static int nativeSubmitFile(int idx, String name, String path, int startsec) {
        calls.add("submit " + idx + " " + name + " " + path);
        return 0;
    }

    @Implementation
    protected static void nativeSetmtu(int mtu) {
        calls.add("mtu " + mtu);
    }

    @Implementation
    protected static void nativeSetWndsize(int width, int height) {
        calls.add("wndsize " + width + "x" + height);
    }

    @Implementation
    protected static String nativeString(int flags) {
        return ShadowAcsConfig.values.getOrDefault("string/" + flags, "").toString();
    }
}
