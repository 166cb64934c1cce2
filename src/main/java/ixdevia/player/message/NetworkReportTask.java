/*
 * Background task of the daemon thread's start: probes the path MTU towards the configured
 * address and hands a found value to the engine.
 */
package ixdevia.player.message;

import android.text.TextUtils;

import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.AcsPlayer;

class NetworkReportTask implements Runnable {

    @Override
    public void run() {
        String host = AcsConfigEx.getAddress();
        if (!TextUtils.isEmpty(host)) {
            int mtu = NetworkProbe.probeMtu(host);
            if (mtu > 0) {
                AcsPlayer.setMtu(mtu);
            }
        }
    }
}
