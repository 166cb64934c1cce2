/*
 * The host app's callback. Every SDK event arrives in onMessage as JSON with code 200 (success) or
 * 400 (failure). Menu clicks and payment requests from the player screen have default methods, so
 * a host that only wants messages implements onMessage alone.
 */
package com.sq.sdk.zennorio;

import android.app.Activity;
import android.view.View;

public interface ICloudSdkListener {

    boolean onMessage(int code, String msg);

    /**
     * Returning true consumes the click, so the player screen does not handle it.
     */
    default boolean onMenuClick(Activity activity, View view) {
        return false;
    }

    default void onPayment(Activity activity, String msg) {
    }
}
