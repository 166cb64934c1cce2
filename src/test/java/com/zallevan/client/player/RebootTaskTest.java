/*
 * Checks CloudAppClient.reboot for an owner whose device was handed out by a fresh platform and
 * whose phone IP was then requested. The device object's port is given to the platform, so the
 * distributed device points at it. call wraps the two platform requests and waits for either
 * reply. After onRebootSuccess the main looper's clock is advanced so the reboot_progress checks
 * run.
 */
package com.zallevan.client.player;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.zallevan.client.ZallevanTestSupport;
import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.request.PlayerRequestRouter;
import com.zallevan.client.standin.CloudDeviceStandIn;
import com.cylara.utils.AppContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RebootTaskTest {
    private CloudDeviceStandIn device;

    @After
    public void tearDown() throws Exception {
        // fini and disconnectDevices run before the device stops, so its channel is closed from
        // the client side first.
        CloudAppClient.fini();
        CloudAppClient.disconnectDevices();
        device.stop();
    }

    /**
     * ip selects requestUserPhoneIp over requestDeviceDistribute. Both listener methods set the
     * reply, so an error reply also ends the wait and is returned as is.
     */
    private static String call(Bundle bundle, boolean ip) {
        AtomicReference<String> reply = new AtomicReference<>();
        IRequestListener listener = new IRequestListener() {
            @Override public void onSuccess(String s) { reply.set(s); }
            @Override public void onError(String s) { reply.set(s); }
        };
        if (ip) {
            CloudAppClient.requestUserPhoneIp(bundle, listener);
        } else {
            CloudAppClient.requestDeviceDistribute(bundle, listener);
        }
        ZallevanTestSupport.await(() -> reply.get() != null);
        return reply.get();
    }

    /** The reboot is reported at once; then the device is polled (reboot_progress) until its screen channel answers. */
    @Test
    public void rebootIsReportedAndPolledUntilTheDeviceIsBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        device = new CloudDeviceStandIn(new File(app.getCacheDir(), "device"));
        ZallevanTestSupport.freshPlatform().setDevicePort(device.start(0, false));
        CloudAppClient.enableScreenShotTls(false);
        ZallevanTestSupport.Recorder callback = new ZallevanTestSupport.Recorder();
        CloudAppClient.setCallBack(callback);
        Bundle owner = new Bundle();
        owner.putString("userId", "user-1");
        owner.putString("accessToken", "token-1");
        // The distribute reply carries the assigned phone id at data.userPhoneId, and it goes into
        // the owner bundle used for the IP request and the reboot.
        owner.putString("userPhoneId", new JSONObject(call(owner, false)).getJSONObject("data").getString("userPhoneId"));
        // Made for its effect before the reboot; its reply is not read.
        call(owner, true);

        CloudAppClient.reboot(owner);
        callback.await("onRebootSuccess");
        // The status -1 report comes before any check; statuses 0 and then 1 only come once the
        // looper has been advanced.
        callback.await("onExtMessageReceived {\"action\":\"reboot_progress\",\"status\":-1");
        // the first check comes 30 s after the reboot was accepted
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        callback.await("onExtMessageReceived {\"action\":\"reboot_progress\",\"status\":0");
        callback.await("onExtMessageReceived {\"action\":\"reboot_progress\",\"status\":1");
    }
}
