/*
 * Closes the room of the current session (CloudAppClient.roomClose): every other member of the
 * room, as the last room update saved them (slots_info), is sent out through the kick-user request.
 * The outcome goes to the app as {"action":"roomClose","params":{"tokens":[...]},"result":bool,
 * "message":""} (message 300080), result false with the exception text when a request failed.
 */
package com.zallevan.client.player;

import android.text.TextUtils;
import android.util.Base64;

import com.zallevan.client.request.PlayerRequestRouter;
import com.cylara.acsdk.adapter.AcsAdapter;
import com.cylara.acsdk.core.Slot;
import com.cylara.utils.AppContext;

import org.json.JSONArray;
import org.json.JSONObject;

import ixdevia.player.SdkContext;

class RoomCloseTask implements Runnable {
    private final AcsPlayerService service;

    RoomCloseTask(AcsPlayerService service) {
        this.service = service;
    }

    @Override
    public void run() {
        JSONObject result = new JSONObject();
        JSONArray tokens = new JSONArray();
        try {
            result.putOpt("action", "roomClose");
            boolean ok = true;
            String saved = SdkContext.getPrefs().getString("slots_info", "");
            if (!TextUtils.isEmpty(saved)) {
                Slot own = AcsAdapter.getInstance().getSlotInfo();
                JSONArray members = new JSONObject(new String(Base64.decode(saved, Base64.DEFAULT))).optJSONArray("members");
                for (int i = 0; members != null && i < members.length(); i++) {
                    JSONObject member = members.getJSONObject(i);
                    String token = member.optString("token");
                    if (TextUtils.isEmpty(token) || (own != null && member.optString("uid").equals(own.uid))) {
                        continue;
                    }
                    tokens.put(token);
                    ok &= PlayerRequestRouter.getCurrentRequest().kickUser(AppContext.getContext(), token);
                }
            }
            result.putOpt("params", new JSONObject().put("tokens", tokens));
            result.putOpt("result", ok);
            result.putOpt("message", "");
        } catch (Exception e) {
            try {
                result.putOpt("result", false);
                result.putOpt("message", e.getMessage());
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } finally {
            service.sendJsonResult(result.toString());
        }
    }
}
