/*
 * Permission callback for a remote camera capture request: once granted, the request is
 * started again with the same data type and JSON.
 */
package zennorio.client.core.player;

import com.cylara.acsdk.widget.PermissionCallback;

import org.json.JSONObject;

class CameraPermissionRetry implements PermissionCallback {

    final PlayerDaemon daemon;
    final int dataType;
    final JSONObject json;

    CameraPermissionRetry(PlayerDaemon daemon, int dataType, JSONObject json) {
        this.daemon = daemon;
        this.dataType = dataType;
        this.json = json;
    }

    @Override
    public void onGranted(String[] permissions) {
        daemon.onRecordStart(dataType, json);
    }

    @Override
    public void onDenied(String[] permissions) {
    }
}
