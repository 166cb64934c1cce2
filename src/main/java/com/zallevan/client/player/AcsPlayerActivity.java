/*
 * Full-screen activity that hosts the cloud player. onCreate reads the launch extras, builds the
 * views, binds the PlayerFragment to the shared AcsPlayerService, then polls for the user slot and
 * starts the loading view. Player events arrive as Messages on one Handler, and handleMessage
 * turns them into loading, orientation, profile, countdown, retry and exit behaviour. Key, motion
 * and gamepad input goes either to the local UI or to the remote session through the fragment and
 * AcsInputEx. Every exit path, whether a dialog, a double back press or a player message, ends in
 * exitPlayer, which releases the service before finishing.
 */
package com.zallevan.client.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.utils.Utils;
import com.zallevan.client.utils.notch.NotchScreenManager;
import com.zallevan.client.widget.AuthLayout;
import com.zallevan.client.widget.CloudAppLoadingView;
import com.zallevan.client.widget.HorizontalControlLayout;
import com.cylara.acsdk.adapter.AcsAdapter;
import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.widget.PlayerFragment;
import com.cylara.utils.AppContext;
import com.cylara.utils.BSLog;
import com.cylara.utils.Logger;
import com.sq.sdk.zennorio.R;
import com.ixdevia.client.playerextra.gamepad.GamepadHandler;
import ixdevia.player.SdkContext;

import org.json.JSONObject;

