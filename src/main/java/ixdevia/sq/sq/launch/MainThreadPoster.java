/*
 * Singleton that posts delayed Runnables to the main thread through one Handler bound to the main
 * Looper.
 */
package ixdevia.sq.sq.launch;

import android.os.Handler;
import android.os.Looper;

import com.cylara.utils.Logger;

public class MainThreadPoster {
    private MainThreadPoster() {}

    private static volatile MainThreadPoster instance = null;

    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static MainThreadPoster getInstance() {
        if (instance == null) {
            synchronized (MainThreadPoster.class) {
                if (instance == null) {
                    instance = new MainThreadPoster();
                }
            }
        }

        // The static initializer already creates the handler, so this check and the one in
        // postDelayed only act if the field is ever null.
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }

        return instance;
    }

    /**
     * Runs action on the main thread after delayMillis; the action is dropped, with only a log
     * line, when no handler exists.
     */
    public void postDelayed(Runnable action, long delayMillis) {
        if (mainHandler == null) {
            Logger.i("UILauncher", " mUiHandler is null ");
            return;
        }
        mainHandler.postDelayed(action, delayMillis);
    }
}
