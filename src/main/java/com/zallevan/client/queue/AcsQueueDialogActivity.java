/*
 * Shows the queue dialog for a cloud game session and switches its layout by the "handle" extra of
 * each intent it receives: a queue position, a generic waiting state, a switch-queue prompt, a
 * ready prompt with a countdown, or an error. The activity is started through launch, and later
 * updates arrive through onNewIntent or the "com.ixdevia.queue.action" broadcast; all of them go
 * through handleIntent. Button handlers call QueueManager or the CloudAppQueueHelper field to
 * poll, refuse, quit or start play. While the dialog lives, it marks the default queue UI listener
 * as registered through reflection.
 */
package com.zallevan.client.queue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallevan.client.api.CloudAppDefaultQueueUiListener;
import com.zallevan.client.api.CloudAppQueueHelper;
import com.zallevan.client.api.CloudAppQueueListener;
import com.zallevan.client.widget.GifView;
import com.cylara.utils.AppContext;
import com.cylara.utils.Logger;
import com.sq.sdk.zennorio.R;

import java.lang.reflect.Method;

public class AcsQueueDialogActivity extends Activity {
    private TextView indexText;
    private TextView labelText;
    private GifView loadingView;
    private View spaceView;
    private LinearLayout containerLayout;
    private TextView contentText;
    private TextView cancelButton;
    TextView confirmButton;
    private LinearLayout parentLayout;
    private TextView errorText;
    private ImageView backgroundView;
    private QueueActionReceiver receiver;
    private String tag = "AcsQueueDialogActivity";
    private final CloudAppQueueHelper queueHelper = new CloudAppQueueHelper();

    public static void launch(Bundle bundle) {
        Context context = AppContext.getContext();
        Intent intent = new Intent(context, AcsQueueDialogActivity.class);
        // The new-task flag lets startActivity work when the AppContext context is not an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_dialog_queue);
        // Neither an outside touch nor the back key, which onBackPressed ignores, closes the
        // dialog; only the buttons, the countdown or a closing handle do.
        setFinishOnTouchOutside(false);
        // Registering also sets the listener's register status to true, and onDestroy sets it back
        // to false.
        registerBroadcast();
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        bindViews();
        handleIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterBroadcast();
        setListenerRegistered(false);
        if (loadingView != null) {
            loadingView.pause();
        }
        // Pending countdown ticks are dropped so that none can update or finish this activity
        // after it is destroyed.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    @Override
    public void onBackPressed() {
    }

    private void registerBroadcast() {
        IntentFilter intentFilter = new IntentFilter("com.ixdevia.queue.action");
        receiver = new QueueActionReceiver();
        // From Android 13 the receiver is registered as not exported; earlier versions instead
        // require senders to hold the package's QUEUE_ACTION permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter, getPackageName() + ".permission.QUEUE_ACTION", null);
        }
        setListenerRegistered(true);
        Logger.debug(tag, "=========registerBroadCast=========");
    }

    private void unregisterBroadcast() {
        if (receiver == null) {
            return;
        }
        unregisterReceiver(receiver);
    }

    private void bindViews() {
        loadingView = findViewById(R.id.queue_loading);
        indexText = findViewById(R.id.queue_index);
        spaceView = findViewById(R.id.queue_space);
        containerLayout = findViewById(R.id.queue_container);
        contentText = findViewById(R.id.dialog_content);
        cancelButton = findViewById(R.id.dialog_cancel);
        confirmButton = findViewById(R.id.dialog_confirm);
        parentLayout = findViewById(R.id.parent);
        labelText = findViewById(R.id.queue_label);
        errorText = findViewById(R.id.err_msg);
        backgroundView = findViewById(R.id.queue_background);
    }

