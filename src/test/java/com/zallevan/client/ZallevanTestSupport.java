package com.zallevan.client;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.cylara.utils.AppContext;
import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.player.AcsPlayerService;
import com.zallevan.client.standin.CloudPlatformStandIn;
import com.zallevan.client.utils.SpUtils;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The platform stand-in on loopback, a main-loop wait, and a CloudAppClient.Callback that records. */
public final class ZallevanTestSupport {
    public static CloudPlatformStandIn platform;

    public static CloudPlatformStandIn startPlatform() throws Exception {
        if (platform == null) {
            platform = new CloudPlatformStandIn();
            platform.start();
            // a new platform numbers its phones from 1 again: the addresses kept for the last one's are stale
            SpUtils.clearUserPhoneCache();
        }
        Application app = RuntimeEnvironment.getApplication();
        // the SDK keeps the context of its first init; each test has an application of its own
        AppContext.init(app);
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("cloud_api_base", platform.url()).commit();
        return platform;
    }

    /** The extras of a start without the queue: the user, a token of its own, the game's package. */
    public static Bundle startExtras(String userId) {
        Bundle extras = new Bundle();
        extras.putBoolean("useQueue", false);
        extras.putString("userId", userId);
        extras.putString("accessToken", "token-" + userId);
        extras.putString("pkgName", "com.example.game");
        return extras;
    }

    /** A stand-in of its own, whose streams and queue no other test has used. */
    public static CloudPlatformStandIn freshPlatform() throws Exception {
        platform = null;
        return startPlatform();
    }

    /** Runs the main loop (and the clock of the background loopers) until cond holds, for at most 20 s. */
    public static void await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20_000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Waits until the player daemon has released its session (NONE or RELEASE), so that the next
     * setup is accepted: its release runs on the daemon's own looper, which Robolectric empties
     * between tests.
     */
    public static void awaitReleased() {
        await(() -> AcsPlayerService.getInstance().getState() == 0 || AcsPlayerService.getInstance().getState() == 5);
    }

    /** Keeps "name args" of each callback. */
    public static class Recorder implements CloudAppClient.Callback {
        public final List<String> calls = new CopyOnWriteArrayList<>();

        public boolean has(String prefix) {
            for (String c : calls) {
                if (c.startsWith(prefix)) return true;
            }
            return false;
        }

        public String await(String prefix) {
            ZallevanTestSupport.await(() -> has(prefix));
            for (String c : calls) {
                if (c.startsWith(prefix)) return c;
            }
            return null;
        }

        private void add(String s) {
            calls.add(s);
        }

        @Override public void onAcquireCtrl(String message) { add("onAcquireCtrl " + message); }
        @Override public void onApkInstallFailed(String packageName, String reason) { add("onApkInstallFailed " + packageName + " " + reason); }
        @Override public void onApkInstalled(String packageName) { add("onApkInstalled " + packageName); }
        @Override public void onExitConfirm() { add("onExitConfirm"); }
        @Override public void onExpiredTick(Activity activity, long seconds) { add("onExpiredTick " + seconds); }
        @Override public void onExtMessageReceived(Activity activity, String message) { add("onExtMessageReceived " + message); }
        @Override public void onFailure(int errno, String message) { add("onFailure " + errno + " " + message); }
        @Override public void onHttpResponse(String response) { add("onHttpResponse " + response); }
        @Override public void onMenuOnClick(Activity activity, int action) { add("onMenuOnClick " + action); }
        @Override public void onOrientationChange(int orientation) { add("onOrientationChange " + orientation); }
        @Override public void onPayment(Activity activity, String params) { add("onPayment " + params); }
        @Override public void onPermissionRequest(String permissionJson) { add("onPermissionRequest " + permissionJson); }
        @Override public void onPermissionResult(String resultJson) { add("onPermissionResult " + resultJson); }
        @Override public void onProfileReceived(String json) { add("onProfileReceived " + json); }
        @Override public void onRebootSuccess() { add("onRebootSuccess"); }
        @Override public void onRebootFailed(String message) { add("onRebootFailed " + message); }
        @Override public void onRestoreFilesDownloadComplete(String message) { add("onRestoreFilesDownloadComplete " + message); }
        @Override public void onRestoreFilesDownloadFailure(Bundle bundle, String code, String message) { add("onRestoreFilesDownloadFailure " + code + " " + message); }
        @Override public void onRetry(int retryCount) { add("onRetry " + retryCount); }
        @Override public void onRoomInfoUpdate(String str) { add("onRoomInfoUpdate " + str); }
        @Override public void onScreenshotAuthFailed(String json) { add("onScreenshotAuthFailed " + json); }
        @Override public void onScreenshotUpdate(String platform, String text) { add("onScreenshotUpdate " + platform + " " + text); }
        @Override public void onScreenshotFailed(String response) { add("onScreenshotFailed " + response); }
        @Override public void onSlotsInfo(String info) { add("onSlotsInfo " + info); }
        @Override public void onSuccess() { add("onSuccess"); }
        @Override public void onTerminated() { add("onTerminated"); }
        @Override public void onUserExit() { add("onUserExit"); }
        @Override public void onUserIdle() { add("onUserIdle"); }
    }
}
