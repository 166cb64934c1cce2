/*
 * A Runnable that keeps a fixed AcsPlayerService reference and has an empty run body.
 */
package com.zallevan.client.player;

class HolderRunnable implements Runnable {
        final AcsPlayerService manager;

        HolderRunnable(AcsPlayerService manager) {
            this.manager = manager;
        }

        @Override
        public void run() {
        }

}
