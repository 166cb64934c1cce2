package com.zallevan.client.player;

import android.os.Bundle;

import com.zallevan.client.ZallevanTestSupport;
import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.request.PlayerRequestRouter;
import com.cylara.utils.AppContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class RebootTaskTest {

    @Test
    public void rebootOfTheSessionDeviceIsReportedAsSuccess() throws Exception {
        AppContext.init(RuntimeEnvironment.getApplication());
        ZallevanTestSupport.startPlatform();
        ZallevanTestSupport.Recorder callback = new ZallevanTestSupport.Recorder();
        CloudAppClient.setCallBack(callback);
        AtomicReference<String> device = new AtomicReference<>();
        Bundle owner = new Bundle();
        owner.putString("userId", "user-1");
        CloudAppClient.requestDeviceDistribute(owner, new IRequestListener() {
            @Override public void onSuccess(String s) { device.set(s); }
            @Override public void onError(String s) { device.set(s); }
        });
        ZallevanTestSupport.await(() -> device.get() != null);
        String userPhoneId = new JSONObject(device.get()).getJSONObject("data").getString("userPhoneId");
        PlayerRequestRouter.getCurrentRequest().getBundle().putString("userPhoneId", userPhoneId);

        CloudAppClient.reboot();
        callback.await("onRebootSuccess");
    }
}
