/*
 * Covers queued starts. QueueManager is used directly with a listener, CloudAppClient.start with
 * the default AcsQueueDialogActivity screen, a restart for another package and a quit, and finally
 * the default screen's text at a non-optimal turn. The platform tests take a freshPlatform with
 * capacity 0 so the start is queued, then raise it to 1 to let the turn come. A place in the queue
 * is tracked through the current request's queueToken. checkQueueToken turns false once the place
 * is given up or replaced. Listener events are kept as short strings in a CopyOnWriteArrayList so
 * the waits can match them exactly.
 */
package com.zallevan.client.queue;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.widget.TextView;

import com.zallevan.client.ZallevanTestSupport;
import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.CloudAppDefaultQueueUiListener;
import com.zallevan.client.api.CloudAppEnv;
import com.zallevan.client.api.CloudAppQueueHelper;
import com.zallevan.client.api.CloudAppQueueListener;
import com.zallevan.client.request.PlayerRequestRouter;
import com.zallevan.client.standin.CloudPlatformStandIn;
import com.cylara.utils.AppContext;
import com.sq.sdk.zennorio.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QueueManagerTest {

    /** Its platforms have no free device: the next test starts one of its own. */
    @After
    public void tearDown() {
        // The first three tests leave their platform's capacity lowered, so the shared reference
        // is cleared here.
        ZallevanTestSupport.platform = null;
    }

    /** Queued while no device is free, polled until the turn comes, then the turn is refused. */
    @Test
    public void turnComesWhenADeviceFreesAndRefusingLeavesTheQueue() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        CloudPlatformStandIn platform = ZallevanTestSupport.freshPlatform();
        // No free device, so the start has to join the queue rather than launch.
        platform.setCapacity(0);
        List<String> events = new CopyOnWriteArrayList<>();
        QueueManager queue = QueueManager.getInstance();
        queue.setListener(new CloudAppQueueListener() {
            @Override public void onJoinQueue(Bundle bundle) { events.add("join"); }
            @Override public void onQueuing(Bundle bundle, int index) { events.add("queuing " + index); }
            // The turn records both flags, so "turn true false" means an optimal turn that is not
            // taken immediately.
            @Override public void onQueueTurn(Bundle bundle, boolean optimal, boolean immediately) { events.add("turn " + optimal + " " + immediately); }
            @Override public void onSwitchQueue(Bundle bundle) { events.add("switch"); }
            @Override public void onPlaying() { events.add("playing"); }
            @Override public void onQuitQueue(Bundle bundle) { events.add("quit"); }
            @Override public void onFailure(int code, String message) { events.add("failure " + code); }
        });
        Bundle extras = new Bundle();
        extras.putString("pkgName", "com.example.game");
        extras.putString("userId", "user-1");
        extras.putString("accessToken", "token-1");
        queue.startWithQueue(null, extras);

        // Position 1, since this is the only user in the queue.
        ZallevanTestSupport.await(() -> events.contains("queuing 1"));
        assertTrue(events.contains("join"));
        // Freeing one device lets the next poll hand out the turn.
        platform.setCapacity(1);
        ZallevanTestSupport.await(() -> events.contains("turn true false"));

        // The token of the place in the queue; checkQueueToken confirms it is valid before the
        // refusal.
        String token = PlayerRequestRouter.getCurrentRequest().getBundle().getString("queueToken");
        assertTrue(PlayerRequestRouter.getCurrentRequest().checkQueueToken(app, token));
        queue.refuseQueue();
        // Refusing gives up the place, so the token stops checking as valid, and onPlaying must
        // not have followed.
        ZallevanTestSupport.await(() -> !PlayerRequestRouter.getCurrentRequest().checkQueueToken(app, token));
        assertFalse(events.contains("playing"));
    }

    /**
     * A queued start with the default screen: it opens at the join and shows the position, the turn
     * shows there with its countdown, and entering the game starts the session.
     */
    @Test
    public void defaultScreenShowsTheTurnAndEnteringStartsTheSession() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudPlatformStandIn platform = ZallevanTestSupport.freshPlatform();
        platform.setCapacity(0);
        ZallevanTestSupport.Recorder callback = new ZallevanTestSupport.Recorder();
        CloudAppClient.init(app, callback, CloudAppEnv.PRO);
        // The default listener shows the queue through AcsQueueDialogActivity, which the test then
        // builds from the "join" intent.
        CloudAppClient.setQueueListener(new CloudAppDefaultQueueUiListener());
        Bundle extras = new Bundle();
        extras.putString("pkgName", "com.example.other");
        extras.putString("userId", "user-2");
        extras.putString("accessToken", "token-2");
        CloudAppClient.start(null, extras);
        AtomicReference<Intent> join = new AtomicReference<>();
        ZallevanTestSupport.await(() -> {
            // Drains every started activity and keeps the one whose handle extra is "join", since
            // other intents may be queued around it.
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if ("join".equals(next.getStringExtra("handle"))) join.set(next);
            }
            return join.get() != null;
        });
        ActivityController<AcsQueueDialogActivity> screen = Robolectric.buildActivity(AcsQueueDialogActivity.class, join.get()).setup();
        try {
            TextView content = screen.get().findViewById(R.id.dialog_content);
            // The position text for 1, rendered from HTML the way the TextView shows it.
            String position = Html.fromHtml(app.getString(R.string.queuing_tip, 1)).toString();
            ZallevanTestSupport.await(() -> content.getText().toString().equals(position));
            platform.setCapacity(1);
            // The wait passes only once the countdown text shows 58, so it must count through that
            // value while the test watches.
            String countdown = Html.fromHtml(app.getString(R.string.queue_ready_tip, 58)).toString();
            ZallevanTestSupport.await(() -> content.getText().toString().equals(countdown));
            // Entering the game from the turn starts the session, which reports onSuccess and
            // finishes the screen.
            screen.get().confirmButton.performClick();
            callback.await("onSuccess");
            assertTrue(screen.get().isFinishing());
        } finally {
            CloudAppClient.stop();
            ZallevanTestSupport.awaitReleased();
            screen.destroy();
        }
    }

    /**
     * A queued start that restarts for another package (the switch prompt's choice), which leaves
     * the old place before it joins again, and that the host's queue listener then quits: the
     * platform drops its place and onQuitQueue follows.
     */
    @Test
    public void quittingTheQueueLeavesItAndIsReported() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudPlatformStandIn platform = ZallevanTestSupport.freshPlatform();
        platform.setCapacity(0);
        CloudAppClient.init(app, new ZallevanTestSupport.Recorder(), CloudAppEnv.PRO);
        List<String> events = new CopyOnWriteArrayList<>();
        CloudAppClient.setQueueListener(new CloudAppQueueListener() {
            @Override public void onJoinQueue(Bundle bundle) { events.add("join"); }
            @Override public void onQueuing(Bundle bundle, int index) { events.add("queuing " + index); }
            @Override public void onQueueTurn(Bundle bundle, boolean optimal, boolean immediately) { events.add("turn"); }
            @Override public void onSwitchQueue(Bundle bundle) { events.add("switch"); }
            @Override public void onPlaying() { events.add("playing"); }
            @Override public void onQuitQueue(Bundle bundle) { events.add("quit"); }
            @Override public void onFailure(int code, String message) { events.add("failure " + code); }
        });
        try {
            Bundle extras = new Bundle();
            extras.putString("pkgName", "com.example.game");
            extras.putString("userId", "user-3");
            extras.putString("accessToken", "token-3");
            CloudAppClient.start(null, extras);
            ZallevanTestSupport.await(() -> events.contains("queuing 1"));
            String first = PlayerRequestRouter.getCurrentRequest().getBundle().getString("queueToken");
            // A copy of the extras so that pkgName is the only difference from the first start.
            Bundle other = new Bundle(extras);
            other.putString("pkgName", "com.example.other");
            QueueManager.getInstance().restartQueue(other);
            // Passing first as the default keeps the comparison false while no token is set, so
            // the wait lasts until a new token is stored.
            ZallevanTestSupport.await(() -> !first.equals(PlayerRequestRouter.getCurrentRequest().getBundle().getString("queueToken", first)));
            // The place under the first token has been left before the new one was joined.
            assertFalse(PlayerRequestRouter.getCurrentRequest().checkQueueToken(app, first));
            String token = PlayerRequestRouter.getCurrentRequest().getBundle().getString("queueToken");
            new CloudAppQueueHelper().quitQueue(true);
            ZallevanTestSupport.await(() -> events.contains("quit"));
            ZallevanTestSupport.await(() -> !PlayerRequestRouter.getCurrentRequest().checkQueueToken(app, token));
        } finally {
            // Cleared so later tests in the process do not send queue events to this listener.
            CloudAppClient.setQueueListener(null);
        }
    }

    /**
     * The default screen at a non-optimal turn keeps its wait-again text while the countdown runs,
     * and a position update that follows stops the countdown, so the screen stays open.
     */
    @Test
    public void defaultScreenKeepsTheNonOptimalTurnTextAndAPositionStopsItsCountdown() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        CloudAppDefaultQueueUiListener listener = new CloudAppDefaultQueueUiListener();
        QueueManager.getInstance().setListener(listener);
        // The screen is built straight from a "join" intent, with no platform or queued start
        // behind it.
        Intent join = new Intent(app, AcsQueueDialogActivity.class).putExtra("handle", "join");
        ActivityController<AcsQueueDialogActivity> screen = Robolectric.buildActivity(AcsQueueDialogActivity.class, join).setup();
        try {
            TextView content = screen.get().findViewById(R.id.dialog_content);
            // A turn that is neither optimal nor immediate, fed straight to the listener. After 3
            // seconds of looper time the text is still queue_ready_opt_tip.
            listener.onQueueTurn(new Bundle(), false, false);
            // idleFor advances the main looper's clock and runs every delayed post due within it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(app.getString(R.string.queue_ready_opt_tip), content.getText().toString());
            listener.onQueuing(new Bundle(), 3);
            // 70 seconds runs well past the countdown. The screen still showing position 3 and not
            // finishing means the position update stopped the countdown.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
            assertEquals(Html.fromHtml(app.getString(R.string.queuing_tip, 3)).toString(), content.getText().toString());
            assertFalse(screen.get().isFinishing());
        } finally {
            // The listener is reset so the shared QueueManager does not call into a destroyed
            // screen in later tests.
            QueueManager.getInstance().setListener(null);
            screen.destroy();
        }
    }
}
