/*
 * Keeps a registry of device sensors and the location feed, driven by JSON commands and all
 * delivering to one shared AcsInputEx listener. startSensor and stopSensor become synchronized
 * register and unregister calls that record each sensor's interval. shouldAccept uses that
 * interval to drop any event that arrives sooner than one interval after the last accepted one.
 * Sensors are registered only after setEnabled(true), and location commands go to a
 * LocationControl instance with the same listener.
 */
package ixdevia.ixdevia.sq.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.utils.Logger;

import org.json.JSONObject;

import ixdevia.player.SdkContext;

/**
 * 设备传感器支援.
 */
public final class SensorControl {

    private final static String TAG = "SensorControl";
    private static boolean enabled = false;
    // sensorType -> report interval (ns)
    private static final int[] reportIntervals = new int[64];
    /**
     * For each sensor type, holds the timestamp (ns) that the next event must exceed to be
     * accepted.
     */
    private static final long[] lastTimestamps = new long[64];

    private static final AcsInputEx sensorListener = new AcsInputEx();
    private static final LocationControl locationControl = new LocationControl();


    private static synchronized void unregisterSensor(int sensorType) {
        // Removes only sensors recorded by registerSensor, and does not check the enabled flag.
        if (reportIntervals[sensorType] > 0) {
            SensorManager sensorManager = SdkContext.getSensorManager();
            Sensor sensor = sensorManager.getDefaultSensor(sensorType);
            if (sensor != null) {
                sensorManager.unregisterListener(sensorListener, sensor);
                Logger.info(TAG, "[SensorControl.unregister] sensor=" + sensorType);
            }
            reportIntervals[sensorType] = 0;
        }
    }

    // ---------------------------------------------------------------------------------------------

    public static void pushLastLocation() {
        locationControl.pushLastLocation(sensorListener);
    }

    private static synchronized void unregisterAll() {
        // Like unregisterSensor, does not check the enabled flag, so sensors registered before a
        // setEnabled(false) are still removed.
        SdkContext.getSensorManager().unregisterListener(sensorListener);
        // unregisterListener without a sensor drops every sensor at once, so only the
        // bookkeeping needs clearing.
        for (int i = 0; i < reportIntervals.length; i++) {
            reportIntervals[i] = 0;
        }
        Logger.info(TAG, "SensorControl.unregisterAll()");
    }

    private static synchronized void registerSensor(int sensorType, int delay) {
        // A sensor that is already registered keeps its first interval, and a second registration
        // with another delay is ignored until the sensor is stopped.
        if (enabled && reportIntervals[sensorType] == 0) {
            SensorManager sensorManager = SdkContext.getSensorManager();
            Sensor sensor = sensorManager.getDefaultSensor(sensorType);
            if (sensor != null) {
                Logger.info(TAG, "[SensorControl.register] sensor=" + sensorType + "," + delay);
                // The delay is in microseconds, as registerListener takes it, so the default of
                // 200000 us is stored as 200,000,000 ns.
                reportIntervals[sensorType] = 1000 * delay; //us -> ns
                sensorManager.registerListener(sensorListener, sensor, delay);
                return;
            }
            Logger.warn(TAG, "getDefaultSensor(" + sensorType + ") = " + sensor);
        }
    }

    public static void startSensor(JSONObject event) {
        try {
            registerSensor(event.getInt("sensorType"), event.optInt("accuracy", 200000));
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static void stopSensor(JSONObject event) {
        try {
            int sensorType = event.getInt("sensorType");
            // A sensorType of 0 or less stops every sensor.
            if (sensorType > 0) {
                unregisterSensor(sensorType);
            } else {
                unregisterAll();
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // ---------------------------------------------------------------------------------------------

    public static boolean shouldAccept(SensorEvent event) {
        int sensorType = event.sensor.getType();
        // Example: with an interval of 200,000,000 ns, an event at 1,000,000,000 is accepted and
        // raises the bar to 1,200,000,000, so an event at 1,100,000,000 is dropped. A type that
        // was never registered has interval 0, so any strictly newer timestamp passes.
        if (event.timestamp > lastTimestamps[sensorType]) {
            lastTimestamps[sensorType] = event.timestamp + reportIntervals[sensorType];
            return true;
        }
        return false;
    }

    public static void stopAll() {
        unregisterAll();
        locationControl.removeListener(sensorListener);
    }

    // ---------------------------------------------------------------------------------------------

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static void setInputEnabled(boolean on) {
        // Ignored while disabled; otherwise the listener ignores events exactly while input is off.
        if (enabled) {
            sensorListener.setIgnoreEvents(!on);
        }
    }

    public static void startLocation(JSONObject event) {
        locationControl.requestLocation(event, sensorListener);
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
