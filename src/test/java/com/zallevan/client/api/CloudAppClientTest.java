/*
 * Drives CloudAppClient end to end under Robolectric. Each test starts, joins or opens a session
 * against the platform started in setUp, then waits on the Recorder for the callbacks it expects.
 * Engine calls are checked in ShadowAcsPlayer.calls and ShadowAcsConfig.values, and engineStatus
 * feeds status reports back in as the engine would. Tests that open AcsPlayerActivity go through
 * startOnThePlayerScreen. They stop the client, wait for the release and destroy the screen in a
 * finally block, so the next test's start finds no live session.
 */
package com.zallevan.client.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.LinearLayout;
import android.widget.TextView;

import acsdk.ShadowAcsConfig;
import acsdk.ShadowAcsPlayer;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.media.render.SurfaceViewPlayer;
import com.cylara.acsdk.widget.PlayerFragment;
import com.sq.sdk.zennorio.R;
import com.zallevan.client.ZallevanTestSupport;
import com.zallevan.client.player.AcsPlayerActivity;
import com.zallevan.client.player.AcsPlayerService;
import com.zallevan.client.request.PlayerRequestRouter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric runs activities, dialogs, views and the main looper inside the JVM, so screens can
 * be built and inspected without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAppClientTest {
    /**
     * Holds every callback the client makes as a string such as "onFailure 1016". await returns
     * the first recorded string that starts with the given text, waiting until one arrives. calls
     * is cleared between phases so an earlier event cannot satisfy a later await.
     */
    private final ZallevanTestSupport.Recorder callback = new ZallevanTestSupport.Recorder();

    @Before
    public void setUp() throws Exception {
        // The platform is started before init, and init then binds the client to this test's
        // Recorder and the PRO environment.
        ZallevanTestSupport.startPlatform();
        CloudAppClient.init(RuntimeEnvironment.getApplication(), callback, CloudAppEnv.PRO);
    }

    @After
    public void tearDown() {
        // stop only begins ending the session; awaitReleased waits until the player is let go, so
        // the next test's start does not meet the old one.
        CloudAppClient.stop();
        ZallevanTestSupport.awaitReleased();
    }

    /** Starts with fastLaunch and opens the player screen that the start asks for. */
    private static ActivityController<AcsPlayerActivity> startOnThePlayerScreen(Bundle extras) {
        // With fastLaunch, start fires the AcsPlayerActivity intent itself; the helper captures
        // that intent instead of waiting on the queue path.
        extras.putBoolean("fastLaunch", true);
        CloudAppClient.start(null, extras);
        // The intent is started asynchronously, so the wait peeks until it appears;
        // getNextStartedActivity on the next line then takes it off the queue.
        ZallevanTestSupport.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AcsPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not launch started activities on its own, so the screen is built from
        // the captured intent and taken through create, start and resume by setup.
        return Robolectric.buildActivity(AcsPlayerActivity.class, intent).setup();
    }

    /** Start without the queue: the engine's first key frame is reported as onSuccess. */
    @Test
    public void startReportsSuccessAndSharesItsRoom() throws Exception {
        CloudAppClient.start(null, ZallevanTestSupport.startExtras("user-1"));
        callback.await("onSuccess");
        assertTrue(ShadowAcsPlayer.calls.contains("launch"));
        // onSuccess can be reported before isPlaying turns true, so share is only asked for once
        // playing is confirmed.
        ZallevanTestSupport.await(CloudAppClient::isPlaying);
        assertFalse(CloudAppClient.share().isEmpty());
        // getUserInfo returns JSON whose uid is the user id the start extras were built with, here
        // "user-1".
        assertEquals("user-1", new JSONObject(CloudAppClient.getUserInfo()).getString("uid"));
    }

    @Test
    public void joinOfAStartedRoomReportsSuccess() throws Exception {
        CloudAppClient.start(null, ZallevanTestSupport.startExtras("user-1"));
        callback.await("onSuccess");
        ZallevanTestSupport.await(CloudAppClient::isPlaying);
        // The guest has its own extras ("user-2") with the owner's room session string from share
        // attached as roomSession.
        Bundle guest = ZallevanTestSupport.startExtras("user-2");
        guest.putString("roomSession", CloudAppClient.share());
        // One player per process: the owner's session ends here, the room stays on the platform.
        CloudAppClient.stop();
        ZallevanTestSupport.awaitReleased();
        // Cleared so the owner's earlier onSuccess cannot satisfy the guest's await below.
        callback.calls.clear();
        CloudAppClient.join(null, guest);
        callback.await("onSuccess");
        assertFalse(callback.has("onFailure"));
    }

    @Test
    public void stopEndsTheSession() throws Exception {
        CloudAppClient.start(null, ZallevanTestSupport.startExtras("user-1"));
        callback.await("onSuccess");
        ZallevanTestSupport.await(CloudAppClient::isPlaying);
        CloudAppClient.stop();
        ZallevanTestSupport.await(() -> !CloudAppClient.isPlaying());
        assertTrue(AcsPlayerService.getInstance().getState() != 3);
    }

    /** The owner shares the device of a started session; the guest opens it without the queue. */
    @Test
    public void openSharedDeviceOpensTheOwnersDeviceForTheGuest() throws Exception {
        CloudAppClient.start(null, ZallevanTestSupport.startExtras("user-1"));
        callback.await("onSuccess");
        // The phone id the owner's start was given, read back from the current request so the
        // guest's device can be compared with it at the end.
        String phone = PlayerRequestRouter.getCurrentRequest().getBundle().getString("userPhoneId");
        Bundle create = new Bundle();
        create.putString("userId", "user-1");
        create.putString("userPhoneId", phone);
        create.putString("guestUserId", "user-2");
        AtomicReference<String> share = new AtomicReference<>();
        // Both outcomes set the reference, so the wait below also ends on an error reply; parsing
        // data.shareToken from it would then fail the test.
        CloudAppClient.invokeCloudShareApi(CloudShareApiType.SHARE_API_TYPE_CREATE_SHARE, create, new IRequestListener() {
            @Override public void onSuccess(String s) { share.set(s); }
            @Override public void onError(String s) { share.set(s); }
        });
        ZallevanTestSupport.await(() -> share.get() != null);
        // The owner's session is ended and released before the guest opens the shared device.
        CloudAppClient.stop();
        ZallevanTestSupport.awaitReleased();
        callback.calls.clear();
        Bundle guest = ZallevanTestSupport.startExtras("user-2");
        // The create-share reply carries the token at data.shareToken, and the guest passes it as
        // sharedToken.
        guest.putString("sharedToken", new JSONObject(share.get()).getJSONObject("data").getString("shareToken"));
        CloudAppClient.openSharedDevice(null, guest);
        callback.await("onSuccess");
        assertEquals(phone, PlayerRequestRouter.getCurrentRequest().getBundle().getString("userPhoneId"));
    }

    /** A launch without the token a connection needs is refused by the engine and reported. */
    @Test
    public void startWithoutTokenReportsFailure() {
        Bundle extras = ZallevanTestSupport.startExtras("user-1");
        extras.remove("accessToken");
        CloudAppClient.start(null, extras);
        callback.await("onFailure");
        // Only the failure is reported; a later onSuccess would fail this check.
        assertFalse(callback.has("onSuccess"));
    }

    /** With fastLaunch the player screen opens at once and shows the stream, loading view and menu. */
    @Test
    public void fastLaunchOpensThePlayerScreen() {
        ActivityController<AcsPlayerActivity> screen = startOnThePlayerScreen(ZallevanTestSupport.startExtras("user-1"));
        try {
            callback.await("onSuccess");
            // The player fragment is part of the activity's layout under fragment_player, so it
            // exists once setup has run.
            PlayerFragment fragment = (PlayerFragment) screen.get().getFragmentManager().findFragmentById(R.id.fragment_player);
            assertNotNull(fragment);
            assertNotNull(screen.get().findViewById(R.id.loading_container));
            assertNotNull(screen.get().findViewById(R.id.menu_control_container));
        } finally {
            // The cleanup sits in finally so a failed assertion still stops the session and
            // destroys the screen.
            CloudAppClient.stop();
            ZallevanTestSupport.awaitReleased();
            screen.destroy();
        }
    }

    /** Keys, raw input, pause, profile, room control and messages to the cloud app reach the engine. */
    @Test
    public void inputAndRoomControlReachTheEngine() {
        CloudAppClient.start(null, ZallevanTestSupport.startExtras("user-1"));
        callback.await("onSuccess");
        ZallevanTestSupport.await(CloudAppClient::isPlaying);
        // Cleared after the launch so the checks below see only the engine calls that these
        // methods cause.
        ShadowAcsPlayer.calls.clear();
        CloudAppClient.sendKeyHomeEvent();
        CloudAppClient.sendInputEvent(new byte[]{1, 2, 3}, 3);
        CloudAppClient.pauseStreaming(true);
        CloudAppClient.pauseStreaming(false);
        CloudAppClient.setProfile(2);
        CloudAppClient.acquireCtrl();
        CloudAppClient.grantCtrl(7);
        CloudAppClient.roomTransferAdmin(true);
        CloudAppClient.sendExtMessageToCloud("hello");
        CloudAppClient.startGame("com.example.game");
        CloudAppClient.sendActionEvent("tap", new JSONObject());
        // Waits until "resume" has been recorded before the list is checked entry by entry.
        ZallevanTestSupport.await(() -> ShadowAcsPlayer.calls.contains("resume"));
        // Each entry as ShadowAcsPlayer records it: sendKeyHomeEvent gives "key 0 3",
        // sendInputEvent gives "bytes [1, 2, 3]", grantCtrl(7) gives "grant [7]" and
        // roomTransferAdmin(true) gives "transfer true".
        for (String call : new String[]{"key 0 3", "bytes [1, 2, 3]", "pause", "resume", "iframe", "acquire", "grant [7]", "transfer true"}) {
            assertTrue(call + " in " + ShadowAcsPlayer.calls, ShadowAcsPlayer.calls.contains(call));
        }
        // setProfile(2) shows up as a config value stored under "5/profileGroup", not as a
        // recorded call.
        assertEquals(2, ShadowAcsConfig.values.get("5/profileGroup"));
        // The three message methods each send an "extend" call whose JSON begins with an action.
        // The test checks that each action appears, not which method produced it.
        for (String action : new String[]{"_sdk2cloudapp", "_cp_startGame", "_extraMessage"}) {
            assertTrue(action, ShadowAcsPlayer.calls.stream().anyMatch(c -> c.startsWith("extend {\"action\":\"" + action + "\"")));
        }
    }

    /** Rights and room tasks go to the platform and come back to the app as HTTP responses. */
    @Test
    public void rightsAndRoomTasksAnswerAsHttpResponses() throws Exception {
        CloudAppClient.start(null, ZallevanTestSupport.startExtras("user-1"));
        callback.await("onSuccess");
        String room = CloudAppClient.share();
        CloudAppClient.rightsApply(room, "user-2", "apply-1");
        // The Recorder string is "onHttpResponse " followed by the JSON, so the prefix is cut off
        // before parsing.
        JSONObject apply = new JSONObject(callback.await("onHttpResponse").substring("onHttpResponse ".length()));
        assertEquals("rightsApply", apply.getString("action"));
        assertTrue(apply.getBoolean("result"));
        // Cleared so the rightsApply response cannot satisfy the roomClose await.
        callback.calls.clear();
        CloudAppClient.roomClose();
        assertTrue(new JSONObject(callback.await("onHttpResponse").substring("onHttpResponse ".length())).getBoolean("result"));
    }

    /** A trial start counts down on the player screen the time the platform gives and ends in the expiry dialog. */
    @Test
    public void trialCountdownOnThePlayerScreenEndsInTheExpiryDialog() {
        trialEndsInTheExpiryDialog(false);
    }

    /** A reboot and the new connection that follows it (status 5) leave the trial's countdown running. */
    @Test
    public void trialOutlastsARebootAndItsNewConnection() {
        trialEndsInTheExpiryDialog(true);
    }

    /**
     * Shared by the two trial tests. reboot chooses whether a reboot and the engine's reconnect
     * report come between the first tick and the dialog.
     */
    private void trialEndsInTheExpiryDialog(boolean reboot) {
        // A maximum trial time of 5 keeps the countdown short enough to end within the awaits;
        // finally restores 600 for later tests on the same platform.
        ZallevanTestSupport.platform.setMaxTrialTime(5);
        ActivityController<AcsPlayerActivity> screen = startOnThePlayerScreen(ZallevanTestSupport.startExtras("user-1"));
        try {
            // The first tick shows the countdown is running before any reboot is made.
            callback.await("onExpiredTick");
            if (reboot) {
                CloudAppClient.reboot();
                callback.await("onRebootSuccess");
                // Reports status 5 on index 0 with no message, the report that follows a reboot,
                // after onRebootSuccess.
                engineStatus(0, 5, null);
            }
            // getLatestAlertDialog is null until a dialog has been shown, so both conditions are
            // checked.
            ZallevanTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            TextView content = dialog.findViewById(R.id.dialog_content);
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.expired_end), content.getText().toString());
        } finally {
            ZallevanTestSupport.platform.setMaxTrialTime(600);
            CloudAppClient.stop();
            ZallevanTestSupport.awaitReleased();
            screen.destroy();
        }
    }

    /** The engine reports a status of the running session (the engine stand-in's upcall). */
    private static void engineStatus(int idx, int code, String msg) {
        // Calls ShadowAcsPlayer's static status method by reflection, passing idx, code, a fixed 0
        // and msg in that order.
        ReflectionHelpers.callStaticMethod(ShadowAcsPlayer.class, "status", ClassParameter.from(int.class, idx),
                ClassParameter.from(int.class, code), ClassParameter.from(int.class, 0), ClassParameter.from(String.class, msg));
    }

    /**
     * A PlayerFragment bound to the running session gets the engine's video renderer on its view and
     * follows the engine's orientation, which getPlayerOrientation reports; setInputIdle's time goes
     * out with the trace of a session that ends in an engine error.
     */
    @Test
    public void boundFragmentShowsTheStreamAndItsOrientationAndIdleTimeIsTraced() {
        CloudAppClient.start(null, ZallevanTestSupport.startExtras("user-1"));
        callback.await("onSuccess");
        ZallevanTestSupport.await(CloudAppClient::isPlaying);
        // A plain host activity rather than the player screen, so the fragment gets the session
        // only through bindFragment.
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        try {
            PlayerFragment fragment = new PlayerFragment();
            // commitNow runs the transaction at once, so getView below already returns the
            // inflated view.
            host.get().getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
            SurfaceView video = fragment.getView().findViewById(R.id.surfaceView);
            CloudAppClient.bindFragment(fragment);
            // bindFragment adds a SurfaceViewPlayer as a callback on the fragment's surface
            // holder; the wait passes once one is registered.
            ZallevanTestSupport.await(() -> shadowOf(video).getFakeSurfaceHolder().getCallbacks().stream()
                    .anyMatch(c -> c instanceof SurfaceViewPlayer));
            MediaInfo profile = new MediaInfo();
            profile.orientation = 1;
            // The orientation is taken from the MediaInfo under "profile/2", so it is stored
            // before status 10 on index 2 is reported. Orientation 1 then reaches
            // onOrientationChange and getPlayerOrientation.
            ShadowAcsConfig.values.put("profile/2", profile);
            engineStatus(2, 10, null);
            callback.await("onOrientationChange 1");
            assertEquals(1, CloudAppClient.getPlayerOrientation());
            // The idle time is set before the error so the trace sent for the failed session
            // carries idleTime 30.
            CloudAppClient.setInputIdle(30);
            // Engine error 1016 on index 0 is reported as "onFailure 1016" and sends a trace whose
            // result_code and idleTime are both checked.
            engineStatus(0, 1016, "license");
            callback.await("onFailure 1016");
            ZallevanTestSupport.await(() -> ZallevanTestSupport.platform.traces().stream()
                    .anyMatch(t -> t.optInt("result_code") == 1016 && t.optInt("idleTime") == 30));
        } finally {
            host.destroy();
        }
    }

    /**
     * Room topics the cloud sends to a session on the player screen: a room update lists the other
     * members in the screen's user list, a control request reaches onPermissionRequest and is
     * audited by the owner's screen, and the answer to a request reaches onPermissionResult.
     */
    @Test
    public void roomTopicsFromTheCloudReachTheUserListAndTheCallback() throws Exception {
        ActivityController<AcsPlayerActivity> screen = startOnThePlayerScreen(ZallevanTestSupport.startExtras("user-1"));
        try {
            callback.await("onSuccess");
            // The user list is waited for because it can appear after onSuccess.
            ZallevanTestSupport.await(() -> screen.get().findViewById(R.id.user_list) != null);
            LinearLayout users = screen.get().findViewById(R.id.user_list);
            // Member 0 is user-1, the screen's own admin user, so only user-2 is expected in the
            // list.
            engineStatus(0, 11, "{\"action\":\"roomUpdateInfo\",\"members\":[{\"id\":0,\"uid\":\"user-1\",\"admin\":true},"
                    + "{\"id\":1,\"uid\":\"user-2\",\"permissions\":{\"control\":0}}]}");
            ZallevanTestSupport.await(() -> users.getChildCount() == 1);
            assertEquals("user-2", ((TextView) users.getChildAt(0)).getText().toString());
            // A request for control from token-2. It reaches onPermissionRequest, and the owner's
            // screen audits it, which comes back as a rightsAudit HTTP response.
            engineStatus(0, 11, "{\"action\":\"roomReqPerm\",\"from\":{\"token\":\"token-2\",\"permissions\":{\"control\":1}}}");
            assertTrue(callback.await("onPermissionRequest").contains("token-2"));
            assertEquals("rightsAudit", new JSONObject(callback.await("onHttpResponse").substring("onHttpResponse ".length())).getString("action"));
            // The answer to a request, with result 1, is passed on whole to onPermissionResult,
            // which the prefix check matches.
            engineStatus(0, 11, "{\"action\":\"roomRspPerm\",\"result\":1}");
            ZallevanTestSupport.await(() -> callback.has("onPermissionResult {\"action\":\"roomRspPerm\""));
        } finally {
            CloudAppClient.stop();
            ZallevanTestSupport.awaitReleased();
            screen.destroy();
        }
    }
}
