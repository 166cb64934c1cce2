/*
 * The player screen's float control panel (the concrete AbsControlPanel that
 * activity_cloud_player holds): the default menu layout, a menu that opens under the float
 * button, and the device names of the StartConfig for the device-switch list. Opening and closing
 * the menu tells the screen (IShownListener), which then lets a touch outside close it.
 */
package com.sq.sdk.zennorio.ui.ctrl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.sq.sdk.zennorio.R;

import java.util.ArrayList;
import java.util.List;

public class CloudPhoneCtrlPanel extends AbsControlPanel {

    public CloudPhoneCtrlPanel(Context context) {
        super(context);
    }

    public CloudPhoneCtrlPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getCustomViewLayoutId() {
        return R.layout.sq_layout_cloudplay_ctr_menu;
    }

    @Override
    protected void showMenuItem() {
        if (mStartConfig != null) {
            setFloatBtnDefaultState();
        }
        mHandler.removeCallbacksAndMessages(null);
        mRootComponentsView.setVisibility(View.VISIBLE);
        mExpand.set(true);
        if (mListener != null) {
            mListener.onShown(true);
        }
    }

    @Override
    protected void hideMenuItem() {
        mRootComponentsView.setVisibility(View.GONE);
        mExpand.set(false);
        sendHideMessage();
        if (mListener != null) {
            mListener.onShown(false);
        }
    }

    @Override
    protected List<String> getDevicePhoneList() {
        if (mStartConfig == null || mStartConfig.getDeviceNameList() == null) {
            return new ArrayList<>();
        }
        return mStartConfig.getDeviceNameList();
    }
}
