/*
 * Passes each dynamic sensor register message unchanged to SensorControl.startSensor;
 * MessageDispatcher registers it under the DYNAMIC_SENSOR_REGISTER action.
 */
package ixdevia.player.message;

import com.cylara.acsdk.media.DataCallback;

import org.json.JSONObject;

import ixdevia.ixdevia.sq.sensor.SensorControl;

class SensorRegisterHandler implements DataCallback<JSONObject> {

    SensorRegisterHandler(MessageDispatcher dispatcher) {
    }

    @Override
    public void onData(JSONObject message) {
        SensorControl.startSensor(message);
    }
}
