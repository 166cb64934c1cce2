/*
 * Hosts one cloud-device streaming session on screen. onCreate reads the launch extras and shows a
 * loading view, then after 500 ms hands the PlayerFragment to CloudAppClient through start, join
 * or shared-device open, chosen by the "method" extra. The client reports back through the
 * CloudAppClient.Callback methods here, which end loading, raise dialogs on failure or idleness,
 * and pass most events to the StartConfig listener as JSON through makeCallbackMessage. Clicks
 * from the float control panel, the mini game bar and the navigator widgets all land in onClick. A
 * Handler on the main thread runs the idle-dialog countdown and the foreground idle check, and the
 * static sIsServiceRunning flag is raised in onCreate and lowered by reset() when a session ends.
 */
package com.sq.sdk.zennorio.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.player.CallbackDispatcher;
import com.zallevan.client.utils.Utils;
import com.zallevan.client.utils.notch.NotchScreenManager;
import com.zallevan.client.widget.BaseStartLoadingView;
import com.google.gson.Gson;
import com.king.zxing.CaptureActivity;
import com.king.zxing.util.CodeUtils;
import com.cylara.acsdk.widget.PlayerFragment;
import com.sq.sdk.zennorio.CloudSdk;
import com.sq.sdk.zennorio.Constants;
import com.sq.sdk.zennorio.FloatUIConfig;
import com.sq.sdk.zennorio.LaunchHelper;
import com.sq.sdk.zennorio.LoadingUIConfig;
import com.sq.sdk.zennorio.Log;
import com.sq.sdk.zennorio.R;
import com.sq.sdk.zennorio.SpConst;
import com.sq.sdk.zennorio.StartConfig;
import com.sq.sdk.zennorio.base.BaseActivity;
import com.sq.sdk.zennorio.live.bean.MemberBean;
import com.sq.sdk.zennorio.ui.ctrl.AbsControlPanel;
import com.sq.sdk.zennorio.ui.ctrl.ZennoRioCtlBarMini;
import com.sq.sdk.zennorio.ui.ctrl.TphdControlBar;
import com.sq.sdk.zennorio.widget.CloudPlayLoadingView;
import com.sq.sdk.zennorio.widget.CloudPlayWidgetManager;
import com.sq.sdk.zennorio.widget.LoadingView;
import com.sq.sdk.zennorio.widget.helper.ViewHelper;
import com.sq.sdk.zennorio.widget.nav.NavigatorBarWidget;
import com.sq.sdk.zennorio.widget.nav.RotationWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own client callback, handler callback, click listener and panel visibility listener,
 * so every source of events shares the fields below without extra wiring.
 */
public class CloudPlayerActivity extends BaseActivity implements CloudAppClient.Callback, Handler.Callback, View.OnClickListener, AbsControlPanel.IShownListener {
    /**
     * Set true in onCreate and false only by the static reset(); because it is static, every
     * instance of this screen shares it, so one session ending clears it for all.
     */
    public static AtomicBoolean sIsServiceRunning = new AtomicBoolean(false);

    /**
     * Carries hashCode() so log lines from separate instances of this screen can be told apart.
     */
    private final String TAG = "CloudPlayerActivity" + hashCode();
    /**
     * Request code that onActivityResult matches to recognise the scanner result started by
     * startScan.
     */
    private static final int SCAN_REQUEST_CODE = 0xEE;
    // A share link carries what a join needs: the room (s), the package (p) and the token (t);
    // its k stays empty, so the user's login key never leaves this device.
    private static final String SHARE_URL = "https://share.example/fastcloud_h5/game.html?sqcloudsample://open/params?";
    private PlayerFragment mPlayerFragment;
    private BaseStartLoadingView mLoadingView;
    private ViewGroup mRootView;
    private View mSpaceView;
    private AbsControlPanel mFloatMenuCtrlPanel;
    private Handler mHandler;
    /**
     * The launch extras, kept whole because start, join and share pass them unchanged to
     * CloudAppClient and several listener notices echo them back as the bundle.
     */
    private Bundle mIntentExtras;
    private String mPkg;
    private CloudPlayerDialog mAlertDialog;
    /**
     * Chooses the connect path in handleConnect; anything other than join or share falls through
     * to start.
     */
    private String method;
    private AtomicBoolean mShown = new AtomicBoolean(false);
    /**
     * The Tphd bar; when present it receives room updates and control requests, and onSuccess
     * transfers room admin through it.
     */
    private TphdControlBar mTphdControlBar;
    /**
     * Set after the first delayed room-update run, so the onTphdReady notice goes out at most once
     * per screen.
     */
    private boolean mIsTphdInitNotifyUpLayer = false;
    /**
     * Last orientation reported by the stream, as a Configuration constant; -1 means none yet, so
     * the first onOrientationChange always applies. Every dialog is built with this value.
     */
    private int mOrientation = -1;

    /**
     * True while the idle dialog is up; it blocks a second idle dialog and gates each countdown
     * tick.
     */
    private AtomicBoolean mIdleShowing = new AtomicBoolean(false);

    /**
     * Message code for one countdown tick of the idle dialog; it only has to differ from 5013, the
     * other value handleMessage switches on.
     */
    private static final int IDLE_DIALOG_COUNT_DOWN_MSG = 1024 * 1024 * 5 + 1;
    private static final int IDLE_MAX_NUMBER = 10;
    /**
     * Ticks left on the idle dialog; the dialog's dismiss listener resets it to IDLE_MAX_NUMBER.
     */
    private AtomicInteger mCountDownMaxNumber = new AtomicInteger(IDLE_MAX_NUMBER);
    private int mKeepingTime; //保留时间
    /**
     * Reload dialog shown while the stream reports its loading bar after launch, or after a
     * reopen; closeReopenLoading dismisses it and nulls the field so a new one can be shown.
     */
    private Dialog mReopenLoadingDialog;
    /**
     * Set once onSuccess reaches the UI thread; before that, progress-bar reports and idle
     * countdown ticks are ignored.
     */
    private boolean mIsLaunched = false;
    /**
     * The value "cloudapp" makes adjustPlayer leave the player's margins alone.
     */
    private String mCloudMachineType = "cloudphone";
    private LinearLayout mLoadingProgressTextContainer;
    private NavigatorBarWidget mNavigatorBarWidget;
    private RotationWidget mRotationWidget;
    /**
     * Device this screen is showing; onNewIntent compares against it to decide whether to switch
     * devices, and the nav bar state is stored under it.
     */
    private String mCurUserPhoneId;
    /**
     * Time of the last key, touch or shortcut input, read by the foreground idle check.
     */
    private long mIdleLastUpdateTime = System.currentTimeMillis();
    /**
     * Foreground idle timeout in seconds, from the idleTime extra; 0 turns foreground idle
     * detection off.
     */
    private int mIdleForegroundTimeout;
    /**
     * Last visibility the player's progress bar reported after launch; the reopen action uses it
     * to decide whether to show a reload dialog.
     */
    private int mStreamingLoadingUIVisibleOrGone = View.GONE;
    private ZennoRioCtlBarMini mZennoRioCtlBarMini;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Raised before any connection starts, and it reads true for the whole session until
        // reset() lowers it.
        sIsServiceRunning.set(true);
        setContentView(R.layout.activity_cloud_player);
        NotchScreenManager
                .getInstance()
                .setDisplayInNotch(this);

