package com.sq.sdk.zennorio;

import android.app.Application;
import android.os.Looper;

import com.zallevan.client.api.CloudAppEnv;
import com.zallevan.client.standin.CloudPlatformStandIn;
import com.zallevan.client.utils.SpUtils;

import com.cylara.utils.AppContext;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the platform stand-in on loopback, points the SDK at it, and records what a host
 * listener hears.
 */
final class SdkTestSupport {
    static CloudPlatformStandIn platform;

    static void startPlatform() throws Exception {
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
    }

    static ICloudSdkApi initSdk() throws Exception {
        startPlatform();
        ICloudSdkApi sdk = CloudSdk.getInstance();
        sdk.init(RuntimeEnvironment.getApplication(), new SdkConfig.Builder(CloudAppEnv.PRO).create());
        return sdk;
    }

    /** Runs the main loop until cond holds, for at most 10 s. */
    static void await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10_000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A host listener that keeps "code json" of each message. */
    static final class Recorder implements ICloudSdkListener {
        final List<String> messages = new CopyOnWriteArrayList<>();

        @Override
        public boolean onMessage(int code, String msg) {
            messages.add(code + " " + msg);
            return false;
        }

        String await(int count) {
            SdkTestSupport.await(() -> messages.size() >= count);
            return messages.get(count - 1);
        }

        JSONObject json(int count) throws Exception {
            String m = await(count);
            return new JSONObject(m.substring(m.indexOf(' ') + 1));
        }
    }
}
