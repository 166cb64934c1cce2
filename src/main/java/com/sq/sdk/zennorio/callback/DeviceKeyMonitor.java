/*
 * Hears the phone's Home and Recent-apps keys through the system-dialogs broadcast and tells the
 * listener; unregister stops it.
 */
package com.sq.sdk.zennorio.callback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Builds and registers its receiver in the constructor, so listening starts at once. Each
 * broadcast's reason extra picks the listener method: home or recent apps; any other reason, or
 * none, is ignored. The receiver stays registered until unregister is called.
 */
public class DeviceKeyMonitor {
    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";

    private final Context mContext;
    private final OnKeyListener mListener;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
            if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
                mListener.onHomeClick();
            } else if (SYSTEM_DIALOG_REASON_RECENT_APPS.equals(reason)) {
                mListener.onRecentClick();
            }
        }
    };

    public DeviceKeyMonitor(Context context, OnKeyListener listener) {
        // Falls back to the given context when getApplicationContext returns null, so the receiver
        // is tied to the application rather than to the screen that made the monitor.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mListener = listener;
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // API 33 added the export flag for runtime receivers; RECEIVER_EXPORTED lets a broadcast
        // sent by the system reach this one.
        if (Build.VERSION.SDK_INT >= 33) {
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, filter);
        }
    }

    public void unregister() {
        try {
            // Unregistering a receiver that isn't registered throws IllegalArgumentException,
            // which is swallowed, so calling unregister twice does no harm.
            mContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            // already gone with the context it was registered on
        }
    }

    public interface OnKeyListener {
        void onHomeClick();

        void onRecentClick();
    }
}