        mIntentExtras = getIntent().getExtras();
        // A share-link join (joinZennoRio) carries the package as "pkgs".
        mPkg = mIntentExtras.getString("pkgName", mIntentExtras.getString("pkgs"));
        method = getIntent().getStringExtra("method");
        // hangUpTime is what CloudAppClient.setKeepingTime receives when the user leaves with
        // multiplexing on.
        mKeepingTime = mIntentExtras.getInt("hangUpTime");
        mCurUserPhoneId = mIntentExtras.getString("userPhoneId");
        mCloudMachineType = mIntentExtras.getString("cloud_type","cloudphone");
        // Defaults to portrait until the stream reports its own orientation through
        // onOrientationChange.
        int orientation = getIntent().getExtras().getInt("orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mIdleForegroundTimeout = getIntent().getExtras().getInt("idleTime", 0);
        Log.d(TAG, "onCreate orientation = " + orientation);
        Utils.initBSLog();
        setRequestedOrientation(orientation);
        // Created before initViews because createLoadingView hands this Handler to the loading
        // view.
        mHandler = new Handler(this);
        // Order matters: initUIListener uses the views found here, and startLoadingAnimation needs
        // the loading view that createLoadingView adds.
        initViews();
        initUIListener();
        initPlayerFragment();
        startLoadingAnimation();
        closeReopenLoading();
        // Connecting is deferred by 500 ms. openFloatButton(false) shows the control with its
        // in-stream menu button disabled, and onSuccess enables it later.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                openFloatButton(false);
                handleConnect();
            }
        }, 500);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.i(TAG, " onNewIntent begin ");
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Log.i(TAG, " onNewIntent begin " + extras.toString());
            String userPhoneId = extras.getString("userPhoneId");
            int position = extras.getInt("position");
            // Without a device id there is nothing to switch to, so the current session stays.
            if (TextUtils.isEmpty(userPhoneId)) {
                return;
            }
            // Only a different device triggers a switch; the same id keeps the running stream. The
            // switch goes through LaunchHelper with the stored StartConfig and the position from
            // the intent.
            if (!userPhoneId.equals(mCurUserPhoneId)) {
                Log.i(TAG, "********** onNewIntent need change device ************* position = " + position);
                StartConfig config = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
                if (config != null) {
                    LaunchHelper.actionChangeDevice(this, config, position, this);
                }

            }
        }

    }

    @Override
    public Resources getResources() {
        // Resets the configuration to defaults on every call before returning, so resources
        // resolve against the default configuration (for example font scale 1.0) instead of the
        // device's settings.
        Resources resources = super.getResources();
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return resources;
    }

    private void startLoadingAnimation() {
        if (null != mLoadingView) {
            mLoadingView.startLoading();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Navigation is hidden again on every resume, and the client callback points at this
        // screen until onDestroy hands it back. Foreground idle detection runs only between
        // onResume and onPause.
        ViewHelper.hideNavigation(getWindow());
        CloudAppClient.setCallBack(this);
        startForegroundIdleDetect();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the periodic idle check. The last-input time is refreshed again on resume, so time
        // spent in the background never counts as idle.
        stopForegroundIdleDetect();

    }

    private void initPlayerFragment() {
        // The fragment comes from the layout; the client is bound to it so that start, join and
        // share stream into it.
        mPlayerFragment = (PlayerFragment) getFragmentManager().findFragmentById(R.id.cloud_player_fragment_player);
        mPlayerFragment.setCallback(this);
        CloudAppClient.bindFragment(mPlayerFragment);
        getFragmentManager().beginTransaction().show(mPlayerFragment).commit();
        // The stream reports its own loading bar here. Before launch the report is ignored because
        // the start loading view covers the screen. After launch, VISIBLE shows one reload dialog
        // unless an alert dialog is up, and any other value closes it.
        mPlayerFragment.setProgressBar(getResources().getString(R.string.loading_text), new PlayerFragment.OnProgressBarListener() {
            @Override
            public void onProgressBarVisible(int visible) {
                if (!mIsLaunched) {
                    Log.i(TAG, " OnProgressBarVisible has not launched return " + visible);
                    return;
                }
                mStreamingLoadingUIVisibleOrGone = visible;
                Log.i(TAG, " OnProgressBarVisible " + visible);
                if (mStreamingLoadingUIVisibleOrGone == View.VISIBLE) {
                    if (mAlertDialog != null && mAlertDialog.isShowing()) {
                        Log.i(TAG, " OnProgressBarVisible has alert dialog return ");
                        return;
                    }
                    if (mReopenLoadingDialog == null) {
                        Log.i(TAG, " OnProgressBarVisible showLoadingDialog ");
                        mReopenLoadingDialog = DialogUtils.showLoadingDialog(
                                CloudPlayerActivity.this,
                                getString(R.string.sq_cloudplay_reload));
                    }
                } else {
                    closeReopenLoading();
                }
            }
        });
    }

    private void handleConnect() {

        // Routes to the client call that matches the method extra; unknown values fall through to
        // start.
        switch (method) {
            case "join": {
                join();
                break;
            }
            case "share": {
                share();
                break;
            }
            case "start":
            default:
                start();
                break;
        }
    }

    private void start() {
        CloudAppClient.start(mPlayerFragment, mIntentExtras);
    }

    private void join() {
        CloudAppClient.join(mPlayerFragment, mIntentExtras);
    }

    private void share() {
        CloudAppClient.openSharedDevice(mPlayerFragment, mIntentExtras);
    }

    private void initViews() {
        mRootView = findViewById(R.id.cloud_player_root);
        mSpaceView = findViewById(R.id.cloud_player_space_view);
        mFloatMenuCtrlPanel = findViewById(R.id.cloud_player_control_bar);
        mZennoRioCtlBarMini = findViewById(R.id.cloud_game_control_bar_mini);
        mLoadingProgressTextContainer = findViewById(R.id.loading_progress_text_container);
        mTphdControlBar = findViewById(R.id.cloud_player_tphd_ctrl_bar);
        mNavigatorBarWidget = findViewById(R.id.cloud_player_nav_widget);
        mRotationWidget = findViewById(R.id.cloud_player_rotation_widget);
        // While the mini game bar is expanded, a touch on the space view only folds the bar and is
        // consumed, so the click that would hide the float panel is not delivered.
        mSpaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mZennoRioCtlBarMini.isExpand()) {
                    mZennoRioCtlBarMini.toggle();
                    return true;
                }
                return false;
            }
        });
        createLoadingView(mRootView);
    }

    /**
     * Picks the start loading view in this order: a view supplied in LoadingUIConfig; otherwise a
     * CloudPlayLoadingView with each non-zero or non-empty override applied; with no
     * LoadingUIConfig, LoadingView when Constants.isSS() and CloudPlayLoadingView otherwise; with
     * no StartConfig, a plain CloudPlayLoadingView.
     */
    private void createLoadingView(ViewGroup parent) {
        Log.d(TAG, "createLoadingView");
        StartConfig startConfig = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        if (startConfig != null) {
            LoadingUIConfig loadingUIConfig = startConfig.getLoadingUIConfig();
            if (loadingUIConfig != null) {
                if (loadingUIConfig.startLoadingView != null) {
                    mLoadingView = loadingUIConfig.startLoadingView;
                } else {
                    mLoadingView = new CloudPlayLoadingView(this);
                    // A zero or empty field means no override, so the view keeps its own resource.
                    if (loadingUIConfig.loadingLayoutBackgroundResId != 0) {
                        mLoadingView.setBackgroundResource(loadingUIConfig.loadingLayoutBackgroundResId);
                    }
                    if (loadingUIConfig.tipsGifIconResId != 0) {
                        ((CloudPlayLoadingView) mLoadingView).setLoadingGifIcon(loadingUIConfig.tipsGifIconResId);
                    }
                    if (loadingUIConfig.tipsPngIconResId != 0) {
                        ((CloudPlayLoadingView) mLoadingView).setLoadingPngIcon(loadingUIConfig.tipsPngIconResId);
                    }
                    if (!TextUtils.isEmpty(loadingUIConfig.tipsText)) {
                        ((CloudPlayLoadingView) mLoadingView).setLoadingText(loadingUIConfig.tipsText);
                    }
                    if (loadingUIConfig.progressGifThumbResId != 0) {
                        ((CloudPlayLoadingView) mLoadingView).setLoadingProgressGifThumb(loadingUIConfig.progressGifThumbResId);
                    }
                    if (loadingUIConfig.progressPngThumbResId != 0) {
                        ((CloudPlayLoadingView) mLoadingView).setLoadingProgressPngThumb(loadingUIConfig.progressPngThumbResId);
                    }
                    if (loadingUIConfig.tipsTextColor != 0) {
                        ((CloudPlayLoadingView) mLoadingView).setLoadingTextColor(loadingUIConfig.tipsTextColor);
                    }
                    if (loadingUIConfig.tipsTextSize != 0) {
                        ((CloudPlayLoadingView) mLoadingView).setLoadingTextSize(loadingUIConfig.tipsTextSize);
                    }
                }
            } else {
                if (Constants.isSS()) {
                    mLoadingView = new LoadingView(this);
                } else {
                    mLoadingView = new CloudPlayLoadingView(this);
                }
            }
        } else {
            mLoadingView = new CloudPlayLoadingView(this);
        }
        // Messages the loading view sends through this Handler are delivered to handleMessage.
        mLoadingView.setHandler(mHandler);
        if (null != parent) {
            // -1 by -1 is MATCH_PARENT in both directions, so the view covers the whole root.
            parent.addView(mLoadingView, new ViewGroup.LayoutParams(-1, -1));
        }
    }


    private void removeLoadingView() {
        if (null != mRootView) {
            mRootView.removeView(mLoadingView);
            // Nulls the field too, so later null checks treat loading as over.
            mLoadingView = null;
        }
    }

    private void initUIListener() {
        // Cleared so that onRoomInfoUpdate can send onTphdReady once for this session.
        mIsTphdInitNotifyUpLayer = false;
        mFloatMenuCtrlPanel.setCtrlMenuListener(this);
        mFloatMenuCtrlPanel.setShownListener(this);
        mSpaceView.setOnClickListener(this);
        // Widgets managed by CloudPlayWidgetManager route their clicks to onClick, the same as the
        // panel buttons.
        CloudPlayWidgetManager.getInstance().onClickedListener(this);
    }

    void startScan() {
        // Without camera permission this call only requests it with code 0xFF00; the scanner opens
        // on a later call, once permission is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0xFF00);
        } else {
            startActivityForResult(new Intent(this, CaptureActivity.class), SCAN_REQUEST_CODE);
        }
    }

    /**
     * Called by the client when the stream starts. The listener notice and the admin transfer run
     * on the calling thread, and view changes are posted to the UI thread. mIsLaunched is set
     * last, so progress-bar reports that arrive during these steps are still ignored.
     */
    @Override
    public void onSuccess() {
        Log.d(TAG, "cb onSuccess");
        if (isDestroyed() || isFinishing()) {
            return;
        }
        StartConfig startConfig = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        if (startConfig != null) {
            makeCallbackMessage("onLaunchSuccess", 0, "start success", mIntentExtras);
            if (mTphdControlBar != null) {
                // When the Tphd bar exists, room admin is transferred and the bar learns from
                // StartConfig whether the SDK should skip its own auth control.
                CloudAppClient.roomTransferAdmin(true);
                mTphdControlBar.setDisableSdkAuthCtrl(startConfig.isDisableTphdAuthCtrlInSdk());
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "cb onSuccess finish loading");
                openSysNavigatorBarInDefault();
                //连接成功后，移除之前发送的分发loading
                ViewHelper.removeTransferDeviceLoadingView();
                // Runs again with true, which enables the in-stream menu button now that streaming
                // has begun.
                openFloatButton(true);
                if (null != mLoadingView) {
                    mLoadingView.finishLoading();
                }
                closeReopenLoading();
                mIsLaunched = true;
            }
        });
    }

    /**
     * Shows one control: the mini game bar when the float style is GAME, otherwise the phone
     * control panel, which is also the choice when there is no StartConfig or FloatUIConfig. Only
     * the phone panel receives the config and the in-stream button flag, and bringToFront keeps
     * the shown control above the player and loading views.
     */
    private void openFloatButton(boolean enableInStreamingMenu) {
        Log.i(TAG, " openFloatButton Begin ");
        StartConfig startConfig = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        if (startConfig == null || startConfig.getFloatUIConfig() == null
                || startConfig.getFloatUIConfig().floatStyle != FloatUIConfig.FloatStyle.GAME) {
            // remove game ctrl bar
            if (null != mZennoRioCtlBarMini) {
                mZennoRioCtlBarMini.setVisibility(View.GONE);
            }
            // add phone ctrl menu
            if (null != mFloatMenuCtrlPanel) {
                if (!mFloatMenuCtrlPanel.isShown()) {
                    Log.i(TAG, " openFloatButton for PHONE");
                    mFloatMenuCtrlPanel.bringToFront();
                    mFloatMenuCtrlPanel.setVisibility(View.VISIBLE);
                }
                mFloatMenuCtrlPanel.setBaseConfig(startConfig);
                mFloatMenuCtrlPanel.setEnableInStreamingMenuButton(enableInStreamingMenu);
            }
        } else {
            // remove phone ctrl menu
            if (null != mFloatMenuCtrlPanel) {
                mFloatMenuCtrlPanel.setVisibility(View.GONE);
            }
            // add game ctrl bar
            if (null != mZennoRioCtlBarMini && !mZennoRioCtlBarMini.isShown()) {
                Log.i(TAG, " openFloatButton for GAME");
                mZennoRioCtlBarMini.bringToFront();
                mZennoRioCtlBarMini.setVisibility(View.VISIBLE);

            }
        }
    }

    private void closeReopenLoading() {
        if (mReopenLoadingDialog != null) {
            mReopenLoadingDialog.dismiss();
            mReopenLoadingDialog = null;
        }
    }


    /**
     * Stops the client. When StartConfig has no screenshot URL, it calls connectScreenShotDevices
     * with false, an empty string, the user token and the interval. Then it tells the listener
     * onTerminal and clears the running flag; the screen itself is not finished here.
     */
    @Override
    public void onTerminated() {
        Log.d(TAG, "cb onTerminated");
        CloudAppClient.stop();
        StartConfig startConfig = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        if (startConfig != null) {
            if (TextUtils.isEmpty(startConfig.getScreenShotUrl())) {
                ((CloudSdk) CloudSdk.getInstance()).connectScreenShotDevices(false,
                        "",
                        startConfig.getuToken(),
                        startConfig.getScreenshotInterval());
            }
        }
        Log.d(TAG, "onTerminated ");
        makeCallbackMessage("onTerminal", 0, "");
        reset();
    }

    /**
     * The transfer loading is removed and the client is stopped even when the screen is already
     * finishing. Past that check, code 5021002 with auto token refresh enabled restarts through
     * LaunchHelper and shows no error. Otherwise a message is chosen and a dialog is posted to the
     * UI thread, while the listener notice and reset() run without waiting for that dialog.
     */
    @Override
    public void onFailure(final int code, final String message) {
        Log.d(TAG, "onFailure code " + code + ", message " + message);
        ViewHelper.removeTransferDeviceLoadingView();
        CloudAppClient.stop();
        if (isFinishing()) {
            return;
        }
        if (code == 5021002) {
            StartConfig startConfig = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
            if (startConfig != null && startConfig.isEnableAuoRefreshToken()) {
                Log.i(TAG, " notify upLayer to update token and restart ");
                LaunchHelper.actionReStartDevice(this, startConfig, this);
                return;
            }
        }
        // The server message is kept when it is non-empty or the code is 0; otherwise the
        // service_busy text replaces it. For example, code 1001 with an empty message shows
        // service_busy, and code 0 with an empty message shows an empty text.
        final String alertMsg = (code == 0 || !TextUtils.isEmpty(message)) ? message : getResources().getString(R.string.service_busy);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != mLoadingView) {
                    mLoadingView.onError(alertMsg);
                }
                closeReopenLoading();
                // 5021017 gets the background idle dialog, which offers a reopen. Codes that pass
                // isAlertRebootOkDialogCode get a reboot-or-back dialog, and every other code gets
                // one OK button that finishes the screen. Both of these text dialogs show "code :
                // message".
                if (code == 5021017) {
                    alertBackgroundIdleDialog(getString(R.string.sq_cloudplay_background_idle_msg));
                } else if (isAlertRebootOkDialogCode(code, alertMsg)) {
                    alertOkRebootDialog(code + " : " + alertMsg);
                } else {
                    alertOkDialog(code + " : " + alertMsg);
                }
            }
        });
        makeCallbackMessage("onFailureConnect", code, alertMsg);
        reset();
    }

    @Override
    public void onMenuOnClick(Activity activity, int code) {
        Log.d(TAG, String.format("menu code is %s  ", code));
    }

    /**
     * True only for a code listed in Constants.FILTER_CODE_REBOOT_OK_DIALOG. If 5021102 is listed,
     * it also needs a message containing "10036": "err 10036" gives true, an empty message gives
     * false.
     */
    private boolean isAlertRebootOkDialogCode(int code, String message) {
        for (int val : Constants.FILTER_CODE_REBOOT_OK_DIALOG) {
            if (code == val) {
                if (code != 5021102
                        || (!TextUtils.isEmpty(message) && message.contains("10036"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The same rtt text goes to whichever control is present and, when a listener exists, as an
     * onStreamingData message with code 200.
     */
    @Override
    public void onProfileReceived(String rttInfo) {
        if (null != mFloatMenuCtrlPanel) {
            mFloatMenuCtrlPanel.setRttInfo(rttInfo);
        }
        if (null != mZennoRioCtlBarMini) {
            mZennoRioCtlBarMini.setProfile(rttInfo);
        }

        StartConfig startConfig = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        if (startConfig != null && startConfig.getListener() != null) {
            JSONObject extraJson = new JSONObject();
            try {
                extraJson.putOpt("action", "onStreamingData");
                extraJson.put("message", rttInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            startConfig.getListener().onMessage(200, extraJson.toString());
        }
    }

    /**
     * Repeats of the stored orientation are dropped. Portrait locks the screen to portrait and
     * hides the loading progress text; any other value locks it to landscape and shows that text.
     * The widgets are told, the player margins are recomputed for the nav bar side, and a visible
     * mini bar is moved back to the left edge.
     */
    @Override
    public void onOrientationChange(int orientation) {
        Log.d(TAG, String.format(" onOrientationChange  orientation = %s ", orientation));
        if (orientation == mOrientation) {
            return;
        }
        mOrientation = orientation;
        Log.i(TAG, "mOrientation == " + mOrientation);
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (null != mLoadingProgressTextContainer) {
                mLoadingProgressTextContainer.setVisibility(View.GONE);
            }

        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            if (null != mLoadingProgressTextContainer) {
                mLoadingProgressTextContainer.setVisibility(View.VISIBLE);
            }
        }
        CloudPlayWidgetManager
                .getInstance()
                .onOrientationChange(mOrientation);
        adjustPlayer();
        if(null!= mZennoRioCtlBarMini && mZennoRioCtlBarMini.isShown()){
            // Centres the bar vertically as half the screen height minus half the button size; for
            // example 2000 and 120 give y = 940. The x of minus 20 dp tucks it partly past the
            // left edge.
            mZennoRioCtlBarMini.setY(com.sq.sdk.zennorio.Utils.getScreenHeight(this)/2-mZennoRioCtlBarMini.getFloatBtnImgHW()/2);
            mZennoRioCtlBarMini.setX(-com.sq.sdk.zennorio.Utils.dip2px(this, 20));
        }
    }

    /**
     * Wraps the pay message as {action: onPayment, message} and passes it with the calling
     * activity to the listener's onPayment; without a listener it is only logged.
     */
    @Override
    public void onPayment(Activity activity, String payMessage) {
        StartConfig startConfig = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        if (startConfig != null && startConfig.getListener() != null) {
            JSONObject extraJson = new JSONObject();
            try {
                extraJson.putOpt("action", "onPayment");
                extraJson.put("message", payMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
            startConfig.getListener().onPayment(activity, extraJson.toString());
        } else {
            Log.d(TAG, " === onPayment listener is null == ");
        }
    }

    /**
     * Only the action roomUpdateInfo is handled, and only when the Tphd bar exists; any JSON error
     * is printed and dropped. The bar's user list is updated at once, while the notices to the
     * listener wait 3 s on the Handler.
     */
    @Override
    public void onRoomInfoUpdate(final String value) {
        Log.i(TAG, "onRoomInfoUpdate value is " + value);
        try {
            JSONObject jsonObject = new JSONObject(value);
            String action = jsonObject.optString("action");
            if ("roomUpdateInfo".equals(action)) {
                if (null != mTphdControlBar) {
                    mTphdControlBar.addUsers(jsonObject);
                    if (null == mHandler) return;
                    // Runs 3000 ms later on the main thread. The onTphdReady notice goes out at
                    // most once per screen, because the flag is set after the first run even when
                    // this user is not admin. Each run also reports the bar's getNewUser() result
                    // as onImMessage when admin, and refreshes the panel's share-button
                    // permission.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!mIsTphdInitNotifyUpLayer) {
                                // notify upLayer only once
                                if (mTphdControlBar.isAdmin()) {
                                    // Falls back to the raw room JSON if building the share object
                                    // fails.
                                    String str = value;
                                    try {
                                        JSONObject json = new JSONObject();
                                        // Holds the share link plus the new member's id, uid,
                                        // token and admin flag when getNewUser() returns a member.
                                        // The status sent with it is 1 for admin and 0 otherwise.
                                        json.put("shareUrl", createTphdShareData());
                                        MemberBean memberBean = mTphdControlBar.getNewUser();
                                        if (null != memberBean) {
                                            json.put("id", memberBean.getId());
                                            json.put("uid", memberBean.getUid());
                                            json.put("token", memberBean.getToken());
                                            json.put("admin", memberBean.isAdmin());
                                        }
                                        str = json.toString();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    makeCallbackMessage("onTphdReady",
                                            mTphdControlBar.isAdmin() ? 1 : 0, str, mIntentExtras);
                                }
                                mIsTphdInitNotifyUpLayer = true;
                            }

                            if (mTphdControlBar.isAdmin()) {
                                try {
                                    Gson gson = new Gson();
                                    // Gson serialises the member object; a null member gives the
                                    // text "null".
                                    String str = gson.toJson(mTphdControlBar.getNewUser());
                                    Log.i(TAG, "ACTION_IM_MESSAGE new user");
                                    makeCallbackMessage("onImMessage", mTphdControlBar.isAdmin() ? 1 : 0, str, mIntentExtras);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (null != mTphdControlBar && null != mFloatMenuCtrlPanel) {
                                mFloatMenuCtrlPanel.setMasterUserAllowTphdShareBtn(mTphdControlBar.isMasterUserAllowTphdShareBtn());
                            }
                        }
                    }, 3000);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onPermissionRequest(String extra) {
        Log.i(TAG, "onPermissionRequest " + extra);
    }

    @Override
    public void onPermissionResult(String value) {
        Log.i(TAG, "onPermissionResult " + value);
    }

    @Override
    public void onAcquireCtrl(String value) {
        Log.i(TAG, "onAcquireCtrl " + value);
        if (mTphdControlBar != null) {
            // Passes the control request on to the Tphd bar, if present.
            mTphdControlBar.onMasterProducerAcquireAuth(value);
        }
    }

    @Override
    public void onExitConfirm() {
        Log.d(TAG, "onExitConfirm ");
        // Asks to confirm exit only while the start loading view is still loading; once loading is
        // done, this callback does nothing.
        if (null != mLoadingView && mLoadingView.isLoading()) {
            alertExitDialog(getString(R.string.sq_cloudplay_sure_exit));
        }
    }

    @Override
    public void onUserExit() {
        Log.d(TAG, "cb onUserExit");
    }

    @Override
    public void onExpiredTick(Activity activity, long expiredSeconds) {

    }

    @Override
    public void onExtMessageReceived(Activity activity, String extraMessage) {
        // Messages from the cloud side are JSON with a type field. add_application becomes an
        // onUploadLocalApps request to the listener with no payload, and every other type is
        // forwarded whole under onCloud2AppMessage. Bad JSON is printed and dropped.
        try {
            StartConfig startConfig = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
            Log.d(TAG, "onExtMessageReceived " + extraMessage);
            JSONObject jsonObject = new JSONObject(extraMessage);
            String type = jsonObject.optString("type");
            jsonObject.optString("params");
            switch (type) {
                case "add_application": {
                    if (startConfig != null && startConfig.getListener() != null) {
                        JSONObject extraJson = new JSONObject();
                        try {
                            extraJson.putOpt("action", "onUploadLocalApps");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        startConfig.getListener().onMessage(200, extraJson.toString());
                    } else {
                        Log.d(TAG, " === onUploadLocalApps startConfig is null or listener is null == ");
                    }
                    break;
                }
                default: {

                    if (startConfig != null && startConfig.getListener() != null) {
                        JSONObject extraJson = new JSONObject();
                        try {
                            extraJson.putOpt("action", "onCloud2AppMessage");
                            extraJson.putOpt("message", jsonObject);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        startConfig.getListener().onMessage(200, extraJson.toString());

                    } else {
                        Log.d(TAG, " === cb cloudapp2sdk extMessage then listener is null == ");
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toasts the result and reports onAppInstall with code 200. The failure path below reports the
     * same action with code 400 and the error text, so the listener tells the two apart by code.
     */
    @Override
    public void onApkInstalled(String packageName) {
        StartConfig startConfig = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        String msg = getString(R.string.sq_cloudplay_packagename) + packageName + getString(R.string.sq_cloudplay_install_complete);
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

        if (startConfig != null && startConfig.getListener() != null) {
            JSONObject extraJson = new JSONObject();
            try {
                extraJson.putOpt("action", "onAppInstall");
                extraJson.putOpt("pkgName", packageName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            startConfig.getListener().onMessage(200, extraJson.toString());
        } else {
            Log.d(TAG, " === onApkInstalled startConfig is null or listener is null== ");
        }
    }

    @Override
    public void onApkInstallFailed(String packageName, String msg) {
        StartConfig startConfig = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        String text = getString(R.string.sq_cloudplay_packagename) + packageName + getString(R.string.sq_cloudplay_install_failed) + msg;
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();

        if (startConfig != null && startConfig.getListener() != null) {
            JSONObject extraJson = new JSONObject();
            try {
                extraJson.putOpt("action", "onAppInstall");
                extraJson.putOpt("pkgName", packageName);
                extraJson.putOpt("message", msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
            startConfig.getListener().onMessage(400, extraJson.toString());
        } else {
            Log.d(TAG, " === onApkInstallFailed startConfig is null or listener is null== ");
        }
    }

    @Override
    public void onHttpResponse(String extra) {

    }

    @Override
    public void onRestoreFilesDownloadComplete(String restoreFiles) {

    }

    @Override
    public void onRestoreFilesDownloadFailure(Bundle bundle, String code, String message) {

    }


    @Override
    public void onSlotsInfo(String slots) {

    }

    /**
     * Reports onExtra with the success text, then closes the screen and clears the running flag. A
     * failed reboot reports with code 400 and leaves the screen open.
     */
    @Override
    public void onRebootSuccess() {
        StartConfig startConfig = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        if (startConfig != null && startConfig.getListener() != null) {
            try {
                JSONObject extraJson = new JSONObject();
                extraJson.putOpt("action", "onExtra");
                extraJson.putOpt("message", getResources().getString(R.string.sq_cloudplay_success));

                startConfig.getListener().onMessage(200, extraJson.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        finish();
        reset();

    }

    @Override
    public void onRebootFailed(String msg) {
        StartConfig startConfig = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        if (startConfig != null && startConfig.getListener() != null) {
            try {
                JSONObject extraJson = new JSONObject();
                extraJson.putOpt("action", "onExtra");
                extraJson.putOpt("message", getString(R.string.sq_cloudplay_reboot_failed));
                startConfig.getListener().onMessage(400, extraJson.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        reset();
    }

    /**
     * Reached from the client and from the foreground idle check. showIdleDialog ignores
     * duplicates itself, but the listener gets an onUserIdle notice on every call.
     */
    @Override
    public void onUserIdle() {
        Log.i(TAG, " onUserIdle ");

        if (isDestroyed() || isFinishing()) {
            return;
        }

        showIdleDialog(getString(R.string.sq_cloudplay_idle_dialog_tips));
        StartConfig startConfig = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();

        if (startConfig != null && startConfig.getListener() != null) {
            JSONObject extraJson = new JSONObject();
            try {
                extraJson.putOpt("action", "onUserIdle");
            } catch (Exception e) {
                e.printStackTrace();
            }
            startConfig.getListener().onMessage(200, extraJson.toString());
        } else {
            Log.d(TAG, " === onUserIdle startConfig is null or listener is null== ");
        }
    }

    @Override
    public void onScreenshotUpdate(String deviceId, String path) {
        Log.d(TAG, "onScreenshotUpdate  " + deviceId + ", path = " + path);

        // Acts only on a non-empty device id and path; the upper layer is told and the running
        // flag cleared. Empty values are only logged.
        if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(path)) {
            ((CloudSdk) CloudSdk.getInstance()).notifyToUpLayerScreenshotUpdate(deviceId, path, null);
            reset();
        }
    }


    @Override
    public void onScreenshotFailed(String msg) {
        Log.d(TAG, "onScreenshot failed  " + msg);
        //连接失败，通知上层刷新状态
        onScreenshotAuthFailed(msg);
    }

    @Override
    public void onScreenshotAuthFailed(String msg) {
        Log.d(TAG, "onScreenshot auth failed  " + msg);
        ((CloudSdk) CloudSdk.getInstance()).notifyScreenshotConnectFailed(msg);
    }

    @Override
    public void onRetry(int retryCount) {
        Log.d(TAG, "onRetry errCode  " + retryCount);
    }

    @Override
    public void finish() {
        super.finish();
        Log.d(TAG, "finish");
        // Zero enter and exit animations, so the screen closes without a transition.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed ");
        // Back is ignored while loading. During play it is sent to the cloud device instead of
        // closing the screen, and the default back runs only when nothing is playing.
        if (null != mLoadingView && mLoadingView.isLoading()) {
            Log.d(TAG, "in-loading wait ...");
        } else {
            if (!CloudAppClient.isPlaying()) {
                super.onBackPressed();
            } else {
                CloudAppClient.sendKeyBackEvent();
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        Log.d(TAG, "dispatchKeyEvent " + event.getKeyCode());

        // Each key goes to the player fragment and also through normal dispatch, and it counts as
        // user activity for the idle check, as touch and shortcut events do below.
        if (null != mPlayerFragment) {
            mPlayerFragment.dispatchKeyEvent(event);
        }
        updateUserActionIdleTime();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        updateUserActionIdleTime();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        updateUserActionIdleTime();
        return super.dispatchKeyShortcutEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Gives the client's callback back to the SDK's own, which onResume took it from, unless
        // a newer player screen holds it by now.
        if (CallbackDispatcher.getCallback() == this) {
            CloudAppClient.setCallBack(((CloudSdk) CloudSdk.getInstance()).getCloudCallbackImpl());
        }
        // Pending countdown ticks, idle checks and delayed room notices are dropped together with
        // the Handler, which is then nulled; the callers that check for null skip posting.
        if (null != mHandler) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        // The loading view is detached and removed from the root, and any reload dialog is closed
        // so it does not outlive the window.
        if (null != mLoadingView) {
            mLoadingView.onDetached();
            removeLoadingView();
        }
        closeReopenLoading();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //处理扫描结果（在界面上显示）
        if (RESULT_OK == resultCode && requestCode == SCAN_REQUEST_CODE) {
            // Only the scanner's text is read, and it is only logged.
            String result = data.getStringExtra("SCAN_RESULT");
            Log.d(TAG, "result ==" + result);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Always returns false, so the Handler's own handleMessage also runs after this one.
        Log.d(TAG, "handleMessage " + msg.what);

        switch (msg.what) {
            // One countdown tick. It acts only after launch, while the idle dialog is showing. A
            // tick at count 0 calls autoClickConfirm; otherwise the count drops by one, is shown,
            // and the next tick is sent 1 s later. Starting from 10, the ticks at 1 s to 10 s show
            // 9 down to 0, and the tick at 11 s confirms. If the dialog has gone, no new tick is
            // sent and the countdown ends.
            case IDLE_DIALOG_COUNT_DOWN_MSG: {
                Log.d(TAG, "isLaunched = " + this.mIsLaunched);
                if (mIsLaunched) {
                    if (null != mAlertDialog && mAlertDialog.isShowing() && mIdleShowing.get() && mAlertDialog instanceof CloudPlayerDialog) {
                        int countNumber = mCountDownMaxNumber.get();
                        //>0 dec number and countDown
                        if (countNumber <= 0) {
                            //countDown finished
                            Log.i(TAG, "idle count down <=0 auto holdstreaming and exit ");
                            mAlertDialog.autoClickConfirm();
                            return true;
                        } else {
                            //count--
                            mAlertDialog.setCountdown(mCountDownMaxNumber.decrementAndGet());
                            mHandler.sendEmptyMessageDelayed(IDLE_DIALOG_COUNT_DOWN_MSG, 1000);
                        }
                    }
                }
                break;
            }
            // show float menu
            case 5013: {
                // Defaults to PHONE when no FloatUIConfig exists, the same choice openFloatButton
                // makes.
                FloatUIConfig.FloatStyle style = FloatUIConfig.FloatStyle.PHONE;
                StartConfig startConfig = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
                if (startConfig != null && startConfig.getFloatUIConfig() != null) {
                    style = startConfig.getFloatUIConfig().floatStyle;
                }
                if (style == FloatUIConfig.FloatStyle.GAME) {
                    Log.d(TAG, "CLOUD_APP_MSG_SHOW_FLOAT_MENU for game ");
                    if (null != mZennoRioCtlBarMini) {
                        mZennoRioCtlBarMini.setVisibility(View.VISIBLE);
                    }
                    if (null != mFloatMenuCtrlPanel) {
                        mFloatMenuCtrlPanel.setVisibility(View.GONE);
                    }
                } else {
                    // remove game ctrl bar
                    if (null != mZennoRioCtlBarMini) {
                        mZennoRioCtlBarMini.setVisibility(View.GONE);
                    }
                    // add phone ctrl menu
                    if (null != mFloatMenuCtrlPanel && !mFloatMenuCtrlPanel.isShown()) {
                        Log.d(TAG, "CLOUD_APP_MSG_SHOW_FLOAT_MENU for phone");
                        mFloatMenuCtrlPanel.setVisibility(View.VISIBLE);
                    }
                }
                break;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Each alert builder first dismisses a showing mAlertDialog, so at most one of these alert
     * dialogs is on screen and the field points at the latest. Confirming exit sets the keeping
     * time to mKeepingTime when the SDK config is multiplexing, then stops the client and
     * finishes.
     */
    private void alertExitDialog(String msg) {
        if (null != mAlertDialog && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = new CloudPlayerDialog.Builder(this)
                .content(msg)
                .cancel(getResources().getString(R.string.sq_cloudplay_cancel))
                .cancelListener(new CloudPlayerDialog.DialogListener() {
                    @Override
                    public void onClick(AlertDialog alertDialog) {
                        alertDialog.dismiss();
                        mAlertDialog = null;
                    }
                })
                .confirm(getString(R.string.sq_cloudplay_confirm))
                .confirmListener(new CloudPlayerDialog.DialogListener() {
                    @Override
                    public void onClick(AlertDialog alertDialog) {
                        if (((CloudSdk) CloudSdk.getInstance()).getSdkConfig().isMultiplexing()) {
                            CloudAppClient.setKeepingTime(mKeepingTime);
                        }
                        CloudAppClient.stop();
                        finish();
                    }
                })
                .orientation(mOrientation)
                .build();
        mAlertDialog.show();
    }

    /**
     * Confirm asks the client to reboot and leaves the dialog and the screen as they are; the
     * outcomes are handled in onRebootSuccess and onRebootFailed.
     */
    private void alertRebootDialog(String msg) {
        if (null != mAlertDialog && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = new CloudPlayerDialog.Builder(this)
                .content(msg)
                .cancel(getResources().getString(R.string.sq_cloudplay_cancel))
                .cancelListener(new CloudPlayerDialog.DialogListener() {
                    @Override
                    public void onClick(AlertDialog alertDialog) {
                        alertDialog.dismiss();
                        mAlertDialog = null;
                    }
                })
                .confirm(getString(R.string.sq_cloudplay_confirm))
                .confirmListener(new CloudPlayerDialog.DialogListener() {
                    @Override
                    public void onClick(AlertDialog alertDialog) {
                        CloudAppClient.reboot();
                    }
                })
                .orientation(mOrientation)
                .build();
        mAlertDialog.show();
    }

    /**
     * Error dialog with one button; OK finishes the screen.
     */
    private void alertOkDialog(String msg) {
        if (null != mAlertDialog && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = new CloudPlayerDialog.Builder(this)
                .content(msg)
                .confirm(getString(R.string.sq_cloudplay_ok))
                .confirmListener(new CloudPlayerDialog.DialogListener() {
                    @Override
                    public void onClick(AlertDialog alertDialog) {
                        finish();
                    }
                })
                .orientation(mOrientation)
                .build();
        mAlertDialog.show();
    }

    /**
     * Uses the layout that has a reboot button. Reboot toasts a wait notice and requests a reboot
     * while the dialog stays up; back dismisses it and finishes.
     */
    private void alertOkRebootDialog(String msg) {
        if (null != mAlertDialog && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = new CloudPlayerDialog.Builder(this)
                .setDialogLayout(R.layout.custom_view_dialog_tip_reboot_ok_button)
                .content(msg)
                .confirm(getString(R.string.sq_cloudplay_reboot))
                .cancel(getString(R.string.sq_cloudplay_back))
                .cancelListener(new CloudPlayerDialog.DialogListener() {
                    @Override
                    public void onClick(AlertDialog alertDialog) {
                        alertDialog.dismiss();
                        finish();
                    }
                })
                .confirmListener(new CloudPlayerDialog.DialogListener() {
                    @Override
                    public void onClick(AlertDialog alertDialog) {
                        Toast.makeText(alertDialog.getContext(), "正在重启云机中，请稍等再试！", Toast.LENGTH_SHORT
                        ).show();
                        CloudAppClient.reboot();
                    }
                })
                .orientation(mOrientation)
                .build();
        mAlertDialog.show();
    }

    /**
     * Same actions as the exit dialog but with the hold-streaming text: confirm sets the keeping
     * time to mKeepingTime when multiplexing, then stops the client and finishes.
     */
    private void showAFKDialog(String msg) {
        if (null != mAlertDialog && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = new CloudPlayerDialog.Builder(this)
                .content(msg)
                .cancel(getResources().getString(R.string.sq_cloudplay_cancel))
                .cancelListener(new CloudPlayerDialog.DialogListener() {
                    @Override
                    public void onClick(AlertDialog dialog) {
                        dialog.dismiss();
                        mAlertDialog = null;
                    }
                })
                .confirm(getString(R.string.sq_cloudplay_confirm))
                .confirmListener(new CloudPlayerDialog.DialogListener() {
                    @Override
                    public void onClick(AlertDialog dialog) {
                        if (((CloudSdk) CloudSdk.getInstance()).getSdkConfig().isMultiplexing()) {
                            CloudAppClient.setKeepingTime(mKeepingTime);
                        }
                        CloudAppClient.stop();
                        finish();
                    }
                })
                .orientation(mOrientation)
                .build();
        mAlertDialog.show();
    }

    /**
     * Returns early if the screen is finishing or an idle dialog is already showing. The stream's
     * fragment is paused while the dialog is up and resumed on dismiss. The dismiss listener also
     * resets the countdown to IDLE_MAX_NUMBER and drops pending ticks, so every way the dialog
     * closes leaves the countdown clean.
     */
    private void showIdleDialog(String msg) {

        if (isFinishing()) {
            return;
        }
        if (mIdleShowing.get()) {
            Log.d(TAG, "===== showing not handle=====");
            return;
        }
        if (null != mAlertDialog && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = new CloudPlayerDialog.Builder(this)
                .content(msg)
                .cancel(getString(R.string.sq_cloudplay_continue_play))
                .cancelListener(new CloudPlayerDialog.DialogListener() {
                    @Override
                    public void onClick(AlertDialog dialog) {
                        //continue
                        dialog.dismiss();
                        mAlertDialog = null;
                        // Continue restarts the foreground idle timing from now.
                        resetForegroundIdleState();
                    }
                })
                .confirm(getString(R.string.sq_cloudplay_back))
                .confirmListener(new CloudPlayerDialog.DialogListener() {
                    @Override
                    public void onClick(AlertDialog dialog) {
                        // back and exit
                        if (((CloudSdk) CloudSdk.getInstance()).getSdkConfig().isMultiplexing()) {
                            // Back finishes the screen without calling CloudAppClient.stop(),
                            // unlike the exit dialog; with multiplexing the keeping time is set
                            // first.
                            CloudAppClient.setKeepingTime(mKeepingTime);
                        }
                        finish();
                    }
                })
                .orientation(mOrientation)
                .cancelable(true)
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mIdleShowing.set(false);
                        if (!isFinishing() && !isDestroyed() && mPlayerFragment != null) {
                            mPlayerFragment.onResume();
                        }
                        mCountDownMaxNumber.set(IDLE_MAX_NUMBER);
                        if (null != mHandler) {
                            mHandler.removeMessages(IDLE_DIALOG_COUNT_DOWN_MSG);
                        }
                    }
                })
                .build();
        mAlertDialog.show();
        //pause surfaceview when show idle dialog
        if (mPlayerFragment != null) {
            mPlayerFragment.onPause();
        }
        // Set after show(), and the first tick is due 1 s later; handleMessage checks each tick
        // against this flag.
        mIdleShowing.set(true);
        if (null != mHandler) {
            mHandler.sendEmptyMessageDelayed(IDLE_DIALOG_COUNT_DOWN_MSG, 1000);
        }
    }

    /**
     * Cancel closes the screen. Reopen runs the same connect path as onCreate with the original
     * extras, and shows a reload dialog if the stream's loading bar was last reported visible.
     */
    private void alertBackgroundIdleDialog(String msg) {
        if (null != mAlertDialog && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        closeReopenLoading();
        mAlertDialog = new CloudPlayerDialog.Builder(this)
                .content(msg)
                .cancel(getResources().getString(R.string.cancel))
                .cancelListener(new CloudPlayerDialog.DialogListener() {
                    @Override
                    public void onClick(AlertDialog alertDialog) {
                        alertDialog.dismiss();
                        mAlertDialog = null;
                        finish();
                    }
                })
                .confirm(getString(R.string.sq_cloudplay_reopen))
                .confirmListener(new CloudPlayerDialog.DialogListener() {
                    @Override
                    public void onClick(AlertDialog alertDialog) {
                        Log.i(TAG, "click reopen");
                        alertDialog.dismiss();
                        mAlertDialog = null;
                        handleConnect();
                        Log.i(TAG, "alertBackgroundIdleDialog  streaming loadingUi  " + mStreamingLoadingUIVisibleOrGone);
                        if (mStreamingLoadingUIVisibleOrGone == View.VISIBLE) {
                            //显示加载提示框
                            mReopenLoadingDialog = DialogUtils.showLoadingDialog(
                                    alertDialog.getContext(),
                                    getString(R.string.sq_cloudplay_reopen_cloudphone));
                        }
                    }
                })
                .orientation(mOrientation)
                .build();
        mAlertDialog.show();
    }


    private void terminate(int resultCode) {
        // With multiplexing the keeping time is set to 0 before the client is stopped and the
        // screen finished.
        if (((CloudSdk) CloudSdk.getInstance()).getSdkConfig().isMultiplexing()) {
            CloudAppClient.setKeepingTime(0);
        }
        CloudAppClient.stop();
        finish();
    }

    @Override
    public void onClick(View view) {
        if (null == view) return;
        if (null != mFloatMenuCtrlPanel) {
            mFloatMenuCtrlPanel.upLayerClickedEvent(view);
        }
        StartConfig startConfig = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        boolean consume = false;
        if (startConfig != null && startConfig.getListener() != null) {
            consume = startConfig.getListener().onMenuClick(this, view);
        }
        Log.d(TAG, "======== handleClickEvent =======" + consume);
        if (consume) return;
        int viewId = view.getId();
        if (viewId == R.id.sq_cloudplay_ctrl_panel_btn_exit) {
            Log.d(TAG, "click exit");
            alertExitDialog(getString(R.string.sq_cloudplay_sure_exit));
        } else if (viewId == R.id.sq_cloudplay_ctrl_panel_btn_holdstreaming) {
            Log.d(TAG, "click holdStreaming");
            showAFKDialog(getString(R.string.sq_cloudplay_holdstreaming_exit_tips));
        } else if (viewId == R.id.sq_cloudplay_ctrl_panel_btn_showrtt) {
            Log.d(TAG, "click show rtt");
        } else if (viewId == R.id.sq_cloudplay_ctrl_panel_btn_reboot) {
            Log.d(TAG, "click show rtt");
            alertRebootDialog(getString(R.string.sq_cloudplay_reboot));
        } else if (viewId == R.id.sq_cloudplay_ctrl_panel_btn_desktop) {
            Log.d(TAG, "click back desktop");
            CloudAppClient.sendKeyHomeEvent();
            hideFloatPanel();
        } else if (viewId == R.id.sq_cloudplay_ctrl_switch_device_clicked) {
            //点击切换不弹窗
            Log.d(TAG, "click selected switch device ");
            // Clears the running flag before finishing, with no exit dialog.
            reset();
            finish();
        } else if (viewId == R.id.sq_cloudplay_ctrl_panel_btn_modifydevicename) {
            Log.d(TAG, "click modify device name");
        } else if (viewId == R.id.sq_cloudplay_ctrl_panel_btn_samescreen) {
            Log.d(TAG, "click same screen");
            shareTphd(view.getContext());
        } else if (viewId == R.id.sq_cloudplay_ctrl_panel_btn_upload) {

            // The upload button does nothing without a StartConfig. With the test option on, a
            // local app picker opens; otherwise the listener gets onUploadLocalApps.
            if (null == startConfig) return;
            //测试菜单，测试代码
            Log.d(TAG, "click upload app - isEnableUploadAppTest " + startConfig.isEnableUploadAppTest());
            if (startConfig.isEnableUploadAppTest()) {
                uploadApk(view);
            } else if (startConfig.getListener() != null) {
                JSONObject extraJson = new JSONObject();
                try {
                    extraJson.putOpt("action", "onUploadLocalApps");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                startConfig.getListener().onMessage(200, extraJson.toString());
            } else {
                Log.d(TAG, " onclick btn_upload onUploadLocalApps startConfig is null or listener is null");
            }

        } else if (viewId == R.id.cloud_player_space_view) {
            Log.d(TAG, "click nothing then hide float pannel ");
            hideFloatPanel();
        } else if (viewId == R.id.sq_cloudplay_ctrl_panel_btn_sys_nav_bar) {
            // Toggles the rotation widget and the nav bar together and marks the button selected
            // while the widget shows. Player margins are recomputed in a post, after the nav bar
            // has laid out, and the new state is stored per device: 1 when the nav bar is hidden,
            // 0 when it is shown.
            Log.d(TAG, "click btn sys_nav_bar ");
            if (null != mRotationWidget && !mRotationWidget.isShown()) {
                mRotationWidget.setVisibility(View.VISIBLE);
                view.setSelected(true);
            } else {
                if (null != mRotationWidget) mRotationWidget.setVisibility(View.GONE);
                view.setSelected(false);
            }
            if (null != mNavigatorBarWidget) {
                mNavigatorBarWidget.toggleHideOrShow(-1);
                mNavigatorBarWidget.post(() -> {
                    adjustPlayer();
                });
                if (null != mNavigatorBarWidget) {
                    SpConst.putUserNavBarState(this, mCurUserPhoneId, !mNavigatorBarWidget.isShown() ? 1 : 0);
                }
            }
            hideFloatPanel();
        } else if (viewId == R.id.sq_cloudplay_ctrl_sys_nav_bar_home) {
            CloudAppClient.sendKeyHomeEvent();
        } else if (viewId == R.id.sq_cloudplay_ctrl_sys_nav_bar_back) {
            CloudAppClient.sendKeyBackEvent();
        } else if (viewId == R.id.sq_cloudplay_ctrl_sys_nav_bar_tasks) {
            CloudAppClient.sendKeyTasksEvent();
        }
    }

    /**
     * Does nothing when the panel is hidden; otherwise it clicks the panel's float view so the
     * panel closes through its own click handler.
     */
    private void hideFloatPanel() {
        if (mFloatMenuCtrlPanel.isShown()) {
            View v = mFloatMenuCtrlPanel.findViewById(R.id.sq_cloudplay_ctrl_panel_float);
            v.callOnClick();
        }
    }

    /**
     * Shows a popup list of the cached installed apps. Picking one requests an INSTALL upload of
     * that app's package and path through CloudSdk and closes the popup; an empty list only shows
     * a toast.
     */
    private void uploadApk(View anchor) {
        final List<String> strings = getPkgList();
        if (strings == null || strings.isEmpty()) {
            Toast.makeText(this, R.string.sq_cloudplay_not_exist_app_list, Toast.LENGTH_SHORT).show();
            return;
        }
        //构造View
        FrameLayout contentView = new FrameLayout(this);
        // Translucent backdrop, with a low alpha byte in the ARGB value, behind the list.
        contentView.setBackgroundColor(0x4fced1ce);
        Log.d(TAG, "=======strings=======" + strings.toString());
        ListView listView = new ListView(this);
        listView.setBackgroundColor(Color.WHITE);
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return strings.size();
            }

            @Override
            public Object getItem(int position) {
                return strings.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) View.inflate(CloudPlayerActivity.this, android.R.layout.simple_list_item_1, null);
                // Shows the label, which is the second comma field of the cached
                // "package,label,path" entry.
                textView.setText(strings.get(position).split(",")[1]);
                return textView;
            }
        });
        contentView.addView(listView, -1, -2);

        Button closeView = new Button(this);
        closeView.setBackgroundResource(R.mipmap.sq_ic_input_close_dark);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(com.sq.sdk.zennorio.Utils.dip2px(this, 60), com.sq.sdk.zennorio.Utils.dip2px(this, 60));
        layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        closeView.setPadding(0, 0, com.sq.sdk.zennorio.Utils.dip2px(this, 100), com.sq.sdk.zennorio.Utils.dip2px(this, 100));
        closeView.setLayoutParams(layoutParams);
        contentView.addView(closeView);

        // -1 width and -2 height give full width and wrapped height.
        final PopupWindow popupWindow = new PopupWindow(contentView, -1, -2);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, String> param = new HashMap<>();
                String[] fields = strings.get(position).split(",");
                // the label between them may hold commas: the path is the last field
                param.put(fields[0], fields[fields.length - 1]);
                // For example, "com.a,My, Game,/data/app/x.apk" maps com.a to /data/app/x.apk,
                // while the toast shows only "My".
                CloudSdk.getInstance().requestUploadApps("INSTALL", param);
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                Toast.makeText(CloudPlayerActivity.this, getString(R.string.sq_cloudplay_upload_app_begin) + fields[1], Toast.LENGTH_SHORT).show();
            }
        });

        popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });
    }

    /**
     * Cache of "package,label,sourceDir" strings, filled on first use and kept for the life of the
     * screen.
     */
    private List<String> packages = new ArrayList<>();

    /**
     * Filled only while empty, so the installed-app scan runs once per screen unless it found
     * nothing. Any error stops the scan and returns what was gathered so far.
     */
    private List<String> getPkgList() {
        if (packages == null || packages.isEmpty()) {
            try {
                PackageManager pm = getPackageManager();
                List<PackageInfo> packageInfos = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES);
                for (PackageInfo info : packageInfos) {
                    String packageInfoItem = String.format("%s,%s,%s", info.packageName, info.applicationInfo.loadLabel(pm).toString(), info.applicationInfo.sourceDir);
                    if (isSystemApp(info)) {
                        continue;
                    }
                    packages.add(packageInfoItem);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return packages;
    }


    /**
     * Tests the application's flags; apps for which this returns true are left out of the upload
     * list.
     */
    private boolean isSystemApp(PackageInfo pi) {
        boolean isSysApp = (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1;
        boolean isSysUpd = (pi.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 1;
        return isSysApp || isSysUpd;
    }

    @Override
    public void onShown(boolean visible) {
        // The space view shows only while the panel does, so taps outside the panel reach it and
        // hide the panel; INVISIBLE rather than GONE keeps its place in the layout.
        mSpaceView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void makeCallbackMessage(String action, int status, String message) {
        makeCallbackMessage(action, status, message, null);
    }

    /**
     * Every notice goes out with code 200 as {action, status, message, bundle}; with no extras,
     * org.json's put of null drops the bundle key. Without a listener nothing is sent, and a JSON
     * error is printed and dropped.
     */
    private void makeCallbackMessage(String action, int status, String message, Bundle extras) {
        try {
            StartConfig startConfig = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
            if (startConfig != null && startConfig.getListener() != null) {
                JSONObject jo = new JSONObject();
                jo.put("action", action);
                jo.put("status", status);
                jo.put("message", message);
                jo.put("bundle", extras);

                if (startConfig.getListener() != null) {
                    startConfig.getListener().onMessage(200, jo.toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the share link from the share base, the serial from CloudAppClient.share(), the
     * package and the user token. Serial S1, package com.a and token T give the base followed by
     * s=S1&p=com.a&k=&t=T. Returns null without a StartConfig.
     */
    private String createTphdShareData() {
        StartConfig startConfig = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        if (startConfig == null) {
            return null;
        }
        String userLoginToken = startConfig.getuToken();
        String serialNo = CloudAppClient.share();
        return String.format("%ss=%s&p=%s&k=&t=%s", SHARE_URL, serialNo, mPkg, userLoginToken);
    }

    /**
     * Builds the same link as createTphdShareData and shows it as a 300 px QR code in a dialog
     * with copy and close buttons; copy puts the link on the clipboard and toasts.
     */
    private void shareTphd(Context context) {
        StartConfig startConfig = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        if (startConfig == null) {
            return;
        }
        String userLoginToken = startConfig.getuToken();
        String serialNo = CloudAppClient.share();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        String text = String.format("%ss=%s&p=%s&k=&t=%s", SHARE_URL, serialNo, mPkg, userLoginToken);
        intent.putExtra(Intent.EXTRA_TEXT, text);

        final Dialog alertDialog = new Dialog(context, R.style.AcsDialog);
        View child = View.inflate(context, R.layout.sq_view_qrcode, null);
        alertDialog.setContentView(child);

        alertDialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
        alertDialog.getWindow().setGravity(Gravity.CENTER);
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Not focusable, so key events keep going to the activity and not to the dialog.
        alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        ImageView imgClose = child.findViewById(R.id.close);
        ImageView imgCode = child.findViewById(R.id.sq_qr_code);
        TextView txtCpy = child.findViewById(R.id.sq_copy_address);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        Bitmap qrCodeBitmap = CodeUtils.createQRCode(text, 300);
        imgCode.setImageBitmap(qrCodeBitmap);

        txtCpy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboardManager.setPrimaryClip(ClipData.newPlainText(context.getResources().getString(R.string.sq_cloudplay_share_link), text));
                Toast.makeText(context, context.getResources().getString(R.string.sq_cloudplay_share_link_copied), Toast.LENGTH_SHORT).show();
            }
        });
        alertDialog.show();
    }

    /**
     * A state stored for the device wins: 0 shows the nav bar and the rotation widget, and 1 hides
     * them. With nothing stored, the StartConfig default decides, and something changes only when
     * that default asks for the bar. Both paths recompute margins after layout and store the
     * resulting state.
     */
    private void openSysNavigatorBarInDefault() {
        StartConfig config = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        if (config == null) return;
        int localState = SpConst.getUserNavigatorBarState(this, config.getUserPhoneId());
        // -1: no state stored locally yet
        if (localState != -1) {
            Log.i(TAG, "openSysNavigatorBar from local state " + localState);
            boolean show = localState == 0;
            int visible = show ? View.VISIBLE : View.GONE;
            mRotationWidget.setVisibility(visible);
            mNavigatorBarWidget.toggleHideOrShow(visible);
            mNavigatorBarWidget.post(() -> {
                adjustPlayer();
            });
            if (null != mNavigatorBarWidget) {
                SpConst.putUserNavBarState(this, mCurUserPhoneId, !mNavigatorBarWidget.isShown() ? 1 : 0);
            }
        } else {
            if (config.isOpenSysBarInDefault()) {
                Log.i(TAG, "openSysNavigatorBar In Default ");
                mRotationWidget.setVisibility(View.VISIBLE);
                mNavigatorBarWidget.toggleHideOrShow(-1);
                mNavigatorBarWidget.post(() -> {
                    adjustPlayer();
                });
                if (null != mNavigatorBarWidget) {
                    SpConst.putUserNavBarState(this, mCurUserPhoneId, !mNavigatorBarWidget.isShown() ? 1 : 0);
                }
            }
        }
    }


    /**
     * Keeps the player clear of the nav bar. In portrait the bottom margin equals the bar's height
     * while the bar is shown, and in landscape the right margin does; a hidden bar gives 0. For
     * example, a shown 144 px bar in landscape sets rightMargin 144 and bottomMargin 0.
     */
    private void adjustPlayer() {
        if("cloudapp".equals(mCloudMachineType)){
            return;
        }
        if (null == mPlayerFragment) return;
        View view = mPlayerFragment.getView();
        if (view == null) return;
        Log.i(TAG, "adjust sysbar");
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            if (Configuration.ORIENTATION_PORTRAIT == mOrientation) {
                ((ViewGroup.MarginLayoutParams) lp).bottomMargin = mNavigatorBarWidget.isShown() ? mNavigatorBarWidget.getHeight() : 0;
                ((ViewGroup.MarginLayoutParams) lp).rightMargin = 0;
            } else {
                ((ViewGroup.MarginLayoutParams) lp).bottomMargin = 0;
                ((ViewGroup.MarginLayoutParams) lp).rightMargin = mNavigatorBarWidget.isShown() ? mNavigatorBarWidget.getHeight() : 0;
            }
        }
        mPlayerFragment.getView().setLayoutParams(lp);
    }

    /**
     * Foreground idle detection needs both a non-zero idleTime extra and Constants.isBoxRTSA();
     * otherwise every idle-timing method below does nothing.
     */
    private boolean isEnableForegroundIdle() {
        if (mIdleForegroundTimeout == 0) {
            Log.i(TAG, "mIdleForegroundTimeout = " + mIdleForegroundTimeout);
            return false;
        }
        if (Constants.isBoxRTSA()) {
            return true;
        }
        return false;
    }

    /**
     * Latches after one idle report, so the check raises onUserIdle once per idle period; a check
     * that sees recent input, or resetForegroundIdleState, clears it.
     */
    private boolean isEntryForegroundIdle = false;

    /**
     * Runs every mIdleForegroundTimeout seconds and compares the time since the last input with
     * the timeout. With a 60 s timeout and the last input 75 s ago, 75 >= 60 raises onUserIdle
     * once; it fires again only after the latch is cleared.
     */
    private Runnable mTaskForegroundIdleDetect = new Runnable() {
        @Override
        public void run() {
            long timePeriod = System.currentTimeMillis() - mIdleLastUpdateTime;
            int timePeriodSecond = (int) timePeriod / 1000;
            Log.i(TAG, "timePeriod = " + timePeriod + ", timePeriodSecond " + timePeriodSecond);
            if (timePeriodSecond >= mIdleForegroundTimeout) {
                Log.i(TAG, "isEntryForegroundIdle = " + isEntryForegroundIdle);
                if (!isEntryForegroundIdle) {
                    isEntryForegroundIdle = true;
                    onUserIdle();
                }
            } else {
                isEntryForegroundIdle = false;
            }
            mHandler.postDelayed(mTaskForegroundIdleDetect, mIdleForegroundTimeout * 1000);
        }
    };

    /**
     * Starts timing from now and schedules the first check one full timeout ahead.
     */
    private void startForegroundIdleDetect() {
        if (isEnableForegroundIdle()) {
            Log.i(TAG, "startForegroundIdleDetect");
            updateUserActionIdleTime();
            resetForegroundIdleState();
            mHandler.postDelayed(mTaskForegroundIdleDetect, mIdleForegroundTimeout * 1000);
        }
    }

    private void stopForegroundIdleDetect() {
        if (isEnableForegroundIdle()) {
            Log.i(TAG, "stopForegroundIdleDetect");
            resetForegroundIdleState();
            mHandler.removeCallbacks(mTaskForegroundIdleDetect);
        }
    }

    private void resetForegroundIdleState() {
        Log.i(TAG, "resetForegroundIdleState");
        isEntryForegroundIdle = false;
        updateUserActionIdleTime();
    }

    /**
     * Called on every key, touch and shortcut event; it records the time only when foreground idle
     * detection is on.
     */
    public void updateUserActionIdleTime() {
        if (isEnableForegroundIdle()) {
            mIdleLastUpdateTime = System.currentTimeMillis();
        }
    }

    /**
     * Static, so callbacks here can clear the running flag without an instance; a second call does
     * nothing.
     */
    public static void reset() {
        if (sIsServiceRunning.get()) {
            Log.i("CloudPlayerActivity", "=== reset === ");
            sIsServiceRunning.set(false);
        }
    }
}