    /**
     * Every intent must carry extras with a "handle" string; that string is mapped to an action
     * code, which then picks the view.
     */
    private void handleIntent(Intent intent) {
        int action;
        Bundle bundle = intent.getExtras();
        String handle = bundle.getString("handle");
        switch (handle) {
            case "join":
                action = 0;
                break;
            case "switch":
                action = 1;
                break;
            case "queuing":
                action = 2;
                break;
            case "onTurn":
                action = 3;
                break;
            case "failure":
                action = 4;
                break;
            case "onPlaying":
                action = 5;
                break;
            default:
                action = -1;
                break;
        }
        // "onPlaying" and unknown handles close the dialog
        switch (action) {
            case 0:
                // A join at position 2 or higher shows the number; position 1, 0 or the default -1
                // shows the generic waiting view.
                int queueIndex = bundle.getInt("queueIndex", -1);
                if (queueIndex > 1) {
                    showIndexView(this, queueIndex);
                } else {
                    showQueueingView(this);
                }
                break;
            case 1:
                showSwitchView(this, bundle);
                break;
            case 2:
                // A missing index is shown as 1.
                int index = bundle.getInt("index", 1);
                showIndexView(this, index);
                break;
            case 3:
                // optimal defaults to true, which gives the cancel-and-quit layout; false offers
                // waiting again instead.
                boolean optimal = bundle.getBoolean("optimal", true);
                showReadyView(this, optimal);
                break;
            case 4:
                // A missing code falls back to 5021000, the same default QueueManager uses for
                // failures. Only the message reaches the screen.
                int code = bundle.getInt("code", 5021000);
                String msg = bundle.getString("message");
                showErrorView(this, code, msg);
                break;
            default:
                finishActivity(bundle);
        }
    }

    private void showSwitchView(Context context, Bundle bundle) {
        // The ready countdown of an earlier turn stops; only a turn starts it.
        handler.removeMessages(0);
        confirmButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setText(R.string.switch_queue);
        confirmButton.setText(R.string.waiting_again);
        contentText.setText(R.string.switch_queue_tip);
        cancelButton.setOnClickListener(new SwitchQueueClickListener(this, bundle));
        // Waiting again cancels the queue without a listener callback, shows the waiting view and
        // starts polling again.
        confirmButton.setOnClickListener(view -> {
            QueueManager.getInstance().cancelQueue(false);
            showQueueingView(context);
            QueueManager.getInstance().poll();
        });

    }

    /**
     * The bundle is ignored; every close path just finishes.
     */
    private void finishActivity(Bundle bundle) {
        finish();
    }

