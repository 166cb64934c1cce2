/*
 * The README's start command (mvn -q test -Dtest=ExampleStart): starts the stand-ins on loopback,
 * points the SDK at them by its setting (the "cloud_api_base" preference), then plays the Android
 * system under Robolectric: it opens the example host, then the player screen that the host's
 * start asked for, and runs the main loop until the stream plays (or 20 s pass).
 */
package example;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.standin.CloudPlatformStandIn;
import com.sq.sdk.zennorio.ui.CloudPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExampleStart {

    @Test
    public void run() throws Exception {
        CloudPlatformStandIn platform = new CloudPlatformStandIn();
        String url = platform.start();
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("cloud_api_base", url).commit();
        System.out.println("cloud platform stand-in at " + url);
        try {
            Activity host = Robolectric.buildActivity(HostActivity.class).setup().get();
            Intent screen = shadowOf(host).getNextStartedActivity();
            System.out.println("the host's start opens " + screen.getComponent().getShortClassName());
            Robolectric.buildActivity(CloudPlayerActivity.class, screen).setup();
            long end = SystemClock.uptimeMillis() + 20_000;
            while (!CloudAppClient.isPlaying() && SystemClock.uptimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                Thread.sleep(20);
            }
            // the engine reports its first frame (the host's onLaunchSuccess) on its own thread, after "playing"
            for (long stop = System.currentTimeMillis() + 2000; System.currentTimeMillis() < stop; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            }
            assertTrue("the stream plays", CloudAppClient.isPlaying());
        } finally {
            platform.stop();
        }
    }
}
