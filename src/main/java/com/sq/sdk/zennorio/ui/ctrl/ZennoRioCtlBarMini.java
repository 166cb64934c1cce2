/*
 * The game-style control bar of the player screen (FloatUIConfig.FloatStyle.GAME): a small float
 * button that expands into a label with the stream's round-trip time. A click on the button, or a
 * touch on the screen while it is expanded, folds it again.
 */
package com.sq.sdk.zennorio.ui.ctrl;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sq.sdk.zennorio.R;
import com.sq.sdk.zennorio.Utils;

import org.json.JSONObject;

public class ZennoRioCtlBarMini extends LinearLayout {
    private static final int FLOAT_BTN_DP = 40;
    private final ImageView mFloatButton;
    private final TextView mRttView;
    private boolean mExpand;

    public ZennoRioCtlBarMini(Context context) {
        this(context, null);
    }

    public ZennoRioCtlBarMini(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int size = getFloatBtnImgHW();
        mFloatButton = new ImageView(context);
        mFloatButton.setImageResource(R.mipmap.sq_signal_btn_good);
        addView(mFloatButton, new LayoutParams(size, size));
        mRttView = new TextView(context);
        mRttView.setTextColor(Color.WHITE);
        mRttView.setBackgroundColor(0x99000000);
        mRttView.setVisibility(View.GONE);
        addView(mRttView, new LayoutParams(LayoutParams.WRAP_CONTENT, size));
        mFloatButton.setOnClickListener(v -> toggle());
    }

    public boolean isExpand() {
        return mExpand;
    }

    public void toggle() {
        mExpand = !mExpand;
        mRttView.setVisibility(mExpand ? View.VISIBLE : View.GONE);
    }

    /**
     * Takes {"rtt":"190ms"} and shows the value; bad JSON is ignored.
     */
    public void setProfile(String rttJson) {
        try {
            mRttView.setText(new JSONObject(rttJson).optString("rtt"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getFloatBtnImgHW() {
        return Utils.dip2px(getContext(), FLOAT_BTN_DP);
    }
}
