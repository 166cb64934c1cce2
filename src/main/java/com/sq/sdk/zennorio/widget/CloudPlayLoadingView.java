/*
 * The player screen's default loading view: the client's loading spinner with a tips icon and text
 * above it and a progress thumb below, each of which LoadingUIConfig may replace. GIF images play
 * where the platform decodes them (API 28+), and show their first frame elsewhere.
 */
package com.sq.sdk.zennorio.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevan.client.widget.BaseStartLoadingView;
import com.sq.sdk.zennorio.R;

/**
 * Adds three children to the base view. The tips icon goes in at index 0, ahead of the base view's
 * own children, and the text and the thumb are appended after them. Both images start gone and
 * appear only when one of their setters runs. The GIF setters go through showGif, while the PNG
 * setters set the resource directly.
 */
public class CloudPlayLoadingView extends BaseStartLoadingView {
    private final ImageView mTipsIcon;
    private final TextView mTipsText;
    private final ImageView mProgressThumb;

    public CloudPlayLoadingView(Context context) {
        this(context, null);
    }

    public CloudPlayLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        mTipsIcon = new ImageView(context);
        mTipsIcon.setVisibility(View.GONE);
        addView(mTipsIcon, 0);
        mTipsText = new TextView(context);
        mTipsText.setTextColor(Color.WHITE);
        mTipsText.setText(R.string.loading_text);
        addView(mTipsText);
        mProgressThumb = new ImageView(context);
        mProgressThumb.setVisibility(View.GONE);
        addView(mProgressThumb);
    }

    public void setLoadingGifIcon(int resId) {
        showGif(mTipsIcon, resId);
    }

    public void setLoadingPngIcon(int resId) {
        mTipsIcon.setImageResource(resId);
        mTipsIcon.setVisibility(View.VISIBLE);
    }

    public void setLoadingText(String text) {
        mTipsText.setText(text);
    }

    public void setLoadingTextColor(int color) {
        mTipsText.setTextColor(color);
    }

    /**
     * In sp.
     */
    public void setLoadingTextSize(float size) {
        // SP scales with the user's font-size setting, so the size given is in sp, not pixels.
        mTipsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setLoadingProgressGifThumb(int resId) {
        showGif(mProgressThumb, resId);
    }

    public void setLoadingProgressPngThumb(int resId) {
        mProgressThumb.setImageResource(resId);
        mProgressThumb.setVisibility(View.VISIBLE);
    }

    private void showGif(ImageView view, int resId) {
        Drawable drawable = null;
        // ImageDecoder exists only from API 28; below that, drawable stays null and the plain
        // resource is set instead.
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                // For a GIF this yields an animated drawable; any decoding failure is printed and
                // falls through to setImageResource.
                drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(getResources(), resId));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (drawable != null) {
            view.setImageDrawable(drawable);
            // An animated drawable shows only its first frame until started; a still image is just
            // shown.
            if (drawable instanceof Animatable) {
                ((Animatable) drawable).start();
            }
        } else {
            view.setImageResource(resId);
        }
        // Reached on every path, so the view is shown even when decoding failed.
        view.setVisibility(View.VISIBLE);
    }
}
