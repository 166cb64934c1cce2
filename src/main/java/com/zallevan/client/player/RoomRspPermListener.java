/*
 * Receives a room permission-response event, logs it under the service's tag, and hands its string
 * form unchanged to the service's forwardPermissionResult.
 */
package com.zallevan.client.player;

import com.cylara.acsdk.media.DataCallback;
import com.cylara.utils.Logger;

import org.json.JSONObject;

class RoomRspPermListener implements DataCallback<JSONObject> {
    private final AcsPlayerService service;
    public RoomRspPermListener(AcsPlayerService acsPlayerService) {
        this.service = acsPlayerService;
    }

    @Override
    public void onData(JSONObject data) {
        Logger.info("AcsPlayerService", "roomRspPerm=" + data.toString());
        this.service.forwardPermissionResult(data.toString());
    }
}
