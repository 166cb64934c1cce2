/*
 * Exercises CloudAppClient's HTTP request methods end to end against a platform started by
 * ZallevanTestSupport, and records each listener reply as an "ok …" or "error …" string in the
 * order it arrives. A test finds a reply by its 1-based position, so each test waits for one reply
 * before it sends the next request and counts the requests it has already made. setUp starts the
 * platform and initialises the client with a new callback recorder for each test. A test that
 * starts a session sets the session flag first, so tearDown stops the client and waits for release
 * even when the start was refused. tearDown also resets the platform capacity that one test lowers
 * to zero.
 */
package com.zallevan.client.request;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;

import acsdk.ShadowAcsPlayer;
import com.cylara.acsdk.widget.PlayerFragment;
import com.sq.sdk.zennorio.R;
import com.cylara.utils.HttpUtil;
import com.zallevan.client.ZallevanTestSupport;
import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.CloudAppEnv;
import com.zallevan.client.api.CloudShareApiType;
import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.player.PlayerType;
import com.zallevan.client.standin.CloudPlatformStandIn;
import com.zallevan.client.utils.SpUtils;
import com.zallevan.client.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CloudAppClient's HTTP jobs as a host calls them, against the platform stand-in and back. */
@RunWith(RobolectricTestRunner.class)
public class RequestJobsTest {
    /**
     * Collects the client's callbacks as strings such as "onFailure 40302 no free device"; await
     * returns the first entry that starts with the given prefix, and has checks for one without
     * waiting.
     */
    private final ZallevanTestSupport.Recorder callback = new ZallevanTestSupport.Recorder();
    /**
     * Shared by every request in a test, so reply n belongs to the n-th request sent in that test.
     */
    private final Replies replies = new Replies();
    private CloudPlatformStandIn platform;
    /**
     * Set before start is called, so a refused start still gets stopped and released in tearDown.
     */
    private boolean session;

    /** Keeps "ok <response>" and "error <message>" of each request, in order. */
    static final class Replies implements IRequestListener {
        /**
         * A copy-on-write list lets the test thread poll the size while callbacks append from
         * whichever thread delivers them.
         */
        final List<String> got = new CopyOnWriteArrayList<>();

        @Override public void onSuccess(String response) { got.add("ok " + response); }
        @Override public void onError(String message) { got.add("error " + message); }

        /** The n-th reply (1-based), once it came. */
        String await(int n) {
            // Blocks until at least n replies are in and then returns entry n - 1.
            ZallevanTestSupport.await(() -> got.size() >= n);
            return got.get(n - 1);
        }

        /** The data of the n-th reply, which must be a success. */
        JSONObject data(int n) throws Exception {
            String reply = await(n);
            assertTrue(reply, reply.startsWith("ok "));
            // substring(3) drops the "ok " prefix; for example, "ok {\"data\":{\"frozen\":true}}"
            // gives {"frozen":true}, and a reply with no data object gives null.
            return new JSONObject(reply.substring(3)).optJSONObject("data");
        }
    }

    @Before
    public void setUp() throws Exception {
        platform = ZallevanTestSupport.startPlatform();
        CloudAppClient.init(RuntimeEnvironment.getApplication(), callback, CloudAppEnv.PRO);
    }

    @After
    public void tearDown() {
        // Undoes the zero capacity that the refused-start test sets, so later starts can get a
        // device again.
        platform.setCapacity(Integer.MAX_VALUE);
        // Tests that only send requests never started the player, so they have nothing to stop.
        if (session) {
            CloudAppClient.stop();
            ZallevanTestSupport.awaitReleased();
        }
    }

    /**
     * userId is the one key that every request in these tests carries.
     */
    private static Bundle user(String userId) {
        Bundle bundle = new Bundle();
        bundle.putString("userId", userId);
        return bundle;
    }

    /** A device the platform allocates to userId: its userPhoneId. */
    private String distribute(String userId) throws Exception {
        // The reply index is taken before the request is sent, because earlier requests in the
        // same test hold the first positions; in the share test the second call waits for reply 2.
        int n = replies.got.size() + 1;
        CloudAppClient.requestDeviceDistribute(user(userId), replies);
        return replies.data(n).getString("userPhoneId");
    }

    /**
     * Adds the userPhoneId from distribute, which selects the device that freeze, recycle, IP and
     * share act on.
     */
    private static Bundle device(String userId, String phone) {
        Bundle bundle = user(userId);
        bundle.putString("userPhoneId", phone);
        return bundle;
    }

    /**
     * pkgName selects which announcement applies to the start, as the service-alert test shows.
     */
    private static Bundle extras(String userId, String pkgName) {
        Bundle extras = ZallevanTestSupport.startExtras(userId);
        extras.putString("pkgName", pkgName);
        return extras;
    }