public final class AcsPlayerActivity extends Activity implements Handler.Callback, View.OnClickListener,
        GamepadHandler.Callback {

    private PlayerFragment playerFragment;
    private AuthLayout authLayout;
    private Slot slot;
    private LinearLayout userListLayout;
    private FrameLayout userListContainer;
    private TextView profileInfoText;
    private TextView countdownText;
    private View spaceView;
    private CloudAppLoadingView loadingView;
    private Handler handler;
    private LinearLayout loadingProgressContainer;
    private TextView shareButton;
    private TextView exitButton;
    /**
     * Shown only when the show_menu extra was true at launch, and repositioned on every
     * orientation change.
     */
    HorizontalControlLayout menuControlLayout;
    private CloudDialog exitDialog;

    /**
     * Time of the press that opened the current exit window. A value of 0 means no press yet,
     * which makes the first press always show the toast.
     */
    private long lastBackPressTime = 0;
    /**
     * A value of -1 means no orientation has been applied yet, so the first setOrientation call
     * always takes effect.
     */
    private int orientation = -1;
    private boolean fastLaunch = false;
    private boolean showProfile;
    private boolean showMenu;
    /**
     * Built at most once and never cleared, so only the first error reaches the user as a dialog;
     * later ones are only logged.
     */
    private CloudDialog expiredDialog;
    private GamepadHandler gamepadHandler = null;
    private String pkgName;

    /**
     * Restores the current and previous slot lists from preferences, each stored as Base64 of a
     * JSON object, and hands them to the auth layout. Every step has its own try block, so a bad
     * entry under one key does not stop the other. If decoding fails, the stored string is kept
     * and parsed as JSON as it is; a failure there is logged and skipped.
     */
    private void loadSlotsInfo() {
        String slotsInfo = SdkContext.getPrefs().getString("slots_info", "");
        String slotsInfoOld = SdkContext.getPrefs().getString("slots_info_old", "");
        if (!TextUtils.isEmpty(slotsInfo) || !TextUtils.isEmpty(slotsInfoOld)) {
            try {
                slotsInfo = new JSONObject(new String(Base64.decode(slotsInfo.getBytes(), Base64.DEFAULT))).toString();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
                slotsInfoOld = new JSONObject(new String(Base64.decode(slotsInfoOld.getBytes(), Base64.DEFAULT))).toString();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            Logger.info("AcsPlayerActivity", "AuthLayout slotsInfo == " + slotsInfo);
            Logger.info("AcsPlayerActivity", "AuthLayout slotsInfoOld == " + slotsInfoOld);
            try {
                if (!TextUtils.isEmpty(slotsInfo)) {
                    Logger.info("AcsPlayerActivity", "AuthLayout slotsInfo  addUsers");
                    this.authLayout.addUsers(new JSONObject(slotsInfo));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (!TextUtils.isEmpty(slotsInfoOld)) {
                    Logger.info("AcsPlayerActivity", "AuthLayout slotsInfoOld  addUsersOld");
                    this.authLayout.addUsersOld(new JSONObject(slotsInfoOld));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Exits only when two presses land less than 1500 ms apart. Example: the first press shows the
     * toast and records time T. A press at T+1200 exits. A press at T+1800 only moves the recorded
     * time, with no toast. A press at T+2500 shows the toast again.
     */
    private void handleBackPress() {
        long currentTimeMillis = System.currentTimeMillis();
        if (this.lastBackPressTime <= 0 || currentTimeMillis - this.lastBackPressTime >= 1500) {
            if (currentTimeMillis - this.lastBackPressTime <= 2000) {
                this.lastBackPressTime = currentTimeMillis;
                return;
            }
            Toast.makeText(this, getResources().getString(R.string.double_click2exit), Toast.LENGTH_SHORT).show();
            this.lastBackPressTime = currentTimeMillis;
            return;
        }
        exitPlayer(0);
    }

    /**
     * Must run after initViews, because setOrientation moves menuControlLayout and loadUserInfo
     * uses authLayout and the handler.
     */
    final void initSession() {
        setOrientation(AcsPlayerService.getInstance().getOrientation());
        loadUserInfo();
    }

    private void initAnchorButtons() {
        this.shareButton = findViewById(R.id.anchor_share);
        this.exitButton = findViewById(R.id.anchor_exit);
        this.shareButton.setOnClickListener(this);
        this.exitButton.setOnClickListener(this);
    }

    /**
     * Polls the adapter once a second through LoadUserInfoTask until it returns a slot with a
     * non-empty uid. Only then are the auth layout, the saved slot lists and the anchor buttons
     * set up, so the anchor buttons have no listeners before that. The slot field is assigned
     * inside the first log call.
     */
    final void loadUserInfo() {
        Logger.info("AcsPlayerActivity", String.format(" userinfo = %s begin ", this.slot = AcsAdapter.getInstance().getSlotInfo()));
        if (this.slot != null && !TextUtils.isEmpty(this.slot.uid)) {
            Logger.info("AcsPlayerActivity", String.format(" userinfo = %s end ", this.slot));
            this.authLayout.setup(this.handler, this.userListLayout, this.slot, null);
            loadSlotsInfo();
            initAnchorButtons();
            return;
        }
        // The slot is not ready yet; try again later.
        this.handler.postDelayed(new LoadUserInfoTask(this), 1000L);
    }

    /**
     * Binds the fragment to the AcsPlayerService singleton and gives the loading view the activity
     * handler, so the handler must already exist. The user list is inflated without a parent, and
     * only its inner list is passed to the auth layout.
     */
    private void initViews() {
        this.menuControlLayout = findViewById(R.id.menu_control_container);
        this.spaceView = findViewById(R.id.space_view);
        this.countdownText = findViewById(R.id.time_countdown);
        this.spaceView.setOnTouchListener(new SpaceTouchListener(this));
        this.playerFragment = (PlayerFragment) getFragmentManager().findFragmentById(R.id.fragment_player);
        this.playerFragment.bindPlayer(AcsPlayerService.getInstance());
        this.playerFragment.setCallback(this);
        getFragmentManager().beginTransaction().show(this.playerFragment).commit();
        this.authLayout = findViewById(R.id.user_list_portrait);
        this.userListContainer = (FrameLayout) View.inflate(this, R.layout.view_user_list, null);
        this.userListLayout = this.userListContainer.findViewById(R.id.user_list);
        this.loadingView = findViewById(R.id.loading_container);
        this.loadingView.setFastLaunch(this.fastLaunch);
        Logger.info("AcsPlayerActivity", " ======setHandler===== ");
        this.loadingView.setHandler(this.handler);
        this.loadingProgressContainer = findViewById(R.id.loading_progress_text_container);
        this.profileInfoText = findViewById(R.id.profile_info);
        this.profileInfoText.setVisibility(this.showProfile ? View.VISIBLE : View.GONE);
        NotchScreenManager.getInstance().adjustDrawRect(this.profileInfoText);
    }

    /**
     * Null content makes showExitConfirm fall back to the default exit tip.
     */
    private void requestExit() {
        showExitConfirm(null);
    }

    /**
     * Does nothing unless the show_menu extra was true at launch.
     */
    private void showMenuControl() {
        if (!this.showMenu) {
            return;
        }
        this.menuControlLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Mutes the service before the loading view starts; this method does not unmute it.
     */
    private void startPlayer() {
        AcsPlayerService.getInstance().mute(true);
        this.loadingView.startLoading();
    }

    /**
     * Shows a non-cancelable dialog with one button whose listener receives the code and the
     * message. Nothing is shown if a dialog was already built or the activity is finishing or
     * destroyed.
     */
    private void showErrorDialog(int code, String errMsgs) {
        if (this.expiredDialog != null) {
            Logger.warn("AcsPlayerActivity", "Already pop exit dialog!");
        } else if (isFinishing() || isDestroyed()) {
            Logger.warn("AcsPlayerActivity", "Activity is not active, no handle");
        } else {
            Logger.warn("AcsPlayerActivity", "Activity is not active, no handle");
            this.expiredDialog = new CloudDialog.Builder(this).setConfirmText(getResources().getString(R.string.dialog_know)).setConfirmListener(new DialogClickListener(this, code, errMsgs)).setContent(errMsgs).setCancelable(false).build();
            this.expiredDialog.show();
        }
    }

    /**
     * Always reports the event as consumed, whatever the fragment does with it.
     */
    private boolean forwardKeyEvent(KeyEvent keyEvent) {
        this.playerFragment.dispatchKeyEvent(keyEvent);
        return true;
    }

    /**
     * Motion events are offered to the gamepad handler first and reach the normal chain only if it
     * does not consume them. The handler stays null until the end of onCreate.
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent paramMotionEvent) {
        if (this.gamepadHandler != null && this.gamepadHandler.dispatchGenericMotionEvent(paramMotionEvent)) {
            return true;
        }
        return super.dispatchGenericMotionEvent(paramMotionEvent);
    }

    /**
     * Back and volume keys get normal local handling but return false. Other keys go first to the
     * gamepad handler, then to the remote player when no view has focus, and otherwise to the
     * focused local view.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent paramKeyEvent) {
        if (paramKeyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK || paramKeyEvent.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN || paramKeyEvent.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
            super.dispatchKeyEvent(paramKeyEvent);
            return false;
        }
        View localView = getCurrentFocus();
        if (this.gamepadHandler != null && this.gamepadHandler.dispatchKeyEvent(paramKeyEvent)) {
            return true;
        }
        if (localView == null) {
            return forwardKeyEvent(paramKeyEvent);
        }
        return super.dispatchKeyEvent(paramKeyEvent);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Resets the shared Resources configuration to defaults on every call, so everything read
     * through this activity ignores user settings such as font scale.
     */
    @Override
    public Resources getResources() {
        Resources localResources = super.getResources();
        Configuration localConfiguration = new Configuration();
        localConfiguration.setToDefaults();
        localResources.updateConfiguration(localConfiguration, localResources.getDisplayMetrics());
        return localResources;
    }

    /**
     * Runs on the main thread through the handler built in onCreate. Every code returns true,
     * including unknown ones, except the 1201 branches that defer to a retry or carry no message.
     */
    @Override
    public boolean handleMessage(Message message) {
        int arg = message.arg1;
        Logger.info("AcsPlayerActivity", "==== handleMessage =====" + message.what + " code is " + arg);
        switch (message.what) {
            case 11:
                CallbackDispatcher.sendActivityMessage(this, message.obj.toString());
                return true;
            case 1200:
                Logger.info("AcsPlayerActivity", "MSGID_UI_EXIT");
                exitPlayer(0);
                return true;
            case 1217:
                exitPlayer(0);
                return true;
            case 1209:
                Logger.info("MSGID_UI_SLOTS_INFO", "" + message.obj);
                this.authLayout.addUsers((JSONObject) message.obj);
                return true;
            // All three codes only end the loading animation.
            case 5:
            case 32:
            case 1202:
                this.loadingView.finishLoading();
                return true;
            case 1210:
                Logger.info("MSGID_UI_ORIENTATION", "" + message.arg1);
                setOrientation(message.arg1);
                return true;
            case 5013:
                showMenuControl();
                return true;
            case 5014:
                Logger.info("AcsPlayerActivity", "waiting reconnect");
                return true;
            // The profile string is parsed once for the on-screen text and the menu, and the raw
            // string is also passed to the dispatcher.
            case 1206:
                JSONObject profile = CallbackDispatcher.parseProfile((String) message.obj);
                CallbackDispatcher.dispatchProfileReceived((String) message.obj);
                this.profileInfoText.setText(profile.toString());
                this.menuControlLayout.setProfile(profile.toString());
                return true;
            // A retry applies when either the last recorded code or this one is retryable and the
            // helper still allows retries. The retry is scheduled and the terminated flag cleared
            // only if the service is not already playing. In both cases the termination is not
            // reported.
            case 1201:
                String errorMessage = (String) message.obj;
                boolean isRetry = (RetryHelper.getInstance().isRetryCode(RetryHelper.getInstance().getLastRetryCode())
                        || RetryHelper.getInstance().isRetryCode(message.arg1)) && RetryHelper.getInstance().shouldRetry();
                Logger.info("AcsPlayerActivity", String.format("===handleTermination code is %s , message is %s== retrying is %s  setup state is %s ", arg, errorMessage, RetryHelper.getInstance().isRetrying(), AcsPlayerService.getInstance().isInitialized()));
                if (isRetry) {
                    if (!AcsPlayerService.getInstance().isStreamPlaying()) {
                        CallbackDispatcher.handleFailure(arg, !TextUtils.isEmpty(errorMessage) ? String.valueOf(errorMessage) : "");
                        AcsPlayerService.getInstance().setTerminated(false);
                    }
                    Logger.info("AcsPlayerActivity", String.format(" retrying , no handle "));
                    return false;
                }
                // Without a retry the termination is always reported, but the error dialog appears
                // only when there is message text.
                CallbackDispatcher.sendFailureToUi(arg, errorMessage);
                Logger.info("AcsPlayerActivity", "MSGID_UI_TERMINATE" + message.obj);
                if (TextUtils.isEmpty(errorMessage)) {
                    Logger.info("AcsPlayerActivity", "errorMessage is null" + message.obj);
                    return false;
                }
                this.loadingView.onError(errorMessage);
                showErrorMessage(errorMessage);
                return true;
            case 1208:
                CallbackDispatcher.parseResolution(message.obj.toString());
                return true;
            // obj is the remaining time as a Long. It is formatted into the HTML countdown string,
            // and the countdown text is made visible (0 is VISIBLE).
            case 5012:
                CallbackDispatcher.sendExpired(this, ((Long) message.obj).longValue());
                this.countdownText.setVisibility(0);
                this.countdownText.setText(Html.fromHtml(String.format(getString(R.string.expired_time_text), Utils.formatDuration(((Long) message.obj).longValue()))));
                return true;
            case 5009:
                if (this.countdownText != null) {
                    this.countdownText.setVisibility(View.GONE);
                }
                return true;
            case 5021006:
                showErrorDialog(5021006, getResources().getString(R.string.expired_end));
                return true;
            // obj is a JSON string. When its from.permissions.control equals 1, from.token is sent
            // for audit. A missing from object throws inside the try and is only logged. The case
            // then falls into default and returns true.
            case 10003:
                try {
                    String token = new JSONObject((String) message.obj).optJSONObject("from").optString("token");
                    JSONObject permissionStatus = new JSONObject((String) message.obj).optJSONObject("from").optJSONObject("permissions");
                    if (permissionStatus.optInt("control") == 1) {
                        CloudAppClient.rightsAudit("control", token, 1, "AUDITOR");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            default:
                return true;
        }
    }

    /**
     * While the cloud app is playing, Back is sent to the remote side as key code 4
     * (KEYCODE_BACK). Otherwise it uses the local double-press exit.
     */
    @Override
    public void onBackPressed() {
        if (CloudAppClient.isPlaying()) {
            AcsInputEx.sendKeyPress(KeyEvent.KEYCODE_BACK);
        } else {
            handleBackPress();
        }
    }

    /**
     * Share ids pass menu code 2001 to the client callback, if one is registered. Exit ids open
     * the exit confirmation.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        CloudAppClient.Callback callback = CallbackDispatcher.getCallback();
        if (id == R.id.anchor_share || id == R.id.float_share) {
            if (callback != null) {
                callback.onMenuOnClick(this, 2001);
            }
        } else if (id == R.id.audience_exit || id == R.id.anchor_exit || id == R.id.float_quit) {
            requestExit();
        }
    }

    /**
     * Order matters: extras first, then the handler, views, session and loading. The gamepad
     * handler comes last, so input before that point bypasses it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acsplayer);
        NotchScreenManager.getInstance().setDisplayInNotch(this);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // These extras must be read before initViews, which uses fastLaunch and showProfile.
        this.fastLaunch = extras.getBoolean("fastLaunch", false);
        this.showMenu = extras.getBoolean("show_menu", false);
        this.showProfile = extras.getBoolean("show_profile", false);
        setRequestedOrientation(extras.getInt("orientation", 0));
        Logger.info("AcsPlayerActivity", "========mFastLaunch=====" + this.fastLaunch);
        BSLog.useDefaultLogger();
        // The handler must exist before initViews and initSession, which both hand it on or post
        // to it.
        this.handler = new Handler(this);
        Logger.info("AcsPlayerActivity", "AcsPlayerActivity onCreate ");
        initViews();
        initSession();
        startPlayer();
        this.pkgName = extras.getString("pkgName", "");
        this.gamepadHandler = new GamepadHandler(AppContext.getContext(), this.pkgName, this);
    }

    /**
     * we need release something before destroyed
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing queued messages and callbacks stops a pending LoadUserInfoTask or
        // ImmersiveModeTask from running against a destroyed activity.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            this.handler = null;
        }
        if (this.loadingView != null) {
            this.loadingView.onDetached();
        }
    }

    /**
     * Gamepad callback: raw input bytes from the given offset go straight to the remote session.
     */
    @Override
    public void onInputEvent(byte[] bytes, int offset) {
        AcsInputEx.handleInput(bytes, offset);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Immersive mode is applied in a posted task, which runs on a later main-thread pass.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        handler.post(new ImmersiveModeTask(this));
    }

    /**
     * Starts the activity from the application context, which needs FLAG_ACTIVITY_NEW_TASK
     * (268435456). The bundle must carry the extras that onCreate reads.
     */
    public static void launch(Bundle bundle) {
        Context appContext = AppContext.getContext();
        Intent intent = new Intent(appContext, AcsPlayerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtras(bundle);
        appContext.startActivity(intent);
    }

    /**
     * Releases the shared service first, then finishes with the fade transition set in finish.
     */
    final void exitPlayer(int code) {
        AcsPlayerService.getInstance().closeAndTerminate();
        finish();
    }

    /**
     * Any open exit dialog is dismissed first so only one is shown. Empty content falls back to
     * the exit tip, and the dialog is built with the current orientation.
     */
    private void showExitConfirm(String str) {
        if (this.exitDialog != null) {
            this.exitDialog.dismiss();
        }
        String title = getResources().getString(R.string.dialog_title);
        String exitTip = getResources().getString(R.string.exit_tip);
        if (TextUtils.isEmpty(str)) {
            str = exitTip;
        }
        this.exitDialog = new CloudDialog.Builder(this).setIcon(R.drawable.ic_bell_white).setTitle(title).setContent(str).setCancelText(getResources().getString(R.string.dialog_cancel)).setConfirmText(getResources().getString(R.string.dialog_confirm)).setConfirmListener(new ExitConfirmListener(this)).setOrientation(this.orientation).build();
        this.exitDialog.show();
    }

    /**
     * Acts only on a change. 1 requests portrait and hides the loading progress text; any other
     * value requests landscape and shows it.
     */
    private void setOrientation(int i) {
        if (i != this.orientation) {
            this.orientation = i;
            Logger.info("AcsPlayerActivity", "mOrientation == " + this.orientation);
            if (this.orientation == 1) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                if (this.loadingProgressContainer != null) {
                    this.loadingProgressContainer.setVisibility(View.GONE);
                }
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                if (this.loadingProgressContainer != null) {
                    this.loadingProgressContainer.setVisibility(View.VISIBLE);
                }
            }
            // Centers the menu vertically. With a 1920 px screen and a 200 px drawable, Y = 960 -
            // 100 = 860. X = -20 dp places part of it past the left edge.
            this.menuControlLayout.setY(((Utils.getScreenHeight(this) / 2) - (getResources().getDrawable(R.drawable.float_menu_control).getIntrinsicHeight() / 2)));
            this.menuControlLayout.setX(-Utils.dpToPx(this, 20));
        }
    }

    /**
     * Code -1 marks errors that come without a server code.
     */
    private void showErrorMessage(String errMsg) {
        showErrorDialog(-1, errMsg);
    }
}
