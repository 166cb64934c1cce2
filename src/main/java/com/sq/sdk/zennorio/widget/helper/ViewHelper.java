/*
 * View helpers of the player screen: immersive mode, and the "switching device" overlay that
 * LaunchHelper lays over the screen being left until the next screen has connected.
 */
package com.sq.sdk.zennorio.widget.helper;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.sq.sdk.zennorio.Utils;

import java.lang.ref.WeakReference;

public final class ViewHelper {
    private static WeakReference<View> sTransferDeviceLoadingView;

    public static void hideNavigation(Window window) {
        Utils.hideNavigation(window);
    }

    public static void showTransferDeviceLoadingView(Activity activity) {
        removeTransferDeviceLoadingView();
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        FrameLayout overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(0x99000000);
        overlay.setClickable(true);
        overlay.addView(new ProgressBar(activity), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        content.addView(overlay, new ViewGroup.LayoutParams(-1, -1));
        sTransferDeviceLoadingView = new WeakReference<>(overlay);
    }

    /**
     * Safe from any thread: the removal runs on the main thread.
     */
    public static void removeTransferDeviceLoadingView() {
        final View view = sTransferDeviceLoadingView == null ? null : sTransferDeviceLoadingView.get();
        sTransferDeviceLoadingView = null;
        if (view != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            });
        }
    }
}
