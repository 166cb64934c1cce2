/*
 * Drives PlayerDaemon through whole sessions under Robolectric. ShadowAcsPlayer stands in for the
 * engine and answers launch with status codes, and Android's audio recorder and camera are
 * shadowed. Events serves as both listeners and turns each callback into a text line on a blocking
 * queue, so a test can wait for the line it expects even when the daemon reports from another
 * thread. The tests cover launch, pause and termination, a failed launch, how status codes map to
 * error messages, and remote microphone and camera capture with its permission request.
 */
package zennorio.client.core.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.cylara.acsdk.adapter.AcsAdapter;
import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.widget.PermissionCallback;
import com.cylara.acsdk.widget.PlayerWidget;
import com.cylara.utils.AppContext;
import com.sq.sdk.zennorio.R;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import acsdk.ShadowAcsPlayer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;

import acs.player.core.service.PlayerStatus;

@RunWith(RobolectricTestRunner.class)
public class PlayerDaemonTest {

    /** Records the session events the daemon reports. */
    static final class Events implements PlayerListener, RecordListener {
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        PermissionCallback asked;

        /**
         * Waits up to 5 seconds for the next event and fails the test with "no event" if none
         * arrives.
         */
        String next() throws InterruptedException {
            String e = events.poll(5, TimeUnit.SECONDS);
            assertNotNull("no event", e);
            return e;
        }

        /**
         * Discards events until one starts with the prefix, so earlier lines such as "prepared"
         * are skipped. If none matches, next fails after its 5 second wait.
         */
        String await(String prefix) throws InterruptedException {
            String e;
            while (!(e = next()).startsWith(prefix)) { }
            return e;
        }

        @Override public void onError(int code, String msg) { events.add("error " + code + " " + msg); }
        @Override public void onTerminated() { events.add("terminated"); }
        @Override public void onDisplayChanged(int orientation) { events.add("display " + orientation); }
        @Override public void onSample(int dataType, StreamSample sample) { }
        @Override public void onPauseChanged(boolean paused) { }
        @Override public void onStarted() { events.add("started"); }
        @Override public void onPrepared() { events.add("prepared"); }
        @Override public void onReleased() { }
        @Override public void onStatus(PlayerStatus status) { }
        @Override public void bindWidget(PlayerWidget widget, String... params) { }
        /**
         * Keeps the callback so the test can answer the request as the user would.
         */
        @Override public void requestPermissions(PermissionCallback cb, String... permissions) {
            asked = cb;
            events.add("permissions " + String.join(",", permissions));
        }
        @Override public void onRecordStarted(int dataType) { events.add("recordStarted " + dataType); }
        @Override public void onRecordStopped(int dataType) { events.add("recordStopped " + dataType); }
    }

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh daemon and queue.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final PlayerDaemon daemon = new PlayerDaemon();
    final Events events = new Events();

    @Before
    public void setUp() {
        AppContext.init(app);
        ShadowAcsPlayer.calls.clear();
        AcsAdapter.setFeature(0);
        assertTrue(daemon.setPlayerListener(events, events));
    }

    static AcsPlayer.AcsArgs args(int code, int value, String msg) {
        AcsPlayer.AcsArgs a = new AcsPlayer.AcsArgs();
        a.code = code;
        a.value = value;
        a.msg = msg;
        return a;
    }

    /**
     * Holds the address, aport and accessToken that ShadowAcsPlayer.nativeLaunch checks. With all
     * three present, it reports 13, 5, 32 and 15 in that order.
     */
    Bundle session() {
        Bundle b = new Bundle();
        b.putString("address", "127.0.0.1");
        b.putInt("aport", 9000);
        b.putString("accessToken", "t1");
        b.putString("userId", "u1");
        return b;
    }

    @Test
    public void launchPlaysPausesAndTerminates() throws Exception {
        assertTrue(daemon.launch(session()));
        events.await("started");
        assertTrue(daemon.isPlaying());

        daemon.pauseAll(true);
        // Polls for up to one second (100 tries of 10 ms) before asserting, so a change made off
        // the test thread can still land.
        for (int i = 0; i < 100 && !daemon.isPaused(); i++) Thread.sleep(10);
        assertTrue(daemon.isPaused());

        daemon.closeAndTerminate();
        events.await("terminated");
        // Once the session has ended, state is expected to reach 5 both here and after a failed
        // launch.
        for (int i = 0; i < 100 && daemon.state != 5; i++) Thread.sleep(10);
        assertEquals(5, daemon.state);
        assertTrue(daemon.setPlayerListener(events, events));   // a new session may start
    }

