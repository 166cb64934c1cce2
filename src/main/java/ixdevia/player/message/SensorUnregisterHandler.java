/*
 * Passes each dynamic sensor unregister message unchanged to SensorControl.stopSensor;
 * MessageDispatcher registers it under the DYNAMIC_SENSOR_UNREGISTER action.
 */
package ixdevia.player.message;

import com.cylara.acsdk.media.DataCallback;

import org.json.JSONObject;

import ixdevia.ixdevia.sq.sensor.SensorControl;

class SensorUnregisterHandler implements DataCallback<JSONObject> {

    SensorUnregisterHandler(MessageDispatcher dispatcher) {
    }

    @Override
    public void onData(JSONObject message) {
        SensorControl.stopSensor(message);
    }
}
