/*
 * Tells the daemon's listener, off the daemon thread, that the session has started (the first
 * frame is shown); PlayerDaemon runs it on MSG_PLAYER_NOTIFY_READY.
 */
package zennorio.client.core.player;

class NotifyReadyTask implements Runnable {

    final PlayerDaemon daemon;

    NotifyReadyTask(PlayerDaemon daemon) {
        this.daemon = daemon;
    }

    @Override
    public void run() {
        PlayerListener listener = daemon.listener;
        if (listener != null) {
            listener.onStarted();
        }
    }
}
