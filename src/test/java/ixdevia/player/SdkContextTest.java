/*
 * Checks SdkContext's static set-up. Debug logging and the storage path push engine settings,
 * which ShadowAcsConfig records under "group/name" keys. The test also covers the version
 * preference, permission requests, and the performance bundle read back through getPerfConfig.
 */
package ixdevia.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.cylara.acsdk.widget.PermissionCallback;
import com.cylara.utils.AppContext;
import com.cylara.utils.Logger;

import acsdk.ShadowAcsPlayer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import acsdk.ShadowAcsConfig;

@RunWith(RobolectricTestRunner.class)
public class SdkContextTest {

    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppContext.init(app);
        ShadowAcsPlayer.calls.clear();
    }

    @Test
    public void debugLoggingAndStoragePathSetUpTheNativeSide() {
        SdkContext.setDebugLogging(true);
        assertNotNull(Logger.getLogger());

        // Setting the storage path also writes engine defaults, two of which are checked here.
        SdkContext.setStoragePath(app, app.getFilesDir().getPath());
        assertEquals(1, ShadowAcsConfig.values.get("11/vdecOptimize"));
        assertEquals(6, ShadowAcsConfig.values.get("3/videoSockType"));
    }

    @Test
    public void prefsPermissionsAndPerfSettings() {
        // With no version set yet, the version reads as "0.0".
        assertEquals("0.0", SdkContext.getSdkVersion());
        SdkContext.setSdkVersion("2.1");
        assertEquals("2.1", SdkContext.getSdkVersion());

        String[] media = SdkContext.getMediaPermissions();
        assertFalse(SdkContext.hasPermissions(media));
        SdkContext.requestPermissions(new PermissionCallback() {
            @Override public void onGranted(String[] permissions) { }
            @Override public void onDenied(String[] permissions) { }
        }, media);
        // requestPermissions starts an activity carrying the requested names in its "permission"
        // extra.
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertArrayEquals(media, asked.getStringArrayExtra("permission"));
        shadowOf(app).grantPermissions(media);
        assertTrue(SdkContext.hasPermissions(media));

        Bundle perf = new Bundle();
        perf.putInt("enableVideoPerf", 1);
        perf.putInt("enableMicrophonePerf", 2);
        // Only video and microphone values are set. audioPerf and camera exposure, which the
        // bundle leaves out, read back as -1.
        MediaState.applyPerfBundle(perf);
        MediaState state = SdkContext.getPerfConfig();
        assertEquals(1, state.getPerfFlags().videoPerf);
        assertEquals(-1, state.getPerfFlags().audioPerf);
        assertEquals(2, state.getMicrophoneState().perfLevel);
        assertEquals(-1, state.getCameraState().exposure);
    }
}
