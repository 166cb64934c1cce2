/*
 * Checks that a successful CloudAppClient.start opens an upload channel to the device the platform
 * hands out, and that an APK upload then travels over that channel and installs once. The device
 * listens on its own port, and the platform hands out that port minus 2, because the channel
 * connects at aport + 2. tearDown stops the session, releases UploadManager, waits for the worker
 * thread and for the phone-1 channel to leave the map, then clears pending uploads and stops the
 * device, so a later test can connect the same phone.
 */
package com.zallevan.client.utils.upload;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.zallevan.client.ZallevanTestSupport;
import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.CloudAppEnv;
import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.request.PlayerRequestRouter;
import com.zallevan.client.standin.CloudDeviceStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadChannelAtStartTest {
    private CloudDeviceStandIn device;

    @After
    public void tearDown() throws Exception {
        CloudAppClient.stop();
        ZallevanTestSupport.awaitReleased();
        UploadManager.release();
        // Waits at most two seconds for the upload worker to end.
        UploadManager.workerThread.join(2000);
        // The channel leaves the maps when its close is done; the next test connects the same phone.
        ZallevanTestSupport.await(() -> UploadManager.uploadChannels.get("phone-1") == null);
        UploadManager.pendingUploads.clear();
        device.stop();
    }

    /** A start opens the upload channel to the device the platform hands out (its port + 2); an APK goes through it. */
    @Test
    public void startOpensTheChannelThatAnUploadTakes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        device = new CloudDeviceStandIn(new File(app.getCacheDir(), "device"));
        // start returns the device's port, and the platform is given that port minus 2; for
        // example, a device on 40002 is handed out as aport 40000, and the channel opens at 40002.
        ZallevanTestSupport.freshPlatform().setDevicePort(device.start(0, true) - 2);
        ZallevanTestSupport.Recorder callback = new ZallevanTestSupport.Recorder();
        CloudAppClient.init(app, callback, CloudAppEnv.PRO);
        Bundle extras = new Bundle();
        extras.putBoolean("useQueue", false);
        extras.putString("userId", "user-1");
        extras.putString("accessToken", "token-1");
        extras.putString("pkgName", "com.example.game");
        CloudAppClient.start(null, extras);
        callback.await("onSuccess");
        String phone = PlayerRequestRouter.getCurrentRequest().getBundle().getString("userPhoneId");
        // The channel opens after onSuccess, keyed by the userPhoneId the platform allocated.
        ZallevanTestSupport.await(() -> UploadManager.uploadChannels.get(phone) != null);

        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        // The package is registered in the package manager before uploadFile names it, and the APK
        // is 4096 zero bytes.
        shadowOf(app.getPackageManager()).installPackage(info);
        File apk = new File(app.getCacheDir(), "game.apk");
        Files.write(apk.toPath(), new byte[4096]);
        AtomicReference<String> result = new AtomicReference<>();
        CloudAppClient.uploadFile("com.example.game", apk.getPath(), new IRequestListener() {
            @Override public void onSuccess(String s) { result.set("success"); }
            @Override public void onError(String s) { result.set("error " + s); }
        });
        // Waits for either outcome and then requires success and exactly one install.
        ZallevanTestSupport.await(() -> result.get() != null);
        assertEquals("success", result.get());
        assertEquals(1, device.installs);
    }
}
