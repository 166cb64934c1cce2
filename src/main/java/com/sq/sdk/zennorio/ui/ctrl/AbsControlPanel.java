/*
 * A floating control button with an expandable menu, laid over a cloud-phone stream. The button is
 * draggable and slides to its rest position two seconds after it is shown; subclasses supply the
 * menu layout, and popups let the user pick a stream profile or switch devices. The constructors
 * build the views, wire touch and click handling, then collapse the menu. setBaseConfig then
 * applies a StartConfig and its FloatUIConfig overrides, and setCtrlMenuListener sends menu button
 * clicks to the caller. mHandler messages drive show and hide, gated by mShown and mExpand;
 * setRttInfo restyles the RTT readouts and button image per quality level.
 */
package com.sq.sdk.zennorio.ui.ctrl;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.DrawableRes;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zallevan.client.api.CloudAppClient;
import com.sq.sdk.zennorio.FloatUIConfig;
import com.sq.sdk.zennorio.LaunchHelper;
import com.sq.sdk.zennorio.Log;
import com.sq.sdk.zennorio.R;
import com.sq.sdk.zennorio.SpConst;
import com.sq.sdk.zennorio.StartConfig;
import com.sq.sdk.zennorio.Utils;
import com.sq.sdk.zennorio.base.BaseRecyclerViewAdapter;
import com.sq.sdk.zennorio.base.BaseViewHolder;
import com.sq.sdk.zennorio.ui.MoveTouchListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 云游云手机控制浮窗扩展抽象类
 */
public abstract class AbsControlPanel extends FrameLayout {
    /**
     * Static, so initView overwrites it for every instance with the simple name of the most
     * recently built subclass.
     */
    protected static String TAG = "AbsControlPanel";
    private static final int MSG_SHOW_BUTTON = 0;
    private static final int MSG_HIDE_BUTTON = 1;
    /**
     * Delay in milliseconds between showing the button and the queued MSG_HIDE_BUTTON.
     */
    private static final int HIDE_BUTTON_INTERVAL = 2 * 1000;

    /**
     * One colour per RTT level, indexed 0 for NICE, 1 for SLOW and 2 for BAD by getRttColor; a
     * configured replacement must also hold at least three entries.
     */
    private static final String[] RTT_COLOR_DEFAULT = new String[]{
            "#4CAF50",
            "#F09536",
            "#F50000"
    };
    /**
     * Button backgrounds per RTT level in the same NICE, SLOW, BAD order; NICE and SLOW share one
     * image here.
     */
    @DrawableRes
    private static final int[] RTT_FLOAT_BTN_RES_IMG_DEFAULT = new int[]{
            R.mipmap.sq_signal_btn_good,
            R.mipmap.sq_signal_btn_good,
            R.mipmap.sq_signal_btn_bad,
    };
    /**
     * 根节点布局View
     **/
    protected View mRootComponentsView;
    /**
     * 悬浮按钮
     **/
    protected TextView mFloatButton;
    /**
     * 组件容器，包含根布局
     */
    protected FrameLayout mComponentContainer;
    /**
     * Set only by setBaseConfig with a non-null config; several paths null-check it, but
     * setFloatBtnDefaultState dereferences it directly.
     */
    protected StartConfig mStartConfig;
    /**
     * 根布局View的location [x,y]
     **/
    protected int[] mRootComponentViewLoc = new int[2];
    /**
     * The profile button currently marked selected, from either the menu or the quality popup,
     * since both share the same view ids and mProfileClickListener.
     */
    protected View mSelectedView;
    /**
     * 悬浮按钮坐标
     **/
    protected int[] mFloatButtonLocation = new int[2];
    /**
     * Built lazily on the first showProfilePop and reused afterwards.
     */
    private PopupWindow mQualityPopupWindow;
    /**
     * 是否显示悬浮按钮
     */
    protected AtomicBoolean mShown = new AtomicBoolean(false);
    /**
     * 扩展悬浮菜单按钮列表
     */
    protected AtomicBoolean mExpand = new AtomicBoolean(false);
    /**
     * 切换手机时的设备数量
     */
    protected int mDeviceSize;
    /**
     * Row highlighted in the device list and compared on click to skip switching to the device
     * already in use.
     */
    protected int mSelectedDeviceIndex;
    /**
     * Built lazily by showDeviceList and set back to null after a row click, so the next open
     * rebuilds it with a fresh list.
     */
    private PopupWindow mDeviceListPopupWin;
    protected IShownListener mListener;
    /**
     * Kept so that setBaseConfig can rewire it when a custom menu layout replaces the inflated
     * one, and passed on to LaunchHelper when a device is changed.
     */
    protected View.OnClickListener mOnClickMenuListener;
    /**
     * 当前网络质量等级颜色
     */
    private String[] mRTTColorsArrays = RTT_COLOR_DEFAULT;
    @DrawableRes
    private int[] mRTTFloatBtnResImgArrays = RTT_FLOAT_BTN_RES_IMG_DEFAULT;
    /**
     * 当前网络质量等级
     */
    private RTT mRtt;
    /**
     * 菜单出现方向，参考{@link Gravity}设置自定义方向
     */
    protected int mMenuUIGravity;
    /**
     * Read by setFloatBtnDefaultState to preselect the same-screen button; set it through
     * setMasterUserAllowTphdShareBtn before that call.
     */
    private boolean mIsOpenTphdFloatBtnDefault;

