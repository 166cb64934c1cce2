/*
 * Tests UploadManager through CloudAppClient's upload calls against a device served on a local
 * port. setUp registers the package, starts the device, writes a 200,000-byte APK from a Random
 * seeded with 7 (so every run sends the same bytes), puts a phone-1 session with aport = port - 2
 * into the current request bundle, and waits for the channel. uploadFile sends to the userPhoneId
 * in that bundle, so tests that change the phone or the bandwidth set it back. tearDown releases
 * the manager, waits for the worker and for the channel to leave the map, and clears the upload
 * maps before stopping the device.
 */
package com.zallevan.client.utils.upload;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.SystemClock;

import acsdk.ShadowAcsPlayer;

import com.zallevan.client.ZallevanTestSupport;
import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.request.PlayerRequestRouter;
import com.zallevan.client.standin.CloudDeviceStandIn;
import com.zallevan.client.utils.Utils;
import com.cylara.acsdk.adapter.AcsAdapter;
import com.cylara.utils.AppContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadManagerTest {

    /**
     * Listener outcomes in arrival order, as "success …" or "error …"; a copy-on-write list lets
     * the test thread poll while callbacks append.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final IRequestListener listener = new IRequestListener() {
        @Override public void onSuccess(String s) { events.add("success " + s); }
        @Override public void onError(String s) { events.add("error " + s); }
    };
    private CloudDeviceStandIn device;
    private File apk;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        shadowOf(app.getPackageManager()).installPackage(info);
        device = new CloudDeviceStandIn(new File(app.getCacheDir(), "device"));
        int port = device.start(0, true);
        apk = new File(app.getCacheDir(), "game.apk");
        // 200,000 bytes make 7 chunks of 32 KiB (6 full chunks of 32,768 bytes plus 3,392 bytes),
        // which the bandwidth test relies on.
        byte[] bytes = new byte[200_000];
        new Random(7).nextBytes(bytes);
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(bytes);
        }
        // The launch opens the channel to the device's port + 2 (AcsAdapter feature 0).
        AcsAdapter.setFeature(0);
        Bundle session = new Bundle();
        session.putString("userPhoneId", "phone-1");
        session.putString("address", "127.0.0.1");
        session.putInt("aport", port - 2);
        // uploadFile reads the target phone from this bundle, which is how a test redirects an
        // upload to phone-2.
        PlayerRequestRouter.getCurrentRequest().getBundle().putAll(session);
        UploadManager.connectChannel(session);
        ZallevanTestSupport.await(() -> UploadManager.uploadChannels.get("phone-1") != null);
    }

    @After
    public void tearDown() throws Exception {
        UploadManager.release();
        // A later connectChannel makes a new worker only once this one has ended.
        UploadManager.workerThread.join(2000);
        // The channel leaves the maps when its close is done; the next test connects the same phone.
        ZallevanTestSupport.await(() -> UploadManager.uploadChannels.get("phone-1") == null);
        UploadManager.pendingUploads.clear();
        // uploadTasks is cleared as well, so that no task carries over into the next test.
        UploadManager.uploadTasks.clear();
        device.stop();
    }

    @Test
    public void apkIsSentAndInstalledOnTheDevice() {
        CloudAppClient.uploadFile("com.example.game", apk.getPath(), listener);
        ZallevanTestSupport.await(() -> events.stream().anyMatch(e -> e.startsWith("success")));
        assertEquals(1, device.installs);
        // After success the upload is no longer pending.
        assertTrue(UploadManager.getPendingUploads().isEmpty());
    }

    @Test
    public void blackListedPackageIsNotSent() {
        // The blacklist is stored as JSON under installBlackListKey; the entry com.example blocks
        // com.example.game, and commit writes it before the upload is attempted.
        Utils.getPlaySharedPreferences().edit()
                .putString(Utils.installBlackListKey, "{\"installBlacklist\":[\"com.example\"]}").commit();
        CloudAppClient.uploadFile("com.example.game", apk.getPath(), listener);
        ZallevanTestSupport.await(() -> !events.isEmpty());
        assertTrue(events.get(0).startsWith("error"));
        assertEquals(0, device.installs);
    }

    @Test
    public void installRefusedByTheDeviceIsReportedAndLeavesTheList() {
        // The device refuses this package: the listener gets an error, the upload leaves the
        // uploading list, and the player receives an install_failed call.
        device.reject("com.example.game");
        CloudAppClient.uploadFile("com.example.game", apk.getPath(), listener);
        ZallevanTestSupport.await(() -> !events.isEmpty());
        assertTrue(events.get(0).startsWith("error"));
        assertTrue(CloudAppClient.getUploadingList().isEmpty());
        assertTrue(ShadowAcsPlayer.calls.stream().anyMatch(c -> c.contains("install_failed")));
    }

    /** An upload to a phone without a channel fails to its listener and leaves the list, so it can be sent again. */
    @Test
    public void uploadWithoutAChannelIsReportedAndCanBeSentAgain() {
        // phone-2 has no channel, so the upload fails; switching back to phone-1 then installs the
        // same APK.
        PlayerRequestRouter.getCurrentRequest().getBundle().putString("userPhoneId", "phone-2");
        CloudAppClient.uploadFile("com.example.game", apk.getPath(), listener);
        ZallevanTestSupport.await(() -> !events.isEmpty());
        assertTrue(events.get(0).startsWith("error"));
        assertTrue(CloudAppClient.getUploadingList().isEmpty());
        PlayerRequestRouter.getCurrentRequest().getBundle().putString("userPhoneId", "phone-1");
        CloudAppClient.uploadFile("com.example.game", apk.getPath(), listener);
        ZallevanTestSupport.await(() -> device.installs == 1);
    }

    @Test
    public void interruptedUploadResumesFromTheReceivedOffset() {
        // The device drops the connection after 64 KiB, so the first upload ends in an error.
        device.dropAfter(64 * 1024);
        CloudAppClient.uploadFile("com.example.game", apk.getPath(), listener);
        ZallevanTestSupport.await(() -> events.stream().anyMatch(e -> e.startsWith("error")));
        // The app gives up the failed upload and starts it again on a new channel.
        CloudAppClient.removeIconFromLauncher("com.example.game", apk.getPath(), true);
        // Reconnects with the same phone-1 bundle; the next upload resumes at the offset the
        // device reports.
        UploadManager.connectChannel(PlayerRequestRouter.getCurrentRequest().getBundle());
        ZallevanTestSupport.await(() -> UploadManager.uploadChannels.get("phone-1") != null);
        CloudAppClient.uploadFile("com.example.game", apk.getPath(), listener);
        ZallevanTestSupport.await(() -> device.installs == 1);
        // the APK shares the lost connection with its icon, so it had some of the 64 KiB, not all
        assertTrue(device.resumedFrom > 0);
    }

    /** At the lowest upload bandwidth the APK goes out paced, about a 32 KiB chunk a second. */
    @Test
    public void uploadBandwidthPacesTheApk() {
        // At 256 the 7 chunks of 32 KiB go out about a second apart, so the upload takes at least
        // 5 seconds; finally restores 100000, so later tests are not paced.
        CloudAppClient.setUploadBandwidth(256);
        long start = SystemClock.uptimeMillis();
        try {
            CloudAppClient.uploadFile("com.example.game", apk.getPath(), listener);
            ZallevanTestSupport.await(() -> events.stream().anyMatch(e -> e.startsWith("success")));
            assertTrue(SystemClock.uptimeMillis() - start >= 5000);
        } finally {
            CloudAppClient.setUploadBandwidth(100000);
        }
    }

    /** release while a paced APK is on its way closes the device channel and empties the uploading list. */
    @Test
    public void releaseMidUploadClosesTheChannel() {
        // Pacing keeps the upload in flight, and the first update_progress call shows that it has
        // started before release is called.
        CloudAppClient.setUploadBandwidth(256);
        try {
            CloudAppClient.uploadFile("com.example.game", apk.getPath(), listener);
            ZallevanTestSupport.await(() -> ShadowAcsPlayer.calls.stream().anyMatch(c -> c.contains("update_progress")));
            assertFalse(CloudAppClient.getUploadingList().isEmpty());
            // release closes the channel while the upload is still sending: the channel leaves the
            // map, the list empties, and nothing gets installed.
            CloudAppClient.release();
            ZallevanTestSupport.await(() -> UploadManager.uploadChannels.get("phone-1") == null);
            assertTrue(CloudAppClient.getUploadingList().isEmpty());
            assertEquals(0, device.installs);
        } finally {
            CloudAppClient.setUploadBandwidth(100000);
        }
    }
}
