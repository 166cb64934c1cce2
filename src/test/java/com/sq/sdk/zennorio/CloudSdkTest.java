package com.sq.sdk.zennorio;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.king.zxing.CaptureActivity;
import com.sq.sdk.zennorio.ui.CloudJoinLivePlayActivity;
import com.sq.sdk.zennorio.ui.CloudPlayerActivity;
import com.sq.sdk.zennorio.kernel.CloudCallbackImpl;
import com.zallevan.client.ZallevanTestSupport;
import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.CloudShareApiType;
import com.zallevan.client.player.CallbackDispatcher;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * CloudSdk's jobs as a host calls them, against the platform stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSdkTest {
    private static final String LINK = "https://share.example/fastcloud_h5/game.html?sqcloudsample://open/params?s=room-1&p=com.example.game&k=key-1&t=token-1";

    private static StartConfig.Builder config(SdkTestSupport.Recorder recorder) {
        return new StartConfig.Builder("token-1", "key-1").setPkgName("com.example.game")
                .setUserPhoneId("phone-1").setListener(recorder);
    }

    @Test
    public void startNeedsInitThenOpensThePlayerScreen() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ICloudSdkApi sdk = CloudSdk.getInstance();
        sdk.fini();
        SdkTestSupport.Recorder recorder = new SdkTestSupport.Recorder();
        assertFalse(sdk.start(host, config(recorder).create()));

        SdkTestSupport.initSdk();
        assertTrue(sdk.start(host, config(recorder).create()));
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(CloudPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("start", intent.getStringExtra("method"));
        assertEquals("com.example.game", intent.getStringExtra("pkgName"));
        assertEquals("token-1", intent.getStringExtra("accessToken"));
        assertEquals(SpConst.sRandomUserId, intent.getStringExtra("userId"));
        assertFalse(intent.getBooleanExtra("useQueue", true));

        // with the queue: still a start, and the client queues it
        assertTrue(sdk.start(host, config(recorder).setQueue(true).setUserId("u-9").create()));
        intent = shadowOf(host).getNextStartedActivity();
        assertEquals("start", intent.getStringExtra("method"));
        assertTrue(intent.getBooleanExtra("useQueue", false));
        assertEquals("u-9", intent.getStringExtra("userId"));

        assertTrue(sdk.openSharedDevice(host, config(recorder).setSharedToken("shared-1").create()));
        intent = shadowOf(host).getNextStartedActivity();
        assertEquals("share", intent.getStringExtra("method"));
        assertEquals("qcom.android", intent.getStringExtra("pkgName"));
        assertEquals("shared-1", intent.getStringExtra("sharedToken"));
        assertFalse(intent.hasExtra("orientation"));

        sdk.fini();
        assertFalse(sdk.openSharedDevice(host, config(recorder).create()));
    }

    @Test
    public void shareLinksAreVerifiedAndJoinedOnTheChosenScreen() throws Exception {
        ICloudSdkApi sdk = SdkTestSupport.initSdk();
        assertTrue(sdk.verifyJoinLinkParams(LINK));
        assertFalse(sdk.verifyJoinLinkParams(LINK.replace("&t=", "&x=")));
        assertFalse(sdk.verifyJoinLinkParams(""));

        Application app = RuntimeEnvironment.getApplication();
        SdkTestSupport.Recorder recorder = new SdkTestSupport.Recorder();
        sdk.joinZennoRio(app, LINK, config(recorder).create());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CloudPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("join", intent.getStringExtra("method"));
        assertEquals("room-1", intent.getStringExtra("roomSession"));
        assertEquals("com.example.game", intent.getStringExtra("pkgs"));
        assertEquals("key-1", intent.getStringExtra("secretKey"));
        assertEquals("token-1", intent.getStringExtra("accessToken"));

        sdk.joinZennoRio(app, LINK, config(recorder).setJoinLivePlayerUI(true).create());
        intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CloudJoinLivePlayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("orientation", 0));

        // a link without "/game.html?" carries no room
        sdk.joinZennoRio(app, "sqcloudsample://open/params?s=room-1&k=k&t=t", config(recorder).create());
        assertNull(shadowOf(app).getNextStartedActivity().getStringExtra("roomSession"));
    }

    @Test
    public void deviceAndShareCallsPassTheServersAnswersThrough() throws Exception {
        ICloudSdkApi sdk = SdkTestSupport.initSdk();
        SdkTestSupport.Recorder recorder = new SdkTestSupport.Recorder();
        Bundle user = new Bundle();
        user.putString("userId", "owner-1");
        sdk.requestDeviceDistribute(user, recorder);
        JSONObject distributed = recorder.json(1);
        String phone = distributed.getJSONObject("data").getString("userPhoneId");
        assertTrue(recorder.messages.get(0).startsWith("200 "));

        sdk.requestDeviceList(user, recorder);
        assertTrue(recorder.await(2).contains(phone));

        Bundle renew = new Bundle(user);
        renew.putString("userPhoneId", phone);
        sdk.requestDeviceRenewal(renew, recorder);
        assertTrue(recorder.await(3).startsWith("200 "));

        Bundle share = new Bundle(renew);
        share.putString("guestUserId", "guest-1");
        sdk.createShare(share, recorder);
        assertTrue(recorder.await(4).startsWith("200 "));
        sdk.getSharingDevices(user, recorder);
        assertTrue(recorder.await(5).contains(phone));
        assertTrue(sdk.requestShareDeviceApi(CloudShareApiType.SHARE_API_TYPE_SHARING_LIST, user, recorder));
        assertTrue(recorder.await(6).contains(phone));

        Bundle unknown = new Bundle();
        unknown.putString("userPhoneId", "no-such-phone");
        sdk.requestDeviceRenewal(unknown, recorder);
        assertTrue(recorder.await(7).startsWith("400 "));
    }

    @Test
    public void screenshotsTakeTheRouteTheBundleAsks() throws Exception {
        ICloudSdkApi sdk = SdkTestSupport.initSdk();
        SdkTestSupport.Recorder recorder = new SdkTestSupport.Recorder();
        sdk.notifyScreenshot(null, recorder);
        assertEquals("400 参数错误", recorder.await(1));

        Bundle user = new Bundle();
        user.putString("userId", "shot-owner");
        sdk.requestDeviceDistribute(user, recorder);
        String phone = recorder.json(2).getJSONObject("data").getString("userPhoneId");

        // by callback URL: the event's path is that URL
        Bundle byUrl = new Bundle(user);
        byUrl.putString("userPhoneId", phone);
        byUrl.putInt("screenshotChannel", ScreenshotChannel.URL.ordinal());
        byUrl.putString("screenshot_callback_url", "http://127.0.0.1/cb");
        sdk.notifyScreenshot(byUrl, recorder);
        JSONObject event = recorder.json(3);
        assertEquals("onScreenshotUpdate", event.getString("action"));
        assertEquals("http://127.0.0.1/cb", event.getJSONObject("data").getString("path"));
        assertEquals(phone, event.getJSONObject("data").getString("deviceId"));

        // by device id (no channel, no URL): the server's answer as it is
        Bundle byDevice = new Bundle(user);
        byDevice.putString("userPhoneId", phone);
        sdk.notifyScreenshot(byDevice, recorder);
        assertTrue(recorder.await(4).startsWith("200 "));
        assertTrue(recorder.messages.get(3).contains(phone));

        sdk.pollingGetScreenshot(byDevice, recorder);
        assertTrue(recorder.await(5).startsWith("200 "));
    }

    @Test
    public void roomRightsCallsReportOnlyTheirHttpAnswers() throws Exception {
        SdkTestSupport.platform = null;  // a platform of its own, where no room is open
        ICloudSdkApi sdk = SdkTestSupport.initSdk();
        SdkTestSupport.Recorder recorder = new SdkTestSupport.Recorder();
        Bundle grant = new Bundle();
        grant.putString("userId", "visitor-1");
        grant.putString("permissions", "control");
        assertTrue(sdk.requestTphdApi(CloudTphdRightsApiType.RIGHTS_GRANT, grant, recorder));
        assertTrue(recorder.await(1).startsWith("400 "));
        assertTrue(sdk.requestTphdApi(CloudTphdRightsApiType.RIGHTS_ROOM_REFRESH, grant, recorder));
        assertTrue(recorder.await(2).startsWith("400 "));
        // a call that throws (no params) answers false
        assertFalse(sdk.requestTphdApi(CloudTphdRightsApiType.RIGHTS_APPLY, null, recorder));
    }

    @Test
    public void theSdksOwnCallbackReportsToTheHost() throws Exception {
        ICloudSdkApi sdk = SdkTestSupport.initSdk();
        SdkTestSupport.Recorder recorder = new SdkTestSupport.Recorder();
        sdk.start(RuntimeEnvironment.getApplication(), config(recorder).setUseDefaultUI(true).create());
        CloudAppClient.Callback callback = CallbackDispatcher.getCallback();
        assertTrue(callback instanceof CloudCallbackImpl);
        // the default screen's session plays: its first frame reaches the host
        SdkTestSupport.await(() -> recorder.messages.stream().anyMatch(m -> m.contains("onLaunchSuccess")));
        callback.onFailure(1001, "timeout");
        SdkTestSupport.await(() -> recorder.messages.stream().anyMatch(m -> m.contains("onFailureConnect")));
        String m = recorder.messages.stream().filter(s -> s.contains("onFailureConnect")).findFirst().get();
        JSONObject failure = new JSONObject(m.substring(m.indexOf(' ') + 1));
        assertEquals(1001, failure.getInt("status"));
        assertEquals("timeout", failure.getString("message"));
        // the failure ends the session
        ZallevanTestSupport.awaitReleased();
    }

    @Test
    public void scanAsksForTheCameraFirst() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadow = shadowOf(host);
        CloudSdk.getInstance().startScanQRCode(host, 7);
        // only the permission request starts, no scan
        assertEquals(0xFF00, shadow.getNextStartedActivityForResult().requestCode);
        assertNull(shadow.getNextStartedActivityForResult());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CloudSdk.getInstance().startScanQRCode(host, 7);
        ShadowActivity.IntentForResult scan = shadow.getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(7, scan.requestCode);
    }
}