    /**
     * Quality levels derived from the RTT value by getRtt; the ordinal order matches the colour
     * and image arrays.
     */
    protected enum RTT {
        NICE, SLOW, BAD;
    }

    /**
     * Created with no Looper argument, so messages run on the looper of the thread that builds the
     * view. MSG_SHOW_BUTTON animates the button to x = 0 over 300 ms and schedules a hide.
     * MSG_HIDE_BUTTON animates it to the px value of mFloatButtonLocation[0].
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SHOW_BUTTON:
                    Log.d(TAG, "show button view");
                    ObjectAnimator.ofFloat(mFloatButton, "x", 0f)
                            .setDuration(300)
                            .start();
                    // Marked shown as soon as the animation starts, so touches are accepted during
                    // the slide-in.
                    mShown.set(true);
                    sendHideMessage();//2s 后隐藏按钮
                    break;
                case MSG_HIDE_BUTTON:
                    Log.d(TAG, "hide button view");
                    ObjectAnimator.ofFloat(mFloatButton, "x"
                            , Utils.dip2px(getContext(), mFloatButtonLocation[0]))
                            .setDuration(300)
                            .start();
                    mShown.set(false);
                    break;
            }
        }
    };

    public AbsControlPanel(Context context) {
        this(context, null);
    }

    public AbsControlPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Order matters: initListener needs mFloatButton from initView, and initBehavior needs
     * mRootComponentsView. Because these run inside the superclass constructor, a subclass's
     * overrides, and its getCustomViewLayoutId, execute before the subclass's own field
     * initializers.
     */
    public AbsControlPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
        initListener();
        initBehavior();
    }

    public AbsControlPanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
        initListener();
        initBehavior();
    }

    /**
     * Starts collapsed: the menu container is GONE and mExpand is false, so sendHideMessage is
     * free to schedule hides.
     */
    protected void initBehavior() {
        if (mRootComponentsView != null) {
            mRootComponentsView.setVisibility(View.GONE);
            mExpand.set(false);
        }
    }

    public void setShownListener(IShownListener listener) {
        this.mListener = listener;
    }

    /**
     * Dragging only works while the button is shown. Any movement cancels a pending hide, and the
     * base listener's reLayout callback restarts the show-then-hide cycle through hideButton.
     */
    protected void initListener() {
        //移动控制按钮
        mFloatButton.setOnTouchListener(new MoveTouchListener(true) {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                //没显示时不响应触摸事件
                if (!mShown.get()) {
                    Log.d(TAG, "onTouch float button not show return false");
                    // Returning false leaves the event unconsumed, so the click listener still
                    // gets it and can reveal the button.
                    return false;
                }
                return super.onTouch(view, event);
            }

            @Override
            protected void onMove(View v, float x, float y) {
                super.onMove(v, x, y);
                //移动时移除隐藏消息
                if (mHandler != null) {
                    mHandler.removeMessages(MSG_HIDE_BUTTON);
                }
            }

            @Override
            protected void reLayout(View v) {
                hideButton();
            }
        });

        // In double-click mode, a tap while the button sits at a negative x only reveals it, and a
        // later tap toggles the menu. In the default mode, every tap toggles the menu immediately
        // according to mExpand.
        mFloatButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //隐藏中，点击按钮，显示
                float left = mFloatButton.getX();
                float top = mFloatButton.getY();
                Log.d(TAG, "onClick float button location left = " + left + ", top = " + top);
                if (mStartConfig != null && mStartConfig.isDoubleClickOpenFloatMenu()) {
                    if (left < 0) {
                        if (mHandler != null) {
                            mHandler.sendEmptyMessage(MSG_SHOW_BUTTON);
                        }
                        return;
                    }
                    //双击展示功能按钮
                    if (!mExpand.get()) {
                        showMenuItem();
                    } else {
                        hideMenuItem();
                    }
                } else {
                    if (!mExpand.get()) {
                        showMenuItem();
                    } else {
                        hideMenuItem();
                    }
                }
            }
        });
    }

    /**
     * View.inflate with a parent attaches the layout and returns that parent. Here root is this
     * panel, and mRootComponentsView ends up holding mComponentContainer itself, so findViewById
     * through it searches the whole subclass menu.
     */
    protected void initView() {
        TAG = this.getClass().getSimpleName();
        View root = View.inflate(getContext(), R.layout.sq_layout_cloudplay_ctr_main, this);
        mComponentContainer = root.findViewById(R.id.sq_cloudplay_ctrl_panel_component);
        mRootComponentsView = View.inflate(getContext(), getCustomViewLayoutId(), mComponentContainer);
        mFloatButton = root.findViewById(R.id.sq_cloudplay_ctrl_panel_float);
    }

    /**
     * While the menu is expanded, no hide is queued, so the button stays in view until a later
     * show cycle runs with mExpand false.
     */
    protected void sendHideMessage() {
        Log.d(TAG, "sendHideMessage expand ? " + mExpand.get());
        //扩展不处理隐藏
        if (mExpand.get()) {//展开扩展按钮不处理隐藏
            return;
        }
        if (mHandler != null) {
            mHandler.sendEmptyMessageDelayed(MSG_HIDE_BUTTON, HIDE_BUTTON_INTERVAL);
        }
    }

    /**
     * 隐藏按钮+发送隐藏消息
     */
    protected void hideButton() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler.sendEmptyMessage(MSG_SHOW_BUTTON);
        }
        sendHideMessage();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops queued show and hide messages so no animation targets the button after the panel
        // leaves the window.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Each id is looked up in the current menu, and ids the layout lacks are skipped. The four
     * profile buttons always get mProfileClickListener instead of the caller's listener. Quality
     * and device-switch buttons open popups rather than forwarding the click. Call it again after
     * replacing mRootComponentsView.
     */
    public void setCtrlMenuListener(View.OnClickListener listener) {
        this.mOnClickMenuListener = listener;
        initComponentListener(mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_exit), listener);//退出
        initComponentListener(mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_holdstreaming), listener);//后台保流
        initComponentListener(mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_camera), listener);//摄像头
        initComponentListener(mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_desktop), listener);//回到手机桌面
        initComponentListener(mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_location), listener);//系统位置
        initComponentListener(mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_mic), listener);//麦克风
        initComponentListener(mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_modifydevicename), listener);//修改设备名称
        initComponentListener(mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_showrtt), listener);//显示RTT
        initComponentListener(mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_reboot), listener);//重启手机
        initComponentListener(mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_upload), listener);//上传
        initComponentListener(mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_share), listener);//分享
        initComponentListener(mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_samescreen), listener);//同屏、投屏，自带主界面处理
        initComponentListener(mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_sys_nav_bar), listener);//自带主界面处理

        initComponentListener(mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_sec_profile_auto), mProfileClickListener);
        initComponentListener(mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_sec_profile_speed), mProfileClickListener);
        initComponentListener(mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_sec_profile_high), mProfileClickListener);
        initComponentListener(mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_sec_profile_normal), mProfileClickListener);
        View qualityView = mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_quality);
        if (qualityView != null) {
            qualityView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProfilePop(v);
                }
            });
        }
        //切换云手机的设备列表
        View changeCloudPhoneView = mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_changecloudphone);
        if (changeCloudPhoneView != null) {
            changeCloudPhoneView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The base getDevicePhoneList returns an empty list, which makes
                    // showDeviceList show its alert toast; subclasses supply real names.
                    List<String> deviceList = getDevicePhoneList();
                    showDeviceList(v, deviceList);
                }
            });
        }
    }

    /**
     * 设置云手机启动成功后上构按钮是否可点击
     */
    public void setEnableInStreamingMenuButton(boolean enable) {
        findViewIdAndEnable(R.id.sq_cloudplay_ctrl_panel_btn_desktop, enable);
        findViewIdAndEnable(R.id.sq_cloudplay_ctrl_panel_btn_holdstreaming, enable);
        findViewIdAndEnable(R.id.sq_cloudplay_ctrl_panel_btn_samescreen, enable);
        findViewIdAndEnable(R.id.sq_cloudplay_ctrl_panel_btn_changecloudphone, enable);
        findViewIdAndEnable(R.id.sq_cloudplay_ctrl_panel_btn_showrtt, enable);
        findViewIdAndEnable(R.id.sq_cloudplay_ctrl_panel_btn_quality, enable);
        findViewIdAndEnable(R.id.sq_cloudplay_ctrl_panel_btn_upload, enable);
        findViewIdAndEnable(R.id.sq_cloudplay_ctrl_panel_btn_mic, enable);
        findViewIdAndEnable(R.id.sq_cloudplay_ctrl_panel_btn_camera, enable);
        findViewIdAndEnable(R.id.sq_cloudplay_ctrl_panel_btn_location, enable);
        findViewIdAndEnable(R.id.sq_cloudplay_ctrl_panel_btn_share, enable);
        findViewIdAndEnable(R.id.sq_cloudplay_ctrl_panel_btn_sys_nav_bar, enable);
        findViewIdAndEnable(R.id.sq_cloudplay_ctrl_panel_btn_modifydevicename, enable);

        findViewIdAndEnable(R.id.sq_cloudplay_ctrl_panel_sec_profile_auto, enable);
        findViewIdAndEnable(R.id.sq_cloudplay_ctrl_panel_sec_profile_speed, enable);
        findViewIdAndEnable(R.id.sq_cloudplay_ctrl_panel_sec_profile_high, enable);
        findViewIdAndEnable(R.id.sq_cloudplay_ctrl_panel_sec_profile_normal, enable);
    }

    private void findViewIdAndEnable(int resViewId, boolean enable) {
        View v = mRootComponentsView.findViewById(resViewId);
        if (v != null) {
            v.setEnabled(enable);
        }
    }

    protected List<String> getDevicePhoneList() {
        return new ArrayList<>();
    }

    private void initComponentListener(View componentView, View.OnClickListener listener) {
        if (componentView != null) {
            componentView.setOnClickListener(listener);
        }
    }

    /**
     * 悬浮按钮初始化状态
     */
    protected void setFloatBtnDefaultState() {
        // With no profile chosen yet, clicking the auto button runs mProfileClickListener, which
        // sets profile 0, selects that view and reports the click upward.
        if (mSelectedView == null) {
            View defaultProfileBtnView = mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_sec_profile_auto);
            Log.i(TAG, "setDefaultProfileBtnSelected " + defaultProfileBtnView);
            if (defaultProfileBtnView != null) {
                Log.i(TAG, "setDefaultProfileBtnSelected perform click  " + defaultProfileBtnView.getId());
                defaultProfileBtnView.performClick();
            }
        }
        // Requires setBaseConfig to have run with a non-null config. A stored state of 0 marks the
        // navigation-bar button selected; a menu layout without that button, or without the
        // same-screen button, skips it.
        int state = SpConst.getUserNavigatorBarState(getContext(), mStartConfig.getUserPhoneId());
        View navBarBtn = mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_sys_nav_bar);
        if (state == 0 && navBarBtn != null) {
            navBarBtn.setSelected(true);
        }
        Log.i(TAG, "setFloatBtnDefaultState mIsOpenTphdAvatarBar " + mIsOpenTphdFloatBtnDefault);
        View sameScreenBtn = mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_samescreen);
        if (mIsOpenTphdFloatBtnDefault && sameScreenBtn != null) {
            sameScreenBtn.setSelected(true);
        }
    }

    /**
     * A null config changes nothing. Later steps apply only nonzero or non-null FloatUIConfig
     * values, so unset fields keep the defaults. The title lookup uses the device position as an
     * index into the name list, and a bad index is caught and logged.
     */
    public void setBaseConfig(StartConfig startConfig) {
        if (startConfig == null) {
            return;
        }
        this.mStartConfig = startConfig;
        if (mRootComponentsView == null) {
            return;
        }
        try {
            TextView titleView = mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_txt_title);
            if (titleView != null && startConfig.getDeviceNameList() != null) {
                titleView.setText(startConfig.getDeviceNameList().get(startConfig.getDevicePosition()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mDeviceSize = startConfig.getDeviceSize();
        mSelectedDeviceIndex = startConfig.getDevicePosition();
        FloatUIConfig floatUIConfig = startConfig.getFloatUIConfig();
        if (floatUIConfig == null) {
            return;
        }
        //悬浮按钮图标
        if (floatUIConfig.floatIconResId != 0) {
            Log.d(TAG, "setBaseConfig customize float button icon ");
            setFloatButtonResImg(floatUIConfig.floatIconResId);
        }
        // Needs exactly two entries, x then y; any other length is ignored.
        if (floatUIConfig.floatIconLocation != null && floatUIConfig.floatIconLocation.length == 2) {
            Log.d(TAG, "setBaseConfig customize float button icon location " + floatUIConfig.floatIconLocation[0] + ", " + floatUIConfig.floatIconLocation[1]);
            setFloatButtonLocXY(floatUIConfig.floatIconLocation[0], floatUIConfig.floatIconLocation[1]);
        }
        //菜单布局
        if (floatUIConfig.floatMenuLayoutResId != 0) {
            try {
                Log.d(TAG, "setBaseConfig customize floatMenuBtnLayout ");
                if (mComponentContainer != null) {
                    mComponentContainer.removeAllViews();
                    this.mRootComponentsView = View.inflate(getContext(), floatUIConfig.floatMenuLayoutResId, mComponentContainer);
                    setCtrlMenuListener(mOnClickMenuListener);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //菜单背景
        if (floatUIConfig.floatMenuLayoutBackgroundResId != 0) {
            Log.d(TAG, "setBaseConfig customize floatMenuLayoutBackgroundResId ");
            if (mRootComponentsView != null) {
                try {
                    View menuRoot = mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_layout_menu_root);
                    if (menuRoot != null) {
                        menuRoot.setBackgroundResource(floatUIConfig.floatMenuLayoutBackgroundResId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        //菜单出现方向
        if (floatUIConfig.floatMenuGravity != 0) {
            Log.d(TAG, "setBaseConfig customize floatMenuGravity " + floatUIConfig.floatMenuGravity);
            setComponentViewGravity(floatUIConfig.floatMenuGravity);
        }
        if (floatUIConfig.menuNetRTTColors != null) {
            Log.d(TAG, "setBaseConfig customize menuNetRTTColors " + floatUIConfig.menuNetRTTColors.length);
            // Fewer than three colours would leave a level without an index, so shorter arrays are
            // ignored and the defaults remain.
            if (floatUIConfig.menuNetRTTColors.length > 2) {
                mRTTColorsArrays = floatUIConfig.menuNetRTTColors;
            }
        }
        if (floatUIConfig.floatBtnNetRTTImgResId != null) {
            Log.d(TAG, "setBaseConfig customize floatBtnNetRTTImgResId " + floatUIConfig.floatBtnNetRTTImgResId.length);
            // Same three-entry rule as the colours. The NICE image, at index 0, is applied right
            // away and replaces any floatIconResId set above.
            if (floatUIConfig.floatBtnNetRTTImgResId.length > 2) {
                mRTTFloatBtnResImgArrays = floatUIConfig.floatBtnNetRTTImgResId;
                setFloatButtonResImg(mRTTFloatBtnResImgArrays[0]);
            }
        }
    }

    /**
     * 设置悬浮按钮图
     */
    public void setFloatButtonResImg(@DrawableRes int resImg) {
        mFloatButton.setBackgroundResource(resImg);
    }

    /**
     * 单位为dp
     */
    public void setFloatButtonLocXY(float xdp, float ydp) {
        if (xdp != 0 && ydp != 0) {
            if (mFloatButtonLocation[0] != xdp || mFloatButtonLocation[1] != ydp) {//置顶有效数字
                mFloatButtonLocation[0] = (int) xdp;
                mFloatButtonLocation[1] = (int) ydp;
                try {
                    LayoutParams params = (LayoutParams) mFloatButton.getLayoutParams();
                    params.topMargin = Utils.dip2px(getContext(), ydp);
                    params.leftMargin = Utils.dip2px(getContext(), xdp);
                    mFloatButton.setLayoutParams(params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                hideButton();
            }
        }
    }

    /**
     * 调整控制菜单位于屏幕的位置{@link Gravity}
     */
    public void setComponentViewGravity(int gravity) {
        // Popups distinguish only Gravity.BOTTOM, which opens them from the screen bottom; any
        // other value uses a drop-down.
        this.mMenuUIGravity = gravity;
    }

    /**
     * An empty list and a single device both show the same alert toast, since there is nothing to
     * switch to. The popup and its adapter are built once and keep the list they were built with
     * until a row click clears the popup.
     */
    protected void showDeviceList(View anchor, final List<String> deviceList) {
        if (deviceList == null || deviceList.isEmpty()) {
            Toast.makeText(getContext(), getContext().getResources().getString(R.string.sq_cloudplay_change_phone_alert),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (deviceList.size() == 1) {
            Toast.makeText(getContext(), getContext().getResources().getString(R.string.sq_cloudplay_change_phone_alert),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (mDeviceListPopupWin == null) {
            int resId = R.layout.sq_cloudplay_ctr_device_list;
            if (mStartConfig != null && mStartConfig.getFloatUIConfig() != null) {
                if (mStartConfig.getFloatUIConfig().deviceListMainLayoutResId != 0) {
                    resId = mStartConfig.getFloatUIConfig().deviceListMainLayoutResId;
                }
            }
            View parent = View.inflate(getContext(), resId, null);
            if (parent == null) {
                return;
            }
            RecyclerView listView = parent.findViewById(R.id.sq_cloudplay_ctrl_panel_recyclerview_device_list);
            if (listView == null) {
                return;
            }
            try {
                if (mStartConfig != null && mStartConfig.getFloatUIConfig() != null) {
                    if (mStartConfig.getFloatUIConfig().deviceListLayoutBackgroundResId != 0) {
                        Log.i(TAG, "showDeviceList customize layout background");
                        listView.setBackgroundResource(mStartConfig.getFloatUIConfig().deviceListLayoutBackgroundResId);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            listView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
            // deviceList is captured by the adapter for item count and last-row detection, so both
            // follow the list given when the popup was built.

            BaseRecyclerViewAdapter<String> adapter = new BaseRecyclerViewAdapter<String>(getContext(), deviceList) {
                @Override
                public int getItemCount() {
                    return deviceList.size();
                }

                @Override
                public int getItemType(int position) {
                    try {
                        if (mStartConfig != null && mStartConfig.getFloatUIConfig() != null) {
                            if (mStartConfig.getFloatUIConfig().deviceListItemLayoutResId != 0) {
                                Log.i(TAG, "showDeviceList customize layout");
                                return mStartConfig.getFloatUIConfig().deviceListItemLayoutResId;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return R.layout.sq_item_cloudplay_ctr_device_list_name;
                }

                @Override
                public void onBindData(BaseViewHolder holder, final String data, final int position, int itemType) {
                    View nameView = holder.getView(R.id.sq_cloudplay_ctrl_panel_device_list_item_name);
                    if (nameView != null) {
                        if (nameView instanceof TextView) {
                            ((TextView) nameView).setText(data);
                        }
                        // Rows are rebound on recycling, so selection is both set and cleared here
                        // rather than only set.
                        if (position == mSelectedDeviceIndex) {
                            nameView.setSelected(true);
                        } else {
                            nameView.setSelected(false);
                        }
                    }
                    //最后一个隐藏水平线
                    try {
                        // Only the final row hides its divider; with three devices, position 2
                        // loses it.
                        if (position == deviceList.size() - 1) {
                            View divider = holder.getView(R.id.sq_cloudplay_ctrl_panel_device_list_item_divider);
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    holder.itemView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d(TAG, "change to device " + data);
                            // The popup is cleared even when the same device is tapped again, so
                            // the next open builds a new one.
                            if (mDeviceListPopupWin != null && mDeviceListPopupWin.isShowing()) {
                                mDeviceListPopupWin.dismiss();
                                mDeviceListPopupWin = null;
                            }
                            if (mSelectedDeviceIndex == position) {
                                return;
                            }
                            mSelectedDeviceIndex = position;
                            try {
                                TextView titleView = mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_txt_title);
                                if (titleView != null) {
                                    titleView.setText(data);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The index is updated before this call, so LaunchHelper receives the
                            // newly chosen position.
                            LaunchHelper.actionChangeDevice(mContext, mStartConfig, mSelectedDeviceIndex, mOnClickMenuListener);
                            upLayerClickedEvent(v);
                        }
                    });

                }

            };
            listView.setAdapter(adapter);
            mDeviceListPopupWin = new PopupWindow(parent, LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            mDeviceListPopupWin.setBackgroundDrawable(new ColorDrawable(0));
            mDeviceListPopupWin.setOutsideTouchable(true);
            mDeviceListPopupWin.setTouchable(true);
            mDeviceListPopupWin.setFocusable(true);
        }

        // With customizeSecPopupWinLocation set, placement goes entirely to floatUIEventListener;
        // if that listener is null, nothing is shown.
        if (mStartConfig != null && mStartConfig.getFloatUIConfig() != null &&
                mStartConfig.getFloatUIConfig().customizeSecPopupWinLocation) {
            if (mStartConfig.getFloatUIConfig().floatUIEventListener != null) {
                mStartConfig.getFloatUIConfig().floatUIEventListener.showPopupWindow(mDeviceListPopupWin, anchor);
            }
        } else {
            int[] location = new int[2];
            anchor.getLocationInWindow(location);
            Log.i(TAG, "showDeviceList x  " + location[0] + ", y " + location[1]);
            if (mMenuUIGravity == Gravity.BOTTOM) {
                Log.i(TAG, "showDeviceList showAtLocation ");
                // Anchored at the screen bottom. The y offset is the distance from the anchor's
                // top to the screen bottom, and x shifts left by half the anchor's x. Example:
                // anchor at (200, 1500) on a 1920 px screen gives offsets (-100, 420).
                mDeviceListPopupWin.showAtLocation(anchor, Gravity.BOTTOM, -location[0] / 2, Utils.getScreenHeight(getContext()) - location[1]);
            } else {
                Log.i(TAG, "showDeviceList showAsDropDown ");
                int anchorWidth = anchor.getWidth();
                // Example: an anchor at (200, 300) with width 80 drops down with offsets (160,
                // -150) from its bottom-left corner.
                mDeviceListPopupWin.showAsDropDown(anchor, location[0] - anchorWidth / 2, -location[1] / 2, Gravity.TOP);
            }

        }
    }

    protected void showProfilePop(View anchor) {
        if (anchor == null) {
            return;
        }
        // The popup buttons share the menu's profile ids and click listener. On first build, the
        // popup's auto entry is selected and becomes mSelectedView, replacing any earlier
        // selection.
        if (mQualityPopupWindow == null) {
            int resId = R.layout.sq_layout_cloudplay_ctr_profile_list_default;
            if (mStartConfig != null && mStartConfig.getFloatUIConfig() != null) {
                if (mStartConfig.getFloatUIConfig().qualityListLayoutResId != 0) {
                    resId = mStartConfig.getFloatUIConfig().qualityListLayoutResId;
                }
            }
            View parent = View.inflate(getContext(), resId, null);
            TextView auto = parent.findViewById(R.id.sq_cloudplay_ctrl_panel_sec_profile_auto);
            TextView speed = parent.findViewById(R.id.sq_cloudplay_ctrl_panel_sec_profile_speed);
            TextView normal = parent.findViewById(R.id.sq_cloudplay_ctrl_panel_sec_profile_normal);
            TextView high = parent.findViewById(R.id.sq_cloudplay_ctrl_panel_sec_profile_high);
            mQualityPopupWindow = new PopupWindow(parent, LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            mQualityPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
            mQualityPopupWindow.setOutsideTouchable(true);
            mQualityPopupWindow.setTouchable(true);
            mQualityPopupWindow.setFocusable(true);

            auto.setOnClickListener(mProfileClickListener);
            speed.setOnClickListener(mProfileClickListener);
            normal.setOnClickListener(mProfileClickListener);
            high.setOnClickListener(mProfileClickListener);
            auto.setSelected(true);
            mSelectedView = auto;
        }
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        if (mStartConfig != null && mStartConfig.getFloatUIConfig() != null &&
                mStartConfig.getFloatUIConfig().customizeSecPopupWinLocation) {
            if (mStartConfig.getFloatUIConfig().floatUIEventListener != null) {
                mStartConfig.getFloatUIConfig().floatUIEventListener.showPopupWindow(mQualityPopupWindow, anchor);
            }
        } else {
            // Same placement rule as the device list, except x shifts right by half the anchor's
            // x, and the drop-down uses no vertical offset. Example: anchor at (200, 1500) on a
            // 1920 px screen gives offsets (100, 420).
            if (mMenuUIGravity == Gravity.BOTTOM) {
                mQualityPopupWindow.showAtLocation(anchor, Gravity.BOTTOM, location[0] / 2, Utils.getScreenHeight(getContext()) - location[1]);
            } else {
                mQualityPopupWindow.showAsDropDown(anchor, location[0] / 2, 0);
            }
        }
    }

    /**
     * Keeps exactly one profile view selected. It maps the view id to a profile: auto 0, speed 1,
     * normal 2, high 3; any other id sets no profile. It then closes the quality popup and copies
     * the chosen label onto the quality button.
     */
    private final OnClickListener mProfileClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "onClick profile v = " + v);
            if (mSelectedView != null && v != mSelectedView) {
                mSelectedView.setSelected(false);
            }
            mSelectedView = v;
            mSelectedView.setSelected(true);
            int id = v.getId();
            Log.d(TAG, "onClick profile id = " + id);
            if (id == R.id.sq_cloudplay_ctrl_panel_sec_profile_auto) {
                CloudAppClient.setProfile(0);
            } else if (id == R.id.sq_cloudplay_ctrl_panel_sec_profile_speed) {
                CloudAppClient.setProfile(1);
            } else if (id == R.id.sq_cloudplay_ctrl_panel_sec_profile_normal) {
                CloudAppClient.setProfile(2);
            } else if (id == R.id.sq_cloudplay_ctrl_panel_sec_profile_high) {
                CloudAppClient.setProfile(3);
            }
            if (mQualityPopupWindow != null && mQualityPopupWindow.isShowing()) {
                mQualityPopupWindow.dismiss();
            }
            //修改质量按钮
            View qualityBtnView = mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_quality);
            if (qualityBtnView != null) {
                if (qualityBtnView instanceof TextView && v instanceof TextView) {
                    ((TextView) qualityBtnView).setText(((TextView) v).getText().toString());
                }
            }
            upLayerClickedEvent(v);
        }
    };

    /**
     * Parses input of the form shown below. An "ms" suffix is stripped, and any other value
     * containing "s" is read as seconds: "190ms" gives 190 (SLOW), "1s" gives 1000 (BAD). A value
     * with neither is treated as 0 (NICE). Bad JSON or non-numeric text is caught and ignored.
     */
    public void setRttInfo(String rtt) {
        try {
            if (mRootComponentsView == null) {
                return;
            }
            TextView showRttView = mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_showrtt);
            JSONObject rttJSON = new JSONObject(rtt);
            //{"rtt":"190ms"}
            long rttMS = 0;
            String rttMSStr = rttJSON.optString("rtt");
            if (rttMSStr.contains("ms")) {
                rttMS = Long.valueOf(rttMSStr.replace("ms", ""));
            } else if (rttMSStr.contains("s")) {
                rttMS = Long.valueOf(rttMSStr.replace("s", "")) * 1000;
            }
            RTT rttLevel = getRtt(rttMS);
            // The texts follow every value; the float button's image changes only when the level
            // changes. The first call always redraws it, because mRtt starts null.
            boolean levelChanged = rttLevel != mRtt;
            mRtt = rttLevel;
            Log.i(TAG, "=====rttMS=====" + mRtt);
            changeNetRttTextStyle(showRttView, rttMSStr);
            if (mStartConfig != null && mStartConfig.isEnableFloatButtonRTTMs()) {
                changeNetRttTextStyle(mFloatButton, rttMSStr);
            }
            if (levelChanged) {
                changeFloatBtnNetRTTStyle(mRtt);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the text and colour, then tints the compound drawables. From API 23 the tint list
     * covers all of them; below that, only the top drawable at index 1 is tinted, and a missing
     * one is caught.
     */
    private void changeNetRttTextStyle(TextView rttView, String rttMSStr) {
        try {
            rttView.setText(rttMSStr);
            int textColor = getRttColor(mRtt);
            rttView.setTextColor(textColor);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                rttView.setCompoundDrawableTintList(ColorStateList.valueOf(textColor));
            } else {
                Drawable drawable = rttView.getCompoundDrawables()[1];
                DrawableCompat.setTintList(drawable, ColorStateList.valueOf(textColor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 改变悬浮按钮网络质量样式
     */
    private void changeFloatBtnNetRTTStyle(RTT level) {
        if (mFloatButton != null) {
            mFloatButton.setBackgroundResource(getRttImgRes(level));
        }
    }

    /**
     * Boundaries: 99 is NICE, 100 and 200 are SLOW, 201 is BAD.
     */
    protected RTT getRtt(long rttMS) {
        if (rttMS < 100) {
            return RTT.NICE;
        } else if (rttMS >= 100 && rttMS <= 200) {
            return RTT.SLOW;
        } else {
            return RTT.BAD;
        }
    }

    /**
     * Color.parseColor throws on an unparsable string; callers catch it, leaving the text
     * uncoloured.
     */
    protected int getRttColor(RTT level) {
        if (mRTTColorsArrays != null && mRTTColorsArrays.length > 0) {
            if (RTT.BAD == level) {
                return Color.parseColor(mRTTColorsArrays[2]);
            } else if (RTT.SLOW == level) {
                return Color.parseColor(mRTTColorsArrays[1]);
            } else {
                return Color.parseColor(mRTTColorsArrays[0]);
            }
        }
        return Color.parseColor(RTT_COLOR_DEFAULT[0]);
    }

    protected int getRttImgRes(RTT level) {
        if (mRTTFloatBtnResImgArrays != null && mRTTFloatBtnResImgArrays.length > 0) {
            if (RTT.BAD == level) {
                return mRTTFloatBtnResImgArrays[2];
            } else if (RTT.SLOW == level) {
                return mRTTFloatBtnResImgArrays[1];
            } else {
                return mRTTFloatBtnResImgArrays[0];
            }
        }
        return RTT_FLOAT_BTN_RES_IMG_DEFAULT[0];
    }

    /**
     * Forwards a handled click to the host's floatUIEventListener, if one is configured; anything
     * it throws is caught so the panel keeps working.
     */
    public void upLayerClickedEvent(View clickedView) {
        try {
            if (mStartConfig != null && mStartConfig.getFloatUIConfig() != null
                    && mStartConfig.getFloatUIConfig().floatUIEventListener != null) {
                mStartConfig.getFloatUIConfig().floatUIEventListener.clickedView(clickedView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from the superclass constructor during initView, so it must not rely on subclass
     * fields.
     */
    protected abstract int getCustomViewLayoutId();

    /**
     * Expected to reveal the menu; sendHideMessage and the tap handler read mExpand to decide what
     * comes next.
     */
    protected abstract void showMenuItem();//展开按钮

    protected abstract void hideMenuItem();//隐藏按钮

    public View getFloatButton() {
        return mFloatButton;
    }

    /**
     * Reports mExpand, the same flag the tap handler uses to choose between showMenuItem and
     * hideMenuItem.
     */
    public boolean isFloatMenuOpen() {
        return mExpand.get();
    }

    public interface IShownListener {
        void onShown(boolean shown);
    }

    /**
     * 用户是否开启直接分享
     */
    public void setMasterUserAllowTphdShareBtn(boolean isOpen) {
        this.mIsOpenTphdFloatBtnDefault = isOpen;
    }

}
