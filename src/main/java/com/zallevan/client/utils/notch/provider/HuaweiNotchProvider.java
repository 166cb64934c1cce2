/*
 * Notch handling for ROMs that ship the vendor classes HwNotchSizeUtil and LayoutParamsEx, reached
 * only through reflection so this class still loads on devices without them. Every method swallows
 * any Throwable. On failure hasNotch reports false, getNotchSize reports null, and
 * setDisplayInNotch leaves the window unchanged.
 */
package com.zallevan.client.utils.notch.provider;

import android.app.Activity;
import android.graphics.Rect;
import android.view.Window;
import android.view.WindowManager;

import com.zallevan.client.utils.NotchRectUtils;
import com.zallevan.client.utils.notch.NotchProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Notch support for Huawei devices
 */
public class HuaweiNotchProvider implements NotchProvider {

    @Override
    public boolean hasNotch(Activity activity) {
        // Stays false whenever the class or method cannot be found, as on ROMs without the vendor
        // utility.
        boolean isNotchOfficialSupport = false;
        try {
            ClassLoader cl = activity.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            isNotchOfficialSupport = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (Throwable e) {
        }
        return isNotchOfficialSupport;
    }

    @Override
    public void setDisplayInNotch(Activity activity) {
        try {
            Window win = activity.getWindow();
            // The wrapper is built around the window's current attributes before the extra flag is
            // added to it.
            WindowManager.LayoutParams layoutParams = win.getAttributes();
            final String layoutParamsExCls = "com.huawei.android.view.LayoutParamsEx";
            Class layoutParamsExClass = Class.forName(layoutParamsExCls);
            Constructor con = layoutParamsExClass.getConstructor(WindowManager.LayoutParams.class);
            Object layoutParamsExObj = con.newInstance(layoutParams);
            Method method = layoutParamsExClass.getMethod("addHwFlags", int.class);
            // Huawei window flag that lets the layout extend into the notch
            method.invoke(layoutParamsExObj, 65536);
            // Reapplying the decor view's layout params makes the window manager pick up the
            // change; if the decor view is not yet attached to a window the call throws and is
            // swallowed, so this must run after the window exists.
            win.getWindowManager().updateViewLayout(win.getDecorView(), win.getDecorView().getLayoutParams());
        } catch(Throwable e) { }
    }

    @Override
    public void getNotchSize(Activity activity,NotchSizeCallback notchSizeCallback) {
        int[] ret;
        try {
            ClassLoader cl = activity.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            // The first two entries of the returned array go to NotchRectUtils.createNotchRect; an
            // array shorter than two throws and ends in the null result.
            ret = (int[]) get.invoke(HwNotchSizeUtil);
            // On success the callback always gets a list with exactly one rectangle.
            List<Rect> result=new ArrayList<>();
            result.add( NotchRectUtils.createNotchRect(activity, ret[0],ret[1]));
            notchSizeCallback.onResult(result);
        } catch(Throwable e){
            notchSizeCallback.onResult(null);
        }
    }
}