    /**
     * Starts without a fragment and waits for both onSuccess and isPlaying, so afterwards the
     * current request bundle holds the session's device.
     */
    private void startSession(String userId) {
        session = true;
        CloudAppClient.start(null, extras(userId, "com.example.game"));
        callback.await("onSuccess");
        ZallevanTestSupport.await(CloudAppClient::isPlaying);
    }

    @Test
    public void serviceAlertOfWarnType1BlocksTheStartAndAnotherLaunchesAfterIt() throws Exception {
        // A type 1 announcement stops the start once confirmed, while a type 0 announcement lets
        // the start continue after confirmation.
        platform.announce("com.example.closed", 1, "Closed", "Down for maintenance");
        platform.announce("com.example.notice", 0, "Notice", "Slow today");
        // A real fragment in a real Activity is needed so that confirming the alert can finish the
        // host.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerFragment fragment = new PlayerFragment();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Cleared so that the later "launch" check sees only the calls made by this start.
        ShadowAcsPlayer.calls.clear();

        session = true;
        CloudAppClient.start(fragment, extras("alert-user", "com.example.closed"));
        AlertDialog dialog = awaitAlert("Down for maintenance");
        dialog.findViewById(R.id.dialog_confirm).performClick();
        assertTrue(host.isFinishing());
        // Moves the main looper on by two seconds so that a delayed launch would already have run
        // before the test asserts that none did.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(ShadowAcsPlayer.calls.contains("launch"));
        assertFalse(callback.has("onSuccess"));

        // Same user, different package: this alert is type 0, so confirming it leads to onSuccess.
        CloudAppClient.start(null, extras("alert-user", "com.example.notice"));
        awaitAlert("Slow today").findViewById(R.id.dialog_confirm).performClick();
        callback.await("onSuccess");
    }

