/*
 * Shows a remote game's video stream inside an Android fragment, picks a SurfaceView or
 * TextureView by render mode, sizes it to fill the container or keep the stream's aspect ratio,
 * and forwards key and touch input to it. Nearly all work runs through one Handler created in
 * onCreate whose callback is this fragment. The bound PlayerDaemon posts UI messages into it, and
 * the fragment posts delayed messages to itself for pausing, background and loading timeouts, the
 * progress bar and a once-per-second debug refresh. Flags are written to shared preferences by
 * initialize and read back each time the view is created. onCreate must run before onViewCreated
 * and bindPlayer, since both use the handler.
 */
package com.cylara.acsdk.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.AcsAdapter;
import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.media.FilterManager;
import com.cylara.acsdk.media.MediaConfig;
import com.cylara.acsdk.media.MediaHelper;
import com.cylara.utils.Logger;
import com.sq.sdk.zennorio.R;
import ixdevia.player.SdkContext;
import zennorio.client.core.player.PlayerDaemon;

import org.json.JSONObject;

/**
 * The fragment is its own handler callback, button click listener, layout-change listener and
 * spinner selection listener, so all these events share the fields below.
 */
public final class PlayerFragment extends Fragment implements Handler.Callback, View.OnClickListener,
        View.OnLayoutChangeListener, AdapterView.OnItemSelectedListener {

    /**
     * Adding hashCode lets log lines from several fragment instances be told apart.
     */
    private final String logTag = "PlayerFragment" + hashCode();

    /** When alerts are disabled, listeners are invoked directly as if confirmed. */
    public static boolean autoConfirm;

    /**
     * Looked up in onActivityCreated, detached from any player and hidden; null when the layout
     * holds no such fragment.
     */
    SettingsFragment settingsFragment;

    /**
     * Created in onCreate and set to null in onDestroy, which is why most posting paths check it
     * first.
     */
    Handler handler;

    /**
     * Built once per view in onViewCreated and reused; each show replaces the message and OK
     * listener.
     */
    private AlertDialog confirmDialog;

    private AlertDialog infoDialog;

    /**
     * This and the next four flags are loaded from preferences in onViewCreated.
     */
    private boolean stretchEnabled;

    private boolean alertEnabled;

    private boolean softInputEnabled;

    private boolean progressBarEnabled = true;

    private boolean autoRotate;

    /**
     * Whichever of the two render views is visible; target of layout, transform and injected input
     * events.
     */
    private View videoView;

    private TextView profileText;

    private TextView networkText;

    private TextView detailText;

    private TextView titleText;

    private TextView loadingText;

    private SoftInputView softInputView;

    private Toast toast;

    View progressBarLayout;

    /**
     * Last container size seen by onLayoutChange; reset to 0 on each view creation so the first
     * layout always counts as a change.
     */
    private int viewWidth;

    private int viewHeight;

    /**
     * Last stream resolution from message 1208, -1 until known.
     */
    private int videoResolution;

    /**
     * Stream orientation recorded by centerInParent, -1 until then; orientation messages relayout
     * only when they differ.
     */
    private int orientation;

    /**
     * Last frame-changed value while playing; starting at -1 lets the first zero start the loading
     * timer.
     */
    private int frameVisible;

    PlayerDaemon player;

    /**
     * Cached text for the debug panel, cleared in onStart so it is read again after each start.
     */
    private String connectionInfo;

    private OnProgressBarListener progressBarListener;

    /**
     * External callback chained after every message; its result becomes the handler's result.
     */
    private Handler.Callback callback;

    /**
     * These listener objects hold this fragment and are created once per instance.
     */
    private final AcsPlayer.CtrlCallback ctrlCallback = new PlayerCtrlCallback(this);

    private final DialogInterface.OnClickListener terminateListener = new TerminateListener(this);

    private final DialogInterface.OnClickListener rebootListener = new RebootListener(this);

    private final OnProgressBarListener progressListener = new ProgressListener(this);

    public PlayerFragment() {
    }

    /**
     * Uses the root view's current size rather than the cached viewWidth and viewHeight; logs and
     * skips when the view is gone.
     */
    private void refreshLayout() {
        final View view = getView();
        if (view != null) {
            layoutVideo(view.getWidth(), view.getHeight());
        } else {
            Logger.w(logTag, "getView() = " + view);
        }
    }

    /**
     * Reads the flag stored by initialize; false when it was never set.
     */
    public static boolean activityAutoRotate() {
        return SdkContext.getPrefs().getBoolean("activityAutoRotate", false);
    }

    /**
     * Calls showInfoDialog directly, so it shows even when alerts are disabled, but not while the
     * info dialog is already showing.
     */
    final void showConsumerInfo() {
        showInfoDialog(AcsConfigEx.nativeMakeConsumer(), null);
    }

    /**
     * Only a TextureView can take a matrix, and only when transforms are enabled and the render
     * mode is 102; a SurfaceView is left untouched.
     */
    private void applyTransform(final int width, final int height) {
        if (videoView instanceof TextureView) {
            if (SdkContext.getPerfConfig().getStreamConfig().transformEnabled && FilterManager.getVideoPlayFeature() == 102) {
                final MediaInfo info = AcsAdapter.getInstance().readProfile(2);
                ((TextureView) videoView).setTransform(MediaHelper.getTransformMatrix(info, autoRotate, width, height));
            }
        }
    }

    final void showProducerInfo() {
        showInfoDialog(AcsConfigEx.nativeGetPushProducer(), null);
    }

    /**
     * Stretch mode ignores the aspect ratio and passes the cached container size, not a measured
     * box, to the transform and to input mapping.
     */
    private void fillParent() {
        RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
        lps.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        lps.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        Logger.d(logTag,"setLayoutParams(%d, %d)", lps.width, lps.height);
        videoView.setLayoutParams(lps);
        applyTransform(viewWidth, viewHeight);
        AcsInput.setViewSize(viewWidth, viewHeight);
    }

    /**
     * New values take effect at the next onViewCreated; a view already created keeps the flags it
     * loaded.
     */
    public static void initialize(boolean activityAutoRotate, boolean enableAlert, boolean enableStretch,
                                   boolean enableSoftInput, boolean enableProgressBar) {
        final SharedPreferences.Editor editor = SdkContext.getPrefs().edit();
        editor.putBoolean("activityAutoRotate", activityAutoRotate);
        editor.putBoolean("fragmentEnableAlert", enableAlert);
        editor.putBoolean("fragmentEnableStretch", enableStretch);
        editor.putBoolean("fragmentEnableSoftInput", enableSoftInput);
        editor.putBoolean("fragmentEnableProgressBar", enableProgressBar);
        editor.apply();
    }

    /**
     * Computes the largest box with the stream's aspect ratio that fits the container and centers
     * it. When either size is not positive, the layout is left as it was, though the orientation
     * is still recorded.
     */
    private void centerInParent(int width, int height) {
        int vw, vh; // video
        int dw, dh; // displayed
        Logger.d(logTag, "-- centerInParent(%d, %d) --", width, height);
        final MediaInfo info = AcsAdapter.getInstance().readProfile(2);
        orientation = info.orientation;
        Logger.i(logTag,"mOrientation=" + info.orientation + ", mAutoRotate=" + autoRotate);
        // With autoRotate, the stream's reported orientation decides which side is longer. Without
        // it, the box is always portrait shaped, with the short side as width.
        if (autoRotate) {
            if (info.orientation == Configuration.ORIENTATION_PORTRAIT) {
                vw = Math.min(info.width, info.height);
                vh = Math.max(info.width, info.height);
            } else {
                vw = Math.max(info.width, info.height);
                vh = Math.min(info.width, info.height);
            }
        } else {
            vw = Math.min(info.width, info.height);
            vh = Math.max(info.width, info.height);
        }
        if (width > 0 && height > 0 && vw > 0 && vh > 0) {
            // scale is video height over width. Example: a 720x1280 stream in a 1080x1600
            // container gives scale 1.7778 and w1 1920, which exceeds 1600. So h1 is about 900
            // (maybe 899.9999 in float, rounded up to 900), and the box is 900x1600. In a
            // 1080x1920 container, w1 1920 does not exceed 1920, so the box is 1080x1920.
            float scale = (float) vh / (float) vw;
            float w1 = width * scale, h1 = height / scale;
            int intW1 = (int) w1;

            // keep the video aspect ratio, rounding the scaled side to the nearest pixel
            if (intW1 > height) {
                int intH1 = (int) h1;
                dw = intH1 + ((h1 - intH1 > 0.5) ? 1 : 0);
                dh = height;
            } else {
                dw = width;
                dh = intW1 + ((w1 - intW1 > 0.5) ? 1 : 0);
            }
            RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
            lps.width = dw;
            lps.height = dh;
            // Centering leaves equal bars on both sides of the scaled box.
            lps.addRule(RelativeLayout.CENTER_IN_PARENT);

            Logger.d(logTag,"setLayoutParams(%d, %d)", lps.width, lps.height);
            videoView.setLayoutParams(lps);
            applyTransform(lps.width, lps.height);
            // Input mapping gets the displayed box size, so touch coordinates scale to the video
            // area rather than the whole container.
            AcsInput.setViewSize(lps.width, lps.height);
        }
    }

    private void layoutVideo(final int w, final int h) {
        if (stretchEnabled) fillParent(); else centerInParent(w, h);
    }

    /**
     * Any argument that is not a PlayerDaemon, null included, unbinds the current player in the
     * reverse of binding order: view, then handler, then reference. Binding before onCreate hands
     * the player a null handler.
     */
    public final void bindPlayer(Object player) {
        Logger.i(logTag, "-- bindPlayer --" + player);
        if (player instanceof PlayerDaemon) {
            this.player = (PlayerDaemon) player;
            this.player.setUiHandler(handler);
            this.player.bindView(videoView);
        } else if (this.player != null) {
            this.player.bindView(null);
            this.player.setUiHandler(null);
            this.player = null;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long rowid) {
        // The spinner position is used directly as the profile group index.
        AcsAdapter.getInstance().setProfileGroup(pos);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Not an override, so the host must route key events here itself.
     */
    public void dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // volume keys are not forwarded to the video view
        if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
            videoView.dispatchKeyEvent(event);
        }
    }

    public final PlayerDaemon getPlayer() {
        return player;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Posted by onPause one second after the fragment pauses; onResume removes it, so a
            // quick return never pauses playback.
            case 1211:
                Logger.i(logTag, "MSGID_UI_PAUSE_DELAYED(" + player + ", " + handler + ")");
                if (player != null) player.pauseAll(true);
                break;
            // The OK button, or auto-confirm when alerts are off, runs the terminate listener.
            case 1201:
                Logger.i(logTag, "MSGID_UI_TERMINATE(" + player + ", " + handler + ") " + msg.obj);
                showInfoDialogIfEnabled((String) msg.obj, terminateListener);
                break;
            // The view is bound again on the first frame, then sized from the new stream profile.
            case 1202:
                Logger.i(logTag, "MSGID_UI_FIRST_FRAME(" + player + ", " + handler + ")");
                if (player != null) {
                    player.bindView(videoView);
                }
                refreshLayout();
                break;
            case 1210:
                Logger.i(logTag, "MSGID_UI_ORIENTATION(" + player + ", " + handler + ") " + msg.arg1 + ", mAutoRotate=" + autoRotate);
                // arg1 is compared with the orientation centerInParent recorded. In stretch mode
                // nothing records it, so it stays -1 and every such message causes a relayout.
                if (msg.arg1 != orientation) {
                    refreshLayout();
                }
                break;
            case 1216:
                try {
                    // A fresh MotionEvent is built from the sample and recycled after dispatch; a
                    // wrong payload type or any other exception is dropped.
                    MotionEvent event = ((AcsInput.TouchSample) msg.obj).toMotionEvent();
                    videoView.dispatchTouchEvent(event);
                    event.recycle();
                } catch (Exception e) {
                    // ignored
                }
                break;
            case 1215:
                try {
                    KeyEvent event = ((AcsInput.KeySample) msg.obj).toKeyEvent();
                    videoView.dispatchKeyEvent(event);
                } catch (Exception e) {
                    // ignored
                }
                break;
            case 1217:
                try {
                    JSONObject object = new JSONObject((String) msg.obj);
                    // A forced confirm dialog replaces any message already showing, with terminate
                    // on OK.
                    showConfirmDialogIfEnabled(object.optString("message"), terminateListener, true);
                } catch (Exception e) {
                    // ignored
                }
                break;
            case 1206:
                String detail = (String) msg.obj;
                // Text from the last ", raw" on is cut off; index must be above 0, so a string
                // that starts with it is shown whole. Example: "rtt=20, raw=..." shows "rtt=20".
                int index = detail.lastIndexOf(", raw");
                networkText.setText(index > 0 ? detail.substring(0, index) : detail);
                break;
            case 1208:
                try {
                    // Expects the video profile at player.profile.video as comma-separated fields,
                    // the second and third being integers. Example: "x,1280,720" calls
                    // resolutionOf(1280, 720). The layout refreshes only when the result is
                    // positive and differs, but it is stored either way.
                    JSONObject prof = new JSONObject((String) msg.obj);
                    String videoProfile = prof.getJSONObject("player").getJSONObject("profile").getString("video");
                    profileText.setText(videoProfile);
                    String[] profList = videoProfile.split(",");
                    if (profList.length >= 3) {
                        int resolution = MediaInfo.resolutionOf(Integer.valueOf(profList[1]), Integer.valueOf(profList[2]));
                        if (resolution > 0 && videoResolution != resolution) refreshLayout();
                        videoResolution = resolution;
                    }
                } catch (Exception e) {
                    // ignored
                }
                break;
            case 1207:
                // Reschedules itself every second while the debug panel is visible and a player
                // and handler exist. Hiding the panel ends the chain at the next tick.
                if (player != null && handler != null && detailText.getVisibility() == View.VISIBLE) {
                    if (TextUtils.isEmpty(connectionInfo)) connectionInfo = AcsConfigEx.getConnectionInfo();
                    detailText.setText(player.getElapsedTime() + " " + connectionInfo);
                    handler.sendEmptyMessageDelayed(1207, 1000);
                }
                break;
            case 1205:
                AcsConfigEx.AcsCfgNetwork network = AcsConfigEx.getNetwork();
                // Shows address, audio and video ports with their socket types, and MTU.
                titleText.setText(String.format("%s,%d(%s),%d(%s),%d", network.address, network.audioPort,
                        network.aSockType, network.videoPort, network.vSockType, network.mtu));
                break;
            case 1203: {
                // A local copy keeps the paused check and its log consistent with one player
                // reference.
                final PlayerDaemon player = this.player;
                final boolean isPaused = player == null || player.isPaused();
                Logger.i(logTag, "MSGID_UI_FRAME_CHANGED(" + this.player + ", " + handler + ") " + msg.arg1 +
                        ", paused=" + isPaused + ", mFrameVisible=" + frameVisible);
                if (handler != null) {
                    if (!isPaused) {
                        // frames stopped: start the loading timeout; frames back: cancel it
                        if (msg.arg1 == 0 && frameVisible != 0) {
                            handler.removeMessages(7001);
                            handler.sendEmptyMessageDelayed(7001, 10000L);
                        } else if (msg.arg1 > 0) {
                            handler.removeMessages(7001);
                        }
                        frameVisible = msg.arg1;
                    } else {
                        handler.removeMessages(7001);
                    }
                }
                // When frames stop, the bar is scheduled to show in one second; when they return,
                // it is hidden at once and the scheduled show is cancelled.
                showProgressBar(msg.arg1 == 0, 1000);
                break;
            }
            case 1218:
                if (softInputEnabled) softInputView.setVisible(true);
                break;
            // Posted by onPause after the idle timeout while the app is in the background.
            case 7000:
                Logger.i(logTag, "UIERR_PAUSE_TIMEOUT(" + this.player + ", " + handler + ")");
                if (player != null) {
                    player.onErrorResource(msg.what, R.string.background_timeout);
                }
                break;
            case 1220:
                showProgressBar(true, 0);
                break;
            // Posted 10 seconds after frames stop, unless frames return first.
            case 7001:
                Logger.i(logTag, "UIERR_LOADING_TIMEOUT(" + this.player + ", " + handler + ")");
                if (player != null) {
                    player.onErrorResource(msg.what, R.string.poor_network);
                }
                break;
            case 1214:
                refreshLayout();
                break;
            default:
                break;
        }
        // The chained callback sees every message, handled or not; without one the message counts
        // as handled.
        return (callback != null) ? callback.handleMessage(msg) : true;
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        Logger.i(logTag, "-- onActivityCreated --");
        super.onActivityCreated(savedState);
        // A retained instance keeps the player and handler across activity recreation; only the
        // view is rebuilt, so the player is bound again below.
        setRetainInstance(true);
        settingsFragment = (SettingsFragment) getFragmentManager().findFragmentById(R.id.fragment_settings);
        if (settingsFragment != null) {
            settingsFragment.setPlayer(this);
            getFragmentManager().beginTransaction().hide(settingsFragment).commit();
        }
        if (player != null) player.bindView(videoView);
    }

    @Override
    public void onAttach(Context context) {
        Logger.i(logTag, "-- onAttach --");
        super.onAttach(context);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Reboot always asks first, even when alerts are disabled, and forces the dialog over any
        // showing message.
        if (id == R.id.btnReboot) {
            showConfirmDialog(getString(R.string.reboot_or_not), rebootListener, true);
        } else if (id == R.id.btnHome) {
            // Home and Back are sent as key presses to the remote side, not handled locally.
            AcsInputEx.sendKeyPress(KeyEvent.KEYCODE_HOME);
        } else if (id == R.id.btnBack) {
            AcsInputEx.sendKeyPress(KeyEvent.KEYCODE_BACK);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        final View v = getView();
        if (v != null) {
            View debugPanel = v.findViewById(R.id.layout_debug_panel);
            ViewGroup.MarginLayoutParams lps = (ViewGroup.MarginLayoutParams) debugPanel.getLayoutParams();
            // Keeps the right and bottom margins and clears left and top; resizing the video is
            // left to onLayoutChange.
            lps.setMargins(0, 0, lps.rightMargin, lps.bottomMargin);
            debugPanel.setLayoutParams(lps);
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        Logger.i(logTag, "-- onCreate --");
        super.onCreate(savedState);
        // The handler is bound to the main looper because onCreate runs on the main thread, with
        // this fragment as its callback.
        handler = new Handler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        Logger.i(logTag, "-- onCreateView --");
        // Not attached here; the fragment manager adds the returned view to the container.
        return inflater.inflate(R.layout.fragment_player, container, false);
    }

    @Override
    public void onDestroy() {
        Logger.i(logTag, "-- onDestroy --");
        super.onDestroy();
        // Callbacks are cleared first so no late message reaches the host, and the control
        // callback is detached before the player closes.
        callback = null;
        progressBarListener = null;
        AcsAdapter.getInstance().setCtrlCallback(null);
        if (player != null) {
            player.bindView(null);
            player.closeAndTerminate();
            player.setUiHandler(null);
        }
        if (handler != null) {
            // Dropping all pending messages means no pause, idle or loading timeout can fire after
            // destruction.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public void onDestroyView() {
        Logger.i(logTag, "-- onDestroyView --");
        super.onDestroyView();
        // The dialogs and toast were built from the old view's context, so they are cancelled here
        // and onViewCreated builds new ones.
        if (infoDialog != null) {
            infoDialog.cancel();
            infoDialog = null;
        }
        if (confirmDialog != null) {
            confirmDialog.cancel();
            confirmDialog = null;
        }
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        final View view = getView();
        if (view != null) view.removeOnLayoutChangeListener(this);
    }

    @Override
    public void onDetach() {
        Logger.i(logTag, "-- onDetach --");
        super.onDetach();
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        final int w = right - left, h = bottom - top;
        // Only a size change relayouts; the old bounds are used just for logging. Example: a
        // rotation from 1080x1920 to 1920x1080 relayouts once.
        if (w != viewWidth || h != viewHeight) {
            Configuration conf = getResources().getConfiguration();
            Logger.d(logTag,"-- onLayoutChange(%d) -- (%d,%d) -> (%d,%d)", conf.orientation, oldRight - oldLeft, oldBottom - oldTop, w, h);
            viewWidth = w;
            viewHeight = h;
            layoutVideo(w, h);
        }
    }

    @Override
    public void onPause() {
        Logger.i(logTag, "-- onPause --");
        super.onPause();
        // The control callback is detached while the fragment is not in front, and reattached in
        // onResume only when playing.
        AcsAdapter.getInstance().setCtrlCallback(null);
        if (handler != null && player != null) {
            if (player.isPlaying()) {
                handler.sendEmptyMessageDelayed(1211, 1000);
                // Timeout in milliseconds from preferences, 180000 (three minutes) by default.
                handler.sendEmptyMessageDelayed(7000, SdkContext.getPrefs().getInt("appIdleTimeout", 180000));
            }
        }
    }

    @Override
    public void onResume() {
        Logger.i(logTag, "-- onResume --");
        super.onResume();
        // The bar shows after one second unless a frame message hides it first.
        showProgressBar(true, 1000);
        if (handler != null) {
            handler.removeMessages(1211);
            handler.removeMessages(7000);
        }
        if (player != null && player.isPlaying()) {
            player.pauseAll(false);
            AcsAdapter.getInstance().setCtrlCallback(ctrlCallback);
        }
        // A TextureView is laid out again with the cached size so its transform is reapplied after
        // resuming.
        if (videoView instanceof TextureView) {
            layoutVideo(viewWidth, viewHeight);
        }
    }

    @Override
    public void onStart() {
        Logger.i(logTag, "-- onStart --");
        super.onStart();
        // onStart runs after onViewCreated, so this config setting overrides the preference loaded
        // there.
        if (SdkContext.getPerfConfig().isProgressBarDisabled()) progressBarEnabled = false;
        connectionInfo = null;
    }

    @Override
    public void onStop() {
        Logger.i(logTag, "-- onStop --");
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        Logger.i(logTag, "-- onViewCreated --");
        final View surfaceView = view.findViewById(R.id.surfaceView);
        final View textureView = view.findViewById(R.id.textureView);
        // Render modes 101 and 106 use the SurfaceView; every other mode uses the TextureView.
        if (FilterManager.getVideoPlayFeature() == 101 || FilterManager.getVideoPlayFeature() == 106) {
            surfaceView.setVisibility(View.VISIBLE);
            textureView.setVisibility(View.GONE);
            videoView = surfaceView;
        } else {
            surfaceView.setVisibility(View.GONE);
            textureView.setVisibility(View.VISIBLE);
            // Alpha 0 keeps the texture view in the layout and rendering while making it
            // invisible.
            textureView.setAlpha(MediaConfig.isTextureHidden() ? 0.0f : 1.0f);
            videoView = textureView;
        }
        videoView.setKeepScreenOn(true);
        titleText = view.findViewById(R.id.tvTitle);
        profileText = view.findViewById(R.id.tvProfile);
        networkText = view.findViewById(R.id.tvNetwork);
        detailText = view.findViewById(R.id.tvDetail);
        loadingText = view.findViewById(R.id.tvLoading);
        softInputView = view.findViewById(R.id.softInputView);
        progressBarLayout = view.findViewById(R.id.layout_progbar);
        titleText.setOnLongClickListener(new TitleLongClickListener(this));
        profileText.setOnLongClickListener(new ProfileLongClickListener(this));
        detailText.setOnLongClickListener(new DetailLongClickListener(this));
        view.findViewById(R.id.btnReboot).setOnClickListener(this);
        view.findViewById(R.id.btnHome).setOnClickListener(this);
        view.findViewById(R.id.btnBack).setOnClickListener(this);
        ((Spinner) view.findViewById(R.id.spinnerProfiles)).setOnItemSelectedListener(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setTitle(R.string.info);
        builder.setPositiveButton(R.string.ok, null);
        builder.setCancelable(false);
        infoDialog = builder.create();
        // The builder is shared, so Cancel is added after the info dialog is created and only the
        // confirm dialog gets it.
        builder.setNegativeButton(R.string.cancel, null);
        confirmDialog = builder.create();
        toast = Toast.makeText(view.getContext(), "", Toast.LENGTH_SHORT);
        view.addOnLayoutChangeListener(this);
        // These resets make the first layout, profile, orientation and frame message count as
        // changes.
        viewWidth = viewHeight = 0;
        videoResolution = -1;
        orientation = -1;
        frameVisible = -1;
        final SharedPreferences sp = SdkContext.getPrefs();
        alertEnabled = sp.getBoolean("fragmentEnableAlert", true);
        stretchEnabled = sp.getBoolean("fragmentEnableStretch", false);
        softInputEnabled = sp.getBoolean("fragmentEnableSoftInput", false);
        progressBarEnabled = sp.getBoolean("fragmentEnableProgressBar", true);
        autoRotate = activityAutoRotate();
        Logger.i(logTag, "enableAlert = " + alertEnabled);
        Logger.i(logTag, "enableStretch = " + stretchEnabled);
        Logger.i(logTag, "enableSoftInput = " + softInputEnabled);
        Logger.i(logTag, "enableProgressBar = " + progressBarEnabled);
        Logger.i(logTag, "autoRotate = " + autoRotate);

        // Until a listener is set, showProgressBar does nothing, so this must precede any call to
        // it.
        setProgressBar(getString(R.string.loading), progressListener);
        // These are the first messages the view posts; the second shows the saved player profile
        // through the same path as live profile messages.
        handler.sendEmptyMessage(1205);
        handler.sendMessage(Message.obtain(null, 1208, sp.getString("playerProfile", "")));
    }

    public void setCallback(Handler.Callback callback) {
        this.callback = callback;
    }

    /**
     * A host can replace the listener to take over the loading display; loadingText must exist, so
     * call it only after onViewCreated.
     */
    public void setProgressBar(String text, OnProgressBarListener listener) {
        loadingText.setText(text);
        progressBarListener = listener;
    }

    public void triggerDebugPanel() {
        View operatorPanel = getView().findViewById(R.id.layout_debug_panel);
        // isShown also depends on the parent views, so a panel under a hidden parent is switched
        // to visible.
        operatorPanel.setVisibility(operatorPanel.isShown() ? View.GONE : View.VISIBLE);
        if (operatorPanel.getVisibility() == View.VISIBLE) {
            // Removing a pending tick before sending keeps only one refresh chain running.
            handler.removeMessages(1207);
            handler.sendEmptyMessage(1207);
        }
    }

    public void triggerSoftInput() {
        softInputView.toggle();
    }

    public void triggerVirkeyLayout() {
        View virkeyLayout = getView().findViewById(R.id.layout_virkey);
        virkeyLayout.setVisibility(virkeyLayout.isShown() ? View.GONE : View.VISIBLE);
    }

    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, boolean showForce) {
        // Without showForce, a new message is dropped while the dialog shows; both dialogs are
        // null after onDestroyView, so nothing shows then.
        if (confirmDialog != null && (showForce || !confirmDialog.isShowing())) {
            confirmDialog.setMessage(msg);
            confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.ok), listener);
            confirmDialog.show();
        }
    }

    private void showConfirmDialogIfEnabled(String msg, DialogInterface.OnClickListener listener, boolean showForce) {
        if (alertEnabled) {
            showConfirmDialog(msg, listener, showForce);
        } else if (autoConfirm && listener != null) {
            listener.onClick(null, 0);
        }
    }

    private void showInfoDialogIfEnabled(String msg, DialogInterface.OnClickListener listener) {
        if (alertEnabled) {
            showInfoDialog(msg, listener);
        } else if (autoConfirm && listener != null) {
            listener.onClick(null, 0);
        }
    }

    private void showInfoDialog(String msg, DialogInterface.OnClickListener listener) {
        // There is no force option here: while the dialog shows, new messages are dropped.
        if (infoDialog != null && !infoDialog.isShowing()) {
            infoDialog.setMessage(msg);
            infoDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.ok), listener);
            infoDialog.show();
        }
    }

    private void showProgressBar(boolean visible, long delay) {
        if (progressBarEnabled && progressBarListener != null && handler != null) {
            // Every call first cancels a pending delayed show, so a later hide always wins over an
            // earlier scheduled show. The method does nothing when the bar is disabled or when the
            // listener or handler is missing.
            handler.removeMessages(1220);
            if (visible) {
                if (delay <= 0) {
                    Activity host = getActivity();
                    // An immediate show is skipped when the activity is gone or finishing.
                    if (host != null && !host.isFinishing()) {
                        progressBarListener.onProgressBarVisible(View.VISIBLE);
                    }
                } else handler.sendEmptyMessageDelayed(1220, delay);
            } else progressBarListener.onProgressBarVisible(View.GONE);
        }
    }

    public interface OnProgressBarListener {
        /**
         * Receives View.VISIBLE or View.GONE.
         */
        void onProgressBarVisible(int visibility);
    }
}
