/*
 * Robolectric tests that call ICloudSdkApi as a host would, against a platform run by
 * SdkTestSupport on loopback and the shadowed engine. Most tests get a ready SDK from
 * SdkTestSupport.initSdk; a few set SdkTestSupport.platform to null first so they get a platform
 * of their own. Answers arrive on Recorders as strings that begin with an HTTP-like status and
 * carry JSON; json(n) and await(n) read the n-th answer counting from 1, so json(1) parses
 * messages.get(0). Some calls made during a session answer through CloudAppClient's callback
 * instead, so tests swap in a ZallevanTestSupport.Recorder there. endTheSession stops, releases
 * and disconnects so no session or screenshot connection crosses tests.
 */
package com.sq.sdk.zennorio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.king.zxing.CaptureActivity;
import com.sq.sdk.zennorio.kernel.CloudCallbackImpl;
import com.sq.sdk.zennorio.ui.CloudJoinLivePlayActivity;
import com.sq.sdk.zennorio.ui.CloudPlayerActivity;
import com.zallevan.client.ZallevanTestSupport;
import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.CloudShareApiType;
import com.zallevan.client.queue.AcsQueueDialogActivity;
import com.zallevan.client.request.PlayerRequestRouter;
import com.zallevan.client.standin.CloudDeviceStandIn;

