/*
 * Background warm-up of a location fix (LocationControl.requestLocationIfMissing).
 */
package ixdevia.ixdevia.sq.sensor;

import android.location.LocationManager;

class FetchLocationTask implements Runnable {

    final LocationManager locationManager;

    FetchLocationTask(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    @Override
    public void run() {
        // Does the fetch on whatever thread runs this task, with the LocationManager captured at
        // construction.
        LocationControl.fetchLocation(locationManager);
    }
}
