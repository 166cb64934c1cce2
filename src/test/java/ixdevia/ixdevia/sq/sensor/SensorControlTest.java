/*
 * Drives SensorControl through the cloud's JSON messages to a MessageDispatcher and feeds events
 * through Robolectric's sensor and location shadows. It then checks which "sensor <type> ..."
 * calls ShadowAcsPlayer records for the engine. Register and location-open messages start feeding.
 * Unregister, close, stopAll, paused input and a room entry without control stop it. SensorControl
 * keeps its state statically across tests, so set-up turns input back on, timestamps come from one
 * ever-growing clock, and most tests end with stopAll.
 */
package ixdevia.ixdevia.sq.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import com.cylara.acsdk.adapter.AcsAdapter;
import com.cylara.utils.AppContext;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import acsdk.ShadowAcsPlayer;
import ixdevia.player.SdkContext;
import ixdevia.player.message.MessageDispatcher;

@RunWith(RobolectricTestRunner.class)
public class SensorControlTest {

    final Application app = RuntimeEnvironment.getApplication();
    MessageDispatcher cloud;

    @Before
    public void setUp() {
        // Each test starts from an empty engine call log, feature flags of 0 and a storage path
        // under the app's files directory. The dispatcher is built last.
        AppContext.init(app);
        ShadowAcsPlayer.calls.clear();
        AcsAdapter.setFeature(0);
        SdkContext.setStoragePath(app, app.getFilesDir().getPath());
        // a session an earlier test ended while paused (in the background) leaves sensor input off
        SensorControl.setInputEnabled(true);
        cloud = new MessageDispatcher(app, null);
    }

    /**
     * Engine calls whose text starts with prefix, in recorded order. "sensor 1 " is accelerometer
     * data and "sensor 100 " is location fixes.
     */
    static List<String> engine(String prefix) {
        return ShadowAcsPlayer.calls.stream().filter(c -> c.startsWith(prefix)).collect(Collectors.toList());
    }

    /** Sensor timestamps only grow, across tests too (SensorControl keeps them statically). */
    static long clock = 1_000_000_000_000L;

    static long later() {
        // Each step is 10 s in the nanosecond units of sensor timestamps, far beyond the 100 ms
        // period used below.
        return clock += 10_000_000_000L;
    }

    SensorEvent event(long timestamp) {
        return SensorEventBuilder.newBuilder()
                .setSensor(SdkContext.getSensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{1.5f, 0f, 0f}).setTimestamp(timestamp).build();
    }

    @Test
    public void cloudSensorRequestFeedsTheEngineUntilPausedOrStopped() {
        ShadowSensorManager sensors = shadowOf(SdkContext.getSensorManager());
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // The test treats accuracy 100000 as a 100 ms period: 100 000 microseconds.
        cloud.dispatchMessage("{\"action\":\"android.intent.action.DYNAMIC_SENSOR_REGISTER\",\"sensorType\":1,\"accuracy\":100000}");

        long t = later();
        sensors.sendSensorEventToListeners(event(t));
        sensors.sendSensorEventToListeners(event(t + 50_000_000L));   // within the 100 ms period
        // Only the first of the two events reaches the engine, because the second is 50 ms later.
        // Its values are recorded as a list.
        assertEquals(List.of("sensor 1 [1.5, 0.0, 0.0]"), engine("sensor 1 "));

        SensorControl.setInputEnabled(false);                       // paused: events ignored
        sensors.sendSensorEventToListeners(event(later()));
        assertEquals(1, engine("sensor 1 ").size());
        SensorControl.setInputEnabled(true);
        sensors.sendSensorEventToListeners(event(later()));
        assertEquals(2, engine("sensor 1 ").size());

        // An unregister with sensorType 0 also stops the accelerometer feed.
        cloud.dispatchMessage("{\"action\":\"android.intent.action.DYNAMIC_SENSOR_UNREGISTER\",\"sensorType\":0}");
        sensors.sendSensorEventToListeners(event(later()));
        assertEquals(2, engine("sensor 1 ").size());
    }

    @Test
    public void stopAllUnregistersSensorsAfterTheFeatureIsSwitchedOff() {
        ShadowSensorManager sensors = shadowOf(SdkContext.getSensorManager());
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // The sensor is registered while the feature is on, so stopAll must still remove its
        // listener after the feature is switched off.
        cloud.dispatchMessage("{\"action\":\"android.intent.action.DYNAMIC_SENSOR_REGISTER\",\"sensorType\":1}");
        SensorControl.setEnabled(false);
        SensorControl.stopAll();
        SensorControl.setEnabled(true);
        sensors.sendSensorEventToListeners(event(later()));
        // After re-enabling, the event finds no listener, so stopAll did unregister while the
        // feature was off.
        assertTrue(engine("sensor 1 ").isEmpty());
        // Clears the static registrations for later tests.
        SensorControl.stopAll();
    }

    @Test
    public void cloudLocationRequestFeedsTheEngineWithPermission() {
        // Location feeding here needs both permissions and an enabled network provider.
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION");
        LocationManager lm = SdkContext.getLocationManager();
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        cloud.dispatchMessage("{\"action\":\"android.intent.action.LOCATION_EVENT\",\"event\":\"open\",\"minTime\":10}");

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.2);
        fix.setLongitude(121.5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        // The fix is counted only after the main looper runs.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Location fixes reach the engine as sensor type 100.
        assertEquals(1, engine("sensor 100 ").size());

        cloud.dispatchMessage("{\"action\":\"android.intent.action.LOCATION_EVENT\",\"event\":\"close\"}");
        shadowOf(lm).simulateLocation(fix);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, engine("sensor 100 ").size());
        SensorControl.stopAll();
    }

    @Test
    public void roomPermissionTogglesInputControl() {
        // A member entry for this slot's user without control blocks input, with control restores it.
        ShadowSensorManager sensors = shadowOf(SdkContext.getSensorManager());
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        cloud.dispatchMessage("{\"action\":\"android.intent.action.DYNAMIC_SENSOR_REGISTER\",\"sensorType\":1}");
        android.os.Bundle session = new android.os.Bundle();
        session.putString("address", "127.0.0.1");
        session.putInt("aport", 9000);
        session.putString("accessToken", "t");
        session.putString("userId", "u7");
        // Launching with this session gives the adapter slot info; its uid is the one the member
        // entries below name.
        AcsAdapter.getInstance().launch(session, null);
        String slotUid = AcsAdapter.getInstance().getSlotInfo().uid;
        // control 0 for this slot's user turns input off; control 1 below turns it back on.
        cloud.dispatchMessage("{\"action\":\"roomUpdateInfo\",\"members\":[{\"uid\":\"" + slotUid + "\",\"permissions\":{\"control\":0}}]}");
        sensors.sendSensorEventToListeners(event(later()));
        assertTrue(engine("sensor 1 ").isEmpty());
        cloud.dispatchMessage("{\"action\":\"roomUpdateInfo\",\"members\":[{\"uid\":\"" + slotUid + "\",\"permissions\":{\"control\":1}}]}");
        sensors.sendSensorEventToListeners(event(later()));
        assertEquals(1, engine("sensor 1 ").size());
        SensorControl.stopAll();
    }
}
