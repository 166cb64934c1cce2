package com.sq.sdk.zennorio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.sq.sdk.zennorio.ui.CloudPlayerActivity;
import com.zallevan.client.ZallevanTestSupport;
import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.player.CallbackDispatcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The custom player screen, opened as CloudSdk.start opens it, against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudPlayerActivityTest {
    private final SdkTestSupport.Recorder recorder = new SdkTestSupport.Recorder();

    private ActivityController<CloudPlayerActivity> controller;

    private CloudPlayerActivity open(StartConfig.Builder builder) throws Exception {
        ICloudSdkApi sdk = SdkTestSupport.initSdk();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.start(host, builder.setListener(recorder).create());
        Intent intent = shadowOf(host).getNextStartedActivity();
        controller = Robolectric.buildActivity(CloudPlayerActivity.class, intent).setup();
        CloudPlayerActivity activity = controller.get();
        SdkTestSupport.await(() -> recorder.messages.stream().anyMatch(m -> m.contains("onLaunchSuccess")));
        return activity;
    }

    /** A finished screen is destroyed as Android does, and its player fragment ends the session. */
    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        ZallevanTestSupport.awaitReleased();
    }

    private static StartConfig.Builder config() {
        return new StartConfig.Builder("token-1", "key-1").setPkgName("com.example.game").setUserId("user-1");
    }

    private static TextView dialogView(int id) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return dialog.findViewById(id);
    }

    @Test
    public void launchesTheStreamAndOpensTheFloatPanel() throws Exception {
        CloudPlayerActivity activity = open(config());
        View panel = activity.findViewById(R.id.cloud_player_control_bar);
        SdkTestSupport.await(() -> panel.getVisibility() == View.VISIBLE);
        assertTrue(CloudAppClient.isPlaying());

        // the float button opens the menu; a touch beside it is then caught by the space view
        panel.findViewById(R.id.sq_cloudplay_ctrl_panel_float).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cloud_player_space_view).getVisibility());

        // exit asks first, then stops and closes
        panel.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_exit).performClick();
        assertEquals(activity.getString(R.string.sq_cloudplay_sure_exit), dialogView(R.id.dialog_content).getText().toString());
        dialogView(R.id.dialog_confirm).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failuresShowTheirDialogsAndReachTheHost() throws Exception {
        CloudPlayerActivity activity = open(config());
        CloudAppClient.Callback callback = CallbackDispatcher.getCallback();
        assertEquals(activity, callback);

        callback.onFailure(5021017, "idle in background");
        SdkTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.sq_cloudplay_background_idle_msg), dialogView(R.id.dialog_content).getText().toString());
        assertTrue(recorder.messages.stream().anyMatch(m -> m.contains("onFailureConnect") && m.contains("5021017")));

        callback.onFailure(5021102, "device fault 10036");
        SdkTestSupport.await(() -> dialogView(R.id.dialog_content).getText().toString().startsWith("5021102"));
        assertEquals(activity.getString(R.string.sq_cloudplay_reboot), dialogView(R.id.dialog_confirm).getText().toString());

        callback.onFailure(5021100, "some error");
        SdkTestSupport.await(() -> dialogView(R.id.dialog_content).getText().toString().equals("5021100 : some error"));
        dialogView(R.id.dialog_confirm).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void idleDialogCountsDownThenLeaves() throws Exception {
        CloudPlayerActivity activity = open(config());
        CallbackDispatcher.getCallback().onUserIdle();
        assertEquals(activity.getString(R.string.sq_cloudplay_idle_dialog_tips), dialogView(R.id.dialog_content).getText().toString());
        assertTrue(recorder.messages.stream().anyMatch(m -> m.contains("onUserIdle")));
        SdkTestSupport.await(activity::isFinishing);
    }

    @Test
    public void navBarAndSameScreenShare() throws Exception {
        CloudPlayerActivity activity = open(config());
        View panel = activity.findViewById(R.id.cloud_player_control_bar);
        panel.findViewById(R.id.sq_cloudplay_ctrl_panel_float).performClick();
        panel.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_sys_nav_bar).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cloud_player_nav_widget).getVisibility());
        assertEquals(0, SpConst.getUserNavigatorBarState(activity, null));

        panel.findViewById(R.id.sq_cloudplay_ctrl_panel_float).performClick();
        panel.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_samescreen).performClick();
        android.app.Dialog share = ShadowDialog.getLatestDialog();
        assertNotNull(((android.widget.ImageView) share.findViewById(R.id.sq_qr_code)).getDrawable());
        share.findViewById(R.id.sq_copy_address).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(link, link.contains("p=com.example.game&k=key-1&t=token-1"));
        assertTrue(CloudSdk.getInstance().verifyJoinLinkParams(link));
    }

    @Test
    public void aNewDeviceReplacesTheScreen() throws Exception {
        CloudPlayerActivity activity = open(config().setUserPhoneId("phone-a"));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CloudSdk.getInstance().start(host, config().setUserPhoneId("phone-b").setDevicePosition(1).setListener(recorder).create());
        Intent again = shadowOf(host).getNextStartedActivity();
        controller.newIntent(again);
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("phone-b", next.getStringExtra("userPhoneId"));
        assertEquals(1, next.getIntExtra("position", 0));
    }
}
