/*
 * Background looper thread that owns the lifetime of the streaming session for a PlayerDaemon.
 * Setup runs on this thread once its looper exists, and teardown runs on the same thread after the
 * looper stops.
 */
package zennorio.client.core.player;

import android.os.HandlerThread;

import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.AcsAdapter;
import com.cylara.acsdk.adapter.AcsAdapterConfig;
import com.cylara.utils.AppContext;
import com.sq.sdk.zennorio.R;

import ixdevia.player.message.NetworkProbe;
import ixdevia.ixdevia.sq.sensor.LocationControl;

class PlayerThread extends HandlerThread {

    final PlayerDaemon daemon;

    PlayerThread(PlayerDaemon daemon, String name) {
        super(name);
        this.daemon = daemon;
    }

    @Override
    protected void onLooperPrepared() {
        // Runs on this thread before the first message is handled. Anything posted to its Handler
        // therefore sees sessions initialized, autoplay off and the device type set.
        AcsAdapter.initAll();
        AcsConfigEx.setAutoPlay(false);
        AcsAdapterConfig.setDevType(AppContext.get().getString(
                R.string.devType));
        NetworkProbe.scheduleCameraConfigUpload();
        NetworkProbe.scheduleNetworkReport();
        LocationControl.requestLocationIfMissing();
    }

    @Override
    public void run() {
        // Blocks for the thread's whole life; the lines after it run only once the looper has
        // quit. The bound view is cleared before terminate and release, and AcsAdapter.deinitAll
        // comes last.
        super.run();
        daemon.boundView = null;
        daemon.handleBindView(null);
        daemon.handlePlayerTerminate();
        daemon.handlePlayerRelease();
        AcsAdapter.deinitAll();
    }
}
