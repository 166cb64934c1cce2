/*
 * Runs a cloud-play session on a dedicated HandlerThread. Public methods such as setup, launch,
 * bindView, pause, mute and terminate check the state under the object lock and post messages, and
 * handleMessage carries them out on the daemon thread. The state follows STATE_NAMES (0 NONE, 1
 * SETUP, 2 LAUNCH, 3 PLAYING, 4 TERMINATE, 5 RELEASE). setup must come before launch, and
 * terminate queues teardown and release, after which setup may run again. AcsAdapter callbacks
 * feed status codes, media info and samples into the playback FilterManager and the listener, a
 * second FilterManager captures audio or camera on request, and only the first error of a session is reported
 * before the session ends.
 */
package zennorio.client.core.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import ixdevia.player.MediaState;
import ixdevia.player.SdkContext;
import zennorio.client.core.record.Recorder;
import ixdevia.player.message.MessageDispatcher;
import ixdevia.player.message.NetworkProbe;
import ixdevia.ixdevia.sq.sensor.LocationControl;
import ixdevia.ixdevia.sq.sensor.SensorControl;

import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.adapter.AcsAdapter;
import com.cylara.acsdk.adapter.AcsAdapterConfig;
import com.cylara.acsdk.core.AcsConfig;
import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.BaseDecoder;
import com.cylara.acsdk.media.FilterManager;
import com.cylara.acsdk.media.MediaResources;
import com.cylara.acsdk.media.DataCallback;
import com.cylara.utils.AppContext;
import com.cylara.utils.BackgroundExecutor;
import com.cylara.utils.IdUtils;
import com.cylara.utils.Logger;
import com.sq.sdk.zennorio.R;

import sdk.player.core.callback.UiListener;

