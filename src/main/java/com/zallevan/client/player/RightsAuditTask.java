/*
 * Sends an audit decision on a permission application and reports the outcome to the service as
 * JSON. It calls auditCtrl with the apply token, permissions, audit status and right owner. The
 * reply has action "rightsAudit", those four values echoed under params, the boolean result and an
 * empty message. When an exception occurs, result becomes false and message holds the exception
 * text.
 */
package com.zallevan.client.player;

import com.zallevan.client.request.PlayerRequestRouter;
import com.cylara.utils.AppContext;

import org.json.JSONObject;

class RightsAuditTask implements Runnable {
    private final AcsPlayerService service;
    private final String rightOwner;
    private final String permissions;
    private final int auditStatus;
    private final String applyToken;
    /**
     * The parameter order differs from the field order. Callers must pass applyToken, permissions,
     * auditStatus and rightOwner in that sequence, which matches the auditCtrl call.
     */
    public RightsAuditTask(AcsPlayerService acsPlayerService, String applyToken, String permissions, int auditStatus, String rightOwner) {
        this.service = acsPlayerService;
        this.applyToken = applyToken;
        this.permissions = permissions;
        this.auditStatus = auditStatus;
        this.rightOwner = rightOwner;
    }

    @Override
    public void run() {
        JSONObject appJson = new JSONObject();
        boolean result;
        try {
            result = PlayerRequestRouter.getCurrentRequest().auditCtrl(AppContext.getContext(), applyToken, permissions, auditStatus, rightOwner);
            appJson.putOpt("action", "rightsAudit");

            JSONObject params = new JSONObject();
            params.putOpt("applyToken", applyToken);
            params.putOpt("rightOwner", rightOwner);
            params.putOpt("permissions", permissions);
            params.putOpt("auditStatus", auditStatus);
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
            // Sent from finally, so the service always receives one reply per run, even when the
            // request threw before action or params were set.
            this.service.sendJsonResult(appJson.toString());
        }
    }
}
