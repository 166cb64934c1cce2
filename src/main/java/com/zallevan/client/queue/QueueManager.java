/*
 * Runs the cloud game queue as a state machine of Android messages. Public methods post MSG_*
 * codes to threadHandler, where handleMessage runs each network step through the current
 * PlayerRequestRouter request: join, poll, token check, refuse, quit, restart and finally the
 * stream launch. Each step that the app should see posts a MSG_DISPATCH_* code to mainHandler, and
 * the same handleMessage then calls the CloudAppQueueListener on the main thread. Both threads
 * share the listener, package name, queue token, queue index and player fragment, while the
 * options travel in the request's bundle.
 */
package com.zallevan.client.queue;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.zallevan.client.api.CloudAppQueueListener;
import com.zallevan.client.exception.AcsPlayerException;
import com.zallevan.client.player.AcsPlayerActivity;
import com.zallevan.client.player.AcsPlayerService;
import com.zallevan.client.player.CallbackDispatcher;
import com.zallevan.client.request.PlayerRequestRouter;
import com.zallevan.client.trace.AcsTracer;
import com.cylara.acsdk.widget.PlayerFragment;
import com.cylara.utils.AppContext;
import com.cylara.utils.BSLog;
import com.cylara.utils.Logger;

import ixdevia.sq.sq.launch.PlayerLauncher;

public final class QueueManager implements Handler.Callback {

    private CloudAppQueueListener listener;
    Handler threadHandler;
    /**
     * Both handlers use this object as their callback, so one handleMessage serves the queue
     * thread and the main thread, and the message code decides which branch runs.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper(), this);

    private String packageName;
    private String queueToken;

    /**
     * Zero means no position is known: it makes poll fetch at once and suppresses queuing
     * notifications.
     */
    private int queueIndex;

    private PlayerFragment playerFragment;
    private HandlerThread queueThread;
    /**
     * This uses double-checked locking. volatile makes sure a thread that skips the lock sees a
     * fully built instance.
     */
    private static volatile QueueManager instance;

    private QueueManager() {
        BSLog.useDefaultLogger();
        // When the service has a looper, queue work runs on it. Otherwise a dedicated
        // QueueHandlerThread is started, and this constructor does not assign threadHandler
        // itself.
        Looper looper = AcsPlayerService.getInstance().getLooper();
        if (looper == null) {
            Logger.debug("AcsQueue", "========AcsQueue looper is null=========");
            queueThread = new QueueHandlerThread(this, "AcsQueue");
            queueThread.start();
        } else {
            threadHandler = new Handler(looper, this);
        }

    }


    public static QueueManager getInstance() {
        if (instance == null) {
            synchronized (QueueManager.class) {
                if (null == instance)
                    instance = new QueueManager();
            }
        }
        return instance;
    }

    public void refuseQueue() {
        // Removing a pending refusal first keeps at most one refusal queued.
        threadHandler.removeMessages(MSG_REFUSED_QUEUE);
        Logger.debug("AcsQueue", "============refusedQueue===========");
        Bundle bundle = PlayerRequestRouter.getCurrentRequest().getBundle();
        threadHandler.obtainMessage(MSG_REFUSED_QUEUE, bundle).sendToTarget();
    }

