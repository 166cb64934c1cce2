/*
 * Holds a static map from error codes to localized text; initMessage must run with a Context
 * before code 50001 maps to its invalid-params string.
 */
package com.sq.sdk.zennorio.callback;

import android.content.Context;

import com.sq.sdk.zennorio.R;

import java.util.HashMap;
import java.util.Map;

public final class ErrMessage {

    private static Map<Integer, String> sErrMessageMap = new HashMap<>();

    public static final int ERR_CODE_50001 = 50001;

    public static void initMessage(Context context) {
        sErrMessageMap.put(ERR_CODE_50001, context.getResources().getString(R.string.sqcloud_msg_invalid_params));
    }
}
