/*
 * Keeps at most one static OK dialog and one static loading dialog, dismissing the current one if
 * still showing before its replacement appears. closeDialog dismisses the given AlertDialog and
 * clears the stored OK dialog reference.
 */
package com.sq.sdk.zennorio.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.sq.sdk.zennorio.R;

public final class DialogUtils {
    private static CloudPlayerDialog mAlertDialog;
    private static SimpleLoadingDialog mSimpleLoadingDialog;

    /**
     * Uses the single-button layout with the localized OK text; the listener runs after the tap
     * dismisses the dialog.
     */
    public static CloudPlayerDialog showOkDialog(Context context, String content, CloudPlayerDialog.DialogListener listener) {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = new CloudPlayerDialog.Builder(context)
                .content(content)
                .confirm(context.getResources().getString(R.string.sq_cloudplay_ok))
                .confirmListener(listener)
                .build();
        mAlertDialog.show();
        return mAlertDialog;
    }

    public static void closeDialog(AlertDialog dialog) {
        if (dialog != null) {
            dialog.dismiss();
            mAlertDialog = null;
        }
    }

    /**
     * Returns the shown dialog so callers can dismiss it themselves.
     */
    public static Dialog showLoadingDialog(Context context, String msg) {
        if (mSimpleLoadingDialog != null && mSimpleLoadingDialog.isShowing())
            mSimpleLoadingDialog.dismiss();
        mSimpleLoadingDialog = new SimpleLoadingDialog(context, msg);
        mSimpleLoadingDialog.show();
        return mSimpleLoadingDialog;
    }

}
