/*
 * Handles a room update pushed as JSON. It scans the "members" array for the entry whose uid
 * matches the current slot's uid and turns local input control on or off from that member's
 * permissions.control value. It then forwards the whole payload to the service through
 * handleSlotsInfo. A parse failure during the scan is caught and printed, so the forward to the
 * service still happens.
 */
package com.zallevan.client.player;

import com.cylara.acsdk.adapter.AcsAdapter;
import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.media.DataCallback;
import com.cylara.utils.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

class RoomUpdateListener implements DataCallback<JSONObject> {
    private final AcsPlayerService service;
    public RoomUpdateListener(AcsPlayerService acsPlayerService) {
        this.service = acsPlayerService;
    }

    @Override
    public void onData(JSONObject data) {
        Logger.info("AcsPlayerService", "roomUpdateInfo=" + data.toString());

        try {
            Slot slotInfo = AcsAdapter.getInstance().getSlotInfo();
            JSONArray members = data.getJSONArray("members");
            int len = members.length();
            for (int i = 0; i < len; i++) {
                JSONObject obj = members.getJSONObject(i);
                boolean admin = obj.optBoolean("admin");
                if (admin) {
                    String token = obj.optString("token");
                }
                String uid = obj.getString("uid");
                // Only the local user's own entry changes input control. Other members are read
                // but have no further effect here.
                if (uid.equals(slotInfo.uid)) {
                    JSONObject permissions = obj.optJSONObject("permissions");
                    if (permissions != null) {
                        // The -1 default means a missing control key leaves the current
                        // controllable state as it is. Only exactly 1 or exactly 0 changes it.
                        int control = permissions.optInt("control", -1);
                        if (control == 1) {
                            AcsInputEx.setControllable(true);
                        } else if (control == 0) {
                            AcsInputEx.setControllable(false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.service.handleSlotsInfo(data.toString());
    }
}