    /**
     * Resets to the plain waiting state: it stops the ready countdown, hides the error,
     * background, confirm button, spacer and label, shows the cancel button, clears the position
     * and error texts, and starts the loading animation. The method is package-private so that
     * WaitingAgainClickListener can call it.
     */
    final void showQueueingView(Context context) {
        handler.removeMessages(0);
        errorText.setVisibility(View.GONE);
        backgroundView.setVisibility(View.GONE);
        confirmButton.setVisibility(View.GONE);
        spaceView.setVisibility(View.GONE);
        labelText.setVisibility(View.GONE);
        loadingView.play();
        contentText.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.VISIBLE);
        containerLayout.setVisibility(View.VISIBLE);
        indexText.setText("");
        errorText.setText("");
        cancelButton.setText(R.string.quit_queue);
        contentText.setText(R.string.queuing);
        // The dialog finishes before the helper is asked to leave the queue.
        cancelButton.setOnClickListener(view -> {
            finish();
            quitQueue();
        });
    }

    /**
     * Undoes what showErrorView hid and showed: the error and its background go, the text and the
     * cancel button come back.
     */
    private void hideErrorView() {
        errorText.setVisibility(View.GONE);
        backgroundView.setVisibility(View.GONE);
        contentText.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
    }

    private void showIndexView(Context context, int index) {
        handler.removeMessages(0);
        hideErrorView();
        indexText.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.VISIBLE);
        spaceView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.VISIBLE);
        containerLayout.setVisibility(View.VISIBLE);
        labelText.setVisibility(View.VISIBLE);
        indexText.setText("" + index);
        cancelButton.setText(R.string.quit_queue);
        confirmButton.setText(R.string.queue_know);
        // queuing_tip is formatted with the position and read as HTML, so the string resource may
        // contain markup.
        contentText.setText(Html.fromHtml(String.format(getString(R.string.queuing_tip), index)));
        cancelButton.setOnClickListener(view -> {
            finish();
            quitQueue();
        });
        // Acknowledging closes the dialog and lets the default UI listener go on queuing in the
        // background.
        confirmButton.setOnClickListener(new QueuingBackgroundClickListener(this));
    }

    // Counts the ready prompt down once a second and closes the dialog when it runs out
    Handler handler = new Handler(Looper.myLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // msg.obj holds the seconds left and arg1 is 1 for an optimal turn. Starting from 60,
            // the first tick shows 59 and each later tick shows one less a second later; a
            // non-optimal turn keeps its own text, which has no countdown. The message carrying 1
            // arrives about 59 seconds in and closes the dialog. Message.obtain leaves what at 0,
            // and showReadyView relies on this to cancel a running countdown.
            Integer time = (Integer) msg.obj;
            if (time == 1) {
                finishActivity(new Bundle());
                return false;
            }
            int nextTime = time - 1;
            if (msg.arg1 == 1) {
                String text = getString(R.string.queue_ready_tip, nextTime);
                contentText.setText(Html.fromHtml(text));
            }
            Message message = Message.obtain();
            message.obj = nextTime;
            message.arg1 = msg.arg1;
            handler.sendMessageDelayed(message, 1000);
            return false;
        }
    });

    /**
     * Confirming stops the countdown, closes the dialog and starts play. Cancel either quits the
     * queue or, for a non-optimal turn, waits again.
     */
    private void showReadyView(Context context, boolean optimal) {
        hideErrorView();
        confirmButton.setVisibility(View.VISIBLE);
        containerLayout.setVisibility(View.INVISIBLE);
        labelText.setVisibility(View.GONE);
        confirmButton.setText(R.string.enter_game);
        if (optimal) {
            cancelButton.setText(R.string.queue_cancel);
            contentText.setText(R.string.queue_ready_tip);
            cancelButton.setOnClickListener(view -> {
                finish();
                quitQueue();
            });
        } else {
            cancelButton.setText(R.string.waiting_again);
            contentText.setText(R.string.queue_ready_opt_tip);
            cancelButton.setOnClickListener(new WaitingAgainClickListener(this));
        }
        confirmButton.setOnClickListener(view -> {
            // Without this, the countdown could still close the dialog through finishActivity
            // after play has started.
            handler.removeCallbacksAndMessages(null);
            finish();
            startPlay();
        });
        // Removing what-0 messages first stops any countdown already running, so a repeated turn
        // restarts from 60 instead of running two countdowns.
        handler.removeMessages(0);
        handler.obtainMessage(0, optimal ? 1 : 0, 0, 60).sendToTarget();

    }

    /**
     * These wrappers let the click listener classes use the CloudAppQueueHelper field.
     */
    final void pollQueue() {
        queueHelper.pollingQueue();
    }

    final void refuseQueue() {
        queueHelper.refusedQueue();
    }

    final void startPlay() {
        queueHelper.startPlay(null);
    }

    final void quitQueue() {
        queueHelper.quitQueue(true);
    }

    /**
     * Hides the queue widgets and pauses the animation, leaving the error text, the background and
     * a confirm button that stops the countdown and closes the dialog.
     */
    private void showErrorView(Context context, int errorCode, String errorMessage) {
        indexText.setVisibility(View.GONE);
        contentText.setVisibility(View.GONE);
        spaceView.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        labelText.setVisibility(View.GONE);
        loadingView.setVisibility(View.INVISIBLE);
        containerLayout.setVisibility(View.INVISIBLE);
        loadingView.pause();
        errorText.setVisibility(View.VISIBLE);
        backgroundView.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.VISIBLE);
        confirmButton.setText(R.string.queue_know);
        errorText.setText(errorMessage);
        confirmButton.setOnClickListener((view -> {
            handler.removeCallbacksAndMessages(null);
            finish();
        }));

    }

    // The listener's register flag is not public, so it is set by reflection
    private void setListenerRegistered(boolean registered) {
        // Any reflection failure, such as a missing method, is only printed and does not stop the
        // dialog.
        try {
            CloudAppQueueListener queueListener = QueueManager.getInstance().getListener();
            if (queueListener == null) {
                return;
            }
            // Other listener types are left untouched.
            if (queueListener instanceof CloudAppDefaultQueueUiListener) {
                Class<?>[] classes = new Class<?>[]{boolean.class};
                Method method = CloudAppDefaultQueueUiListener.class
                        .getDeclaredMethod("setRegisterStatus", classes);
                method.setAccessible(true);
                method.invoke(queueListener, registered);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Broadcast intents carry the same extras as launch intents and follow the same path.
     */
    private class QueueActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleIntent(intent);
        }
    }
}
