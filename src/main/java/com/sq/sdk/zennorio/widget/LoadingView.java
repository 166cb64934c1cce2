/*
 * The plain loading view of the "ss" build (Constants.isSS): the client's spinner with the
 * loading text on black.
 */
package com.sq.sdk.zennorio.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zallevan.client.widget.BaseStartLoadingView;
import com.sq.sdk.zennorio.R;

public class LoadingView extends BaseStartLoadingView {

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        TextView text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setText(R.string.loading_text);
        addView(text);
    }
}
