/*
 * Asks the current player request to reboot and passes the raw result string to the UI callback.
 * It then hands the same string and the request's bundle to RebootHelper, which starts progress
 * polling when the result reports success. Exceptions are printed and otherwise swallowed.
 */
package com.zallevan.client.player;

import com.zallevan.client.request.PlayerRequestRouter;
import com.cylara.utils.AppContext;

class RebootTask implements Runnable {
    private final AcsPlayerService service;
    public RebootTask(AcsPlayerService acsPlayerService) {
        this.service = acsPlayerService;
    }

    @Override
    public void run() {
        try {
             String result = PlayerRequestRouter.getCurrentRequest().reboot(AppContext.getContext());
             CallbackDispatcher.sendRebootToUi(result);
             RebootHelper.getInstance().onRebootResult(PlayerRequestRouter.getCurrentRequest().getBundle(), result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