    /**
     * Matches on the content text because the first alert can still be the latest dialog when the
     * second is awaited; returns the dialog once one with that text is showing.
     */
    private static AlertDialog awaitAlert(String content) {
        ZallevanTestSupport.await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && ((android.widget.TextView) d.findViewById(R.id.dialog_content)).getText().toString().equals(content);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void freezeAndRecycleActOnTheDeviceAndARefusalReachesOnError() throws Exception {
        // Replies in order: 1 distribute, 2 freeze, 3 recycle, 4 list, 5 the second recycle.
        String phone = distribute("owner-fr");
        CloudAppClient.requestDeviceFreeze(device("owner-fr", phone), replies);
        assertTrue(replies.data(2).getBoolean("frozen"));
        CloudAppClient.requestDeviceRecycle(device("owner-fr", phone), replies);
        assertEquals(phone, replies.data(3).getString("userPhoneId"));
        CloudAppClient.requestDeviceList(user("owner-fr"), replies);
        // A total of 0 shows the recycled device has left the owner's list, which is why the next
        // recycle is refused.
        assertEquals(0, replies.data(4).getInt("total"));
        // the platform's refusal body, as it came
        CloudAppClient.requestDeviceRecycle(device("owner-fr", phone), replies);
        assertEquals("error {\"code\":40404,\"message\":\"no such device\"}", replies.await(5));
    }

    @Test
    public void userPhoneIpGivesTheDevicesAddressAndKeepsIt() throws Exception {
        String phone = distribute("owner-ip");
        CloudAppClient.requestUserPhoneIp(device("owner-ip", phone), replies);
        JSONObject data = replies.data(2);
        assertEquals("127.0.0.1", data.getString("address"));
        // The IP request also stores the address and port in SpUtils under the userPhoneId, with
        // the port kept as a string, so 5000 is read back as "5000".
        assertEquals(data.getString("address"), SpUtils.getIP(phone));
        assertEquals(String.valueOf(data.getInt("aport")), SpUtils.getPort(phone));
    }

    /** A device whose answer has no box id: it is looked up and kept across exit and init with the others. */
    @Test
    public void aDeviceWithoutBoxIdIsKeptWithTheOthers() {
        // Works directly on SpUtils, without a request, to store one device with a box id and one
        // with an empty box id.
        SpUtils.init(RuntimeEnvironment.getApplication());
        SpUtils.addUserPhoneInfo("phone-box", "10.0.0.1", 5000, "box-1");
        SpUtils.addUserPhoneInfo("phone-nobox", "10.0.0.2", 5001, "");
        assertEquals("", SpUtils.getBoxId("phone-nobox"));
        // exit followed by init reloads from storage, so both entries must survive the round trip.
        SpUtils.exit();
        SpUtils.init(RuntimeEnvironment.getApplication());
        assertEquals("box-1", SpUtils.getBoxId("phone-box"));
        assertEquals("10.0.0.2", SpUtils.getIP("phone-nobox"));
    }

    /** The RTSA player type chosen by applyPlayerType also chooses the RTSA requests. */
    @Test
    public void appliedPlayerTypeChoosesItsRequests() {
        try {
            PlayerRequestRouter.applyPlayerType(PlayerType.PLAYER_RTSA);
            assertTrue(PlayerRequestRouter.getCurrentRequest() instanceof RtsaPlayerRequest);
        } finally {
            // Puts PLAYER_ACS back so that later tests in the same process get the ACS request
            // from getCurrentRequest again.
            PlayerRequestRouter.applyPlayerType(PlayerType.PLAYER_ACS);
        }
    }

    @Test
    public void shareApisFollowTheShareFromAvailableToEnded() throws Exception {
        // Two devices for one owner: after the first is shared, only the second should count as
        // available; the create request is reply 3.
        String shared = distribute("owner-sh");
        String kept = distribute("owner-sh");
        Bundle create = device("owner-sh", shared);
        create.putString("guestUserId", "guest-sh");
        CloudAppClient.invokeCloudShareApi(CloudShareApiType.SHARE_API_TYPE_CREATE_SHARE, create, replies);
        String token = replies.data(3).getString("shareToken");

        CloudAppClient.invokeCloudShareApi(CloudShareApiType.SHARE_API_TYPE_AVAILABLE_DEVICES, user("owner-sh"), replies);
        JSONArray available = replies.data(4).getJSONArray("list");
        assertEquals(1, available.length());
        assertEquals(kept, available.getJSONObject(0).getString("userPhoneId"));
        CloudAppClient.invokeCloudShareApi(CloudShareApiType.SHARE_API_TYPE_BE_SHARED, user("guest-sh"), replies);
        assertEquals(token, replies.data(5).getJSONArray("list").getJSONObject(0).getString("shareToken"));
        CloudAppClient.invokeCloudShareApi(CloudShareApiType.SHARE_API_TYPE_DEVICE_SHARING_LIST, device("owner-sh", shared), replies);
        assertEquals("guest-sh", replies.data(6).getJSONArray("list").getJSONObject(0).getString("guestUserId"));

        // The token goes under both sharedToken and shareToken, because the same bundle serves the
        // reconnect check and the end-share call.
        Bundle byToken = new Bundle();
        byToken.putString("sharedToken", token);
        byToken.putString("shareToken", token);
        CloudAppClient.invokeCloudShareApi(CloudShareApiType.SHARE_API_TYPE_CHECK_RECONNECT, byToken, replies);
        assertTrue(replies.data(7).getBoolean("reconnect"));
        CloudAppClient.invokeCloudShareApi(CloudShareApiType.SHARE_API_TYPE_END_SHARE, byToken, replies);
        assertEquals(token, replies.data(8).getString("shareToken"));
        CloudAppClient.invokeCloudShareApi(CloudShareApiType.SHARE_API_TYPE_CHECK_RECONNECT, byToken, replies);
        // Reconnect is true while the share is active (reply 7) and false after END_SHARE (reply
        // 9).
        assertFalse(replies.data(9).getBoolean("reconnect"));
    }

    @Test
    public void installListsFollowTheClientGroupCode() throws Exception {
        // group-black blacklists com.bad, and group-white whitelists only com.good.
        platform.setInstallLists("group-black", new JSONArray().put("com.bad"), new JSONArray());
        platform.setInstallLists("group-white", new JSONArray(), new JSONArray().put("com.good"));
        CloudAppClient.setClientGroupCode("group-black");
        // The lists arrive after setClientGroupCode returns, so the test polls; the blacklist
        // entry com.bad also blocks com.bad.game.
        ZallevanTestSupport.await(() -> Utils.isPackageBlocked("com.bad.game"));
        assertFalse(Utils.isPackageBlocked("com.other.game"));

        CloudAppClient.setClientGroupCode("group-white");
        // Under a whitelist, a package that is not on it is blocked, while com.good.game passes.
        ZallevanTestSupport.await(() -> Utils.isPackageBlocked("com.other.game"));
        assertFalse(Utils.isPackageBlocked("com.good.game"));
    }

    @Test
    public void pollingRetriesAnEmptyAnswerUpToItsLimit() throws Exception {
        String phone = distribute("owner-shot");
        // nothing taken yet: the retry (limit 0 allows one) answers empty too, and that is handed on
        CloudAppClient.pollingGetScreenshot(device("owner-shot", phone), 0, 10L, replies);
        assertEquals(JSONObject.NULL, new JSONObject(replies.await(2).substring(3)).get("data"));
        CloudAppClient.notifyScreenshotWithDeviceId(device("owner-shot", phone), replies);
        // Reply 3 must be a success; the shot then exists for the next poll.
        replies.data(3);
        // taken: the first poll is empty, its retry brings the picture
        CloudAppClient.pollingGetScreenshot(device("owner-shot", phone), 0, 10L, replies);
        String shot = replies.data(4).getString("url");
        assertTrue(shot.endsWith("/shots/" + phone + "/1.jpg"));
        // the host can fetch it; an address never handed out is not served
        assertEquals(8, ImageIO.read(new URL(shot)).getWidth());
        assertEquals(404, HttpUtil.request(shot.replace("/1.jpg", "/2.jpg"), 5000, null).code);
        // a refusal is retried too and then handed on
        CloudAppClient.pollingGetScreenshot(device("owner-shot", "no-such-phone"), 1, 10L, replies);
        // With a limit of 1 the refusal is retried, yet only one reply reaches the listener, so
        // the total stays at 5.
        assertEquals("error {\"code\":40404,\"message\":\"no such device\"}", replies.await(5));
        assertEquals(5, replies.got.size());
    }

    @Test
    public void backupFilesAreSavedForTheDeviceAndARefusalReachesTheFailure() throws Exception {
        String phone = distribute("owner-bk");
        // Backup results reach the client callback, not a listener; the completion entry carries
        // the saved file's path after its prefix.
        CloudAppClient.downloadBackupFiles(device("owner-bk", phone));
        String path = callback.await("onRestoreFilesDownloadComplete ").substring("onRestoreFilesDownloadComplete ".length());
        try (ZipFile zip = new ZipFile(path)) {
            String content = new String(zip.getInputStream(zip.getEntry("device.txt")).readAllBytes(), StandardCharsets.UTF_8);
            // The zip holds device.txt, whose lines include userPhoneId=<phone>.
            assertTrue(content, content.contains("userPhoneId=" + phone + "\n"));
        }
        CloudAppClient.downloadBackupFiles(device("owner-bk", "no-such-phone"));
        // The failure callback receives the platform's code and message, split apart.
        assertEquals("onRestoreFilesDownloadFailure 40404 no such device", callback.await("onRestoreFilesDownloadFailure"));
    }

    @Test
    public void keepingTimeIsSetOnTheSessionsDevice() throws Exception {
        startSession("afk-user");
        // This is reply 1 because the session start sends nothing through replies; keeping time is
        // applied to the session's device, as a string.
        CloudAppClient.setKeepingTime(300, replies);
        JSONObject data = replies.data(1);
        assertEquals("300", data.getString("hangUpTime"));
        assertEquals(PlayerRequestRouter.getCurrentRequest().getBundle().getString("userPhoneId"), data.getString("userPhoneId"));
    }

    @Test
    public void tokenIsRenewedWithinTheHour() throws Exception {
        startSession("renew-user");
        // Renewal writes into this same bundle, so the loop below can keep reading the reference
        // it takes here.
        Bundle request = PlayerRequestRouter.getCurrentRequest().getBundle();
        assertFalse(request.getString("accessToken").startsWith("renewed-"));
        // due 45 to 60 minutes after the service has started, which may come just after onSuccess
        for (int i = 0; i < 12 && !request.getString("accessToken", "").startsWith("renewed-"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
            Thread.sleep(200);
        }
        ZallevanTestSupport.await(() -> request.getString("accessToken", "").startsWith("renewed-"));
    }

    /** A start the platform refuses: its status and session traces reach the platform. */
    @Test
    public void aRefusedStartIsTracedToThePlatform() throws Exception {
        // A new platform has no traces from earlier tests, and capacity 0 makes it refuse the
        // start with 40302.
        platform = ZallevanTestSupport.freshPlatform();
        platform.setCapacity(0);
        session = true;
        CloudAppClient.start(null, extras("trace-user", "com.example.game"));
        assertEquals("onFailure 40302 no free device", callback.await("onFailure"));
        // The traces can arrive after onFailure, so the test waits for the session trace before
        // reading either trace.
        ZallevanTestSupport.await(() -> trace("/trace/session") != null);
        assertEquals(40302, trace("/trace/session").getInt("result_code"));
        JSONObject status = trace("/trace/status");
        assertEquals("autostream", status.getString("status"));
        assertEquals("40302", status.getString("code"));
        assertFalse(status.getBoolean("result"));
    }

    /**
     * Returns the first recorded trace whose path field matches, or null if there is none.
     */
    private JSONObject trace(String path) {
        for (JSONObject t : platform.traces()) {
            if (t.optString("path").equals(path)) return t;
        }
        return null;
    }
}
