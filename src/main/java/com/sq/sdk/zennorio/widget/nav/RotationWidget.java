/*
 * The rotation button shown beside the navigation bar: a click turns the player screen between
 * portrait and landscape.
 */
package com.sq.sdk.zennorio.widget.nav;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.sq.sdk.zennorio.R;

public class RotationWidget extends TextView implements View.OnClickListener {

    public RotationWidget(Context context) {
        // Delegating to the two-argument constructor means code-built and inflated widgets both
        // get the centring, the label and the click listener.
        this(context, null);
    }

    public RotationWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setText(R.string.sq_cloudplay_rotate);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only an Activity can request an orientation, so if the view's context is any other kind
        // of Context, a click does nothing.
        if (getContext() instanceof Activity) {
            // Portrait requests landscape; any other current orientation, including undefined,
            // requests portrait.
            boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            ((Activity) getContext()).setRequestedOrientation(portrait
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
