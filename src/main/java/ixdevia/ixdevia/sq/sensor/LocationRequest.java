/*
 * Permission callback for a location event that arrived without the location permissions: once
 * they are granted, the event is handled as if the permissions had been there.
 */
package ixdevia.ixdevia.sq.sensor;

import android.location.LocationListener;

import com.cylara.acsdk.widget.PermissionCallback;

import org.json.JSONObject;

class LocationRequest implements PermissionCallback {

    final LocationControl control;
    final JSONObject event;
    final LocationListener listener;

    LocationRequest(LocationControl control, JSONObject event, LocationListener listener) {
        this.control = control;
        this.event = event;
        this.listener = listener;
    }

    @Override
    public void onGranted(String[] permissions) {
        control.handleEvent(event, listener);
    }

    @Override
    public void onDenied(String[] permissions) {
    }
}
