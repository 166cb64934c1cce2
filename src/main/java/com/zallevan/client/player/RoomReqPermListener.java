/*
 * Receives a room permission-request event as JSON, logs it, and passes its string form to the
 * service's dispatchPermissionRequest without parsing or filtering it.
 */
package com.zallevan.client.player;

import com.cylara.acsdk.media.DataCallback;
import com.cylara.utils.Logger;

import org.json.JSONObject;

class RoomReqPermListener implements DataCallback<JSONObject> {
    private final AcsPlayerService service;
    public RoomReqPermListener(AcsPlayerService acsPlayerService) {
        this.service = acsPlayerService;
    }

    @Override
    public void onData(JSONObject data) {
        Logger.info("AcsPlayerService", "roomReqPerm=" + data.toString());
        this.service.dispatchPermissionRequest(data.toString());
    }
}