    public void attachPlayer(PlayerFragment fragment) {
        // The fragment is kept for prepareBundle, which marks the launch as customize when the
        // fragment already has a player.
        playerFragment = fragment;
        Bundle bundle = PlayerRequestRouter.getCurrentRequest().getBundle();
        threadHandler.obtainMessage(MSG_LAUNCH_STREAM, bundle).sendToTarget();
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {
            Context context = AppContext.getContext();
            Logger.debug("AcsQueue", "=======handleMessage========" + msg.what);
            switch (msg.what) {
                case MSG_JOIN_QUEUE:
                    AcsTracer.getInstance().setLastStatus(AcsTracer.QueueTraceStatus.START);
                    // A saved token is written into the request bundle so the join request carries
                    // it. Without a token the key is removed, so an old value is not sent.
                    if (!TextUtils.isEmpty(queueToken)) {
                        Bundle bundle = PlayerRequestRouter.getCurrentRequest().getBundle();
                        bundle.putString("queueToken", queueToken);
                    } else {
                        Bundle bundle = PlayerRequestRouter.getCurrentRequest().getBundle();
                        bundle.remove("queueToken");
                    }
                    // The join is announced to the listener before prepare and start run.
                    notifyJoinQueue();
                    PlayerRequestRouter.putRequestBundle(context);
                    PlayerRequestRouter.getCurrentRequest().start(context);
                    break;
                case MSG_LAUNCH_STREAM:
                    AcsTracer.getInstance().setLastStatus(AcsTracer.QueueTraceStatus.STREAMING);
                    prepareStreaming(context);
                    notifyPlaying();
                    break;
                case MSG_ON_QUEUING:
                    AcsTracer.getInstance().setLastStatus(AcsTracer.QueueTraceStatus.QUEUING);
                    PlayerRequestRouter.getCurrentRequest().getQueue(context, PlayerRequestRouter.getCurrentRequest().getBundle());
                    sendQueuingMessage();
                    break;
                case MSG_ON_QUEUE_TURN:
                    AcsTracer.getInstance().setLastStatus(AcsTracer.QueueTraceStatus.QUEUE_TURN);
                    AcsTracer.getInstance().recordQueueTurn();
                    Bundle bundle = (Bundle) msg.obj;
                    // The immediately flag comes inside the bundle from sendQueueTurn. It is
                    // removed after reading so that a later turn does not inherit it.
                    boolean immediately = false;
                    if (bundle != null) {
                        immediately = bundle.getBoolean("immediately", false);
                    }
                    bundle.remove("immediately");
                    notifyQueueTurn(immediately);
                    break;
                case MSG_QUIT_QUEUE:
                    requestQueueQuit(context);
                    break;
                case MSG_CANCEL_QUEUE:
                    AcsTracer.getInstance().setLastStatus(AcsTracer.QueueTraceStatus.QUIT_QUEUE);
                    requestQueueQuit(context);
                    // Only a Boolean true, as sent by cancelQueue(true), reports the quit to the
                    // listener.
                    if (null != msg.obj && (msg.obj instanceof Boolean) && (boolean) msg.obj) {
                        notifyQuit();
                    }
                    break;
                case MSG_CHECK_QUEUE_TOKEN:
                    // A valid token skips the wait and reports the turn as immediate. An invalid
                    // token is cleared and a fresh join is posted.
                    boolean isValid = PlayerRequestRouter.getCurrentRequest().checkQueueToken(context, queueToken);
                    AcsTracer.getInstance().recordCheckQueueToken();
                    if (isValid) {
                        Bundle current = PlayerRequestRouter.getCurrentRequest().getBundle();
                        sendQueueTurn(current, true);
                    } else {
                        queueToken = null;
                        threadHandler.obtainMessage(MSG_JOIN_QUEUE).sendToTarget();
                    }
                    break;
                case MSG_REFUSED_QUEUE:
                    PlayerRequestRouter.getCurrentRequest().refuseQueue(context, PlayerRequestRouter.getCurrentRequest().getBundle());
                    break;
                case MSG_RESTART_QUEUE:
                    try {
                        requestQueueQuit(context);
                        // A restart leaves the queue and then rejoins with the given bundle and no
                        // player fragment.
                        startWithQueue(null, (Bundle) msg.obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_NOTIFY_QUEUING:
                    // With no known position there is nothing to report, so the notification is
                    // skipped.
                    if (this.queueIndex == 0) {
                        return true;
                    }
                    notifyQueuing();
                    break;
                case MSG_DISPATCH_QUEUING:
                    dispatchQueuing();
                    break;
                case MSG_DISPATCH_JOIN:
                    dispatchJoin();
                    break;
                case MSG_DISPATCH_PLAYING:
                    dispatchPlaying();
                    break;
                case MSG_DISPATCH_QUEUE_TURN:
                    dispatchQueueTurn((boolean) msg.obj);
                    break;
                case MSG_DISPATCH_QUIT:
                    dispatchQuit();
                    break;
                case MSG_DISPATCH_SWITCH_PACKAGE:
                    dispatchSwitchQueue((Bundle) msg.obj);
                    break;
                case MSG_DISPATCH_FAILURE:
                    dispatchFailure(msg.arg1, (String) msg.obj);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            handleException(e);
            e.printStackTrace();
        }
        return false;
    }


    /**
     * With no known position the poll runs at once. Otherwise the next poll is due in 10 seconds
     * and the current position is reported now. Pending polls are removed first, so only one is
     * ever scheduled.
     */
    public void poll() {
        this.threadHandler.removeMessages(MSG_ON_QUEUING);
        Logger.debug("AcsQueue", "============polling===========");
        if (queueIndex == 0) {
            Bundle bundle = PlayerRequestRouter.getCurrentRequest().getBundle();
            this.threadHandler.sendMessage(this.threadHandler.obtainMessage(MSG_ON_QUEUING, bundle));
        } else {
            Bundle bundle = PlayerRequestRouter.getCurrentRequest().getBundle();
            Message message = this.threadHandler.obtainMessage(MSG_ON_QUEUING, bundle);
            this.threadHandler.sendMessageDelayed(message, 10 * 1000L);
            this.sendQueuingMessage();
        }
    }


    private void requestQueueQuit(final Context context) {
        Bundle bundle = PlayerRequestRouter.getCurrentRequest().getBundle();
        // Nothing is posted when the request has no bundle, or when the bundle sets useQueue to
        // false.
        if (bundle == null || bundle.isEmpty()) {
            return;
        }
        boolean useQueue = bundle.getBoolean("useQueue", true);
        if (!useQueue) {
            return;
        }
        // Callers run on the queue thread, so QueueQuitTask runs here at once: a join that a
        // restart posts next, and switchPackage's removeCallbacksAndMessages, come after the leave.
        new QueueQuitTask(this, context, bundle).run();
    }

    private void sendQueuingMessage() {
        Logger.debug("AcsQueue", "=======sendQueuingMessage=======");
        // Replaces any pending notification, so a burst of polls produces one report.
        this.threadHandler.removeMessages(MSG_NOTIFY_QUEUING);
        this.threadHandler.obtainMessage(MSG_NOTIFY_QUEUING).sendToTarget();
    }

    public void quitQueue() {
        // Clearing the fragment means a later prepareBundle sees no player and sets customize to
        // false.
        this.playerFragment = null;
        this.threadHandler.removeMessages(MSG_ON_QUEUING);
        Logger.debug("AcsQueue", "============quitQueue===========");
        this.threadHandler.obtainMessage(MSG_QUIT_QUEUE).sendToTarget();
    }

    /**
     * Pending polls, joins and restarts are dropped, so only this restart runs.
     */
    public void restartQueue(Bundle bundle) {
        this.threadHandler.removeMessages(MSG_ON_QUEUING);
        this.threadHandler.removeMessages(MSG_JOIN_QUEUE);
        this.threadHandler.removeMessages(MSG_RESTART_QUEUE);
        this.threadHandler.obtainMessage(MSG_RESTART_QUEUE, bundle).sendToTarget();
    }

    public void startWithQueue(PlayerFragment fragment, Bundle bundle) {
        Logger.debug("AcsQueue", String.format("bundle is %s , current bundle is %s mQueuePkg is %s",
                bundle.toString(), PlayerRequestRouter.getCurrentRequest().getBundle().toString(), packageName));
        // Without queueing, the stream starts directly from this call. With queueing, the fragment
        // is kept and switchPackage chooses between a join and a switch prompt. bundle must not be
        // null, because it is read for the log first.
        boolean useQueue = bundle.getBoolean("useQueue", true);
        if (!useQueue) {
            bundle = prepareBundle(fragment, bundle);
            startStreaming(bundle);
        } else {
            this.playerFragment = fragment;
            this.switchPackage(bundle);
        }
    }

    public void switchPackage(Bundle bundle) {
        String pkgName = bundle.getString("pkgName", "");
        // A new package while a poll is pending asks the listener to confirm a switch and stops
        // here. A new package with no poll pending clears the token and records the name. The same
        // package keeps its token.
        if (!pkgName.equals(packageName)) {
            if (this.threadHandler != null && this.threadHandler.hasMessages(MSG_ON_QUEUING)) {
                Logger.debug("AcsQueue", "switch package callbackSwitchPackage");
                threadHandler.removeMessages(MSG_ON_QUEUING);
                notifySwitch(bundle);
                return;
            } else {
                Logger.debug("AcsQueue", "switch package normal");
                queueToken = null;
                packageName = pkgName;
            }
        }
        PlayerRequestRouter.getCurrentRequest().putBundle(bundle);
        if (threadHandler == null) {
            Logger.debug("AcsQueue", "mThreadHandler is null");
            return;
        }
        // Everything pending on the queue thread, including polls, countdown-free timers and
        // posted tasks, is dropped before the new join.
        threadHandler.removeCallbacksAndMessages(null);
        threadHandler.obtainMessage(MSG_JOIN_QUEUE).sendToTarget();
    }

    /**
     * Runs on the queue thread when the stream is launched: it prepares the bundle, calls
     * autoStream on the request, then starts streaming.
     */
    void prepareStreaming(Context context) {
        Bundle bundle = PlayerRequestRouter.getCurrentRequest().getBundle();
        bundle = prepareBundle(this.playerFragment, bundle);
        PlayerRequestRouter.getCurrentRequest().autoStream(context);
        startStreaming(bundle);
    }

    /**
     * customize is true only when the fragment already holds a player. A fastLaunch request
     * without one opens AcsPlayerActivity with the bundle before streaming starts. The keys are
     * written into the bundle passed in.
     */
    Bundle prepareBundle(PlayerFragment fragment, Bundle bundle) {
        boolean fastLaunch = bundle.getBoolean("fastLaunch", false);
        boolean customize = fragment != null && fragment.getPlayer() != null;
        bundle.putBoolean("customize", customize);
        bundle.putString("method", "start");
        if (fastLaunch && !customize) {
            Logger.debug("AcsQueue", "====fastLaunch====");
            AcsPlayerActivity.launch(bundle);
        }
        return bundle;
    }

    private void startStreaming(Bundle bundle) {
        // workmode 1 is set on every launch, whether queued or not.
        bundle.putInt("workmode", 1);
        PlayerLauncher.getInstance().launchAsync(bundle);
    }

    /**
     * The notify methods only post to the main handler; the matching dispatch methods read the
     * listener there.
     */
    private void notifyJoinQueue() {
        mainHandler.obtainMessage(MSG_DISPATCH_JOIN).sendToTarget();
    }

    private void notifySwitch(Bundle bundle) {
        mainHandler.obtainMessage(MSG_DISPATCH_SWITCH_PACKAGE, bundle).sendToTarget();
    }


    private void notifyQueuing() {
        mainHandler.obtainMessage(MSG_DISPATCH_QUEUING).sendToTarget();
    }

    private void notifyQueueTurn(boolean immediately) {
        mainHandler.obtainMessage(MSG_DISPATCH_QUEUE_TURN, immediately).sendToTarget();
    }

    private void notifyQuit() {
        mainHandler.obtainMessage(MSG_DISPATCH_QUIT).sendToTarget();
    }

    private void dispatchQuit() {
        // Reading the field once keeps the null check and the call on the same listener, even if
        // setListener runs in between.
        CloudAppQueueListener listener = this.listener;
        if (null == listener) {
            return;
        }
        Bundle info = PlayerRequestRouter.getCurrentRequest().getBundle();
        listener.onQuitQueue(info);
    }

    private void dispatchFailure(int code, String message) {
        if (listener != null) {
            listener.onFailure(code, message);
        }
        // The failure reaches CallbackDispatcher even when no queue listener is set.
        CallbackDispatcher.sendFailureToUi(code, message);
    }


    private void notifyPlaying() {
        mainHandler.obtainMessage(MSG_DISPATCH_PLAYING).sendToTarget();
    }

    public void setListener(CloudAppQueueListener listener) {
        this.listener = listener;
    }

    // Messages handled on the queue thread
    private static final int MSG_JOIN_QUEUE = 0;
    private static final int MSG_LAUNCH_STREAM = 4;
    private static final int MSG_ON_QUEUING = 1;
    private static final int MSG_ON_QUEUE_TURN = 2;
    private static final int MSG_REFUSED_QUEUE = 3;
    private static final int MSG_QUIT_QUEUE = 5;
    private static final int MSG_CANCEL_QUEUE = 6;
    private static final int MSG_CHECK_QUEUE_TOKEN = 7;
    private static final int MSG_RESTART_QUEUE = 8;
    private static final int MSG_NOTIFY_QUEUING = 9;

    // Messages dispatched to the listener on the main thread
    private static final int MSG_DISPATCH_JOIN = 10000;
    private static final int MSG_DISPATCH_QUEUING = 10001;
    private static final int MSG_DISPATCH_QUEUE_TURN = 10002;
    private static final int MSG_DISPATCH_SWITCH_PACKAGE = 10003;
    private static final int MSG_DISPATCH_PLAYING = 10004;
    private static final int MSG_DISPATCH_QUIT = 10005;
    private static final int MSG_DISPATCH_FAILURE = 10006;

    public void sendQueueTurn(Bundle bundle, boolean immediately) {
        // Stops polling and any pending position report (the position is cleared, so the report
        // the poll that brought the turn sends next is skipped), then writes the immediately flag
        // that the MSG_ON_QUEUE_TURN branch reads and removes.
        threadHandler.removeMessages(MSG_ON_QUEUING);
        threadHandler.removeMessages(MSG_NOTIFY_QUEUING);
        queueIndex = 0;
        bundle.putBoolean("immediately", immediately);
        threadHandler.obtainMessage(MSG_ON_QUEUE_TURN, bundle).sendToTarget();
    }

    /**
     * withCallback decides whether onQuitQueue is called after the queue is left.
     */
    public void cancelQueue(boolean withCallback) {
        threadHandler.removeMessages(MSG_ON_QUEUING);
        Logger.debug("AcsQueue", "============quitQueue===========");
        threadHandler.obtainMessage(MSG_CANCEL_QUEUE, withCallback).sendToTarget();
    }

    public void setQueueToken(String token) {
        this.queueToken = token;
        Logger.debug("AcsQueue", "======setQueueToken=====");
    }

    /**
     * The check uses the token saved by setQueueToken.
     */
    public void checkQueueToken(Bundle bundle) {
        threadHandler.obtainMessage(MSG_CHECK_QUEUE_TOKEN, bundle).sendToTarget();
    }

    private void handleException(Exception e) {
        // Codes from an AcsPlayerException are kept; any other exception is reported as 5021000
        // with its message.
        int code = 5021000;
        if (e instanceof AcsPlayerException) {
            AcsPlayerException exception = (AcsPlayerException) e;
            code = exception.getCode();
        }
        postFailure(code, e.getMessage());
    }

    public CloudAppQueueListener getListener() {
        return listener;
    }

    public void setQueueIndex(int index) {
        Logger.debug("AcsQueue", "======setQueueIndex=====" + index);
        this.queueIndex = index;
    }

    private void dispatchQueuing() {
        CloudAppQueueListener listener = this.listener;
        if (null == listener) {
            return;
        }
        Bundle info = PlayerRequestRouter.getCurrentRequest().getBundle();
        listener.onQueuing(info, queueIndex);
    }

    private void dispatchJoin() {
        CloudAppQueueListener listener = this.listener;
        if (listener == null) {
            return;
        }
        Bundle bundle = PlayerRequestRouter.getCurrentRequest().getBundle();
        listener.onJoinQueue(bundle);
    }

    private void dispatchQueueTurn(boolean immediately) {
        Bundle bundle = PlayerRequestRouter.getCurrentRequest().getBundle();
        String optimal = bundle.getString("optimalType", "");
        // Any optimalType other than "0", including a missing one, counts as an optimal turn.
        boolean opt = !"0".equals(optimal);
        CloudAppQueueListener listener = this.listener;
        if (null == listener) {
            return;
        }
        listener.onQueueTurn(bundle, opt, immediately);
    }

    private void dispatchPlaying() {
        CloudAppQueueListener listener = this.listener;
        if (null == listener) {
            return;
        }
        listener.onPlaying();
    }

    private void dispatchSwitchQueue(Bundle bundle) {
        CloudAppQueueListener listener = this.listener;
        if (null == listener) {
            return;
        }
        listener.onSwitchQueue(bundle);
    }

    private void postFailure(int code, String message) {
        // The code travels in arg1 and the message in obj, which is how the MSG_DISPATCH_FAILURE
        // branch reads them.
        Message msg = mainHandler.obtainMessage(MSG_DISPATCH_FAILURE, code, -1, message);
        msg.sendToTarget();
    }
}
