/*
 * Robolectric tests of the engine adapter layer, checked through shadows of the native engine, its
 * config and the VFS. setUp resets both engine shadows, selects feature 0 and registers a play
 * callback that appends the code of each status's args to codes, so a test reads the adapter's
 * answers as an ordered list of numbers. ShadowAcsPlayer.calls gives the engine calls the adapter
 * made, as strings in call order. The adapter and its feature are reached through static calls, so
 * each test relies on setUp to undo what the previous one chose.
 */
package com.cylara.acsdk.adapter;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.utils.AppContext;

import acs.client.device.adapter.EmptyAcsAdapter;
import acsdk.ShadowAcsConfig;
import acsdk.ShadowAcsPlayer;
import acsdk.ShadowVFS;
import dalvik.system.PathClassLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    private final List<Integer> codes = new ArrayList<>();

    @Before
    public void setUp() {
        AppContext.init(RuntimeEnvironment.getApplication());
        ShadowAcsPlayer.reset();
        ShadowAcsConfig.reset();
        // featureChoosesTheAdapter ends with no adapter and settingsAreWrittenAndReadBack ends on
        // the empty one, so the default adapter is chosen again here before the callback is set on
        // it.
        AcsAdapter.setFeature(0);
        AcsAdapter.getInstance().setPlayCallback(new AcsPlayer.PlayCallback() {
            public void onMediaInfo(int seq, MediaInfo mi) {}
            public void onProcess(int seq, StreamSample sample) {}
            public void onStreamReset(int seq) {}
            // Stores args.code, not the code parameter.
            public void onStatus(int seq, int code, AcsPlayer.AcsArgs args) { codes.add(args.code); }
        });
    }

    /**
     * Builds the smallest launch bundle the tests need; passing a null token is how
     * launchAnswersThroughThePlayCallback gets its failing case.
     */
    private boolean launch(String token) {
        Bundle b = new Bundle();
        b.putString("address", "localhost");
        b.putInt("aport", 5000);
        b.putString("accessToken", token);
        b.putString("userId", "u1");
        return AcsAdapter.getInstance().launch(b, null);
    }

    @Test
    public void nativeLibrariesLoadAndBindUnderTheStandIn() {
        JniNative.loadNativeLibraries(RuntimeEnvironment.getApplication());
        JniNative.initNativeClasses();
        // A non-null key store shows that the native classes were bound after loading.
        assertNotNull(JniNative.getKeyStore());
    }

    /** Where the VFS cannot load, the libraries are looked up in the private folder they were copied to. */
    @Test
    public void afterAFailedVfsLoadLibrariesAreFoundInThePrivateFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File installed = new File(app.getFilesDir(), "installed-lib");
        installed.mkdirs();
        // An empty library file in installed-lib, the folder that both the loader and the
        // ApplicationInfo are pointed at.
        new File(installed, "libacsplayer.so").createNewFile();
        // The dex path is empty: the loader is used only for its native library search path.
        PathClassLoader loader = new PathClassLoader("", installed.getPath(), getClass().getClassLoader());
        ApplicationInfo info = new ApplicationInfo(app.getApplicationInfo());
        info.nativeLibraryDir = installed.getPath();
        // Only the class loader and the application info are replaced; every other call, getDir
        // included, goes to the real application.
        Context context = new ContextWrapper(app) {
            @Override public ClassLoader getClassLoader() { return loader; }
            @Override public ApplicationInfo getApplicationInfo() { return info; }
        };
        // Reset in finally so that a failed load cannot leave later tests with a VFS that refuses
        // to load.
        ShadowVFS.loadFails = true;
        try {
            JniNative.loadNativeLibraries(context);
        } finally {
            ShadowVFS.loadFails = false;
        }
        // The check requires that loading copied the library into the private lib folder and made
        // the given loader resolve acsplayer there, rather than in installed-lib.
        assertEquals(new File(context.getDir("lib", Context.MODE_PRIVATE), "libacsplayer.so").getPath(),
                loader.findLibrary("acsplayer"));
    }

    @Test
    public void featureChoosesTheAdapter() {
        AcsAdapter.setFeature(1);
        assertTrue(AcsAdapter.getInstance() instanceof EmptyAcsAdapter);
        AcsAdapter.setFeature(0);
        assertTrue(AcsAdapter.getInstance() instanceof DefaultAcsAdapter);
        // setUp's reset left calls empty, so these two are the only entries.
        AcsAdapter.initAll();
        AcsAdapter.deinitAll();
        assertEquals(List.of("init", "deinit"), ShadowAcsPlayer.calls);
        // Feature 5 throws, and the failed switch leaves getInstance returning null.
        assertThrows(RuntimeException.class, () -> AcsAdapter.setFeature(5));
        assertNull(AcsAdapter.getInstance());
    }

    @Test
    public void launchAnswersThroughThePlayCallback() {
        assertTrue(launch("t1"));
        // A successful launch answers with four statuses in this order; stop then adds 14 as the
        // fifth.
        assertEquals(List.of(13, 5, 32, 15), codes);
        // The slot's uid comes from the userId in the launch bundle.
        assertEquals("u1", AcsAdapter.getInstance().getSlotInfo().uid);
        AcsAdapter.getInstance().stop(17, null);
        assertEquals(14, (int) codes.get(4));
        codes.clear();
        // Without a token the only status is 1006.
        launch(null);
        assertEquals(List.of(1006), codes);
    }

    @Test
    public void sessionCommandsReachTheEngine() {
        AcsAdapter a = AcsAdapter.getInstance();
        launch("t1");
        // pause(true) succeeds after a launch; pause(false) after quit returns false, yet it still
        // reaches the engine as resume, the last expected call.
        assertTrue(a.pause(true));
        a.requestProfile(2);
        a.acquireRoomControl();
        a.grantRoomControl(new int[]{3});
        a.kickOutRoomUsers(new int[]{4});
        a.transferRoomAdmin(true);
        // Transferring the admin role leaves this slot without it.
        assertFalse(a.getSlotInfo().admin);
        a.quit();
        assertFalse(a.pause(false));
        // The launch itself appears as two calls, reset 0.0 and then launch.
        assertEquals(List.of("reset 0.0", "launch", "pause", "profile 2", "acquire", "grant [3]", "kick [4]", "transfer true",
                "quit", "resume"), ShadowAcsPlayer.calls);
    }

    @Test
    public void inputReachesTheEngine() {
        AcsInputEx.sendText("hi");
        // One key press reaches the engine as two key calls for keycode 4, first with 0 and then
        // with 1.
        AcsInputEx.sendKeyPress(4);
        AcsInputEx.handleCellInfo(new float[]{1, 460, 0, 7, 9});
        // Only the first 2 of the 3 bytes are sent, the length passed in.
        AcsInputEx.handleInput(new byte[]{1, 2, 3}, 2);
        Location location = new Location("gps");
        location.setLatitude(30);
        // A latitude of 30 becomes sensor 100 with six values, the other five being 0.0 here.
        new AcsInputEx().onLocationChanged(location);
        AcsInput.setViewSize(100, 200);
        long t = SystemClock.uptimeMillis();
        // With the view size set to 100x200, the cancel at 10,20 is recorded against that size.
        new AcsInputEx().onTouch(new View(RuntimeEnvironment.getApplication()), MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 10, 20, 0));
        AcsInputEx.setControllable(false);
        // Refused while control is off, so it is missing from the expected calls. The switch is
        // set through a static call, so it is turned back on at once to keep it from carrying into
        // other tests.
        AcsInputEx.sendText("dropped");
        AcsInputEx.setControllable(true);
        assertEquals(List.of("text hi", "key 0 4", "key 1 4", "sensor 101 [1.0, 460.0, 0.0, 7.0, 9.0]", "bytes [1, 2]",
                "sensor 100 [30.0, 0.0, 0.0, 0.0, 0.0, 0.0]", "touch 1 1 10.0,20.0 in 100x200"), ShadowAcsPlayer.calls);
    }

    @Test
    public void settingsAreWrittenAndReadBack() {
        AcsAdapterConfig.setEnableVideoPerf(1);
        assertEquals(1, AcsAdapterConfig.getEnableVideoPerf());
        AcsConfigEx.setConfig("boxid$String", "box1");
        assertEquals("box1", AcsAdapterConfig.getBoxId());
        AcsConfigEx.setSockType(2, 6);
        // The second argument is read back as a string, 6 here.
        assertEquals("6", AcsConfigEx.getNetwork().vSockType);
        // The empty adapter stores nothing: the flag reads as not set.
        AcsAdapter.setFeature(1);
        assertEquals(-1, AcsAdapterConfig.getEnableVideoPerf());
    }
}
