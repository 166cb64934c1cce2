/*
 * Wakes the thread waiting on the lock in LocationControl.fetchLocation as soon as a fix arrives.
 */
package ixdevia.ixdevia.sq.sensor;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

class WakeListener implements LocationListener {

    final Object lock;

    WakeListener(Object lock) {
        this.lock = lock;
    }

    @Override
    public void onLocationChanged(Location location) {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
