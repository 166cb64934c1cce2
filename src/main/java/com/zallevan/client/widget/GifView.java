/*
 * The queue dialog's waiting animation: a spinner (CircularProgressDrawable) that play starts and
 * pause stops.
 */
package com.zallevan.client.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifView extends ImageView {
    /**
     * The only drawable this view shows; play and pause only start and stop its animation.
     */
    private final CircularProgressDrawable drawable;

    public GifView(Context context) {
        // Passes null attributes so both constructors build the same spinner.
        this(context, null);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        drawable = new CircularProgressDrawable(context);
        // The colour and stroke are set before the drawable is attached as the image.
        drawable.setColors(Color.parseColor("#2691FF"));
        drawable.setStrokeWidth(6f);
        setImageDrawable(drawable);
    }

    public void play() {
        drawable.start();
    }

    public void pause() {
        drawable.stop();
    }
}
