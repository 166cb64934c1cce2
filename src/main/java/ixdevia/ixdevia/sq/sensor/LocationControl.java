/*
 * Supplies device location to a caller-supplied LocationListener, gated on the location
 * permissions from SdkContext. requestLocation either handles an open or close JSON event at once,
 * or hands it to a permission request. An open starts updates on the best enabled coarse,
 * low-power provider and pushes the last known fix; a close stops them unless activated is
 * positive. The locationRegistered flag links open, pushLastLocation and removeListener. Static
 * helpers read the last known fix, or fetch one in the background when none is cached.
 */
package ixdevia.ixdevia.sq.sensor;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.cylara.utils.BackgroundExecutor;
import com.cylara.utils.Logger;

import org.json.JSONObject;

import ixdevia.player.SdkContext;

/**
 * 设备GPS传感器支援.
 */
public final class LocationControl {

    private static final String TAG = "LocationControl";

    // 设备( 接收定位更新 ).
    private boolean locationRegistered = false;

    public static Location getLastLocation() {
        try {
            LocationManager locationManager = SdkContext.getLocationManager();
            if (locationManager != null) {
                String provider = selectProvider(locationManager);
                // A null or empty provider means no enabled provider meets the criteria, so null
                // is returned without asking the manager.
                return TextUtils.isEmpty(provider) ? null : locationManager.getLastKnownLocation(provider);
            }
        } catch (Exception e) {
            Logger.error("LocationControl", e.toString());
            e.printStackTrace();
        }
        return null;
    }

    public static boolean isLocationEnabled() {
        return SdkContext.hasPermissions(SdkContext.getLocationPermissions());
    }

    public static void requestLocationIfMissing() {
        if (!isLocationEnabled()) {
            return;
        }
        try {
            LocationManager locationManager = SdkContext.getLocationManager();
            if (locationManager == null) {
                return;
            }
            String provider = selectProvider(locationManager);
            // A background fetch starts only when a provider exists but has no cached fix yet.
            if (!TextUtils.isEmpty(provider) && locationManager.getLastKnownLocation(provider) == null) {
                BackgroundExecutor.getInstance().execute(new FetchLocationTask(locationManager));
            }
        } catch (Exception e) {
            Logger.error("LocationControl", e.toString());
            e.printStackTrace();
        }
    }

    // waits up to 5s for a location update, then logs the last known location
    static void fetchLocation(LocationManager locationManager) {
        final Object lock = new Object();
        WakeListener listener = new WakeListener(lock);
        long t = SystemClock.uptimeMillis();
        String provider = selectProvider(locationManager);
        if (TextUtils.isEmpty(provider)) {
            return;
        }
        // Updates are delivered on the main looper, so the listener can only be called during the
        // wait below if the calling thread is not the main thread.
        locationManager.requestLocationUpdates(provider, 2000, 10, listener, Looper.getMainLooper());
        synchronized (lock) {
            try {
                // The wait ends after 5000 ms, or earlier if the lock is notified; the lock is
                // handed only to the WakeListener. Updates are removed afterwards whether or not
                // one arrived.
                lock.wait(5000);
            } catch (Exception ignored) {
            }
        }
        Location location = locationManager.getLastKnownLocation(provider);
        locationManager.removeUpdates(listener);
        Logger.info(TAG, "t=" + (SystemClock.uptimeMillis() - t) + ", getLastKnownLocation=" + location);
    }

    final void handleEvent(JSONObject event, LocationListener sensorListener) {
        try {
            String action = event.getString("event");
            // optInt gives 0 when activated is absent, so a plain close removes the updates.
            int activated = event.optInt("activated");
            if (action.equals("open")) {
                LocationManager locationManager = SdkContext.getLocationManager();
                if (locationManager == null) {
                    return;
                }
                String provider = selectProvider(locationManager);
                if (TextUtils.isEmpty(provider)) {
                    return;
                }
                // Set before the request so that a later removeListener or pushLastLocation sees
                // this registration.
                locationRegistered = true;
                locationManager.requestLocationUpdates(
                        provider,
                        event.optInt("minTime", 1000),
                        event.optInt("minDistance", 1),
                        sensorListener
                );
                Logger.info(TAG, "[requestLocationUpdates] provider=" + provider);
                Location location = locationManager.getLastKnownLocation(provider);
                // The cached fix is pushed at once so the listener need not wait for the first
                // update, and it is null when the provider has no cached fix.
                sensorListener.onLocationChanged(location);
            } else if (action.equals("close")) {
                // A positive activated count only logs and leaves the updates running. Action
                // values other than open and close are ignored.
                if (activated > 0) {
                    Logger.info(TAG, "[close] activated=" + activated);
                } else {
                    removeListener(sensorListener);
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public void requestLocation(JSONObject event, LocationListener sensorListener) {
        if (isLocationEnabled()) {
            handleEvent(event, sensorListener);
        } else {
            SdkContext.requestPermissions(
                    new LocationRequest(this, event, sensorListener),
                    SdkContext.getLocationPermissions()
            );
        }
    }

    public void removeListener(LocationListener sensorListener) {
        // Clearing the flag first means removeUpdates runs at most once per open, however often
        // this is called.
        if (locationRegistered) {
            locationRegistered = false;
            SdkContext.getLocationManager().removeUpdates(sensorListener);
            Logger.info(TAG, "LocationManager.removeUpdates()");
        }
    }

    public void pushLastLocation(LocationListener sensorListener) {
        if (locationRegistered) {
            LocationManager locationManager = SdkContext.getLocationManager();
            if (locationManager == null) {
                return;
            }
            String provider = selectProvider(locationManager);
            if (TextUtils.isEmpty(provider)) {
                return;
            }
            sensorListener.onLocationChanged(locationManager.getLastKnownLocation(provider));
        }
    }

    private static String selectProvider(LocationManager locationManager) {
        Logger.info(TAG, "isProviderEnabled(gps) = " + locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        Logger.info(TAG, "isProviderEnabled(network) = " + locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        Logger.info(TAG, "isProviderEnabled(passive) = " + locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER));

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        // enabledOnly is true, so only an enabled provider or null comes back.
        return locationManager.getBestProvider(criteria, true);
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
