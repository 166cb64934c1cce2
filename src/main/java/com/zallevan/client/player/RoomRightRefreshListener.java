/*
 * Request listener for a room-rights refresh that only logs the result under the AcsPlayerService
 * tag. Neither success nor error changes the player it holds.
 */
package com.zallevan.client.player;

import com.zallevan.client.api.IRequestListener;
import com.cylara.utils.Logger;

class RoomRightRefreshListener implements IRequestListener {

    RoomRightRefreshListener(AcsPlayerService player) {
        this.player = player;
    }

    final AcsPlayerService player;

    @Override
    public void onError(String errMsg) {
        Logger.info("AcsPlayerService", " ===== roomRightRefresh onError=====" + errMsg);
    }

    @Override
    public void onSuccess(String response) {
        Logger.info("AcsPlayerService", " ===== roomRightRefresh onSuccess=====" + response);
    }

}