    @Test
    public void launchWithoutAddressEndsInAMappedError() throws Exception {
        assertTrue(daemon.launch(new Bundle()));
        String error = events.await("error");
        assertFalse(error, error.endsWith("null"));
        for (int i = 0; i < 100 && daemon.state != 5; i++) Thread.sleep(10);
        assertEquals(5, daemon.state);
    }

    @Test
    public void statusCodesMapToTheirMessagesAndOnlyTheFirstErrorCounts() throws Exception {
        // For code 6, the reported number is taken from value (1013) and the message from the
        // kicked_out resource, not from the empty msg.
        daemon.handleNativeNotify(0, 0, args(6, 1013, ""));
        assertEquals("error 1013 " + app.getString(R.string.kicked_out), events.await("error"));
        daemon.handleNativeNotify(0, 0, args(1016, 0, null));
        daemon.handleNativeNotify(0, 0, args(14, 0, null));
        assertEquals("terminated", events.await("terminated").trim());
        assertTrue(events.events.stream().noneMatch(e -> e.startsWith("error")));
    }

    @Test
    public void remoteMicrophoneRequestAsksForThePermissionThenCaptures() throws Exception {
        // RECORD_AUDIO has not been granted yet, so starting capture of data type 1 has to go
        // through the listener's permission request.
        JSONObject request = new JSONObject().put("data", new JSONObject().put("codec", 61));
        daemon.onRecordStart(1, request);
        assertTrue(events.await("permissions").contains("android.permission.RECORD_AUDIO"));
        assertTrue(events.asked instanceof AudioPermissionRetry);

        // Grants the permission, then answers the stored callback as the user would. Capture
        // should then start, with no further request on the queue.
        Shadows.shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        events.asked.onGranted(new String[]{"android.permission.RECORD_AUDIO"});
        assertEquals("recordStarted 1", events.await("recordStarted"));
        assertTrue(events.events.stream().noneMatch(e -> e.startsWith("permissions")));
    }

    @Test
    public void remoteCaptureRunsFromPrepareUntilStop() throws Exception {
        // Both permissions are granted up front, so neither capture asks for them.
        Shadows.shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.CAMERA");
        AtomicInteger reads = new AtomicInteger();
        // Each read on the shadowed recorder is counted and reports the whole buffer as filled,
        // which shows whether the capture loop is running.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                reads.incrementAndGet();
                return size;
            }
        });
        daemon.onRecordStart(1, new JSONObject().put("data", new JSONObject().put("sampleRate", 8000)));
        daemon.onRecordPrepare(1);
        // Capture runs only after both start and prepare. The test waits up to 5 seconds (500
        // tries of 10 ms) for at least 3 reads.
        for (int i = 0; i < 500 && reads.get() < 3; i++) Thread.sleep(10);
        assertTrue(reads.get() >= 3);
        daemon.onRecordStop(1);
        assertEquals("recordStopped 1", events.await("recordStopped"));
        // The first 100 ms lets a read already in progress finish. The count must then stay the
        // same over the next 100 ms, which shows the loop has ended.
        Thread.sleep(100);
        int stopped = reads.get();
        Thread.sleep(100);
        assertEquals(stopped, reads.get());
        // The source is static in the shadow, so it is removed here so that the counting reader
        // does not outlive this test.
        ShadowAudioRecord.clearSource();

        // Registers camera 1 with the camera shadow so the daemon can open the id named in the
        // request. The test then watches for that id to be the last one opened.
        ShadowCamera.addCameraInfo(1, new android.hardware.Camera.CameraInfo());
        daemon.onRecordStart(2, new JSONObject().put("data", new JSONObject().put("cameraId", 1)));
        daemon.onRecordPrepare(2);
        for (int i = 0; i < 500 && ShadowCamera.getLastOpenedCameraId() != 1; i++) Thread.sleep(10);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        daemon.onRecordStop(2);
        assertEquals("recordStopped 2", events.await("recordStopped"));
    }
}
