/*
 * Notch support for the ROM of RomUtils.isOppo, which declares its notch as a system
 * feature and has a notch of fixed size (324 x 80 px). Its windows draw into the notch on their
 * own, so setDisplayInNotch changes nothing.
 */
package com.zallevan.client.utils.notch.provider;

import android.app.Activity;
import android.graphics.Rect;

import com.zallevan.client.utils.NotchRectUtils;
import com.zallevan.client.utils.notch.NotchProvider;

import java.util.Collections;

public class OppoNotchProvider implements NotchProvider {

    @Override
    public boolean hasNotch(Activity activity) {
        return activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    @Override
    public void setDisplayInNotch(Activity activity) {
    }

    @Override
    public void getNotchSize(Activity activity, NotchSizeCallback notchSizeCallback) {
        Rect rect = NotchRectUtils.createNotchRect(activity, 324, 80);
        notchSizeCallback.onResult(Collections.singletonList(rect));
    }
}
