/*
 * Stand-in for the game SDK plug-in framework's paid order passed to a CPS plug-in (host program's
 * API, not in this project). Called members only; the price is in fen.
 */
package com.torritor.sy.sdk.core.plugin.cps;

public class CpsPaySuccessInfo {
    private final Number price;
    private final String userId;
    private final String appRoleId;
    private final String appRoleName;
    private final String serverId;

    public CpsPaySuccessInfo(Number price, String userId, String appRoleId, String appRoleName, String serverId) {
        this.price = price;
        this.userId = userId;
        this.appRoleId = appRoleId;
        this.appRoleName = appRoleName;
        this.serverId = serverId;
    }

    public Number getPrice() {
        return price;
    }

    public String getUserId() {
        return userId;
    }

    public String getAppRoleId() {
        return appRoleId;
    }

    public String getAppRoleName() {
        return appRoleName;
    }

    public String getServerId() {
        return serverId;
    }
}
