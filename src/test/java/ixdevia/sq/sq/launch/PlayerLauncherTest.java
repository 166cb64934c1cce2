package ixdevia.sq.sq.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.zallevan.client.ZallevanTestSupport;
import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.CloudAppEnv;
import com.zallevan.client.api.CloudShareApiType;
import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.standin.CloudPlatformStandIn;

import ixdevia.license.cache.PlayerLicenseCache;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launcher's paths into AcsPlayerService against the platform stand-in (start and join as the
 * app starts them are in CloudAppClientTest), its AFK-time request and its background uploads.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerLauncherTest {
    /**
     * Records the client's callback events, so a test can wait for one such as onSuccess or
     * onFailure.
     */
    private final ZallevanTestSupport.Recorder callback = new ZallevanTestSupport.Recorder();
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudPlatformStandIn platform;

    /** Keeps each reply's data, or "error ..." for a failure. */
    static final class Replies implements IRequestListener {
        final List<String> got = new CopyOnWriteArrayList<>();

        @Override public void onSuccess(String response) { got.add(response); }
        @Override public void onError(String message) { got.add("error " + message); }

        /**
         * Waits until at least n replies have come, then parses the n-th and returns its "data"
         * object. An "error ..." entry does not parse, which fails the test.
         */
        JSONObject data(int n) throws Exception {
            ZallevanTestSupport.await(() -> got.size() >= n);
            return new JSONObject(got.get(n - 1)).getJSONObject("data");
        }
    }

    @Before
    public void setUp() throws Exception {
        platform = ZallevanTestSupport.startPlatform();
        CloudAppClient.init(app, callback, CloudAppEnv.PRO);
        PlayerLicenseCache.getInstance().init(app);   // init's one-time set-up ran in an earlier test's application
    }

    @After
    public void tearDown() {
        CloudAppClient.stop();
        ZallevanTestSupport.awaitReleased();
    }

    private Bundle session() {
        // The launcher's current session bundle, where the tests read the room, device and
        // packages of the last start or open.
        return PlayerLauncher.getInstance().getBundle2();
    }

    /** A cached licence is verified first; the platform refuses it, so the start goes the normal way. */
    @Test
    public void startWithACachedLicenceThatThePlatformRefusesStartsNormally() throws Exception {
        Bundle cached = ZallevanTestSupport.startExtras("user-l");
        cached.putString("roomSession", "room-cached");
        // A licence cached for phone-cached with a room the platform does not know.
        PlayerLicenseCache.getInstance().pushLicense("phone-cached", cached);
        assertTrue(PlayerLicenseCache.getInstance().checkLicense("com.example.game", "phone-cached"));

        Bundle start = ZallevanTestSupport.startExtras("user-l");
        start.putString("userPhoneId", "phone-cached");
        CloudAppClient.start(null, start);
        callback.await("onSuccess");
        assertTrue(session().getString("roomSession").startsWith("room"));
        // The session holds a room the platform issued, not the cached one, so the refused licence
        // was not used.
        assertNotEquals("room-cached", session().getString("roomSession"));
        String language = Locale.getDefault().getLanguage();   // each launch fetches the default texts
        // Texts arrive asynchronously and are stored under "i18n_" plus the language code.
        ZallevanTestSupport.await(() -> app.getSharedPreferences(app.getPackageName(), 0).contains("i18n_" + language));
    }

    @Test
    public void shareOpensTheSharedDeviceForTheGuest() throws Exception {
        Replies replies = new Replies();
        Bundle owner = new Bundle();
        owner.putString("userId", "owner-s");
        // The owner is first given a device, and the share is then created for its id.
        CloudAppClient.requestDeviceDistribute(owner, replies);
        String phone = replies.data(1).getString("userPhoneId");
        owner.putString("userPhoneId", phone);
        owner.putString("guestUserId", "guest-s");
        CloudAppClient.invokeCloudShareApi(CloudShareApiType.SHARE_API_TYPE_CREATE_SHARE, owner, replies);
        String token = replies.data(2).getString("shareToken");

        Bundle guest = ZallevanTestSupport.startExtras("guest-s");
        guest.putString("sharedToken", token);
        // The guest opens with the share token and should land on the owner's device, with
        // "android" as its packages.
        CloudAppClient.openSharedDevice(null, guest);
        callback.await("onSuccess");
        assertEquals(phone, session().getString("userPhoneId"));
        assertEquals("android", session().getString("pkgs"));
    }

    @Test
    public void afkTimeReachesThePlatformOrReportsItsFailure() throws Exception {
        CloudAppClient.start(null, ZallevanTestSupport.startExtras("user-afk"));
        callback.await("onSuccess");
        Replies replies = new Replies();
        // With a listener, the platform's reply comes back to it and echoes the time as
        // hangUpTime.
        CloudAppClient.setKeepingTime(300, replies);
        assertEquals("300", replies.data(1).getString("hangUpTime"));

        session().putString("userPhoneId", "phone-gone");   // the platform knows no such device
        // Without a listener, the failure and the platform's code go to the client callback
        // instead.
        CloudAppClient.setKeepingTime(300);
        assertTrue(callback.await("onFailure").startsWith("onFailure 5021015"));
    }

    @Test
    public void tracesAndTextsGoThroughThePlatform() throws Exception {
        PlayerLauncher launcher = PlayerLauncher.getInstance();
        launcher.uploadTrace(new JSONObject().put("id", "t-session"));
        launcher.uploadBehaviorInfo(new JSONObject().put("id", "t-behavior"));
        launcher.uploadProfileTrace(new JSONObject().put("id", "t-profile"));
        // Unlike the others, the status trace is given its path. The loop below expects each kind
        // under /trace/<kind>.
        launcher.uploadStatusTrace("/trace/status", new JSONObject().put("id", "t-status"));
        launcher.downloadI18n("fr");
        for (String kind : new String[]{"session", "behavior", "profile", "status"}) {
            ZallevanTestSupport.await(() -> platform.traces().stream()
                    .anyMatch(t -> t.optString("id").equals("t-" + kind) && t.optString("path").equals("/trace/" + kind)));
        }
        ZallevanTestSupport.await(() -> app.getSharedPreferences(app.getPackageName(), 0).contains("i18n_fr"));
    }
}
