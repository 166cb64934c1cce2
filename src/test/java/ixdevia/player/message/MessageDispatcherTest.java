package ixdevia.player.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cylara.acsdk.adapter.AcsAdapter;
import com.cylara.acsdk.core.AcsConfig;
import com.cylara.utils.AppContext;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        MessageDispatcher.sendExtraMessage(new JSONObject().put("type", "t"));
        MessageDispatcher.sendReboot();
        MessageDispatcher.setRegions(new int[]{3, 4});

        assertEquals("_sdk2cloudapp", extended(0).getString("action"));
        assertEquals("{\"funcName\":\"x\"}", extended(0).getString("message"));
        assertEquals("com.game", extended(1).getString("pkg"));
        assertEquals("20", extended(2).getString("value"));
        assertEquals("t", extended(3).getJSONObject("data").getString("type"));
        assertEquals("reboot", extended(4).getString("action"));
        assertTrue(ShadowAcsPlayer.calls.contains("grant [3, 4]"));   // rights granted, nobody kicked out
    }

    @Test
    public void incomingMessagesGoToTheirActionsHandler() throws Exception {
        MessageDispatcher dispatcher = new MessageDispatcher(app, null);
        List<String> got = new ArrayList<>();
        dispatcher.registerHandler("roomReqPerm", m -> got.add(m.optString("filename") + m.optString("from")));
        dispatcher.dispatchMessage("{\"action\":\"roomReqPerm\",\"from\":\"a\"}");
        dispatcher.dispatchFilenameMessage("shot.png;{\"action\":\"roomReqPerm\",\"from\":\"b\"}");
        dispatcher.dispatchMessage("{\"action\":\"unknown\"}");
        dispatcher.dispatchMessage("not json");
        assertEquals(List.of("a", "shot.pngb"), got);

        dispatcher.dispatchMessage("{\"action\":\"setFrameAspect\"}");
        dispatcher.dispatchMessage("{\"action\":\"changeProfileJson\",\"profileJson\":\"\"}");
        assertEquals(2, ShadowAcsPlayer.calls.stream().filter("profile 2"::equals).count());
    }

    @Test
    public void networkTypeAndDeviceInfoReachTheEngine() throws Exception {
        NetworkProbe.sendNetworkType();
        JSONObject info = new JSONObject((String) ShadowAcsConfig.values.get("0/userAgent"));
        assertEquals(android.os.Build.MODEL, info.getString("model"));
        assertTrue(info.has("gps"));
        assertTrue(ShadowAcsConfig.values.containsKey("6/networkType"));
    }
}