import acsdk.ShadowAcsConfig;
import acsdk.ShadowAcsPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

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
    /**
     * Share link whose part after "/game.html?" holds s, p, k and t. The join test maps them to
     * the roomSession, pkgs, secretKey and accessToken extras.
     */
    private static final String LINK = "https://share.example/fastcloud_h5/game.html?sqcloudsample://open/params?s=room-1&p=com.example.game&k=key-1&t=token-1";

    /**
     * The phone id is fixed, so every start aims at "phone-1" unless a test overrides it.
     */
    private static StartConfig.Builder config(SdkTestSupport.Recorder recorder) {
        return new StartConfig.Builder("token-1", "key-1").setPkgName("com.example.game")
                .setUserPhoneId("phone-1").setListener(recorder);
    }

    @After
    public void endTheSession() {
        // Stops any session a test left running before waiting for the release, so awaitReleased
        // does not wait on a live player.
        CloudAppClient.stop();
        ZallevanTestSupport.awaitReleased();
        // a reboot's follow-up opens the screenshot channel, whose thread ends with the test
        CloudAppClient.disconnectDevices();
    }

    @Test
    public void startNeedsInitThenOpensThePlayerScreen() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ICloudSdkApi sdk = CloudSdk.getInstance();
        // fini first, so the following start meets an uninitialised SDK and must answer false.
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
        // No user id was set, so the intent carries the SDK's random user id from SpConst.
        assertEquals(SpConst.sRandomUserId, intent.getStringExtra("userId"));
        // The default passed is true, so reading false proves the extra was written as false.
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
        // A shared-device open always names the package "qcom.android", whatever package the
        // config carried, and sends no orientation extra.
        assertEquals("qcom.android", intent.getStringExtra("pkgName"));
        assertEquals("shared-1", intent.getStringExtra("sharedToken"));
        assertFalse(intent.hasExtra("orientation"));

        sdk.fini();
        // After fini, openSharedDevice answers false just as start did.
        assertFalse(sdk.openSharedDevice(host, config(recorder).create()));
    }

    @Test
    public void shareLinksAreVerifiedAndJoinedOnTheChosenScreen() throws Exception {
        ICloudSdkApi sdk = SdkTestSupport.initSdk();
        assertTrue(sdk.verifyJoinLinkParams(LINK));
        // Renaming the t parameter is enough to fail verification, and an empty link fails too.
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

        // setJoinLivePlayerUI routes the join to CloudJoinLivePlayActivity and adds orientation 1.
        sdk.joinZennoRio(app, LINK, config(recorder).setJoinLivePlayerUI(true).create());
        intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CloudJoinLivePlayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("orientation", 0));

        // a link without "/game.html?" carries no room
        sdk.joinZennoRio(app, "sqcloudsample://open/params?s=room-1&k=k&t=t", config(recorder).create());
        // Without "/game.html?" the join still opens the player, but its roomSession extra is
        // null.
        assertNull(shadowOf(app).getNextStartedActivity().getStringExtra("roomSession"));
    }

    @Test
    public void deviceAndShareCallsPassTheServersAnswersThrough() throws Exception {
        ICloudSdkApi sdk = SdkTestSupport.initSdk();
        SdkTestSupport.Recorder recorder = new SdkTestSupport.Recorder();
        Bundle user = new Bundle();
        user.putString("userId", "owner-1");
        sdk.requestDeviceDistribute(user, recorder);
        // json(1) is the first answer; its data.userPhoneId names the device every later call in
        // this test uses.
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
        Bundle guest = new Bundle();
        guest.putString("userId", "guest-1");
        sdk.getShearedDevices(guest, recorder);
        assertTrue(recorder.await(7).contains(phone));
        Bundle finish = new Bundle();
        // The token comes from the fourth answer, the createShare reply, so finishShare ends that
        // very share.
        finish.putString("shareToken", recorder.json(4).getJSONObject("data").getString("shareToken"));
        sdk.finishShare(finish, recorder);
        assertTrue(recorder.await(8).startsWith("200 "));
        // Ending the same share a second time is refused with 400.
        sdk.finishShare(finish, recorder);
        assertTrue(recorder.await(9).startsWith("400 "));

        Bundle unknown = new Bundle();
        unknown.putString("userPhoneId", "no-such-phone");
        sdk.requestDeviceRenewal(unknown, recorder);
        // Renewing a phone the platform never handed out gives 400.
        assertTrue(recorder.await(10).startsWith("400 "));
    }

    @Test
    public void screenshotsTakeTheRouteTheBundleAsks() throws Exception {
        ICloudSdkApi sdk = SdkTestSupport.initSdk();
        SdkTestSupport.Recorder recorder = new SdkTestSupport.Recorder();
        sdk.notifyScreenshot(null, recorder);
        // A null bundle is answered at once with this exact 400 message rather than reaching the
        // platform.
        assertEquals("400 参数错误", recorder.await(1));

        Bundle user = new Bundle();
        user.putString("userId", "shot-owner");
        sdk.requestDeviceDistribute(user, recorder);
        String phone = recorder.json(2).getJSONObject("data").getString("userPhoneId");

        // by callback URL: the event's path is that URL
        Bundle byUrl = new Bundle(user);
        byUrl.putString("userPhoneId", phone);
        // The channel travels as the enum's ordinal; URL routing needs the callback URL key as
        // well.
        byUrl.putInt("screenshotChannel", ScreenshotChannel.URL.ordinal());
        byUrl.putString("screenshot_callback_url", "http://127.0.0.1/cb");
        sdk.notifyScreenshot(byUrl, recorder);
        // The third message, after the null-bundle answer and the distribute answer, is the
        // screenshot event.
        JSONObject event = recorder.json(3);
        assertEquals("onScreenshotUpdate", event.getString("action"));
        assertEquals("http://127.0.0.1/cb", event.getJSONObject("data").getString("path"));
        assertEquals(phone, event.getJSONObject("data").getString("deviceId"));

        // by device id (no channel, no URL): the server's answer as it is
        Bundle byDevice = new Bundle(user);
        byDevice.putString("userPhoneId", phone);
        // No channel and no URL sends the request by device id, and the server's 200 answer is
        // passed through unchanged.
        sdk.notifyScreenshot(byDevice, recorder);
        assertTrue(recorder.await(4).startsWith("200 "));
        // messages.get(3) is the same fourth message await(4) returned, checked here for the phone
        // id.
        assertTrue(recorder.messages.get(3).contains(phone));

        sdk.pollingGetScreenshot(byDevice, recorder);
        assertTrue(recorder.await(5).startsWith("200 "));
    }

    @Test
    public void roomRightsCallsReportOnlyTheirHttpAnswers() throws Exception {
        // A platform of its own, so rooms opened in other tests do not exist here.
        SdkTestSupport.platform = null;  // a platform of its own, where no room is open
        ICloudSdkApi sdk = SdkTestSupport.initSdk();
        SdkTestSupport.Recorder recorder = new SdkTestSupport.Recorder();
        Bundle grant = new Bundle();
        grant.putString("userId", "visitor-1");
        grant.putString("permissions", "control");
        // requestTphdApi answers true whenever the call is made; the platform's 400 reaches only
        // the recorder.
        assertTrue(sdk.requestTphdApi(CloudTphdRightsApiType.RIGHTS_GRANT, grant, recorder));
        assertTrue(recorder.await(1).startsWith("400 "));
        assertTrue(sdk.requestTphdApi(CloudTphdRightsApiType.RIGHTS_ROOM_REFRESH, grant, recorder));
        assertTrue(recorder.await(2).startsWith("400 "));
        // a call that throws (no params) answers false
        assertFalse(sdk.requestTphdApi(CloudTphdRightsApiType.RIGHTS_APPLY, null, recorder));
    }

    @Test
    public void anEngineFailureReachesTheHostThenTheEnd() throws Exception {
        ICloudSdkApi sdk = SdkTestSupport.initSdk();
        SdkTestSupport.Recorder recorder = new SdkTestSupport.Recorder();
        // the engine refuses a session without a token
        sdk.start(RuntimeEnvironment.getApplication(), new StartConfig.Builder("", "key-1").setPkgName("com.example.game")
                .setListener(recorder).setUseDefaultUI(true).create());
        // The host hears onFailureConnect with status 1006 first, then onTerminal as the second
        // message.
        JSONObject failure = recorder.json(1);
        assertEquals("onFailureConnect", failure.getString("action"));
        assertEquals(1006, failure.getInt("status"));
        assertEquals("onTerminal", recorder.json(2).getString("action"));
    }

    /** A device of the platform stand-in for userId: its answer's data. */
    private static JSONObject distribute(ICloudSdkApi sdk, String userId) throws Exception {
        SdkTestSupport.Recorder answer = new SdkTestSupport.Recorder();
        Bundle user = new Bundle();
        user.putString("userId", userId);
        sdk.requestDeviceDistribute(user, answer);
        return answer.json(1).getJSONObject("data");
    }

    /**
     * Each poll drains every started intent and keeps the last one whose handle matches.
     * Non-matching intents are dropped for good. The one-element array lets the lambda set the
     * result.
     */
    private static Intent awaitQueueScreen(Application app, String handle) {
        Intent[] found = new Intent[1];
        SdkTestSupport.await(() -> {
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (handle.equals(next.getStringExtra("handle"))) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void awaitAction(SdkTestSupport.Recorder recorder, String action) {
        // Matching the name in quotes means only a JSON string equal to the action counts, not a
        // longer action that merely begins with it.
        SdkTestSupport.await(() -> recorder.messages.stream().anyMatch(m -> m.contains("\"" + action + "\"")));
    }

    @Test
    public void aPlayingSessionTakesTheHostsCommands() throws Exception {
        ICloudSdkApi sdk = SdkTestSupport.initSdk();
        JSONObject device = distribute(sdk, "player-1");
        SdkTestSupport.Recorder recorder = new SdkTestSupport.Recorder();
        sdk.start(RuntimeEnvironment.getApplication(), config(recorder).setUserId("player-1")
                .setUserPhoneId(device.getString("userPhoneId")).setUseDefaultUI(true).create());
        awaitAction(recorder, "onLaunchSuccess");
        // the device id is the one the engine reports for its connection
        assertEquals(device.getString("boxid"), sdk.getDeviceId());

        assertTrue(sdk.tuneQuality(QualityLevel.HIGH));
        assertEquals(3, ShadowAcsConfig.values.get("5/profileGroup"));
        sdk.sendMsgToCloud("hello");
        // A host message is wrapped in an extend call as JSON with action _sdk2cloudapp.
        assertTrue(ShadowAcsPlayer.calls.contains("extend {\"action\":\"_sdk2cloudapp\",\"message\":\"hello\"}"));
        sdk.updateTokenAndSecret("token-2", "key-2");
        // The new token and key are written into the bundle of the request currently in play.
        Bundle request = PlayerRequestRouter.getCurrentRequest().getBundle();
        assertEquals("token-2", request.getString("accessToken"));
        assertEquals("key-2", request.getString("secretKey"));

        // the reboot's answer goes to the client's callback, which the SDK's own ignores
        ZallevanTestSupport.Recorder client = new ZallevanTestSupport.Recorder();
        // Replaces the client's callback, so the reboot's onRebootSuccess lands on this recorder.
        CloudAppClient.setCallBack(client);
        Bundle reboot = new Bundle();
        reboot.putString("userPhoneId", device.getString("userPhoneId"));
        sdk.reboot(reboot);
        client.await("onRebootSuccess");

        assertTrue(sdk.stop());
        ZallevanTestSupport.awaitReleased();
        // Ending the session shows in the engine either as a call starting with "stop" or as
        // "quit".
        assertTrue(ShadowAcsPlayer.calls.stream().anyMatch(c -> c.startsWith("stop") || c.equals("quit")));
    }

    @Test
    public void roomRightsCallsOfAPlayingSessionReachThePlatform() throws Exception {
        ICloudSdkApi sdk = SdkTestSupport.initSdk();
        SdkTestSupport.Recorder recorder = new SdkTestSupport.Recorder();
        sdk.start(RuntimeEnvironment.getApplication(), config(recorder).setUseDefaultUI(true).create());
        awaitAction(recorder, "onLaunchSuccess");
        // the in-stream calls answer through the client's callback (the SDK's own drops them)
        ZallevanTestSupport.Recorder client = new ZallevanTestSupport.Recorder();
        CloudAppClient.setCallBack(client);
        Bundle params = new Bundle();
        params.putString("userId", "visitor-1");
        params.putString("accessToken", "visitor-token");
        params.putString("permissions", "control");
        params.putString("owner", "owner-1");
        params.putInt("audit_status", 1);
        params.putStringArray("token_array", new String[]{"visitor-token"});

        assertTrue(sdk.requestTphdApi(CloudTphdRightsApiType.RIGHTS_GRANT, params, recorder));
        // Grant and room refresh answer on the host recorder with 200 and the granted permissions.
        // Their answers are messages 2 and 3 after onLaunchSuccess.
        assertTrue(recorder.await(2).startsWith("200 ") && recorder.messages.get(1).contains("control"));
        assertTrue(sdk.requestTphdApi(CloudTphdRightsApiType.RIGHTS_ROOM_REFRESH, params, recorder));
        assertTrue(recorder.await(3).startsWith("200 ") && recorder.messages.get(2).contains("control"));
        // Each row holds the API type, the action expected in the client's onHttpResponse, and the
        // params key that must carry the visitor token. RIGHTS_ROOM_CLOSE has null there, so
        // nothing is checked for it.
        String[][] inStream = {{"RIGHTS_ADD", "rightsAdd", "token"}, {"RIGHTS_APPLY", "rightsApply", "auditToken"},
                {"RIGHTS_AUDIT", "rightsAudit", "applyToken"}, {"RIGHTS_CANCEL", "rightsCancel", "token"},
                {"RIGHTS_VISITOR_EXIT", "visitorExit", "token"}, {"RIGHTS_ROOM_CLOSE", "roomClose", null}};
        for (String[] call : inStream) {
            assertTrue(sdk.requestTphdApi(CloudTphdRightsApiType.valueOf(call[0]), params, recorder));
            String answer = client.await("onHttpResponse {\"action\":\"" + call[1] + "\"");
            // The recorded string has a prefix before the JSON, so parsing starts at the first
            // brace.
            JSONObject json = new JSONObject(answer.substring(answer.indexOf('{')));
            assertTrue(call[0], json.getBoolean("result"));
            if (call[2] != null) {
                assertEquals(call[0], "visitor-token", json.getJSONObject("params").getString(call[2]));
            }
        }
        // Still three messages: the in-stream calls added nothing to the host's recorder.
        assertEquals(3, recorder.messages.size());
        sdk.stop();
        ZallevanTestSupport.awaitReleased();
    }

    @Test
    public void queuedAndSharedStartsPlayOnTheDefaultScreen() throws Exception {
        ICloudSdkApi sdk = SdkTestSupport.initSdk();
        Application app = RuntimeEnvironment.getApplication();
        SdkTestSupport.Recorder queued = new SdkTestSupport.Recorder();
        assertTrue(sdk.start(app, config(queued).setQueue(true).setUseDefaultUI(true).create()));
        // the default queue screen offers the turn; the user enters
        Intent turn = awaitQueueScreen(app, "onTurn");
        Robolectric.buildActivity(AcsQueueDialogActivity.class, turn).setup().get()
                .findViewById(R.id.dialog_confirm).performClick();
        awaitAction(queued, "onLaunchSuccess");
        // Only one player may run at a time, so the queued session ends and is released before the
        // shared one starts.
        sdk.stop();
        ZallevanTestSupport.awaitReleased();

        String phone = distribute(sdk, "owner-2").getString("userPhoneId");
        Bundle share = new Bundle();
        share.putString("userId", "owner-2");
        share.putString("userPhoneId", phone);
        share.putString("guestUserId", "guest-2");
        SdkTestSupport.Recorder shared = new SdkTestSupport.Recorder();
        sdk.createShare(share, shared);
        // The guest opens the device with the shareToken returned by createShare.
        String token = shared.json(1).getJSONObject("data").getString("shareToken");
        assertTrue(sdk.openSharedDevice(app, config(shared).setUserId("guest-2").setSharedToken(token).setUseDefaultUI(true).create()));
        awaitAction(shared, "onLaunchSuccess");
    }

    @Test
    public void aShareLinkJoinsItsRoomOnTheDefaultScreen() throws Exception {
        ICloudSdkApi sdk = SdkTestSupport.initSdk();
        Application app = RuntimeEnvironment.getApplication();
        SdkTestSupport.Recorder owner = new SdkTestSupport.Recorder();
        sdk.start(app, config(owner).setUseDefaultUI(true).create());
        awaitAction(owner, "onLaunchSuccess");
        // share() returns the live session's room, which is substituted into the link below.
        String room = CloudAppClient.share();
        // one player per process: the owner leaves, the room stays on the platform
        sdk.stop();
        ZallevanTestSupport.awaitReleased();

        // a host that only joins, with a link as the player screen shares it (no login key): its
        // listener hears the join's success too
        SdkTestSupport.initSdk();
        SdkTestSupport.Recorder guest = new SdkTestSupport.Recorder();
        // The room id replaces room-1, and the k value is emptied, as in the link the player
        // screen copies.
        sdk.joinZennoRio(app, LINK.replace("room-1", room).replace("key-1", ""), config(guest).setUseDefaultUI(true).create());
        awaitAction(guest, "onLaunchSuccess");
        // The guest's session reports the same room the owner opened.
        assertEquals(room, CloudAppClient.share());
    }

    @Test
    public void sdkChannelScreenshotsReachTheListedDevices() throws Exception {
        SdkTestSupport.platform = null;  // a platform of its own: its devices' ports are free
        ICloudSdkApi sdk = SdkTestSupport.initSdk();
        JSONObject phone = distribute(sdk, "shot-owner-2");
        Bundle bySdk = new Bundle();
        bySdk.putString("userId", "shot-owner-2");
        bySdk.putString("accessToken", "token-1");
        bySdk.putString("userPhoneId", phone.getString("userPhoneId"));
        bySdk.putInt("screenshotChannel", ScreenshotChannel.SDK.ordinal());
        // the device's address comes from the platform; nothing answers there yet
        SdkTestSupport.Recorder manual = new SdkTestSupport.Recorder();
        sdk.notifyScreenshot(bySdk, manual);
        // With nothing listening at the device, the SDK channel answers 400, with the device id in
        // the failure's data.
        JSONObject failed = manual.json(1);
        assertTrue(manual.messages.get(0).startsWith("400 "));
        assertEquals(phone.getString("userPhoneId"), failed.getJSONObject("data").getString("deviceId"));

        // with no device named, the devices of the host's list are connected
        Application app = RuntimeEnvironment.getApplication();
        CloudDeviceStandIn device = new CloudDeviceStandIn(new File(app.getCacheDir(), "device"));
        // The device listens on the phone's aport and follows the client's screenshot TLS setting.
        device.start(phone.getInt("aport"), CloudAppClient.isEnableScreenShotTls());
        try {
            sdk.setDeviceList(Collections.singletonList(phone.getString("userPhoneId")));
            assertTrue(((CloudSdk) sdk).connectScreenShotDevices(false, null, "token-1", 60));
            // The device counts the screenshots it has been asked for; one is enough to show the
            // connection works.
            SdkTestSupport.await(() -> device.screenshots > 0);

            // asked for its device now, the channel's screenshot is saved and reaches the listener
            SdkTestSupport.Recorder shot = new SdkTestSupport.Recorder();
            sdk.notifyScreenshot(bySdk, shot);
            JSONObject update = shot.json(1);
            assertTrue(shot.messages.get(0).startsWith("200 "));
            assertEquals("onScreenshotUpdate", update.getString("action"));
            assertEquals(phone.getString("userPhoneId"), update.getJSONObject("data").getString("deviceId"));
            // The reported path names a real, non-empty file saved from the channel.
            assertTrue(new File(update.getJSONObject("data").getString("path")).length() > 0);
        } finally {
            CloudAppClient.disconnectDevices();
            device.stop();
        }
    }

    /**
     * Unlike the bundle in the previous test, this one carries no userId, only token, phone and
     * channel.
     */
    private static Bundle sdkChannelShot(String userPhoneId) {
        Bundle bySdk = new Bundle();
        bySdk.putString("accessToken", "token-1");
        bySdk.putString("userPhoneId", userPhoneId);
        bySdk.putInt("screenshotChannel", ScreenshotChannel.SDK.ordinal());
        return bySdk;
    }

    @Test
    public void aScreenshotOfAnotherDeviceLeavesThePendingRequestItsTimeout() throws Exception {
        SdkTestSupport.platform = null;  // a platform of its own: nothing answers at its devices
        ICloudSdkApi sdk = SdkTestSupport.initSdk();
        String a = distribute(sdk, "shot-owner-3").getString("userPhoneId");
        String b = distribute(sdk, "shot-owner-3").getString("userPhoneId");
        // b is asked first, then a; each fails with 400 because nothing answers at either device.
        for (String phone : new String[]{b, a}) {
            SdkTestSupport.Recorder first = new SdkTestSupport.Recorder();
            sdk.notifyScreenshot(sdkChannelShot(phone), first);
            assertTrue(first.await(1).startsWith("400 "));
        }
        // device a is asked again and never answers (the client's events go elsewhere), while
        // device b's periodic screenshot arrives
        ZallevanTestSupport.Recorder elsewhere = new ZallevanTestSupport.Recorder();
        CloudAppClient.setCallBack(elsewhere);
        SdkTestSupport.Recorder pending = new SdkTestSupport.Recorder();
        sdk.notifyScreenshot(sdkChannelShot(a), pending);
        // The client's onScreenshot event goes to the swapped-in recorder, so a's request stays
        // pending in the SDK.
        elsewhere.await("onScreenshot");
        File shot = new File(RuntimeEnvironment.getApplication().getCacheDir(), b + ".png");
        // A one-byte file is enough for b's update to name an existing screenshot.
        Files.write(shot.toPath(), new byte[]{1});
        CloudCallbackImpl callback = ((CloudSdk) sdk).getCloudCallbackImpl();
        // b's update goes straight into the SDK callback and must not be used to answer the
        // pending request for a.
        callback.onScreenshotUpdate(b, shot.getPath());

        // 30 s on, the request for a is given up, and the next one is answered
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // Restores the SDK's callback so the next request for a is handled by the SDK again.
        CloudAppClient.setCallBack(callback);
        SdkTestSupport.Recorder next = new SdkTestSupport.Recorder();
        sdk.notifyScreenshot(sdkChannelShot(a), next);
        assertTrue(next.await(1).startsWith("400 "));
        // The pending recorder never got anything, neither b's screenshot nor a timeout message.
        assertTrue(pending.messages.isEmpty());
    }

    @Test
    public void appsAreUploadedToThePlayingDevice() throws Exception {
        SdkTestSupport.platform = null;
        ICloudSdkApi sdk = SdkTestSupport.initSdk();
        Application app = RuntimeEnvironment.getApplication();
        CloudDeviceStandIn device = new CloudDeviceStandIn(new File(app.getCacheDir(), "device"));
        // the upload channel is the device's port + 2
        SdkTestSupport.platform.setDevicePort(device.start(0, true) - 2);
        JSONObject phone = distribute(sdk, "uploader-1");
        File apk = new File(app.getCacheDir(), "game.apk");
        // A 1,000,000-byte file stands as the apk for the one package installed locally below.
        Files.write(apk.toPath(), new byte[1_000_000]);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        // Registering the package with the package manager makes the phone have com.example.game.
        shadowOf(app.getPackageManager()).installPackage(info);
        try {
            SdkTestSupport.Recorder recorder = new SdkTestSupport.Recorder();
            sdk.start(app, config(recorder).setUserId("uploader-1").setUserPhoneId(phone.getString("userPhoneId")).setUseDefaultUI(true).create());
            awaitAction(recorder, "onLaunchSuccess");
            Map<String, String> apks = new LinkedHashMap<>();
            apks.put("com.example.game", apk.getPath());
            apks.put("com.example.missing", "/no/such.apk");
            // the upload channel opens as the session starts: give its handshake a moment
            long opened = System.currentTimeMillis() + 2000;
            SdkTestSupport.await(() -> System.currentTimeMillis() > opened);
            sdk.requestUploadApps("INSTALL", apks);
            // The app is listed as uploading right after the request, before the device reports
            // the install.
            assertTrue(sdk.getUploadingApps().toString().contains("com.example.game"));
            // Exactly one install reaches the device: the entry with the nonexistent apk path is
            // never sent.
            SdkTestSupport.await(() -> device.installs == 1);
            SdkTestSupport.await(() -> sdk.getUploadingApps().isEmpty());
            awaitAction(recorder, "onAppUploading");
            // The missing entry is also never reported to the host.
            assertTrue(recorder.messages.stream().noneMatch(m -> m.contains("com.example.missing")));

            // an app this phone lacks is refused: a 400 and an error dialog whose OK gives it up
            sdk.requestUploadApps("INSTALL", Collections.singletonMap("com.example.absent", apk.getPath()));
            // A package not installed on this phone is refused: the host hears a 400 naming it,
            // and an error dialog is shown.
            SdkTestSupport.await(() -> recorder.messages.stream().anyMatch(m -> m.startsWith("400 ") && m.contains("com.example.absent")));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            dialog.findViewById(R.id.dialog_confirm).performClick();
            assertFalse(dialog.isShowing());
        } finally {
            // the upload channel outlives the session (and device.stop): a later test's phone-1 would reuse it
            CloudAppClient.release();
            device.stop();
        }
    }

    @Test
    public void imCallsOnlyKeepWhatTheyAreGiven() throws Exception {
        ICloudSdkApi sdk = SdkTestSupport.initSdk();
        // Counts the platform's requests before the IM calls, so any request they make would
        // change the count.
        int traces = SdkTestSupport.platform.traces().size();
        sdk.loginWithIM(RuntimeEnvironment.getApplication(), "user-1", "biz-1", new IImLoginListener() { });
        sdk.joinLiveRoom("live-1", new IImJoinGroupListener() { });
        sdk.updateIMUserInfo("user-1", "nick", "head", 1, 2, 3L);
        // nothing is asked of the platform, and nothing plays
        assertEquals(traces, SdkTestSupport.platform.traces().size());
        assertFalse(CloudAppClient.isPlaying());
    }

    @Test
    public void scanAsksForTheCameraFirst() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadow = shadowOf(host);
        CloudSdk.getInstance().startScanQRCode(host, 7);
        // only the permission request starts, no scan
        assertEquals(0xFF00, shadow.getNextStartedActivityForResult().requestCode);
        assertNull(shadow.getNextStartedActivityForResult());

        // Once the camera permission is granted, the same call starts CaptureActivity directly
        // with the host's request code 7.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CloudSdk.getInstance().startScanQRCode(host, 7);
        ShadowActivity.IntentForResult scan = shadow.getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(7, scan.requestCode);
        // the scanner screen opens and shows its viewfinder
        CaptureActivity screen = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        // The scanner's viewfinder view is shown once the screen is set up.
        assertTrue(screen.findViewById(screen.getViewfinderViewId()).isShown());
    }
}
