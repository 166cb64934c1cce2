/*
 * Base of the chain nodes. It keeps the node's tag, track id, config, named commands and output
 * (the node its results go to), and runs its work on a handler thread of its own that is made at
 * the first message: onStart runs first on that thread, and release ends the thread after
 * onRelease and onStop. A released node that is reopened runs again on a new thread.
 * Data reaches queueInput; setFlag(paused) sets stopped until it is cleared again.
 */
package com.cylara.acsdk.media;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.cylara.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public abstract class ChainEntry extends AbstractFilter implements Handler.Callback {
    public final String tag;
    public final int trackId;
    public final String logPrefix;
    /** Where this node's results go; null for a node that ends a chain. */
    public final ChainNode output;
    protected final Map<String, ValueListener> commands = new HashMap<String, ValueListener>();
    public Bundle config;
    public volatile boolean stopped;
    public volatile boolean released;
    private Handler handler;
    private HandlerThread thread;

    protected ChainEntry(String tag, int trackId, ChainNode output) {
        super(tag);
        this.tag = tag;
        this.trackId = trackId;
        this.output = output;
        this.logPrefix = "[" + trackId + "] ";
    }

    /** The node's handler, with its thread started on first use; null once released, until reopened. */
    public final synchronized Handler getHandler() {
        if (handler == null && !released) {
            thread = new HandlerThread(tag) {
                @Override
                protected void onLooperPrepared() {
                    onStart();
                }
            };
            thread.start();
            handler = new Handler(thread.getLooper(), this);
        }
        return handler;
    }

    public final void sendMessage(int what) {
        Handler h = getHandler();
        if (h != null) h.sendEmptyMessage(what);
    }

    public final void sendMessageDelayed(int what, long delayMs) {
        Handler h = getHandler();
        if (h != null) h.sendEmptyMessageDelayed(what, delayMs);
    }

    public final void postMessage(Message msg) {
        Handler h = getHandler();
        if (h != null) h.sendMessage(msg);
    }

    public final synchronized boolean hasMessage(int what) {
        return handler != null && handler.hasMessages(what);
    }

    /** Runs the task on this node's thread, after the messages already queued there. */
    protected final void post(Runnable task) {
        Handler h = getHandler();
        if (h != null) h.post(task);
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    protected void onStart() {
    }

    protected void onStop() {
    }

    public boolean queueInput(Object data) {
        return false;
    }

    @Override
    public final boolean accept(Object data) {
        return queueInput(data);
    }

    @Override
    public void applyConfig(Bundle config) {
        this.config = config != null ? new Bundle(config) : new Bundle();
    }

    @Override
    public void start() {
    }

    @Override
    public void release() {
        stopped = true;
        final Handler h;
        synchronized (this) {
            released = true;
            h = handler;
            handler = null;
        }
        if (h == null) {
            onRelease();
        } else {
            h.post(new Runnable() {
                @Override
                public void run() {
                    onRelease();
                    onStop();
                    h.getLooper().quit();
                }
            });
        }
    }

    /**
     * Lets a released node run again: once its old thread has finished its release, the node is
     * neither released nor stopped, and its next message starts a new thread.
     */
    protected final void reopen() {
        HandlerThread old;
        synchronized (this) {
            if (!released) return;
            old = thread;
        }
        if (old != null) {
            try {
                old.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (this) {
            thread = null;
            released = false;
            stopped = false;
        }
    }

    /** Runs on the node's thread when it is released, before onStop. */
    protected void onRelease() {
    }

    @Override
    public final void wake() {
        onWake();
    }

    public void onWake() {
    }

    @Override
    public final void setFlag(boolean paused) {
        setActive(paused);
    }

    public void setActive(boolean paused) {
        if (!released) stopped = paused;
    }

    @Override
    public final void invoke(String cmd, Object obj) {
        ValueListener command = commands.get(cmd);
        if (command != null) {
            command.accept(obj);
        }
    }

    @Override
    public void onEvent(String event, Object obj) {
        Logger.info(tag, logPrefix + event + ": " + obj);
    }
}
