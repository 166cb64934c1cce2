/*
 * Robolectric tests that open CloudPlayerActivity from the intent CloudSdk.start leaves on a
 * throwaway host activity, then drive its control panel, dialogs, popups and engine callbacks.
 * `launch` prepares the platform and the SDK, starts from the host and builds the player from the
 * recorded intent. `open` also waits until the shared recorder hears onLaunchSuccess. Engine
 * events are injected through `CallbackDispatcher.getCallback()`, which is the activity itself.
 * Effects are read back from the recorder, ShadowAcsPlayer.calls, ShadowAcsConfig.values, the
 * latest dialog and the latest popup window. The controller field carries the built screen to
 * tearDown, which must destroy it and wait for the client's release before the next test starts.
 */
package com.sq.sdk.zennorio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.view.View;
import android.widget.TextView;

import com.sq.sdk.zennorio.ui.CloudPlayerActivity;
import com.sq.sdk.zennorio.ui.ctrl.AbsControlPanel;
import com.sq.sdk.zennorio.ui.ctrl.ZennoRioCtlBarMini;
import com.sq.sdk.zennorio.widget.nav.NavigatorBarWidget;
import com.zallevan.client.api.CloudAppEnv;
import com.zallevan.client.player.RebootHelper;
import com.zallevan.client.widget.BaseStartLoadingView;
import com.zallevan.client.ZallevanTestSupport;
import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.player.CallbackDispatcher;

