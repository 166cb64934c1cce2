/*
 * A chain node that runs a loop on a thread of its own: once it has its config and is started,
 * the thread runs onStart, then onLoop until the node is released, then onStop.
 */
package com.cylara.acsdk.media;

import android.os.Bundle;

public abstract class MediaThread extends ChainEntry implements Runnable {
    private Thread thread;

    protected MediaThread(String tag, int trackId, ChainNode output) {
        super(tag, trackId, output);
    }

    @Override
    public void applyConfig(Bundle config) {
        super.applyConfig(config);
        start();
    }

    @Override
    public synchronized void start() {
        if (thread == null && config != null && !released) {
            thread = new Thread(this, tag);
            thread.start();
        }
    }

    @Override
    public void run() {
        onStart();
        try {
            while (!released) {
                onLoop();
            }
        } finally {
            onStop();
        }
    }

    protected abstract void onLoop();
}
