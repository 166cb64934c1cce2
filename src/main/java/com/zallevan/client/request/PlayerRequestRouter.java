/*
 * Chooses which of four shared request singletons serves calls: getRequestFor picks the RTSA or
 * ACS flavour from the player type, and the client-token variant when
 * CallbackDispatcher.FeatureFlags.useClientToken is set, reading that flag on every call.
 * Environment and project id are forwarded to static state on IRequest, so all four requests share
 * them.
 */
package com.zallevan.client.request;

import android.content.Context;

import com.zallevan.client.api.CloudAppEnv;
import com.zallevan.client.player.CallbackDispatcher;
import com.zallevan.client.player.PlayerType;
import com.cylara.acsdk.adapter.AcsAdapter;

public final class PlayerRequestRouter {
    private static final AcsPlayerRequest acsRequest = new AcsPlayerRequest();
    private static final AcsClientTokenPlayerRequest acsTokenRequest = new AcsClientTokenPlayerRequest();
    private static final RtsaPlayerRequest rtsaRequest = new RtsaPlayerRequest();
    private static final RtsaClientTokenPlayerRequest rtsaTokenRequest = new RtsaClientTokenPlayerRequest();
    /**
     * Starts as PLAYER_ACS; setPlayerType and applyPlayerType change it and the adapter mode
     * together.
     */
    private static PlayerType playerType = PlayerType.PLAYER_ACS;

    public static CloudAppEnv getEnv() {
        return IRequest.getEnv();
    }

    public static final IRequestV2 getCurrentRequest() {
        return getRequestFor(playerType);
    }

    public static PlayerType getPlayerType() {
        return playerType;
    }

    public static final IRequestV2 getRequestFor(PlayerType type) {
        switch (type) {
            case PLAYER_RTSA:
                return CallbackDispatcher.FeatureFlags.useClientToken ? rtsaTokenRequest : rtsaRequest;
            default:
                return CallbackDispatcher.FeatureFlags.useClientToken ? acsTokenRequest : acsRequest;
        }
    }

    public static void setPlayerType(PlayerType type) {
        applyPlayerType(type);
    }

    public static void setEnv(CloudAppEnv env) {
        IRequest.setEnv(env);
    }

    /**
     * Any failure while re-applying the current request's bundle is printed and swallowed rather
     * than thrown to the caller.
     */
    public static void putRequestBundle(Context context) {
        try {
            getCurrentRequest().putBundle(getCurrentRequest().getBundle());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setProjectId(String projectId) {
        IRequest.setProjectId(projectId);
    }

    /**
     * Selects the requests of that type; RTSA maps to adapter mode 1 and every other type to
     * mode 0.
     */
    public static void applyPlayerType(PlayerType type) {
        playerType = type;
        switch (type) {
            case PLAYER_RTSA:
                AcsAdapter.setFeature(1);
                break;
            default:
                AcsAdapter.setFeature(0);
                break;
        }
    }
}
