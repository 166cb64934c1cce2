/*
 * Checks MessageDispatcher in both directions. Its static senders emit JSON that reaches the
 * engine as "extend <json>" calls recorded by ShadowAcsPlayer, and an instance routes incoming
 * messages to handlers by their action field. It also checks NetworkProbe: device info and network
 * type written to ShadowAcsConfig, and the camera and MTU tasks. The tests poll for those tasks
 * because they finish on other threads.
 */
package ixdevia.player.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.hardware.Camera;

import com.cylara.acsdk.adapter.AcsAdapter;
import com.cylara.acsdk.core.AcsConfig;
import com.cylara.utils.AppContext;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import acsdk.ShadowAcsConfig;
import acsdk.ShadowAcsPlayer;

@RunWith(RobolectricTestRunner.class)
public class MessageDispatcherTest {

    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppContext.init(app);
        ShadowAcsPlayer.calls.clear();
        AcsAdapter.setFeature(0);
    }

    /**
     * Parses the i-th "extend " call in recording order after stripping the seven-character
     * prefix. The sends in a test must stay in the order its indices expect.
     */
    JSONObject extended(int i) throws Exception {
        List<String> extends_ = new ArrayList<>();
        for (String c : ShadowAcsPlayer.calls) {
            if (c.startsWith("extend ")) extends_.add(c.substring(7));
        }
        return new JSONObject(extends_.get(i));
    }

    @Test
    public void outgoingCommandsReachTheSession() throws Exception {
        MessageDispatcher.sendToCloudApp("{\"funcName\":\"x\"}");
        MessageDispatcher.sendStartGame("com.game");
        MessageDispatcher.setFrameAspect(20);
        // Expected as "20:9": 2400:1080 with both sides divided by 120, their greatest common
        // divisor.
        MessageDispatcher.setFrameAspectSize(2400, 1080);
        MessageDispatcher.sendExtraMessage(new JSONObject().put("type", "t"));
        MessageDispatcher.sendReboot();
        MessageDispatcher.setRegions(new int[]{3, 4});

        assertEquals("_sdk2cloudapp", extended(0).getString("action"));
        assertEquals("{\"funcName\":\"x\"}", extended(0).getString("message"));
        assertEquals("com.game", extended(1).getString("pkg"));
        assertEquals("20", extended(2).getString("value"));
        assertEquals("20:9", extended(3).getString("value"));
        assertEquals("t", extended(4).getJSONObject("data").getString("type"));
        assertEquals("reboot", extended(5).getString("action"));
        assertTrue(ShadowAcsPlayer.calls.contains("grant [3, 4]"));   // rights granted, nobody kicked out
    }

    @Test
    public void incomingMessagesGoToTheirActionsHandler() throws Exception {
        MessageDispatcher dispatcher = new MessageDispatcher(app, null);
        List<String> got = new ArrayList<>();
        // The handler records the filename field, which is empty for plain messages, followed by
        // the sender.
        dispatcher.registerHandler("roomReqPerm", m -> got.add(m.optString("filename") + m.optString("from")));
        dispatcher.dispatchMessage("{\"action\":\"roomReqPerm\",\"from\":\"a\"}");
        dispatcher.dispatchFilenameMessage("shot.png;{\"action\":\"roomReqPerm\",\"from\":\"b\"}");
        // Only the first semicolon splits the filename from the JSON, so "c;d" reaches the handler
        // whole.
        dispatcher.dispatchFilenameMessage("shot.png;{\"action\":\"roomReqPerm\",\"from\":\"c;d\"}");
        // An unknown action and text that is not JSON are both dropped without reaching the
        // handler or throwing.
        dispatcher.dispatchMessage("{\"action\":\"unknown\"}");
        dispatcher.dispatchMessage("not json");
        assertEquals(List.of("a", "shot.pngb", "shot.pngc;d"), got);

        dispatcher.dispatchMessage("{\"action\":\"setFrameAspect\"}");
        // setFrameAspect without a value and changeProfileJson with an empty profile are each
        // expected to end in a "profile 2" engine call.
        dispatcher.dispatchMessage("{\"action\":\"changeProfileJson\",\"profileJson\":\"\"}");
        assertEquals(2, ShadowAcsPlayer.calls.stream().filter("profile 2"::equals).count());
    }

    @Test
    public void networkTypeAndDeviceInfoReachTheEngine() throws Exception {
        NetworkProbe.sendNetworkType();
        // The device info is stored as a JSON string under the userAgent setting.
        JSONObject info = new JSONObject((String) ShadowAcsConfig.values.get("0/userAgent"));
        assertEquals(android.os.Build.MODEL, info.getString("model"));
        assertTrue(info.has("gps"));
        assertTrue(ShadowAcsConfig.values.containsKey("6/networkType"));
    }

    static void awaitCall(String call) throws InterruptedException {
        // Polls for up to 500 × 10 ms = 5 s. If the check fails, its message lists every recorded
        // call.
        for (int i = 0; i < 500 && !ShadowAcsPlayer.calls.contains(call); i++) Thread.sleep(10);
        assertTrue(ShadowAcsPlayer.calls.toString(), ShadowAcsPlayer.calls.contains(call));
    }

    @Test
    public void cameraConfigTaskSubmitsTheCameraInfo() throws Exception {
        // One camera is registered, so the written file lists exactly one.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        NetworkProbe.scheduleCameraConfigUpload();
        File file = new File(AcsConfig.getWorkDir(), "camera.json");
        // The task writes camera.json into the engine's work directory before submitting it.
        awaitCall("submit 2 " + file.getAbsolutePath() + " camera.json");
        JSONObject info = new JSONObject(new String(Files.readAllBytes(file.toPath())));
        assertEquals(1, info.getJSONArray("cameras").length());
    }

    @Test
    public void networkReportTaskHandsTheProbedMtuToTheEngine() throws Exception {
        // the probe runs the system's ping (.ci/run installs iputils-ping)
        ShadowAcsConfig.values.put("3/address", "127.0.0.1");   // the engine's stored address
        // The probe targets the loopback address stored above, and the engine should get an MTU of
        // 1500.
        NetworkProbe.scheduleNetworkReport();
        awaitCall("mtu 1500");
    }
}
