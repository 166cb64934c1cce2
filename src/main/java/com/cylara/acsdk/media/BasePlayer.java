/*
 * A worker on its own handler thread that is not fed by a chain (RTMP pull, file transfer):
 * configure hands it its params (and reopens it after a release), start runs onStart on its thread,
 * closeStreams stops its work and release ends the thread after onRelease and onStop.
 */
package com.cylara.acsdk.media;

import android.os.Bundle;

public abstract class BasePlayer extends ChainEntry {
    protected Bundle params = new Bundle();
    protected volatile boolean finished;

    protected BasePlayer(String tag, int trackId, ChainNode output) {
        super(tag, trackId, output);
    }

    public void configure(Bundle params) {
        reopen();
        this.params = params != null ? params : new Bundle();
        onPrepare();
    }

    protected void onPrepare() {
    }

    /** Starts the thread, which runs onStart first. */
    @Override
    public void start() {
        getHandler();
    }

    public void closeStreams() {
        stopped = true;
    }

    @Override
    public final boolean queueInput(Object data) {
        return onData(data);
    }

    public boolean onData(Object data) {
        return false;
    }
}
