/*
 * Permission callback for a remote camera capture request: the same retry as the microphone's,
 * the request is started again with the same data type and JSON once granted.
 */
package zennorio.client.core.player;

import org.json.JSONObject;

class CameraPermissionRetry extends AudioPermissionRetry {

    CameraPermissionRetry(PlayerDaemon daemon, int dataType, JSONObject json) {
        super(daemon, dataType, json);
    }
}
