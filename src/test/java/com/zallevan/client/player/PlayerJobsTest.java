/*
 * Exercises player-side pieces directly, without starting a session through the platform. It
 * covers back-key events, the trial ExpiredTimer, the retry path in CallbackDispatcher,
 * termination messages on AcsPlayerActivity and the audio routing of HeadsetPlugReceiver. setUp
 * resets shared static state (the adapter feature, the dispatcher and any running expiry) so each
 * test does not see another's leftovers. Every callback goes to the Recorder the test awaits on.
 */
package com.zallevan.client.player;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;

import acsdk.ShadowAcsPlayer;
import com.zallevan.client.ZallevanTestSupport;
import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.request.PlayerRequestRouter;
import com.cylara.acsdk.adapter.AcsAdapter;
import com.cylara.utils.AppContext;
import ixdevia.player.SdkContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {

    private final ZallevanTestSupport.Recorder callback = new ZallevanTestSupport.Recorder();

    @Before
    public void setUp() {
        AppContext.init(RuntimeEnvironment.getApplication());
        // Feature and dispatcher state are static and outlive a test, so they are reset before
        // each one.
        AcsAdapter.setFeature(0);
        CloudAppClient.setCallBack(callback);
        CallbackDispatcher.recycle();
        // a trial an earlier test left running (e.g. SensorControlTest's engine launch, whose status 5
        // reached the service of an earlier session) keeps its longer limit: a shorter one does not replace it
        ExpiredTimer.getInstance().cancelExpiry();
    }

    @Test
    public void backKeyReachesTheEngineAsPressAndRelease() {
        ShadowAcsPlayer.calls.clear();
        CloudAppClient.sendKeyBackEvent();
        // A back key is a press then a release of code 4, "key 0 4" then "key 1 4", in that order
        // with nothing else recorded.
        assertEquals(List.of("key 0 4", "key 1 4"), ShadowAcsPlayer.calls);
    }

    @Test
    public void trialCountdownTicksAndEndsInTheExpiryFailure() {
        Bundle request = PlayerRequestRouter.getCurrentRequest().getBundle();
        // customize is set on the current request's bundle before the check starts; the expected
        // end is onFailure 5021006 with the expired_end text.
        request.putBoolean("customize", true);
        Bundle trial = new Bundle();
        // A maxTrialTime of 3 keeps the countdown short enough to tick and end within the awaits.
        trial.putInt("maxTrialTime", 3);
        ExpiredTimer.getInstance().startExpiryCheck(trial);
        callback.await("onExpiredTick");
        String failure = callback.await("onFailure");
        assertEquals("onFailure 5021006 " + RuntimeEnvironment.getApplication().getString(com.sq.sdk.zennorio.R.string.expired_end), failure);
    }

    @Test
    public void retryableErrorIsRetriedInsteadOfReported() {
        // Code 5021100 is expected to lead to "onRetry 1" rather than onFailure, with RetryHelper
        // left retrying.
        CallbackDispatcher.handleFailure(5021100, "network lost");
        AcsPlayerService.getInstance().setTerminated(true);
        callback.await("onRetry 1");
        assertFalse(callback.has("onFailure"));
        assertTrue(RetryHelper.getInstance().isRetrying());
    }

    @Test
    public void terminationReachesOnFailureAndTheErrorDialog() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AcsPlayerActivity.class).putExtra("fastLaunch", true);
        // Only created, not resumed; handleMessage is called directly on it.
        AcsPlayerActivity activity = Robolectric.buildActivity(AcsPlayerActivity.class, intent).create().get();
        // Message 1201 with arg1 14 and obj "session ended" is expected to become "onFailure 14
        // session ended" and show the error dialog.
        activity.handleMessage(Message.obtain(null, 1201, 14, 0, "session ended"));
        assertEquals("onFailure 14 session ended", callback.await("onFailure"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
    }

    /**
     * The routing of the receiver CloudAppClient.init registers, as the system calls it: a wired
     * headset takes audio off the speaker and its unplugging puts it back; Bluetooth SCO audio takes
     * it too and, once dropped with no Bluetooth headset left, returns it to the speaker.
     */
    @Test
    public void headsetAndScoBroadcastsRouteTheAudio() {
        HeadsetPlugReceiver receiver = new HeadsetPlugReceiver();
        AudioManager audio = SdkContext.getAudioManager();
        // The speaker is turned on first so the plug event has something to turn off.
        audio.setSpeakerphoneOn(true);
        // state 1 is a plugged headset: the speaker goes off and the mode becomes
        // MODE_IN_COMMUNICATION.
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        // state 0 is the unplug, which turns the speaker back on.
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertTrue(audio.isSpeakerphoneOn());

        Intent sco = new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        receiver.onReceive(RuntimeEnvironment.getApplication(), sco.putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        assertTrue(audio.isBluetoothScoOn());
        assertFalse(audio.isSpeakerphoneOn());
        // The same intent is reused; putExtra overwrites the SCO state with DISCONNECTED.
        receiver.onReceive(RuntimeEnvironment.getApplication(), sco.putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
        assertFalse(audio.isBluetoothScoOn());
        assertTrue(audio.isSpeakerphoneOn());
    }
}