import acsdk.ShadowAcsConfig;
import acsdk.ShadowAcsPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The custom player screen, opened as CloudSdk.start opens it, against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudPlayerActivityTest {
    /**
     * Listener given to every StartConfig the tests build; each host event arrives as one string
     * in its messages list, which `heard` and the awaits scan.
     */
    private final SdkTestSupport.Recorder recorder = new SdkTestSupport.Recorder();

    /**
     * Set only by launch; stays null in a test that never opens the screen, which is why tearDown
     * checks it.
     */
    private ActivityController<CloudPlayerActivity> controller;

    /**
     * Defaults to a production-environment SdkConfig; tests that need multiplexing pass their own.
     */
    private CloudPlayerActivity open(StartConfig.Builder builder) throws Exception {
        return open(builder, new SdkConfig.Builder(CloudAppEnv.PRO).create());
    }

    private CloudPlayerActivity open(StartConfig.Builder builder, SdkConfig sdkConfig) throws Exception {
        CloudPlayerActivity activity = launch(builder, sdkConfig);
        // Blocks until the stream is up, so every test that uses open starts from a connected
        // session. The back-key test calls launch directly to catch the loading state first.
        SdkTestSupport.await(() -> recorder.messages.stream().anyMatch(m -> m.contains("onLaunchSuccess")));
        return activity;
    }

    /** Opens the screen as CloudSdk.start does, without waiting for the stream. */
    private CloudPlayerActivity launch(StartConfig.Builder builder, SdkConfig sdkConfig) throws Exception {
        // Order matters: the platform runs before init, and init comes before start, because start
        // answers false on an uninitialised SDK (see CloudSdkTest).
        SdkTestSupport.startPlatform();
        ICloudSdkApi sdk = CloudSdk.getInstance();
        sdk.init(RuntimeEnvironment.getApplication(), sdkConfig);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.start(host, builder.setListener(recorder).create());
        // Under Robolectric, start only records the player intent on the host; this pops it so the
        // real screen can be built from the same extras.
        Intent intent = shadowOf(host).getNextStartedActivity();
        // setup runs create, start and resume, so the player fragment and control panel exist when
        // the test looks them up.
        controller = Robolectric.buildActivity(CloudPlayerActivity.class, intent).setup();
        return controller.get();
    }

    /** A finished screen is destroyed as Android does, and its player fragment ends the session. */
    @After
    public void tearDown() {
        if (controller != null) {
            // Walks the rest of the lifecycle in Android's order so the screen's own teardown
            // runs.
            controller.pause().stop().destroy();
        }
        // Waits for the client to release the session, so the next test's start does not meet a
        // player still alive.
        ZallevanTestSupport.awaitReleased();
    }

    /**
     * Base builder shared by the tests; "com.example.game" and "token-1" are the values the
     * share-link assertion later expects to find in the copied link.
     */
    private static StartConfig.Builder config() {
        return new StartConfig.Builder("token-1", "key-1").setPkgName("com.example.game").setUserId("user-1");
    }

    /**
     * Clicks the float button only while the menu is closed. Several menuButton calls in one test
     * therefore reuse the open menu and never click the float button twice in a row.
     */
    private static View menuButton(Activity activity, int id) {
        View panel = activity.findViewById(R.id.cloud_player_control_bar);
        if (!((AbsControlPanel) panel).isFloatMenuOpen()) {
            panel.findViewById(R.id.sq_cloudplay_ctrl_panel_float).performClick();
        }
        return panel.findViewById(id);
    }

    /**
     * Choices such as quality profiles and the device list appear in a popup window, so the view
     * is searched in the latest popup's content once one exists.
     */
    private static View popupView(int id) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        SdkTestSupport.await(() -> app.getLatestPopupWindow() != null);
        return app.getLatestPopupWindow().getContentView().findViewById(id);
    }

    /**
     * All parts must sit in the same message. For example, heard("200 ", "onUploadLocalApps")
     * fails if the status and the action arrive in two separate messages.
     */
    private boolean heard(String... parts) {
        return recorder.messages.stream().anyMatch(m -> Arrays.stream(parts).allMatch(m::contains));
    }

    /**
     * Asserting non-null makes a missing dialog fail as an assertion rather than as a
     * NullPointerException in findViewById.
     */
    private static TextView dialogView(int id) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return dialog.findViewById(id);
    }

    @Test
    public void launchesTheStreamAndOpensTheFloatPanel() throws Exception {
        CloudPlayerActivity activity = open(config());
        View panel = activity.findViewById(R.id.cloud_player_control_bar);
        // The control bar becomes visible only some time after launch, so the test waits for it.
        SdkTestSupport.await(() -> panel.getVisibility() == View.VISIBLE);
        assertTrue(CloudAppClient.isPlaying());

        // the float button opens the menu; a touch beside it is then caught by the space view
        panel.findViewById(R.id.sq_cloudplay_ctrl_panel_float).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cloud_player_space_view).getVisibility());

        // exit asks first, then stops and closes
        panel.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_exit).performClick();
        // The exit button shows the confirm dialog with the sure-exit text and does not finish at
        // once; only the confirm click does.
        assertEquals(activity.getString(R.string.sq_cloudplay_sure_exit), dialogView(R.id.dialog_content).getText().toString());
        dialogView(R.id.dialog_confirm).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failuresShowTheirDialogsAndReachTheHost() throws Exception {
        CloudPlayerActivity activity = open(config());
        CloudAppClient.Callback callback = CallbackDispatcher.getCallback();
        // Proves the screen registered itself as the engine callback, so the onFailure calls below
        // reach its own handlers.
        assertEquals(activity, callback);

        // Code 5021017 maps to the background-idle message, and the host also receives it as
        // onFailureConnect carrying the code.
        callback.onFailure(5021017, "idle in background");
        SdkTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.sq_cloudplay_background_idle_msg), dialogView(R.id.dialog_content).getText().toString());
        assertTrue(recorder.messages.stream().anyMatch(m -> m.contains("onFailureConnect") && m.contains("5021017")));
        // reopen connects again
        dialogView(R.id.dialog_confirm).performClick();
        // The count must reach 2: one onLaunchSuccess from open and one from the reconnect the
        // confirm button triggers.
        SdkTestSupport.await(() -> recorder.messages.stream().filter(m -> m.contains("onLaunchSuccess")).count() == 2);

        callback.onFailure(5021102, "device fault 10036");
        // For 5021102 the dialog text starts with the code, and the confirm button is relabelled
        // with the reboot string.
        SdkTestSupport.await(() -> dialogView(R.id.dialog_content).getText().toString().startsWith("5021102"));
        assertEquals(activity.getString(R.string.sq_cloudplay_reboot), dialogView(R.id.dialog_confirm).getText().toString());

        callback.onFailure(5021100, "some error");
        // An unmapped code shows as "code : message", here "5021100 : some error", and its confirm
        // closes the screen.
        SdkTestSupport.await(() -> dialogView(R.id.dialog_content).getText().toString().equals("5021100 : some error"));
        dialogView(R.id.dialog_confirm).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void idleDialogCountsDownThenLeaves() throws Exception {
        CloudPlayerActivity activity = open(config());
        // The idle callback both shows the tips dialog and forwards onUserIdle to the host.
        CallbackDispatcher.getCallback().onUserIdle();
        assertEquals(activity.getString(R.string.sq_cloudplay_idle_dialog_tips), dialogView(R.id.dialog_content).getText().toString());
        assertTrue(recorder.messages.stream().anyMatch(m -> m.contains("onUserIdle")));
        // No button is clicked; the screen finishes on its own once the dialog's countdown runs
        // out.
        SdkTestSupport.await(activity::isFinishing);
    }

    @Test
    public void navBarAndSameScreenShare() throws Exception {
        CloudPlayerActivity activity = open(config());
        menuButton(activity, R.id.sq_cloudplay_ctrl_panel_btn_sys_nav_bar).performClick();
        // Showing the bar also shows the rotation widget, and the stored nav-bar state becomes 0;
        // hiding below stores 1.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cloud_player_nav_widget).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cloud_player_rotation_widget).getVisibility());
        assertEquals(0, SpConst.getUserNavigatorBarState(activity, null));
        // a second click hides the bar and its rotation button
        menuButton(activity, R.id.sq_cloudplay_ctrl_panel_btn_sys_nav_bar).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.cloud_player_nav_widget).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.cloud_player_rotation_widget).getVisibility());
        assertEquals(1, SpConst.getUserNavigatorBarState(activity, null));

        menuButton(activity, R.id.sq_cloudplay_ctrl_panel_btn_samescreen).performClick();
        android.app.Dialog share = ShadowDialog.getLatestDialog();
        // The same-screen dialog has a QR drawable ready before any interaction.
        assertNotNull(((android.widget.ImageView) share.findViewById(R.id.sq_qr_code)).getDrawable());
        share.findViewById(R.id.sq_copy_address).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button puts the share link on the system clipboard as the first clip item.
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // the link carries the room and the token a join needs, never the user's login key
        assertTrue(link, link.contains("p=com.example.game&k=&t=token-1"));
        // The copied link passes the SDK's own join-link check despite its empty k parameter.
        assertTrue(CloudSdk.getInstance().verifyJoinLinkParams(link));
    }

    @Test
    public void aNewDeviceReplacesTheScreen() throws Exception {
        CloudPlayerActivity activity = open(config().setUserPhoneId("phone-a"));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // A second start for another phone, issued while the first screen is alive, with device
        // position 1.
        CloudSdk.getInstance().start(host, config().setUserPhoneId("phone-b").setDevicePosition(1).setListener(recorder).create());
        Intent again = shadowOf(host).getNextStartedActivity();
        // Delivering the new intent to the live screen makes it finish and start a fresh player
        // carrying the new extras.
        controller.newIntent(again);
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("phone-b", next.getStringExtra("userPhoneId"));
        // getIntExtra defaults to 0, so a missing position extra would fail this check.
        assertEquals(1, next.getIntExtra("position", 0));
    }

    @Test
    public void backKeyWaitsForLoadingThenGoesToTheCloud() throws Exception {
        // launch rather than open, so the loading view is still showing when the test looks for
        // it.
        CloudPlayerActivity activity = launch(config(), new SdkConfig.Builder(CloudAppEnv.PRO).create());
        ViewGroup root = activity.findViewById(R.id.cloud_player_root);
        BaseStartLoadingView loading = null;
        // Finds the loading view among the root's direct children by type; if several match, the
        // last one wins.
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof BaseStartLoadingView) loading = (BaseStartLoadingView) root.getChildAt(i);
        }
        assertTrue(loading.isLoading());
        // Back during loading is swallowed: the screen stays open.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        View loadingView = loading;
        SdkTestSupport.await(() -> loadingView.getVisibility() == View.GONE);
        assertTrue(heard("onLaunchSuccess"));
        // Once loading is gone, back still does not close the screen; it is sent to the cloud as
        // the pair "key 0 4" and "key 1 4".
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertTrue(ShadowAcsPlayer.calls.toString(), ShadowAcsPlayer.calls.containsAll(List.of("key 0 4", "key 1 4")));
    }

    @Test
    public void panelButtonsReachTheCloudAndTheHost() throws Exception {
        CloudPlayerActivity activity = open(config());
        // desktop: the cloud device's home key
        menuButton(activity, R.id.sq_cloudplay_ctrl_panel_btn_desktop).performClick();
        // The desktop button sends "key 0 3" and "key 1 3", the same pattern back uses with 4.
        assertTrue(ShadowAcsPlayer.calls.toString(), ShadowAcsPlayer.calls.containsAll(List.of("key 0 3", "key 1 3")));

        // quality: the chosen profile goes to the engine and names the button
        TextView quality = (TextView) menuButton(activity, R.id.sq_cloudplay_ctrl_panel_btn_quality);
        quality.performClick();
        popupView(R.id.sq_cloudplay_ctrl_panel_sec_profile_high).performClick();
        // Picking the high profile writes 3 under "5/profileGroup" in the engine config, the same
        // value tuneQuality(HIGH) writes in CloudSdkTest, and renames the quality button.
        assertEquals(3, ShadowAcsConfig.values.get("5/profileGroup"));
        assertEquals(activity.getString(R.string.sq_cloudplay_profile_high), quality.getText().toString());

        // upload: the host picks the apps
        menuButton(activity, R.id.sq_cloudplay_ctrl_panel_btn_upload).performClick();
        // Upload does not send anything by itself; the host receives a 200 message naming
        // onUploadLocalApps and is expected to choose the apps.
        assertTrue(heard("200 ", "onUploadLocalApps"));
    }

    @Test
    public void holdStreamingKeepsTheDeviceThenLeaves() throws Exception {
        // A keeping time of 300 and multiplexing are both set, so the hold-streaming button has a
        // keeping time to adjust.
        CloudPlayerActivity activity = open(config().setKeepingTime(300),
                new SdkConfig.Builder(CloudAppEnv.PRO).setMultiplexing(true).create());
        menuButton(activity, R.id.sq_cloudplay_ctrl_panel_btn_holdstreaming).performClick();
        assertEquals(activity.getString(R.string.sq_cloudplay_holdstreaming_exit_tips), dialogView(R.id.dialog_content).getText().toString());
        dialogView(R.id.dialog_confirm).performClick();
        // Confirming calls adjustKeepingTime on the engine, then the screen finishes and the
        // client stops playing.
        assertTrue(ShadowAcsPlayer.calls.toString(), ShadowAcsPlayer.calls.stream().anyMatch(c -> c.contains("adjustKeepingTime")));
        assertTrue(activity.isFinishing());
        assertFalse(CloudAppClient.isPlaying());
    }

    @Test
    public void rebootAsksThenRebootsTheDevice() throws Exception {
        CloudPlayerActivity activity = open(config().setUserPhoneId("phone-a"));
        menuButton(activity, R.id.sq_cloudplay_ctrl_panel_btn_reboot).performClick();
        assertEquals(activity.getString(R.string.sq_cloudplay_reboot), dialogView(R.id.dialog_content).getText().toString());
        dialogView(R.id.dialog_confirm).performClick();
        // The reboot completes asynchronously, so the test waits for the screen to finish.
        SdkTestSupport.await(activity::isFinishing);
        assertTrue(heard("200 ", "onExtra", activity.getString(R.string.sq_cloudplay_success)));
        // Ends the reboot helper singleton so its follow-up work does not spill into later tests.
        RebootHelper.getInstance().destroy();
    }

    @Test
    public void deviceListSwitchesToTheChosenDevice() throws Exception {
        CloudPlayerActivity activity = open(config().setUserPhoneId("phone-a").setDeviceNameList(List.of("Phone A", "Phone B")));
        menuButton(activity, R.id.sq_cloudplay_ctrl_panel_btn_changecloudphone).performClick();
        RecyclerView list = (RecyclerView) popupView(R.id.sq_cloudplay_ctrl_panel_recyclerview_device_list);
        // Two names in the device list give two rows once the popup's RecyclerView has laid them
        // out.
        SdkTestSupport.await(() -> list.getChildCount() == 2);
        list.getChildAt(1).performClick();
        assertTrue(activity.isFinishing());
        // The clicked row's index becomes the new screen's position extra: row 1 yields position
        // 1.
        assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("position", 0));
    }

    @Test
    public void deviceListRowsOfACustomLayoutWithoutANameBind() throws Exception {
        FloatUIConfig floatUi = new FloatUIConfig();
        // android.R.layout.simple_list_item_1 has none of the SDK's row ids, so the adapter must
        // still bind each row without a name view.
        floatUi.deviceListItemLayoutResId = android.R.layout.simple_list_item_1;
        CloudPlayerActivity activity = open(config().setDeviceNameList(List.of("Phone A", "Phone B")).customizeFloatUiConfig(floatUi));
        menuButton(activity, R.id.sq_cloudplay_ctrl_panel_btn_changecloudphone).performClick();
        RecyclerView list = (RecyclerView) popupView(R.id.sq_cloudplay_ctrl_panel_recyclerview_device_list);
        // Passing means two rows were laid out without an exception; no row text is checked.
        SdkTestSupport.await(() -> list.getChildCount() == 2);
    }

    /** A float button placed in dp, and a menu of the host's without the nav-bar button. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void aCustomFloatButtonAndMenuAreSetUp() throws Exception {
        FloatUIConfig floatUi = new FloatUIConfig();
        floatUi.floatIconLocation = new float[]{50, 100};
        floatUi.floatMenuLayoutResId = R.layout.sq_layout_cloudplay_ctr_profile_list_default;
        CloudPlayerActivity activity = open(config().setOpenSysBarInDefault(true).customizeFloatUiConfig(floatUi));
        AbsControlPanel panel = activity.findViewById(R.id.cloud_player_control_bar);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) panel.findViewById(R.id.sq_cloudplay_ctrl_panel_float).getLayoutParams();
        // Under xhdpi one dp is two pixels: 50 dp becomes a 100 px left margin and 100 dp a 200 px
        // top margin.
        assertEquals(100, params.leftMargin);
        assertEquals(200, params.topMargin);

        // the nav bar was opened by default, and the menu opens all the same
        assertEquals(0, SpConst.getUserNavigatorBarState(activity, null));
        // The host's custom menu layout has no nav-bar button, and the float button must still
        // open it.
        panel.findViewById(R.id.sq_cloudplay_ctrl_panel_float).performClick();
        assertTrue(panel.isFloatMenuOpen());
    }

    @Test
    public void gameStyleShowsTheMiniBarWithTheRtt() throws Exception {
        FloatUIConfig floatUi = new FloatUIConfig();
        floatUi.floatStyle = FloatUIConfig.FloatStyle.GAME;
        CloudPlayerActivity activity = open(config().customizeFloatUiConfig(floatUi));
        ZennoRioCtlBarMini mini = activity.findViewById(R.id.cloud_game_control_bar_mini);
        assertEquals(View.VISIBLE, mini.getVisibility());
        // The GAME style swaps the control bars: the mini bar is shown and the full panel is gone.
        assertEquals(View.GONE, activity.findViewById(R.id.cloud_player_control_bar).getVisibility());

        CallbackDispatcher.getCallback().onProfileReceived("{\"rtt\":\"190ms\"}");
        // The rtt field of the profile JSON is forwarded to the host as onStreamingData.
        assertTrue(heard("onStreamingData", "190ms"));
        // The first child of the mini bar toggles expansion, and the second child then shows the
        // last rtt text.
        mini.getChildAt(0).performClick();
        assertTrue(mini.isExpand());
        assertEquals("190ms", ((TextView) mini.getChildAt(1)).getText().toString());
        // a touch on the stream folds it again
        activity.findViewById(R.id.cloud_player_space_view)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A touch-down on the space view is enough to collapse the mini bar.
        assertFalse(mini.isExpand());
    }

    @Test
    public void roomMembersShowAndTheAdminGrantsControl() throws Exception {
        CloudPlayerActivity activity = open(config());
        CallbackDispatcher.getCallback().onRoomInfoUpdate("{\"action\":\"roomUpdateInfo\",\"members\":["
                + "{\"id\":0,\"uid\":\"user-1\",\"token\":\"t0\",\"admin\":true},"
                + "{\"id\":1,\"uid\":\"guest-1\",\"token\":\"t1\",\"admin\":false}]}");
        ViewGroup bar = activity.findViewById(R.id.cloud_player_tphd_ctrl_bar);
        SdkTestSupport.await(() -> bar.getVisibility() == View.VISIBLE);
        // One child in the room control bar for each of the two members in the update.
        assertEquals(2, bar.getChildCount());
        // The host hears onTphdReady with a share URL and the guest's uid, plus an IM message
        // naming the guest.
        SdkTestSupport.await(() -> heard("onTphdReady", "shareUrl", "guest-1"));
        assertTrue(heard("onImMessage", "guest-1"));

        CallbackDispatcher.getCallback().onAcquireCtrl("{\"id\":1}");
        // An acquire-control request from member id 1 is granted at once as "grant [1]".
        assertTrue(ShadowAcsPlayer.calls.toString(), ShadowAcsPlayer.calls.contains("grant [1]"));
    }

    @Test
    public void navBarKeysAndRotationReachTheCloud() throws Exception {
        CloudPlayerActivity activity = open(config());
        NavigatorBarWidget nav = activity.findViewById(R.id.cloud_player_nav_widget);
        nav.findViewById(R.id.sq_cloudplay_ctrl_sys_nav_bar_home).performClick();
        nav.findViewById(R.id.sq_cloudplay_ctrl_sys_nav_bar_back).performClick();
        nav.findViewById(R.id.sq_cloudplay_ctrl_sys_nav_bar_tasks).performClick();
        // Each nav-bar button sends a single "key 1 n": home gives 3, back gives 4 and tasks gives
        // 187.
        assertTrue(ShadowAcsPlayer.calls.toString(), ShadowAcsPlayer.calls.containsAll(List.of("key 1 3", "key 1 4", "key 1 187")));

        activity.findViewById(R.id.cloud_player_rotation_widget).performClick();
        // Rotation only changes the local requested orientation; the nav layout changes when the
        // cloud reports its own turn below.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // the cloud turns: the nav bar becomes a column
        CallbackDispatcher.getCallback().onOrientationChange(Configuration.ORIENTATION_LANDSCAPE);
        // After a landscape report from the cloud, the nav bar's LinearLayout is laid out
        // vertically.
        assertEquals(LinearLayout.VERTICAL, nav.getOrientation());
    }
}
