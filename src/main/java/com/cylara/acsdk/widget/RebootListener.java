/*
 * OK of the reboot confirmation: asks the cloud device to reboot.
 */
package com.cylara.acsdk.widget;

import android.content.DialogInterface;

import ixdevia.player.message.MessageDispatcher;

class RebootListener implements DialogInterface.OnClickListener {
    final PlayerFragment fragment;

    RebootListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MessageDispatcher.sendReboot();
    }
}
