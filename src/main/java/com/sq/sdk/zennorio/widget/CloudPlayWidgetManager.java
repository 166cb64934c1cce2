/*
 * Joins the player screen's widgets (navigation bar, rotation button) to the screen: their clicks
 * go to the listener the screen sets, and the screen's orientation changes go to each widget.
 */
package com.sq.sdk.zennorio.widget;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class CloudPlayWidgetManager {
    private static final CloudPlayWidgetManager INSTANCE = new CloudPlayWidgetManager();

    private View.OnClickListener mClickedListener;
    private final List<OrientationListener> mOrientationListeners = new ArrayList<>();

    public static CloudPlayWidgetManager getInstance() {
        return INSTANCE;
    }

    public void onClickedListener(View.OnClickListener listener) {
        mClickedListener = listener;
    }

    /**
     * Hands a widget's click to the screen.
     */
    public void performClicked(View view) {
        if (mClickedListener != null) {
            mClickedListener.onClick(view);
        }
    }

    public void addOrientationListener(OrientationListener listener) {
        if (!mOrientationListeners.contains(listener)) {
            mOrientationListeners.add(listener);
        }
    }

    public void removeOrientationListener(OrientationListener listener) {
        mOrientationListeners.remove(listener);
    }

    /**
     * A {@link android.content.res.Configuration} orientation.
     */
    public void onOrientationChange(int orientation) {
        for (OrientationListener listener : new ArrayList<>(mOrientationListeners)) {
            listener.onOrientationChange(orientation);
        }
    }

    public interface OrientationListener {
        void onOrientationChange(int orientation);
    }
}
