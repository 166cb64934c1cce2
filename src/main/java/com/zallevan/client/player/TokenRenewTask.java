/*
 * Wraps a token renewal call on the current player request, made with the application context, as
 * a Runnable. Any exception thrown by the call reaches whoever runs it.
 */
package com.zallevan.client.player;

import com.zallevan.client.request.PlayerRequestRouter;
import com.cylara.utils.AppContext;

class TokenRenewTask implements Runnable {
    private final AcsPlayerService service;
    public TokenRenewTask(AcsPlayerService acsPlayerService) {
        this.service = acsPlayerService;
    }

    @Override
    public void run() {
        PlayerRequestRouter.getCurrentRequest().renewalToken(AppContext.getContext());
    }
}
