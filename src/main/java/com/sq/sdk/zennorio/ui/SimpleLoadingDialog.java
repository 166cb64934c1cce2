/*
 * A small non-cancelable dialog with a spinner and a message.
 */
package com.sq.sdk.zennorio.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sq.sdk.zennorio.R;
import com.sq.sdk.zennorio.Utils;

/**
 * Builds its content in code, not from a layout: a centered vertical column of a default
 * ProgressBar and a white message on a translucent black panel, in the AcsDialog style.
 */
public class SimpleLoadingDialog extends Dialog {

    public SimpleLoadingDialog(Context context, String msg) {
        super(context, R.style.AcsDialog);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // 16 dp in pixels; at density 2.0 that is 16 × 2 + 0.5 = 32.5, truncated to 32.
        int padding = Utils.dip2px(context, 16);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundColor(0xCC000000);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setText(msg);
        layout.addView(text);
        setContentView(layout);
        // Neither the back key nor a touch outside closes it, so the caller must dismiss it.
        setCancelable(false);
    }
}