import java.io.File;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerDaemon implements Handler.Callback, AcsPlayer.PlayCallback, AcsPlayer.RecordCallback {
    /**
     * Message codes handled by handleMessage on the daemon thread; the 12xx codes posted to
     * uiHandler elsewhere in this class belong to the UI handler, not to this set.
     */
    protected static final int MSG_PLAYER_SETUP = 1000;
    protected static final int MSG_PLAYER_RELEASE = 1001;
    protected static final int MSG_PLAYER_BINDVIEW = 1002;
    protected static final int MSG_PLAYER_PAUSE = 1003;
    protected static final int MSG_PLAYER_LAUNCH = 1004;
    protected static final int MSG_PLAYER_TERMINATE = 1005;
    protected static final int MSG_PLAYER_MUTE = 1006;
    protected static final int MSG_PLAYER_NOTIFY_READY = 1007;
    protected static final int MSG_PLAYER_SIGNAL = 1008;
    protected static final int MSG_PLAYER_AUDIO_IDLE = 1009;
    protected static final int MSG_PLAYER_IDLE = 1010;
    protected static final int MSG_PLAYER_STATUS = 901;
    private static final String TAG = "AcsPlayerDaemon";
    /**
     * Indexed directly by state in getStateName, so state must stay within 0..5.
     */
    private static final String[] STATE_NAMES = {"NONE", "SETUP", "LAUNCH", "PLAYING", "TERMINATE", "RELEASE"};
    /**
     * Run on the BackgroundExecutor, not on the daemon thread, whenever MSG_PLAYER_NOTIFY_READY is
     * handled.
     */
    private final Runnable notifyReadyTask = new NotifyReadyTask(this);
    /**
     * Started once in setup and never restarted, because a HandlerThread cannot be started twice;
     * isAlive doubles as the "setup has happened" check in the public methods.
     */
    private final HandlerThread daemonThread = new PlayerThread(this, "AcsPlayerDaemon");
    private final UiListener pipeCallback = new PlayerInputListener(this);
    /**
     * Index into STATE_NAMES; written both under the object lock in the public methods and by the
     * handle* methods on the daemon thread.
     */
    protected int state = 0;
    /**
     * Bound to the daemon thread's looper and created together with dispatcher in the first setup;
     * null before that.
     */
    protected Handler handler;
    protected Handler uiHandler;
    /**
     * Remembered by bindView so that launch can bind the same view again for the next session.
     */
    View boundView;
    PlayerListener listener;
    private RecordListener recordListener;
    private MessageDispatcher dispatcher;
    private Recorder recorder;
    /**
     * Stays -1 until a status 10 reports a positive orientation, and is set back to -1 by
     * handlePlayerTerminate.
     */
    private int orientation = -1;
    private boolean paused;
    /**
     * Zero means no error has been reported in this session; reportError keeps only the first
     * non-zero code, and launch clears it back to 0.
     */
    protected int errorCode;
    int retryCount;
    private long startTime;

    /**
     * Playback side: decodes and renders the remote stream (sinks added in handlePlayerSetup).
     */
    private final FilterManager playPipe = new FilterManager();
    /**
     * Capture side: local audio and camera sources added in onRecordStart at the remote's request.
     */
    final FilterManager recordPipe = new FilterManager();

    /**
     * Copies only Integer, Boolean and String values; longs, doubles, arrays and nested objects
     * are skipped silently. For example {"codec":5,"rate":44.1,"on":true} yields a Bundle holding
     * only codec=5 and on=true.
     */
    private static Bundle jsonToBundle(JSONObject j) throws JSONException {
        Bundle b = new Bundle();
        Iterator<String> iter = j.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            Object value = j.get(key);
            if (value instanceof Integer) {
                b.putInt(key, (Integer) value);
            } else if (value instanceof Boolean) {
                b.putBoolean(key, (Boolean) value);
            } else if (value instanceof String) {
                b.putString(key, (String) value);
            }
        }
        return b;
    }

    private void checkSlotPermission() {
        Slot slot = AcsAdapter.getInstance().getSlotInfo();
        // The background SlotCallback runs only for an admin slot or slot id 0, and only while the
        // camera-flipped perf setting is on; otherwise status 5 triggers nothing here.
        if ((slot.admin || slot.id == 0) && SdkContext.getPerfConfig().isCameraFlipped()) {
            BackgroundExecutor.getInstance().execute(new SlotCallback(this));
        }
    }

    /**
     * Runs on whatever thread reports the error, so it locks this. The first error of a session
     * wins and later ones are only logged. The winner goes to the listener and to the UI handler
     * as message 1201 (arg1 = code, obj = text), then the session is torn down through
     * terminate(false).
     */
    private void reportError(int errorCode, String message) {
        synchronized (this) {
            if (this.errorCode == 0) {
                this.errorCode = errorCode;
                Logger.info(TAG, "-- onError -- " + errorCode + "," + message);
                if (listener != null) {
                    listener.onError(errorCode, message);
                }
                sendUiMessage(Message.obtain(null, 1201, errorCode, 0, message));
                // terminate is synchronized on this too; the lock is reentrant, so calling it
                // inside this block is allowed.
                terminate(false);
            } else {
                Logger.debug(TAG, "ignore UI message: { code=" + errorCode + " msg=" + message + " }");
            }
        }
    }

    // bump the media extras
    private static Bundle addMimeExtras(int type, Bundle b) {
        // Used for capture configuration in onRecordStart: the audio path picks the mime from
        // getMime(61) and everything else from getMime(31), whatever codec the remote sent.
        boolean legacy = SdkContext.getPerfConfig().getPerfFlags().useLegacyAudio;
        if (legacy) {
            b.putBoolean("mediaCodecForceSyncMode", legacy);
        }
        if (type == 1) {
            String auth = AcsConfig.nativeCacheGet("_auth_feature");
            // The extra flag is set only when the cached native "_auth_feature" value equals
            // exactly "szmg_pullAudio"; a missing value leaves it out.
            if (auth != null && auth.equals("szmg_pullAudio")) {
                b.putBoolean("szmg_pullAudio", true);
            }
            b.putString("mime", BaseDecoder.getMime(61));
        } else {
            b.putString("mime", BaseDecoder.getMime(31));
        }
        return b;
    }

    // bump the media extras
    private static Bundle addVideoExtras(int type, Bundle b) {
        // Used for playback configuration in onMediaInfo; unlike addMimeExtras, the mime comes
        // from the "codec" int already in the bundle.
        MediaState.PerfFlags flags = SdkContext.getPerfConfig().getPerfFlags();

        boolean legacy = flags.useLegacyAudio;
        if (legacy) b.putBoolean("mediaCodecForceSyncMode", legacy);

        if (type == 2) {
            legacy = flags.useLegacyVideo;
            // The local is reused for each flag in turn; a key is written only when its flag is
            // true, so false flags leave the bundle without that key.
            if (legacy) b.putBoolean("mediaCodecDisableRotation", legacy);

            legacy = flags.hardwareDecode;
            if (legacy) b.putBoolean("GLESYuv", legacy);
        }
        // If the profile bundle has no "codec" key, Bundle.getInt returns 0 and getMime(0) is
        // used.
        b.putString("mime", BaseDecoder.getMime(b.getInt("codec")));
        return b;
    }

    public final int getOrientation() {
        return orientation;
    }

    /**
     * Formats wall time since the last successful launch as HH:MM:SS, truncating to whole seconds.
     * For example 3,725,000 ms becomes 3725 s, then hour 1 with 125 left, minute 2 with 5 left,
     * giving "01:02:05". Before any launch startTime is 0, so the result counts from the epoch.
     */
    public final String getElapsedTime() {
        long msec = System.currentTimeMillis() - startTime;
        msec /= 1000;
        long hour = msec / 3600;
        msec -= hour * 3600;
        long minute = msec / 60;
        msec -= minute * 60;

        return String.format("%02d:%02d:%02d", hour, minute, msec);
    }

    /**
     * Last step of the terminate sequence, queued after MSG_PLAYER_TERMINATE. State 5 is what lets
     * setup accept a new session.
     */
    protected void handlePlayerRelease() {
        Logger.info(TAG, "[handlePlayerRelease] enter");
        playPipe.clearHandlers(1);
        playPipe.clearHandlers(2);
        // Drops audio-idle and notify-ready messages still queued from the ended session so they
        // are not handled in the next one.
        handler.removeMessages(MSG_PLAYER_AUDIO_IDLE);
        handler.removeMessages(MSG_PLAYER_NOTIFY_READY);
        MediaResources.releaseAll();
        retryCount = 0;
        state = 5;
        Logger.info(TAG, "[handlePlayerRelease] leave");
    }

    /**
     * Runs on the daemon thread after setPlayerListener has set state 1. The audio and video sinks
     * must be in playPipe before onMediaInfo configures them and before onSample feeds them.
     */
    protected void handlePlayerSetup() {
        Logger.info(TAG, "[handlePlayerSetup] enter");

        AcsAdapter.applyVideoSettings();
        AcsAdapter.applyAudioSettings();

        playPipe.setupPipeline(FilterManager.getAudioPlayFeature());
        playPipe.setupPipeline(FilterManager.getVideoPlayFeature());
        playPipe.setPlayCallback(2, listener);

        Logger.info(TAG, "[handlePlayerSetup] leave");
    }

    /**
     * Stops before it detaches and closes, playback first and then capture, and shuts the adapter
     * down last. Terminate queues it after a null bind and before release.
     */
    protected void handlePlayerTerminate() {
        Logger.info(TAG, "[handlePlayerTerminate] enter");

        SensorControl.stopAll();

        playPipe.clearPlayCallback(1);
        playPipe.clearPlayCallback(2);
        playPipe.clearUICallback(2);
        playPipe.releaseAll(1);
        playPipe.releaseAll(2);

        recordPipe.clearRecordCallback(1);
        recordPipe.clearRecordCallback(2);
        recordPipe.clearUICallback(2);
        recordPipe.releaseAll(1);
        recordPipe.releaseAll(2);

        AcsAdapter.getInstance().quit();

        recorder = null;
        orientation = -1;
        paused = false;
        state = 4;
        Logger.info(TAG, "[handlePlayerTerminate] leave");
    }

    /**
     * Skipped when no setup has happened, the thread is not running, or the same view is already
     * bound; in those cases it returns false and boundView is left unchanged.
     */
    public final synchronized boolean bindView(View v) {
        Logger.info(TAG, "[bindview] mState = " + getStateName() + ", " + v);
        if (state != 0 && daemonThread.isAlive() && v != boundView) {
            this.boundView = v;
            return handler.sendMessage(Message.obtain(null, MSG_PLAYER_BINDVIEW, v));
        }
        return false;
    }

    protected void handlePlayerMute(boolean v) {
        playPipe.setMute(v);
    }

    public final boolean isPaused() {
        return paused;
    }

    public final void mute(boolean v) {
        Logger.debug(TAG, "[mute] mState = " + getStateName());
        // Mute is accepted in SETUP, LAUNCH and PLAYING (states 1 to 3) and dropped otherwise.
        if (state == 1 || state == 2 || isPlaying()) {
            if (daemonThread.isAlive()) {
                handler.sendMessage(Message.obtain(null, MSG_PLAYER_MUTE, v ? 1 : 0, 0));
            }
        }
    }

    public final boolean isPlaying() {
        return state == 3;
    }

    /**
     * Every message from the public methods, from the adapter (given handler in launch) and from
     * MessageDispatcher arrives here on the daemon thread. Returning true for every code, unknown
     * ones included, means the Handler's own handleMessage is never called.
     */
    @Override
    public final boolean handleMessage(Message m) {
        switch (m.what) {
            case MSG_PLAYER_SETUP:
                handlePlayerSetup();
                break;
            case MSG_PLAYER_BINDVIEW:
                handleBindView((View) m.obj);
                break;
            case MSG_PLAYER_LAUNCH:
                handlePlayerLaunch(m.getData());
                break;
            case MSG_PLAYER_PAUSE:
                handlePlayerPause(m.arg1 == 1, m.arg2);
                break;
            case MSG_PLAYER_MUTE:
                handlePlayerMute(m.arg1 == 1);
                break;
            case MSG_PLAYER_NOTIFY_READY:
                // The ready notification is moved off the daemon thread so that whatever it does
                // cannot stall queued player messages.
                BackgroundExecutor.getInstance().execute(notifyReadyTask);
                break;
            case MSG_PLAYER_TERMINATE:
                handlePlayerTerminate();
                break;
            case MSG_PLAYER_IDLE:
                onIdle();
                break;
            case MSG_PLAYER_SIGNAL:
                onPlayerSignal(m.arg1);
                break;
            case MSG_PLAYER_AUDIO_IDLE:
                AcsAdapter.getInstance().setParam("inputIdle$I", 1);
                break;
            case MSG_PLAYER_STATUS:
                handleNativeNotify(m.arg1, m.arg2, (AcsPlayer.AcsArgs) m.obj);
                break;
            case MSG_PLAYER_RELEASE:
                handlePlayerRelease();
                break;
            default:
                break;
        }
        return true;
    }

    protected void onIdle() {
        // sub override this
    }

    /**
     * signal is applied as the new MTU before the listener's onMtuChanged, so the listener sees
     * the updated value.
     */
    protected void onPlayerSignal(int signal) {
        AcsPlayer.setMtu(signal);
        if (listener != null) {
            listener.onMtuChanged();
        }
    }

    /**
     * Called after a connection failure (-999). Only the video type (2) is switched, and only when
     * its socket type is not already 1; it returns true when a switch was made. The new value
     * takes effect for later connections, not the failed one.
     */
    protected boolean adjustSocketType(int type) {
        if (type == 2) {
            AcsConfigEx.AcsCfgNetwork network = AcsConfigEx.getNetwork();
            if (network.videoSockType != 1) {
                String sockType = network.vSockType;
                AcsConfigEx.setSockType(type, 1);
                Logger.info(TAG, "vsockType: " + sockType + " --> " + AcsConfigEx.getNetwork().vSockType);
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the daemon thread with the Bundle passed to launch(), after launch() has set state
     * 2. Missing userId and pkgs are filled in before applyPerfBundle and Recorder read the bundle.
     * The options are set before AcsAdapter.launch, which also receives the daemon handler.
     */
    protected boolean handlePlayerLaunch(Bundle b) {
        Logger.info(TAG, "[handlePlayerLaunch] enter");

        LocationControl.requestLocationIfMissing();
        NetworkProbe.sendNetworkType();

        // user id
        if (TextUtils.isEmpty(b.getString("userId"))) {
            b.putString("userId", IdUtils.getUserId());
        }

        // app package
        if (TextUtils.isEmpty(b.getString("pkgs"))) {
            b.putString("pkgs", AppContext.get().getString(R.string.app_qcom));
        }

        MediaState.applyPerfBundle(b);

        // instantiate a recorder object
        recorder = new Recorder(AppContext.get(), b);

        boolean success = false;

        // Sensor input is turned on at launch; handlePlayerPause later turns it off while paused.
        SensorControl.setInputEnabled(true);

        MediaState.PerfFlags perfFlags = SdkContext.getPerfConfig().getPerfFlags();

        // preferred codec type
        AcsAdapterConfig.setVencType(b.getInt("vencType", -1));
        // enable HEVC
        AcsAdapterConfig.setUseHevc(b.getBoolean("useHEVC"));

        // A negative perf flag leaves that AcsAdapterConfig setting unchanged.
        if (perfFlags.audioPerf >= 0) {
            AcsAdapterConfig.setEnableAudioPerf(perfFlags.audioPerf);
        }

        if (perfFlags.videoPerf >= 0) {
            AcsAdapterConfig.setEnableVideoPerf(perfFlags.videoPerf);
        }

        success = onPrepare(b) && AcsAdapter.getInstance().launch(b, handler);
        Logger.info(TAG, "IPlayer.launch(" + AcsAdapter.getFeature() + ") = " + success);

        if (success) {
            state = 3;

            startTime = System.currentTimeMillis();
        } else {
            // A failed launch goes through reportError, which records -1000 and ends the session, so
            // state does not reach 3.
            onErrorResource(-1000, R.string.invalid_params);
        }

        Logger.info(TAG, "[handlePlayerLaunch] leave");

        // Reads state instead of success; both agree because only the success branch sets 3.
        return (state == 3);
    }

    /**
     * Called on the daemon thread with the filled launch bundle just before the adapter launches;
     * false fails the launch like a rejected adapter launch.
     */
    protected boolean onPrepare(Bundle b) {
        return true;
    }

    public final void setUiHandler(Handler handler) {
        uiHandler = handler;
        Logger.debug(TAG, "mUiHandler = " + uiHandler);
    }

    /**
     * Expects {"data":{"id":int,"uid":string,"text":base64}}. Missing keys, wrong types or bad
     * Base64 throw, and the message is dropped with only a stack trace.
     */
    private void handleChatMessage(String jsonStr) {
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);

            ChatMessage msg = new ChatMessage();
            JSONObject data = jsonObj.getJSONObject("data");

            msg.id = data.getInt("id");
            msg.uid = data.getString("uid");
            String text = data.getString("text");
            msg.text = new String(Base64.decode(text, Base64.DEFAULT));

            if (listener != null) {
                listener.onChatMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Messages posted before setUiHandler, or after a null handler is set, are logged and lost,
     * not queued.
     */
    protected final void sendUiMessageDelayed(Message m, long delayMillis) {
        if (uiHandler != null) {
            uiHandler.sendMessageDelayed(m, delayMillis);
        } else {
            Logger.debug(TAG, "ignore UI message: { what=" + m.what + " arg1=" + m.arg1 + " arg2=" + m.arg2 + " obj=" + m.obj + " }");
        }
    }

    @Override
    public final void onStatus(int source, int dataType, AcsPlayer.AcsArgs args) {
        // the args are copied before they are handed to the daemon thread
        args = args.clone();

        // arg1 carries the source and arg2 the dataType, and the copy rides in obj for
        // handleNativeNotify on the daemon thread.
        handler.sendMessage(Message.obtain(null, MSG_PLAYER_STATUS, source, dataType, args));
    }

    private void handleRecordFile(int dataType, String info) {
        try {
            // Only video (dataType 2) records files. The file path is the part of info before the
            // first ';', for example "a.mp4;meta" gives a.mp4.
            if (dataType == 2 && recorder != null) {
                String[] a = info.split(";");

                recorder.addFile(new File(a[0]));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onMediaInfo(int dataType, MediaInfo profile) {
        // Applied directly on the calling thread instead of through the daemon handler, using the
        // profile's fields plus the perf-driven decoder flags from addVideoExtras.
        Bundle extras = profile.toBundle(dataType, new Bundle());
        playPipe.deliverBundle(dataType, addVideoExtras(dataType, extras));
    }

    protected final void sendUiMessage(Message m) {
        sendUiMessageDelayed(m, 0);
    }

    /**
     * Runs on the daemon thread, maps adapter status codes to listener callbacks, UI messages or
     * session errors. Codes not listed are ignored. Any branch that ends in onErrorResource or
     * reportError also ends the session, unless an earlier error has already been kept.
     */
    protected void handleNativeNotify(int source, int dataType, AcsPlayer.AcsArgs a) {
        switch (a.code) {
            case -999:
                // The socket type is switched first, then the error is raised.
                adjustSocketType(dataType);
                onErrorResource(a.code, R.string.conn_fail);
                break;
            case -989:
                reportError(a.code, a.value + "," + a.msg);
                break;
            case 2:
            case -995:
            case -994:
                onErrorResource(a.code, R.string.conn_broken);
                break;
            case -996:
                onErrorResource(a.code, R.string.platform_busy);
                break;
            case -993:
                onErrorResource(a.code, R.string.conn_fail);
                break;
            case 13:
                Logger.info(TAG, "-- onInitialized --");
                if (listener != null) {
                    listener.onPrepared();
                }
                break;
            case 14:
                // Cancels a notify-ready still queued from first frame so it does not run after
                // termination.
                handler.removeMessages(MSG_PLAYER_NOTIFY_READY);

                Logger.info(TAG, "-- onTerminated --");
                if (listener != null) {
                    listener.onTerminated();
                }
                break;
            case 15:
                // The first frame resets retryCount and schedules the ready notification. Location
                // is pushed again and input state is reset once the stream is actually shown.
                retryCount = 0;
                handler.sendEmptyMessage(MSG_PLAYER_NOTIFY_READY);

                Logger.info(TAG, "-- onFirstFrame --");
                if (listener != null) {
                    listener.onFirstFrame();
                }

                SensorControl.pushLastLocation();

                AcsInputEx.resetFromVersion();
                break;
            case 1006:
                onErrorResource(a.code, R.string.invalid_token);
                break;
            case 1007:
            case 1008:
                onErrorResource(a.code, R.string.service_error);
                break;
            case 1001:
                onErrorResource(a.code, R.string.invalid_version);
                break;
            case 1003:
            case 1004:
                onErrorResource(a.code, R.string.launch_app_fail);
                break;
            case 1015:
                onErrorResource(a.code, R.string.invalid_vport);
                break;
            case 1016:
                onErrorResource(a.code, R.string.invalid_license);
                break;
            case 17:
                onErrorResource(a.code, R.string.user_close);
                break;
            case 18:
                recordPipe.requestIframe();
                break;
            case 10: {
                // Orientation is read from the adapter's video profile (type 2), not from args.
                // Zero or negative values keep the previous orientation, and the listener is not
                // told.
                MediaInfo mi = AcsAdapter.getInstance().readProfile(2);
                int orien = mi.orientation;
                if (orien > 0) {
                    orientation = orien;
                    playPipe.setOrientation(orientation, mi.frameOrientation);
                    if (listener != null) {
                        listener.onDisplayChanged(orientation);
                    }
                }
                break;
            }
            case 27:
                playPipe.changeCodec(dataType, a.value);
                break;
            case 11:
            case 2106:
                // dispatcher exists only after setup, which always happens before launch, so status
                // arrives once it is set.
                dispatcher.dispatchMessage(a.msg);
                break;
            case 25:
                dispatcher.dispatchFilenameMessage(a.msg);
                break;
            case 29:
                handleRecordFile(dataType, a.msg);
                break;
            // Remote-side closure: a.value is the real cause. Each known value falls back to its
            // own string when a.msg is empty. -998 uses the service-error resource and is kept as
            // -998, not as code 6.
            case 6: {
                int value = a.value;
                switch (value) {
                    case 1009:
                        reportError(value, !TextUtils.isEmpty(a.msg) ? a.msg : AppContext.get().getString(R.string.admin_lost));
                        break;
                    case 1011:
                        reportError(value, !TextUtils.isEmpty(a.msg) ? a.msg : AppContext.get().getString(R.string.duplicated_user));
                        break;
                    case 1013:
                        reportError(value, !TextUtils.isEmpty(a.msg) ? a.msg : AppContext.get().getString(R.string.kicked_out));
                        break;
                    case 1014:
                        reportError(value, !TextUtils.isEmpty(a.msg) ? a.msg : AppContext.get().getString(R.string.service_busy));
                        break;
                    case -998:
                        onErrorResource(value, R.string.service_error);
                        break;
                    default:
                        reportError(value, !TextUtils.isEmpty(a.msg) ? a.msg : AppContext.get().getString(R.string.unknown_error));
                        break;
                }
                break;
            }
            case 5:
                checkSlotPermission();
                SensorControl.pushLastLocation();
                break;
            case 2008:
                sendUiMessage(Message.obtain(null, 1217, a.msg));
                break;
            case 26:
                sendUiMessage(Message.obtain(null, 1213, a.msg));
                break;
            case 2001:
                handlePlayerProfile(a.msg);
                break;
            case 2004:
                handleShownCount(a.msg);
                break;
            case 31:
                playPipe.notifyBuffering(2);
                break;
            case 2102:
                handleChatMessage(a.msg);
                break;
            case 24:
                handler.sendEmptyMessage(MSG_PLAYER_AUDIO_IDLE);
                break;
            case 28:
            case 30:
                sendUiMessage(Message.obtain(null, 1219, a.msg));
                break;
            default:
                break;
        }
    }

    /**
     * Stored only when the JSON has a "player" key, using commit so the write is synchronous
     * before the UI is told with message 1208 carrying the raw JSON. Invalid JSON is ignored apart
     * from a stack trace.
     */
    private void handlePlayerProfile(String jsonData) {
        try {
            JSONObject jsonObj = new JSONObject(jsonData);
            if (jsonObj.has("player")) {
                SdkContext.getPrefs().edit().putString("playerProfile", jsonData).commit();
                sendUiMessage(Message.obtain(null, 1208, jsonData));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onStreamReset(int dataType) {
        playPipe.releaseAll(dataType);
    }

    /**
     * For video, the view is detached from the same pipe that onRecordPrepare and handleBindView
     * chose through the camera-active setting. The capture pipe is then stopped, reset and
     * released in that order before the record listener hears of it.
     */
    @Override
    public void onRecordStop(int dataType) {
        if (dataType == 2) {
            if (SdkContext.getPerfConfig().isCameraActive()) {
                recordPipe.clearUICallback(dataType);
            } else {
                playPipe.clearUICallback(dataType);
            }
        }

        recordPipe.clearRecordCallback(dataType);
        recordPipe.releaseAll(dataType);
        recordPipe.clearHandlers(dataType);
        if (recordListener != null) {
            recordListener.onRecordStopped(dataType);
        }
    }

    @Override
    public void onRecordPrepare(int dataType) {
        // For video, the pipe callback goes to recordPipe when the camera preview is active and to
        // playPipe otherwise, matching where handleBindView put the view.
        recordPipe.startAll(dataType);
        if (dataType == 2) {
            if (SdkContext.getPerfConfig().isCameraActive()) {
                recordPipe.setUICallback(dataType, pipeCallback);
            } else {
                playPipe.setUICallback(dataType, pipeCallback);
            }
        }
    }

    @Override
    public final void onProcess(int dataType, StreamSample dataInfo) {
        // The decoder gets the sample before the listener does; both calls run on the adapter's
        // calling thread.
        playPipe.offer(dataType, dataInfo);

        if (listener != null) {
            listener.onSample(dataType, dataInfo);
        }
    }

    /**
     * Posts 1218 only when "shown" is positive; a missing key or bad JSON is dropped with a stack
     * trace.
     */
    private void handleShownCount(String jsonData) {
        try {
            JSONObject jsonObj = new JSONObject(jsonData);

            if (jsonObj.getInt("shown") > 0) {
                sendUiMessage(Message.obtain(null, 1218));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only dataType 1 (audio) and 2 (video) are handled. Without the needed permission the
     * listener is asked for permissions with a retry object holding dataType and json.
     * recordListener.onRecordStarted is called in every case, including when the permission
     * request path was taken or configuration threw.
     */
    @Override
    public void onRecordStart(int dataType, JSONObject json) {
        if (dataType == 1) {
            if (SdkContext.hasPermissions("android.permission.RECORD_AUDIO")) {
                try {
                    // Keys under "data" are copied through jsonToBundle, so only int, boolean and
                    // string settings reach the pipe.
                    Bundle extras = jsonToBundle(json.getJSONObject("data"));

                    recordPipe.setupPipeline(FilterManager.getAudioRecordFeature());
                    recordPipe.setRecordCallback(dataType, recordListener);
                    recordPipe.deliverBundle(dataType, addMimeExtras(dataType, extras));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                listener.requestPermissions(new AudioPermissionRetry(this, dataType, json), SdkContext.getMediaPermissions());
            }
        } else if (dataType == 2) {
            if (SdkContext.hasPermissions("android.permission.CAMERA")) {
                try {
                    Bundle extras = jsonToBundle(json.getJSONObject("data"));

                    recordPipe.setupPipeline(FilterManager.getCameraRecordFeature());
                    recordPipe.setRecordCallback(dataType, recordListener);
                    recordPipe.deliverBundle(dataType, addMimeExtras(dataType, extras));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The preview is attached only when the camera is active and a view has already
                // been bound; a later bind reaches it through handleBindView.
                if (SdkContext.getPerfConfig().isCameraActive()) {
                    if (boundView != null) {
                        recordPipe.bindCameraView(boundView);
                    }
                }
            } else {
                listener.requestPermissions(new CameraPermissionRetry(this, dataType, json), SdkContext.getMediaPermissions());
            }
        }

        if (recordListener != null) {
            recordListener.onRecordStarted(dataType);
        }
    }

    /**
     * Mask 3 sets both bits: 2 for playback and 1 for capture.
     */
    public final void pauseAll(boolean pause) {
        pause(pause, 3);
    }

    public final void pause(boolean v, int mask) {
        Logger.debug(TAG, "[pause] mState = " + getStateName());
        // Pause requests outside PLAYING are dropped, not deferred.
        if (isPlaying() && daemonThread.isAlive()) {
            handler.sendMessage(Message.obtain(null, MSG_PLAYER_PAUSE, v ? 1 : 0, mask));
        }
    }

    /**
     * Callbacks are registered on every call, even when the state check fails. Launch is accepted
     * only in SETUP. It moves the state to LAUNCH and clears errorCode so that reportError reports
     * errors of the new session.
     */
    public final synchronized boolean launch(Bundle bundle) {
        Logger.info(TAG, "[launch] mState = " + getStateName());
        AcsAdapter.getInstance().setPlayCallback(this);
        AcsAdapter.getInstance().setRecordCallback(this);
        if (state == 1 && daemonThread.isAlive()) {
            AcsInput.resetInput();
            state = 2;
            errorCode = 0;
            Message m = Message.obtain();
            m.what = MSG_PLAYER_LAUNCH;
            m.setData(bundle);
            // a view bound before launch is bound again for the new session
            if (boundView != null) {
                Logger.info(TAG, "[launch] rebind " + boundView);
                // Queued before the launch message, so the daemon thread binds the view before it
                // handles the launch.
                handler.sendMessage(Message.obtain(null, MSG_PLAYER_BINDVIEW, boundView));
            }
            return handler.sendMessage(m);
        }
        return false;
    }

    /**
     * The view goes to the capture pipe as camera preview when the camera is active, otherwise to
     * the playback pipe for video output. terminate sends a null view through this same path.
     */
    protected void handleBindView(View view) {
        Logger.info(TAG, "[handleBindView] enter " + view);
        if (SdkContext.getPerfConfig().isCameraActive()) {
            recordPipe.bindCameraView(view);
        } else {
            playPipe.bindVideoView(view);
        }
        Logger.info(TAG, "[handleBindView] leave " + view);
    }

    /**
     * Accepted only in NONE or RELEASE. The listeners are replaced on every accepted call, while
     * the thread, handler and dispatcher are created only on the first.
     */
    public final synchronized boolean setPlayerListener(PlayerListener listener, RecordListener recordListener) {
        Logger.debug(TAG, "[setup] mState = " + getStateName());

        if (state != 0 && state != 5) {
            return false;
        }

        this.listener = listener;
        this.recordListener = recordListener;

        // the daemon thread and its handler are created only once
        if (!daemonThread.isAlive()) {
            daemonThread.start();
            handler = new Handler(daemonThread.getLooper(), this);
            dispatcher = new MessageDispatcher(AppContext.get(), handler);
        }

        state = 1;

        // The state is already SETUP when this returns; the pipe sinks are added later when the
        // daemon thread handles MSG_PLAYER_SETUP.
        return handler.sendEmptyMessage(MSG_PLAYER_SETUP);
    }

    /**
     * Bit 2 of mask pauses playback and bit 1 pauses capture. Sensor input is off while
     * paused. The playback pipes are paused only if the adapter accepts the pause, and on resume an
     * I-frame is requested.
     */
    protected void handlePlayerPause(boolean v, int mask) {
        Logger.info(TAG, "[handlePlayerPause] enter. " + v);

        if ((mask & 2) == 2) {
            paused = v;

            SensorControl.setInputEnabled(!paused);

            if (AcsAdapter.getInstance().pause(v)) {
                playPipe.setFlag(1, v);
                playPipe.setFlag(2, v);

                if (!v) {
                    AcsAdapter.getInstance().requestIframe();
                }
            }
        }

        if ((mask & 1) == 1) {
            recordPipe.setFlag(1, v);
            recordPipe.setFlag(2, v);
        }
        Logger.info(TAG, "[handlePlayerPause] leave. " + v);
    }

    protected final String getStateName() {
        return STATE_NAMES[state];
    }

    /**
     * Resolves the string resource on the calling thread and then follows the same
     * first-error-wins path as reportError.
     */
    public final void onErrorResource(int errorCode, int strId) {
        reportError(errorCode, AppContext.get().getString(strId));
    }

    /**
     * Graceful close: the adapter is told to stop with code 17 before the local teardown.
     */
    public final void closeAndTerminate() {
        terminate(true);
    }

    /**
     * Acts only in states 1 to 3. Setting state 4 at once makes repeated calls, including those
     * from later errors, do nothing. The three messages run in order on the daemon thread: the
     * view unbind (obj is null), then teardown, then release.
     */
    public final synchronized void terminate(boolean graceful) {
        Logger.info(TAG, "[terminate] mState = " + getStateName() + ", close = " + graceful);

        if (state == 1 || state == 2 || isPlaying()) {
            if (graceful) {
                AcsAdapter.getInstance().stop(17, null);
            }

            if (daemonThread.isAlive()) {
                state = 4;

                handler.sendEmptyMessage(MSG_PLAYER_BINDVIEW);
                handler.sendEmptyMessage(MSG_PLAYER_TERMINATE);
                handler.sendEmptyMessage(MSG_PLAYER_RELEASE);
            }
        }
    }

    /**
     * Handlers registered before the first setup are dropped without notice, because dispatcher is
     * created there.
     */
    public final void subscribe(String method, DataCallback<JSONObject> handler) {
        if (dispatcher != null) {
            dispatcher.registerHandler(method, handler);
        }
    }
}
