package com.cylara.utils;

import android.annotation.SuppressLint;
import android.content.Context;

/**
 * Holds the application context that CloudAppClient.init hands in. Before init it falls back to
 * the process's current application.
 */
public final class AppContext {
    @SuppressLint("StaticFieldLeak")
    private static volatile Context context;

    private AppContext() {
    }

    public static void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static Context get() {
        if (context == null) {
            try {
                context = (Context) ReflectionUtils.invoke(Class.forName("android.app.ActivityThread"), "currentApplication");
            } catch (Throwable e) {
                Logger.error("AppContext", e.toString());
            }
        }
        return context;
    }

    public static Context getContext() {
        return get();
    }
}
