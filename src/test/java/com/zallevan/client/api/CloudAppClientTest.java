package com.zallevan.client.api;

import android.app.Application;
import android.os.Bundle;

import acsdk.ShadowAcsPlayer;
import com.zallevan.client.ZallevanTestSupport;
import com.zallevan.client.player.AcsPlayerService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CloudAppClientTest {
    private final ZallevanTestSupport.Recorder callback = new ZallevanTestSupport.Recorder();

    @Before
    public void setUp() throws Exception {
        ZallevanTestSupport.startPlatform();
        CloudAppClient.init(RuntimeEnvironment.getApplication(), callback, CloudAppEnv.PRO);
    }

    @After
    public void tearDown() {
        CloudAppClient.stop();
        ZallevanTestSupport.awaitReleased();
    }

    private static Bundle extras(String userId) {
        Bundle extras = new Bundle();
        extras.putBoolean("useQueue", false);
        extras.putString("userId", userId);
        extras.putString("accessToken", "token-" + userId);
        extras.putString("pkgName", "com.example.game");
        return extras;
    }

    /** Start without the queue: the engine's first key frame is reported as onSuccess. */
    @Test
    public void startReportsSuccessAndSharesItsRoom() throws Exception {
        CloudAppClient.start(null, extras("user-1"));
        callback.await("onSuccess");
        assertTrue(ShadowAcsPlayer.calls.contains("launch"));
        ZallevanTestSupport.await(CloudAppClient::isPlaying);
        assertFalse(CloudAppClient.share().isEmpty());
        assertEquals("user-1", new JSONObject(CloudAppClient.getUserInfo()).getString("uid"));
    }

    @Test
    public void joinOfAStartedRoomReportsSuccess() throws Exception {
        CloudAppClient.start(null, extras("user-1"));
        callback.await("onSuccess");
        ZallevanTestSupport.await(CloudAppClient::isPlaying);
        Bundle guest = extras("user-2");
        guest.putString("roomSession", CloudAppClient.share());
        // One player per process: the owner's session ends here, the room stays on the platform.
        CloudAppClient.stop();
        ZallevanTestSupport.awaitReleased();
        callback.calls.clear();
        CloudAppClient.join(null, guest);
        callback.await("onSuccess");
        assertFalse(callback.has("onFailure"));
    }

    @Test
    public void stopEndsTheSession() throws Exception {
        CloudAppClient.start(null, extras("user-1"));
        callback.await("onSuccess");
        ZallevanTestSupport.await(CloudAppClient::isPlaying);
        CloudAppClient.stop();
        ZallevanTestSupport.await(() -> !CloudAppClient.isPlaying());
        assertTrue(AcsPlayerService.getInstance().getState() != 3);
    }
}
