/*
 * Sends a kick-user request for one token and always reports the outcome to the service as JSON.
 * The reply has action "visitorExit", the token under params, a boolean result and an empty
 * message. When an exception occurs, result is false and message holds the exception text.
 */
package com.zallevan.client.player;

import com.zallevan.client.request.PlayerRequestRouter;
import com.cylara.utils.AppContext;

import org.json.JSONObject;

class VisitorExitTask implements Runnable {
    private final AcsPlayerService service;
    private final String token;
    public VisitorExitTask(AcsPlayerService acsPlayerService, String token) {
        this.service = acsPlayerService;
        this.token = token;
    }

    @Override
    public void run() {
        boolean result;
        JSONObject appJson = new JSONObject();

        try {
            result = PlayerRequestRouter.getCurrentRequest().kickUser(AppContext.getContext(), token);
            appJson.putOpt("action", "visitorExit");

            JSONObject params = new JSONObject();
            params.putOpt("token", token);
            appJson.putOpt("params", params);
            appJson.putOpt("result", result);
            appJson.putOpt("message", "");
        } catch (Exception e) {
            e.printStackTrace();
            try {
                appJson.putOpt("result", false);
                appJson.putOpt("message", e.getMessage());
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } finally {
            // Sent from finally, so the service gets exactly one reply per run even if the request
            // or the JSON building threw. On an early failure, action and params can be absent
            // from that reply.
            this.service.sendJsonResult(appJson.toString());
        }
    }
}
