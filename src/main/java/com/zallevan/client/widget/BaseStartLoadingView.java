/*
 * Loading screen shown over the player until the stream's first frame. startLoading shows it with
 * a spinner (CircularProgressDrawable); finishLoading fades it out over 300 ms, after which
 * StartLoadingEndListener hides it, reports the end, shows the floating menu (message 5013 to the
 * screen's handler) and unmutes the player. onError stops the spinner and shows the message in its
 * place. Subclasses (the SDK's own loading views) add their own look and may override
 * onAnimationEnd.
 */
package com.zallevan.client.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BaseStartLoadingView extends LinearLayout {
    protected Handler handler;
    private final CircularProgressDrawable spinner;
    private final TextView errorText;
    private Animator finishAnimator;
    private boolean loading;

    public BaseStartLoadingView(Context context) {
        this(context, null);
    }

    public BaseStartLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        spinner = new CircularProgressDrawable(context);
        spinner.setColors(Color.parseColor("#2691FF"));
        spinner.setStrokeWidth(8f);
        ImageView spinnerView = new ImageView(context);
        spinnerView.setImageDrawable(spinner);
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        addView(spinnerView, 0, new LayoutParams(size, size));
        errorText = new TextView(context);
        errorText.setTextColor(Color.WHITE);
        errorText.setGravity(Gravity.CENTER);
        errorText.setVisibility(GONE);
        addView(errorText);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void startLoading() {
        loading = true;
        errorText.setVisibility(GONE);
        setAlpha(1f);
        setVisibility(VISIBLE);
        spinner.start();
    }

    public void finishLoading() {
        if (!loading) {
            return;
        }
        loading = false;
        spinner.stop();
        finishAnimator = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f).setDuration(300);
        finishAnimator.addListener(createEndListener());
        finishAnimator.start();
    }

    Animator.AnimatorListener createEndListener() {
        return new StartLoadingEndListener(this);
    }

    public void onError(String message) {
        loading = false;
        spinner.stop();
        errorText.setText(message);
        errorText.setVisibility(VISIBLE);
    }

    public boolean isLoading() {
        return loading;
    }

    public void onDetached() {
        if (finishAnimator != null) {
            finishAnimator.removeAllListeners();
            finishAnimator.cancel();
        }
        spinner.stop();
        handler = null;
    }

    /**
     * Marks the loading as over; a later finishLoading does nothing.
     */
    public void notifyEndLoading() {
        loading = false;
    }

    public void showFloatMenu() {
        if (handler != null) {
            handler.sendEmptyMessage(5013);
        }
    }

    /**
     * Hook run last, after the view is hidden and the player unmuted.
     */
    public void onAnimationEnd() {
    }
}
