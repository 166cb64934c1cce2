/*
 * Tests the screenshot channel that CloudAppClient.connectDevices opens to each device in its
 * JSON, using a device object listening on a local port. setUp sets up the app context and
 * Recorder, turns screenshot TLS off to match the device started without TLS, and starts the
 * device. devices builds the connection JSON that points phone-1 at that port and at the file its
 * screenshot is written to. tearDown disconnects before stopping the device.
 */
package com.zallevan.client.player;

import android.app.Application;

import com.zallevan.client.ZallevanTestSupport;
import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.standin.CloudDeviceStandIn;
import com.cylara.utils.AppContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CloudPhoneMsgHandlerTest {
    private final ZallevanTestSupport.Recorder callback = new ZallevanTestSupport.Recorder();
    private CloudDeviceStandIn device;
    private int port;
    private File shot;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        CloudAppClient.setCallBack(callback);
        CloudAppClient.enableScreenShotTls(false);
        device = new CloudDeviceStandIn(new File(app.getCacheDir(), "device"));
        // start returns the port the device listens on, which devices puts in aport.
        port = device.start(0, false);
        // Where the screenshot of phone-1 is written; the first test checks the file is non-empty.
        shot = new File(app.getCacheDir(), "shots/phone-1.png");
    }

    @After
    public void tearDown() throws Exception {
        CloudAppClient.disconnectDevices();
        device.stop();
    }

    private JSONObject devices(String token) throws Exception {
        JSONObject device = new JSONObject().put("userPhoneId", "phone-1").put("screenshotPath", shot.getPath())
                .put("address", "127.0.0.1").put("aport", port).put("deviceId", "box-1");
        return new JSONObject().put("userId", "user-1").put("token", token).put("compressRatio", 0.5)
                .put("quality", 100).put("devices", new JSONArray().put(device));
    }

    /** A connected device's screenshot is saved and reported; the client's teardown closes its channel. */
    @Test
    public void screenshotOfAConnectedDeviceIsSavedAndReported() throws Exception {
        CloudAppClient.connectDevices(devices("token-1"), 60);
        String update = callback.await("onScreenshotUpdate");
        // The update names the phone id and the path given as screenshotPath.
        assertEquals("onScreenshotUpdate phone-1 " + shot.getPath(), update);
        assertTrue(shot.length() > 0);
        assertTrue(CallbackDispatcher.isDeviceConnected("phone-1"));
        // destroy stops the message handler and drops phone-1's connection, which the two checks
        // after it confirm.
        CallbackDispatcher.destroy();
        assertFalse(CloudPhoneMsgHandler.getInstance().isRunning());
        assertFalse(CallbackDispatcher.isDeviceConnected("phone-1"));
    }

    @Test
    public void refusedTokenIsReportedAsAuthFailure() throws Exception {
        // The device refuses this token, so the connection reports onScreenshotAuthFailed carrying
        // "auth_failed".
        device.rejectToken("bad-token");
        CloudAppClient.connectDevices(devices("bad-token"), 60);
        assertTrue(callback.await("onScreenshotAuthFailed").contains("auth_failed"));
    }

    /** A device whose channel cannot be opened is reported through onScreenshotFailed. */
    @Test
    public void unreachableDeviceIsReportedAsScreenshotFailure() throws Exception {
        // With the device stopped nothing listens on the port, so the channel fails as
        // "disconnected".
        device.stop();
        CloudAppClient.connectDevices(devices("token-1"), 60);
        assertTrue(callback.await("onScreenshotFailed").contains("\"result\":\"disconnected\""));
    }
}
