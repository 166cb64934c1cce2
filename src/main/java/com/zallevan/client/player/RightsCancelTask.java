/*
 * Background task that asks the current player request to withdraw control rights for a token and
 * permissions, then always reports a JSON outcome to the owning AcsPlayerService.
 */
package com.zallevan.client.player;

import com.zallevan.client.request.PlayerRequestRouter;
import com.cylara.utils.AppContext;

import org.json.JSONObject;

class RightsCancelTask implements Runnable {
    final AcsPlayerService owner;
    final String token;
    final String permissions;

    RightsCancelTask(AcsPlayerService owner, String token, String permissions) {
        this.owner = owner;
        this.token = token;
        this.permissions = permissions;
    }

    @Override
    public void run() {
        boolean result = false;
        JSONObject json = new JSONObject();
        try {
            // If this call throws, action and params are never added, so the sent JSON holds only
            // result false and the exception message.
            result = PlayerRequestRouter.getCurrentRequest().countermandCtrl(AppContext.getContext(), token, permissions);
            json.putOpt("action", "rightsCancel");
            JSONObject params = new JSONObject();
            params.putOpt("token", token);
            params.putOpt("permissions", permissions);
            json.putOpt("params", params);
            json.putOpt("result", result);
            json.putOpt("message", "");
        } catch (Exception e) {
            e.printStackTrace();
            try {
                json.putOpt("result", false);
                json.putOpt("message", e.getMessage());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } finally {
            // Runs in finally, so the owner always receives exactly one result, even a partial
            // one.
            owner.sendJsonResult(json.toString());
        }
    }
}
