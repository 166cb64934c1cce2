/*
 * Optional look of the player screen's float control panel (AbsControlPanel). Zero, null and
 * short arrays keep the panel's defaults.
 */
package com.sq.sdk.zennorio;

import android.view.View;
import android.widget.PopupWindow;

public class FloatUIConfig {

    public enum FloatStyle {
        PHONE, GAME
    }

    /**
     * Lets the host place the panel's popups itself (with customizeSecPopupWinLocation) and hear
     * of every handled click.
     */
    public interface FloatUIEventListener {
        void showPopupWindow(PopupWindow popupWindow, View anchor);

        void clickedView(View view);
    }

    public FloatStyle floatStyle = FloatStyle.PHONE;
    public int floatIconResId;
    /** x and y of the float button, in dp. */
    public float[] floatIconLocation;
    public int floatMenuLayoutResId;
    public int floatMenuLayoutBackgroundResId;
    /** A {@link android.view.Gravity} value; BOTTOM opens the popups from the screen bottom. */
    public int floatMenuGravity;
    /** Three colours, for RTT below 100 ms, up to 200 ms, and above. */
    public String[] menuNetRTTColors;
    /** Three float-button images, in the same order as menuNetRTTColors. */
    public int[] floatBtnNetRTTImgResId;
    public int qualityListLayoutResId;
    public int deviceListMainLayoutResId;
    public int deviceListLayoutBackgroundResId;
    public int deviceListItemLayoutResId;
    public boolean customizeSecPopupWinLocation;
    public FloatUIEventListener floatUIEventListener;
}
