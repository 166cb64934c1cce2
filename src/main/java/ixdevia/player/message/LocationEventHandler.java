/*
 * Passes each location event message unchanged to SensorControl.startLocation; MessageDispatcher
 * registers it under the LOCATION_EVENT action.
 */
package ixdevia.player.message;

import com.cylara.acsdk.media.DataCallback;

import org.json.JSONObject;

import ixdevia.ixdevia.sq.sensor.SensorControl;

class LocationEventHandler implements DataCallback<JSONObject> {

    LocationEventHandler(MessageDispatcher dispatcher) {
    }

    @Override
    public void onData(JSONObject message) {
        SensorControl.startLocation(message);
    }
}
