/*
 * Asks the current player request to acquire control with the given audit token, permissions and
 * right owner, then reports the outcome to the AcsPlayerService it was built with as a JSON
 * string. A successful call sends the action name, the echoed params, the boolean result and an
 * empty message.
 */
package com.zallevan.client.player;

import com.zallevan.client.request.PlayerRequestRouter;
import com.cylara.utils.AppContext;

import org.json.JSONObject;

class RightsApplyTask implements Runnable {
    final AcsPlayerService listener;
    final String auditToken;
    final String permissions;
    final String rightOwner;

    RightsApplyTask(AcsPlayerService listener, String auditToken, String permissions, String rightOwner) {
        this.listener = listener;
        this.auditToken = auditToken;
        this.permissions = permissions;
        this.rightOwner = rightOwner;
    }

    @Override
    public void run() {
        JSONObject result = new JSONObject();
        try {
            boolean res = PlayerRequestRouter.getCurrentRequest().
                    acquireCtrl(AppContext.getContext(),
                            auditToken,
                            permissions,
                            rightOwner);
            result.putOpt("action", "rightsApply");
            JSONObject params = new JSONObject();
            params.putOpt("auditToken", auditToken);
            params.putOpt("rightOwner", rightOwner);
            params.putOpt("permissions", permissions);
            result.putOpt("params", params);
            result.putOpt("result", res);
            result.putOpt("message", "");
        } catch (Exception e) {
            e.printStackTrace();
            // putOpt declares a checked exception, so it gets its own catch. When acquireCtrl
            // throws, the reply holds only result false and the exception message, with no action
            // or params, and the finally block still sends it.
            try {
                result.putOpt("result", false);
                result.putOpt("message", e.getMessage());
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        } finally {
            listener.sendJsonResult(result.toString());
        }
    }
}
